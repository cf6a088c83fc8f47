package dornelix.core.mail;

import java.io.InputStream;
import java.util.Vector;

import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * message parsed by MailBean.getMessage into its leaf parts
 */
public class Message extends SimpleMessage {
    /**
     * the JavaMail message
     */
    public javax.mail.Message apiMessage = null;
    /**
     * MessagePart of every leaf part of the MIME tree, depth first
     */
    public Vector messageParts = null;
    /**
     * the messageParts having a Content-ID, null when none
     */
    public Vector cids = null;
    
    /**
     * javax.mail.Part by partNo
     */
    Vector parts = null;
    MailBean bean = null;
    
    /**
     * decoded text of the part; HTML is returned as source
     */
    public String getTextPart(int partNo) throws Exception {
        return bean.getText((Part) parts.get(partNo), cp);
    }
    
    /**
     * content of the part without transfer encoding, a new stream on every call
     */
    public InputStream getBinaryPart(int partNo) throws Exception {
        return ((Part) parts.get(partNo)).getInputStream();
    }
    
    /**
     * the embedded message of a message/rfc822 part, parsed like this one
     */
    public Message getRfc822Part(int partNo) throws Exception {
        Session session = Session.getDefaultInstance(System.getProperties());
        InputStream is = getBinaryPart(partNo);
        try {
            return bean.getMessage(new MimeMessage(session, is), cp);
        }
        finally {
            is.close();
        }
    }
    
    /**
     * @return -1 if unknown
     */
    public int getPartSize(int partNo) throws Exception {
        return ((Part) parts.get(partNo)).getSize();
    }
}
