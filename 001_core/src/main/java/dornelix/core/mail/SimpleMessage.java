package dornelix.core.mail;

/**
 * message data used for replies and forwards
 */
public class SimpleMessage extends MessageHeader {
    public String ReplyTo = "";
    /**
     * plain text of the body
     */
    public String text = "";
    public String References = "";
    public String InReplyTo = "";
}
