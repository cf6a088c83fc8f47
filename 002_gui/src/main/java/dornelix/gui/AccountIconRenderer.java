/*
 * Draws the account table's status column as an icon. The value "D" (default account) shows
 * check1.png, "2" (no incoming mail) shows rec_off.png, and any other value shows no icon. The
 * icons are resources beside MainFrame, whose class is looked up by name once and cached in
 * mainFrameClass. One label is reused for every cell, so other columns keep whatever icon the
 * label last had.
 */
package dornelix.gui;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * shows an icon for the account status column
 */
class AccountIconRenderer extends JLabel implements TableCellRenderer {

	static final long serialVersionUID = 6244793159432844223L;
	
	/**
	 * lazily loaded MainFrame class, used to find the icon resources
	 */
	static Class mainFrameClass;
	
	public AccountIconRenderer() {
	}

	public Component getTableCellRendererComponent(
			                      JTable table, 
			                      Object value,
			                      boolean isSelected, 
			                      boolean hasFocus, 
			                      int row, 
			                      int column) {
		
		try {
			// A null or non-String value throws here or at equals. The catch below prints it, and
			// the label returns unchanged.
			String val = (String) value;
			switch (column) {
			
			case AccountTableColumns.COL_STATUS:
				if (val.equals("D")) {
					Class c = mainFrameClass;
					if (c == null) {
						try {
							c = Class.forName("dornelix.gui.MainFrame");
						} catch (ClassNotFoundException e) {
							// should never really happen
							throw new NoClassDefFoundError(e.getMessage());
						}
						mainFrameClass = c;
					}
					setIcon(new ImageIcon(c.getResource("check1.png")));
				}
				else if (val.equals("2")) {
					Class c = mainFrameClass;
					if (c == null) {
						try {
							c = Class.forName("dornelix.gui.MainFrame");
						} catch (ClassNotFoundException e) {
							// should never really happen
							throw new NoClassDefFoundError(e.getMessage());
						}
						mainFrameClass = c;
					}
					setIcon(new ImageIcon(c.getResource("rec_off.png")));
				}
				else {
					setIcon(null);
				}
				break;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		return this;
	}

}
