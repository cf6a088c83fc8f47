/*
 * Shows the folder tree in a window of its own, with a Close button, and keeps the window position
 * in Context under WIN_ID. Callers build the window, then call listFolders, which puts a freshly
 * built tree model from FoldersTreeFrame.getRootTreeNode into the tree and expands its first rows.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

/**
 * Shows the folder tree (Settings > Folders, whose menu item is disabled).
 */
public class FoldersFrame extends JFrame
{
	static final long serialVersionUID = 4137006482276917635L;

	/**
	 * Key under which Context stores this window's position.
	 */
	private final String WIN_ID = "folders";
	private JPanel jContentPane = null;
	private JTree jTree = null;
	private JButton jbClose = null;
	private MainFrame parent = null;

	public FoldersFrame()
	{
		super();
		initialize();

		//	restore window position
		this.setLocation(Context.getWindowPosition(WIN_ID));
	}

	private void initialize()
	{
		this.setSize(307, 349);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(java.awt.event.WindowEvent e)
			{
				this_windowClosing(e);
			}
		});
		this.setContentPane(getJContentPane());
		this.setTitle(Strings.getString("FoldersTreeFrame.title"));
	}

	void this_windowClosing(WindowEvent e)
	{
		Context.setWindowPosition(WIN_ID, this.getLocation());
	}

	private JPanel getJContentPane()
	{
		if (jContentPane == null)
		{
			// The tree stays empty until listFolders sets a model.
			jTree = new JTree(new Object[0]);
			jTree.setRootVisible(false);
			jTree.setRowHeight(16);
			jTree.setCellRenderer(new MyCellRenderer());
			jbClose = new JButton();
			jbClose.setText(Strings.getString("closeButton"));
			jbClose.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Dispose does not raise windowClosing, so the position is stored here before
					// the window goes.
					this_windowClosing(null);
					dispose();
				}
			});
			JPanel buttons = new JPanel();
			buttons.add(jbClose);
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(new JScrollPane(jTree), BorderLayout.CENTER);
			jContentPane.add(buttons, BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	public void setParent(MainFrame parent)
	{
		this.parent = parent;
	}

	public void listFolders()
	{
		// A new model drops the earlier expansion state, so the rows are expanded again after each
		// reload.
		jTree.setModel(new DefaultTreeModel(FoldersTreeFrame.getRootTreeNode(new SpecialTreeFolders())));
		// Row 0 is expanded before row 1, because expanding a row can change which node the next
		// row index points to.
		FoldersTreeFrame.expandTreeNode(jTree, 0);
		FoldersTreeFrame.expandTreeNode(jTree, 1);
	}
}
