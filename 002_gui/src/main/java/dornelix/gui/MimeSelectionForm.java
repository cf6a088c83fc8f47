/*
 * Shows a fixed list of MIME types and prefixes in a single-selection list and passes the entry
 * picked to the MtypeFormFrame given by setParent, then closes. A choice is made with the Select
 * button or a double click. The list stays empty until listMimeTypes is called, and setParent has
 * to come before any choice, since the choice goes straight to that parent. Closing by the window,
 * Cancel or a choice stores the window position first.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Offers common MIME types for the MIME type form. A prefix such as "image/" serves every type
 * that starts with it (Context.getProgram).
 */
public class MimeSelectionForm extends JFrame
{
	static final long serialVersionUID = 5523198730146623409L;

	private final String WIN_ID = "mime_select";

	/**
	 * Entries ending in "/" are the prefixes. The list shows the array in this order, so each
	 * prefix sits just before the full types it covers.
	 */
	static final String[] MIME_TYPES = { "application/", "application/msword", "application/octet-stream",
			"application/pdf", "application/rtf", "application/vnd.ms-excel", "application/vnd.ms-powerpoint",
			"application/zip", "audio/", "audio/mpeg", "image/", "image/gif", "image/jpeg", "image/png",
			"message/rfc822", "text/", "text/html", "text/plain", "video/", "video/mpeg" };

	private JPanel jContentPane = null;
	private JList jListMimeTypes = null;
	private JButton jbSelect = null;
	private JButton jbCancel = null;
	private MtypeFormFrame parent = null;

	public MimeSelectionForm()
	{
		super();
		initialize();

		//	restore window position
		this.setLocation(Context.getWindowPosition(WIN_ID));
	}

	private void initialize()
	{
		this.setSize(300, 360);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(java.awt.event.WindowEvent e)
			{
				this_windowClosing(e);
			}
		});
		this.setContentPane(getJContentPane());
		this.setTitle(Strings.getString("MimeSelectionForm.title"));
	}

	void this_windowClosing(WindowEvent e)
	{
		Context.setWindowPosition(WIN_ID, this.getLocation());
	}

	private JPanel getJContentPane()
	{
		if (jContentPane == null)
		{
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(new JScrollPane(getJListMimeTypes()), BorderLayout.CENTER);
			JPanel buttons = new JPanel();
			buttons.add(getJbSelect());
			buttons.add(getJbCancel());
			jContentPane.add(buttons, BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	private JList getJListMimeTypes()
	{
		if (jListMimeTypes == null)
		{
			jListMimeTypes = new JList();
			jListMimeTypes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			jListMimeTypes.addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					// A double click acts as Select on the current selection; its first click has
					// already selected the row. A single click only selects.
					if (e.getClickCount() == 2) jbSelect_actionPerformed(null);
				}
			});
		}
		return jListMimeTypes;
	}

	private JButton getJbSelect()
	{
		if (jbSelect == null)
		{
			jbSelect = new JButton();
			jbSelect.setText(Strings.getString("AddressesFrame.selectButton"));
			jbSelect.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					jbSelect_actionPerformed(e);
				}
			});
		}
		return jbSelect;
	}

	private JButton getJbCancel()
	{
		if (jbCancel == null)
		{
			jbCancel = new JButton();
			jbCancel.setText(Strings.getString("cancelButton"));
			jbCancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The position is stored by hand here because dispose alone does not raise
					// windowClosing.
					this_windowClosing(null);
					dispose();
				}
			});
		}
		return jbCancel;
	}

	/**
	 * Hands the chosen type to the MIME type form and closes; nothing chosen does nothing.
	 */
	void jbSelect_actionPerformed(ActionEvent e)
	{
		// getSelectedValue is null when nothing is chosen, which also covers a double click on the
		// list before listMimeTypes has filled it.
		Object mimeType = jListMimeTypes.getSelectedValue();
		if (mimeType == null) return;

		parent.setMimeTypeField((String) mimeType);
		// The position is stored before dispose, in the same order as Cancel.
		this_windowClosing(null);
		dispose();
	}

	public void setParent(MtypeFormFrame parent)
	{
		this.parent = parent;
	}

	public void listMimeTypes()
	{
		// Gives the list a new model over MIME_TYPES and replaces any earlier entries, so calling
		// this again just lists the same types once more.
		jListMimeTypes.setListData(MIME_TYPES);
	}
}
