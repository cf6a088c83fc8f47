/*
 * Replays locally recorded mail changes to an IMAP server and runs folder and message operations
 * through MailBean objects, one per account id, that getMailBean builds or reuses. Each public
 * operation follows the same pattern: get a bean, use the bean's current folder or open the named
 * one, close the store only when cashImapConnections is false, and on failure log, try that same
 * close and rethrow. applyDMChanges walks the folders and message rows whose dmStat is not
 * DM_SYNC, pushes flags and appends new messages, and then marks folders and the account as
 * synced. applyAllAcntDMChanges and applyAcntDMChanges run it on a SwingWorker after claiming the
 * main frame's receiving state, which is released in a finally block.
 */
package dornelix.gui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.mail.Flags.Flag;
import javax.mail.Message;
import javax.mail.MessagingException;

import dornelix.core.mail.MailBean;

public class IMAPContext {
    /**
     * Operation codes for operateFolder's switch; any other value matches no case, so nothing
     * changes on the server but the store is still closed when caching is off.
     */
    public static final int FOLDER_CREATE = 0;
    public static final int FOLDER_RENAME = 1;
    public static final int FOLDER_CLOSE = 2;
    public static final int FOLDER_EXPUNGE = 3;
    public static final int FOLDER_DELETE = 4;
    
    /**
     * Maps account id to MailBean. getMailBean adds an entry each time it creates a bean, but
     * reads from the table only when cashImapConnections is true.
     */
    public static Hashtable imapConnections = new Hashtable();
    /**
     * When true, beans and their stores stay open between calls and are reused; when false, every
     * method here closes the store before returning or rethrowing.
     */
    public static boolean cashImapConnections = true;
    
    /**
     * Returns null without touching the server when getMailBean declines the account; otherwise
     * returns the bean's full folder list.
     */
    public static Vector loadFolders(Account acnt) throws Exception {
        MailBean mailBean = null;
        Vector result = null;
        try {
            mailBean = getMailBean(acnt, false);
            if ( mailBean == null ) return result;
            result = mailBean.getAllFolders();
            // *** Close the store ***
            if ( !cashImapConnections ) mailBean.closeStore();
            
        } catch (Exception exc) {
            // The close attempt happens only when caching is off, so a cached connection survives
            // a failure for reuse. A failed close is only logged so that the original exception is
            // the one rethrown.
            exc.printStackTrace();
            try {
                // *** Try to close the store ***
                if ( ( !cashImapConnections ) && ( mailBean != null ) ) mailBean.closeStore();
            } catch (Exception e) {
                // if failed to close the store than log the error
                e.printStackTrace();
            }
            // *** Rethrow an exception into the calling class ***
            throw exc;
        }
        return result;
    }

    /**
     * Sends subscription changes only for folders flagged by needUpdateSrvSubscr, subscribing when
     * the temporary state is SUBSCR_ON and unsubscribing for any other value. Returns false when
     * no bean is available and true after the loop; a null vector fails and is rethrown.
     */
    public static boolean saveSubscription(Account acnt, Vector iFolders) throws Exception {
        MailBean mailBean = null;
        try {
            mailBean = getMailBean(acnt, false);
            if ( mailBean == null ) return false;
            Enumeration en = iFolders.elements();
            while( en.hasMoreElements() ) {
                IFolder iFolder = (IFolder)en.nextElement();
                if ( iFolder.needUpdateSrvSubscr() ) {
                    // The folder is looked up by full name and is not opened; only its
                    // subscription is changed.
                    javax.mail.Folder folder = mailBean.getStore().getFolder(iFolder.fullName);
                    folder.setSubscribed(iFolder.getSubscrTemp() == IFolder.SUBSCR_ON);
                }
            }
            // *** Close the store ***
            if ( !cashImapConnections ) mailBean.closeStore();
            return true;
            
        } catch (Exception exc) {
            exc.printStackTrace();
            try {
                // *** Try to close the store ***
                if ( ( !cashImapConnections ) && ( mailBean != null ) ) mailBean.closeStore();
            } catch (Exception e) {
                // if failed to close the store than log the error
                e.printStackTrace();
            }
            // *** Rethrow an exception into the calling class ***
            throw exc;
        }
    }
    
    /**
     * Returns the IFolder that describes the result. For FOLDER_CREATE it is a new object; for a
     * successful rename it is the same object with its name fields updated; otherwise it is the
     * argument as given. The bean's current folder is reused when its full name matches, so a
     * repeated operation does not reopen it.
     */
    public static IFolder operateFolder(IFolder iFolder, int operation) throws Exception {
        MailBean mailBean = null;
        try {
            Account acnt = Context.storage.getAccount(iFolder.acntId);
            mailBean = getMailBean(acnt, false);
            if ( mailBean == null ) return iFolder;
            
            javax.mail.Folder folder = mailBean.getCurFolder();
            if ( (folder == null) || !folder.getFullName().equals(iFolder.fullName) ) folder = mailBean.openFolder(iFolder.fullName, false);
            switch ( operation ) {
                case FOLDER_CREATE:
                    // Here iFolder's fullName names the parent and its name is the child to
                    // create. For example, parent "INBOX" with separator '.' and name "Work" gives
                    // "INBOX.Work", created to hold both folders and messages and then subscribed.
                    javax.mail.Folder cfolder = mailBean.getStore().getFolder(new StringBuffer(String.valueOf(folder.getFullName())).append(folder.getSeparator()).append(iFolder.getName()).toString());
                    cfolder.create(javax.mail.Folder.HOLDS_FOLDERS | javax.mail.Folder.HOLDS_MESSAGES);
                    cfolder.setSubscribed(true);

                    // The new IFolder takes the id of the passed one and its account id, so later
                    // calls that look up the account through acntId still resolve.
                    IFolder result = IFolder.create(cfolder);
                    result.setFldId(iFolder.getId());
                    result.acntId = iFolder.acntId;
                    iFolder = result;
                    break;
                case FOLDER_RENAME:
                    // JavaMail allows renameTo and delete only on a closed folder, so an open
                    // folder is closed first without expunging.
                    if ( folder.isOpen() ) folder.close(false);
                    // Builds a sibling path under the same parent, e.g. "INBOX.Old" renamed to
                    // "New" gives "INBOX.New"; a top-level folder gets the bare name.
                    String newFullName = folder.getParent().getFullName().equals("") ? iFolder.getName() : new StringBuffer(String.valueOf(folder.getParent().getFullName())).append(folder.getSeparator()).append(iFolder.getName()).toString();
                    // The old subscription state is read before the rename and applied to the new
                    // name afterwards. iFolder.subscr is then read back from the server. If
                    // renameTo returns false, iFolder is left unchanged.
                    boolean oldSubscr = folder.isSubscribed();
                    javax.mail.Folder nfolder = mailBean.getStore().getFolder(newFullName);
                    if ( folder.renameTo(nfolder) ) {
                        iFolder.setName(nfolder.getName());
                        iFolder.fullName = nfolder.getFullName();
                        nfolder.setSubscribed(oldSubscr);
                        iFolder.subscr = nfolder.isSubscribed() ? IFolder.SUBSCR_ON : IFolder.SUBSCR_OFF;
                    }
                    break;
                case FOLDER_CLOSE:
                    if ( folder.isOpen() ) folder.close(false);
                    break;
                case FOLDER_EXPUNGE:
                    // close(true) expunges messages marked deleted. That needs an open read-write
                    // folder, so a closed folder is opened READ_WRITE first.
                    if ( !folder.isOpen() ) folder.open(javax.mail.Folder.READ_WRITE);
                    folder.close(true);
                    break;
                case FOLDER_DELETE:
                    if ( folder.isOpen() ) folder.close(false);
                    // The true argument makes the delete recursive, so subfolders are removed as
                    // well.
                    folder.delete(true);
                    break;
                default: break;
            }
            
            // *** Close the store ***
            if ( !cashImapConnections ) mailBean.closeStore();
            return iFolder;
            
        } catch (Exception exc) {
            exc.printStackTrace();
            try {
                // *** Try to close the store ***
                if ( ( !cashImapConnections ) && ( mailBean != null ) ) mailBean.closeStore();
            } catch (Exception e) {
                // if failed to close the store than log the error
                e.printStackTrace();
            }
            // *** Rethrow an exception into the calling class ***
            throw exc;
        }
    }
    
    /**
     * Applies one MessageRow operation to the messages with the given UIDs: toggle, set or clear a
     * flag, copy or move to toIFolder, or append appendedMessages. result is never reassigned, so
     * the method returns false on every path and failures arrive only as exceptions.
     */
    public static boolean operateMessages(IFolder iFolder, boolean closeFolder, String[] msgUids, int operation, Flag flag, IFolder toIFolder, Message[] appendedMessages) throws Exception {
        MailBean mailBean = null;
        boolean result = false;
        try {
            Account acnt = Context.storage.getAccount(iFolder.acntId);
            mailBean = getMailBean(acnt, false);
            if ( mailBean == null ) return result;

            javax.mail.Folder folder = mailBean.getCurFolder();
            if ( (folder == null) || !folder.getFullName().equals(iFolder.fullName) ) {
                folder = mailBean.openFolder(iFolder.fullName, false);
            } else {
                // A current folder that was closed is reopened READ_WRITE because flag changes and
                // copies need write access.
                if ( !folder.isOpen() ) folder.open(javax.mail.Folder.READ_WRITE);
            }
            // 0 - toggle flag, 1 - set flag, 2 - clear flag, 3 - copy, 4 - move, 5 - append
            if ( operation == MessageRow.MESSAGES_FLAGS_TOGGLE || operation == MessageRow.MESSAGES_FLAGS_SET || operation == MessageRow.MESSAGES_FLAGS_UNSET ) {
                for ( int i = 0; i < msgUids.length; i ++ ) {
                    // UIDs are decimal strings. A non-numeric one throws NumberFormatException,
                    // which is rethrown like any other error. A UID no longer on the server yields
                    // null and is skipped.
                    Message message = ((com.sun.mail.imap.IMAPFolder)folder).getMessageByUID(Long.parseLong(msgUids[i]));
                    if ( message != null ) {
                        if ( operation == MessageRow.MESSAGES_FLAGS_TOGGLE ) {
                            // Toggle reads the current state: a message that has the flag gets it
                            // cleared, and one without it gets it set.
                            message.setFlag(flag, !message.getFlags().contains(flag));
                        } else if ( operation == MessageRow.MESSAGES_FLAGS_SET ) {
                            message.setFlag(flag, true);
                        } else if ( operation == MessageRow.MESSAGES_FLAGS_UNSET ) {
                            message.setFlag(flag, false);
                        }
                    }
                }
                
            } else if ( operation == MessageRow.MESSAGES_COPY || operation == MessageRow.MESSAGES_MOVE ) {
                // messages keeps the same positions as msgUids so that the move step can mark
                // exactly the messages that were found.
                Message[] messages = new Message[msgUids.length];
                Vector found = new Vector();
                for ( int i = 0; i < msgUids.length; i ++ ) {
                    // Missing UIDs leave null slots in the array; only the messages found are copied.
                    messages[i] = ((com.sun.mail.imap.IMAPFolder)folder).getMessageByUID(Long.parseLong(msgUids[i]));
                    if ( messages[i] != null ) found.add(messages[i]);
                }
                javax.mail.Folder toFolder = mailBean.getStore().getFolder(toIFolder.fullName);
                // The target is resolved by full name and is not opened. If no UID is found, an
                // empty array is copied.
                folder.copyMessages((Message[])found.toArray(new Message[found.size()]), toFolder);
                if ( operation == MessageRow.MESSAGES_MOVE ) {
                    // A move is a copy followed by setting DELETED in the source. Nothing is
                    // expunged here, because the folder is closed with false, so removal waits for
                    // a later expunge such as FOLDER_EXPUNGE.
                    for ( int i = 0; i < msgUids.length; i ++ ) if ( messages[i] != null ) messages[i].setFlag(Flag.DELETED, true);
                }
                
            } else if ( operation == MessageRow.MESSAGES_APPEND ) {
                // Appends to iFolder's folder; toIFolder is not used for this operation.
                folder.appendMessages(appendedMessages);
                
            }
            
            // With closeFolder false the folder stays open after the call.
            if ( closeFolder ) folder.close(false);
            
            // *** Close the store ***
            if ( !cashImapConnections ) mailBean.closeStore();
            return result;
            
        } catch (Exception exc) {
            exc.printStackTrace();
            try {
                // *** Try to close the store ***
                if ( ( !cashImapConnections ) && ( mailBean != null ) ) mailBean.closeStore();
            } catch (Exception e) {
                // if failed to close the store than log the error
                e.printStackTrace();
            }
            // *** Rethrow an exception into the calling class ***
            throw exc;
        }
    }

    /**
     * Returns null when getMessages returns null because no bean was available. Otherwise it
     * returns the single slot, which is null if the UID is not on the server.
     */
    public static Message getMessage(IFolder iFolder, boolean closeFolder, String msgUid) throws Exception {
        Message[] messages = getMessages(iFolder, closeFolder, new String[] { msgUid });
        Message message = null;
        if ( messages != null ) message = messages[0];
        return message;
    }
    
    /**
     * The returned array matches msgUids position by position, with null for UIDs not found. It is
     * null when getMailBean declines the account.
     */
    public static Message[] getMessages(IFolder iFolder, boolean closeFolder, String[] msgUids) throws Exception {
        MailBean mailBean = null;
        Message[] messages = null;
        try {
            Account acnt = Context.storage.getAccount(iFolder.acntId);
            mailBean = getMailBean(acnt, false);
            if ( mailBean == null ) return messages;

            javax.mail.Folder folder = mailBean.getCurFolder();
            if ( (folder == null) || !folder.getFullName().equals(iFolder.fullName) ) {
                folder = mailBean.openFolder(iFolder.fullName, false);
            } else {
                if ( !folder.isOpen() ) folder.open(javax.mail.Folder.READ_WRITE);
            }
            messages = new Message[msgUids.length];
            for ( int i = 0; i < msgUids.length; i ++ ) messages[i] = ((com.sun.mail.imap.IMAPFolder)folder).getMessageByUID(Long.parseLong(msgUids[i]));

            if ( closeFolder ) folder.close(false);
            
            // *** Close the store ***
            if ( !cashImapConnections ) mailBean.closeStore();
            return messages;
            
        } catch (Exception exc) {
            exc.printStackTrace();
            try {
                // *** Try to close the store ***
                if ( ( !cashImapConnections ) && ( mailBean != null ) ) mailBean.closeStore();
            } catch (Exception e) {
                // if failed to close the store than log the error
                e.printStackTrace();
            }
            // *** Rethrow an exception into the calling class ***
            throw exc;
        }
    }
    
    /**
     * Refuses (returns null) when the application is online, the call is not for a DM update, and
     * the account still has unsynced changes. For example, with workOffline false, forDMupdate
     * false and dmStat not DM_SYNC, the result is null, while applyDMChanges passes true to get
     * past this check. A null from MailContext is also passed on.
     */
    protected static MailBean getMailBean(Account acnt, boolean forDMupdate) throws Exception {
        if ( !Context.workOffline && !forDMupdate && (acnt.dmStat != Account.DM_SYNC) ) return null;
        MailBean mailBean = null;
        if ( cashImapConnections ) {
            mailBean = (MailBean)imapConnections.get(acnt.id);
        }
        // No cached bean, either because caching is off or because this is the first use for the
        // account, so a new one is built.
        if ( mailBean == null ) {
            Context.debugStr("CACHED CONNECTION IS NOT FOUND");
            // *** Create Mail Bean ***
            mailBean = MailContext.getMailBean(acnt);
            if ( mailBean == null ) return null;
            imapConnections.put(acnt.id, mailBean);
            
        } else {
            Context.debugStr("CACHED CONNECTION - FOUND");
            // *** Check the store ***
            if ( !mailBean.getStore().isConnected() ) {
                mailBean.getStore().connect();
            } else {
                Context.debugStr("THE STORE IS CONNECTED, NO PROBLEM");
            }
        }
        return mailBean;
    }
    
    /**
     * setReceiving returning false means a receive or sync is already running, so a warning is
     * shown and nothing starts. Once it succeeds, the worker's finally block always calls
     * unsetReceiving, whatever the outcome.
     */
    public synchronized static void applyAllAcntDMChanges() {
        if ( !Context.mainFrame.setReceiving() ) {
            AlertDialog.showWarningDialog(Strings.getString("MainFrame.simultReceiving"));
            return;
        }
        SwingWorker worker = new SwingWorker() {
            public Object construct() {
                ProgressFrame pf = null;
                try {
                    // Selects accounts whose DM_STAT is not 'S'. Each row is a Vector with the
                    // account id at index 0. The progress frame is shown only when at least one
                    // account is listed.
                    Vector vacnts = Context.storage.getAccountList("DM_STAT != 'S'", null);
                    if ( vacnts != null && vacnts.size() > 0 ) {
                        pf = new ProgressFrame();
                        pf.setVisible(true);
                    }
                    Enumeration en = vacnts.elements();
                    while ( en.hasMoreElements() ) {
                        String acntId = (String) ((Vector)en.nextElement()).get(0);
                        Account acnt = Context.storage.getAccount(acntId);
                        // The per-account catch lets one failing account report its error while
                        // the loop goes on to the next. Connection problems get a friendly message
                        // instead of a stack trace.
                        try {
                            IMAPContext.applyDMChanges(acnt, pf);
                        } catch (Exception exc) {
                            // show friendly information if problem connected with connectivity
                            if ( Context.isConnectionProblem(exc) ) {
                                AlertDialog.showErrorDialog(Strings.getString("srvConnProblem"), exc);
                            } else {
                                // log the error otherwise and as usual
                                exc.printStackTrace();
                                AlertDialog.showErrorDialog(exc);
                            }
                        }
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                    AlertDialog.showErrorDialog(exc);
                    
                } finally {
                    if ( pf != null ) pf.dispose();
                    Context.mainFrame.unsetReceiving();
                }
                return null;
            }
        };
        worker.start();
    }

    /**
     * Same receiving guard as applyAllAcntDMChanges, but for one account; DMChangesWorker releases
     * the receiving state when it finishes.
     */
    public synchronized static void applyAcntDMChanges(String acntId) {
        if ( !Context.mainFrame.setReceiving() ) {
            AlertDialog.showWarningDialog(Strings.getString("MainFrame.simultReceiving"));
            return;
        }
        SwingWorker worker = new DMChangesWorker(acntId);
        worker.start();
    }
    
    /**
     * Pushes one account's unsynced changes; returns at once if the account is already DM_SYNC.
     * Folders are handled one by one and each is marked DM_SYNC as it finishes, so after a cancel
     * or failure the folders already done stay synced while the account does not. A cancel,
     * signalled by OperationCancelledException, is swallowed and the method returns normally.
     * resetCancelDelivery at the start is paired with setCancelDelivery in the finally block.
     */
    static synchronized void applyDMChanges(Account acnt, ProgressFrame pf) throws Exception {
        try {
            Context.mainFrame.resetCancelDelivery();
            if ( acnt.dmStat == Account.DM_SYNC ) return;
            MailBean mailBean = null;
            // if some messages were delete during process
            boolean warnMissing = true;
            try {
                if ( pf != null ) {
                    pf.setAccount(acnt.name);
                    pf.setOperationDescription(Strings.getString("ProgressFrame.descConnecting"));
                }
                Hashtable htIFolders = Context.storage.getAllImapFolders(acnt.id, false);
                Enumeration en = htIFolders.elements();
                while( en.hasMoreElements() ) {

                    // *** Cancel operation if you canceled the progress dialog ***
                    if ( ( pf != null && pf.isCanceled() ) || Context.mainFrame.isDeliveryCanceled() ) throw new OperationCancelledException();

                    IFolder iFolder = (IFolder)en.nextElement();
                    if ( iFolder.dmStat == IFolder.DM_SYNC ) continue;

                    // connect to user's folders when needed only
                    if ( mailBean == null ) {
                        // The server connection is made only when the first unsynced folder is
                        // reached, so an account whose folders are all synced is marked synced
                        // without connecting. If no bean is available, the method returns early
                        // and leaves the account unsynced.
                        mailBean = getMailBean(acnt, true);
                        if ( mailBean == null ) return;
                    }

                    if (pf != null ) pf.setOperationDescription(new StringBuffer("Folder: ").append(iFolder.fullName).toString());

                    javax.mail.Folder folder = null;
                    folder = mailBean.openFolder(iFolder.fullName, false);
                    // A folder without the HOLDS_MESSAGES bit (for example, one that only holds
                    // folders) has nothing to push. Its type is recorded and it is marked synced.
                    int imapType = folder.getType();
                    if ((imapType & javax.mail.Folder.HOLDS_MESSAGES) == 0) {
                        iFolder.imapType = imapType;
                        iFolder.dmStat = IFolder.DM_SYNC;
                        Context.storage.saveImapFolder(iFolder);
                        continue;
                    }
                    folder.setSubscribed(iFolder.subscr == IFolder.SUBSCR_ON);

                    Vector vmsgs = Context.storage.getMessageList(iFolder.id, "DM_STAT != 'S'", null, -1);

                    // *** Update progress bar maximum value with array size ***
                    if ( pf != null ) pf.setMaximum(vmsgs.size());

                    // Starts at -1 so that the first increment shows 0. With 3 messages, the bar
                    // gets values 0, 1 and 2 against a maximum of 3.
                    int pos = -1;

                    // Reset for each folder, so the flag-failure dialog can appear once again in
                    // every folder.
                    boolean warnSetFlagFailure = true;

                    Enumeration enm = vmsgs.elements();
                    while ( enm.hasMoreElements() ) {
                        // *** Cancel operation if you canceled the progress dialog ***
                        if ( ( pf != null && pf.isCanceled() ) || Context.mainFrame.isDeliveryCanceled() ) throw new OperationCancelledException();

                        // *** Increment position in the progress frame ***
                        pos ++;
                        // *** Set current position in the progress frame ***
                        if ( pf != null ) pf.setValue(pos);

                        MessageRow mr = (MessageRow)enm.nextElement();
                        if ( mr.dmStat == MessageRow.DM_FLAG ) {
                            // A locally flagged message whose UID is gone from the server is
                            // deleted locally and from the table instead of failing the run.
                            Message message = ((com.sun.mail.imap.IMAPFolder)folder).getMessageByUID(Long.parseLong(mr.msgUid));
                            // this message could be delete manually from the mail server
                            if ( message == null ) {
                                Context.storage.deleteMessage(mr.id, false);
                                Context.mainFrame.removeRowFromTable(mr);
                                // may be we need to warn about some deleted messages
                                warnMissing = showDelMissingAlert(mr, warnMissing);
                                continue;
                            }
                            try {
                                mr.setFlagsToAPIMessage(message);
                            } catch (MessagingException me) {
                                // Warn about working flags (you can't change some flags)
                                // only if it is a flag problem
                                if ( me.getMessage().toLowerCase().indexOf("flag") == -1 ) throw me;
                                if ( warnSetFlagFailure ) {
                                    me.printStackTrace();
                                    // Yes keeps warning on later flag failures in this folder, No
                                    // suppresses them, and Cancel stops the whole run.
                                    int response = AlertDialog.showWarningDialog(Strings.getString("IMAPContext.setFlagFailure"), AlertDialog.YES_NO_CANCEL_OPTION);
                                    if ( response == AlertDialog.CANCEL_OPTION ) throw new OperationCancelledException();
                                    warnSetFlagFailure = (response == AlertDialog.YES_OPTION);
                                }
                                // if it is a problem with flags, then continue when you allow to do it
                            }
                            // The row is marked synced even when its flags could not all be set
                            // and the user chose to continue.
                            mr.dmStat = MessageRow.DM_SYNC;
                            Context.storage.saveMessageState(mr);
                            Context.mainFrame.updateRowInTable(mr);
                            
                        } else if ( mr.dmStat == MessageRow.DM_NEW ) {
                            // The stored message is appended to the server first. Only then are
                            // the local record and table row removed, so a failed append leaves
                            // the local copy in place.
                            folder.appendMessages(new Message[] { Context.storage.loadMessage(mr.id) });
                            Context.storage.deleteMessage(mr.id, false);
                            Context.mainFrame.removeRowFromTable(mr);
                        }
                    }
                    // Closed without expunge, so messages marked deleted stay on the server.
                    folder.close(false);

                    iFolder.dmStat = IFolder.DM_SYNC;
                    Context.storage.saveImapFolder(iFolder);

                }

                // *** Save account state in the database ***

                acnt.dmStat = Account.DM_SYNC;
                // The account is saved as synced only after every folder has been processed
                // without being cancelled or failing.
                Context.storage.updateAccountState(acnt);

                // ** Close the store ***
                if ( ( !cashImapConnections ) && ( mailBean != null ) ) mailBean.closeStore();

                
            } catch (Exception exc) {
                // A cancel is neither logged nor rethrown; every other exception is rethrown after
                // the store close attempt.
                if ( !(exc instanceof OperationCancelledException) ) exc.printStackTrace();

                try {
                    // *** Try to close the store ***
                    if ( ( !cashImapConnections ) && ( mailBean != null ) ) mailBean.closeStore();
                } catch (Exception e) {
                    // if failed to close the store than log the error
                    e.printStackTrace();
                }
                
                // *** Rethrow an exception into the calling class ***
                if ( !(exc instanceof OperationCancelledException) ) throw exc;
            }
        } finally {
            Context.mainFrame.setCancelDelivery();
        }
    }

    /**
     * Returns whether later missing-message warnings should still be shown; when warnMissing is
     * false, it returns false without a dialog. Yes keeps warning, No stops, and Cancel throws
     * OperationCancelledException.
     */
    private static boolean showDelMissingAlert(MessageRow mr, boolean warnMissing) throws Exception {
        // if also was warned previous messages from other folders should not show message
        if (warnMissing) {
            // The $from and $subject placeholders are replaced, with quoteReplacement so that a
            // '$' or '\' in the sender or subject (for example "Cost $5") is inserted literally
            // and not read as a group reference.
            int response = AlertDialog.showWarningDialog(
                // change vars from $from and $subject on user's defined
                Strings.getString("MessageRow.skipHeader").replaceAll("\\$from", Matcher.quoteReplacement(mr.addrFrom)).replaceAll("\\$subject", Matcher.quoteReplacement(mr.subject)), AlertDialog.YES_NO_CANCEL_OPTION);
            if ( response == AlertDialog.CANCEL_OPTION ) {
                throw new OperationCancelledException();
            }
            warnMissing = ( response == AlertDialog.YES_OPTION );
        }
        return warnMissing;
    }
}
