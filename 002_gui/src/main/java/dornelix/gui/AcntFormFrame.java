/*
 * A Swing window that edits one mail account on three tabs (common details, incoming server,
 * outgoing server), with OK and Cancel buttons below them. The constructor builds every widget
 * through lazy getters, so editAccount can fill them at once from an Account, and updateUIState
 * then sets the check boxes to match the loaded values. OK reads the fields back into the same
 * Account object and stops at the first value that fails a check. When every check passes it saves
 * the account, caches its passwords and refreshes the owning AccountsFrame, which setParent must
 * supply beforehand. The window position is stored under one key whenever the window closes.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Every component field starts null and is created by its getter on first call; the getters are
 * reached from initialize through the panel getters, so all fields are non-null once the
 * constructor returns.
 */
public class AcntFormFrame extends JFrame
{
    static final long serialVersionUID = 6767896100312341640L;

    /**
     * Key under which Context stores this window's screen position, read in the constructor and
     * written on every close path.
     */
    private final String WIN_ID = "account_form";

    private JPanel jContentPane = null;

    private JLabel jlEmail = null;

    private JTextField emailField = null;

    private JLabel jlSrvType = null;

    private JComboBox serverTypeField = null;

    private JLabel jlInSrv = null;

    private JTextField inServerField = null;

    private JLabel jlOutSrv = null;

    private JTextField outServerField = null;

    private JLabel jlSmtpAuth = null;

    private JLabel jlInUser = null;

    private JTextField inUserField = null;

    private JLabel jlInPass = null;

    private JPasswordField inPassField = null;

    private JLabel jlOutUser = null;

    private JTextField outUserField = null;

    private JLabel jlOutPass = null;

    private JPasswordField outPassField = null;

    private JButton okButton = null;

    private JButton cancelButton = null;

    /**
     * Owning accounts list; okButton_actionPerformed calls its listAccounts after a save, so
     * setParent has to be called before the user presses OK.
     */
    private AccountsFrame parent = null;

    private JLabel nameLabel = null;

    private JTextField nameField = null;

    private JComboBox smtpAuthComboBox = null;

    private JTabbedPane jTabbedPanePages = null;

    private JPanel jPanel1 = null;

    private JPanel jPanel2 = null;

    private JPanel jPanel3 = null;

    private JPanel jPanel4 = null;

    private JLabel jLabelStoreInPass = null;

    private JCheckBox jCheckBoxStoreInPass = null;

    private JLabel jLabelOutAsIn = null;

    private JLabel jLabelStoreOutPass = null;

    private JCheckBox jCheckBoxOutAsIn = null;

    private JCheckBox jCheckBoxStoreOutPass = null;

    private JLabel jLabelInPort = null;

    private JTextField inPortField = null;

    private JLabel jLabelInMaxSize = null;

    private JTextField inMaxSizeField = null;

    private JLabel jLabelInLeaveDays = null;

    private JTextField inLeaveDaysField = null;

    private JLabel jLabelOutPort = null;

    private JTextField outPortField = null;

    private JLabel jLabelLeaveOnServer = null;

    private JCheckBox jCheckBoxLeaveOnServer = null;

    private JLabel jLabelDeleteAfter = null;

    private JCheckBox jCheckBoxDeleteAfter = null;
    
    private JLabel jlUseRules = null;

    private JCheckBox jcbUseRules = null;

    private JLabel jlUseSig = null;

    private JComboBox jcbUseSig = null;

    private JLabel jlInSSL = null;

    private JCheckBox jcbInSSL = null;

    private JLabel jlOutSSL = null;

    private JCheckBox jcbOutSSL = null;

    /**
     * A fresh Account until editAccount replaces it, so pressing OK on an untouched form saves a
     * new account built from the defaults, while after editAccount it overwrites the fields of the
     * passed object in place.
     */
    private Account myAccount = new Account();

    private JLabel jlPerson = null;

    private JTextField jtfPerson = null;

    private JLabel jlReplyTo = null;

    private JTextField jtfReplyTo = null;

    private JLabel jlOrganization = null;

    private JTextField jtfOrganization = null;

    private JLabel jlUseForReceiving = null;

    private JCheckBox jcbUseForReceiving = null;
    
    /**
     * The location is set after initialize, so the saved position is applied to a frame whose size
     * is already fixed.
     */
    public AcntFormFrame()
    {
        super();
        initialize();
        setLocation(Context.getWindowPosition(WIN_ID));
    }

    private void initialize()
    {
        // The 412 pixel width fits only one 210 pixel label and one 170 pixel field per row: with
        // the default 5 pixel FlowLayout gaps one pair needs 5+210+5+170+5 = 395, so each
        // label/field pair wraps onto its own line in the tab panels.
        this.setSize(412, 392);
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e)
            {
                this_windowClosing(e);
            }
        });
        // The frame stays non-resizable because a wider frame would let two pairs share a row and
        // break the label/field layout.
        this.setResizable(false);
        // DISPOSE_ON_CLOSE frees the window on the title-bar close, after the listener above has
        // already saved the position.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.setContentPane(getJContentPane());
        this.setTitle(Strings.getString("AcntFormFrame.title"));
    }

    /**
     * Only records the current location; the OK and Cancel paths call it with null by hand before
     * dispose, because dispose alone does not fire windowClosing.
     */
    void this_windowClosing(WindowEvent e)
    {
        Context.setWindowPosition(WIN_ID, getLocation());
    }

    /**
     * Tabs fill the centre and the OK/Cancel row sits at the bottom; building this pane creates
     * every tab panel and so every field.
     */
    private JPanel getJContentPane()
    {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            jContentPane.add(getJTabbedPanePages(), java.awt.BorderLayout.CENTER);
            jContentPane.add(getJPanel4(), java.awt.BorderLayout.SOUTH);
        }
        return jContentPane;
    }

    private JTextField getEmailField()
    {
        if (emailField == null) {
            emailField = new JTextField();
            emailField.setPreferredSize(new java.awt.Dimension(170, 20));
            TextPopup.registerComponent(emailField);
        }
        return emailField;
    }

    private JComboBox getServerTypeField()
    {
        if (serverTypeField == null) {
            // These two strings are exactly what is saved as serverType and matched again by
            // editAccount.
            String srvTypes[] = { "pop3", "imap" };
            serverTypeField = new JComboBox(srvTypes);
            serverTypeField.setPreferredSize(new java.awt.Dimension(170, 20));
        }
        return serverTypeField;
    }

    private JTextField getInServerField()
    {
        if (inServerField == null) {
            inServerField = new JTextField();
            inServerField.setPreferredSize(new java.awt.Dimension(170, 20));
            TextPopup.registerComponent(inServerField);
        }
        return inServerField;
    }

    private JTextField getOutServerField()
    {
        if (outServerField == null) {
            outServerField = new JTextField();
            outServerField.setPreferredSize(new java.awt.Dimension(170, 20));
            TextPopup.registerComponent(outServerField);
        }
        return outServerField;
    }

    private JTextField getInUserField()
    {
        if (inUserField == null) {
            inUserField = new JTextField();
            inUserField.setPreferredSize(new java.awt.Dimension(170, 20));
            TextPopup.registerComponent(inUserField);
        }
        return inUserField;
    }

    private JPasswordField getInPassField()
    {
        if (inPassField == null) {
            inPassField = new JPasswordField();
            inPassField.setPreferredSize(new java.awt.Dimension(170, 20));
        }
        return inPassField;
    }

    private JTextField getOutUserField()
    {
        if (outUserField == null) {
            outUserField = new JTextField();
            outUserField.setPreferredSize(new java.awt.Dimension(170, 20));
            TextPopup.registerComponent(outUserField);
        }
        return outUserField;
    }

    private JPasswordField getOutPassField()
    {
        if (outPassField == null) {
            outPassField = new JPasswordField();
            outPassField.setPreferredSize(new java.awt.Dimension(170, 20));
        }
        return outPassField;
    }

    private JButton getOkButton()
    {
        if (okButton == null) {
            okButton = new JButton();
            okButton.setText(Strings.getString("okButton"));
            okButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    okButton_actionPerformed(e);
                }
            });
        }
        return okButton;
    }

    /**
     * Cancel throws away any edits; the Account object is changed only by OK.
     */
    private JButton getCancelButton()
    {
        if (cancelButton == null) {
            cancelButton = new JButton();
            cancelButton.setText(Strings.getString("cancelButton"));
            cancelButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // Saves the position explicitly because dispose does not trigger the
                    // windowClosing listener.
                    this_windowClosing(null);
                    dispose();
                }
            });
        }
        return cancelButton;
    }

    public void setParent(AccountsFrame parent)
    {
        this.parent = parent;
    }

    /**
     * Copies the form into myAccount one field at a time, running each check just before that
     * field is used. A failed check returns at once, switches to the tab holding the bad field and
     * leaves the window open; fields assigned before the failure stay changed on myAccount. Only
     * when every check passes is the account saved and the window closed.
     */
    void okButton_actionPerformed(ActionEvent e)
    {
        // A null from Context.checkField stops the save; tab 0 is the common page because of the
        // order in getJTabbedPanePages.
        myAccount.name = Context.checkField(nameField);
        if (myAccount.name == null) {
            jTabbedPanePages.setSelectedIndex(0);
            return;
        }

        // Person and organisation are optional, so they are only trimmed, never checked.
        myAccount.person = Context.trimField(jtfPerson);
        myAccount.organization = Context.trimField(jtfOrganization);

        myAccount.email = Context.checkField(emailField);
        if (myAccount.email == null) {
            jTabbedPanePages.setSelectedIndex(0);
            return;
        }
        // The only email rule is that an @ must be present: "user.example" is refused, while "a@"
        // passes.
        if (myAccount.email.indexOf("@") == -1) {
            AlertDialog.showWarningDialog(Strings.getString("incorrectEmail"));
            jTabbedPanePages.setSelectedIndex(0);
            emailField.requestFocus();
            return;
        }

        myAccount.replyTo = Context.trimField(jtfReplyTo);
        // Reply-to may be left empty; if it is not empty it must contain an @, like the main
        // address.
        if (myAccount.replyTo.length() > 0 && myAccount.replyTo.indexOf("@") == -1) {
            AlertDialog.showWarningDialog(Strings.getString("incorrectEmail"));
            jTabbedPanePages.setSelectedIndex(0);
            jtfReplyTo.requestFocus();
            return;
        }

        // Index 1 is the incoming tab, where the server type combo lives.
        myAccount.serverType = (String) serverTypeField.getSelectedItem();
        if (myAccount.serverType == null) {
            AlertDialog.showWarningDialog(Strings.getString("enterRequired"));
            jTabbedPanePages.setSelectedIndex(1);
            serverTypeField.requestFocus();
            return;
        }

        myAccount.incomingServer = Context.trimField(inServerField);

        // SSL flags and other switches are stored as the strings "1" and "0", the same form
        // editAccount compares against.
        myAccount.inSSL = jcbInSSL.isSelected() ? "1" : "0";

        myAccount.outgoingServer = Context.trimField(outServerField);

        myAccount.outSSL = jcbOutSSL.isSelected() ? "1" : "0";

        // Compares the selected item with the localized "none" label, so any other choice,
        // including a new entry added to the combo, is saved as "1".
        if (((String) smtpAuthComboBox.getSelectedItem()).equals(Strings.getString("AcntFormFrame.authNone")))
            myAccount.smtpAuth = "0";
        else
            myAccount.smtpAuth = "1";

        // The emptiness test reads the raw field text rather than the trimmed value, so a user
        // name of only spaces keeps its password. Clearing the password here runs before the
        // password is read below, so an empty user always saves an empty password.
        myAccount.inUser = Context.trimField(inUserField);
        if (inUserField.getText().equals("")) {
            inPassField.setText("");
            jCheckBoxStoreInPass.setSelected(false);
            inPassField.setEnabled(false);
        }

        myAccount.inPass = String.valueOf(inPassField.getPassword());

        // Same rule for the outgoing side; an empty outgoing user is what updateUIState later
        // shows as "same as incoming".
        myAccount.outUser = Context.trimField(outUserField);
        if (outUserField.getText().equals("")) {
            outPassField.setText("");
            jCheckBoxStoreOutPass.setSelected(false);
            outPassField.setEnabled(false);
        }

        myAccount.outPass = String.valueOf(outPassField.getPassword());

        // Only the NO_RECEIVE state is toggled here: ticking the box restores NORMAL only when the
        // account was in NO_RECEIVE, and any other status the account already has is kept.
        if (!jcbUseForReceiving.isSelected())
            myAccount.status = Account.STAT_NO_RECEIVE;
        else if (myAccount.status == Account.STAT_NO_RECEIVE)
            myAccount.status = Account.STAT_NORMAL;

        // Saves the combo index as text, 0 for no signature, 1 for use and 2 for use default,
        // following the item order in getJcbUseSig; editAccount turns it back into an index.
        myAccount.useSig = String.valueOf(jcbUseSig.getSelectedIndex());
        if (myAccount.useSig == null) {
            AlertDialog.showWarningDialog(Strings.getString("enterRequired"));
            jTabbedPanePages.setSelectedIndex(0);
            jcbUseSig.requestFocus();
            return;
        }

        if (jcbUseRules.isSelected())
            myAccount.useRules = "1";
        else
            myAccount.useRules = "0";
            
        // All four numbers are parsed straight from the field text; see updateUILeaveDays for what
        // the leave-days value means. Text that is not an integer, an empty field too, is refused
        // like an empty required field, on the tab holding that field.
        JTextField numField = inPortField;
        // numField is moved to each field just before that field is parsed, so when parsing fails
        // it names the field that failed, e.g. "abc" in the outgoing port leaves it on
        // outPortField; the two ports parsed before a failure are already stored.
        try {
            myAccount.inPort = Integer.parseInt(numField.getText());

            numField = outPortField;
            myAccount.outPort = Integer.parseInt(numField.getText());

            numField = inMaxSizeField;
            myAccount.inMaxSize = Integer.parseInt(numField.getText());

            numField = inLeaveDaysField;
            myAccount.inLeaveDays = Integer.parseInt(numField.getText());
        }
        catch (NumberFormatException nfe) {
            AlertDialog.showWarningDialog(Strings.getString("enterRequired"));
            // Each number field was added directly to its tab panel, so its parent is the tab
            // component itself and this selects the right tab, incoming for three of the fields
            // and outgoing for the port.
            jTabbedPanePages.setSelectedComponent(numField.getParent());
            numField.requestFocus();
            return;
        }

        // Saving, caching the passwords and refreshing the list share one handler: any exception
        // prints and shows an error and leaves the window open for another try, and a failure
        // after the save leaves the account already stored.
        try {
            // Writes myAccount, which editAccount set to the caller's object, so that object
            // reflects the saved values.
            Context.storage.saveAccount(myAccount, true);
            Context.storePwdInCache(myAccount);
            // Refreshes the owning list before the form closes so the saved account shows there.
            parent.listAccounts();
            this_windowClosing(null);
            dispose();
        }
        catch (Exception exc) {
            exc.printStackTrace();
            AlertDialog.showErrorDialog(exc);
        }
    }

    /**
     * Needs the widgets already built, which the constructor guarantees. The account's inSSL,
     * outSSL and useSig must be non-null and useSig must hold a valid combo index, or this throws
     * part-way through filling the form. It only fills values; the check boxes that depend on them
     * are set by updateUIState.
     */
    public void editAccount(Account acnt)
    {
        // Holding the caller's object means a later OK edits that same instance rather than a
        // copy.
        myAccount = acnt;
        nameField.setText(acnt.name);
        jtfPerson.setText(acnt.person);
        jtfOrganization.setText(acnt.organization);
        emailField.setText(acnt.email);
        jtfReplyTo.setText(acnt.replyTo);

        // Any status other than NO_RECEIVE shows as ticked.
        jcbUseForReceiving.setSelected(acnt.status != Account.STAT_NO_RECEIVE);

        // A value not among the two combo items is ignored by a non-editable JComboBox, leaving
        // the previous selection in place.
        serverTypeField.setSelectedItem(acnt.serverType);
        inServerField.setText(acnt.incomingServer);

        jcbInSSL.setSelected(acnt.inSSL.equals("1"));

        outServerField.setText(acnt.outgoingServer);

        jcbOutSSL.setSelected(acnt.outSSL.equals("1"));

        // A missing smtpAuth counts as "none"; a value other than null, "0" or "1" matches neither
        // test and leaves the combo unchanged.
        if (acnt.smtpAuth == null || acnt.smtpAuth.equals("0"))
            smtpAuthComboBox.setSelectedItem(Strings.getString("AcntFormFrame.authNone"));

        if (acnt.smtpAuth != null && acnt.smtpAuth.equals("1"))
            smtpAuthComboBox.setSelectedItem(Strings.getString("AcntFormFrame.authPassword"));

        inUserField.setText(acnt.inUser);
        inPassField.setText(acnt.inPass);
        outUserField.setText(acnt.outUser);
        outPassField.setText(acnt.outPass);
        inPortField.setText(String.valueOf(acnt.inPort));
        outPortField.setText(String.valueOf(acnt.outPort));
        inMaxSizeField.setText(String.valueOf(acnt.inMaxSize));
        inLeaveDaysField.setText(String.valueOf(acnt.inLeaveDays));

        // Reverses the index-as-text encoding written by okButton_actionPerformed; a value outside
        // 0 to 2 makes setSelectedIndex throw.
        jcbUseSig.setSelectedIndex(Integer.parseInt(acnt.useSig));

        // Same null-means-off rule as smtpAuth; values other than "0" and "1" leave the box as it
        // was.
        if (acnt.useRules == null || acnt.useRules.equals("0"))
            jcbUseRules.setSelected(false);
        if (acnt.useRules != null && acnt.useRules.equals("1"))
            jcbUseRules.setSelected(true);
    }

    /**
     * Loads by id through the storage; a load failure shows an error dialog and leaves the form
     * with its defaults.
     */
    public void editAccount(String id)
    {
        try {
            editAccount(Context.storage.getAccount(id));
        }
        catch (Exception exc) {
            exc.printStackTrace();
            AlertDialog.showErrorDialog(exc);
        }
    }

    /**
     * Derives the check box states from the values that editAccount just loaded, since those
     * values alone carry them: a saved password means "store password" was on, and an empty
     * outgoing user means "same as incoming".
     */
    public void updateUIState()
    {
        /* UI state update incoming user/pass */
        if (inPassField.getPassword().length == 0) {
            jCheckBoxStoreInPass.setSelected(false);
            inPassField.setEnabled(false);
        }
        else {
            jCheckBoxStoreInPass.setSelected(true);
            inPassField.setEnabled(true);
        }

        /* UI state update outcoming user/pass */
        if (outUserField.getText().length() == 0) {
            jCheckBoxOutAsIn.setSelected(true);
            outUserField.setEnabled(false);
            jCheckBoxStoreOutPass.setEnabled(false);
        }
        else {
            jCheckBoxOutAsIn.setSelected(false);
            outUserField.setEnabled(true);
            jCheckBoxStoreOutPass.setEnabled(true);
        }

        // Runs after the user block and may re-enable the outgoing password field even when the
        // outgoing user is empty, if a password was loaded.
        if (outPassField.getPassword().length == 0) {
            jCheckBoxStoreOutPass.setSelected(false);
            outPassField.setEnabled(false);
        }
        else {
            jCheckBoxStoreOutPass.setSelected(true);
            outPassField.setEnabled(true);
        }

        // Finishes with the leave-on-server boxes, decoded from the days field.
        updateUILeaveDays();
    }

    /**
     * Decodes the leave-days number into the two check boxes: 0 means mail is not left on the
     * server, -1 means it is left with no deletion, and any other number n means it is left and
     * deleted after n days. For example 7 gives both boxes ticked and the field enabled, while -1
     * gives Leave ticked, Delete unticked and the field disabled. Other negative numbers such as
     * -3 take the n branch.
     */
    final void updateUILeaveDays()
    {
        int inLeaveDays = 0;
        try {
            inLeaveDays = Integer.parseInt(inLeaveDaysField.getText());
        }
        catch (NumberFormatException nfe) {
            // Text that is not an integer leaves all three widgets unchanged; OK will refuse that
            // value later.
            return;
        }

        // With 0 the delete box is forced ticked and locked, since nothing is kept on the server.
        if (inLeaveDays == 0) {
            jCheckBoxLeaveOnServer.setSelected(false);
            jCheckBoxDeleteAfter.setEnabled(false);
            jCheckBoxDeleteAfter.setSelected(true);
            inLeaveDaysField.setEnabled(false);
        }
        else {
            jCheckBoxLeaveOnServer.setSelected(true);
            jCheckBoxDeleteAfter.setEnabled(true);
            // Only -1 unticks the delete box, and the day count can be edited only while that box
            // is ticked.
            jCheckBoxDeleteAfter.setSelected(inLeaveDays != -1);
            inLeaveDaysField.setEnabled(jCheckBoxDeleteAfter.isSelected());
        }
    }

    private JTextField getNameField()
    {
        if (nameField == null) {
            nameField = new JTextField();
            nameField.setPreferredSize(new java.awt.Dimension(170, 20));
            TextPopup.registerComponent(nameField);
        }
        return nameField;
    }

    private JComboBox getSmtpAuthComboBox()
    {
        if (smtpAuthComboBox == null) {
            // The item texts are the same localized strings okButton_actionPerformed and
            // editAccount compare against, so the three places must stay in step.
            smtpAuthComboBox = new JComboBox(new Object[] { Strings.getString("AcntFormFrame.authNone"),
                                                           Strings.getString("AcntFormFrame.authPassword") });
            smtpAuthComboBox.setPreferredSize(new java.awt.Dimension(170, 20));
        }
        return smtpAuthComboBox;
    }

    /**
     * Tab order fixes the indexes the save handler selects: 0 common, 1 incoming, 2 outgoing.
     */
    private JTabbedPane getJTabbedPanePages()
    {
        if (jTabbedPanePages == null) {
            jTabbedPanePages = new JTabbedPane();
            jTabbedPanePages.addTab(Strings.getString("AcntFormFrame.pageCommon"), null, getJPanel1(), null);
            jTabbedPanePages.addTab(Strings.getString("AcntFormFrame.pageIncoming"), null, getJPanel2(), null);
            jTabbedPanePages.addTab(Strings.getString("AcntFormFrame.pageOutgoing"), null, getJPanel3(), null);
        }
        return jTabbedPanePages;
    }

    /**
     * Builds the common tab; labels are right-aligned in a fixed 210 pixel width so they line up
     * against their fields in the FlowLayout rows.
     */
    private JPanel getJPanel1()
    {
        if (jPanel1 == null) {

            jlUseForReceiving = new JLabel();
            jlUseForReceiving.setText(Strings.getString("AcntFormFrame.useForReceiving"));
            jlUseForReceiving.setHorizontalAlignment(SwingConstants.TRAILING);
            jlUseForReceiving.setPreferredSize(new Dimension(210, 15));

            jlOrganization = new JLabel();
            jlOrganization.setText(Strings.getString("AcntFormFrame.organization"));
            jlOrganization.setHorizontalAlignment(SwingConstants.TRAILING);
            jlOrganization.setPreferredSize(new Dimension(210, 15));

            jlReplyTo = new JLabel();
            jlReplyTo.setText(Strings.getString("AcntFormFrame.replyTo"));
            jlReplyTo.setHorizontalAlignment(SwingConstants.TRAILING);
            jlReplyTo.setPreferredSize(new Dimension(210, 15));

            jlPerson = new JLabel();
            jlPerson.setText(Strings.getString("AcntFormFrame.acntPerson"));
            jlPerson.setHorizontalAlignment(SwingConstants.TRAILING);
            jlPerson.setPreferredSize(new Dimension(210, 15));

            jlUseSig = new JLabel();
            jlUseSig.setText(Strings.getString("Signatures.useSignatures"));
            jlUseSig.setHorizontalAlignment(SwingConstants.TRAILING);
            jlUseSig.setPreferredSize(new Dimension(210, 15));
            
            nameLabel = new JLabel();
            nameLabel.setText(Strings.getString("AcntFormFrame.acntName"));
            nameLabel.setHorizontalAlignment(SwingConstants.TRAILING);
            nameLabel.setPreferredSize(new Dimension(210, 15));

            jlEmail = new JLabel();
            jlEmail.setText(Strings.getString("AcntFormFrame.emailField"));
            jlEmail.setHorizontalAlignment(SwingConstants.TRAILING);
            jlEmail.setPreferredSize(new Dimension(210, 15));

            jlUseRules = new JLabel();
            jlUseRules.setText(Strings.getString("AcntFormFrame.useRules"));
            jlUseRules.setHorizontalAlignment(SwingConstants.TRAILING);
            jlUseRules.setPreferredSize(new Dimension(210, 15));

            // Adding label then field in pairs gives one pair per row, given the frame width set
            // in initialize.
            jPanel1 = new JPanel();
            jPanel1.add(nameLabel, null);
            jPanel1.add(getNameField(), null);
            jPanel1.add(jlPerson, null);
            jPanel1.add(getJtfPerson(), null);
            jPanel1.add(jlOrganization, null);
            jPanel1.add(getJtfOrganization(), null);
            jPanel1.add(jlEmail, null);
            jPanel1.add(getEmailField(), null);
            jPanel1.add(jlReplyTo, null);
            jPanel1.add(getJtfReplyTo(), null);
            jPanel1.add(jlUseSig, null);
            jPanel1.add(getJcbUseSig(), null);
            jPanel1.add(jlUseRules, null);
            jPanel1.add(getJcbUseRules(), null);
            jPanel1.add(jlUseForReceiving, null);
            jPanel1.add(getJcbUseForReceiving(), null);
        }
        return jPanel1;
    }

    /**
     * Builds the incoming tab; the leave-on-server, delete-after and days widgets at the end work
     * as one group driven by updateUILeaveDays and the two check box handlers.
     */
    private JPanel getJPanel2()
    {
        if (jPanel2 == null) {

            jlInSSL = new JLabel();
            jlInSSL.setText(Strings.getString("AcntFormFrame.useSSL"));
            jlInSSL.setHorizontalAlignment(SwingConstants.TRAILING);
            jlInSSL.setPreferredSize(new Dimension(210, 15));
            jLabelDeleteAfter = new JLabel();
            jLabelDeleteAfter.setText(Strings.getString("AcntFormFrame.acntDeleteAfter"));
            jLabelDeleteAfter.setHorizontalAlignment(SwingConstants.TRAILING);
            jLabelDeleteAfter.setPreferredSize(new Dimension(210, 15));
            jLabelLeaveOnServer = new JLabel();
            jLabelLeaveOnServer.setText(Strings.getString("AcntFormFrame.acntLeaveOnServer"));
            jLabelLeaveOnServer.setHorizontalAlignment(SwingConstants.TRAILING);
            jLabelLeaveOnServer.setPreferredSize(new Dimension(210, 15));
            jLabelInLeaveDays = new JLabel();
            jLabelInLeaveDays.setText(Strings.getString("AcntFormFrame.acntDeleteAfterDays"));
            jLabelInLeaveDays.setHorizontalAlignment(SwingConstants.TRAILING);
            jLabelInLeaveDays.setPreferredSize(new Dimension(210, 15));
            jLabelInMaxSize = new JLabel();
            jLabelInMaxSize.setText(Strings.getString("AcntFormFrame.acntMaxMessageSize"));
            jLabelInMaxSize.setHorizontalAlignment(SwingConstants.TRAILING);
            jLabelInMaxSize.setPreferredSize(new Dimension(210, 15));
            jLabelInPort = new JLabel();
            jLabelInPort.setText(Strings.getString("AcntFormFrame.acntInPort"));
            jLabelInPort.setHorizontalAlignment(SwingConstants.TRAILING);
            jLabelInPort.setPreferredSize(new Dimension(210, 15));
            jLabelStoreInPass = new JLabel();
            jLabelStoreInPass.setText(Strings.getString("AcntFormFrame.acntStoreInPass"));
            jLabelStoreInPass.setHorizontalAlignment(SwingConstants.TRAILING);
            jLabelStoreInPass.setPreferredSize(new Dimension(210, 15));
            jlSrvType = new JLabel();
            jlSrvType.setText(Strings.getString("AcntFormFrame.srvTypeField"));
            jlSrvType.setHorizontalAlignment(SwingConstants.TRAILING);
            jlSrvType.setPreferredSize(new Dimension(210, 15));
            jlInSrv = new JLabel();
            jlInSrv.setText(Strings.getString("AcntFormFrame.inSrvField"));
            jlInSrv.setHorizontalAlignment(SwingConstants.TRAILING);
            jlInSrv.setPreferredSize(new Dimension(210, 15));
            jlInUser = new JLabel();
            jlInUser.setText(Strings.getString("AcntFormFrame.userField"));
            jlInUser.setHorizontalAlignment(SwingConstants.TRAILING);
            jlInUser.setPreferredSize(new Dimension(210, 15));
            jlInPass = new JLabel();
            jlInPass.setText(Strings.getString("AcntFormFrame.passField"));
            jlInPass.setHorizontalAlignment(SwingConstants.TRAILING);
            jlInPass.setPreferredSize(new Dimension(210, 15));

            // Number fields are added straight to this panel, which okButton_actionPerformed
            // relies on when it selects the tab through getParent.
            jPanel2 = new JPanel();

            jPanel2.add(jlSrvType, null);
            jPanel2.add(getServerTypeField(), null);

            jPanel2.add(jlInSrv, null);
            jPanel2.add(getInServerField(), null);

            jPanel2.add(jLabelInPort, null);
            jPanel2.add(getInPortField(), null);

            jPanel2.add(jlInSSL, null);
            jPanel2.add(getJcbInSSL(), null);

            jPanel2.add(jlInUser, null);
            jPanel2.add(getInUserField(), null);

            jPanel2.add(jLabelStoreInPass, null);
            jPanel2.add(getJCheckBoxStoreInPass(), null);

            jPanel2.add(jlInPass, null);
            jPanel2.add(getInPassField(), null);

            jPanel2.add(jLabelInMaxSize, null);
            jPanel2.add(getInMaxSizeField(), null);

            jPanel2.add(jLabelLeaveOnServer, null);
            jPanel2.add(getJCheckBoxLeaveOnServer(), null);

            jPanel2.add(jLabelDeleteAfter, null);
            jPanel2.add(getJCheckBoxDeleteAfter(), null);

            jPanel2.add(jLabelInLeaveDays, null);
            jPanel2.add(getInLeaveDaysField(), null);
        }
        return jPanel2;
    }

    /**
     * Builds the outgoing tab; the "same as incoming" box sits above the user and password rows it
     * enables and disables.
     */
    private JPanel getJPanel3()
    {
        if (jPanel3 == null) {

            jlOutSSL = new JLabel();
            jlOutSSL.setText(Strings.getString("AcntFormFrame.useSSL"));
            jlOutSSL.setHorizontalAlignment(SwingConstants.TRAILING);
            jlOutSSL.setPreferredSize(new Dimension(210, 15));

            jLabelOutPort = new JLabel();
            jLabelOutPort.setText(Strings.getString("AcntFormFrame.acntOutPort"));
            jLabelOutPort.setHorizontalAlignment(SwingConstants.TRAILING);
            jLabelOutPort.setPreferredSize(new Dimension(210, 15));
            jLabelStoreOutPass = new JLabel();
            jLabelStoreOutPass.setText(Strings.getString("AcntFormFrame.acntStoreOutPass"));
            jLabelStoreOutPass.setHorizontalAlignment(SwingConstants.TRAILING);
            jLabelStoreOutPass.setPreferredSize(new Dimension(210, 15));
            jLabelOutAsIn = new JLabel();
            jLabelOutAsIn.setText(Strings.getString("AcntFormFrame.acntPassOutAsIn"));
            jLabelOutAsIn.setHorizontalAlignment(SwingConstants.TRAILING);
            jLabelOutAsIn.setPreferredSize(new Dimension(210, 15));
            jlOutPass = new JLabel();
            jlOutPass.setText(Strings.getString("AcntFormFrame.passField"));
            jlOutPass.setHorizontalAlignment(SwingConstants.TRAILING);
            jlOutPass.setPreferredSize(new Dimension(210, 15));
            jlOutUser = new JLabel();
            jlOutUser.setText(Strings.getString("AcntFormFrame.userField"));
            jlOutUser.setHorizontalAlignment(SwingConstants.TRAILING);
            jlOutUser.setPreferredSize(new Dimension(210, 15));
            jlSmtpAuth = new JLabel();
            jlSmtpAuth.setText(Strings.getString("AcntFormFrame.smtpAuthField"));
            jlSmtpAuth.setHorizontalAlignment(SwingConstants.TRAILING);
            jlSmtpAuth.setPreferredSize(new Dimension(210, 15));
            jlOutSrv = new JLabel();
            jlOutSrv.setText(Strings.getString("AcntFormFrame.outSrvField"));
            jlOutSrv.setHorizontalAlignment(SwingConstants.TRAILING);
            jlOutSrv.setPreferredSize(new Dimension(210, 15));

            // The outgoing port field is added straight to this panel for the same getParent tab
            // lookup.
            jPanel3 = new JPanel();

            jPanel3.add(jlOutSrv, null);
            jPanel3.add(getOutServerField(), null);
            jPanel3.add(jLabelOutPort, null);
            jPanel3.add(getOutPortField(), null);
            jPanel3.add(jlOutSSL, null);
            jPanel3.add(getJcbOutSSL(), null);

            jPanel3.add(jlSmtpAuth, null);
            jPanel3.add(getSmtpAuthComboBox(), null);

            jPanel3.add(jLabelOutAsIn, null);
            jPanel3.add(getJCheckBoxOutAsIn(), null);

            jPanel3.add(jlOutUser, null);
            jPanel3.add(getOutUserField(), null);

            jPanel3.add(jLabelStoreOutPass, null);
            jPanel3.add(getJCheckBoxStoreOutPass(), null);

            jPanel3.add(jlOutPass, null);
            jPanel3.add(getOutPassField(), null);
        }
        return jPanel3;
    }

    private JPanel getJPanel4()
    {
        if (jPanel4 == null) {
            jPanel4 = new JPanel();
            jPanel4.add(getOkButton(), null);
            jPanel4.add(getCancelButton(), null);
        }
        return jPanel4;
    }

    /**
     * Unticking clears the password as well as disabling it, so a later OK saves an empty incoming
     * password.
     */
    private JCheckBox getJCheckBoxStoreInPass()
    {
        if (jCheckBoxStoreInPass == null) {
            jCheckBoxStoreInPass = new JCheckBox();
            jCheckBoxStoreInPass.setPreferredSize(new Dimension(170, 20));
            jCheckBoxStoreInPass.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    if (jCheckBoxStoreInPass.isSelected()) {
                        inPassField.setEnabled(true);
                    }
                    else {
                        inPassField.setEnabled(false);
                        inPassField.setText("");
                    }
                }
            });
        }
        return jCheckBoxStoreInPass;
    }

    /**
     * Ticking clears and locks the outgoing user and password, so a later OK saves them empty and
     * updateUIState shows the box ticked again on the next edit.
     */
    private JCheckBox getJCheckBoxOutAsIn()
    {
        if (jCheckBoxOutAsIn == null) {
            jCheckBoxOutAsIn = new JCheckBox();
            jCheckBoxOutAsIn.setPreferredSize(new Dimension(170, 20));
            jCheckBoxOutAsIn.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    if (jCheckBoxOutAsIn.isSelected()) {
                        outUserField.setEnabled(false);
                        outUserField.setText("");
                        jCheckBoxStoreOutPass.setEnabled(false);
                        jCheckBoxStoreOutPass.setSelected(false);
                        outPassField.setEnabled(false);
                        outPassField.setText("");
                    }
                    else {
                        // Unticking re-enables the user and the store box but leaves storing off,
                        // so the password field stays disabled until the store box is ticked.
                        outUserField.setEnabled(true);
                        jCheckBoxStoreOutPass.setEnabled(true);
                        jCheckBoxStoreOutPass.setSelected(false);
                    }
                }
            });
        }
        return jCheckBoxOutAsIn;
    }

    /**
     * Same clear-on-untick rule as the incoming store box, for the outgoing password.
     */
    private JCheckBox getJCheckBoxStoreOutPass()
    {
        if (jCheckBoxStoreOutPass == null) {
            jCheckBoxStoreOutPass = new JCheckBox();
            jCheckBoxStoreOutPass.setPreferredSize(new Dimension(170, 20));
            jCheckBoxStoreOutPass.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    if (jCheckBoxStoreOutPass.isSelected()) {
                        outPassField.setEnabled(true);
                    }
                    else {
                        outPassField.setEnabled(false);
                        outPassField.setText("");
                    }
                }
            });
        }
        return jCheckBoxStoreOutPass;
    }

    private JTextField getInPortField()
    {
        if (inPortField == null) {
            inPortField = new JTextField();
            inPortField.setPreferredSize(new Dimension(170, 20));
            // Starts at -1, which parses, so OK accepts an untouched port field; the value is
            // saved as parsed.
            inPortField.setText("-1");
            TextPopup.registerComponent(inPortField);
        }
        return inPortField;
    }

    private JTextField getInMaxSizeField()
    {
        if (inMaxSizeField == null) {
            inMaxSizeField = new JTextField();
            inMaxSizeField.setPreferredSize(new Dimension(170, 20));
            inMaxSizeField.setText("-1");
            TextPopup.registerComponent(inMaxSizeField);
        }
        return inMaxSizeField;
    }

    /**
     * Holds the encoded leave-days number described at updateUILeaveDays.
     */
    private JTextField getInLeaveDaysField()
    {
        if (inLeaveDaysField == null) {
            inLeaveDaysField = new JTextField();
            inLeaveDaysField.setPreferredSize(new Dimension(170, 20));
            // Re-decodes on focus loss so typing 0 or -1 by hand updates the check boxes at once.
            inLeaveDaysField.addFocusListener(new FocusAdapter() {

                public void focusLost(FocusEvent e)
                {
                    updateUILeaveDays();
                }
            });
            // The default 0 matches the unticked leave box of a new form: mail is not left on the
            // server.
            inLeaveDaysField.setText("0");
            TextPopup.registerComponent(inLeaveDaysField);

        }
        return inLeaveDaysField;
    }

    private JTextField getOutPortField()
    {
        if (outPortField == null) {
            outPortField = new JTextField();
            outPortField.setPreferredSize(new Dimension(170, 20));
            outPortField.setText("-1");
            TextPopup.registerComponent(outPortField);
        }
        return outPortField;
    }

    private JCheckBox getJCheckBoxLeaveOnServer()
    {
        if (jCheckBoxLeaveOnServer == null) {
            jCheckBoxLeaveOnServer = new JCheckBox();
            jCheckBoxLeaveOnServer.setPreferredSize(new Dimension(170, 20));
            jCheckBoxLeaveOnServer.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    jCheckBoxLeaveOnServer_actionPerformed(e);
                }
            });
        }
        return jCheckBoxLeaveOnServer;
    }

    /**
     * Writes the encoded value straight into the days field, so the field text and the boxes agree
     * without waiting for updateUILeaveDays.
     */
    void jCheckBoxLeaveOnServer_actionPerformed(ActionEvent e)
    {
        if (jCheckBoxLeaveOnServer.isSelected()) {
            jCheckBoxDeleteAfter.setEnabled(true);
            jCheckBoxDeleteAfter.setSelected(false);
            inLeaveDaysField.setEnabled(false);
            // -1 means kept on the server with no deletion; the delete box starts unticked to
            // match.
            inLeaveDaysField.setText(String.valueOf(-1));
        }
        else {
            // 0 means nothing is kept, so deletion is forced on and locked.
            jCheckBoxDeleteAfter.setSelected(true);
            jCheckBoxDeleteAfter.setEnabled(false);
            inLeaveDaysField.setEnabled(false);
            inLeaveDaysField.setText(String.valueOf(0));
        }
    }

    private JCheckBox getJCheckBoxDeleteAfter()
    {
        if (jCheckBoxDeleteAfter == null) {
            jCheckBoxDeleteAfter = new JCheckBox();
            jCheckBoxDeleteAfter.setPreferredSize(new Dimension(170, 20));
            jCheckBoxDeleteAfter.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    jCheckBoxDeleteAfter_actionPerformed(e);
                }
            });
        }
        return jCheckBoxDeleteAfter;
    }

    /**
     * Ticking seeds a one-day period the user can edit; unticking falls back to -1, keep forever.
     */
    void jCheckBoxDeleteAfter_actionPerformed(ActionEvent e)
    {
        if (jCheckBoxDeleteAfter.isSelected()) {
            inLeaveDaysField.setEnabled(true);
            inLeaveDaysField.setText("1");
        }
        else {
            inLeaveDaysField.setEnabled(false);
            inLeaveDaysField.setText("-1");
        }
    }

    private JCheckBox getJcbUseRules()
    {
        if (jcbUseRules == null) {
            jcbUseRules = new JCheckBox();
            jcbUseRules.setPreferredSize(new Dimension(170, 20));
        }
        return jcbUseRules;
    }

    /**
     * The item order fixes the saved useSig index: 0 no signature, 1 use, 2 use default.
     */
    private JComboBox getJcbUseSig()
    {
        if (jcbUseSig == null) {
            String useSig[] = { Strings.getString("Signatures.sigNotUse"), Strings.getString("Signatures.sigUse"),
                    Strings.getString("Signatures.sigUseDefault") };
            jcbUseSig = new JComboBox(useSig);
            jcbUseSig.setPreferredSize(new Dimension(170, 20));
        }
        return jcbUseSig;
    }

    private JCheckBox getJcbInSSL()
    {
        if (jcbInSSL == null) {
            jcbInSSL = new JCheckBox();
            jcbInSSL.setPreferredSize(new Dimension(170, 20));
        }
        return jcbInSSL;
    }

    private JCheckBox getJcbOutSSL()
    {
        if (jcbOutSSL == null) {
            jcbOutSSL = new JCheckBox();
            jcbOutSSL.setPreferredSize(new Dimension(170, 20));
        }
        return jcbOutSSL;
    }

    private JTextField getJtfPerson()
    {
        if (jtfPerson == null) {
            jtfPerson = new JTextField();
            jtfPerson.setPreferredSize(new Dimension(170, 20));
            TextPopup.registerComponent(jtfPerson);
        }
        return jtfPerson;
    }

    private JTextField getJtfReplyTo()
    {
        if (jtfReplyTo == null) {
            jtfReplyTo = new JTextField();
            jtfReplyTo.setPreferredSize(new Dimension(170, 20));
            TextPopup.registerComponent(jtfReplyTo);
        }
        return jtfReplyTo;
    }

    private JTextField getJtfOrganization()
    {
        if (jtfOrganization == null) {
            jtfOrganization = new JTextField();
            jtfOrganization.setPreferredSize(new Dimension(170, 20));
            TextPopup.registerComponent(jtfOrganization);
        }
        return jtfOrganization;
    }

    private JCheckBox getJcbUseForReceiving()
    {
        if (jcbUseForReceiving == null) {
            jcbUseForReceiving = new JCheckBox();
            jcbUseForReceiving.setPreferredSize(new Dimension(170, 20));
            // Ticked by default so a new account is used for receiving unless the user turns it
            // off.
            jcbUseForReceiving.setSelected(true);
        }
        return jcbUseForReceiving;
    }
}
