/*
 * Orders IFolder objects by one table column for sorting, negating the result for descending
 * order.
 */
package dornelix.gui;

import java.util.Comparator;

/**
 * Compares IMAP folders by a table column;
 * <br>implements Normal and Invertion modes.   
 */
class IFColumnSorter implements Comparator {
    
    int colIndex;
    boolean ascending;
    /**
     * Multiplier applied to every column comparison: 1 keeps the order, -1 reverses it.
     */
    int iasc = 1; // ASC - normal; DESC - invertion
    
    IFColumnSorter(int colIndex, boolean ascending) {
        this.colIndex = colIndex;
        this.ascending = ascending;
        if (!ascending) iasc = -1;
    }
    
    
    public int compare(Object o1, Object o2) {
        IFolder a = (IFolder)o1;
        IFolder b = (IFolder)o2;
        if (a == null && b == null) return 0;
        // Nulls go after non-null folders in both directions, because these returns are not
        // multiplied by iasc.
        if (a == null) return 1;
        if (b == null) return -1;
        
        switch (colIndex) {
        case IMAPFoldersTableModel.COL_NAME:
            return iasc*a.fullName.compareTo(b.fullName);
        case IMAPFoldersTableModel.COL_SUBSCRIBE:
            // Compares subscription chars by subtraction: '1' minus '0' is 1, so in ascending
            // order subscribed folders come after unsubscribed ones.
            return iasc*(a.getSubscrTemp() - b.getSubscrTemp());
        default:
            return 0;
        }
    }
}
