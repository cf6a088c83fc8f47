/*
 * Draws every tree row with one reused opaque label: folder nodes get an icon picked from their
 * name and selection state, and bold text while they have new messages. Any other node gets a
 * fixed icon in plain text.
 */
package dornelix.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

final class MyCellRenderer extends JLabel implements TreeCellRenderer {
	static final long serialVersionUID = 3458391262076892651L;

	/**
	 * The MyCellRenderer constructor.
	 * <P>
	 * Makes the label opaque so the background colour is painted.
	 */
	MyCellRenderer() {
		setOpaque(true);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		// The cast fails for any node that is not a DefaultMutableTreeNode.
		DefaultMutableTreeNode		dmtn	=	(DefaultMutableTreeNode) value;
		Folder		folder		=	null;
		Font		font		=	null;
		String		resourceName=	null;

		if(dmtn.getUserObject() instanceof Folder) {
			folder = (Folder)dmtn.getUserObject();
			// The four special names must match exactly; any other name keeps the generic folder
			// icon.
			if (selected) {
				resourceName = "folderop.gif";
				if(folder.getName().equals("__INBOX"))				
					resourceName = "fldopin.png";
				else if(folder.getName().equals("__OUTBOX") ||
						folder.getName().equals("__SENT")) 
					resourceName = "fldopout.png";
				else if(folder.getName().equals("__TRASH")) 
					resourceName = "trashcan.gif";
				
			} 
			else {
				resourceName = "foldercl.gif";
				if(folder.getName().equals("__INBOX")) 
					resourceName = "fldclin.png";
				else if(folder.getName().equals("__OUTBOX") || 
						folder.getName().equals("__SENT")) 
					resourceName = "fldclout.png";
				else if(folder.getName().equals("__TRASH"))
					resourceName = "trashcan.gif";
	
			}
			
			// If loading fails, the error is printed and the label keeps the icon of the row drawn
			// before.
			try {
				setIcon(Context.getImageIcon(resourceName));
			}
			catch(Exception exc) {
				exc.printStackTrace();
			}
			
			font = tree.getFont();
			// Zero new messages gives plain text; any other count gives bold.
			if (folder.getNewMsgCount() == 0) {
				setFont(font.deriveFont(Font.PLAIN));
			} 
			else {
				setFont(font.deriveFont(Font.BOLD));
			}
		}
		else {
			setIcon(Context.getImageIcon("magnif.png"));
			font = getFont();
			setFont(font.deriveFont(Font.PLAIN));
		}
		
		setText(value.toString());
		// Set on every call because the same label is returned for all rows.
		setBackground(selected ? Color.LIGHT_GRAY : Color.WHITE);

		return this;
	}
}
