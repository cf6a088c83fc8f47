package dornelix.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Assert;

/**
 * Shared start-up for the GUI tests: a fresh program home per JVM, the settings loaded as the
 * program loads them, the main window opened as Client.go opens it, and answers to modal
 * AlertDialogs.
 */
public class TestSupport {

	/** The fresh program home of this JVM (null until startContext). */
	public static File home;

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
						JEditorPane ep = find(w, JEditorPane.class, null);
						try {
							text[0] = ep.getDocument().getText(0, ep.getDocument().getLength()).trim();
						} catch (Exception e) {
							text[0] = ep.getText();
						}
						JButton b = find(w, JButton.class, label);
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

	/** Runs the job on the EDT and waits; its failure is thrown here. */
	public static void onEdt(Job job) throws Exception {
		Throwable[] failure = new Throwable[1];
		Runnable r = () -> {
			try {
				job.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
		};
		if (SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeAndWait(r);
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

	/** The named field of o, private ones too (e.g. a frame's button), to drive it in a test. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/** The newest showing window of the type; fails the test after timeoutMs. */
	public static <T extends Window> T window(Class<T> type, long timeoutMs) throws Exception {
		Object[] found = new Object[1];
		waitFor(() -> {
			Window[] ws = Window.getWindows();
			for (int i = ws.length - 1; i >= 0 && found[0] == null; i--)
				if (type.isInstance(ws[i]) && ws[i].isShowing()) found[0] = ws[i];
			return found[0] != null;
		}, timeoutMs);
		return type.cast(found[0]);
	}

	/** First showing component of the type (and, for a button, with the text) inside c. */
	private static <T extends Component> T find(Component c, Class<T> type, String text) {
		if (type.isInstance(c) && c.isVisible()
				&& (text == null || text.equals(((JButton) c).getText()))) return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, text);
				if (found != null) return found;
			}
		return null;
	}
}
