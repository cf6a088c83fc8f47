/*
 * End-to-end tests that drive the mail client's GUI handlers against an embedded GreenMail server,
 * with one server and one main frame shared by every test. Each test creates its own account with
 * account(gm, BASE, name, imap) and delivers raw mail to GreenMail. It then triggers a handler
 * such as receiveDefault, the timer action or a Send button through await, and checks both the
 * local storage rows and what the server holds. Storage and mailboxes persist between tests, so
 * each test uses its own account name and subject prefix ("R1 ", "D2 ", "S1 "), and rows are
 * counted by that prefix. Dialogs the program opens are worked from daemon threads started by
 * user. Those threads look for windows that are not in a set of windows captured before the
 * triggering call.
 */
package dornelix.gui;

import static dornelix.gui.TestSupport.account;
import static dornelix.gui.TestSupport.await;
import static dornelix.gui.TestSupport.chooser;
import static dornelix.gui.TestSupport.comp;
import static dornelix.gui.TestSupport.content;
import static dornelix.gui.TestSupport.deliver;
import static dornelix.gui.TestSupport.field;
import static dornelix.gui.TestSupport.later;
import static dornelix.gui.TestSupport.mail;
import static dornelix.gui.TestSupport.makeDefault;
import static dornelix.gui.TestSupport.row;
import static dornelix.gui.TestSupport.rows;
import static dornelix.gui.TestSupport.server;
import static dornelix.gui.TestSupport.startGreenMail;
import static dornelix.gui.TestSupport.text;
import static dornelix.gui.TestSupport.window;
import static dornelix.gui.TestSupport.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.hexidec.ekit.EkitCore;
import com.icegreen.greenmail.util.GreenMail;

import dornelix.core.mail.NewMessage;

/**
 * Receiving (C1-C5), credentials (B4), sending and composing (D1-D5) and the account chooser (B5)
 * against an embedded GreenMail, through MainFrame's handlers, MailContext, ComposeFrame and
 * MessageFrame as the running program joins them.
 */
public class MailJobsTest {

	/**
	 * Tests rely on the port layout: the IMAP test connects on BASE+2, and the SSL account sends
	 * on BASE+3 (smtps) and receives on BASE+4 (pop3s).
	 */
	static final int BASE = 4300; // smtp, pop3, imap, smtps, pop3s, imaps on BASE..BASE+5
	/**
	 * Started once for the class; every test's mailboxes live in this one server, so addresses
	 * must stay distinct across tests.
	 */
	static GreenMail gm;
	/**
	 * The single main frame all tests act through; its Inbox, table selection and receiving flags
	 * carry over from test to test.
	 */
	static MainFrame mf;

	@BeforeClass
	public static void setUp() throws Exception {
		// The server is started before the main frame, so it is listening before any test creates
		// an account or calls a handler.
		gm = startGreenMail(BASE);
		mf = TestSupport.startMainFrame();
	}

	@AfterClass
	public static void tearDown() {
		// Only the server is stopped here; the main frame is left as it is.
		gm.stop();
	}

	// ---------------------------------------------------------------- helpers

	/** A message with a text part and a file a.bin. */
	static String mailWithAtt(String from, String to, String subject) {
		// The boundary b1 separates a text part reading "Text of <subject>" from an octet-stream
		// part named a.bin whose body is BINARY-A, and "--b1--" closes the multipart. Tests expect
		// such a message to get hasAtt "1".
		return mail(from, to, subject, "Content-Type: multipart/mixed; boundary=\"b1\"\r\n",
				"--b1\r\nContent-Type: text/plain; charset=us-ascii\r\n\r\nText of " + subject
						+ "\r\n--b1\r\nContent-Type: application/octet-stream; name=\"a.bin\"\r\n"
						+ "Content-Disposition: attachment; filename=\"a.bin\"\r\n\r\nBINARY-A\r\n--b1--");
	}

	/** A daemon thread that works the windows a job opens. */
	static Thread user(TestSupport.Job job) {
		// A Throwable in the job is only printed, not rethrown, so a failed assertion here does
		// not fail the test by itself. Tests that need the outcome join the thread and check
		// values it recorded.
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		});
		// Daemon, so a thread still waiting for a window that never appears does not keep the JVM
		// alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** The button or menu item labelled Strings.getString(key) in the window (menus included). */
	static AbstractButton button(Window w, String key) {
		String label = Strings.getString(key);
		AbstractButton b = comp(w, AbstractButton.class, x -> label.equals(x.getText()));
		// When the search of the window finds nothing and the window is a JFrame with a menu bar,
		// the menu bar is searched too, which is how menu items such as MainFrame.cancelDelivery
		// are found.
		if (b == null && w instanceof javax.swing.JFrame && ((javax.swing.JFrame) w).getJMenuBar() != null)
			b = comp(((javax.swing.JFrame) w).getJMenuBar(), AbstractButton.class, x -> label.equals(x.getText()));
		assertNotNull("no '" + label + "'", b);
		return b;
	}

	/** Picks the file in the JFileChooser the program shows next. */
	static void chooseFile(File f) throws Exception {
		// Waits up to 30 seconds for the chooser the program opens.
		JFileChooser fc = chooser(30000);
		TestSupport.onEdt(() -> {
			// Both the multi-file and the single-file selection are set, so the chooser yields the
			// file in either selection mode; approveSelection then acts as the Open button.
			fc.setSelectedFiles(new File[] {f});
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}

	/** Answers the next AccountCredentialsDialogs with these passwords; gives those used. */
	static List<String> password(String... passwords) {
		// A synchronized Vector, because the user thread adds to it while the test thread reads it
		// after the receive.
		List<String> used = new Vector<>();
		// Captured before any dialog can open, so every credentials dialog that follows counts as
		// new.
		Set<Window> old = windows();
		user(() -> {
			for (String pass : passwords) {
				AccountCredentialsDialog d = window(AccountCredentialsDialog.class, old, 30000);
				// Adding the answered dialog to the old set makes the next pass wait for a new
				// dialog rather than find the same one again. With password("wrong", "pw"), the
				// first dialog gets "wrong" and a second one must appear for "pw".
				old.add(d);
				TestSupport.onEdt(() -> {
					comp(d, JPasswordField.class, x -> true).setText(pass);
					button(d, "okButton").doClick();
				});
				// Recorded only after the click, so the returned list shows how many dialogs
				// actually came.
				used.add(pass);
			}
		});
		return used;
	}

	/** Selects the main table's rows of the given message ids (the folder shown must hold them). */
	static void select(String... ids) throws Exception {
		TestSupport.onEdt(() -> {
			// The Inbox is reloaded first, so the table holds the current rows before they are
			// matched by id.
			mfSelectFolder();
			mf.jTableMessages.clearSelection();
			for (int r = 0; r < mf.jTableMessages.getRowCount(); r++)
				if (Arrays.asList(ids).contains(mf.mtm.getMessageRowAt(r).id)) mf.jTableMessages.addRowSelectionInterval(r, r);
			// Every requested id must match a row. A missing row makes the count differ, and so
			// does a repeated id: select(x, x) expects 2 selected rows but can only get 1.
			assertEquals(ids.length, mf.jTableMessages.getSelectedRowCount());
		});
	}

	/** Shows the Inbox afresh, as a click on it does. */
	static void mfSelectFolder() {
		// The folder is chosen before listMessages, so the listing reloads the Inbox.
		mf.selectInboxFolder();
		mf.listMessages();
	}

	/** A ComposeFrame opened by the job; the job's frame is returned for filling in. */
	static ComposeFrame compose(TestSupport.Job opener) throws Exception {
		// The window set is captured before the opener runs, so the ComposeFrame the opener shows
		// is the one returned, within 30 seconds.
		Set<Window> old = windows();
		TestSupport.onEdt(opener);
		return window(ComposeFrame.class, old, 30000);
	}

	static ComposeHeader header(Window w) {
		// The predicate accepts anything, so this is simply the first ComposeHeader found in the
		// window.
		return comp(w, ComposeHeader.class, x -> true);
	}

	/** The plain-text body editor of a compose window. */
	static JEditorPane body(ComposeFrame cf) {
		ComposeHeader h = header(cf);
		// Editor panes inside the header are excluded, so a pane that belongs to the header is not
		// taken for the body.
		return comp(cf, JEditorPane.class, x -> !SwingUtilities.isDescendingFrom(x, h));
	}

	// ---------------------------------------------------------------- C1, C5: receiving

	@Test
	public void receivePop3FromDefaultOneAndAllAccountsBringsNothingTwice() throws Exception {
		// The false argument gives a POP3 account; the IMAP test passes true.
		Account a = account(gm, BASE, "pop", false);
		deliver(gm, a.email, mail(a.email, "R1 plain"));
		deliver(gm, a.email, mailWithAtt("Sender <sender@localhost>", a.email, "R1 att"));
		await(mf::receiveDefault); // toolbar Receive
		String inbox = Context.getInboxFolder();
		// Both deliveries arrive: one with an attachment (hasAtt "1") and one without (hasAtt
		// "0"). Both are stored complete, with hdr 'C', as opposed to the header-only 'H' of the
		// size test.
		assertEquals(2, rows(inbox, "R1 ").size());
		MessageRow att = row(inbox, "R1 att");
		assertEquals("1", att.hasAtt);
		assertEquals("0", row(inbox, "R1 plain").hasAtt);
		assertTrue(att.addrFrom.contains("sender@localhost"));
		assertTrue(att.msgSize > 0);
		assertFalse(att.sentDate.equals(""));
		assertEquals('C', att.hdr);
		TestSupport.onEdt(() -> {
			boolean shown = false;
			for (int r = 0; r < mf.jTableMessages.getRowCount(); r++) shown |= mf.mtm.getMessageRowAt(r).id.equals(att.id);
			assertTrue("the new mail is listed in the Inbox", shown);
		});
		// Receiving did not delete anything for this account, so both messages remain on the
		// server for the later receives to skip.
		assertEquals("left on the server", 2, server(gm, a.email).size());

		// Deliver ▸ Receive ▸ <account>: nothing twice, then the one new mail
		deliver(gm, a.email, mail(a.email, "R1 third"));
		// Receiving through the per-account menu item brings only the third mail, taking the count
		// from 2 to 3, even though all three are still on the server.
		await(() -> {
			JMenu deliverMenu = (JMenu) comp(mf.getJMenuBar(), JMenu.class,
					x -> x.getText().equals(Strings.getString("MainFrame.menuDeliver")));
			JMenu receive = comp(deliverMenu, JMenu.class, x -> x.getText().equals(Strings.getString("MainFrame.receive")));
			receive.setSelected(true); // fills the account list as opening it does
			comp(receive, JMenuItem.class, x -> x.getText().equals(a.name)).doClick();
			receive.setSelected(false);
		});
		assertEquals(3, rows(inbox, "R1 ").size());
		// Receiving from all accounts, this one included, must bring nothing again, so the count
		// stays 3.
		await(MailContext::callReceiveAll); // Deliver ▸ Receive all
		assertEquals(3, rows(inbox, "R1 ").size());
	}

	@Test
	public void pop3DeleteAtOnceOrAfterDaysAndServerChangeResetsHighWaterMark() throws Exception {
		Account a = account(gm, BASE, "del", false);
		// Zero days means delete from the server right after fetching, as the assertion that the
		// server is empty checks.
		a.inLeaveDays = 0;
		// Made default so the toolbar receive uses this account.
		makeDefault(a);
		deliver(gm, a.email, mail(a.email, "D1 now"));
		await(mf::receiveDefault);
		assertEquals(1, rows(Context.getInboxFolder(), "D1 ").size());
		assertEquals("deleted from the server at once", 0, server(gm, a.email).size());
		Account stored = Context.storage.getAccount(a.id);
		assertNotNull("high-water mark kept", stored.hwmMsgId);
		stored.incomingServer = "127.0.0.1";
		Context.storage.saveAccount(stored, false);
		assertNull("a new incoming server resets the high-water mark", Context.storage.getAccount(a.id).hwmMsgId);

		Account b = account(gm, BASE, "days", false);
		b.inLeaveDays = 3;
		makeDefault(b);
		MailDateFormat f = new MailDateFormat();
		// The Received dates place one mail 10 days back (10 × 86400000 ms) and one now. With
		// inLeaveDays 3, the 10-day-old one is deleted and the fresh one (0 days) stays.
		String old = "Received: from x by localhost; " + f.format(new Date(System.currentTimeMillis() - 10 * 86400000L)) + "\r\n";
		String fresh = "Received: from x by localhost; " + f.format(new Date()) + "\r\n";
		deliver(gm, b.email, mail("s@localhost", b.email, "D2 old", old + "Content-Type: text/plain\r\n", "x"));
		deliver(gm, b.email, mail("s@localhost", b.email, "D2 fresh", fresh + "Content-Type: text/plain\r\n", "x"));
		await(mf::receiveDefault);
		assertEquals(2, rows(Context.getInboxFolder(), "D2 ").size());
		List<MimeMessage> left = server(gm, b.email);
		assertEquals("only the mail older than 3 days is deleted", 1, left.size());
		assertEquals("D2 fresh", left.get(0).getSubject());
	}

	@Test
	public void overMaxSizeComesAsHeaderAndMarkedOneIsFetchedNextTime() throws Exception {
		Account a = account(gm, BASE, "big", false);
		// The 8000-character body plus headers exceeds 2000, so "H1 big" comes as header only
		// ('H'), while the small one comes complete ('C').
		a.inMaxSize = 2000;
		makeDefault(a);
		char[] big = new char[8000];
		Arrays.fill(big, 'x');
		deliver(gm, a.email, mail("s@localhost", a.email, "H1 big", "", "BIGBODY " + new String(big)));
		deliver(gm, a.email, mail(a.email, "H1 small"));
		await(mf::receiveDefault);
		String inbox = Context.getInboxFolder();
		MessageRow mr = row(inbox, "H1 big");
		assertEquals('H', mr.hdr);
		assertEquals('C', row(inbox, "H1 small").hdr);
		select(mr.id);
		// Flags the selected header-only row for fetching, which turns hdr from 'H' to 'F' in
		// storage.
		TestSupport.onEdt(() -> mf.changeSelMsgHdr(MessageRow.MESSAGES_FLAGS_SET)); // popup "receive"
		assertEquals('F', Context.storage.getMessageRow(mr.id).hdr);
		// The next receive fetches the flagged body: hdr becomes 'C' and the count stays 2, so the
		// full message replaces the header row rather than adding a second one.
		await(mf::receiveDefault);
		assertEquals('C', Context.storage.getMessageRow(mr.id).hdr);
		assertEquals(2, rows(inbox, "H1 ").size());
		assertTrue(text(Context.storage.loadMessage(mr.id)).contains("BIGBODY"));
	}

	@Test
	public void receiveImapEverySubscribedFolderOnce() throws Exception {
		Account a = account(gm, BASE, "imp", true);
		deliver(gm, a.email, mail(a.email, "I1 one"));
		deliver(gm, a.email, mailWithAtt("s@localhost", a.email, "I1 two"));
		javax.mail.Store st = javax.mail.Session.getInstance(new java.util.Properties()).getStore("imap");
		// Connects straight to GreenMail's IMAP port (BASE+2) to create a second folder, Work,
		// holding one message, outside the program.
		st.connect("localhost", BASE + 2, a.inUser, a.inPass);
		javax.mail.Folder work = st.getFolder("Work");
		work.create(javax.mail.Folder.HOLDS_MESSAGES);
		work.appendMessages(new javax.mail.Message[] {new MimeMessage(javax.mail.Session.getInstance(new java.util.Properties()),
				new java.io.ByteArrayInputStream(mail(a.email, "I1 work").getBytes()))});
		st.close();
		// both subscribed as Folders ▸ Subscriptions saves them
		IMAPFoldersTableModel m = new IMAPFoldersTableModel(a, IMAPContext.loadFolders(a));
		// Column 1 is set to TRUE on every row, subscribing INBOX and Work alike before the
		// subscription is saved.
		for (int r = 0; r < m.getRowCount(); r++) m.setValueAt(Boolean.TRUE, r, 1);
		m.saveSubscription(true);
		IFolder inbox = (IFolder) Context.storage.getAllImapFolders(a.id, true).get("INBOX");
		await(mf::receiveDefault);
		// One receive fills both subscribed folders: two messages in INBOX and "I1 work" in Work.
		assertEquals(2, rows(inbox.getId(), "I1 ").size());
		row(((IFolder) Context.storage.getAllImapFolders(a.id, true).get("Work")).getId(), "I1 work");
		assertEquals("1", row(inbox.getId(), "I1 two").hasAtt);
		deliver(gm, a.email, mail(a.email, "I1 three"));
		await(mf::receiveDefault);
		// The second receive adds only "I1 three" (3 in total), and the server still holds all
		// three, so IMAP receiving leaves mail on the server.
		assertEquals(3, rows(inbox.getId(), "I1 ").size());
		assertEquals(3, server(gm, a.email).size());
	}

	// ---------------------------------------------------------------- C2, C3, C4, B4

	@Test
	public void timerReceivesSendsOutboxAndNotifiesInTray() throws Exception {
		Account a = account(gm, BASE, "tim", false);
		Context.storage.setSettingsValue("receive_periodically", "true");
		// The period is read in minutes: 7 gives a delay of 7 × 60000 = 420000 ms.
		Context.storage.setSettingsValue("receive_period", "7");
		TestSupport.onEdt(mf::updateTimer);
		Timer t = (Timer) field(mf, MainFrame.class, "timer");
		assertTrue(t.isRunning());
		assertEquals(7 * 60000, t.getDelay());
		Context.storage.setSettingsValue("receive_periodically", "false");
		TestSupport.onEdt(mf::updateTimer);
		// With periodic receiving off, updateTimer drops the timer rather than only stopping it,
		// so the field reads null.
		assertNull(field(mf, MainFrame.class, "timer"));

		NewMessage n = new NewMessage();
		n.To = "friend@localhost";
		n.Subject = "T1 out";
		// Queues an outgoing mail, so the single timer tick must both send the outbox and receive.
		MailContext.createNewMsgInOutbox(n, a, "hello", "text/plain", null, 0, null, null, null);
		deliver(gm, a.email, mail(a.email, "T1 in"));
		// Resets the tray counter first, so getNew afterwards counts only this tick's one new
		// mail.
		Context.unsetTrayNewMsg();
		await(() -> mf.timer_actionPerformed(null)); // what the timer fires
		row(Context.getInboxFolder(), "T1 in");
		assertEquals(0, rows(Context.getOutboxFolder(), "T1 ").size());
		row(Context.getSentFolder(), "T1 out");
		assertEquals("T1 out", server(gm, "friend@localhost").get(0).getSubject());
		ReceivingResult tray = (ReceivingResult) field(null, JDICTrayNotify.class, "trayCounter");
		assertEquals("the tray counts the new mail", 1, tray.getNew());
		assertNotNull("the new-mail sound was started", field(null, Context.class, "mp3"));
	}

	@Test
	public void receiveRefusedWhileAnotherRunsLeavesTheRunningOneAlone() throws Exception {
		Account a = account(gm, BASE, "busy", false);
		TestSupport.onEdt(() -> {
			// Takes the receiving flag itself to stand in for a receive already running; true
			// means the flag was free.
			assertTrue(mf.setReceiving()); // another receive is running
			mf.resetCancelDelivery();
		});
		try {
			String[] warning = new String[1];
			Thread ok = user(() -> warning[0] = TestSupport.answerNextDialog("okButton", 30000));
			// The refused call returns null after showing MainFrame.simultReceiving. The user
			// thread answers that dialog and stores its text, which is checked once the thread is
			// joined.
			assertNull(MailContext.receiveForAccount(a, null));
			ok.join();
			assertEquals(Strings.getString("MainFrame.simultReceiving"), warning[0]);
			assertTrue("the running receive keeps its flag", mf.isReceiving());
			assertFalse("and is not cancelled", mf.isDeliveryCanceled());
		} finally {
			// Runs even when an assertion fails, so the receiving flag is released and later
			// tests' receives are not refused.
			TestSupport.onEdt(() -> {
				mf.unsetReceiving();
				mf.setCancelDelivery();
			});
		}
	}

	@Test
	public void cancelDeliveryStopsRunningReceive() throws Exception {
		Account a = account(gm, BASE, "can", false);
		char[] fill = new char[60000];
		Arrays.fill(fill, 'c');
		// Forty mails of about 60 KB each make the receive long enough for the cancel click to
		// land while it runs.
		for (int i = 0; i < 40; i++) deliver(gm, a.email, mail("s@localhost", a.email, "C1 " + i, "", new String(fill)));
		JMenuItem cancel = (JMenuItem) button(mf, "MainFrame.cancelDelivery");
		Thread clicker = user(() -> {
			// Polls every 2 ms, for at most 30 seconds, until the receive enables the cancel item,
			// then clicks it on the EDT.
			for (long end = System.currentTimeMillis() + 30000; !cancel.isEnabled() && System.currentTimeMillis() < end;)
				Thread.sleep(2);
			SwingUtilities.invokeAndWait(cancel::doClick);
		});
		await(mf::receiveDefault);
		clicker.join();
		int got = rows(Context.getInboxFolder(), "C1 ").size();
		// Fewer than 40 rows shows the receive stopped early; the item is disabled again once it
		// has ended.
		assertTrue("cancelled after " + got, got < 40);
		assertFalse(cancel.isEnabled());
	}

	@Test
	public void passwordNotStoredIsAskedAndAWrongOneAskedAgain() throws Exception {
		Account a = account(gm, BASE, "cred", false);
		// An empty password is not stored, so the program must ask for one.
		a.inPass = "";
		makeDefault(a);
		deliver(gm, a.email, mail(a.email, "P1 mail"));
		List<String> asked = password("wrong", "pw");
		await(mf::receiveDefault);
		assertEquals("asked, and asked again after the wrong one", Arrays.asList("wrong", "pw"), asked);
		row(Context.getInboxFolder(), "P1 mail");
		// The typed password is kept only in pwdCache; the stored account keeps its empty
		// password.
		assertEquals("", Context.storage.getAccount(a.id).inPass);
		assertEquals("pw", ((Account) Context.pwdCache.get(a.id)).inPass);
	}

	// ---------------------------------------------------------------- D1, D2: compose and send

	@Test
	public void composeWithAttachmentImportanceReceiptAndSignaturesIsSent() throws Exception {
		Account a = account(gm, BASE, "comp", false);
		a.useSig = "1";
		makeDefault(a);
		// The header signature's %1 is filled from the To name, so "Bob <bob@localhost>" gives
		// "Hello Bob,"; the footer is added as "-- Sig".
		for (String[] s : new String[][] {{Signature.SIG_HEADER, "Hello %1,"}, {Signature.SIG_FOOTER, "-- Sig"}}) {
			Signature sig = new Signature();
			sig.acntId = a.id;
			sig.sigType = s[0];
			sig.sigLocal = s[1];
			sig.status = "0";
			Context.storage.saveSignature(sig);
		}
		File f = File.createTempFile("att", ".txt");
		Files.write(f.toPath(), "ATTACHED".getBytes());
		ComposeFrame cf = compose(mf::callCompose); // toolbar Compose
		ComposeHeader h = header(cf);
		TestSupport.onEdt(() -> {
			assertEquals(a.id, h.getAcntId());
			h.toField.setText("Bob <bob@localhost>");
			h.ccField.setText("carl@localhost");
			h.bccField.setText("dan@localhost");
			cf.setSigHeader(); // as leaving the To field does
			h.subjectField.setText("S1 Grüße");
			JEditorPane b = body(cf);
			// Appends to the existing body text rather than replacing it, so the signatures
			// already placed there survive.
			b.setText(b.getText() + "\nПривет, мир");
			button(cf, "ComposeFrame.important").doClick();
			button(cf, "ComposeFrame.miRequestNotify").doClick();
		});
		// Queued with later instead of run with onEdt, because the click opens the chooser and
		// chooseFile must be able to reach it while it is showing.
		later(() -> button(cf, "ComposeFrame.fileButton").doClick()); // File ▸ Attach
		chooseFile(f);
		// Waits up to 10 seconds for the attachment to be taken in before sending.
		TestSupport.waitFor(() -> h.cacheFiles != null, 10000);
		await(() -> button(cf, "ComposeFrame.sendButton").doClick());
		assertFalse(cf.isDisplayable());
		MimeMessage m = server(gm, "bob@localhost").get(0);
		assertEquals("S1 Grüße", m.getSubject());
		assertTrue(m.getFrom()[0].toString().contains("comp@localhost"));
		assertEquals("carl@localhost", m.getHeader("Cc", ","));
		// No Bcc header reaches the recipients, yet dan still receives a copy, so Bcc works
		// through the envelope alone.
		assertNull(m.getHeader("Bcc"));
		assertEquals(1, server(gm, "dan@localhost").size());
		assertEquals(1, server(gm, "carl@localhost").size());
		// Either way of marking importance is accepted.
		assertTrue(String.valueOf(m.getHeader("X-Priority", ",")).startsWith("1")
				|| "high".equalsIgnoreCase(m.getHeader("Importance", ",")));
		assertTrue(m.getHeader("Disposition-Notification-To", ",").contains("comp@localhost"));
		String c = content(m);
		assertTrue(c, c.contains("Hello Bob,"));
		assertTrue(c, c.contains("Привет, мир"));
		assertTrue(c, c.contains("-- Sig"));
		assertTrue(c, c.contains("ATTACHED"));
		assertTrue(text(m).contains(f.getName()));
		assertEquals(0, rows(Context.getOutboxFolder(), "S1 ").size());
		row(Context.getSentFolder(), "S1 Grüße");
	}

	@Test
	public void composeHtmlThroughTheEditorAndEmptySubjectAccepted() throws Exception {
		account(gm, BASE, "html", false);
		ComposeFrame cf = compose(mf::callCompose);
		TestSupport.onEdt(() -> {
			header(cf).toField.setText("hanna@localhost");
			button(cf, "ComposeFrame.miAsHtml").doClick();
			// Sets the HTML directly in the Ekit editor after switching the format.
			comp(cf, EkitCore.class, x -> true).setDocumentText("<html><body><b>Bold</b> words</body></html>");
		});
		// Answers the question raised by the empty subject with OK, so the mail goes without a
		// subject.
		Thread ok = user(() -> TestSupport.answerNextDialog("okButton", 30000));
		await(() -> button(cf, "ComposeFrame.sendButton").doClick());
		ok.join();
		assertFalse(cf.isDisplayable());
		MimeMessage m = server(gm, "hanna@localhost").get(0);
		String raw = text(m);
		// The HTML mail goes as multipart/alternative, carrying the markup and a plain text with
		// the words.
		assertTrue(raw, raw.contains("multipart/alternative"));
		assertTrue(raw, raw.contains("<b>Bold</b>"));
		assertTrue(content(m).contains("Bold words"));
	}

	@Test
	public void switchingToHtmlKeepsTypedMarkupCharactersAsText() throws Exception {
		account(gm, BASE, "esc", false);
		ComposeFrame cf = compose(mf::callCompose);
		TestSupport.onEdt(() -> {
			// Typed as plain text. After switching to HTML, the document must show the characters
			// literally, not as a bold tag.
			body(cf).setText("1 < 2 && <b>x</b>");
			button(cf, "ComposeFrame.miAsHtml").doClick();
			javax.swing.text.Document d = comp(cf, EkitCore.class, x -> true).getTextPane().getDocument();
			assertTrue(d.getText(0, d.getLength()).contains("1 < 2 && <b>x</b>"));
			cf.dispose();
		});
	}

	@Test
	public void composeRefusesMissingAddressOrSubject() throws Exception {
		account(gm, BASE, "refu", false);
		ComposeFrame cf = compose(mf::callCompose);
		// Queued with later because the warning dialog that follows would block onEdt until
		// answered.
		later(() -> button(cf, "ComposeFrame.sendButton").doClick());
		assertEquals(Strings.getString("ComposeFrame.enterAddress"), TestSupport.answerNextDialog("okButton", 30000));
		TestSupport.onEdt(() -> header(cf).toField.setText("rita@localhost"));
		later(() -> button(cf, "ComposeFrame.sendButton").doClick());
		assertEquals(Strings.getString("ComposeFrame.enterSubject"), TestSupport.answerNextDialog("cancelButton", 30000));
		// An empty EDT job flushes pending events, so the cancelled send has finished before the
		// frame is checked.
		TestSupport.onEdt(() -> {});
		assertTrue(cf.isDisplayable());
		assertEquals(0, server(gm, "rita@localhost").size());
		TestSupport.onEdt(cf::dispose);
	}

	@Test
	public void sendOutboxWithSmtpPasswordAskedAgainAndOverSsl() throws Exception {
		Account a = account(gm, BASE, "auth", false);
		// "bad" is the stored SMTP password; the program must ask once more, and "pw" is the only
		// answer given.
		a.smtpAuth = "1";
		a.outUser = "auth";
		a.outPass = "bad";
		makeDefault(a);
		NewMessage n = new NewMessage();
		n.To = "sam@localhost";
		n.Subject = "A1 auth";
		MailContext.createNewMsgInOutbox(n, a, "x", "text/plain", null, 0, null, null, null);
		List<String> asked = password("pw");
		await(() -> mf.jmiSendAll_actionPerformed(null)); // Deliver ▸ Send
		assertEquals("the wrong SMTP password is asked again", Arrays.asList("pw"), asked);
		assertEquals("A1 auth", server(gm, "sam@localhost").get(0).getSubject());

		Account s = account(gm, BASE, "ssl", false);
		s.inSSL = "1";
		// Ports follow the BASE layout: pop3s on BASE+4, smtps on BASE+3.
		s.inPort = BASE + 4;
		s.outSSL = "1";
		s.outPort = BASE + 3;
		makeDefault(s);
		n.Subject = "A2 ssl";
		MailContext.createNewMsgInOutbox(n, s, "x", "text/plain", null, 0, null, null, null);
		await(() -> mf.jmiSendAll_actionPerformed(null));
		// getSubject throws a checked exception, hence the catch. Exactly one "A2 ssl" must arrive
		// beside the earlier "A1 auth".
		assertEquals(1, server(gm, "sam@localhost").stream().filter(x -> {
			try {
				return x.getSubject().equals("A2 ssl");
			} catch (Exception e) {
				return false;
			}
		}).count());
		deliver(gm, s.email, mail(s.email, "A3 in"));
		await(mf::receiveDefault);
		row(Context.getInboxFolder(), "A3 in");
	}

	// ---------------------------------------------------------------- D3, D4, D5, B5

	/** Receives a message with a file for a fresh account and opens it in a MessageFrame. */
	static MessageFrame receiveAndOpen(Account a, String subject, String headers) throws Exception {
		// The caller's headers go before the multipart header. The text part has two lines so a
		// reply can be checked for "> Line two".
		deliver(gm, a.email, mail("Orig <orig@localhost>", a.email, subject, headers
				+ "Content-Type: multipart/mixed; boundary=\"b1\"\r\n", "--b1\r\nContent-Type: text/plain\r\n\r\n"
				+ "Line one\nLine two\r\n--b1\r\nContent-Type: application/octet-stream\r\n"
				+ "Content-Disposition: attachment; filename=\"a.bin\"\r\n\r\nBINARY-A\r\n--b1--"));
		await(mf::receiveDefault);
		select(row(Context.getInboxFolder(), subject).id);
		// A one-element array lets the lambda hand back the frame it creates.
		MessageFrame[] f = new MessageFrame[1];
		await(() -> mf.callOpenMessage(f[0] = new MessageFrame())); // Open
		return f[0];
	}

	@Test
	public void replyAndTheThreeForwardsFromTheMessageWindow() throws Exception {
		MessageFrame f = receiveAndOpen(account(gm, BASE, "rf", false), "F1 orig", "");
		ComposeFrame reply = compose(() -> f.jmiReply_actionPerformed(null)); // Action ▸ Reply
		await(() -> button(reply, "ComposeFrame.sendButton").doClick());
		MimeMessage r = server(gm, "orig@localhost").get(0);
		assertEquals("Re: F1 orig", r.getSubject());
		// The reply refers to the original's Message-ID, which this test expects as
		// <F1.orig@test>.
		assertEquals("<F1.orig@test>", r.getHeader("In-Reply-To", ","));
		assertTrue(content(r).contains("> Line two"));

		String[] to = {"fw1@localhost", "fw2@localhost", "fw3@localhost"};
		TestSupport.Job[] fwd = {() -> f.jmiFwdPartly_actionPerformed(null), () -> f.jmiFwdAtt_actionPerformed(null),
				() -> f.jmiFwdInPlace_actionPerformed(null)};
		for (int i = 0; i < 3; i++) {
			// Each forward mode opens its own ComposeFrame, which is given its own recipient.
			ComposeFrame cf = compose(fwd[i]);
			String addr = to[i];
			TestSupport.onEdt(() -> header(cf).toField.setText(addr));
			await(() -> button(cf, "ComposeFrame.sendButton").doClick());
			MimeMessage m = server(gm, addr).get(0);
			assertEquals("Fwd: F1 orig", m.getSubject());
			String raw = text(m);
			// The attachment must arrive either raw or encoded.
			assertTrue(raw, raw.contains("BINARY-A") || raw.contains("QklOQVJZLUE"));
			// Only the attachment mode (index 1) wraps the original as message/rfc822; the two
			// other modes must carry its text.
			if (i == 1) assertTrue("as attachment", raw.contains("message/rfc822"));
			else assertTrue(i + " " + raw, content(m).contains("Line two"));
		}
	}

	@Test
	public void massForwardInItsThreeModes() throws Exception {
		Account a = account(gm, BASE, "mass", false);
		deliver(gm, a.email, mail(a.email, "M1 a"));
		deliver(gm, a.email, mail(a.email, "M1 b"));
		await(mf::receiveDefault);
		String inbox = Context.getInboxFolder();
		select(row(inbox, "M1 a").id, row(inbox, "M1 b").id);
		String[][] modes = {{"MassFwdFrame.fwdCtntSeparate", "mc@localhost"}, {"MassFwdFrame.fwdAttSeparate", "ma@localhost"},
				{"MassFwdFrame.fwdAttOne", "mo@localhost"}};
		for (String[] mode : modes) {
			// Captured anew for each mode, because every Forward click opens a new MassFwdFrame.
			Set<Window> old = windows();
			TestSupport.onEdt(() -> button(mf, "MainFrame.forward").doClick()); // Messages ▸ Forward
			MassFwdFrame ff = window(MassFwdFrame.class, old, 30000);
			await(() -> {
				header(ff).toField.setText(mode[1]);
				button(ff, mode[0]).doClick();
				button(ff, "ComposeFrame.sendButton").doClick();
			});
		}
		List<MimeMessage> c = server(gm, "mc@localhost");
		// Separate-content and separate-attachment modes send one mail per selected message (2
		// each); the one-mail mode sends a single "Fwd: 2 messages" mail holding both.
		assertEquals(2, c.size());
		assertTrue(content(c.get(0)).contains("Body of M1"));
		assertTrue(c.get(0).getSubject().startsWith("Fwd: M1 "));
		List<MimeMessage> s = server(gm, "ma@localhost");
		assertEquals(2, s.size());
		assertTrue(text(s.get(1)).contains("message/rfc822"));
		List<MimeMessage> o = server(gm, "mo@localhost");
		assertEquals(1, o.size());
		assertEquals("Fwd: 2 messages", o.get(0).getSubject());
		String raw = text(o.get(0));
		assertTrue(raw.contains("M1 a") && raw.contains("M1 b"));
	}

	@Test
	public void readReceiptSentOnOpenAndFromTheMenu() throws Exception {
		Account a = account(gm, BASE, "rr", false);
		// A 60-second wait, because the receipt question appears only after the receive and the
		// open inside receiveAndOpen.
		Thread yes = user(() -> TestSupport.answerNextDialog("okButton", 60000));
		Set<Window> old = windows();
		List<String> chosen = new Vector<>();
		// Two account choosers are expected: one for the receipt sent on opening and one for the
		// menu's Send. Each records the preselected item before confirming.
		Thread chooser = user(() -> { // several accounts and no Delivered-To: the chooser, default preselected
			for (int i = 0; i < 2; i++) {
				AcntSelDialog d = window(AcntSelDialog.class, old, 30000);
				old.add(d);
				TestSupport.onEdt(() -> {
					chosen.add(String.valueOf(comp(d, JComboBox.class, x -> true).getSelectedItem()));
					button(d, "okButton").doClick();
				});
			}
		});
		MessageFrame f = receiveAndOpen(a, "N1 asks", "Disposition-Notification-To: asker@localhost\r\n");
		yes.join();
		assertEquals(1, server(gm, "asker@localhost").size());
		await(() -> f.jmiRNSend_actionPerformed(null)); // Action ▸ Read notification ▸ Send
		chooser.join();
		// The preselected account must be this test's account both times.
		assertEquals(Arrays.asList(a.toString(), a.toString()), chosen);
		List<MimeMessage> got = server(gm, "asker@localhost");
		assertEquals(2, got.size());
		// The receipt from the menu is a multipart/report naming the original message id.
		assertTrue(got.get(1).isMimeType("multipart/report"));
		assertTrue(text(got.get(1)).contains("N1.asks@test"));
	}

	@Test
	public void accountChooserWhenTheFromMatchesNoAccount() throws Exception {
		Account a = account(gm, BASE, "sel1", false);
		Account b = account(gm, BASE, "sel2", false);
		NewMessage n = new NewMessage();
		n.To = "tom@localhost";
		// The subject carries $ and a backslash; the assertions require them verbatim in the
		// question and in the sent mail.
		n.Subject = "B5 mismatch $1 \\ paid";
		MailContext.createNewMsgInOutbox(n, a, "x", "text/plain", null, 0, null, null, null);
		// Changed after queueing, so the queued mail's From address now matches no stored account.
		a.email = "moved@localhost";
		Context.storage.saveAccount(a, false);
		Set<Window> old = windows();
		String[] question = new String[1];
		Thread user = user(() -> {
			// The question names the old address and the subject; answering No leads to the
			// account chooser.
			question[0] = TestSupport.answerNextDialog("noButton", 30000);
			AcntSelDialog d = window(AcntSelDialog.class, old, 30000);
			TestSupport.onEdt(() -> {
				comp(d, JCheckBox.class, x -> x.isEnabled() && x.isSelected()).doClick(); // all accounts
				JComboBox<?> cb = comp(d, JComboBox.class, x -> true);
				for (int i = 0; i < cb.getItemCount(); i++)
					if (((Account) cb.getItemAt(i)).id.equals(b.id)) cb.setSelectedIndex(i);
				button(d, "okButton").doClick();
			});
		});
		await(() -> mf.jmiSendAll_actionPerformed(null));
		user.join();
		assertTrue(question[0], question[0].contains("sel1@localhost") && question[0].contains("B5 mismatch $1 \\ paid"));
		MimeMessage m = server(gm, "tom@localhost").get(0);
		assertEquals("B5 mismatch $1 \\ paid", m.getSubject());
		row(Context.getSentFolder(), "B5 ");
	}
}
