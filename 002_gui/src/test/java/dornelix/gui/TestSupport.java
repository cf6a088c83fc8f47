package dornelix.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Assert;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import dornelix.core.mail.MessageHeader;

/**
 * Shared start-up and helpers of the GUI tests: a fresh program home per JVM, the settings loaded
 * as the program loads them, the main window opened as Client.go opens it, answers to modal
 * AlertDialogs, windows and components, messages and folders of the main window, and GreenMail.
 */
public class TestSupport {

	/** The fresh program home of this JVM (null until startContext). */
	public static File home;
	/** The file the script of programs() appends what it is given to (null until programs). */
	public static File opened;
	private static int hosts = 1;

	/** A job for onEdt; unlike Runnable it may throw. */
	public interface Job { void run() throws Exception; }

	/**
	 * Fresh temp home with the conf/ bundles, Context.homeDir set, Context.loadSettings() with its
	 * schema confirm answered Yes. Once per JVM.
	 */
	public static synchronized void startContext() throws Exception {
		if (home != null) return;
		home = Files.createTempDirectory("dornelix-home").toFile();
		File conf = new File(home, "conf");
		conf.mkdir();
		// the conf dir is on the test class path; copy its bundles into the new home
		File src = new File(TestSupport.class.getResource("/settings.properties").toURI()).getParentFile();
		for (File f : src.listFiles())
			if (f.getName().endsWith(".properties"))
				Files.copy(f.toPath(), new File(conf, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		Context.homeDir = home.getAbsolutePath() + "/";
		Thread answer = new Thread(() -> answerNextDialog("yesButton", 60000));
		answer.setDaemon(true);
		answer.start();
		try {
			Context.loadSettings();
		} finally {
			answer.interrupt();
		}
	}

	/** startContext(), then as Client.go: MainFrame shown, tray, inbox selected, timer (on the EDT). */
	public static synchronized MainFrame startMainFrame() throws Exception {
		startContext();
		if (Context.mainFrame != null) return Context.mainFrame;
		onEdt(() -> {
			if (Context.lookAndFeelClass != null) UIManager.setLookAndFeel(Context.lookAndFeelClass);
			MainFrame mf = new MainFrame();
			mf.setVisible(true);
			Context.initTray();
			if (Context.storage != null && Context.storage.isConnected()) {
				mf.selectInboxFolder();
				mf.updateTimer();
			}
		});
		return Context.mainFrame;
	}

	/** startMainFrame() with the message popup menu made, whose items the tests press. */
	public static MainFrame start() throws Exception {
		MainFrame mf = startMainFrame();
		mf.getJPopupMenuMessages();
		return mf;
	}

	/**
	 * Once per JVM: a MIME group of our own as the default one, where pdf and htm files go to a
	 * script that appends its argument to the file opened.
	 */
	public static synchronized void programs() throws Exception {
		if (opened != null) return;
		File script = new File(home, "open.sh");
		Files.write(script.toPath(), ("#!/bin/sh\necho \"$1\" >> " + home + "/opened.txt\n").getBytes());
		script.setExecutable(true);
		MimeGroup g = new MimeGroup();
		g.name = "test";
		g.status = "0";
		g = Context.storage.saveMimeGroup(g);
		for (String type : new String[] { "application/pdf", "text/html" }) {
			MimeType t = new MimeType();
			t.mimeType = type;
			t.program = script.getPath() + " %1";
			t.mgrpId = g.id;
			Context.storage.saveMimeType(t);
		}
		Context.storage.setDefaultMimeGroup(g.id);
		opened = new File(home, "opened.txt");
	}

	// ---------------------------------------------------------------- the EDT and dialogs

	/**
	 * Waits for a visible modal AlertDialog, presses its button labelled Strings.getString(buttonKey)
	 * and returns the dialog's text; null on timeout. Call it off the EDT.
	 */
	public static String answerNextDialog(String buttonKey, long timeoutMs) {
		String label = Strings.getString(buttonKey);
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				// showDialog shows the dialog once modeless before its modal show; answer only the latter
				if (!(w instanceof AlertDialog) || !w.isShowing() || !((AlertDialog) w).isModal()) continue;
				String[] text = new String[2];
				try {
					SwingUtilities.invokeAndWait(() -> {
						JEditorPane ep = comp(w, JEditorPane.class, Component::isVisible);
						try {
							text[0] = ep.getDocument().getText(0, ep.getDocument().getLength()).trim();
						} catch (Exception e) {
							text[0] = ep.getText();
						}
						JButton b = comp(w, JButton.class, x -> x.isVisible() && label.equals(x.getText()));
						if (b == null) text[1] = "no button '" + label + "' in dialog: " + text[0];
						else b.doClick();
					});
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				if (text[1] != null) throw new AssertionError(text[1]);
				return text[0];
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Runs the job on the EDT and waits; its failure is thrown here. A modal AlertDialog the job
	 * still waits on a second after it shows is answered with OK and fails the test with its text.
	 */
	public static void onEdt(Job job) throws Exception {
		Throwable[] failure = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		Runnable r = () -> {
			try {
				job.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
			done.countDown();
		};
		if (SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeLater(r);
		long end = System.currentTimeMillis() + 60000;
		while (!done.await(50, TimeUnit.MILLISECONDS)) {
			// a job queued behind a dialog runs in the dialog's modal loop; one the dialog blocks does not end
			for (Window w : Window.getWindows())
				if (w instanceof AlertDialog && w.isShowing() && ((AlertDialog) w).isModal() && !done.await(1, TimeUnit.SECONDS))
					throw new AssertionError("unexpected dialog: " + answerNextDialog("okButton", 5000));
			if (System.currentTimeMillis() > end) throw new AssertionError("EDT job timed out");
		}
		if (failure[0] instanceof Error) throw (Error) failure[0];
		if (failure[0] != null) throw (Exception) failure[0];
	}

	/** Starts the job on the EDT and returns at once (for jobs that open a modal dialog). */
	public static void later(Job job) {
		SwingUtilities.invokeLater(() -> {
			try {
				job.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Runs the trigger on the EDT (later, so that modal windows it opens can be answered from other
	 * threads) and waits until it has returned and the SwingWorkers it started have ended. An alert
	 * left unanswered for 5 s fails the test with its text.
	 */
	public static void await(Job trigger) throws Exception {
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		Throwable[] failure = new Throwable[1];
		boolean[] done = new boolean[1];
		SwingUtilities.invokeLater(() -> {
			try {
				trigger.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
			done[0] = true;
		});
		long end = System.currentTimeMillis() + 90000;
		Map<Window, Long> alerts = new HashMap<>();
		while (true) {
			boolean busy = !done[0];
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
				if (!before.contains(e.getKey()) && (e.getValue().length == 0
						|| Arrays.toString(e.getValue()).contains("dornelix.gui.SwingWorker"))) busy = true;
			if (!busy) break;
			for (Window w : Window.getWindows())
				if (w instanceof AlertDialog && w.isShowing() && ((AlertDialog) w).isModal()
						&& System.currentTimeMillis() - alerts.computeIfAbsent(w, x -> System.currentTimeMillis()) > 5000)
					fail("dialog: " + answerNextDialog("okButton", 1000));
			assertTrue("workers still running", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		if (failure[0] instanceof Error) throw (Error) failure[0];
		if (failure[0] != null) throw (Exception) failure[0];
	}

	/** Polls cond until it holds; fails the test after timeoutMs. */
	public static void waitFor(BooleanSupplier cond, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) Assert.fail("condition not met in " + timeoutMs + " ms");
			Thread.sleep(50);
		}
	}

	/**
	 * waitFor with the condition read on the EDT: a Swing model the EDT is changing is not read
	 * midway; a condition that throws there is not met yet.
	 */
	public static void waitForOnEdt(BooleanSupplier cond, long timeoutMs) throws Exception {
		boolean[] met = new boolean[1];
		waitFor(() -> {
			try {
				SwingUtilities.invokeAndWait(() -> met[0] = cond.getAsBoolean());
			} catch (Exception e) {
				return false;
			}
			return met[0];
		}, timeoutMs);
	}

	// ---------------------------------------------------------------- windows and components

	/** The named field of o, declared in its class or a superclass, private ones too (e.g. a frame's button). */
	public static <T> T field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				return field(o, c, name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		throw new NoSuchFieldException(name);
	}

	/** The named field declared in cls, of o (null for a static field). */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/** Sets the text of the frame's text field held in that field. */
	public static void set(Object frame, String name, String text) {
		try {
			((JTextComponent) field(frame, name)).setText(text);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses the frame's button held in that field. */
	public static void press(Object frame, String name) {
		try {
			((JButton) field(frame, name)).doClick();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void select(JTable table, int row) {
		table.setRowSelectionInterval(row, row);
	}

	/** The windows there are now, for window(type, before, timeoutMs). */
	public static Set<Window> windows() {
		return new HashSet<>(Arrays.asList(Window.getWindows()));
	}

	/** The newest showing window of the type; fails the test after timeoutMs. */
	public static <T extends Window> T window(Class<T> type, long timeoutMs) throws Exception {
		return window(type, new HashSet<>(), timeoutMs);
	}

	/** The newest showing window of the type that is not among before; fails the test after timeoutMs. */
	public static <T extends Window> T window(Class<T> type, Set<Window> before, long timeoutMs) throws Exception {
		Object[] found = new Object[1];
		waitFor(() -> {
			Window[] ws = Window.getWindows();
			for (int i = ws.length - 1; i >= 0 && found[0] == null; i--)
				if (type.isInstance(ws[i]) && ws[i].isShowing() && !before.contains(ws[i])) found[0] = ws[i];
			return found[0] != null;
		}, timeoutMs);
		return type.cast(found[0]);
	}

	/** Every component of the type inside c, c and menu items included. */
	public static <T extends Component> List<T> all(Component c, Class<T> type) {
		List<T> list = new ArrayList<>();
		if (type.isInstance(c)) list.add(type.cast(c));
		if (c instanceof JMenu) c = ((JMenu) c).getPopupMenu();
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				list.addAll(all(child, type));
		return list;
	}

	/** The first component of the type inside c (menus included) that p accepts, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Component> T comp(Component c, Class<T> type, Predicate<T> p) {
		if (type.isInstance(c) && p.test((T) c)) return (T) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = comp(child, type, p);
				if (found != null) return found;
			}
		if (c instanceof JMenu)
			for (Component child : ((JMenu) c).getMenuComponents()) {
				T found = comp(child, type, p);
				if (found != null) return found;
			}
		return null;
	}

	/** The file chooser of the first showing window that holds one; fails the test after timeoutMs. */
	public static JFileChooser chooser(long timeoutMs) throws Exception {
		JFileChooser[] found = new JFileChooser[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && found[0] == null) found[0] = comp(w, JFileChooser.class, x -> true);
			return found[0] != null;
		}, timeoutMs);
		return found[0];
	}

	/** The Swing menu item of the bar with the given text (a Strings key or the text itself). */
	public static JMenuItem item(JMenuBar bar, String key) {
		String text = Strings.getString(key).startsWith("!") ? key : Strings.getString(key);
		for (JMenuItem mi : all(bar, JMenuItem.class))
			if (text.equals(mi.getText())) return mi;
		throw new AssertionError("no menu item " + text);
	}

	// ---------------------------------------------------------------- messages and folders of the main window

	public static String raw(String subject, String headers, String body) {
		return "From: Ann <ann@example.com>\r\nTo: bob@example.com\r\nSubject: " + subject
				+ "\r\nDate: Mon, 5 Jan 2009 10:00:00 +0000\r\nMIME-Version: 1.0\r\n" + headers + "\r\n" + body;
	}

	/** Stores the raw message (ISO-8859-1 bytes) in the Inbox as the receive path does; returns its id. */
	public static String store(String raw) throws Exception {
		MimeMessage m = new MimeMessage(Session.getDefaultInstance(System.getProperties()),
				new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1)));
		return Context.storage.saveMessage(Context.mailBean.getMessageHeader(m, null), Context.getInboxFolder(), m, 0,
				null, null, null);
	}

	public static String plain(String subject, String id, String body) throws Exception {
		return store(raw(subject, "Message-ID: <" + id + ">\r\nContent-Type: text/plain; charset=us-ascii\r\n", body + "\r\n"));
	}

	public static MimeMessage mime(String from, String subject, String text) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress(from));
		m.setRecipients(RecipientType.TO, "me@localhost");
		m.setSubject(subject);
		m.setSentDate(new Date());
		m.setText(text);
		m.saveChanges();
		return m;
	}

	/** A message saved into the folder the way the import saves one; returns its id. */
	public static String put(String folderId, String from, String subject, String text) throws Exception {
		MimeMessage m = mime(from, subject, text);
		MessageHeader hdr = Context.mailBean.getMessageHeader(m, null);
		hdr.UID = Context.mailBean.getOlivaMsgUID(m);
		return Context.storage.saveMessage(hdr, folderId, m, "".hashCode(), null, null, null);
	}

	public static List<String> subjects(String folderId) throws Exception {
		List<String> r = new ArrayList<>();
		for (Object o : Context.storage.getMessageList(folderId, null, "SUBJECT", -1)) r.add(((MessageRow) o).subject);
		return r;
	}

	/** The stored rows of a folder whose subject starts with prefix. */
	public static Vector<MessageRow> rows(String folderId, String prefix) throws Exception {
		return Context.storage.getMessageList(folderId, "SUBJECT like '" + prefix + "%'", null, -1);
	}

	/** The one stored row of the folder with this subject. */
	public static MessageRow row(String folderId, String subject) throws Exception {
		Vector<MessageRow> v = rows(folderId, subject);
		assertEquals("rows of " + subject, 1, v.size());
		return v.get(0);
	}

	/** The main table's row with the subject, or -1. */
	public static int row(String subject) {
		MainFrame mf = Context.mainFrame;
		for (int i = 0; i < mf.jTableMessages.getRowCount(); i++)
			if (subject.equals(mf.mtm.getMessageRowAt(i).subject)) return i;
		return -1;
	}

	/** Refreshes the list, selects the row with the subject and opens it (toolbar Open); returns the new frame. */
	public static MessageFrame open(String subject) throws Exception {
		MainFrame mf = Context.mainFrame;
		Set<Window> before = windows();
		onEdt(() -> {
			item(mf.getJMenuBar(), "refreshMenuItem").doClick();
			int r = row(subject);
			assertTrue(subject, r >= 0);
			mf.jTableMessages.setRowSelectionInterval(r, r);
			for (AbstractButton b : all(mf.getContentPane(), AbstractButton.class))
				if (Strings.getString("MainFrame.openButton").equals(b.getText())) b.doClick();
		});
		return window(MessageFrame.class, before, 20000);
	}

	public static DefaultMutableTreeNode node(JTree tree, String folderId) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		for (java.util.Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
			if (n.getUserObject() instanceof Folder && folderId.equals(((Folder) n.getUserObject()).getId())) return n;
		}
		return null;
	}

	/** Selects the folder in the main tree (again, if it is selected already). */
	public static void select(String folderId) throws Exception {
		MainFrame mf = Context.mainFrame;
		onEdt(() -> {
			DefaultMutableTreeNode n = node(mf.jTreeFolders, folderId);
			mf.jTreeFolders.clearSelection();
			mf.jTreeFolders.setSelectionPath(new TreePath(n.getPath()));
		});
	}

	/** Presses the main window's button or menu item held in that field later, for items that open a modal dialog. */
	public static void later(String fieldName) throws Exception {
		AbstractButton b = field(Context.mainFrame, fieldName);
		SwingUtilities.invokeLater(b::doClick);
	}

	/** In the modal folder picker: selects the folder, presses Select and waits for the move. */
	public static void pickFolder(String folderId) throws Exception {
		FoldersTreeFrame ftf = window(FoldersTreeFrame.class, 5000);
		onEdt(() -> {
			JTree t = field(ftf, "folderTree");
			DefaultMutableTreeNode n = node(t, folderId);
			t.setSelectionPath(new TreePath(n.getPath()));
			((AbstractButton) field(ftf, "selectButton")).doClick();
		});
		onEdt(() -> {});
	}

	/** Presses the main window's button or menu item held in that field, and waits. */
	public static void click(String fieldName) throws Exception {
		onEdt(() -> ((AbstractButton) field(Context.mainFrame, fieldName)).doClick());
	}

	/** The stored row of the message with this id, or null. */
	public static MessageRow msgRow(String id) throws Exception {
		return Context.storage.getMessageRow(id);
	}

	/** Selects exactly the rows of these messages in the main table. */
	public static void selectRows(String... ids) throws Exception {
		MainFrame mf = Context.mainFrame;
		onEdt(() -> {
			mf.jTableMessages.clearSelection();
			for (int i = 0; i < mf.jTableMessages.getRowCount(); i++)
				if (Arrays.asList(ids).contains(mf.mtm.getMessageRowAt(i).id)) mf.jTableMessages.addRowSelectionInterval(i, i);
			assertEquals(ids.length, mf.jTableMessages.getSelectedRowCount());
		});
	}

	/** A header-only row of the given size; returns its id. */
	public static String headerOnly(String folderId, String subject, int size) throws Exception {
		MessageHeader hdr = Context.mailBean.getMessageHeader(mime("x@localhost", subject, "h"), null);
		hdr.msgSize = size;
		return Context.storage.insertMessageHeader(hdr, folderId, 0, null);
	}

	/** Types the name into the open folder form and presses OK. */
	public static void folderForm(String name) throws Exception {
		FolderFormFrame ff = window(FolderFormFrame.class, 5000);
		onEdt(() -> {
			((JTextComponent) field(ff, "nameField")).setText(name);
			((AbstractButton) field(ff, "okButton")).doClick();
		});
		waitFor(() -> !ff.isDisplayable(), 10000);
	}

	// ---------------------------------------------------------------- GreenMail

	/**
	 * GreenMail on base..base+5 (smtp, pop3, imap, smtps, pop3s, imaps) of every loopback address;
	 * its self-signed certificate is trusted, as a user would import it.
	 */
	public static GreenMail startGreenMail(int base) {
		Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
		String[] p = {"smtp", "pop3", "imap", "smtps", "pop3s", "imaps"};
		ServerSetup[] s = new ServerSetup[p.length];
		for (int i = 0; i < p.length; i++) s[i] = new ServerSetup(base + i, "0.0.0.0", p[i]);
		GreenMail g = new GreenMail(s);
		g.start();
		return g;
	}

	/**
	 * A GreenMail user and its account (password stored, POP3 kept on server), made the default.
	 * GreenMail numbers the POP3 UIDs of each mailbox from 1 and the program keys them by server
	 * name, so every account gets a loopback address of its own as incoming server.
	 */
	public static Account account(GreenMail g, int base, String user, boolean imap) throws Exception {
		g.setUser(user + "@localhost", user, "pw");
		Account a = new Account();
		a.name = user;
		a.person = "P " + user;
		a.organization = "";
		a.email = user + "@localhost";
		a.replyTo = "";
		a.serverType = imap ? Account.SERVER_IMAP : Account.SERVER_POP3;
		a.incomingServer = "127.0.0." + (++hosts);
		a.inPort = base + (imap ? 2 : 1);
		a.outgoingServer = "localhost";
		a.outPort = base;
		a.inUser = user;
		a.inPass = "pw";
		a.outUser = "";
		a.outPass = "";
		a.inLeaveDays = -1;
		return makeDefault(a);
	}

	public static Account makeDefault(Account a) throws Exception {
		Context.storage.saveAccount(a, true);
		Context.storage.setDefaultAccount(a.id);
		a.status = Account.STAT_DEFAULT_ACNT;
		return a;
	}

	public static String mail(String from, String to, String subject, String headers, String body) {
		return "From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject + "\r\nDate: "
				+ new MailDateFormat().format(new Date()) + "\r\nMessage-ID: <" + subject.replace(' ', '.')
				+ "@test>\r\nMIME-Version: 1.0\r\n" + headers + "\r\n" + body + "\r\n";
	}

	public static String mail(String to, String subject) {
		return mail("Sender <sender@localhost>", to, subject, "Content-Type: text/plain; charset=us-ascii\r\n",
				"Body of " + subject);
	}

	public static void deliver(GreenMail g, String to, String raw) throws Exception {
		deliver(g, to, raw.getBytes("ISO-8859-1"));
	}

	public static void deliver(GreenMail g, String to, byte[] raw) throws Exception {
		// parsed as a plain JavaMail session does, so 8-bit header bytes stay as they are
		g.getUserManager().getUserByEmail(to).deliver(new MimeMessage(Session.getInstance(new Properties()),
				new ByteArrayInputStream(raw)));
	}

	/** What the mail server holds in the address's INBOX. */
	public static List<MimeMessage> server(GreenMail g, String email) throws Exception {
		List<MimeMessage> r = new ArrayList<>();
		GreenMailUser u = g.getUserManager().getUserByEmail(email);
		if (u != null)
			for (StoredMessage m : g.getManagers().getImapHostManager().getInbox(u).getMessages())
				r.add(m.getMimeMessage());
		return r;
	}

	/** A connected IMAP store of the user (password "p" + user) on localhost:port. */
	public static Store imapStore(int port, String user) throws Exception {
		Store s = Session.getInstance(new Properties()).getStore("imap");
		s.connect("localhost", port, user, "p" + user);
		return s;
	}

	/** Appends a message with this subject to the user's IMAP folder, made first if missing. */
	public static void append(int port, String user, String fullName, String subject) throws Exception {
		Store s = imapStore(port, user);
		javax.mail.Folder f = s.getFolder(fullName);
		if (!f.exists()) f.create(javax.mail.Folder.HOLDS_MESSAGES | javax.mail.Folder.HOLDS_FOLDERS);
		f.appendMessages(new Message[] { mime("x@localhost", subject, subject) });
		s.close();
	}

	public static String text(Part p) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		p.writeTo(os);
		return os.toString("UTF-8");
	}

	/** The decoded text of every leaf part, joined. */
	public static String content(Part p) throws Exception {
		if (p.isMimeType("multipart/*")) {
			MimeMultipart mm = (MimeMultipart) p.getContent();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mm.getCount(); i++) sb.append(content(mm.getBodyPart(i))).append('\n');
			return sb.toString();
		}
		Object o = p.getContent();
		return o instanceof String ? (String) o : text(p);
	}
}
