/*
 * Draws the type column of the address table as an icon label: the value "1" shows the group icon,
 * and any other value clears it.
 */
package dornelix.gui;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class AddrIconRenderer extends JLabel implements TableCellRenderer {

	static final long serialVersionUID = 6244793159432844502L;
	
	public AddrIconRenderer() {
		super();
	}

	public Component getTableCellRendererComponent(JTable table, 
			Object value, 
			boolean isSelected, 
			boolean hasFocus, 
			int row, 
			int column){
		
		try {
			String val = (String) value;
			// Null is treated as empty so compareTo cannot throw; a value that is not a String
			// fails the cast and is caught below.
			if(null == val) val = "";
			switch (column) {
			
			case AddressTableColumns.COL_TYPE:
				if(0 == val.compareTo("1")){
					setIcon(new ImageIcon(this.getClass().getResource("group.gif")));
				} else {
					// Clearing is needed because this one label is reused for every row.
					setIcon(null);
				}
				break;
			default:
				break;
			}
		
			
		} catch (Exception exc) {
			exc.printStackTrace();
		}	
		return this;
	}

}
