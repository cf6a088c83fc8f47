/*
 * Shows a small window listing the folders from Context.getFolders, and on OK passes the chosen
 * folder to the owning MainFrame's move method. setParent has to be called before OK is pressed,
 * because the handler uses parent without a check. Both buttons store the window position under
 * WIN_ID and dispose the frame. The close control does the same through the window listener and
 * DISPOSE_ON_CLOSE. Nothing is returned to the caller; the only effect happens inside parent.move.
 */
package dornelix.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class FolderChoseFrame extends JFrame {
    
    /**
     * Position key for Context, read in the constructor and written on every way out of the
     * window.
     */
    private final String WIN_ID = "folder_chose";
    
	static final long serialVersionUID = -1542503133181138456L;
	private JPanel jContentPane = null;
    private JPanel jPanel1 = null;
    private JPanel jPanel2 = null;
    private JComboBox folderComboBox = null;
    private JButton okButton = null;
    private JButton cancelButton = null;
    
    /**
     * Set only through setParent; null until then.
     */
    private MainFrame parent = null;

    /**
     * This is the default constructor
     */
    public FolderChoseFrame() {
        super();
        initialize();
        setLocation(Context.getWindowPosition(WIN_ID));
    }

    /**
     * This method initializes this
     * 
     * @return void
     */
    private void initialize() {
        this.setSize(325, 131);
        this.addWindowListener(new java.awt.event.WindowAdapter() {
    		public void windowClosing(java.awt.event.WindowEvent e) {
    			this_windowClosing(e);
    		}
    	});
        // Disposes on close, so the only other work done when the user closes the window is the
        // listener's position save.
        this.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        this.setContentPane(getJContentPane());
        this.setTitle(Strings.getString("FolderChoseFrame.title"));
    }

    /**
     * The buttons call this themselves because dispose() sends no windowClosing event, and without
     * the call a button exit would not save the position.
     */
    void this_windowClosing(WindowEvent e) {
        Context.setWindowPosition(WIN_ID, getLocation());
    }
    
    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BoxLayout(jContentPane, BoxLayout.Y_AXIS));
            jContentPane.add(getJPanel1(), null);
            jContentPane.add(getJPanel2(), null);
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
            FlowLayout flowLayout1 = new FlowLayout();
            flowLayout1.setVgap(15);
            jPanel1 = new JPanel();
            jPanel1.setLayout(flowLayout1);
            jPanel1.add(getFolderComboBox(), null);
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
            FlowLayout flowLayout = new FlowLayout();
            flowLayout.setVgap(15);
            jPanel2 = new JPanel();
            jPanel2.setLayout(flowLayout);
            jPanel2.add(getOkButton(), null);
            jPanel2.add(getCancelButton(), null);
        }
        return jPanel2;
    }

    /**
     * This method initializes folderComboBox
     * 
     * @return javax.swing.JComboBox
     */
    private JComboBox getFolderComboBox() {
        if (folderComboBox == null) {
            // The folder list is read once, when the combo box is first built, so folders added
            // later appear only in a new frame.
            folderComboBox = new JComboBox(Context.getFolders());
            folderComboBox.setPreferredSize(new Dimension(250, 20));
        }
        return folderComboBox;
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
    				// The cast expects Folder entries from Context.getFolders; what the false
    				// argument selects is decided by MainFrame.move.
    				parent.move((Folder)folderComboBox.getSelectedItem(), false);
                    this_windowClosing(null);
    				dispose();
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
    			public void actionPerformed(ActionEvent e) {
                    // Cancel only saves the position; no move happens.
                    this_windowClosing(null);
    				dispose();
    			}
    		});
        }
        return cancelButton;
    }

    /**
     * @param parent the parent to set
     */
    public void setParent(MainFrame parent) {
        this.parent = parent;
    }
}
