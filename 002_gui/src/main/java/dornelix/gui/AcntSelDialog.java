package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Modal dialog that asks which account to use for a sender address and can remember the choice for
 * that sender or for every sender.
 */
public class AcntSelDialog extends JDialog {

  /**
   * Account preferences per sender address, chosen via the
   * "same sender" checkbox on the account selection dialog.
   */
  private static Hashtable htForSameSender = null;

  /**
   * Account preference for all senders
   */
  private static Account acntForAll = null;

  /**
   * Placeholder account returned when no account was chosen.
   */
  public static final Account DUMMY_ACCOUNT = new Account();

  /**
   * Reset account preference.
   */
  public static void resetAcntPrefs() {
    htForSameSender = new Hashtable();
    acntForAll = null;
  }

  static final long serialVersionUID = 6767896100355641640L;
  private JPanel jContentPane = null;
  private JPanel buttonPanel = null;
  private JButton okButton = null;
  private JButton cancelButton = null;
  private JPanel centerPanel = null;
  private JComboBox jcbAccount = null;
  private JLabel jlAccount = null;
  /**
   * Static so the static showAccountDialog can read it after the modal dialog is disposed. It is
   * cleared when a dialog is shown and written by OK and Cancel, so closing the window gives null.
   */
  private static Account result = null;
  private String email = null;

  private JTextArea jtaMatchAddr = null;

  /**
   * Package-private so the text area's click handler can toggle it.
   */
  JCheckBox jcbMatchAddr = null;

  private JLabel jlAddrFrom = null;
  private JLabel jlAddrFromVal = null;

  private JCheckBox jcbForSameSender = null;
  private JCheckBox jcbForAll = null;

  /**
   * This method initializes
   */
  public AcntSelDialog(String email) {
    super();
    this.email = email;
    initialize();
  }

  /**
   * This method initializes this
   *
   */
  private void initialize() {
    this.setSize(324, 255);
    this.setTitle(Strings.getString("AcntSelDialog.title")); //$NON-NLS-1$
    this.setContentPane(getJContentPane());
  }

  /**
   * This method initializes jContentPane
   *
   * @return javax.swing.JPanel
   */
  private JPanel getJContentPane() {
    if (jContentPane == null) {
      jContentPane = new JPanel();
      jContentPane.setLayout(new BorderLayout());
      jContentPane.add(getButtonPanel(), BorderLayout.SOUTH);
      jContentPane.add(getCenterPanel(), BorderLayout.CENTER);
    }
    return jContentPane;
  }

  /**
   * This method initializes buttonPanel
   *
   * @return javax.swing.JPanel
   */
  private JPanel getButtonPanel() {
    if (buttonPanel == null) {
      buttonPanel = new JPanel();
      buttonPanel.setPreferredSize(new Dimension(10, 35));
      buttonPanel.add(getOkButton(), null);
      buttonPanel.add(getCancelButton(), null);
    }
    return buttonPanel;
  }

  /**
   * This method initializes okButton
   *
   * @return javax.swing.JButton
   */
  private JButton getOkButton() {
    if (okButton == null) {
      okButton = new JButton();
      okButton.setText(Strings.getString("okButton")); //$NON-NLS-1$
      okButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // If "for all" and "same sender" are both ticked, only "for all" is stored.
            result = (Account)jcbAccount.getSelectedItem();
            result = (result == null) ? DUMMY_ACCOUNT : result;
            if (jcbForAll.isSelected())
              acntForAll = result;
            else if (jcbForSameSender.isSelected())
              htForSameSender.put(jlAddrFromVal.getText(), result);
            AcntSelDialog.this.dispose();
          }
        });
    }
    return okButton;
  }

  /**
   * This method initializes cancelButton
   *
   * @return javax.swing.JButton
   */
  private JButton getCancelButton() {
    if (cancelButton == null) {
      cancelButton = new JButton();
      cancelButton.setText(Strings.getString("cancelButton")); //$NON-NLS-1$
      cancelButton.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Cancel always yields DUMMY_ACCOUNT. With a checkbox ticked, that placeholder is
            // remembered as the preference just like a real choice.
            result = null;
            result = (result == null) ? DUMMY_ACCOUNT : result;
            if (jcbForAll.isSelected())
              acntForAll = result;
            else if (jcbForSameSender.isSelected())
              htForSameSender.put(jlAddrFromVal.getText(), result);

            AcntSelDialog.this.dispose();
          }
        });
    }
    return cancelButton;
  }

  /**
   * This method initializes centerPanel
   *
   * @return javax.swing.JPanel
   */
  private JPanel getCenterPanel() {
    if (centerPanel == null) {
      jlAddrFromVal = new JLabel();
      jlAddrFromVal.setText(email == null ? Strings.getString("n_a") : email);//$NON-NLS-1$
      jlAddrFromVal.setFont(jlAddrFromVal.getFont().deriveFont(Font.BOLD));
      jlAddrFromVal.setPreferredSize(new Dimension(300, 16));
      jlAddrFrom = new JLabel();
      jlAddrFrom.setText(Strings.getString("ComposeFrame.fromFiled")); //$NON-NLS-1$
      jlAddrFrom.setPreferredSize(new Dimension(300, 16));
      jlAccount = new JLabel();
      jlAccount.setText(Strings.getString("accountComboBox")); //$NON-NLS-1$
      jlAccount.setPreferredSize(new Dimension(300, 16));
      centerPanel = new JPanel();
      centerPanel.add(jlAddrFrom, null);
      centerPanel.add(jlAddrFromVal, null);
      centerPanel.add(jlAccount, null);
      // The combo box must be created before the match checkbox, because the checkbox handler
      // refills it.
      centerPanel.add(getJcbAccount(), null);
      centerPanel.add(getJcbMatchAddr(), null);
      centerPanel.add(getJtaMatchAddr(), null);
      centerPanel.add(getJcbForSameSender(), null);
      centerPanel.add(getJcbApplyForAll(), null);
    }
    return centerPanel;
  }

  /**
   * This method initializes jcbAccount
   *
   * @return javax.swing.JComboBox
   */
  private JComboBox getJcbAccount() {
    if (jcbAccount == null) {
      
      // If loading fails, acnts stays null and the combo box starts empty rather than aborting the
      // dialog.
      Object acnts[] = null;

      try {
        acnts = Context.storage.getAccounts(email).toArray();
      }
      catch (Exception exc) { exc.printStackTrace(); }

      Account defAcnt = null;

      // A default account is preselected only when no sender is known, which matches the
      // unfiltered list the match checkbox shows when it is off.
      if (email == null)
        try {
          defAcnt = Context.storage.getDefaultAccount();
        }
        catch (Exception exc) {AlertDialog.showErrorDialog(exc);};

      if (acnts == null)
        jcbAccount = new JComboBox();
      else
        jcbAccount = new JComboBox(acnts);
      if (defAcnt != null)
        jcbAccount.setSelectedItem(defAcnt);
      jcbAccount.setPreferredSize(new Dimension(300, 20));
    }
    return jcbAccount;
  }

  /**
   * Centres on the screen and shrinks the dialog to the usable window area. For example, a 324x255
   * dialog with centre point (960,540) gets x = 960-162 = 798 and y = 540-127 = 413 (integer
   * halves).
   */
  private void center() {
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    Point center = ge.getCenterPoint();
    Rectangle bounds = ge.getMaximumWindowBounds();
    int w = Math.min(getWidth(), bounds.width);
    int h = Math.min(getHeight(), bounds.height);
    int x = center.x - w/2;
    int y = center.y - h/2;
    setBounds(x, y, w, h);
    if (isVisible()) this.validate();
  }

  /**
   * A per-sender entry is used only when no "for all" account is set. Hashtable rejects a null
   * key, so email must not be null when the table is consulted.
   */
  public static Account getPrefAcnt(String email) {
    Account result = acntForAll;
    if (result == null)
      result = (Account)htForSameSender.get(email);
    return result;
  }

  /**
   * setModal must come before setVisible so that setVisible blocks until OK or Cancel disposes the
   * dialog, or the window is closed. Only then is result current; null when the window was closed.
   */
  public static Account showAccountDialog(String email) {
    AcntSelDialog asd = new AcntSelDialog(email);
    asd.center();
    asd.setModal(true);
    result = null;
    asd.setVisible(true);
    return result;
  }

  private JTextArea getJtaMatchAddr() {
    if (jtaMatchAddr == null) {
      jtaMatchAddr = new JTextArea();
      jtaMatchAddr.setPreferredSize(new Dimension(270, 38));
      jtaMatchAddr.setEditable(false);
      jtaMatchAddr.setText(Strings.getString("AcntSelDialog.matchAddr")); //$NON-NLS-1$
      jtaMatchAddr.setLineWrap(true);
      jtaMatchAddr.addMouseListener(
        new MouseAdapter() {
          public void mouseClicked(MouseEvent e) {
            // setSelected does not fire an ActionEvent, so the list refresh is called by hand. Its
            // null event is never read. A disabled checkbox (no sender address) is left as it is.
            if (!jcbMatchAddr.isEnabled())
              return;
            jcbMatchAddr.setSelected(!jcbMatchAddr.isSelected());
            jcbMatchAddr_actionPerformed(null);
          }
        });
      jtaMatchAddr.setForeground(Color.black);
    }
    return jtaMatchAddr;
  }

  private JCheckBox getJcbMatchAddr() {
    if (jcbMatchAddr == null) {
      jcbMatchAddr = new JCheckBox();
      jcbMatchAddr.setPreferredSize(new Dimension(21, 21));
      jcbMatchAddr.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          jcbMatchAddr_actionPerformed(e);
        }
      });
      // Without a sender address there is nothing to match, so matching starts off and cannot be
      // turned on from the checkbox. The initial state mirrors the filter already applied in
      // getJcbAccount.
      jcbMatchAddr.setEnabled(email != null);
      jcbMatchAddr.setSelected(email != null);
    }
    return jcbMatchAddr;
  }

  /**
   * Rebuilds the account list for the current checkbox state: filtered by the sender when ticked,
   * otherwise the unfiltered list with the default account preselected. Items are removed first so
   * repeated toggles do not accumulate entries.
   */
  void jcbMatchAddr_actionPerformed(ActionEvent e) {
    jcbAccount.removeAllItems();

    Object acnts[] = null;

    try {
      acnts = Context.storage.getAccounts(jcbMatchAddr.isSelected() ? email : null).toArray();
    }
    catch (Exception exc) { exc.printStackTrace(); }

    Account defAcnt = null;

    if (!jcbMatchAddr.isSelected())
      try {
        defAcnt = Context.storage.getDefaultAccount();
      }
      catch (Exception exc) {AlertDialog.showErrorDialog(exc);};

    if (acnts != null)
      for (int i = 0;i < acnts.length;i++)
        jcbAccount.addItem(acnts[i]);
    if (defAcnt != null)
      jcbAccount.setSelectedItem(defAcnt);
  }

  private JCheckBox getJcbForSameSender() {
    if (jcbForSameSender == null) {
      jcbForSameSender = new JCheckBox();
      jcbForSameSender.setPreferredSize(new Dimension(300, 21));
      jcbForSameSender.setText(Strings.getString("AcntSelDialog.forSameSender")); //$NON-NLS-1$
    }
    return jcbForSameSender;
  }

  private JCheckBox getJcbApplyForAll() {
    if (jcbForAll == null) {
      jcbForAll = new JCheckBox();
      jcbForAll.setPreferredSize(new Dimension(300, 21));
      jcbForAll.setText(Strings.getString("AcntSelDialog.forAll")); //$NON-NLS-1$
    }
    return jcbForAll;
  }

} //  @jve:decl-index=0:visual-constraint="494,37"
