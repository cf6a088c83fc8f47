/*
 * Shows a small fixed-size form for one MIME group's id, name and status, and writes the result to
 * Context.storage. The constructor builds every component through the cached getters and places
 * the window where it was last saved under WIN_ID. A caller can fill the form with editMimeGroup
 * and must pass the owning MimesFrame through setParent, because OK saves a MimeGroup built from
 * the three fields and then asks that frame to relist its groups. The close box, Cancel and a
 * successful OK each store the window position before the frame is disposed.
 */
package dornelix.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MgrpFormFrame extends JFrame {

    static final long serialVersionUID = 882184318907984058L;

    /**
     * Key under which the window position is read in the constructor and written on close, Cancel
     * and a successful OK.
     */
    private final String WIN_ID = "mime_group";

    private JPanel jContentPane = null;

    private JLabel idLabel = null;

    private JLabel nameLabel = null;

    private JLabel statusLabel = null;

    private JTextField idField = null;

    private JTextField nameField = null;

    private JTextField statusField = null;

    private JButton okButton = null;

    private JButton cancelButton = null;

    private MimesFrame parent = null;

    /**
     * This is the default constructor
     */
    public MgrpFormFrame() {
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
        this.setSize(316, 143);
        this.addWindowListener(
                new java.awt.event.WindowAdapter() {

                    // Saves the position only; the close operation below disposes the window.
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        this_windowClosing(e);
                    }
                });
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        this.setResizable(false);
        this.setContentPane(getJContentPane());
        this.setTitle(Strings.getString("MgrpFormFrame.title"));
    }
    
    /**
     * Ignores its event, which is why the buttons can call it with null.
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
            statusLabel = new JLabel();
            statusLabel.setText(Strings.getString("MgrpFormFrame.statusField"));
            statusLabel.setPreferredSize(new java.awt.Dimension(70, 16));
            nameLabel = new JLabel();
            nameLabel.setText(Strings.getString("MgrpFormFrame.nameField"));
            nameLabel.setPreferredSize(new java.awt.Dimension(70, 16));
            idLabel = new JLabel();
            idLabel.setText(Strings.getString("MgrpFormFrame.idField"));
            idLabel.setPreferredSize(new java.awt.Dimension(70, 16));
            jContentPane = new JPanel();
            // FlowLayout places components in add order and wraps by width. The fixed frame size
            // and the 70 and 220 preferred widths therefore decide which label sits beside which
            // field, and changing any of them can regroup the form.
            jContentPane.setLayout(new FlowLayout());
            jContentPane.add(idLabel, null);
            jContentPane.add(getIdField(), null);
            jContentPane.add(nameLabel, null);
            jContentPane.add(getNameField(), null);
            jContentPane.add(statusLabel, null);
            jContentPane.add(getStatusField(), null);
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
            idField.setPreferredSize(new java.awt.Dimension(220, 20));
            // Disabled so the id cannot be typed. Its text is set only by editMimeGroup and is
            // copied unchanged into the saved group.
            idField.setEnabled(false);
            TextPopup.registerComponent(idField);
        }
        return idField;
    }
    /**
     * This method initializes nameField
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getNameField() {
        if (nameField == null) {
            nameField = new JTextField();
            nameField.setPreferredSize(new java.awt.Dimension(220, 20));
            TextPopup.registerComponent(nameField);
        }
        return nameField;
    }

    /**
     * This method initializes statusField
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getStatusField() {
        if (statusField == null) {
            statusField = new JTextField();
            statusField.setPreferredSize(new java.awt.Dimension(220, 20));
            // A new group starts with status "0". The field is disabled, so the form saves either
            // that value or the one editMimeGroup loaded.
            statusField.setText("0");
            statusField.setEnabled(false);
            TextPopup.registerComponent(statusField);
        }
        return statusField;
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
                    // Stores the position before disposing, because closing through dispose does
                    // not send windowClosing.
                    this_windowClosing(null);
                    MgrpFormFrame.this.dispose();
                }
            });
        }
        return cancelButton;
    }
    /**
     * Relies on the fields the constructor built. Any failure in the lookup or in reading the
     * group is printed and shown in an error dialog, and the form stays open.
     */
    public void editMimeGroup(String id) {
        try {
            MimeGroup mgrp = Context.storage.getMimeGroup(id);
            idField.setText(mgrp.id);
            nameField.setText(mgrp.name);
            statusField.setText(mgrp.status);
        } catch (Exception exc) {
            exc.printStackTrace();
            AlertDialog.showErrorDialog(exc);
        }
    }

    public void setParent(MimesFrame parent) {
        this.parent = parent;
    }

    void okButton_actionPerformed(ActionEvent e) {
        // Builds a fresh MimeGroup from the three fields instead of reusing the one loaded in
        // editMimeGroup, so only these three fields are set on what is saved.
        MimeGroup mgrp = new MimeGroup();
        mgrp.id = idField.getText();
        mgrp.name = nameField.getText();
        mgrp.status = statusField.getText();
        try {
            // The window closes only if both the save and parent.listGroups succeed. A failure in
            // either is reported and leaves the form open, and if listGroups was what failed, the
            // save has already happened.
            Context.storage.saveMimeGroup(mgrp);
            parent.listGroups();
            this_windowClosing(null);
            MgrpFormFrame.this.dispose();
        } catch (Exception exc) {
            exc.printStackTrace();
            AlertDialog.showErrorDialog(exc);
        }
    }

}
