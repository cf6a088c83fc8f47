/*
 * Tests that run the IMAP code against a GreenMail server started on localhost port 4210 for the
 * whole class. Each test has its own user ("s", "m", "o"), so their mailboxes and accounts never
 * mix. Each user's password is "p" followed by the user name, which account() relies on. Folders
 * are created on the server with append before the account exists. Then either the UI (the receive
 * button, IMAPFoldersFrame, and the Move menu item) or IMAPFoldersTableModel directly decides
 * which folders are subscribed and stored. The last test checks that a save made while the account
 * is in DM_NOSYNC marks only the edited folder.
 */
package dornelix.gui;

import static dornelix.gui.TestSupport.answerNextDialog;
import static dornelix.gui.TestSupport.append;
import static dornelix.gui.TestSupport.field;
import static dornelix.gui.TestSupport.imapStore;
import static dornelix.gui.TestSupport.later;
import static dornelix.gui.TestSupport.node;
import static dornelix.gui.TestSupport.onEdt;
import static dornelix.gui.TestSupport.press;
import static dornelix.gui.TestSupport.pickFolder;
import static dornelix.gui.TestSupport.select;
import static dornelix.gui.TestSupport.subjects;
import static dornelix.gui.TestSupport.waitFor;
import static dornelix.gui.TestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.mail.Store;
import javax.swing.JTable;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * IMAP folders against an embedded GreenMail: the first receive of an IMAP account lists the
 * server's folders in IMAPFoldersFrame, a subscribed folder is stored, shown and received;
 * Folders ▸ Move moves local folders and IMAP folders (on the server too).
 */
public class ImapFoldersTest {

	/**
	 * One port shared by the server setup, each account's inPort, and the append and imapStore
	 * helpers.
	 */
	static final int PORT = 4210;
	static GreenMail gm;
	static MainFrame mf;

	@BeforeClass
	public static void start() throws Exception {
		// Only IMAP is served, so these tests receive and change folders but never send.
		gm = new GreenMail(new ServerSetup(PORT, "localhost", ServerSetup.PROTOCOL_IMAP));
		gm.start();
		gm.setUser("s@localhost", "s", "ps");
		gm.setUser("m@localhost", "m", "pm");
		gm.setUser("o@localhost", "o", "po");
		// mf is kept for the folder tree and buttons used by every test.
		mf = TestSupport.start();
	}

	@AfterClass
	public static void stop() {
		gm.stop();
	}

	@Test
	public void firstReceiveListsFoldersAndSubscribedFolderIsReceived() throws Exception {
		// The folders are created on the server first, so the account's first receive finds them.
		append(PORT, "s", "INBOX.Work", "in-work");
		append(PORT, "s", "INBOX.Other", "in-other");
		Account acnt = account("s");
		// The account is made the default, so the receive-default button uses it.
		Context.storage.setDefaultAccount(acnt.id);

		onEdt(() -> press(mf, "jbReceiveDefault"));
		IMAPFoldersFrame iff = window(IMAPFoldersFrame.class, 5000);
		JTable table = field(iff, "jTable");
		onEdt(() -> {
			assertTrue(row(table, "INBOX.Other") >= 0);
			// Only INBOX.Work is ticked; INBOX.Other stays unsubscribed, and the show-unsubscribed
			// box decides whether it is still shown.
			table.setValueAt(Boolean.TRUE, row(table, "INBOX.Work"), IMAPFoldersTableModel.COL_SUBSCRIBE);
			((javax.swing.JCheckBox) field(iff, "jcbShowUnsubscr")).setSelected(true);
			press(iff, "jbSave");
			assertFalse(iff.isDisplayable());
		});
		// the unsubscribed folder is stored and shown too, as the account now shows unsubscribed ones
		IFolder work = (IFolder) Context.storage.getAllImapFolders(acnt.id, true).get("INBOX.Work");
		IFolder other = (IFolder) Context.storage.getAllImapFolders(acnt.id, false).get("INBOX.Other");
		assertEquals(IFolder.SUBSCR_OFF, other.subscr);
		assertTrue(Context.storage.getAccount(acnt.id).isShowUnsubscr());
		assertNotNull(node(mf.jTreeFolders, other.getId()));
		// Saving also subscribes the folder on the server, which is checked through a separate
		// Store.
		assertTrue(imapStore(PORT, "s").getFolder("INBOX.Work").isSubscribed());
		assertNotNull(node(mf.jTreeFolders, work.getId()));

		// On the second receive the folders are already known, so mail is fetched, and the message
		// put in INBOX.Work must reach the stored folder within 20 seconds.
		onEdt(() -> press(mf, "jbReceiveDefault"));
		waitFor(() -> {
			try {
				return subjects(work.getId()).contains("in-work");
			} catch (Exception e) {
				// The condition cannot throw checked exceptions, so the failure from subjects is
				// wrapped in an unchecked one.
				throw new RuntimeException(e);
			}
		}, 20000);
		// The test waits until receiving has stopped, so the next test never starts during a
		// receive.
		waitFor(() -> !mf.isReceiving(), 10000);
	}

	@Test
	public void localAndImapFoldersAreMoved() throws Exception {
		String local = Context.storage.getLocalFolder();
		Folder a = Context.storage.saveFolder(new Folder(null, "move-a", local));
		Folder b = Context.storage.saveFolder(new Folder(null, "move-b", local));
		append(PORT, "m", "INBOX.Projects", "p");
		append(PORT, "m", "INBOX.Old", "o");
		Account acnt = account("m");
		// loadFolders fetches the server's folder list, and the model saves the subscription
		// without any frame.
		IMAPFoldersTableModel m = new IMAPFoldersTableModel(acnt, IMAPContext.loadFolders(acnt));
		// Every row is ticked, so both INBOX.Projects and INBOX.Old are stored.
		for (int i = 0; i < m.getRowCount(); i++) m.setValueAt(Boolean.TRUE, i, IMAPFoldersTableModel.COL_SUBSCRIBE);
		m.saveSubscription(false);
		// The saved folders reach the main tree only after Context reloads them and updateTree
		// runs.
		Context.loadFolders();
		onEdt(() -> mf.updateTree());
		IFolder projects = (IFolder) Context.storage.getAllImapFolders(acnt.id, false).get("INBOX.Projects");
		IFolder old = (IFolder) Context.storage.getAllImapFolders(acnt.id, false).get("INBOX.Old");

		// local under local
		select(a.getId());
		// The menu item is clicked through later, off the test thread, while pickFolder chooses
		// the target folder.
		later("jmiFldMove");
		pickFolder(b.getId());
		// The move is seen when a's tree node has b as its parent, polled for up to 5 seconds.
		waitFor(() -> b.getId().equals(treeParent(a.getId())), 5000);
		assertEquals(b.getId(), Context.storage.getFolder(a.getId()).getFldId());

		// a local folder cannot go under an IMAP folder
		select(b.getId());
		later("jmiFldMove");
		pickFolder(projects.getId());
		// The refusal comes as a message dialog whose text answerNextDialog returns, and b stays
		// under the local root.
		assertEquals(Strings.getString("MainFrame.cannotHoldsFolders"), answerNextDialog("okButton", 5000));
		assertEquals(local, Context.storage.getFolder(b.getId()).getFldId());

		// IMAP under IMAP: renamed on the server
		select(old.getId());
		later("jmiFldMove");
		pickFolder(projects.getId());
		// The new full name is the parent's name, ".", and the old last part: INBOX.Projects + Old
		// gives INBOX.Projects.Old.
		waitFor(() -> projects.getId().equals(treeParent(old.getId())), 5000);
		IFolder moved = Context.storage.getImapFolder(old.getId());
		assertEquals("INBOX.Projects.Old", moved.fullName);
		assertEquals(projects.getId(), moved.getFldId());
		Store s = imapStore(PORT, "m");
		assertTrue(s.getFolder("INBOX.Projects.Old").exists());
		assertFalse(s.getFolder("INBOX.Old").exists());
		s.close();
	}

	@Test
	public void offlineSaveMarksOnlyTheEditedFolders() throws Exception {
		append(PORT, "o", "INBOX.Kept", "k");
		append(PORT, "o", "INBOX.Edited", "e");
		Account acnt = account("o");
		// All folders are stored first, while the account still syncs, and then the account is
		// reloaded with its new state.
		new IMAPFoldersTableModel(acnt, IMAPContext.loadFolders(acnt)).saveSubscription(true);
		acnt = Context.storage.getAccount(acnt.id);
		// With the account in DM_NOSYNC, the save below marks the edited folder DM_NOSYNC and
		// leaves INBOX.Kept at DM_SYNC.
		acnt.dmStat = Account.DM_NOSYNC;
		Context.storage.updateAccountState(acnt);
		IMAPFoldersTableModel m = new IMAPFoldersTableModel(acnt);
		for (int i = 0; i < m.getRowCount(); i++)
			if ("INBOX.Edited".equals(m.getFolderAt(i).fullName)) m.setValueAt(Boolean.TRUE, i, IMAPFoldersTableModel.COL_SUBSCRIBE);
		m.saveSubscription(false);
		assertEquals(IFolder.DM_NOSYNC, ((IFolder) Context.storage.getAllImapFolders(acnt.id, false).get("INBOX.Edited")).dmStat);
		assertEquals(IFolder.DM_SYNC, ((IFolder) Context.storage.getAllImapFolders(acnt.id, false).get("INBOX.Kept")).dmStat);
	}

	/** Folder id of the parent of the folder's node in the main tree. */
	static String treeParent(String folderId) {
		try {
			// A missing node, a missing parent, or a parent without a Folder ends in a runtime
			// exception, which is turned into null so waitFor keeps polling.
			return ((Folder) ((DefaultMutableTreeNode) node(mf.jTreeFolders, folderId).getParent()).getUserObject()).getId();
		} catch (RuntimeException e) {
			return null;
		}
	}

	static int row(JTable table, String fullName) {
		// Compares the full folder name, such as INBOX.Work, in the name column.
		for (int i = 0; i < table.getRowCount(); i++)
			if (fullName.equals(table.getValueAt(i, IMAPFoldersTableModel.COL_NAME))) return i;
		return -1;
	}

	/** An IMAP account of the GreenMail user, its folders not loaded yet. */
	static Account account(String user) throws Exception {
		Account acnt = new Account();
		// Name and person are both the user name, and the password "p" + user matches the
		// GreenMail setup, for example "ps" for "s".
		acnt.name = acnt.person = user;
		acnt.email = user + "@localhost";
		acnt.serverType = Account.SERVER_IMAP;
		acnt.incomingServer = acnt.outgoingServer = "localhost";
		acnt.inPort = PORT;
		acnt.inUser = user;
		acnt.inPass = "p" + user;
		// The returned account carries the id that the tests use.
		return Context.storage.saveAccount(acnt, true);
	}
}
