package dornelix.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.swing.table.JTableHeader;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

/** The start job (Client.go on a fresh home) and the sorting of the message list by a header click. */
public class StartTest {

	/** Fresh home: the schema is created after its confirm, and the main window shows the folders with the inbox selected. */
	@Test
	public void startShowsFolderTree() throws Exception {
		MainFrame mf = TestSupport.startMainFrame();
		assertEquals(Storage.getReleaseVersion(), Context.storage.getSchemaVersion());
		List<String> shown = new ArrayList<>();
		TestSupport.onEdt(() -> {
			for (int i = 0; i < mf.jTreeFolders.getRowCount(); i++) {
				Object o = ((DefaultMutableTreeNode) mf.jTreeFolders.getPathForRow(i).getLastPathComponent()).getUserObject();
				if (o instanceof Folder && !((Folder) o).getName().equals(Folder.FOLDER_LOCAL)) shown.add(((Folder) o).getName());
			}
			assertEquals(Context.getInboxFolder(), mf.getCurrentFolderId());
		});
		assertEquals(new TreeSet<>(Arrays.asList(Folder.FOLDER_INBOX, Folder.FOLDER_OUTBOX, Folder.FOLDER_SENT,
				Folder.FOLDER_DRAFT, Folder.FOLDER_TRASH)), new TreeSet<>(shown));
	}

	/** A click on the Subject header sorts the inbox by subject; a second click reverses the order. */
	@Test
	public void headerClickSortsMessages() throws Exception {
		MainFrame mf = TestSupport.startMainFrame();
		for (String subject : new String[] {"b", "a", "c"}) {
			MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
			msg.setFrom("x@localhost");
			msg.setSubject(subject);
			msg.setText("text");
			msg.saveChanges();
			Context.storage.saveMessage(Context.mailBean.getMessageHeader(msg, null), Context.getInboxFolder(), msg,
					"".hashCode(), null, null, null);
		}
		TestSupport.onEdt(() -> mf.listMessages());
		assertEquals("[c, b, a]", clickSubject(mf));
		assertEquals("[a, b, c]", clickSubject(mf));
	}

	/** Clicks the Subject column header and returns the subjects in the table's order. */
	private static String clickSubject(MainFrame mf) throws Exception {
		List<Object> subjects = new ArrayList<>();
		TestSupport.onEdt(() -> {
			JTableHeader header = mf.jTableMessages.getTableHeader();
			int col = MessageTableModel.colPos[MessageTableModel.COL_SUBJECT];
			Rectangle r = header.getHeaderRect(col);
			header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
			for (int i = 0; i < mf.jTableMessages.getRowCount(); i++) subjects.add(mf.jTableMessages.getValueAt(i, col));
		});
		return subjects.toString();
	}
}
