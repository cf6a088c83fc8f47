/*
 * Asks for the user name and password of one account, for either incoming or outgoing mail.
 * showCredentialsDialog builds the dialog, fills it from the account through setAccount, and then
 * blocks while the modal dialog is shown. It reads response after the dialog is hidden, then
 * disposes of it. OK, or Enter in either field, goes through okDialog: it writes the fields back
 * into the Account object and sets RESPONSE_OK. Cancel or closing the window leaves the account
 * untouched and the response at RESPONSE_CANCEL. Every exit saves the window position and only
 * hides the dialog, so the waiting call can continue.
 */
package dornelix.gui;

import java.awt.FlowLayout;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class AccountCredentialsDialog extends JDialog {

	static final long serialVersionUID = 2744072763524837289L;

	// constants
	private final String WIN_ID = "account_credentials";
	
	/**
	 * TYPE_IN and TYPE_OUT pick which user and password pair of the account is shown and written
	 * back. RESPONSE_OK and RESPONSE_CANCEL are the two results showCredentialsDialog can return.
	 */
	public static final int TYPE_IN = 0;
	public static final int TYPE_OUT = 1;
	public static final int RESPONSE_OK = 2;
	public static final int RESPONSE_CANCEL = 3;
	
	// gui
	private JPanel jContentPane = null;
	private JLabel jLabelCaption = null;
	private JLabel jLabelAccount = null;
	private JLabel jLabelUser = null;
	private JLabel jLabelPass = null;
	private JTextField jTextFieldUser = null;
	private JPasswordField jPasswordFieldPass = null;
	private JButton jButtonOk = null;
	private JButton jButtonCancel = null;
	
	// internal vars
	private Account acnt = null;
	/**
	 * Any value other than TYPE_IN or TYPE_OUT makes setAccount leave the fields empty and
	 * okDialog store nothing.
	 */
	private int type = 0;

	// showCredentialsDialog
	private int response = RESPONSE_CANCEL;
	
	/**
	 * This is the default constructor
	 */
	private AccountCredentialsDialog() {
		super();
		initialize();
		// Restores the position saved by this_windowClosing when a dialog with the same WIN_ID
		// last closed.
		this.setLocation(Context.getWindowPosition(WIN_ID));
	}
	
	public static int showCredentialsDialog(Account acnt, int type) {
		AccountCredentialsDialog acd = new AccountCredentialsDialog();
		acd.setAccount(acnt, type);
		// Modal must be set before setVisible so that setVisible blocks until okDialog, Cancel or
		// the title bar close hides the dialog. Only then does the response read below hold the
		// user's choice.
		acd.setModal(true);
		acd.setVisible(true);
		// The response keeps its initial RESPONSE_CANCEL unless okDialog ran, so closing from the
		// title bar counts as a cancel.
		int response = acd.response;
		// frees resources
		acd.dispose();
		// return the response
		return response;
	}

	/**
	 * 
	 * @param acnt, if null, then just works like showDialog
	 */
	public void setAccount(Account acnt, int type) {
		this.acnt = acnt;
		this.type = type;
		// With a null account, the label keeps its caption text and the fields stay empty.
		// okDialog then still reports RESPONSE_OK but has nowhere to store the input.
		if (acnt == null) {
			return;
		}
		jLabelAccount.setText(acnt.name);
		if (type == TYPE_IN) {
			jTextFieldUser.setText(acnt.inUser);
			jPasswordFieldPass.setText(acnt.inPass);
		}
		if (type == TYPE_OUT) {
			jTextFieldUser.setText(acnt.outUser);
			jPasswordFieldPass.setText(acnt.outPass);
		}
	}
	
	/**
	 * This method initializes this
	 * @return void
	 */
	private void initialize() {
		this.setSize(301, 172);
		this.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				this_windowClosing(e);
			}
		});
		this.setContentPane(getJContentPane());
		this.setTitle(Strings.getString("AccountCredentialsDialog.title"));
	}
	
	/**
	 * saves the window position
	 * @param e
	 */
	void this_windowClosing(java.awt.event.WindowEvent e) {
		Context.setWindowPosition(WIN_ID, this.getLocation());
	}

	/**
	 * This method initializes jContentPane
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jLabelPass = new JLabel();
			jLabelPass.setText(Strings.getString("AccountCredentialsDialog.password"));
			jLabelPass.setPreferredSize(new java.awt.Dimension(100,16));
			jLabelPass.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
			jLabelUser = new JLabel();
			jLabelUser.setText(Strings.getString("AccountCredentialsDialog.username"));
			jLabelUser.setPreferredSize(new java.awt.Dimension(100,16));
			jLabelUser.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
			jLabelAccount = new JLabel();
			jLabelAccount.setText(Strings.getString("AccountCredentialsDialog.acntName"));
			jLabelAccount.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
			jLabelAccount.setPreferredSize(new java.awt.Dimension(250,16));
			jLabelCaption = new JLabel();
			jLabelCaption.setText(Strings.getString("AccountCredentialsDialog.promptToEnter"));
			jContentPane = new JPanel();
			jContentPane.setLayout(new FlowLayout());
			jContentPane.add(jLabelCaption, null);
			jContentPane.add(jLabelAccount, null);
			jContentPane.add(jLabelUser, null);
			jContentPane.add(getJTextFieldUser(), null);
			jContentPane.add(jLabelPass, null);
			jContentPane.add(getJPasswordFieldPass(), null);
			jContentPane.add(getJButtonOk(), null);
			jContentPane.add(getJButtonCancel(), null);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jTextFieldUser
	 * @return javax.swing.JTextField
	 */
	private JTextField getJTextFieldUser() {
		if (jTextFieldUser == null) {
			jTextFieldUser = new JTextField();
			jTextFieldUser.setPreferredSize(new java.awt.Dimension(170,20));
			jTextFieldUser.addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyPressed(java.awt.event.KeyEvent e) {
					// Enter confirms at once, the same as pressing OK.
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						okDialog();
					}
				}
			});
			TextPopup.registerComponent(jTextFieldUser);
		}
		return jTextFieldUser;
	}

	/**
	 * This method initializes jPasswordFieldPass
	 * @return javax.swing.JPasswordField
	 */
	private JPasswordField getJPasswordFieldPass() {
		if (jPasswordFieldPass == null) {
			jPasswordFieldPass = new JPasswordField();
			jPasswordFieldPass.setPreferredSize(new java.awt.Dimension(170,20));
			jPasswordFieldPass.addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyPressed(java.awt.event.KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						okDialog();
					}
				}
			});
		}
		return jPasswordFieldPass;
	}

	/**
	 * This method initializes jButtonOk
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonOk() {
		if (jButtonOk == null) {
			jButtonOk = new JButton();
			jButtonOk.setText(Strings.getString("okButton"));
			jButtonOk.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					okDialog();
				}
			});
		}
		return jButtonOk;
	}
	
	/**
	 * getPassword returns a char array, which String.valueOf turns into the stored password.
	 * Setting the response comes before hiding, because hiding releases the blocked setVisible
	 * call in showCredentialsDialog.
	 */
	void okDialog() {
		if (acnt != null) {
			if (type == TYPE_IN) {
				acnt.inUser = jTextFieldUser.getText();
				acnt.inPass = String.valueOf(jPasswordFieldPass.getPassword());
			}
			if (type == TYPE_OUT) {
				acnt.outUser = jTextFieldUser.getText();
				acnt.outPass = String.valueOf(jPasswordFieldPass.getPassword());
			}
		}
		response = RESPONSE_OK;
		// Null is enough here, since this_windowClosing only reads the dialog location and never
		// the event.
		this_windowClosing(null);
		this.setVisible(false);
	}

	/**
	 * This method initializes jButtonCancel
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonCancel() {
		if (jButtonCancel == null) {
			jButtonCancel = new JButton();
			jButtonCancel.setText(Strings.getString("cancelButton"));
			jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Cancel writes nothing to the account, so earlier credentials survive.
					response = RESPONSE_CANCEL;
					this_windowClosing(null);
					// The qualified this names the dialog rather than the anonymous listener.
					AccountCredentialsDialog.this.setVisible(false);
				}
			});
		}
		return jButtonCancel;
	}

}
