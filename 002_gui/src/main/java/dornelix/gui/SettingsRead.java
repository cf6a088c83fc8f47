/*
 * Settings panel for how messages are read: an editable combo picks the message viewer, and two
 * check boxes switch picture hiding and inline display. Each control's listener marks the panel
 * changed and passes the flag up to the owning SettingsFrame. applyChanges then writes the values
 * both to the settings store and to the matching Context fields. Ticking inline display also
 * resets the viewer combo to the first entry of Context.ctntPanes. All controls take their
 * starting values from Context when they are built.
 */
package dornelix.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import dornelix.core.common.ComUtils;

public class SettingsRead extends JPanel implements SettingsPanel
{
	static final long serialVersionUID = 5641570478220254063L;
	/**
	 * Set by any control change and cleared at the end of applyChanges; while false, applyChanges
	 * returns at once. If a storage write throws, it stays true.
	 */
	private boolean stateChanged = false;
	/**
	 * Owning frame supplied through setParent; it stays null until then, and change notices are
	 * simply not forwarded.
	 */
	private SettingsFrame parent = null;
	private JLabel jlCtntPane = null;
	private JComboBox jcbCtntPane = null;
	private JCheckBox jcbHidePictures = null;
	private JCheckBox jcbShowMessageInline = null;

	public SettingsRead()
	{
		initialize();
	}

	private void initialize()
	{
		jlCtntPane = new JLabel();

		jlCtntPane.setText(Strings.getString("SettingsFrame.messageViewer"));
		jlCtntPane.setPreferredSize(new Dimension(280, 16));
		this.setSize(300, 200);
		this.setPreferredSize(new Dimension(300, 200));
		this.add(jlCtntPane, null);
		// The viewer combo must be built before the inline check box, because that box's second
		// listener writes into jcbCtntPane.
		this.add(getJcbCtntPane(), null);
		this.add(getJcbHidePictures(), null);
		this.add(getJcbShowMessageInline(), null);
	}

	/**
	 * Also runs the parent frame's setStateChanged once setParent has supplied one.
	 */
	void setStateChanged()
	{
		stateChanged = true;
		if (parent != null)
			parent.setStateChanged();
	}

	@Override
	public void applyChanges() throws Exception
	{
		//	return immediately, if nothing changed
		if (!stateChanged)
			return;

		//	message viewer program
		String ctntPane = ComUtils.nvl((String) jcbCtntPane.getSelectedItem()).trim();
		// A blank viewer entry keeps the previously stored content pane instead of saving an empty
		// value.
		if (!ctntPane.equals(""))
		{
			Context.storage.setSettingsValue("content_pane", ctntPane);
			Context.contentPane = ctntPane;
		}

		//	hide pictures
		Context.storage.setSettingsValue("hide_pictures", String.valueOf(jcbHidePictures.isSelected()));
		Context.hidePictures = jcbHidePictures.isSelected();

		//	show message inline
		Context.storage.setSettingsValue("show_message_inline", String.valueOf(jcbShowMessageInline.isSelected()));
		Context.setShowMessageInline(jcbShowMessageInline.isSelected());

		//	reset state
		stateChanged = false;
	}

	@Override
	public void readSettings() throws Exception
	{
	}

	@Override
	public void setParent(SettingsFrame parent)
	{
		this.parent = parent;
	}

	private JComboBox getJcbCtntPane()
	{
		if (jcbCtntPane == null)
		{
			jcbCtntPane = new JComboBox(Context.ctntPanes);
			jcbCtntPane.setPreferredSize(new Dimension(280, 20));
			// Editable, so a viewer that is not in Context.ctntPanes can be typed in;
			// getSelectedItem then returns the typed text.
			jcbCtntPane.setEditable(true);
			jcbCtntPane.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					setStateChanged();
				}
			});
			jcbCtntPane.setSelectedItem(Context.contentPane);
		}
		return jcbCtntPane;
	}

	private JCheckBox getJcbHidePictures()
	{
		if (jcbHidePictures == null)
		{
			jcbHidePictures = new JCheckBox();
			jcbHidePictures.setText(Strings.getString("SettingsFrame.hidePictures"));
			jcbHidePictures.setPreferredSize(new Dimension(280, 16));
			jcbHidePictures.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					setStateChanged();
				}
			});
			jcbHidePictures.setHorizontalTextPosition(SwingConstants.LEADING);
			jcbHidePictures.setSelected(Context.hidePictures);
		}
		return jcbHidePictures;
	}

	private JCheckBox getJcbShowMessageInline()
	{
		if (jcbShowMessageInline == null)
		{
			jcbShowMessageInline = new JCheckBox();
			jcbShowMessageInline.setPreferredSize(new Dimension(280, 16));
			jcbShowMessageInline.setText(Strings.getString("SettingsFrame.showMessageInline"));
			jcbShowMessageInline.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					setStateChanged();
				}
			});
			jcbShowMessageInline.setHorizontalTextPosition(SwingConstants.LEADING);
			jcbShowMessageInline.setSelected(Context.isShowMessageInline());
			// Second listener on the same box: choosing inline display selects the first
			// Context.ctntPanes entry in the viewer combo, which raises that combo's own change
			// event too.
			jcbShowMessageInline.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					if (jcbShowMessageInline.isSelected())
					{
						jcbCtntPane.setSelectedItem(Context.ctntPanes[0]);
					}
				}
			});
		}
		return jcbShowMessageInline;
	}

}
