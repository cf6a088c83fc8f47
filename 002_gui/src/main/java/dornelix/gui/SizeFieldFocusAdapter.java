/*
 * Checks the storage panel's size field when it loses focus. Text other than an optional minus
 * sign followed by digits, blank text included, raises a warning and puts focus back in the field.
 */
package dornelix.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class SizeFieldFocusAdapter extends FocusAdapter
{
	final SettingsStorage storage;

	SizeFieldFocusAdapter(SettingsStorage storage)
	{
		this.storage = storage;
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		String str = storage.jtfDbMsgMaxSize.getText().trim();
		if (!str.matches("^-?\\d+$"))
		{
			AlertDialog.showWarningDialog(Strings.getString("SettingsFrame.warnSize"));
			storage.jtfDbMsgMaxSize.requestFocus();
			return;
		}
	}
}
