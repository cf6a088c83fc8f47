/*
 * Builds a fixed-size window that forwards the messages currently selected in the main frame's
 * message table, in one of three mutually exclusive modes. The modes are: each message's content
 * forwarded as its own mail, each message attached to its own mail, or all messages attached to
 * one mail. The radio listeners switch the subject field on only for the one-mail mode. The send
 * button then runs sendOne or sendSeparate, which both read the selected rows, load each stored
 * message and build a NewMessage from the header fields and the chosen account. They create the
 * outgoing message and save it to the outbox, then start sending from the outbox and close the
 * window.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import dornelix.core.common.ComUtils;
import dornelix.core.mail.ByteArrayDataSource;
import dornelix.core.mail.MailUtils;
import dornelix.core.mail.MessageHeader;
import dornelix.core.mail.NewMessage;
import dornelix.core.mail.OlivaMimeMessage;
import dornelix.core.mail.SimpleMessage;

public class MassFwdFrame extends JFrame {

	static final long serialVersionUID = 4432455653264324231L;

	private JPanel			jContentPane = null;
	private JPanel			centerPanel  = null;
	private ComposeHeader	headerPanel  = null;
	private JRadioButton	jrbCtntSeparate = null;
	private JRadioButton	jrbAttSeparate = null;
	private JRadioButton	jrbAttOne = null;
	private JPanel			buttonPanel = null;
	private JButton			sendButton = null;
	private JButton			cancelButton = null;

	/**
	 * This is the default constructor
	 */
	public MassFwdFrame() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setSize(535, 260);
        this.setResizable(false);
		this.setTitle(Strings.getString("MassFwdFrame.title"));
		this.setContentPane(getJContentPane());
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if(jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			// The radio listeners added while building the center panel read headerPanel only when
			// clicked, so it does not matter that the header panel is created after them.
			jContentPane.add(getCenterPanel(), BorderLayout.CENTER);
			jContentPane.add(getHeaderPanel(), BorderLayout.NORTH);
			jContentPane.add(getButtonPanel(), BorderLayout.SOUTH);
		}
		return jContentPane;
	}

	/**
	 * This method initializes centerPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getCenterPanel() {
		if (centerPanel == null) {
			centerPanel = new JPanel();
			centerPanel.add(getJrbCtntSeparate(), null);
			centerPanel.add(getJrbAttOne(), null);
			centerPanel.add(getJrbAttSeparate(), null);

			// The group makes the three buttons exclusive; jrbCtntSeparate starts selected, so one
			// mode is always chosen.
			ButtonGroup bg = new ButtonGroup();
			bg.add(jrbCtntSeparate);
			bg.add(jrbAttSeparate);
			bg.add(jrbAttOne);
		}
		return centerPanel;
	}

	/**
	 * This method initializes headerPanel	
	 * 	
	 * @return dornelix.gui.ComposeHeader	
	 */
	private ComposeHeader getHeaderPanel() {
		if (headerPanel == null) {
			headerPanel = new ComposeHeader();
			headerPanel.setPreferredSize(new Dimension(520,109));
			// Disabled at start because the default mode derives a subject per message instead of
			// using this field.
			headerPanel.subjectField.setEnabled(false);
		}
		return headerPanel;
	}

	/**
	 * This method initializes jrbCtntSeparate	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getJrbCtntSeparate() {
		if (jrbCtntSeparate == null) {
			jrbCtntSeparate = new JRadioButton();
			jrbCtntSeparate.setText(Strings.getString("MassFwdFrame.fwdCtntSeparate"));
			jrbCtntSeparate.setSelected(true);
			jrbCtntSeparate.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {    
					headerPanel.subjectField.setEnabled(false);
					headerPanel.subjectField.setText("");
				}
			});    
			jrbCtntSeparate.setPreferredSize(new Dimension(500,20));
		}
		return jrbCtntSeparate;
	}

	/**
	 * This method initializes jrbAttSeparate	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getJrbAttSeparate() {
		if (jrbAttSeparate == null) {
			jrbAttSeparate = new JRadioButton();
			jrbAttSeparate.setText(Strings.getString("MassFwdFrame.fwdAttSeparate"));
			jrbAttSeparate.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {    
					headerPanel.subjectField.setEnabled(false);
					headerPanel.subjectField.setText("");
				}
			});    
			jrbAttSeparate.setPreferredSize(new Dimension(500,20));
		}
		return jrbAttSeparate;
	}

	/**
	 * This method initializes jrbAttOne	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getJrbAttOne() {
		if (jrbAttOne == null) {
			jrbAttOne = new JRadioButton();
			jrbAttOne.setText(Strings.getString("MassFwdFrame.fwdAttOne"));
			jrbAttOne.addActionListener(new ActionListener() { 
				public void actionPerformed(ActionEvent e) {    
					headerPanel.subjectField.setEnabled(true);
					// Counts the main table's selection at click time, e.g. three selected rows
					// give "Fwd: 3 messages".
					int rows[] = Context.mainFrame.jTableMessages.getSelectedRows();
					headerPanel.subjectField.setText("Fwd: "+rows.length+" messages"); 
				}
			});    
			jrbAttOne.setPreferredSize(new Dimension(500,20));
		}
		return jrbAttOne;
	}

	/**
	 * This method initializes buttonPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setPreferredSize(new Dimension(10,36));
			buttonPanel.add(getSendButton(), null);
			buttonPanel.add(getCancelButton(), null);
		}
		return buttonPanel;
	}

	/**
	 * This method initializes sendButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getSendButton() {
		if (sendButton == null) {
			sendButton = new JButton();
			sendButton.setText(Strings.getString("ComposeFrame.sendButton"));
			sendButton.addActionListener(
				new ActionListener() { 
					public void actionPerformed(ActionEvent e) {    
						// Both separate modes go to sendSeparate, which checks again which of the
						// two is selected.
						if (jrbAttOne.isSelected())
							sendOne();
						else
							sendSeparate();
					}
				}
			);
		}
		return sendButton;
	}

	/**
	 * forwarding each selected message as a separate mail
	 */
	private void sendSeparate() {
		try {
			int rows[] = Context.mainFrame.jTableMessages.getSelectedRows();
			// Ids are gathered before any message is saved, so rows added to the table during the
			// loop cannot change which messages are read.
			String ids[] = new String[rows.length];
			for (int i=0; i<rows.length; i++)
				ids[i] = ((MessageTableModel)Context.mainFrame.jTableMessages.getModel())
					.getMessageRowAt(rows[i]).id;
			for (int i=0; i<ids.length; i++) {
				MessageRow mr = Context.storage.getMessageRow(ids[i]);
				// Header-only rows have no stored body to forward and are passed over without any
				// message.
				if (mr.isHeader()) continue;
				MimeMessage message = Context.storage.loadMessage(ids[i]);
    			// The parsed copy supplies From, To, Sent and Subject for the quoted block, which
    			// becomes the text body placed before the forwarded part.
    			SimpleMessage msg = Context.mailBean.getReplyMessage(message, mr.codepage, false);
    			StringBuffer sb = new StringBuffer();
				sb.append("\n\n\n")
					.append("----- Original Message -----\nFrom: ").append(msg.From)
					.append("\nTo: ").append(msg.To)
					.append("\nSent: ").append(msg.getSentDateToString())
					.append("\nSubject: ").append(msg.Subject)
					.append("\n\n");
	
				// Trimmed values are written back because the message is later built from the
				// fields' getText, not from these locals. The fields stay the same between
				// iterations, so an empty address stops at the first non-header message, before
				// anything is saved.
				String addrTo = Context.trimField(headerPanel.toField);
				headerPanel.toField.setText(addrTo);
				String addrCc = Context.trimField(headerPanel.ccField);
				headerPanel.ccField.setText(addrCc);
				String addrBcc = Context.trimField(headerPanel.bccField);
				headerPanel.bccField.setText(addrBcc);
				if (addrTo.equals("") && addrCc.equals("") && addrBcc.equals("")) {
					AlertDialog.showWarningDialog(Strings.getString("ComposeFrame.enterAddress"));
					headerPanel.toField.requestFocus();
					return;
				}
				// Each forwarded mail gets its own subject, built from the original subject with
				// the "Fwd" prefix.
				String subject = MailUtils.getPrefixedSubject(msg.Subject, "Fwd");
				MimeBodyPart mbp = new MimeBodyPart();    		    	
    		    // Content mode reuses a multipart body as it is; otherwise the text is decoded
    		    // with the row's codepage and keeps the original content type.
    		    if (this.jrbCtntSeparate.isSelected()) {
    				if (message.isMimeType("multipart/*"))
    		    		mbp.setContent((Multipart)message.getContent());
    		    	else
	    				mbp.setContent(Context.mailBean.getPartText(message, mr.codepage),
	    						message.getContentType());
    		    }
    		    // Attachment mode serializes the whole original message into a message/rfc822
    		    // part.
    		    if (this.jrbAttSeparate.isSelected()) {
			    	javax.activation.DataSource mds = new ByteArrayDataSource(MailUtils.getMessageInputStream(message), "message/rfc822");
					DataHandler dataHandler = new DataHandler(mds);
					mbp.setDataHandler(dataHandler); 
    		    }
    
					// hasAtt is set true because every mail built here carries a body part besides
					// its text, and it is copied into the saved header.
					boolean
						asUnicode = false,
						requestNotify = false,
						important = false,
						hasAtt = true;
					Vector vBodyParts = new Vector(1);
					vBodyParts.add(mbp);
					// The sender becomes "person <email>" when the account has a person name,
					// otherwise the bare email.
					Account acnt = (Account)headerPanel.jcbAddrFrom.getSelectedItem();
				    String fromAddr = acnt.email;
				    if (!acnt.person.equals(""))
				    	fromAddr = acnt.person + " <" + acnt.email + ">";
					NewMessage newMsg = NewMessage.create(fromAddr,
						headerPanel.toField.getText(),
						headerPanel.ccField.getText(),
						headerPanel.bccField.getText(),
						subject,
						sb.toString(),
						vBodyParts,
						null,
						asUnicode,
						requestNotify);
					// Reply-To and Organization are set only when the account's value is neither
					// null nor empty.
					if (!ComUtils.nvl(acnt.replyTo).equals(""))
						newMsg.ReplyTo = acnt.replyTo;
					if (!ComUtils.nvl(acnt.organization).equals(""))
				    	newMsg.addHeader("Organization", acnt.organization);
					if (important)
						newMsg.importance = "High";
					// creating mail message
					OlivaMimeMessage outgoing = Context.mailBean.createMessage(newMsg);
					MessageHeader hdr = Context.mailBean.getMessageHeader(outgoing, null);
					hdr.UID = Context.mailBean.getOlivaMsgUID(outgoing);
					hdr.hasAtt = hasAtt;
					Context.mainFrame.addRowToTableIfNeeded(Context.storage.saveMessage(hdr, Context.getOutboxFolder(),
						outgoing, "".hashCode(), null, null, acnt.id), Context.getOutboxFolder());
			}
			// Sending starts once, after every mail is queued; the window closes only on success,
			// and any exception leaves it open behind the error dialog.
			MailContext.sendFromOutbox();
			dispose();
		}
		catch (Exception exc) {
			AlertDialog.showErrorDialog(exc);
		}
	}

	/**
	 * sending one message with several attachments
	 */
	private void sendOne() {
		try {
			int rows[] = Context.mainFrame.jTableMessages.getSelectedRows();
			String ids[] = new String[rows.length];
			for (int i=0; i<rows.length; i++)
				ids[i] = ((MessageTableModel)Context.mainFrame.jTableMessages.getModel())
					.getMessageRowAt(rows[i]).id;

			// Addresses are checked before any message is loaded, so a missing recipient aborts
			// without touching storage.
			String addrTo = Context.trimField(headerPanel.toField);
			headerPanel.toField.setText(addrTo);
			String addrCc = Context.trimField(headerPanel.ccField);
			headerPanel.ccField.setText(addrCc);
			String addrBcc = Context.trimField(headerPanel.bccField);
			headerPanel.bccField.setText(addrBcc);
			if (addrTo.equals("") && addrCc.equals("") && addrBcc.equals("")) {
				AlertDialog.showWarningDialog(Strings.getString("ComposeFrame.enterAddress"));
				headerPanel.toField.requestFocus();
				return;
			}

			String subject = headerPanel.subjectField.getText();
			// A null or blank subject falls back to a count of all selected rows, including
			// header-only rows that the loop below skips.
			if (ComUtils.nvl(subject).trim().length()==0)
				subject = "Fwd: "+ids.length+" messages";
			Vector vBodyParts = new Vector(ids.length);
			// Each non-header message becomes one message/rfc822 attachment of the single outgoing
			// mail.
			for (int i=0; i<ids.length; i++) {
				MessageRow mr = Context.storage.getMessageRow(ids[i]);
				if (mr.isHeader()) continue;
				MimeMessage message = Context.storage.loadMessage(ids[i]);
				MimeBodyPart mbp = new MimeBodyPart();
				javax.activation.DataSource mds = new ByteArrayDataSource(MailUtils.getMessageInputStream(message), "message/rfc822");
				DataHandler dataHandler = new DataHandler(mds);
				mbp.setDataHandler(dataHandler); 
				vBodyParts.add(mbp);
			}
			boolean
				asUnicode = false,
				requestNotify = false,
				important = false,
				hasAtt = true;
			Account acnt = (Account)headerPanel.jcbAddrFrom.getSelectedItem();
		    String fromAddr = acnt.email;
		    if (!acnt.person.equals(""))
	    		fromAddr = acnt.person + " <" + acnt.email + ">";
			// Null is passed as the text, so the mail carries only the attachments.
			NewMessage newMsg = NewMessage.create(fromAddr,
				headerPanel.toField.getText(),
				headerPanel.ccField.getText(),
				headerPanel.bccField.getText(),
				subject,
				null,
				vBodyParts,
				null,
				asUnicode,
				requestNotify);
			if (!ComUtils.nvl(acnt.replyTo).equals(""))
				newMsg.ReplyTo = acnt.replyTo;
			if (!ComUtils.nvl(acnt.organization).equals(""))
		    	newMsg.addHeader("Organization", acnt.organization);
			if (important)
				newMsg.importance = "High";
			// creating mail message
			OlivaMimeMessage message = Context.mailBean.createMessage(newMsg);
			MessageHeader hdr = Context.mailBean.getMessageHeader(message, null);
			hdr.UID = Context.mailBean.getOlivaMsgUID(message);
			hdr.hasAtt = hasAtt;
			Context.mainFrame.addRowToTableIfNeeded(Context.storage.saveMessage(hdr, Context.getOutboxFolder(), message,
				"".hashCode(), null, null, acnt.id), Context.getOutboxFolder());
			MailContext.sendFromOutbox();
			dispose();
		}
		catch (Exception exc) {
			AlertDialog.showErrorDialog(exc);
		}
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
			cancelButton.addActionListener(
				new ActionListener() { 
					public void actionPerformed(ActionEvent e) {    
						// Closes without saving or sending anything.
						dispose();
					}
				}
			);
		}
		return cancelButton;
	}

}
