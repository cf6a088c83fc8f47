/*
 * Shows a modal dialog in which the user picks a codepage from a sorted list, or types one, and
 * returns the choice through a static field. selectCodepage builds a new dialog, applies the edit
 * and Auto options, clears the shared result, centres the dialog and shows it modally. setVisible
 * blocks until a button disposes the dialog, and each button writes result first: the chosen name,
 * "Auto" or null. Closing with the window's close control leaves result null, and every button
 * exit stores the window position under WIN_ID.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CpDialog extends javax.swing.JDialog {
	
	/**
	 * Key under which Context keeps this dialog's last position; the constructor reads it and each
	 * exit writes it.
	 */
	private final String WIN_ID = "cp_select";
	
	static final long serialVersionUID = 5641570478330154063L;
	private JPanel jContentPane = null;
    private JPanel jPanel1 = null;
    private JPanel jPanel2 = null;
    private JComboBox jcbCodepage = null;
    
    /**
     * Static so the button handlers can pass the choice back to the static selectCodepage after
     * the dialog is gone; every instance shares it, and selectCodepage clears it before each
     * showing.
     */
    private static String result = null;
    
    private JButton okButton = null;
    private JButton cancelButton = null;
    private JLabel jlCodepage = null;
    private JButton autoButton = null;

    private CpDialog() {
        super();
        initialize();
        setLocation(Context.getWindowPosition(WIN_ID));
    }
    
    private void initialize() {
        this.setSize(300, 111); 
        this.addWindowListener(new java.awt.event.WindowAdapter() {
    		public void windowClosing(java.awt.event.WindowEvent e) {
    			this_windowClosing(e);
    		}
    	});
        this.setTitle(Strings.getString("CpDialog.title"));
        this.setContentPane(getJContentPane());
    }

    /**
     * Saves the current location for the next dialog; the buttons call this directly because
     * dispose() does not deliver a windowClosing event.
     */
    void this_windowClosing(WindowEvent e) {
        Context.setWindowPosition(WIN_ID, getLocation());
    }
    
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            jContentPane.add(getJPanel1(), java.awt.BorderLayout.CENTER);
            jContentPane.add(getJPanel2(), java.awt.BorderLayout.SOUTH);
        }
        return jContentPane;
    }
    /**
     * This method initializes jPanel1	
     * 	
     * @return javax.swing.JPanel	
     */    
    private JPanel getJPanel1() {
        if (jPanel1 == null) {
            jlCodepage = new JLabel();
            jlCodepage.setText(Strings.getString("CpDialog.codepage"));
            jPanel1 = new JPanel();
            jPanel1.add(jlCodepage, null);
            jPanel1.add(getJcbCodepage(), null);
        }
        return jPanel1;
    }
    /**
     * This method initializes jPanel2	
     * 	
     * @return javax.swing.JPanel	
     */    
    private JPanel getJPanel2() {
        if (jPanel2 == null) {
            jPanel2 = new JPanel();
            jPanel2.setPreferredSize(new java.awt.Dimension(10,40));
            jPanel2.add(getOkButton(), null);
            jPanel2.add(getAutoButton(), null);
            jPanel2.add(getCancelButton(), null);
        }
        return jPanel2;
    }
    /**
     * This method initializes jcbCodepage	
     * 	
     * @return javax.swing.JComboBox	
     */    
    private JComboBox getJcbCodepage() {
        if (jcbCodepage == null) {
            jcbCodepage = new JComboBox(Charsets.getCpArraySorted());
            jcbCodepage.setPreferredSize(new java.awt.Dimension(150,20));
            // Made editable before setSelectedItem so that a default codepage missing from the
            // list is still shown, since a non-editable JComboBox ignores items that are not in
            // its model.
            jcbCodepage.setEditable(true);
            jcbCodepage.setSelectedItem(Context.defaultCodepage);
        }
        return jcbCodepage;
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
    			public void actionPerformed(ActionEvent e) {
    				// With an editable box getSelectedItem returns the typed text, so this can be
    				// a name outside the list; the cast relies on the entries being strings.
    				result = (String) jcbCodepage.getSelectedItem();
    				this_windowClosing(null);
    				dispose();
    			}
    		});
        }
        return okButton;
    }
    
    /**
     * Clamps the size to the usable screen area and centres it; for example, a 300x111 dialog on a
     * screen centred at (960, 540) gets x = 960 - 150 = 810 and y = 540 - 55 = 485, integer
     * division dropping the odd pixel. setBounds replaces the location the constructor restored.
     */
    private void center() {
    	GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    	Point center = ge.getCenterPoint();
    	Rectangle bounds = ge.getMaximumWindowBounds();
    	
        int w  = Math.min(getWidth(), bounds.width);
        int h  = Math.min(getHeight(), bounds.height);

        int x = center.x - w / 2;
        int y = center.y - h / 2;
        setBounds(x, y, w, h);
        
        if (isVisible())    validate();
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
    			public void actionPerformed(ActionEvent e) {
    				// Gives the same answer as closing the window, so the caller sees null in both
    				// cases.
    				result = null;
    				this_windowClosing(null);
    				dispose();
    			}
    		});
        }
        return cancelButton;
    }

    /**
     * Must run after the constructor, which builds jcbCodepage and autoButton; with editable false
     * only listed names can be chosen, and with enableAuto false the answer is never "Auto".
     */
    private void setOptions(boolean editable, boolean enableAuto) {
        jcbCodepage.setEditable(editable);
        autoButton.setEnabled(enableAuto);
    }
    
    /**
     * Shows the codepage selection dialog
     * @return the selected codepage, "Auto" or null if cancelled
     */
    public static String selectCodepage() {
        return selectCodepage(true, true);
    }
    
    /**
     * Shows the codepage selection dialog
     * @param editable	defines if a codepage name can be typed in
     * @param enableAuto	defines if the Auto button is enabled
     * @return the selected codepage, "Auto" or null if cancelled
     */
    public static String selectCodepage(boolean editable, boolean enableAuto) {        
        CpDialog cpd = new CpDialog();
        cpd.setOptions(editable, enableAuto);
        
        // Clears any answer left by an earlier dialog, so closing without a button returns null.
        result = null;
        // Modal, so setVisible blocks until dispose() or the close control hides the dialog, and
        // result is read only after that.
        cpd.setModal(true);
        cpd.center();
        cpd.setVisible(true);
 
        return result;
    }
    
    /**
     * This method initializes autoButton	
     * 	
     * @return javax.swing.JButton	
     */    
    private JButton getAutoButton() {
        if (autoButton == null) {
            autoButton = new JButton();
            autoButton.setText(Strings.getString("cpAuto"));
            autoButton.addActionListener(new java.awt.event.ActionListener() {
    			public void actionPerformed(ActionEvent e) {
    				// The literal "Auto" is returned in place of a codepage name, as the
    				// selectCodepage documentation states.
    				result = "Auto";
    				this_windowClosing(null);
    				dispose();
    			}
    		});
        }
        return autoButton;
    }

}
