/*
 * UI tests for the address book window and for its use as a picker from the compose header. The
 * first test creates a person through the form, edits the email, narrows the list with the search
 * field, and deletes the entry after confirming the dialog; when opened from the menu, the
 * window's Select button is hidden. The second test stores two addresses, a group holding both,
 * and a default account, then opens compose and picks entries for To and Cc. It ends by deleting
 * one group member directly in storage and reading what the group still gives.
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
import static org.junit.Assert.assertTrue;

import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Service ▸ Address book (create, edit, find, delete) and the address picker of the compose
 * window (a person to To, a group's members to Cc).
 */
public class AddressesFrameTest {

	@BeforeClass
	public static void start() throws Exception {
		// The main frame is started once, so both tests share Context.storage and may see each
		// other's entries.
		TestSupport.startMainFrame();
	}

	@Test
	public void addressBookCreatesEditsFindsAndDeletes() throws Exception {
		onEdt(() -> ((JMenuItem) field(Context.mainFrame, "jmiAddresses")).doClick());
		AddressesFrame af = window(AddressesFrame.class, 5000);
		JTable table = field(af, "jTableAddresses");
		// Opened from the menu, the window is a plain address book with Select hidden; the picker
		// tests below press Select.
		onEdt(() -> assertFalse(((javax.swing.JButton) field(af, "jbSelect")).isVisible()));

		onEdt(() -> press(af, "jbNew"));
		AddrFormFrame nf = window(AddrFormFrame.class, 5000);
		onEdt(() -> {
			set(nf, "fnameField", "Ann");
			set(nf, "lnameField", "Lee");
			set(nf, "emailField", "ann@localhost");
			press(nf, "okButton");
			// The name column joins first and last name with a space, here "Ann Lee", and that
			// text is what row matches.
			assertEquals("ann@localhost", email(table, "Ann Lee"));
			select(table, row(table, "Ann Lee"));
			press(af, "jbEdit");
		});
		AddrFormFrame ef = window(AddrFormFrame.class, 5000);
		onEdt(() -> {
			// Edit fills the form from the selected row, checked here on the last name.
			assertEquals("Lee", ((JTextComponent) field(ef, "lnameField")).getText());
			set(ef, "emailField", "ann.lee@localhost");
			press(ef, "okButton");
			assertEquals("ann.lee@localhost", email(table, "Ann Lee"));

			// the search field narrows the list
			set(af, "jtfSearch", "zz-nobody");
			// A text that matches nothing empties the list, while "ann.lee", found only in the
			// edited email, brings the entry back.
			press(af, "jbSearch");
			assertEquals(-1, row(table, "Ann Lee"));
			set(af, "jtfSearch", "ann.lee");
			press(af, "jbSearch");
			select(table, row(table, "Ann Lee"));
		});
		// Delete is pressed through invokeLater because it waits on a confirmation dialog, which
		// answerNextDialog answers.
		SwingUtilities.invokeLater(() -> press(af, "jbDelete"));
		assertNotNull(TestSupport.answerNextDialog("okButton", 10000));
		TestSupport.waitForOnEdt(() -> row(table, "Ann Lee") == -1, 10000);
		onEdt(() -> {
			// A fresh search after the delete still finds no "Ann Lee".
			press(af, "jbSearch");
			assertEquals(-1, row(table, "Ann Lee"));
			press(af, "jbClose");
		});
	}

	@Test
	public void pickerPutsPersonInToAndGroupInCc() throws Exception {
		Address bob = new Address();
		bob.fname = "Bob";
		bob.email = "bob@localhost";
		// saveAddress returns the stored address, whose id is needed for the group below.
		bob = Context.storage.saveAddress(bob);
		Address cy = new Address();
		cy.fname = "Cy";
		cy.email = "cy@localhost";
		cy = Context.storage.saveAddress(cy);
		Group team = new Group();
		team.name = "Team";
		team = Context.storage.saveGroup(team, new String[] { bob.id, cy.id });
		// a group's members, and the others, narrowed by a search
		assertEquals(1, Context.storage.getAddressList1("upper(EMAIL) like 'BOB%'", null, -1, team.id, 1).size());
		// The last argument selects the group's members (1) or everyone else (0); Bob is a member,
		// so "BOB%" gives one member and no other.
		assertEquals(0, Context.storage.getAddressList1("upper(EMAIL) like 'BOB%'", null, -1, team.id, 0).size());
		Account acnt = new Account();
		acnt.name = "picker";
		acnt.email = "me@localhost";
		acnt.serverType = "pop3";
		acnt.incomingServer = "localhost";
		acnt.outgoingServer = "localhost";
		acnt = Context.storage.saveAccount(acnt, true);
		Context.storage.setDefaultAccount(acnt.id);

		onEdt(() -> Context.mainFrame.callCompose());
		ComposeFrame cf = window(ComposeFrame.class, 5000);
		ComposeHeader ch = field(cf, "headerPanel");

		// To: a person, and a contact made with the quick form of the picker
		onEdt(() -> press(ch, "jbTo"));
		AddressesFrame to = window(AddressesFrame.class, 5000);
		JTable toTable = field(to, "jTableAddresses");
		// New in the picker opens the quick AddrFrame, and its entry "Dee" appears in the picker
		// table at once.
		onEdt(() -> press(to, "jbNew"));
		AddrFrame qf = window(AddrFrame.class, 5000);
		onEdt(() -> {
			set(qf, "jtfFName", "Dee");
			set(qf, "jtfEMail", "dee@localhost");
			press(qf, "jbOk");
			// Bob and Dee are selected together; the order they land in To is not fixed, so both
			// orders are accepted.
			toTable.setRowSelectionInterval(row(toTable, "Bob"), row(toTable, "Bob"));
			toTable.addRowSelectionInterval(row(toTable, "Dee"), row(toTable, "Dee"));
			press(to, "jbSelect");
			// Select copies the addresses and closes the picker.
			assertFalse(to.isDisplayable());
			String toText = ch.toField.getText();
			assertTrue(toText, toText.equals("bob@localhost, dee@localhost") || toText.equals("dee@localhost, bob@localhost"));
		});

		// Cc: a group gives its members' addresses
		onEdt(() -> press(ch, "jbCc"));
		AddressesFrame cc = window(AddressesFrame.class, 5000);
		JTable ccTable = field(cc, "jTableAddresses");
		onEdt(() -> {
			select(ccTable, row(ccTable, "Team"));
			press(cc, "jbSelect");
			String ccText = ch.ccField.getText();
			assertTrue(ccText, ccText.contains("bob@localhost") && ccText.contains("cy@localhost"));
			// The Cc pick must leave Bcc untouched.
			assertEquals("", ch.bccField.getText());
			cf.dispose();
		});
		// a member of a group can be deleted; the group keeps the others
		Context.storage.deleteAddress(cy.id);
		// Member emails are each followed by ", ", so once Cy is gone the single member Bob gives
		// "bob@localhost, ".
		assertEquals("bob@localhost, ", Context.storage.getGroupAddresses(team.id));
	}

	/** Row whose name column holds name, or -1. */
	static int row(JTable table, String name) {
		for (int i = 0; i < table.getRowCount(); i++)
			if (name.equals(table.getModel().getValueAt(i, AddressTableColumns.COL_NAME)))
				return i;
		return -1;
	}

	static String email(JTable table, String name) {
		// Email column of the row holding name.
		return (String) table.getModel().getValueAt(row(table, name), AddressTableColumns.COL_EMAIL);
	}
}
