/*
 * Builds and shows modal message boxes: each static show call creates a fresh AlertDialog, gives
 * it a Response object and blocks until a button, a link or the close box disposes it. showDialog
 * fills in the default title and buttons for the type, setText sizes the window from the message
 * length, and applyTypeView picks the icon and the visible buttons before the dialog is centered.
 * Button and hyperlink listeners write into the Response before disposing, and showMessageDialog
 * then reads it back, handing a clicked URL to the RequestHandler. A More button switches between
 * the HTML message and the exception's stack trace.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import dornelix.core.common.ComUtils;

public class AlertDialog extends JDialog {

	private JPanel jContentPane = null;
	private JScrollPane jScrollPane1 = null;
	private JPanel jPanel1 = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	
	/**
	 * INFO_ALERT - dialog type, by default having one button - "Ok" 
	 */
	public static final int INFO_ALERT = 0; 
	/**
	 * WARNING_ALERT - dialog type, by default having one button - "Ok"
	 */
	public static final int WARNING_ALERT = 1;
	/**
	 *  ERROR_ALERT - dialog type, has one button - "Ok"
	 */
	public static final int ERROR_ALERT = 2;
	/**
	 * CONFIRMATION_ALERT - dialog type, by default having two buttons - "Ok" and "Cancel"
	 */
	public static final int CONFIRMATION_ALERT = 3;
	
	/**
	 * Zero means the caller chose no buttons, and showDialog replaces it with OK, or with OK plus
	 * Cancel for confirmations. The other options are single bits, so a combination is their sum,
	 * as YES_NO_CANCEL_OPTION is 8 + 4 + 1 = 13.
	 */
	private static final int NONE_OPTION = 0;
	/**
	 * CANCEL_OPTION - has one button - cancel button
	 */
	public static final int CANCEL_OPTION = 1;
	/**
	 * OK_OPTION - has one button - ok button
	 */
	public static final int OK_OPTION = 2;
	/**
	 * NO_OPTION - has one button - no button
	 */
	public static final int NO_OPTION = 4;
	/**
	 * YES_OPTION - has one button - yes button
	 */
	public static final int YES_OPTION = 8;
	/**
	 * OK_CANCEL_OPTION - has two buttons - ok and cancel buttons
	 */
	public static final int OK_CANCEL_OPTION = 3;
	/**
	 * YES_NO_OPTION - has two buttons - "Yes" and "No" buttons
	 */
	public static final int YES_NO_OPTION = 12;
	/**
	 * YES_NO_CANCEL_OPTION - has three buttons - "Yes", "No" and "Cancel" buttons
	 */
	public static final int YES_NO_CANCEL_OPTION = 13;
	
	/**
	 * URL_RESPONSE - is returned as result of showMessageDialog method when URL was selected
	 * */
	public static final int URL_RESPONSE = 15;
	
	/**
	 * Shared with the static caller; each listener writes the user's choice or the clicked link
	 * into it before disposing.
	 */
	private Response response = null;

	static final long serialVersionUID = 4854812333131819902L;
	private JButton moreButton = null;
	/**
	 * Exception to display (details page) in AlertDialog
	 * */
	private Exception exception = null;
	/**
	 *  html text to display
	 * */
	private String text = null;
	/**
	 * Setup more/less button state
	 * */
	private boolean more = false;
	private JEditorPane jepMessage = null;
	
	/**
	 * setText chooses among the Small and Medium sizes from the message length, and the Large pair
	 * is used for the stack-trace view.
	 */
	private static final int widthSmall = 320;
	private static final int widthMedium = 450;
	private static final int widthLarge = 600;
	/**
	 * These start as the size setText picks; just before the trace is shown they are overwritten
	 * with the current size so Less can restore it.
	 */
	private int widthLast = widthMedium;
	private static final int heightSmall = 120;
	private static final int heightMedium = 150;
	private static final int heightLarge = 300;
	private int heightLast = 130;
	private JLabel jlIcon = null;
	private JButton yesButton = null;
	private JButton noButton = null;

	private AlertDialog() {
		super();
		initialize();
	}
	
	
	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setResizable(false);
		
		this.setSize(widthMedium,heightMedium);
		// Closing the window ends the modal show as a button does, and frees the dialog.
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.setContentPane(getJContentPane());
		this.setTitle("");
		
		
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// The message fills the center, the icon sits at the west and the buttons at the south;
		// the label's text stays empty so only the icon shows.
		if (jContentPane == null) {
			jlIcon = new JLabel();
			jlIcon.setText("");
			jlIcon.setHorizontalAlignment(SwingConstants.CENTER);
			jlIcon.setHorizontalTextPosition(SwingConstants.CENTER);
			jlIcon.setPreferredSize(new Dimension(60, 60));
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJScrollPane1(), BorderLayout.CENTER);
			jContentPane.add(getJPanel1(), BorderLayout.SOUTH);
			jContentPane.add(jlIcon, BorderLayout.WEST);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jScrollPane1	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane1() {
		if (jScrollPane1 == null) {
			jScrollPane1 = new JScrollPane();
			// An empty border keeps the message area from being framed inside the dialog.
			jScrollPane1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			jScrollPane1.setViewportView(getJepMessage());
		}
		return jScrollPane1;
	}

	/**
	 * This method initializes jPanel1	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel1() {
		if (jPanel1 == null) {
			jPanel1 = new JPanel();
			// BorderLayout stretches the south panel to the dialog's width and keeps only the
			// 35-pixel height, so the width of 10 has no effect.
			jPanel1.setPreferredSize(new Dimension(10, 35));
			// All five buttons are always added; applyTypeView hides the ones that the option bits
			// and the exception do not call for.
			jPanel1.add(getYesButton(), null);
			jPanel1.add(getNoButton(), null);
			jPanel1.add(getOkButton(), null);
			jPanel1.add(getCancelButton(), null);
			jPanel1.add(getMoreButton(), null);
		}
		return jPanel1;
	}

	/**
	 * This method initializes okButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton();
			okButton.setText(Strings.getString("okButton"));
			okButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// The result must be set before dispose, because dispose ends the modal wait
					// in showDialog, after which showMessageDialog reads the Response.
					response.result = OK_OPTION;
					dispose();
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
			cancelButton.setText(Strings.getString("cancelButton"));
			cancelButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					response.result = CANCEL_OPTION;
					dispose();
				}
			});
		}
		return cancelButton;
	}

	
	
	/**
	 * Size comes from the length before any markup is added: under 35 characters gives width 320,
	 * otherwise 450; under 96 the text is also wrapped in a centered paragraph at height 120,
	 * under 260 gives height 150, and longer text gives 300. For example, 50 characters give 450
	 * by 120, centered.
	 */
	private void setText(String text){
		text = ComUtils.nvl(text);
		if(text.length() < 35){
			widthLast = widthSmall;
		} else {
			widthLast = widthMedium;
		}
		if(text.length() < 96){
			text = new StringBuffer("<p align=\"center\">")
						.append(text).append("</p>").toString();
			this.setSize(widthLast, heightSmall);
		} else if(text.length() < 260){
			this.setSize(widthLast, heightMedium);
		} else {
			this.setSize(widthLast, heightLarge);
		}
		
		jepMessage.setText(text);
		// Moving the caret to the start opens a long message scrolled to the top.
		jepMessage.setCaretPosition(0);
		// The stored text keeps the centering wrapper, so the Less view shows exactly what was
		// first displayed.
		this.text = text;
		
	}
	
	private void applyTypeView(int type, int option){
		String iconName = null;
		
		switch (type) {
		case INFO_ALERT:
			iconName = "info.gif";
			break; 
		case WARNING_ALERT:
			iconName = "warn.gif";
			break;
		case ERROR_ALERT:
			iconName = "error.gif";
			break;
		case CONFIRMATION_ALERT:
			iconName = "confirm.gif";
			break;
			
		default:
			break;
		}
		if(null != iconName){
			// The path is absolute from the classpath root, unlike the table renderers, which
			// resolve icons relative to their own class.
			Icon icon =  new ImageIcon(this.getClass().getResource(new StringBuffer()
					.append("/dornelix/gui/").append(iconName).toString()));
			if(null != icon){
				jlIcon.setIcon(icon);
			}
		}
		
		// Setup dialog's buttons visibility
		if(!checkOption(option, YES_OPTION)){
			yesButton.setVisible(false);
		}
		if(!checkOption(option, NO_OPTION)){
			noButton.setVisible(false);
		}
		if(!checkOption(option, OK_OPTION)){
			okButton.setVisible(false);
		}
		if(!checkOption(option, CANCEL_OPTION)){
			cancelButton.setVisible(false);
		}

		// More is offered only when there is an exception to show.
		if(null == exception){
			moreButton.setVisible(false);
		}
	}
	
	/**
	 * Tests one bit of the mask: with options 13, NO_OPTION gives 13 & 4 = 4, so true, and
	 * OK_OPTION gives 13 & 2 = 0, so false.
	 */
	private boolean checkOption(int options, int checkedOption){
		if(0 < (options & checkedOption)){
			return true;
		}
		return false;
	}
	
	/**
	 * The size is first clipped to the usable screen bounds and then centered on the screen's
	 * center point; a 450-wide dialog with a center x of 640 gets x = 640 - 225 = 415. validate
	 * runs only when the dialog is already showing, as it is after More or Less.
	 */
	private void center(){
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		
		Point center = ge.getCenterPoint();
		Rectangle bounds = ge.getMaximumWindowBounds();
		
		int w = Math.min(this.getWidth(), bounds.width);
		int h = Math.min(this.getHeight(), bounds.height);
		int x = center.x - w / 2, y = center.y - h / 2;
		
		setBounds(x, y, w, h);
		
		if (isVisible())
			validate();
		
	}
	
	/**
	 * These overloads fix the type, pass a null title so showDialog picks the localized default,
	 * and pass NONE_OPTION so the type's default buttons apply; the void ones drop the result.
	 */
	public static void showInfoDialog(String text){
		showMessageDialog(null, text, null, INFO_ALERT, NONE_OPTION);
	}
	
	public static void showInfoDialog(String text, RequestHandler rh){
		showMessageDialog(null, text, null, INFO_ALERT, NONE_OPTION, rh);
	}
	
	public static int showWarningDialog(String text){
		return showMessageDialog(null, text, null, WARNING_ALERT, NONE_OPTION);
	}
	
	public static int showWarningDialog(String text, RequestHandler rh){
		return showMessageDialog(null, text, null, WARNING_ALERT, NONE_OPTION, rh);
	}
	
	public static int showWarningDialog(String text, int option){
		return showMessageDialog(null, text, null, WARNING_ALERT, option);
	}
	
	public static int showWarningDialog(String text, int option, RequestHandler rh){
		return showMessageDialog(null, text, null, WARNING_ALERT, option, rh);
	}
	
	public static void showErrorDialog(String text){
		showMessageDialog(null, text, null, ERROR_ALERT, NONE_OPTION);
	}
	
	public static void showErrorDialog(String text, RequestHandler rh){
		showMessageDialog(null, text, null, ERROR_ALERT, NONE_OPTION, rh);
	}
	
	/**
	 * The exception's toString becomes the message, and passing the exception itself enables More.
	 */
	public static void showErrorDialog(Exception exception){
		showMessageDialog(null, exception.toString(), exception, ERROR_ALERT, NONE_OPTION);
	}
	
	public static void showErrorDialog(Exception exception, RequestHandler rh){
		showMessageDialog(null, exception.toString(), exception, ERROR_ALERT, NONE_OPTION, rh);
	}
		
	public static void showErrorDialog(String text, Exception exception){
		showMessageDialog(null, text, exception, ERROR_ALERT, NONE_OPTION);
	}
	
	public static void showErrorDialog(String text, Exception exception, RequestHandler rh){
		showMessageDialog(null, text, exception, ERROR_ALERT, NONE_OPTION, rh);
	}
	
	/**
	 * The option is a bit mask such as YES_NO_OPTION, and the returned value is the single bit of
	 * the button pressed.
	 */
	public static int showConfirmDialog(String text, int option){
		return showMessageDialog(null, text, null, CONFIRMATION_ALERT, option);
	}
	
	public static int showConfirmDialog(String text, int option, RequestHandler rh){
		return showMessageDialog(null, text, null, CONFIRMATION_ALERT, option, rh);
	}
	
	/** Method used to show dialog. Returns user's choice.
	 * 
	 *  You may check return value using constants defined above:
	 * <li>OK_OPTION
	 * <li>CANCEL_OPTION
	 * <li>NO_OPTION
	 * <li>YES_OPTION*/
	public static int showMessageDialog(String title, String text, int type){
		return showMessageDialog(title, text, null, type, NONE_OPTION);
	}
	

	public static int showMessageDialog(String title, String text, int type, RequestHandler rh){
		return showMessageDialog(title, text, null, type, NONE_OPTION, rh);
	}
	
	/**
	 * Passes no handler, so a clicked link only closes the dialog.
	 */
	private static int showMessageDialog(String title, String text, Exception exception, int type, int option){
		return showMessageDialog(title, text, exception, type, option, null);
	}
	
	
	/**
	 * The default title applies only when title is null; the default option for the type applies
	 * with a caller's title too. The exception must be stored before applyTypeView, because the
	 * More button's visibility depends on it.
	 */
	private void showDialog(String title, String text, Exception exception, int type, int option, RequestHandler rh){
		if(null == title){
			switch (type) {
			case INFO_ALERT:
				title = Strings.getString("informationMsgTitle");
				if(NONE_OPTION == option){
					option = OK_OPTION;
				}
				break;
			case WARNING_ALERT:
				title = Strings.getString("warningMessageTitle");
				if(NONE_OPTION == option){
					option = OK_OPTION;
				}
				break;
			case ERROR_ALERT:
				title = Strings.getString("errorMessageTitle");
				if(NONE_OPTION == option){
					option = OK_OPTION;
				}
				break;
			case CONFIRMATION_ALERT:
				title = Strings.getString("confirmationMsgTitle");
				if(NONE_OPTION == option){
					option = OK_CANCEL_OPTION;
				}
				break;
			// An unknown type with a null title gets an empty title and keeps option NONE, so none
			// of the four choice buttons is shown.
			default:
				title = "";
				break;
			}
		} else if(NONE_OPTION == option){
			option = (CONFIRMATION_ALERT == type) ? OK_CANCEL_OPTION : OK_OPTION;
		}
		
		this.setTitle(title);
		
		setText(text);
		
		this.exception = exception;
		
		applyTypeView(type, option);
		
		// The fixed gray set in getJepMessage is replaced with the panel's color, so the message
		// blends into the dialog.
		this.jepMessage.setBackground(jPanel1.getBackground());
		
		center();
		
		// The dialog is first shown non-modal so okButton.requestFocus runs while it is displayed,
		// then it is hidden, made modal and shown again. The last setVisible blocks until a
		// listener or the close box disposes the dialog.
		setVisible(true);
		
		okButton.requestFocus();
		setVisible(false);
		setModal(true);
		
		setVisible(true);
	}
	
	
	/**
	 * Each call builds its own dialog and Response, so no dialog state is reused between calls.
	 */
	public static int showMessageDialog(String title, String text, Exception exception, int type, int option, RequestHandler rh){
		
		AlertDialog af = new AlertDialog();
		Response resp = new Response();
		
		af.setResponse(resp);
		
		af.showDialog(title, text, exception, type, option, rh);
		
		// A clicked link counts only when a handler exists: the handler gets the URL and the
		// caller gets URL_RESPONSE (15). Without a handler, the caller gets resp.result, which a
		// link click does not set.
		if(null != resp.resultURL && null != rh){
			rh.handleRequest(resp.resultURL);
			return URL_RESPONSE;
		}
		return resp.result;
	}
	

	/**
	 * This method initializes moreButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getMoreButton() {
		if (moreButton == null) {
			moreButton = new JButton();
			moreButton.setText(Strings.getString("moreButton"));
			moreButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					moreButton_actionPerformed(e);
				}
			});
		}
		return moreButton;
	}
	
	private void setResponse(Response response) {
		this.response = response;
	}

	void moreButton_actionPerformed(ActionEvent e){
		
		more = !more;
		
		if(null == exception) return;
		
		if(more){
			// The current size is saved so that Less returns to it.
			widthLast = this.getWidth();
			heightLast = this.getHeight();
			this.setSize(widthLarge, heightLarge);
			center();
			moreButton.setText(Strings.getString("lessButton"));
			// Plain text makes the editor show the trace as it is, not parse it as HTML. The trace
			// goes into memory through a PrintWriter that is flushed before the bytes are read,
			// and both steps use the default charset.
			jepMessage.setContentType("text/plain");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(baos);
			exception.printStackTrace(pw);
			pw.flush();
			pw.close();
			jepMessage.setText(new String(baos.toByteArray()));
			
		} else {
			this.setSize(widthLast, heightLast);
			center();
			moreButton.setText(Strings.getString("moreButton"));
			// The content type goes back to HTML before setText, so the stored markup renders
			// again.
			jepMessage.setContentType("text/html");
			jepMessage.setText(text);
		}
		jepMessage.setCaretPosition(0);
	}

	/**
	 * This method initializes jepMessage	
	 * 	
	 * @return javax.swing.JEditorPane	
	 */
	private JEditorPane getJepMessage() {
		if (jepMessage == null) {
			jepMessage = new JEditorPane();
			jepMessage.setEditable(false);
			jepMessage.setBackground(new Color(204, 204, 204));
			jepMessage.addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent hyperlinkEvent) {
					// Only a click counts; hovering produces ENTERED and EXITED events, which are
					// ignored. Disposing after storing the URL ends the modal wait so
					// showMessageDialog can pass it on.
					if (hyperlinkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
						response.resultURL = hyperlinkEvent.getURL();
						dispose();
					}
				}
			});
			// HTML lets messages carry links and the centered paragraph from setText.
			jepMessage.setContentType("text/html");
			TextPopup.registerComponent(jepMessage);
		}
		return jepMessage;
	}

	/**
	 * This method initializes yesButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getYesButton() {
		if (yesButton == null) {
			yesButton = new JButton();
			yesButton.setText(Strings.getString("yesButton"));
			yesButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// Like OK, the choice is recorded before dispose so that the caller sees it.
					response.result = YES_OPTION;
					dispose();
				}
			});
		}		
		return yesButton;
	}

	/**
	 * This method initializes noButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getNoButton() {
		if (noButton == null) {
			noButton = new JButton();
			noButton.setText(Strings.getString("noButton"));
			noButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					response.result = NO_OPTION;
					dispose();
				}		
			});
		}
		return noButton;
	}

}
