/*
 * Routes a window-closing event of a ComposeFrame to its callExit, which confirms before
 * disposing.
 */
package dornelix.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ExitOnCloseListener extends WindowAdapter {

	final ComposeFrame frame;

	ExitOnCloseListener(ComposeFrame frame) {
		this.frame = frame;
	}

	public void windowClosing(WindowEvent e) {
		this.frame.callExit();
	}

}
