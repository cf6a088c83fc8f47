package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Account list: creates accounts with AccountWizard, edits them with AcntFormFrame, deletes them
 * and sets the default one. Both forms call listAccounts back after saving.
 */
public class AccountsFrame extends JFrame
{
	static final long serialVersionUID = 6767896100312300010L;
	/**
	 * Key under which Context stores this window's position.
	 */
	private final String WIN_ID = "accounts";
	private JPanel jContentPane = null;
	private JScrollPane jScrollPane1 = null;
	private JTable jTableAccounts = null;
	private JPanel jPanelButtons = null;
	private JButton jbNew = null;
	private JButton jbNewForm = null;
	private JButton jbEdit = null;
	private JButton jbDelete = null;
	private JButton jbDefault = null;
	private JButton jbClose = null;

	/**
	 * Builds the window with an empty table; callers show it, then call listAccounts.
	 */
	public AccountsFrame()
	{
		super();
		initialize();

		//	restore window position
		this.setLocation(Context.getWindowPosition(WIN_ID));
	}

	private void initialize()
	{
		this.setSize(700, 300);
		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				this_windowClosing(e);
			}
		});
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		this.setContentPane(getJContentPane());
		this.setTitle(Strings.getString("AccountsFrame.title"));
	}

	/**
	 * Stores the window position. Close calls this directly because dispose does not raise
	 * windowClosing.
	 */
	void this_windowClosing(WindowEvent e)
	{
		Context.setWindowPosition(WIN_ID, this.getLocation());
	}

	private JPanel getJContentPane()
	{
		if (jContentPane == null)
		{
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJScrollPane1(), BorderLayout.CENTER);
			jContentPane.add(getJPanelButtons(), BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	private JScrollPane getJScrollPane1()
	{
		if (jScrollPane1 == null)
		{
			jScrollPane1 = new JScrollPane();
			jScrollPane1.setViewportView(getJTableAccounts());
		}
		return jScrollPane1;
	}

	private JTable getJTableAccounts()
	{
		if (jTableAccounts == null)
		{
			jTableAccounts = new JTable()
			{
				static final long serialVersionUID = 6767896100312300011L;

				@Override
				public boolean isCellEditable(int row, int column)
				{
					return false;
				}
			};
			// AccountIconRenderer switches on the view column index, so the columns stay in model
			// order.
			jTableAccounts.getTableHeader().setReorderingAllowed(false);
			jTableAccounts.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
			jTableAccounts.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
						editAccount();	//double click only
				}
			});
		}
		return jTableAccounts;
	}

	private JPanel getJPanelButtons()
	{
		if (jPanelButtons == null)
		{
			jPanelButtons = new JPanel();
			jPanelButtons.add(getJbNew(), null);
			jPanelButtons.add(getJbNewForm(), null);
			jPanelButtons.add(getJbEdit(), null);
			jPanelButtons.add(getJbDelete(), null);
			jPanelButtons.add(getJbDefault(), null);
			jPanelButtons.add(getJbClose(), null);
		}
		return jPanelButtons;
	}

	private JButton getJbNew()
	{
		if (jbNew == null)
		{
			jbNew = new JButton();
			jbNew.setText(Strings.getString("menuCreate"));
			jbNew.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					AccountWizard aw = new AccountWizard();
					aw.setParent(AccountsFrame.this);
					aw.setVisible(true);
				}
			});
		}
		return jbNew;
	}

	/**
	 * Opens the full account form on a new account, for settings the wizard does not ask.
	 */
	private JButton getJbNewForm()
	{
		if (jbNewForm == null)
		{
			jbNewForm = new JButton();
			jbNewForm.setText(Strings.getString("AccountsFrame.newForm"));
			jbNewForm.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					AcntFormFrame aff = new AcntFormFrame();
					aff.setParent(AccountsFrame.this);
					aff.updateUIState();
					aff.setVisible(true);
				}
			});
		}
		return jbNewForm;
	}

	private JButton getJbEdit()
	{
		if (jbEdit == null)
		{
			jbEdit = new JButton();
			jbEdit.setText(Strings.getString("menuProperties"));
			jbEdit.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					editAccount();
				}
			});
		}
		return jbEdit;
	}

	private JButton getJbDelete()
	{
		if (jbDelete == null)
		{
			jbDelete = new JButton();
			jbDelete.setText(Strings.getString("menuDelete"));
			jbDelete.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					deleteAccount();
				}
			});
		}
		return jbDelete;
	}

	private JButton getJbDefault()
	{
		if (jbDefault == null)
		{
			jbDefault = new JButton();
			jbDefault.setText(Strings.getString("fieldDefault"));
			jbDefault.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					String id = getSelectedId();
					if (id == null)
						return;
					try
					{
						Context.storage.setDefaultAccount(id);
						listAccounts();
					}
					catch (Exception exc)
					{
						exc.printStackTrace();
						AlertDialog.showErrorDialog(exc);
					}
				}
			});
		}
		return jbDefault;
	}

	private JButton getJbClose()
	{
		if (jbClose == null)
		{
			jbClose = new JButton();
			jbClose.setText(Strings.getString("closeButton"));
			jbClose.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					this_windowClosing(null);
					dispose();
				}
			});
		}
		return jbClose;
	}

	/**
	 * Id of the selected row, or null when no row is selected.
	 */
	String getSelectedId()
	{
		int row = jTableAccounts.getSelectedRow();
		if (row < 0)
			return null;
		return (String) jTableAccounts.getModel().getValueAt(row, AccountTableColumns.COL_ID);
	}

	void editAccount()
	{
		String id = getSelectedId();
		if (id == null)
			return;
		AcntFormFrame aff = new AcntFormFrame();
		// setParent must come before OK, which calls listAccounts back.
		aff.setParent(this);
		aff.editAccount(id);
		aff.updateUIState();
		aff.setVisible(true);
	}

	/**
	 * Asks, then deletes the selected account. An IMAP account's stored folders and messages are
	 * emptied first, because deleteAccount refuses a root folder that still holds anything.
	 */
	void deleteAccount()
	{
		String id = getSelectedId();
		if (id == null)
			return;
		String name = (String) jTableAccounts.getModel().getValueAt(jTableAccounts.getSelectedRow(), AccountTableColumns.COL_NAME);
		if (AlertDialog.showConfirmDialog(Strings.getString("AccountsFrame.deleteConfirm").replace("$1", name),
				AlertDialog.OK_CANCEL_OPTION) != AlertDialog.OK_OPTION)
			return;
		try
		{
			IFolder root = Context.storage.getImapRootFolder(id);
			if (root != null && !Context.storage.isFolderEmpty(root.getId()))
				Context.storage.deleteFolderContent(root.getId());
			Context.storage.deleteAccount(id);
			IMAPContext.imapConnections.remove(id);
			listAccounts();
			Context.loadFolders();
			Context.mainFrame.updateTree();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}

	/**
	 * (Re)loads the table from storage: ID (hidden), name and status, whose icon marks the default
	 * account and the accounts not used for receiving.
	 */
	public void listAccounts()
	{
		try
		{
			Vector data = Context.storage.getAccountList(null, null);
			Vector headers = new Vector(3);
			headers.add("");
			headers.add(Strings.getString("AccountsFrame.nameCol"));
			headers.add("");
			jTableAccounts.setModel(new DefaultTableModel(data, headers));

			// the ID column is hidden by width only; the renderer needs the model order
			TableColumn tc = jTableAccounts.getColumnModel().getColumn(AccountTableColumns.COL_ID);
			tc.setMinWidth(0);
			tc.setMaxWidth(0);
			tc.setPreferredWidth(0);
			tc = jTableAccounts.getColumnModel().getColumn(AccountTableColumns.COL_STATUS);
			tc.setCellRenderer(new AccountIconRenderer());
			tc.setMaxWidth(24);
			tc.setPreferredWidth(24);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}

}
