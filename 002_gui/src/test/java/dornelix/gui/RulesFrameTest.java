/*
 * Starts the shared main window once and stores an account made the default, so the rules window
 * opens with it preselected, then walks one rule through an empty-value refusal, creation, editing
 * and deletion. Swing work goes through onEdt. A press that raises a modal dialog is queued with
 * invokeLater instead, so the test thread stays free to answer the dialog with answerNextDialog.
 * Each step is checked both in the window's table and in storage.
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

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Service ▸ Rules: a rule of the chosen account is made, listed, edited and deleted through
 * RulesFrame and RuleFormFrame; the form refuses an empty value.
 */
public class RulesFrameTest {

	static Account acnt;

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.startMainFrame();
		acnt = new Account();
		acnt.name = "rules";
		acnt.email = "rules@localhost";
		acnt.serverType = "pop3";
		acnt.incomingServer = "localhost";
		acnt.outgoingServer = "localhost";
		// saveAccount's result is kept because it carries the id storage assigned, which the combo
		// check and getRulesList below rely on.
		acnt = Context.storage.saveAccount(acnt, true);
		Context.storage.setDefaultAccount(acnt.id);
	}

	@Test
	public void ruleIsMadeListedEditedAndDeleted() throws Exception {
		onEdt(() -> ((JMenuItem) field(Context.mainFrame, "jmiRules")).doClick());
		RulesFrame rf = window(RulesFrame.class, 5000);
		JTable table = field(rf, "jTableRules");
		onEdt(() -> {
			// Accounts are compared by id, not by object, to confirm that the combo preselected
			// the default account set in start().
			assertEquals(acnt.id, ((Account) ((JComboBox) field(rf, "jComboBoxAcnt")).getSelectedItem()).id);
			assertEquals(0, table.getRowCount());
			press(rf, "jbNew");
		});

		// an empty value is refused, the form stays open
		RuleFormFrame nf = window(RuleFormFrame.class, 5000);
		onEdt(() -> {
			((JComboBox) field(nf, "jcbHeader")).setSelectedItem("Subject");
			((JComboBox) field(nf, "jcbAction")).setSelectedIndex(Rule.ACTION_SKIP);
		});
		// Queued with invokeLater rather than onEdt, because the refusal opens a modal dialog:
		// onEdt would treat that dialog as unexpected and fail the test.
		SwingUtilities.invokeLater(() -> press(nf, "jButtonOk"));
		// A non-null result means a dialog appeared within 10 s and its OK was pressed.
		assertNotNull(TestSupport.answerNextDialog("okButton", 10000));
		onEdt(() -> {
			assertTrue(nf.isDisplayable());
			set(nf, "jtfValue", "hello");
			press(nf, "jButtonOk");
			// With a value set, OK disposes the form and the table has the new row within the same
			// EDT job.
			assertFalse(nf.isDisplayable());
			assertEquals(1, table.getRowCount());
			assertTrue(text(table).contains("hello"));
			select(table, 0);
			press(rf, "jbEdit");
		});

		// window returns the newest showing RuleFormFrame; the first form is disposed, so this is
		// the edit form.
		RuleFormFrame ef = window(RuleFormFrame.class, 5000);
		onEdt(() -> {
			assertEquals("hello", ((JTextComponent) field(ef, "jtfValue")).getText());
			set(ef, "jtfValue", "bye");
			press(ef, "jButtonOk");
			assertEquals(1, table.getRowCount());
			assertTrue(text(table).contains("bye"));
		});
		// After the edit, the only stored rule still has the header and action chosen at creation.
		Rule saved = (Rule) Context.storage.getRulesList(acnt.id).get(0);
		assertEquals("Subject", saved.header);
		assertEquals(Rule.ACTION_SKIP, saved.action);

		onEdt(() -> select(table, 0));
		SwingUtilities.invokeLater(() -> press(rf, "jbDelete"));
		assertNotNull(TestSupport.answerNextDialog("okButton", 10000));
		// The delete ends only after its confirm is answered, so the row count is polled on the
		// EDT.
		TestSupport.waitForOnEdt(() -> table.getRowCount() == 0, 10000);
		// Once the account has no rules, getRulesList yields null rather than an empty list.
		assertNull(Context.storage.getRulesList(acnt.id));
		onEdt(() -> press(rf, "jbClose"));
	}

	static String text(JTable table) {
		// Reads column 1 of the first row from the model; the assertions expect it to contain the
		// rule's value.
		return (String) table.getModel().getValueAt(0, 1);
	}
}
