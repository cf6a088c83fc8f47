/*
 * Passes the window-closing event to the signatures frame so that it saves its window position.
 */
package dornelix.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class SignaturesWindowAdapter extends WindowAdapter
{
	final SignaturesFrame frame;

	SignaturesWindowAdapter(SignaturesFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void windowClosing(WindowEvent e)
	{
		frame.this_windowClosing(e);
	}
}
