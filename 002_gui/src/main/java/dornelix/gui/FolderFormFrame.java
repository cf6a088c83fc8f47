/*
 * Lets the user name a new child folder or rename an existing one, then applies the change to
 * storage, to the IMAP server when the node holds an IFolder, and to the folder tree. The caller
 * builds the frame, calls createChildFolder or editFolder to set the tree, node and operation, and
 * only then shows it. okButton_actionPerformed does the work: it writes the typed name, saves
 * through Context.storage or IMAPContext, updates the tree node, reloads Context's folder list and
 * closes. On failure it shows an error and the frame stays open.
 */
package dornelix.gui;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class FolderFormFrame extends JFrame {
    
    /**
     * Context key for this window's stored position.
     */
    private final String WIN_ID = "folder_form";
    
	static final long serialVersionUID = 7531720164594326657L;
	private JPanel jContentPane = null;
    private JTextField idField = null;
    private JLabel idLabel = null;
    private JLabel nameLabel = null;
    private JTextField nameField = null;
    private JButton okButton = null;
    private JButton cancelButton = null;
    
    /**
     * Set by createChildFolder or editFolder; treeNode is the parent for a create and the folder
     * itself for an edit.
     */
    private JTree tree = null;
    private DefaultMutableTreeNode treeNode = null;
    
    /**
     * Values for operation; the initial -1 matches neither, so one of the two setup methods must
     * run before OK.
     */
    private static final int OP_CREATE = 0;
    private static final int OP_EDIT = 1;
    
    private int operation = -1;
    /**
     * This is the default constructor
     */
    public FolderFormFrame() {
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
        this.setSize(316, 120);
        this.addWindowListener(new java.awt.event.WindowAdapter() {
    		public void windowClosing(java.awt.event.WindowEvent e) {
    			this_windowClosing(e);
    		}
    	});
        this.setContentPane(getJContentPane());
        this.setTitle(Strings.getString("FolderFormFrame.title"));
    }
    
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
            nameLabel = new JLabel();
            nameLabel.setText(Strings.getString("FolderFormFrame.nameField"));
            nameLabel.setPreferredSize(new java.awt.Dimension(70,16));
            idLabel = new JLabel();
            idLabel.setText(Strings.getString("FolderFormFrame.idField"));
            idLabel.setPreferredSize(new java.awt.Dimension(70,16));
            jContentPane = new JPanel();
            jContentPane.setLayout(new FlowLayout());
            jContentPane.add(idLabel, null);
            jContentPane.add(getIdField(), null);
            jContentPane.add(nameLabel, null);
            jContentPane.add(getNameField(), null);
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
            idField.setPreferredSize(new java.awt.Dimension(220,20));
            // Disabled because the id is only shown, never typed; createChildFolder leaves it
            // blank.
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
            nameField.setPreferredSize(new java.awt.Dimension(220,20));
            TextPopup.registerComponent(nameField);
        }
        return nameField;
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
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    okButton_actionPerformed(e);
                };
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
                    this_windowClosing(null);
                    dispose();
                }
            });
        }
        return cancelButton;
    }
    
    /**
     * The user object of treeNode must be a Folder, and its name is kept in baseName so it can be
     * restored after a failed edit and after every IMAP create.
     */
    void okButton_actionPerformed(ActionEvent e) {
        Folder folder = null;
        IFolder iFolder = null;
        Folder baseFolder = null;
        Object folderObject = treeNode.getUserObject();
        baseFolder = (Folder) folderObject;
        String baseName = baseFolder.getName();
        
        // For an IMAP folder, the typed name is written into the node's own IFolder object before
        // the server operation, for a create as well as an edit; a create gives the parent its
        // name back afterwards, and so does a failed edit, for a local folder too.
        if(folderObject instanceof IFolder) {
            iFolder = (IFolder)folderObject;
            iFolder.setName(nameField.getText());
        } else {
            // For a local folder, an edit renames the node's own object, while a create makes a
            // new Folder whose fldId points at the parent, leaving the parent untouched.
            if(operation == OP_EDIT) {
                folder = (Folder) folderObject;
            } else if(operation == OP_CREATE) {
                folder = new Folder();
                folder.setFldId(baseFolder.getId());
            }
            folder.setName(nameField.getText());
        }
        
        // Shows a wait cursor while storage or the server is busy; the outer finally restores it
        // on every exit, the early return included.
        Cursor oldCursor = getCursor();
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        
        try {
            if(folder != null) {
                // The object returned by saveFolder replaces the local one, so the tree receives
                // the stored version.
                folder = Context.storage.saveFolder(folder);
            } else {
                // IMAP folder operation code: 0 creates, 1 renames
                if(operation == OP_CREATE) {
                    // When the check below returns early, both finally blocks still run, restoring
                    // the cursor and the parent's name, and the window stays open for another try.
                    iFolder = IMAPContext.operateFolder(iFolder, IMAPContext.FOLDER_CREATE);
                    // Without a connection (e.g. the password dialog cancelled) the parent comes
                    // back unchanged and nothing was created, so nothing is saved.
                    if(iFolder == folderObject) return;
                } else if(operation == OP_EDIT) {
                    iFolder = IMAPContext.operateFolder(iFolder, IMAPContext.FOLDER_RENAME);
                }
                // Reached for an edit and for a create that produced a new IFolder; the server
                // result is saved locally, and the saved copy goes into the tree.
                iFolder = Context.storage.saveImapFolder(iFolder);
            }
            
            // A create adds a child under the parent node; an edit replaces the node's object.
            // updateUI makes the tree redraw, which calls Folder.toString again for the new
            // labels.
            if(operation == OP_CREATE) {
                DefaultMutableTreeNode dmtn = null; 
                if(folder != null) dmtn = new DefaultMutableTreeNode(folder);
                else dmtn = new DefaultMutableTreeNode(iFolder);
                treeNode.add(dmtn);
                tree.updateUI();
            } else if(operation == OP_EDIT) {
                if(folder != null) treeNode.setUserObject(folder);
                else treeNode.setUserObject(iFolder);
                tree.updateUI();
            }
            
            // A failed reload is only printed, because the change is already stored; the finally
            // closes the window either way.
            try {
                Context.loadFolders();
            } catch (Exception exc) {
                exc.printStackTrace();
            } finally {
                this_windowClosing(null);
                dispose();
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
            // Of the failure cases, only an edit changed baseFolder's name before the error, so
            // only an edit restores it here; a create's restore happens in the finally below.
            if(operation == OP_EDIT) baseFolder.setName(baseName);
            AlertDialog.showErrorDialog(exc);
        }finally {
            setCursor(oldCursor);
            if(operation == OP_CREATE) baseFolder.setName(baseName);
        }
    }
    
    /**
     * @param tree
     * @param parent
     */
    public void createChildFolder(JTree tree, DefaultMutableTreeNode parent) {
        // Sets up a create under parent; nothing is prefilled, so the typed name becomes the new
        // child's name.
        operation = OP_CREATE;
        this.tree = tree;
        treeNode = parent;
    }
    /**
     * @param tree
     * @param treeNode
     */
    public void editFolder(JTree tree, DefaultMutableTreeNode treeNode) {
        operation = OP_EDIT;
        this.tree = tree;
        this.treeNode = treeNode;
        // The constructor has already built idField and nameField, so they can be filled here
        // before the frame is shown.
        Folder folder = (Folder)treeNode.getUserObject();
        idField.setText(folder.getId());
        nameField.setText(folder.getName());
    }
}
