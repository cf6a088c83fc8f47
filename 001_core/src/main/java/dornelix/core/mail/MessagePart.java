package dornelix.core.mail;

import java.util.regex.Pattern;

/**
 * one leaf part of a parsed message
 */
public class MessagePart {
    /**
     * index for the part accessors of Message
     */
    public int partNo = -1;
    /**
     * true for a representation of multipart/alternative that was not chosen, or a part below one
     */
    public boolean alternative = false;
    /**
     * 1 - text, 2 - binary, 3 - embedded message (message/rfc822)
     */
    public int type = 0;
    /**
     * base type in lower case, without parameters
     */
    public String contentType = null;
    /**
     * decoded file name, null when the part has none
     */
    public String fileName = null;
    /**
     * Content-ID without the angle brackets, null when the part has none
     */
    public String cid = null;
    
    public MessagePart(int partNo, boolean alternative, int type, String contentType, String fileName) {
        this.partNo = partNo;
        this.alternative = alternative;
        this.type = type;
        this.contentType = contentType;
        this.fileName = fileName;
    }
    
    /**
     * @param pattern - "type/subtype" or "type/*"
     */
    public boolean isMimeType(String pattern) {
        if (pattern.endsWith("/*")) {
            return contentType.toLowerCase().startsWith(pattern.substring(0, pattern.length() - 1).toLowerCase());
        }
        return contentType.equalsIgnoreCase(pattern);
    }
    
    /**
     * regex matching the "cid:" reference to this part in HTML
     */
    public String getCidPattern() {
        return "(?i)cid:" + Pattern.quote(cid);
    }
}
