/*
 * Holds one parsed MIME header's name, value and attributes; attributes are looked up by
 * lowercased name, so stored keys must be lowercase to match.
 */
package dornelix.core.mail;

import java.util.Properties;

public class Header {
    public String name = null;
    public String value = null;

    private Properties avps = null;

    public void setProperties(Properties props) {
        avps = props;
    }

    public String getAttribute(String attribute) {
        if (avps == null || attribute==null)
            return null;
        return avps.getProperty(attribute.toLowerCase());
    }
}
