/*
 * Stand-in for the JDIC (JDesktop Integration Components) class org.jdesktop.jdic.tray.TrayIcon,
 * which no registry serves. It wraps a java.awt.TrayIcon where the desktop has a tray; where it
 * has none, every method does nothing.
 */
package org.jdesktop.jdic.tray;

import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class TrayIcon {

	/** null where the desktop has no tray */
	final java.awt.TrayIcon awtTrayIcon;

	public TrayIcon(Icon icon) {
		if (java.awt.SystemTray.isSupported()) {
			awtTrayIcon = new java.awt.TrayIcon(toImage(icon));
			awtTrayIcon.setImageAutoSize(true);
		} else {
			awtTrayIcon = null;
		}
	}

	public void addActionListener(ActionListener listener) {
		if (awtTrayIcon != null) awtTrayIcon.addActionListener(listener);
	}

	public void setIcon(Icon icon) {
		if (awtTrayIcon != null) awtTrayIcon.setImage(toImage(icon));
	}

	public void setToolTip(String tip) {
		if (awtTrayIcon != null) awtTrayIcon.setToolTip(tip);
	}

	/**
	 * Shows a balloon message; the caller's type 0 (its new-mail notice) is shown as information,
	 * any other type without a kind.
	 */
	public void displayMessage(String caption, String text, int type) {
		if (awtTrayIcon != null) awtTrayIcon.displayMessage(caption, text,
				type == 0 ? java.awt.TrayIcon.MessageType.INFO : java.awt.TrayIcon.MessageType.NONE);
	}

	/** The icon's image; a blank 16x16 image for a null icon, as java.awt.TrayIcon needs one. */
	private static Image toImage(Icon icon) {
		if (icon instanceof ImageIcon) return ((ImageIcon) icon).getImage();
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		if (icon != null) icon.paintIcon(null, image.getGraphics(), 0, 0);
		return image;
	}
}
