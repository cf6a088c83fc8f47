/*
 * Routes a window-closing event of a ComposeFrame to this_windowClosing, which saves its screen
 * position.
 */
package dornelix.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowClosingListener extends WindowAdapter {

	final ComposeFrame frame;

	WindowClosingListener(ComposeFrame frame) {
		this.frame = frame;
	}

	public void windowClosing(WindowEvent e) {
		this.frame.this_windowClosing(e);
	}

}
