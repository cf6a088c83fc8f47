/*
 * Window for editing one account's header or footer signature. Choosing an account or a type calls
 * listSignatures, which clears the form and loads the matching stored Signature, if any. Edits in
 * the text area or to the Default box mark the form changed and enable Apply. applyChanges builds
 * or updates the Signature from the form and saves it through Context.storage. OK applies and
 * closes only when that succeeds, while Cancel closes without saving. OK, Cancel and the window's
 * close button all store the location under WIN_ID, which the constructor reads back.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SignaturesFrame extends JFrame
{
	static final long serialVersionUID = 6767896132312341640L;
	/**
	 * Key under which the window position is saved and restored.
	 */
	private final String WIN_ID = "signatures";
	private JPanel jContentPane = null;
	private JPanel jPanel1 = null;
	private JLabel jlLocalText = null;
	private JScrollPane jScrollPane1 = null;
	private JEditorPane jepLocalText = null;
	private JPanel jPanel2 = null;
	private JButton jbOk = null;
	private JButton jbCancel = null;
	private JButton jbApply = null;
	private JPanel jPanel3 = null;
	private JLabel jLabelAccount = null;
	private JComboBox jComboBoxAcnt = null;
	private JCheckBox jcbDefault = null;
	/**
	 * Signature currently shown; null means none is stored for the selected account and type, and
	 * applyChanges then creates one.
	 */
	private Signature signature = null;
	/**
	 * True after an edit since the last load or save; it tracks the enabled state of Apply.
	 */
	private boolean stateChanged = false;
	private JLabel jlSigType = null;
	private JComboBox jcbSigType = null;
	private JLabel jlHdrHint = null;

	public SignaturesFrame()
	{
		super();
		initialize();

		//	restore window position
		this.setLocation(Context.getWindowPosition(WIN_ID));
	}

	private void initialize()
	{
		this.setSize(431, 354);
		this.addWindowListener(new SignaturesWindowAdapter(this));
		this.setResizable(false);
		this.setContentPane(getJContentPane());
		this.setTitle(Strings.getString("Signatures.title"));
	}

	/**
	 * Saves the current location. OK and Cancel call it directly with null because dispose does
	 * not raise windowClosing.
	 */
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
			jContentPane.add(getJPanel1(), BorderLayout.CENTER);
			jContentPane.add(getJPanel2(), BorderLayout.SOUTH);
			jContentPane.add(getJPanel3(), BorderLayout.NORTH);
		}
		return jContentPane;
	}

	private JPanel getJPanel1()
	{
		if (jPanel1 == null)
		{
			jlLocalText = new JLabel();
			jlLocalText.setText(Strings.getString("Signatures.sigLocal"));
			jPanel1 = new JPanel();
			jPanel1.add(jlLocalText, null);
			jPanel1.add(getJScrollPane1(), null);
		}
		return jPanel1;
	}

	private JScrollPane getJScrollPane1()
	{
		if (jScrollPane1 == null)
		{
			jScrollPane1 = new JScrollPane();
			jScrollPane1.setPreferredSize(new Dimension(400, 170));
			jScrollPane1.setViewportView(getJepLocalText());
		}
		return jScrollPane1;
	}

	private JEditorPane getJepLocalText()
	{
		if (jepLocalText == null)
		{
			jepLocalText = new JEditorPane();
			jepLocalText.addKeyListener(new SignaturesKeyAdapter(this));
			// Edits that raise no key event, such as paste or cut from the popup menu, count too.
			jepLocalText.getDocument().addDocumentListener(new DocumentListener()
			{
				@Override
				public void insertUpdate(DocumentEvent e)
				{
					setStateChanged();
				}

				@Override
				public void removeUpdate(DocumentEvent e)
				{
					setStateChanged();
				}

				// Attribute-only changes are ignored; only inserted or removed text counts as an
				// edit.
				@Override
				public void changedUpdate(DocumentEvent e)
				{
				}
			});
			TextPopup.registerComponent(jepLocalText);
		}
		return jepLocalText;
	}

	private JPanel getJPanel2()
	{
		if (jPanel2 == null)
		{
			jPanel2 = new JPanel();
			jPanel2.setPreferredSize(new Dimension(10, 40));
			jPanel2.add(getJbOk(), null);
			jPanel2.add(getJbApply(), null);
			jPanel2.add(getJbCancel(), null);
		}
		return jPanel2;
	}

	private JButton getJbOk()
	{
		if (jbOk == null)
		{
			jbOk = new JButton();
			jbOk.setText(Strings.getString("okButton"));
			jbOk.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					jbOk_actionPerformed(e);
				}
			});
		}
		return jbOk;
	}

	void jbOk_actionPerformed(ActionEvent e)
	{
		// A false result, from a failed save or from no selected account, keeps the window open so
		// the input is not lost.
		if (applyChanges())
		{
			this_windowClosing(null);
			dispose();
		}
	}

	private JButton getJbCancel()
	{
		if (jbCancel == null)
		{
			jbCancel = new JButton();
			jbCancel.setText(Strings.getString("cancelButton"));
			jbCancel.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					this_windowClosing(null);
					dispose();
				}
			});
		}
		return jbCancel;
	}

	private JButton getJbApply()
	{
		if (jbApply == null)
		{
			jbApply = new JButton();
			jbApply.setText(Strings.getString("applyButton"));
			// Stays disabled until setStateChanged enables it.
			jbApply.setEnabled(false);
			jbApply.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					applyChanges();
				}
			});
		}
		return jbApply;
	}

	boolean applyChanges()
	{
		//	return immediately, if nothing changed
		if (!stateChanged)
			return true;

		boolean result = false;

		//	create Signature object, if necessary
		if (signature == null)
		{
			Account acnt = (Account) jComboBoxAcnt.getSelectedItem();
			String sigType = String.valueOf(jcbSigType.getSelectedIndex());
			if ((acnt == null) || (sigType == null))
				return result;
			signature = new Signature();

			//	account id and signature type are set only for a new signature
			signature.acntId = acnt.id;
			signature.sigType = sigType;
		}

		//	status
		if (jcbDefault.isSelected())
			signature.status = "D";
		else
			signature.status = "0";		//	status 0 = not default

		//	local signature
		String sigText = jepLocalText.getText().trim();
		// Blank text is saved as null rather than as an empty string.
		if (sigText.equals(""))
			sigText = null;
		signature.sigLocal = sigText;

		//	save signature
		try
		{
			// Only a successful save clears the changed state; after an exception Apply stays
			// enabled, so the user can press it again.
			Context.storage.saveSignature(signature);
			result = true;

			//	reset state
			stateChanged = false;
			jbApply.setEnabled(false);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}

		return result;
	}

	private JPanel getJPanel3()
	{
		if (jPanel3 == null)
		{
			jlHdrHint = new JLabel();
			jlHdrHint.setText(Strings.getString("Signatures.sigHdrHint"));
			jlHdrHint.setHorizontalAlignment(SwingConstants.CENTER);
			jlHdrHint.setForeground(Color.blue);
			jlHdrHint.setPreferredSize(new Dimension(360, 16));
			jlSigType = new JLabel();
			jlSigType.setText(Strings.getString("Signatures.sigType"));
			jlSigType.setHorizontalAlignment(SwingConstants.TRAILING);
			jlSigType.setPreferredSize(new Dimension(95, 16));
			jLabelAccount = new JLabel();
			jLabelAccount.setText(Strings.getString("accountComboBox"));
			jLabelAccount.setPreferredSize(new Dimension(105, 16));
			jPanel3 = new JPanel();
			jPanel3.setPreferredSize(new Dimension(10, 80));
			jPanel3.add(jLabelAccount, null);
			jPanel3.add(getJComboBoxAcnt(), null);
			jPanel3.add(jlSigType, null);
			jPanel3.add(getJcbSigType(), null);
			jPanel3.add(getJcbDefault(), null);
			jPanel3.add(jlHdrHint, null);
		}
		return jPanel3;
	}

	private JComboBox getJComboBoxAcnt()
	{
		if (jComboBoxAcnt == null)
		{
			Object[] senderAddresses = null;
			try
			{
				// A failure to load accounts or the default account is only printed; the combo is
				// then built empty or left with its first item selected.
				senderAddresses = Context.storage.getAccounts(null).toArray();
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}

			Account defAcnt = null;
			try
			{
				defAcnt = Context.storage.getDefaultAccount();
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}

			if (senderAddresses == null)
				jComboBoxAcnt = new JComboBox();
			else
				jComboBoxAcnt = new JComboBox(senderAddresses);

			// Selected before the item listener is attached, so this initial choice does not run
			// listSignatures.
			if (defAcnt != null)
				jComboBoxAcnt.setSelectedItem(defAcnt);
			jComboBoxAcnt.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					jComboBoxAcnt_itemStateChanged(e);
				}
			});
			jComboBoxAcnt.setPreferredSize(new Dimension(240, 20));
		}
		return jComboBoxAcnt;
	}

	/**
	 * Switching the account reloads the form, which drops edits that were not yet applied.
	 */
	void jComboBoxAcnt_itemStateChanged(ItemEvent e)
	{
		listSignatures();
	}

	void initState()
	{
		// Resets the form for a fresh load. stateChanged is cleared after setText because clearing
		// the text raises document events that set it.
		signature = null;
		jcbDefault.setSelected(false);
		jepLocalText.setText("");
		stateChanged = false;
		jbApply.setEnabled(false);
	}

	public void listSignatures()
	{
		// Loads the stored signature for the selected account and type. When none exists, it
		// checks the other type only to copy its Default flag, and leaves signature null with
		// empty text. For example, for an account whose footer has status D, selecting header
		// shows empty text with Default ticked.
		Account acnt = (Account) jComboBoxAcnt.getSelectedItem();
		String sigType = String.valueOf(jcbSigType.getSelectedIndex());
		if ((acnt == null) || (sigType == null))
			return;

		try
		{
			this.initState();

			//	retrieve signature
			Signature sig = Context.storage.getSignature(acnt.id, sigType);
			if (sig == null)
			{
				if (sigType.equals(Signature.SIG_HEADER))
					sigType = Signature.SIG_FOOTER;
				else if (sigType.equals(Signature.SIG_FOOTER))
					sigType = Signature.SIG_HEADER;

				// Only the counterpart's status is used; its text and key are not taken over, so a
				// save still creates a record of the selected type.
				sig = Context.storage.getSignature(acnt.id, sigType);
				//	status D = default
				if ((sig != null) && (sig.status.equalsIgnoreCase("D")))
					jcbDefault.setSelected(true);

				return;
			}
			// The fields are filled programmatically. setSelected raises no action event; setText
			// raises document events, so the state is reset after it and loading does not enable
			// Apply.
			signature = sig;

			//	status D = default
			if (sig.status.equalsIgnoreCase("D"))
				jcbDefault.setSelected(true);
			if (sig.sigLocal != null)
				jepLocalText.setText(sig.sigLocal);
			stateChanged = false;
			jbApply.setEnabled(false);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}

	private JCheckBox getJcbDefault()
	{
		if (jcbDefault == null)
		{
			jcbDefault = new JCheckBox();
			jcbDefault.setText(Strings.getString("fieldDefault"));
			jcbDefault.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					setStateChanged();
				}
			});
			jcbDefault.setHorizontalTextPosition(SwingConstants.LEADING);

		}
		return jcbDefault;
	}

	public void setStateChanged()
	{
		// Once set, the flag stays until applyChanges or initState clears it, so further key and
		// document events change nothing.
		if (stateChanged)
			return;

		stateChanged = true;
		jbApply.setEnabled(true);
	}

	private JComboBox getJcbSigType()
	{
		if (jcbSigType == null)
		{
			// Item order fixes the saved type code: index 0 becomes SIG_HEADER "0" and index 1
			// becomes SIG_FOOTER "1", through String.valueOf of the index.
			String[] sigTypes = new String[] { Strings.getString("Signatures.sigTypeHdr"),
					Strings.getString("Signatures.sigTypeFooter") };
			jcbSigType = new JComboBox(sigTypes);
			jcbSigType.setPreferredSize(new Dimension(180, 20));
			// Each type change reloads the form through listSignatures, dropping edits not yet
			// applied.
			jcbSigType.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					listSignatures();
				}
			});
		}
		return jcbSigType;
	}

}
