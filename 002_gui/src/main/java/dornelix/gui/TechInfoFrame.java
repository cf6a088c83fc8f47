/*
 * Shows a small non-resizable dialog with the average receive and transmit speeds, read from
 * Context when it opens and updatable later through the two public setters. The constructor builds
 * the labels first, then restores the saved window position and fills in the values. The position
 * is written back to Context under the same key whether the dialog is closed from the window frame
 * or with the Close button.
 */
package dornelix.gui;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Frame with some technical info.
 * 
 */
public class TechInfoFrame extends JDialog {
  static final long serialVersionUID = 7286908051106969089L;

  /**
   * Key under which this dialog's location is loaded from and stored to Context, so it reopens
   * where it was last closed.
   */
  private final String WIN_ID = "tech_info";

  private JPanel jContentPane = null;

  private JLabel jlAvgTxSpeed = null;

  private JLabel jlAvgTxSpeedVal = null;

  private JButton jbClose = null;

  private JLabel jlAvgRxSpeedVal = null;

  private JLabel jlAvgRxSpeed = null;

  /**
   * This is the default constructor
   */
  public TechInfoFrame() {
    super();
    // Must run before the setters below, because the value labels they write to are created only
    // inside getJContentPane.
    initialize();
    setLocation(Context.getWindowPosition(WIN_ID));
    setAvgRxSpeed(Context.avgRxSpeed);
    setAvgTxSpeed(Context.avgTxSpeed);
  }

  /**
   * This method initializes this
   */
  private void initialize() {
    this.setSize(275, 112);
    this.addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent e) {
        this_windowClosing(e);
      }
    });
    this.setTitle(Strings.getString("TechInfoFrame.title")); //$NON-NLS-1$
    this.setResizable(false);
    this.setContentPane(getJContentPane());
  }

  /**
   * Stores the current location. The event argument is never read, which lets the Close button
   * call this with null.
   */
  void this_windowClosing(java.awt.event.WindowEvent e) {
    Context.setWindowPosition(WIN_ID, getLocation());
  }

  /**
   * This method initializes jContentPane
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJContentPane() {
    // Built once, and later calls return the same panel. FlowLayout wraps by width, so which
    // labels share a row depends on their preferred widths and the fixed dialog size set in
    // initialize.
    if (jContentPane == null) {
      jlAvgRxSpeed = new JLabel();
      jlAvgRxSpeed.setPreferredSize(new java.awt.Dimension(150, 16));
      jlAvgRxSpeed.setText(Strings.getString("ProgressFrame.AvgRxSpeed"));
      jlAvgRxSpeed.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
      jlAvgRxSpeedVal = new JLabel();
      jlAvgRxSpeedVal.setPreferredSize(new java.awt.Dimension(90, 16));
      jlAvgRxSpeedVal.setText(Strings.getString("n_a"));
      jlAvgTxSpeed = new JLabel();
      jlAvgTxSpeed.setPreferredSize(new java.awt.Dimension(150, 16));
      jlAvgTxSpeed.setText(Strings.getString("ProgressFrame.AvgTxSpeed"));
      jlAvgTxSpeed.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
      jlAvgTxSpeedVal = new JLabel();
      jlAvgTxSpeedVal.setPreferredSize(new java.awt.Dimension(90, 16));
      jlAvgTxSpeedVal.setText(Strings.getString("n_a"));
      jContentPane = new JPanel();
      jContentPane.setLayout(new FlowLayout());
      jContentPane.add(jlAvgRxSpeed, null);
      jContentPane.add(jlAvgRxSpeedVal, null);
      jContentPane.add(jlAvgTxSpeed, null);
      jContentPane.add(jlAvgTxSpeedVal, null);
      jContentPane.add(getJbClose(), null);
    }
    return jContentPane;
  }

  /**
   * This method initializes jbClose
   * 
   * @return javax.swing.JButton
   */
  private JButton getJbClose() {
    if (jbClose == null) {
      jbClose = new JButton();
      jbClose.setText(Strings.getString("closeButton")); //$NON-NLS-1$
      jbClose.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          // The position is saved explicitly here because dispose does not deliver a windowClosing
          // event, so the window listener would not record it.
          this_windowClosing(null);
          dispose();
        }
      });
    }
    return jbClose;
  }

  /**
   * Update average RX data speed value.
   * 
   * @param avgRxSpeed Average RX speed in bytes per second
   */
  public void setAvgRxSpeed(int avgRxSpeed) {
    // -1 marks an unknown speed and shows the localized not-available text instead of a number.
    if (avgRxSpeed == -1) {
      jlAvgRxSpeedVal.setText(Strings.getString("n_a"));
    } else {
      // Integer division by 1024 truncates, so 5000 bytes/sec shows as 4 Kb/sec and anything under
      // 1024 shows as 0 Kb/sec.
      jlAvgRxSpeedVal.setText(new StringBuffer(String.valueOf(avgRxSpeed / 1024)).append(" Kb/sec").toString());
    }
  }

  /**
   * Update average TX data speed value.
   * 
   * @param avgTxSpeed
   */
  public void setAvgTxSpeed(int avgTxSpeed) {
    if (avgTxSpeed == -1) {
      jlAvgTxSpeedVal.setText(Strings.getString("n_a"));
    } else {
      // Uses the same -1 check and truncating conversion as setAvgRxSpeed; for example, 2048 gives
      // 2 Kb/sec.
      jlAvgTxSpeedVal.setText(new StringBuffer(String.valueOf(avgTxSpeed / 1024)).append(" Kb/sec").toString());
    }
  }
}
