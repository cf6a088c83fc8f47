package dornelix.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * A click on a header of the message table sorts the list by that column; a second click on the
 * same column reverses the order (MainFrame.setOrderBy).
 */
class ColumnHeaderListener extends MouseAdapter {

	private MainFrame mainFrame = null;

	ColumnHeaderListener(MainFrame mainFrame) {
		this.mainFrame = mainFrame;
	}

	public void mouseClicked(MouseEvent e) {
		JTableHeader header = (JTableHeader) e.getSource();
		// A click that ends a column resize does not sort.
		if (header.getResizingColumn() != null) return;
		JTable table = header.getTable();
		int viewColumn = header.getColumnModel().getColumnIndexAtX(e.getX());
		if (viewColumn < 0) return;
		// setOrderBy takes the logical COL_xxx id of the column, not its position.
		int modelColumn = table.convertColumnIndexToModel(viewColumn);
		mainFrame.setOrderBy(MessageTableModel.shownColumns[modelColumn]);
	}
}
