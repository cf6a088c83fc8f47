/*
 * Exercises local-folder mail handling through the main window's buttons, menus and dialogs, and
 * checks the results in storage through msgRow, subjects and the ids listed in the message table.
 * start fetches the inbox, trash and sent folder ids once. Tests create their own messages with
 * put or headerOnly, mostly with subjects of their own, and their own folders. Actions that open a
 * modal dialog are queued off the EDT and the dialogs are answered by button. The helpers search,
 * export, set, pressLater and answerAny drive the search and export windows.
 */
package dornelix.gui;

import static dornelix.gui.TestSupport.answerNextDialog;
import static dornelix.gui.TestSupport.click;
import static dornelix.gui.TestSupport.comp;
import static dornelix.gui.TestSupport.field;
import static dornelix.gui.TestSupport.folderForm;
import static dornelix.gui.TestSupport.headerOnly;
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
import static dornelix.gui.TestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Organizing local mail from the main window: delete (Trash, for good, without Trash), move and
 * copy, flags, quick search, the search dialog with Lucene content search, the big-messages
 * folder, export/import of .eml files and local folders.
 */
public class OrganizeLocalTest {

	static MainFrame mf;
	static String inbox, trash, sent;

	@BeforeClass
	public static void start() throws Exception {
		mf = TestSupport.start();
		inbox = Context.storage.getInboxFolder();
		trash = Context.storage.getTrashFolder();
		sent = Context.storage.getSentFolder();
	}

	@Test
	public void deleteGoesToTrashThenForGoodAndWithoutTrashAsks() throws Exception {
		String a = put(inbox, "x@localhost", "del-a", "a"), b = put(inbox, "x@localhost", "del-b", "b");
		select(inbox);
		selectRows(a);
		// The first delete of an inbox message moves it to Trash and out of the listing; deleting
		// it again from Trash removes the row for good.
		click("jbDeleteMessages");
		assertEquals(trash, msgRow(a).folderId);
		assertFalse(shown().contains(a));
		select(trash);
		selectRows(a);
		click("jmiMsgDelete");
		assertNull(msgRow(a));

		select(inbox);
		selectRows(b);
		// Delete without Trash asks first: No leaves the message where it is, and Yes removes it.
		later("jmiMsgDeleteNoTrash");
		assertEquals(Strings.getString("MainFrame.deleteNoTrashConfirm"), answerNextDialog("noButton", 5000));
		// The empty onEdt waits until the EDT has run the work queued after the answer, so the
		// storage check sees its result.
		onEdt(() -> {});
		assertEquals(inbox, msgRow(b).folderId);
		later("jmiMsgDeleteNoTrash");
		answerNextDialog("yesButton", 5000);
		onEdt(() -> {});
		assertNull(msgRow(b));

		// the message window's Action ▸ Delete: the next message is shown, after the last one the
		// window closes
		String dir = Context.storage.saveFolder(new Folder(null, "DelW", Context.storage.getLocalFolder())).getId();
		String c = put(dir, "x@localhost", "del-c", "c"), d = put(dir, "x@localhost", "del-d", "d");
		onEdt(() -> mf.updateTree());
		select(dir);
		selectRows(d);
		// Opens the selected row, d, in a MessageFrame.
		onEdt(() -> mf.callOpenMessage(null));
		MessageFrame fr = window(MessageFrame.class, 5000);
		// jmiDelete belongs to the frame's mfmb field, so field is applied twice.
		AbstractButton del = field(field(fr, "mfmb"), "jmiDelete");
		onEdt(del::doClick);
		assertEquals(trash, msgRow(d).folderId);
		assertEquals(Arrays.asList(c), shown());
		assertTrue(fr.isDisplayable());
		// Deleting the last message closes the window, so it is no longer displayable.
		onEdt(del::doClick);
		assertEquals(trash, msgRow(c).folderId);
		assertFalse(fr.isDisplayable());
	}

	@Test
	public void moveAndCopyBetweenLocalFolders() throws Exception {
		String a = put(inbox, "x@localhost", "mv-a", "a"), b = put(inbox, "x@localhost", "cp-b", "b");
		select(inbox);
		selectRows(a);
		later("jbMoveMessages");
		pickFolder(sent);
		assertEquals(sent, msgRow(a).folderId);
		assertFalse(shown().contains(a));
		selectRows(b);
		later("jmiCopyMsgs");
		pickFolder(sent);
		assertEquals(inbox, msgRow(b).folderId);
		assertTrue(subjects(sent).contains("cp-b"));

		// the message window's Action ▸ Move
		onEdt(() -> mf.callOpenMessage(null));
		MessageFrame fr = window(MessageFrame.class, 5000);
		AbstractButton move = field(field(fr, "mfmb"), "jmiMove");
		// b is still the selected row. The window's Move opens the folder picker modally, so it is
		// clicked later and the pick moves b to Trash.
		SwingUtilities.invokeLater(move::doClick);
		pickFolder(trash);
		assertEquals(trash, msgRow(b).folderId);
		onEdt(fr::dispose);
	}

	@Test
	public void flagsSeenFlaggedAndForReceive() throws Exception {
		// h is a header-only row of size 100, used for the receive marks: Set receive makes it
		// HDR_FORCED and the toggle returns it to HDR_HDR.
		String a = put(inbox, "x@localhost", "fl-a", "a"), h = headerOnly(inbox, "fl-h", 100);
		select(inbox);
		selectRows(a);
		click("jmiSetSeen");
		click("jmiSetFlag");
		assertTrue(msgRow(a).sfSeen && msgRow(a).sfFlag);
		// Toggling Seen on a seen message clears it, so both flags end false.
		click("jmiMsgTglSeen");
		click("jmiUnsetFlag");
		assertFalse(msgRow(a).sfSeen || msgRow(a).sfFlag);
		selectRows(h);
		click("jmiSetReceive");
		assertEquals(MessageRow.HDR_FORCED, msgRow(h).hdr);
		click("jmiMsgTglReceive");
		assertEquals(MessageRow.HDR_HDR, msgRow(h).hdr);
	}

	@Test
	public void quickSearchFiltersTheFolderAndIsRefusedInSearchFolders() throws Exception {
		String a = put(inbox, "alice@wonder.land", "qs-report", "a");
		put(inbox, "bob@localhost", "qs-lunch", "b");
		select(inbox);
		// The text matches only alice's address, so only a is listed.
		onEdt(() -> ((JTextComponent) field(mf, "jtfSearch")).setText("wonder"));
		click("jbSearch");
		assertEquals(Arrays.asList(a), shown());
		// The search folder is selected through the tree node held in the frame's sf field; quick
		// search is refused there with a dialog.
		onEdt(() -> mf.jTreeFolders.setSelectionPath(new TreePath(((DefaultMutableTreeNode) field(field(mf, "sf"), "searchCommonTreeNode")).getPath())));
		later("jbSearch");
		assertEquals(Strings.getString("MainFrame.noQuickSearch"), answerNextDialog("okButton", 5000));
		// Emptied so that later tests list folders unfiltered.
		onEdt(() -> ((JTextComponent) field(mf, "jtfSearch")).setText(""));
	}

	@Test
	public void searchDialogByAddressSubjectSizeAndContentAndBigFolder() throws Exception {
		// a and b have "quarterly" subjects that differ in case and sit in different folders; only
		// a's text contains zebra.
		String a = put(inbox, "carol@search.test", "sd-Quarterly", "the zebra crossing");
		String b = put(sent, "dave@localhost", "sd-quarterly too", "nothing here");
		// 6 * 1024 * 1024 = 6291456 bytes, above the 5M size choice used below, while a and b are
		// tiny.
		String big = headerOnly(inbox, "sd-big", 6 * 1024 * 1024);
		Address adr = new Address();
		adr.fname = "Carol";
		adr.email = "carol@search.test";
		Context.storage.saveAddress(adr);

		// the From picker fills the From field from the address book
		later("jmiSearchMessages");
		MsgSearchFrame sf = window(MsgSearchFrame.class, 5000);
		// Selecting the address in the book and pressing Select copies its email into From. Search
		// then closes the dialog and lists only a.
		onEdt(() -> ((AbstractButton) field(sf, "jbFrom")).doClick());
		AddressesFrame af = window(AddressesFrame.class, 5000);
		onEdt(() -> {
			javax.swing.JTable t = field(af, "jTableAddresses");
			for (int i = 0; i < t.getRowCount(); i++)
				if (adr.email.equals(t.getValueAt(i, AddressTableColumns.COL_EMAIL))) t.setRowSelectionInterval(i, i);
			((AbstractButton) field(af, "jbSelect")).doClick();
			assertEquals(adr.email, ((JTextComponent) field(sf, "jtfFrom")).getText());
			((AbstractButton) field(sf, "jbSearch")).doClick();
		});
		waitFor(() -> !sf.isDisplayable(), 5000);
		assertEquals(Arrays.asList(a), shown());

		// Subject search ignores case and spans folders: sd-QUARTERLY finds both a in inbox and b
		// in sent.
		assertEquals(list(a, b), search("jtfSubject", "sd-QUARTERLY", null));
		// Size more than 5M finds only big.
		assertEquals(list(big), search(null, null, "5M"));
		// content search through Lucene: the subject matches both, the text only a
		assertEquals(list(a), search("jtfSubject", "sd-quarterly", null, "zebra"));

		// big-messages folder
		onEdt(() -> {
			// The big-messages folder is the tree node right after the common search node. It
			// lists big but not a.
			DefaultMutableTreeNode basic = field(field(mf, "sf"), "searchCommonTreeNode");
			mf.jTreeFolders.setSelectionPath(new TreePath(((DefaultMutableTreeNode) basic.getNextSibling()).getPath()));
		});
		assertTrue(shown().contains(big));
		assertFalse(shown().contains(a));
	}

	/** Runs the search dialog with one field and the size "more than" combo, waits for the listing. */
	static List<String> search(String fieldName, String text, String more, String... content) throws Exception {
		// Without content text the dialog closes itself on Search, as in the From case above. With
		// content the helper closes it once the listing is done.
		later("jmiSearchMessages");
		MsgSearchFrame sf = window(MsgSearchFrame.class, 5000);
		onEdt(() -> {
			if (fieldName != null) ((JTextComponent) field(sf, fieldName)).setText(text);
			if (more != null) ((JComboBox) field(sf, "jcbSizeMore")).setSelectedItem(more);
			if (content.length > 0) ((JTextComponent) field(sf, "jtfSearchText")).setText(content[0]);
			((AbstractButton) field(sf, "jbSearch")).doClick();
		});
		// Expects the search folder to be the tree selection while the content worker runs; the
		// wait ends when its contentSearchText is back to null.
		if (content.length > 0) {
			waitFor(() -> ((SearchFolder) ((DefaultMutableTreeNode) mf.jTreeFolders.getSelectionPath().getLastPathComponent())
					.getUserObject()).contentSearchText == null, 20000);
			synchronized (mf) {} // the worker's listMessages has set the table
			onEdt(() -> ((AbstractButton) field(sf, "jbClose")).doClick());
		}
		// Sorted so comparisons with list ignore table order.
		List<String> r = shown();
		r.sort(null);
		return r;
	}

	@Test
	public void exportSelectedFolderAndAllThenImport() throws Exception {
		String root = Context.storage.getLocalFolder();
		String exp = Context.storage.saveFolder(new Folder(null, "Exp", root)).getId();
		String sub = Context.storage.saveFolder(new Folder(null, "Sub", exp)).getId();
		String a = put(exp, "x@localhost", "ex: a/1?", "a"), b = put(sub, "x@localhost", "ex-b", "b");
		headerOnly(exp, "ex-h", 10);
		onEdt(() -> mf.updateTree());
		File dir = Files.createTempDirectory("exp").toFile();

		// selected messages, named by subject, no folder directories
		select(exp);
		selectRows(a);
		// Name choice 1 names by subject: "ex: a/1?" loses ':', '/' and '?' and its space after
		// the colon is kept, giving "ex a1.eml".
		export(dir, 1, 0, false, "yesButton", "okButton");
		assertTrue(new File(dir, "ex a1.eml").isFile());
		// again by id: the file is new; once more: the code asks, and Cancel stops the export
		export(dir, 0, 0, false, "yesButton", "okButton");
		assertTrue(new File(dir, a + ".eml").isFile());
		// Answers in order: Yes starts, Cancel answers the question about a's existing file, and
		// OK closes the final dialog.
		export(dir, 0, 0, false, "yesButton", "cancelButton", "okButton");

		// the current folder with its subfolder as directories; the header-only one is skipped
		File d2 = new File(dir, "f");
		d2.mkdir();
		// Scope 1 with folders exports Exp and Sub as directories, and No answers the header-only
		// skip question. Exp then holds exactly two entries: a's file and the Sub directory.
		export(d2, 0, 1, true, "yesButton", "noButton", "okButton");
		assertTrue(new File(d2, "Exp/" + a + ".eml").isFile());
		assertTrue(new File(d2, "Exp/Sub/" + b + ".eml").isFile());
		// The skipped header-only message leaves no file, so a third entry would mean it was
		// exported.
		assertEquals(2, new File(d2, "Exp").list().length);

		// all folders
		File d3 = new File(dir, "all");
		d3.mkdir();
		// Scope 2 covers all folders, so an unknown number of skip questions come before the
		// success message.
		later("jmiMsgExport");
		MsgExportToFsFrame ef = window(MsgExportToFsFrame.class, 5000);
		set(ef, d3, 0, 2, true);
		pressLater(ef, "jbExport");
		answerNextDialog("yesButton", 5000);
		String t;
		// Answers each dialog with whichever of OK or No it offers. Each one before success must
		// start with the skipHeader text cut at its $1 placeholder, and the loop ends at the
		// success dialog.
		while (!(t = answerAny("okButton", "noButton")).equals(Strings.getString("MsgExportToFsFrame.successExport")))
			assertTrue(t, t.startsWith(Strings.getString("MsgExportToFsFrame.skipHeader").replaceAll("\\$1.*", "")));
		assertTrue(new File(d3, "Exp/Sub/" + b + ".eml").isFile());
		onEdt(() -> ((AbstractButton) field(ef, "jbClose")).doClick());

		// import the folder directory into a new folder: files and subdirectories come in
		String imp = Context.storage.saveFolder(new Folder(null, "Imp", root)).getId();
		later("jmiMsgExport");
		MsgExportToFsFrame ifr = window(MsgExportToFsFrame.class, 5000);
		set(ifr, new File(d2, "Exp"), 0, 0, true);
		onEdt(() -> {
			JComboBox c = field(ifr, "jcbImportFolder");
			for (int i = 0; i < c.getItemCount(); i++)
				if (((Folder) c.getItemAt(i)).getId().equals(imp)) c.setSelectedIndex(i);
		});
		pressLater(ifr, "jbImport");
		answerNextDialog("yesButton", 5000);
		assertEquals(Strings.getString("MsgExportToFsFrame.successImport"), answerNextDialog("okButton", 20000));
		onEdt(() -> ((AbstractButton) field(ifr, "jbClose")).doClick());
		// The subject with ':', '/' and '?' comes back intact from the file contents, although its
		// first export file was named "ex a1.eml".
		assertEquals(Arrays.asList("ex: a/1?"), subjects(imp));
		assertEquals(Arrays.asList("ex-b"), subjects(Context.storage.getFolderId(imp, "Sub")));

		// two selected messages of one subject, with folder directories: both land in the folder's directory
		String r1 = put(exp, "x@localhost", "Weekly report", "1"), r2 = put(exp, "x@localhost", "Weekly report", "2");
		File d4 = new File(dir, "sel");
		d4.mkdir();
		select(exp);
		selectRows(r1, r2);
		export(d4, 1, 0, true, "yesButton", "okButton");
		// Two files of the same subject get distinct names, "Weekly report.eml" and "Weekly
		// report1.eml", so neither overwrites the other.
		assertTrue(new File(d4, "Exp/Weekly report.eml").isFile());
		assertTrue(new File(d4, "Exp/Weekly report1.eml").isFile());
	}

	/** Messages ▸ Export: fills the dialog, presses Export and answers the dialogs in turn. */
	static void export(File dir, int name, int scope, boolean folders, String... answers) throws Exception {
		later("jmiMsgExport");
		MsgExportToFsFrame ef = window(MsgExportToFsFrame.class, 5000);
		set(ef, dir, name, scope, folders);
		pressLater(ef, "jbExport");
		// Each answer must find its dialog within 20 s. The key is the assertion message, so a
		// failure names the dialog that never came.
		for (String key : answers) assertNotNull(key, answerNextDialog(key, 20000));
		onEdt(() -> ((AbstractButton) field(ef, "jbClose")).doClick());
	}

	/**
	 * name and scope are indices into the name and scope combos, and folders ticks saving folder
	 * directories.
	 */
	static void set(MsgExportToFsFrame ef, File dir, int name, int scope, boolean folders) throws Exception {
		onEdt(() -> {
			((JTextComponent) field(ef, "jtfPath")).setText(dir.getPath());
			((JComboBox) field(ef, "jcbName")).setSelectedIndex(name);
			((JComboBox) field(ef, "jcbScope")).setSelectedIndex(scope);
			((AbstractButton) field(ef, "jcbSaveFolders")).setSelected(folders);
		});
	}

	@Test
	public void localFoldersAreCreatedRenamedAndDeleted() throws Exception {
		String root = Context.storage.getLocalFolder();
		select(root);
		later("jmiFldCreate");
		folderForm("Projects");
		String id = Context.storage.getFolderId(root, "Projects");
		assertNotNull(id);
		assertNotNull(node(mf.jTreeFolders, id));
		select(id);
		later("jmiFldProps");
		folderForm("Projects2");
		assertEquals("Projects2", Context.storage.getFolder(id).getName());
		String m = put(id, "x@localhost", "fd", "a");
		select(id);
		// Deleting a non-empty folder asks twice. After both answers the folder, its message and
		// its tree node are gone.
		later("jmiFldDelete");
		assertTrue(answerNextDialog("okButton", 5000).contains("Projects2"));
		assertEquals(Strings.getString("FoldersFrame.folderNotEmpty"), answerNextDialog("yesButton", 5000));
		onEdt(() -> {});
		assertNull(Context.storage.getFolder(id));
		assertNull(msgRow(m));
		assertNull(node(mf.jTreeFolders, id));
	}

	static List<String> list(String... ids) {
		List<String> r = new ArrayList<>(Arrays.asList(ids));
		// Sorted copy of the ids, matching the sorted result of search.
		r.sort(null);
		return r;
	}

	/** Ids of the rows in the message table. */
	static List<String> shown() throws Exception {
		List<String> r = new ArrayList<>();
		// The table and its model are read on the EDT, and each view row is mapped to its message
		// id through mtm.
		onEdt(() -> {
			for (int i = 0; i < mf.jTableMessages.getRowCount(); i++) r.add(mf.mtm.getMessageRowAt(i).id);
		});
		return r;
	}

	/** Presses the window's button later, for buttons that open a modal dialog. */
	static void pressLater(Object window, String fieldName) throws Exception {
		AbstractButton b = field(window, fieldName);
		// Queued with invokeLater so the caller returns at once and can answer the modal dialog
		// the click opens.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Answers the next dialog with the first of these buttons it has; returns its text. */
	static String answerAny(String... keys) throws Exception {
		// Polls every 50 ms for up to 20 s for a showing modal AlertDialog with a visible button
		// whose text matches a key, trying the keys in order. It then answers that dialog through
		// answerNextDialog with a one-second wait.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof AlertDialog && w.isShowing() && ((AlertDialog) w).isModal())
					for (String k : keys)
						if (comp(w, AbstractButton.class, b -> b.isVisible() && Strings.getString(k).equals(b.getText())) != null)
							return answerNextDialog(k, 1000);
		// No matching dialog within 20 s fails the test.
		throw new AssertionError("no dialog");
	}

	/** With another default schema on the connection, copy and codepage change use the configured one. */
	@Test
	public void copyAndCodepageChangeUseTheConfiguredSchema() throws Exception {
		String a = put(inbox, "x@localhost", "sch-a", "a");
		java.sql.Statement st = Context.storage.mConn.createStatement();
		// Switches the shared connection's default schema to a new schema OTHER. Copying, changing
		// the codepage and updating a row must still reach the configured tables.
		st.execute("CREATE SCHEMA OTHER AUTHORIZATION DBA");
		st.execute("SET SCHEMA OTHER");
		try {
			assertNotNull(Context.storage.loadMessage(Context.storage.copyMessage(a, trash, false)));
			Context.storage.setMessageCodepage(a, "koi8-r", "x@localhost", null, "sch-b");
			MessageRow mr = msgRow(a);
			assertEquals("koi8-r", mr.codepage);
			mr.subject = "sch-c";
			Context.storage.updateMessageRow(mr);
			assertEquals("sch-c", msgRow(a).subject);
		} finally {
			// Restores PUBLIC on the shared connection even after a failure, so later tests use
			// the normal schema.
			st.execute("SET SCHEMA PUBLIC");
			st.close();
		}
	}
}
