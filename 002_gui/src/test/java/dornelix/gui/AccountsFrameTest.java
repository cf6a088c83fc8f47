/*
 * UI tests for the accounts window, driven through TestSupport helpers that run code on the event
 * dispatch thread, find windows by class, and set or press components by field name. The first
 * test is one scenario in a fixed order, where each step relies on the accounts made by the steps
 * before it: a POP3 account from the wizard, an IMAP account from the form, an edit, moving the
 * default mark, and a deletion. The second test checks that the account selection dialog returns
 * an account on OK and null when it is closed from the window. Rows are located through the name
 * and status columns of the table model.
 */
package dornelix.gui;

import static dornelix.gui.TestSupport.field;
import static dornelix.gui.TestSupport.onEdt;
import static dornelix.gui.TestSupport.press;
import static dornelix.gui.TestSupport.select;
import static dornelix.gui.TestSupport.set;
import static dornelix.gui.TestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings ▸ Accounts: accounts made with the wizard and the form are listed, edited, made default
 * and deleted; the form refuses an empty required field.
 */
public class AccountsFrameTest {

	@BeforeClass
	public static void start() throws Exception {
		// The main frame is started once for the class, so both tests work on the same
		// Context.storage.
		TestSupport.startMainFrame();
	}

	@Test
	public void accountsAreCreatedEditedDefaultedAndDeleted() throws Exception {
		onEdt(() -> ((JMenuItem) field(Context.mainFrame, "jmiAccounts")).doClick());
		AccountsFrame af = window(AccountsFrame.class, 5000);
		JTable table = field(af, "jTableAccounts");

		// POP3 account through the wizard: steps 1 and 2, then Finish
		onEdt(() -> press(af, "jbNew"));
		AccountWizard aw = window(AccountWizard.class, 5000);
		onEdt(() -> {
			set(aw, "jtfPerson", "Pop User");
			set(aw, "jtfEmail", "pop@localhost");
			// Next is pressed before the server fields are set, since those fields belong to the
			// wizard's second step.
			press(aw, "jbNext");
			((JComboBox) field(aw, "jcbSrvType")).setSelectedItem("pop3");
			set(aw, "jtfInSrv", "pop.localhost");
			set(aw, "jtfInUser", "pop");
			set(aw, "jtfOutSrv", "localhost");
			press(aw, "jbFinish");
			assertFalse(aw.isDisplayable());
			// No name was given, so the row is found by its name column holding the incoming
			// server.
			assertTrue(row(table, "pop.localhost") >= 0);
		});

		// IMAP account through the form; an empty name is refused and the form stays open
		onEdt(() -> press(af, "jbNewForm"));
		AcntFormFrame ff = window(AcntFormFrame.class, 5000);
		onEdt(() -> {
			set(ff, "emailField", "imap@localhost");
			((JComboBox) field(ff, "serverTypeField")).setSelectedItem("imap");
			set(ff, "inServerField", "localhost");
		});
		// OK is pressed through invokeLater because the refusal opens a dialog that would hold up
		// onEdt; answerNextDialog closes that dialog from the test thread.
		SwingUtilities.invokeLater(() -> press(ff, "okButton"));
		assertNotNull(TestSupport.answerNextDialog("okButton", 10000));
		onEdt(() -> {
			// After the refusal the same form is still open, so it is filled further instead of
			// being reopened.
			assertTrue(ff.isDisplayable());
			set(ff, "nameField", "imap box");
			set(ff, "inPortField", "");
		});
		// so is an empty port
		SwingUtilities.invokeLater(() -> press(ff, "okButton"));
		assertNotNull(TestSupport.answerNextDialog("okButton", 10000));
		onEdt(() -> {
			assertTrue(ff.isDisplayable());
			set(ff, "inPortField", "143");
			// With a name and port 143 the form accepts, closes, and the new row appears.
			press(ff, "okButton");
			assertFalse(ff.isDisplayable());
			assertTrue(row(table, "imap box") >= 0);
		});
		// The stored account is looked up by email to check that the form's "imap" choice produced
		// an IMAP account.
		Account imap = (Account) Context.storage.getAccounts("imap@localhost").get(0);
		assertTrue(imap.isImap());

		// Edit (button) opens the form on the row; the saved name shows in the list
		onEdt(() -> {
			select(table, row(table, "pop.localhost"));
			press(af, "jbEdit");
		});
		AcntFormFrame ef = window(AcntFormFrame.class, 5000);
		onEdt(() -> {
			assertEquals("pop@localhost", ((JTextComponent) field(ef, "emailField")).getText());
			set(ef, "nameField", "pop box");
			press(ef, "okButton");
			// After the rename no row keeps the old name, which shows the edit changed the
			// existing row rather than adding a new one.
			assertEquals(-1, row(table, "pop.localhost"));
		});

		// Set default moves the default mark from one account to the other
		onEdt(() -> {
			select(table, row(table, "pop box"));
			press(af, "jbDefault");
			assertEquals("D", status(table, "pop box"));
			select(table, row(table, "imap box"));
			press(af, "jbDefault");
			assertEquals("D", status(table, "imap box"));
			// The status column shows D for the default and 0 otherwise, so moving the mark resets
			// the previous default.
			assertEquals("0", status(table, "pop box"));
		});

		// Delete asks, then removes the row and the account, with its signature
		Signature sig = new Signature();
		// The signature is tied to the IMAP account through acntId before the delete runs.
		sig.acntId = imap.id;
		sig.sigType = Signature.SIG_FOOTER;
		sig.status = "0";
		sig.sigLocal = "--";
		Context.storage.saveSignature(sig);
		onEdt(() -> select(table, row(table, "imap box")));
		SwingUtilities.invokeLater(() -> press(af, "jbDelete"));
		assertNotNull(TestSupport.answerNextDialog("okButton", 10000));
		// The row is polled on the event thread for up to 10 seconds after the confirmation is
		// answered.
		TestSupport.waitForOnEdt(() -> row(table, "imap box") == -1, 10000);
		assertEquals(null, Context.storage.getAccount(imap.id));
		onEdt(() -> assertTrue(row(table, "pop box") >= 0));
		onEdt(() -> press(af, "jbClose"));
	}

	@Test
	public void accountDialogClosedByTheWindowGivesNoAccount() throws Exception {
		List<Account> got = Collections.synchronizedList(new ArrayList<>());
		// Run 0 presses OK, and run 1 closes the dialog with a WINDOW_CLOSING event.
		for (int i = 0; i < 2; i++) {
			boolean ok = i == 0;
			Set<Window> before = TestSupport.windows();
			// The dialog call is handed to TestSupport.later and its result appended to a
			// synchronized list, so the test thread can go on to find and drive the dialog.
			TestSupport.later(() -> got.add(AcntSelDialog.showAccountDialog(null)));
			AcntSelDialog d = window(AcntSelDialog.class, before, 5000);
			onEdt(() -> {
				if (ok) press(d, "okButton");
				else d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
			});
			int n = i + 1;
			// Waiting for n results keeps the two runs apart, so got.get(0) belongs to OK and
			// got.get(1) to the close.
			TestSupport.waitFor(() -> got.size() == n, 5000);
		}
		assertNotNull(got.get(0));
		assertNull(got.get(1));
	}

	/** Row whose name column holds name, or -1. */
	static int row(JTable table, String name) {
		for (int i = 0; i < table.getRowCount(); i++)
			if (name.equals(table.getModel().getValueAt(i, AccountTableColumns.COL_NAME)))
				return i;
		return -1;
	}

	static String status(JTable table, String name) {
		// Returns the row's status as the model holds it, "D" for the default account and "0" for
		// another in the test above.
		return (String) table.getModel().getValueAt(row(table, name), AccountTableColumns.COL_STATUS);
	}
}
