/*
 * Manages MIME groups and their types in two stacked tables backed by Context.storage. Selection
 * changes in the upper groups table go to a SelectionListener, and listGroups reselects a group
 * after each reload. The group buttons open MgrpFormFrame, delete a group or mark it as default;
 * the type buttons open MtypeFormFrame for the chosen group or delete a type. Each storage change
 * that succeeds is followed by a reload of the affected table, and storage errors are printed and
 * shown in an error dialog. Both tables stay empty until listGroups is called.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * MIME groups (upper table) and the MIME types with their programs of the chosen group (lower
 * table). The default group feeds Context.getProgram.
 */
public class MimesFrame extends JFrame
{
	static final long serialVersionUID = 3180429944416378215L;

	private final String WIN_ID = "mimes";
	private JPanel jContentPane = null;
	private JPanel jPanelGroups = null;
	private JPanel jPanelTypes = null;
	private JPanel jPanelButtons = null;
	private JTable groupsTable = null;
	private JTable typesTable = null;
	private JButton jbGrpNew = null;
	private JButton jbGrpEdit = null;
	private JButton jbGrpDelete = null;
	private JButton jbGrpDefault = null;
	private JButton jbTypeNew = null;
	private JButton jbTypeEdit = null;
	private JButton jbTypeDelete = null;
	private JButton jbClose = null;

	public MimesFrame()
	{
		super();
		initialize();

		//	restore window position
		this.setLocation(Context.getWindowPosition(WIN_ID));
	}

	private void initialize()
	{
		this.setSize(560, 460);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(java.awt.event.WindowEvent e)
			{
				this_windowClosing(e);
			}
		});
		this.setContentPane(getJContentPane());
		this.setTitle(Strings.getString("MimesFrame.title"));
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
			// GridLayout(2, 1) gives the groups panel and the types panel equal halves of the
			// height.
			JPanel tables = new JPanel(new GridLayout(2, 1));
			tables.add(getJPanelGroups());
			tables.add(getJPanelTypes());
			jContentPane.add(tables, BorderLayout.CENTER);
			jContentPane.add(getJPanelButtons(), BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	private JPanel getJPanelGroups()
	{
		if (jPanelGroups == null)
		{
			jPanelGroups = new JPanel(new BorderLayout());
			jPanelGroups.add(new JScrollPane(getGroupsTable()), BorderLayout.CENTER);
			JPanel buttons = new JPanel();
			buttons.add(getJbGrpNew());
			buttons.add(getJbGrpEdit());
			buttons.add(getJbGrpDelete());
			buttons.add(getJbGrpDefault());
			jPanelGroups.add(buttons, BorderLayout.SOUTH);
		}
		return jPanelGroups;
	}

	private JPanel getJPanelTypes()
	{
		if (jPanelTypes == null)
		{
			jPanelTypes = new JPanel(new BorderLayout());
			jPanelTypes.add(new JScrollPane(getTypesTable()), BorderLayout.CENTER);
			JPanel buttons = new JPanel();
			buttons.add(getJbTypeNew());
			buttons.add(getJbTypeEdit());
			buttons.add(getJbTypeDelete());
			jPanelTypes.add(buttons, BorderLayout.SOUTH);
		}
		return jPanelTypes;
	}

	private JPanel getJPanelButtons()
	{
		if (jPanelButtons == null)
		{
			jPanelButtons = new JPanel();
			jPanelButtons.add(getJbClose());
		}
		return jPanelButtons;
	}

	/**
	 * Non-editable table; the renderers switch on the view column, so columns keep model order and
	 * the id columns are hidden by width only.
	 */
	private static JTable createTable(String[] headers, int[] hiddenCols)
	{
		JTable table = new JTable(new DefaultTableModel(headers, 0))
		{
			static final long serialVersionUID = 1L;

			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getTableHeader().setReorderingAllowed(false);
		// Setting zero min, max and preferred widths keeps a hidden column from being dragged
		// wider. Its cells stay in the table, where getSelectedId reads the ids from them.
		for (int i = 0; i < hiddenCols.length; i++)
		{
			TableColumn tc = table.getColumnModel().getColumn(hiddenCols[i]);
			tc.setMinWidth(0);
			tc.setMaxWidth(0);
			tc.setPreferredWidth(0);
		}
		return table;
	}

	private JTable getGroupsTable()
	{
		if (groupsTable == null)
		{
			groupsTable = createTable(new String[] { Strings.getString("MgrpFormFrame.idField"),
					Strings.getString("MgrpFormFrame.title"), Strings.getString("fieldDefault") },
					new int[] { MgrpTableColumns.COL_ID });
			TableColumn tc = groupsTable.getColumnModel().getColumn(MgrpTableColumns.COL_STATUS);
			tc.setCellRenderer(new MgrpIconRenderer());
			tc.setMaxWidth(60);
			// Selection changes in the groups table are passed, together with this frame, to
			// SelectionListener; the types table gets no such listener.
			groupsTable.getSelectionModel().addListSelectionListener(new SelectionListener(groupsTable, this));
			groupsTable.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					// A double click opens the selected group for editing, as the Properties
					// button does.
					if (e.getClickCount() == 2) jbGrpEdit_actionPerformed(null);
				}
			});
		}
		return groupsTable;
	}

	private JTable getTypesTable()
	{
		if (typesTable == null)
		{
			typesTable = createTable(new String[] { Strings.getString("MtypeFormFrame.idField"),
					Strings.getString("MtypeFormFrame.title"), Strings.getString("MimesFrame.programCol"),
					Strings.getString("MtypeFormFrame.mgrpIdField") },
					new int[] { MtypeTableColumns.COL_ID, MtypeTableColumns.COL_MGRP_ID });
			typesTable.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					if (e.getClickCount() == 2) jbTypeEdit_actionPerformed(null);
				}
			});
		}
		return typesTable;
	}

	private JButton createButton(String key, ActionListener al)
	{
		JButton jb = new JButton();
		jb.setText(Strings.getString(key));
		// The fixed preferred size gives every button the same footprint whatever the length of
		// its label.
		jb.setPreferredSize(new Dimension(125, 26));
		jb.addActionListener(al);
		return jb;
	}

	private JButton getJbGrpNew()
	{
		if (jbGrpNew == null)
		{
			jbGrpNew = createButton("menuCreate", new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Unlike Properties, the form is opened without editMimeGroup, and nothing is
					// reloaded here.
					MgrpFormFrame g = new MgrpFormFrame();
					g.setParent(MimesFrame.this);
					g.setVisible(true);
				}
			});
		}
		return jbGrpNew;
	}

	private JButton getJbGrpEdit()
	{
		if (jbGrpEdit == null)
		{
			jbGrpEdit = createButton("menuProperties", new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					jbGrpEdit_actionPerformed(e);
				}
			});
		}
		return jbGrpEdit;
	}

	/**
	 * Shared by the Properties button and a double click. It opens the form on the selected
	 * group's id and does nothing when no group row is selected.
	 */
	void jbGrpEdit_actionPerformed(ActionEvent e)
	{
		String id = getSelectedId(groupsTable, MgrpTableColumns.COL_ID);
		if (id == null) return;

		MgrpFormFrame g = new MgrpFormFrame();
		g.setParent(this);
		g.editMimeGroup(id);
		g.setVisible(true);
	}

	private JButton getJbGrpDelete()
	{
		if (jbGrpDelete == null)
		{
			jbGrpDelete = createButton("menuDelete", new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					jbGrpDelete_actionPerformed(e);
				}
			});
		}
		return jbGrpDelete;
	}

	/**
	 * Asks first; a group that still has types is deleted with them only after a second question,
	 * as Storage.deleteMimeGroup refuses it with ChildRecordExist.
	 */
	void jbGrpDelete_actionPerformed(ActionEvent e)
	{
		String id = getSelectedId(groupsTable, MgrpTableColumns.COL_ID);
		if (id == null) return;
		// The name is read from the same selected row and is used only for the question: the first
		// "$1" in the message text is replaced by it.
		String name = (String) groupsTable.getValueAt(groupsTable.getSelectedRow(), MgrpTableColumns.COL_NAME);
		if (AlertDialog.showConfirmDialog(Strings.getString("MimesFrame.deleteConfirm").replaceFirst("\\$1", name),
				AlertDialog.OK_CANCEL_OPTION) != AlertDialog.OK_OPTION) return;

		try
		{
			// Types are deleted before the group, because in the reverse order deleteMimeGroup
			// would still find children. If deleteMimeTypes throws, the group stays and the error
			// is shown.
			if (!Context.storage.isMimeGroupEmpty(id))
			{
				if (AlertDialog.showConfirmDialog(Strings.getString("MimesFrame.groupNotEmpty"),
						AlertDialog.YES_NO_OPTION) != AlertDialog.YES_OPTION) return;
				Context.storage.deleteMimeTypes(id);
			}
			Context.storage.deleteMimeGroup(id);
			// The deleted id is no longer found, so listGroups falls back to the first group.
			listGroups();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}

	private JButton getJbGrpDefault()
	{
		if (jbGrpDefault == null)
		{
			jbGrpDefault = createButton("fieldDefault", new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					String id = getSelectedId(groupsTable, MgrpTableColumns.COL_ID);
					if (id == null) return;
					try
					{
						// Reloading keeps the same group selected and refreshes the status column.
						Context.storage.setDefaultMimeGroup(id);
						listGroups();
					}
					catch (Exception exc)
					{
						exc.printStackTrace();
						AlertDialog.showErrorDialog(exc);
					}
				}
			});
		}
		return jbGrpDefault;
	}

	private JButton getJbTypeNew()
	{
		if (jbTypeNew == null)
		{
			jbTypeNew = createButton("menuCreate", new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// New types are tied to the selected group; with no group selected, the button
					// does nothing.
					String grpId = getSelectedId(groupsTable, MgrpTableColumns.COL_ID);
					if (grpId == null) return;
					MtypeFormFrame t = new MtypeFormFrame();
					t.setParent(MimesFrame.this);
					t.setMimeGroupId(grpId);
					t.setVisible(true);
				}
			});
		}
		return jbTypeNew;
	}

	private JButton getJbTypeEdit()
	{
		if (jbTypeEdit == null)
		{
			jbTypeEdit = createButton("menuProperties", new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					jbTypeEdit_actionPerformed(e);
				}
			});
		}
		return jbTypeEdit;
	}

	/**
	 * Works like jbGrpEdit_actionPerformed, but for the selected type. It is reached by the
	 * Properties button and by a double click on the types table.
	 */
	void jbTypeEdit_actionPerformed(ActionEvent e)
	{
		String id = getSelectedId(typesTable, MtypeTableColumns.COL_ID);
		if (id == null) return;

		MtypeFormFrame t = new MtypeFormFrame();
		t.setParent(this);
		t.editMimeType(id);
		t.setVisible(true);
	}

	private JButton getJbTypeDelete()
	{
		if (jbTypeDelete == null)
		{
			jbTypeDelete = createButton("menuDelete", new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					String id = getSelectedId(typesTable, MtypeTableColumns.COL_ID);
					if (id == null) return;
					// String.valueOf turns a null cell into the text "null" rather than passing
					// null to replaceFirst.
					String name = (String) typesTable.getValueAt(typesTable.getSelectedRow(), MtypeTableColumns.COL_MIME_TYPE);
					if (AlertDialog.showConfirmDialog(Strings.getString("MimesFrame.deleteConfirm").replaceFirst("\\$1",
							String.valueOf(name)), AlertDialog.OK_CANCEL_OPTION) != AlertDialog.OK_OPTION) return;
					try
					{
						// The row list is reloaded only after storage has deleted the type; if the
						// delete fails, the table stays as it was.
						Context.storage.deleteMimeType(id);
						listTypes();
					}
					catch (Exception exc)
					{
						exc.printStackTrace();
						AlertDialog.showErrorDialog(exc);
					}
				}
			});
		}
		return jbTypeDelete;
	}

	private JButton getJbClose()
	{
		if (jbClose == null)
		{
			jbClose = createButton("closeButton", new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					this_windowClosing(null);
					dispose();
				}
			});
		}
		return jbClose;
	}

	private static String getSelectedId(JTable table, int idCol)
	{
		// The row is a view index. With no sorter and no column reordering it matches the model,
		// so the column constants can be used directly.
		int row = table.getSelectedRow();
		if (row == -1) return null;
		return (String) table.getValueAt(row, idCol);
	}

	/**
	 * Reloads the groups and selects the previously chosen group again (the first one when it is
	 * gone), which lists its types.
	 */
	public void listGroups()
	{
		// The selection is read before setRows, because clearing the rows also clears the
		// selection.
		String selId = getSelectedId(groupsTable, MgrpTableColumns.COL_ID);
		try
		{
			Vector data = Context.storage.getMimeGroupList(null, null, -1);
			setRows(groupsTable, data);

			// Row 0 is the default and is overwritten by the row whose id equals the old
			// selection; a null selId matches nothing. Example: an old id in the third of five
			// rows gives row 2, an id no longer present gives 0, and an empty list gives -1, which
			// leaves nothing selected.
			int row = data.isEmpty() ? -1 : 0;
			for (int i = 0; i < data.size(); i++)
				if (((Vector) data.get(i)).get(MgrpTableColumns.COL_ID).equals(selId)) row = i;
			if (row != -1) groupsTable.setRowSelectionInterval(row, row);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}

	/**
	 * Package-level entry that reloads the types of the selected group, exactly as listTypes does.
	 */
	void refreshTypesList()
	{
		listTypes();
	}

	/**
	 * Lists the types of the chosen group; the list is empty when no group is chosen.
	 */
	public void listTypes()
	{
		String grpId = getSelectedId(groupsTable, MgrpTableColumns.COL_ID);
		try
		{
			// Each element has to be a Vector whose cells follow MtypeTableColumns order, hidden
			// columns included, because setRows adds it unchanged.
			Vector data = grpId == null ? new Vector() : Context.storage.getMimeTypeList(grpId, null, null, -1);
			setRows(typesTable, data);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}

	/**
	 * Replaces the rows but keeps the columns with their widths and renderers.
	 */
	private static void setRows(JTable table, Vector data)
	{
		DefaultTableModel m = (DefaultTableModel) table.getModel();
		m.setRowCount(0);
		// Each element is cast to Vector and added as a row, so its cell order has to match the
		// column constants used by the getters.
		for (int i = 0; i < data.size(); i++)
			m.addRow((Vector) data.get(i));
	}
}
