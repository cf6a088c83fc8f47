package dornelix.core.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Part;

import dornelix.core.common.ComUtils;

/**
 * mail utility functions 
 */
public class MailUtils {
    
    /**
     * MIME types and their extensions. The first row of a type gives its extension, the first
     * row of an extension its type.
     */
    private final static String[][] mimeTypes = {
        {"text/plain", "txt"},
        {"text/html", "htm"},
        {"text/html", "html"},
        {"text/xml", "xml"},
        {"text/css", "css"},
        {"text/rtf", "rtf"},
        {"application/rtf", "rtf"},
        {"message/rfc822", "eml"},
        {"image/jpeg", "jpg"},
        {"image/jpeg", "jpeg"},
        {"image/pjpeg", "jpg"},
        {"image/gif", "gif"},
        {"image/png", "png"},
        {"image/bmp", "bmp"},
        {"image/tiff", "tif"},
        {"application/pdf", "pdf"},
        {"application/zip", "zip"},
        {"application/x-gzip", "gz"},
        {"application/msword", "doc"},
        {"application/vnd.ms-excel", "xls"},
        {"application/vnd.ms-powerpoint", "ppt"},
        {"audio/mpeg", "mp3"},
        {"audio/x-wav", "wav"},
        {"video/mpeg", "mpg"},
        {"video/x-msvideo", "avi"},
    };
    
    private MailUtils() {
    }
    
    /**
     * Parses a MIME header such as Content-Type or Content-Disposition. The properties map the
     * lower-case header name to the value before the first ';' and every parameter name in lower
     * case to its value without quotes. Backslashes are kept as they are.
     * 
     * @param name - if null the name is taken from value, the whole "Name: value" line
     * @return null for a null value or a line without ':'
     */
    public static Header parseMimeHeader(String name, String value) {
        if (value == null) return null;
        if (name == null) {
            int idx = value.indexOf(':');
            if (idx == -1) return null;
            name = value.substring(0, idx);
            value = value.substring(idx + 1);
        }
        Header header = new Header();
        header.name = name.trim();
        header.value = value.trim();
        
        Properties props = new Properties();
        Vector tokens = split(header.value, ";");
        props.put(header.name.toLowerCase(), tokens.get(0));
        for (int i = 1; i < tokens.size(); i++) {
            String token = (String) tokens.get(i);
            int idx = token.indexOf('=');
            if (idx == -1) continue;
            String attrValue = token.substring(idx + 1).trim();
            if (attrValue.length() > 1 && attrValue.startsWith("\"") && attrValue.endsWith("\"")) {
                attrValue = attrValue.substring(1, attrValue.length() - 1).trim();
            }
            props.put(token.substring(0, idx).trim().toLowerCase(), attrValue);
        }
        header.setProperties(props);
        
        return header;
    }
    
    /**
     * Splits at the separator chars outside double quotes; the pieces are trimmed.
     */
    private static Vector split(String value, String separators) {
        Vector result = new Vector();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (!quoted && separators.indexOf(c) != -1) {
                result.add(value.substring(start, i).trim());
                start = i + 1;
            }
        }
        result.add(value.substring(start).trim());
        return result;
    }
    
    /**
     * base type in lower case, "text/plain" if absent
     */
    public static String getContentType(Part part) throws Exception {
        Header header = parseMimeHeader("content-type", part.getContentType());
        if (header == null) return "text/plain";
        return header.getAttribute("content-type").toLowerCase();
    }
    
    /**
     * @return extension without a dot, "dat" for an unknown type
     */
    public static String getExtension(String contentType) {
        if (contentType == null) return null;
        String type = parseMimeHeader("content-type", contentType).getAttribute("content-type");
        for (int i = 0; i < mimeTypes.length; i++) {
            if (mimeTypes[i][0].equalsIgnoreCase(type)) return mimeTypes[i][1];
        }
        return "dat";
    }
    
    /**
     * @param ext - with or without the leading dot
     * @return null for no extension, "application/octet-stream" for an unknown one
     */
    public static String getMimeType(String ext) {
        if (ext == null || ext.equals("")) return null;
        if (ext.startsWith(".")) ext = ext.substring(1);
        for (int i = 0; i < mimeTypes.length; i++) {
            if (mimeTypes[i][1].equalsIgnoreCase(ext)) return mimeTypes[i][0];
        }
        return "application/octet-stream";
    }
    
    /**
     * address list as HTML text, the addresses separated by ", "
     * 
     * @param link - if not null every address becomes a link to link + address
     */
    public static String getHtmlAddressList(String addresses, String link) {
        if (addresses == null || addresses.trim().equals("")) return "";
        StringBuffer sb = new StringBuffer();
        Vector list = split(addresses, ",;");
        for (int i = 0; i < list.size(); i++) {
            String address = (String) list.get(i);
            if (address.equals("")) continue;
            if (sb.length() > 0) sb.append(", ");
            if (link == null) sb.append(escapeHtml(address));
            else sb.append("<a href=\"").append(escapeHtml(link + address)).append("\">")
                .append(escapeHtml(address)).append("</a>");
        }
        return sb.toString();
    }
    
    private static String escapeHtml(String text) {
        return text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")
            .replaceAll("\"", "&quot;");
    }
    
    /**
     * Adds "prefix: " unless the subject already starts with it, as "Re:", "RE[2]:" and the like.
     */
    public static String getPrefixedSubject(String subject, String prefix) {
        subject = ComUtils.nvl(subject).trim();
        if (Pattern.compile("^" + Pattern.quote(prefix) + "(\\[\\d+\\])?:", Pattern.CASE_INSENSITIVE)
                .matcher(subject).find()) {
            return subject;
        }
        return new StringBuffer(prefix).append(": ").append(subject).toString();
    }
    
    /**
     * complete source of the message, headers and body
     */
    public static InputStream getMessageInputStream(Part message) throws Exception {
        return new ByteArrayInputStream(getMessageBytes(message));
    }
    
    /**
     * complete source of the message, headers and body
     */
    public static byte[] getMessageBytes(Part message) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        message.writeTo(baos);
        return baos.toByteArray();
    }
    
    /**
     * Removes the document frame of an HTML part (doctype, html, head with its meta tags, title,
     * style, script, base, link, body), so the rest can be shown inside another document.
     */
    public static String escapeHtmlTags(String html) {
        return html
            .replaceAll("(?is)<head\\b.*?</head\\s*>", "")
            .replaceAll("(?is)<title\\b.*?</title\\s*>", "")
            .replaceAll("(?is)<style\\b.*?</style\\s*>", "")
            .replaceAll("(?is)<script\\b.*?</script\\s*>", "")
            .replaceAll("(?is)<!DOCTYPE[^>]*>", "")
            .replaceAll("(?is)</?(html|body|head)\\b[^>]*>", "")
            .replaceAll("(?is)<(base|link|meta)\\b[^>]*>", "");
    }
    
    /**
     * replaces every line break (CRLF, LF or CR) with repl
     */
    public static String replaceODOA(String text, String repl) {
        return text.replaceAll("\r\n|\n|\r", Matcher.quoteReplacement(repl));
    }
    
    /**
     * @return date, or the time 0 when date is null
     */
    public static Date nvlDate(Date date) {
        if (date == null) return new Date(0);
        return date;
    }
}
