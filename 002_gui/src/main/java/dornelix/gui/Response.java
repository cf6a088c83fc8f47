package dornelix.gui;

import java.net.URL;

/**
 * Server request response
 */
class Response {
    /** num of result */
    public int result = 0;
    /** uri of parameter */
    public URL resultURL = null;
}
