package dornelix.core.mail;

import java.util.Date;

import dornelix.core.common.ComUtils;

/**
 * decoded summary of a message
 */
public class MessageHeader {
    public String From = "";
    public String To = "";
    public String Cc = "";
    public String Bcc = "";
    public String Subject = "";
    public String MessageID = "";
    /**
     * IMAP UID, POP3 UIDL or a local id; never null
     */
    public String UID = "";
    /**
     * code page the header was decoded with, null for auto
     */
    public String cp = null;
    public Date sentDate = null;
    public Date receivedDate = null;
    public int msgSize = 0;
    public boolean hasAtt = false;
    /**
     * "High" or null
     */
    public String importance = null;
    
    public boolean isHighlyImportant() {
        return "High".equalsIgnoreCase(importance);
    }
    
    public String getSentDateToString() {
        return ComUtils.getDateString(sentDate, "en", null);
    }
    
    /**
     * Compares importances stored as "1" (high) and "0"; null counts as "0".
     */
    public static int compareImportances(String importance1, String importance2, boolean ascending) {
        int result = ("1".equals(importance1) ? 1 : 0) - ("1".equals(importance2) ? 1 : 0);
        return ascending ? result : -result;
    }
}
