/*
 * Storage settings panel: a text field plus a unit combo set the database message size limit, and
 * a button runs storage optimisation after confirmation. The stored size is shown scaled down to
 * the largest unit it exceeds. On apply it is multiplied back to a plain count and written to the
 * settings store, Context._db_message_max_size and the storage object. Key and focus adapters on
 * the field mark the panel changed and check its format. Changes reach the owning SettingsFrame
 * through setStateChanged.
 */
package dornelix.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class SettingsStorage extends JPanel implements SettingsPanel
{
	static final long serialVersionUID = 4765712854418232360L;
	private JButton jButtonOptimize = null;
	private SettingsFrame parent = null;
	private JLabel jlDbMsgMaxSize = null;
	/**
	 * Package-visible so that SizeFieldKeyAdapter and SizeFieldFocusAdapter can read it.
	 */
	JTextField jtfDbMsgMaxSize = null;
	private JComboBox jcbSizeUnits = null;
	private JLabel jlSpace1 = null;
	private boolean stateChanged = false;

	public SettingsStorage()
	{
		initialize();
	}

	private void initialize()
	{
		jlSpace1 = new JLabel();
		jlSpace1.setText("----------------------------------------------------------------");

		jlSpace1.setHorizontalTextPosition(SwingConstants.CENTER);
		jlSpace1.setHorizontalAlignment(SwingConstants.CENTER);
		jlSpace1.setPreferredSize(new Dimension(270, 16));
		jlDbMsgMaxSize = new JLabel();
		jlDbMsgMaxSize.setText(Strings.getString("SettingsFrame.dbMsgMaxSize"));
		jlDbMsgMaxSize.setPreferredSize(new Dimension(270, 16));
		this.setSize(300, 200);
		this.setPreferredSize(new Dimension(300, 200));
		this.add(jlDbMsgMaxSize, null);
		this.add(getJtfDbMsgMaxSize(), null);
		this.add(getJcbSizeUnits(), null);
		this.add(jlSpace1, null);

		this.add(getJButtonOptimize(), null);
	}

	private JButton getJButtonOptimize()
	{
		if (jButtonOptimize == null)
		{
			jButtonOptimize = new JButton();
			jButtonOptimize.setText(Strings.getString("SettingsFrame.optimizeButton"));
			jButtonOptimize.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					jButtonOptimize_actionPerformed(e);
				}
			});
		}
		return jButtonOptimize;
	}

	void jButtonOptimize_actionPerformed(ActionEvent e)
	{
		//	verify, whether the frame is visible
		parent.isVisible();

		//	verify, whether the database is optimizable
		if (!Context.storage.isOptimizable())
		{
			AlertDialog.showInfoDialog(Strings.getString("SettingsFrame.noOptimization"));
			return;
		}

		// Optimisation runs only when the user answers OK; any other answer leaves the database
		// untouched.
		int response = AlertDialog.showConfirmDialog(Strings.getString("SettingsFrame.optimizeConfirm"), AlertDialog.OK_CANCEL_OPTION);

		if (response != AlertDialog.OK_OPTION)
			return;

		try
		{
			Context.storage.optimize();
		}
		catch (Exception exc)
		{
			// A failed optimisation is reported in a dialog and is not rethrown.
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}

	@Override
	public void applyChanges() throws Exception
	{
		//	return immediately, if nothing changed
		if (!stateChanged)
			return;

		//	database storage
		String str = jtfDbMsgMaxSize.getText().trim();
		// -1 marks a blank field and is saved without unit scaling. Otherwise, for example, "5"
		// with unit index 2 becomes 5 * 1024^2 = 5242880.
		int size = -1;
		if (!str.equals(""))
			size = Integer.parseInt(str);
		//	unit index 0, 1, 2 means factor 1, 1024, 1024 * 1024
		if (size != -1)
			size *= (int) Math.pow(1024, jcbSizeUnits.getSelectedIndex());

		// The value is written to the persisted settings, then to the Context copy, then to the
		// live storage object.
		Context.storage.setSettingsValue("db_message_max_size", String.valueOf(size));
		Context._db_message_max_size = size;
		Context.storage.setDbMessageMaxSize(Context._db_message_max_size);

		//	reset state
		stateChanged = false;
	}

	@Override
	public void readSettings() throws Exception
	{
		//	max database size
		int size = Context._db_message_max_size;
		// Shows the value in the largest unit it strictly exceeds: 5242880 becomes 5, exactly
		// 1048576 becomes 1024, 2048 becomes 2, and -1 stays -1.
		if (size > 1048576)
			size = size / 1048576;
		else if (size > 1024)
			size = size / 1024;
		jtfDbMsgMaxSize.setText(String.valueOf(size));
	}

	void setStateChanged()
	{
		stateChanged = true;
		if (parent != null)
			parent.setStateChanged();
	}

	@Override
	public void setParent(SettingsFrame parent)
	{
		this.parent = parent;
	}

	private JTextField getJtfDbMsgMaxSize()
	{
		if (jtfDbMsgMaxSize == null)
		{
			jtfDbMsgMaxSize = new JTextField();
			jtfDbMsgMaxSize.addKeyListener(new SizeFieldKeyAdapter(this));
			jtfDbMsgMaxSize.setPreferredSize(new Dimension(80, 20));
			jtfDbMsgMaxSize.addFocusListener(new SizeFieldFocusAdapter(this));
			TextPopup.registerComponent(jtfDbMsgMaxSize);
		}
		return jtfDbMsgMaxSize;
	}

	private JComboBox getJcbSizeUnits()
	{
		if (jcbSizeUnits == null)
		{
			jcbSizeUnits = new JComboBox(Context.sizeUnits);
			jcbSizeUnits.setPreferredSize(new Dimension(60, 20));
			int size = Context._db_message_max_size;
			int idx = 0;
			// Same thresholds as readSettings, so the unit matches the shown number; a stored -1
			// selects index 2.
			if (size > 1048576)
				idx = 2;
			else if (size > 1024)
				idx = 1;
			if (size == -1)
				jcbSizeUnits.setSelectedIndex(2);
			else
				jcbSizeUnits.setSelectedIndex(idx);
			// Attached after the initial selection, so building the combo does not mark the panel
			// changed.
			jcbSizeUnits.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					setStateChanged();
				}
			});
		}
		return jcbSizeUnits;
	}
}
