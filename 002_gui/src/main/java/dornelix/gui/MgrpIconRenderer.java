/*
 * Renders the status column of the mime group table as a check icon when a row's status is "D".
 * One label instance is reused for every cell, so each call must set the icon anew. The icon image
 * is found as a resource next to the MainFrame class, which is looked up once by name and cached
 * in a static field.
 */
package dornelix.gui;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class MgrpIconRenderer extends JLabel 
    implements TableCellRenderer
{
    static final long   serialVersionUID = 6244793159432844223L;
    /**
     * Cached on first use so the class lookup by name happens only once; it stays null until a
     * status "D" cell is drawn.
     */
    static Class        mainFrameClass;
    
    
    public MgrpIconRenderer() {
        
    }
    
    
    /**
     * Returns this label for every cell. A value that is not a String throws a ClassCastException,
     * which is caught and printed, and the label is returned without changes.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, 
                                                boolean isSelected, boolean hasFocus, 
                                                int row, int column) 
    {
        try {
            String  val = (String)value;
            switch (column) {
                case MgrpTableColumns.COL_STATUS:
                    // Only status "D" shows the check icon. Any other value, null too, clears the
                    // icon, because the shared label would otherwise keep the previous cell's icon.
                    if ("D".equals(val)) {
                        setIcon(
                            new ImageIcon((mainFrameClass == null ? 
                                (mainFrameClass = classForName("dornelix.gui.MainFrame")) : 
                                mainFrameClass).getResource("check1.png")));
                    }
                    else
                        setIcon(null);
                break;
                
            
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        
        return this;
    }
    
    /**
     * Turns the checked lookup failure into an Error. The catch in the renderer only takes
     * Exception, so a missing class is not swallowed there.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
