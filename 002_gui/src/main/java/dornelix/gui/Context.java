/*
 * Keeps the mail client's process-wide state in static fields and gathers helper methods that read
 * or change it. The startup path is loadSettings: it reads the "settings" resource bundle, settles
 * the language, extends the classpath, builds the tray notifier and the Storage implementation by
 * reflection, logs on, and prepares the message, cache and log directories under homeDir before
 * loading folders and stored preferences. Most other methods go through the shared storage field,
 * so they need loadSettings to have finished first. Folder ids, icons, the menu font and the
 * search engine are looked up on first use and kept in static fields.
 */
package dornelix.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLEditorKit;

import dornelix.core.common.ComUtils;
import dornelix.core.mail.MailBean;
import dornelix.core.mail.MailUtils;
import dornelix.core.ssl.SSLUtils;

/**
* Container for global application fields and static helper methods.
*/
 
public class Context {

private Context() {
} // The class is incapsulation only. We don't make its instances.

/**
 * Switches debugStr output on; while false every debugStr call prints nothing.
 */
public static boolean DEBUG = false;

/**
 * Must be set before setShowMessageInline or setWorkOffline is called, because both call it
 * without a null check.
 */
public static MainFrame mainFrame = null;
public static TaskScheduler sharedScheduler = new TaskScheduler();
private static boolean showMessageInline = false;

/**
 * Used as a plain string prefix, so it needs a trailing separator: "/home/u/.dornelix/" gives
 * msgs_dir "/home/u/.dornelix/msgs/". If it is null, String.valueOf makes the prefix "null".
 */
public static String homeDir = null;

/**
 * Passed by getNewMailBean to every MailBean, both the global one and the per-account ones.
 */
public static final String xMailer = "DorneLix/GUI 2.1.0";
public static final String myPackagePath = "/dornelix/gui/";
public static final String myName = "DorneLix/GUI";

/**
 * These defaults are applied in loadSettings only when the configured storage class is this one,
 * or none is configured.
 */
private static final String def_storage_class_name = "dornelix.gui.HSQLDBStorage";
/**
 * loadSettings replaces the "$db_dir" placeholder with the data directory under homeDir.
 */
private static final String def_db_url = "jdbc:hsqldb:file:$db_dir/mailbox";
private static final String def_db_user = "sa";
private static final String def_db_pass = "";
private static final String def_db_schema = "public";
private static final String def_db_subdir = "data";

/**
 * Filled from the settings bundle in loadSettings and used once, for the reflective Storage
 * instantiation.
 */
private static String storage_class_name = null;
private static ITrayNotify trayNotify = null;

public static boolean workOffline = false;

private static String db_url = null;
private static String db_user = null;
private static String db_pass = null;
private static String db_schema = null;

/**
 * Maps a resource name to its loaded ImageIcon, and is filled by getImageIcon.
 */
private static Hashtable iconCache = new Hashtable();
/**
 * Matches "<", optional whitespace, "img" in any letter case and at least one whitespace
 * character, so "<IMG src=a.png>" becomes "<x-img src=a.png>" in getHtmlNoPics.
 */
private static final String imgPattern = "<\\s*[iI][mM][gG]\\s+";

public static final String[] countries = {"EN","RU","US"};

public static String [] ctntPanes = {
		"dornelix.gui.DefaultContentPane",
		"dornelix.gui.JDICContentPane"
		};

/**
 * getCurCtntPaneObject instantiates the class named here, and loadSettings replaces it with the
 * stored "content_pane" setting when one exists.
 */
public static String contentPane = "dornelix.gui.DefaultContentPane"; // = Context.ctntPanes[0]

public static final String [] sizeUnits = {"Bytes","Kb","Mb"};
public static boolean hidePictures = true;

public static MailBean mailBean = null;
public static Storage storage = null;

public static String cache_dir = null;
public static String log_dir = null;
/**
 * Stays -1 unless the stored "db_message_max_size" setting is non-empty, and is then handed to
 * storage.
 */
public static int _db_message_max_size = -1;
public static String msgs_dir = null;
public static final String log_filename = "dornelix.log";
/**
 * 2048*1024*1 is 2,097,152 bytes.
 */
public static final long log_file_limit = 2048*1024*1; // 2 Mb

private static Font menuFont = null;
public static String cache_link = null;

public static String defaultCodepage = "utf-8";
public static String sendCodepage = "utf-8";

public static int avgRxSpeed = -1;
public static int avgTxSpeed = -1;
public static final int timerLim = 3;

/**
* Settings loaded from the "settings" resource bundle.
*/
private static Properties settings = new Properties();

/**
 * The save path keeps a directory ending in a separator, while the open path keeps the full path
 * of the last chosen file or directory.
 */
private static String FileDlgOpenPath = null;
private static String FileDlgSavePath = null;

/**
 * The getters below fill these folder ids on first use; a failed lookup leaves the id null, so the
 * next call asks storage again.
 */
private static String inboxFolderId = null;
private static String outboxFolderId = null;
private static String draftFolderId = null;
private static String sentFolderId = null;
private static String trashFolderId = null;

/**
 * Each element is a Vector holding id, MIME type, program and group id at indexes 0 to 3, as
 * getProgram reads them.
 */
private static Vector programs = null;

public static String clientAbout = "<html><body><p align=\"center\"><strong><font face=\"Arial, Verdana, Tahoma\" size=\"+2\" color=\"#000099\">DorneLix Email Client</font></strong><br><strong>Author:</strong> Alex Example<br><strong>DorneLix/GUI ver:</strong> $guiver<br><strong>DorneLix/Core ver:</strong> $corever<br><strong>JavaMail ver:</strong> $javamailver<br><strong>Database:</strong> $dbname<br><strong>Database ver:</strong> $dbver<br><strong>JDBC driver:</strong> $jdbcname<br><strong>JDBC driver ver:</strong> $jdbcver<br><a href=\"http://mailclient.example\">http://mailclient.example</a><br>&copy; 2008</p></body></html>";

/**
* Folders loaded from the storage.
*/
private static Object folders[] = null;

/**
 * Kept as defaults unless the settings bundle gives a non-empty country and language.
 */
public static String country = "US";
public static String language = "en";

/**
 * Set in loadSettings from the JVM's file.encoding, using the MIME charset name when Charsets has
 * a mapping for it.
 */
public static String htmlMetaCharset = null;

public static Object[] getFolders() {
	return folders;
}

/**
 * Keeps an array snapshot of storage's folder list; it needs storage to be logged on.
 */
public static void loadFolders() throws Exception
{
	folders = storage.getFolderList().toArray();
}

/**
 * Only two names are recognised and every other name yields null. "receive_periodically" is
 * normalised through parseBoolean with false as default, and a missing "receive_period" falls back
 * to "30".
 */
public static String getSettingsValue(String name) throws Exception
{
	if (name.equals("receive_periodically")) {
		return String.valueOf(ComUtils.parseBoolean(storage.getSettingsValue("receive_periodically"),false));
	}
	else if (name.equals("receive_period")) {
		String period = storage.getSettingsValue("receive_period");
		if (period == null) {
			period = "30"; // default period
		}
		return period;
	}
	else {
		return null;
	}
}


/**
 * The result keeps the dot, so "a.tar.gz" gives ".gz"; a name with no dot gives null.
 */
public static String getExtension(String fileName) {
	if (fileName == null) return null;
	int idx = fileName.lastIndexOf('.');
	if (idx == -1) return null;
	return fileName.substring(idx);
}


/**
 * Reloads the program table on every call and maps the extension to a MIME type through MailUtils.
 * It then returns the program of the first row whose type is a prefix of that MIME type. The
 * descending MIME_TYPE order requested in loadPrograms puts "image/png" before "image/", so the
 * more specific row wins.
 */
public static String getProgram(String ext) throws Exception {

	loadPrograms();

	String mimeTypeName = MailUtils.getMimeType(ext);

	if (mimeTypeName == null) return null;

	for (Enumeration en = programs.elements(); en.hasMoreElements(); )
		{
		Vector mimeType = (Vector)en.nextElement();

		// The row is copied into a MimeType only to read its fields by name.
		MimeType mtype = new MimeType();
		mtype.id = (String)mimeType.elementAt(0);
		mtype.mimeType = (String)mimeType.elementAt(1);
		mtype.program = (String)mimeType.elementAt(2);
		mtype.mgrpId = (String)mimeType.elementAt(3);

		if (mimeTypeName.startsWith(ComUtils.nvl(mtype.mimeType)))
			return mtype.program;
		}

	return null;

}


/**
 * Wraps the stream in a buffer, so callers should finish with closeOutputStream to make sure the
 * buffered bytes are written.
 */
public static OutputStream getFileOutputStream(File file) throws Exception {
	FileOutputStream fos = new FileOutputStream(file);
	return new BufferedOutputStream(fos);
}

public static void closeOutputStream(OutputStream os) throws Exception {
	// Flushing first pushes buffered bytes from getFileOutputStream before the stream is closed;
	// the stream is closed even when the flush fails.
	try {
		os.flush();
	} finally {
		os.close();
	}
}

public static void toDo() {
}

public static String getInboxFolder() {
	if (inboxFolderId == null) {
		try {
			inboxFolderId = storage.getInboxFolder();
		}
		catch(Exception exc) {
			exc.printStackTrace();
		}
	}
	return inboxFolderId;
}

public static String getOutboxFolder() {
	if (outboxFolderId == null) {
		try {
			outboxFolderId = storage.getOutboxFolder();
		}
		catch(Exception exc) {
			exc.printStackTrace();
		}
	}
	return outboxFolderId;
}

public static String getDraftFolder() {
	if (draftFolderId == null) {
		try {
			draftFolderId = storage.getDraftFolder();
		}
		catch(Exception exc) {
			exc.printStackTrace();
		}
	}
	return draftFolderId;
}

public static String getSentFolder() {
	if (sentFolderId == null) {
		try {
			sentFolderId = storage.getSentFolder();
		}
		catch(Exception exc) {
			exc.printStackTrace();
		}
	}
	return sentFolderId;
}

public static String getTrashFolder() {
	if (trashFolderId == null) {
		try {
			trashFolderId = storage.getTrashFolder();
		}
		catch(Exception exc) {
			exc.printStackTrace();
		}
	}
	return trashFolderId;
}


/**
 * Builds the base configuration shared by the global mailBean and the per-account beans. A
 * codepage left null by a missing setting is not passed on, so the bean keeps its own default.
 */
private static MailBean getNewMailBean()
{
	MailBean mailBean = new MailBean();
	
	if (defaultCodepage != null) mailBean.setDefaultCodePage(defaultCodepage);
	if (sendCodepage != null) mailBean.setSendCodePage(sendCodepage);
	
	mailBean.setAutoFolder(false);
	mailBean.setPageSize(3);
	
	mailBean.setRichContent(true);
	mailBean.setUsePOP3UID(true);
	mailBean.setXMailer(xMailer);
	
	return mailBean;
}

/**
 * The order matters: language is settled before Strings is used in dialogs, classpath entries are
 * added before classes are loaded by name, and storage is logged on before directories, schema and
 * preferences are handled.
 */
public static void loadSettings() throws Exception
{
	debugStr("MessageTableModel.initRenderers()...");
	MessageTableModel.initRenderers();
	
	debugStr("Loading language settings...");
	ResourceBundle bundle = ResourceBundle.getBundle("settings",Locale.US);
	Enumeration e = bundle.getKeys();
	while (e.hasMoreElements()) {
		String key = (String)e.nextElement();
		// Every bundle value goes through ComUtils.getStringInternals with "utf-8" before it is
		// stored in settings.
		String value = ComUtils.getStringInternals(bundle.getString(key),"utf-8");
		settings.setProperty(key,value);
	}

	// Overwrites the "utf-8" defaults, and gives null when a key is missing.
	defaultCodepage = settings.getProperty("dornelix.gui.defaultCodepage");
	sendCodepage = settings.getProperty("dornelix.gui.sendCodepage");

	
	String country = ComUtils.nvl(settings.getProperty("dornelix.gui.country"));
	String language = ComUtils.nvl(settings.getProperty("dornelix.gui.language"));
	
	// If either value is empty, a modal language dialog is shown and blocks here until it closes;
	// Strings then uses Context.language as it stands afterwards.
	if (language.equals("") || country.equals("")) {
		InternatFrame internatFrame = new InternatFrame();
		internatFrame.center();
		internatFrame.setModal(true);
		
		internatFrame.setVisible(true);
	}
	else {
		Context.country = country;
		Context.language = language;
	}
	
	Strings.setLanguage(Context.language);
	HelpStrings.setLanguage(Context.language);
	
	// When file.encoding is empty, htmlMetaCharset stays null; when Charsets has no mapping, the
	// Java name is used as it is.
	String fileEnc = System.getProperty("file.encoding");
	if (!ComUtils.nvl(fileEnc).equals("")) {
		String mapEnc = (String)Charsets.htJavaToMime.get(fileEnc);
		if (mapEnc != null) fileEnc = mapEnc;
		htmlMetaCharset = fileEnc;
	}
	
	debugStr("Loading classpath elements...");
	// A colon-separated list of names relative to homeDir plus "lib/": "a.jar:b.jar" adds
	// "<homeDir>lib/a.jar" and "<homeDir>lib/b.jar".
	String myClasspath = settings.getProperty("dornelix.gui.classpath");
	if (myClasspath != null) {
		StringTokenizer st = new StringTokenizer(myClasspath,":");
		
		while (st.hasMoreTokens()) {
			String cpElement = st.nextToken();
			cpElement = new StringBuffer().append(homeDir).append("lib/").append(cpElement).toString();
	   		System.out.println(new StringBuffer().append("classpath element: ").append(cpElement).toString());
			ClassPathHacker.addFile(cpElement);
		}
	}
	
	debugStr("Instantiating tray notify class...");
	// The class needs a public no-argument constructor and must implement ITrayNotify; any
	// reflection failure propagates out of loadSettings.
	String trayNotifyClassName = settings.getProperty("dornelix.gui.tray_notify_class");
	if (trayNotifyClassName != null) {
		Class trayNotifyClass = Class.forName(trayNotifyClassName);
		Constructor ct = trayNotifyClass.getConstructor((java.lang.Class[])null);
		trayNotify = (ITrayNotify)ct.newInstance((java.lang.Object[])null);
	}
	
	debugStr("Loading storage parameters...");
	storage_class_name = settings.getProperty("dornelix.gui.storage_class_name");
	db_url = settings.getProperty("dornelix.gui.db_url");
	db_user = settings.getProperty("dornelix.gui.db_user");
	db_pass = settings.getProperty("dornelix.gui.db_pass");
	db_schema = settings.getProperty("dornelix.gui.db_schema");

	// Database defaults are filled in only for the default storage class; another class gets
	// exactly what the bundle supplies, nulls included.
	if (storage_class_name == null) storage_class_name = def_storage_class_name;
	if (storage_class_name.equals(def_storage_class_name)) {
		if (db_url == null) {
			// The data directory is created before the URL points into it, because the database
			// files are opened there at logon.
			String db_dir = new StringBuffer(String.valueOf(homeDir)).append(def_db_subdir).toString();
			File file = new File(db_dir);
			if (!file.exists()) file.mkdir();
			// With homeDir "/home/u/.dornelix/" this gives
			// "jdbc:hsqldb:file:/home/u/.dornelix/data/mailbox".
			db_url = def_db_url.replaceAll("\\$db_dir",java.util.regex.Matcher.quoteReplacement(db_dir));
		}
		if (db_user == null) db_user = def_db_user;
		if (db_pass == null) db_pass = def_db_pass;
		if (db_schema == null) db_schema = def_db_schema;
	}
	
	// The Storage implementation needs a public no-argument constructor; URL and schema are set
	// before logon uses them.
	Class storageClass = Class.forName(storage_class_name);
	Constructor ct = storageClass.getConstructor((java.lang.Class[])null);
	storage = (Storage)ct.newInstance((java.lang.Object[])null);
	storage.setDatabaseUrl(db_url);
	storage.setSchema(db_schema);
	
	// A failed logon ends the process with exit code 1. An exception text containing "the database
	// is already in use", in any case, shows the "already running" message instead of the generic
	// error.
	try {
		debugStr("Before connect to srorage...");
		storage.logon(db_user,db_pass);
		debugStr("After connect to srorage...");
	} catch (Exception exc) {
		exc.printStackTrace();
		if (exc.toString().toLowerCase().indexOf("the database is already in use")!=-1) {
			AlertDialog.showErrorDialog(Strings.getString("Context.alreadyRunning"),exc);
		} else {
			AlertDialog.showErrorDialog(exc);
		}
		System.exit(1);
	}
	
	// Created only after the codepages have been read, so they reach the global bean.
	mailBean = getNewMailBean();
	
	msgs_dir = new StringBuffer(String.valueOf(homeDir)).append("msgs/").toString();
	cache_dir = new StringBuffer(String.valueOf(homeDir)).append("cache/").toString();
	cache_link = new StringBuffer("file://").append(homeDir).append("cache/").toString();
	log_dir = new StringBuffer(String.valueOf(homeDir)).append("log/").toString();
	
	// The message directory is created and handed to storage before the schema check can touch
	// stored messages.
	File file = new File(msgs_dir);
	if (!file.exists()) file.mkdir();
	storage.setMsgsDir(msgs_dir);

	debugStr("Checking schema version...");
	// A schema version that differs from the release version is populated only when the user
	// answers Yes. Any exception here is printed and startup goes on.
	try {
		int schemaVer = storage.getSchemaVersion();

		if (schemaVer!=Storage.getReleaseVersion() &&
		AlertDialog.showConfirmDialog(Strings.getString("Context.schemaInvalid"),AlertDialog.YES_NO_OPTION)
		==AlertDialog.YES_OPTION) {
			debugStr("Before populating schema...");
			storage.populateSchema(schemaVer);
			debugStr("After populating schema...");
		};

	} catch (Exception e1) {e1.printStackTrace();};

	debugStr("Checking directories...");
	file = new File(cache_dir);
	if (!file.exists()) file.mkdir();
	file = new File(log_dir);
	if (!file.exists()) file.mkdir();
	
	// Removes leftover cache files whose names start with "msg".
	clearCache("msg");

	debugStr("Before loading folders...");
	loadFolders();
	debugStr("After loading folders...");
	
	// A non-numeric stored value makes parseInt throw, and that exception ends loadSettings.
	String maxDbMsgSize = storage.getSettingsValue("db_message_max_size");
	if (!ComUtils.nvl(maxDbMsgSize).equals("")) _db_message_max_size =
										   Integer.parseInt(maxDbMsgSize);
	storage.setDbMessageMaxSize(_db_message_max_size);
	// Each preference passes its current static value as the parseBoolean default, so a missing
	// setting keeps the built-in value.
	workOffline = ComUtils.parseBoolean(storage.getSettingsValue("work_offline"),workOffline);
	
	String ctntPane = storage.getSettingsValue("content_pane");
	if (ctntPane != null) contentPane = ctntPane;
	hidePictures = ComUtils.parseBoolean(storage.getSettingsValue("hide_pictures"), hidePictures);
	showMessageInline = ComUtils.parseBoolean(storage.getSettingsValue("show_message_inline"), showMessageInline);
	
	lookAndFeelClass = settings.getProperty("dornelix.gui.LookAndFeelClass");
}

/**
 * Returns null for a null account; otherwise it returns a fresh bean with incoming, SMTP and
 * sender settings, and the global mailBean is left unchanged.
 */
public static MailBean getMailBean(Account acnt)
{
	if (acnt == null) return null;
	
	MailBean mailBean = getNewMailBean(); 
	
	// host & protocol
	mailBean.setHost(acnt.serverType,acnt.incomingServer,acnt.inPort);
	mailBean.setFolderName("INBOX");
	mailBean.setCredentials(acnt.inUser,acnt.inPass);

	mailBean.setSmtpHost(acnt.outgoingServer,acnt.outPort);
	// SMTP authentication is switched on only when smtpAuth is exactly "1".
	if (acnt.smtpAuth.compareTo("1")==0) {
		mailBean.setSmtpAuth(true);
	} else {
		mailBean.setSmtpAuth(false);
	};

	if (ComUtils.nvl(acnt.outUser).length() == 0) {// no separate SMTP user: reuse incoming credentials
		mailBean.setSmtpCredentials(acnt.inUser,acnt.inPass);
	}
	else {
		mailBean.setSmtpCredentials(acnt.outUser,acnt.outPass);
	}
	mailBean.setSenderAddress(acnt.email);
	
	return mailBean;
}


/**
 * Deletes only the direct children of cache_dir whose names start with the pattern. The
 * empty-pattern check matters because every name starts with "", so without it the whole cache
 * would be deleted. A null or empty cache_dir, or one that is not a directory, makes the call do
 * nothing.
 */
public static void clearCache(final String pattern) throws Exception
{
	if (pattern == null) return;
	if (pattern.length() == 0) return;
	if (cache_dir == null) cache_dir = "";
	if (cache_dir.length() == 0) return;
	
	File file = new File(cache_dir);
	if (!file.isDirectory()) return;
	
	File[] list = file.listFiles(
		new FileFilter()
		{ 
			public boolean accept(File pathname)
			{ 
				String fileName = pathname.getName();
				if (fileName == null) return false;
				if (fileName.startsWith(pattern)) return true; 
				return false;
			}
		}
	);
	
	for(int i=0; i<list.length; i++) list[i].delete();
	
};


/**
* Initializes 'programs' variable according to default mime group.
* @exception Exception
*/
public static void loadPrograms() throws Exception
{
	// Loads all MIME type rows of the default MIME group, in descending MIME type order, for
	// getProgram.
	MimeGroup mgrp = storage.getDefaultMimeGroup();
	programs = storage.getMimeTypeList(mgrp.id,null,"MIME_TYPE DESC",-1);
}


/**
 * Writes the trimmed text back into the field. On an empty value it shows an error, moves focus to
 * the field and returns null, which the caller must treat as "stop".
 */
public static String checkField(JTextComponent jtc)
{
	String str = jtc.getText().trim();
	jtc.setText(str);
	
	if (str.equals("")) {
		AlertDialog.showErrorDialog(Strings.getString("enterRequired"));
		jtc.requestFocus();
		return null;
	}
	else return str;
}

public static String trimField(JTextComponent jtc)
{
	String str = jtc.getText().trim();
	jtc.setText(str);
	return str;
}

/**
 * Returns the names in homeDir's conf directory that match "strings_" plus two word characters and
 * ".properties"; File.list returns null when that directory does not exist.
 */
public static String[] getLanguageFiles() {
	File confDir = new File(new StringBuffer(String.valueOf(homeDir)).append("conf/").toString());
	
	FilenameFilter ff = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			if (name.matches("strings_\\w\\w.properties")) return true;
			else return false;
		}
	};
	
	return confDir.list(ff);
}

public static File getSettingsFile() {
	return new File(new StringBuffer(String.valueOf(homeDir)).append("conf/settings.properties").toString());
}

/**
* @param location Top location is 0
*/
public static void insertHTML(JEditorPane editor, String html, int location) throws Exception {
	// The cast needs the editor to use an HTMLEditorKit. kit.read parses the HTML and inserts it
	// into the editor's document at the given offset.
	HTMLEditorKit kit = (HTMLEditorKit)editor.getEditorKit();
	Document doc = editor.getDocument();
	
	StringReader reader = new StringReader(html);
	kit.read(reader,doc,location);
}

public static boolean hasPics(String html) {
	return true;
}

/**
 * Rewrites each image tag opening so the HTML renderer no longer treats it as an image; the rest
 * of the tag text is kept.
 */
public static String getHtmlNoPics(String html) {
	return html.replaceAll(imgPattern,"<x-img ");
}

/**
 * The first call builds bold Dialog 12 and enlarges it by 2 points to 14.
 */
public static Font getMenuFont() {
	if (menuFont == null) {
		menuFont = new Font("Dialog",Font.BOLD,12);
		menuFont = menuFont.deriveFont(menuFont.getSize2D()+2.0f);
	}
	return menuFont;
}

/**
 * Adds 2 points to the given font as well, so a 12-point font is stored as 14; null falls back to
 * bold Dialog 12.
 */
public static void setMenuFont(Font menuFont) {
	if (menuFont == null) menuFont = new Font("Dialog",Font.BOLD,12);
	Context.menuFont = menuFont.deriveFont(menuFont.getSize2D()+2.0f);
}

/**
 * Preselects the last save directory joined with the suggested name. When the chosen file exists,
 * Cancel gives null, No opens the dialog again from the chosen path, and Yes keeps the file. The
 * parent directory plus a separator is then remembered for the next save.
 */
public static File fileSaveDialog(Component parent, String fileName) {
	JFileChooser fileChooser = new JFileChooser();
	fileChooser.setDialogTitle(Strings.getString("fileSave"));
	
	if (FileDlgSavePath == null) FileDlgSavePath = "";
	fileName = ComUtils.nvl(fileName);
	fileChooser.setSelectedFile(new File(new StringBuffer(String.valueOf(FileDlgSavePath)).append(fileName).toString()));
	
	// Only CANCEL_OPTION, which is also what closing the dialog returns, ends the dialog with
	// null.
	if (JFileChooser.CANCEL_OPTION == fileChooser.showSaveDialog(parent)) return null;
	
	File file = fileChooser.getSelectedFile();
	if (file != null && file.exists()) {
		switch (AlertDialog.showConfirmDialog(Strings.getString("fileOverwrite"),
		AlertDialog.YES_NO_CANCEL_OPTION))
		{
		case AlertDialog.CANCEL_OPTION:	
			file = null;
			break;
		case AlertDialog.NO_OPTION:	
			file = fileSaveDialog(parent,file.getPath());
			break;
		default:
			break;
		};		
	};
			
	if (file != null) FileDlgSavePath = new StringBuffer(String.valueOf(file.getParent())).append(File.separator).toString();
	return file;
}

/**
 * Reopens at the last file or directory picked by any of the open dialogs, and then remembers the
 * new pick.
 */
public static File fileOpenDialog(Component parent) {
	JFileChooser fileChooser = new JFileChooser();
	fileChooser.setDialogTitle(Strings.getString("fileOpen"));
	
	if (FileDlgOpenPath == null) FileDlgOpenPath = "";
	fileChooser.setSelectedFile(new File(ComUtils.nvl(FileDlgOpenPath)));
	
	if (JFileChooser.CANCEL_OPTION == fileChooser.showOpenDialog(parent)) return null;
	
	File file = fileChooser.getSelectedFile();
	if (file != null) FileDlgOpenPath = file.getPath();
	
	return file;
}

/**
 * The path of the first selected file is remembered as the next open path.
 */
public static File[] multipleFileOpenDialog(Component parent) {
	JFileChooser fileChooser = new JFileChooser();
	fileChooser.setDialogTitle(Strings.getString("fileOpen"));
	
	if (FileDlgOpenPath == null) FileDlgOpenPath = "";
	fileChooser.setSelectedFile(new File(ComUtils.nvl(FileDlgOpenPath)));
	fileChooser.setMultiSelectionEnabled(true);
	
	if (JFileChooser.CANCEL_OPTION == fileChooser.showOpenDialog(parent)) return null;
	
	File []files = fileChooser.getSelectedFiles();
	if (files != null) FileDlgOpenPath = files[0].getPath();
	
	return files;
}

/**
 * Shares FileDlgOpenPath with the file open dialogs, so a chosen directory becomes their starting
 * point too.
 */
public static File dirOpenDialog(Component parent) {
	JFileChooser fileChooser = new JFileChooser();
	fileChooser.setDialogTitle(Strings.getString("fileOpen"));
	fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	
	if (FileDlgOpenPath == null) FileDlgOpenPath = "";
	fileChooser.setSelectedFile(new File(ComUtils.nvl(FileDlgOpenPath)));

	
	if (JFileChooser.CANCEL_OPTION == fileChooser.showOpenDialog(parent)) return null;
	
	File file = fileChooser.getSelectedFile();
	if (file != null) FileDlgOpenPath = file.getPath();
	
	return file;
}

/**
 * Incoming uses the account's server type in lower case, its incoming port and inSSL; outgoing
 * always uses "smtp", outPort and outSSL. SSL is on only when the flag is "1", and calls are
 * serialised on the Context class.
 */
public static synchronized Properties setSSL(Account acnt, boolean incoming) {
	String serverType = null;
	int port = -1;
	boolean isSSL = false;
	
	if (incoming) {
		serverType = acnt.serverType.toLowerCase();
		port = acnt.inPort;
		isSSL = acnt.inSSL.equals("1");
	} else {
		serverType = "smtp";
		port = acnt.outPort;
		isSSL = acnt.outSSL.equals("1");
	}

	return SSLUtils.setSSL(serverType,port,isSSL);
}

private static ContentSearchEngine cse = null;

/**
 * Creates a LuceneSearchEngine on first use and returns that same instance afterwards.
 */
public static ContentSearchEngine getContentSearchEngine() {
	if (cse == null) cse = new LuceneSearchEngine();
	return cse;
}

/**
 * Keyed by account id. The stored Account object itself is kept, so later changes to it show up in
 * restorePwdFromCache.
 */
public static Hashtable pwdCache = new Hashtable(); // stores Account objects

public static void storePwdInCache(Account acnt) {
	pwdCache.put(acnt.id,acnt);
}

/**
 * Copies the four credential fields back only when an entry exists for the account id; otherwise
 * the account is left unchanged.
 */
public static void restorePwdFromCache(Account acnt) {
	Account pwdAcnt = (Account)pwdCache.get(acnt.id);
	if (pwdAcnt != null) {
		acnt.inUser = pwdAcnt.inUser;
		acnt.inPass = pwdAcnt.inPass;
		acnt.outUser = pwdAcnt.outUser;
		acnt.outPass = pwdAcnt.outPass;
	}
}

/**
 * Reads the setting "winpos." plus the lower-cased id, stored as "x,y", and uses (100,100) when it
 * is absent. A coordinate beyond the maximum window bounds is replaced by the screen centre:
 * "1900,300" on a 1280-wide area keeps y 300 and moves x to the centre. A malformed value is
 * printed and null is returned.
 */
public static Point getWindowPosition(String winId) {
	Point pt = null;
	try {
		String spos = null;
		spos = storage.getSettingsValue(new StringBuffer("winpos.").append(winId.toLowerCase()).toString());

		int x = 100;
		int y = 100;

		if (spos != null) {
			int idx = spos.indexOf(',');
			x = Integer.parseInt(spos.substring(0, idx));
			y = Integer.parseInt(spos.substring(idx + 1, spos.length()));
			
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			Rectangle bounds = ge.getMaximumWindowBounds();
			
			Point center = ge.getCenterPoint();
			
			if (x>bounds.width) x = center.x;
			if (y>bounds.height) y = center.y;
		}

		pt = new Point(x, y);
	} catch (Exception exc) {
		exc.printStackTrace();
	}
	return pt;
}

/**
 * Writes the position in the same "x,y" form that getWindowPosition parses, under the same
 * lower-cased key.
 */
public static void setWindowPosition(String winId, Point position) {
	try {
		storage.setSettingsValue(new StringBuffer("winpos.").append(winId.toLowerCase()).toString(),
								 new StringBuffer().append(position.x).append(",").append(position.y).toString());
	} catch (Exception exc) {
		exc.printStackTrace();
	}
}


public static boolean isShowMessageInline() {
	return showMessageInline;
}

/**
 * Pushes the change to mainFrame at once; unlike the other preferences it is not written to
 * storage here.
 */
public static void setShowMessageInline(boolean showMessageInline) {
	Context.showMessageInline = showMessageInline;
	mainFrame.updateShowMessageInline();
}

/**
 * Clears only the ICONIFIED bit, so other state bits such as MAXIMIZED_BOTH survive.
 */
public static void deiconify(JFrame frame) {
	int state = frame.getExtendedState();
	state&=~JFrame.ICONIFIED;
	frame.setExtendedState(state);
}

public static void iconify(JFrame frame) {
	int state = frame.getExtendedState();
	state|=JFrame.ICONIFIED;
	frame.setExtendedState(state);
}

/**
 * Persists the flag before refreshing the frame. Going back online also applies pending account
 * changes through IMAPContext.
 */
public static void setWorkOffline(boolean offline) throws Exception {
	workOffline = offline;
	storage.setSettingsValue("work_offline",String.valueOf(offline));
	mainFrame.refreshWorkOffline();
	if (!workOffline) IMAPContext.applyAllAcntDMChanges();
}

/**
 * AuthenticationFailedException is a MessagingException subclass, so both checks run for it. A
 * cause of IOException, including UnknownHostException, also counts as a connection problem.
 */
public static boolean isConnectionProblem(Exception exc) {
	boolean connProblem = false;
	if (exc instanceof AuthenticationFailedException) {
		if (exc.toString().toLowerCase().indexOf("eof on socket") != -1) connProblem = true;
	}
	if (exc instanceof MessagingException) {
		if (exc.toString().toLowerCase().indexOf("connect failed") != -1) connProblem = true;
		
		Throwable t = exc.getCause();
		if (t != null) {
			if ((t instanceof UnknownHostException) || (t instanceof IOException)) connProblem = true;
		}
	}
	return connProblem;
};

/**
 * Asks the user only for connection problems. On Yes, the account's dmStat is set to DM_NOSYNC and
 * saved, and true is returned. A refusal or a failed save returns false.
 */
public static boolean gonnaWorkOffline(Exception e, Account acnt) {
	if (!isConnectionProblem(e)) return false;
	
	String msg = Strings.getString("MessageRow.goOffline");
	if (AlertDialog.showMessageDialog(null,msg,e,
		AlertDialog.ERROR_ALERT,AlertDialog.YES_NO_OPTION,null) != AlertDialog.YES_OPTION)
	{
		return false;
	}
	try {
		acnt.dmStat = Account.DM_NOSYNC;
		storage.saveAccount(acnt,false);
		return true;
	}
	catch (Exception exc) {
		exc.printStackTrace();
		AlertDialog.showErrorDialog(exc);
		return false;
	}
}

private static MP3 mp3 = null;

public static synchronized ImageIcon getImageIcon(String name) {
	// Failed loads are not cached, so the next call tries the resource again. Names are resolved
	// under /dornelix/gui/.
	Object iconObject = iconCache.get(name);
	
	ImageIcon icon = null;
	
	if (iconObject == null) {
		try {
			// The class used for resource lookup is resolved once and kept in resourceClass; the
			// method is synchronized so the cache and that field are filled by one caller at a
			// time. Any exception while loading is printed and null is returned.
			Class cls = resourceClass;
			if (cls == null) {
				try {
					cls = Class.forName("dornelix.gui.Context");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				resourceClass = cls;
			}
			
			icon = new ImageIcon(cls.getResource(new StringBuffer(myPackagePath).append(name).toString()));
			iconCache.put(name,icon);
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	else icon = (ImageIcon)iconObject;

	return icon;
}

static Class resourceClass; // class used to load icon resources

public static void debugStr(String str) {
	if (DEBUG) {
		System.out.println(new StringBuffer("DEBUG: ").append(str).toString());
		System.out.flush();
	}
}

/**
 * These tray calls do nothing when no tray notify class was configured.
 */
public static void initTray() {
	if (trayNotify != null) trayNotify.initTray();
}

public static void unsetTrayNewMsg() {
	if (trayNotify != null) trayNotify.unsetTrayNewMsg();
}

public static void setTrayNewMsg(ReceivingResult result) {
	if (trayNotify != null) trayNotify.setTrayNewMsg(result);
}

public static void playNewMsgSound() {
	// The sound file path is relative to the working directory. The player is created once, and a
	// sound that is still playing is not restarted.
	if (mp3 == null) mp3 = new MP3("./sound/newmsg.mp3");
	if (!mp3.isRunning()) mp3.play();
}

public static void stopNewMsgSound() {
	if (mp3 != null && mp3.isRunning()) mp3.close();
}

public static String getTrayNewMsgTxt(ReceivingResult result) {
	// Joins the localised label, ": " and the count of new messages, such as "New messages: 3".
	return new StringBuffer(String.valueOf(Strings.getString("Context.trayNewMsg"))).append(": ").append(result.getNew()).toString();
}

private static ContentPane getCurCtntPaneObject() throws Exception {
	// Builds a new content pane instance on every call; the class needs a public no-argument
	// constructor.
	Class ccpClass = Class.forName(contentPane);
	Constructor ct = ccpClass.getConstructor((java.lang.Class[])null);
	return (ContentPane)ct.newInstance((java.lang.Object[])null);
}

// Tells whether the current content pane needs AWT.
public static boolean contentPaneNeedAwt() {
	// Any failure to build the pane is printed and reported as false.
	boolean needAwt = false;
	try {
		needAwt = getCurCtntPaneObject().needAwt();
	}
	catch (Exception e) {e.printStackTrace();}
	return needAwt;
}

/**
 * Set at the end of loadSettings from the settings bundle; it stays null when the key is absent.
 */
public static String lookAndFeelClass = null;

}
