/*
 * Opens an InputStream on request for areStreamAndFileIdentical to compare.
 */
package dornelix.core.common;

import java.io.InputStream;

public interface StreamHolder {
    InputStream getInputStream() throws Exception;
}
