/*
 * Renders header cells for the address table as a label whose text is never set, giving the type
 * column a group icon.
 */
package dornelix.gui;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class AddrHeaderRenderer extends JLabel implements TableCellRenderer {
	
	static final long serialVersionUID = 4451180638410833789L;

	public AddrHeaderRenderer() {
		super();
	}
	
	public Component getTableCellRendererComponent(JTable table, 
			Object value, 
			boolean isSelected, 
			boolean hasFocus, 
			int row, 
			int column){
		
		try {
			
			switch (column) {
			case AddressTableColumns.COL_TYPE:
				// The image is loaded relative to this class's package on each call, and any
				// failure is only printed.
				setIcon(new ImageIcon(this.getClass().getResource("group.gif")));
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
