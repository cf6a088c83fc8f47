/*
 * Shows a settings window with a page tree on the left and the selected page's panel on the right,
 * and applies or discards the edits made in those pages. Selecting a tree node calls showPanel,
 * which creates the matching SettingsPanel on first use, caches it in panels by its Settings type,
 * then calls setParent and readSettings on it. Pages report edits through setStateChanged, which
 * enables the Apply button. OK and Apply run applyChanges over every cached page in index order,
 * and OK closes the window only when all of them succeed. The window position is kept in Context
 * under WIN_ID and restored by the constructor.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class SettingsFrame extends JFrame
{
    static final long serialVersionUID = 5270346247832127699L;
    /**
     * Key under which Context stores and returns this window's screen position.
     */
    private final String WIN_ID = "settings";
    private JPanel jContentPane = null;
    private JPanel jPanel2 = null;
    private JButton okButton = null;
    private JButton cancelButton = null;
    private JButton applyButton = null;
    /**
     * Set only by periodicallyBox_actionPerformed and periodField_keyTyped, and read only by
     * jTabbedPane1_stateChanged; setStateChanged and applyChanges leave it unchanged.
     */
    private boolean stateChanged = false;
    private MainFrame parent = null;
    private JSplitPane jSplitPane1 = null;
    private JTree jTreePages = null;
    private JPanel jPanel1 = null;
    private JPanel jPanel3 = null;
    private JPanel jPanel4 = null;
    /**
     * Page cache indexed by the Settings type of the tree node. A slot stays null until that page
     * is first shown, so every type given to showPanel must lie between 0 and PANELS_COUNT - 1.
     */
    private SettingsPanel[] panels = new SettingsPanel[Settings.PANELS_COUNT];
    private JPanel jPanelRight = null;
    public SettingsFrame(MainFrame parent)
    {
        this.parent = parent;
        initialize();
        // Restores the position saved by this_windowClosing; the size is fixed in initialize and
        // the window cannot be resized.
        setLocation(Context.getWindowPosition(WIN_ID));
        // Must run after initialize, which builds the tree; the selection it makes already creates
        // and shows the first page.
        selectFirstNode();
    }
    private void initialize()
    {
        this.setSize(new Dimension(483, 351));
        // Covers closing through the window's own close control; the OK and Cancel buttons save
        // the position themselves.
        this.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                SettingsFrame.this.this_windowClosing(e);
            }
        });
        this.setResizable(false);
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setContentPane(getJContentPane());
        this.setTitle(Strings.getString("SettingsFrame.title"));
    }
    void this_windowClosing(WindowEvent e)
    {
        Context.setWindowPosition(WIN_ID, getLocation());
    }
    private JPanel getJContentPane()
    {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            // The split pane fills the centre and the buttons sit in the south, while the three
            // empty panels in the west, north and east only take up space around it.
            jContentPane.add(getJPanel2(), BorderLayout.SOUTH);
            jContentPane.add(getJSplitPane1(), BorderLayout.CENTER);
            jContentPane.add(getJPanel1(), BorderLayout.WEST);
            jContentPane.add(getJPanel3(), BorderLayout.NORTH);
            jContentPane.add(getJPanel4(), BorderLayout.EAST);
        }
        return jContentPane;
    }
    public void getSettings()
    {
    }
    void jTabbedPane1_stateChanged(ChangeEvent e)
    {
        if (stateChanged) {
            AlertDialog.showWarningDialog(Strings.getString("SettingsFrame.applyFirst"));
            return;
        }
        getSettings();
    }
    /**
     * Unlike setStateChanged, this also sets the frame's own stateChanged flag.
     */
    void periodicallyBox_actionPerformed(ActionEvent e)
    {
        stateChanged = true;
        applyButton.setEnabled(true);
    }
    void periodField_keyTyped(KeyEvent e)
    {
        stateChanged = true;
        applyButton.setEnabled(true);
    }
    private JPanel getJPanel2()
    {
        if (jPanel2 == null) {
            jPanel2 = new JPanel();
            jPanel2.setPreferredSize(new Dimension(245, 40));
            jPanel2.add(getOkButton(), null);
            jPanel2.add(getApplyButton(), null);
            jPanel2.add(getCancelButton(), null);
        }
        return jPanel2;
    }
    private JButton getOkButton()
    {
        if (okButton == null) {
            okButton = new JButton();
            okButton.setText(Strings.getString("okButton"));
            okButton.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    // applyChanges returns false at the first page that throws, after switching to
                    // that page, so the window stays open for the user to correct it.
                    if (applyChanges()) {
                        // Called by hand because dispose does not fire windowClosing, so without
                        // it the position would not be saved.
                        SettingsFrame.this.this_windowClosing(null);
                        SettingsFrame.this.dispose();
                    }
                }
            });
        }
        return okButton;
    }
    /**
     * Applies every page created so far, in index order, and returns true only when none throws.
     * On the first exception it logs it, shows an error dialog, switches to that page and returns
     * false; pages before it stay applied and Apply stays enabled. Pages never shown have null
     * slots and are skipped, since they hold no edits.
     */
    private boolean applyChanges()
    {
        for (int i = 0; i < panels.length; i++) {
            if (panels[i] != null) {
                try {
                    panels[i].applyChanges();
                } catch (Exception exc) {
                    exc.printStackTrace();
                    AlertDialog.showErrorDialog(exc);
                    // Index i equals the page's type, because showPanel stores each page at
                    // panels[type].
                    showPanel(i);
                    return false;
                }
            }
        }
        applyButton.setEnabled(false);
        return true;
    }
    /**
     * Called by the pages on each edit; it only enables Apply.
     */
    public void setStateChanged()
    {
        applyButton.setEnabled(true);
    }
    void applyButton_actionPerformed(ActionEvent e)
    {
        applyChanges();
    }
    private JButton getCancelButton()
    {
        if (cancelButton == null) {
            cancelButton = new JButton();
            cancelButton.setText(Strings.getString("cancelButton"));
            cancelButton.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    // Closes without calling applyChanges, so edits not yet applied are not
                    // written.
                    SettingsFrame.this.this_windowClosing(null);
                    SettingsFrame.this.dispose();
                }
            });
        }
        return cancelButton;
    }
    private JButton getApplyButton()
    {
        if (applyButton == null) {
            applyButton = new JButton();
            applyButton.setText(Strings.getString("applyButton"));
            // Stays disabled until a page calls setStateChanged, and is disabled again after a
            // successful applyChanges.
            applyButton.setEnabled(false);
            applyButton.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    SettingsFrame.this.applyButton_actionPerformed(e);
                }
            });
        }
        return applyButton;
    }
    /**
     * Asks the storage whether it can be optimized, then needs OK in a confirm dialog before
     * calling optimize; a failure is logged and shown, not thrown.
     */
    void jButtonOptimize_actionPerformed(ActionEvent e)
    {
        if (!Context.storage.isOptimizable()) {
            AlertDialog.showInfoDialog(Strings.getString("SettingsFrame.noOptimization"));
            return;
        }
        if (AlertDialog.showConfirmDialog(Strings.getString("SettingsFrame.optimizeConfirm"), AlertDialog.OK_CANCEL_OPTION) != AlertDialog.OK_OPTION) {
            return;
        }
        try {
            Context.storage.optimize();
        } catch (Exception exc) {
            exc.printStackTrace();
            AlertDialog.showErrorDialog(exc);
        }
    }
    private JSplitPane getJSplitPane1()
    {
        if (jSplitPane1 == null) {
            jSplitPane1 = new JSplitPane();
            jSplitPane1.setDividerSize(0);
            jSplitPane1.setLeftComponent(getJTreePages());
            jSplitPane1.setRightComponent(getJPanelRight());
            jSplitPane1.setDividerLocation(120);
        }
        return jSplitPane1;
    }
    private JTree getJTreePages()
    {
        if (jTreePages == null) {
            // The root only groups the pages and is hidden below; the order in which children are
            // added is the row order, so row 0 is the incoming page.
            Settings settings = new Settings("Settings", Settings.S_ROOT);
            DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(settings);
            settings = new Settings(Strings.getString("SettingsFrame.pageIncoming"), Settings.S_INCOMING);
            DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(settings);
            rootNode.add(dmtn);
            settings = new Settings(Strings.getString("SettingsFrame.pageRead"), Settings.S_READ);
            dmtn = new DefaultMutableTreeNode(settings);
            rootNode.add(dmtn);
            settings = new Settings(Strings.getString("SettingsFrame.pageDatabase"), Settings.S_STORAGE);
            dmtn = new DefaultMutableTreeNode(settings);
            rootNode.add(dmtn);
            settings = new Settings(Strings.getString("SettingsFrame.pageInternat"), Settings.S_INTERNAT);
            dmtn = new DefaultMutableTreeNode(settings);
            rootNode.add(dmtn);
            jTreePages = new JTree(rootNode);
            jTreePages.setPreferredSize(new Dimension(119, 10));
            jTreePages.setRootVisible(false);
            jTreePages.setCellRenderer(new SettingsTreeCellRenderer());
            jTreePages.addTreeSelectionListener(new TreeSelectionListener()
            {
                public void valueChanged(TreeSelectionEvent e)
                {
                    SettingsFrame.this.jTreePages_valueChanged(e);
                }
            });
        }
        return jTreePages;
    }
    void jTreePages_valueChanged(TreeSelectionEvent e)
    {
        // The selection path is null when the selection is cleared; the current page then stays
        // shown.
        if (jTreePages.getSelectionPath() == null)
            return;
        // Every node was built with a Settings user object in getJTreePages, so this cast holds.
        DefaultMutableTreeNode dutn = (DefaultMutableTreeNode)jTreePages.getSelectionPath().getLastPathComponent();
        Settings settings = (Settings)dutn.getUserObject();
        showPanel(settings.getType());
    }
    /**
     * Shows the page for a Settings type, reusing the cached instance when there is one. A new
     * page gets setParent, is cached and shown, then filled by readSettings; if readSettings
     * throws, the error is shown but the page stays cached and shown. A type with no case below
     * shows the empty jPanelRight and is not cached, so it is looked up again on each selection.
     */
    private void showPanel(int type)
    {
        SettingsPanel sp = panels[type];
        // Remember left divider position.
        int div = jSplitPane1.getDividerLocation();
        if (sp != null) {
            // If settings panel already loaded - take it from cache.
            jSplitPane1.setRightComponent((JPanel)sp);
            jSplitPane1.setDividerLocation(div);
            return;
        }
        // Otherwise create this settings panel.
        switch (type) {
        case Settings.S_READ:
            sp = new SettingsRead();
            break;
        
        case Settings.S_STORAGE:
            sp = new SettingsStorage();
            break;
            
        case Settings.S_INCOMING:
            // Only this page also gets the main frame, on which its applyChanges calls
            // updateTimer.
            SettingsIncoming si = new SettingsIncoming();
            si.setMainFrame(parent);
            sp = si;
            break;
            
        case Settings.S_INTERNAT:
            sp = new SettingsInternat();
            break;
        
        default:
            break;
        }
        if (sp == null) {
            // If no settings panel found - display empty panel.
            jSplitPane1.setRightComponent(getJPanelRight());
            return;
        }
        // Configure newly created settings panel.
        sp.setParent(this);
        // Store created settings panel in cache.
        panels[type] = sp;
        // Display newly created settings panel.
        jSplitPane1.setRightComponent((JPanel)sp);
        jSplitPane1.setDividerLocation(div);
        try {
            sp.readSettings();
        } catch (Exception exc) {
            exc.printStackTrace();
            AlertDialog.showErrorDialog(exc);
        }
    }
    private JPanel getJPanel1()
    {
        if (jPanel1 == null) {
            jPanel1 = new JPanel();
        }
        return jPanel1;
    }
    private JPanel getJPanel3()
    {
        if (jPanel3 == null) {
            jPanel3 = new JPanel();
        }
        return jPanel3;
    }
    private JPanel getJPanel4()
    {
        if (jPanel4 == null) {
            jPanel4 = new JPanel();
        }
        return jPanel4;
    }
    private JPanel getJPanelRight()
    {
        if (jPanelRight == null) {
            jPanelRight = new JPanel();
        }
        return jPanelRight;
    }
    private void selectFirstNode()
    {
        // With the root hidden, row 0 is the first page node; selecting it fires
        // jTreePages_valueChanged, which shows that page.
        jTreePages.setSelectionRow(0);
        jTreePages.scrollRowToVisible(0);
    }
}
