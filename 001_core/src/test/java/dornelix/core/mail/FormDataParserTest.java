/*
 * Feeds fixed multipart/form-data bodies to FormDataParser through a proxied ServletRequest and
 * checks the reading sequence: hasMore moves to the next part, and then getParam, getValue,
 * getAttFileName, getCtntType or read give that part's data. One case pushes a UTF-8 value past a
 * single read, and one checks the size limit given to the constructor.
 */
package dornelix.core.mail;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;

import org.junit.Test;

/**
 * FormDataParser reading a multipart/form-data upload from a servlet request.
 */
public class FormDataParserTest {
    /**
     * The boundary is XyZ and lines end in CRLF; the file part's filename carries a Windows path,
     * of which only the last segment "a.txt" is expected back.
     */
    static final String BODY = "--XyZ\r\n"
        + "Content-Disposition: form-data; name=\"title\"\r\n\r\n"
        + "Hello world\r\n"
        + "--XyZ\r\n"
        + "Content-Disposition: form-data; name=\"upload\"; filename=\"C:\\docs\\a.txt\"\r\n"
        + "Content-Type: text/plain\r\n\r\n"
        + "line1\r\nline2\r\n"
        + "--XyZ--\r\n";

    /** a request that only has a body */
    static ServletRequest request(final byte[] body) {
        final ByteArrayInputStream bais = new ByteArrayInputStream(body);
        // Only the single-byte read is implemented, so any bulk read by the parser goes through
        // InputStream's default loop over read().
        final ServletInputStream sis = new ServletInputStream() {
            public int read() throws IOException {
                return bais.read();
            }
        };
        // Any method other than getInputStream and getContentLength throws, so the test fails if
        // the parser asks the request for anything else.
        return (ServletRequest) Proxy.newProxyInstance(FormDataParserTest.class.getClassLoader(),
            new Class[] {ServletRequest.class}, (proxy, method, args) -> {
                if (method.getName().equals("getInputStream")) return sis;
                if (method.getName().equals("getContentLength")) return body.length;
                throw new UnsupportedOperationException(method.getName());
            });
    }

    @Test
    public void readsFieldAndFile() throws Exception {
        FormDataParser parser = new FormDataParser(request(BODY.getBytes("iso8859-1")), "iso8859-1", 1000);
        assertTrue(parser.hasMore());
        assertEquals("title", parser.getParam());
        assertEquals("Hello world", parser.getValue());
        assertTrue(parser.hasMore());
        assertEquals("upload", parser.getParam());
        assertEquals("a.txt", parser.getAttFileName());
        assertEquals("text/plain", parser.getCtntType());
        // The CRLF before the closing boundary belongs to the delimiter, so the file content is
        // expected to end at line2.
        assertEquals("line1\r\nline2", new String(parser.read(), "iso8859-1"));
        assertFalse(parser.hasMore());
    }

    @Test
    public void readsMultibyteFieldLongerThanOneRead() throws Exception {
        String value = "a" + "é".repeat(600); // a two-byte char straddles the 1024-byte read
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"t\"\r\n\r\n" + value + "\r\n--XyZ--\r\n";
        FormDataParser parser = new FormDataParser(request(body.getBytes("UTF-8")), "UTF-8");
        assertTrue(parser.hasMore());
        assertEquals(value, parser.getValue());
    }

    @Test(expected = ContentTooLong.class)
    public void refusesBodyOverSizeLimit() throws Exception {
        // ISO-8859-1 gives one byte per char, so the limit is one byte under the body length and
        // the constructor itself is expected to throw ContentTooLong.
        new FormDataParser(request(BODY.getBytes("iso8859-1")), "iso8859-1", BODY.length() - 1);
    }
}
