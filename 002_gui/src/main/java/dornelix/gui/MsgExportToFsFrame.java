/*
 * Moves mail between the message storage and a directory on disk as .eml files, in both
 * directions. The user picks a directory, then either exports or imports into a storage folder
 * chosen in a combo. Export picks file naming (by id or by subject) and a scope: the selected
 * table rows, the current folder, or everything under the local folder. A shared checkbox decides
 * whether the folder hierarchy maps to subdirectories. Each operation is handed to a SwingWorker
 * that drives one shared progress bar and reports skips, errors and completion through dialogs.
 * Folder export recurses through exportFolder; import recurses through importFromDir.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.util.Vector;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import dornelix.core.common.ComUtils;
import dornelix.core.mail.MessageHeader;

/**
 * Fixed-size dialog whose lazily built widgets are shared by export and import: the path field,
 * the save-folders checkbox and the progress bar serve both actions.
 */
public class MsgExportToFsFrame extends JDialog
{
	static final long serialVersionUID = 4675075126622923991L;
	/**
	 * Window identifier used to store its position
	 */
	private final String WIN_ID = "export";
	private JPanel jContentPane = null;
	private JPanel jPanel1 = null;
	private JPanel jPanel2 = null;
	private JLabel jlPath = null;
	private JTextField jtfPath = null;
	private JButton jbPath = null;
	private JLabel jlName = null;
	private JComboBox jcbName = null;
	private JLabel jlScope = null;
	private JComboBox jcbScope = null;
	private JProgressBar jpbProgress = null;
	private JButton jbExport = null;
	private JButton jbClose = null;
	
	/**
	 * Must stay equal to the item order of jcbName, because the selected index is passed straight
	 * to getMessageFileName as the naming type.
	 */
	public static final int NAME_ID = 0;
	public static final int NAME_SUBJECT = 1;

	/**
	 * Must stay equal to the item order of jcbScope, because performExport switches on the
	 * selected index.
	 */
	public static final int SCOPE_SELECTED = 0;
	public static final int SCOPE_FOLDER = 1;
	public static final int SCOPE_ALL = 2;
	/**
	 * Reference to parent window
	 */
	MainFrame parent = null;
	private JPanel jpExport = null;
	
	private JPanel jpImport = null;
	private JButton jbImport = null;
	private JCheckBox jcbSaveFolders = null;
	private JLabel jlImportFolder = null;
	private JComboBox jcbImportFolder = null;
	/**
	 * Appended to every exported file name; import accepts this extension in any letter case.
	 */
	private static final String EXT = ".eml";

	/**
	 * This is the default constructor
	 */
	public MsgExportToFsFrame()
	{
		super();
		initialize();
		// Restores the position saved under WIN_ID; this_windowClosing writes it back, so the
		// dialog reopens where it was left.
		setLocation( Context.getWindowPosition( WIN_ID ));
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize()
	{
		this.setSize( 479, 298 );
		this.addWindowListener( new java.awt.event.WindowAdapter()
		{
			public void windowClosing( java.awt.event.WindowEvent e )
			{
				this_windowClosing( e );
			}
		});
		this.setResizable( false );
		this.setTitle( Strings.getString( "MsgExportToFsFrame.title" ));
		this.setContentPane( getJContentPane() );
	}
	
	/**
	 * Reached both from the window-close event and from the Close button, which passes null, so
	 * either way of closing remembers the location.
	 */
	void this_windowClosing( java.awt.event.WindowEvent e )
	{
		Context.setWindowPosition( WIN_ID, getLocation() );
	}

	/**
	 * This method initializes jContentPane	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJContentPane()
	{
		if( jContentPane == null )
		{
			jContentPane = new JPanel();
			jContentPane.setLayout( new BorderLayout() );
			jContentPane.add( getJPanel1(), BorderLayout.CENTER );
			jContentPane.add( getJPanel2(), BorderLayout.SOUTH );
		}
		return jContentPane;
	}

	/**
	 * This method initializes jPanel1	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel1()
	{
		if( jPanel1 == null )
		{
			jlPath = new JLabel();
			jlPath.setText( Strings.getString( "MsgExportToFsFrame.pathField" ));
			
			jPanel1 = new JPanel();
			jPanel1.add( jlPath, null );
			jPanel1.add( getJtfPath(), null );
			jPanel1.add( getJbPath(), null );
			// The panel keeps JPanel's default FlowLayout, so these preferred widths decide how
			// the rows wrap inside the fixed 479x298 window.
			jPanel1.add( getJcbSaveFolders(), null );
			jPanel1.add( getJpExport(), null );
			jPanel1.add( getJpImport(), null );
			jPanel1.add( getJpbProgress(), null );
		}
		return jPanel1;
	}

	/**
	 * This method initializes jPanel2	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel2()
	{
		if( jPanel2 == null )
		{
			jPanel2 = new JPanel();
			jPanel2.setPreferredSize( new Dimension( 10, 40 ));
			jPanel2.add( getJbExport(), null );
			jPanel2.add( getJbImport(), null );
			jPanel2.add( getJbClose(), null );
		}
		return jPanel2;
	}

	/**
	 * This method initializes jtfPath	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJtfPath()
	{
		if( jtfPath == null )
		{
			jtfPath = new JTextField();
			jtfPath.setPreferredSize( new Dimension( 325, 20 ));
			TextPopup.registerComponent( jtfPath );
		}
		return jtfPath;
	}
	
	/**
	 * This method initializes jbPath	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJbPath()
	{
		if( jbPath == null )
		{
			jbPath = new JButton();
			jbPath.setText( Strings.getString( "MsgExportToFsFrame.pathSelect" ));
			jbPath.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent e )
				{
					jbPath_actionPerformed( e );
				}
			});
		}
		return jbPath;
	}

	void jbPath_actionPerformed( java.awt.event.ActionEvent e )
	{
		// A null result means no directory was chosen, and the field keeps its previous text.
		File file = Context.dirOpenDialog( this );
		if( file == null )
			return;
		jtfPath.setText( file.getPath() );
	}

	/**
	 * This method initializes jcbName	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getJcbName()
	{
		if( jcbName == null )
		{
			String[] value =
			{
				Strings.getString( "MsgExportToFsFrame.nameTypeId" ),
				Strings.getString( "MsgExportToFsFrame.nameTypeSubject" )
			};
			jcbName = new JComboBox<>( value );
			jcbName.setPreferredSize( new Dimension( 100, 20 ));
		}
		return jcbName;
	}


	/**
	 * This method initializes jcbScope	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getJcbScope()
	{
		if( jcbScope == null )
		{
			String[] value =
			{
				Strings.getString( "MsgExportToFsFrame.scopeTypeSel" ),
				Strings.getString( "MsgExportToFsFrame.scopeTypeFolder" ),
				Strings.getString( "MsgExportToFsFrame.scopeTypeAll" )
			};
			jcbScope = new JComboBox<>( value );
			jcbScope.setPreferredSize( new Dimension( 100, 20 ));
		}
		return jcbScope;
	}

	/**
	 * This method initializes jpbProgress	
	 * 	
	 * @return javax.swing.JProgressBar	
	 */
	private JProgressBar getJpbProgress()
	{
		if( jpbProgress == null )
		{
			jpbProgress = new JProgressBar();
			jpbProgress.setPreferredSize( new Dimension( 446, 20 ));
		}
		return jpbProgress;
	}

	/**
	 * This method initializes jbExport	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJbExport()
	{
		if( jbExport == null )
		{
			jbExport = new JButton();
			jbExport.setText( Strings.getString( "MsgExportToFsFrame.export" ));
			jbExport.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent e )
				{
					jbExport_actionPerformed( e );
				}
			});
		}
		return jbExport;
	}

	/**
	 * Validates the path, reads the combo indexes that correspond to the NAME_ and SCOPE_
	 * constants, asks for confirmation, then hands everything to performExport.
	 */
	void jbExport_actionPerformed( java.awt.event.ActionEvent e )
	{
		String path = jtfPath.getText().trim();
		if( path.equals("") )
		{
			AlertDialog.showWarningDialog( Strings.getString( "MsgExportToFsFrame.pathNull" ));
			return;
		}
		int nameType = jcbName.getSelectedIndex();
		int scopeType = jcbScope.getSelectedIndex();
		// Only an explicit NO aborts; any other answer proceeds with the export.
		if( AlertDialog.showConfirmDialog( Strings.getString( "MsgExportToFsFrame.startExport" ), AlertDialog.YES_NO_OPTION ) == AlertDialog.NO_OPTION )
			return;
		performExport( path, nameType, scopeType, jcbSaveFolders.isSelected(), jpbProgress );
	}

	/**
	 * This method initializes jbClose	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJbClose()
	{
		if( jbClose == null )
		{
			jbClose = new JButton();
			jbClose.setText( Strings.getString( "closeButton" ));
			jbClose.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent e )
				{
					this_windowClosing( null );
					dispose();
				}
			});
		}
		return jbClose;
	}

	/**
	 * Must be called before export or import. The worker code reads this parent's message table
	 * and current folder, and calls its updateTree and addRowToTableIfNeeded.
	 */
	public void setParent( MainFrame parent )
	{
		this.parent = parent;
	}
	
	/**
	 * This method initializes jpExport	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJpExport()
	{
		if( jpExport == null )
		{
			jpExport = new JPanel();
			TitledBorder titledBorder = BorderFactory.createTitledBorder( new javax.swing.border.SoftBevelBorder( SoftBevelBorder.LOWERED )
				, Strings.getString( "MsgExportToFsFrame.export" ), TitledBorder.LEFT
				, TitledBorder.TOP, null, null );
			// Replaces the soft-bevel border given at creation, so the export panel ends up with
			// the same etched look as the import panel.
			titledBorder.setBorder( BorderFactory.createEtchedBorder( EtchedBorder.LOWERED ));
			jlScope = new JLabel();
			jlScope.setText( Strings.getString( "MsgExportToFsFrame.scope" ));
			jlName = new JLabel();
			jlName.setText( Strings.getString( "MsgExportToFsFrame.nameBase" ));
			jpExport.setPreferredSize( new Dimension( 450, 60 ));
			jpExport.setBorder( titledBorder );
			jpExport.add( jlName, null );
			jpExport.add( getJcbName(), null );
			jpExport.add( jlScope, null );
			jpExport.add( getJcbScope(), null );
		}
		return jpExport;
	}

	/**
	 * This method initializes jpImport	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJpImport()
	{
		if( jpImport == null )
		{
			jlImportFolder = new JLabel();
			jlImportFolder.setText( Strings.getString( "MsgExportToFsFrame.importFolder" ));
			jpImport = new JPanel();
			jpImport.setPreferredSize( new Dimension( 450, 60 ));
			jpImport.setBorder( BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder( EtchedBorder.LOWERED )
				, Strings.getString( "MsgExportToFsFrame.import" ), TitledBorder.LEFT
				, TitledBorder.TOP, null, null ));
			jpImport.add( jlImportFolder, null );
			jpImport.add( getJcbImportFolder(), null );
		}
		return jpImport;
	}

	/**
	 * This method initializes jbImport	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJbImport()
	{
		if( jbImport == null )
		{
			jbImport = new JButton();
			jbImport.setText( Strings.getString( "MsgExportToFsFrame.import" ));
			jbImport.addActionListener( new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent e )
				{
					jbImport_actionPerformed( e );
				}
			});
		}
		return jbImport;
	}

	void jbImport_actionPerformed( java.awt.event.ActionEvent e )
	{
		String path = jtfPath.getText().trim();
		if( path.equals("") )
		{
			AlertDialog.showWarningDialog( Strings.getString( "MsgExportToFsFrame.pathNull" ));
			return;
		}
		if( AlertDialog.showConfirmDialog( Strings.getString( "MsgExportToFsFrame.startImport" ), AlertDialog.YES_NO_OPTION ) == AlertDialog.NO_OPTION )
			return;
		// The combo is filled from the storage folder list, so the selected item is cast to Folder
		// to get the target id.
		String importFolderId = ((Folder)jcbImportFolder.getSelectedItem()).getId();
		performImport( importFolderId, path, jcbSaveFolders.isSelected(), jpbProgress );
	}

	/**
	 * This method initializes jcbSaveFolders	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getJcbSaveFolders()
	{
		if( jcbSaveFolders == null )
		{
			jcbSaveFolders = new JCheckBox();
			jcbSaveFolders.setText( Strings.getString( "MsgExportToFsFrame.mapFldDir" ));
			jcbSaveFolders.setPreferredSize( new Dimension( 300, 24 ));
			jcbSaveFolders.setHorizontalAlignment( SwingConstants.CENTER );
			// Checked by default, so both export and import map folders to directories unless the
			// user unticks it.
			jcbSaveFolders.setSelected( true );
			jcbSaveFolders.setHorizontalTextPosition( SwingConstants.LEADING );
		}
		return jcbSaveFolders;
	}

	/**
	 * Performs export of messages
	 * 
	 * @param path File system path
	 * @param nameType Naming type of message files
	 * @param scopeType Scope of export
	 * @param saveFolders If true corresposding folders structure will be created in File System
	 */
	public void performExport( String path, final int nameType, final int scopeType
		, final boolean saveFolders, final JProgressBar jpb )
	{
		// All the export work sits in construct(). Every exception is turned into a dialog inside
		// it, so nothing propagates back to the caller of performExport.
		SwingWorker worker = new SwingWorker()
		{
			public Object construct()
			{
				try
				{
					MessageRow mr = null;
					String folderId = null;
					switch( scopeType )
					{
						// by messages
						case SCOPE_SELECTED:
								// Selected view rows are turned into message ids through the table
								// model before any export starts, so later selection changes do
								// not affect this run.
								int[] rows = parent.jTableMessages.getSelectedRows();
								String[] ids = new String[rows.length];
								for( int i =0 ; i < rows.length; i++ )
									ids[i] = ((MessageTableModel)Context.mainFrame.jTableMessages.getModel())
										.getMessageRowAt( rows[i] ).id;
							
							// The maximum equals the number of selected ids. The value is set to i
							// + 1 for skipped and written messages alike, so the bar reaches full
							// at the end.
							jpb.setMaximum( ids.length );
							// Each warning flag works the same way. YES keeps asking for later
							// cases, NO silences that warning for the rest of the run, and CANCEL
							// throws OperationCancelledException, which the outer catch reports.
							boolean warnHeader = true;
							boolean warnFnfe = true;
							for( int i = 0; i < ids.length; i++ )
							{
								mr = Context.storage.getMessageRow( ids[i] );
								// Header-only rows are skipped.
								if( mr.isHeader())
								{
									if( warnHeader )
									{
										int response = AlertDialog.showWarningDialog( Strings.getString( "MsgExportToFsFrame.skipHeader" ).replaceAll( "\\$1", ids[i] ), AlertDialog.YES_NO_CANCEL_OPTION );
										if( response == AlertDialog.CANCEL_OPTION )
											throw new OperationCancelledException();
										warnHeader = response == AlertDialog.YES_OPTION;
									}
									jpb.setValue( i + 1 );
									continue;
								}
								MimeMessage mimeMsg = null;
								try
								{
									mimeMsg = Context.storage.loadMessage( ids[i] );
								}
								catch( FileNotFoundException fnfe )
								{
									// A missing message file is tolerated only when the row's
									// srcPlace equals "1". Otherwise the exception is rethrown and
									// ends the whole export with an error dialog.
									if( mr.srcPlace.equals( "1" ))
									{
										if( warnFnfe )
										{
											int response = AlertDialog.showWarningDialog( Strings.getString( "MsgExportToFsFrame.skipFnfe" ).replaceAll( "\\$1", ids[i] ), AlertDialog.YES_NO_CANCEL_OPTION );
											if( response == AlertDialog.CANCEL_OPTION )
												throw new OperationCancelledException();
											warnFnfe = response == AlertDialog.YES_OPTION;
										}
										jpb.setValue( i + 1 );
										continue;
									}
									else
										throw fnfe;
								}
								// The name is chosen inside the directory that getFolderPath
								// creates, so the subject collision check looks in the right
								// place. writeMessageToFile then derives the same directory from
								// the base path.
								String filename = getMessageFileName( getFolderPath( mr.folderId, path, saveFolders ), ids[i], mr.subject, nameType );
								writeMessageToFile( mimeMsg, ids[i], path, filename, saveFolders, mr.folderId );
								jpb.setValue( i + 1 );
							}
							break;
							
						// by folder
						case SCOPE_FOLDER:
							folderId = parent.getCurrentFolderId();
							// With no current folder the worker returns at once, without the
							// success dialog.
							if( folderId == null )
								return null;
							// The starting path already contains the folder's ancestor chain;
							// exportFolder then appends only child directory names below it.
							exportFolder( folderId, true, getFolderPath( folderId, path, saveFolders ), saveFolders, jpb, nameType );
							break;
							
						// all folders
						case SCOPE_ALL:
							folderId = Context.storage.getLocalFolder();
							if( folderId == null )
								return null;
							// All-folders scope starts at the local folder, writing its own
							// messages directly into the chosen path.
							exportFolder( folderId, true, path, saveFolders, jpb, nameType );
							break;
							
						default:
					}
					// Reached for every scope value, including an unknown one that exported
					// nothing.
					AlertDialog.showInfoDialog( Strings.getString( "MsgExportToFsFrame.successExport" ));
				}
				catch( OperationCancelledException exc )
				{
					AlertDialog.showWarningDialog( Strings.getString( "MsgExportToFsFrame.exportCancelled" ));
				}
				catch( Exception exc )
				{
					exc.printStackTrace();
					AlertDialog.showErrorDialog( exc );
				}
				return null;
			}//public Object construct()
		};
		worker.start();
	}

	/**
	 * Returns folder path for message writing. If folders saving needed this method creates folders
	 * 
	 * @param folderId Optional
	 * @param path
	 * @param saveFolders
	 * @return
	 * @throws Exception
	 */
	static String getFolderPath( String folderId, String path, boolean saveFolders ) throws Exception
	{
		if( ! saveFolders )
			return path;
		
		Vector names = new Vector(3);
		Folder folder = Context.storage.getFolder( folderId );
		while( folder.getFldId() != null )
		{
			names.add( folder.getName() );
			folder = Context.storage.getFolder( folder.getFldId() );
		}
		for( int i = names.size() - 1; i >= 0; i-- )
		{
			path += File.separator + (String)names.get( i );
			File dir = new File( path );
			if( ! dir.exists() )
				dir.mkdir();
		}
		return path;
	}

	/**
	 * Generates name for eml file
	 * 
	 * @param path
	 * @param id
	 * @param subject
	 * @param nameType
	 * @return
	 */
	static String getMessageFileName( String path, String id, String subject, int nameType )
	{
		switch( nameType )
		{
		case NAME_ID:
			return id + EXT;
		case NAME_SUBJECT:
			String filename = ComUtils.nvl( subject ).trim();
			// replace invalid characters
			filename = filename.replaceAll( "[\\\\/:\\*\\?\"<>\\|]", "" );
			if( filename.equals( "" ))
				filename = "nosubject";
			// restrict length
			if( filename.length() > 30 )
				filename = filename.substring( 0, 30 );
			// address name collisions
			File file = new File( path + File.separator + filename + EXT );
			int count = 0;
			// Tries numeric suffixes until a free name is found. If Hello.eml and Hello1.eml
			// exist, the result is Hello2.eml. After 999 suffixes it falls back to the id-based
			// name.
			while( file.exists())
			{
				count++;
				if( count == 1000 )
				{
					file = null;
					break;
				}
				String newName = filename + String.valueOf( count );
				file = new File( path + File.separator + newName + EXT );
			}
			if( file == null )
				return id + EXT;
			return file.getName();
		default:
			return id + EXT;
		}
	}
	
	/**
	 * Exports folder with all subfolders
	 * 
	 * @param folderId
	 * @param withSubfolders
	 * @param path
	 * @param saveFolders
	 * @param jpb
	 * @throws Exception
	 */
	static void exportFolder( String folderId, boolean withSubfolders, String path
		, boolean saveFolders, JProgressBar jpb, int nameType ) throws Exception
	{
		if( folderId == null )
			return;
		// The null filters and -1 are passed unchanged to the storage listing, and its result is
		// used as the folder's complete message list.
		Vector msgRows = Context.storage.getMessageList( folderId, null, null, -1 );
		if( jpb != null )
			jpb.setMaximum( msgRows.size() );
		boolean warnFileExists = true;
		boolean warnHeader = true;
		boolean warnFnfe = true;
		for( int i = 0; i < msgRows.size(); i++ )
		{
			MessageRow mr = (MessageRow)msgRows.get( i );
			if( mr.isHeader())
			{
				if( warnHeader )
				{
					int response = AlertDialog.showWarningDialog( Strings.getString( "MsgExportToFsFrame.skipHeader" ).replaceAll( "\\$1", mr.id ), AlertDialog.YES_NO_CANCEL_OPTION );
					if( response == AlertDialog.CANCEL_OPTION )
						throw new OperationCancelledException();
					warnHeader = response == AlertDialog.YES_OPTION;
				}
				if( jpb != null )
					jpb.setValue( i + 1 );
				continue;
			}
			MimeMessage mimeMsg = null;
			try
			{
				mimeMsg = Context.storage.loadMessage( mr.id );
			}
			catch( FileNotFoundException fnfe )
			{
				if( mr.srcPlace.equals( "1" ))
				{
					if( warnFnfe )
					{
						int response = AlertDialog.showWarningDialog( Strings.getString( "MsgExportToFsFrame.skipFnfe" ).replaceAll( "\\$1", mr.id ), AlertDialog.YES_NO_CANCEL_OPTION );
						if( response == AlertDialog.CANCEL_OPTION )
							throw new OperationCancelledException();
						warnFnfe = response == AlertDialog.YES_OPTION;
					}
					if( jpb != null )
						jpb.setValue( i + 1 );
					continue;
				}
				else
					throw fnfe;
			}
			String filename = getMessageFileName( path, mr.id, mr.subject, nameType );
			File file = new File( path + File.separator + filename );
			// An existing file is never overwritten: whatever the answer, this message is skipped,
			// and the answer only controls whether to ask again or cancel. With subject naming
			// this branch is mostly reached through the id fallback.
			if( file.exists())
			{
				if( warnFileExists )
				{
					int response = AlertDialog.showWarningDialog( Strings.getString( "MsgExportToFsFrame.fileExists" ).replaceAll( "\\$1", filename ).replaceAll( "\\$2", mr.id ), AlertDialog.YES_NO_CANCEL_OPTION );
					if( response == AlertDialog.CANCEL_OPTION )
						throw new OperationCancelledException();
					warnFileExists = response == AlertDialog.YES_OPTION;
				}
			}
			else
			{
				// The stream is closed in finally, so a failing writeTo still releases the file
				// before the exception aborts the export.
				OutputStream os = Context.getFileOutputStream( file );
				try
				{
					mimeMsg.writeTo( os );
				}
				finally
				{
					Context.closeOutputStream( os );
				}
			}
			if( jpb != null )
				jpb.setValue( i + 1 );
		}
		Folder[] folders = Context.storage.getFoldersChildren( folderId );
		for( int i = 0; i < folders.length; i++ )
		{
			String folderPath = path;
			if( saveFolders )
			{
				// Without saveFolders every subfolder writes into the same directory, and name
				// collisions are resolved by the checks above.
				folderPath = folderPath + File.separator + folders[i].getName();
				File dir = new File( folderPath );
				if( ! dir.exists() )
					dir.mkdir();
			}
			exportFolder( folders[i].getId(), withSubfolders, folderPath, saveFolders, jpb, nameType );
		}
	}
	
	/**
	 * Writes message to filesystem
	 * 
	 * @param mimeMsg Message data
	 * @param msgId Message id
	 * @param path Folder path (without subfolder)
	 * @param filename File name of message
	 * @param saveFolders If <I>true</I> full path will be used
	 * @param folderId Contains folderId. If <I>saveFolders</I> set to <I>true</I>, then messages export place will depend on this parameter
	 * @throws Exception
	 */
	static void writeMessageToFile( MimeMessage mimeMsg, String msgId, String path
		, String filename, boolean saveFolders, String folderId ) throws Exception
	{
		if( saveFolders && folderId != null )
			path = getFolderPath( folderId, path, saveFolders );
		File file = new File( path + File.separator + filename );
		if( file.exists())
		{
			if( AlertDialog.showWarningDialog( Strings.getString( "MsgExportToFsFrame.fileExists" ).replaceAll( "\\$1", filename ).replaceAll( "\\$2", msgId ), AlertDialog.OK_CANCEL_OPTION ) == AlertDialog.CANCEL_OPTION )
				throw new OperationCancelledException();
		}
		else
		{
			OutputStream os = Context.getFileOutputStream( file );
			try
			{
				mimeMsg.writeTo( os );
			}
			finally
			{
				Context.closeOutputStream( os );
			}
		}
	}
	
	/**
	 * Imports messages from File System
	 * 
	 * @param importFolderId Root folder
	 * @param path System path
	 * @param saveFolders If set to true, then directory structure will be kept
	 */
	public void performImport( final String importFolderId, final String path, final boolean saveFolders
		, final JProgressBar jpb ) 
	{
		SwingWorker worker = new SwingWorker()
		{
			public Object construct()
			{
				try
				{
					File dir = new File( path);
					if( ! dir.exists() || ! dir.isDirectory())
					{
						AlertDialog.showErrorDialog( Strings.getString( "MsgExportToFsFrame.dirNotExists" ));
						return null;
					}
					importFromDir( dir, true, importFolderId, saveFolders, jpb );
					AlertDialog.showInfoDialog( Strings.getString( "MsgExportToFsFrame.successImport" ));
					parent.updateTree();
					Context.loadFolders();
				}
				catch( Exception exc )
				{
					exc.printStackTrace();
					AlertDialog.showErrorDialog( exc );
				}
				return null;
			}//public Object construct()
		};
		worker.start();
	}
	
	/**
	 * Recursevly imports directory
	 * 
	 * @param dir
	 * @param baseDir If true, messages are imported directly into the root folder
	 * @param rootFolderId Root folder
	 * @param saveFolders If set to true, then directory structure will be kept
	 * @param jpb
	 * @throws Exception
	 */
	final void importFromDir( File dir, boolean baseDir, String rootFolderId, boolean saveFolders
		, JProgressBar jpb ) throws Exception
	{
		String subFolderId = null;
		if( baseDir )
			subFolderId = rootFolderId;
		else
		{
			subFolderId = Context.storage.getFolderId( rootFolderId, dir.getName());
			// if subfolder not exists yet, create it
			if( subFolderId == null )
			{
				Folder subFolder = new Folder( null, dir.getName(), rootFolderId );
				subFolder = Context.storage.saveFolder( subFolder );
				subFolderId = subFolder.getId();
			}
		}
		File[] files = dir.listFiles( new FilenameFilter()
		{
			public boolean accept( File dir, String name )
			{
				// matches() must cover the whole name, so a.EML and b.Eml are accepted but
				// c.eml.bak is not.
				return name.matches( ".*\\.[Ee][Mm][Ll]" );
			}
		});
		if( files != null && files.length > 0 )
		{
	        // The maximum is reset for each directory, so the bar restarts when recursion enters a
	        // subdirectory.
	        jpb.setMaximum( files.length );
			for( int i = 0; i < files.length; i++ )
			{
		        // The input stream is closed in finally once the MimeMessage is parsed, before any
		        // storage work, so a parse failure does not leave the file open.
		        FileInputStream fis = new FileInputStream( files[i] );
		        Session session = Session.getDefaultInstance( System.getProperties() );
		        MimeMessage mimeMsg = null;
		        try
		        {
		        	mimeMsg = new MimeMessage( session, fis );
		        }
		        finally
		        {
		        	fis.close();
		        }
		        // get message header
		        MessageHeader hdr = Context.mailBean.getMessageHeader( mimeMsg, null );
		        // The UID is set from the mail bean before saving, and the saved row is handed to
		        // the parent to show in its table when needed.
		        hdr.UID = Context.mailBean.getOlivaMsgUID( mimeMsg ); 
		        parent.addRowToTableIfNeeded( Context.storage.saveMessage( hdr, subFolderId, mimeMsg
		        	, "".hashCode(), null, null, null ), subFolderId );
		        jpb.setValue( i + 1 );
			}
		}
		if( ! saveFolders )
			return;
		File[] dirs = dir.listFiles( new FileFilter()
		{
			public boolean accept( File pathname )
			{
				return pathname.isDirectory();
			}
		});
		// listFiles returns null on an I/O error; both null and empty end the recursion for this
		// directory.
		if( dirs == null || dirs.length == 0 )
			return;
		for( int i = 0; i < dirs.length; i++ )
			importFromDir( dirs[i], false, subFolderId, saveFolders, jpb );
	}

	/**
	 * This method initializes jcbImportFolder	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getJcbImportFolder()
	{
		// The folder list is read once, when the dialog is built, so folders created afterwards,
		// including by an import, appear only in a newly opened dialog.
		if( jcbImportFolder == null )
		{
			Object[] folders = new Object[0];
			try
			{
				folders = Context.storage.getAllFolderList().toArray();
			}
			catch( Exception exc )
			{
				exc.printStackTrace();
				AlertDialog.showErrorDialog( exc );
			}
			// If loading the folder list fails, the error is shown and the combo is still built,
			// empty.
			jcbImportFolder = new JComboBox<>( folders );
			jcbImportFolder.setPreferredSize( new Dimension( 200, 20 ));
		}
		return jcbImportFolder;
	}

}
