/*
 * Draws table header cells as a label that shows the header value's text, centering the subscribe
 * column's header.
 */
package dornelix.gui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * IFolderTable header renderer.
 */
class IFHeaderRenderer extends JLabel implements TableCellRenderer {

    static final long serialVersionUID = 4451180638410833789L;
    
    public IFHeaderRenderer() {}
    
    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column) {
        
        switch (IMAPFoldersTableModel.shownColumns[column]) {
        case IMAPFoldersTableModel.COL_SUBSCRIBE:
            setHorizontalAlignment(SwingConstants.CENTER);
            setText(value.toString());
            break;     
        // One label is reused for every header cell and this branch does not set alignment, so
        // whichever alignment was set last stays in effect.
        default: 
            setText(value.toString());
        }
        
        return this;        
    }

}
