/*
 * A three-step Swing wizard that collects a new mail account and saves it. Step one asks for the
 * person and email address; step two asks for the server type, incoming server and credentials,
 * the outgoing server, and whether SMTP authentication is used; step three asks for separate
 * outgoing credentials. The Previous and Next buttons swap one step panel in and out of the centre
 * of the content pane, and panelIdx tracks which step is showing. The SMTP-auth checkbox decides
 * whether step three can be reached and whether Finish is enabled. Finish builds an Account from
 * every field, stores it, refreshes the owning AccountsFrame and closes the window.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A frame that runs the account wizard. Step panels and their widgets are built lazily by getter
 * methods, so a step's fields stay null until its getter first runs. The navigation listeners
 * depend on that order.
 */
public class AccountWizard extends JFrame {

    static final long serialVersionUID = 6767896100312300001L;
    
    /**
     * The key under which Context stores this window's screen position between openings.
     */
    private final String WIN_ID = "account_wizard";
    
    /**
     * The BorderLayout pane holding the navigation bar, the padding panels and whichever step
     * panel is current in CENTER.
     */
    private JPanel jContentPane = null;
    
    private JPanel aw1Panel = null;
    
    private JPanel aw2Panel = null;
    
    private JLabel jlPerson = null;

    private JTextField jtfPerson = null;
  
    private JLabel jlEmail = null;

    private JTextField jtfEmail = null;
    
    private JLabel jlSrvType = null;

    private JComboBox jcbSrvType = null;
    
    private JLabel jlInSrv = null;

    private JTextField jtfInSrv = null;

    private JLabel jlInUser = null;
    private JTextField jtfInUser = null;
    
    private JLabel jlInPass = null;

    private JPasswordField jpfInPass = null;
    
    private JLabel jlOutSrv = null;

    private JTextField jtfOutSrv = null;

    private JPanel navPanel  = null;

    private JButton jbPrev = null;

    private JButton jbNext = null;

    private JButton jbCancel = null;

    private JButton jbFinish = null;

    /**
     * The accounts window that is refreshed after a successful save; it must be set through
     * setParent before Finish is pressed.
     */
    private AccountsFrame parent = null;

    /**
     * Builds the whole frame first and then moves it to the position last saved under WIN_ID.
     */
    public AccountWizard() {
        super();
        initialize();
        setLocation(Context.getWindowPosition(WIN_ID));
    }

    /**
     * This method initializes this
     */
    private void initialize() {
        // The frame is fixed at 478 by 321 pixels and is not resizable, because the step panels
        // rely on FlowLayout wrapping at this width.
        this.setSize(478, 321);
        // Closing the window with the title bar saves its position, the same as Cancel does.
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                this_windowClosing(e);
            }
        });
        this.setResizable(false);
        this.setContentPane(getJContentPane());
        this.setTitle(Strings.getString("AccountWizard.title"));
    }

    /**
     * Saves the current frame location under WIN_ID. The event argument is not used, which is why
     * Cancel can pass null.
     */
    void this_windowClosing(java.awt.event.WindowEvent e) {
        Context.setWindowPosition(WIN_ID, this.getLocation());
    }

    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            // Only step one is added at build time; steps two and three are swapped into CENTER
            // later by the navigation buttons.
            jContentPane.setLayout(new BorderLayout());
            jContentPane.add(getNavPanel(), BorderLayout.SOUTH);
            jContentPane.add(getAw1Panel(), BorderLayout.CENTER);
            // The north, west and east panels are empty and only give the step panel a margin of
            // 70 pixels above and 40 pixels on each side.
            jContentPane.add(getTopPanel(), BorderLayout.NORTH);
            jContentPane.add(getLeftPanel(), BorderLayout.WEST);
            jContentPane.add(getRightPanel(), BorderLayout.EAST);
        }
        return jContentPane;
    }

    /**
     * Builds step one, with the person and email rows. Each label is 170 pixels wide and each
     * field 200, so each pair spans 370 pixels and the rows line up under FlowLayout.
     */
    private JPanel getAw1Panel() {
        if (aw1Panel == null) {
            jlEmail = new JLabel();
            jlEmail.setText(Strings.getString("AcntFormFrame.emailField"));
            jlEmail.setHorizontalAlignment(SwingConstants.RIGHT);
            jlEmail.setPreferredSize(new Dimension(170, 16));
            jlPerson = new JLabel();
            jlPerson.setText(Strings.getString("AcntFormFrame.acntPerson"));
            jlPerson.setPreferredSize(new Dimension(170, 16));
            jlPerson.setHorizontalAlignment(SwingConstants.RIGHT);
            jlPerson.setName("jlPerson");
            aw1Panel = new JPanel();
            aw1Panel.setLayout(new FlowLayout());
            aw1Panel.setSize(325, 55);
            aw1Panel.setPreferredSize(new Dimension(200, 20));
            aw1Panel.add(jlPerson, null);
            aw1Panel.add(getJtfPerson(), null);
            
            aw1Panel.add(jlEmail, null);
            aw1Panel.add(getJtfEmail(), null);
        }
        return aw1Panel;
    }

    /**
     * Builds step two. Label and field widths are paired as 170 with 200 or 210 with 160, so every
     * row totals 370 pixels and the columns stay aligned.
     */
    private JPanel getAw2Panel() {
        if (aw2Panel == null) {
            // The SMTP-auth checkbox is built here, inside step two. Next's handler calls this
            // method before it reads jcbSmtpAuth, so the checkbox exists by the time its state is
            // read.
            jlSmtpAuth = new JLabel();
            jlSmtpAuth.setText(Strings.getString("AccountWizard.useAuth"));
            jlSmtpAuth.setHorizontalAlignment(SwingConstants.RIGHT);
            jlSmtpAuth.setPreferredSize(new Dimension(210, 16));
            jlOutSrv = new JLabel();
            jlOutSrv.setText(Strings.getString("AcntFormFrame.outSrvField"));
            jlOutSrv.setHorizontalAlignment(SwingConstants.RIGHT);
            jlOutSrv.setPreferredSize(new Dimension(170, 16));
           
            jlInPass = new JLabel();
            jlInPass.setText(Strings.getString("AcntFormFrame.passField"));
            jlInPass.setHorizontalAlignment(SwingConstants.RIGHT);
            jlInPass.setPreferredSize(new Dimension(210, 16));
            jlInUser = new JLabel();
            jlInUser.setText(Strings.getString("AcntFormFrame.userField"));
            jlInUser.setHorizontalAlignment(SwingConstants.RIGHT);
            jlInUser.setPreferredSize(new Dimension(210, 16));
            jlInSrv = new JLabel();
            jlInSrv.setText(Strings.getString("AcntFormFrame.inSrvField"));
            jlInSrv.setHorizontalAlignment(SwingConstants.RIGHT);
            jlInSrv.setPreferredSize(new Dimension(170, 16));
            jlSrvType = new JLabel();
            jlSrvType.setText(Strings.getString("AcntFormFrame.srvTypeField"));
            jlSrvType.setHorizontalAlignment(SwingConstants.RIGHT);
            jlSrvType.setPreferredSize(new Dimension(170, 16));
            aw2Panel = new JPanel();
            aw2Panel.setSize(395, 158);
            // The components are added as label, field pairs in reading order; FlowLayout wraps
            // each pair onto its own row.
            aw2Panel.add(jlSrvType, null);
            aw2Panel.add(getJcbSrvType(), null);
            aw2Panel.add(jlInSrv, null);
            aw2Panel.add(getJtfInSrv(), null);
            aw2Panel.add(jlInUser, null);
            aw2Panel.add(getJtfInUser(), null);
            aw2Panel.add(jlInPass, null);
            aw2Panel.add(getJpfInPass(), null);
            aw2Panel.add(jlOutSrv, null);
            aw2Panel.add(getJtfOutSrv(), null);

           
            
            // The authentication checkbox is the last row, and its state decides whether the
            // wizard goes on to step three.
            aw2Panel.add(jlSmtpAuth, null);
            aw2Panel.add(getJcbSmtpAuth(), null);
        }
        return aw2Panel;
    }
    

    /**
     * This method initializes jtfPerson
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getJtfPerson() {
        if (jtfPerson == null) {
            jtfPerson = new JTextField();
            jtfPerson.setPreferredSize(new Dimension(200, 20));
            TextPopup.registerComponent(jtfPerson);
        }
        return jtfPerson;
    }

   

    /**
     * This method initializes jtfEmail	
     * 	
     * @return javax.swing.JTextField	
     */
    private JTextField getJtfEmail() {
        if (jtfEmail == null) {
            jtfEmail = new JTextField();
            jtfEmail.setPreferredSize(new Dimension(200, 20));
            TextPopup.registerComponent(jtfEmail);
        }
        return jtfEmail;
    }

    
    /**
     * This method initializes jcbSrvType	
     * 	
     * @return javax.swing.JComboBox	
     */
    private JComboBox getJcbSrvType() {
        if (jcbSrvType == null) {
            // The only server types offered are pop3 and imap, and the selected string is copied
            // into the Account as it stands.
            jcbSrvType = new JComboBox<>(new String[] {"pop3","imap"});
            jcbSrvType.setPreferredSize(new Dimension(200, 20));
        }
        return jcbSrvType;
    }

    /**
     * This method initializes jtfInSrv	
     * 	
     * @return javax.swing.JTextField	
     */
    private JTextField getJtfInSrv() {
        if (jtfInSrv == null) {
            jtfInSrv = new JTextField();
            jtfInSrv.setPreferredSize(new Dimension(200, 20));
            TextPopup.registerComponent(jtfInSrv);
        }
        return jtfInSrv;
    }

    
    /**
     * This method initializes jtfInUser
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getJtfInUser() {
        if (jtfInUser == null) {
            jtfInUser = new JTextField();
            // The user field is 160 wide to match its 210-wide label, keeping the 370-pixel row
            // total.
            jtfInUser.setPreferredSize(new Dimension(160, 20));
            TextPopup.registerComponent(jtfInUser);
        }
        return jtfInUser;
    }
    
   
    /**
     * This method initializes jpfInPass
     * 
     * @return javax.swing.JPasswordField
     */
    private JPasswordField getJpfInPass() {
        if (jpfInPass == null) {
            jpfInPass = new JPasswordField();
            jpfInPass.setPreferredSize(new Dimension(160, 20));
        }
        return jpfInPass;
    }   
    
    /**
     * This method initializes jtfOutSrv
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getJtfOutSrv() {
        if (jtfOutSrv == null) {
            jtfOutSrv = new JTextField();
            jtfOutSrv.setPreferredSize(new Dimension(200, 20));
            TextPopup.registerComponent(jtfOutSrv);
        }
        return jtfOutSrv;
    }
    
   
    
    /**
     * This method initializes navPanel	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getNavPanel() {
        if (navPanel == null) {
            navPanel = new JPanel();
            // The 10-pixel width is ignored because BorderLayout stretches SOUTH to the frame
            // width; only the 40-pixel height matters.
            navPanel.setPreferredSize(new Dimension(10, 40));
            navPanel.add(getJbPrev(), null);
            navPanel.add(getJbNext(), null);
            // Finish is placed before Cancel, and it stays disabled until the handlers below
            // enable it.
            navPanel.add(getJbFinish(), null);
            navPanel.add(getJbCancel(), null);
        }
        return navPanel;
    }

    /**
     * This method initializes jbPrev	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getJbPrev() {
        if (jbPrev == null) {
            jbPrev = new JButton();
            jbPrev.setText(Strings.getString("previousButton"));
            // Previous starts disabled because the wizard opens on step one, where there is
            // nothing to go back to.
            jbPrev.setEnabled(false);
            jbPrev.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Going back from step two to one always re-enables Next. Going back from
                    // three to two enables Next only if authentication is ticked, because step
                    // three is reachable only then. Finish is left in whatever state it had.
                    switch (panelIdx) {
                    case 2:
                        jContentPane.remove(getAw2Panel());
                        jContentPane.add(getAw1Panel(), BorderLayout.CENTER);
                        jbNext.setEnabled(true);
                        jbPrev.setEnabled(false);
                        // After a CENTER component is swapped, resetting the pane's UI makes it
                        // lay out again and repaint, so the new step appears.
                        jContentPane.updateUI();
                        panelIdx = 1;
                        break;
                    case 3:
                        jContentPane.remove(getAw3Panel());
                        jContentPane.add(getAw2Panel(), BorderLayout.CENTER);
                        jbNext.setEnabled(jcbSmtpAuth.isSelected());
                        jbPrev.setEnabled(true);
                        jContentPane.updateUI();
                        panelIdx = 2;
                    }
                }
            });
        }
        return jbPrev;
    }
    
    /**
     * The current step, from 1 to 3. Both navigation handlers read it to choose the transition and
     * set it afterwards.
     */
    private int panelIdx = 1;

    /**
     * This method initializes jbNext	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getJbNext() {
        if (jbNext == null) {
            jbNext = new JButton();
            jbNext.setText(Strings.getString("nextButton"));
            jbNext.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // From step one, Next goes to step two. From step two, Next goes to step
                    // three, where Next is disabled because there is no further step.
                    switch (panelIdx) {
                    case 1:
                        jContentPane.remove(getAw1Panel());
                        jContentPane.add(getAw2Panel(), BorderLayout.CENTER);
                        // On step two, Next is usable only if SMTP authentication is ticked. For
                        // example, a fresh wizard has the box unticked, so Next is disabled and
                        // Finish becomes enabled instead.
                        jbNext.setEnabled(jcbSmtpAuth.isSelected());
                        jbPrev.setEnabled(true);
                        // Finish is only ever turned on here, never off. Once step three has
                        // enabled it, returning to step two with authentication still ticked keeps
                        // Finish enabled.
                        if (!jbFinish.isEnabled())
                            jbFinish.setEnabled(!jcbSmtpAuth.isSelected());
                        jContentPane.updateUI();
                        panelIdx = 2;
                        break;
                    case 2:
                        jContentPane.remove(getAw2Panel());
                        jContentPane.add(getAw3Panel(), BorderLayout.CENTER);
                        jbNext.setEnabled(false);
                        jbPrev.setEnabled(true);
                        // Reaching step three always makes Finish available, whatever the checkbox
                        // on step three shows.
                        if (!jbFinish.isEnabled())
                            jbFinish.setEnabled(true);
                        jContentPane.updateUI();
                        panelIdx = 3;
                    }
                }
            });
        }
        return jbNext;
    }

    /**
     * This method initializes jbCancel	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getJbCancel() {
        if (jbCancel == null) {
            jbCancel = new JButton();
            jbCancel.setText(Strings.getString("cancelButton"));
            jbCancel.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The window is disposed first and its position saved afterwards; the location
                    // is still readable after dispose.
                    dispose();
                    this_windowClosing(null);
                }
            });
        }
        return jbCancel;
    }

    /**
     * This method initializes jbFinish	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getJbFinish() {
        if (jbFinish == null) {
            jbFinish = new JButton();
            jbFinish.setText(Strings.getString("saveButton"));
            // Finish starts disabled, so an account can't be saved from step one.
            jbFinish.setEnabled(false);
            jbFinish.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                        // The Account is built from every field on all steps. The person name is
                        // copied as typed, the password as typed, and the other text fields are
                        // trimmed.
                        Account acnt = new Account();
                        acnt.person = jtfPerson.getText();
                        acnt.email = jtfEmail.getText().trim();
                        acnt.serverType = (String)jcbSrvType.getSelectedItem();
                        acnt.incomingServer = jtfInSrv.getText().trim();
                        acnt.inUser = jtfInUser.getText().trim();
                        // The password is read as a char array and turned into a String for the
                        // Account.
                        acnt.inPass = String.valueOf(jpfInPass.getPassword());
                        acnt.outgoingServer = jtfOutSrv.getText().trim();
                        
                        // The account's display name falls back in order: incoming server, then
                        // email, then the literal "<noname>". For example, an empty server with
                        // email "a@b" gives the name "a@b".
                        if (!acnt.incomingServer.equals(""))
                            acnt.name = acnt.incomingServer;
                        else if (!acnt.email.equals(""))
                            acnt.name = acnt.email;
                        else
                            acnt.name = "<noname>";
                        // The step-three widgets exist here because Finish can be enabled with
                        // authentication ticked only after step three has been shown and built.
                        if (jcbSmtpAuth.isSelected()) {
                            acnt.smtpAuth = "1";
                            // With "outgoing same as incoming" ticked, which is the default,
                            // outUser and outPass are left unset on the Account.
                            if (!jcbOutAsIn.isSelected()) {
                                acnt.outUser = jtfOutUser.getText().trim();
                                acnt.outPass = String.valueOf(jpfOutPass.getPassword());
                            }
                        } else {
                            // smtpAuth is stored as the string "1" or "0", not as a boolean.
                            acnt.smtpAuth = "0";
                        }
                        try {
                            // Storing, refreshing the parent list and closing all run in one try,
                            // so a failure at any point leaves the wizard open with the user's
                            // input intact.
                            Context.storage.saveAccount(acnt, true);
                            parent.listAccounts();
                            dispose();
                        } catch (Exception exc) {
                            // Any exception, including one from the parent refresh after a
                            // successful store, is printed and shown in an error dialog.
                            exc.printStackTrace();
                            dornelix.gui.AlertDialog.showErrorDialog(exc);
                        }
                }
            });
        }
        return jbFinish;
    }

    /**
     * Links the wizard to the accounts window that Finish refreshes; call this before showing the
     * wizard.
     */
    public void setParent(AccountsFrame parent) {
        this.parent = parent;
    }
    
    /**
     * Empty panels used only as margins around the step panel, each sized through its preferred
     * dimension.
     */
    private JPanel topPanel = null;

    private JPanel leftPanel = null;
    
    private JPanel rightPanel = null;

    private JLabel jlSmtpAuth = null;

    private JCheckBox jcbSmtpAuth = null;
  
    private JPanel getTopPanel() {
        if (topPanel == null) {
            topPanel = new JPanel();
            topPanel.setPreferredSize(new Dimension(10, 70));
        }
        return topPanel;
    }
    
    private JPanel getLeftPanel() {
        if (leftPanel == null) {
            leftPanel = new JPanel();
            leftPanel.setPreferredSize(new Dimension(40, 10));
        }
        return leftPanel;
    }
    
    private JPanel getRightPanel() {
        if (rightPanel == null) {
            rightPanel = new JPanel();
            rightPanel.setPreferredSize(new Dimension(40, 10));
        }
        return rightPanel;
    }

  
    /**
     * This method initializes jcbSmtpAuth	
     * 	
     * @return javax.swing.JCheckBox	
     */
    private JCheckBox getJcbSmtpAuth() {
        if (jcbSmtpAuth == null) {
            jcbSmtpAuth = new JCheckBox();
            jcbSmtpAuth.setPreferredSize(new Dimension(160, 20));
            jcbSmtpAuth.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Ticking authentication on step two enables Next and disables Finish, so the
                    // user has to visit step three. Unticking does the opposite, making step two
                    // the last step.
                    jbNext.setEnabled(jcbSmtpAuth.isSelected());
                    jbFinish.setEnabled(!jcbSmtpAuth.isSelected());
                }
            });
        }
        return jcbSmtpAuth;
    }
    
    private JPanel aw3Panel = null;

    private JLabel jlOutAsIn = null;

    private JCheckBox jcbOutAsIn = null;

    private JLabel jlOutUser = null;

    private JTextField jtfOutUser = null;

    private JLabel jlOutPass = null;

    private JPasswordField jpfOutPass = null;

    /**
     * Builds step three, with the outgoing credentials. Its rows also total 370 pixels: 170 plus
     * 200 for the checkbox row and 210 plus 160 for the user and password rows.
     */
    private JPanel getAw3Panel() {
        if (aw3Panel == null) {
            jlOutAsIn = new JLabel();
            jlOutAsIn.setText(Strings.getString("AcntFormFrame.acntPassOutAsIn"));
            jlOutAsIn.setHorizontalAlignment(SwingConstants.RIGHT);
            jlOutAsIn.setPreferredSize(new Dimension(170, 16));
            jlOutUser = new JLabel();
            jlOutUser.setText(Strings.getString("AcntFormFrame.userField"));
            jlOutUser.setHorizontalAlignment(SwingConstants.RIGHT);
            jlOutUser.setPreferredSize(new Dimension(210, 16));
            jlOutPass = new JLabel();
            jlOutPass.setText(Strings.getString("AcntFormFrame.passField"));
            jlOutPass.setHorizontalAlignment(SwingConstants.RIGHT);
            jlOutPass.setPreferredSize(new Dimension(210, 16));
            aw3Panel = new JPanel();
            aw3Panel.setPreferredSize(new Dimension(100, 50));
            aw3Panel.setSize(395, 88);
            aw3Panel.add(jlOutAsIn, null);
            aw3Panel.add(getJcbOutAsIn(), null);
            aw3Panel.add(jlOutUser, null);
            aw3Panel.add(getJtfOutUser(), null);
            aw3Panel.add(jlOutPass, null);
            aw3Panel.add(getJpfOutPass(), null);
        }
        return aw3Panel;
    }

    /**
     * This method initializes jcbOutAsIn	
     * 	
     * @return javax.swing.JCheckBox	
     */
    private JCheckBox getJcbOutAsIn() {
        if (jcbOutAsIn == null) {
            jcbOutAsIn = new JCheckBox();
            jcbOutAsIn.setPreferredSize(new Dimension(200, 20));
            // Ticked by default to match the outgoing fields, which start disabled.
            jcbOutAsIn.setSelected(true);
            jcbOutAsIn.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The outgoing user and password fields are editable only while the box is
                    // unticked. Finish reads them only in that case.
                    if (jcbOutAsIn.isSelected()) {
                        jtfOutUser.setEnabled(false);
                        jpfOutPass.setEnabled(false);
                    } else {
                        jtfOutUser.setEnabled(true);
                        jpfOutPass.setEnabled(true);
                    }
                }
            });
        }
        return jcbOutAsIn;
    }

    /**
     * This method initializes jtfOutUser	
     * 	
     * @return javax.swing.JTextField	
     */
    private JTextField getJtfOutUser() {
        if (jtfOutUser == null) {
            jtfOutUser = new JTextField();
            jtfOutUser.setPreferredSize(new Dimension(160, 20));
            // Starts disabled, matching the ticked default of the "outgoing same as incoming" box.
            jtfOutUser.setEnabled(false);
            TextPopup.registerComponent(jtfOutUser);
        }
        return jtfOutUser;
    }

    /**
     * This method initializes jpfOutPass	
     * 	
     * @return javax.swing.JPasswordField	
     */
    private JPasswordField getJpfOutPass() {
        if (jpfOutPass == null) {
            jpfOutPass = new JPasswordField();
            jpfOutPass.setPreferredSize(new Dimension(160, 20));
            // Starts disabled for the same reason as the outgoing user field.
            jpfOutPass.setEnabled(false);
        }
        return jpfOutPass;
    }

}
