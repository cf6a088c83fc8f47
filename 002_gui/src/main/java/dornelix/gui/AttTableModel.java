/*
 * Supplies a table model with three columns, no rows and no cell values, so a table using it shows
 * only headers.
 */
package dornelix.gui;

import javax.swing.table.AbstractTableModel;

public class AttTableModel extends AbstractTableModel {

	static final long serialVersionUID = 226875445535534L;
	
	int colCount = 3;
	
	@Override
	public int getColumnCount() {
		
		return colCount;
	}

	@Override
	public int getRowCount() {
		
		return 0;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		
		return null;
	}

}
