/*
 * Shows a fixed-size, non-resizable window that reports the progress of a receive or send
 * operation: an account name, an operation title, a progress bar, a remaining-time countdown, the
 * average receive and transmit speeds, and a cancel button. The caller drives it through setters
 * such as setMaximum, setValue and setRemainTime. A Swing Timer started by startRemainTimer lowers
 * the shown seconds once a second until zero. Pressing cancel only sets a flag and disables the
 * button, so the working code must poll isCanceled to stop. The window position is read from
 * Context on construction and written back when the window closes.
 */
package dornelix.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Progress displaying window
 */
public class ProgressFrame extends JFrame {
    static final long serialVersionUID = 985089246530720170L;

    /**
     * Key under which Context keeps this window's screen position; the constructor reads it and
     * storeWindowPosition writes it.
     */
    private final String WIN_ID = "progress";
    private JPanel jContentPane = null;
    private JProgressBar jpbProgress = null;
    private JButton jButtonCancel = null;
    /**
     * Set only by the cancel handler and never reset afterwards. It is read through isCanceled,
     * and both methods are synchronized, so a worker thread polling the flag sees the value the
     * event thread wrote.
     */
    private boolean isCalceled = false;
    private Timer timer = null;
    /**
     * Seconds the countdown still shows. startRemainTimer sets it and each timer tick lowers it by
     * one, stopping at zero.
     */
    private int timerSeconds = 0;
    private JLabel jlMsgRemainTime = null;
    private JLabel jlMsgRemainTimeVal = null;
    private JLabel jlAvgRxSpeed = null;
    private JLabel jlAvgRxSpeedVal = null;
    private JLabel jlAvgTxSpeed = null;
    private JLabel jlAvgTxSpeedVal = null;
    private JLabel jlAccount = null;
    private JLabel jlAccountVal = null;
    private JLabel jlOperDesc = null;

    public ProgressFrame() {
	super();
	// initialize must run first because it creates the labels that setAvgRxSpeed and setAvgTxSpeed
	// write to; calling those setters earlier would hit null fields.
	initialize();
	this.setLocation(Context.getWindowPosition(WIN_ID));
        // Seeds the speed labels from the values kept in Context, so a new window shows the last
        // known averages; a value of -1 there shows the n_a text instead.
        setAvgRxSpeed(Context.avgRxSpeed);
        setAvgTxSpeed(Context.avgTxSpeed);
    }

    /**
     * Set operation title
     */
    public void setOperationDescription(String desc) {
        jlOperDesc.setText(desc);
    }

    /**
     * This method initializes this
     * 
     * @return void
     */
    private void initialize() {
        this.setSize(370, 215);
        this.setResizable(false);
        // Saves the position only when the user closes the window through its frame. Code that
        // closes the window another way has to call storeWindowPosition itself.
        this.addWindowListener(
	    new WindowAdapter() {
	        @Override
                public void windowClosing(WindowEvent e) {
		    storeWindowPosition();
		}
	    });
        this.setContentPane(getJContentPane());
        this.setTitle(Strings.getString("ProgressFrame.title"));
    }
    /** Window position handler */
    public void storeWindowPosition() {
	Context.setWindowPosition(WIN_ID, this.getLocation());
    }
    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        // Builds the panel on the first call only; later calls return the same instance, so every
        // label field is created exactly once.
        if (jContentPane == null) {
	    jlOperDesc = new JLabel();
	    jlOperDesc.setText("");
	    jlOperDesc.setHorizontalAlignment(SwingConstants.CENTER);
	    jlOperDesc.setPreferredSize(new Dimension(340, 16));
	    jlAccountVal = new JLabel();
	    jlAccountVal.setText("");
	    jlAccountVal.setPreferredSize(new Dimension(200, 16));
	    jlAccount = new JLabel();
	    jlAccount.setText(Strings.getString("ProgressFrame.Account"));
	    jlAccount.setHorizontalAlignment(SwingConstants.TRAILING);
	    jlAccount.setPreferredSize(new Dimension(120, 16));
	    jlAvgTxSpeedVal = new JLabel();
	    jlAvgTxSpeedVal.setText(Strings.getString("n_a"));
	    jlAvgTxSpeedVal.setPreferredSize(new Dimension(120, 16));
	    jlAvgTxSpeed = new JLabel();
	    jlAvgTxSpeed.setText(Strings.getString("ProgressFrame.AvgTxSpeed"));
	    jlAvgTxSpeed.setHorizontalAlignment(SwingConstants.TRAILING);
	    jlAvgTxSpeed.setPreferredSize(new Dimension(200, 16));
	    jlAvgRxSpeedVal = new JLabel();
	    jlAvgRxSpeedVal.setText(Strings.getString("n_a"));
	    jlAvgRxSpeedVal.setPreferredSize(new Dimension(120, 16));
	    jlAvgRxSpeed = new JLabel();
	    jlAvgRxSpeed.setText(Strings.getString("ProgressFrame.AvgRxSpeed"));
	    jlAvgRxSpeed.setHorizontalAlignment(SwingConstants.TRAILING);
	    jlAvgRxSpeed.setPreferredSize(new Dimension(200, 16));
	    jlMsgRemainTimeVal = new JLabel();
	    jlMsgRemainTimeVal.setText(Strings.getString("n_a"));
	    jlMsgRemainTimeVal.setPreferredSize(new Dimension(120, 16));
	    jlMsgRemainTime = new JLabel();
	    jlMsgRemainTime.setText(Strings.getString("ProgressFrame.estMsgTime"));
	    jlMsgRemainTime.setHorizontalAlignment(SwingConstants.TRAILING);
	    jlMsgRemainTime.setPreferredSize(new Dimension(200, 16));
            jContentPane = new JPanel();
            jContentPane.setLayout(new FlowLayout());
	    // FlowLayout places components in the order they are added: account, operation title, bar,
	    // remaining time, receive speed, transmit speed, and cancel last.
	    jContentPane.add(jlAccount, null);
	    jContentPane.add(jlAccountVal, null);
	    jContentPane.add(jlOperDesc, null);
            jContentPane.add(getJpbProgress(), null);
	    jContentPane.add(jlMsgRemainTime, null);
	    jContentPane.add(jlMsgRemainTimeVal, null);
	    jContentPane.add(jlAvgRxSpeed, null);
	    jContentPane.add(jlAvgRxSpeedVal, null);
	    jContentPane.add(jlAvgTxSpeed, null);
	    jContentPane.add(jlAvgTxSpeedVal, null);
	    jContentPane.add(getJButtonCancel(), null);
        }
        return jContentPane;
    }

    /**
     * This method initializes jpbProgress
     * 
     * @return javax.swing.JProgressBar
     */
    private JProgressBar getJpbProgress() {
	if (jpbProgress == null) {
	    jpbProgress = new JProgressBar();
	    // The painted string is the bar's percentage, derived from the value relative to the
	    // maximum.
	    jpbProgress.setStringPainted(true);
	    jpbProgress.setPreferredSize(new Dimension(340, 21));
	    jpbProgress.setName("jProgressBar1");
	}
        return jpbProgress;
    }

    /**
     * Set progress maximum
     */
    public void setMaximum(int maximum) {
	// The minimum stays at the JProgressBar default of 0, so calling setValue with the same number
	// shows 100%.
	jpbProgress.setMaximum(maximum);
    }

    /**
     * Set current value
     */
    public void setValue(int pos) {
	jpbProgress.setValue(pos);
    }

    /**
     * Set account name
     */
    public void setAccount(String acntName) {
	jlAccountVal.setText(acntName);
    }

    /**
     * This method initializes jButtonCancel	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getJButtonCancel() {
	if (jButtonCancel == null) {
	    jButtonCancel = new JButton();
	    jButtonCancel.setText(Strings.getString("cancelButton"));
	    jButtonCancel.addActionListener(
		new java.awt.event.ActionListener() {
		    public void actionPerformed(java.awt.event.ActionEvent e) {
			jButtonCancel_actionPerformed(e);
		    }
		});
	}
	return jButtonCancel;
    }

    /**
     * Set sec remaining
     */
    public void setRemainTime(int seconds) {
	// -1 means unknown and shows the localized n_a text. Any other value, including 0, is printed
	// as given; for example, 42 shows "42 sec".
	if (seconds == -1)
	    jlMsgRemainTimeVal.setText(Strings.getString("n_a"));
	else
	    jlMsgRemainTimeVal.setText(seconds + " sec");
    }

    /**
     * Set average transfer speed in bytes per second
     */
    public void setAvgRxSpeed(int avgRxSpeed) {
	// Bytes per second are converted to kilobytes by integer division by 1024, which truncates.
	// For example, 1536 shows "1 Kb/sec" and 1000 shows "0 Kb/sec"; -1 shows n_a.
	if (avgRxSpeed == -1)
	    jlAvgRxSpeedVal.setText(Strings.getString("n_a"));
	else
	    jlAvgRxSpeedVal.setText((avgRxSpeed / 1024) + " Kb/sec");
    }
    /**
     * Set average transfer speed in bytes per second
     */
    public void setAvgTxSpeed(int avgTxSpeed) {
	// Same conversion as for the receive speed; for example, 10240 bytes per second shows "10
	// Kb/sec".
	if (avgTxSpeed == -1)
	    jlAvgTxSpeedVal.setText(Strings.getString("n_a"));
	else
	    jlAvgTxSpeedVal.setText((avgTxSpeed / 1024) + " Kb/sec");
    }

    /**
     * Starts timer
     */
    public void startRemainTimer(int seconds) {
	// Stores the starting count only; the label does not change until the first tick, one second
	// later.
	timerSeconds = seconds;
	// Stops a timer left running by an earlier call so two timers never lower timerSeconds
	// together; the field is then pointed at the new timer.
	if (timer != null && timer.isRunning())
	    timer.stop();
	// A javax.swing.Timer fires every 1000 ms on the event dispatch thread, so the tick handler
	// can update labels directly.
	timer = new Timer(1000, new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent e) {
		timer_actionPerformed(e);
	    }
	});
	timer.start();
    }

    /**
     * Timer action
     */
    void timer_actionPerformed(ActionEvent e) {
	// At zero the timer stops and the label keeps its value. For example, starting from 3, the
	// ticks show 2, then 1, then 0, and the fourth tick stops the timer.
	if (timerSeconds == 0) {
	    timer.stop();
	    return;
	}
	timerSeconds--;
	jlMsgRemainTimeVal.setText(timerSeconds + " sec");
    }

    /**
     * Stop timer
     */
    public void stopRemainTimer() {
	// Does nothing if no timer was started or it has already stopped; the label keeps its last
	// value.
	if (timer != null && timer.isRunning())
	    timer.stop();
    }

    /**
     * Cancel receive or send button action
     */
    synchronized void jButtonCancel_actionPerformed(ActionEvent e) {
	// Only records the request and disables the button so it cannot fire again; the operation ends
	// when its own code next checks isCanceled.
	isCalceled = true;
	jButtonCancel.setEnabled(false);
    }

    /**
     * Returns true if the cancel button was pressed
     */
    synchronized boolean isCanceled() {
	return isCalceled;
    }
}
