package dornelix.core.mail;

import java.util.Vector;

/**
 * data of a message to create with MailBean.createMessage
 */
public class NewMessage extends SimpleMessage {
    /**
     * Message-ID of the message replied to
     */
    public String refId = null;
    /**
     * MimeBodyParts following the text
     */
    public Vector bodyParts = null;
    /**
     * UTF-8 instead of the send code page
     */
    public boolean asUnicode = false;
    /**
     * asks for a read receipt
     */
    public boolean requestNotify = false;
    /**
     * extra headers, String[] {name, value} in the order added
     */
    Vector headers = new Vector();
    
    public void addHeader(String name, String value) {
        headers.add(new String[] {name, value});
    }
    
    public static NewMessage create(String from, String to, String cc, String bcc, String subject, String text) {
        return create(from, to, cc, bcc, subject, text, null, null, false, false);
    }
    
    public static NewMessage create(String from, String to, String cc, String bcc, String subject, String text,
            Vector bodyParts, String refId, boolean asUnicode, boolean requestNotify) {
        NewMessage result = new NewMessage();
        result.From = from;
        result.To = to;
        result.Cc = cc;
        result.Bcc = bcc;
        result.Subject = subject;
        result.text = text;
        result.bodyParts = bodyParts;
        result.refId = refId;
        result.asUnicode = asUnicode;
        result.requestNotify = requestNotify;
        return result;
    }
}
