package dornelix.gui;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Refreshes the mime types list when the table selection changes
 */
class SelectionListener implements ListSelectionListener {
    JTable table = null;
    MimesFrame mf = null;

    SelectionListener(JTable table, MimesFrame mf) {
	this.table = table;
	this.mf = mf;
    }

    /**
     * Row and column selection events each refresh the list only when that kind of selection is
     * allowed. It also refreshes while the selection is still adjusting.
     */
    public void valueChanged(ListSelectionEvent e) {
	// Row or column selection changed
	if (e.getSource() == table.getSelectionModel()
	    && table.getRowSelectionAllowed()) {
	    mf.refreshTypesList();
	} else if (e.getSource() == table.getColumnModel().getSelectionModel()
	    && table.getColumnSelectionAllowed() ) {
	    mf.refreshTypesList();
	}
	e.getValueIsAdjusting();
    }
}
