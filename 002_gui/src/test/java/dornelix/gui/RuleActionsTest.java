/*
 * Checks each rule action while receiving from a GreenMail server started on BASE, with one main
 * window shared by every test. Each test makes its own account with its own user name and subject
 * prefix (X1 to X8), so results in the shared inbox and on the server don't mix. The order is
 * always: create the account with rules on and make it the default, save the rule, deliver the
 * mails, receive, then check the inbox rows, the server mailbox, the log or the outbox.
 */
package dornelix.gui;

import static dornelix.gui.TestSupport.account;
import static dornelix.gui.TestSupport.await;
import static dornelix.gui.TestSupport.content;
import static dornelix.gui.TestSupport.deliver;
import static dornelix.gui.TestSupport.mail;
import static dornelix.gui.TestSupport.makeDefault;
import static dornelix.gui.TestSupport.row;
import static dornelix.gui.TestSupport.rows;
import static dornelix.gui.TestSupport.server;
import static dornelix.gui.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

/**
 * Each rule action at work when mail is received (MailContext.receiveForFolder through the
 * toolbar Receive) for a POP3 account whose "use rules" is on: a mail whose subject contains
 * "hit" meets the rule, the one with "miss" does not.
 */
public class RuleActionsTest {

	/**
	 * Base port shared by the server start and every account created here.
	 */
	static final int BASE = 4320;
	static GreenMail gm;
	static MainFrame mf;

	@BeforeClass
	public static void setUp() throws Exception {
		gm = TestSupport.startGreenMail(BASE);
		mf = TestSupport.startMainFrame();
	}

	@AfterClass
	public static void tearDown() {
		gm.stop();
	}

	/** An account with the rule "Subject contains hit → action param"; its mails are received. */
	static Account receiveWithRule(String user, int action, String param, String... subjects) throws Exception {
		Account a = account(gm, BASE, user, false);
		// "1" turns rules on for the account; makeDefault makes receiveDefault fetch from it.
		a.useRules = "1";
		makeDefault(a);
		Rule rule = new Rule();
		rule.header = "Subject";
		// Operand 0 with value "hit" is the "Subject contains hit" test described above.
		rule.operand = 0;
		rule.value = "hit";
		rule.action = action;
		rule.param = param;
		rule.acntId = a.id;
		Context.storage.saveRule(rule);
		for (String s : subjects) deliver(gm, a.email, mail(a.email, s));
		// await waits for the receive to finish before the assertions run.
		await(mf::receiveDefault);
		return a;
	}

	/** Deliver ▸ Send, then what arrived at the address. */
	static List<MimeMessage> sendOutbox(String to) throws Exception {
		// Calls the Send handler with a null event, then lists what reached the address on the
		// server.
		await(() -> mf.jmiSendAll_actionPerformed(null));
		return server(gm, to);
	}

	@Test
	public void deleteRemovesFromServerAndLogs() throws Exception {
		Account a = receiveWithRule("rdel", Rule.ACTION_DELETE, "", "X1 hit", "X1 miss");
		// Only one "X1 " row is in the inbox, so the hit was not kept locally, and the miss is
		// looked up as the remaining one.
		assertEquals(1, rows(Context.getInboxFolder(), "X1 ").size());
		row(Context.getInboxFolder(), "X1 miss");
		List<MimeMessage> left = server(gm, a.email);
		assertEquals(1, left.size());
		assertEquals("X1 miss", left.get(0).getSubject());
		// The log is read as ISO-8859-1 so any byte decodes; it must record the deleted mail's
		// subject.
		String log = new String(Files.readAllBytes(Paths.get(Context.log_dir, "dornelix.log")), "ISO-8859-1");
		assertTrue(log, log.contains("Subject:    X1 hit"));
	}

	@Test
	public void regexpThatIsNoPatternMatchesNothing() throws Exception {
		Account a = account(gm, BASE, "rrx", false);
		a.useRules = "1";
		makeDefault(a);
		Rule rule = new Rule();
		rule.header = "Subject";
		// Operand 4 gets "X8 (", an unclosed group that is no valid pattern; the mail must then
		// arrive whole ('C'), since the skip action is not applied.
		rule.operand = 4;
		rule.value = "X8 (";
		rule.action = Rule.ACTION_SKIP;
		rule.param = "";
		rule.acntId = a.id;
		Context.storage.saveRule(rule);
		deliver(gm, a.email, mail(a.email, "X8 one"));
		await(mf::receiveDefault);
		assertEquals('C', row(Context.getInboxFolder(), "X8 one").hdr);
	}

	@Test
	public void skipKeepsHeaderOnly() throws Exception {
		receiveWithRule("rskip", Rule.ACTION_SKIP, "", "X2 hit", "X2 miss");
		// 'H' marks the hit kept as header only, 'C' the miss received whole.
		assertEquals('H', row(Context.getInboxFolder(), "X2 hit").hdr);
		assertEquals('C', row(Context.getInboxFolder(), "X2 miss").hdr);
	}

	@Test
	public void saveToFolder() throws Exception {
		Folder f = new Folder();
		f.setName("Ruled");
		f.setFldId(Context.storage.getLocalFolder());
		// saveFolder returns the saved folder, whose id is the rule's target.
		f = Context.storage.saveFolder(f);
		receiveWithRule("rfld", Rule.ACTION_SAVE_TO_FOLDER, f.getId(), "X3 hit", "X3 miss");
		row(f.getId(), "X3 hit");
		row(Context.getInboxFolder(), "X3 miss");
		assertEquals(0, rows(Context.getInboxFolder(), "X3 hit").size());
	}

	@Test
	public void saveInCodepage() throws Exception {
		Account a = account(gm, BASE, "rcp", false);
		a.useRules = "1";
		makeDefault(a);
		Rule rule = new Rule();
		rule.header = "From";
		rule.operand = 0;
		rule.value = "ivan@";
		rule.action = Rule.ACTION_SAVE_IN_CP;
		rule.param = "windows-1251";
		rule.acntId = a.id;
		Context.storage.saveRule(rule);
		// The subject is sent as raw windows-1251 bytes, undeclared, so only the matching sender's
		// mail gets the codepage applied.
		for (String from : new String[] {"ivan@localhost", "olga@localhost"}) { // raw 8-bit subject in windows-1251
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			raw.write(("From: " + from + "\r\nTo: " + a.email + "\r\nMessage-ID: <" + from + ">\r\nSubject: X4 ").getBytes("US-ASCII"));
			raw.write("Привет".getBytes("windows-1251"));
			raw.write("\r\nContent-Type: text/plain\r\n\r\nbody\r\n".getBytes("US-ASCII"));
			deliver(gm, a.email, raw.toByteArray());
		}
		await(mf::receiveDefault);
		MessageRow hit = row(Context.getInboxFolder(), "X4 Привет");
		assertTrue(hit.addrFrom.contains("ivan@"));
		assertEquals("windows-1251", hit.codepage);
		assertEquals(2, rows(Context.getInboxFolder(), "X4 ").size());
		// The other mail is found by a filter on ADDR_FROM, since its subject is not decoded the
		// same way.
		MessageRow other = (MessageRow) Context.storage.getMessageList(Context.getInboxFolder(), "ADDR_FROM like '%olga@%'", null, -1).get(0);
		assertNull(other.codepage);
	}

	@Test
	public void forwardAsAttachment() throws Exception {
		receiveWithRule("rfa", Rule.ACTION_FWD_ATT, "fa@localhost", "X5 hit", "X5 miss");
		// The forward first waits in the outbox and only reaches the server after Send.
		row(Context.getOutboxFolder(), "Fwd: X5 hit");
		List<MimeMessage> got = sendOutbox("fa@localhost");
		assertEquals(1, got.size());
		assertEquals("Fwd: X5 hit", got.get(0).getSubject());
		String raw = text(got.get(0));
		assertTrue(raw, raw.contains("message/rfc822") && raw.contains("Subject: X5 hit"));
	}

	@Test
	public void forwardTheContent() throws Exception {
		receiveWithRule("rfc", Rule.ACTION_FWD_CTNT, "fc@localhost", "X6 hit", "X6 miss");
		List<MimeMessage> got = sendOutbox("fc@localhost");
		assertEquals(1, got.size());
		assertEquals("Fwd: X6 hit", got.get(0).getSubject());
		assertTrue(content(got.get(0)).contains("Body of X6 hit"));
	}

	@Test
	public void forwardAReport() throws Exception {
		// Of three mails two meet the rule, so one report listing both (count 2) is sent, without
		// the miss.
		receiveWithRule("rrep", Rule.ACTION_FWD_REPORT, "rp@localhost", "X7 hit one", "X7 miss", "X7 hit two");
		List<MimeMessage> got = sendOutbox("rp@localhost");
		assertEquals(1, got.size());
		String c = content(got.get(0));
		assertTrue(c, c.contains("----- Report (2) -----"));
		assertTrue(c, c.contains("Subject: X7 hit one") && c.contains("Subject: X7 hit two") && !c.contains("X7 miss"));
	}
}
