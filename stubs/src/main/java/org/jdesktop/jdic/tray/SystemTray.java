/*
 * Stand-in for the JDIC (JDesktop Integration Components) class org.jdesktop.jdic.tray.SystemTray,
 * which no registry serves. It hands the icons on to java.awt.SystemTray where the desktop has a
 * tray and does nothing where it has none.
 */
package org.jdesktop.jdic.tray;

public class SystemTray {

	private static final SystemTray defaultSystemTray = new SystemTray();

	public static SystemTray getDefaultSystemTray() {
		return defaultSystemTray;
	}

	public void addTrayIcon(TrayIcon trayIcon) {
		if (trayIcon.awtTrayIcon == null) return;
		try {
			java.awt.SystemTray.getSystemTray().add(trayIcon.awtTrayIcon);
		} catch (java.awt.AWTException exc) {
			exc.printStackTrace();
		}
	}
}
