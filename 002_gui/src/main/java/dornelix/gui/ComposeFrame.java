/*
 * Provides the window where a message is written, either new or as a reply to or forward of an
 * existing javax.mail Message. The caller sets the source message and its codepage, then calls
 * performAction, which appends the footer signature and fills the subject, recipients, quoted text
 * or attachments from the source. Attachments are copied into cache files named msgs<sid>_<fid>
 * under Context.cache_dir and handed to the header panel. sendMessage passes the header fields,
 * body, cache files and reply or forward state to MailContext, then clears that cache prefix and
 * disposes the window. Menu items toggle the Unicode, notification, importance and HTML flags.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import dornelix.core.common.IOUtils;
import dornelix.core.mail.MailUtils;
import dornelix.core.mail.MessagePart;
import dornelix.core.mail.NewMessage;
import dornelix.core.mail.SimpleMessage;

public class ComposeFrame extends JFrame implements Composer {

	static final long serialVersionUID = 1L;

  /**
   * Key under which Context stores this window's position: restored in the constructor, saved in
   * this_windowClosing.
   */
  private final String WIN_ID = "compose";

	private JPanel jContentPane = null;
	private ComposeHeader headerPanel = null;
	private ComposePane composePane = null;
  /**
   * Source of a reply or forward, set through setFwdOrReplyMessage before performAction; the
   * forward-partly and forward-as-attachment paths reset it to null once its content is attached,
   * so sendMessage then passes null.
   */
  private Message fwdOrReplyMessage = null;
  /**
   * Action codes chosen in performAction; the stored action is passed to createNewMsgInOutbox when
   * sending.
   */
  public static final int ACTION_NEW = 0;
  public static final int ACTION_REPLY = 1;
  public static final int ACTION_FORWARD_PARTLY = 2;
  public static final int ACTION_FORWARD_AS_ATT = 3;
  public static final int ACTION_FORWARD_INPLACE = 4;
  private int action = ACTION_NEW;

  /**
   * Filled only by reply(); for every other action it stays null when handed to
   * createNewMsgInOutbox.
   */
  private SimpleMessage replyMessage = null;
  /**
   * Codepage used to decode the source message in reply and forward, so setFwdOrReplyCp must be
   * called before performAction for it to take effect.
   */
  private String fwdOrReplyCp = Context.defaultCodepage;
  private boolean asUnicode = false;
  private boolean important = false;
  private boolean asHtml = false;
  private boolean requestNotify = false;

  /**
   * Starts at -1 and is raised to 0 by the first getOutFile call; callExit and sendMessage delete
   * cache files by the prefix "msgs" + sid + "_", so with no attachment made the prefix is
   * "msgs-1_".
   */
  private int sid = - 1; // Session ID для имени файлов вложений
  private int fid = - 1; // Attachment ID для имени файла

	private JPanel rightPanel = null;
	private JPanel leftPanel = null;
  private JMenuBar jJMenuBar = null;
  private JMenu jMenuFile = null;
  private JMenu jMenuEditor = null;
  private JMenuItem jmiClose = null;
  private JMenu jMenuParams = null;
  private JMenuItem jmiAsUnicode = null;
  private JMenuItem jmiRequestNotify = null;
  private JMenuItem jmiAsHtml = null;
  private JMenuItem jmiSend = null;

  /**
   * Set once a header signature has been placed in the body, so setSigHeader does not prepend it a
   * second time; changeFromAddr also sets it.
   */
  private boolean sigHeaderSet = false;
  private JMenuItem jmiImportant = null;
  int curAttPort = 0;
  int curAttXPos = 5;
  int curAttYPos = 5;
  private JMenuItem jmiAddAtt = null;
	private JPanel bottomPanel = null;

  public void setFwdOrReplyCp(String cp){
    this.fwdOrReplyCp = cp;
  }

  /**
   * The footer signature is appended first, so in a reply or forward the original-message block
   * lands after it; a failed signature lookup is reported but the action still runs.
   */
  public void performAction(int action){
    // Append footer signature
    try{
      Signature sigFooter = Context.storage.getSignatureToUse(
                                  headerPanel.getAcntId(), Signature.SIG_FOOTER);
      if(sigFooter!=null && sigFooter.sigLocal!=null){
        StringBuffer sb = new StringBuffer(composePane.getText());
        composePane.setText(sb.append("\n\n").append(sigFooter.sigLocal).toString());
      }
    }catch(Exception exc){
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }

    // Stored before the switch because forward() branches on this.action, and all three forward
    // codes go through the same method.
    this.action = action;
    switch(action){
      case ACTION_NEW:
        break;
      case ACTION_REPLY:
        reply();
        break;
      case ACTION_FORWARD_PARTLY:
        forward();
        break;
      case ACTION_FORWARD_AS_ATT:
        forward();
        break;
      case ACTION_FORWARD_INPLACE:
        forward();
        break;
    }
  }

  /**
   * Prepends the header signature once; when there is no signature or no recipient yet,
   * getSigHeader gives null and the method returns without setting the flag, so a later call can
   * still insert it.
   */
  public void setSigHeader(){
    if(sigHeaderSet) return;

    try{
      String acntId = headerPanel.getAcntId();
      String sigHeader = getSigHeader(acntId);
      if(sigHeader==null) return;

      StringBuffer sb = new StringBuffer(sigHeader);
      sb.append("\r\n\r\n").append(composePane.getText());
      composePane.setText(sb.toString());
      sigHeaderSet = true;
    }catch(Exception exc){
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
  }

  /**
   * Builds the reply through getReplyMessage with true, sets To, a "Re"-prefixed subject and
   * appends a quoted copy of the original text.
   */
  private void reply(){
    try{
      this.replyMessage =
        Context.mailBean.getReplyMessage(fwdOrReplyMessage, fwdOrReplyCp, true);
      // An empty Reply-To falls back to the sender address.
      if(replyMessage.ReplyTo.equals("")){
        headerPanel.toField.setText(replyMessage.From);
      }else{
        headerPanel.toField.setText(replyMessage.ReplyTo);
      }
      headerPanel.subjectField.setText(
        MailUtils.getPrefixedSubject(replyMessage.Subject, "Re"));
      StringBuffer sb = new StringBuffer(composePane.getText());
      sb.append("\n\n\n----- Original Message -----\nFrom: ");
      // Quoting trims the text, follows every newline with "> " and prefixes the start with "\n>
      // ": "a\nb" becomes "\n> a\n> b".
      sb.append(replyMessage.From).append("\nTo: ").append(replyMessage.To).append(
        "\nSent: ").append(replyMessage.getSentDateToString()).append(
        "\nSubject: ").append(replyMessage.Subject).append("\n\n").append(
        replyMessage.text.trim().replaceAll("\\n", "\n> ").replaceFirst("^", "\n> "));
      composePane.setText(sb.toString());
      // Caret goes to the top so typing starts above the quoted block.
      composePane.setCaretPosition(0);
    }catch(Exception exc){
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
  }

  /**
   * Walks the parsed parts of the source message and attaches each one as a cache file; the first
   * branch that matches a part decides how it is written, and a part that matches none is skipped.
   */
  private void addFwdMessageParts(){
    dornelix.core.mail.Message msg = null;
    try{
      msg = Context.mailBean.getMessage(fwdOrReplyMessage, fwdOrReplyCp);
      MessagePart mp = null;
      // A message without parts adds no attachment.
      if(msg.messageParts == null) return;
      int attNo = 0;
      for(Enumeration en=msg.messageParts.elements(); en.hasMoreElements(); ){
        MessagePart att = (MessagePart)en.nextElement();
        // The cache file is taken before the branch test, so every part, attached or skipped, uses
        // up one fid.
        File fout = getOutFile();
        // getOutFile has already shown its warning; parts attached so far stay on the header
        // panel.
        if(fout==null) return;

        // Type 3 parts are written out as a whole nested message with content type message/rfc822,
        // under a localized name.
        if(att.type==3){
          mp = new MessagePart(att.partNo, att.alternative, att.type, att.contentType, att.fileName);
          mp.fileName = Strings.getString("MessageFrame.rfc822message");
          OutputStream os = Context.getFileOutputStream(fout);
          try{
            msg.getRfc822Part(mp.partNo).apiMessage.writeTo(os);
          }finally{
            Context.closeOutputStream(os);
          }
          headerPanel.addAttachment(new CacheFile(fout, mp.fileName, "message/rfc822"));
        }else if(att.fileName!=null){
          // Можно просто приложить binary part
          InputStream is = msg.getBinaryPart(att.partNo);
          IOUtils.writeFile(is, fout);
          headerPanel.addAttachment(new CacheFile(fout, att.fileName, null));
        }else if(att.cid==null && !att.alternative && att.type!=2){
          if(!att.isMimeType("message/partial")){
            // Нужно переслать только текст сообщения
            String attFileName = new StringBuffer("ATT").append(String.valueOf(attNo++)).append(
              ".").append(MailUtils.getExtension(att.contentType)).toString();
            mp = new MessagePart(att.partNo, att.alternative, att.type, att.contentType, att.fileName);
            mp.fileName = attFileName;
            // The text is encoded in the send codepage, and the content type names it.
            ByteArrayInputStream bais = new ByteArrayInputStream(msg.getTextPart(mp.partNo).getBytes(Context.sendCodepage));
            IOUtils.writeFile(bais, fout);
            headerPanel.addAttachment(new CacheFile(fout, mp.fileName, mp.contentType + "; charset=" + Context.sendCodepage));
          }
        }else if(att.type==1){
          String attFileName = new StringBuffer("ATT").append(String.valueOf(attNo++)).append(
            ".").append(MailUtils.getExtension(att.contentType)).toString();
          mp = new MessagePart(att.partNo, att.alternative, att.type, att.contentType, att.fileName);
          mp.fileName = attFileName;
          ByteArrayInputStream bais = new ByteArrayInputStream(msg.getTextPart(mp.partNo).getBytes(Context.sendCodepage));
          IOUtils.writeFile(bais, fout);
          headerPanel.addAttachment(new CacheFile(fout, mp.fileName, mp.contentType + "; charset=" + Context.sendCodepage));
        }else if(att.type==2){
          String attFileName = new StringBuffer("ATT").append(String.valueOf(attNo++)).append(
            ".").append(MailUtils.getExtension(att.contentType)).toString();
          mp = new MessagePart(att.partNo, att.alternative, att.type, att.contentType, att.fileName);
          mp.fileName = attFileName;
          InputStream is = msg.getBinaryPart(mp.partNo);
          IOUtils.writeFile(is, fout);
          headerPanel.addAttachment(new CacheFile(fout, mp.fileName, null));
        }
      }
    }catch(Exception exc){
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
  }

  /**
   * Sets a "Fwd"-prefixed subject and appends the original header block without its body
   * (getReplyMessage with false), leaving the recipients empty for the writer; the action then
   * decides what is attached.
   */
  private void forward(){
    try{
      SimpleMessage msg = Context.mailBean.getReplyMessage(fwdOrReplyMessage, fwdOrReplyCp, false);
      headerPanel.subjectField.setText(
        MailUtils.getPrefixedSubject(msg.Subject, "Fwd"));
      StringBuffer sb = new StringBuffer(composePane.getText());
      sb.append("\n\n\n----- Original Message -----\nFrom: ");
      sb.append(msg.From).append("\nTo: ").append(msg.To).append(
        "\nSent: ").append(msg.getSentDateToString()).append(
        "\nSubject: ").append(msg.Subject).append("\n\n");
      composePane.setText(sb.toString());

      // After the parts or the whole message are attached, the frame falls back to ACTION_NEW with
      // no source message, so sending treats it as a new message with attachments.
      if(action==ACTION_FORWARD_PARTLY){
        addFwdMessageParts();
        this.action = ACTION_NEW;
        fwdOrReplyMessage = null;
      }else if(action==ACTION_FORWARD_AS_ATT){
        // The whole source message is written into one cache file and attached as message/rfc822.
        File fout = getOutFile();
        // When no cache file is free, action and source message stay as set.
        if(fout==null) return;
        OutputStream os = Context.getFileOutputStream(fout);
        try{
          fwdOrReplyMessage.writeTo(os);
        }finally{
          Context.closeOutputStream(os);
        }
        headerPanel.addAttachment(new CacheFile(fout, Strings.getString(
          "MessageFrame.rfc822message"), "message/rfc822"));
        this.action = ACTION_NEW;
        fwdOrReplyMessage = null;
      }else if(action==ACTION_FORWARD_INPLACE){
      }
    }catch(Exception exc){
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
  }

  public void setFwdOrReplyMessage(Message message){
    this.fwdOrReplyMessage = message;
  }

  /**
	 * This is the default constructor
	 */
	public ComposeFrame() {
		super();
		initialize();
    // The saved position is applied after initialize has sized the frame.
    setLocation(Context.getWindowPosition(WIN_ID));
	}

	/**
	 * This method initializes this
	 *
	 * @return void
	 */
	private void initialize() {
		// Closing is set to do nothing, so the close button only runs the two listeners: one saves
		// the position, the other goes through callExit, which disposes only after confirmation.
		this.setSize(535, 373);
    addWindowListener(new dornelix.gui.WindowClosingListener(this));
    // The menu bar is built before the content pane, and getJJMenuBar already creates composePane
    // through getComposePane, which the content pane then reuses.
    this.setJMenuBar(getJJMenuBar());
    addWindowListener(new dornelix.gui.ExitOnCloseListener(this));
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setContentPane(getJContentPane());
		this.setTitle(Strings.getString("ComposeFrame.title"));
	}

  /**
   * Saves the current location under WIN_ID; the event is not read, so callers pass null.
   */
  void this_windowClosing(WindowEvent e) {
    Context.setWindowPosition(this.WIN_ID, this.getLocation());
  }

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if(jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			// The pane's component sits in the center slot; jmiAsHtml_actionPerformed swaps it
			// when the content type changes.
			jContentPane.add(getComposePane().getComponent(), BorderLayout.CENTER);
			jContentPane.add(getHeaderPanel(), BorderLayout.NORTH);
			jContentPane.add(getRightPanel(), BorderLayout.EAST);
			jContentPane.add(getLeftPanel(), BorderLayout.WEST);
      jContentPane.add(getBottomPanel(), BorderLayout.SOUTH);
    }
		return jContentPane;
	}

	/**
	 * This method initializes composePane
	 *
	 * @return dornelix.gui.ComposePane
	 */
	private ComposePane getComposePane() {
		if(composePane == null) {
			composePane = new ComposePane();
		}
		return composePane;
	}

	/**
	 * This method initializes headerPanel
	 *
	 * @return dornelix.gui.ComposeHeader
	 */
	private ComposeHeader getHeaderPanel() {
		if(headerPanel == null) {
			headerPanel = new ComposeHeader();
      // Gives the header a reference to this frame as its Composer.
      headerPanel.assignComposer(this);
      headerPanel.setPreferredSize(new java.awt.Dimension(520,109));
		}
		return headerPanel;
	}

  /**
   * Asks for confirmation; on cancel the window stays open. Otherwise the session's cache files
   * are deleted, the position saved and the frame disposed; a cache error is reported but closing
   * goes on.
   */
  void callExit(){
    int res = AlertDialog.showConfirmDialog(Strings.getString(
                "confirmClose"), AlertDialog.OK_CANCEL_OPTION);
    if(res!=AlertDialog.OK_OPTION) return;
    // Delete session files
    try{
      Context.clearCache(new StringBuffer("msgs").append(this.sid).append("_").toString());
    }catch(Exception exc){
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
    this_windowClosing(null);
    dispose();
  }

  /**
   * Trims the To, Cc and Bcc fields and writes the trimmed text back, needs at least one of them
   * filled, asks before sending with an empty subject, then queues the message.
   */
  void sendMessage() {
    String addrTo = Context.trimField(headerPanel.toField);
    headerPanel.toField.setText(addrTo);
    String addrCc = Context.trimField(headerPanel.ccField);
    headerPanel.ccField.setText(addrCc);
    String addrBcc = Context.trimField(headerPanel.bccField);
    headerPanel.bccField.setText(addrBcc);
    // All three address fields empty stops the send and focuses To.
    if(addrTo.equals("") && addrCc.equals("") && addrBcc.equals("")){
      AlertDialog.showWarningDialog(Strings.getString("ComposeFrame.enterAddress"));
      headerPanel.toField.requestFocus();
      return;
    }
    String subject = headerPanel.subjectField.getText().trim();
    headerPanel.subjectField.setText(subject);
    if(subject.equals("")){
      int res = AlertDialog.showConfirmDialog(Strings.getString(
                  "ComposeFrame.enterSubject"), AlertDialog.OK_CANCEL_OPTION);
      if(res!=AlertDialog.OK_OPTION){
        headerPanel.subjectField.requestFocus();
        return;
      }
    }
    NewMessage newMsg =
      NewMessage.create(null, headerPanel.toField.getText(), headerPanel.ccField.getText(),
              headerPanel.bccField.getText(), headerPanel.subjectField.getText(), null);
    newMsg.asUnicode = asUnicode;
    newMsg.requestNotify = requestNotify;
    // Importance is set only when the flag is on; otherwise the NewMessage keeps its own default.
    if(important) newMsg.importance = "High";
    // The sending account is the one selected in the From combo box.
    Account acnt = (Account)headerPanel.jcbAddrFrom.getSelectedItem();
    try{
      // The cache files are handed over here, so the cache is cleared only after
      // createNewMsgInOutbox returns. The window closes once the message is queued, so a failing
      // sendFromOutbox leaves it in the outbox and no window to queue it again.
      MailContext.createNewMsgInOutbox(newMsg, acnt, composePane.getText(), composePane.getContentType(),
        this.headerPanel.cacheFiles, this.action, this.fwdOrReplyMessage,
        this.fwdOrReplyCp, this.replyMessage);
      // Delete session files
      Context.clearCache(new StringBuffer("msgs").append(this.sid).append("_").toString());
      this_windowClosing(null);
      dispose();
      MailContext.sendFromOutbox();
    }catch(Exception exc){
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
  }

	/**
	 * This method initializes rightPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getRightPanel() {
		if(rightPanel == null) {
			rightPanel = new JPanel();
		}
		return rightPanel;
	}

	/**
	 * This method initializes leftPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getLeftPanel() {
		if(leftPanel == null) {
			leftPanel = new JPanel();
		}
		return leftPanel;
	}

  /**
   * This method initializes jJMenuBar
   *
   * @return javax.swing.JMenuBar
   */
  private JMenuBar getJJMenuBar() {
    // The compose pane may give no editor menu; when it gives one, it is added last and swapped
    // again by the HTML toggle.
    if(jJMenuBar == null) {
      jJMenuBar = new JMenuBar();
      jJMenuBar.add(getJMenuFile());
      jJMenuBar.add(getJMenuParams());
      jMenuEditor = getComposePane().getMenu();
      if(jMenuEditor!=null) jJMenuBar.add(jMenuEditor);
    }
    return jJMenuBar;
  }

  /**
   * This method initializes jMenuFile
   *
   * @return javax.swing.JMenu
   */
  private JMenu getJMenuFile() {
    if(jMenuFile == null) {
      jMenuFile = new JMenu();
      jMenuFile.setText(Strings.getString("menuFile"));
      jMenuFile.add(getJmiSend());
      jMenuFile.add(getJmiAddAtt());
      jMenuFile.add(getJmiClose());
    }
    return jMenuFile;
  }

  /**
   * This method initializes jmiClose
   *
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJmiClose() {
    if(jmiClose == null) {
      jmiClose = new JMenuItem();
      jmiClose.setText(Strings.getString("menuClose"));
      jmiClose.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          jmiClose_actionPerformed(e);
        }
      });
    }
    return jmiClose;
  }

  void jmiClose_actionPerformed(ActionEvent e) {
    callExit();
  }

  /**
   * This method initializes jMenuParams
   *
   * @return javax.swing.JMenu
   */
  private JMenu getJMenuParams() {
    if(jMenuParams == null) {
      jMenuParams = new JMenu();
      jMenuParams.setText(Strings.getString("ComposeFrame.menuParams"));
      jMenuParams.add(getJmiRequestNotify());
      jMenuParams.add(getJmiAsUnicode());
      jMenuParams.add(getJmiImportant());
      jMenuParams.add(getJmiAsHtml());
    }
    return jMenuParams;
  }

  /**
   * This method initializes jmiAsUnicode
   *
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJmiAsUnicode() {
    if(jmiAsUnicode == null) {
      jmiAsUnicode = new JMenuItem();
      jmiAsUnicode.setText(Strings.getString("ComposeFrame.miAsUnicode"));
      jmiAsUnicode.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          jmiAsUnicode_actionPerformed(e);
        }
      });
    }
    return jmiAsUnicode;
  }

  /**
   * Flips the Unicode flag read by sendMessage and shows a check icon while it is on.
   */
  void jmiAsUnicode_actionPerformed(ActionEvent e) {
    asUnicode = !asUnicode;
    if(asUnicode)
      jmiAsUnicode.setIcon(
          new ImageIcon(getClass().getResource("/dornelix/gui/check.png")));
    else
      jmiAsUnicode.setIcon(null);
  }

  /**
   * This method initializes jmiRequestNotify
   *
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJmiRequestNotify() {
    if(jmiRequestNotify == null) {
      jmiRequestNotify = new JMenuItem();
      jmiRequestNotify.setText(Strings.getString("ComposeFrame.miRequestNotify"));
      jmiRequestNotify.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          jmiRequestNotify_actionPerformed(e);
        }
      });
    }
    return jmiRequestNotify;
  }

  /**
   * Flips the notification flag read by sendMessage, with the check icon taken from
   * Context.getImageIcon.
   */
  void jmiRequestNotify_actionPerformed(ActionEvent e) {
    requestNotify = !requestNotify;
    if(requestNotify)
      jmiRequestNotify.setIcon(Context.getImageIcon("check.png"));
    else
      jmiRequestNotify.setIcon(null);
  }

  /**
   * This method initializes jmiAsHtml
   *
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJmiAsHtml() {
    if(jmiAsHtml == null) {
      jmiAsHtml = new JMenuItem();
      jmiAsHtml.setText(Strings.getString("ComposeFrame.miAsHtml"));
      jmiAsHtml.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          jmiAsHtml_actionPerformed(e);
        }
      });
    }
    return jmiAsHtml;
  }

  /**
   * Switches the editor to HTML once; after that, every click returns at the first line.
   */
  void jmiAsHtml_actionPerformed(ActionEvent e) {
    if(asHtml) return;
    asHtml = !asHtml;
    if(asHtml){
      // Converted before the content type changes: the text is escaped, and "a\nb" becomes
      // "a\n<br>b".
      String text = MessageView.escapeText(composePane.getText()).replaceAll("\\n", "\n<br>");
      // The current component is removed before setContentType and the one the pane returns
      // afterwards is added, so the center slot holds the component for the new type.
      jContentPane.remove(composePane.getComponent());
      composePane.setContentType("text/html");
      jContentPane.add(composePane.getComponent(), BorderLayout.CENTER);
      composePane.setText(text);
      // The editor menu is replaced by the one the pane gives for the new content type.
      if(jMenuEditor!=null) jJMenuBar.remove(jMenuEditor);
      jMenuEditor = composePane.getMenu();
      if(jMenuEditor!=null) jJMenuBar.add(jMenuEditor);
      this.setVisible(true);
      jmiAsHtml.setIcon(
          new ImageIcon(getClass().getResource("/dornelix/gui/check.png")));
    }else{
      jmiAsHtml.setIcon(null);
    }
  }

  /**
   * This method initializes jmiSend
   *
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJmiSend() {
    if(jmiSend == null) {
      jmiSend = new JMenuItem();
      jmiSend.setText(Strings.getString("ComposeFrame.sendButton"));
      jmiSend.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          sendMessage();
        }
      });
    }
    return jmiSend;
  }

  /**
   * Parses the list non-strictly and takes the first address: its personal name, or else the part
   * before '@', so "Name <user@host>" gives "Name" and "user@host" gives "user"; empty input, a
   * parse error or an empty list give null.
   */
  private String parseFirstReceipient(String addr){
    if(addr==null || addr.equals("")) return null;
    InternetAddress[] ia = null;
    try{
      ia = InternetAddress.parse(addr, false);
    }catch(Exception e){
      return null;
    }
    if(ia.length==0) return null;
    String to = ia[0].getPersonal();
    if(to==null){
      to = ia[0].getAddress();
      if(to!=null){
        int idx = to.indexOf('@');
        if(idx!=-1) to = to.substring(0, idx);
      }
    }
    return to;
  }

  /**
   * To is tried first and Cc only when To yields nothing; Bcc is not consulted.
   */
  private String getFirstReceipient(){
    // Get address field
    String addr = parseFirstReceipient(headerPanel.toField.getText().trim());
    if(addr==null) addr = parseFirstReceipient(headerPanel.ccField.getText().trim());
    return addr;
  }

  /**
   * Every "%1" in the header signature is replaced by the first recipient; quoteReplacement keeps
   * '$' or '\' in that name literal. Null when there is no signature or no recipient.
   */
  private String getSigHeader(String acntId) throws Exception{
    String result = null;
    Signature sigHeader = Context.storage.getSignatureToUse(acntId, Signature.SIG_HEADER);
    if(sigHeader==null || sigHeader.sigLocal==null) return null;
    String addr = getFirstReceipient();
    if(addr==null) return null;
    result = sigHeader.sigLocal.replaceAll("%1", Matcher.quoteReplacement(addr));
    return result;
  }

  private String getSigFooter(String acntId) throws Exception{
    String result = null;
    Signature sigFooter = Context.storage.getSignatureToUse(acntId, Signature.SIG_FOOTER);
    if(sigFooter==null || sigFooter.sigLocal==null) return null;
    result = sigFooter.sigLocal;
    return result;
  }

  /**
   * Runs when the From account changes: on No the previous selection is restored; on Yes the body
   * is rebuilt as header signature, then the selected text or nothing, then footer signature,
   * dropping unselected text.
   */
  public void changeFromAddr(){
    String selText = composePane.getSelectedText();
    int res;
    if(selText==null){
      res = AlertDialog.showConfirmDialog(
        Strings.getString("ComposeFrame.selectText"), AlertDialog.YES_NO_OPTION);
      if(res==AlertDialog.NO_OPTION){
        headerPanel.jcbAddrFrom.setSelectedIndex(headerPanel.addrFromIdx);
        return;
      }
    }else{
      res = AlertDialog.showConfirmDialog(Strings.getString(
        "ComposeFrame.selectedText"), AlertDialog.YES_NO_OPTION);
      if(res==AlertDialog.NO_OPTION){
        headerPanel.jcbAddrFrom.setSelectedIndex(headerPanel.addrFromIdx);
        return;
      }
    }
    // Recording the accepted index makes it the one a later No restores.
    headerPanel.addrFromIdx = headerPanel.jcbAddrFrom.getSelectedIndex();
    StringBuffer sb = new StringBuffer();
    try{
      // Add signature (if need)
      String acntId = headerPanel.getAcntId();
      String sigHeader = getSigHeader(acntId);
      if(sigHeader!=null){
        sb.append(sigHeader).append("\r\n\r\n");
        sigHeaderSet = true;
      }
      // The caret will sit where the kept text starts: a 4-character header signature plus
      // "\r\n\r\n" gives position 8.
      int textPos = sb.length();
      if(selText!=null) sb.append(selText);
      String sigFooter = getSigFooter(acntId);
      if(sigFooter!=null) sb.append("\r\n\r\n").append(sigFooter);
      // In HTML mode the text is escaped and every newline gets a following <br>, as in
      // jmiAsHtml_actionPerformed.
      if(composePane.getContentType().equalsIgnoreCase("text/html"))
        composePane.setText(MessageView.escapeText(sb.toString()).replaceAll("\\n", "\n<br>"));
      else
        composePane.setText(sb.toString());
      composePane.setCaretPosition(textPos);
    }catch(Exception exc){
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
  }

  /**
   * This method initializes jmiImportant
   *
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJmiImportant() {
    if(jmiImportant == null) {
      jmiImportant = new JMenuItem();
      jmiImportant.setText(Strings.getString("ComposeFrame.important"));
      jmiImportant.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          important = !important;
          if(important)
            jmiImportant.setIcon(
                new ImageIcon(getClass().getResource("/dornelix/gui/check.png")));
          else
            jmiImportant.setIcon(null);
        }
      });
    }
    return jmiImportant;
  }

  /**
   * Gives the next unused cache file: each call raises fid by one, and while msgs<sid>_<fid>
   * exists sid is raised and the same fid retried. First call: sid -1 becomes 0, fid 0, name
   * "msgs0_0"; if it exists, "msgs1_0" is tried. Context.cache_dir is joined to the name with no
   * separator added.
   */
  private synchronized File getOutFile(){
    File fout;
    fid++;
    if(sid==-1) sid++;
    // Ищем неиспользуемый файл
    for(fout = new File(new StringBuffer(String.valueOf(Context.cache_dir)).append("msgs").append(sid).
      append("_").append(fid).toString()); fout.exists();
      fout = new File(new StringBuffer(String.valueOf(Context.cache_dir)).append("msgs").append(sid).
        append("_").append(fid).toString())){
      sid++;
      // Если более 100 попыток, отказываемся от создания файла и предлагаем очистить кэш
      if(sid>100) {
        AlertDialog.showWarningDialog(new StringBuffer(String.valueOf(Strings.
          getString("ComposeFrame.cleanCacheMessage"))).append(Context.cache_dir).
          append(")").toString());
        return null;
      }
    }
    return fout;
  }

  /**
   * Copies each chosen file into its own cache file and attaches it under its original name; a
   * cancelled dialog does nothing, and a null cache file stops the loop with earlier files still
   * attached.
   */
  void jmiAddAtt_actionPerformed(ActionEvent e) {
    File[] files = Context.multipleFileOpenDialog(this);
    if(files==null) return;
    try{
      for(int i=0; i<files.length; i++){
        File fout = getOutFile();
        if(fout==null) return;
        IOUtils.copyFile(files[i], fout);
        headerPanel.addAttachment(new CacheFile(fout, files[i].getName(), null));
        // The subject is filled only while it is blank, with "$1" in the template replaced by the
        // file name.
        if(headerPanel.subjectField.getText().trim().equals(""))
          headerPanel.subjectField.setText(Strings.getString("ComposeFrame.fileAttachedSubj").
            replaceFirst("\\$1", Matcher.quoteReplacement(files[i].getName())).toString());
        StringBuffer sb = new StringBuffer(Strings.getString("ComposeFrame.fileAttachedBody").
          replaceFirst("\\$1", Matcher.quoteReplacement(files[i].getName())));
        // Each file's line is put in front of the body, so with several files the last chosen
        // one's line ends up on top.
        composePane.setText(sb.append("\r\n").append(composePane.getText()).toString());
      }
    }catch(Exception exc){
      AlertDialog.showErrorDialog(exc);
    }
  }

  /**
   * This method initializes jmiAddAtt
   *
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJmiAddAtt() {
    if(jmiAddAtt == null) {
      jmiAddAtt = new JMenuItem();
      jmiAddAtt.setText(Strings.getString("ComposeFrame.fileButton"));
      jmiAddAtt.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          jmiAddAtt_actionPerformed(e);
        }
      });
    }
    return jmiAddAtt;
  }

	/**
	 * This method initializes bottomPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getBottomPanel() {
		if(bottomPanel == null) {
			bottomPanel = new JPanel();
    }
		return bottomPanel;
  }

}
