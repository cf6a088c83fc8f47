package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shown while the program starts. It is built before the settings are loaded, so it uses neither
 * the storage nor the Strings bundle, and it keeps its frame undisplayed until the caller has
 * chosen the decoration.
 */
public class SplashFrame extends JFrame {

	static final long serialVersionUID = 6172894411820357193L;

	private JPanel jContentPane = null;

	public SplashFrame() {
		super();
		initialize();
	}

	private void initialize() {
		this.setSize(320, 120);
		this.setTitle(Context.myName);
		this.setContentPane(getJContentPane());
	}

	private JPanel getJContentPane() {
		if (jContentPane == null) {
			JLabel jlName = new JLabel(Context.myName, Context.getImageIcon("at.gif"), SwingConstants.CENTER);
			jlName.setFont(jlName.getFont().deriveFont(Font.BOLD, 20f));
			JLabel jlVersion = new JLabel(Context.xMailer, SwingConstants.CENTER);
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.setBackground(Color.WHITE);
			jContentPane.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			jContentPane.add(jlName, BorderLayout.CENTER);
			jContentPane.add(jlVersion, BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	/**
	 * centers the frame on the screen, limited to the screen size
	 */
	public void center() {

		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Point center = ge.getCenterPoint();
		Rectangle bounds = ge.getMaximumWindowBounds();

		int w = Math.min(this.getWidth(), bounds.width);
		int h = Math.min(this.getHeight(), bounds.height);
		int x = center.x - w/2;
		int y = center.y - h/2;

		setBounds(x, y, w, h);
		if (isVisible()) {
			validate();
		}
	}
}
