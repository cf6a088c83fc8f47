/*
 * Draws the message table's column headers. It maps the view column index to a model column
 * through MessageTableModel, then gives the attribute columns (importance, header, attachment,
 * seen, flagged) an icon with no text. Every other column shows its caption, and when the main
 * frame exists, the column the messages are sorted by also gets a direction arrow. One label is
 * reused for every header cell.
 */
package dornelix.gui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class MsgsHeaderRenderer extends JLabel 
    implements TableCellRenderer
{
    static final long serialVersionUID = 4451833789L;
    
    
    public Component getTableCellRendererComponent(JTable table, Object value, 
                                                boolean isSelected, boolean hasFocus, 
                                                int row, int column) 
    {
        // The header index is a position among the shown columns, so it is converted to a
        // MessageTableModel column constant before the switch compares it.
        column = MessageTableModel.shownColumns[column];
        column = MessageTableModel.checkColumn(column);
        
        // icon-only columns get a picture instead of a caption
        setText("");
        switch (column) {
            case MessageTableModel.COL_IMPORTANCE:
                setIcon(Context.getImageIcon("imptnt.gif"));
            break;
            
            case MessageTableModel.COL_HDR:
                setIcon(Context.getImageIcon("glasses.gif"));
            break;
                
            case MessageTableModel.COL_HAS_ATT:
                setIcon(Context.getImageIcon("att.gif"));
            break;
            
            case MessageTableModel.COL_SF_SEEN:
                setIcon(Context.getImageIcon("seen.gif"));
            break;
                
            case MessageTableModel.COL_SF_FLAGGED:
                setIcon(Context.getImageIcon("flagged.gif"));
            break;
                
            default:
                setText(value.toString());
                
                if (Context.mainFrame != null) {
                    // Direction 0 shows the descending arrow; any other value shows the ascending
                    // one. Columns that are not the sort column get no icon, because the shared
                    // label would otherwise carry an arrow over from another header.
                    if (column == Context.mainFrame.getOrderByColumn()) {
                        if (Context.mainFrame.getOrderByDirection() == 0)
                            setIcon(Context.getImageIcon("desc.gif"));
                        else
                            setIcon(Context.getImageIcon("asc.gif"));
                    }
                    else
                        setIcon(null);
                }
            break;
            
        }
        
        return this;
    }
}
