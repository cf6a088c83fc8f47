package dornelix.gui;

import static dornelix.gui.TestSupport.answerNextDialog;
import static dornelix.gui.TestSupport.chooser;
import static dornelix.gui.TestSupport.field;
import static dornelix.gui.TestSupport.onEdt;
import static dornelix.gui.TestSupport.press;
import static dornelix.gui.TestSupport.set;
import static dornelix.gui.TestSupport.waitFor;
import static dornelix.gui.TestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Service ▸ MIME types: a group is made, made default and deleted through MimesFrame; its types
 * are made through MtypeFormFrame with the type picked in MimeSelectionForm; the default group's
 * programs are the ones Context.getProgram finds, and the form's Test runs one on a file.
 */
public class MimesFrameTest {

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.startMainFrame();
	}

	@Test
	public void groupAndTypesServeProgramsAndTestRunsOne() throws Exception {
		onEdt(() -> ((JMenuItem) field(Context.mainFrame, "jmiMime")).doClick());
		MimesFrame mf = window(MimesFrame.class, 5000);
		JTable groups = field(mf, "groupsTable"), types = field(mf, "typesTable");

		onEdt(() -> press(mf, "jbGrpNew"));
		MgrpFormFrame gf = window(MgrpFormFrame.class, 5000);
		onEdt(() -> {
			set(gf, "nameField", "Here");
			press(gf, "okButton");
			int row = row(groups, MgrpTableColumns.COL_NAME, "Here");
			groups.setRowSelectionInterval(row, row);
			press(mf, "jbGrpDefault");
			assertEquals("D", groups.getValueAt(row(groups, MgrpTableColumns.COL_NAME, "Here"), MgrpTableColumns.COL_STATUS));
			assertEquals(0, types.getRowCount());
			press(mf, "jbTypeNew");
		});
		assertEquals("Here", Context.storage.getDefaultMimeGroup().name);

		// the type is picked from the list; %1 is the file the Test button runs the program on
		MtypeFormFrame tf = window(MtypeFormFrame.class, 5000);
		onEdt(() -> press(tf, "jButtonSelect"));
		MimeSelectionForm sf = window(MimeSelectionForm.class, 5000);
		onEdt(() -> {
			((JList) field(sf, "jListMimeTypes")).setSelectedValue("image/", false);
			press(sf, "jbSelect");
			assertFalse(sf.isDisplayable());
			assertEquals("image/", ((javax.swing.JTextField) field(tf, "mimeTypeField")).getText());
			set(tf, "programField", "/usr/bin/touch %1.seen");
			press(tf, "okButton");
			assertEquals(1, types.getRowCount());
		});
		String grpId = Context.storage.getDefaultMimeGroup().id;
		MimeType png = new MimeType();
		png.mimeType = "image/png";
		png.program = "/bin/png %1";
		png.mgrpId = grpId;
		Context.storage.saveMimeType(png);

		// sorted descending, the first prefix match wins; no match gives no program
		assertEquals("/bin/png %1", Context.getProgram(".png"));
		assertEquals("/usr/bin/touch %1.seen", Context.getProgram(".gif"));
		assertNull(Context.getProgram(".pdf"));

		// Test on the form of the stored type runs it through Ocm on the chosen file
		File file = Files.createTempFile(TestSupport.home.toPath(), "att", ".gif").toFile();
		onEdt(() -> {
			int row = row(types, MtypeTableColumns.COL_MIME_TYPE, "image/");
			types.setRowSelectionInterval(row, row);
			press(mf, "jbTypeEdit");
		});
		MtypeFormFrame ef = window(MtypeFormFrame.class, 5000);
		SwingUtilities.invokeLater(() -> press(ef, "jButtonTest"));
		JFileChooser fc = chooser(5000);
		SwingUtilities.invokeLater(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
		File seen = new File(file.getPath() + ".seen");
		waitFor(seen::exists, 10000);
		onEdt(() -> press(ef, "cancelButton"));

		// deleting a group that still has types asks twice and takes the types with it
		onEdt(() -> {
			int row = row(groups, MgrpTableColumns.COL_NAME, "Here");
			groups.setRowSelectionInterval(row, row);
		});
		SwingUtilities.invokeLater(() -> press(mf, "jbGrpDelete"));
		assertNotNull(answerNextDialog("okButton", 5000));
		assertEquals(Strings.getString("MimesFrame.groupNotEmpty"), answerNextDialog("yesButton", 5000));
		TestSupport.waitForOnEdt(() -> row(groups, MgrpTableColumns.COL_NAME, "Here") == -1, 5000);
		assertNull(Context.storage.getMimeGroup(grpId));
		assertEquals(0, Context.storage.getMimeTypeList(grpId, null, null, -1).size());
		onEdt(() -> press(mf, "jbClose"));
	}

	@Test
	public void ocmHandsTheOutputToTheDestination() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Ocm().run("echo ocm-out", out, true);
		assertEquals("ocm-out", out.toString().trim());
	}

	static int row(JTable table, int col, String value) {
		for (int i = 0; i < table.getRowCount(); i++)
			if (value.equals(table.getValueAt(i, col))) return i;
		return -1;
	}
}
