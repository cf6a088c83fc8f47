package dornelix.core.ssl;

import java.util.Properties;

/**
 * SSL settings of the mail protocols, kept in the System properties
 */
public class SSLUtils {
    
    private SSLUtils() {
    }

    /**
     * Turns SSL on or off for protocol ("pop3", "imap" or "smtp") and sets its port. The state is
     * global, so switching SSL off removes the keys an earlier account may have set. With SSL and
     * no port the SSL default port of the protocol is used.
     * 
     * @param port -1 for the default port
     * @return System properties
     */
    public static Properties setSSL(String protocol, int port, boolean ssl) {
        Properties props = System.getProperties();
        String prefix = new StringBuffer("mail.").append(protocol).append(".").toString();
        
        if (ssl) {
            props.put(prefix + "ssl.enable", "true");
            if (port <= 0) {
                if (protocol.equals("pop3")) port = 995;
                else if (protocol.equals("imap")) port = 993;
                else port = 465;
            }
        }
        else props.remove(prefix + "ssl.enable");
        
        if (port > 0) props.put(prefix + "port", String.valueOf(port));
        else props.remove(prefix + "port");
        
        return props;
    }
}
