/*
 * Checks without any server the helpers the mail jobs rest on: MailUtils header parsing, subject
 * prefixes and MIME type and extension mapping, Coder decoding of encoded words,
 * MailBean.getMessage choosing among alternatives and collecting Content-IDs, and SSLUtils writing
 * System properties. Each test builds its input inline and compares with literal results.
 */
package dornelix.core.mail;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import dornelix.core.ssl.SSLUtils;

/**
 * The rules the mail jobs rest on: header parameters, prefixed subjects, MIME types and
 * extensions, encoded words, the choice among alternatives, and the SSL settings.
 */
public class MailRulesTest {

    @Test
    public void parsesHeaderParameters() {
        // With a null name the header name is the text before the colon and the value the rest;
        // the first token is stored under the header name, and quoted parameters keep their
        // backslashes.
        Header h = MailUtils.parseMimeHeader(null,
            "Content-Disposition: form-data; name=\"f\"; filename=\"C:\\d\\a.txt\"");
        assertEquals("Content-Disposition", h.name);
        assertEquals("form-data; name=\"f\"; filename=\"C:\\d\\a.txt\"", h.value);
        assertEquals("form-data", h.getAttribute("Content-Disposition"));
        assertEquals("f", h.getAttribute("name"));
        assertEquals("C:\\d\\a.txt", h.getAttribute("filename"));
        // Given a name, the whole string is the value; parameter names match in any case, a
        // semicolon inside quotes does not split, and a CRLF-tab fold is skipped.
        h = MailUtils.parseMimeHeader("content-type", "Message/Partial;\r\n\tID=\"a;1@x\"; number=2; total=3");
        assertEquals("Message/Partial", h.getAttribute("content-type"));
        assertEquals("a;1@x", h.getAttribute("id"));
        assertEquals("2", h.getAttribute("number"));
        assertEquals("3", h.getAttribute("total"));
        // Empty text, or text without a colon when no name is given, yields null.
        assertNull(MailUtils.parseMimeHeader(null, ""));
        assertNull(MailUtils.parseMimeHeader(null, "no colon"));
    }

    @Test
    public void prefixesSubjects() {
        assertEquals("Re: hi", MailUtils.getPrefixedSubject("Re: hi", "Re"));
        // An existing prefix in any case, even with a counter like [2], is kept and only trimmed;
        // "Reply" is not taken as a Re prefix, a different prefix stacks in front, and null gives
        // the prefix alone.
        assertEquals("RE[2]: hi", MailUtils.getPrefixedSubject(" RE[2]: hi ", "Re"));
        assertEquals("Re: Reply", MailUtils.getPrefixedSubject("Reply", "Re"));
        assertEquals("Fwd: Re: hi", MailUtils.getPrefixedSubject("Re: hi", "Fwd"));
        assertEquals("Fwd: ", MailUtils.getPrefixedSubject(null, "Fwd"));
    }

    @Test
    public void mapsMimeTypesAndExtensions() throws Exception {
        // Extensions match in any case, with or without the dot; unknown ones give octet-stream,
        // empty or null give null.
        assertEquals("application/pdf", MailUtils.getMimeType(".PDF"));
        assertEquals("text/html", MailUtils.getMimeType("htm"));
        assertEquals("application/octet-stream", MailUtils.getMimeType(".xyz"));
        assertNull(MailUtils.getMimeType(""));
        assertNull(MailUtils.getMimeType(null));
        // The reverse lookup ignores case and parameters; an unknown type gives dat.
        assertEquals("jpg", MailUtils.getExtension("IMAGE/JPEG; name=a"));
        assertEquals("eml", MailUtils.getExtension("message/rfc822"));
        assertEquals("dat", MailUtils.getExtension("application/x-unknown"));
        assertNull(MailUtils.getExtension(null));
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()),
            new ByteArrayInputStream("Content-Type: Text/HTML; charset=x\r\n\r\n".getBytes()));
        assertEquals("text/html", MailUtils.getContentType(m));
    }

    @Test
    public void decodesEncodedWords() throws Exception {
        // windows-1251 is the default code page, which is also used for words labelled Latin-1.
        Coder coder = new Coder("windows-1251");
        assertEquals("Привет", coder.decode("=?UTF-8?B?0J/RgNC40LLQtdGC?=", null));
        assertEquals("Привет world", coder.decode("=?koi8-r?Q?=F0=D2=C9=D7=C5=D4?= world", null));
        // Two encoded words separated only by a fold are joined with no space between them.
        assertEquals("ПриПри", coder.decode("=?utf-8?B?0J/RgNC4?=\r\n =?utf-8?B?0J/RgNC4?=", null));
        // A word missing its closing ?= is still expected to decode.
        assertEquals("Hi", coder.decode("=?UTF-8?B?SGk=", null));
        // a Latin-1 label is read in the default code page, a forced one overrides every label
        assertEquals("При", coder.decode("=?iso-8859-1?Q?=CF=F0=E8?=", null));
        assertEquals("При", coder.decode("=?utf-8?Q?=CF=F0=E8?=", "windows-1251"));
        assertEquals("Привет", coder.decode(Coder.encodeBASE64ifNeeded("Привет", "koi8-r", false), null));
        // a fold in plain text leaves a space; a Ximian name keeps a plain or %-encoded extension
        assertEquals("a long subject", coder.decode("a long\r\n subject", null));
        assertTrue(coder.decode("filename*=utf-8''%D0%9E.pdf", null).endsWith(".pdf"));
        assertTrue(coder.decode("filename*=utf-8''a.%70%64%66", null).endsWith(".pdf"));
    }

    @Test
    public void choosesAlternativeAndFindsCids() throws Exception {
        // A multipart/related holding an alternative (koi8-r quoted-printable plain text, then
        // HTML referencing CID:img1@x) and a PNG with that Content-ID.
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream((
            "Content-Type: multipart/related; boundary=r\r\n\r\n"
            + "--r\r\nContent-Type: multipart/alternative; boundary=a\r\n\r\n"
            + "--a\r\nContent-Type: text/plain; charset=koi8-r\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
            + "=F0=D2=C9=D7=C5=D4\r\n"
            + "--a\r\nContent-Type: text/html\r\n\r\n<img src=\"CID:img1@x\">\r\n--a--\r\n"
            + "--r\r\nContent-Type: image/png\r\nContent-ID: <img1@x>\r\n\r\npng\r\n--r--\r\n").getBytes("iso-8859-1")));
        MailBean bean = new MailBean();
        bean.setRichContent(true);
        // With rich content the HTML part is the chosen representation, so the plain part is
        // flagged alternative; turning rich content off flips the choice.
        Message msg = bean.getMessage(m, null);
        MessagePart plain = (MessagePart) msg.messageParts.get(0);
        MessagePart html = (MessagePart) msg.messageParts.get(1);
        MessagePart png = (MessagePart) msg.messageParts.get(2);
        assertTrue(plain.alternative);
        assertFalse(html.alternative);
        assertEquals("Привет", msg.getTextPart(plain.partNo).trim());
        assertEquals("img1@x", png.cid);
        assertEquals(1, msg.cids.size());
        assertSame(png, msg.cids.get(0));
        // The PNG, reached by Content-ID, is not counted as an attachment.
        assertFalse(msg.hasAtt);
        // getCidPattern matches case-insensitively, so the uppercase CID: reference is replaced by
        // the local name.
        assertEquals("<img src=\"file:a.png\">", msg.getTextPart(html.partNo).trim().replaceAll(png.getCidPattern(), "file:a.png"));
        // a forced code page wins over the charset of the part
        assertFalse("Привет".equals(bean.getMessage(m, "windows-1251").getTextPart(plain.partNo).trim()));

        bean.setRichContent(false);
        msg = bean.getMessage(m, null);
        assertFalse(((MessagePart) msg.messageParts.get(0)).alternative);
        assertTrue(((MessagePart) msg.messageParts.get(1)).alternative);
    }

    @Test
    public void setsAndClearsSslProperties() {
        try {
            // Port -1 with SSL on falls back to 993, the IMAP SSL default.
            SSLUtils.setSSL("imap", -1, true);
            assertEquals("true", System.getProperty("mail.imap.ssl.enable"));
            assertEquals("993", System.getProperty("mail.imap.port"));
            // Turning SSL off removes ssl.enable but keeps an explicit port.
            SSLUtils.setSSL("imap", 143, false);
            assertNull(System.getProperty("mail.imap.ssl.enable"));
            assertEquals("143", System.getProperty("mail.imap.port"));
        }
        finally {
            // Port -1 without SSL removes both keys, so no IMAP setting leaks into other tests.
            SSLUtils.setSSL("imap", -1, false);
        }
        assertNull(System.getProperty("mail.imap.port"));
    }
}
