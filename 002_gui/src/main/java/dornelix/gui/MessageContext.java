/*
 * Provides static helpers for a message's attachments and for opening a stored message.
 * extractAttachmets turns a message's parts into a list of savable parts with display file names.
 * saveAllAtt writes such a list into a directory, choosing free names through getAttFileName and
 * counting received and skipped files. prepareMessageForOpen fetches the full source of an IMAP
 * header-only row when online; when the body is still missing it shows an info dialog and returns
 * null.
 */
package dornelix.gui;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import dornelix.core.common.IOUtils;
import dornelix.core.common.StreamHolder;
import dornelix.core.mail.MailUtils;
import dornelix.core.mail.Message;
import dornelix.core.mail.MessagePart;

public class MessageContext {

	/**
	 * 
	 * saveAllAtt
	 * 
	 * @param  olivaMessage
	 * @param  atts
	 * @param  dir
	 * @return counts of received and skipped attachments
	 * @throws Exception
	 */
	public static ReceivingResult saveAllAtt(Message olivaMessage, Vector atts, File dir) throws Exception {
		ReceivingResult result = new ReceivingResult();
		for (int i=0; i<atts.size(); i++) {
			MessagePart mp = (MessagePart)atts.get(i);
			File file = null;
			// binary part
			if (mp.type == 2) {
				MessagePartStreamHolder sh = new MessagePartStreamHolder(olivaMessage, mp.partNo);
				// Passing the stream holder lets getAttFileName return null when an existing file
				// already has identical content; that part is then counted as skipped.
				String filename = getAttFileName(dir.getPath(), mp.fileName, sh);
				if (filename==null) {
					result.incrementSkipped();
				}
				else {
					file = new File(filename);
					IOUtils.writeFile(sh.getInputStream(), file);
					result.incrementReceived();
				}
			}
			// rfc822 message (3) or text part (1)
			if (mp.type == 3 || mp.type == 1) {
				// Message parts get ".eml" appended; text parts lose the surrounding parentheses
				// that extractAttachmets puts on generated names, e.g. "(ATT0.ext)" becomes
				// "ATT0.ext".
				String filename = mp.fileName;
				if (mp.type == 3)
					filename += ".eml";
				else
					filename = escapeBraces(filename);
				filename = getAttFileName(dir.getPath(), filename);
				if (filename==null) {
					result.incrementSkipped();
				}
				else {
					file = new File(filename);
					if (mp.type == 3) {
						// The stream is closed in finally even when writing the message fails.
						OutputStream os = Context.getFileOutputStream(file);
						try {
							olivaMessage.getRfc822Part(mp.partNo).apiMessage.writeTo(os);
						}
						finally {
							Context.closeOutputStream(os);
						}
					}
					else {
						ByteArrayInputStream bais = new ByteArrayInputStream(olivaMessage.getTextPart(mp.partNo).getBytes());
						IOUtils.writeFile(bais, file);						
					}
					result.incrementReceived();
				}
			}
		}
		
		// Parts whose type is not 1, 2 or 3 are neither written nor counted.
		return result;
	}
	
	public static Vector extractAttachmets(Message msg) {
		Vector atts = new Vector(5);
		MessagePart mp = null;
		
		if (msg.messageParts != null) {
			int attNo = 0;
			Enumeration en = msg.messageParts.elements();
			while (en.hasMoreElements()) {
				MessagePart att = (MessagePart)en.nextElement();
				// A message part is copied rather than renamed in place, so the message's own part
				// keeps its file name while the list shows a localized label.
				if (att.type == 3) {
					mp = new MessagePart(att.partNo, att.alternative, att.type, att.contentType, att.fileName);
					mp.fileName = Strings.getString("MessageFrame.rfc822message");
					atts.add(mp);
				}
				else if (att.fileName != null) {
					atts.add(att);
				}
				else if (att.cid==null && !att.alternative && att.type!=2)
					continue;
				else {
					// attNo is shared by text and binary parts, so the first generated name uses 0
					// and the next 1 whatever its type; text names are wrapped in parentheses,
					// binary names are not. Unnamed parts of other types reaching this branch are
					// not added.
					if (att.type == 1) {
						String attFileName = new StringBuffer("(ATT").append(String.valueOf(attNo++))
							.append(".").append(MailUtils.getExtension(att.contentType)).append(")").toString();
						mp = new MessagePart(att.partNo, att.alternative, att.type, att.contentType, att.fileName);
						mp.fileName = attFileName;
						atts.add(mp);
					}
					else if (att.type == 2) {
						String attFileName = new StringBuffer("ATT").append(String.valueOf(attNo++))
							.append(".").append(MailUtils.getExtension(att.contentType)).toString();
						mp = new MessagePart(att.partNo, att.alternative, att.type, att.contentType, att.fileName);
						mp.fileName = attFileName;
						atts.add(mp);
					}
				}
			}
			// A message without a parts vector yields an empty list.
			return atts;
		}
		else
			return atts;
		
	}

	public static String getAttFileName(String path, String filename) throws Exception {
		return getAttFileName(path, filename, null);
	}

	/**
	 * Tries the plain name, then inserts "-1", "-2" and so on before the last dot, e.g. an
	 * existing "report.pdf" leads to "report-1.pdf", and a name without a dot like "notes" leads
	 * to "notes-1". The 1000th attempt throws. When sh is given, each existing candidate is
	 * compared with the stream, and a match returns null.
	 */
	public static String getAttFileName(String path, String filename, StreamHolder sh) throws Exception {
		File file = new File(new StringBuffer(String.valueOf(path)).append(File.separator).append(filename).toString());
		int count = 0;
		String ext = "";
		String fname = filename;
		int dotIdx = filename.lastIndexOf('.');
		if (dotIdx != -1) {
			ext = filename.substring(dotIdx);
			fname = filename.substring(0, dotIdx);
		}
		while (file.exists()) {
			if (sh!=null) {
				if (IOUtils.areStreamAndFileIdentical(sh, file))
					return null;
			}
			if (++count==1000)
				throw new Exception("DorneLix/GUI: similar filename limit is reached");
			String newName = new StringBuffer(String.valueOf(fname)).append("-")
				.append(String.valueOf(count)).append(ext).toString();
			file = new File(new StringBuffer(String.valueOf(path)).append(File.separator).append(newName).toString());
		}
		return new StringBuffer(String.valueOf(path)).append(File.separator).append(file.getName()).toString();
	}

	public static String escapeBraces(String filename) {
		if (filename == null)
			filename = "";
		// Only one pair is removed, and only when the name both starts with '(' and ends with ')';
		// a null name becomes empty.
		if (filename.length() > 0 && filename.charAt(0)=='(' && filename.charAt(filename.length()-1)==')')
			filename = filename.substring(1, filename.length()-1);
		return filename;
	}

	public static MessageRow prepareMessageForOpen(MessageRow mr, RequestHandler rh) throws Exception {
		boolean imapMsgLoaded = false;
		// Rows outside an IMAP folder have no account, which skips the online fetch.
		IFolder iFolder = mr.getImapFolder();
    	Account acnt = null;
    	if (iFolder != null)
    		acnt = Context.storage.getAccount(iFolder.acntId);
		if (!Context.workOffline && acnt!=null && acnt.isOnline()) {
	    	if (mr.isHeader()) {
	    		javax.mail.Message[] messages = null;
	    		try {
	    			// The row's header-only body is fetched by its UID from the server.
	    			messages = IMAPContext.getMessages(iFolder, false, new String[] {mr.msgUid});
	    		}
				catch (Exception exc) {
					// When gonnaWorkOffline returns true the failure is dropped and messages stays
					// null, so the offline checks below decide the result; otherwise the exception
					// propagates.
					if (Context.gonnaWorkOffline(exc, acnt))
						;
					else
						throw exc;
				}
	    		if (messages != null) {
	    			// After saving the source, the row is reloaded so the caller gets the updated
	    			// state, and the main frame is told of the change.
	    			Context.storage.saveMessageSource(mr.id, messages[0]);
	    			mr = Context.storage.getMessageRow(mr.id);
					Context.mainFrame.updateMessageIfNeeded(mr);
					imapMsgLoaded = true;
	    		}
	    	}
	    }

		if (!imapMsgLoaded) {
	    	// Each header-only case shows its own localized text, with $1 to $3 replaced by fixed
	    	// target strings and passed with rh, and returns null so the caller does not open the
	    	// message.
	    	if (mr.folderId.equals(Context.getTrashFolder()) && mr.isHeader()) {
	    		AlertDialog.showInfoDialog(
	    				Strings.getString("MessageFrame.justHeaderTrash")
						.replaceAll("\\$1", "http://mainframe.gui.dornelix:1")
						.replaceAll("\\$2", "http://mainframe.gui.dornelix:2")
						.replaceAll("\\$3", "http://mainframe.gui.dornelix:3"), rh);
				return null;
	    	}
	    	if (mr.hdr == MessageRow.HDR_HDR) {
	        	AlertDialog.showInfoDialog(
	    				Strings.getString("MessageFrame.justHeader")
						.replaceAll("\\$1", "http://mainframe.gui.dornelix:1")
						.replaceAll("\\$2", "http://mainframe.gui.dornelix:2")
						.replaceAll("\\$3", "http://mainframe.gui.dornelix:3"), rh);
				return null;
	    	}
	    	if (mr.hdr == MessageRow.HDR_FORCED) {
				AlertDialog.showInfoDialog(
	    				Strings.getString("MessageFrame.justHeaderForced")
						.replaceAll("\\$1", "http://mainframe.gui.dornelix:1")
						.replaceAll("\\$2", "http://mainframe.gui.dornelix:2")
						.replaceAll("\\$3", "http://mainframe.gui.dornelix:3"), rh);
				return null;
	    	}
		}
		return mr;
	}

}
