package dornelix.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Implements IMAPFolder - a connected Folder in Local Message Storage.
 */
public class IFolder extends Folder  
    implements PopupFactory {

    /**
     * getFType returns this constant, not the value passed to setFType.
     */
    private final char fType = FTYPE_IMAP;

    String fullName = null;
    
    /** Subscription values. */
    public char subscr = SUBSCR_OFF;
    /**
     * subscr is the stored value and subscrSrv is the server's value. subscrTemp is a pending
     * edit, with SUBSCR_NULL meaning no edit is pending.
     */
    public char subscrTemp = SUBSCR_NULL;
    public char subscrSrv = SUBSCR_NULL;
    
    /** Synchronization mode. */
    public char syncMode = SYNC_HDR_NEW;

    /** IMAP folder type enum.
     * <br>1 - HOLDS_MESSAGES; 2 - HOLDS_FOLDERS */ 
    public int imapType = 0;
    /**
     * -1 means no pending type edit.
     */
    private int imapTypeTemp = -1;

    public String uidVal = null;
    public String acntId = null;
    public char dmStat = DM_SYNC;
    
    public static final char SUBSCR_OFF = '0';
    public static final char SUBSCR_ON = '1';
    public static final char SUBSCR_NULL = 'N';

    public static final char SYNC_HDR_NEW = '0';
    public static final char SYNC_MSG_NEW = '1';
    public static final char SYNC_MSG_ALL = '2';
    
    public static final String FOLDER_INBOX = "INBOX";
    public static final String FOLDER_SENT = "INBOX.Sent";
    public static final String FOLDER_TRASH = "INBOX.Trash";
    
    public static final char DM_NOSYNC = 'N';
    public static final char DM_SYNC = 'S';

    public static final String ROOT = "__ROOT";
    
    
    /** Return subscription value according to current subscription options.  */
    public char getSubscrTemp() {
        // The pending edit wins. Otherwise the stored value is returned.
        return subscrTemp == SUBSCR_NULL ? subscr : subscrTemp;
    }


    /** Set a subscribtion store option value. */
    public void setSubsrTemp(char iSubscr) {
        subscrTemp = iSubscr;
    }


    /** Returns true if subscribtion changes occured.  */
    public boolean isSubscrChanged() {
        // With no pending edit only a folder not stored yet counts as changed, so saving stores it.
        if (subscrTemp == SUBSCR_NULL) return getId() == null;
        if (subscr != subscrTemp) return true;
        return false;
    }
    
    public boolean needUpdateSrvSubscr() {
        if (subscrSrv != this.getSubscrTemp()) return true;
        return false;
    }    
    
    
    /** Set a imap folder type store option value. */
    public void setImapTypeTemp(int imapType) {
        imapTypeTemp = imapType;
    }
    
    
    /** Returns true if any changes in IMAP folder type occured.  */
    public boolean isImapTypeChanged() {
        if (imapTypeTemp != -1 && imapTypeTemp != imapType) return true;
        return false;
    }
    
    
    /** Return IMAP folder type value according to current options. */
    public int getImapTypeTemp() {
        return imapTypeTemp == -1 ? imapType : imapTypeTemp;
    }

    
    /** Save a subscribtion temp value to store. */
    public void saveSubscrTemp() {
        // Commits any pending edit, then clears it. With nothing pending, subscr is unchanged.
        if (subscrTemp != SUBSCR_NULL) subscr = subscrTemp;
        subscrTemp = SUBSCR_NULL;
    }
    
    
    /** Save a imap type temp value to store. */
    public void saveImapTypeTemp() {
        if (imapTypeTemp != -1) imapType = imapTypeTemp;
        imapTypeTemp = -1;
    }

    
    /** Return true if root folder specifier. */
    public boolean isRootFolder() {
        // An account root has no parent (fldId null) and the name "__ROOT".
        if (fldId == null && name.equals(ROOT)) return true;
        return false;
    }
    
    
    /**  Returns the display name - the account's incoming server for the root
     *    folder, the localized inbox name for INBOX, otherwise the short name.
    */
    public String getDisplayName() {
        // Checked before the root test, so a root with no fullName shows its plain name.
        if (fullName == null) return name;
        if (isRootFolder()) {
            try {
                Account acnt = Context.storage.getAccount(acntId);
                return acnt.incomingServer;
            } catch (Exception exc) {
                exc.printStackTrace();
                return name;
            }
        }
        String result = fullName;

        // Only full name "INBOX" is localized. Other folders show their short name, e.g. "Sent"
        // when created from "INBOX.Sent".
        if (result.equals(FOLDER_INBOX)) result = Strings.getString("inboxFolderName");
        else result = name;

        return result;
    }


    /** Creates new instance of empty IFolder. */
    public IFolder() {
        super.setFType(FTYPE_IMAP);
    }


    /** Creates new instance of IFolder with specified fields. */
    public IFolder(String id, String name, String fldId) {
        super(id, name, fldId);
        super.setFType(FTYPE_IMAP);
    }


    /**
     * Create the new result object using values obtained from incoming object.
     * <br> If we have some problems an exception will be generated.
     * @param folder Generate IFolder object from javax.mail.Folder
     * @return The generating result object.
     * @throws Exception
     */
    public static IFolder create(javax.mail.Folder folder) throws Exception {
        IFolder iFolder = new IFolder();
        iFolder.setName(folder.getName());
        iFolder.fullName = folder.getFullName();
        iFolder.imapType = folder.getType();
        // The stored value starts equal to the server's, so a new folder has no subscription
        // difference to push.
        iFolder.subscrSrv = folder.isSubscribed() ? IFolder.SUBSCR_ON : IFolder.SUBSCR_OFF;
        iFolder.subscr = iFolder.subscrSrv;
        return iFolder;
    }


    /**
     * Return this IFolder fType.
     * @return char 'I'
     */
    public char getFType() {
        return fType;

    }

    
    /** Return true if IMAPFolder is offline. */
    public boolean isOffline() {
        // Any dmStat other than DM_NOSYNC or DM_SYNC is neither offline nor online.
        if (dmStat == DM_NOSYNC) return true;
        return false;
    }

    
    /** Returns true if IMAPFolder is currently online. */
    public boolean isOnline() {
        if (dmStat == DM_SYNC) return true;
        return false;
    }
    
    
    /** Return a text representation of this object.
     *  <br> (display name).
     */
    public String toString() {
        // Queries storage on every call, which includes every tree repaint. A failure shows no
        // count. Example output: "Inbox (3) [*]".
        dispName = getDisplayName(); 
        newMsgCount = 0;
        try {
            newMsgCount = Context.storage.getNewMsgCount(getId());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        
        return dispName +
            (newMsgCount == 0 ? "" : " (" + newMsgCount + ")") + 
            (isOffline() ? " [*]" : "");
    }    
    
    /** Returns true if this folder holds messages
     * (holds a closed list of Messages).*/
    public boolean holdsMessages() {
        // A bitmask using the javax.mail.Folder constants. Both flags may be set, and a pending
        // type edit is used when present.
        if ((getImapTypeTemp() & javax.mail.Folder.HOLDS_MESSAGES) != 0) return true;
        else return false; 
    }
    
    
    /** Returns true if this folder can contain subfolders. */
    public boolean holdsFolders() {
        if ((getImapTypeTemp() & javax.mail.Folder.HOLDS_FOLDERS) != 0) return true;
        else return false; 
    }        
    
    private JPopupMenu iFolderPopup = null;  //  @jve:decl-index=0:visual-constraint="202,164"
    private JMenuItem jmiIFldProps = null;
    private JMenuItem jmiWorkOffline = null;
    private JMenuItem jmiDelete = null;
    
    /**
     * Stores the tree and node for the menu actions. The popup itself is built once per folder and
     * reused.
     */
    public JPopupMenu getPopupMenu(JTree tree, DefaultMutableTreeNode dmtn) throws Exception {
        popupTree = tree;
        popupDmtn = dmtn;
        return getIFolderPopup();
    }

    /**
     * This method initializes iFolderPopup	
     * 	
     * @return javax.swing.JPopupMenu	
     */
    private JPopupMenu getIFolderPopup() {
        if (iFolderPopup == null) {
            iFolderPopup = new JPopupMenu();
            iFolderPopup.add(getJmiDelete());
            iFolderPopup.addSeparator();
            iFolderPopup.add(getJmiIFldProps());
            // The offline item is decided once, when the menu is first built, by the root test.
            if (isRootFolder()) iFolderPopup.add(getJmiWorkOffline()); 
        }
        // The checkmark is refreshed from the account on every show.
        if (jmiWorkOffline != null) {
            try {
                Account acnt = Context.storage.getAccount(acntId);
                jmiWorkOffline.setIcon(acnt.isOffline() ? Context.getImageIcon("check.png") : null);
            } catch (Exception exc) {
                exc.printStackTrace();
                AlertDialog.showErrorDialog(exc);
            } 
        }
        return iFolderPopup;
    }
    
    
    /**
     * This method initializes jmiIFldProps	
     * 	
     * @return javax.swing.JMenuItem	
     */
    private JMenuItem getJmiIFldProps() {
        if (jmiIFldProps == null) {
            jmiIFldProps = new JMenuItem();
            jmiIFldProps.setText(Strings.getString("menuProperties"));
            jmiIFldProps.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Context.mainFrame.folderProperties(popupDmtn);
                }
            });
        }
        return jmiIFldProps;
    }
    
    
    /**
     * This method initializes jmiWorkOffline	
     * 	
     * @return javax.swing.JMenuItem	
     */
    private JMenuItem getJmiWorkOffline() {
        if (jmiWorkOffline == null) {
            jmiWorkOffline = new JMenuItem();
            jmiWorkOffline.setText(Strings.getString("MainFrame.workOffline"));
            jmiWorkOffline.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        Account acnt = Context.storage.getAccount(acntId);
                        // Toggle: an offline account goes through applyAcntDMChanges. An online
                        // one gets dmStat 'N', the same value as DM_NOSYNC, and is saved.
                        if (acnt.isOffline()) { 
                            IMAPContext.applyAcntDMChanges(acntId);
                        } else {
                            acnt.dmStat = Account.DM_NOSYNC;
                            Context.storage.saveAccount(acnt, false);
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        AlertDialog.showErrorDialog(exc);
                    } 
                }
            });
        }
        return jmiWorkOffline;
    }
    
    
    /**
     * This method initializes jmiDelete	
     * 	
     * @return javax.swing.JMenuItem	
     */
    private JMenuItem getJmiDelete() {
        if (jmiDelete == null) {
            jmiDelete = new JMenuItem();
            jmiDelete.setText(Strings.getString("menuDelete"));
            jmiDelete.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Context.mainFrame.folderDelete(popupDmtn);
                }
            });
        }
        return jmiDelete;
    }        
    
        
    
}
