/*
 * Lists the rules of the account chosen in a combo box, one table row per rule with a hidden id
 * column and the rule text, and lets the user create, edit or delete them through Context.storage.
 * Switching the account reloads the table through listRules. Create and edit open a RuleFormFrame
 * with this frame as its parent, and a saved rule comes back through updateRow, which either
 * reloads the list or rewrites one row. Delete removes the rule from storage first and then its
 * row.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Rules of incoming mail, per account. RuleFormFrame creates and edits them and gives the saved
 * Rule back through updateRow.
 */
public class RulesFrame extends JFrame implements ParentList
{
	static final long serialVersionUID = 6767896100312300030L;
	/**
	 * Key under which Context stores this window's position.
	 */
	private final String WIN_ID = "rules";
	/**
	 * These are model column indexes of the table built in listRules: the hidden rule id and the
	 * rule text.
	 */
	private static final int COL_ID = 0;
	private static final int COL_RULE = 1;
	private JPanel jContentPane = null;
	private JPanel jPanelAccount = null;
	private JLabel jLabelAccount = null;
	private JComboBox jComboBoxAcnt = null;
	private JScrollPane jScrollPane1 = null;
	private JTable jTableRules = null;
	private JPanel jPanelButtons = null;
	private JButton jbNew = null;
	private JButton jbEdit = null;
	private JButton jbDelete = null;
	private JButton jbClose = null;

	/**
	 * Builds the window with an empty table; callers show it, then call listRules.
	 */
	public RulesFrame()
	{
		super();
		initialize();

		//	restore window position
		this.setLocation(Context.getWindowPosition(WIN_ID));
	}

	private void initialize()
	{
		this.setSize(560, 320);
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
		this.setTitle(Strings.getString("RulesFrame.title"));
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
			jContentPane.add(getJPanelAccount(), BorderLayout.NORTH);
			jContentPane.add(getJScrollPane1(), BorderLayout.CENTER);
			jContentPane.add(getJPanelButtons(), BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	private JPanel getJPanelAccount()
	{
		if (jPanelAccount == null)
		{
			jLabelAccount = new JLabel();
			jLabelAccount.setText(Strings.getString("accountComboBox"));
			jPanelAccount = new JPanel();
			jPanelAccount.add(jLabelAccount, null);
			jPanelAccount.add(getJComboBoxAcnt(), null);
		}
		return jPanelAccount;
	}

	/**
	 * All accounts, the default one chosen. Rules belong to the chosen account.
	 */
	private JComboBox getJComboBoxAcnt()
	{
		if (jComboBoxAcnt == null)
		{
			jComboBoxAcnt = new JComboBox();
			try
			{
				Vector acnts = Context.storage.getAccounts(null);
				for (int i = 0; i < acnts.size(); i++)
					jComboBoxAcnt.addItem(acnts.get(i));
				// Adding items to the empty combo already selects the first one. Because the
				// listener is attached only afterwards, neither that selection nor the default
				// choice calls listRules while jTableRules has not been built yet.
				jComboBoxAcnt.setSelectedItem(Context.storage.getDefaultAccount());
			}
			catch (Exception exc)
			{
				// A storage failure leaves the combo with whatever accounts were added before it,
				// and no dialog is shown.
				exc.printStackTrace();
			}
			// attached after the initial selection; each change raises a deselect and a select
			jComboBoxAcnt.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					// Only the SELECTED half of each event pair reloads, so an account change
					// lists the rules once.
					if (e.getStateChange() == ItemEvent.SELECTED)
						listRules();
				}
			});
			jComboBoxAcnt.setPreferredSize(new Dimension(300, 20));
		}
		return jComboBoxAcnt;
	}

	private JScrollPane getJScrollPane1()
	{
		if (jScrollPane1 == null)
		{
			jScrollPane1 = new JScrollPane();
			jScrollPane1.setViewportView(getJTableRules());
		}
		return jScrollPane1;
	}

	private JTable getJTableRules()
	{
		if (jTableRules == null)
		{
			// Cells are never edited in place; changes go through RuleFormFrame instead.
			jTableRules = new JTable()
			{
				static final long serialVersionUID = 6767896100312300031L;

				@Override
				public boolean isCellEditable(int row, int column)
				{
					return false;
				}
			};
			// Reordering is off so that view columns keep the model order.
			jTableRules.getTableHeader().setReorderingAllowed(false);
			jTableRules.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
			jTableRules.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
						editRule();	//double click only
				}
			});
		}
		return jTableRules;
	}

	private JPanel getJPanelButtons()
	{
		if (jPanelButtons == null)
		{
			jPanelButtons = new JPanel();
			jPanelButtons.add(getJbNew(), null);
			jPanelButtons.add(getJbEdit(), null);
			jPanelButtons.add(getJbDelete(), null);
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
					Account acnt = (Account) jComboBoxAcnt.getSelectedItem();
					// a rule without an account is never applied
					if (acnt == null)
						return;
					// The form gets only the account id; the new rule comes back later through
					// updateRow.
					RuleFormFrame rff = new RuleFormFrame();
					rff.setParent(RulesFrame.this);
					rff.setAcntId(acnt.id);
					rff.setVisible(true);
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
					editRule();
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
					// The selected view row is also used as the model row; the table has no
					// sorter, so the two are equal.
					int row = jTableRules.getSelectedRow();
					if (row < 0)
						return;
					if (AlertDialog.showConfirmDialog(Strings.getString("RulesFrame.deleteConfirm"),
							AlertDialog.OK_CANCEL_OPTION) != AlertDialog.OK_OPTION)
						return;
					try
					{
						// The row is removed only after deleteRule returns; if it throws, the
						// table still shows the rule.
						Context.storage.deleteRule((String) jTableRules.getModel().getValueAt(row, COL_ID));
						((DefaultTableModel) jTableRules.getModel()).removeRow(row);
					}
					catch (Exception exc)
					{
						exc.printStackTrace();
						AlertDialog.showErrorDialog(exc);
					}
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

	void editRule()
	{
		// Shared by the Properties button and a left double click; with no row selected, nothing
		// opens.
		int row = jTableRules.getSelectedRow();
		if (row < 0)
			return;
		RuleFormFrame rff = new RuleFormFrame();
		rff.setParent(this);
		// The form gets this table, the row and the rule id, so the edited row can be rewritten at
		// that index through updateRow.
		rff.editRule(jTableRules, row, (String) jTableRules.getModel().getValueAt(row, COL_ID));
		rff.setVisible(true);
	}

	/**
	 * (Re)loads the table with the chosen account's rules: ID (hidden) and the rule as text.
	 */
	public void listRules()
	{
		Vector data = new Vector();
		// With no account chosen, or when storage throws, the table is still rebuilt, either empty
		// or with the rows read before the failure.
		Account acnt = (Account) jComboBoxAcnt.getSelectedItem();
		try
		{
			//	getRulesList gives null when the account has no rules
			Vector rules = (acnt == null) ? null : Context.storage.getRulesList(acnt.id);
			for (int i = 0; rules != null && i < rules.size(); i++)
				data.add(getRow((Rule) rules.get(i)));
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
		Vector headers = new Vector(2);
		headers.add("");
		headers.add(Strings.getString("RulesFrame.ruleCol"));
		// setModel replaces the column model as well, which is why the id column has to be hidden
		// again after every reload. The empty header leaves that column untitled.
		jTableRules.setModel(new DefaultTableModel(data, headers));

		//	the ID column is hidden by width only
		TableColumn tc = jTableRules.getColumnModel().getColumn(COL_ID);
		tc.setMinWidth(0);
		tc.setMaxWidth(0);
		tc.setPreferredWidth(0);
	}

	/**
	 * The cell order has to match COL_ID and COL_RULE.
	 */
	private Vector getRow(Rule rule)
	{
		Vector row = new Vector(2);
		row.add(rule.id);
		row.add(rule.getRuleText());
		return row;
	}

	/**
	 * Takes a saved Rule back: a new one (no table or row -1) reloads the chosen account's list,
	 * an edited one replaces its row.
	 */
	@Override
	public void updateRow(JTable table, int index, Object object)
	{
		// Example: updateRow(null, -1, rule) after a create reloads the list.
		// updateRow(jTableRules, 2, rule) after an edit writes the new text into model row 2,
		// column COL_RULE, and leaves the hidden id as it was.
		if (table == null || index == -1)
			listRules();
		else
			table.getModel().setValueAt(((Rule) object).getRuleText(), index, COL_RULE);
	}

}
