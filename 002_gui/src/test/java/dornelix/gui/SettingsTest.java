/*
 * Exercises the settings pages and nearby frames against the one main window started in setUp.
 * settings() opens the Settings frame through its menu and selects a tree page by its localized
 * name; page() takes that page from the split pane's right side. The local press() finds buttons
 * by their localized label rather than by field name. Each test sets widgets found by type and
 * position, presses Apply or OK, then checks both live Context or main-window state and what
 * storage or the settings file holds. Actions that raise a modal dialog are queued with later or
 * invokeLater, so the test thread can answer it.
 */
package dornelix.gui;

import static dornelix.gui.TestSupport.all;
import static dornelix.gui.TestSupport.field;
import static dornelix.gui.TestSupport.item;
import static dornelix.gui.TestSupport.later;
import static dornelix.gui.TestSupport.onEdt;
import static dornelix.gui.TestSupport.open;
import static dornelix.gui.TestSupport.opened;
import static dornelix.gui.TestSupport.plain;
import static dornelix.gui.TestSupport.programs;
import static dornelix.gui.TestSupport.window;
import static dornelix.gui.TestSupport.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.BeforeClass;
import org.junit.Test;

import dornelix.core.mail.NewMessage;

/**
 * The Settings pages with OK/Apply, signatures, About and Tech info, the
 * text popup.
 */
public class SettingsTest {

	static MainFrame mf;

	@BeforeClass
	public static void setUp() throws Exception {
		mf = TestSupport.startMainFrame();
	}

	/** Settings > Settings, with the page of the key selected; returns the frame. */
	static SettingsFrame settings(String pageKey) throws Exception {
		// The window snapshot taken before the click lets window(type, before, ...) return the new
		// frame and not one left open by an earlier test.
		Set<Window> before = windows();
		onEdt(() -> item(mf.getJMenuBar(), "MainFrame.menuSettings").doClick());
		SettingsFrame sf = window(SettingsFrame.class, before, 20000);
		onEdt(() -> {
			JTree tree = all(sf, JTree.class).get(0);
			// Every row is checked and each match selected, so the last match wins; a key that
			// matches no page leaves the selection as it was.
			for (int i = 0; i < tree.getRowCount(); i++) {
				Settings page = (Settings) ((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject();
				if (page.getName().equals(Strings.getString(pageKey))) tree.setSelectionRow(i);
			}
		});
		return sf;
	}

	static java.awt.Container page(SettingsFrame sf) {
		// The first JSplitPane in depth-first order is assumed to be the page splitter; its right
		// side holds the selected page.
		return (java.awt.Container) all(sf, JSplitPane.class).get(0).getRightComponent();
	}

	static void press(java.awt.Container c, String key) throws Exception {
		onEdt(() -> {
			// Matches on button text against the localized key, so it reaches page buttons that
			// have no field; the first match is clicked. If none matches, the AssertionError is
			// rethrown by onEdt.
			for (AbstractButton b : all(c, AbstractButton.class))
				if (Strings.getString(key).equals(b.getText())) {
					b.doClick();
					return;
				}
			throw new AssertionError("no button " + key);
		});
	}

	/**
	 * A POP3 account with a stored password and useSig "1"; the incoming server varies by caller.
	 * The saved copy is returned with its id.
	 */
	static Account account(String server) throws Exception {
		Account a = new Account();
		a.name = "acnt";
		a.person = "Ann";
		a.email = "ann@example.com";
		a.serverType = "pop3";
		a.incomingServer = server;
		a.outgoingServer = "localhost";
		a.inUser = "ann";
		a.inPass = "secret";
		a.useSig = "1";
		return Context.storage.saveAccount(a, true);
	}

	@Test
	public void incomingPeriodDrivesTheMainWindowTimer() throws Exception {
		SettingsFrame sf = settings("SettingsFrame.pageIncoming");
		SettingsIncoming p = (SettingsIncoming) page(sf);
		onEdt(() -> {
			// Positional lookup: checkbox 0 toggles periodic receive and text field 0 holds the
			// period in minutes.
			all(p, JCheckBox.class).get(0).doClick();
			all(p, JTextField.class).get(0).setText("7");
		});
		press(sf, "applyButton");
		Timer t = field(mf, "timer");
		assertTrue(t.isRunning());
		// 7 minutes gives a delay of 7 * 60000 = 420000 ms on the main window's timer.
		assertEquals(7 * 60000, t.getDelay());
		assertEquals("7", Context.getSettingsValue("receive_period"));
		// Clearing the checkbox and pressing OK removes the timer, stores "false" and closes the
		// frame.
		onEdt(() -> all(p, JCheckBox.class).get(0).doClick());
		press(sf, "okButton");
		assertNull(field(mf, "timer"));
		assertEquals("false", Context.getSettingsValue("receive_periodically"));
		assertFalse(sf.isDisplayable());
	}

	@Test
	public void databaseMaxSizeSendsLargerMessagesToFilesAndOptimizeKeepsPop3Records() throws Exception {
		SettingsFrame sf = settings("SettingsFrame.pageDatabase");
		SettingsStorage p = (SettingsStorage) page(sf);
		try {
			onEdt(() -> {
				// The limit is typed in Kb and stored in bytes: 2 becomes 2 * 1024 = 2048.
				p.jtfDbMsgMaxSize.setText("2");
				all(p, JComboBox.class).get(0).setSelectedIndex(1);
			});
			press(sf, "applyButton");
			assertEquals("2048", Context.storage.getSettingsValue("db_message_max_size"));
			// A 3000-character body exceeds the 2048-byte limit. The message therefore goes to
			// <id>.eml under msgs_dir with srcPlace "1", and loadMessage still reads it back.
			char[] big = new char[3000];
			java.util.Arrays.fill(big, 'x');
			String id = plain("Big one", "big@example.com", new String(big));
			assertEquals("1", Context.storage.getMessageRow(id).srcPlace);
			assertTrue(new File(Context.msgs_dir, id + ".eml").exists());
			assertEquals("Big one", Context.storage.loadMessage(id).getSubject());
		} finally {
			// The limit is reset in finally, so later tests are not affected even if the checks
			// above fail.
			Context.storage.setDbMessageMaxSize(-1);
		}
		// POP3 records of deleted mail (HDR 'D', kept under the lower-cased server's hash) of a
		// server name with capitals: Optimize drops those at or below the high-water mark only
		Account a = account("Mail.Example.COM");
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++) {
			MimeMessage m = new MimeMessage(Session.getDefaultInstance(System.getProperties()));
			m.setSubject("pop" + i);
			m.setText("x");
			m.saveChanges();
			dornelix.core.mail.MessageHeader hdr = Context.mailBean.getMessageHeader(m, null);
			hdr.UID = "uid" + i;
			// The record is keyed by the hash of the lower-cased server name, while the account
			// keeps the capitals, so Optimize has to match across case.
			ids[i] = Context.storage.saveMessage(hdr, Context.getInboxFolder(), m, "mail.example.com".hashCode(), null, null, a.id);
			// The delete keeps the row and marks its HDR 'D', as asserted next, rather than
			// removing it.
			Context.storage.deleteMessage(ids[i], true);
			assertEquals('D', Context.storage.getMessageRow(ids[i]).hdr);
		}
		// The high-water mark is set to the first id. Optimize should therefore drop ids[0] and
		// keep ids[1].
		a.hwmMsgId = ids[0];
		Context.storage.updateAccountState(a);
		// Run with later because Optimize raises a modal confirm, whose text the test thread
		// checks while answering it.
		later(() -> {
			for (AbstractButton b : all(p, AbstractButton.class))
				if (Strings.getString("SettingsFrame.optimizeButton").equals(b.getText())) b.doClick();
		});
		assertEquals(Strings.getString("SettingsFrame.optimizeConfirm"), TestSupport.answerNextDialog("okButton", 20000));
		// Exceptions and a dropped connection count as not done yet, since storage may be
		// unavailable while Optimize runs.
		TestSupport.waitFor(() -> {
			try {
				return Context.storage.isConnected() && Context.storage.getMessageRow(ids[0]) == null;
			} catch (Exception e) {
				return false;
			}
		}, 20000);
		assertNotNull(Context.storage.getMessageRow(ids[1]));
		onEdt(() -> sf.dispose());
	}

	@Test
	public void readOptionsSetViewerPicturesAndInlinePreview() throws Exception {
		SettingsFrame sf = settings("SettingsFrame.pageRead");
		java.awt.Container p = page(sf);
		try {
			onEdt(() -> {
				// Checkbox 1 shows messages inline. Checkbox 0, hide pictures, is clicked only
				// when already selected, so it ends up off whatever its prior state.
				all(p, JCheckBox.class).get(1).doClick(); // show inline
				all(p, JComboBox.class).get(0).setSelectedItem(Context.ctntPanes[1]);
				if (all(p, JCheckBox.class).get(0).isSelected()) all(p, JCheckBox.class).get(0).doClick(); // hide pictures off
			});
			press(sf, "okButton");
			assertEquals(Context.ctntPanes[1], Context.contentPane);
			assertEquals(Context.ctntPanes[1], Context.storage.getSettingsValue("content_pane"));
			assertFalse(Context.hidePictures);
			assertEquals("false", Context.storage.getSettingsValue("hide_pictures"));
			assertTrue(Context.isShowMessageInline());
			assertEquals("true", Context.storage.getSettingsValue("show_message_inline"));
			// With the inline preview on, the message split's divider size is expected to be 10.
			assertEquals(10, mf.MessagesSplit.getDividerSize());
		} finally {
			// The Context statics are restored for the other tests in this JVM; the inline flag is
			// reset on the EDT because it changes the main window.
			Context.contentPane = Context.ctntPanes[0];
			Context.hidePictures = true;
			onEdt(() -> Context.setShowMessageInline(false));
		}
	}

	@Test
	public void internationalizationRewritesSettingsAndTheMailBeanFollows() throws Exception {
		SettingsFrame sf = settings("SettingsFrame.pageInternat");
		java.awt.Container p = page(sf);
		onEdt(() -> {
			// Positional lookup: combo 0 is the country and combo 3 the send codepage.
			all(p, JComboBox.class).get(0).setSelectedItem("RU");
			all(p, JComboBox.class).get(3).setSelectedItem("koi8-r");
		});
		press(sf, "okButton");
		// The settings file is read as raw text. Its lines end in "\n", and the storage class line
		// is checked too, so the rewrite must keep keys this page does not own.
		String file = new String(Files.readAllBytes(Context.getSettingsFile().toPath()), "UTF-8");
		assertTrue(file, file.contains("dornelix.gui.country=RU\n"));
		assertTrue(file, file.contains("dornelix.gui.sendCodepage=koi8-r\n"));
		assertTrue(file, file.contains("dornelix.gui.storage_class_name=dornelix.gui.HSQLDBStorage\n"));
		assertEquals("RU", Context.country);
		// A Cyrillic subject is encoded with koi8-r, showing that the mail bean uses the new send
		// codepage straight after OK.
		MimeMessage m = Context.mailBean.createMessage(NewMessage.create("ann@example.com", "bob@example.com", null, null,
				"Привет", "текст"));
		assertTrue(m.getHeader("Subject")[0], m.getHeader("Subject")[0].toLowerCase().contains("koi8-r"));
	}

	@Test
	public void signaturesAreSavedAndUsedByANewMessage() throws Exception {
		Account a = account("localhost");
		Context.storage.setDefaultAccount(a.id);
		Set<Window> before = windows();
		onEdt(() -> item(mf.getJMenuBar(), "MainFrame.signatures").doClick());
		SignaturesFrame sig = window(SignaturesFrame.class, before, 20000);
		onEdt(() -> {
			// Picks the combo entry whose account id matches the one just saved.
			for (int i = 0; i < all(sig, JComboBox.class).get(0).getItemCount(); i++)
				if (a.id.equals(((Account) all(sig, JComboBox.class).get(0).getItemAt(i)).id))
					all(sig, JComboBox.class).get(0).setSelectedIndex(i);
			// Index 1 is the footer kind, read back below as Signature.SIG_FOOTER.
			all(sig, JComboBox.class).get(1).setSelectedIndex(1); // footer
			JEditorPane text = all(sig, JEditorPane.class).get(0);
			text.setText("-- \nAnn's footer");
			// After setText, a synthetic key-typed event is dispatched on the editor, as real
			// typing would produce.
			text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'r'));
			// Checkbox 0 marks the signature as default, read back as status "D".
			all(sig, JCheckBox.class).get(0).doClick(); // default
		});
		press(sig, "okButton");
		Signature saved = Context.storage.getSignature(a.id, Signature.SIG_FOOTER);
		assertTrue(saved.sigLocal, saved.sigLocal.contains("Ann's footer"));
		assertEquals("D", saved.status);
		before = windows();
		onEdt(() -> {
			// The compose button is found by its localized text in the main window, and the new
			// compose window is searched for the footer.
			for (AbstractButton b : all(mf.getContentPane(), AbstractButton.class))
				if (Strings.getString("MainFrame.composeButton").equals(b.getText())) b.doClick();
		});
		JFrame compose = window(ComposeFrame.class, before, 20000);
		boolean found = false;
		for (JTextComponent tc : all(compose, JTextComponent.class))
			found |= tc.getText().contains("Ann's footer");
		assertTrue(found);
		onEdt(() -> compose.dispose());
	}

	@Test
	public void signaturePastedThroughThePopupIsSaved() throws Exception {
		Account a = account("paste.localhost");
		Context.storage.setDefaultAccount(a.id);
		Set<Window> before = windows();
		onEdt(() -> item(mf.getJMenuBar(), "MainFrame.signatures").doClick());
		SignaturesFrame sig = window(SignaturesFrame.class, before, 20000);
		// The clipboard is filled before Paste is pressed. With the kind combo left as it opens,
		// the pasted text is read back as the header signature.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("Pasted sig"), null);
		popup(all(sig, JEditorPane.class).get(0), "TextPopup.paste");
		press(sig, "okButton");
		assertEquals("Pasted sig", Context.storage.getSignature(a.id, Signature.SIG_HEADER).sigLocal);
	}

	@Test
	public void aboutWithItsLinkAndTechInfo() throws Exception {
		// programs() routes text/html to a script that appends its argument to opened; the file is
		// deleted first so that only this link's output is read.
		programs();
		opened.delete();
		Set<Window> before = windows();
		later(() -> item(mf.getJMenuBar(), "menuAbout").doClick());
		AboutFrame about = window(AboutFrame.class, before, 20000);
		JEditorPane pane = all(about, JEditorPane.class).get(0);
		String text = pane.getText().replaceAll("\\s+", " ");
		assertTrue(text, text.contains(Context.storage.getDatabaseProductName()));
		assertTrue(text, text.contains(Context.storage.getDriverName()));
		assertFalse(text, text.contains("$"));
		// Firing ACTIVATED directly stands in for a click on the link; the URL reaches the script
		// through the html program, and waitFor polls until the script has written it.
		SwingUtilities.invokeAndWait(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED,
				url("http://mailclient.example"))));
		TestSupport.waitFor(() -> opened.exists(), 10000);
		assertEquals("http://mailclient.example", new String(Files.readAllBytes(opened.toPath())).trim());
		SwingUtilities.invokeAndWait(() -> all(about, AbstractButton.class).get(0).doClick());
		// Tech info: n/a before any transfer, then the average speeds in Kb/sec
		for (int speed : new int[] { -1, 3072 }) {
			Context.avgRxSpeed = speed;
			Context.avgTxSpeed = speed;
			before = windows();
			later(() -> item(mf.getJMenuBar(), "MainFrame.miTechInfo").doClick());
			TechInfoFrame tif = window(TechInfoFrame.class, before, 20000);
			String expect = speed == -1 ? Strings.getString("n_a") : "3 Kb/sec";
			assertEquals(expect, ((JLabel) field(tif, "jlAvgRxSpeedVal")).getText());
			assertEquals(expect, ((JLabel) field(tif, "jlAvgTxSpeedVal")).getText());
			SwingUtilities.invokeAndWait(() -> all(tif, AbstractButton.class).get(0).doClick());
		}
	}

	static URL url(String s) {
		try {
			return new URL(s);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Right-clicks the field and presses the popup item of the key; returns the popup's items. */
	static java.util.List<JMenuItem> popup(JTextComponent tc, String key) throws Exception {
		// A right-button click with popupTrigger true at (5,5), dispatched directly to the field.
		onEdt(() -> tc.dispatchEvent(new MouseEvent(tc, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, true,
				MouseEvent.BUTTON3)));
		TextPopup[] tp = new TextPopup[1];
		// Scans every window for a showing TextPopup; the last one found is used.
		TestSupport.waitFor(() -> {
			for (Window w : Window.getWindows())
				for (TextPopup p : all(w, TextPopup.class))
					if (p.isShowing()) tp[0] = p;
			return tp[0] != null;
		}, 5000);
		java.util.List<JMenuItem> items = all(tp[0], JMenuItem.class);
		onEdt(() -> {
			// With a null key the popup is only closed, so the caller can inspect the items'
			// enabled state.
			if (key == null) tp[0].setVisible(false);
			else for (JMenuItem mi : items)
				if (Strings.getString(key).equals(mi.getText())) mi.doClick();
		});
		return items;
	}

	@Test
	public void textPopupEditsTheFieldAndSparesReadOnlyOnes() throws Exception {
		JTextField search = field(mf, "jtfSearch");
		onEdt(() -> search.setText("hello world"));
		// The steps build on one another: select all, copy, delete leaves "", paste restores it,
		// and cutting the first 6 characters moves "hello " to the clipboard and leaves "world".
		popup(search, "TextPopup.selectAll");
		assertEquals("hello world", search.getSelectedText());
		popup(search, "TextPopup.copy");
		assertEquals("hello world", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		popup(search, "TextPopup.delete");
		assertEquals("", search.getText());
		popup(search, "TextPopup.paste");
		assertEquals("hello world", search.getText());
		onEdt(() -> search.select(0, 6));
		popup(search, "TextPopup.cut");
		assertEquals("world", search.getText());
		assertEquals("hello ", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		// a read-only field: the message window's From
		plain("Popup one", "popup@example.com", "x");
		MessageFrame f = open("Popup one");
		// On the read-only From field, each item must be enabled exactly when it is Copy or Select
		// All; the item text serves as the failure message.
		for (JMenuItem mi : popup((JTextField) field(f.messageView, "jtfFrom"), null))
			assertEquals(mi.getText(), mi.getText().equals(Strings.getString("TextPopup.copy"))
					|| mi.getText().equals(Strings.getString("TextPopup.selectAll")), mi.isEnabled());
	}
}
