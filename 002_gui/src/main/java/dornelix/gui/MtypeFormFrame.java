/*
 * Edits one mime type record in a small fixed-size window. The constructor builds every widget at
 * once. A caller then fills the fields through editMimeType, setMimeGroupId or setMimeTypeField,
 * and links the owning MimesFrame with setParent. OK copies the four fields into a new MimeType,
 * stores it through Context.storage, asks the parent to relist and closes the window. Find and
 * Test help fill the program field, a command line in which %1 marks the file argument.
 */
package dornelix.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MtypeFormFrame extends JFrame {
	static final long serialVersionUID = 8714997150822245294L;

	/**
	 * Key under which the window position is read in the constructor and written back by
	 * this_windowClosing.
	 */
	private final String WIN_ID = "mime_type";
	
	private JPanel jContentPane = null;
	private JLabel idLabel = null;
	private JLabel mimeTypeLabel = null;
	private JLabel programLabel = null;
	private JLabel mgrpIdLabel = null;
	private JTextField idField = null;
	private JTextField mimeTypeField = null;
	private JTextField programField = null;
	private JTextField mgrpIdField = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	private MimesFrame parent = null;
	private JButton jButtonFind = null;
	private JButton jButtonTest = null;
	private JButton jButtonSelect = null;

	/**
	 * This is the default constructor
	 */
	public MtypeFormFrame() {
		super();
		// initialize must run first so that every text field exists before a setter or
		// editMimeType is used; the saved position is applied afterwards.
		initialize();
		setLocation(Context.getWindowPosition(WIN_ID));
	}

	public void setMimeGroupId(String mgrpId) {
		// A null group id is ignored and leaves the current text; an empty string still clears the
		// field.
		if(mgrpId == null)
			return;
		
		mgrpIdField.setText(mgrpId);
	}
	
	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		// The size is fixed and resizing is turned off, so the FlowLayout rows built in
		// getJContentPane never reflow.
		this.setSize(444, 199);
		this.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				this_windowClosing(e);
			}
		});
		this.setResizable(false);
		this.setContentPane(getJContentPane());
		this.setTitle(Strings.getString("MtypeFormFrame.title"));

	}
	/**
	 * Only stores the current location; the event is never read, which lets the buttons pass null.
	 * Closing from the title bar then hides the frame, under JFrame's default close operation.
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
		// Built once. The add order below is the on-screen order, left to right and wrapping: id,
		// mime type, program, the Select, Find and Test buttons, group id, then OK and Cancel.
		if (jContentPane == null) {
			mgrpIdLabel = new JLabel();
			mgrpIdLabel.setText(Strings.getString("MtypeFormFrame.mgrpIdField"));
			mgrpIdLabel.setPreferredSize(new Dimension(70, 16));
			programLabel = new JLabel();
			programLabel.setText(Strings.getString("MtypeFormFrame.programField"));
			programLabel.setPreferredSize(new Dimension(70, 16));
			mimeTypeLabel = new JLabel();
			mimeTypeLabel.setText(Strings.getString("MtypeFormFrame.mimeTypeField"));
			mimeTypeLabel.setPreferredSize(new Dimension(70, 16));
			idLabel = new JLabel();
			idLabel.setText(Strings.getString("MtypeFormFrame.idField"));
			idLabel.setPreferredSize(new Dimension(70, 16));
			jContentPane = new JPanel();
			jContentPane.setLayout(new FlowLayout());
			jContentPane.add(idLabel, null);
			jContentPane.add(getIdField(), null);
			jContentPane.add(mimeTypeLabel, null);
			jContentPane.add(getMimeTypeField(), null);
			jContentPane.add(programLabel, null);
			jContentPane.add(getProgramField(), null);
			jContentPane.add(getJButtonSelect(), null);
			jContentPane.add(getJButtonFind(), null);
			jContentPane.add(getJButtonTest(), null);
			jContentPane.add(mgrpIdLabel, null);
			jContentPane.add(getMgrpIdField(), null);
			jContentPane.add(getOkButton(), null);
			jContentPane.add(getCancelButton(), null);
		}
		return jContentPane;
	}

	/**
	 * This method initializes idField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getIdField() {
		if (idField == null) {
			idField = new JTextField();
			idField.setPreferredSize(new Dimension(350, 20));
			// Disabled so the id can't be typed; it is filled only by editMimeType and goes back
			// unchanged on OK.
			idField.setEnabled(false);
			TextPopup.registerComponent(idField);
		}
		return idField;
	}

	/**
	 * This method initializes mimeTypeField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getMimeTypeField() {
		if (mimeTypeField == null) {
			mimeTypeField = new JTextField();
			mimeTypeField.setPreferredSize(new Dimension(350, 20));
			TextPopup.registerComponent(mimeTypeField);
		}
		return mimeTypeField;
	}

	public void setMimeTypeField(String mimeType) {
		mimeTypeField.setText(mimeType);
	}
	
	/**
	 * This method initializes programField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getProgramField() {
		if (programField == null) {
			programField = new JTextField();
			programField.setPreferredSize(new Dimension(350, 20));
			TextPopup.registerComponent(programField);
		}
		return programField;
	}
	
	/**
	 * This method initializes mgrpIdField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getMgrpIdField() {
		if (mgrpIdField == null) {
			mgrpIdField = new JTextField();
			mgrpIdField.setPreferredSize(new Dimension(350, 20));
			// Disabled like the id field; its text comes from setMimeGroupId or editMimeType.
			mgrpIdField.setEnabled(false);
			TextPopup.registerComponent(mgrpIdField);
		}
		return mgrpIdField;
	}

	/**
	 * This method initializes okButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton();
			okButton.setText(Strings.getString("okButton"));
			okButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					okButton_actionPerformed(e);
				}
			});
		}
		return okButton;
	}

	/**
	 * This method initializes cancelButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText(Strings.getString("cancelButton"));
			cancelButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Cancel saves the position and disposes the window without storing anything
					// or touching the parent list.
					this_windowClosing(null);
					dispose();
				}
			});
		}
		return cancelButton;
	}

	/**
	 * Copies the stored record's four values into the fields; any failure is printed and shown in
	 * an error dialog, and fields set before the failure keep their new text.
	 */
	public void editMimeType(String id) {
		try {
			MimeType mtype = Context.storage.getMimeType(id);
			idField.setText(mtype.id);
			mimeTypeField.setText(mtype.mimeType);
			programField.setText(mtype.program);
			mgrpIdField.setText(mtype.mgrpId);
		}
		catch(Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}
	
	public void setParent(MimesFrame parent) {
		this.parent = parent;
	}
	
	/**
	 * Builds a fresh MimeType from the current field texts, empty strings included.
	 */
	void okButton_actionPerformed(java.awt.event.ActionEvent e) {
		MimeType mtype = new MimeType();

		mtype.id = idField.getText();
		mtype.mimeType = mimeTypeField.getText();
		mtype.program = programField.getText();
		mtype.mgrpId = mgrpIdField.getText();
		
		try {
			// The parent list is refreshed and the window closed only after the save returns; if
			// saving throws, the window stays open with the user's input. setParent must have been
			// called first.
			Context.storage.saveMimeType(mtype);
			parent.listTypes();
			
			this_windowClosing(null);
			dispose();
		}
		catch(Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}
	
	/**
	 * This method initializes jButtonFind	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonFind() {
		if (jButtonFind == null) {
			jButtonFind = new JButton();
			jButtonFind.setText(Strings.getString("MtypeFormFrame.findButton")); //$NON-NLS-1$
			jButtonFind.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					jButtonFind_actionPerformed(e);
				}
			});
			jButtonFind.setPreferredSize(new Dimension(138, 26));
		}
		return jButtonFind;
	}

	/**
	 * This method initializes jButtonTest	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonTest() {
		if (jButtonTest == null) {
			jButtonTest = new JButton();
			jButtonTest.setText(Strings.getString("MtypeFormFrame.testButton")); //$NON-NLS-1$
			jButtonTest.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					jButtonTest_actionPerformed(e);
				}
			});
			jButtonTest.setPreferredSize(new Dimension(138, 26));
		}
		return jButtonTest;
	}
	
	/**
	 * A cancelled dialog (null file) leaves the field alone. Otherwise the whole field is
	 * replaced: choosing /usr/bin/viewer gives "/usr/bin/viewer %1", the placeholder Test fills
	 * in.
	 */
	void jButtonFind_actionPerformed(ActionEvent e) {
		File file = Context.fileOpenDialog(this);
		if(file == null)
			return;

		programField.setText(file.getPath() + " %1");
	}
	
	/**
	 * Does nothing when the program field is empty, checked before any dialog opens. With
	 * "/usr/bin/viewer %1" and a chosen /tmp/a.pdf, the command run is "/usr/bin/viewer
	 * /tmp/a.pdf", with output going to System.out.
	 */
	void jButtonTest_actionPerformed(ActionEvent e) {
		if(programField.getText().length() == 0)
			return;
		
		File file = Context.fileOpenDialog(this);
		if(file == null)
			return;
		
		Ocm ocm = new Ocm();
		String	program = programField.getText();
		try {
			// Every %1 is replaced with the chosen path as it is, so backslashes and dollar signs
			// in it reach the command unchanged.
			ocm.run(program.replace("%1", file.getPath()), System.out, false);
		}
		catch(Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}

	/**
	 * This method initializes jButtonSelect	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonSelect() {
		if (jButtonSelect == null) {
			jButtonSelect = new JButton();
			jButtonSelect.setText(Strings.getString("MtypeFormFrame.mimeTypeBtn")); //$NON-NLS-1$
			jButtonSelect.setPreferredSize(new Dimension(138, 26));
			jButtonSelect.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
					jButtonSelect_actionPerformed(e);
				}
			});
		}
		return jButtonSelect;
	}

	void jButtonSelect_actionPerformed(ActionEvent e) {
		// Opens a selection window linked back to this form; it is made visible before
		// listMimeTypes fills it.
		MimeSelectionForm msf = new MimeSelectionForm();
		
		msf.setParent(this);
		msf.setVisible(true);
		msf.listMimeTypes();
	}
}
