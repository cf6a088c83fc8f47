package dornelix.core.mail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import com.sun.mail.pop3.POP3Folder;

import dornelix.core.common.ComUtils;
import dornelix.core.common.IOUtils;

/**
 * mail engine on JavaMail: store and folders (POP3, IMAP), parsing, creating and sending of
 * messages. The parsing and creating methods do not change the bean, so one bean may serve
 * several threads.
 */
public class MailBean {
    
    private String protocol = null;
    private String host = null;
    private int port = -1;
    private String folderName = "INBOX";
    private String user = null;
    private String pass = null;
    private String smtpHost = null;
    private int smtpPort = -1;
    private boolean smtpAuth = false;
    private String smtpUser = null;
    private String smtpPass = null;
    private String senderAddress = null;
    private String sendCodePage = "utf-8";
    private String xMailer = null;
    private boolean autoFolder = false;
    private int pageSize = 0;
    private boolean richContent = false;
    private boolean usePOP3UID = false;
    
    private Coder coder = new Coder("utf-8");
    
    private Session session = null;
    private Store store = null;
    private Folder curFolder = null;
    
    public void setDefaultCodePage(String defaultCodePage) {
        coder.setDefaultCodePage(defaultCodePage);
    }
    
    public void setSendCodePage(String sendCodePage) {
        this.sendCodePage = sendCodePage;
    }
    
    /**
     * true: connectStore also opens the folder set by setFolderName
     */
    public void setAutoFolder(boolean autoFolder) {
        this.autoFolder = autoFolder;
    }
    
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
    
    /**
     * true: the HTML representation of multipart/alternative is chosen
     */
    public void setRichContent(boolean richContent) {
        this.richContent = richContent;
    }
    
    public boolean isRichContent() {
        return richContent;
    }
    
    /**
     * true: the UID of a POP3 message is its UIDL
     */
    public void setUsePOP3UID(boolean usePOP3UID) {
        this.usePOP3UID = usePOP3UID;
    }
    
    public void setXMailer(String xMailer) {
        this.xMailer = xMailer;
    }
    
    /**
     * @param protocol - "pop3" or "imap"
     * @param port - -1 for the default port
     */
    public void setHost(String protocol, String host, int port) {
        this.protocol = protocol.toLowerCase();
        this.host = host;
        this.port = port;
    }
    
    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }
    
    public void setCredentials(String user, String pass) {
        this.user = user;
        this.pass = pass;
    }
    
    public void setSmtpHost(String smtpHost, int smtpPort) {
        this.smtpHost = smtpHost;
        this.smtpPort = smtpPort;
    }
    
    public void setSmtpAuth(boolean smtpAuth) {
        this.smtpAuth = smtpAuth;
    }
    
    public void setSmtpCredentials(String smtpUser, String smtpPass) {
        this.smtpUser = smtpUser;
        this.smtpPass = smtpPass;
    }
    
    /**
     * From of created messages that have none
     */
    public void setSenderAddress(String senderAddress) {
        this.senderAddress = senderAddress;
    }
    
    public Coder getCoder() {
        return coder;
    }
    
    /**
     * The store is made on the first call, with a copy of the System properties of that moment
     * (SSL settings included), and stays unconnected until connectStore.
     */
    public Store getStore() throws Exception {
        if (store == null) {
            Properties props = (Properties) System.getProperties().clone();
            // reading a body must not set \Seen on the server
            props.put("mail.imap.peek", "true");
            session = Session.getInstance(props);
            store = session.getStore(protocol);
        }
        return store;
    }
    
    /**
     * Connects the store unless it is connected. The credentials stay with the store, so
     * getStore().connect() reconnects.
     */
    public void connectStore() throws Exception {
        if (getStore().isConnected()) return;
        store.connect(host, port, user, pass);
        if (autoFolder) openFolder(false);
    }
    
    public void closeStore() throws Exception {
        if (curFolder != null && curFolder.isOpen()) curFolder.close(false);
        if (store != null && store.isConnected()) store.close();
    }
    
    /**
     * @return Vector of Folder: the default folder, then all folders below it
     */
    public Vector getAllFolders() throws Exception {
        Vector result = new Vector();
        Folder defaultFolder = getStore().getDefaultFolder();
        result.add(defaultFolder);
        Folder[] folders = defaultFolder.list("*");
        for (int i = 0; i < folders.length; i++) result.add(folders[i]);
        return result;
    }
    
    /**
     * @return the folder last opened, possibly closed by now, or null
     */
    public Folder getCurFolder() {
        return curFolder;
    }
    
    /**
     * Closes the current folder and opens fullName. A folder that holds no messages is returned
     * unopened.
     */
    public Folder openFolder(String fullName, boolean readOnly) throws Exception {
        if (curFolder != null && curFolder.isOpen()) {
            try {
                curFolder.close(false);
            }
            catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        Folder folder = getStore().getFolder(fullName);
        if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
            folder.open(readOnly ? Folder.READ_ONLY : Folder.READ_WRITE);
        }
        curFolder = folder;
        return folder;
    }
    
    /**
     * opens the folder set by setFolderName
     */
    public Folder openFolder(boolean readOnly) throws Exception {
        return openFolder(folderName, readOnly);
    }
    
    /**
     * Closes the current folder if it is open. POP3 deletions take effect here.
     */
    public void closeFolder(boolean expunge) throws Exception {
        if (curFolder != null && curFolder.isOpen()) curFolder.close(expunge);
    }
    
    /**
     * @param msgNum - message number, from 1
     * @param folderName - if not null this folder is opened first
     */
    public javax.mail.Message getAPIMessage(int msgNum, String folderName) throws Exception {
        if (folderName != null) openFolder(folderName, false);
        return curFolder.getMessage(msgNum);
    }
    
    public void deleteMessage(javax.mail.Message message) throws Exception {
        message.setFlag(Flags.Flag.DELETED, true);
    }
    
    /**
     * Reads the header only, not the body.
     * 
     * @param cp - code page forced on the header, null for auto
     */
    public MessageHeader getMessageHeader(javax.mail.Message message, String cp) throws Exception {
        MessageHeader result = new MessageHeader();
        fillHeader(result, message, cp);
        return result;
    }
    
    private void fillHeader(MessageHeader hdr, javax.mail.Message message, String cp) throws Exception {
        String codePage = Coder.checkForceCodePage(cp);
        hdr.cp = cp;
        hdr.From = coder.getPartHeader(message, "From", codePage);
        hdr.To = coder.getPartHeader(message, "To", codePage);
        hdr.Cc = coder.getPartHeader(message, "Cc", codePage);
        hdr.Bcc = coder.getPartHeader(message, "Bcc", codePage);
        hdr.Subject = coder.getPartHeader(message, "Subject", codePage);
        hdr.MessageID = coder.getPartHeader(message, "Message-ID", codePage);
        hdr.sentDate = message.getSentDate();
        hdr.receivedDate = message.getReceivedDate();
        String[] received = message.getHeader("Received");
        // without a server date the first Received header that has a date gives it
        for (int i = 0; hdr.receivedDate == null && received != null && i < received.length; i++) {
            int idx = received[i].lastIndexOf(';');
            if (idx == -1) continue;
            try {
                hdr.receivedDate = new MailDateFormat().parse(received[i].substring(idx + 1).trim());
            }
            catch (Exception exc) {
            }
        }
        hdr.msgSize = message.getSize();
        
        Folder folder = message.getFolder();
        if (folder instanceof UIDFolder) {
            hdr.UID = String.valueOf(((UIDFolder) folder).getUID(message));
        }
        else if (folder instanceof POP3Folder && usePOP3UID) {
            hdr.UID = ComUtils.nvl(((POP3Folder) folder).getUID(message));
        }
        else if (folder != null) {
            hdr.UID = hdr.MessageID;
        }
        
        // from the header string, so that IMAP does not load the body structure here
        String[] contentType = message.getHeader("Content-Type");
        if (contentType != null) {
            String type = MailUtils.parseMimeHeader("content-type", contentType[0])
                .getAttribute("content-type").toLowerCase();
            hdr.hasAtt = type.startsWith("multipart/") && !type.equals("multipart/alternative");
        }
        
        String xPriority = coder.getAsciiPartHeader(message, "X-Priority").trim();
        if (coder.getAsciiPartHeader(message, "Importance").trim().equalsIgnoreCase("high")
                || xPriority.startsWith("1") || xPriority.startsWith("2")
                || coder.getAsciiPartHeader(message, "X-MSMail-Priority").trim().equalsIgnoreCase("high")) {
            hdr.importance = "High";
        }
    }
    
    /**
     * Parses the message into its leaf parts. Of multipart/alternative one representation is
     * chosen; the others are marked alternative. Embedded messages are not entered.
     * 
     * @param cp - code page forced on header and texts, null for auto
     */
    public Message getMessage(javax.mail.Message message, String cp) throws Exception {
        Message result = new Message();
        fillHeader(result, message, cp);
        result.apiMessage = message;
        result.bean = this;
        result.parts = new Vector();
        result.messageParts = new Vector();
        addParts(result, message, false);
        
        result.hasAtt = false;
        for (Enumeration en = result.messageParts.elements(); en.hasMoreElements(); ) {
            MessagePart mp = (MessagePart) en.nextElement();
            if (mp.fileName != null || mp.type == 3 || (mp.type == 2 && mp.cid == null)) result.hasAtt = true;
        }
        return result;
    }
    
    private void addParts(Message msg, Part part, boolean alternative) throws Exception {
        String contentType = MailUtils.getContentType(part);
        
        if (contentType.startsWith("multipart/")) {
            Multipart multipart = (Multipart) part.getContent();
            int chosen = -1;
            if (contentType.equals("multipart/alternative")) chosen = getAlternative(multipart);
            for (int i = 0; i < multipart.getCount(); i++) {
                addParts(msg, multipart.getBodyPart(i), alternative || (chosen != -1 && i != chosen));
            }
            return;
        }
        
        int type = 2;
        if (contentType.equals("message/rfc822")) type = 3;
        else if (contentType.startsWith("text/") || contentType.startsWith("message/")) type = 1;
        
        MessagePart mp = new MessagePart(msg.parts.size(), alternative, type, contentType,
            getFileName(part, msg.cp));
        msg.parts.add(part);
        String cid = coder.getAsciiPartHeader(part, "Content-ID").trim();
        if (!cid.equals("")) mp.cid = cid.replaceAll("^<|>$", "");
        
        msg.messageParts.add(mp);
        if (mp.cid != null) {
            if (msg.cids == null) msg.cids = new Vector();
            msg.cids.add(mp);
        }
    }
    
    /**
     * rich content: the last HTML or multipart representation, else the last one;
     * otherwise the first plain text, else the first one
     */
    private int getAlternative(Multipart multipart) throws Exception {
        for (int i = 0; i < multipart.getCount(); i++) {
            int idx = richContent ? multipart.getCount() - 1 - i : i;
            String type = MailUtils.getContentType(multipart.getBodyPart(idx));
            if (richContent && (type.equals("text/html") || type.equals("multipart/related")
                    || type.equals("multipart/mixed"))) return idx;
            if (!richContent && type.equals("text/plain")) return idx;
        }
        return richContent ? multipart.getCount() - 1 : 0;
    }
    
    /**
     * decoded file name of the part, null when it has none
     */
    private String getFileName(Part part, String cp) throws Exception {
        String fileName = part.getFileName();
        if (fileName == null) return null;
        String codePage = Coder.checkForceCodePage(cp);
        // raw 8-bit chars are read again in the code page
        if (fileName.matches("[\\u0000-\\u00ff]*")) {
            fileName = ComUtils.getStringInternals(fileName, codePage == null ? coder.getDefaultCodePage() : codePage);
        }
        return coder.decode(fileName, codePage);
    }
    
    /**
     * Text of the part in the forced code page, else in its charset; a missing, unsupported,
     * ASCII or Latin-1 charset gives the default code page.
     */
    String getText(Part part, String cp) throws Exception {
        String codePage = Coder.checkForceCodePage(cp);
        if (codePage == null) {
            Header header = MailUtils.parseMimeHeader("content-type", part.getContentType());
            codePage = coder.checkCodePageIgnore(header == null ? null : header.getAttribute("charset"),
                coder.getDefaultCodePage());
        }
        InputStream is = part.getInputStream();
        try {
            return IOUtils.getStringFromIS(is, -1, codePage);
        }
        finally {
            is.close();
        }
    }
    
    /**
     * @param includeText - true: text holds the plain text of the body
     */
    public SimpleMessage getReplyMessage(javax.mail.Message message, String cp, boolean includeText) throws Exception {
        SimpleMessage result = null;
        if (includeText) {
            Message msg = getMessage(message, cp);
            msg.text = getReplyText(msg);
            result = msg;
        }
        else {
            result = new SimpleMessage();
            fillHeader(result, message, cp);
        }
        result.ReplyTo = coder.getPartHeader(message, "Reply-To", Coder.checkForceCodePage(cp));
        result.References = coder.getAsciiPartHeader(message, "References");
        result.InReplyTo = coder.getAsciiPartHeader(message, "In-Reply-To");
        return result;
    }
    
    /**
     * the first plain text of the body, else the text of the first HTML
     */
    private String getReplyText(Message msg) throws Exception {
        String html = null;
        for (Enumeration en = msg.messageParts.elements(); en.hasMoreElements(); ) {
            MessagePart mp = (MessagePart) en.nextElement();
            if (mp.fileName != null || mp.cid != null) continue;
            if (mp.isMimeType("text/plain")) return msg.getTextPart(mp.partNo);
            if (html == null && mp.isMimeType("text/html")) html = msg.getTextPart(mp.partNo);
        }
        if (html == null) return "";
        return ComUtils.getTextFromHtml(html);
    }
    
    /**
     * content of a single part message: the decoded text for text/*
     */
    public Object getPartText(Part part, String cp) throws Exception {
        if (part.isMimeType("text/*")) return getText(part, cp);
        return part.getContent();
    }
    
    /**
     * Local UID of a message that is not on a server: hex MD5 of its Message-ID, or of its
     * source when it has none.
     */
    public String getOlivaMsgUID(javax.mail.Message message) throws Exception {
        String messageID = coder.getAsciiPartHeader(message, "Message-ID");
        byte[] data = messageID.equals("") ? MailUtils.getMessageBytes(message) : messageID.getBytes("UTF-8");
        byte[] digest = MessageDigest.getInstance("MD5").digest(data);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            sb.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
        }
        return sb.toString();
    }
    
    /**
     * Address list with the personal names encoded in codePage; null for an empty list.
     */
    private static InternetAddress[] getAddresses(String addresses, String codePage) throws Exception {
        if (ComUtils.nvl(addresses).trim().equals("")) return null;
        InternetAddress[] result = InternetAddress.parse(addresses, false);
        for (int i = 0; i < result.length; i++) {
            if (result[i].getPersonal() != null) result[i].setPersonal(result[i].getPersonal(), codePage);
        }
        return result;
    }
    
    private OlivaMimeMessage newMessage(String from, String subject, String codePage) throws Exception {
        OlivaMimeMessage message = new OlivaMimeMessage(Session.getDefaultInstance(System.getProperties()));
        if (ComUtils.nvl(from).trim().equals("")) from = senderAddress;
        InternetAddress[] fromAddresses = getAddresses(from, codePage);
        if (fromAddresses != null) message.addFrom(fromAddresses);
        message.setSubject(ComUtils.nvl(subject), codePage);
        message.setSentDate(new Date());
        if (xMailer != null) message.setHeader("X-Mailer", xMailer);
        return message;
    }
    
    /**
     * Creates the message: addresses, subject, importance, read-receipt request, threading and
     * extra headers, then the text, followed by the body parts if there are any.
     */
    public OlivaMimeMessage createMessage(NewMessage newMessage) throws Exception {
        String codePage = newMessage.asUnicode ? "UTF-8" : sendCodePage;
        OlivaMimeMessage message = newMessage(newMessage.From, newMessage.Subject, codePage);
        
        InternetAddress[] addresses = getAddresses(newMessage.To, codePage);
        if (addresses != null) message.setRecipients(javax.mail.Message.RecipientType.TO, addresses);
        addresses = getAddresses(newMessage.Cc, codePage);
        if (addresses != null) message.setRecipients(javax.mail.Message.RecipientType.CC, addresses);
        addresses = getAddresses(newMessage.Bcc, codePage);
        if (addresses != null) message.setRecipients(javax.mail.Message.RecipientType.BCC, addresses);
        addresses = getAddresses(newMessage.ReplyTo, codePage);
        if (addresses != null) message.setReplyTo(addresses);
        
        if ("High".equalsIgnoreCase(newMessage.importance)) {
            message.setHeader("Importance", "High");
            message.setHeader("X-Priority", "1");
            message.setHeader("X-MSMail-Priority", "High");
        }
        if (newMessage.requestNotify && message.getFrom() != null) {
            message.setHeader("Disposition-Notification-To", ((InternetAddress) message.getFrom()[0]).getAddress());
        }
        
        if (!ComUtils.nvl(newMessage.refId).equals("")) {
            message.setHeader("In-Reply-To", newMessage.refId);
            message.setHeader("References", ComUtils.nvl(newMessage.References).equals("") ? newMessage.refId
                : new StringBuffer(newMessage.References).append(" ").append(newMessage.refId).toString());
        }
        else {
            if (!ComUtils.nvl(newMessage.InReplyTo).equals("")) message.setHeader("In-Reply-To", newMessage.InReplyTo);
            if (!ComUtils.nvl(newMessage.References).equals("")) message.setHeader("References", newMessage.References);
        }
        
        for (Enumeration en = newMessage.headers.elements(); en.hasMoreElements(); ) {
            String[] header = (String[]) en.nextElement();
            message.addHeader(header[0], MimeUtility.fold(header[0].length() + 2,
                MimeUtility.encodeText(header[1], codePage, null)));
        }
        
        if (newMessage.bodyParts == null || newMessage.bodyParts.size() == 0) {
            message.setText(ComUtils.nvl(newMessage.text), codePage);
        }
        else {
            MimeMultipart multipart = new MimeMultipart();
            if (newMessage.text != null) {
                MimeBodyPart mbp = new MimeBodyPart();
                mbp.setText(newMessage.text, codePage);
                multipart.addBodyPart(mbp);
            }
            for (Enumeration en = newMessage.bodyParts.elements(); en.hasMoreElements(); ) {
                multipart.addBodyPart((MimeBodyPart) en.nextElement());
            }
            message.setContent(multipart);
        }
        
        message.saveChanges();
        return message;
    }
    
    /**
     * Creates a read receipt (MDN, RFC 3798) for the original message, sent to its
     * Disposition-Notification-To, or to its From when that is missing.
     * 
     * @param from - "Person <email>"
     * @param cp - code page of the original's header, null for auto
     */
    public OlivaMimeMessage createNotifyResponse(String from, Message original, String cp,
            String subject, String text) throws Exception {
        String codePage = Coder.checkForceCodePage(cp);
        javax.mail.Message apiMessage = original.apiMessage;
        OlivaMimeMessage message = newMessage(from, subject, sendCodePage);
        
        String to = coder.getPartHeader(apiMessage, "Disposition-Notification-To", codePage);
        if (to.trim().equals("")) to = coder.getPartHeader(apiMessage, "From", codePage);
        message.setRecipients(javax.mail.Message.RecipientType.TO, getAddresses(to, sendCodePage));
        
        String messageID = coder.getAsciiPartHeader(apiMessage, "Message-ID").trim();
        if (!messageID.equals("")) {
            message.setHeader("In-Reply-To", messageID);
            message.setHeader("References", messageID);
        }
        
        MimeMultipart multipart = new MimeMultipart("report");
        MimeBodyPart mbp = new MimeBodyPart();
        mbp.setText(ComUtils.nvl(text), sendCodePage);
        multipart.addBodyPart(mbp);
        
        StringBuffer report = new StringBuffer();
        if (xMailer != null) report.append("Reporting-UA: ").append(xMailer).append("\r\n");
        report.append("Final-Recipient: rfc822; ")
            .append(((InternetAddress) message.getFrom()[0]).getAddress()).append("\r\n");
        if (!messageID.equals("")) report.append("Original-Message-ID: ").append(messageID).append("\r\n");
        report.append("Disposition: manual-action/MDN-sent-manually; displayed\r\n");
        mbp = new MimeBodyPart();
        mbp.setDataHandler(new DataHandler(new ByteArrayDataSource(
            new ByteArrayInputStream(report.toString().getBytes("us-ascii")), "message/disposition-notification")));
        multipart.addBodyPart(mbp);
        
        // the type of the multipart with its report-type parameter
        ContentType contentType = new ContentType(multipart.getContentType());
        contentType.setParameter("report-type", "disposition-notification");
        message.setDataHandler(new DataHandler(multipart, contentType.toString()));
        
        message.saveChanges();
        return message;
    }
    
    /**
     * Sends through the message's own Session.
     */
    public static void sendMessage(javax.mail.Message message) throws Exception {
        Transport.send(message);
    }
}
