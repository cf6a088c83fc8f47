/*
 * Supplies a context popup menu for the selected node of a JTree, possibly throwing.
 */
package dornelix.gui;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Factory for JPopupMenu instances
 */
public interface PopupFactory {
	
	JPopupMenu getPopupMenu(final JTree tree, final DefaultMutableTreeNode selectedNode) throws Exception;

}
