/*
 * Edits the receive_periodically flag with a checkbox and the receive_period value with a text
 * field followed by a minutes label. readSettings loads both from Context, and applyChanges writes
 * them through Context.storage and then calls updateTimer on the main frame. Each edit goes
 * through setStateChanged, which marks this page and enables the frame's Apply button.
 */
package dornelix.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import dornelix.core.common.ComUtils;

public class SettingsIncoming extends JPanel implements SettingsPanel {
    static final long serialVersionUID = 5641570478220254063L;
    private JCheckBox periodicallyBox = null;
    private JTextField periodField = null;
    private JLabel jlMin = null;
    /**
     * Cleared only after a successful applyChanges; while false, applyChanges writes nothing.
     */
    private boolean stateChanged = false;
    /**
     * Set by SettingsFrame through setMainFrame; when null, applying skips the timer update.
     */
    private MainFrame mainFrame = null;
    private SettingsFrame parent = null;
    /**
     * This is the default constructor
     */
    public SettingsIncoming() {
        super();
        initialize();
    }
    /**
     * This method initializes this
     */
    private void initialize()
    {
        jlMin = new JLabel();
        jlMin.setText(Strings.getString("SettingsFrame.min"));
        this.setSize(new Dimension(300, 200));
        this.setPreferredSize(new Dimension(300, 200));
        this.add(getPeriodicallyBox(), null);
        this.add(getPeriodField(), null);
        this.add(jlMin, null);
    }
    /**
     * This method initializes periodicallyBox   
     *  
     * @return javax.swing.JCheckBox    
     */
    private JCheckBox getPeriodicallyBox()
    {
        if (periodicallyBox == null) {
            periodicallyBox = new JCheckBox();
            periodicallyBox.setText(Strings.getString("SettingsFrame.receivePeriodically"));
            periodicallyBox.setPreferredSize(new Dimension(168, 16));
            periodicallyBox.setHorizontalTextPosition(SwingConstants.LEADING);
            periodicallyBox.addActionListener(new java.awt.event.ActionListener()
            {   
                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    periodicallyBox_actionPerformed(e);
                }
            });
        }
        return periodicallyBox;
    }
    void periodicallyBox_actionPerformed(ActionEvent e)
    {
        setStateChanged();
        // The period can be edited only while the checkbox is ticked, but its text is still saved
        // either way.
        periodField.setEnabled(periodicallyBox.isSelected());
    }
    /**
     * This method initializes periodField      
     *  
     * @return javax.swing.JTextField   
     */
    private JTextField getPeriodField()
    {
        if (periodField == null) {
            periodField = new JTextField();
            periodField.setPreferredSize(new Dimension(30, 20));
            periodField.addKeyListener(new KeyAdapter()
            {   
                public void keyTyped(java.awt.event.KeyEvent e)
                {
                    // Typed keys and the document listener from readSettings both end here;
                    // repeated calls only set the same flag again.
                    setStateChanged();
                }
            });
            // Register text field for popup editing.
            TextPopup.registerComponent(periodField);
        }
        return periodField;
    }
    void setStateChanged()
    {
        stateChanged = true;
        if (parent != null)
            parent.setStateChanged();
    }
    public void applyChanges() throws Exception
    {
        if (!stateChanged)
            return;
        // Both values are stored as text: the flag as "true" or "false", the period exactly as
        // typed, with no number check.
        Context.storage.setSettingsValue("receive_periodically", String.valueOf(periodicallyBox.isSelected()));
        Context.storage.setSettingsValue("receive_period", String.valueOf(periodField.getText()));
        if (mainFrame != null)
            mainFrame.updateTimer();
        // Reset only after both writes and the timer update succeed, so a failure leaves the page
        // marked changed for the next apply.
        stateChanged = false;
    }
    public void setMainFrame(MainFrame mainFrame)
    {
        this.mainFrame = mainFrame;
    }
    
    public void readSettings() throws Exception
    {
        // false is passed as the fallback, so a missing flag leaves the box unticked and the
        // period field disabled.
        boolean rp = ComUtils.parseBoolean(Context.getSettingsValue("receive_periodically"), false);
        // setSelected fires no action event, so loading the flag is not counted as an edit.
        periodicallyBox.setSelected(rp);
        periodField.setText(Context.getSettingsValue("receive_period"));
        periodField.setEnabled(rp);
        // Added after the stored period is shown, so reading it is not counted as a change. It
        // also counts edits that raise no key event, such as paste or cut from the popup menu.
        periodField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                setStateChanged();
            }
            public void removeUpdate(DocumentEvent e)
            {
                setStateChanged();
            }
            public void changedUpdate(DocumentEvent e)
            {
            }
        });
    }
    public void setParent(SettingsFrame parent)
    {
        this.parent = parent;
    }
}
