package dornelix.gui;

import java.util.Comparator;

import dornelix.core.mail.MailUtils;
import dornelix.core.mail.MessageHeader;

/**
 * Orders MessageRow objects by the column in colIndex. iasc is -1 for descending, which flips each
 * result.
 */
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
        // Null rows always sort last, because this result is not multiplied by iasc.
        if (rowA == null)
            return 1;
        else if (rowB == null)
            return -1;

        // Compare based on clicked column        
        switch (this.colIndex)
        {
            case 0: // Importance
                {
                    // Importance takes the ascending flag directly instead of being scaled by
                    // iasc.
                    return MessageHeader.compareImportances(rowA.importance, rowB.importance, ascending);
                }

            case 1: // Icon. Headers
                {
                    return iasc * (rowA.hdr - rowB.hdr);
                }

            case 2: // Attached
                {
                    return iasc * rowA.hasAtt.compareTo(rowB.hasAtt);
                }

            case 3: // #
                {
                    return iasc * rowA.id.compareTo(rowB.id);
                }

            case 4: // Sent
                {
                    return iasc * MailUtils.nvlDate(rowA.getSentDate()).compareTo(MailUtils.nvlDate(rowB.getSentDate()));
                }

            case 5: // From
                {
                    // Lowercased, so address and subject order ignores case.
                    return iasc * rowA.addrFrom.toLowerCase().compareTo(rowB.addrFrom.toLowerCase());
                }

            case 6: // To
                {
                    return iasc * rowA.addrTo.toLowerCase().compareTo(rowB.addrTo.toLowerCase());
                }

            case 7: // Subject
                {
                    return iasc * rowA.subject.toLowerCase().compareTo(rowB.subject.toLowerCase());
                }

            case 8: // Received
                {
                    return iasc * MailUtils.nvlDate(rowA.getReceivedDate()).compareTo(MailUtils.nvlDate(rowB.getReceivedDate()));
                }

            case 9: // Size
                {
                    return iasc * (rowA.msgSize - rowB.msgSize);
                }

            case 10: // Read status
                {
                    // Boolean orders false before true, so in ascending order unread rows come
                    // first.
                    return iasc * Boolean.valueOf(rowA.sfSeen).compareTo(Boolean.valueOf(rowB.sfSeen));
                }

            case 11: // Flag
                {
                    return iasc * Boolean.valueOf(rowA.sfFlag).compareTo(Boolean.valueOf(rowB.sfFlag));
                }

            // An unknown column makes all rows compare equal.
            default:
                {
                    return 0;
                }
        }
    }
}
