/*
 * Shows a fixed-size form for entering a new address, with three text fields and OK and Cancel
 * buttons. The constructor builds the components lazily through the get methods, then places the
 * window where Context last recorded it under WIN_ID. OK copies the fields into an Address, saves
 * it through Context.storage, passes the stored entry to the optional ParentList and closes the
 * window. Cancel and the close box just close it, and each way out records the window position.
 */
package dornelix.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class AddrFrame extends JFrame {

	static final long serialVersionUID = 6767896100312300002L;
	
	/* Key under which the window position is stored */
	private final String WIN_ID = "address_new";
	
	private JPanel jContentPane = null;
	private JLabel jlFName = null;
	private JTextField jtfFName = null;
	private JLabel jlLName = null;
	private JTextField jtfLName = null;
	private JLabel jlEMail = null;
	private JTextField jtfEMail = null;
	private JButton jbOk = null;
	private JButton jbCancel = null;
	/**
	 * Optional list told about a newly saved address; it stays null if setParent is never called.
	 */
	private ParentList parent = null;
	
	public AddrFrame() {
		super();
		initialize();
		this.setLocation(Context.getWindowPosition(WIN_ID));
	}

	private void initialize() {	
		this.setSize(410, 149);
		this.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				this_windowClosing(e);
			}
		});
		// Listeners run before the default close operation, so the position is stored by the
		// listener above before the frame is disposed.
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		this.setResizable(false);
		this.setContentPane(getJContentPane());
		this.setTitle(Strings.getString("AddrFormFrame.title"));
	}
	
	/**
	 * The buttons call this with null before dispose, because dispose alone does not raise
	 * windowClosing; the event argument is never read.
	 */
	void this_windowClosing(WindowEvent e){
		Context.setWindowPosition(WIN_ID,getLocation());
	}

	private JPanel getJContentPane() {
		if (jContentPane == null) {

			jlEMail = new JLabel();
			jlEMail.setPreferredSize(new Dimension(120, 16));
			// Trailing alignment pushes each label's text against its field.
			jlEMail.setHorizontalAlignment(SwingConstants.TRAILING);
			jlEMail.setText(Strings.getString("AddrFormFrame.emailField"));

			jlLName = new JLabel();
			jlLName.setPreferredSize(new Dimension(120, 16));
			jlLName.setHorizontalAlignment(SwingConstants.TRAILING);
			jlLName.setText(Strings.getString("AddrFormFrame.lNameField"));

			jlFName = new JLabel();
			jlFName.setPreferredSize(new Dimension(120, 16));
			jlFName.setHorizontalAlignment(SwingConstants.TRAILING);
			jlFName.setText(Strings.getString("AddrFormFrame.fNameField"));
			
			jContentPane = new JPanel();
			// Two 370-pixel label and field pairs cannot share one row of the 410-pixel frame, so
			// FlowLayout puts each pair on its own line with the buttons last, and the add order
			// below sets the on-screen order.
			jContentPane.setLayout(new FlowLayout());
			jContentPane.add(jlFName, null);
			jContentPane.add(getJtfFName(), null);
			jContentPane.add(jlLName, null);
			jContentPane.add(getJtfLName(), null);
			jContentPane.add(jlEMail, null);
			jContentPane.add(getJtfEMail(), null);
			jContentPane.add(getJbOk(), null);
			jContentPane.add(getJbCancel(), null);
		}
		return jContentPane;
	}

	private JTextField getJtfFName() {
		if (jtfFName == null) {
			jtfFName = new JTextField();
			jtfFName.setPreferredSize(new Dimension(250, 20));
			TextPopup.registerComponent(jtfFName);
		}
		return jtfFName;
	}

	private JTextField getJtfLName() {
		if (jtfLName == null) {
			jtfLName = new JTextField();
			jtfLName.setPreferredSize(new Dimension(250, 20));
			TextPopup.registerComponent(jtfLName);			
		}
		return jtfLName;
	}

	private JTextField getJtfEMail() {
		if (jtfEMail == null) {
			jtfEMail = new JTextField();
			jtfEMail.setPreferredSize(new Dimension(250, 20));
			TextPopup.registerComponent(jtfEMail);
		}
		return jtfEMail;
	}

	private JButton getJbOk() {
		if (jbOk == null) {
			jbOk = new JButton();
			jbOk.setText(Strings.getString("okButton"));
			jbOk.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// Only these three fields are filled; the other Address fields stay null.
					Address addr = new Address();
					addr.fname = jtfFName.getText();
					addr.lname = jtfLName.getText();
					addr.email = jtfEMail.getText();
					try {
						// The Address returned by saveAddress replaces the local one, so the
						// parent gets what storage produced.
						addr = Context.storage.saveAddress(addr);	
						if(null != parent){
							parent.updateRow(null,-1,addr);
						}
						// The window closes only after a successful save; on failure it stays open
						// with the typed input so the user can retry.
						this_windowClosing(null);
						dispose();
					} catch (Exception ex) {
						ex.printStackTrace();
						// Passing the exception lets the alert offer its More button with the
						// stack trace.
						AlertDialog.showErrorDialog(ex);
					} 
				}
			});
		}
		return jbOk;
	}
	
	public void setParent(ParentList p){
		parent = p;
	}

	private JButton getJbCancel() {
		if (jbCancel == null) {
			jbCancel = new JButton();
			jbCancel.setText(Strings.getString("cancelButton"));
			jbCancel.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					this_windowClosing(null);
					dispose();
				}
			});
		}
		return jbCancel;
	}
}
