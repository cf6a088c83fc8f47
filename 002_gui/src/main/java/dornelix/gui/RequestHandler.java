package dornelix.gui;

import java.net.URL;

/**
 * Callback responder
 */
public interface RequestHandler {

    /**
     * Handles an incoming request URL
     */
    public void handleRequest(URL request);

}
