package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal-style dialog around the SettingsInternat panel, with OK and Cancel buttons.
 */
public class InternatFrame extends JDialog {

	static final long serialVersionUID = -4169422052898769592L;
	private JPanel jContentPane = null;
	private SettingsInternat internatPanel = null;
	private JPanel jPanel1 = null;
	private JButton okButton = null;
	private JButton cancelButton = null;

	/**
	 * This is the default constructor
	 */
	public InternatFrame() {
		super();
		initialize();
		try {
			// Settings are read after initialize(), because the panel is created there. A read
			// failure shows an error, but the dialog is still usable.
			internatPanel.readSettings();
		}
		catch (Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
        this.setSize(300, 179);
        this.setContentPane(getJContentPane());
        this.setTitle("Internationalization settings");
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
			jContentPane.add(getInternatPanel(), BorderLayout.CENTER);
			jContentPane.add(getJPanel1(), BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	/**
	 * This method initializes InternatPanel	
	 * 	
	 * @return dornelix.gui.SettingsInternat	
	 */
	private SettingsInternat getInternatPanel() {
		if (internatPanel == null) {
			internatPanel = new SettingsInternat();
			internatPanel.setApplyAnyway();
		}
		return internatPanel;
	}

	/**
	 * This method initializes jPanel1	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel1() {
		if(jPanel1 == null) {
			jPanel1 = new JPanel();
			jPanel1.setPreferredSize(new java.awt.Dimension(10,35));
			jPanel1.add(getOkButton(), null);
			jPanel1.add(getCancelButton(), null);
		}
		return jPanel1;
	}

	/**
	 * This method initializes okButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getOkButton() {
		if(okButton == null) {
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
	 * If applying fails, the dialog stays open so the user can correct the input. Only a
	 * successful apply closes it.
	 */
	void okButton_actionPerformed(ActionEvent e) {
		try {
			internatPanel.applyChanges();
		}
		catch (Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
			return;
		}
		dispose();
	}	

	/**
	 * This method initializes cancelButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCancelButton() {
		if(cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText(Strings.getString("cancelButton"));
			cancelButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Closes without applying any changes.
					dispose();
				}
			});
		}
		return cancelButton;
	}


	

	/**
	 * Centres the dialog on the screen and shrinks it to the maximum window bounds if needed.
	 * Example: 300x179 with the centre at (960,540) gives x = 960-150 = 810 and y = 540-89 = 451.
	 */
	public void center() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// get center of the screen
		Point center = ge.getCenterPoint();

		// this will return the maximum window (frame) bounds where can be placed. Full screen - task bar -	
		Rectangle bounds = ge.getMaximumWindowBounds();

		// calculate size of the window which is at most abounds of maximuim window
		// set size can be always less than bounds, so only mnimum is needed
		int w = Math.min(getWidth(), bounds.width);
		int h = Math.min(getHeight(), bounds.height);
			
		// calculate bounds for the window
		int x = center.x - (w / 2);
		int y = center.y - (h / 2);

		setBounds(x, y, w, h);
		
		// revalidate only when already shown
		if (isVisible())
			validate();
	} // center			
	
	
	
	
}
