/*
 * Drives two windows of the running main frame through their Swing fields. One is the
 * column-layout editor, whose OK rewrites MessageTableModel.shownColumns and the message table's
 * headers; the other is the SQL window, which lists query results or shows the database error in a
 * dialog. Both tests share the main frame started once before them. The helpers open, index and
 * remove build the column order the editor is expected to produce.
 */
package dornelix.gui;

import static dornelix.gui.TestSupport.answerNextDialog;
import static dornelix.gui.TestSupport.field;
import static dornelix.gui.TestSupport.onEdt;
import static dornelix.gui.TestSupport.press;
import static dornelix.gui.TestSupport.put;
import static dornelix.gui.TestSupport.window;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings ▸ Columns layout (MsgColLayoutFrame) and Service ▸ SQL query (SqlFrame).
 */
public class MsgColLayoutSqlTest {

	/**
	 * Main window shared by both tests, set once by start before any test runs.
	 */
	static MainFrame mf;

	@BeforeClass
	public static void start() throws Exception {
		mf = TestSupport.start();
	}

	@Test
	public void columnsAreRemovedAndMovedAndTheLayoutIsKept() throws Exception {
		// an empty choice is refused and the window stays
		MsgColLayoutFrame ef = open();
		// Emptying the selected-columns model makes OK refuse the layout. OK is queued with
		// invokeLater so this thread stays free to answer the modal refusal dialog.
		onEdt(() -> ((DefaultListModel) field(ef, "selModel")).clear());
		SwingUtilities.invokeLater(() -> press(ef, "jbOk"));
		assertEquals(Strings.getString("MsgColLayoutFrame.noColumns"), answerNextDialog("okButton", 5000));
		onEdt(() -> {
			assertTrue(ef.isDisplayable());
			press(ef, "jbCancel");
		});

		// Cloned so the expected order is built from the layout as it was before the editor
		// changed it.
		int[] before = MessageTableModel.shownColumns.clone();
		int to = index(before, MessageTableModel.COL_ADDR_TO), subj = index(before, MessageTableModel.COL_SUBJECT);
		// TO is removed, then SUBJ moves up one place
		int[] expected = remove(before, to);
		// Worked case: for an order A,TO,B,SUBJ, removal gives A,B,SUBJ and the swap gives
		// A,SUBJ,B. SUBJ must not be first after the removal, or s - 1 would be -1.
		int s = index(expected, MessageTableModel.COL_SUBJECT);
		expected[s] = expected[s - 1];
		expected[s - 1] = MessageTableModel.COL_SUBJECT;

		MsgColLayoutFrame lf = open();
		onEdt(() -> {
			JList sel = field(lf, "jListSel");
			// Once TO is removed, every later entry shifts left by one, so SUBJ's old index subj
			// is now subj - 1. This takes TO to stand before SUBJ in the shown order.
			sel.setSelectedIndex(to);
			press(lf, "jbRemove");
			sel.setSelectedIndex(subj - 1);
			press(lf, "jbUp");
			press(lf, "jbOk");
		});
		// OK applied the edited layout both to the static shownColumns and to the live table's
		// headers.
		assertArrayEquals(expected, MessageTableModel.shownColumns);
		onEdt(() -> {
			for (int i = 0; i < expected.length; i++)
				assertEquals(MessageTableModel.columnNames[expected[i]], mf.jTableMessages.getColumnName(i));
		});

		// An unrelated layout first overwrites shownColumns. The check after reloading the stored
		// table.messages.widths value can then pass only if the edited order was saved.
		MessageTableModel.setShownColumns("IMP=20");
		MessageTableModel.setShownColumns(Context.storage.getSettingsValue("table.messages.widths"));
		assertArrayEquals(expected, MessageTableModel.shownColumns);
	}

	@Test
	public void sqlSelectShowsRowsAndBadSqlAnError() throws Exception {
		// The unique subject makes the SELECT match exactly one row, and put returns the id
		// expected in the ID column.
		String id = put(Context.storage.getInboxFolder(), "x@localhost", "sql-row", "t");
		onEdt(() -> ((JMenuItem) field(mf, "jmiSqlQuery")).doClick());
		SqlFrame sf = window(SqlFrame.class, 5000);
		JTable table = field(sf, "jTableResult");
		onEdt(() -> {
			((JTextComponent) field(sf, "jtaQuery")).setText("SELECT ID, SUBJECT FROM messages WHERE SUBJECT = 'sql-row'");
			press(sf, "jbExecute");
			assertEquals(1, table.getRowCount());
			assertEquals(Arrays.asList(id, "sql-row"), Arrays.asList(table.getValueAt(0, 0), table.getValueAt(0, 1)));
			((JTextComponent) field(sf, "jtaQuery")).setText("SELECT NOTHING FROM nowhere");
		});
		// The bad query opens a modal error dialog, so Execute is queued. The dialog text must
		// name the missing table, whatever its case.
		SwingUtilities.invokeLater(() -> press(sf, "jbExecute"));
		assertTrue(answerNextDialog("okButton", 5000).toUpperCase().contains("NOWHERE"));
		onEdt(() -> {
			assertTrue(sf.isDisplayable());
			// The failed query leaves the window open and the earlier one-row result in place.
			assertEquals(1, table.getRowCount());
			press(sf, "jbClose");
		});
	}

	/**
	 * Clicks the Columns layout menu item on the EDT and waits up to five seconds for the frame to
	 * show.
	 */
	static MsgColLayoutFrame open() throws Exception {
		onEdt(() -> ((JMenuItem) field(mf, "jmiColLayout")).doClick());
		return window(MsgColLayoutFrame.class, 5000);
	}

	/**
	 * Position of v in a. A column that is not shown fails at once, so -1 never reaches the index
	 * arithmetic above.
	 */
	static int index(int[] a, int v) {
		for (int i = 0; i < a.length; i++)
			if (a[i] == v) return i;
		throw new AssertionError(v + " not shown");
	}

	/**
	 * Copy of a without the element at idx: the part before idx is kept and the rest shifts left
	 * one place. For {x,y,z} and idx 1 it gives {x,z}; idx must be a valid index.
	 */
	static int[] remove(int[] a, int idx) {
		int[] r = new int[a.length - 1];
		System.arraycopy(a, 0, r, 0, idx);
		System.arraycopy(a, idx + 1, r, idx, a.length - idx - 1);
		return r;
	}
}
