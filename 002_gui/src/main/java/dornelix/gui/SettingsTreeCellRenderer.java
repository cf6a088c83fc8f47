package dornelix.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/**
 * Renders the pages of the settings tree: each node holds a Settings object and shows its name.
 * A single label is reused for every cell, as in MyCellRenderer.
 */
final class SettingsTreeCellRenderer extends JLabel implements TreeCellRenderer {
	static final long serialVersionUID = 2318840761929954026L;

	SettingsTreeCellRenderer() {
		setOpaque(true);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		// A node shows its user object's text, for a Settings page its name.
		setText(value.toString());
		setIcon(Context.getImageIcon(selected ? "folderop.gif" : "foldercl.gif"));
		setFont(tree.getFont());
		setBackground(selected ? Color.LIGHT_GRAY : Color.WHITE);

		return this;
	}
}
