/*
 * Declares a single check of a javax.mail Message against a content search text, given cp.
 */
package dornelix.gui;

import javax.mail.Message;

//  ContentSearchEngine interface
public interface ContentSearchEngine {
    boolean searchContent(Message message, String cp, String contentSearchText) throws Exception;
}
