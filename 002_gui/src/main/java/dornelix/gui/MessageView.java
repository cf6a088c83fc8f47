/*
 * Displays one mail message in a vertical split pane: a top panel of read-only header fields with
 * an HTML list of attachment links, and a bottom scroll pane holding a pluggable content pane for
 * the body. showMessageRow loads a stored message, showAPIMessage converts a javax.mail message,
 * and showMessage fills the header fields, builds an HTML header table and body, and lists
 * attachments as links whose URL port is the attachment's index. showMessage only ever hides the
 * Cc and attachment rows, so initGui restores them before each display. The divider and resize
 * listeners keep the header layout consistent with which rows are visible.
 */
package dornelix.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;

import dornelix.core.common.ComUtils;
import dornelix.core.common.IOUtils;
import dornelix.core.mail.MailUtils;
import dornelix.core.mail.Message;
import dornelix.core.mail.MessageHeader;
import dornelix.core.mail.MessagePart;
import dornelix.core.mail.OlivaMimeMessage;

/**
 * Component used for viewing message.
 */
public class MessageView extends JSplitPane implements RequestHandler {
	
	/**
	 * When true, the configured content pane class is ignored and a DefaultContentPane is used;
	 * the second constructor assigns it before initialize because initialize creates the content
	 * pane.
	 */
	private boolean defaultCtntPane = false;

	static final long serialVersionUID = 242423;

	private JScrollPane jScrollPane2 = null;
	/**
	 * Alias for this split pane, so the layout code can reach the divider through a named field.
	 */
	private JSplitPane jSplitPane1 = this;
	private JScrollPane jScrollPane1 = null;
	private JPanel jPanel7 = null;
	private JLabel jlSubject = null;
	private JLabel jlFrom = null;
	private JLabel jlTo = null;
	private JLabel jlSentDate = null;
	private JLabel jlAttachments = null;
	private JTextField jtfSentDate = null;
	private JTextField jtfSubject = null;
	private JTextField jtfTo = null;
	private JTextField jtfFrom = null;
	private JLabel jlCc = null;
	private JTextField jtfCc = null;


	/**
	 * Raw In-Reply-To header of the shown message; empty means there is no replied-to message, and
	 * openReplied then does nothing.
	 */
	String inReplyTo = "";

	/**
	 * Parsed form of the shown message; null until showMessage or the error path of showAPIMessage
	 * sets it, and most save, open and notify actions read it.
	 */
	private Message olivaMessage = null;

	//   connected with WHOLE MessageView
	private MessageRow messageRow = null;
	/**
	 * Storage id of the shown message; non-null only after showMessageRow, and it switches
	 * showMessage and setCodepage to storage-backed behaviour.
	 */
	private String message_id = null;

	/**
	 * Body as last given to setTextData or setHtmlData, before pictures are stripped, so showPics
	 * and toggleTextHtml can render it again.
	 */
	private String text = null;
	/**
	 * HTML header table built by showMessage, placed before the body by getTextContent.
	 */
	private String textHeader = null;
	private String textFileName = null;
	/**
	 * Height of each header text field in pixels.
	 */
	private static final int tfHeight = 18;
	/**
	 * Vertical step between header rows, also used as a margin: resizing leaves tfInterval * 2 =
	 * 40 pixels beside the labels.
	 */
	private static final int tfInterval = 20;
	/**
	 * Default height of the attachment list pane.
	 */
	private static final int attHeight = 30;
	/**
	 * Lowest divider position when the attachment row is hidden, before tfInterval is added for a
	 * visible Cc row.
	 */
	private static final int divLimNoAtt = 100;
	/**
	 * Lowest divider position with attachments shown; with Cc visible it becomes 138 + 20 = 158.
	 */
	private static final int divLimAtt = 138;
	/**
	 * Divider position used once the header panel has been removed.
	 */
	private static final int divLimSimple = 0;

	/**
	 * Codepage used to decode headers and text; null means automatic, shown as cpAuto in the frame
	 * title.
	 */
	private String cp = null;

	private ContentPane contentPane = null;
	private JEditorPane jepAtt = null;
	/**
	 * HTML source of the attachment list; each addAttachment appends one link, separated by ";
	 * ".
	 */
	private StringBuffer sbAtt = null;
	/**
	 * Attachments in display order; a part's index here is the port in its link and the index the
	 * popup menu actions use.
	 */
	private Vector atts = null;
	/**
	 * MIME type used by setHtmlData to format non-HTML text; null makes it pass the data through
	 * unchanged.
	 */
	private String contentType = null;
	/**
	 * Index of the attachment whose link was last activated, read by the popup menu items.
	 */
	int curAttPort = 0;
	/**
	 * Last pointer position over the attachment list, where the popup menu opens.
	 */
	int curAttXPos = 5;
	int curAttYPos = 5;
	private JButton curButton = null;
	private JPopupMenu jPopupMenuAtt = null;
	private JMenuItem jmiAttOpen = null;
	private JMenuItem jmiAttSaveAs = null;
	
	/**
	 * Set by setHtmlData when pictures were stripped from the body being shown.
	 */
	private boolean hasPics = false;
	
	private JLabel statusBar = null;
	private JFrame titleFrame = null;
	
	/**
	 * Optional menu bar whose open-replied item is toggled by initGui and showMessage.
	 */
	private IMfMenuBar mfmb = null;
	
	public void setMenuBar(IMfMenuBar mfmb) {
		this.mfmb = mfmb;
	}
	
	/**
	 * This is the default constructor
	 */
	public MessageView() {
		super();
		initialize();
	}

	public MessageView(boolean defaultCtntPane) {
		super();
		this.defaultCtntPane = defaultCtntPane;
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setSize(700, 350);
		this.setOrientation(JSplitPane.VERTICAL_SPLIT);
		this.setDividerSize(1);
		// The starting position is set before the listener is attached; every later change passes
		// through jSplitPane1_dividerLocation, which clamps it.
		this.setDividerLocation(160);
		this.addPropertyChangeListener("dividerLocation", new java.beans.PropertyChangeListener() {
			public void propertyChange(java.beans.PropertyChangeEvent e) {
				jSplitPane1_dividerLocation(e);
			}
		});
		this.addComponentListener(new java.awt.event.ComponentAdapter() {
			public void componentResized(java.awt.event.ComponentEvent e) {
				this_componentResized(e);
			}
		});
		// Building the top panel here creates every label and field that initGui and the layout
		// methods use without null checks, so initialize must run before any of them.
		this.setTopComponent(getJPanel7());
		this.setBottomComponent(getJScrollPane1());
	}

	/**
	 * This method initializes jPanel7	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel7() {
		if (jPanel7 == null) {
			jlSubject = new JLabel();
			jlSubject.setText(Strings.getString("MessageFrame.subject"));
			jlSubject.setPreferredSize(new java.awt.Dimension(100,16));
			jlSubject.setHorizontalAlignment(SwingConstants.LEADING);
			jlSubject.setFont(jlSubject.getFont().deriveFont(Font.BOLD));
			jlCc = new JLabel();
			jlCc.setText(Strings.getString("MessageFrame.cc"));
			jlCc.setPreferredSize(new java.awt.Dimension(100,16));
			jlCc.setFont(jlCc.getFont().deriveFont(Font.BOLD));
			jlAttachments = new JLabel();
			jlAttachments.setText(Strings.getString("MessageFrame.attachments"));
			jlAttachments.setHorizontalAlignment(SwingConstants.LEADING);
			jlAttachments.setPreferredSize(new java.awt.Dimension(100,16));
			jlAttachments.setFont(jlAttachments.getFont().deriveFont(Font.BOLD));
			jlSentDate = new JLabel();
			jlSentDate.setText(Strings.getString("MessageFrame.sentDate"));
			jlSentDate.setHorizontalAlignment(SwingConstants.LEADING);
			jlSentDate.setPreferredSize(new java.awt.Dimension(100,16));
			jlSentDate.setFont(jlSentDate.getFont().deriveFont(Font.BOLD));
			jlTo = new JLabel();
			jlTo.setText(Strings.getString("ComposeFrame.toFiled"));
			jlTo.setHorizontalAlignment(SwingConstants.LEADING);
			jlTo.setPreferredSize(new java.awt.Dimension(100,16));
			jlTo.setFont(jlTo.getFont().deriveFont(Font.BOLD));
			jlFrom = new JLabel();
			jlFrom.setText(Strings.getString("MessageFrame.from"));
			jlFrom.setHorizontalAlignment(SwingConstants.LEADING);
			jlFrom.setPreferredSize(new java.awt.Dimension(100,16));
			jlFrom.setFont(jlFrom.getFont().deriveFont(Font.BOLD));

			// JPanel's default FlowLayout places the components in this order;
			// this_componentResized sizes each field to fill the space beside its label, so each
			// label and field share a row.
			jPanel7 = new JPanel();
			jPanel7.add(jlFrom, null);
			jPanel7.add(getJtfFrom(), null);
			jPanel7.add(jlTo, null);
			jPanel7.add(getJtfTo(), null);
			jPanel7.add(jlCc, null);
			jPanel7.add(getJtfCc(), null);
			jPanel7.add(jlSubject, null);
			jPanel7.add(getJtfSubject(), null);
			jPanel7.add(jlSentDate, null);
			jPanel7.add(getJtfSentDate(), null);
			jPanel7.add(jlAttachments, null);
			jPanel7.add(getJScrollPane2(), null);
		}
		return jPanel7;
	}

	/**
	 * Clamps the divider: with the header panel removed it is pinned to 0, with attachments hidden
	 * it is fixed at the no-attachment limit, and with attachments shown it may only move down,
	 * the extra space going to the attachment pane. Calling setDividerLocation here fires this
	 * listener again, which then finds the position valid.
	 */
	void jSplitPane1_dividerLocation(java.beans.PropertyChangeEvent e) {
		int divLoc = jSplitPane1.getDividerLocation();
		if (jPanel7.getParent() == null) {
			if (divLoc != divLimSimple) {
				jSplitPane1.setDividerLocation(divLimSimple);
			}
			return;
		}
		// A visible Cc row adds 20 pixels of header height.
		int limAdd = jtfCc.isVisible() ? tfInterval : 0;
		int limit = divLimNoAtt + limAdd;
		if (jlAttachments.isVisible()) {
			limit = divLimAtt + limAdd;
			if (divLoc < limit) {
				jSplitPane1.setDividerLocation(limit);
				return;
			}

			// Example: with Cc visible the limit is 158; dragging the divider to 200 makes the
			// attachment pane 30 + 200 - 158 = 72 pixels tall.
			int flexAttSize = attHeight + divLoc - limit;
			// Same width formula as this_componentResized; before layout the result can be zero or
			// negative, and the size is then left alone.
			int width = getWidth() - jlFrom.getWidth() - tfInterval * 2;
			if (width > 0) {
				jScrollPane2.setPreferredSize(new Dimension(width, flexAttSize));
				jScrollPane2.setSize(new Dimension(width, flexAttSize));
			}
			jPanel7.updateUI();

			// Keeps the body content pane the size of its scroll pane after the header grew or
			// shrank.
			getContentPane().setSize(jScrollPane1.getSize());
			jScrollPane1.updateUI();
		}
		else {
			// Without attachments the divider cannot be dragged: any move snaps back to the limit.
			if (divLoc != limit) {
				jSplitPane1.setDividerLocation(limit);
			}
		}
	}

	/**
	 * This method initializes jScrollPane1	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane1() {
		if (jScrollPane1 == null) {
			jScrollPane1 = new JScrollPane();
			// The body view is the content pane's component, so the content pane is created here
			// during initialize, before setTextData uses the contentPane field directly.
			jScrollPane1.setViewportView(getContentPane().getComponent());
		}
		return jScrollPane1;
	}

	/**
	 * This method initializes jtfSentDate	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJtfSentDate() {
		if (jtfSentDate == null) {
			jtfSentDate = new JTextField();
			jtfSentDate.setPreferredSize(new java.awt.Dimension(570,tfHeight));
			jtfSentDate.setEditable(false);

			TextPopup.registerComponent(jtfSentDate);
		}
		return jtfSentDate;
	}

	/**
	 * This method initializes jtfSubject	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJtfSubject() {
		if (jtfSubject == null) {
			jtfSubject = new JTextField();
			jtfSubject.setPreferredSize(new java.awt.Dimension(570,tfHeight));
			jtfSubject.setEditable(false);

			TextPopup.registerComponent(jtfSubject);
		}
		return jtfSubject;
	}

	/**
	 * This method initializes jtfTo	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJtfTo() {
		if (jtfTo == null) {
			jtfTo = new JTextField();
			jtfTo.setPreferredSize(new java.awt.Dimension(570,tfHeight));
			jtfTo.setEditable(false);

			TextPopup.registerComponent(jtfTo);
		}
		return jtfTo;
	}

	/**
	 * This method initializes jtfFrom	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJtfFrom() {
		if (jtfFrom == null) {
			jtfFrom = new JTextField();
			jtfFrom.setPreferredSize(new java.awt.Dimension(570,tfHeight));
			jtfFrom.setEditable(false);

			TextPopup.registerComponent(jtfFrom);
		}
		return jtfFrom;
	}

	/**
	 * This method initializes jtfCc	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJtfCc() {
		if (jtfCc == null) {
			jtfCc = new JTextField();
			jtfCc.setPreferredSize(new java.awt.Dimension(570,tfHeight));
			jtfCc.setEditable(false);
			
			TextPopup.registerComponent(jtfCc);
		}
		return jtfCc;
	}

	/**
	 * This method initializes jScrollPane2	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane2() {
		if (jScrollPane2 == null) {
			jScrollPane2 = new JScrollPane();
			// Width 570 is only a starting value; the resize and divider logic replace it with the
			// view's width.
			jScrollPane2.setPreferredSize(new java.awt.Dimension(570,attHeight));
			jScrollPane2.setViewportView(getJepAtt());
		}
		return jScrollPane2;
	}
	
	/**
	 * Creates the body viewer once: DefaultContentPane when defaultCtntPane is set, otherwise the
	 * class named by Context.contentPane, built through its public no-argument constructor. Any
	 * failure, such as an unknown class, no such constructor or a wrong type, is shown and falls
	 * back to DefaultContentPane, so the result is never null.
	 */
	private ContentPane getContentPane() {
		if (contentPane == null) {
		  if (defaultCtntPane) {
		  	contentPane = new DefaultContentPane();
		  }
		  else {
		    try {
          //Creating object of configured content pane class
          Class storageClass = Class.forName(Context.contentPane);
          Constructor ct = storageClass.getConstructor(null);
          contentPane = (ContentPane)ct.newInstance(null);
        }
        catch(Exception exc) {
          exc.printStackTrace();
          AlertDialog.showErrorDialog(exc);
          contentPane = new DefaultContentPane();
        }
		  }
		}
		return contentPane;
	}
	
	/**
	 * This method initializes jepAtt	
	 * 	
	 * @return javax.swing.JEditorPane	
	 */
	private JEditorPane getJepAtt() {
		if (jepAtt == null) {
			jepAtt = new JEditorPane();
			jepAtt.setEditable(false);
			jepAtt.setSize(570, 27);
			jepAtt.setContentType("text/html");
			jepAtt.addHyperlinkListener(new javax.swing.event.HyperlinkListener() {
				public void hyperlinkUpdate(javax.swing.event.HyperlinkEvent hyperlinkEvent) {
					if (hyperlinkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						curAttPort = hyperlinkEvent.getURL().getPort();
						getJPopupMenuAtt().show(jepAtt, curAttXPos, curAttYPos);
					}
				}
			});
			// The pointer is tracked on every move because the hyperlink event carries no position
			// for the popup.
			jepAtt.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
				public void mouseMoved(MouseEvent e) {
					curAttXPos = e.getX();
					curAttYPos = e.getY();
				}
			});
			
			TextPopup.registerComponent(jepAtt);
		}
		return jepAtt;
	}
	
	/**
	 * place component that shows message to top position
	 * @param mr row (description) of message
	 */
	public void showMessageRow(MessageRow mr) {
		// Clears the previous message's state and layout first, so a failed load leaves an empty
		// view rather than stale content.
		initState();
		
		try {
		  javax.mail.Message message = Context.storage.loadMessage(mr.id);
			
			// Set before showAPIMessage because showMessage reads cp for decoding and message_id
			// for the stored size.
			messageRow = mr;
			cp = mr.codepage;

			message_id = mr.id; 
			
			showAPIMessage(message);
      
			//  if mail have not seen before then ...
			if (!mr.sfSeen) {
				//  if mail have receipting address
				String notifyAddress = ComUtils.nvl(
				  Context.mailBean.getCoder().getPartHeader(
				    message, "Disposition-Notification-To", cp
				  )
				);
				// Asks only for unseen messages with a Disposition-Notification-To header; the
				// prompt links to port 2 of the messageframe host, which handleRequest turns into
				// a notify with the alternative texts. The address is HTML-escaped, and
				// quoteReplacement keeps any $ or \ in it literal.
				if (
					  // have receipting address
					  !notifyAddress.equals("") &&
						// and user want to send notify
						AlertDialog.showConfirmDialog(
								Strings.getString("MessageFrame.sendNotify").
									replaceFirst("\\$1", Matcher.quoteReplacement(escapeText(notifyAddress))).
									replaceFirst(
											"\\$2", "http://messageframe.gui.dornelix:2"
									),
								AlertDialog.OK_CANCEL_OPTION,
								this
						) == AlertDialog.OK_OPTION
				) {
					// A failed notify is reported but does not stop the message being marked seen.
					try {
						sendNotifyResponse(false);
					}
					catch (Exception exc) {
						exc.printStackTrace();
						AlertDialog.showErrorDialog(exc);
					}
				}
				// Marks the message seen on the server; a connection problem only skips the local
				// update, so the row stays unseen and the prompt can come back next time, while
				// any other error is rethrown to the outer handler.
				IFolder iFolder = Context.storage.getImapFolder(mr.folderId);

				// set message as seen
				boolean imapFailed = false;
				try {
					mr.changeMessageFlag(iFolder, true, Flags.Flag.SEEN, MessageRow.MESSAGES_FLAGS_SET);
				}
				catch (Exception exc) {
          if (Context.isConnectionProblem(exc)) {
          	imapFailed = true;
          }
          else {
          	throw exc;
          }
				}

				// save the message state
				if (!imapFailed) {
					// The stored state and the main window counters change only after the server
					// flag was set.
					Context.storage.saveMessageState(mr);

					Context.mainFrame.updateFldNewMsgInfo();
					Context.mainFrame.updateRowInTable(mr);
				}
			}
		}
		catch (FileNotFoundException fnfe) {
      // For a message whose srcPlace is "1" a missing file gets a dedicated text naming the id;
      // other cases show the raw exception.
      if (mr != null && mr.srcPlace.equals("1")) {
      	AlertDialog.showErrorDialog(
          Strings.getString("MessageView.fileNotFound").
            replaceAll("\\$1", mr.id)
        );
      }
      else {
      	fnfe.printStackTrace();
        AlertDialog.showErrorDialog(fnfe);
      }
    }
		catch (Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}
	
	public Message showAPIMessage(javax.mail.Message message) {
    
    // A message/partial type only warns; display still goes on.
    try {
      if (
        MailUtils.getContentType(message).equals("message/partial") //  if splitted message
      ) {
        AlertDialog.showWarningDialog(Strings.getString("MessageFrame.notAllParts"));
      }
    }
    catch (Exception exc) {
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
    
		Message msg = null;
    try {
      // The result is the converted message, or null when conversion or display fails.
      msg = Context.mailBean.getMessage(message, cp);
      showMessage(msg);
    }
    catch (Exception exc) {
      exc.printStackTrace();
      
      // On failure a placeholder wrapping the raw message is kept, so the save link (port 1) in
      // the error text can still write it out through jmiSaveAs_actionPerformed.
      if (olivaMessage == null) {
	    	olivaMessage = new Message();
	    	olivaMessage.apiMessage = message;
      }
      
      AlertDialog.showErrorDialog(
      	Strings.getString("MessageFrame.openError")
          .replaceAll("\\$1", "http://messageframe.gui.dornelix:1"),
        exc,
        this
      );
    }
    
    return msg;
	}
	
	/**
	 * fills all fields by empty data
	 */
	public void initState() {
		// Message-specific fields are cleared before initGui, so no action can reach the previous
		// message's data.
		this.inReplyTo = "";
		this.messageRow = null;
		this.olivaMessage = null;
		this.message_id = null;
		this.text = null;
		this.textHeader = null;
		this.textFileName = null;
		cp = null;
		hasPics = false;
		
		initGui();
	}
	
	/**
	 * initializes GUI of message view 
	 */
	private void initGui() {
		if (mfmb != null) {
			// Stays disabled until showMessage finds an In-Reply-To header.
			mfmb.miOpenReplied_setEnabled(false);
		}
		// Restores the full layout, with Cc and attachment rows visible, the panel 200 pixels high
		// and the divider at 138 + 20 = 158, because showMessage only ever hides rows.
		jPanel7.setPreferredSize(new java.awt.Dimension(jPanel7.getWidth(), 200));
		jPanel7.setSize(new java.awt.Dimension(jPanel7.getWidth(), 200));
		jlCc.setVisible(true);
		jtfCc.setVisible(true);
		jlAttachments.setVisible(true);
		int width = jtfFrom.getWidth();
		jScrollPane2.setVisible(true);
		jScrollPane2.setPreferredSize(new java.awt.Dimension(width,attHeight));
		jScrollPane2.setSize(new java.awt.Dimension(width,attHeight));
		jSplitPane1.setDividerLocation(
			divLimAtt + (jtfCc.isVisible() ? tfInterval : 0)
		);
		
		// Fits the field widths to the current view width; the event argument is not read.
		this_componentResized(null);
		
    if (jtfFrom != null) jtfFrom.setText("");
    if (jtfTo != null) jtfTo.setText("");
    if (jtfCc != null) jtfCc.setText("");
    if (jtfSubject != null) jtfSubject.setText("");
    if (jtfSentDate != null) jtfSentDate.setText("");
    // Dropping sbAtt and atts makes the next addAttachment start a new list at index 0.
    sbAtt = null;
    getJepAtt().setText("");
    atts = null;
    curButton = null;
    // A null contentType makes later setHtmlData calls pass data through unchanged.
    contentType = null;

    // setTextData uses contentPane directly; it exists because initialize built the body scroll
    // pane.
    setTextData("");
    
    if (statusBar != null) statusBar.setText("");
	}
	
	/**
	 * sets plain text in text area
	 * @param data text
	 */
	public void setTextData(String data) {
		text = data;
		contentPane.setContentType("text/plain");
		contentPane.setText(text);
		// Caret at 0 scrolls the view to the top.
		contentPane.setCaretPosition(0);
	}

	public void setFileName(String filename) {
		this.textFileName = filename;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	/**
	 * sets HTML text in text area
	 * @param html HTML text
	 */
	public void setHtmlData(String html) {
		// Uses the global picture-hiding setting.
		setHtmlData(html, Context.hidePictures);
	}
	
	/**
	 * sets HTML text in text area
	 * @param html HTML text
	 */
	public void setHtmlData(String html, boolean hidePictures) {
		// hasPics is cleared here and set again only when stripping changed the text.
		hasPics = false;
    String fontSize = "3";
    // Any content pane other than the default one gets the smaller font size in the fixed-font
    // wrapper below.
    if (!Context.contentPane.equalsIgnoreCase("dornelix.gui.DefaultContentPane")) {
    	fontSize = "2";
    }
	  
		// text keeps the unstripped HTML so showPics can render it again with pictures.
		text = html;
		
		if (
			hidePictures &&
			Context.hasPics(html)
		) {
		  html = ComUtils.nvl(html);
      
      String strNoPics = Context.getHtmlNoPics(html);
      // Reference comparison: only a different String object returned by getHtmlNoPics counts as
      // pictures removed and sets hasPics.
      if (html != strNoPics) {
      	html = strNoPics;
      	strNoPics = null; // free memory
      	
      	hasPics = true;
      }
		}
		
		// Data over 131072 characters is not displayed; an info dialog appears and the pane keeps
		// its previous content.
		if (html.length() > 131072) {
			AlertDialog.showInfoDialog(Strings.getString("MessageFrame.textTooLong"));
			return;
		}
		contentPane.setContentType("text/html");
		StringBuffer sb;
		// Without a contentType the data is treated as ready HTML; both inner branches pass the
		// same text.
		if (contentType == null) {
			if (Context.htmlMetaCharset != null) {
				sb = new StringBuffer();
				sb.append(html);
				contentPane.setText(sb.toString());
			}
			else {
	      contentPane.setText(html);
			}
		}
		else {
			sb = new StringBuffer();
      if (html != null) {
      	// contentType chooses the formatting: "text/html" verbatim, other text types with < and >
      	// escaped in a fixed font and line breaks turned into <br>, delivery status escaped inside
      	// pre, and message/partial replaced by a fixed heading. Any other type gives an empty
      	// page.
      	if (contentType.equals("text/html")) {
      		sb = new StringBuffer(html);
      	}
        else if (contentType.startsWith("text/")) {
        	sb
            .append(
              new StringBuffer("<font face=\"Fixed, Lucida Console\" size=\"")
                .append(fontSize)
                .append("\">")
                .toString()
            )
            .append(
              MailUtils.replaceODOA(html.replaceAll("<", "&lt;").replaceAll(">", "&gt;"), "<br>")
        		)
        	  .append("</font>")
        	;
        }
        else if (contentType.compareTo("message/delivery-status") == 0) {
        	sb.append("<pre>").append(escapeText(html)).append("</pre>");
        }
        else if (contentType.compareTo("message/partial") == 0) {
        	sb.append("<h3>").append(Strings.getString("splittedMessageBody")).append("</h3>");
        }
      }
			contentPane.setText(sb.toString());
		}
		contentPane.setCaretPosition(0);
	}
	
	/**
	 * send message to sender about receiving
	 */
	public void sendNotifyResponse(boolean inter) throws Exception {
		// Needs olivaMessage from a shown message; the Delivered-To header narrows the account
		// search, and an empty header means no narrowing.
		String deliveredTo = Context.mailBean.getCoder().getPartHeader(
			olivaMessage.apiMessage, "Delivered-To", cp
		);
		if (deliveredTo.equals("")) deliveredTo = null; // no Delivered-To: any account
		
    // ============ search account for sending ============
    Vector acnts = Context.storage.getAccounts(deliveredTo);
    Account acnt = null;
    // Account choice: no match asks the user with no address filter, exactly one match is used
    // directly, several are offered for choice by deliveredTo; cancelling either dialog shows an
    // info message and nothing is sent.
    if (acnts.size() == 0) {
    	// no default account - select any account
      acnt = AcntSelDialog.showAccountDialog(null);
      if (acnt == null) {
        AlertDialog.showInfoDialog(Strings.getString("Context.noAccount"));
        return;
      }
    }
    else if (acnts.size() == 1) {
    	acnt = (Account)acnts.get(0);
    }
    else {
      acnt = AcntSelDialog.showAccountDialog(deliveredTo);
      if (acnt == null) {
        AlertDialog.showInfoDialog(Strings.getString("Context.noAccount"));
        return;
      }
    }
    
    // ============ selected account for sending ============
    String fromAddr = acnt.email;
    // The sender is "Name <email>" when the account has a display name, otherwise the bare
    // address.
    if (!acnt.person.equals("")) {
    	fromAddr =
        new StringBuffer(acnt.person)
          .append(" <").append(acnt.email).append(">")
          .toString();
    }
    
    // inter selects the alternative string keys: true gives "MessageFrame.inotifySubject" and
    // "MessageFrame.inotifyText", false the same keys without the "i".
    OlivaMimeMessage mimeMsg =
      Context.mailBean.createNotifyResponse(
        fromAddr,
        olivaMessage,
        cp, //  can be null
      	Strings.getString(
      		new StringBuffer("MessageFrame.")
      		  .append(inter ? "i" : "")
      		  .append("notifySubject")
      		.toString()
        ),
      	Strings.getString(
      		new StringBuffer("MessageFrame.")
      		  .append(inter ? "i" : "")
      		  .append("notifyText")
      		.toString()
        )
      );
    
    // Header and UID are computed from the built MIME message so the receipt can be stored like
    // any other message.
    MessageHeader hdr = Context.mailBean.getMessageHeader(mimeMsg, null);
    hdr.UID = Context.mailBean.getOlivaMsgUID(mimeMsg);

    hdr.hasAtt = true;
      
    // The receipt is queued in the outbox, and the outbox is then sent at once, so it takes the
    // normal sending path.
    Context.storage.saveMessage(
      hdr,
      Context.storage.getOutboxFolder(),
      mimeMsg,
      "".hashCode(),
      null,
      null,
      acnt.id
    );
    
    MailContext.sendFromOutbox();
	}
	
	/**
	 * handles requests the component maded by event on current component,
	 * namely function of extra links and menus 
	 */
	public void handleRequest(URL url) {
		if (url.getHost().equalsIgnoreCase("messageframe.gui.dornelix")) {
      switch (url.getPort()) {
        case 1:
        	jmiSaveAs_actionPerformed(null);
        	break;
        case 2:
        	try {
      		  sendNotifyResponse(true);
        	}
        	catch (Exception exc) {
	          exc.printStackTrace();
	          AlertDialog.showErrorDialog(exc);
	        }
        	break;
      }
    }
	}

  
	void jmiSaveAs_actionPerformed(ActionEvent e) {
		// Default file name: subject-based .eml for a parsed message, otherwise the stored text
		// file name, otherwise part.htm or part.txt by the body type, otherwise null.
		String filename = null;

		if (olivaMessage != null) {
			filename = getMessageFileName(olivaMessage);
		}
		else if (textFileName != null) {
			filename = MessageContext.escapeBraces(textFileName);
		}
		else {
			if (contentPane.getContentType().equals("text/html")) {
				filename = "part.htm";
			}
			else if (contentPane.getContentType().equals("text/plain")) {
				filename = "part.txt";
			}
		}

		File file = Context.fileSaveDialog(this, filename);
		if (file == null) {
			return;
		}

    try {
    	// A parsed message is written in raw RFC 822 form; the output stream is closed even when
    	// writing fails.
    	if (olivaMessage != null) {
		    OutputStream os = Context.getFileOutputStream(file);
		    try {
		      olivaMessage.apiMessage.writeTo(os);
		    } finally {
		      Context.closeOutputStream(os);
		    }
		    file = null;
    	}
    	else {
    		// Standalone text is written with the platform default charset of String.getBytes().
    		ByteArrayInputStream bais = new ByteArrayInputStream(text.getBytes());
    		IOUtils.writeFile(bais, file);
    	}
    }
    catch (Exception exc) {
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
	}
	
	public void openReplied() {
		// Nothing happens without a loaded message.
		if (olivaMessage == null || olivaMessage.apiMessage == null) return;
	
    try {
			if (!inReplyTo.equals("")) {
				MessageRow mr = null;
				//   1.1. select mail by <In-Reply-To>
				Vector list = Context.storage.getMessageList(
					null,
					new StringBuffer("MESSAGE_ID = '")
						.append(inReplyTo.replace("'", "''"))
						.append("'")
					.toString(),
					null,
					-1
				);
		    // A row that prepareMessageForOpen turns into null is treated as not found; the
		    // warning shows the id with < and > escaped, and quoteReplacement keeps $ or \ in it
		    // literal.
		    if (list != null && list.size() > 0) mr = (MessageRow)list.get(0);
		    if (mr != null) {
		    	mr = MessageContext.prepareMessageForOpen(mr, null);
		    }
				//   1.2.  if it exists then show that mail
				if (mr == null) {
					// if not found then show info
			  	AlertDialog.showWarningDialog(
			  		Strings.getString("MessageFrame.repliedNotFound")
				  		.replaceAll(
				  			"\\$id",
				  			Matcher.quoteReplacement(inReplyTo.replaceAll("<", "&lt;").replaceAll(">", "&gt;"))
				  		)
				  );
			  	return;
				}
				//   2.  show selected message in new frame
				MessageFrame mf = new MessageFrame();
				mf.setVisible(true);
				mf.showMessageRow(mr);
			}
    }
    catch (Exception exc) {
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
	}
	
	/**
	 * Shows message in area by Oliva message 
	 * @param msg Oliva message
	 */
  public void showMessage(Message msg) {
  	// Same font size rule as setHtmlData.
  	String fontSize = "3";
    if (!Context.contentPane.equalsIgnoreCase("dornelix.gui.DefaultContentPane")) {
    	fontSize = "2";
    }
    
    // Stored before any rendering; every later step and all actions read olivaMessage.
    olivaMessage = msg;

    // The frame title shows the automatic setting or the name of the chosen codepage.
    if (cp == null) {
    	if (titleFrame != null) {
    		titleFrame.setTitle(
    			new StringBuffer(String.valueOf(Strings.getString("MessageFrame.title")))
    				.append(" - ").append(Strings.getString("cpAuto"))
    			.toString()
    		);
    	}
    }
    else {
    	if (titleFrame != null) {
    		titleFrame.setTitle(
    			new StringBuffer(String.valueOf(Strings.getString("MessageFrame.title")))
    				.append(" - ").append(Charsets.getNameForCp(cp))
    			.toString()
    		);
    	}
    }

    try {
    	//  read "In-Reply-To" field
    	inReplyTo = Context.mailBean.getCoder().getPartHeader(
    		olivaMessage.apiMessage, "In-Reply-To", cp
    	);
    	
    	// A present In-Reply-To enables the open-replied menu item.
    	if (!inReplyTo.equals("") && mfmb != null) {
    		mfmb.miOpenReplied_setEnabled(true);
    	}

    	//  message size
      if (statusBar != null) {
        // Without a status bar the size and mailer information are skipped.
        statusBar.setText(
          new StringBuffer("   ")
        	  .append(Strings.getString("MessageFrame.msgSize"))
        	  .append(" ").append(ComUtils.getSizeString(msg.msgSize))
        	.toString()
        );
      }
    	
    	//  X-Mailer ||  User-Agent
    	if (msg.apiMessage != null) {
	    	// Header lookup failures here are only printed, so a missing mailer header never stops
	    	// the display.
	    	try {
		    	String xMailer = Context.mailBean.getCoder().getPartHeader(
		    	  msg.apiMessage, "X-Mailer", cp
		    	);
		    	// X-Mailer is preferred, with User-Agent as fallback.
		    	if (xMailer.equals("")) {
		    		xMailer = Context.mailBean.getCoder().getPartHeader(
		    		  msg.apiMessage, "User-Agent", cp
		    		);
		    	}
		    	
		      if (statusBar != null) {
		        statusBar.setText(
		          new StringBuffer(statusBar.getText())
		            .append(",   ")
		        	  .append(Strings.getString("MessageFrame.senderMTA"))
		        	  .append(" ").append(xMailer)
		          .toString()
		        );
		      }
	    	}
	    	catch (Exception exc) {
	    		exc.printStackTrace();
	    	}
    		
    		// The UID names the cached image files below, so it must be set before the body is
    		// built.
    		msg.UID = Context.mailBean.getOlivaMsgUID(msg.apiMessage);
    	}

      StringBuffer sb = new StringBuffer();
      {
      	// show headers
				sb.append("<table border=\"0\" cellspacing=\"1\" cellpadding=\"1\" bgcolor=\"#999999\" width=\"100%\">\n");
				sb.append("<tr>\n<td bgcolor=\"#cccccc\">\n");
				sb
					.append(
						new StringBuffer(String.valueOf(Strings.getString("MessageFrame.from")))
							.append(" ").append(MailUtils.getHtmlAddressList(msg.From, null))
						.toString()
					)
					.append("<br>\n")
				;
				jtfFrom.setText(msg.From);
				sb
					.append(
						new StringBuffer(String.valueOf(Strings.getString("MessageFrame.to")))
							.append(" ").append(MailUtils.getHtmlAddressList(msg.To, null))
						.toString()
					)
					.append("<br>\n")
				;
				jtfTo.setText(msg.To);
				// A blank Cc hides its row; isVisible is then false, so the divider goes to 138
				// and the panel shrinks by 25 pixels.
				if (!msg.Cc.trim().equals("")) {
					sb
						.append(
							new StringBuffer(String.valueOf(Strings.getString("MessageFrame.cc")))
								.append(" ").append(MailUtils.getHtmlAddressList(msg.Cc, null))
							.toString()
						)
						.append("<br>\n")
					;
					jtfCc.setText(msg.Cc);
				}
				else {
					jlCc.setVisible(false);
					jtfCc.setVisible(false);
					jSplitPane1.setDividerLocation(
						divLimAtt + (jtfCc.isVisible() ? tfInterval : 0)
					);
					jPanel7.setPreferredSize(new java.awt.Dimension(jPanel7.getWidth(), jPanel7.getHeight() - 25));
					jPanel7.setSize(new java.awt.Dimension(jPanel7.getWidth(), jPanel7.getHeight() - 25));
					jPanel7.updateUI();
				}
				sb
					.append(
						new StringBuffer(String.valueOf(Strings.getString("MessageFrame.subject")))
							.append(" ").append(escapeText(msg.Subject))
						.toString()
					)
					.append("<br>\n")
				;
				jtfSubject.setText(msg.Subject);
				sb
					.append(
						new StringBuffer(String.valueOf(Strings.getString("MessageFrame.sentDate")))
							.append(" ").append(msg.getSentDateToString())
						.toString()
					)
					.append("<br>\n")
				;
				jtfSentDate.setText(msg.getSentDateToString());
				// For a stored message the size comes from its storage row instead of the parsed
				// message.
				if (message_id != null) {
					MessageRow mr = Context.storage.getMessageRow(message_id);
					sb.append(
						new StringBuffer(String.valueOf(Strings.getString("MessageFrame.msgSize")))
							.append(" ").append(ComUtils.getSizeString(mr.msgSize))
						.toString()
					);
				}
				else {
					sb.append(
						new StringBuffer(String.valueOf(Strings.getString("MessageFrame.msgSize")))
							.append(" ").append(ComUtils.getSizeString(msg.msgSize))
						.toString()
					);
				}
				sb.append("\n</td>\n</tr>\n</table>\n<br>\n");
				
				// show attachments
				Enumeration en = MessageContext.extractAttachmets(msg).elements();
				
				while (en.hasMoreElements()) {
					addAttachment(((MessagePart)en.nextElement()));
				}
				
				textHeader = sb.toString();
				
				// ==== build the message body
				sb = new StringBuffer();
				
				// No attachments: the row is hidden, the panel shrinks by attHeight + 5 = 35
				// pixels, and the divider moves to 100, or 120 with Cc.
				if (atts == null || atts.size() == 0) {
					jlAttachments.setVisible(false);
					jScrollPane2.setVisible(false);
					jPanel7.setPreferredSize(
						new java.awt.Dimension(jPanel7.getWidth(), jPanel7.getHeight() - (attHeight + 5))
					);
					jPanel7.setSize(
						new java.awt.Dimension(jPanel7.getWidth(), jPanel7.getHeight() - (attHeight + 5))
					);
					jPanel7.updateUI();

					jSplitPane1.setDividerLocation(
						divLimNoAtt + (jtfCc.isVisible() ? tfInterval : 0)
					);
				}
				
				// Puts an hr between body blocks, never before the first.
				boolean allowHr = false;
				
				if (msg.messageParts != null) {
					
					Enumeration en1 = msg.messageParts.elements();
					while (en1.hasMoreElements()) {
						MessagePart textPart = (MessagePart)en1.nextElement();
						// Only parts with no file name, no content id, not marked alternative and
						// of a type other than 2 and 3 are rendered as body text.
						if (
							(textPart.fileName == null) &&
							(textPart.cid == null) &&
							(!textPart.alternative) &&
							(textPart.type != 3) &&
							(textPart.type != 2)
						){
						  
						  String textPartText = null;
								
						  //  partial messages have no text to read
						  if (!textPart.isMimeType("message/partial")) {  
						  	textPartText = olivaMessage.getTextPart(textPart.partNo);
						  }
								
							if (textPart.isMimeType("text/html")) {
								// message have HTML
						    //  replace local pitures pathes
						    if (msg.cids != null) {
							    // Each cid image is written to the cache as
							    // msg<UID>_<partNo>.<ext>, e.g. UID 42, part 3 and ext "png" give
							    // msg42_3.png, and its cid reference in the HTML is replaced by
							    // the cache link.
							    Enumeration ciden = msg.cids.elements();
							    while (ciden.hasMoreElements()) {
							    	MessagePart cidPart = (MessagePart)ciden.nextElement();
							      //  extract picture into cache
							    	String ext = ComUtils.nvl(MailUtils.getExtension(cidPart.contentType));
							    	String filename = new StringBuffer("msg")
							    	  .append(msg.UID).append("_").append(cidPart.partNo)
							    	  .append(".").append(ext)
							    	.toString();
							    	File file = new File(
							    	  new StringBuffer(String.valueOf(Context.cache_dir)).append(filename).toString()
							    	);
					        	//  prevent double writting
							      if (!file.exists()) {
							      	InputStream is = olivaMessage.getBinaryPart(cidPart.partNo);
									    IOUtils.writeFile(is, file);
							      }
							    	file = null;
							    	
							    	String link = new StringBuffer(String.valueOf(Context.cache_link)).append(filename).toString();
							    	
							    	textPartText = textPartText.replaceAll(cidPart.getCidPattern(), link);
							    }
						    }
						    
						    textPartText = MailUtils.escapeHtmlTags(textPartText);
						    
							}
							else if (textPart.isMimeType("text/*")) {
								// Plain text parts: < and > escaped, line breaks turned into <br>,
								// wrapped in a fixed font.
								textPartText = 
								 new StringBuffer("<font face=\"Fixed, Lucida Console\" size=\"")
				            .append(fontSize)
				            .append("\">")
				            .append(MailUtils.replaceODOA(textPartText.replaceAll("<", "&lt;").replaceAll(">", "&gt;"),"<br>")).append("</font>")
				        	.toString();
							}
							else if (textPart.isMimeType("message/delivery-status")) {
								textPartText = 
								 new StringBuffer("<pre>").append(escapeText(textPartText)).append("</pre>").toString();
							}
							else if (textPart.isMimeType("message/partial")) {
								textPartText = 
								 new StringBuffer("<h3>").append(Strings.getString("splittedMessageBody")).append("<h3>")
								   .toString();
							}
							
							// Parts that yield no text are skipped and do not trigger a separator.
							if (textPartText != null) {
								if (allowHr) sb.append("<hr>");
								sb.append("<div>").append(textPartText).append("<div>");
								
								allowHr = true;
							}
						}
					}
					
					// With rich content, image attachments are also shown inline after the text,
					// cached the same way as msg<UID>_<partNo> followed by the extension from the
					// file name.
					if (Context.mailBean.isRichContent()) {
						Enumeration en2 = msg.messageParts.elements();
						while (en2.hasMoreElements()) {
							MessagePart att = (MessagePart)en2.nextElement();
							if (att.fileName != null && att.isMimeType("image/*")) {
								//  extract into cache
					    	String ext = Context.getExtension(att.fileName);
					    	if (ext == null) {
					    		ext = "";
					    	}
					    	File file = new File(
					    	  new StringBuffer(String.valueOf(Context.cache_dir))
					    	    .append("msg")
					    	    .append(msg.UID).append("_").append(att.partNo)
					    	    .append(ext)
					    	  .toString()
					    	);
			        	// prevent double writting
					      if (!file.exists()) {
					      	InputStream is = olivaMessage.getBinaryPart(att.partNo);
							    IOUtils.writeFile(is, file);
					      }
					    	file = null;
					    	
					    	String link = new StringBuffer(String.valueOf(Context.cache_link))
					    		.append("msg").append(msg.UID)
					    		.append("_").append(att.partNo)
					    		.append(ext)
					    	.toString();
								//  generate HTML link
								if (allowHr) sb.append("<hr>");
								sb.append("<p><img src=").append(link).append("></p>");
								
								allowHr = true;
							}
						}
					}
				}
				
				// contentType is null here unless setContentType was called since the last
				// initGui, so the HTML is passed through; text is then set to the unstripped body
				// again, which getTextContent and showPics use.
				setHtmlData(sb.toString());
				text = sb.toString();
      }
    }
    catch (Exception exc) {
	    exc.printStackTrace();
	    AlertDialog.showErrorDialog(exc);
	  }
  }
  
	/**
	 * adds attachment to the message
	 * @param mp attachment
	 */
	public void addAttachment(MessagePart mp) {
		// sbAtt and atts are created lazily, so the first call after initGui begins a new list.
		if (sbAtt == null) {
			sbAtt = new StringBuffer();
		}
		
		if (sbAtt.length() > 0) {
			sbAtt.append(";   ");
		}
		
		if (atts == null) {
			atts = new Vector(5);
		}
		atts.add(mp);
		
		// the index of the attachment is passed as the port of its link
		int attPort = atts.indexOf(mp);
		
		// The size stays -1 if it cannot be read and is then left out of the link text.
		int size = -1;
		try {
			size = olivaMessage.getPartSize(mp.partNo);
		}
		catch (Exception exc) {
		}
		
		// A blank file name gets "noname." plus the extension for its content type, stored back
		// into the part so saving uses it too, and shown inside escaped angle brackets.
		String filename = escapeText(mp.fileName);
		if (filename.trim().equals("")) {
			mp.fileName = "noname." + MailUtils.getExtension(mp.contentType);
			filename = "&lt;" + escapeText(mp.fileName) + "&gt;";
		}
		
		// Example: a third attachment named a.pdf with a known size gives a link with port 2 and
		// text "a.pdf [size]".
		sbAtt.append("<a href=\"http://message.gui.dornelix:").append(attPort).append("\">").append(filename).append("</a>")
			.append(size == -1 ? "" : " [" + ComUtils.getSizeString(size) + "]");
		
		// The whole list is set again on each add; the caret reset keeps the view at its start.
		jepAtt.setText(sbAtt.toString());
		jepAtt.setCaretPosition(0);
	}

	void this_componentResized(ComponentEvent e) {
		// Fits every header field and the attachment pane to the view width minus the label and a
		// 40-pixel margin, keeping field height 18 and the attachment pane's current height; e.g.
		// a 700-pixel view with a 100-pixel label gives 560.
		int width = getWidth() - jlFrom.getWidth() - tfInterval * 2;
		if (width > 0) {
			Dimension dim = new Dimension(width, tfHeight);
			jtfFrom.setPreferredSize(dim);
			jtfFrom.setSize(dim);
			jtfTo.setPreferredSize(dim);
			jtfTo.setSize(dim);
			jtfCc.setPreferredSize(dim);
			jtfCc.setSize(dim);
			jtfSubject.setPreferredSize(dim);
			jtfSubject.setSize(dim);
			jtfSentDate.setPreferredSize(dim);
			jtfSentDate.setSize(dim);
			int flexAttHeight = jScrollPane2.getHeight();
			jScrollPane2.setPreferredSize(new Dimension(width, flexAttHeight));
			jScrollPane2.setSize(new Dimension(width, flexAttHeight));
		}
		jPanel7.updateUI();
		getContentPane().setSize(jScrollPane1.getSize());
		jScrollPane1.updateUI();
	}

	public void showPics() {
		// Renders the stored unstripped HTML with pictures allowed; a plain-text view is left
		// unchanged.
		if (contentPane.getContentType().equals("text/html")) {
			setHtmlData(text, false);
		}
	}
	
	public String getCodepage() {
		return cp;
	}
	
	public void setCodepage(String cp) {
		// Needs a shown message. initGui is used instead of initState so message_id, messageRow
		// and olivaMessage survive; the message is converted again with the new codepage.
		this.cp = cp;
		initGui();
		
		Message msg = showAPIMessage(olivaMessage.apiMessage);
		if (message_id != null) {
			// For a stored message the codepage and the re-decoded From, To and Subject are saved,
			// and the main window row is refreshed.
			try {
				Context.storage.setMessageCodepage(message_id, cp, msg.From, msg.To, msg.Subject);
				if (messageRow != null) {
					messageRow.codepage = cp;
					
					Context.mainFrame.updateMessageIfNeeded(messageRow);
				}
			}
			catch (Exception exc) {
	      exc.printStackTrace();
	      AlertDialog.showErrorDialog(exc);
	    }
		}
	}
	
  private void jmiAttSaveAs_actionPerformed(int attPort) {
  	// attPort is the index into atts taken from the link port. Type 2 parts are saved as raw
  	// binary under their file name.
  	MessagePart mp = (MessagePart)atts.get(attPort);
    try {
      if (mp.type == 2) {
        File file = Context.fileSaveDialog(this, mp.fileName);
        if (file == null) return;
        
        InputStream is = olivaMessage.getBinaryPart(mp.partNo);
        IOUtils.writeFile(is, file);
        file = null;
      }
      
      // Type 3 parts are saved as an .eml file from the parsed RFC 822 part; type 1 parts as text
      // in the platform default charset, with escapeBraces applied to the name.
      if (mp.type == 3 || mp.type == 1) {
      	String filename = mp.fileName;
        if (mp.type == 3) filename += ".eml";
        else {
        	filename = MessageContext.escapeBraces(filename);
        }
      	
        File file = Context.fileSaveDialog(this, filename);
        if (file == null) return;
        
        if (mp.type == 3) {
    	    OutputStream os = Context.getFileOutputStream(file);
    	    try {
    	      olivaMessage.getRfc822Part(mp.partNo).apiMessage.writeTo(os);
    	    } finally {
    	      Context.closeOutputStream(os);
    	    }
    	    file = null;
        }
        else {
	      	ByteArrayInputStream bais = new ByteArrayInputStream(olivaMessage.getTextPart(mp.partNo).getBytes());
	      	IOUtils.writeFile(bais, file);
        }
      }
    }
    catch (Exception exc) {
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
  }
	
	/**
	 * This method initializes jmiAttOpen	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getJmiAttOpen() {
		if (jmiAttOpen == null) {
			jmiAttOpen = new JMenuItem();
			jmiAttOpen.setText(Strings.getString("MessageFrame.openMenuItem"));
			jmiAttOpen.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Acts on curAttPort, set when the link was activated.
					jmiAttOpen_actionPerformed(curAttPort);
				}
			});
		}
		return jmiAttOpen;
	}

	/**
	 * This method initializes jmiAttSaveAs	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getJmiAttSaveAs() {
		if (jmiAttSaveAs == null) {
			jmiAttSaveAs = new JMenuItem();
			jmiAttSaveAs.setText(Strings.getString("MessageFrame.saveAsMenuItem"));
			jmiAttSaveAs.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					jmiAttSaveAs_actionPerformed(curAttPort);
				}
			});
		}
		return jmiAttSaveAs;
	}

	/**
	 * This method initializes jPopupMenuAtt	
	 * 	
	 * @return javax.swing.JPopupMenu	
	 */
	private JPopupMenu getJPopupMenuAtt() {
		if (jPopupMenuAtt == null) {
			// A global Swing setting: every popup menu created from now on in the application is
			// heavyweight, not only this one.
			JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		 	jPopupMenuAtt = new JPopupMenu();
		 	jPopupMenuAtt.add(getJmiAttOpen());
		 	jPopupMenuAtt.add(getJmiAttSaveAs());
		}
		return jPopupMenuAtt;
	}
	
  void jmiAttOpen_actionPerformed(int attPort) {
  	MessagePart mp = (MessagePart)atts.get(attPort);
    try {
      // An embedded message held as binary is parsed from its bytes with the default mail session
      // and shown in a new frame without navigation controls.
      if (mp.type == 2 && mp.contentType.equalsIgnoreCase("message/rfc822")) {
      	//  open in new Frame
      	MessageFrame mf = new MessageFrame();
      	mf.setVisible(true);
      	
      	Session session = Session.getDefaultInstance(System.getProperties());
        mf.showMessage(
        	new MimeMessage(
        		session, olivaMessage.getBinaryPart(mp.partNo)
        	)
        );
        
        mf.hideNavCtrls();
        
        return;
      }
      
      // Type 3 parts are shown from the already parsed RFC 822 part.
      if (mp.type == 3) {
      	//  open in new Frame
      	MessageFrame mf = new MessageFrame();
      	mf.setVisible(true);
      	
        mf.showOlivaMessage(
        	olivaMessage.getRfc822Part(mp.partNo)
        );
        
        mf.hideNavCtrls();
        
        return;
      }

      // Other binary parts are cached as msg<UID>_<partNo><ext> and opened with the program
      // configured for the extension; with no program configured an info dialog appears.
      if (mp.type == 2) {
        //  write out
      	String ext = Context.getExtension(mp.fileName);
      	if (ext == null) {
      		ext = "";
      	}
      	File file = new File(
      	  new StringBuffer(String.valueOf(Context.cache_dir))
      	    .append("msg")
      	    .append(olivaMessage.UID).append("_").append(mp.partNo)
      	    .append(ext)
      	  .toString()
      	);
        // prevent double writting
        if (!file.exists()) {
        	InputStream is = olivaMessage.getBinaryPart(mp.partNo);
  		    IOUtils.writeFile(is, file);
        }
        //  open the file
        Ocm ocm = new Ocm();
        String program = Context.getProgram(ext);
        if (program == null) {
        	AlertDialog.showInfoDialog(Strings.getString("MessageFrame.noProgram"));
        	return;
        }
        try {
  	      // "%1" in the command becomes the file path; backslashes are doubled first because
  	      // replaceAll treats them as escapes in the replacement, so C:\cache\a.pdf is inserted
  	      // unchanged.
  	      ocm.run(
  	      	program.replaceAll("%1", file.getPath().replaceAll("\\\\", "\\\\\\\\")),
  	      	System.out,
  	      	false
  	      );
        }
        catch (Exception exc) {
          exc.printStackTrace();
          AlertDialog.showErrorDialog(exc);
        }
        return;
      }

      // Text parts open in a frame with the default content pane; setContentType comes before
      // setHtmlData so the text is formatted by its MIME type, and the file name is kept for
      // saving.
      if (mp.type == 1) {
      	//  open in new Frame
      	MessageFrame mf = new MessageFrame(true);
      	mf.setVisible(true);
        mf.hideButtons();
        mf.hideNavCtrls();
      	String textPartText = olivaMessage.getTextPart(mp.partNo);
      	if (textPartText != null) {
        	mf.setContentType(mp.contentType);
	      	mf.setHtmlData(textPartText);
	      	mf.setFileName(mp.fileName);
      	}
        return;
      }
    }
    catch (Exception exc) {
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
  }

	void jButtonAtt_mouseClicked(MouseEvent e) {
		// Only left and right clicks open the attachment popup, at the last tracked pointer
		// position.
		if (e.getButton() != MouseEvent.BUTTON1 &&
				e.getButton() != MouseEvent.BUTTON3
		) {
			return;
		}
		
		getJPopupMenuAtt().show(curButton, curAttXPos, curAttYPos);
	}
	
	public void toggleTextHtml() {
	  // From plain text the stored text is rendered as HTML again; otherwise the same text is
	  // shown as plain text, exposing the HTML source.
	  if (contentPane.getContentType().equals("text/plain")) {
			setHtmlData(text);
	  }
	  else {
		  contentPane.setContentType("text/plain");
		  contentPane.setText(text);
	  }
	}
	
	public Message getOlivaMessage() {
		return olivaMessage;
	}
	
	public String getOSFileName() {
	  // Gives a name such as msg42.htm for UID 42; needs a shown message.
	  return new StringBuffer("msg").append(olivaMessage.UID).append(".htm").toString();
	}
	
	/**
	 * @return text contents
	 */
	public String getTextContent() {
    // Builds a complete HTML 4.01 document with CRLF line ends: a charset meta tag when
    // Context.htmlMetaCharset is set, then the header table and the body.
    StringBuffer sb = new StringBuffer();

    sb
      .append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\r\n")
      .append("<html>\r\n<head>\r\n")
    ;

    if (Context.htmlMetaCharset != null) {
      sb
        .append(
          "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=")
        .append(Context.htmlMetaCharset)
        .append("\">\r\n")
      ;
    }
    else {
      sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html\">\r\n");
    }

    sb
      .append("<title>Message</title>\r\n")
      .append("</head>\r\n")
      .append("<body>\r\n")
      .append(textHeader).append(text)
      .append("</body>\r\n</html>");

    return sb.toString();
	}
	
	public void saveMessageAs() {
		// Same naming and writing rules as jmiSaveAs_actionPerformed: raw RFC 822 for a parsed
		// message, default-charset text bytes otherwise.
		String filename = null;

		if (olivaMessage != null) {
			filename = getMessageFileName(olivaMessage);
		}
		else if (textFileName != null) {
			filename = MessageContext.escapeBraces(textFileName);
		}
		else {
			if (contentPane.getContentType().equals("text/html")) {
				filename = "part.htm";
			}
			else if (contentPane.getContentType().equals("text/plain")) {
				filename = "part.txt";
			}
		}

		File file = Context.fileSaveDialog(this, filename);
		if (file == null) {
			return;
		}

    try {
    	if (olivaMessage != null) {
		    OutputStream os = Context.getFileOutputStream(file);
		    try {
		      olivaMessage.apiMessage.writeTo(os);
		    } finally {
		      Context.closeOutputStream(os);
		    }
		    file = null;
    	}
    	else {
    		ByteArrayInputStream bais = new ByteArrayInputStream(text.getBytes());
    		IOUtils.writeFile(bais, file);
    	}
    }
    catch (Exception exc) {
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
	}
	
	public String getMessageId() {
		return message_id;
	}
	
	public void saveAllAtt() {
		// Saves every listed attachment into a chosen directory and reports the saved count,
		// adding the skipped count only when it is above zero; cancelling the directory dialog
		// does nothing.
		try {
			File dir = Context.dirOpenDialog(this);
			if (dir == null) return;
			
			ReceivingResult result = MessageContext.saveAllAtt(olivaMessage, atts, dir);
			
			if (result.skipped > 0) {
				AlertDialog.showInfoDialog(
					Strings.getString("MessageFrame.filesSavedSkipped")
						.replaceAll("\\$1", String.valueOf(result.received))
						.replaceAll("\\$2", String.valueOf(result.skipped))
				);
			}
			else {
				AlertDialog.showInfoDialog(
					Strings.getString("MessageFrame.filesSaved")
						.replaceAll("\\$1", String.valueOf(result.received))
				);
			}
		}
		catch (Exception exc) {
      exc.printStackTrace();
      AlertDialog.showErrorDialog(exc);
    }
	}
	
	/**
	 * @return Returns the hasPics.
	 */
	public boolean hasPics() {
		return hasPics;
	}
	
	public void hideHeaders() {
		// Removes the header panel; the divider listener then finds it has no parent and keeps the
		// divider at 0.
		remove(jPanel7);
		this.setDividerLocation(0);
	}
	
	public void setStatusBar(JLabel statusBar) {
		// Optional; when null, showMessage skips size and mailer information.
		this.statusBar = statusBar;
	}
	
	public void setTitleFrame(JFrame titleComponent) {
		// Optional; when null, showMessage leaves the window title alone.
		this.titleFrame = titleComponent;
	}
	
	public String getMessageFileName(Message message) {
		// Example: the subject "Re: a/b?" loses the colon, slash and question mark and gives "Re
		// ab.eml"; a null subject, or one made only of removed characters, gives "message.eml".
		String filename = message.Subject;
		if (filename == null) {
			filename = "";
		}
    filename = filename.replaceAll("[\\\\/:\\*\\?\"<>\\|]", "");
    if (filename.length() == 0) {
    	filename = "message.eml";
    }
    else {
      filename = new StringBuffer(filename).append(".eml").toString();
    }
    return filename;
	}
	
	static String escapeText(String s) {
		// & is replaced first so the entities added afterwards are not escaped again; e.g. a<"b"&c
		// becomes a&lt;&quot;b&quot;&amp;c. null returns null.
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
}
