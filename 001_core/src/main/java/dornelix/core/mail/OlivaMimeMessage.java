package dornelix.core.mail;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * MimeMessage that keeps its Message-ID when saved again, so a message stored in the outbox is
 * sent with the id it was stored under.
 */
public class OlivaMimeMessage extends MimeMessage {
    
    public OlivaMimeMessage(Session session) {
        super(session);
    }
    
    public OlivaMimeMessage(Session session, InputStream is) throws MessagingException {
        super(session, is);
    }
    
    /**
     * a new Message-ID only when there is none
     */
    protected void updateMessageID() throws MessagingException {
        if (getHeader("Message-ID") == null) super.updateMessageID();
    }
}
