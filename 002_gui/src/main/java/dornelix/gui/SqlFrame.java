/*
 * A window with a query text area, Execute and Close buttons, and a result table whose cells
 * cannot be edited. Execute passes the text to Context.storage.executeQuery and replaces the table
 * model with the returned rows and headers. Any exception is printed and shown in an error dialog,
 * and the previous result stays in the table because the model is only replaced after a successful
 * query. The window position is restored under the key "sql" when the frame is built, and saved
 * again both when the window is closed and when Close is pressed.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

/**
 * Runs a query on the mailbox database and shows its result (Storage.executeQuery, read only).
 * An error is shown and the window stays.
 */
public class SqlFrame extends JFrame
{
	static final long serialVersionUID = 1268812207352730581L;

	/**
	 * The key under which Context stores this window's location; the constructor and
	 * this_windowClosing must use the same value.
	 */
	private final String WIN_ID = "sql";
	private JPanel jContentPane = null;
	private JTextArea jtaQuery = null;
	private JTable jTableResult = null;
	private JButton jbExecute = null;
	private JButton jbClose = null;

	public SqlFrame()
	{
		super();
		initialize();

		//	restore window position
		this.setLocation(Context.getWindowPosition(WIN_ID));
	}

	private void initialize()
	{
		this.setSize(600, 450);
		// Closing by the title bar disposes the frame, but the window listener below runs first,
		// so the location is saved while the frame still exists.
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(java.awt.event.WindowEvent e)
			{
				this_windowClosing(e);
			}
		});
		this.setContentPane(getJContentPane());
		this.setTitle(Strings.getString("SqlFrame.title"));
	}

	/**
	 * Saves only the current location and never reads the event, which is why the Close button can
	 * pass null.
	 */
	void this_windowClosing(WindowEvent e)
	{
		Context.setWindowPosition(WIN_ID, this.getLocation());
	}

	private JPanel getJContentPane()
	{
		if (jContentPane == null)
		{
			jtaQuery = new JTextArea();
			TextPopup.registerComponent(jtaQuery);
			JScrollPane queryPane = new JScrollPane(jtaQuery);
			// The width of 10 is only a minimum, because NORTH in a BorderLayout stretches the
			// pane to the frame width while keeping its preferred height of 100.
			queryPane.setPreferredSize(new Dimension(10, 100));
			jTableResult = new JTable()
			{
				static final long serialVersionUID = 1L;

				// Every cell refuses editing, so the shown result cannot be changed in the table.
				public boolean isCellEditable(int row, int column)
				{
					return false;
				}
			};
			// Columns keep their own widths, so a result with many columns scrolls sideways
			// instead of being squeezed.
			jTableResult.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			jbExecute = new JButton();
			jbExecute.setText(Strings.getString("SqlFrame.executeButton"));
			jbExecute.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					jbExecute_actionPerformed(e);
				}
			});
			jbClose = new JButton();
			jbClose.setText(Strings.getString("closeButton"));
			jbClose.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// dispose() sends no windowClosing event, so the position is saved by hand
					// first.
					this_windowClosing(null);
					dispose();
				}
			});
			JPanel buttons = new JPanel();
			buttons.add(jbExecute);
			buttons.add(jbClose);
			JPanel top = new JPanel(new BorderLayout());
			top.add(queryPane, BorderLayout.CENTER);
			top.add(buttons, BorderLayout.SOUTH);

			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(top, BorderLayout.NORTH);
			jContentPane.add(new JScrollPane(jTableResult), BorderLayout.CENTER);
		}
		return jContentPane;
	}

	void jbExecute_actionPerformed(ActionEvent e)
	{
		try
		{
			TableData td = Context.storage.executeQuery(jtaQuery.getText());
			// A new model is built each time, so the columns and headers always follow the latest
			// query.
			jTableResult.setModel(new DefaultTableModel(td.data, td.headers));
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}
}
