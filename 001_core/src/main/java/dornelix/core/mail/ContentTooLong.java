package dornelix.core.mail;

/**
 * the exception that throws by content (body) of too long length
 */
public class ContentTooLong extends Exception {
    
    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds.
     */
    static final long serialVersionUID = 4675075696621123991L;
    
    public ContentTooLong() {
        super();
    }
    
    public ContentTooLong(String message) {
        super(message);
    }
    
    public ContentTooLong(Throwable cause) {
        super(cause);
    }
    
    public ContentTooLong(String message, Throwable cause) {
        super(message, cause);
    }
}
