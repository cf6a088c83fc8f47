/*
 * Marks the signatures frame as changed on every typed key, which enables its Apply button.
 */
package dornelix.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class SignaturesKeyAdapter extends KeyAdapter
{
	final SignaturesFrame frame;

	SignaturesKeyAdapter(SignaturesFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
		frame.setStateChanged();
	}
}
