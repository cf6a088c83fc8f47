/*
 * Builds the header of a mail compose window: a sender combo box, To, Cc and Bcc fields with
 * buttons that open an address picker, a subject field, and an HTML list of attachments. The
 * constructor runs initialize, which creates every component through the lazy getters, so jepAtt
 * and the text fields exist before any public method is called. Addresses chosen in the picker
 * come back through addAddress. Attachments enter through addAttachment and leave through the
 * delete popup, and both paths keep cacheFiles and the link indices in step. Changes to the sender
 * or recipients are reported to the Composer set with assignComposer.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import dornelix.core.common.ComUtils;

public class ComposeHeader extends javax.swing.JPanel implements AddressReceiver {
    static final long serialVersionUID = 4432323324324231L;
    private javax.swing.JPanel fromPanel = null;
    private JLabel jlFrom = null;
    private javax.swing.JPanel toPanel = null;
    private JLabel jlSubject = null;
    private JLabel jlAttachments = null;
    public javax.swing.JComboBox jcbAddrFrom = null;
    public JTextField toField = null;
    public JTextField ccField = null;
    public JTextField bccField = null;
    public JTextField subjectField = null;
    private JButton jbTo = null;
    private JButton jbCc = null;
    private JButton jbBcc = null;
    private JScrollPane jScrollPane1 = null;
    /**
     * Stays null until assignComposer is called. Every listener and addAddress check it, so the
     * header works without a Composer and simply skips the callbacks.
     */
    Composer composeFrame = null;
    public int addrFromIdx = -1;    //  initially selected From account index
    public JEditorPane jepAtt = null;
    /**
     * Filled from the port of the activated link's URL. getHyperLink sets that port to the
     * attachment's position in cacheFiles, and the delete menu item reads it back.
     */
    int curAttPort = 0; // attachment index of cursor
    int curAttXPos = 5; // mouse's current X in jepAtt
    int curAttYPos = 5; // mouse's current Y in jepAtt
    private JPopupMenu jPopupMenuAtt = null; // delete attachment popup menu
    private JMenuItem jmiDelete = null;
    private StringBuffer sbAtt = null;  // HTML content of jepAtt
    public Vector<CacheFile> cacheFiles = null;   // cache file objects being linked with Document Attachments
    private final int HEIGHT_ATT = 150; // entire header height with attachments
    private final int HEIGHT_NORMAL = 109;    // entire header height without attachments

    public ComposeHeader() {
        super();
        initialize();
    }

    private void initialize() {
        this.setLayout(new BorderLayout());
        this.setSize(520, 140);
        // Recomputes the field widths on every resize, so the text fields stretch with the panel.
        this.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                this_componentResized(e);
            }
        });
        this.add(getFromPanel(), java.awt.BorderLayout.NORTH);
        this.add(getToPanel(), java.awt.BorderLayout.CENTER);
    }

    /**
     * Sizes all four text fields and the attachment scroll pane to the panel width minus the To
     * button width and a 30 pixel margin. Each field keeps its current height, and the pane gets a
     * fixed height of 30. For a 520 pixel panel and an 80 pixel button, each gets 410 pixels. When
     * the result is zero or less the sizes are left alone, but toPanel is refreshed in either
     * case.
     */
    void this_componentResized(ComponentEvent e) {
        int height = toField.getHeight();
        int width = this.getWidth() - jbTo.getWidth() - 30;    //  30 is proper margin
        if (width > 0) {
            Dimension dim = new Dimension(width, height);
            toField.setPreferredSize(dim);
            toField.setSize(dim);
            ccField.setPreferredSize(dim);
            ccField.setSize(dim);
            bccField.setPreferredSize(dim);
            bccField.setSize(dim);
            subjectField.setPreferredSize(dim);
            subjectField.setSize(dim);
            jScrollPane1.setPreferredSize(new Dimension(width, 30));
            jScrollPane1.setSize(new Dimension(width, 30));
        }
        this.toPanel.updateUI();
    }

    private javax.swing.JPanel getFromPanel() {
        if (fromPanel == null) {
            java.awt.FlowLayout flowLayout = new java.awt.FlowLayout();
            flowLayout.setAlignment(java.awt.FlowLayout.LEFT);
            flowLayout.setVgap(1);
            jlFrom = new JLabel();
            jlFrom.setPreferredSize(new java.awt.Dimension(80, 15));
            jlFrom.setText(Strings.getString("ComposeFrame.fromFiled"));
            fromPanel = new javax.swing.JPanel();
            fromPanel.setPreferredSize(new java.awt.Dimension(90, 24));
            fromPanel.setLayout(flowLayout);
            fromPanel.add(jlFrom, null);
            fromPanel.add(getJcbAddrFrom(), null);
        }
        return fromPanel;
    }

    private javax.swing.JPanel getToPanel() {
        if (toPanel == null) {
            // The order of the adds below sets the order in which the FlowLayout places the rows:
            // To, Cc, Bcc, subject, then attachments.
            jlAttachments = new JLabel();
            jlAttachments.setText(Strings.getString("MessageFrame.attachments"));
            jlAttachments.setPreferredSize(new java.awt.Dimension(80, 15));
            java.awt.FlowLayout flowLayout1 = new java.awt.FlowLayout();
            flowLayout1.setAlignment(java.awt.FlowLayout.LEFT);
            flowLayout1.setHgap(5);
            flowLayout1.setVgap(1);
            jlSubject = new JLabel();
            jlSubject.setPreferredSize(new java.awt.Dimension(80, 15));
            jlSubject.setText(Strings.getString("ComposeFrame.subjectFiled"));
            toPanel = new javax.swing.JPanel();
            toPanel.setPreferredSize(new java.awt.Dimension(395, 80));
            toPanel.setLayout(flowLayout1);
            toPanel.add(getJbTo(), null);
            toPanel.add(getToField(), null);
            toPanel.add(getJbCc(), null);
            toPanel.add(getCcField(), null);
            toPanel.add(getJbBcc(), null);
            toPanel.add(getBccField(), null);
            toPanel.add(jlSubject, null);
            toPanel.add(getSubjectField(), null);
            toPanel.add(jlAttachments, null);
            toPanel.add(getJScrollPane1(), null);
        }
        return toPanel;
    }

    /**
     * Fills the combo with the stored accounts and selects the default account. Storage errors are
     * printed and treated as missing data: no accounts gives an empty combo, and no default leaves
     * the combo's own initial selection.
     */
    private javax.swing.JComboBox getJcbAddrFrom() {
        if (jcbAddrFrom == null) {
            Object[] senderAddresses = null;
            try {
                senderAddresses = Context.storage.getAccounts(null).toArray();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            Account defAcnt = null;
            try {
                defAcnt = Context.storage.getDefaultAccount();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
            if (senderAddresses == null) {  //  no account yet
                jcbAddrFrom = new javax.swing.JComboBox<>();
            } else {
                jcbAddrFrom = new javax.swing.JComboBox<>(senderAddresses);
            }
            if (defAcnt != null) {
                jcbAddrFrom.setSelectedItem(defAcnt);
            }
            jcbAddrFrom.setPreferredSize(new Dimension(300, 20));
            // The default is selected before this listener is attached, so that initial choice
            // does not call changeFromAddr.
            jcbAddrFrom.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    if (composeFrame != null) {
                        composeFrame.changeFromAddr();
                    }
                }
            });
            // Records the index chosen at construction. It is -1 when the combo is empty.
            addrFromIdx = jcbAddrFrom.getSelectedIndex();
        }
        return jcbAddrFrom;
    }

    private JTextField getToField() {
        if (toField == null) {
            toField = new JTextField();
            toField.setPreferredSize(new java.awt.Dimension(425, 20));
            // Leaving the To field notifies the Composer through setSigHeader. Cc does the same,
            // but Bcc and subject register no such listener.
            toField.addFocusListener(new java.awt.event.FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    if (composeFrame != null) {
                        composeFrame.setSigHeader();
                    }
                }
            });
            TextPopup.registerComponent(toField);
        }
        return toField;
    }

    private JTextField getCcField() {
        if (ccField == null) {
            ccField = new JTextField();
            ccField.setPreferredSize(new java.awt.Dimension(425, 20));
            ccField.addFocusListener(new java.awt.event.FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    if (composeFrame != null) {
                        composeFrame.setSigHeader();
                    }
                }
            });
            TextPopup.registerComponent(ccField);
        }
        return ccField;
    }

    private JTextField getBccField() {
        if (bccField == null) {
            bccField = new JTextField();
            bccField.setPreferredSize(new java.awt.Dimension(425, 20));
            TextPopup.registerComponent(bccField);
        }
        return bccField;
    }

    private JTextField getSubjectField() {
        if (subjectField == null) {
            subjectField = new JTextField();
            subjectField.setPreferredSize(new java.awt.Dimension(425, 20));
            TextPopup.registerComponent(subjectField);
        }
        return subjectField;
    }

    private JButton getJbTo() {
        if (jbTo == null) {
            jbTo = new JButton();
            jbTo.setText(Strings.getString("ComposeFrame.toFiled"));
            jbTo.setHorizontalAlignment(javax.swing.SwingConstants.LEADING);
            jbTo.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    jbTo_actionPerformed(e);
                }
            });
            jbTo.setPreferredSize(new java.awt.Dimension(80, 20));
        }
        return jbTo;
    }

    /**
     * Hands this header, which implements AddressReceiver, and ADDR_TO to a new AddressesFrame,
     * then shows it and lists addresses. addAddress takes the same type constants, so a picked
     * address can be routed to the To field. The Cc and Bcc handlers differ only in the constant
     * they pass.
     */
    void jbTo_actionPerformed(ActionEvent e) {
        AddressesFrame af = new AddressesFrame();
        af.setParent(this, Address.ADDR_TO);
        af.setVisible(true);
        af.listAddresses();
    }

    private JButton getJbCc() {
        if (jbCc == null) {
            jbCc = new JButton();
            jbCc.setText(Strings.getString("ComposeFrame.ccFiled"));
            jbCc.setHorizontalAlignment(javax.swing.SwingConstants.LEADING);
            jbCc.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    jbCc_actionPerformed(e);
                }
            });
            jbCc.setPreferredSize(new java.awt.Dimension(80, 20));
        }
        return jbCc;
    }

    void jbCc_actionPerformed(ActionEvent e) {
        AddressesFrame af = new AddressesFrame();
        af.setParent(this, Address.ADDR_CC);
        af.setVisible(true);
        af.listAddresses();
    }

    private JButton getJbBcc() {
        if (jbBcc == null) {
            jbBcc = new JButton();
            jbBcc.setText(Strings.getString("ComposeFrame.bccFiled"));
            jbBcc.setHorizontalAlignment(javax.swing.SwingConstants.LEADING);
            jbBcc.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    jbBcc_actionPerformed(e);
                }
            });
            jbBcc.setPreferredSize(new java.awt.Dimension(80, 20));
        }
        return jbBcc;
    }

    void jbBcc_actionPerformed(ActionEvent e) {
        AddressesFrame af = new AddressesFrame();
        af.setParent(this, Address.ADDR_BCC);
        af.setVisible(true);
        af.listAddresses();
    }

    private JScrollPane getJScrollPane1() {
        if (jScrollPane1 == null) {
            jScrollPane1 = new JScrollPane();
            jScrollPane1.setPreferredSize(new java.awt.Dimension(425, 30));
            jScrollPane1.setViewportView(getJepAtt());
        }
        return jScrollPane1;
    }

    /**
     * Read-only HTML pane in which each attachment is a link. Only the port of the link's URL is
     * used, as the attachment's index.
     */
    private JEditorPane getJepAtt() {
        if (jepAtt == null) {
            jepAtt = new JEditorPane();
            jepAtt.setContentType("text/html");
            jepAtt.setEditable(false);
            jepAtt.addHyperlinkListener(new HyperlinkListener() {
                @Override
                public void hyperlinkUpdate(HyperlinkEvent hyperlinkEvent) {
                    // Activating a link stores its index and opens the delete popup at the last
                    // mouse position recorded by the motion listener below.
                    if (hyperlinkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        curAttPort = hyperlinkEvent.getURL().getPort();
                        getJPopupMenuAtt().show(jepAtt, curAttXPos, curAttYPos);
                    }
                }
            });
            // Tracks the pointer so the popup opens near the link. curAttXPos and curAttYPos start
            // at 5 until the mouse first moves.
            jepAtt.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    curAttXPos = e.getX();
                    curAttYPos = e.getY();
                }
            });
            TextPopup.registerComponent(jepAtt);
        }
        return jepAtt;
    }

    /**
     * Appends addr to the To, Cc or Bcc field chosen by type; any other type changes nothing. The
     * existing text is trimmed, and a comma is added only when the text does not already end in a
     * comma or semicolon. For example, "a@x" becomes "a@x, b@y", "a@x;" becomes "a@x; b@y", and an
     * empty field becomes just "b@y". Afterwards the Composer is told through setSigHeader.
     */
    @Override
    public void addAddress(String addr, int type) {
        String oldStr = null;
        String newStr = null;
        switch (type) {
            case Address.ADDR_TO -> oldStr = toField.getText();
            case Address.ADDR_CC -> oldStr = ccField.getText();
            case Address.ADDR_BCC -> oldStr = bccField.getText();
            default -> {
                return;
            }
        }
        if (oldStr != null) {
            oldStr = oldStr.trim();
            int len = oldStr.length();
            if (len > 0) {
                char lastChar = oldStr.charAt(len - 1);
                if (lastChar == ',' || lastChar == ';') {
                    newStr = oldStr + " " + addr;
                } else {
                    newStr = oldStr + ", " + addr;
                }
            } else {
                newStr = addr;
            }
        } else {
            newStr = addr;
        }
        // Writes back to the same field the first switch read. Unknown types have already
        // returned, so no default case is needed here.
        switch (type) {
            case Address.ADDR_TO -> toField.setText(newStr);
            case Address.ADDR_CC -> ccField.setText(newStr);
            case Address.ADDR_BCC -> bccField.setText(newStr);
        }
        if (composeFrame != null) {
            composeFrame.setSigHeader();
        }
    }

    private JPopupMenu getJPopupMenuAtt() {
        if (jPopupMenuAtt == null) {
            jPopupMenuAtt = new JPopupMenu();
            jPopupMenuAtt.add(getJmiDelete());
        }
        return jPopupMenuAtt;
    }

    private JMenuItem getJmiDelete() {
        if (jmiDelete == null) {
            jmiDelete = new JMenuItem();
            jmiDelete.setText(Strings.getString("deleteMenuItem"));
            jmiDelete.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    jmiDelete_actionPerformed(curAttPort);
                }
            });
        }
        return jmiDelete;
    }

    /**
     * Removes the attachment at attPort from cacheFiles, rebuilds the pane, and then deletes the
     * file. The File is fetched before removal because the entry is gone afterwards. validateAtts
     * renumbers the links: with attachments 0, 1 and 2, deleting 1 leaves links 0 and 1, which
     * again match the list positions. When the last attachment goes, the header drops back to
     * HEIGHT_NORMAL.
     */
    void jmiDelete_actionPerformed(int attPort) {
        File file = cacheFiles.get(attPort).getFile();
        cacheFiles.remove(attPort);
        validateAtts();
        file.delete();

        if (cacheFiles.size() == 0) {   //  no attachments left
            // Only the height changes; the width of the current preferred size is kept.
            Dimension dim = getPreferredSize();
            dim.height = HEIGHT_NORMAL;
            setPreferredSize(dim);
            updateUI();
        }
    }

    //  Re-construct content of the attachment pane
    private void validateAtts() {
        // Starts from an empty buffer and numbers each link by its current position. Replacing
        // sbAtt here means later addAttachment calls append to the rebuilt list.
        sbAtt = new StringBuffer();

        for (int i = 0; i < cacheFiles.size(); i++) {
            sbAtt = getHyperLink(sbAtt, cacheFiles.get(i), i);
        }
        jepAtt.setText(sbAtt.toString());
        // Returns the caret to the start so the view begins at the first attachment.
        jepAtt.setCaretPosition(0);
    }

    /**
     * Returns the id of the Account selected in the sender combo, or null when nothing is
     * selected. The cast relies on the combo holding the Account objects that getJcbAddrFrom
     * loaded.
     */
    public String getAcntId() throws Exception {
        Account acnt = (Account) jcbAddrFrom.getSelectedItem();
        if (acnt == null) {
            return null;
        }
        return acnt.id;
    }

    //  Prepare StringBuffer with attachment file and its HyperLink for further processing
    private StringBuffer getHyperLink(StringBuffer sbAtt, CacheFile cacheFile, int attPort) {
        // Entries after the first are separated by a semicolon and spaces.
        if (sbAtt.length() > 0) {
            sbAtt.append(";   ");
        }
        // The index goes in as the URL port so the hyperlink listener can read it back with
        // getPort. The name is passed through MessageView.escapeText, and the file's length,
        // formatted by ComUtils.getSizeString, follows in parentheses. For example, the second
        // attachment gets a link on port 1.
        sbAtt.append("<a href=\"").
                append("http://").
                append("message.gui.dornelix").
                append(":").
                append(attPort).
                append("\">").
                append(MessageView.escapeText(cacheFile.getName())).
                append("</a>").
                append(" (").
                append(ComUtils.getSizeString(cacheFile.getFile().length())).
                append(")");
        return sbAtt;
    }

    /**
     * Adds one attachment. It appends the file to cacheFiles, creating the list on first use, and
     * appends its link to sbAtt rather than rebuilding the whole pane. It relies on jepAtt, which
     * the constructor has already built.
     */
    public void addAttachment(CacheFile cacheFile) {
        //  Construct StringBuffer Object sbAtt
        if (sbAtt == null) {
            sbAtt = new StringBuffer();
        }
        if (cacheFiles == null) {
            cacheFiles = new Vector<>(5);
        }
        cacheFiles.add(cacheFile);
        // For a newly added object this is the last position, size minus one, and it becomes the
        // link's port.
        int attPort = cacheFiles.indexOf(cacheFile);
        sbAtt = getHyperLink(sbAtt, cacheFile, attPort);

        jepAtt.setText(sbAtt.toString());
        jepAtt.setCaretPosition(0);

        // Only the first attachment grows the header to HEIGHT_ATT. Later ones keep the taller
        // size, and jmiDelete_actionPerformed shrinks it again when the list empties.
        if (cacheFiles.size() == 1) {   //  first attached file just was added

            // Resize header dimension
            Dimension dim = getPreferredSize();
            dim.height = HEIGHT_ATT;  // header with attachments
            setPreferredSize(dim);
            updateUI();
        }
    }

    public void assignComposer(Composer composer) {
        this.composeFrame = composer;
    }
}
