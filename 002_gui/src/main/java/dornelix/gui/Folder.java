/*
 * Holds one mail folder's identity and kind for the folder tree: its id, stored name, the parent
 * id kept in fldId, and a type letter for local, IMAP, file or search folders. Names reserved for
 * standard folders are shown through localized strings, and toString, which tree and combo box
 * renderers call, appends the new-message count fetched from Context.storage. As a PopupFactory it
 * builds one right-click menu per instance, lazily. It remembers the tree and node of the latest
 * request so its Properties and Delete items act on that node through Context.mainFrame.
 */
package dornelix.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class Folder implements PopupFactory {
    protected String id = null;
    protected String name = null; 
    /**
     * Defaults to local; isImap looks only at this letter.
     */
    private char fType = FTYPE_LOCAL;	//folder type (local, imap, file, search)
    /**
     * FolderFormFrame sets this to the parent folder's id when it creates a child folder.
     */
    protected String fldId = null;
    /**
     * Caches the last count toString fetched; toString overwrites it on every call, so a value
     * from setNewMsgCount lasts only until the next rendering.
     */
    protected int newMsgCount = 0;
    protected String dispName = null;
    
    /** standard folders */
    public static final String FOLDER_INBOX = "__INBOX";
    /**
     * Reserved stored names; getDisplayName replaces each one with its localized label.
     */
    public static final String FOLDER_OUTBOX = "__OUTBOX";
    public static final String FOLDER_SENT = "__SENT";
    public static final String FOLDER_LOCAL = "__LOCAL";
    public static final String FOLDER_TRASH = "__TRASH";
    public static final String FOLDER_DRAFT = "__DRAFT";
    
    /** local  */
    public static final char FTYPE_LOCAL = 'L'; 
    /** imap */
    public static final char FTYPE_IMAP = 'I';
    /** file */
    public static final char FTYPE_FILE = 'F';
    public static final char FTYPE_SEARCH = 'S';
    
    
    public int getNewMsgCount() {
        return newMsgCount;
    }
    public void setNewMsgCount(int newMsgCount) {
        this.newMsgCount = newMsgCount;
    }
    
    public Folder() { }
    /**
     * @param id
     * @param name
     * @param fldId
     */
    public Folder(String id, String name, String fldId) {
        super();
        this.id = id;
        this.name = name;
        this.fldId = fldId;
    }

    public void setId(String id) {
        this.id = id;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setFldId(String fldId) {
        this.fldId = fldId;
    }
    public String getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getFldId() {
        return fldId;
    }
    
    public boolean isImap() {
        if(fType == FTYPE_IMAP) return true;
        return false;
    }
    
    public String getDisplayName() {
        String result = name;
        // name must not be null here; for example, a stored name of "__SENT" is shown as the
        // string under key sentFolderName, while any other name is returned unchanged.
        if(result.equals(FOLDER_LOCAL)) {
            result = Strings.getString("localFolderName");
        } else if(result.equals(FOLDER_INBOX)) {
            result = Strings.getString("inboxFolderName");
        } else if(result.equals(FOLDER_OUTBOX)) {
            result = Strings.getString("outboxFolderName");
        } else if(result.equals(FOLDER_SENT)) {
            result = Strings.getString("sentFolderName");
        } else if(result.equals(FOLDER_DRAFT)) {
            result = Strings.getString("draftFolderName");
        } else if(result.equals(FOLDER_TRASH)) {
            result = Strings.getString("trashFolderName");
        }
        return result;
    }
    /** 
     * @return
     * @see java.lang.Object#toString()
     */
    public String toString() {
        dispName = getDisplayName();
        
        // Reset first so that a failed storage lookup shows the plain name, not a stale count;
        // with 3 new messages the label reads "<display name> (3)", and with 0 it is just the
        // name.
        newMsgCount = 0;
        try {
            newMsgCount = Context.storage.getNewMsgCount(getId());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
       
        return dispName+(newMsgCount == 0 ? "" : " ("+newMsgCount+")");
    }
    
    /**
     * @return the fType
     */
    public char getFType() {
        return fType;
    }
    /**
     * @param type the fType to set
     */
    public void setFType(char type) {
        fType = type;
    }
    
    /**
     * @param tree
     * @param dmtn
     * @return
     * @throws Exception
     * @see dornelix.gui.PopupFactory#getPopupMenu(javax.swing.JTree, javax.swing.tree.DefaultMutableTreeNode)
     */
    public JPopupMenu getPopupMenu(JTree tree, DefaultMutableTreeNode dmtn) throws Exception {
        // Stored before the cached menu is returned because the item listeners read popupDmtn only
        // when clicked, so they act on the node of the latest popup request.
        this.popupTree = tree;
        this.popupDmtn = dmtn;
        return getFolderPopup();
    }
    /**
     * This field holds popup menu for folder tree.
     */
    private JPopupMenu folderPopup = null;
    
    /** store tree component for menu*/
    protected JTree popupTree = null;
    
    /** store node for menu*/
    protected DefaultMutableTreeNode popupDmtn;

    /**
     * Returns folder tree popup menu.
     * @return javax.swing.JPopupMenu
     */
    private JPopupMenu getFolderPopup() {
        // Built once per Folder object and reused for every later popup.
        if(folderPopup == null) {
            folderPopup = new JPopupMenu();
            folderPopup.add(getJmiProperties());
            folderPopup.add(getJmiDelete());
        }
        return folderPopup;
    }

    /**
     * This field holds 'Folder Properties' menu item
     */
    private JMenuItem jmiProperties = null;
    
    /**
     * Returns 'folder properties' menu item for folder popup menu
     */
    private JMenuItem getJmiProperties() {
        if(jmiProperties == null) {
            jmiProperties = new JMenuItem();
            jmiProperties.setText(Strings.getString("menuProperties"));
            jmiProperties.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    Context.mainFrame.folderProperties(popupDmtn);
                }
            });
        }
        return jmiProperties;
    }
    
    private JMenuItem jmiDelete = null;
    /**
     * Returns 'Delete folder' menu item for folder tree popup menu.
     */
    private JMenuItem getJmiDelete() {
        if(jmiDelete == null) {
            jmiDelete = new JMenuItem();
            jmiDelete.setText(Strings.getString("menuDelete"));
            jmiDelete.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    Context.mainFrame.folderDelete(popupDmtn);
                }
            });
        }
        return jmiDelete;
    }
}
