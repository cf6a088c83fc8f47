package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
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
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import dornelix.core.common.ComUtils;

/**
 * Address book: people and groups, with a search field. With a receiver set (setParent) it is also
 * a picker whose Select hands the chosen addresses to the receiver. AddrFormFrame and AddrFrame
 * give the saved Address back through updateRow.
 */
public class AddressesFrame extends JFrame implements ParentList
{
	static final long serialVersionUID = 6767896100312300020L;
	/**
	 * Key under which Context stores this window's position.
	 */
	private final String WIN_ID = "addresses";
	private JPanel jContentPane = null;
	private JPanel jPanelSearch = null;
	private JTextField jtfSearch = null;
	private JButton jbSearch = null;
	private JScrollPane jScrollPane1 = null;
	private JTable jTableAddresses = null;
	private JPanel jPanelButtons = null;
	private JButton jbSelect = null;
	private JButton jbNew = null;
	private JButton jbEdit = null;
	private JButton jbDelete = null;
	private JButton jbClose = null;
	/**
	 * The window that gets the chosen addresses; null when opened as the address book.
	 */
	private AddressReceiver receiver = null;
	/**
	 * The field of the receiver the addresses go to (Address.ADDR_FROM/TO/CC/BCC).
	 */
	private int type = -1;

	/**
	 * Builds the window with an empty table; callers show it, then call listAddresses.
	 */
	public AddressesFrame()
	{
		super();
		initialize();

		//	restore window position
		this.setLocation(Context.getWindowPosition(WIN_ID));
	}

	private void initialize()
	{
		this.setSize(480, 360);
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
		this.setTitle(Strings.getString("AddressesFrame.title"));
	}

	/**
	 * Stores the window position. Select and Close call this directly because dispose does not
	 * raise windowClosing.
	 */
	void this_windowClosing(WindowEvent e)
	{
		Context.setWindowPosition(WIN_ID, this.getLocation());
	}

	/**
	 * Makes this window a picker for receiver's field type; Select appears.
	 */
	public void setParent(AddressReceiver receiver, int type)
	{
		this.receiver = receiver;
		this.type = type;
		jbSelect.setVisible(receiver != null);
	}

	private JPanel getJContentPane()
	{
		if (jContentPane == null)
		{
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJPanelSearch(), BorderLayout.NORTH);
			jContentPane.add(getJScrollPane1(), BorderLayout.CENTER);
			jContentPane.add(getJPanelButtons(), BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	private JPanel getJPanelSearch()
	{
		if (jPanelSearch == null)
		{
			jPanelSearch = new JPanel();
			jPanelSearch.add(getJtfSearch(), null);
			jPanelSearch.add(getJbSearch(), null);
		}
		return jPanelSearch;
	}

	private JTextField getJtfSearch()
	{
		if (jtfSearch == null)
		{
			jtfSearch = new JTextField();
			jtfSearch.setPreferredSize(new Dimension(300, 20));
			// Enter searches like the button
			jtfSearch.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					listAddresses();
				}
			});
			TextPopup.registerComponent(jtfSearch);
		}
		return jtfSearch;
	}

	private JButton getJbSearch()
	{
		if (jbSearch == null)
		{
			jbSearch = new JButton();
			jbSearch.setText(Strings.getString("searchButton"));
			jbSearch.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					listAddresses();
				}
			});
		}
		return jbSearch;
	}

	private JScrollPane getJScrollPane1()
	{
		if (jScrollPane1 == null)
		{
			jScrollPane1 = new JScrollPane();
			jScrollPane1.setViewportView(getJTableAddresses());
		}
		return jScrollPane1;
	}

	private JTable getJTableAddresses()
	{
		if (jTableAddresses == null)
		{
			jTableAddresses = new JTable()
			{
				static final long serialVersionUID = 6767896100312300021L;

				@Override
				public boolean isCellEditable(int row, int column)
				{
					return false;
				}
			};
			// the renderers switch on the view column index, so the columns stay in model order
			jTableAddresses.getTableHeader().setReorderingAllowed(false);
			jTableAddresses.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
					{
						//	double click: a picker selects, the address book edits
						if (receiver != null)
							selectAddresses();
						else
							editAddress();
					}
				}
			});
		}
		return jTableAddresses;
	}

	private JPanel getJPanelButtons()
	{
		if (jPanelButtons == null)
		{
			jPanelButtons = new JPanel();
			jPanelButtons.add(getJbSelect(), null);
			jPanelButtons.add(getJbNew(), null);
			jPanelButtons.add(getJbEdit(), null);
			jPanelButtons.add(getJbDelete(), null);
			jPanelButtons.add(getJbClose(), null);
		}
		return jPanelButtons;
	}

	private JButton getJbSelect()
	{
		if (jbSelect == null)
		{
			jbSelect = new JButton();
			jbSelect.setText(Strings.getString("AddressesFrame.selectButton"));
			// shown only for a picker, see setParent
			jbSelect.setVisible(false);
			jbSelect.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					selectAddresses();
				}
			});
		}
		return jbSelect;
	}

	/**
	 * New opens the full contact form from the address book, and the quick three-field form from a
	 * picker.
	 */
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
					if (receiver != null)
					{
						AddrFrame af = new AddrFrame();
						af.setParent(AddressesFrame.this);
						af.setVisible(true);
					}
					else
					{
						AddrFormFrame aff = new AddrFormFrame();
						aff.setParent(AddressesFrame.this);
						aff.setVisible(true);
					}
				}
			});
		}
		return jbNew;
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
					editAddress();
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
					deleteAddress();
				}
			});
		}
		return jbDelete;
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
	 * Hands each selected person's e-mail, or each selected group's addresses, to the receiver,
	 * then closes.
	 */
	void selectAddresses()
	{
		if (receiver == null)
			return;
		int[] rows = jTableAddresses.getSelectedRows();
		try
		{
			for (int i = 0; i < rows.length; i++)
			{
				String addr = (String) jTableAddresses.getModel().getValueAt(rows[i], AddressTableColumns.COL_EMAIL);
				//	a group: its members' addresses, "a@x, b@y, " without the trailing separator
				if ("1".equals(jTableAddresses.getModel().getValueAt(rows[i], AddressTableColumns.COL_TYPE)))
				{
					addr = Context.storage.getGroupAddresses((String) jTableAddresses.getModel().getValueAt(rows[i],
							AddressTableColumns.COL_ID));
					if (addr.endsWith(", "))
						addr = addr.substring(0, addr.length() - 2);
				}
				if (addr != null && addr.length() > 0 && receiver.isVisible())
					receiver.addAddress(addr, type);
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
			return;
		}
		this_windowClosing(null);
		dispose();
	}

	/**
	 * Opens the contact form on the selected person; groups have no form.
	 */
	void editAddress()
	{
		int row = jTableAddresses.getSelectedRow();
		if (row < 0 || "1".equals(jTableAddresses.getModel().getValueAt(row, AddressTableColumns.COL_TYPE)))
			return;
		AddrFormFrame aff = new AddrFormFrame();
		aff.setParent(this);
		aff.editAddress(jTableAddresses, row, (String) jTableAddresses.getModel().getValueAt(row, AddressTableColumns.COL_ID));
		aff.setVisible(true);
	}

	/**
	 * Asks, then deletes the selected person or group.
	 */
	void deleteAddress()
	{
		int row = jTableAddresses.getSelectedRow();
		if (row < 0)
			return;
		DefaultTableModel model = (DefaultTableModel) jTableAddresses.getModel();
		String id = (String) model.getValueAt(row, AddressTableColumns.COL_ID);
		String name = String.valueOf(model.getValueAt(row, AddressTableColumns.COL_NAME));
		if (AlertDialog.showConfirmDialog(Strings.getString("AddressesFrame.deleteConfirm").replace("$1", name),
				AlertDialog.OK_CANCEL_OPTION) != AlertDialog.OK_OPTION)
			return;
		try
		{
			if ("1".equals(model.getValueAt(row, AddressTableColumns.COL_TYPE)))
				Context.storage.deleteGroup(id);
			else
				Context.storage.deleteAddress(id);
			model.removeRow(row);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}

	/**
	 * (Re)loads the table with the people and groups matching the search field: ID (hidden), name,
	 * e-mail and type, whose icon marks a group.
	 */
	public void listAddresses()
	{
		try
		{
			Vector data = Context.storage.getContactsList(jtfSearch.getText().trim(), null, -1);
			Vector headers = new Vector(4);
			headers.add("");
			headers.add(Strings.getString("AddressesFrame.nameCol"));
			headers.add(Strings.getString("AddressesFrame.emailCol"));
			headers.add("");
			jTableAddresses.setModel(new DefaultTableModel(data, headers));

			// the ID column is hidden by width only; the renderers need the model order
			TableColumn tc = jTableAddresses.getColumnModel().getColumn(AddressTableColumns.COL_ID);
			tc.setMinWidth(0);
			tc.setMaxWidth(0);
			tc.setPreferredWidth(0);
			tc = jTableAddresses.getColumnModel().getColumn(AddressTableColumns.COL_TYPE);
			tc.setCellRenderer(new AddrIconRenderer());
			tc.setHeaderRenderer(new AddrHeaderRenderer());
			tc.setMaxWidth(24);
			tc.setPreferredWidth(24);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}

	/**
	 * Takes a saved Address back: a new one (no table or row -1) reloads the list, an edited one
	 * replaces its row.
	 */
	@Override
	public void updateRow(JTable table, int index, Object object)
	{
		if (table == null || index == -1)
		{
			listAddresses();
			return;
		}
		Address addr = (Address) object;
		//	name as Storage.getContactsList builds it
		String fname = ComUtils.nvl(addr.fname);
		String lname = ComUtils.nvl(addr.lname);
		String name = (fname.length() == 0 || lname.length() == 0) ? fname + lname : fname + " " + lname;
		table.getModel().setValueAt(name, index, AddressTableColumns.COL_NAME);
		table.getModel().setValueAt(addr.email, index, AddressTableColumns.COL_EMAIL);
	}

}
