/*
 * Each test starts a separate JVM on this same class through child(), passing a mode word that
 * main() switches on, then reads the child's exit code and output. The child reports results as
 * KEY=value lines, which value() picks out; HOME tells the parent which home directory the child
 * used. The exit code carries the outcome: 0 for a normal end and 1 for a second start that was
 * stopped, while 2 and 3 mean the child ran past the point where it should have ended. The
 * first-start and home tests copy the test resources' .properties files into a directory of their
 * own.
 */
package dornelix.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The jobs that end or begin a program: the first start without a language, a start in a home
 * whose path holds '$' and '\', File > Exit and a second start while the program runs. Each runs
 * the program in a JVM of its own (main).
 */
public class LifecycleTest {

	/** Runs main(mode, args...) in a new JVM, classpath prefixed; returns exit code and output. */
	static String[] child(String cpPrefix, String... args) throws Exception {
		// A given prefix goes ahead of the test's own class path, so a settings.properties in that
		// directory is found before the bundled one.
		String cp = (cpPrefix == null ? "" : cpPrefix + File.pathSeparator) + System.getProperty("java.class.path");
		String[] cmd = new String[4 + args.length];
		// The child uses the java binary of the JVM that runs the test.
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = cp;
		cmd[3] = LifecycleTest.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		File out = File.createTempFile("child", ".txt");
		// Standard error is merged into standard output and both go to a temporary file, so the
		// child never blocks on a full pipe and its whole output can go into failure messages.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		// A child that hangs, for example on a dialog nobody answers, is killed after 120 seconds,
		// and its output is put into the failure.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("child timed out: " + new String(Files.readAllBytes(out.toPath())));
		}
		// Index 0 holds the exit code as text and index 1 the output read as UTF-8.
		return new String[] { String.valueOf(p.exitValue()), new String(Files.readAllBytes(out.toPath()), "UTF-8") };
	}

	static String value(String output, String key) {
		// Only the first line that starts with "key=" counts, and a missing key fails the test
		// with the whole output attached.
		for (String line : output.split("\n"))
			if (line.startsWith(key + "=")) return line.substring(key.length() + 1).trim();
		throw new AssertionError(key + " not in: " + output);
	}

	@Test
	public void firstStartWithoutLanguageAsksForItAndUsesTheAnswer() throws Exception {
		File conf = Files.createTempDirectory("conf").toFile();
		File src = new File(getClass().getResource("/settings.properties").toURI()).getParentFile();
		for (File f : src.listFiles())
			if (f.getName().endsWith(".properties")) Files.copy(f.toPath(), new File(conf, f.getName()).toPath());
		File settings = new File(conf, "settings.properties");
		String s = new String(Files.readAllBytes(settings.toPath()), "UTF-8");
		// Both lines keep their key and lose their value, because $1 puts back the matched word;
		// for example, "dornelix.gui.country=US" becomes "dornelix.gui.country=".
		Files.write(settings.toPath(), s.replaceAll("(?m)^dornelix.gui.(language|country)=.*$", "dornelix.gui.$1=").getBytes("UTF-8"));
		String[] r = child(conf.getPath(), "first");
		// The child's output is the assertion message, so a failure shows what the child printed.
		assertEquals(r[1], "0", r[0]);
		assertEquals(r[1], "RU", value(r[1], "COUNTRY"));
		assertEquals(r[1], "en", value(r[1], "LANGUAGE"));
		// The answer must also be written back to conf/settings.properties under the child's home,
		// as whole lines ending in a newline.
		String written = new String(Files.readAllBytes(new File(value(r[1], "HOME"), "conf/settings.properties").toPath()), "UTF-8");
		assertTrue(written, written.contains("dornelix.gui.country=RU\n") && written.contains("dornelix.gui.language=en\n"));
	}

	@Test
	public void exitSavesColumnWidthsShutsTheDatabaseDownAndClearsTheCache() throws Exception {
		String[] r = child(null, "exit");
		assertEquals(r[1], "0", r[0]);
		File home = new File(value(r[1], "HOME"));
		// Exit removed msg1.htm from the cache but kept keep.txt, both written by the child just
		// before.
		assertFalse(new File(home, "cache/msg1.htm").exists());
		assertTrue(new File(home, "cache/keep.txt").exists());
		// No mailbox.lck is left behind, which shows the database was shut down.
		assertFalse(r[1], new File(home, "data/mailbox.lck").exists());
		// The parent opens the same HSQLDB files after the child has ended, and the stored widths
		// must equal the layout the child printed just before exit.
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + home + "/data/mailbox", "sa", "")) {
			ResultSet rs = c.createStatement().executeQuery("select VALUE from settings where NAME = 'table.messages.widths'");
			assertTrue(rs.next());
			assertEquals(value(r[1], "LAYOUT"), rs.getString(1));
			// SHUTDOWN closes the files again, so the database is not left open by the test.
			c.createStatement().execute("SHUTDOWN");
		}
	}

	@Test
	public void secondStartWhileRunningShowsAlreadyRunning() throws Exception {
		// The parent starts the program in its own home and passes that home to the child, so the
		// child meets an instance that is already running.
		TestSupport.startContext();
		String[] r = child(null, "second", Context.homeDir);
		assertEquals(r[1], "1", r[0]);
		// Only the first line of the dialog text is compared with the alreadyRunning message.
		assertEquals(r[1], Strings.getString("Context.alreadyRunning"), value(r[1], "DIALOG").split("\\s*\\n")[0].trim());
	}

	@Test
	public void homeWithDollarAndBackslashKeepsTheDatabaseInIt() throws Exception {
		// The directory name holds "$1" and "\", which a regex replacement string reads as a group
		// reference and an escape.
		File home = Files.createTempDirectory("home$1\\x").toFile();
		File conf = new File(home, "conf");
		conf.mkdir();
		File src = new File(getClass().getResource("/settings.properties").toURI()).getParentFile();
		for (File f : src.listFiles())
			if (f.getName().endsWith(".properties")) Files.copy(f.toPath(), new File(conf, f.getName()).toPath());
		// The home is passed with a trailing "/".
		String[] r = child(null, "home", home.getPath() + "/");
		assertEquals(r[1], "0", r[0]);
		// The database script must be created inside this home, under data.
		assertTrue(r[1], new File(home, "data/mailbox.script").exists());
	}

	/**
	 * Written by the answering thread in "second" mode and read by the shutdown hook, so it is
	 * shared between two threads.
	 */
	static volatile String dialog = null;

	/** The program side of the tests above, in the child JVM. */
	public static void main(String[] args) throws Exception {
		if (args[0].equals("first")) {
			// answer the language dialog: country RU, language en
			new Thread(() -> {
				try {
					InternatFrame[] f = new InternatFrame[1];
					// Polls for up to 60 seconds for a showing InternatFrame, keeping the last one
					// found.
					TestSupport.waitFor(() -> {
						for (Window w : Window.getWindows())
							if (w instanceof InternatFrame && w.isShowing()) f[0] = (InternatFrame) w;
						return f[0] != null;
					}, 60000);
					SwingUtilities.invokeAndWait(() -> {
						// By their order in the frame, the first combo box is country and the
						// second is language.
						JComboBox<?> country = TestSupport.all(f[0], JComboBox.class).get(0);
						JComboBox<?> lang = TestSupport.all(f[0], JComboBox.class).get(1);
						country.setSelectedItem("RU");
						lang.setSelectedItem("en");
						for (javax.swing.AbstractButton b : TestSupport.all(f[0], javax.swing.AbstractButton.class))
							if (Strings.getString("okButton").equals(b.getText())) b.doClick();
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			TestSupport.startContext();
			System.out.println("HOME=" + Context.homeDir);
			System.out.println("COUNTRY=" + Context.country);
			System.out.println("LANGUAGE=" + Context.language);
			Context.storage.close();
			System.exit(0);
		} else if (args[0].equals("exit")) {
			MainFrame mf = TestSupport.startMainFrame();
			System.out.println("HOME=" + Context.homeDir);
			// Two files are placed in the cache: exit is expected to remove the first and keep the
			// second.
			Files.write(new File(Context.cache_dir, "msg1.htm").toPath(), "x".getBytes());
			Files.write(new File(Context.cache_dir, "keep.txt").toPath(), "x".getBytes());
			TestSupport.onEdt(() -> {
				// getColumnsLayout is private, so it is called by reflection, on the event thread,
				// just before exit.
				Method layout = MainFrame.class.getDeclaredMethod("getColumnsLayout");
				layout.setAccessible(true);
				System.out.println("LAYOUT=" + layout.invoke(mf));
				// Output is flushed before the click, because exit ends the JVM at once.
				System.out.flush();
				TestSupport.item(mf.getJMenuBar(), "menuClose").doClick();
			});
			System.exit(2); // not reached: File > Exit ends the program
		} else if (args[0].equals("second")) {
			Context.homeDir = args[1];
			// The hook prints the dialog text even when loadSettings ends the JVM, after waiting
			// up to 5 seconds for the answering thread.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					TestSupport.waitFor(() -> dialog != null, 5000);
				} catch (Exception e) {
					// print what there is
				}
				System.out.println("DIALOG=" + dialog);
			}));
			// Another thread presses OK on the next dialog and keeps its text.
			new Thread(() -> dialog = TestSupport.answerNextDialog("okButton", 60000)).start();
			// loadSettings should find the home in use and end the JVM, so the two lines after it
			// only run when the start was not stopped.
			Context.loadSettings();
			System.out.println("NOT STOPPED " + Arrays.toString(args));
			System.exit(3);
		} else if (args[0].equals("home")) {
			Context.homeDir = args[1];
			// Any dialog that appears within 60 seconds is answered with Yes, so the start goes on
			// without a user.
			new Thread(() -> TestSupport.answerNextDialog("yesButton", 60000)).start();
			Context.loadSettings();
			Context.storage.close();
			System.exit(0);
		}
	}
}
