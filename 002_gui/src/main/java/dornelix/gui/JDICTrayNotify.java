/*
 * Shows new-mail notices through a JDIC system tray icon. initTray must run first: until it
 * creates the icon, both other methods return at once. setTrayNewMsg adds the result to a static
 * running count, swaps in the new-message image, shows a balloon and tooltip and plays a sound.
 * unsetTrayNewMsg, also run when the icon is clicked, resets the count, restores the normal image,
 * clears the tooltip and stops the sound.
 */
package dornelix.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;

import org.jdesktop.jdic.tray.SystemTray;
import org.jdesktop.jdic.tray.TrayIcon;

/**
 * class to provide tray notifications using JDIC
 */
public class JDICTrayNotify implements ITrayNotify {
	private SystemTray systemTray = null;
	private TrayIcon myTrayIcon = null;
	private static Icon trayImgNormal = null;
	private static Icon trayImgNewMsg = null;
	/**
	 * Static, so it is shared by all instances; it totals results until unsetTrayNewMsg resets it.
	 */
	private static ReceivingResult trayCounter = new ReceivingResult();

	
	/* (non-Javadoc)
	 * @see dornelix.gui.ITrayNotify#initTray()
	 */
	public void initTray() {
		try {
			// These guards let initTray be called again without adding a second icon or listener.
			if (systemTray==null)
				systemTray = SystemTray.getDefaultSystemTray();
			if (myTrayIcon==null) {
				trayImgNormal = Context.getImageIcon("at.gif");
				trayImgNewMsg = Context.getImageIcon("at_anim.gif");
				myTrayIcon = new TrayIcon(trayImgNormal);	// create tray icon with the default image icon
				systemTray.addTrayIcon(myTrayIcon);
				// Clicking the icon clears the notice and brings the main frame to the front.
				myTrayIcon.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						unsetTrayNewMsg();
						Context.mainFrame.placeOnTop();
					}
				});
			}
		}	// try
		catch (Exception exc) {
			exc.printStackTrace();
		}
	} // initTray
	
	/* (non-Javadoc)
	 * @see dornelix.gui.ITrayNotify#unsetTrayNewMsg()
	 */
	public void unsetTrayNewMsg() {
		if (myTrayIcon==null) return;
		try {
			trayCounter.reset();
			// change icon back to normal
			myTrayIcon.setIcon(trayImgNormal);
			myTrayIcon.setToolTip("");
			Context.stopNewMsgSound();
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
	} // unsetTrayNewMsg
	
	/* (non-Javadoc)
	 * @see dornelix.gui.ITrayNotify#setTrayNewMsg(dornelix.gui.ReceivingResult)
	 */
	public void setTrayNewMsg(ReceivingResult result) {
		if (myTrayIcon==null) return;
		try {
			trayCounter.append(result);
			myTrayIcon.setIcon(trayImgNewMsg);
			String newMsgTxt = Context.getTrayNewMsgTxt(result);
			// The balloon and tooltip text come from this result alone, not from the accumulated
			// count.
			myTrayIcon.displayMessage(null, newMsgTxt, 0);
			myTrayIcon.setToolTip(newMsgTxt);
			Context.playNewMsgSound();
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
	} // setTrayNewMsg

}  // JDICTrayNotify
