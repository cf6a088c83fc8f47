package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class AboutFrame extends JDialog {
	
	static final long serialVersionUID = 92416942075804424L;
	
	// constants
	private final String WIN_ID = "about";
	
	// content
	private JPanel jContentPane = null;
	private JButton okButton = null;
	private JEditorPane jEditorPaneAbout = null;
	private JPanel jPanelAbout = null;
	private JPanel jPanelOk = null;

	/**
	 * Escaped as HTML entities because the about text is shown as HTML, where a raw "<N/A>" would
	 * be read as a tag.
	 */
	private final String na = "&lt;N/A&gt;";

	/**
	 * This is the default constructor
	 */
	public AboutFrame() {
		initialize();
		setLocation(Context.getWindowPosition(WIN_ID));
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setSize(336, 342);
		this.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				this_windowClosing(e);
			}
		});
		this.setResizable(false);
		this.setContentPane(getJContentPane());
		this.setTitle(Strings.getString("AboutFrame.title"));
	}

	void this_windowClosing(java.awt.event.WindowEvent e) {
		Context.setWindowPosition(WIN_ID, this.getLocation());
	}

	/**
	 * prepares a value for use as a replacement in the about text:
	 * empty values become N/A, dollar signs are replaced
	 * and the length is limited to 32 characters
	 * @param str
	 * @return the cleaned value
	 */
	private String getCleanString(String str) {
	
		// Null and empty values both show as N/A in the about text.
		if (str == null) {
			return na;
		}
			
		if (str.length() == 0) {
			return na;
		}
			
		// A 40 character value keeps only its first 32 characters.
		if (str.length() > 32) {
			str = str.substring(0, 32);
		}
			
		// dollar signs would be read as group references by replaceFirst
		str = str.replaceAll("\\$", "#");
		
		return str;
	}

	/**
	 * fills the placeholders of the about text with
	 * database, driver and package versions
	 * @return the about text
	 */
	private String getAboutInfo() {
		
		String clientAbout = Context.clientAbout;
		
		// If any storage call throws, the placeholders not yet reached stay in the text, and those
		// already filled are kept.
		try {
			
			String value = null;
			
			value = Context.storage.getDatabaseProductName();
			value = getCleanString(value);
			clientAbout = clientAbout.replaceFirst("\\$dbname", value);
			
			value = null;
			value = Context.storage.getDatabaseProductVersion();
			value = getCleanString(value);
			clientAbout = clientAbout.replaceFirst("\\$dbver", value);

			value = null;
			value = Context.storage.getDriverName();
			value = getCleanString(value);
			clientAbout = clientAbout.replaceFirst("\\$jdbcname", value);
			
			value = null;
			value = Context.storage.getDriverVersion();
			value = getCleanString(value);
			clientAbout = clientAbout.replaceFirst("\\$jdbcver", value);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Row 0 holds the placeholder patterns and row 1 the package names at the same index, so
		// both rows must keep the same length and order.
		String pkgs[][] = {
		  {"\\$guiver", "\\$corever", "\\$javamailver"},
		  {"dornelix.gui", "dornelix.core.mail", "javax.mail"}
		};
		
		Package pkg = null;
		String ver = null;
		
		for(int i=0; i<pkgs[1].length; i++) {
			ver = null;
			pkg = null;
			if (pkgs[1][i] != null) {
				// A package that is not defined yet gives null here and shows as N/A.
				pkg = Package.getPackage(pkgs[1][i]);
				if (pkg != null) {
					ver = pkg.getSpecificationVersion();
				}
			}
			if (ver == null) {
				ver = na;
			}
			// Only the first occurrence of each placeholder is replaced.
			clientAbout = clientAbout.replaceFirst(pkgs[0][i], ver);
		}
		
		// pkg still holds the last package of the loop, so the vendor comes from the last entry of
		// pkgs, and reordering pkgs changes it.
		String vendor = null;
		if (pkg != null) {
			vendor = pkg.getSpecificationVendor();
		}
		if (vendor == null) {
			vendor = na;
		}
		clientAbout = clientAbout.replaceFirst("\\$jdbcvendor", vendor);
			
		return clientAbout;
	}

	/**
	 * centers the dialog on the screen, limited to the screen size
	 */
	public void center() {

		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Point center = ge.getCenterPoint();
		Rectangle bounds = ge.getMaximumWindowBounds();
		
		int w = this.getWidth();
		int h = this.getHeight();
		
		w = Math.min(w, bounds.width);
		h = Math.min(h, bounds.height);
		
		// The size is first clamped to the usable screen area; with a center of (960,540) and a
		// width of 336, x is 792.
		int x = center.x - w/2;
		int y = center.y - h/2;

		setBounds(x, y, w, h);
		if (isVisible()) {
			validate();
		}
	}
	
	/**
	 * This method initializes jContentPane
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJPanelAbout(), BorderLayout.CENTER);
			jContentPane.add(getJPanelOk(), BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	/**
	 * This method initializes okButton	
	 * @return javax.swing.JButton	
	 */
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton();
			okButton.setText(Strings.getString("okButton"));
			okButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// dispose does not fire windowClosing, so the position is saved here
					// explicitly.
					dispose();
					this_windowClosing(null);
				}
			});
		}
		return okButton;
	}

	/**
	 * This method initializes jEditorPaneAbout	
	 * @return javax.swing.JEditorPane	
	 */
	private JEditorPane getJEditorPaneAbout() {
		if (jEditorPaneAbout == null) {
			jEditorPaneAbout = new JEditorPane();
			jEditorPaneAbout.addHyperlinkListener(new HyperlinkListener() {
		        public void hyperlinkUpdate(HyperlinkEvent hyperlinkEvent) {
		        	if (hyperlinkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
		        		Ocm ocm = new Ocm();
		    			try {
		    				// get the program configured for htm
		    				String program = Context.getProgram("htm");
		    				if (program == null) {
		    					// no program configured
		    					// alert user and quit
		    					AlertDialog.showInfoDialog(Strings.getString("MessageFrame.noProgram"));
		    					return;
		    				}
		    				// run the program on the link url
		    				ocm.run(
		    				  program.replaceAll("%1", hyperlinkEvent.getURL().toString()),
		    				  System.out, 
		    				  false);
		    			}
		    			catch (Exception exc) {
		    				exc.printStackTrace();
	    					AlertDialog.showErrorDialog(exc);
		    			}
		        	}
		        }
		    });
			jEditorPaneAbout.setContentType("text/html");
			jEditorPaneAbout.setEditable(false);
			// The content type is set before the text so that the text is parsed as HTML.
			jEditorPaneAbout.setText(getAboutInfo());
			TextPopup.registerComponent(jEditorPaneAbout);
		}
		return jEditorPaneAbout;
	}

	/**
	 * This method initializes jPanelAbout	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelAbout() {
		if (jPanelAbout == null) {
			jPanelAbout = new JPanel();
			jPanelAbout.setLayout(new BorderLayout());
			jPanelAbout.add(getJEditorPaneAbout(), BorderLayout.CENTER);
		}
		return jPanelAbout;
	}

	/**
	 * This method initializes jPanelOk	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelOk() {
		if (jPanelOk == null) {
			jPanelOk = new JPanel();
			jPanelOk.add(getOkButton(), null);
		}
		return jPanelOk;
	}

}
