/*
 * Stores hand-built raw MIME messages through the TestSupport helpers and checks how the running
 * GUI lists, shows, navigates, saves and re-decodes them. Each action goes through real menu
 * items, clicked on the event thread or later, and each test then asserts on the table, the
 * content panes, dialogs and files on disk. One MainFrame is started in setUp and shared by every
 * test, and messages stored by one test stay in the inbox for the others, so counts and row
 * positions are read at run time. The usual order is store, refresh the list, select or open, then
 * assert, waiting wherever a window or file appears asynchronously.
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
import static dornelix.gui.TestSupport.raw;
import static dornelix.gui.TestSupport.row;
import static dornelix.gui.TestSupport.store;
import static dornelix.gui.TestSupport.window;
import static dornelix.gui.TestSupport.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The message list, reading a message (window and inline, both content panes),
 * attachments, the message as a file and Messages > Codepage, on messages stored through
 * Storage.saveMessage and shown by MainFrame, MessageFrame, MessageView and MessageContext.
 */
public class ReadingTest {

	/**
	 * Default JavaMail session from the system properties; it is used only to parse the saved .eml
	 * file back into a MimeMessage.
	 */
	static final Session S = Session.getDefaultInstance(System.getProperties());
	/**
	 * Base64 body of the image/png part that the HTML in htmlWithCid references by its Content-ID.
	 */
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
	/**
	 * Started once and static, so every test drives the same main window and its accumulated
	 * message list.
	 */
	static MainFrame mf;

	@BeforeClass
	public static void setUp() throws Exception {
		mf = TestSupport.startMainFrame();
		programs();
	}

	// ---------------------------------------------------------------- messages

	static String htmlWithCid(String inReplyTo) throws Exception {
		// The HTML part refers to the picture through cid:pic1@x, which the viewer must replace.
		// In-Reply-To gets the given id, so File > Open replied can find the message stored with
		// that id. Returns what store returns, which the tests use as the message id.
		return store(raw("Html one", "Message-ID: <h1@example.com>\r\nIn-Reply-To: <" + inReplyTo + ">\r\n"
				+ "Content-Type: multipart/related; boundary=\"b1\"\r\n",
				"--b1\r\nContent-Type: text/html; charset=us-ascii\r\n\r\n<html><body><p>Look at <img src=\"cid:pic1@x\"></p></body></html>\r\n"
						+ "--b1\r\nContent-Type: image/png\r\nContent-ID: <pic1@x>\r\nContent-Transfer-Encoding: base64\r\n\r\n"
						+ PNG + "\r\n--b1--\r\n"));
	}

	static String withAttachments(String subject) throws Exception {
		return store(raw(subject, "Message-ID: <" + subject.replace(' ', '.') + "@example.com>\r\n"
				+ "Content-Type: multipart/mixed; boundary=\"b2\"\r\n",
				"--b2\r\nContent-Type: text/plain\r\n\r\nSee the files\r\n"
						+ "--b2\r\nContent-Type: application/pdf; name=\"doc.pdf\"\r\nContent-Disposition: attachment; filename=\"doc.pdf\"\r\n"
						+ "Content-Transfer-Encoding: base64\r\n\r\nJVBERi0xLjQgdGVzdCBmaWxl\r\n"
						+ "--b2\r\nContent-Type: text/plain; name=\"notes.txt\"\r\nContent-Disposition: attachment; filename=\"notes.txt\"\r\n\r\nNote text\r\n"
						+ "--b2\r\nContent-Type: message/rfc822\r\n\r\n"
						+ raw("Inner one", "Message-ID: <inner@example.com>\r\nContent-Type: text/plain\r\n", "Inner body\r\n")
						+ "\r\n--b2--\r\n"));
	}

	// ---------------------------------------------------------------- helpers

	/** Fires the AWT menu item of the bar with the given text. */
	static void awtItem(MenuBar bar, String key) {
		// A lookup result starting with "!" is treated as no translation, so the key itself is the
		// label to match, e.g. "Text/Html" is matched as written.
		String text = Strings.getString(key).startsWith("!") ? key : Strings.getString(key);
		List<Menu> menus = new ArrayList<>();
		for (int i = 0; i < bar.getMenuCount(); i++) menus.add(bar.getMenu(i));
		// Submenus found on the way are appended to the list while it is walked by index, so
		// nested menus are searched breadth-first without a separate recursion.
		for (int m = 0; m < menus.size(); m++)
			for (int i = 0; i < menus.get(m).getItemCount(); i++) {
				MenuItem mi = menus.get(m).getItem(i);
				if (mi instanceof Menu) menus.add((Menu) mi);
				else if (text.equals(mi.getLabel())) {
					// AWT menu items have no doClick, so each registered listener is called
					// directly with a synthetic ACTION_PERFORMED event; only the first item with a
					// matching label fires.
					for (ActionListener l : mi.getActionListeners())
						l.actionPerformed(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, text));
					return;
				}
			}
		throw new AssertionError("no AWT menu item " + text);
	}

	/** The HTML the view's content pane shows now (either content pane). */
	static String shown(MessageView v) throws Exception {
		// Reads the private contentPane by reflection and takes the first JEditorPane under its
		// component, whichever ContentPane implementation is in use.
		ContentPane cp = field(v, "contentPane");
		return all(cp.getComponent(), JEditorPane.class).get(0).getText();
	}

	/** Waits until the view shows the text (a new window is shown before it is filled). */
	static void waitShown(MessageView v, String text) throws Exception {
		// One-element array so the polling lambda can keep the last HTML it saw for the failure
		// message.
		String[] html = { "" };
		try {
			TestSupport.waitFor(() -> {
				try {
					html[0] = shown(v);
				} catch (Exception e) {
					// An exception while reading, such as a pane not built yet, counts as not
					// shown yet, so polling continues instead of failing.
					return false;
				}
				return html[0].contains(text);
			}, 10000);
		} catch (AssertionError e) {
			// Replaces the timeout error with one that quotes the text expected and the last HTML
			// seen.
			throw new AssertionError("'" + text + "' not shown in " + html[0]);
		}
	}

	/** Answers the next file chooser with the file; returns the name the chooser proposed. */
	static String choose(File f) throws Exception {
		// Waits up to 20 seconds for a dialog, then up to 5 more for its file chooser to be added.
		JDialog d = window(JDialog.class, 20000);
		TestSupport.waitFor(() -> !all(d, JFileChooser.class).isEmpty(), 5000);
		JFileChooser fc = all(d, JFileChooser.class).get(0);
		String[] proposed = new String[1];
		// Runs on the event thread. The proposed name is read before setSelectedFile replaces it,
		// and it stays null when the chooser had no selection.
		SwingUtilities.invokeAndWait(() -> {
			proposed[0] = fc.getSelectedFile() == null ? null : fc.getSelectedFile().getName();
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
		return proposed[0];
	}

	/** Activates the attachment link with the name in the view and presses popup item 0 (Open) or 1 (Save as). */
	static void attachment(MessageView v, String name, int item) throws Exception {
		JEditorPane att = field(v, "jepAtt");
		// Captures the link index that follows "dornelix:" in front of the name. The optional
		// quote, '>' and "&lt;" pieces allow for the markup between them, e.g. text containing
		// dornelix:2">doc.pdf gives group "2". The name is quoted so its dots are matched
		// literally.
		Matcher m = Pattern.compile("dornelix:(\\d+)\"?>&?l?t?;?" + Pattern.quote(name)).matcher(att.getText());
		assertTrue(att.getText(), m.find());
		// The index is carried in the port position of the URL handed to the hyperlink listener.
		URL url = new URL("http://message.gui.dornelix:" + m.group(1));
		// Asynchronous, so the test thread stays free to answer the window or dialog the click may
		// open. The popup is clicked right after the link event has prepared it.
		later(() -> {
			att.fireHyperlinkUpdate(new HyperlinkEvent(att, HyperlinkEvent.EventType.ACTIVATED, url));
			((AbstractButton) ((JPopupMenu) field(v, "jPopupMenuAtt")).getComponent(item)).doClick();
		});
	}

	// ---------------------------------------------------------------- tests

	@Test
	public void messageListLimitRefreshSelectionAndStatusBar() throws Exception {
		// 52 fillers make sure the list holds more than the 50 rows of the smallest limit. The
		// letter cycles with the index, e.g. i = 27 gives "Filler b27".
		for (int i = 0; i < 52; i++) plain("Filler " + (char) ('a' + i % 26) + i, "f" + i + "@example.com", "filler");
		// Reference count of all inbox messages, read straight from storage with no filter and no
		// limit (-1).
		int total = Context.storage.getMessageList(Context.getInboxFolder(), null, null, -1).size();
		JComboBox<?> limit = all(mf.getContentPane(), JComboBox.class).get(0);
		// The first limit entry caps the table at 50 rows; the last shows the full count.
		onEdt(() -> limit.setSelectedIndex(0));
		assertEquals(50, mf.jTableMessages.getRowCount());
		onEdt(() -> limit.setSelectedIndex(limit.getItemCount() - 1));
		assertEquals(total, mf.jTableMessages.getRowCount());
		// Refresh shows a message stored meanwhile
		plain("Zulu last", "z@example.com", "z");
		onEdt(() -> item(mf.getJMenuBar(), "refreshMenuItem").doClick());
		assertEquals(total + 1, mf.jTableMessages.getRowCount());
		// select all, then invert a selection of rows 0 and 2; the status bar counts the selection
		onEdt(() -> item(mf.getJMenuBar(), "MainFrame.selectAllMenuItem").doClick());
		assertEquals(total + 1, mf.jTableMessages.getSelectedRowCount());
		// With rows 0 and 2 selected, inverting leaves total + 1 - 2 = total - 1 rows selected,
		// the first two of them being rows 1 and 3.
		onEdt(() -> {
			mf.jTableMessages.setRowSelectionInterval(0, 0);
			mf.jTableMessages.addRowSelectionInterval(2, 2);
			item(mf.getJMenuBar(), "MainFrame.miInvertSel").doClick();
		});
		int[] sel = mf.jTableMessages.getSelectedRows();
		assertEquals(total - 1, sel.length);
		assertEquals(1, sel[0]);
		assertEquals(3, sel[1]);
		// Selects two adjacent rows; the status bar must show the count 2 with its "$" placeholder
		// replaced.
		onEdt(() -> mf.jTableMessages.setRowSelectionInterval(row("Filler a0"), row("Filler a0") + 1));
		String status = ((JLabel) field(mf, "jlStatus")).getText();
		assertTrue(status, status.contains("2"));
		assertFalse(status, status.contains("$"));
		String info = ((JEditorPane) field(mf, "folderInfoPane")).getText();
		assertTrue(info, info.contains("Filler a0"));
	}

	@Test
	public void infoPaneShowsMarkupOfTheSubjectAsText() throws Exception {
		plain("Tags <b>bold</b>", "tags@example.com", "t");
		onEdt(() -> {
			item(mf.getJMenuBar(), "refreshMenuItem").doClick();
			mf.jTableMessages.setRowSelectionInterval(row("Tags <b>bold</b>"), row("Tags <b>bold</b>"));
		});
		// The text is read from the document rather than getText, so the subject's tags must
		// appear as literal text and not be interpreted as markup.
		javax.swing.text.Document d = ((JEditorPane) field(mf, "folderInfoPane")).getDocument();
		String info = d.getText(0, d.getLength());
		assertTrue(info, info.contains("Tags <b>bold</b>"));
	}

	@Test
	public void newRowTakesItsPlaceInAscendingOrder() throws Exception {
		// The current order column is saved and restored in finally, so the tests that follow see
		// the original order.
		int col = mf.getOrderByColumn();
		try {
			// size, then again for ascending; a message bigger than all belongs at the end
			onEdt(() -> {
				// Choosing the same column twice reverses the direction, which ends ascending
				// (direction 1, asserted below).
				mf.setOrderBy(MessageTableModel.COL_MSG_SIZE);
				mf.setOrderBy(MessageTableModel.COL_MSG_SIZE);
			});
			// The body is 100000 NUL characters turned into 'x', larger than any other stored
			// message, so in ascending size order it belongs in the last row.
			String id = plain("Big one", "big@example.com", new String(new char[100000]).replace('\0', 'x'));
			// Inserts the new row directly, without a refresh, so the check covers where the
			// insertion places it.
			onEdt(() -> mf.addRowToTableIfNeeded(id, null));
			assertEquals(1, mf.getOrderByDirection());
			assertEquals("Big one", mf.mtm.getMessageRowAt(mf.jTableMessages.getRowCount() - 1).subject);
		} finally {
			onEdt(() -> mf.setOrderBy(col));
		}
	}

	@Test
	public void readInWindowHtmlPicturesCharsetNavigationAndReplied() throws Exception {
		plain("Plain one", "p1@example.com", "Hello plain body");
		String htmlId = htmlWithCid("p1@example.com");
		// Set before opening, so the pictures are held back until Show pictures.
		Context.hidePictures = true;
		MessageFrame f = open("Html one");
		MessageView v = f.messageView;
		// Opening the message must mark it seen in storage.
		assertTrue(Context.storage.getMessageRow(htmlId).sfSeen);
		String uid = v.getOlivaMessage().UID;
		// Cached pictures are named "msg<UID>_..."; the message has exactly one inline picture.
		File[] pics = new File(Context.cache_dir).listFiles((d, n) -> n.startsWith("msg" + uid + "_"));
		assertEquals(1, pics.length);
		String html = shown(v);
		assertTrue(html, html.contains("Look at"));
		assertFalse(html, html.contains("cid:"));
		// pictures hidden until Show pictures
		assertTrue(v.hasPics());
		assertFalse(html, html.contains("<img"));
		onEdt(() -> item(f.getJMenuBar(), "menuItemShowPics").doClick());
		// After Show pictures the image source points into the cache through cache_link.
		assertTrue(shown(v).contains("<img src=\"" + Context.cache_link + pics[0].getName()));
		// Text/Html toggle
		onEdt(() -> item(f.getJMenuBar(), "Text/Html").doClick());
		assertEquals("text/plain", ((ContentPane) field(v, "contentPane")).getContentType());
		// File > Open replied opens the message it answers
		Set<Window> before = windows();
		onEdt(() -> item(f.getJMenuBar(), "MessageMenu.openReplied").doClick());
		waitShown(window(MessageFrame.class, before, 20000).messageView, "Hello plain body");
		// Navigation: next, previous, first, last, current follow the main list
		onEdt(() -> item(f.getJMenuBar(), "MessageFrame.menuFirst").doClick());
		assertEquals(mf.mtm.getMessageRowAt(0).subject, v.getOlivaMessage().Subject);
		onEdt(() -> item(f.getJMenuBar(), "MainFrame.nextMenuItem").doClick());
		assertEquals(mf.mtm.getMessageRowAt(1).subject, v.getOlivaMessage().Subject);
		onEdt(() -> item(f.getJMenuBar(), "MainFrame.prevMenuItem").doClick());
		assertEquals(mf.mtm.getMessageRowAt(0).subject, v.getOlivaMessage().Subject);
		onEdt(() -> item(f.getJMenuBar(), "MessageFrame.menuLast").doClick());
		int last = mf.jTableMessages.getRowCount() - 1;
		assertEquals(mf.mtm.getMessageRowAt(last).subject, v.getOlivaMessage().Subject);
		// Current selects, in the main list, the row of the message the window shows.
		onEdt(() -> item(f.getJMenuBar(), "MessageFrame.currMenuItem").doClick());
		assertEquals(last, mf.jTableMessages.getSelectedRow());
	}

	@Test
	public void partialPiecesAreJoinedWhenOpened() throws Exception {
		// The first piece starts with the headers of the whole message, so the joined message gets
		// its subject and Message-ID from there.
		String[] body = { "Subject: Split one\r\nMessage-ID: <orig@example.com>\r\nContent-Type: text/plain\r\n\r\nJoined line one\r\n",
				"line two\r\n" };
		for (int i = 0; i < 2; i++) {
			// Piece i + 1 shares the partial id with the other; only the last one (i = 1) adds
			// total=2, as the message/partial convention has it.
			store(raw("Split one (part " + (i + 1) + "/2)", "Message-ID: <s" + i + "@example.com>\r\n"
					+ "Content-Type: message/partial; id=\"split@example.com\"; number=" + (i + 1) + (i > 0 ? "; total=2" : "") + "\r\n", body[i]));
			// The second pass only stores the last piece; the lone-piece check runs just once,
			// after the first piece.
			if (i > 0) break;
			// a lone piece, without the total that only the last piece carries, opens with the code's
			// warning and the split-message text
			Set<Window> before = windows();
			later(() -> {
				item(mf.getJMenuBar(), "refreshMenuItem").doClick();
				mf.jTableMessages.setRowSelectionInterval(row("Split one (part 1/2)"), row("Split one (part 1/2)"));
				item(mf.getJMenuBar(), "MainFrame.openMenuItem").doClick();
			});
			// Expects the notAllParts warning dialog, answers it with OK, then waits for the
			// window showing the split-message text.
			assertEquals(Strings.getString("MessageFrame.notAllParts"), TestSupport.answerNextDialog("okButton", 20000));
			waitShown(window(MessageFrame.class, before, 20000).messageView, Strings.getString("splittedMessageBody"));
		}
		// Opening the last piece joins both pieces; afterwards the list holds a single "Split one"
		// row and neither part row.
		MessageFrame f = open("Split one (part 2/2)");
		String html = shown(f.messageView);
		assertTrue(html, html.contains("Joined line one") && html.contains("line two"));
		assertTrue(row("Split one") >= 0);
		assertEquals(-1, row("Split one (part 1/2)"));
		assertEquals(-1, row("Split one (part 2/2)"));
	}

	@Test
	public void readInlineWithBothContentPanes() throws Exception {
		plain("Inline one", "i1@example.com", "Inline body");
		// The configured pane is restored in finally, and inline view is turned off again.
		String pane = Context.contentPane;
		try {
			for (String cp : Context.ctntPanes) {
				Context.contentPane = cp;
				Context.hidePictures = false;
				onEdt(() -> {
					// With inline view on, selecting the row puts the main window's view into the
					// bottom of the split.
					Context.setShowMessageInline(true);
					item(mf.getJMenuBar(), "refreshMenuItem").doClick();
					mf.jTableMessages.setRowSelectionInterval(row("Inline one"), row("Inline one"));
				});
				MessageView v = field(mf, "messageView");
				assertTrue(cp, mf.MessagesSplit.getBottomComponent() == v);
				assertTrue(cp, shown(v).contains("Inline body"));
				// the window viewer of the same pane: JDIC's pane uses the AWT menu bar
				MessageFrame f = open("Inline one");
				assertTrue(cp, shown(f.messageView).contains("Inline body"));
				// Only the window built on JDICContentPane has an AWT menu bar, and there
				// Text/Html is fired through awtItem.
				assertEquals(cp, cp.endsWith("JDICContentPane"), f.getMenuBar() != null);
				if (f.getMenuBar() != null) {
					onEdt(() -> awtItem(f.getMenuBar(), "Text/Html"));
					assertEquals("text/plain", ((ContentPane) field(f.messageView, "contentPane")).getContentType());
				}
				// a fresh view per content pane class
				Field fv = MainFrame.class.getDeclaredField("messageView");
				fv.setAccessible(true);
				onEdt(() -> {
					fv.set(mf, null);
					mf.MessagesSplit.setBottomComponent(new JLabel());
				});
			}
		} finally {
			Context.contentPane = pane;
			onEdt(() -> Context.setShowMessageInline(false));
		}
	}

	@Test
	public void attachmentsOpenSaveAndSaveAll() throws Exception {
		withAttachments("Files one");
		MessageFrame f = open("Files one");
		MessageView v = f.messageView;
		// the embedded message opens in its own window, the text part in a viewer
		Set<Window> before = windows();
		// The embedded message's link is labelled with the rfc822message string, not with a file
		// name.
		attachment(v, Strings.getString("MessageFrame.rfc822message"), 0);
		waitShown(window(MessageFrame.class, before, 20000).messageView, "Inner body");
		before = windows();
		attachment(v, "notes.txt", 0);
		waitShown(window(MessageFrame.class, before, 20000).messageView, "Note text");
		// the pdf goes to the default MIME group's program
		opened.delete();
		attachment(v, "doc.pdf", 0);
		TestSupport.waitFor(() -> opened.exists(), 10000);
		String openedPath = new String(Files.readAllBytes(opened.toPath())).trim();
		assertTrue(openedPath, openedPath.endsWith(".pdf"));
		assertEquals("%PDF-1.4 test file", new String(Files.readAllBytes(new File(openedPath).toPath())));
		// Save as
		File dir = Files.createTempDirectory("att").toFile();
		attachment(v, "doc.pdf", 1);
		choose(new File(dir, "saved.pdf"));
		// 18 is the byte length of "%PDF-1.4 test file", the decoded pdf part.
		TestSupport.waitFor(() -> new File(dir, "saved.pdf").length() == 18, 10000);
		// Save all attachments (File menu), then again from the main window: identical binary files are skipped
		later(() -> item(f.getJMenuBar(), "menuSaveAllAtt").doClick());
		choose(dir);
		String text = TestSupport.answerNextDialog("okButton", 20000);
		// $1 becomes 3, one for each attachment; the embedded message is saved as message.eml.
		assertEquals(Strings.getString("MessageFrame.filesSaved").replaceAll("\\$1", "3"), text);
		assertTrue(new File(dir, "doc.pdf").exists() && new File(dir, "notes.txt").exists() && new File(dir, "message.eml").exists());
		later(() -> {
			mf.jTableMessages.setRowSelectionInterval(row("Files one"), row("Files one"));
			item(mf.getJMenuBar(), "MainFrame.saveAllAtt").doClick();
		});
		choose(dir);
		text = TestSupport.answerNextDialog("okButton", 20000);
		// only binary parts are compared: the pdf is skipped, the text and the message get new names
		assertEquals(Strings.getString("MessageFrame.filesSavedSkipped").replaceAll("\\$1", "2").replaceAll("\\$2", "1"), text);
		assertFalse(new File(dir, "doc-1.pdf").exists());
		assertTrue(new File(dir, "notes-1.txt").exists() && new File(dir, "message-1.eml").exists());
	}

	@Test
	public void attachmentWithoutProgramShowsTheCodesMessage() throws Exception {
		store(raw("Odd file", "Message-ID: <odd@example.com>\r\nContent-Type: multipart/mixed; boundary=\"b3\"\r\n",
				"--b3\r\nContent-Type: text/plain\r\n\r\nbody\r\n--b3\r\nContent-Type: application/x-odd; name=\"a.zzz\"\r\n"
						+ "Content-Disposition: attachment; filename=\"a.zzz\"\r\n\r\nodd\r\n--b3--\r\n"));
		MessageFrame f = open("Odd file");
		attachment(f.messageView, "a.zzz", 0);
		assertEquals(Strings.getString("MessageFrame.noProgram"), TestSupport.answerNextDialog("okButton", 20000));
	}

	@Test
	public void messageAsFileSaveSourceAndBrowser() throws Exception {
		plain("File one", "file1@example.com", "File body");
		MessageFrame f = open("File one");
		File dir = Files.createTempDirectory("eml").toFile();
		later(() -> item(f.getJMenuBar(), "menuSaveAs").doClick());
		// The chooser proposes the subject plus ".eml"; the file is saved under "x" instead.
		assertEquals("File one.eml", choose(new File(dir, "x")));
		File eml = new File(dir, "x");
		TestSupport.waitFor(() -> eml.length() > 0, 10000);
		try (FileInputStream in = new FileInputStream(eml)) {
			// Parsing the file back with JavaMail checks that the saved bytes form a message with
			// the same subject.
			assertEquals("File one", new MimeMessage(S, in).getSubject());
		}
		// Source: a viewer window with the raw message
		Set<Window> before = windows();
		onEdt(() -> item(f.getJMenuBar(), "MessageFrame.menuSource").doClick());
		waitShown(window(MessageFrame.class, before, 20000).messageView, "Message-ID: <file1@example.com>");
		// Open in browser: cache/msg<UID>.htm handed to the program for .htm
		opened.delete();
		onEdt(() -> item(f.getJMenuBar(), "MessageFrame.menuInBrowser").doClick());
		TestSupport.waitFor(() -> opened.exists(), 10000);
		String url = new String(Files.readAllBytes(opened.toPath())).trim();
		// getOSFileName names the cached HTML file, and the program must receive cache_link
		// followed by that name.
		File htm = new File(Context.cache_dir, f.messageView.getOSFileName());
		assertEquals(Context.cache_link + htm.getName(), url);
		assertTrue(new String(Files.readAllBytes(htm.toPath())).contains("File body"));
	}

	@Test
	public void charsetOfTheViewAndMessagesCodepageRedecode() throws Exception {
		// The windows-1251 bytes are read as ISO-8859-1, one character per byte, giving the
		// undecoded subject a mail with an undeclared 8-bit header would carry.
		String subject = new String("Привет".getBytes("windows-1251"), StandardCharsets.ISO_8859_1);
		String viewed = store(raw(subject, "Message-ID: <cp1@example.com>\r\nContent-Type: text/plain; charset=windows-1251\r\n", "x\r\n"));
		// A second message, so Messages > Codepage is tested on a row that the view charset change
		// has not touched.
		String id = store(raw(subject + " 2", "Message-ID: <cp2@example.com>\r\nContent-Type: text/plain; charset=windows-1251\r\n", "x\r\n"));
		// View > Charset in the message window
		onEdt(() -> item(mf.getJMenuBar(), "refreshMenuItem").doClick());
		MessageFrame f = open(Context.storage.getMessageRow(viewed).subject);
		// Picking the charset in the window re-decodes the subject in the view and in storage, and
		// appends the charset name to the title.
		onEdt(() -> item(f.getJMenuBar(), "Cyrillic (Windows-1251)").doClick());
		assertEquals("Привет", ((javax.swing.JTextField) field(f.messageView, "jtfSubject")).getText());
		assertEquals("Привет", Context.storage.getMessageRow(viewed).subject);
		assertTrue(f.getTitle(), f.getTitle().endsWith("Cyrillic (Windows-1251)"));
		// Messages > Codepage for the selected row
		onEdt(() -> {
			item(mf.getJMenuBar(), "refreshMenuItem").doClick();
			for (int i = 0; i < mf.jTableMessages.getRowCount(); i++)
				if (id.equals(mf.mtm.getMessageRowAt(i).id)) mf.jTableMessages.setRowSelectionInterval(i, i);
		});
		// Precondition: before the dialog the stored subject is still undecoded.
		assertFalse("Привет 2".equals(Context.storage.getMessageRow(id).subject));
		later(() -> item(mf.getJMenuBar(), "MainFrame.miCodepage").doClick());
		CpDialog d = window(CpDialog.class, 20000);
		SwingUtilities.invokeAndWait(() -> {
			// Picks the charset and presses the button labelled okButton, all on the event thread.
			all(d, JComboBox.class).get(0).setSelectedItem("windows-1251");
			for (AbstractButton b : all(d, AbstractButton.class))
				if (Strings.getString("okButton").equals(b.getText())) b.doClick();
		});
		// the handler updates the table row on the EDT after the database: the row is read there
		TestSupport.waitForOnEdt(() -> "Привет 2".equals(mf.mtm.getMessageRowAt(mf.jTableMessages.getSelectedRow()).subject), 10000);
		assertEquals("Привет 2", Context.storage.getMessageRow(id).subject);
		// The chosen codepage is stored with the message as well.
		assertEquals("windows-1251", Context.storage.getMessageCodepage(id));
	}
}
