/*
 * Runs MailBean against an embedded GreenMail server with SMTP, POP3, IMAP and IMAPS on fixed
 * local ports, started once for the class and emptied before each test. Receiving tests deliver
 * straight into bob's mailbox, connect a bean as an account would through connect, then check
 * headers, UIDs, parts and the folder list. Sending tests build an OlivaMimeMessage with
 * createMessage or createNotifyResponse, pass it through send, which stores and reloads it before
 * MailBean.sendMessage, and read the result back from GreenMail. SSLUtils writes into the System
 * properties, so the SSL test restores them afterwards.
 */
package dornelix.core.mail;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.UIDFolder;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.mail.pop3.POP3Folder;

import dornelix.core.common.IOUtils;
import dornelix.core.ssl.SSLUtils;

/**
 * The mail jobs of MailBean against an embedded GreenMail: receiving over POP3 and IMAP (plain
 * and SSL), creating and sending over SMTP, reply data and read receipts.
 */
public class MailBeanTest {
    /**
     * The same port constants go to the server setups and to connect; IMAPS is only reached with
     * SSL turned on.
     */
    static final int SMTP = 4000, POP3 = 4001, IMAP = 4002, IMAPS = 4003;
    static GreenMail greenMail;
    static GreenMailUser bob;
    /**
     * A session with empty properties, used here only to parse and build test messages, never to
     * connect.
     */
    static Session session = Session.getInstance(new Properties());

    @BeforeClass
    public static void startServer() {
        greenMail = new GreenMail(new ServerSetup[] {
            new ServerSetup(SMTP, "localhost", "smtp"), new ServerSetup(POP3, "localhost", "pop3"),
            new ServerSetup(IMAP, "localhost", "imap"), new ServerSetup(IMAPS, "localhost", "imaps")});
        greenMail.start();
        // bob is kept so messages can be delivered into his mailbox without SMTP; every connect
        // logs in as bob.
        bob = greenMail.setUser("bob@localhost", "bob", "secret");
        greenMail.setUser("alice@localhost", "alice", "secret");
    }

    @AfterClass
    public static void stopServer() {
        greenMail.stop();
    }

    @Before
    public void purge() throws Exception {
        // Each test starts from empty mailboxes, so message counts and numbers such as
        // getAPIMessage(1, ...) refer only to what that test delivered.
        greenMail.purgeEmailFromAllMailboxes();
    }

    /** a bean set up as the program does for an account, connected, with INBOX open */
    static MailBean connect(String protocol, int port, boolean ssl) throws Exception {
        // setSSL comes first because it puts the port and ssl.enable keys into the System
        // properties; the same port is passed again to setHost.
        SSLUtils.setSSL(protocol, port, ssl);
        MailBean bean = new MailBean();
        bean.setRichContent(true);
        bean.setUsePOP3UID(true);
        bean.setXMailer("DorneLix test");
        bean.setHost(protocol.toUpperCase(), "localhost", port);
        bean.setFolderName("INBOX");
        bean.setCredentials("bob", "secret");
        // Host, folder name and credentials are all set before connectStore, and openFolder opens
        // the folder name set earlier.
        bean.connectStore();
        bean.openFolder(false);
        return bean;
    }

    static MimeMessage message(String headers, String body) throws Exception {
        // Headers and body are joined by the blank CRLF line that ends a header block; callers end
        // every header with CRLF themselves.
        return new MimeMessage(session, new ByteArrayInputStream((headers + "\r\n" + body).getBytes("UTF-8")));
    }

    /** a text message and a multipart one whose attachment has a BASE64 encoded-word name */
    static void deliverTwo() throws Exception {
        // The Received headers carry the dates expected as receivedDate; this first message has no
        // attachment and the second has one, hence hasAtt is expected only for index 1.
        bob.deliver(message("From: Alice <alice@localhost>\r\nTo: bob@localhost\r\nSubject: first\r\n"
            + "Received: from x by localhost; Tue, 1 Jan 2019 10:00:00 +0000\r\n", "plain text\r\n"));
        MimeMessage m = new MimeMessage(session);
        m.setFrom("alice@localhost");
        // The subject is set as a UTF-8 encoded word and is expected back decoded as Привет.
        m.setSubject("=?UTF-8?B?0J/RgNC40LLQtdGC?=");
        m.setHeader("Received", "from x by localhost; Wed, 2 Jan 2019 10:00:00 +0000");
        MimeMultipart mm = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        // The body is stored in koi8-r, so getTextPart must apply the part's charset to return the
        // text intact.
        text.setText("Текст письма", "koi8-r");
        mm.addBodyPart(text);
        MimeBodyPart att = new MimeBodyPart();
        // The bytes include 0 and 255 so the check shows binary content passes the transfer
        // encoding unchanged.
        att.setDataHandler(new javax.activation.DataHandler(new ByteArrayDataSource(
            new ByteArrayInputStream(new byte[] {0, 1, 2, (byte) 255}), "application/octet-stream")));
        // The file name is stored as a BASE64 encoded word, which getMessage is expected to decode
        // back to отчёт.bin.
        att.setFileName(Coder.encodeBASE64("отчёт.bin", "UTF-8"));
        mm.addBodyPart(att);
        m.setContent(mm);
        // saveChanges fills in the MIME headers of the multipart tree before the message is
        // delivered.
        m.saveChanges();
        bob.deliver(m);
    }

    void receive(String protocol, int port, boolean ssl) throws Exception {
        deliverTwo();
        MailBean bean = connect(protocol, port, ssl);
        Folder folder = bean.getCurFolder();
        javax.mail.Message[] messages = folder.getMessages();
        assertEquals(2, messages.length);
        for (int i = 0; i < messages.length; i++) {
            MessageHeader hdr = bean.getMessageHeader(messages[i], null);
            // IMAP folders implement UIDFolder and give numeric UIDs, POP3Folder gives UIDL
            // strings; hdr.UID must match whichever the protocol offers and be non-empty, since
            // connect turns on setUsePOP3UID.
            String uid = folder instanceof UIDFolder ? String.valueOf(((UIDFolder) folder).getUID(messages[i]))
                : ((POP3Folder) folder).getUID(messages[i]);
            assertEquals(uid, hdr.UID);
            assertFalse(hdr.UID.equals(""));
            assertNotNull(hdr.receivedDate);
            assertEquals(i == 1, hdr.hasAtt);
        }
        // Message number 1 is expected to be the first delivered message, the one with subject
        // first.
        MessageHeader first = bean.getMessageHeader(bean.getAPIMessage(1, null), null);
        assertEquals("Alice <alice@localhost>", first.From);
        assertEquals("first", first.Subject);

        Message msg = bean.getMessage(messages[1], null);
        assertEquals("Привет", msg.Subject);
        assertEquals(2, msg.messageParts.size());
        MessagePart text = (MessagePart) msg.messageParts.get(0);
        MessagePart att = (MessagePart) msg.messageParts.get(1);
        assertEquals(1, text.type);
        assertNull(text.fileName);
        assertEquals("Текст письма", msg.getTextPart(text.partNo));
        assertEquals(2, att.type);
        assertEquals("отчёт.bin", att.fileName);
        // With ISO-8859-1 each byte maps to one char and back, so getBytes in the same charset
        // restores the raw bytes for comparison.
        byte[] bytes = IOUtils.getStringFromIS(msg.getBinaryPart(att.partNo), -1, "iso-8859-1").getBytes("iso-8859-1");
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 255}, bytes);
        assertTrue(msg.hasAtt);
        bean.closeFolder(protocol.equals("pop3"));
        bean.closeStore();
    }

    @Test
    public void receivesOverPop3() throws Exception {
        receive("pop3", POP3, false);
    }

    @Test
    public void receivesOverImap() throws Exception {
        receive("imap", IMAP, false);
        // the folder list starts with the default folder, then every folder
        MailBean bean = connect("imap", IMAP, false);
        // The folder list is expected to start with the default folder, whose full name is empty,
        // followed by INBOX.
        assertEquals("", ((Folder) bean.getAllFolders().get(0)).getFullName());
        assertEquals("INBOX", ((Folder) bean.getAllFolders().get(1)).getFullName());
        // a cached bean reconnects with the credentials its store keeps
        bean.closeStore();
        // connect() without arguments must reuse what the store kept from the first login; the
        // folder still holds the two messages receive delivered in this test.
        bean.getStore().connect();
        assertEquals(2, bean.openFolder("INBOX", false).getMessageCount());
        bean.closeStore();
    }

    @Test
    public void receivesOverImapWithSsl() throws Exception {
        // Trusting every host lets the client accept GreenMail's certificate; the finally block
        // removes this key and the SSL keys so later tests connect in plain.
        System.setProperty("mail.imap.ssl.trust", "*");
        try {
            receive("imap", IMAPS, true);
        }
        finally {
            System.getProperties().remove("mail.imap.ssl.trust");
            SSLUtils.setSSL("imap", -1, false);
        }
    }

    /** sends as the program does: created, stored as bytes, reloaded with the SMTP session */
    static void send(OlivaMimeMessage created) throws Exception {
        // setSSL returns the System properties themselves, so the host and auth keys put here are
        // global as well.
        Properties props = SSLUtils.setSSL("smtp", SMTP, false);
        props.put("mail.smtp.host", "localhost");
        props.put("mail.smtp.auth", "false");
        // The created message is serialised and parsed again as an OlivaMimeMessage, which keeps
        // an existing Message-ID on save, so the id compared after delivery is the one
        // createMessage gave.
        InputStream stored = MailUtils.getMessageInputStream(created);
        MailBean.sendMessage(new OlivaMimeMessage(Session.getInstance(props), stored));
    }

    @Test
    public void createsAndSendsOverSmtp() throws Exception {
        MimeBodyPart att = new MimeBodyPart();
        att.setText("attached");
        att.setFileName("a.txt");
        java.util.Vector parts = new java.util.Vector();
        parts.add(att);
        // Non-ASCII From, Subject and extra header with asUnicode check that header encoding
        // round-trips; refId and References feed In-Reply-To and References, and requestNotify
        // feeds Disposition-Notification-To.
        NewMessage newMsg = NewMessage.create("Алиса <alice@localhost>", "bob@localhost", "Carol <carol@localhost>",
            "dave@localhost", "Тема", "Текст", parts, "<orig@x>", true, true);
        newMsg.References = "<root@x>";
        newMsg.importance = "High";
        newMsg.addHeader("Organization", "Орг");
        MailBean bean = new MailBean();
        bean.setXMailer("DorneLix test");
        OlivaMimeMessage created = bean.createMessage(newMsg);
        send(created);

        // Three deliveries are awaited, one for each of the To, Cc and Bcc addresses, while Bcc is
        // expected to be missing from the headers.
        assertTrue(greenMail.waitForIncomingEmail(5000, 3));
        MimeMessage got = greenMail.getReceivedMessages()[0];
        MessageHeader hdr = bean.getMessageHeader(got, null);
        assertEquals(created.getMessageID(), hdr.MessageID);
        assertEquals("Тема", hdr.Subject);
        assertEquals("Алиса <alice@localhost>", hdr.From);
        assertEquals("Carol <carol@localhost>", hdr.Cc);
        assertEquals("", hdr.Bcc);
        assertTrue(hdr.isHighlyImportant());
        assertTrue(hdr.hasAtt);
        Coder coder = bean.getCoder();
        assertEquals("<orig@x>", coder.getPartHeader(got, "In-Reply-To", null));
        // The expected References is the given References with refId appended after a space.
        assertEquals("<root@x> <orig@x>", coder.getPartHeader(got, "References", null));
        assertEquals("Орг", coder.getPartHeader(got, "Organization", null));
        assertEquals("alice@localhost", coder.getPartHeader(got, "Disposition-Notification-To", null));
        assertEquals("DorneLix test", coder.getPartHeader(got, "X-Mailer", null));
        Multipart mm = (Multipart) got.getContent();
        assertEquals("Текст", mm.getBodyPart(0).getContent());
        assertEquals("a.txt", mm.getBodyPart(1).getFileName());
    }

    @Test
    public void givesReplyData() throws Exception {
        bob.deliver(message("From: Alice <alice@localhost>\r\nTo: bob@localhost\r\nReply-To: list@localhost\r\n"
            + "Subject: question\r\nMessage-ID: <q2@x>\r\nIn-Reply-To: <q1@x>\r\nReferences: <q0@x> <q1@x>\r\n"
            + "Content-Type: multipart/alternative; boundary=b\r\n",
            "--b\r\nContent-Type: text/plain\r\n\r\nplain body\r\n--b\r\nContent-Type: text/html\r\n\r\n"
            + "<p>html body</p>\r\n--b--\r\n"));
        bob.deliver(message("From: alice@localhost\r\nSubject: html\r\nContent-Type: text/html\r\n",
            "<html><body><b>only</b> html</body></html>\r\n"));
        MailBean bean = connect("imap", IMAP, false);
        javax.mail.Message[] messages = bean.getCurFolder().getMessages();

        // The third argument asks for the body text; for multipart/alternative the plain part is
        // expected, and with false the text is empty.
        SimpleMessage reply = bean.getReplyMessage(messages[0], null, true);
        assertEquals("list@localhost", reply.ReplyTo);
        assertEquals("Alice <alice@localhost>", reply.From);
        assertEquals("<q2@x>", reply.MessageID);
        assertEquals("<q1@x>", reply.InReplyTo);
        assertEquals("<q0@x> <q1@x>", reply.References);
        assertEquals("plain body", reply.text.trim());
        assertEquals("", bean.getReplyMessage(messages[0], null, false).text);
        // An HTML-only message is expected to give text with its tags stripped, and a missing
        // Reply-To gives an empty string.
        SimpleMessage htmlReply = bean.getReplyMessage(messages[1], null, true);
        assertEquals("", htmlReply.ReplyTo);
        assertEquals("only html", htmlReply.text);
        bean.closeStore();
    }

    @Test
    public void createsReadReceipt() throws Exception {
        MailBean bean = new MailBean();
        bean.setXMailer("DorneLix test");
        // getMessage works here on a parsed MimeMessage with no store connected.
        Message original = bean.getMessage(message("From: Bob <bob@localhost>\r\nTo: alice@localhost\r\n"
            + "Message-ID: <m1@x>\r\nDisposition-Notification-To: Bob <bob@localhost>\r\n", "read me\r\n"), null);
        // The receipt is expected to be a multipart/report whose first part is the given text and
        // whose second part is a message/disposition-notification naming the sender as
        // Final-Recipient and the original Message-ID.
        OlivaMimeMessage receipt = bean.createNotifyResponse("Alice <alice@localhost>", original, null, "Read: m1",
            "displayed");
        send(receipt);

        // The receipt is read back over POP3 as bob, the address in the original's
        // Disposition-Notification-To.
        MailBean inbox = connect("pop3", POP3, false);
        javax.mail.Message got = inbox.getAPIMessage(1, null);
        assertEquals("multipart/report", MailUtils.getContentType(got));
        assertEquals("disposition-notification",
            MailUtils.parseMimeHeader("content-type", got.getContentType()).getAttribute("report-type"));
        assertEquals("<m1@x>", got.getHeader("In-Reply-To")[0]);
        Message receiptMsg = inbox.getMessage(got, null);
        assertEquals("Read: m1", receiptMsg.Subject);
        assertEquals("displayed", receiptMsg.getTextPart(0));
        MessagePart report = (MessagePart) receiptMsg.messageParts.get(1);
        assertEquals("message/disposition-notification", report.contentType);
        String text = receiptMsg.getTextPart(report.partNo);
        assertTrue(text, text.contains("Final-Recipient: rfc822; alice@localhost"));
        assertTrue(text, text.contains("Original-Message-ID: <m1@x>"));
        assertTrue(text, text.contains("Disposition: manual-action/MDN-sent-manually; displayed"));
        inbox.closeStore();
    }
}
