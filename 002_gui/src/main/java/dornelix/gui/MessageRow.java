package dornelix.gui;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.Flags;
import javax.mail.Message;

import dornelix.core.common.ComUtils;
import dornelix.core.mail.MessageHeader;

/**
 * Holds brief information regarding each message
 *
 */
public class MessageRow {

	String id;						// ID in internal DorneLix storage DB
									// usually it's part of msg filename too

	String addrFrom;				// as they appear in corresponding fields of message
	String addrTo;
	String addrCc;
	String addrBcc;
	String subject;

	String sentDate;				// date from Date header - first seen when message arrived on the server
	String receivedDate;			// date in Received header - first seen when arrived on MX
	int msgSize;					// estimated size in bytes, real size is bigger than
									// it as seen on the server, but it doesn't matter

	String messageId;				// messageId seen at Message-ID header
	String msgUid;

	String hasAtt;					// '1'=yes, '0'=no
	String folderId;
	String codepage;
	String importance;

	String srcPlace = "0";			// 0-on server,
									// 1-in .MBX file, 2-in .EMLX file
	String acntId;					// could be retrieved from folderId always so keep it for double check

	char hdr = HDR_COMPLETE;		// 'H' - 'header only'
									// 'C' - complete
									// 'M' - means multi part
									// 'F' - means partly downloaded but also forcibly requested
									// 'D' - has been deleted

	boolean sfAnsw = false;			// Answered state flag
	boolean sfSeen = false;			// Seen state flag
	boolean sfFlag = false;			// Flagged state flag
	boolean sfDel  = false;			// Deleted state flag
	boolean sfDraft= false;			// Draft state flag

	char dmStat = DM_SYNC;			// S - Sync
									// F - only Flags are offline
									// N - new (offline-only) message that is on DMBox only

	long uidValidity = 0;

	public static final char HDR_HDR = 'H';
	public static final char HDR_FORCED = 'F';
	public static final char HDR_MULTI = 'M';
	public static final char HDR_COMPLETE  = 'C';
	public static final char HDR_DELETED   = 'D';

	// Offline DMbox defines
	public static final char DM_SYNC  = 'S';
	public static final char DM_FLAG  = 'F';
	public static final char DM_NEW   = 'N';

	public static final String formatDMY = "dd-MM-yyyy HH:mm:ss";
	public static final String formatYMD = "yyyy-MM-dd HH:mm:ss";
	public static final String formatHHmm = "HH:mm";
	public static final String formatDayMonth = "dd MMMMMM";
	public static final String formatDayMonthTime = "HH:mm dd MMMMMM";
	public static final String formatDMYnoSec= "dd-MM-yyyy HH:mm";

	public MessageRow() {
	}

	/**
	 * convenience method to parse the YMD format receivedDate into a Date
	 *
	 */
	public Date getReceivedDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			// Returns null when receivedDate is null or not in formatYMD. The stored string must
			// use exactly this pattern.
			date = sdf.parse(receivedDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	public Date getSentDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = sdf.parse(sentDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * convenience method to convert YMD format sentDate to selected format
	 * usually DMY
	 * DMY format used for display to end user
	 *
	 */
	public String getSentDateDMY() {
		return convertDMYtoYMD(sentDate, true);
	}

	public String getSentDateRelative() {
		return convertDMYtoRelative(sentDate);
	}

	/**
	 * convenience method to convert YMD format receivedDate to selected format
	 * usually DMY
	 * DMY format used for display to end user
	 *
	 */
	public String getReceivedDateDMY() {
		return convertDMYtoYMD(receivedDate, true);
	}

	public String getReceivedDateRelative() {
		return convertDMYtoRelative(receivedDate);
	}

	/**
	 * convenience method to convert YMD format strDate to a relative date string
	 *
	 */
	public static String convertDMYtoRelative(String strDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = sdf.parse(strDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getRelativeDate(date);
	}

	public static String getRelativeDate(Date date) {
		StringBuffer sb = new StringBuffer();
		// A null date, including one that failed to parse, yields an empty string.
		if (date != null) {
			String format = formatDMYnoSec;

			java.util.Date current = new java.util.Date();
			// Dates in the future skip the relative rules and keep the full formatDMYnoSec format.
			if (!current.before(date)) {
				// Hours are whole 60-minute spans since now, days are 24-hour blocks and years are
				// 365-day blocks, not calendar units. A message from 23:00 yesterday seen at 01:00
				// is 2 hours old and shows only "HH:mm".
				long diffInHours = (current.getTime() - date.getTime()) / ComUtils.MILLISECS_PER_HOUR;
				long diffInDays = diffInHours / 24;
				long diffInYears = diffInDays / 365;

				// convert date to relative strings
				if (diffInYears == 0) {
					if (diffInDays == 0) {
						// Under 12 hours old shows time only, 12 to 23 hours old shows time and
						// day-month, 1 to 364 days old shows day-month, and older keeps
						// formatDMYnoSec.
						if (diffInHours < 12)
							format = formatHHmm;
						else
							format = formatDayMonthTime;
					} else
						format = formatDayMonth;
				}
			}

			SimpleDateFormat sdf = new SimpleDateFormat(format);
			sdf.format(date, sb, new FieldPosition(0));
		}
		return sb.toString();
	}

	/**
	 * convenience method to convert YMD format strDate to selected format
	 * usually DMY
	 *
	 * bReversed is true if reversed convertion is needed - from DMY to YMD for instance
	 *
	 */
	public static String convertDMYtoYMD(String strDate, boolean bReversed) {
		// With bReversed true this parses formatYMD and prints formatDMY, so yyyy-MM-dd HH:mm:ss
		// becomes dd-MM-yyyy HH:mm:ss. False goes the other way.
		SimpleDateFormat sdf = new SimpleDateFormat(bReversed? formatYMD:formatDMY);
		Date date = null;
		try {
			// A null or unparseable strDate is caught here and the method returns an empty string.
			date = sdf.parse(strDate);
		} catch (Exception e) {
			e.printStackTrace();
		}

		StringBuffer sb = new StringBuffer();
		if (date != null) {
			sdf = new SimpleDateFormat(bReversed? formatDMY:formatYMD);
			sdf.format(date, sb, new FieldPosition(0));
		}

		return sb.toString();
	}

	/**
	* compares internal flags with given Flags object
	*
	* @param	fl - Flags, could be null - then they are treated as equal
	* @return	true if flags are equal and no need even to change them
	*/
	public boolean flagsEqual(Flags fl) {
		if (fl == null)
			return true;

		boolean res = false;
		// Only the five system flags are compared, so user flags and RECENT never make rows
		// differ.
		if (sfAnsw == fl.contains(Flags.Flag.ANSWERED)
				&& sfDel == fl.contains(Flags.Flag.DELETED)
				&& sfDraft == fl.contains(Flags.Flag.DRAFT)
				&& sfFlag == fl.contains(Flags.Flag.FLAGGED)
				&& sfSeen == fl.contains(Flags.Flag.SEEN))
			res = true;

		return res;
	}

	/**
	 * Applies given Flags object to internal flags
	 *
	 * @param fl - Flags, could be null - then nothing is changed
	 */
	public void setFlags(Flags fl) {
		if (fl == null)
			return;

		// Every tracked flag is overwritten, so a flag missing from fl clears the local one.
		sfAnsw = fl.contains(Flags.Flag.ANSWERED);
		sfDel = fl.contains(Flags.Flag.DELETED);
		sfDraft = fl.contains(Flags.Flag.DRAFT);
		sfFlag= fl.contains(Flags.Flag.FLAGGED);
		sfSeen = fl.contains(Flags.Flag.SEEN);
	}
	/**
	 * Converts internal flags to javax.mail.Message flags
	 *
	 * @param	msg - javax.mail.Message, can't be null
	 */
	public void setFlagsToAPIMessage(Message msg) throws Exception {
		msg.setFlag(Flags.Flag.ANSWERED, sfAnsw);
		msg.setFlag(Flags.Flag.DELETED, sfDel);
		msg.setFlag(Flags.Flag.DRAFT, sfDraft);
		msg.setFlag(Flags.Flag.FLAGGED, sfFlag);
		msg.setFlag(Flags.Flag.SEEN, sfSeen);
	}

	/**
	 * Creates MessageRow from internal MessageHeader stored in DB
	 *
	 * @param hdr: MessageHeader
	 * @return MessageRow object
	 */
	public static MessageRow createRow(MessageHeader hdr) {
		// Only header fields are copied. The id, folderId, flags and location keep their defaults:
		// hdr complete, dmStat sync, srcPlace "0".
		MessageRow mr = new MessageRow();
		mr.addrFrom = hdr.From;
		mr.addrTo = hdr.To;
		mr.addrCc = hdr.Cc;
		mr.addrBcc = hdr.Bcc;
		mr.subject = hdr.Subject;
		// Each missing date falls back to the other, so a header with only one date gets the same
		// value in both fields.
		Date sdate = hdr.sentDate;
		if (sdate == null)
			sdate = hdr.receivedDate;
		Date rdate = hdr.receivedDate;
		if (rdate == null) {
			rdate = hdr.sentDate;
		}
		mr.sentDate = ComUtils.getDateString(sdate, "en", formatYMD);
		mr.receivedDate = ComUtils.getDateString(rdate, "en", formatYMD);
		mr.msgSize = hdr.msgSize;
		mr.messageId = hdr.MessageID;
		mr.msgUid = hdr.UID;
		if (hdr.hasAtt)
			mr.hasAtt = "1";
		else
			mr.hasAtt = "0";
		mr.importance = (hdr.isHighlyImportant() ? "1" : "0");
		return mr;
	}
	public boolean isHeader() {
		// A forced row is still only partly downloaded, so it counts as header only.
		if (hdr == HDR_HDR || hdr == HDR_FORCED)
			return true;
		return false;
	}

	/**
	 * Changes flag of one message
	 * If the account is online, sends the change to IMAPContext,
	 * then applies the change locally
	 *
	 * @param	fl - current IFolder we are working with
	 * @param	closeFolder - true if folder must be closed after IMAP session end
	 * @param	flag - Flag to be changed
	 * @param	what - what do we wanna do: set one, unset one, toggle
	 * @return	nothing
	 */
	public void changeMessageFlag(IFolder fl, boolean closeFolder, Flags.Flag flag, int what)
		throws Exception {
		Account acnt = null;

		if (fl != null)
			acnt = Context.storage.getAccount(fl.acntId);
		boolean bOffline = true;

		// A new offline-only message (DM_NEW) is not on the server yet, so its change stays local
		// and it keeps DM_NEW until the sync uploads it.
		if (!Context.workOffline && acnt != null && acnt.isOnline() && dmStat != DM_NEW) {
			// Marked in sync before the server call. If that call fails and gonnaWorkOffline
			// accepts it, bOffline stays true and the local change sets DM_FLAG.
			dmStat = DM_SYNC;
			try {
				IMAPContext.operateMessages(fl, closeFolder, new String[]{msgUid}, what, flag, null, null);
				bOffline = false;
			} catch (Exception exc) {
				if (!Context.gonnaWorkOffline(exc, acnt))
					throw exc;
			}
		}

		// Runs whether or not the server was reached. Only an exception that is rethrown skips it.
		applyLocallyFlagChange(flag, what, bOffline);
	}

	/**
	 * check if given flag will be true after performing given operation
	 *
	 * @param flag
	 * @param what
	 * @return boolean
	 */
	public boolean willFlagBeSet(Flags.Flag flag, int what) {
		boolean res = false;

		// Any operation other than set, unset or toggle reports the current value. A flag outside
		// the five tracked ones always gives false.
		if (what == MESSAGES_FLAGS_SET)
			res = true;
		else if (what == MESSAGES_FLAGS_UNSET)
			res = false;
		else if (what == MESSAGES_FLAGS_TOGGLE) {
			if (flag == Flags.Flag.ANSWERED)
				res = !(sfAnsw);
			else if (flag ==Flags.Flag.DELETED)
				res = !(sfDel);
			else if (flag ==Flags.Flag.DRAFT)
				res = !(sfDraft);
			else if (flag ==Flags.Flag.FLAGGED)
				res = !(sfFlag);
			else if (flag ==Flags.Flag.SEEN)
				res = !(sfSeen);
		} else {
			if (flag == Flags.Flag.ANSWERED)
				res = (sfAnsw);
			else if (flag ==Flags.Flag.DELETED)
				res = (sfDel);
			else if (flag ==Flags.Flag.DRAFT)
				res = (sfDraft);
			else if (flag ==Flags.Flag.FLAGGED)
				res = (sfFlag);
			else if (flag ==Flags.Flag.SEEN)
				res = (sfSeen);
		}

		return res;
	}
	/**
	 * Locally applies flags change
	 * @param	flag - Flag to be changed
	 * @param	what - what do we wanna do: set one, unset one, toggle
	 * @param	bOffline - if we worked offline or not
	 * @return	nothing
	 */
	public void applyLocallyFlagChange(Flags.Flag flag, int what, boolean bOffline) {
		// Flags other than the five system flags tracked here leave the row unchanged.
		switch (what) {
		case MESSAGES_FLAGS_SET:
			if (flag == Flags.Flag.ANSWERED)
				sfAnsw = true;
			else if (flag ==Flags.Flag.DELETED)
				sfDel = true;
			else if (flag ==Flags.Flag.DRAFT)
				sfDraft = true;
			else if (flag ==Flags.Flag.FLAGGED)
				sfFlag = true;
			else if (flag ==Flags.Flag.SEEN)
				sfSeen = true;
			break;
		case MESSAGES_FLAGS_UNSET:
			if (flag == Flags.Flag.ANSWERED)
				sfAnsw = false;
			else if (flag ==Flags.Flag.DELETED)
				sfDel = false;
			else if (flag ==Flags.Flag.DRAFT)
				sfDraft = false;
			else if (flag ==Flags.Flag.FLAGGED)
				sfFlag = false;
			else if (flag ==Flags.Flag.SEEN)
				sfSeen = false;
			break;
		case MESSAGES_FLAGS_TOGGLE:
			if (flag == Flags.Flag.ANSWERED)
				sfAnsw = !sfAnsw;
			else if (flag ==Flags.Flag.DELETED)
				sfDel = !sfDel;
			else if (flag ==Flags.Flag.DRAFT)
				sfDraft = !sfDraft;
			else if (flag ==Flags.Flag.FLAGGED)
				sfFlag = !sfFlag;
			else if (flag ==Flags.Flag.SEEN)
				sfSeen = !sfSeen;
			break;
		case MESSAGES_COPY:
		case MESSAGES_MOVE:
			break;
		}

		// DM_NEW is kept so a message that exists only offline is never downgraded to flag-only.
		// COPY, MOVE and other operations change no flag but still mark DM_FLAG when offline.
		if (bOffline && dmStat != MessageRow.DM_NEW)
			dmStat = MessageRow.DM_FLAG;
	}

	/**
	 * Changes the full headers status (H<->FH)
	 * @param	what - what do we wanna do: set one, unset one, toggle
	 * @return	nothing
	 */
	public void changeMessageHdr(int what) {
		// Only header-only states change. Complete, multi-part and deleted rows are never altered
		// here.
		switch (what) {
		case MESSAGES_FLAGS_SET:
			if (isHeader())
				hdr = MessageRow.HDR_FORCED;
			break;
		case MESSAGES_FLAGS_UNSET:
			if (isHeader())
				hdr = MessageRow.HDR_HDR;
			break;
		case MESSAGES_FLAGS_TOGGLE:
			if (hdr == MessageRow.HDR_HDR)
				hdr = MessageRow.HDR_FORCED;
			else if (hdr == MessageRow.HDR_FORCED)
				hdr = MessageRow.HDR_HDR;
			break;
		}
	}

	public IFolder getImapFolder() throws Exception {
		if (folderId == null)
			return null;
		Folder fl = Context.storage.getFolder(folderId);
		// Returns null for folders that exist but are not IMAP.
		if (!fl.isImap())
			return null;
		return Context.storage.getImapFolder(folderId);
	}

	public Folder getFolder() throws Exception {
		if (folderId == null)
			return null;
		return Context.storage.getFolder(folderId);
	}

	/**
	 * These values are used as switch labels and in comparisons, so they must stay distinct
	 * constants.
	 */
	public static final int MESSAGES_FLAGS_TOGGLE = 0;
	public static final int MESSAGES_FLAGS_SET = 1;
	public static final int MESSAGES_FLAGS_UNSET = 2;
	public static final int MESSAGES_COPY = 3;
	public static final int MESSAGES_MOVE = 4;
	public static final int MESSAGES_APPEND = 5;
}
