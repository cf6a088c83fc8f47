/*
 * MessageFrame is a window that shows one mail message through a MessageView placed in the center,
 * with a one-line status label below it and a toolbar of previous, next and show-pictures buttons
 * above it. Construction picks an AWT or Swing menu bar from Context, binds it, builds the content
 * pane lazily, and then hands the menu bar to the view. Menu, toolbar and URL handlers delegate to
 * messageView, ask Context.mainFrame for navigation and deletion, or open a ComposeFrame to reply
 * or forward. The frame location is saved under WIN_ID on close and restored when a frame is
 * constructed.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

import dornelix.core.common.IOUtils;
import dornelix.core.mail.MailUtils;
import dornelix.core.mail.Message;

public class MessageFrame extends JFrame implements RequestHandler {

  /**
   * Key under which Context stores the frame location; it is a constant, so every MessageFrame
   * reads and writes the same saved position.
   */
  private final String WIN_ID = "message";

  private JToolBar jtbNav = null;

  private JButton jbPrev = null;

  private JButton jbNext = null;

  private JButton jbShowPics = null;

  static final long serialVersionUID = 2211L;
  private JPanel jContentPane = null;
  private JPanel jPanel1 = null;
  private JPanel jPanel3 = null;
  private JPanel jPanel4 = null;

  protected MessageView messageView = null;

  private JLabel jlXMailer = null;
  int curAttPort = 0;
  int curAttXPos = 5;
  int curAttYPos = 5;
  private JPanel jPanel6 = null;

  /**
   * Set to true if this frame will be used for viewing
   * of standalone messages
   */
  private boolean defaultCtntPane = false;

  /**
   * Menu bar behind the MfMenuBar interface, set once in initialize(); setTextData, hideNavCtrls
   * and the display methods all call it, so none of them may run before construction finishes.
   */
  private IMfMenuBar mfmb = null;

  /**
   * This is the default constructor
   */
  public MessageFrame() {
    super();
    initialize();
    // Restores the location that this_windowClosing last saved under WIN_ID; this runs after
    // initialize() so the frame already has its size.
    setLocation(Context.getWindowPosition(WIN_ID));
  }

  /**
   * The flag goes to MessageView; jmiSource uses true to open a second frame that shows a
   * message's raw source.
   */
  public MessageFrame(boolean defaultContentPane)
  {
    super();
    // This has to be set before initialize(), because getMessageView() passes it to the
    // MessageView constructor.
    defaultCtntPane = defaultContentPane;
    initialize();
    setLocation(Context.getWindowPosition(WIN_ID));
  }

  /**
   * This method initializes this
   */
  private void initialize() {

    this.setSize(735, 431);

    // Saves the position when the user closes the window; DISPOSE_ON_CLOSE then releases the
    // frame, so the saved location is what the next frame opens at.
    addWindowListener( new WindowAdapter()
    {
      public void windowClosing( WindowEvent e )
      {
        this_windowClosing(e);
      }
    });

    // Context decides whether the content needs AWT, and the menu bar kind follows that choice.
    if(Context.contentPaneNeedAwt())
    {
      mfmb = new MfAwtMenuBar(this);
    }
    else
    {
      mfmb = new MfSwingMenuBar(this);
    }

    mfmb.bindToMessageFrame();
    setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);

    this.setContentPane(getJContentPane());
    this.setTitle(Strings.getString("MessageFrame.title"));

    // This must follow setContentPane(getJContentPane()), which is where messageView is created.
    messageView.setMenuBar( mfmb );
  }

  /**
   * Stores the current location under WIN_ID; disposeFrame and jmiDelete call it with null, so it
   * must not read the event.
   */
  void this_windowClosing(WindowEvent e)
  {
    Context.setWindowPosition(WIN_ID, this.getLocation());
  }

  /**
   * This method initializes jContentPane
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJContentPane() {
    // Built only on the first call; later calls return the same panel.
    if (jContentPane == null) {
      jContentPane = new JPanel();
      jContentPane.setLayout(new BorderLayout());

      // getJPanel1() must run before getMessageView(), because it creates jlXMailer, which
      // becomes the view's status bar; reversing them would pass null.
      jContentPane.add(getJPanel1(), java.awt.BorderLayout.SOUTH);
      // The east and west panels stay empty; an empty JPanel with its default FlowLayout (5 px
      // gaps) prefers 10x10 pixels, so these act as side margins.
      jContentPane.add(getJPanel3(), java.awt.BorderLayout.EAST);
      jContentPane.add(getJPanel4(), java.awt.BorderLayout.WEST);

      jContentPane.add(getMessageView(), java.awt.BorderLayout.CENTER);
      jContentPane.add(getJPanel6(), java.awt.BorderLayout.NORTH);

    }
    return jContentPane;
  }

  /**
   * This method initializes messageView
   * 
   * @return javax.swing.JSplitPane
   */
  private JSplitPane getMessageView() {
    // Created only once; defaultCtntPane is already set by the constructor, and jlXMailer exists
    // because getJPanel1 ran first in getJContentPane.
    if (messageView == null) {
      messageView = new MessageView(defaultCtntPane);

      messageView.setTitleFrame(this);
      messageView.setStatusBar(jlXMailer);
    }
    return messageView;
  }

  /**
   * This method initializes jPanel1
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJPanel1() {
    if (jPanel1 == null) {
      // A one-row grid makes the single status label fill the panel; in the SOUTH slot
      // BorderLayout keeps the preferred 18 px height and stretches the width.
      GridLayout gridLayout = new GridLayout();
      gridLayout.setRows(1);
      jlXMailer = new JLabel();
      jlXMailer.setText("");
      jPanel1 = new JPanel();
      jPanel1.setLayout(gridLayout);
      jPanel1.setPreferredSize(new java.awt.Dimension(10, 18));
      jPanel1.add(jlXMailer, null);
    }
    return jPanel1;
  }

  /**
   * This method initializes jPanel3
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJPanel3() {
    if (jPanel3 == null) {
      jPanel3 = new JPanel();
    }
    return jPanel3;
  }

  /**
   * This method initializes jPanel4
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJPanel4() {
    if (jPanel4 == null) {
      jPanel4 = new JPanel();
    }
    return jPanel4;
  }

  public void setTextData(String s) {
    messageView.setTextData(s);
    // The handler of jmiTextHtml toggles between text and HTML, which plain text data cannot do.
    mfmb.jmiTextHtml_setEnabled(false);
  }

  public void setFileName(String s) {
    messageView.setFileName(s);
  }

  public void setContentType(String s) {
    messageView.setContentType(s);
  }

  /**
   * Set the data to be displayed. This requires jEditorPane. HTML data cannot be
   * displayed with JTextArea Note:If this method is called from a non-GUI thread,
   * use SwingUtilities.invokeLater()
   */
  public void setHtmlData(String s) {
    // Uses the global Context.hidePictures setting as the default for whether images in the HTML
    // are suppressed.
    setHtmlData(s, Context.hidePictures);
  }

  /**
   * Set the data to be displayed. This requires jEditorPane. HTML data cannot be
   * displayed with JTextArea Note:If this method is called from a non-GUI thread,
   * use SwingUtilities.invokeLater()
   */

  private void setHtmlData(String s, boolean hidePictures) {
    messageView.setHtmlData(s, hidePictures);
    
    // Refreshes the show-pictures control so it matches the view once the new HTML is in place.
    mfmb.checkShowPics();
  }

  /**
   * Switches the view between text and HTML; the picture control is rechecked because pictures
   * only matter in one of the two modes.
   */
  void jmiTextHtml_actionPerformed(ActionEvent e) {
    messageView.toggleTextHtml();
    mfmb.checkShowPics();
  }

  void jmiReply_actionPerformed(ActionEvent e) {
    // The compose frame gets the underlying API message and the view's codepage before
    // performAction, so the reply is built from them; the three forward handlers below follow the
    // same order with a different action constant.
    ComposeFrame cf = new ComposeFrame();
    cf.setFwdOrReplyMessage(messageView.getOlivaMessage().apiMessage);
    cf.setFwdOrReplyCp(messageView.getCodepage());
    cf.setVisible(true);
    cf.performAction(ComposeFrame.ACTION_REPLY);
  }

  void jButton4_actionPerformed(ActionEvent e) {

  }

  void jComboBox1_actionPerformed(ActionEvent e) {

  }

  public void showMessageRow(MessageRow mr) {
    this.messageView.showMessageRow(mr);
    mfmb.checkShowPics();
  }

  /**
   * Returns the Message wrapper the view built from the API message, so the caller can keep using
   * it.
   */
  public Message showMessage(javax.mail.Message message) {
    Message msg = messageView.showAPIMessage(message);
    mfmb.checkShowPics();
    return msg;
  }

  public void showOlivaMessage(Message msg) {
    messageView.showMessage(msg);
    mfmb.checkShowPics();
  }

  /**
   * Disables the navigation menu and both toolbar arrows; jbPrev and jbNext exist because the
   * toolbar is built during initialize().
   */
  public void hideNavCtrls() {
    mfmb.jMenuNavigation_setEnabled(false);
    jbPrev.setEnabled(false);
    jbNext.setEnabled(false);
  }

  public void hideButtons() {
    mfmb.hideButtons();
  }

  void jmiSource_actionPerformed(ActionEvent e) {
    // Opens a separate frame for the raw source, with buttons and navigation hidden since it shows
    // only text.
    MessageFrame mf = new MessageFrame(true);

    mf.setVisible(true);
    mf.hideButtons();
    mf.hideNavCtrls();

    try {
      mf.setFileName(messageView
          .getMessageFileName(messageView.getOlivaMessage()));
      // The raw message bytes are decoded with the view's codepage, or Context.defaultCodepage
      // when the view has none; on failure the error dialog appears and the new frame stays open.
      mf.setTextData(new String(MailUtils.getMessageBytes(messageView
          .getOlivaMessage().apiMessage), messageView.getCodepage() == null ? Context.defaultCodepage : messageView.getCodepage()));
    } catch (Exception exc) {
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
  }

  void jmiInBrowser_actionPerformed(ActionEvent e) {
    Ocm ocm = new Ocm();

    try {
      String osFileName = messageView.getOSFileName();
      // The text content is written to the cache directory only if the file is missing, so an
      // existing cached file is reused unchanged; getBytes() uses the platform default charset.
      File file = new File(Context.cache_dir + osFileName);

      if (!file.exists()) {
        ByteArrayInputStream bais = new ByteArrayInputStream(messageView
            .getTextContent().getBytes());
        IOUtils.writeFile(bais, file);
      }

      // The program is chosen from the file extension; a null result means no viewer is
      // registered, and the user is told instead.
      String program = Context.getProgram(Context.getExtension(osFileName));

      if (program == null) {
        // No browser available
        AlertDialog.showInfoDialog(Strings.getString("MessageFrame.noBrowser"));
        return;
      }

      // replaceAll treats backslashes in the replacement as escapes, so the inner call doubles
      // each one first; for example a link like C:\cache\m.htm becomes C:\\cache\\m.htm, and the
      // outer call then writes C:\cache\m.htm in place of %1.
      ocm.run(program.replaceAll("%1", (Context.cache_link + osFileName)
          .replaceAll("\\\\", "\\\\\\\\")), System.out, false);
    }

    catch (Exception exc) {
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
  }

  void jmiFwdPartly_actionPerformed(ActionEvent e) {
    ComposeFrame cf = new ComposeFrame();
    cf.setFwdOrReplyMessage(messageView.getOlivaMessage().apiMessage);
    cf.setFwdOrReplyCp(messageView.getCodepage());
    cf.setVisible(true);
    cf.performAction(ComposeFrame.ACTION_FORWARD_PARTLY);
  }

  void jmiFwdAtt_actionPerformed(ActionEvent e) {
    ComposeFrame cf = new ComposeFrame();
    cf.setFwdOrReplyMessage(messageView.getOlivaMessage().apiMessage);
    cf.setFwdOrReplyCp(messageView.getCodepage());
    cf.setVisible(true);
    cf.performAction(ComposeFrame.ACTION_FORWARD_AS_ATT);
  }

  void jmiFwdInPlace_actionPerformed(ActionEvent e) {
    ComposeFrame cf = new ComposeFrame();
    cf.setFwdOrReplyMessage(messageView.getOlivaMessage().apiMessage);
    cf.setFwdOrReplyCp(messageView.getCodepage());
    cf.setVisible(true);
    cf.performAction(ComposeFrame.ACTION_FORWARD_INPLACE);
  }

  /**
   * Shows the pictures the view was hiding, then rechecks the control, which can now change state.
   */
  void miShowPics_actionPerformed(ActionEvent ae) {
    messageView.showPics();
    mfmb.checkShowPics();
  }

  void jmiSaveAs_actionPerformed(ActionEvent e) {
    messageView.saveMessageAs();
  }

  void jmiNext_actionPerformed(ActionEvent e) {
    // The main frame picks the row relative to this frame; null means there is none, and the frame
    // is left as it was.
    MessageRow mr = Context.mainFrame.nextMessage(this);

    if (mr == null) {
      return;
    }

    messageView.showMessageRow(mr);
    this.setVisible(true);
  }

  void jmiPrev_actionPerformed(ActionEvent e) {
    MessageRow mr = Context.mainFrame.previousMessage(this);

    if (mr == null) {
      return;
    }

    messageView.showMessageRow(mr);
    this.setVisible(true);
  }

  /**
   * dispose() alone does not fire windowClosing, so the position is saved explicitly first.
   */
  void disposeFrame() {
    this_windowClosing(null);
    this.dispose();
  }

  void jmiDelete_actionPerformed(ActionEvent e) {
    try {
      // With no message id there is nothing to delete.
      if (messageView.getMessageId() == null) {
        return;
      }

      // deleteMessage returns the row that follows the deleted one; null means none is left, so
      // the frame saves its position and closes.
      MessageRow mr = Context.mainFrame.deleteMessage(messageView
          .getMessageId(), false);

      if (mr == null) {
        this_windowClosing(null);
        this.dispose();
        return;
      }

      // The next row is selected; it opens as navigation opens it (a header-only row is announced).
      Context.mainFrame.callOpenMessage(this);
      this.setVisible(true);
    } catch (Exception exc) {
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
  }

  void jmiFirst_actionPerformed(ActionEvent e) {
    MessageRow mr = Context.mainFrame.firstMessage(this);

    if (mr == null) {
      return;
    }

    messageView.showMessageRow(mr);
    this.setVisible(true);
  }

  void jmiLast_actionPerformed(ActionEvent e) {
    MessageRow mr = Context.mainFrame.lastMessage(this);

    if (mr == null) {
      return;
    }

    messageView.showMessageRow(mr);
    this.setVisible(true);
  }

  void jmiCurrent_actionPerformed(ActionEvent e) {
    MessageRow mr = Context.mainFrame.currentMessage(this);

    if (mr == null) {
      return;
    }

    messageView.showMessageRow(mr);
    this.setVisible(true);
  }

  void jmiRNSend_actionPerformed(ActionEvent e) {
    try {
      messageView.sendNotifyResponse(false);
    } catch (Exception exc) {
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
  }

  void jmiRNSendInter_actionPerformed(ActionEvent e) {
    try {
      messageView.sendNotifyResponse(true);
    } catch (Exception exc) {
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
  }

  void jmiSaveAllAtt_actionPerformed(ActionEvent e) {
    messageView.saveAllAtt();
  }

  /**
   * The URL port selects the action: 1 saves the message, 2 sends a notification response
   */
  public void handleRequest(URL url) {
    if (url.getHost().equalsIgnoreCase("messageframe.gui.dornelix")) {
      // The port picks the action; a URL with no port gives -1 and falls through to default, as do
      // ports other than 1 and 2 and hosts other than the one checked.
      switch (url.getPort()) {
        case 1:
          jmiSaveAs_actionPerformed(null);
          break;
        case 2:
          jmiRNSendInter_actionPerformed(null);
          break;
        default:
          break;
      }
    }
  }

  void jepAtt_mouseClicked(MouseEvent me) {
  }

  /**
   * This method initializes jPanel6
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJPanel6() {
    if (jPanel6 == null) {
      jPanel6 = new JPanel();
      jPanel6.setLayout(new BorderLayout());
      // The top strip is 40 px tall and holds only the navigation toolbar.
      jPanel6.setPreferredSize(new java.awt.Dimension(400, 40));
      jPanel6.add(getJtbNav(), java.awt.BorderLayout.NORTH);
    }
    return jPanel6;
  }

  /**
   * This method initializes jtbNav
   * 
   * @return javax.swing.JToolBar
   */
  private JToolBar getJtbNav() {
    if (jtbNav == null) {
      jtbNav = new JToolBar();
      jtbNav.setPreferredSize(new java.awt.Dimension(300, 40));
      // Floatable, so the user can drag the toolbar out of the frame.
      jtbNav.setFloatable(true);
      jtbNav.add(getJbPrev());
      jtbNav.add(getJbNext());
      jtbNav.add(getJbShowPics());
    }
    return jtbNav;
  }

  /**
   * This method initializes jbPrev
   * 
   * @return javax.swing.JButton
   */
  private JButton getJbPrev() {
    if (jbPrev == null) {
      jbPrev = new JButton();
      jbPrev.setText("");
      jbPrev.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          jmiPrev_actionPerformed(e);
        }
      });
      jbPrev.setIcon(Context.getImageIcon("prev.png"));
    }
    return jbPrev;
  }

  /**
   * This method initializes jbNext
   * 
   * @return javax.swing.JButton
   */
  private JButton getJbNext() {
    if (jbNext == null) {
      jbNext = new JButton();
      jbNext.setText("");
      jbNext.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
      jbNext.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          jmiNext_actionPerformed(e);
        }
      });
      jbNext.setIcon(Context.getImageIcon("next.png"));
    }
    return jbNext;
  }

  /**
   * This method initializes jbShowPics
   * 
   * @return javax.swing.JButton
   */
  private JButton getJbShowPics() {
    if (jbShowPics == null) {
      jbShowPics = new JButton();
      jbShowPics.setIcon(Context.getImageIcon("shpics.jpg"));
      jbShowPics.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          miShowPics_actionPerformed(e);
        }
      });
      // Starts disabled and stays so until jbShowPics_setEnabled turns it on.
      jbShowPics.setEnabled(false);
    }
    return jbShowPics;
  }

  void jbShowPics_setEnabled(boolean c) {
    // jbShowPics is not null here once initialize() has built the toolbar, which happens during
    // construction.
    jbShowPics.setEnabled(c);
  }

}
