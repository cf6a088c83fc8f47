package dornelix.gui;

import dornelix.core.common.ComUtils;

/**
 * object for account object
 * model for account
 */
public class Account {
	
	public String id;
	public String name;
	public String person;
	public String organization;
	public String email;
	public String replyTo;
	public String serverType;
	public String incomingServer;
	public String outgoingServer;
	public String smtpAuth = "0";
	public String inUser; 
	public String inPass;
	public String outUser;
	public String outPass;
	/**
	 * The values match the STAT_ constants below.
	 */
	public char status = '0'; // 0=on-line, D=default, 2=on-line but no incoming mail
	public char dmStat = 'S'; // S=sync, N=nosync
	public int inPort = -1;
	public int outPort = -1;
	public int inMaxSize = -1;
	public int inLeaveDays = 0;
	public String hwmMsgUid;
	public String useRules = "0";
	public String useSig = "0";

	public String inSSL = "0";
	public String outSSL = "0";
	

	/**
	 * highest message id seen, for imap
	 * incremental updates
	 */
	public String hwmMsgId = null;
	
	/**
	 * whether unsubscribe entries are shown,
	 * SHOW_UNSUBSCR_ON or SHOW_UNSUBSCR_OFF
	 */
	public String iShowUnsubscr = "0";
	
	public static final String SHOW_UNSUBSCR_OFF = "0";
	
	public static final String SHOW_UNSUBSCR_ON = "1";
	
	/**
	 * returns true if the iShowUnsubscr field is on
	 * @return
	 */
	public boolean isShowUnsubscr() {
		// Any value other than "1" reads as off.
		return iShowUnsubscr.equals(SHOW_UNSUBSCR_ON);
	}
	
	/**
	 * sets the iShowUnsubscr field
	 */
	public void setShowUnsubscr(boolean showUnsubscr) {
		iShowUnsubscr = (showUnsubscr) ? SHOW_UNSUBSCR_ON : SHOW_UNSUBSCR_OFF;
	}
	
	/**
	 * server type for imap
	 */
	public static final String SERVER_IMAP = "imap";

	/**
	 * server type for pop
	 */
	public static final String SERVER_POP3 = "pop3";

	/**
	 * normal on-line status
	 */
	public static final char STAT_NORMAL = '0';
	
	/**
	 * on-line but default
	 */
	public static final char STAT_DEFAULT_ACNT = 'D';

	/**
	 * on-line but do not receive any mail
	 */
	public static final char STAT_NO_RECEIVE = '2';

	/**
	 * off-line status for account and account
	 * folders ("do not sync").
	 */
	public static final char DM_NOSYNC = 'N';
	
	/**
	 * normal sync on-line status
	 */
	public static final char DM_SYNC = 'S';
	
	/**
	 * returns true if imap type account
	 */
	public boolean isImap() {
		// Compared without regard to case, so "IMAP" also counts.
		return ComUtils.nvl(serverType).equalsIgnoreCase(SERVER_IMAP);
	}

	/**
	 * returns true if pop3 type acount
	 */
	public boolean isPop3() {
		return ComUtils.nvl(serverType).equalsIgnoreCase(SERVER_POP3);
	}
	
	/**
	 * for display lists
	 */
	public String toString() {
		// Null fields print as "null".
		return email + " (" + name + ")";
	}

	/**
	 * The same stored account read twice is equal, so lists select it by setSelectedItem.
	 */
	public boolean equals(Object o) {
		return o instanceof Account && ComUtils.nvl(id).equals(ComUtils.nvl(((Account)o).id));
	}

	public int hashCode() {
		return ComUtils.nvl(id).hashCode();
	}

	/**
	 * isOffline and isOnline are not opposites: a dmStat other than S or N makes both false.
	 */
	public boolean isOffline() {
		if (dmStat == DM_NOSYNC) {
			return true;
		}
		return false;
	}

	public boolean isOnline() {
		if (dmStat == DM_SYNC) {
			return true;
		}
		return false;
	}
	
}
