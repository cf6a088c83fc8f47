/*
 * Reads a multipart form body from a servlet request one part at a time, taking the stream's first
 * line as the boundary. Each hasMore call parses the next part's headers into the m fields. A
 * plain field's text is read at once into the value, while a file part's body is left in the
 * stream for write or read to copy out. All methods share one input stream, line buffer and count,
 * and count set to -1 marks the closing boundary or the end of the stream. A file part must be
 * drained with write or read before hasMore is called again, because header parsing starts
 * wherever the stream currently stands.
 */
package dornelix.core.mail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;

public class FormDataParser {
    private int srSize = -1;
    private ServletInputStream sis = null;
    private String charsetName = "iso8859-1";
    private String boundary = null;
    private String stopBoundary = null;
    private int bufsize = 1024;
    private int buffer2size = 0;
    private int attsize = 0;
    private int count = 0;
    private byte[] buffer = new byte[bufsize];
    private byte[] buffer2 = new byte[2];
    private String mParam = null;
    private String mValue = null;
    private String mAttFileName = null;
    private String mAttCtntType = null;
    private String mCtntType = null;

    public String getParam() {
        return mParam;
    }

    public String getValue() {
        return mValue;
    }

    public String getAttFileName() {
        return mAttFileName;
    }

    public String getAttCtntType() {
        return mAttCtntType;
    }

    public String getCtntType() {
        return mCtntType;
    }

    public FormDataParser(ServletRequest sr, String charset) throws Exception {
        this(sr, charset, -1);
    }

    /**
     * A sizeLimit of -1 turns off the length check, and a request of unknown length reports -1, so
     * it passes any limit.
     */
    public FormDataParser(ServletRequest sr, String charset, int sizeLimit) throws Exception {
        sis = sr.getInputStream();
        srSize = sr.getContentLength();
        if (sizeLimit != -1 && srSize > sizeLimit)
            throw new ContentTooLong();
        charsetName = charset;
        // The first line is the opening boundary, and the closing one is the same text followed by
        // two dashes; on an empty stream count stays -1 and hasMore returns false at once.
        count = sis.readLine(buffer, 0, bufsize);
        if (count != -1) {
            boundary = (new String(buffer, 0, count, charsetName)).trim();
            stopBoundary = (new StringBuffer(boundary)).append("--").toString();
        }
    }

    public boolean hasMore() throws Exception {
        if (count == -1)
            return false;
        parseFormParameter();
        if (mParam == null) {
            return false;
        } else {
            if (mAttFileName.equals("")) {
                mValue = getText();
                // drop the line break that precedes the boundary
                if (mValue.length() >= 2)
                    mValue = mValue.substring(0, mValue.length() - 2);
            }
            return true;
        }
    }

    private void parseHeader(String headerLine) {
        Header clHeader = MailUtils.parseMimeHeader(null, headerLine);
        if (clHeader == null)
            return;
        if (clHeader.name.equalsIgnoreCase("content-type")) {
            mAttCtntType = clHeader.value;
            if (mCtntType == null)
                mCtntType = clHeader.getAttribute(clHeader.name);
        }
        if (clHeader.name.equalsIgnoreCase("content-disposition")) {
            String value = clHeader.getAttribute("name");
            if (value != null)
                mParam = value;
            value = clHeader.getAttribute("filename");
            // Only the text after the last backslash is kept, so C:\dir\a.txt becomes a.txt.
            if (value != null)
                mAttFileName = getFileName(value);
        }
    }

    /**
     * Reads header lines up to the blank line that ends them and fills the part's fields; a
     * boundary line ends the scan early, and the closing boundary also sets count to -1.
     */
    private void parseFormParameter() throws Exception {
        mParam = null;
        mAttFileName = null;
        mAttCtntType = null;
        mCtntType = null;
        mValue = null;
        attsize = 0;
        buffer2size = 0;
        boolean headerStarted = false;
        String headerLine = "";
        do {
            if ((count = sis.readLine(buffer, 0, bufsize)) == -1)
                break;
            String line = new String(buffer, 0, count, charsetName);
            if (line.trim().equals(""))
                break;
            // The closing boundary is checked first because it also contains the plain boundary
            // text.
            if (line.indexOf(stopBoundary) != -1) {
                count = -1;
                break;
            }
            if (line.indexOf(boundary) != -1)
                break;
            // A line starting with a space or tab continues the previous header and is joined to
            // it; such lines before any header are skipped.
            if (line.charAt(0) != ' ' && line.charAt(0) != '\t') {
                // a new header starts; flush the previous one
                if (headerStarted) {
                    parseHeader(headerLine);
                    headerLine = "";
                }
                headerStarted = true;
            } else if (!headerStarted) {
                continue;
            }
            headerLine = (new StringBuffer(headerLine)).append(line.trim()).toString();
        } while (true);
        // The last header has no following line to flush it, so it is parsed here.
        parseHeader(headerLine);
        // A part without a Content-Type defaults to text/plain, and a missing filename becomes an
        // empty string, which hasMore takes as a plain field.
        if (mAttCtntType == null) {
            mAttCtntType = "text/plain";
            mCtntType = "text/plain";
        }
        if (mAttFileName == null)
            mAttFileName = "";
    }

    private String getText() throws Exception {
        // The raw bytes are decoded once at the end, so a char split between two reads survives.
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        do {
            if ((count = sis.readLine(buffer, 0, bufsize)) == -1)
                break;
            String line = new String(buffer, 0, count, charsetName);
            if (line.indexOf(stopBoundary) != -1) {
                count = -1;
                break;
            }
            if (line.indexOf(boundary) != -1)
                break;
            result.write(buffer, 0, count);
        } while (true);
        return new String(result.toByteArray(), charsetName);
    }

    // Writes one line, holding back its last two bytes so the line break before the boundary is not written.
    private int writeLine(OutputStream os) throws Exception {
        if ((count = sis.readLine(buffer, 0, bufsize)) == -1)
            return -1;
        String line = new String(buffer, 0, count, charsetName);
        if (line.indexOf(stopBoundary) != -1) {
            count = -1;
            return -1;
        }
        if (line.indexOf(boundary) != -1)
            return -1;
        int push = 2;
        if (count < push)
            push = count;
        // Example: for the lines "ab\r\n" and then "c\r\n", the first call writes ab and holds
        // \r\n; the second writes the held \r\n, then c, and holds its own \r\n, which is dropped
        // when the boundary line arrives.
        int pop = (buffer2size + push) - 2;
        if (pop < 0)
            pop = 0;
        os.write(buffer2, 0, pop);
        attsize += pop;
        // If one byte was held and only one is released, the remaining byte moves to the front.
        if (pop == 1)
            buffer2[0] = buffer2[1];
        buffer2size -= pop;
        os.write(buffer, 0, count - push);
        attsize += count - push;
        for (int i = 0; i < push; i++)
            buffer2[i + buffer2size] = buffer[(count - push) + i];
        buffer2size += push;
        // A line holding only a line break returns 0, not -1, so write keeps reading.
        return count - push;
    }

    /**
     * Returns the number of bytes written for this part, tallied in attsize, which
     * parseFormParameter resets for each part.
     */
    public int write(OutputStream os) throws Exception {
        while (writeLine(os) != -1) 
            ;
        return attsize;
    }

    public byte[] read() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        write(os);
        return os.toByteArray();
    }

    public int getContentLength() {
        return srSize;
    }

    /**
     * A path made only of backslashes has no tokens and is returned unchanged.
     */
    private String getFileName(String path) {
        if (path == null)
            return null;
        String filename = path;
        StringTokenizer fnst = new StringTokenizer(path, "\\");
        while (fnst.hasMoreTokens()) 
            filename = fnst.nextToken();
        return filename;
    }
}
