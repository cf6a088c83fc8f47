package dornelix.core.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * read-only DataSource holding the whole content in memory
 */
public class ByteArrayDataSource implements DataSource {
    
    private byte[] data = null;
    private String type = null;
    
    /**
     * Reads the stream to its end and closes it, so a file behind it can be deleted at once.
     */
    public ByteArrayDataSource(InputStream is, String type) throws IOException {
        this.type = type;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int col = 0;
        try {
            while ((col = is.read(buffer)) != -1) baos.write(buffer, 0, col);
        }
        finally {
            is.close();
        }
        data = baos.toByteArray();
    }
    
    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(data);
    }
    
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("read-only data source");
    }
    
    public String getContentType() {
        return type;
    }
    
    public String getName() {
        return "";
    }
}
