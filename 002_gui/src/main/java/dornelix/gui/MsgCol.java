/*
 * Pairs a message table column index with its display name.
 */
package dornelix.gui;

class MsgCol 
{
    public int      column = -1;
    public String   name = null;
    
    
    public MsgCol(int column) {
        this.column = column;
        this.name = MessageTableModel.columnNames[column];
    }
}
