/*
 * Fetches mail from POP3 and IMAP servers into local storage, and sends the messages waiting in
 * the outbox over SMTP, each run inside a SwingWorker. A receive goes from callReceive or
 * callReceiveAll to receiveForAccount, which logs on and calls receiveForFolder once per IMAP
 * folder or once for the POP3 mailbox. That method applies the account's rules, stores headers or
 * whole messages, and may queue forwards and reports through createNewMsgInOutbox. sendFromOutbox
 * later resolves an account for each queued message and sends it. Both paths share the receiving
 * lock and cancel flag on Context.mainFrame and the speed estimates Context.avgRxSpeed and
 * Context.avgTxSpeed, and each estimate seeds the other while it is still unknown.
 */
package dornelix.gui;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import dornelix.core.common.ComUtils;
import dornelix.core.mail.ByteArrayDataSource;
import dornelix.core.mail.Coder;
import dornelix.core.mail.MailBean;
import dornelix.core.mail.MailUtils;
import dornelix.core.mail.MessageHeader;
import dornelix.core.mail.NewMessage;
import dornelix.core.mail.OlivaMimeMessage;
import dornelix.core.mail.SimpleMessage;

/**
 * Mail receiving and sending operations.
 */
public class MailContext
{
    /**
     * Fills in the incoming credentials before a POP3 logon and returns a MailBean built from the
     * account, or null when the user cancels the credentials dialog. An empty incoming user
     * borrows the outgoing user, and then the outgoing password too when one is set, overwriting
     * any incoming password. The dialog is shown only when no password can be borrowed or found.
     * Every value the dialog produces is written back to the password cache.
     */
    protected static MailBean getMailBeanCheckCredentials(Account acnt)
    {
        // Restored first so that a password cached earlier in the session counts as present and no
        // dialog is shown for it.
        Context.restorePwdFromCache( acnt );
        if( ComUtils.nvl(acnt.inUser).equals("") ) {
            acnt.inUser = acnt.outUser;
            if( ComUtils.nvl(acnt.outPass).equals("") ) {
                if( AccountCredentialsDialog.showCredentialsDialog( acnt, AccountCredentialsDialog.TYPE_IN ) == AccountCredentialsDialog.RESPONSE_CANCEL )
                    return null;
                Context.storePwdInCache( acnt );
            } else
                acnt.inPass = acnt.outPass;
        } else
        if( ComUtils.nvl(acnt.inPass).equals("") ) {
            if( AccountCredentialsDialog.showCredentialsDialog( acnt, AccountCredentialsDialog.TYPE_IN ) == AccountCredentialsDialog.RESPONSE_CANCEL )
                return null;
            Context.storePwdInCache( acnt );
        }
        return Context.getMailBean( acnt );
    }

    /**
     * Logon is retried with fresh credentials until it succeeds or the dialog returns 3, which
     * gives null.
     */
    protected static MailBean getMailBean(Account acnt) throws Exception
    {
        MailBean mailBean = null;
        if( (mailBean = getMailBeanCheckCredentials( acnt )) == null )
            return mailBean;
        // Called once before the logon loop; sendFromOutbox passes false to the same method and
        // uses the Properties it returns for SMTP.
        Context.setSSL( acnt, true );
        // logonSuccessfull returns false only for an authentication failure, so each bad password
        // leads to one more prompt. Connection errors propagate to the caller.
        while( !logonSuccessfull(mailBean) ) {
            if( AccountCredentialsDialog.showCredentialsDialog( acnt, AccountCredentialsDialog.TYPE_IN ) == AccountCredentialsDialog.RESPONSE_CANCEL )
                return null;
            Context.storePwdInCache( acnt );
            // Rebuilt from the account after the dialog, so the next logon attempt uses whatever
            // credentials the dialog left in it.
            mailBean = Context.getMailBean( acnt );
        }
        return mailBean;
    }

    /**
     * Receives one account and returns the merged counts, or null when nothing ran. With a null
     * folder it receives the whole account, showing a progress window and visiting every IMAP
     * folder or the POP3 mailbox. With a folder it runs a quick check of that IMAP folder only.
     * Errors are reported here rather than thrown, and the finally block releases the receiving
     * lock and counter taken before and inside the try.
     */
    static ReceivingResult receiveForAccount(
    	Account acnt,
	IFolder thisIFolder )
    {
        ReceivingResult result = null;
        MailBean mailBean = null;
        ProgressFrame pf = null;
        RandomAccessFile logFile = null;

        // A folder that holds no messages has nothing to check, so null is returned before the
        // lock is taken.
        if ( thisIFolder != null ) // for imap
    	    if ( !thisIFolder.holdsMessages() )
		return result;

           // Only one receive may run at a time. The busy warning is shown only for a full account
           // receive. Checked before the try, so the finally never releases another receive's state.
           if ( !Context.mainFrame.setReceiving() ) {
            	if (thisIFolder == null)
    		        AlertDialog.showWarningDialog( Strings.getString("MainFrame.simultReceiving") );
    	        return result;
               }

        try {
		if ( acnt.isImap() ) {
		    // IMAP accounts log on through IMAPContext, and POP3 accounts through getMailBean
		    // above with its credential prompts. A null bean means the user cancelled; the finally
		    // block still releases the lock.
		    if( (mailBean = IMAPContext.getMailBean( acnt, false )) == null )
		      return result;
		} else {
	    	    if( (mailBean = MailContext.getMailBean( acnt )) == null )
			return result;
		}

            // Only a full account receive shows a progress window. A single-folder quick check
            // runs with pf left null, and receiveForFolder tests pf before each use.
            if ( thisIFolder == null ) {
            	pf = new ProgressFrame();
	            pf.setVisible( true );
            	pf.setAccount( acnt.name );
		pf.setOperationDescription(
			Strings.getString( "ProgressFrame.descConnecting" )
		);
            }

            // Clearing the cancel flag first keeps a cancel from an earlier run from stopping this
            // one at its first isDeliveryCanceled check. incReceiving is matched by decrReceiving
            // in the finally block.
            Context.mainFrame.resetCancelDelivery();
	    Context.mainFrame.incReceiving( acnt.name );

		if ( acnt.isImap() ) {
		    if ( thisIFolder == null ) {
		    	// The same result object is threaded through every folder call, so the counts from
		    	// all folders add up. If a later folder throws, the counts of the folders already
		    	// done are kept and still returned.
		    	Enumeration eFolders =
				Context.storage.getAllImapFolders(acnt.id, true).elements();
			
			while ( eFolders.hasMoreElements() ) {
			    IFolder iFolder = (IFolder) eFolders.nextElement();

		            result =
				receiveForFolder(
					acnt,
					mailBean,
					pf,
					logFile,
					iFolder,
					result,
					false
				);
			}
		    } else {
			// Quick mode stores only the headers of new messages and updates the flags of known
			// ones; it never downloads bodies.
			result =
			    receiveForFolder(
				acnt,
				mailBean,
				null,
				logFile,
				thisIFolder,
				result,
				true // quick check
			    );
		    }
		}
		else
		    if ( acnt.isPop3() )
			result =
			    receiveForFolder(
				acnt,
				mailBean,
				pf,
				logFile,
				null,
				null,
    				false
			    );
        } catch ( Exception exc ) {
            // The folder is closed here because receiveForFolder closes it only on its normal
            // path. The flag is true for POP3, matching the iFolder == null value that method
            // passes.
            exc.printStackTrace();
    	    try {
		if ( mailBean != null )
		    mailBean.closeFolder( acnt.isPop3() );
	    } catch ( Exception e ) { e.printStackTrace(); }

            // For IMAP a connection failure switches the application to offline work through
            // gonnaWorkOffline; for POP3 the problem is only reported.
            if( Context.isConnectionProblem( exc ) ) {
		if ( acnt.isImap() )
		    Context.gonnaWorkOffline( exc, acnt );
		else
		    AlertDialog.showErrorDialog( Strings.getString("srvConnProblem"), exc );
            } else
	    	AlertDialog.showErrorDialog( exc );
        } finally {
    	        // Runs on every path, including a cancelled logon, so the cancel state is restored
    	        // even when nothing was received.
    	        Context.mainFrame.setCancelDelivery();

		if ( logFile != null ) try {
			logFile.close();
		    } catch ( Exception e ) { e.printStackTrace(); }

		if ( pf != null ) try {
			pf.storeWindowPosition();
			pf.dispose();
		    } catch ( Exception e ) { e.printStackTrace(); }

    		// The folder new-message counts are refreshed only when at least one message came in
    		// as new.
    		if( result != null && result.getNew() > 0 )
	    		Context.mainFrame.updateFldNewMsgInfo();

            	// Pairs with the successful setReceiving call above, which lets the next receive
            	// start.
            	Context.mainFrame.unsetReceiving();
		Context.mainFrame.decrReceiving();
        }
        return result;
    }

 /**
  * Reads a header twice when a save-in-code-page rule matches. The first read uses no code page so
  * the rule can test the header; the second decodes it with the code page named in the rule's
  * param. Without a match the first header is returned.
  */
 private static MessageHeader getMsgHdr( MailBean mailBean, Message message, Vector saveInCpRules ) throws Exception
 {
    MessageHeader msg = mailBean.getMessageHeader( message, null );
    String cpName = null;
    Rule rule;
    if( (rule = Rule.checkRules( saveInCpRules, msg ) ) != null ) {
	cpName = rule.param;
    }
    if( cpName != null ) {
	msg = mailBean.getMessageHeader( message, cpName );
    }
     return msg;
 }

 /**
  * Processes one folder: an IMAP folder when iFolder is set, otherwise the POP3 mailbox. Messages
  * are visited from the highest number down, and each is looked up in storage by UID and validity
  * value. Each is then skipped with a flag update, stored as a header only, deleted by rule or
  * age, or downloaded whole. After the loop the method closes the folder, may store the POP3
  * high-water mark, drops local IMAP messages no longer on the server, and queues report messages.
  */
 private static ReceivingResult receiveForFolder(
    	Account acnt,
    	MailBean mailBean,
    	ProgressFrame pf,
    	RandomAccessFile logFile,
	IFolder iFolder,
	ReceivingResult result,
	boolean quick)
       throws Exception
  {
       MessageHeader msg;
       int pos;

	if ( pf != null )
		pf.setOperationDescription(
			Strings.getString( "ProgressFrame.descReceiving" )
		);

	javax.mail.Folder apiFolder = null;
	long uidValidity = -1;

	if ( iFolder != null ) {
	    try {
	    	// An IllegalStateException whose message is "Not connected" causes one reconnect of
	    	// the store and a single retry. An exception with any other message is rethrown
	    	// unchanged.
	    	apiFolder = mailBean.openFolder( iFolder.fullName, false );
	    } catch ( IllegalStateException ise ) {
		if ( !ise.getMessage().equalsIgnoreCase("Not connected") )
		    throw ise;
		else {
		    ise.printStackTrace();
		    mailBean.getStore().connect();
	    	    apiFolder = mailBean.openFolder( iFolder.fullName, false );
		}
	    }

	    // The server's UIDVALIDITY is copied onto the folder record and saved only when it differs
	    // from the stored text, which includes the first time, when none is stored.
	    uidValidity =
		((IMAPFolder) apiFolder).getUIDValidity();

	    if ( !ComUtils.nvl(iFolder.uidVal).equals(String.valueOf(uidValidity)) ) {
		iFolder.uidVal = String.valueOf(uidValidity);
		Context.storage.saveImapFolder( iFolder );
	    }
	} else {
	    apiFolder = mailBean.openFolder( false );
	    // POP3 has no UIDVALIDITY, so the hash of the lower-cased incoming server name is passed
	    // to every lookup and save instead. Two spellings that differ only in case give the same
	    // value, while a different server name gives another.
	    uidValidity = ComUtils.nvl(acnt.incomingServer).toLowerCase().hashCode();
	}

	FetchProfile fp = new FetchProfile();
	// One fetch call loads the UIDs of all messages up front instead of one server round trip per
	// getUID. Flags are fetched only for IMAP, the only case that syncs them.
	fp.add( UIDFolder.FetchProfileItem.UID );

	if ( iFolder != null )
	    fp.add( UIDFolder.FetchProfileItem.FLAGS );

	Message[] messages = apiFolder.getMessages();
	apiFolder.fetch( messages, fp );

       int msgCount = messages.length;
       if( msgCount > 0 ) {
           // Progress maxima are set only for a non-empty folder; an empty folder skips the loop.
           Context.mainFrame.setProgressMax( msgCount );
           if( pf != null )
               pf.setMaximum( msgCount );
       }

       int skipped = 0;
       int i;
       Message curMessage;
       boolean canceled = false;
       boolean exit = false;

       Vector deleteRules = null;
       Vector skipRules = null;
       Vector saveToFolderRules = null;
       Vector saveInCpRules = null;
       Vector fwdAttRules = null;
       Vector fwdCtntRules = null;
       Vector fwdReportRules = null;

       Rule rule;
       // With rules switched off, every rule vector stays null and is passed to Rule.checkRules as
       // null.
       if( acnt.useRules.equals("1") ) {
           deleteRules = Context.storage.getRulesList( acnt.id, Rule.ACTION_DELETE );
           skipRules = Context.storage.getRulesList( acnt.id, Rule.ACTION_SKIP );
           saveToFolderRules = Context.storage.getRulesList( acnt.id, Rule.ACTION_SAVE_TO_FOLDER );
           saveInCpRules = Context.storage.getRulesList( acnt.id, Rule.ACTION_SAVE_IN_CP );
           fwdAttRules = Context.storage.getRulesList( acnt.id, Rule.ACTION_FWD_ATT );
           fwdCtntRules = Context.storage.getRulesList( acnt.id, Rule.ACTION_FWD_CTNT );
           fwdReportRules = Context.storage.getRulesList( acnt.id, Rule.ACTION_FWD_REPORT );
       }

       String hwmMsgUid = null;
       String lastHwmId = null;

	// Only POP3 passes the account's high-water mark into the UID lookup; IMAP lookups pass null.
	if ( iFolder == null )
       		lastHwmId = acnt.hwmMsgId;

       String hwmId = null;

       pos = -1;

       // report for all received messages
       Hashtable reportHeaders = new Hashtable();

	if ( result == null )
	    result = new ReceivingResult();

	// For IMAP every UID seen is recorded here. After a full pass, stored messages whose UID is
	// absent from this table are removed. The empty string is the value because a Hashtable
	// rejects null values.
	Hashtable htuids = null;
	String dummy = "";
	if ( iFolder != null )
	    htuids = new Hashtable( msgCount );

      // Counts down from the newest message number while pos counts up from 0. For 3 messages, i
      // runs 3, 2, 1 as pos runs 0, 1, 2, and messages[i - 1] maps the 1-based number to the array
      // index.
      for( i = msgCount; i >= 1; i-- ) {
        pos++;
        Context.mainFrame.setProgressVal( pos );
        if( pf != null ) {
            pf.setValue( pos );
            pf.setRemainTime( -1 );
            // A cancel from the progress window or the main frame is checked before each message,
            // so the message being saved is finished first.
            if( pf.isCanceled() ) {
            	canceled = true;
            	break;
            }
        }
        if( Context.mainFrame.isDeliveryCanceled() ) {
            canceled = true;
            break;
        }

        curMessage = messages[ i - 1 ];
        msg = new MessageHeader();
	if ( iFolder != null ) {
	    msg.UID =
		String.valueOf(
		    ((IMAPFolder) apiFolder).getUID(curMessage)
		);
	    htuids.put( msg.UID, dummy );
	} else
    	    msg.UID = ((POP3Folder) apiFolder).getUID(curMessage);

	MessageRow mr = null;

        // A stored row means the message was seen before. For POP3 such a message is deleted from
        // the server when its stored received date is old enough and the row is not header-only.
        // It is also deleted when only its header is stored and the row sits in Trash; in that
        // case the local row and the table line go too. Both cases count as deleted and skip the
        // rest.
        if ( (mr = Context.storage.getMessageByUid( msg.UID, uidValidity, lastHwmId, iFolder )) != null ) {
		if ( iFolder == null ) {
			if ( needDeleteByTime(mr.getReceivedDate(), acnt) && !mr.isHeader() ) {
			    mailBean.deleteMessage( curMessage );
			    result.incrementDeleted();
			    continue;
			} else
			   if ( mr.isHeader() && mr.folderId.equals(Context.storage.getTrashFolder()) ) {
			        mailBean.deleteMessage( curMessage );
			        result.incrementDeleted();
				Context.storage.deleteMessage( mr.id, false );
		 		Context.mainFrame.removeRowFromTable( mr );
				continue;
			    }
		}
        } else {
		if ( iFolder == null ) {
		        // A new POP3 message is fetched again by number and its header is checked against
		        // the delete rules. A matching message is deleted on the server, logged, and never
		        // stored.
		        Message message = mailBean.getAPIMessage( i, null );
		        msg = getMsgHdr( mailBean, message, saveInCpRules );
		        if( (rule = Rule.checkRules( deleteRules, msg )) != null ) {
            			mailBean.deleteMessage( message );
			        result.incrementDeleted();
			        StringBuffer sb = new StringBuffer();
			        sb.append( "From:       " ).append(msg.From).append( "\n" )
			          .append( "To:         " ).append(msg.To).append( "\n" )
			          .append( "Subject:    " ).append(msg.Subject).append( "\n" )
			          .append( "SentDate:   " ).append(msg.getSentDateToString()).append( "\n" )
			          .append( "Deleted At: " ).append(new Date().toString())
			          .append( "\n" ).append( "\n" ).append( "\n" );
        		try {
	        	    // The log file is opened once per call and reused for later deletions. A file
	        	    // longer than Context.log_file_limit is deleted and recreated empty, so the
	        	    // log restarts instead of growing. skipBytes to the end makes each write
	        	    // append.
	        	    if( logFile == null ) {
		    		logFile = new RandomAccessFile( Context.log_dir + "dornelix.log","rw" );
		    		boolean reopen = false;
		    			if( logFile.length() > Context.log_file_limit ) {
		        			logFile.close();
		        			reopen = true;
		        			File delFile = new File( Context.log_dir + "dornelix.log" );
		        			delFile.delete();
					}
			    		if( reopen )
					    logFile = new RandomAccessFile( Context.log_dir + "dornelix.log", "rw" );
		    			logFile.skipBytes( (int)logFile.length() );
	        		    }
        			logFile.writeBytes( sb.toString() );
        		} catch ( Exception exc ) { exc.printStackTrace(); }
		        continue;
        	    }
        	}
	}

	// IMAP flags, used to update already stored messages
	Flags flags = null;
	// POP3 leaves flags null, which makes every updateFlagsIfNeeded call for POP3 do nothing.
	if ( iFolder != null )
	    flags = curMessage.getFlags();

	// A known message is downloaded again only when its row is marked HDR_FORCED and this is not a
	// quick check; otherwise only its flags are synced. Setting skipped to 1 blocks the POP3
	// high-water-mark update after the loop.
	if ( (mr != null) && (quick || mr == null || mr.hdr != MessageRow.HDR_FORCED) ) {
	    updateFlagsIfNeeded( iFolder, mr, flags );
            skipped = 1;
        } else {
	    // The header is re-read so the rules below see it decoded with any code page that a
	    // save-in-code-page rule names.
	    msg = getMsgHdr( mailBean, curMessage, saveInCpRules );

	    String folderId = null;
	    Folder folder = null;
	    rule = null;

	    if ( iFolder == null ) {
		// For POP3 a save-to-folder rule picks the target folder id. An empty id, or an id that
		// storage no longer finds, falls back to the Inbox. IMAP messages always go to the folder
		// they came from.
		if( (rule = Rule.checkRules( saveToFolderRules, msg )) != null ) {
		    folderId = rule.param;
		}

		if( ComUtils.nvl(folderId).equals("") )
		    folderId = Context.storage.getInboxFolder();
		else
		    {
			folder = Context.storage.getFolder( folderId );
			if ( folder == null )
			    folderId = Context.storage.getInboxFolder();
			else
			    folderId = folder.getId();
		    }
	    } else
		folderId = iFolder.getId();

            // A quick check never downloads bodies: a new message is stored as a header and
            // counted as skipped.
            if ( mr == null && quick ) {
		    // only if this is new message
		    Context.mainFrame.addRowToTableIfNeeded(
					Context.storage.insertMessageHeader(msg,folderId,uidValidity,flags),
					folderId );

		    result.incrementSkipped();
		    skipped = 1;

            } else {
                // These filters apply to new messages; a forced header row bypasses them and is
                // downloaded at once.
                if ( mr == null || mr.hdr != MessageRow.HDR_FORCED ) {
            	    // In header-only sync mode, new messages are stored as headers and counted as
            	    // skipped, without a download.
            	    if ( iFolder != null && iFolder.syncMode == IFolder.SYNC_HDR_NEW ) {
            	        if ( mr != null )
			    updateFlagsIfNeeded( iFolder, mr, flags );
            	        else {
		            Context.mainFrame.addRowToTableIfNeeded(
						Context.storage.insertMessageHeader(msg,folderId,uidValidity,flags),
						folderId );
			    result.incrementSkipped();
		        }

                        skipped = 1;
                        continue;
		    }

		    if ( mr != null && iFolder != null && iFolder.syncMode == IFolder.SYNC_MSG_NEW ) {
			updateFlagsIfNeeded( iFolder, mr, flags );
		        skipped = 1;
		        continue;
		    }

            	    // An inMaxSize of -1 means no limit. With a limit of 100000, a message whose
            	    // msgSize is 250000 is stored as a header only and counted as skipped.
            	    if ( acnt.inMaxSize != -1 && msg.msgSize > acnt.inMaxSize ) {
            	        if ( mr == null ) {
            		    // insert it
		            Context.mainFrame.addRowToTableIfNeeded(
						Context.storage.insertMessageHeader(msg,folderId,uidValidity,flags),
						folderId );
			    result.incrementSkipped();

		        } else { // update flags
			    updateFlagsIfNeeded( iFolder, mr, flags );
		        }

                        skipped = 1;
                        continue;
            	    }

            	    // A matching skip rule stores only the header, as for an oversize message, and
            	    // counts the message as skipped.
            	    if( Rule.checkRules( skipRules, msg ) != null ) {
            	    	if ( mr == null ) {
            		    // insert it
			        Context.mainFrame.addRowToTableIfNeeded(
							Context.storage.insertMessageHeader(msg,folderId,uidValidity,flags),
							folderId );
				result.incrementSkipped();
			    } else { // update flags
			    	updateFlagsIfNeeded( iFolder, mr, flags );
			    }

                        skipped = 1;
            		continue;
            	    }
                }

 		    // A speed of -1 means none has been measured yet, so the send speed is borrowed;
 		    // sendFromOutbox borrows the other way.
 		    if( Context.avgRxSpeed == -1 ) {
        		Context.avgRxSpeed = Context.avgTxSpeed;
        		if( pf != null )
            		    pf.setAvgRxSpeed( Context.avgRxSpeed );
        	    }
        	    if( Context.avgRxSpeed > 0 ) {
            		// Uses the same units as the speed measured below, size per second. A
            		// 50000-byte message at 10000 per second shows 5 seconds, and a countdown
            		// timer runs only above Context.timerLim.
            		int seconds = msg.msgSize / Context.avgRxSpeed;
            		if( pf != null ) {
                	    pf.setRemainTime( seconds );
                	    if( seconds > Context.timerLim )
                    	        pf.startRemainTimer( seconds );
            		}
        	    }

                    Date d1, d2;
                    d1 = new Date();
                    try {
	                // A new message is saved whole and its new row id becomes hwmId. For a forced
	                // header only the source is added to the existing row, and hwmId keeps the
	                // larger numeric id: with hwmId "12" and row "9" it stays "12".
	                if ( mr == null ) {
		            hwmId = Context.storage.saveMessage( msg, folderId, curMessage, uidValidity, flags, msg.cp, null );
		        } else { // header already stored, save the source only
		            Context.storage.saveMessageSource( mr.id, curMessage );
		            if ( hwmId == null )
		                hwmId = mr.id;
		            else
		                if ( Integer.parseInt(mr.id) > Integer.parseInt(hwmId) )
		                    hwmId = mr.id;
	                }
            	    } catch ( MessagingException me ) {
		        // A message whose BODYSTRUCTURE cannot be loaded is left unsaved, and skipped is
		        // set so the high-water mark is not stored. Any other MessagingException ends the
		        // whole folder.
		        if ( me.getMessage().equalsIgnoreCase("Unable to load BODYSTRUCTURE") ) {
		            me.printStackTrace();
		            skipped = 1;
		            continue; // for
		        } else
		            throw me;
		    }

                    d2 = new Date();

		    result.incrementReceived();

	            // A new row is added to the visible table by id. A forced header row is reloaded
	            // from storage to show its now complete state.
	            if ( mr == null ) {
		        Context.mainFrame.addRowToTableIfNeeded( hwmId, folderId );
		    } else {
                        mr = Context.storage.getMessageRow( mr.id );
			Context.mainFrame.updateRowInTable( mr );
		    }
                    // Downloaded POP3 messages are removed from the server at once when the age
                    // rule allows; for IMAP, needDeleteByTime is always false.
                    if( needDeleteByTime( msg.receivedDate, acnt ) ) {
                    	mailBean.deleteMessage( curMessage );
                    	result.incrementDeleted();
	    	    } else {
			if ( hwmMsgUid == null )
			    hwmMsgUid = msg.UID;
			if ( skipped == 1 ) {
			    hwmMsgUid = msg.UID;
			    skipped = 2; // Not set hwmId in account table
			}
		    }

                    if( pf != null )
                        pf.stopRemainTimer();
                    // Speed is the stored size divided by the save time: 40000 bytes saved in 2000
                    // ms gives 20000 per second. A zero delta would divide by zero, so it leaves
                    // the old value.
                    long delta = d2.getTime() - d1.getTime();
                    if( delta > 0 ) {
		        MessageRow mrJustSaved = Context.storage.getMessageRow( hwmId );

			Context.avgRxSpeed = (int)(1000L * mrJustSaved.msgSize / delta);
			if( pf != null )
                    	    pf.setAvgRxSpeed( Context.avgRxSpeed );
		    }

            	    // Rules processing: fwd rule
                    int action = ComposeFrame.ACTION_NEW; // 2 - fwd full message, 3 - attach msg
                    if( (rule = Rule.checkRules( fwdAttRules, msg )) != null ) {
                    	action = ComposeFrame.ACTION_FORWARD_AS_ATT;
                    }
                    Rule ctntRule;
                    if( (ctntRule = Rule.checkRules( fwdCtntRules, msg )) != null ) {
                    	rule = ctntRule;
                    	action = ComposeFrame.ACTION_FORWARD_PARTLY;
                    }
                    if( rule != null ) {
                        NewMessage newMsg = new NewMessage();
                        newMsg.To = rule.param;
                        newMsg.Subject = MailUtils.getPrefixedSubject( msg.Subject, "Fwd" );
                        // The forward is sent from the account named by the rule and addressed to
                        // rule.param. A failure is reported but does not stop receiving.
                        Account acntFrom = Context.storage.getAccount( rule.acntId );
			try {
                            createNewMsgInOutbox( newMsg, acntFrom, null, null, null, action, curMessage, msg.cp, null );
			} catch ( Exception exc ) {
			    exc.printStackTrace();
			    AlertDialog.showErrorDialog( exc );
			}
                    }

                    // Matched headers are grouped per report rule, keyed by the Rule object, and
                    // sent as one report after the loop.
                    if( (rule = Rule.checkRules( fwdReportRules, msg )) != null ) {
                        Vector rulesReportHeaders = (Vector)reportHeaders.get( rule );
                        if( rulesReportHeaders == null ) {
                            rulesReportHeaders = new Vector();
                            reportHeaders.put( rule, rulesReportHeaders );
                        }
                        rulesReportHeaders.add( msg );
                    }

            }
        }

      } // for messages

    if( exit ) {
        Context.mainFrame.setProgressVal( Context.mainFrame.getProgressMax() );
        if( pf != null )
            pf.setValue( Context.mainFrame.getProgressMax() );
    } else
        if( !canceled ) {
	    pos++;
            Context.mainFrame.setProgressVal( pos );
            if( pf != null )
                pf.setValue( pos );
        }

    // Passes true for POP3 and false for IMAP, the same value the error path in receiveForAccount
    // passes.
    mailBean.closeFolder( iFolder == null );
    if ( logFile != null ) logFile.close(); // opened here, the caller's copy stays null

    // The POP3 high-water mark is stored only when all of these hold: every downloaded message is
    // deleted from the server (inLeaveDays 0), something was saved, the pass was not cancelled,
    // and no message was skipped or failed.
    if ( iFolder == null && acnt.inLeaveDays == 0 && hwmId != null && !canceled && skipped == 0 ) {
        acnt.hwmMsgId = hwmId;
	Context.storage.updateAccountState( acnt );
    }

    // Only a complete pass may prune. A cancelled pass has not recorded every UID, so the messages
    // not yet visited would be deleted locally.
    if ( !exit && !canceled && iFolder != null ) {
	Context.storage.deleteLostImapMessages( htuids, iFolder );
	Context.mainFrame.deleteLostImapMessages( htuids, iFolder );
    }

    // Send report if needed
    Vector rulesReportHeaders = null;
    // Sends one report per matched report rule, from the receiving account to the rule's param, as
    // plain text listing the From, To, Sent and Subject of every matched header.
    Enumeration en = reportHeaders.keys();

    while( en.hasMoreElements() ) {
        Rule reportRule = (Rule)en.nextElement();
        rulesReportHeaders = (Vector)reportHeaders.get( reportRule );
        StringBuffer sb = new StringBuffer();
        MessageHeader rmh;
        sb.append( "----- Report (" ).append( rulesReportHeaders.size() )
          .append( ") -----\n\n" );
        Enumeration mhen = rulesReportHeaders.elements();
        while( mhen.hasMoreElements() ) {
            rmh = (MessageHeader) mhen.nextElement();
            sb.append( "From: " ).append( rmh.From )
              .append( "\nTo: " ).append( rmh.To )
              .append( "\nSent: " ).append( rmh.getSentDateToString() )
              .append( "\nSubject: " ).append( rmh.Subject )
              .append( "\n\n" );
        }
        NewMessage newMsg = new NewMessage();
        newMsg.To = reportRule.param;
        newMsg.Subject = "Report for received messages";
        try {
            createNewMsgInOutbox( newMsg, acnt, sb.toString(), "text/plain", null, ComposeFrame.ACTION_NEW, null, null, null );
        } catch ( Exception exc ) {
    	    exc.printStackTrace();
    	    AlertDialog.showErrorDialog( exc );
        }
    } // while
    return result;
  }

    // to connect using javamail
    protected static boolean logonSuccessfull( MailBean mailBean ) throws Exception
    {
        try {
            mailBean.connectStore();
            return true;
        } catch( AuthenticationFailedException afe ) {
            if( afe.toString().toLowerCase().indexOf( "eof on socket" ) != -1 )
                throw afe;
            return false;
        }
    }

    /*
     * Receives messages
     */
    public static void callReceive(
    	final Account acnt,
	final IFolder thisIFolder,
	final boolean manual )
    {
        if( Context.workOffline ) {
            AlertDialog.showWarningDialog( Strings.getString( "MailContext.cannotReceiveOffline" ) );
            return;
        }
        if( manual )
            Context.unsetTrayNewMsg();
        if( Context.mainFrame.isReceiving() ) {
            if (thisIFolder == null)
		AlertDialog.showWarningDialog( Strings.getString( "MainFrame.simultReceiving" ) );
            return;
        }
        SwingWorker worker = new SwingWorker() {
            public Object construct()
            {
                ReceivingResult result = receiveForAccount( acnt, thisIFolder );
                if( manual==false && result!=null && result.getNew()>0 )
                    Context.setTrayNewMsg( result );
                return null;
            }
        };
        worker.start();
    }

    /*
     *  Checks every account for receiving
     */
    public static void callReceiveAll()
    {
        if( Context.workOffline ) {
            AlertDialog.showWarningDialog( Strings.getString( "MailContext.cannotReceiveOffline" ) );
            return;
        }
        Context.unsetTrayNewMsg();
        if( Context.mainFrame.isReceiving() ) {
            AlertDialog.showWarningDialog( Strings.getString( "MainFrame.simultReceiving" ) );
            return;
        }
        SwingWorker worker = new SwingWorker() {
            public Object construct()
            {
                Vector acnts = null;
                try {
                    acnts = Context.storage.getAccountList( null, null );
                } catch( Exception exc ) {
                    exc.printStackTrace();
		    AlertDialog.showErrorDialog( exc );
                    return null;
                }
                Vector row;
                String id;
                if( acnts != null ) {
                    ReceivingResult result = new ReceivingResult();
                    Enumeration en = acnts.elements();
                    while( en.hasMoreElements() ) {
                        row = (Vector) en.nextElement();
                        // The first column of each row is the account id, which is used to load
                        // the full account.
                        id = (String)row.elementAt(0);
                        Account acnt = null;
                        try {
                            acnt = Context.storage.getAccount( id );
                            if( acnt.status == Account.STAT_NO_RECEIVE )
                                continue;
                        } catch( Exception exc ) {
                            exc.printStackTrace();
			    AlertDialog.showErrorDialog( exc );
                            return null;
                        }
                        result.append( receiveForAccount( acnt, null) );
                    }
                    if( result.getNew() > 0 )
                        Context.setTrayNewMsg( result );
                    return null;
                }
                return null;
            }
        };
        worker.start();
    }

    /*
     * Send from outbox
     */
    public static void sendFromOutbox() { sendFromOutbox( false ); }

    /**
     * Sends every outbox message on a worker thread, after the progress window is shown from the
     * calling thread. For each message an account is resolved and SMTP credentials are filled in,
     * and sending is retried while authentication fails. A sent message moves to Sent. With
     * sendSilent set, no dialogs are shown except credential prompts, and messages that would need
     * an account choice stay in the outbox.
     */
    public static void sendFromOutbox( final boolean sendSilent )
    {
        Context.mainFrame.resetCancelDelivery();
        final ProgressFrame pf = new ProgressFrame();
        pf.setVisible( true );

        SwingWorker worker = new SwingWorker() {
            public Object construct()
            {
                boolean sending = false;
                try {
                    Vector messages = Context.storage.getMessageList( Context.storage.getOutboxFolder(), null, null, -1 );
                    pf.setMaximum( messages.size() );
                    pf.setValue( 0 );
                    int count = 1;
                    Account acnt;
                    // Account preferences from any earlier run are cleared once before the loop.
                    AcntSelDialog.resetAcntPrefs();
                    Enumeration en = messages.elements();
                    while( en.hasMoreElements() ) {
                        // Shows the count of messages handled so far. Cancellation is checked
                        // before each message, so a message being sent is finished first.
                        pf.setValue( count-1 );
                        if( pf.isCanceled() || Context.mainFrame.isDeliveryCanceled() )
                            break;
                        MessageRow mr = (MessageRow) en.nextElement();
                        acnt = null;
                        if( !ComUtils.nvl(mr.acntId).equals("") )
                            acnt = Context.storage.getAccount( mr.acntId );
                        // Breaking out of this block abandons the current message, leaving it in
                        // the outbox, and goes on to the counter step.
                        nextMessage: {
                        if( acnt != null ) {
                            InternetAddress ia = new InternetAddress( mr.addrFrom );
                            // The stored account no longer owns the From address, so a preferred
                            // account for that address is tried first. If none exists, answering
                            // no to the warning opens account selection. Answering yes leaves acnt
                            // null, so the message stays unsent and the no-account notice follows.
                            if( !ia.getAddress().equals(acnt.email) ) {
                                if( sendSilent )
                                    break nextMessage;
                                // The account exists but
                                // message was composed for another account
                                String acntName = acnt.name;
                                acnt = AcntSelDialog.getPrefAcnt( mr.addrFrom );
                                if( acnt == null ) {
                                    if( AlertDialog.showWarningDialog( Strings.getString( "MailContext.addrMismatchAcnt" )
                                    	.replaceFirst( "\\$acntName", Matcher.quoteReplacement( acntName ) )
                                        .replaceFirst( "\\$addrTo", Matcher.quoteReplacement( MailUtils.getHtmlAddressList( mr.addrTo, null ) ) )
                                        .replaceFirst( "\\$subject", Matcher.quoteReplacement( mr.subject ) )
                                        .replaceFirst( "\\$addrFrom", Matcher.quoteReplacement( MailUtils.getHtmlAddressList( mr.addrFrom, null ) ) ),
                                        AlertDialog.YES_NO_OPTION ) == AlertDialog.NO_OPTION ) {
                                        acnt = AcntSelDialog.showAccountDialog( mr.addrFrom );
                                        if( acnt == null || acnt == AcntSelDialog.DUMMY_ACCOUNT )
                                            break nextMessage;
                                    }
                                }
                            }
                        } else {
                            // The message names no account. Outside silent mode a preferred
                            // account is tried, and otherwise one is chosen by dialog after a
                            // warning.
                            if( !sendSilent ) { // message was created after account removing
                                acnt = AcntSelDialog.getPrefAcnt( mr.addrFrom );
                                if( acnt == null ) {
                                    AlertDialog.showWarningDialog( Strings.getString( "MailContext.needAcnt" )
                                        .replaceFirst( "\\$addrTo", Matcher.quoteReplacement( MailUtils.getHtmlAddressList( mr.addrTo, null ) ) )
                                        .replaceFirst( "\\$subject", Matcher.quoteReplacement( mr.subject ) )
                                        .replaceFirst( "\\$addrFrom", Matcher.quoteReplacement( MailUtils.getHtmlAddressList( mr.addrFrom, null ) ) ) );
                                    acnt = AcntSelDialog.showAccountDialog( mr.addrFrom );
                                }
                            }
                        }
                        if( acnt != null && acnt != AcntSelDialog.DUMMY_ACCOUNT ) {
                            pf.setAccount( acnt.name );
                            // SSL settings come from Context.setSSL called with false, and the
                            // SMTP host and auth flag are added to the returned Properties.
                            Properties props = Context.setSSL( acnt, false );
                            props.put( "mail.smtp.host", acnt.outgoingServer );
                            if( acnt.smtpAuth.equals("1") ) {
                                props.put( "mail.smtp.auth", "true" );
                            } else {
                                props.put( "mail.smtp.auth", "false" );
                            }
                            Context.restorePwdFromCache( acnt );
                            // Mirrors the incoming case in getMailBeanCheckCredentials: an empty
                            // outgoing user borrows the incoming user and password, and the dialog
                            // is used only when no password is found. Cancelling leaves the
                            // message unsent.
                            if( acnt.smtpAuth.equals("1") ) {
                                if( ComUtils.nvl(acnt.outUser).equals("") ) {
                                    acnt.outUser = acnt.inUser;
                                    if( ComUtils.nvl(acnt.inPass).equals("") ) {
                                        if( AccountCredentialsDialog.showCredentialsDialog( acnt, AccountCredentialsDialog.TYPE_OUT ) == AccountCredentialsDialog.RESPONSE_CANCEL )
                                            break nextMessage;
                                        Context.storePwdInCache( acnt );
                                    } else
                                        acnt.outPass = acnt.inPass;
                                } else
                                if( ComUtils.nvl(acnt.outPass).equals("") ) {
                                    if( AccountCredentialsDialog.showCredentialsDialog( acnt, AccountCredentialsDialog.TYPE_OUT ) == AccountCredentialsDialog.RESPONSE_CANCEL )
                                        break nextMessage;
                                    Context.storePwdInCache( acnt );
                                }
                            }
                            // sending records that incSending was called, so the finally block can
                            // still call decrSending if an exception leaves before the matching
                            // call below.
                            Context.mainFrame.incSending( acnt.name );
                            sending = true;
                            boolean ok = false;
                            while( !ok ) {
                                // Copied into finals on each attempt because the anonymous
                                // Authenticator captures them. After a credentials prompt, the
                                // next pass builds a new Session with the new values, and the
                                // message is reloaded from storage with that session.
                                final String smtpUser = acnt.outUser;
                                final String smtpPass = acnt.outPass;
                                Session smtpSession = Session.getInstance( props,
                                new Authenticator() {
                                    protected PasswordAuthentication getPasswordAuthentication() {
                                        return new PasswordAuthentication( smtpUser, smtpPass );
                                    }
                                });
                                OlivaMimeMessage message =
                            	    new OlivaMimeMessage( smtpSession, Context.storage.loadMessageInputStream(mr.id) );
                                try {
                                    if( Context.avgTxSpeed == -1 ) {
                                        Context.avgTxSpeed = Context.avgRxSpeed;
                                        pf.setAvgTxSpeed( Context.avgTxSpeed );
                                    }
                                    // An estimate is shown only when the speed is known and the
                                    // size is positive; otherwise -1 is shown.
                                    if( Context.avgTxSpeed > 0 && mr.msgSize > 0 ) {
                                        int seconds = mr.msgSize / Context.avgTxSpeed;
                                        pf.setRemainTime( seconds );
                                        if( seconds > Context.timerLim )
                                            pf.startRemainTimer( seconds );
                                    } else
                                        pf.setRemainTime( -1 );
                                    pf.setOperationDescription( Strings.getString( "ProgressFrame.descSending" ) );
                                    Date d1, d2;
                                    d1 = new Date();
                                    MailBean.sendMessage( message );
                                    // ok is set right after sendMessage returns, so a failure in
                                    // the moves below ends retrying instead of sending the message
                                    // again.
                                    ok = true;
                                    d2 = new Date();
                                    // A sent message moves to the Sent folder, and its table row
                                    // moves with it.
                                    Context.storage.moveMessage( mr.id, Context.storage.getSentFolder() );
                                    pf.stopRemainTimer();
                                    Context.mainFrame.removeRowFromTable( mr );
                                    Context.mainFrame.addRowToTableIfNeeded( mr.id, Context.storage.getSentFolder() );
                                    long delta = d2.getTime() - d1.getTime();
                                    if( delta > 0 ) {
                                        Context.avgTxSpeed = (int)(1000L * mr.msgSize / delta);
                                        pf.setAvgTxSpeed( Context.avgTxSpeed );
                                    }
                                } catch( AuthenticationFailedException afe ) {
                                    pf.stopRemainTimer();
                                    // Bad SMTP credentials bring another prompt. Cancelling leaves
                                    // the retry loop with the message still in the outbox;
                                    // otherwise the loop tries again with the newly cached
                                    // password.
                                    if( AccountCredentialsDialog.showCredentialsDialog( acnt, AccountCredentialsDialog.TYPE_OUT ) == AccountCredentialsDialog.RESPONSE_CANCEL )
                                        break; // while
                                    Context.storePwdInCache( acnt );
                                } catch( Exception exc ) {
                                    // Any other failure ends retrying for this message, which
                                    // stays in the outbox, and the run continues with the next
                                    // message.
                                    ok = true;
                                    exc.printStackTrace();
                                    if( !sendSilent )
                                    	AlertDialog.showErrorDialog( exc );
                                    pf.stopRemainTimer();
                                }
                            }
                            Context.mainFrame.decrSending();
                            sending = false;
                        } else {
                            // DUMMY_ACCOUNT gets no notice.
                            if( !sendSilent && acnt != AcntSelDialog.DUMMY_ACCOUNT )
                                AlertDialog.showInfoDialog( Strings.getString( "Context.noAccount" ) );
                        }
                        }
                        count++;
                    } // while
                } catch( Exception exc ) {
                    exc.printStackTrace();
                    if( sendSilent==false )
                    	AlertDialog.showErrorDialog( exc );
                } finally {
                    // True only when an exception skipped the decrSending call inside the loop.
                    if( sending )
                        Context.mainFrame.decrSending();
                }
                pf.storeWindowPosition();
                pf.dispose();
                if( Context.mainFrame != null ) {
                    if( !sendSilent )
                        Context.mainFrame.updateFldNewMsgInfo();
                    // A receive running beside the send (the timer starts both) is left uncancelled;
                    // its own end sets the idle state.
                    if( !Context.mainFrame.isReceiving() )
                        Context.mainFrame.setCancelDelivery();
                }
                return null;
            }
        };
        worker.start();
    }

    /**
     *
     * Returns true if the message should be deleted from the server
     */
    private static boolean needDeleteByTime( Date receivedDate, Account acnt )
    {
        if ( acnt.isImap() )
	    // IMAP messages are never deleted by age
	    return false;

        Date now;
        Calendar cal;
        if( acnt.inLeaveDays == -1 ) { // always kept
            return false;
        }
        if( acnt.inLeaveDays == 0 ) { // always delete
            return true;
        }
        if( receivedDate == null ) // error
            return true;
        now = new Date();
        cal = GregorianCalendar.getInstance();
        cal.setTime( receivedDate );
        cal.add( Calendar.DATE, acnt.inLeaveDays );
        if( now.after( cal.getTime() ) )
            return true;
        return false;
    }

    /**
     *
     * Stores new message in outbox
     */
    public static void createNewMsgInOutbox(
        NewMessage newMsg,
        Account acntFrom,
        String composeText,
        String contentType,
        Vector cacheFiles,
        int action,
        Message fwdMessage,
        String fwdMsgCp,
	SimpleMessage replyMessage
	)
	throws Exception
    {
      Vector vBodyParts = null;
      File file;
      String fname;
      int attsSize = 0;
      if( cacheFiles != null )
          attsSize = cacheFiles.size();
      // Forwarding partly and forwarding in place build the same part. Multipart content is reused
      // as it stands, while single-part content is re-read as text through the shared
      // Context.mailBean in fwdMsgCp and keeps the forwarded content type.
      if( action == ComposeFrame.ACTION_FORWARD_PARTLY ) { // Fwd full message
        vBodyParts = new Vector( attsSize + 1 );
        MimeBodyPart mbp = new MimeBodyPart();
	Object objContent = null;
	if( fwdMessage.isMimeType("multipart/*") ) {
	    mbp.setContent( (Multipart) fwdMessage.getContent() );
          } else {
    	    objContent = Context.mailBean.getPartText( fwdMessage, fwdMsgCp );
            mbp.setContent( objContent, fwdMessage.getContentType() );
	}
        vBodyParts.add( mbp );
      }
      if( action == ComposeFrame.ACTION_FORWARD_AS_ATT ) { // Attach message
        vBodyParts = new Vector( attsSize + 1 );
        MimeBodyPart mbp = new MimeBodyPart();
        // The forwarded message's raw bytes become one message/rfc822 part.
        mbp.setDataHandler( new DataHandler(new ByteArrayDataSource( MailUtils.getMessageInputStream(fwdMessage),"message/rfc822") ) );
        vBodyParts.add( mbp );
      }
      if( action == ComposeFrame.ACTION_FORWARD_INPLACE ) { // Fwd as inline
        vBodyParts = new Vector( attsSize + 1 );
        MimeBodyPart mbp = new MimeBodyPart();
	if( fwdMessage.isMimeType("multipart/*") ) {
	    mbp.setContent( (Multipart) fwdMessage.getContent() );
          } else {
    	    Object objContent = Context.mailBean.getPartText( fwdMessage, fwdMsgCp );
            mbp.setContent( objContent, fwdMessage.getContentType() );
	}
        vBodyParts.add( mbp );
      }
      if( attsSize > 0 ) {
        if( vBodyParts == null )
            vBodyParts = new Vector( attsSize );
        Enumeration en = cacheFiles.elements();
        while( en.hasMoreElements() ) {
            CacheFile cf = (CacheFile) en.nextElement();
            file = cf.getFile();
            // A file already typed message/rfc822 is attached as a message part without a file
            // name.
            if( cf.getMimeType()!= null && cf.getMimeType().equalsIgnoreCase("message/rfc822") ) {
                MimeBodyPart mbp = new MimeBodyPart();
                FileInputStream fis = new FileInputStream( file );
                BufferedInputStream bis = new BufferedInputStream( fis, 16384 );
                mbp.setDataHandler( new DataHandler(new ByteArrayDataSource( bis,"message/rfc822") ) );
                vBodyParts.add( mbp );
            } else {
	        fname = cf.getName();
	        FileInputStream fis = new FileInputStream( file );
	        BufferedInputStream bis = new BufferedInputStream( fis, 16384 );
	        // Keeps only the last path segment as the file name.
	        StringTokenizer fnst = new StringTokenizer(fname, File.separator);
	        while( fnst.hasMoreTokens() )
	            fname = fnst.nextToken();
	        String mimeType = cf.getMimeType();
	        // With no given type, the text after the last dot picks one through
	        // MailUtils.getMimeType; for "report.final.pdf" the extension is "pdf". A name without
	        // a dot stays binary/octet-stream.
	        if( mimeType == null ) {
	            mimeType = "binary/octet-stream";
	            if( fname.indexOf(".") != -1 ) {
	                String ext = null;
	                StringTokenizer fnst1 = new StringTokenizer(fname, ".");
	                while( fnst1.hasMoreTokens() )
	                    ext = fnst1.nextToken();
	                if( ext != null )
		            mimeType = MailUtils.getMimeType( ext );
	            }
	        }
	        MimeBodyPart mbp = new MimeBodyPart();
	        mbp.setDataHandler( new DataHandler(new ByteArrayDataSource( bis, mimeType) ) );
	        // Encoding to US-ASCII turns each non-ASCII character into '?', so the round trip
	        // matches only for an all-ASCII name. Any other name goes through Coder.encodeBASE64,
	        // in UTF-8 when the message is Unicode and otherwise in the send code page.
	        byte[] fnBytes = fname.getBytes( "us-ascii" );
	        String asciiFName = new String(fnBytes, "us-ascii");
	        if( fname.compareTo(asciiFName) == 0 )
	            mbp.setFileName( fname );
	        else
	            if( newMsg.asUnicode )
	                mbp.setFileName( Coder.encodeBASE64(fname, "UTF-8") );
	            else
                        mbp.setFileName( Coder.encodeBASE64(fname, Context.sendCodepage) );
	        vBodyParts.add( mbp );
            }
        }
      }
      String msg = null;
      // Set whenever any body part exists before the text is added, so forwarded content also
      // counts as an attachment.
      boolean hasAtt = false;
      if( vBodyParts != null )
        hasAtt = true;
      if( composeText != null ) {
        // An HTML body becomes a multipart/alternative part holding a plain-text copy and the
        // HTML, both in Context.sendCodepage, added after any attachments. Plain text goes to
        // newMsg.text, and other content types add no body. contentType must be non-null whenever
        // composeText is.
        if( contentType.equals("text/html") ) {
          if( vBodyParts == null )
              vBodyParts = new Vector( 1 );
          MimeMultipart mm = new MimeMultipart();
          mm.setSubType( "alternative" );
          MimeBodyPart mbp = new MimeBodyPart();
          mbp.setText( ComUtils.getTextFromHtml(composeText), Context.sendCodepage, "plain" );
          mm.addBodyPart( mbp );
          mbp = new MimeBodyPart();
          mbp.setText( composeText, Context.sendCodepage, "html" );
          mm.addBodyPart( mbp );
          mbp = new MimeBodyPart();
          mbp.setContent( mm );
          vBodyParts.add( mbp );
        } else
          if( contentType.equals("text/plain") )
            msg = composeText;
      }
      Account acnt = acntFrom;
      String fromAddr = acnt.email;
      // With a display name, From reads as the name followed by the address in angle brackets;
      // acnt.person must not be null here.
      if( !acnt.person.equals("") )
        fromAddr = new StringBuffer(acnt.person).append(" <").append(acnt.email).append(">").toString();
      newMsg.From = fromAddr;
      newMsg.text = msg;
      newMsg.bodyParts = vBodyParts;
      // The reference headers are copied from the message being replied to.
      if( replyMessage != null ) {
          newMsg.refId = replyMessage.MessageID;
          newMsg.References = replyMessage.References;
          newMsg.InReplyTo = replyMessage.InReplyTo;
      }
      if( !ComUtils.nvl(acnt.replyTo).equals("") )
           newMsg.ReplyTo = acnt.replyTo;
      if( !ComUtils.nvl(acnt.organization).equals("") )
          newMsg.addHeader( "Organization", acnt.organization );
      // The header and UID are read back from the built message before it is saved to the outbox
      // folder.
      OlivaMimeMessage message = Context.mailBean.createMessage( newMsg );
      MessageHeader hdr = Context.mailBean.getMessageHeader( message, null );
      hdr.UID = Context.mailBean.getOlivaMsgUID( message );
      hdr.hasAtt = hasAtt;

      Context.mainFrame.addRowToTableIfNeeded(
		Context.storage.saveMessage( hdr, Context.getOutboxFolder(), message, "".hashCode(), null, null, acnt.id ),
		Context.getOutboxFolder()
      );
    }

    /**
     * Saves and redisplays a stored row only when the server flags differ from it. Null flags, as
     * for POP3, or a null folder do nothing, so callers may call it unconditionally.
     */
    protected static void updateFlagsIfNeeded( IFolder iFolder, MessageRow mr, Flags flags ) throws Exception
    {
	if ( flags != null && iFolder != null &&
    		!mr.flagsEqual(flags) ) {
    	    mr.setFlags( flags );
    	    Context.storage.saveMessageState( mr );
    	    Context.mainFrame.updateMessageIfNeeded( mr );
        }
    }
}
