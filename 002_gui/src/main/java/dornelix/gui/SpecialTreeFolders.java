/*
 * Holds two tree nodes, the inbox and common-search folders, for direct access.
 */
package dornelix.gui;

import javax.swing.tree.DefaultMutableTreeNode;

public class SpecialTreeFolders
{
	public DefaultMutableTreeNode inboxTreeNode = null;
	public DefaultMutableTreeNode searchCommonTreeNode = null;
}
