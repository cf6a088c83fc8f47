/*
 * Builds a message search window that turns From, To, Subject and size-bound entries into one SQL
 * condition string. It hands that string, the trimmed content text and its own progress bar to the
 * parent MainFrame's searchMessages. The From and To buttons open an AddressesFrame, which sends
 * chosen addresses back through addAddress. The window's position is read from Context under
 * WIN_ID when it is built and saved again when it closes. setParent must be called before Search
 * does anything.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import dornelix.core.common.ComUtils;

public class MsgSearchFrame extends JFrame implements AddressReceiver
{
    static final long serialVersionUID = 9181389998470815541L;
    
    /**
     * Key under which Context stores and returns this window's screen position.
     */
    private final String WIN_ID = "message_search";
    
    private JPanel jContentPane  = null;
    private JPanel jPanel1       = null;
    private JPanel jPanel2       = null;
    private JTextField jtfFrom  = null;
    private JTextField jtfTo    = null;
    private JLabel jlSubject    = null;
    private JTextField jtfSubject= null;
    private JButton jbFrom       = null;
    private JButton jbTo         = null;
    private JButton jbSearch     = null;
    private JButton jbClose      = null;
    
    /**
     * Set through setParent; while it is null, pressing Search does nothing.
     */
    private MainFrame   parent = null;
    private JLabel jlSizeMore = null;
    private JComboBox jcbSizeMore = null;
    private JLabel jlSizeLess = null;
    private JComboBox jcbSizeLess = null;
    /**
     * Shared by both size combos. The empty first entry makes parseSize return -1, which means no
     * bound. The combos are editable, so typed values such as "300k" are parsed the same way.
     */
    private static final String sizeArray[] = {"", "50K", "100K", "200K", "500K",
                                               "1M", "2M", "5M", "10M", "20M", "50M"};
    private JLabel jlSize = null;
    private JLabel jlSearchText = null;
    private JTextField jtfSearchText = null;
    private JLabel jlSpacer1 = null;
    private JProgressBar jpbProgress = null;
    
    private JButton jbHelp = null;

    
    public MsgSearchFrame() {
        super();
        
        initialize();
        // Runs after initialize, so the saved position is applied to a window that already has its
        // final size.
        this.setLocation(Context.getWindowPosition(WIN_ID));
    }

    
    private void initialize() {
        this.setSize(495, 223);
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                this_windowClosing(e);
            }
        });
        this.setResizable(false);
        this.setTitle(Strings.getString("MsgSearchFrame.title"));
        this.setContentPane(getJContentPane());
    }

    
    /**
     * Called with a null event by the Close button and after a search, so it must not use its
     * argument.
     */
    void this_windowClosing(WindowEvent e) {
        Context.setWindowPosition(WIN_ID, getLocation());
    }

    
    /**
     * Every getJ... method creates its component on the first call and returns the cached one
     * after that. getJPanel1 runs during construction, so the text fields and combos exist by the
     * time any action handler reads them.
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            jContentPane.add(getJPanel1(), BorderLayout.CENTER);
            jContentPane.add(getJPanel2(), BorderLayout.SOUTH);
        }
        return jContentPane;
    }

    
    /**
     * JPanel's default FlowLayout places components in the order they are added and wraps rows at
     * the window width. Reordering these calls changes the visual layout, and the spacer's
     * preferred width affects where rows break.
     */
    private JPanel getJPanel1() {
        if (jPanel1 == null) {
            jlSpacer1 = new JLabel();
            jlSpacer1.setText("");
            jlSpacer1.setPreferredSize(new Dimension(160, 16));
            jlSearchText = new JLabel();
            jlSearchText.setText(Strings.getString("MsgSearchFrame.searchInContent"));
            jlSearchText.setHorizontalAlignment(SwingConstants.TRAILING);
            jlSize = new JLabel();
            jlSize.setText(Strings.getString("MsgSearchFrame.size"));
            jlSize.setHorizontalAlignment(SwingConstants.TRAILING);
            jlSize.setPreferredSize(new Dimension(60, 16));
            jlSizeLess = new JLabel();
            jlSizeLess.setText("<");
            jlSizeMore = new JLabel();
            jlSizeMore.setText(">");
            jlSubject = new JLabel();
            jlSubject.setText(Strings.getString("ComposeFrame.subjectFiled"));
            jlSubject.setHorizontalAlignment(SwingConstants.TRAILING);
            jlSubject.setPreferredSize(new Dimension(80, 16));
            jPanel1 = new JPanel();
            jPanel1.add(getJbFrom(), null);
            jPanel1.add(getJtfFrom(), null);
            jPanel1.add(getJbTo(), null);
            jPanel1.add(getJtfTo(), null);
            jPanel1.add(jlSubject, null);
            jPanel1.add(getJtfSubject(), null);
            jPanel1.add(jlSize, null);
            jPanel1.add(jlSizeMore, null);
            jPanel1.add(getJcbSizeMore(), null);
            jPanel1.add(jlSizeLess, null);
            jPanel1.add(getJcbSizeLess(), null);
            jPanel1.add(jlSpacer1, null);
            jPanel1.add(jlSearchText, null);
            jPanel1.add(getJtfSearchText(), null);
            jPanel1.add(getJpbProgress(), null);
        }
        return jPanel1;
    }

    
    private JPanel getJPanel2() {
        if (jPanel2 == null) {
            jPanel2 = new JPanel();
            jPanel2.setPreferredSize(new Dimension(10, 40));
            jPanel2.add(getJbHelp(), null);
            jPanel2.add(getJbSearch(), null);
            jPanel2.add(getJbClose(), null);
        }
        return jPanel2;
    }

    
    private JTextField getJtfFrom() {
        if (jtfFrom == null) {
            jtfFrom = new JTextField();
            jtfFrom.setPreferredSize(new Dimension(390, 20));
            TextPopup.registerComponent(jtfFrom);
        }
        return jtfFrom;
    }

    
    private JTextField getJtfTo() {
        if (jtfTo == null) {
            jtfTo = new JTextField();
            jtfTo.setPreferredSize(new Dimension(390, 20));
            TextPopup.registerComponent(jtfTo);
        }
        return jtfTo;
    }

    
    private JTextField getJtfSubject() {
        if (jtfSubject == null) {
            jtfSubject = new JTextField();
            jtfSubject.setPreferredSize(new Dimension(390, 20));
            TextPopup.registerComponent(jtfSubject);
        }
        return jtfSubject;
    }

    
    private JButton getJbFrom() {
        if (jbFrom == null) {
            jbFrom = new JButton();
            jbFrom.setText(Strings.getString("ComposeFrame.fromFiled"));
            jbFrom.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    jbFrom_actionPerformed(e);
                }
            });
            jbFrom.setPreferredSize(new Dimension(80, 20));
        }
        return jbFrom;
    }

    
    /**
     * The picker is given this frame and ADDR_FROM, so a chosen address comes back through
     * addAddress into the From field. The list is filled after the picker is shown.
     */
    void jbFrom_actionPerformed(ActionEvent e) {
        AddressesFrame af = new AddressesFrame();
        af.setParent(this, Address.ADDR_FROM);
        af.setVisible(true);
        af.listAddresses();
    }

    
    private JButton getJbTo() {
        if (jbTo == null) {
            jbTo = new JButton();
            jbTo.setText(Strings.getString("ComposeFrame.toFiled"));
            jbTo.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    jbTo_actionPerformed(e);
                }
            });
            jbTo.setPreferredSize(new Dimension(80, 20));
        }
        return jbTo;
    }

    
    void jbTo_actionPerformed(ActionEvent e) {
        AddressesFrame af = new AddressesFrame();
        af.setParent(this, Address.ADDR_TO);
        af.setVisible(true);
        af.listAddresses();
    }

    
    private JButton getJbSearch() {
        if (jbSearch == null) {
            jbSearch = new JButton();
            jbSearch.setText(Strings.getString("searchButton"));
            jbSearch.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    jbSearch_actionPerformed(e);
                }
            });
        }
        return jbSearch;
    }

    
    /**
     * Each filled criterion adds one term, and the terms are joined with "or", so a message
     * matches if any one of them holds. Both the column and the text are uppercased to make the
     * like match case-insensitive. The To text is checked against both ADDR_TO and ADDR_CC.
     */
    void jbSearch_actionPerformed(ActionEvent e) {
        if (parent == null) {
            return;
        }
            
        // quotes are doubled so the text stays inside the SQL string literal
        StringBuffer sb = new StringBuffer();
        String str = jtfFrom.getText().trim().toUpperCase().replace("'", "''");
        if (!str.equals("")) {
            sb.append("UPPER(ADDR_FROM) like '%").append(str).append("%'");
        }
        
        str = jtfTo.getText().trim().toUpperCase().replace("'", "''");
        if (!str.equals("")) {
            if (sb.length() > 0)
                sb.append(" or ");
            sb.append("UPPER(ADDR_TO) like '%").append(str).append("%'");
            sb.append(" or ");
            sb.append("UPPER(ADDR_CC) like '%").append(str).append("%'");
        }
        
        str = jtfSubject.getText().trim().toUpperCase().replace("'", "''");
        if (!str.equals("")) {
            if (sb.length() > 0)
                sb.append(" or ");
            sb.append("UPPER(SUBJECT) like '%").append(str).append("%'");
        }
            
        // Example: more "50K" and less "1M" give "(MSG_SIZE > 51200 and MSG_SIZE < 1048576)". With
        // only more set to "50K", the term is "MSG_SIZE > 51200". Entries that cannot be parsed
        // count as empty.
        str = (String)jcbSizeMore.getSelectedItem();
        int     sizeMore = parseSize(str);
        str = (String)jcbSizeLess.getSelectedItem();
        int     sizeLess = parseSize(str);
        
        if (sizeMore != -1 && sizeLess != -1) {
            if (sb.length() > 0)
                sb.append(" or ");
            sb.append("(MSG_SIZE > ").append(String.valueOf(sizeMore)).append(" and ");
            sb.append("MSG_SIZE < ").append(String.valueOf(sizeLess)).append(")");
        }
        else
        if (sizeMore != -1 || sizeLess != -1) {
            if (sb.length() > 0)
                sb.append(" or ");
            sb.append("MSG_SIZE ").append((sizeMore != -1 ? ">" : "<")).append(" ");
            sb.append(String.valueOf((sizeMore != -1 ? sizeMore : sizeLess)));
        }
        
        // The content text alone does not count as a condition. At least one of the other fields
        // must produce a term.
        if (sb.length() == 0) {
            AlertDialog.showWarningDialog(Strings.getString("MsgSearchFrame.enterSearchCond"));
            return;
        }

        String searchText = jtfSearchText.getText().trim();
        parent.searchMessages(sb.toString(), searchText, jpbProgress);
        
        // The window closes only when no content text was given. Otherwise it stays open, since
        // the progress bar passed to searchMessages belongs to this window.
        if (searchText.equals("")) {
            this_windowClosing(null);
            dispose();
        }
    }

    
    void setParent(MainFrame parent) {
        this.parent = parent;
    }

    
    /**
     * Saves the position before disposing, the same way closing the window does.
     */
    private JButton getJbClose() {
        if (jbClose == null) {
            jbClose = new JButton();
            jbClose.setText(Strings.getString("closeButton"));
            jbClose.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    this_windowClosing(null);
                    dispose();
                }
            });
        }
        return jbClose;
    }
    
    
    /**
     * Callback from AddressesFrame. It appends to the field's current text and never replaces it;
     * any type other than From or To is ignored. Example: the field holds "A;" and "B" arrives,
     * giving "A; B". If the field holds "A", the result is "A, B". An empty field becomes just
     * "B".
     */
    public void addAddress(String addr, int addrType) {
        String  str = null;
        
        switch (addrType) {
            case Address.ADDR_FROM:
                str = jtfFrom.getText(); 
            break;
            
            case Address.ADDR_TO:
                str = jtfTo.getText(); 
            break;
            
            default:
                return;
        }
        
        if (str != null) {
            str = str.trim();
            int len = str.length();
            
            if (len > 0) {
                char c = str.charAt(len-1);
                if (c == ',' || c == ';')
                    str = new StringBuffer(str).append(" ").append(addr).toString();
                else
                    str = new StringBuffer(str).append(", ").append(addr).toString();
            }
            else
                str = addr;
        }
        else
            str = addr;
        
        switch (addrType) {
            case Address.ADDR_FROM:
                jtfFrom.setText(str); 
            break;
            
            case Address.ADDR_TO:
                jtfTo.setText(str); 
            break;
        }
    }
    
    /**
     * Editable, so any size text can be typed; parseSize decides whether it counts.
     */
    private JComboBox getJcbSizeMore() {
        if (jcbSizeMore == null) {
            jcbSizeMore = new JComboBox(sizeArray);
            jcbSizeMore.setPreferredSize(new Dimension(100, 20));
            jcbSizeMore.setEditable(true);
        }
        return jcbSizeMore;
    }

    /**
     * Converts a size entry to bytes, or returns -1 when the text is not digits optionally
     * followed by spaces and one k or m, in any case. Examples: "100K" gives 102400, "2 m" gives
     * 2097152, and "" or "1.5M" gives -1.
     */
    private int parseSize(String str)
    {
        str = ComUtils.nvl(str).trim().toLowerCase();
        if (!str.matches("\\d+\\s*[km]?"))
            return -1;
        
        // The regex guarantees at least one character here. If the last character is a digit, mult
        // stays 1 and nothing is cut off.
        char c = str.charAt(str.length()-1);
        int  mult = 1;
        
        if (c == 'k') {
            mult = 1024;
            str = str.substring(0, str.length()-1);
        }
        if (c == 'm') {
            mult = 1024*1024;
            str = str.substring(0, str.length()-1);
        }
        
        // trim drops any space left between the number and the unit after the unit was cut off.
        // A size past the int range counts as the largest int, e.g. "4096m"; so do more digits
        // than a long holds.
        long num = Long.MAX_VALUE;
        try {
            num = Long.parseLong(str.trim());
        }
        catch (NumberFormatException nfe) {
        }
        // The threshold depends on the unit: Integer.MAX_VALUE / 1048576 is 2047, so "2047m" gives
        // 2146435072 and "2048m" gives Integer.MAX_VALUE.
        return num > Integer.MAX_VALUE / mult ? Integer.MAX_VALUE : (int)num*mult;
    }

    private JComboBox getJcbSizeLess() {
        if (jcbSizeLess == null) {
            jcbSizeLess = new JComboBox(sizeArray);
            jcbSizeLess.setPreferredSize(new Dimension(100, 20));
            jcbSizeLess.setEditable(true);
        }
        return jcbSizeLess;
    }

    private JTextField getJtfSearchText() {
        if (jtfSearchText == null) {
            jtfSearchText = new JTextField();
            jtfSearchText.setPreferredSize(new Dimension(322, 20));
            TextPopup.registerComponent(jtfSearchText);
        }
        return jtfSearchText;
    }

    private JProgressBar getJpbProgress() {
        if (jpbProgress == null) {
            jpbProgress = new JProgressBar();
            jpbProgress.setPreferredSize(new Dimension(476, 20));
        }
        return jpbProgress;
    }

    /**
     * Shows the content-search help text from HelpStrings in an info dialog.
     */
    private JButton getJbHelp() {
        if (jbHelp == null) {
            jbHelp = new JButton();
            jbHelp.setText(Strings.getString("helpButton"));
            jbHelp.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    AlertDialog.showInfoDialog(HelpStrings.getString("contentSearch"));
                }
            });
        }
        return jbHelp;
    }

}
