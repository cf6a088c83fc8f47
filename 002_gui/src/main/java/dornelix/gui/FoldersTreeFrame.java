/*
 * A modal dialog that shows local folders, each IMAP account's folders and a fixed group of search
 * folders in one tree, and returns the user object of the chosen node. selectFolder clears the
 * shared static result, shows the dialog modally, and returns once the Select or Cancel button has
 * written result and disposed the window. The tree is built once, when the dialog is created, by
 * static builders: getRootTreeNode joins the local subtree, one subtree per IMAP account and the
 * search subtree, reading folders from Context.storage recursively. Both selection changes and
 * mouse clicks copy the selected node's user object into folderObject, which Select then copies
 * into result. The window position is saved under WIN_ID on closing and restored on construction.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Folder tree (used for selection of source or/and destination
 * folder in folder or messages operations like moving) .
 * <p>
 * Can return any type of Folder - local, search or IMAP.
 */
public class FoldersTreeFrame extends JDialog {

    static final long serialVersionUID = 7531721917594326657L;
    
    /**
     * Key under which the window position is saved and restored through Context.
     */
    private final String WIN_ID = "folderstree";
    private JPanel jContentPane = null;
    private JPanel topPanel = null;
    private JPanel leftPanel = null;
    private JPanel rightPanel = null;
    private JPanel bottomPanel = null;
    private JScrollPane jScrollPane1 = null;
    /**
     * User object of the currently selected node, copied into result by the Select button; null
     * when nothing is selected.
     */
    private Object folderObject = null;
    private JTree folderTree = null;
    private JButton selectButton = null;
    /**
     * Passed to the tree builders, which store the inbox node and the basic search node in it.
     */
    private SpecialTreeFolders sf = new SpecialTreeFolders();
    /**
     * Static, so it is shared by every dialog; selectFolder resets it before showing and reads it
     * after the modal dialog closes.
     */
    private static Object result = null; 
    private JButton cancelButton = null;
    
    public FoldersTreeFrame() {
        super();
        initialize();
        // Restores the position that this_windowClosing stored under WIN_ID.
        this.setLocation(Context.getWindowPosition(WIN_ID));
    }

    private void initialize() {
        this.setSize(307, 249);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Closing from the title bar only saves the position, so result keeps the null that
        // selectFolder set before showing.
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                FoldersTreeFrame.this.this_windowClosing(e);
            }
        });
        this.setContentPane(getJContentPane());
        this.setTitle(Strings.getString("FoldersTreeFrame.title"));
    }

    /**
     * Called by the window listener and, with a null event, by both buttons; the event itself is
     * not used.
     */
    void this_windowClosing(java.awt.event.WindowEvent e) {
        Context.setWindowPosition(WIN_ID, this.getLocation());
    }

    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            jContentPane.add(getTopPanel(), BorderLayout.NORTH);
            jContentPane.add(getLeftPanel(), BorderLayout.WEST);
            jContentPane.add(getRightPanel(), BorderLayout.EAST);
            jContentPane.add(getBottomPanel(), BorderLayout.SOUTH);
            jContentPane.add(getJScrollPane1(), BorderLayout.CENTER);
        }
        return jContentPane;
    }

    private JPanel getTopPanel() {
        if (topPanel == null) {
            topPanel = new JPanel();
        }
        return topPanel;
    }

    private JPanel getLeftPanel() {
        if (leftPanel == null) {
            leftPanel = new JPanel();
        }
        return leftPanel;
    }

    private JPanel getRightPanel() {
        if (rightPanel == null) {
            rightPanel = new JPanel();
        }
        return rightPanel;
    }

    private JPanel getBottomPanel() {
        if (bottomPanel == null) {
            bottomPanel = new JPanel();
            bottomPanel.setPreferredSize(new Dimension(10, 30));
            bottomPanel.add(getSelectButton(), null);
            bottomPanel.add(getCancelButton(), null);
        }
        return bottomPanel;
    }

    private JScrollPane getJScrollPane1() {
        if (jScrollPane1 == null) {
            jScrollPane1 = new JScrollPane();
            jScrollPane1.setViewportView(getFolderTree());
        }
        return jScrollPane1;
    }

    private JTree getFolderTree() {
        if (folderTree == null) {
            // The model is filled from storage only here, so the tree shows folders as they were
            // when the dialog was created.
            folderTree = new JTree(getRootTreeNode(sf));
            // With the root hidden, the top rows are the local root, then each IMAP account root,
            // then the search node.
            folderTree.setRootVisible(false);
            folderTree.setRowHeight(16);
            folderTree.setCellRenderer(new MyCellRenderer());
            // A click re-reads the selection, which also covers clicking the node that is already
            // selected, where no selection event fires.
            folderTree.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    folderTree_valueChanged(null);
                }
            });
            folderTree.addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent e) {
                    folderTree_valueChanged(e);
                }
            });
            // expand the first two top-level nodes
            expandTreeNode(folderTree, 0);
            // Index 1 is the first IMAP account when one exists, otherwise the search node.
            expandTreeNode(folderTree, 1);
        }
        return folderTree;
    }

    private Object getCurrentTreeObject() {
        // No selection yields null, so folderObject is cleared when the selection is removed.
        if (folderTree.getSelectionPath() == null) return null;
        DefaultMutableTreeNode dutn = (DefaultMutableTreeNode)folderTree.getSelectionPath().getLastPathComponent();  
        return dutn.getUserObject();
    }
    
    void folderTree_valueChanged(TreeSelectionEvent e) {
        folderObject = getCurrentTreeObject();
        if (folderObject == null) return; 
    }

    private JButton getSelectButton() {
        if (selectButton == null) {
            selectButton = new JButton();
            selectButton.setText(Strings.getString("AddressesFrame.selectButton"));
            selectButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // If nothing was ever selected this copies null, so the caller sees the same
                    // result as a Cancel.
                    result = folderObject;
                    this_windowClosing(null);
                    FoldersTreeFrame.this.dispose();
                }
            });
            selectButton.setPreferredSize(new Dimension(85, 20));
        }
        return selectButton;
    }
    

    /**
     * Depth first: adds one child node per stored child folder and recurses into it before going
     * on to the next sibling. A parent with a null user object, for example a local root that
     * failed to load, is returned with no children. On an exception the error is shown and the
     * subtree built up to that point is returned.
     */
    private static MutableTreeNode getFolderTreeNode(MutableTreeNode parent, SpecialTreeFolders sf) {
        try {
            Folder parentFolder = (Folder)((DefaultMutableTreeNode)parent).getUserObject();
            if (parentFolder == null) return parent;  
            Folder[] folders = Context.storage.getFoldersChildren(parentFolder.getId());
            for (int i = 0; i < folders.length; i++) {
                DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(folders[i]);
                // Any child whose id matches the storage inbox id is recorded; if several match,
                // the last one visited is kept.
                if (folders[i].getId().equals(Context.storage.getInboxFolder())) {
                    sf.inboxTreeNode = dmtn;
                }
                ((DefaultMutableTreeNode)parent).add(getFolderTreeNode(dmtn, sf));
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            AlertDialog.showErrorDialog(exc);
        }
        return parent;
    }
    

    /**
     * Recurses into each child before deciding whether to attach it. When unsubscribed folders are
     * hidden, a child is attached only if its effective subscription is SUBSCR_ON, and attaching
     * it sets the parent's temporary subscription to ON. Example: if unsubscribed A holds
     * subscribed B, the recursion into A attaches B and marks A ON, so A passes its own test and
     * is attached as well. This changes subscrTemp on the folder objects as a side effect.
     */
    private static MutableTreeNode getImapFolderTreeNode(
        MutableTreeNode parent, boolean showUnsubscr) {
        try {
            IFolder parentFolder = (IFolder)((DefaultMutableTreeNode)parent).getUserObject();
            if (parentFolder == null) return parent;  
            IFolder[] folders = Context.storage.getImapFoldersChildren(parentFolder.getId());
            for (int i = 0; i < folders.length; i++) {
                DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(folders[i]);
                MutableTreeNode mtn = getImapFolderTreeNode(dmtn, showUnsubscr);
                if (showUnsubscr) ((DefaultMutableTreeNode)parent).add(mtn);
                else {
                    if (folders[i].getSubscrTemp() == IFolder.SUBSCR_ON) {
                        ((DefaultMutableTreeNode)parent).add(mtn);
                        parentFolder.setSubsrTemp(IFolder.SUBSCR_ON);
                    }
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            AlertDialog.showErrorDialog(exc);
        }
        return parent;
    }
    
    
    /**
     * Builds a SEARCH_NONE parent with two children, basic and big-size search; only the basic
     * node is recorded in sf.
     */
    private static MutableTreeNode getSearchTreeNode(SpecialTreeFolders sf) {
        SearchFolder searchFolder = new SearchFolder(SearchFolder.SEARCH_NONE, Strings.getString("SearchFolder.search"));
        DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(searchFolder); 
        searchFolder = new SearchFolder(SearchFolder.SEARCH_BASIC, Strings.getString("SearchFolder.searchBasic"));
        sf.searchCommonTreeNode = new DefaultMutableTreeNode(searchFolder);
        dmtn.add(sf.searchCommonTreeNode);
        searchFolder = new SearchFolder(SearchFolder.SEARCH_BIG_SIZE, Strings.getString("SearchFolder.searchBigSize"));
        dmtn.add(new DefaultMutableTreeNode(searchFolder));
        return dmtn;
    }
    
    
    /**
     * Children are added in this order: local tree, IMAP accounts in the order the account list
     * gives, search tree last; expandTreeNode indexes rely on it.
     */
    public static MutableTreeNode getRootTreeNode(SpecialTreeFolders sf) {
        DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode("Root");
        dmtn.add(getLocalTreeNode(sf));
        Enumeration en = getImapTreeNodes().elements();
        while (en.hasMoreElements()) {
            dmtn.add((MutableTreeNode)en.nextElement());  
        }
        dmtn.add(getSearchTreeNode(sf));
        return dmtn;
    }
    
    
    /**
     * If loading the local root throws, the node holds null and getFolderTreeNode returns it
     * without children.
     */
    private static MutableTreeNode getLocalTreeNode(SpecialTreeFolders sf) {
        Folder rootFolder = null; 
        try {
            rootFolder = Context.storage.getFolder(Context.storage.getLocalFolder());
        } catch (Exception exc) {
            exc.printStackTrace();
            AlertDialog.showErrorDialog(exc);
        }
        DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(rootFolder);
        return getFolderTreeNode(dmtn, sf);
    }
    
    
    private static Vector getImapTreeNodes() {
        Vector result = new Vector();  
        try {
            Vector acnts = Context.storage.getImapAccountList();
            Enumeration en = acnts.elements();
            while (en.hasMoreElements()) {
                Account acnt = (Account)en.nextElement();
                IFolder rootFolder = Context.storage.getImapRootFolder(acnt.id);
                // Accounts without a root folder are skipped, so they get no node.
                if (rootFolder == null) continue;
                DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(rootFolder);
                result.add(getImapFolderTreeNode(dmtn, acnt.isShowUnsubscr()));
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            AlertDialog.showErrorDialog(exc);
        }
        // After an exception, the account nodes built before the failure are still returned.
        return result;  
    }
    

    /**
     * Takes the child of the hidden root at the given index and expands the path to it.
     */
    public static void expandTreeNode(JTree tree, int rootChldIdx) {
        DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)
           tree.getModel().getChild(tree.getModel().getRoot(), rootChldIdx);
        if (dmtn == null) return;  
        tree.expandPath(new TreePath(dmtn.getPath()));
    }
    
    
    /**
     * setVisible blocks on the modal dialog until a button or the close box disposes it; only then
     * is result read.
     */
    public static synchronized Object selectFolder() {
        result = null;
        FoldersTreeFrame ftf = new FoldersTreeFrame();
        ftf.setModal(true);
        ftf.setVisible(true);
        return result;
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
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Cancel discards any selection, so the caller receives null.
                    result = null;
                    this_windowClosing(null);
                    FoldersTreeFrame.this.dispose();
                }
            });
            cancelButton.setPreferredSize(new Dimension(77, 20));
        }
        return cancelButton;
    }
}
