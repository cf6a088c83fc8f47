/*
 * Forwards selection changes from a message table's row or column selection model to a
 * MessageSelectionEvent callback, only when that kind of selection is enabled on the table.
 */
package dornelix.gui;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Class that captures events for selected messages in messages table
 */
class MessageSelectionListener implements ListSelectionListener {
	JTable table = null;
	MessageSelectionEvent msi = null;

	MessageSelectionListener(JTable table, MessageSelectionEvent msi) {
		this.table = table;
		this.msi = msi;
	}

	/**
	 * Custom selection listener
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Events from any other source, or with that selection kind disallowed, are dropped.
		if ((e.getSource() == table.getSelectionModel())
				&& (table.getRowSelectionAllowed())) {
			msi.MessageListSelectionEvent(e);
		} else if ((e.getSource() == table.getColumnModel().getSelectionModel())
				&& (table.getColumnSelectionAllowed())) {
			msi.MessageListSelectionEvent(e);
		}

		e.getValueIsAdjusting();
	}
}
