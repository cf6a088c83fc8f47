/*
 * Draws a table cell as a centered check box showing a Boolean value, picking the behaviour by
 * mapping the view column through IMAPFoldersTableModel.shownColumns.
 */
package dornelix.gui;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * IFolderTable CheckBox renderer.
 */
class IFCheckBoxRenderer extends JCheckBox implements TableCellRenderer {

    static final long serialVersionUID = 62447933232L; 
    
    public IFCheckBoxRenderer() {}  

    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column) {
            // Only the subscribe column updates the box; for other columns the same component is
            // returned with the state left by the last cell drawn.
            switch(IMAPFoldersTableModel.shownColumns[column]) {
              case IMAPFoldersTableModel.COL_SUBSCRIBE: 
                    // The value must be a Boolean, or the cast fails.
                    setSelected(((Boolean)value).booleanValue());
                    setHorizontalAlignment(SwingConstants.CENTER);
                    break; 
            }
            return this;
    }
    
    
}
