package dornelix.gui;

import javax.swing.event.ListSelectionEvent;

/**
 * Captures currently selected messages.
 */
interface MessageSelectionEvent {
	/**
	 * Called with the raw table selection event whenever the selection changes.
	 */
	void MessageListSelectionEvent(ListSelectionEvent e);
}
