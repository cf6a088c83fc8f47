/*
 * Callback for lists that refresh one JTable row from an object.
 */
package dornelix.gui;

import javax.swing.JTable;

public interface ParentList {	
	public void updateRow(final JTable table, final int index, final Object object);
}
