/*
 * Edits one address record in a frame of eleven labeled text fields, covering names, e-mail, home
 * address and phones. The constructor builds every field eagerly through initialize and
 * getJContentPane, then moves the frame to the position Context holds under WIN_ID. editAddress
 * loads a record from Context.storage by id, fills the fields and remembers the table and row it
 * came from. setParent supplies the list whose updateRow runs after a save, so it must be set
 * before OK is pressed. OK copies the fields back, saves, refreshes the row, records the position
 * and disposes, while Cancel only records the position and disposes.
 */
package dornelix.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class AddrFormFrame extends JFrame {

  static final long serialVersionUID = 4675075796621123991L;

  /**
   * Key under which Context keeps this frame's screen position; it is read once in the constructor
   * and written on window close, OK and Cancel.
   */
  private final String WIN_ID = "address_form"; //$NON-NLS-1$
  private JPanel jContentPane = null;

  private JLabel jlFName = null;

  private JLabel jlLName = null;

  private JLabel jlMName = null;

  private JLabel jlHomeCountry = null;

  private JLabel jlHomeRegion = null;

  private JLabel jlHomeCity = null;

  private JLabel jlHomeIndex = null;

  private JLabel jlHomePhone = null;

  private JLabel jlMobilePhone = null;

  private JLabel jlHomeStreet = null;

  private JLabel jlEMail = null;

  private JTextField fnameField = null;

  private JTextField lnameField = null;

  private JTextField mnameField = null;

  private JTextField emailField = null;

  private JTextField homeCountryField = null;

  private JTextField homeRegionField = null;

  private JTextField homeCityField = null;

  private JTextField homeIndexField = null;

  private JTextField homeStreetField = null;

  private JTextField homePhoneField = null;

  private JTextField mobilePhoneField = null;

  private JButton okButton = null;

  private JButton cancelButton = null;

  /**
   * List told about the saved address through updateRow; it stays null until setParent is called.
   */
  private ParentList parent = null;

  private JTable parentTable = null;

  /**
   * Row of parentTable being edited, -1 until editAddress sets it; both values are passed to
   * updateRow unchanged.
   */
  private int parentRow = -1;

  /**
   * Starts as a blank Address, so OK without a prior editAddress saves a new record; editAddress
   * replaces it with the loaded record, and OK replaces it with the object saveAddress returns.
   */
  private Address myAddress = new Address();

  /**
   * This is the default constructor
   */
  public AddrFormFrame() {
    super();
    // initialize must run first because it creates every text field, and editAddress later writes
    // to those fields without null checks.
    initialize();
    // Restores the last position saved under WIN_ID once initialize has set the size.
    this.setLocation(Context.getWindowPosition(WIN_ID));
  }

  private void initialize() {
    this.setSize(410, 352);
    // Only a user close request fires windowClosing; no default close operation is set, so JFrame
    // hides the frame here rather than disposing it.
    this.addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent e) {
        this_windowClosing(e);
      }
    });
    this.setContentPane(getJContentPane());
    this.setTitle(Strings.getString("AddrFormFrame.title")); //$NON-NLS-1$
  }

  /**
   * The event is never read, so OK and Cancel call this with null to save the position, because
   * dispose alone does not trigger windowClosing.
   */
  void this_windowClosing(java.awt.event.WindowEvent e) {
    Context.setWindowPosition(WIN_ID, this.getLocation());
  }

  private JPanel getJContentPane() {
    if (jContentPane == null) {
      jlEMail = new JLabel();
      jlEMail.setText(Strings.getString("AddrFormFrame.emailField")); //$NON-NLS-1$
      // Right-aligning each 120-pixel label puts its text against the field that follows it.
      jlEMail.setHorizontalAlignment(SwingConstants.TRAILING);
      jlEMail.setPreferredSize(new Dimension(120, 16));
      jlHomeStreet = new JLabel();
      jlHomeStreet.setText(Strings.getString("AddrFormFrame.addrStreetField")); //$NON-NLS-1$
      jlHomeStreet.setHorizontalAlignment(SwingConstants.TRAILING);
      jlHomeStreet.setPreferredSize(new Dimension(120, 16));
      jlMobilePhone = new JLabel();
      jlMobilePhone.setText(Strings.getString("AddrFormFrame.mobilePhoneField")); //$NON-NLS-1$
      jlMobilePhone.setHorizontalAlignment(SwingConstants.TRAILING);
      jlMobilePhone.setPreferredSize(new Dimension(120, 16));
      jlHomePhone = new JLabel();
      jlHomePhone.setText(Strings.getString("AddrFormFrame.homePhoneField")); //$NON-NLS-1$
      jlHomePhone.setHorizontalAlignment(SwingConstants.TRAILING);
      jlHomePhone.setPreferredSize(new Dimension(120, 16));
      jlHomeIndex = new JLabel();
      jlHomeIndex.setText(Strings.getString("AddrFormFrame.homeIndexField")); //$NON-NLS-1$
      jlHomeIndex.setHorizontalAlignment(SwingConstants.TRAILING);
      jlHomeIndex.setPreferredSize(new Dimension(120, 16));
      jlHomeCity = new JLabel();
      jlHomeCity.setText(Strings.getString("AddrFormFrame.homeCityField")); //$NON-NLS-1$
      jlHomeCity.setHorizontalAlignment(SwingConstants.TRAILING);
      jlHomeCity.setPreferredSize(new Dimension(120, 16));
      jlHomeRegion = new JLabel();
      jlHomeRegion.setText(Strings.getString("AddrFormFrame.homeRegionField")); //$NON-NLS-1$
      jlHomeRegion.setHorizontalAlignment(SwingConstants.TRAILING);
      jlHomeRegion.setPreferredSize(new Dimension(120, 16));
      jlHomeCountry = new JLabel();
      jlHomeCountry.setText(Strings.getString("AddrFormFrame.homeCountryField")); //$NON-NLS-1$
      jlHomeCountry.setHorizontalAlignment(SwingConstants.TRAILING);
      jlHomeCountry.setPreferredSize(new Dimension(120, 16));
      jlMName = new JLabel();
      jlMName.setText(Strings.getString("AddrFormFrame.mNameField")); //$NON-NLS-1$
      jlMName.setHorizontalAlignment(SwingConstants.TRAILING);
      jlMName.setPreferredSize(new Dimension(120, 16));
      jlLName = new JLabel();
      jlLName.setText(Strings.getString("AddrFormFrame.lNameField")); //$NON-NLS-1$
      jlLName.setHorizontalAlignment(SwingConstants.TRAILING);
      jlLName.setPreferredSize(new Dimension(120, 16));
      jlFName = new JLabel();
      jlFName.setText(Strings.getString("AddrFormFrame.fNameField")); //$NON-NLS-1$
      jlFName.setHorizontalAlignment(SwingConstants.TRAILING);
      jlFName.setPreferredSize(new Dimension(120, 16));
      jContentPane = new JPanel();
      // FlowLayout pairs each label with its field on one row: with the default 5-pixel gaps a
      // pair needs 5+120+5+250+5 = 385 pixels, which fits the 410-pixel frame, while two pairs
      // (about 760) do not, so at this size the eleven pairs stack in the order added below and
      // the two buttons share the last row.
      jContentPane.setLayout(new FlowLayout());
      jContentPane.add(jlFName, null);
      jContentPane.add(getFnameField(), null);
      jContentPane.add(jlLName, null);
      jContentPane.add(getLnameField(), null);
      jContentPane.add(jlMName, null);
      jContentPane.add(getMnameField(), null);
      jContentPane.add(jlEMail, null);
      jContentPane.add(getEmailField(), null);
      jContentPane.add(jlHomeCountry, null);
      jContentPane.add(getHomeCountryField(), null);
      jContentPane.add(jlHomeRegion, null);
      jContentPane.add(getHomeRegionField(), null);
      jContentPane.add(jlHomeCity, null);
      jContentPane.add(getHomeCityField(), null);
      jContentPane.add(jlHomeIndex, null);
      jContentPane.add(getHomeIndexField(), null);
      jContentPane.add(jlHomeStreet, null);
      jContentPane.add(getHomeStreetField(), null);
      jContentPane.add(jlHomePhone, null);
      jContentPane.add(getHomePhoneField(), null);
      jContentPane.add(jlMobilePhone, null);
      jContentPane.add(getMobilePhoneField(), null);
      jContentPane.add(getOkButton(), null);
      jContentPane.add(getCancelButton(), null);
    }
    return jContentPane;
  }

  /**
   * This method initializes fnameField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getFnameField() {
    // Every text field is built the same way, 250 by 20 pixels and registered with TextPopup; the
    // null check means each is created once, during getJContentPane.
    if (fnameField == null) {
      fnameField = new JTextField();
      fnameField.setPreferredSize(new Dimension(250, 20));
      TextPopup.registerComponent(fnameField);
    }
    return fnameField;
  }

  /**
   * This method initializes lnameField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getLnameField() {
    if (lnameField == null) {
      lnameField = new JTextField();
      lnameField.setPreferredSize(new Dimension(250, 20));
      TextPopup.registerComponent(lnameField);
    }
    return lnameField;
  }

  /**
   * This method initializes mnameField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getMnameField() {
    if (mnameField == null) {
      mnameField = new JTextField();
      mnameField.setPreferredSize(new Dimension(250, 20));
      TextPopup.registerComponent(mnameField);
    }
    return mnameField;
  }

  /**
   * This method initializes emailField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getEmailField() {
    if (emailField == null) {
      emailField = new JTextField();
      emailField.setPreferredSize(new Dimension(250, 20));
      TextPopup.registerComponent(emailField);
    }
    return emailField;
  }

  /**
   * This method initializes homeCountryField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getHomeCountryField() {
    if (homeCountryField == null) {
      homeCountryField = new JTextField();
      homeCountryField.setPreferredSize(new Dimension(250, 20));
      TextPopup.registerComponent(homeCountryField);
    }
    return homeCountryField;
  }

  /**
   * This method initializes homeRegionField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getHomeRegionField() {
    if (homeRegionField == null) {
      homeRegionField = new JTextField();
      homeRegionField.setPreferredSize(new Dimension(250, 20));
      TextPopup.registerComponent(homeRegionField);
    }
    return homeRegionField;
  }

  /**
   * This method initializes homeCityField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getHomeCityField() {
    if (homeCityField == null) {
      homeCityField = new JTextField();
      homeCityField.setPreferredSize(new Dimension(250, 20));
      TextPopup.registerComponent(homeCityField);
    }
    return homeCityField;
  }

  /**
   * This method initializes homeIndexField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getHomeIndexField() {
    if (homeIndexField == null) {
      homeIndexField = new JTextField();
      homeIndexField.setPreferredSize(new Dimension(250, 20));
      TextPopup.registerComponent(homeIndexField);
    }
    return homeIndexField;
  }

  /**
   * This method initializes homeStreetField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getHomeStreetField() {
    if (homeStreetField == null) {
      homeStreetField = new JTextField();
      homeStreetField.setPreferredSize(new Dimension(250, 20));
      TextPopup.registerComponent(homeStreetField);
    }
    return homeStreetField;
  }

  /**
   * This method initializes homePhoneField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getHomePhoneField() {
    if (homePhoneField == null) {
      homePhoneField = new JTextField();
      homePhoneField.setPreferredSize(new Dimension(250, 20));
      TextPopup.registerComponent(homePhoneField);
    }
    return homePhoneField;
  }

  /**
   * This method initializes mobilePhoneField
   * 
   * @return javax.swing.JTextField
   */
  private JTextField getMobilePhoneField() {
    if (mobilePhoneField == null) {
      mobilePhoneField = new JTextField();
      mobilePhoneField.setPreferredSize(new Dimension(250, 20));
      TextPopup.registerComponent(mobilePhoneField);
    }
    return mobilePhoneField;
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
      okButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          okButton_actionPerformed(e);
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
      cancelButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          // The position is stored before dispose; the edits are discarded, and myAddress and
          // storage are left unchanged.
          this_windowClosing(null);
          AddrFormFrame.this.dispose();
        }
      });
    }
    return cancelButton;
  }

  /**
   * parentTable and parentRow are set before loading, so they are kept even when getAddress
   * throws; in that case myAddress and the fields keep their earlier contents, and the error is
   * printed and shown in a dialog.
   */
  public void editAddress(JTable table, int row, String id) {
    parentTable = table;
    parentRow = row;
    try {
      myAddress = Context.storage.getAddress(id);
      fnameField.setText(myAddress.fname);
      lnameField.setText(myAddress.lname);
      mnameField.setText(myAddress.mname);
      emailField.setText(myAddress.email);
      homeCountryField.setText(myAddress.homeCountry);
      homeRegionField.setText(myAddress.homeRegion);
      homeCityField.setText(myAddress.homeCity);
      homeIndexField.setText(myAddress.homeIndex);
      homeStreetField.setText(myAddress.homeStreet);
      homePhoneField.setText(myAddress.homePhone);
      mobilePhoneField.setText(myAddress.mobilePhone);
    }
    catch (Exception exc) {
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }// end of catch
  }

  public void setParent(ParentList p) {
    parent = p;
  }

  /**
   * All eleven fields are copied into myAddress before saving, so if the save or the row update
   * throws, the frame stays open with the edits intact and myAddress already holding them, and
   * pressing OK again retries with the same values.
   */
  void okButton_actionPerformed(java.awt.event.ActionEvent e) {
    myAddress.fname = fnameField.getText();
    myAddress.lname = lnameField.getText();
    myAddress.mname = mnameField.getText();
    myAddress.email = emailField.getText();
    myAddress.homeCountry = homeCountryField.getText();
    myAddress.homeRegion = homeRegionField.getText();
    myAddress.homeCity = homeCityField.getText();
    myAddress.homeIndex = homeIndexField.getText();
    myAddress.homeStreet = homeStreetField.getText();
    myAddress.homePhone = homePhoneField.getText();
    myAddress.mobilePhone = mobilePhoneField.getText();

    try {
      // The object returned by storage replaces myAddress, so the table row and any later OK use
      // the saved form of the record rather than the edited copy.
      myAddress = Context.storage.saveAddress(myAddress);
      // The row is refreshed only after a successful save, so the table never shows values that
      // failed to save; this call needs setParent to have been called.
      parent.updateRow(parentTable, parentRow, myAddress);
      this_windowClosing(null);
      // The position is recorded and the frame disposed only when both the save and the row update
      // succeeded.
      dispose();
    }
    catch (Exception exc) {
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }// end of catch
  }
} // @jve:decl-index=0:visual-constraint="10,10"
