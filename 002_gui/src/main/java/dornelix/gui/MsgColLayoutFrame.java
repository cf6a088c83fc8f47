/*
 * Lets the user pick which message list columns appear and in what order. It uses two lists filled
 * from MessageTableModel's static arrays by listColumnsAll and listColumnsSel; both lists stay
 * empty until those are called. Add and Remove move the selected entry between the lists, and Up
 * and Down move it within the shown list. OK turns the shown list into a layout string for
 * Context.mainFrame.setShownColumns. Every button goes through one dispatcher keyed on the event
 * source.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;

/**
 * Chooses the columns of the message list and their order. The left list holds the columns not
 * shown, the right one the shown columns in their order. OK hands the layout to the main window.
 */
public class MsgColLayoutFrame extends JFrame
{
	static final long serialVersionUID = 6620945127733085013L;

	private final String WIN_ID = "msg_col_layout";
	/** width of a column that is not shown yet; the table caps the narrow columns itself */
	private static final int DEFAULT_WIDTH = 100;
	private JPanel jContentPane = null;
	private JList jListAll = null;
	private JList jListSel = null;
	private DefaultListModel allModel = new DefaultListModel();
	private DefaultListModel selModel = new DefaultListModel();
	private JButton jbAdd = null;
	private JButton jbRemove = null;
	private JButton jbUp = null;
	private JButton jbDown = null;
	private JButton jbOk = null;
	private JButton jbCancel = null;

	public MsgColLayoutFrame()
	{
		super();
		initialize();

		//	restore window position
		this.setLocation(Context.getWindowPosition(WIN_ID));
	}

	private void initialize()
	{
		this.setSize(500, 330);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(java.awt.event.WindowEvent e)
			{
				this_windowClosing(e);
			}
		});
		this.setContentPane(getJContentPane());
		this.setTitle(Strings.getString("MsgColLayoutFrame.title"));
	}

	void this_windowClosing(WindowEvent e)
	{
		Context.setWindowPosition(WIN_ID, this.getLocation());
	}

	private JPanel getJContentPane()
	{
		if (jContentPane == null)
		{
			jListAll = createList(allModel);
			jListSel = createList(selModel);
			jbAdd = createButton("MsgColLayoutFrame.addButton");
			jbRemove = createButton("MsgColLayoutFrame.removeButton");
			jbUp = createButton("MsgColLayoutFrame.upButton");
			jbDown = createButton("MsgColLayoutFrame.downButton");
			jbOk = createButton("okButton");
			jbCancel = createButton("cancelButton");

			// The four move buttons sit in an equal-cell grid inside a FlowLayout panel, which
			// keeps them at their preferred size instead of stretching them over the center area.
			JPanel moves = new JPanel(new GridLayout(4, 1, 5, 5));
			moves.add(jbAdd);
			moves.add(jbRemove);
			moves.add(jbUp);
			moves.add(jbDown);
			JPanel center = new JPanel();
			center.add(moves);
			JPanel lists = new JPanel(new BorderLayout());
			lists.add(new JScrollPane(jListAll), BorderLayout.WEST);
			lists.add(center, BorderLayout.CENTER);
			lists.add(new JScrollPane(jListSel), BorderLayout.EAST);
			JPanel buttons = new JPanel();
			buttons.add(jbOk);
			buttons.add(jbCancel);

			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(lists, BorderLayout.CENTER);
			jContentPane.add(buttons, BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	/**
	 * MsgCol has no toString, so the list shows its name.
	 */
	private JList createList(DefaultListModel model)
	{
		JList list = new JList(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A fixed cell width gives both lists the same preferred width however long or few the
		// names are, and BorderLayout uses that width for the WEST and EAST areas.
		list.setFixedCellWidth(160);
		list.setCellRenderer(new DefaultListCellRenderer()
		{
			static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus)
			{
				// The cast holds because both models are only ever filled with MsgCol objects and
				// entries only move between them.
				return super.getListCellRendererComponent(list, ((MsgCol) value).name, index, isSelected, cellHasFocus);
			}
		});
		return list;
	}

	private JButton createButton(String key)
	{
		JButton jb = new JButton();
		jb.setText(Strings.getString(key));
		jb.setPreferredSize(new Dimension(115, 26));
		jb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				button_actionPerformed(e.getSource());
			}
		});
		return jb;
	}

	void button_actionPerformed(Object source)
	{
		// The shown list's index is read once for Up and Down; Add and Remove read the selection
		// of their own source list.
		int idx = jListSel.getSelectedIndex();
		if (source == jbAdd)
			moveItem(jListAll, allModel, selModel);
		else if (source == jbRemove)
			moveItem(jListSel, selModel, allModel);
		else if (source == jbUp && idx > 0)
			swapItems(idx, idx - 1);
		else if (source == jbDown && idx != -1 && idx < selModel.size() - 1)
			swapItems(idx, idx + 1);
		else if (source == jbOk)
			jbOk_actionPerformed();
		else if (source == jbCancel)
		{
			this_windowClosing(null);
			dispose();
		}
	}

	private static void moveItem(JList from, DefaultListModel fromModel, DefaultListModel toModel)
	{
		// Nothing happens without a selection. The moved entry is appended to the end of the other
		// list, not put back in its former place.
		int idx = from.getSelectedIndex();
		if (idx == -1) return;
		toModel.addElement(fromModel.remove(idx));
	}

	/**
	 * Moves the entry by removing and reinserting it, then reselects it so repeated clicks keep
	 * moving the same column. Example: with three shown columns and index 2 selected, Down is
	 * ignored by the size check, and Up calls swapItems(2, 1).
	 */
	private void swapItems(int idx, int newIdx)
	{
		selModel.add(newIdx, selModel.remove(idx));
		jListSel.setSelectedIndex(newIdx);
	}

	/**
	 * Builds "CAP=width,..." for the chosen columns (a shown column keeps its width) and hands it
	 * to the main window, which stores and applies it. An empty choice is refused.
	 */
	void jbOk_actionPerformed()
	{
		if (selModel.isEmpty())
		{
			AlertDialog.showWarningDialog(Strings.getString("MsgColLayoutFrame.noColumns"));
			return;
		}

		// Widths come from the live message table. colPos maps a column to its current table
		// position, or -1 when it is not shown, and a position past the column count also falls
		// back to DEFAULT_WIDTH. Example: a shown column 80 pixels wide adds its cap with "=80",
		// while a newly added column gets "=100".
		TableColumnModel tcm = Context.mainFrame.jTableMessages.getColumnModel();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < selModel.size(); i++)
		{
			int col = ((MsgCol) selModel.get(i)).column;
			int pos = MessageTableModel.colPos[col];
			if (i != 0) sb.append(",");
			sb.append(MessageTableModel.columnCaps[col]).append("=")
					.append(pos != -1 && pos < tcm.getColumnCount() ? tcm.getColumn(pos).getWidth() : DEFAULT_WIDTH);
		}

		try
		{
			// The window closes only when setShownColumns returns normally; on an exception it
			// stays open with the choice kept.
			Context.mainFrame.setShownColumns(sb.toString());
			this_windowClosing(null);
			dispose();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}

	/**
	 * Lists the columns that are not shown.
	 */
	public void listColumnsAll()
	{
		allModel.clear();
		// A column belongs here when colPos marks it as not shown. All columnNames indexes are
		// checked, in index order.
		for (int i = 0; i < MessageTableModel.columnNames.length; i++)
			if (MessageTableModel.colPos[i] == -1) allModel.addElement(new MsgCol(i));
	}

	/**
	 * Lists the shown columns in their order.
	 */
	public void listColumnsSel()
	{
		selModel.clear();
		// shownColumns holds column indexes in display order, and each one is wrapped as a MsgCol.
		for (int i = 0; i < MessageTableModel.shownColumns.length; i++)
			selModel.addElement(new MsgCol(MessageTableModel.shownColumns[i]));
	}
}
