/*
 * Runs the mail client against an in-process GreenMail IMAP server with users a and b, and checks
 * that the client's stored message rows and the server's folders agree after each GUI action.
 * start seeds folders for a before the main frame starts, then registers both accounts with every
 * folder subscribed and keeps their folder ids. Many tests first call sync, which appends a unique
 * marker and waits until the selected folder lists it and receiving stops. The helpers flags,
 * server, exists and subscribed open their own store to read or change the server directly, while
 * stat and port read or redirect account a's stored state.
 */
package dornelix.gui;

import static dornelix.gui.TestSupport.answerNextDialog;
import static dornelix.gui.TestSupport.append;
import static dornelix.gui.TestSupport.await;
import static dornelix.gui.TestSupport.click;
import static dornelix.gui.TestSupport.field;
import static dornelix.gui.TestSupport.folderForm;
import static dornelix.gui.TestSupport.headerOnly;
import static dornelix.gui.TestSupport.imapStore;
import static dornelix.gui.TestSupport.later;
import static dornelix.gui.TestSupport.msgRow;
import static dornelix.gui.TestSupport.node;
import static dornelix.gui.TestSupport.onEdt;
import static dornelix.gui.TestSupport.pickFolder;
import static dornelix.gui.TestSupport.put;
import static dornelix.gui.TestSupport.select;
import static dornelix.gui.TestSupport.selectRows;
import static dornelix.gui.TestSupport.subjects;
import static dornelix.gui.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.mail.Flags;
import javax.mail.Flags.Flag;
import javax.mail.Message;
import javax.mail.Store;
import javax.swing.AbstractButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import dornelix.core.mail.MailBean;

/**
 * Organizing mail of IMAP accounts (an embedded GreenMail with two users): selecting a folder
 * syncs it, flags and deletes reach the server, Expunge, move/copy between local and IMAP folders
 * and across accounts, IMAP folders, working offline and going online again.
 */
public class OrganizeImapTest {

	/**
	 * PORT is where GreenMail listens. DEAD_PORT is used only by port() to point account a where
	 * the test expects no server, so its connection fails.
	 */
	static final int PORT = 4543, DEAD_PORT = 4549;
	static GreenMail gm;
	static MainFrame mf;
	/**
	 * Looked up once in start and shared by every test, so the tests depend on these folders
	 * keeping their ids.
	 */
	static Account a, b;
	static String inbox, sent, aInbox, aWork, bInbox;

	@BeforeClass
	public static void start() throws Exception {
		// Seed messages are appended before the client starts, so INBOX.Work, INBOX.Other and Top
		// already exist when account() loads a's folders.
		gm = new GreenMail(new ServerSetup(PORT, "localhost", ServerSetup.PROTOCOL_IMAP));
		gm.start();
		gm.setUser("a@localhost", "a", "pa");
		gm.setUser("b@localhost", "b", "pb");
		append(PORT, "a", "INBOX.Work", "seed");
		append(PORT, "a", "INBOX.Other", "seed");
		append(PORT, "a", "Top", "seed");
		// The main frame must be up before account() runs, because account() updates its folder
		// tree on the EDT.
		mf = TestSupport.start();
		inbox = Context.storage.getInboxFolder();
		sent = Context.storage.getSentFolder();
		a = account("a");
		b = account("b");
		aInbox = folderId(a, "INBOX");
		aWork = folderId(a, "INBOX.Work");
		bInbox = folderId(b, "INBOX");
	}

	@AfterClass
	public static void stop() {
		gm.stop();
	}

	@Test
	public void selectingAFolderSyncsNewFlagsAndLost() throws Exception {
		append(PORT, "a", "INBOX", "sy-1");
		append(PORT, "a", "INBOX", "sy-2");
		// After the first sync, sy-1 is stored header-only (HDR_HDR). A flag set on the server,
		// and a message deleted and expunged there, both show only after the next sync.
		sync("a", "INBOX", aInbox);
		assertEquals(MessageRow.HDR_HDR, msgRow(id(aInbox, "sy-1")).hdr);
		assertTrue(subjects(aInbox).contains("sy-2"));
		// false: only the flag is set and nothing is expunged, so sy-1 stays on the server.
		server("a", "INBOX", "sy-1", Flag.FLAGGED, false);
		server("a", "INBOX", "sy-2", Flag.DELETED, true);
		sync("a", "INBOX", aInbox);
		assertTrue(msgRow(id(aInbox, "sy-1")).sfFlag);
		assertFalse(subjects(aInbox).contains("sy-2"));
	}

	@Test
	public void flagsReachTheServer() throws Exception {
		append(PORT, "a", "INBOX", "fi");
		sync("a", "INBOX", aInbox);
		selectRows(id(aInbox, "fi"));
		// flags reads GreenMail straight after each click, so every menu action must reach the
		// server before click returns.
		click("jmiSetSeen");
		click("jmiSetFlag");
		assertTrue(flags("a", "INBOX", "fi").contains(Flag.SEEN) && flags("a", "INBOX", "fi").contains(Flag.FLAGGED));
		click("jmiMsgTglFlag");
		assertFalse(flags("a", "INBOX", "fi").contains(Flag.FLAGGED));
		assertFalse(msgRow(id(aInbox, "fi")).sfFlag);
	}

	@Test
	public void deleteTogglesDeletedAndExpungeRemoves() throws Exception {
		append(PORT, "a", "INBOX", "de");
		sync("a", "INBOX", aInbox);
		String de = id(aInbox, "de");
		selectRows(de);
		// Delete on an IMAP message toggles instead of removing it. The first click sets \Deleted
		// on the server and sfDel locally, the second clears both, and the third sets them again
		// so Expunge has something to remove.
		click("jbDeleteMessages");
		assertTrue(flags("a", "INBOX", "de").contains(Flag.DELETED) && msgRow(de).sfDel);
		click("jbDeleteMessages");
		assertFalse(flags("a", "INBOX", "de").contains(Flag.DELETED) || msgRow(de).sfDel);
		click("jbDeleteMessages");
		// Expunge confirms with a dialog naming the folder. The empty onEdt waits for the EDT work
		// queued after the answer, and then flags returns null because the message is gone from
		// the server.
		later("jmiImapExpunge");
		assertTrue(answerNextDialog("okButton", 5000).contains("INBOX"));
		onEdt(() -> {});
		assertNull(flags("a", "INBOX", "de"));
		assertNull(msgRow(de));
	}

	@Test
	public void moveAndCopyBetweenLocalImapAndAccounts() throws Exception {
		// local -> IMAP: appended on the server, the local one goes
		String l = put(inbox, "x@localhost", "l2i", "l");
		select(inbox);
		selectRows(l);
		later("jbMoveMessages");
		pickFolder(aWork);
		assertNotNull(flags("a", "INBOX.Work", "l2i"));
		assertNull(msgRow(l));

		append(PORT, "a", "INBOX", "i2l");
		append(PORT, "a", "INBOX", "i2i");
		append(PORT, "a", "INBOX", "i2b");
		sync("a", "INBOX", aInbox);
		// IMAP -> local: the whole message is fetched, the server's one is marked deleted
		selectRows(id(aInbox, "i2l"));
		later("jmiMsgMove");
		pickFolder(sent);
		assertEquals(MessageRow.HDR_COMPLETE, msgRow(id(sent, "i2l")).hdr);
		assertTrue(flags("a", "INBOX", "i2l").contains(Flag.DELETED));
		// IMAP -> IMAP of the same account: copied on the server
		selectRows(id(aInbox, "i2i"));
		later("jmiCopyMsgs");
		pickFolder(aWork);
		assertNotNull(flags("a", "INBOX.Work", "i2i"));
		// A copy within one account leaves the source unflagged, whereas each move above marks the
		// server's source \Deleted rather than removing it.
		assertFalse(flags("a", "INBOX", "i2i").contains(Flag.DELETED));
		// IMAP -> IMAP of another account
		selectRows(id(aInbox, "i2b"));
		later("jmiMsgMove");
		pickFolder(bInbox);
		assertNotNull(flags("b", "INBOX", "i2b"));
		assertTrue(flags("a", "INBOX", "i2b").contains(Flag.DELETED));

		// a header-only message is skipped with the code's message
		String h = headerOnly(inbox, "hdr-only", 10);
		select(inbox);
		selectRows(h);
		later("jbMoveMessages");
		pickFolder(aWork);
		// The skip warning names the message's subject. After Yes, the message stays in the local
		// inbox and nothing is appended to Work.
		assertTrue(answerNextDialog("yesButton", 5000).contains("hdr-only"));
		onEdt(() -> {});
		assertEquals(inbox, msgRow(h).folderId);
		assertNull(flags("a", "INBOX.Work", "hdr-only"));
	}

	@Test
	public void imapFoldersAreCreatedRenamedAndDeleted() throws Exception {
		sync("a", "INBOX.Work", aWork);
		// Work is selected by the sync above, so Create makes the new folder under it. It then
		// exists in storage under the full name INBOX.Work.Proj and on the server, while the
		// parent's tree node keeps the name Work.
		later("jmiFldCreate");
		folderForm("Proj");
		IFolder p = (IFolder) Context.storage.getAllImapFolders(a.id, false).get("INBOX.Work.Proj");
		assertNotNull(p);
		assertTrue(exists("INBOX.Work.Proj"));
		assertEquals("Work", ((Folder) node(mf.jTreeFolders, aWork).getUserObject()).getName());

		sync("a", "INBOX.Work.Proj", p.getId());
		// Rename through Properties keeps the stored folder id and changes only fullName, and the
		// old name no longer exists on the server.
		later("jmiFldProps");
		folderForm("Proj2");
		assertEquals("INBOX.Work.Proj2", Context.storage.getImapFolder(p.getId()).fullName);
		assertFalse(exists("INBOX.Work.Proj"));

		sync("a", "INBOX.Work.Proj2", p.getId());
		// Delete asks with a dialog naming the folder. After OK the folder is gone on the server
		// and in storage.
		later("jmiFldDelete");
		assertTrue(answerNextDialog("okButton", 5000).contains("Proj2"));
		onEdt(() -> {});
		assertFalse(exists("INBOX.Work.Proj2"));
		assertNull(Context.storage.getFolder(p.getId()));

		// a top-level folder keeps its place when renamed
		String top = folderId(a, "Top");
		sync("a", "Top", top);
		later("jmiFldProps");
		folderForm("Top2");
		// The renamed folder is still at top level on the server, as Top2 and not under INBOX.
		assertTrue(exists("Top2"));
		assertEquals("Top2", Context.storage.getImapFolder(top).fullName);
	}

	@Test
	public void workOfflineKeepsChangesAndGoingOnlineAppliesThem() throws Exception {
		// a subscription changed offline
		click("jmiWorkOffline");
		// While the client is offline, unsubscribing INBOX.Other is only saved locally; going
		// online again must send it to the server.
		IMAPFoldersTableModel m = new IMAPFoldersTableModel(a);
		for (int i = 0; i < m.getRowCount(); i++)
			if (m.getFolderAt(i).fullName.equals("INBOX.Other")) m.setValueAt(Boolean.FALSE, i, IMAPFoldersTableModel.COL_SUBSCRIBE);
		m.saveSubscription(false);
		click("jmiWorkOffline");
		// Done once the server no longer lists the subscription, a's stored state is back to 'S'
		// and receiving has stopped.
		waitFor(() -> !subscribed("INBOX.Other") && stat() == 'S' && !mf.isReceiving(), 20000);

		// a flag and a new message
		append(PORT, "a", "INBOX", "wo-f");
		sync("a", "INBOX", aInbox);
		// Offline, the flag is only recorded in the row's dmStat as DM_FLAG, and the moved local
		// message is stored in Work as DM_NEW. The two asserts on flags show the server sees
		// neither yet.
		click("jmiWorkOffline");
		assertTrue(Context.workOffline);
		String f = id(aInbox, "wo-f");
		select(aInbox);
		selectRows(f);
		click("jmiSetFlag");
		assertEquals(MessageRow.DM_FLAG, msgRow(f).dmStat);
		String l = put(inbox, "x@localhost", "wo-new", "n");
		select(inbox);
		selectRows(l);
		later("jmiMsgMove");
		pickFolder(aWork);
		assertNull(msgRow(l));
		assertEquals(MessageRow.DM_NEW, msgRow(id(aWork, "wo-new")).dmStat);
		assertFalse(flags("a", "INBOX", "wo-f").contains(Flag.FLAGGED));
		assertNull(flags("a", "INBOX.Work", "wo-new"));

		// Going online replays both pending changes, after which the flagged row is DM_SYNC.
		click("jmiWorkOffline");
		assertFalse(Context.workOffline);
		waitFor(() -> stat() == 'S' && !mf.isReceiving(), 20000);
		assertTrue(flags("a", "INBOX", "wo-f").contains(Flag.FLAGGED));
		assertNotNull(flags("a", "INBOX.Work", "wo-new"));
		assertEquals(MessageRow.DM_SYNC, msgRow(f).dmStat);
	}

	@Test
	public void connectionFailureOffersOfflineAndTheChangeIsAppliedLater() throws Exception {
		append(PORT, "a", "INBOX", "cf");
		sync("a", "INBOX", aInbox);
		String c = id(aInbox, "cf");
		// With a's port on DEAD_PORT, selecting its inbox fails to connect and asks whether to go
		// offline. Answering Yes leaves account a stored with state 'N'.
		port(DEAD_PORT);
		select(aInbox);
		assertEquals(Strings.getString("MessageRow.goOffline"), answerNextDialog("yesButton", 10000));
		waitFor(() -> !mf.isReceiving(), 10000);
		assertEquals('N', stat());
		// A flag set in that state waits as DM_FLAG until the account is back online.
		selectRows(c);
		click("jmiSetFlag");
		assertEquals(MessageRow.DM_FLAG, msgRow(c).dmStat);

		// back online for this account: Work offline in the popup of its IMAP root
		port(PORT);
		// Brings only account a back online through the popup of its IMAP root. A right-button
		// press with popup trigger true is sent inside the node's bounds, and the item whose text
		// is the Work offline label is clicked. The visibility assert expects getPopupMenu to
		// return the popup that the press showed.
		onEdt(() -> {
			IFolder root = Context.storage.getImapRootFolder(a.id);
			java.awt.Rectangle r = mf.jTreeFolders.getPathBounds(new javax.swing.tree.TreePath(node(mf.jTreeFolders, root.getId()).getPath()));
			mf.jTreeFolders.dispatchEvent(new java.awt.event.MouseEvent(mf.jTreeFolders, java.awt.event.MouseEvent.MOUSE_PRESSED, 0,
				java.awt.event.InputEvent.BUTTON3_DOWN_MASK, r.x + 2, r.y + 2, 1, true, java.awt.event.MouseEvent.BUTTON3));
			javax.swing.JPopupMenu popup = ((IFolder) node(mf.jTreeFolders, root.getId()).getUserObject()).getPopupMenu(mf.jTreeFolders, node(mf.jTreeFolders, root.getId()));
			assertTrue(popup.isVisible());
			for (java.awt.Component item : popup.getComponents())
				if (item instanceof javax.swing.JMenuItem && Strings.getString("MainFrame.workOffline").equals(((javax.swing.JMenuItem) item).getText()))
					((javax.swing.JMenuItem) item).doClick();
		});
		// The pending flag reaches the server once a's state is 'S' again and receiving has
		// stopped.
		waitFor(() -> stat() == 'S' && !mf.isReceiving(), 20000);
		assertTrue(flags("a", "INBOX", "cf").contains(Flag.FLAGGED));
	}

	@Test
	public void copyingWithOneMessageGoneFromTheServerCopiesTheOther() throws Exception {
		append(PORT, "a", "INBOX", "cg-gone");
		append(PORT, "a", "INBOX", "cg-kept");
		sync("a", "INBOX", aInbox);
		server("a", "INBOX", "cg-gone", Flag.DELETED, true); // expunged there, still listed here
		selectRows(id(aInbox, "cg-gone"), id(aInbox, "cg-kept"));
		// The copy runs on the EDT through await and blocks in the folder picker, so a separate
		// thread answers the picker. join waits for that thread before the check.
		Thread picker = new Thread(() -> {
			try {
				pickFolder(aWork);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		picker.start();
		await(() -> ((AbstractButton) field(mf, "jmiCopyMsgs")).doClick()); // fails on an error dialog
		picker.join();
		assertNotNull(flags("a", "INBOX.Work", "cg-kept"));
	}

	@Test
	public void aFlaggedMessageGoneFromTheServerIsWarnedOfByItsSubject() throws Exception {
		// The subject holds $1 and a backslash, which have special meaning in Java regex
		// replacement text; the warning must still contain it unchanged.
		String subject = "gone $1 \\ x";
		append(PORT, "a", "INBOX", subject);
		sync("a", "INBOX", aInbox);
		String g = id(aInbox, subject);
		click("jmiWorkOffline");
		select(aInbox);
		selectRows(g);
		click("jmiSetFlag");
		assertEquals(MessageRow.DM_FLAG, msgRow(g).dmStat);
		server("a", "INBOX", subject, Flag.DELETED, true);
		// cg-like case for flags: the message was expunged on the server while its flag was
		// pending. Going online warns by subject, and after the sync the local row is gone.
		click("jmiWorkOffline");
		assertTrue(answerNextDialog("yesButton", 20000).contains(subject));
		waitFor(() -> stat() == 'S' && !mf.isReceiving(), 20000);
		assertNull(msgRow(g));
	}

	@Test
	public void aFlagOnAnOfflineOnlyMessageKeepsItWaitingForUpload() throws Exception {
		String l = put(inbox, "x@localhost", "on-new", "n");
		String n = Context.storage.copyMessage(l, aWork, true); // moved there offline
		Account acnt = Context.storage.getAccount(a.id);
		acnt.dmStat = 'S'; // online again, as a save of the account loaded before writes it
		Context.storage.updateAccountState(acnt);
		// Even with the account's state online, flagging a row not yet uploaded keeps DM_NEW, so
		// the upload is still pending, while sfFlag records the flag locally. The row is deleted
		// afterwards so it is not left pending in Work.
		MessageRow mr = msgRow(n);
		mr.changeMessageFlag(Context.storage.getImapFolder(aWork), true, Flag.FLAGGED, MessageRow.MESSAGES_FLAGS_SET);
		assertEquals(MessageRow.DM_NEW, mr.dmStat);
		assertTrue(mr.sfFlag);
		Context.storage.deleteMessage(mr.id, false);
	}

	/** The offline state of account a as stored. */
	static char stat() {
		try {
			return Context.storage.getAccount(a.id).dmStat;
		} catch (Exception e) {
			// Rethrown unchecked because stat is called from waitFor conditions.
			throw new RuntimeException(e);
		}
	}

	/** Points account a at another port and drops its cached connection. */
	static void port(int port) throws Exception {
		Account acnt = Context.storage.getAccount(a.id);
		acnt.inPort = port;
		Context.storage.saveAccount(acnt, false);
		// The cached MailBean holds a connection to the old port, so it is removed from
		// imapConnections and its store closed. The next access then connects with the new inPort.
		MailBean mb = (MailBean) IMAPContext.imapConnections.remove(a.id);
		if (mb != null) mb.closeStore();
	}

	/** An IMAP account whose folders are stored, all subscribed, as Folders ▸ Subscriptions saves them. */
	static Account account(String user) throws Exception {
		Account acnt = new Account();
		acnt.name = acnt.person = user;
		acnt.email = user + "@localhost";
		acnt.serverType = Account.SERVER_IMAP;
		acnt.incomingServer = acnt.outgoingServer = "localhost";
		acnt.inPort = PORT;
		acnt.inUser = user;
		acnt.inPass = "p" + user;
		// Saved as a new account (true). Its folders are then loaded from the server, every row is
		// marked subscribed and saved, and the client reloads its folders and tree. Returns a
		// fresh read of the stored account.
		acnt = Context.storage.saveAccount(acnt, true);
		IMAPFoldersTableModel m = new IMAPFoldersTableModel(acnt, IMAPContext.loadFolders(acnt));
		for (int i = 0; i < m.getRowCount(); i++) m.setValueAt(Boolean.TRUE, i, IMAPFoldersTableModel.COL_SUBSCRIBE);
		m.saveSubscription(true);
		Context.loadFolders();
		onEdt(() -> mf.updateTree());
		return Context.storage.getAccount(acnt.id);
	}

	static String folderId(Account acnt, String fullName) throws Exception {
		// Full names are the map keys. A name with no stored folder ends in a NullPointerException
		// from getId.
		return ((IFolder) Context.storage.getAllImapFolders(acnt.id, false).get(fullName)).getId();
	}

	/** Id of the stored message with this subject in the folder. */
	static String id(String folderId, String subject) throws Exception {
		// Scans the whole folder listing. If several messages share a subject, the first one
		// listed is returned.
		for (Object o : Context.storage.getMessageList(folderId, null, null, -1))
			if (subject.equals(((MessageRow) o).subject)) return ((MessageRow) o).id;
		throw new AssertionError("no " + subject);
	}

	/**
	 * Selects the IMAP folder and waits for the sync it starts: a new marker message on the server
	 * is stored first, then the sync ends.
	 */
	static void sync(String user, String fullName, String folderId) throws Exception {
		// nanoTime makes every marker unique, so a marker left by an earlier sync cannot satisfy
		// this wait.
		String mark = "mark-" + System.nanoTime();
		append(PORT, user, fullName, mark);
		select(folderId);
		// Seeing the marker stored shows that the sync started by select has fetched the new
		// messages.
		waitFor(() -> {
			try {
				return subjects(folderId).contains(mark);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 10000);
		// Lets the rest of the sync finish, including flag updates and removal of lost messages,
		// before the caller checks them.
		waitFor(() -> !mf.isReceiving(), 10000);
	}

	static boolean subscribed(String fullName) {
		try {
			// Asks the server directly through a new store, not through the client's cached
			// connection.
			Store s = imapStore(PORT, "a");
			boolean r = s.getFolder(fullName).isSubscribed();
			s.close();
			return r;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static boolean exists(String fullName) throws Exception {
		Store s = imapStore(PORT, "a");
		boolean r = s.getFolder(fullName).exists();
		s.close();
		return r;
	}

	/** The server's flags of the message with this subject, null when the folder lacks it. */
	static Flags flags(String user, String fullName, String subject) throws Exception {
		// A new store per call reads the server's current state. The finally closes it on every
		// path, including the early null returns.
		Store s = imapStore(PORT, user);
		try {
			javax.mail.Folder f = s.getFolder(fullName);
			// Both a missing folder and a missing subject give null, which callers use to check
			// that a message was removed or never arrived.
			if (!f.exists()) return null;
			f.open(javax.mail.Folder.READ_ONLY);
			for (Message m : f.getMessages())
				if (subject.equals(m.getSubject())) return m.getFlags();
			return null;
		} finally {
			s.close();
		}
	}

	/** Sets a flag on the server's message, then expunges the folder if asked. */
	static void server(String user, String fullName, String subject, Flag flag, boolean expunge) throws Exception {
		// Every message with the subject gets the flag. With expunge true, the closing call
		// removes all \Deleted messages, which is how removal on the server is simulated.
		Store s = imapStore(PORT, user);
		javax.mail.Folder f = s.getFolder(fullName);
		f.open(javax.mail.Folder.READ_WRITE);
		for (Message m : f.getMessages())
			if (subject.equals(m.getSubject())) m.setFlag(flag, true);
		f.close(expunge);
		s.close();
	}

	@Test
	public void skipWarningShowsASubjectWithDollarAndMarkup() throws Exception {
		String h = headerOnly(inbox, "hdr $1 <b>x</b> \\", 10);
		select(inbox);
		selectRows(h);
		later("jbMoveMessages");
		pickFolder(aWork);
		// Markup and $1 in the subject must reach the dialog text literally. The text is passed as
		// the assertion message so a mismatch shows what was displayed.
		String text = answerNextDialog("yesButton", 5000);
		assertTrue(text, text.contains("hdr $1 <b>x</b> \\"));
		onEdt(() -> {});
		assertEquals(inbox, msgRow(h).folderId);
	}

	@Test
	public void subfolderMadeWithoutAConnectionLeavesTheParentAsItIs() throws Exception {
		sync("a", "INBOX.Work", aWork);
		// The state is saved before it is changed so the finally can restore it. Creating a
		// subfolder while no connection is available must not rename the parent, in storage or in
		// the tree.
		Account acnt = Context.storage.getAccount(a.id);
		char stat = acnt.dmStat;
		acnt.dmStat = Account.DM_NOSYNC; // the account offline: no mail bean for the create
		Context.storage.updateAccountState(acnt);
		try {
			later("jmiFldCreate");
			FolderFormFrame ff = TestSupport.window(FolderFormFrame.class, 5000);
			onEdt(() -> {
				((javax.swing.text.JTextComponent) TestSupport.field(ff, "nameField")).setText("NoConn");
				((javax.swing.AbstractButton) TestSupport.field(ff, "okButton")).doClick();
			});
			assertEquals("Work", Context.storage.getImapFolder(aWork).getName());
			assertEquals("Work", ((Folder) node(mf.jTreeFolders, aWork).getUserObject()).getName());
			onEdt(() -> ((javax.swing.AbstractButton) TestSupport.field(ff, "cancelButton")).doClick());
		} finally {
			// Restores a's state even when an assert fails, so later tests connect normally.
			acnt.dmStat = stat;
			Context.storage.updateAccountState(acnt);
		}
	}
}
