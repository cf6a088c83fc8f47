package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The folders of one IMAP account with their subscribe boxes. Online the server's folders are
 * merged with the stored ones, offline only the stored ones are shown. Save stores the
 * subscriptions and reloads the main window's folder tree.
 */
public class IMAPFoldersFrame extends JFrame
{
	static final long serialVersionUID = 2907753117004586310L;

	private final String WIN_ID = "imap_folders";
	private JPanel jContentPane = null;
	private JPanel jPanelButtons = null;
	private JTable jTable = null;
	private JCheckBox jcbShowUnsubscr = null;
	private JButton jbSave = null;
	private JButton jbCancel = null;
	private Account acnt = null;
	private IMAPFoldersTableModel model = null;
	/** the column sorted last and its direction; a second click on it reverses the order */
	private int sortCol = -1;
	private boolean sortAsc = true;

	public IMAPFoldersFrame()
	{
		super();
		initialize();

		//	restore window position
		this.setLocation(Context.getWindowPosition(WIN_ID));
	}

	private void initialize()
	{
		this.setSize(400, 420);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(java.awt.event.WindowEvent e)
			{
				this_windowClosing(e);
			}
		});
		this.setContentPane(getJContentPane());
		this.setTitle(Strings.getString("IMAPFoldersFrame.title"));
	}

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
			jContentPane.add(new JScrollPane(getJTable()), BorderLayout.CENTER);
			jContentPane.add(getJPanelButtons(), BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	private JTable getJTable()
	{
		if (jTable == null)
		{
			jTable = new JTable();
			jTable.getTableHeader().setReorderingAllowed(false);
			jTable.getTableHeader().addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					int col = jTable.columnAtPoint(e.getPoint());
					if (model == null || col == -1) return;
					sortAsc = (col == sortCol) ? !sortAsc : true;
					sortCol = col;
					model.sortAllRowsBy(col, sortAsc);
					IMAPFoldersTableModel.setColumnModel(jTable);
				}
			});
		}
		return jTable;
	}

	private JPanel getJPanelButtons()
	{
		if (jPanelButtons == null)
		{
			jcbShowUnsubscr = new JCheckBox();
			jcbShowUnsubscr.setText(Strings.getString("IMAPFoldersFrame.showUnsubscr"));
			jPanelButtons = new JPanel();
			jPanelButtons.add(jcbShowUnsubscr);
			jPanelButtons.add(getJbSave());
			jPanelButtons.add(getJbCancel());
		}
		return jPanelButtons;
	}

	private JButton getJbSave()
	{
		if (jbSave == null)
		{
			jbSave = new JButton();
			jbSave.setText(Strings.getString("saveButton"));
			jbSave.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					jbSave_actionPerformed(e);
				}
			});
		}
		return jbSave;
	}

	private JButton getJbCancel()
	{
		if (jbCancel == null)
		{
			jbCancel = new JButton();
			jbCancel.setText(Strings.getString("cancelButton"));
			jbCancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					this_windowClosing(null);
					dispose();
				}
			});
		}
		return jbCancel;
	}

	/**
	 * Keeps the "show unsubscribed" choice on the account, stores the subscriptions (on the server
	 * too when online), reloads the folders and the main tree and closes. On failure the window
	 * stays.
	 */
	void jbSave_actionPerformed(ActionEvent e)
	{
		if (model == null) return;

		try
		{
			acnt.setShowUnsubscr(jcbShowUnsubscr.isSelected());
			Context.storage.updateAccountState(acnt);
			model.saveSubscription(acnt.isShowUnsubscr());
			Context.loadFolders();
			Context.mainFrame.updateTree();
			this_windowClosing(null);
			dispose();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}

	public void setAccount(Account acnt)
	{
		this.acnt = acnt;
		this.setTitle(Strings.getString("IMAPFoldersFrame.title") + " - " + acnt.toString());
		jcbShowUnsubscr.setSelected(acnt.isShowUnsubscr());
	}

	/**
	 * Online the server's folder list is read; when that is impossible (offline, pending offline
	 * changes, or the user chose to work offline after a connection failure) the stored folders
	 * are shown.
	 */
	public void listFolders()
	{
		try
		{
			IMAPFoldersTableModel m = null;
			if (!Context.workOffline && acnt.isOnline())
			{
				try
				{
					Vector v = IMAPContext.loadFolders(acnt);
					if (v != null) m = new IMAPFoldersTableModel(acnt, v);
				}
				catch (Exception exc)
				{
					if (!Context.gonnaWorkOffline(exc, acnt)) throw exc;
				}
			}
			if (m == null) m = new IMAPFoldersTableModel(acnt);
			model = m;
			sortCol = -1;
			jTable.setModel(m);
			IMAPFoldersTableModel.setColumnModel(jTable);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}
}
