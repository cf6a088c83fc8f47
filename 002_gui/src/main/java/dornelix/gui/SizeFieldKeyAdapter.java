/*
 * Marks the storage settings panel as changed on each key typed into its size field.
 */
package dornelix.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class SizeFieldKeyAdapter extends KeyAdapter
{
	final SettingsStorage storage;

	SizeFieldKeyAdapter(SettingsStorage storage)
	{
		this.storage = storage;
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
		storage.setStateChanged();
	}
}
