/*
 * Orders MessageRow objects for the message table by the column chosen at construction, in the
 * direction given by the ascending flag. compare dispatches on the column index to one field of
 * each row and multiplies that comparison by iasc, which is 1 for ascending and -1 for descending.
 */
package dornelix.gui;

import java.util.Comparator;

import dornelix.core.mail.MailUtils;
import dornelix.core.mail.MessageHeader;

class ColumnSorter
        implements Comparator
{
    int colIndex;
    boolean ascending;
    int iasc = 1;

    ColumnSorter(int colIndex, boolean ascending)
    {
        super();
        this.colIndex = colIndex;
        this.ascending = ascending;
        if (!ascending)
            iasc = -1;
    }

    public int compare(Object obj1, Object obj2)
    {
        MessageRow rowA = (MessageRow) obj1;
        MessageRow rowB = (MessageRow) obj2;

        // Check for nulls
        if ((rowA == null) && (rowB == null))
            return 0;
        // Null rows go after non-null ones in both directions, because these results are not
        // multiplied by iasc.
        if (rowA == null)
            return 1;
        else if (rowB == null)
            return -1;

        // Compare based on clicked column        
        switch (this.colIndex)
        {
            case MessageTableModel.COL_IMPORTANCE: // Importance
                {
                    // Importance receives the ascending flag itself instead of using iasc.
                    return MessageHeader.compareImportances(rowA.importance, rowB.importance, ascending);
                }

            case MessageTableModel.COL_HDR: // Icon. Headers
                {
                    return iasc * (rowA.hdr - rowB.hdr);
                }

            case MessageTableModel.COL_HAS_ATT: // Attached
                {
                    return iasc * rowA.hasAtt.compareTo(rowB.hasAtt);
                }

            case MessageTableModel.COL_ID: // #
                {
                    return iasc * rowA.id.compareTo(rowB.id);
                }

            case MessageTableModel.COL_SENT_DATE: // Sent
                {
                    return iasc * MailUtils.nvlDate(rowA.getSentDate()).compareTo(MailUtils.nvlDate(rowB.getSentDate()));
                }

            case MessageTableModel.COL_ADDR_FROM: // From
                {
                    // Lower-casing both sides makes the From, To and Subject ordering
                    // case-insensitive.
                    return iasc * rowA.addrFrom.toLowerCase().compareTo(rowB.addrFrom.toLowerCase());
                }

            case MessageTableModel.COL_ADDR_TO: // To
                {
                    return iasc * rowA.addrTo.toLowerCase().compareTo(rowB.addrTo.toLowerCase());
                }

            case MessageTableModel.COL_SUBJECT: // Subject
                {
                    return iasc * rowA.subject.toLowerCase().compareTo(rowB.subject.toLowerCase());
                }

            case MessageTableModel.COL_RECEIVED_DATE: // Received
                {
                    return iasc * MailUtils.nvlDate(rowA.getReceivedDate()).compareTo(MailUtils.nvlDate(rowB.getReceivedDate()));
                }

            case MessageTableModel.COL_MSG_SIZE: // Size
                {
                    // Descending sizes 100 and 250 give -1 * (100 - 250) = 150, so the larger
                    // message sorts first.
                    return iasc * (rowA.msgSize - rowB.msgSize);
                }

            case MessageTableModel.COL_SF_SEEN: // Read status
                {
                    // Boolean order puts false before true, so an ascending sort lists unread rows
                    // before read ones.
                    return iasc * Boolean.valueOf(rowA.sfSeen).compareTo(Boolean.valueOf(rowB.sfSeen));
                }

            case MessageTableModel.COL_SF_FLAGGED: // Flag
                {
                    return iasc * Boolean.valueOf(rowA.sfFlag).compareTo(Boolean.valueOf(rowB.sfFlag));
                }

            default:
                {
                    // An unknown column makes every pair compare equal, so the sort imposes no
                    // order.
                    return 0;
                }
        }
    }
}
