/*
 * Keeps the mail client's data in an embedded HSQLDB file database and implements the Storage
 * operations against it. logon opens the one shared connection with auto-commit off, so the
 * methods that change data commit or roll back themselves, and close issues SHUTDOWN and drops the
 * connection. A message's raw source is kept either as a BLOB in the sources table or as an .eml
 * file under msgsDir, and the message row's SRC_PLACE value decides which one the load and delete
 * methods use. populateSchema builds an empty database or upgrades an older one through a chain of
 * version steps. optimize purges header rows marked deleted and compacts the database.
 */
package dornelix.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.hsqldb.jdbcDriver;

//---------------------------------------------------------------------------
//      Class HSQLDBStorage
//---------------------------------------------------------------------------
public class HSQLDBStorage extends Storage {

	//---------------------------------------------------------------------------
	//      Constructor
	//---------------------------------------------------------------------------
	public HSQLDBStorage() {
		// No connection exists until logon runs, and close sets this back to null, so every data
		// method needs a logon first.
		mConn = null;
		// A file-mode HSQLDB URL with a relative path, so the database files go in a data folder
		// under the process working directory, under the base name mailbox.
		mConnString = "jdbc:hsqldb:file:data/mailbox";
		// The schema prefix, with its trailing dot, is put in front of each table name in the SQL
		// built by these methods, for example "public.sources".
		mSchema = "public.";
	}

	//---------------------------------------------------------------------------
	//      Logs on the storage
	//---------------------------------------------------------------------------
	@Override
	public synchronized int logon(String user, String pass) throws Exception {
		// The credentials are kept so that optimize can log on again with them after its
		// compacting shutdown.
		mUser = user;
		mPass = pass;

		// The driver is registered with DriverManager on each logon before the connection is
		// opened from the file URL.
		DriverManager.registerDriver(new jdbcDriver());
		mConn = DriverManager.getConnection(mConnString, mUser, mPass);
		// With auto-commit off, nothing is written until a method calls commit. This is why
		// deleteMessage, copyMimeTypes and each schema step end in an explicit commit, and why
		// close rolls back first.
		mConn.setAutoCommit(false);
		// Always returns 0. A failure shows up as an exception from the driver instead of a return
		// code.
		return 0;
	}

	//---------------------------------------------------------------------------
	//      Closes the storage
	//---------------------------------------------------------------------------
	@Override
	public synchronized void close() throws Exception {
		// A plain SHUTDOWN with no mode. optimize calls the private overload with "COMPACT" to get
		// "SHUTDOWN COMPACT" instead.
		close(null);
	}

	//---------------------------------------------------------------------------
	//       Closes the storage
	//---------------------------------------------------------------------------
	private synchronized void close(String mode) throws Exception {
		// A storage that never logged on, or was already closed, can be closed again without
		// error.
		if (mConn == null) {
			return;
		}
		if (!mConn.isClosed()) {
			// Uncommitted changes are discarded before the database is shut down, so only
			// committed work survives the close.
			mConn.rollback();
			String sql = "SHUTDOWN";
			// A null mode sends just "SHUTDOWN". A mode such as "COMPACT" is appended after a
			// space, giving "SHUTDOWN COMPACT".
			if (mode != null) {
				sql = sql + " " + mode;
			}
			Statement stmt = mConn.createStatement();
			stmt.execute(sql);
			mConn.close();
		}
		// Reset even when the connection was already closed, so isConnected-style checks and the
		// next logon start from a clean state.
		mConn = null;
	}

	//---------------------------------------------------------------------------
	//       Loads message from the storage to be shown
	//---------------------------------------------------------------------------
	@Override
	public synchronized MimeMessage loadMessage(String id) throws Exception {
		MimeMessage message = null;

		// The message row decides where the raw source lives. SRC_PLACE "1" means a file on disk,
		// and any other value means a BLOB in the sources table.
		MessageRow mr = getMessageRow(id);
		if (mr.srcPlace.equals("1")) {
			// The file name is the message id plus ".eml" inside msgsDir. For example, id "42"
			// reads msgsDir/42.eml.
			File file = new File(msgsDir + File.separator + id + ".eml");
			FileInputStream inputstream = new FileInputStream(file);
			Session session = Session.getDefaultInstance(System.getProperties());
			// The MimeMessage constructor parses the whole stream, so the file can be closed right
			// after it. The finally block closes it even when parsing throws.
			try {
				message = new MimeMessage(session, inputstream);
			} finally {
				inputstream.close();
			}
			return message;
		}

		// When the source is stored in the database, it is read from the sources row that shares
		// the message's ID.
		String sql = "select SOURCE from " + mSchema + "sources where ID = ?";
		PreparedStatement ps = mConn.prepareStatement(sql);
		ps.setString(1, id);
		ResultSet resultset = ps.executeQuery();
		// With no sources row for the id, the method returns null instead of throwing.
		if (resultset.next()) {
			InputStream inputstream = resultset.getBlob(1).getBinaryStream();
			Session session = Session.getDefaultInstance(System.getProperties());
			message = new MimeMessage(session, inputstream);
		}
		resultset.close();
		ps.close();

		return message;
	}

	//---------------------------------------------------------------------------
	//       Returns input stream for message with id
	//---------------------------------------------------------------------------
	@Override
	public synchronized InputStream loadMessageInputStream(String id) throws Exception {
		MessageRow mr = getMessageRow(id);
		// Uses the same SRC_PLACE split as loadMessage, but returns a raw stream instead of a
		// parsed message.
		if (mr.srcPlace.equals("1")) {
			File file = new File(msgsDir + File.separator + id + ".eml");
			// The open file stream goes to the caller, who must close it.
			return new FileInputStream(file);
		}

		String sql = "select SOURCE from " + mSchema + "sources where ID = ?";
		PreparedStatement ps = mConn.prepareStatement(sql);
		ps.setString(1, id);
		ResultSet resultset = ps.executeQuery();
		// Stays null when no sources row exists, so callers must handle a null stream.
		InputStream inputstream = null;
		if (resultset.next()) {
			inputstream = resultset.getBlob(1).getBinaryStream();
		}
		resultset.close();
		ps.close();

		return inputstream;
	}

	//---------------------------------------------------------------------------
	//       Delete message from the storage
	//---------------------------------------------------------------------------
	@Override
	public synchronized void deleteMessage(String id, boolean checkOnlySrc) throws Exception {
		// All the steps share one transaction. Any failure rolls back the database changes and
		// rethrows the original exception.
		try {
			String sql = null;
			PreparedStatement ps = null;
			// The row is read before anything is deleted, because its SRC_PLACE value decides
			// later whether to remove a sources row or an .eml file.
			MessageRow mr = getMessageRow(id);
			boolean delOnlySrc = false;
			// Only when the caller asks for it does shouldDelOnlyMscSrc decide whether the header
			// row is kept. Otherwise the whole message row goes.
			if (checkOnlySrc) {
				delOnlySrc = shouldDelOnlyMscSrc(mr);
			}
			// The sources row is deleted before the messages row. Since the 1.1.3 schema step,
			// sources.ID is a foreign key to messages.ID, so the reverse order would break that
			// constraint.
			if (mr.srcPlace.equals("0")) {
				sql = "delete from " + mSchema + "sources where ID = ?";
				ps = mConn.prepareStatement(sql);
				ps.setString(1, id);
				ps.execute();
				ps.close();
			}
			// The local folder id is looked up on every call, even though only the keep-header
			// branch uses it.
			String locFldId = getLocalFolder();
			// When only the source is removed, the header row stays. It is marked HDR_DELETED and
			// moved to the local folder. optimize later scans for exactly these rows.
			if (delOnlySrc) {
				sql = "update " + mSchema + "messages set HDR = '" + MessageRow.HDR_DELETED + "', FOLDER_ID = ? where ID = ?";
			} else {
				sql = "delete from " + mSchema + "messages where ID = ?";
			}
			ps = mConn.prepareStatement(sql);
			if (delOnlySrc) {
				ps.setString(1, locFldId);
				ps.setString(2, id);
			} else {
				ps.setString(1, id);
			}
			ps.execute();
			ps.close();
			// The .eml file is deleted before the commit. A failed commit would then leave a
			// database row whose file is already gone.
			if (mr.srcPlace.equals("1")) {
				File file = new File(msgsDir + File.separator + id + ".eml");
				if (file.exists()) {
					file.delete();
				}
			}
			mConn.commit();
		} catch (Exception exc) {
			// A failed rollback is only printed, so the exception from the delete itself is the
			// one the caller sees.
			try {
				mConn.rollback();
			} catch (Exception e) {
				e.printStackTrace();
			}
			throw exc;
		}
	}

	//---------------------------------------------------------------------------
	//       Returns the last inserted id
	//---------------------------------------------------------------------------
	@Override
	protected String getLastInsertedId() throws Exception {
		// Returns an empty string when the identity query yields no row.
		String id = "";

		// HSQLDB's IDENTITY() gives the last value generated by an IDENTITY column on this
		// connection. It must run on the same connection, with no other insert between it and the
		// insert whose id is wanted.
		PreparedStatement ps = mConn.prepareStatement("CALL IDENTITY()");
		ResultSet resultset = ps.executeQuery();
		if (resultset.next()) {
			id = resultset.getString(1);
		}
		ps.close();
		resultset.close();

		return id;
	}

	//---------------------------------------------------------------------------
	//      Copies mime types of one group to another group
	//---------------------------------------------------------------------------
	@Override
	public synchronized int copyMimeTypes(String fromMimeGroupId, String toMimeGroupId) throws Exception {
		// Each (MIME_TYPE, PROGRAM) pair of the source group is inserted again under the target
		// group. New IDs come from the IDENTITY column, and the source rows are left as they are.
		PreparedStatement ps = mConn.prepareStatement(
				"select MIME_TYPE, PROGRAM from " + mSchema + "mime_types where MGRP_ID = ?");
		ps.setString(1, fromMimeGroupId);
		ResultSet resultset = ps.executeQuery();
		// A new insert statement is prepared and closed for each source row while the select's
		// result set stays open.
		while (resultset.next()) {
			PreparedStatement ps1 = mConn.prepareStatement(
					"insert into " + mSchema + "mime_types (MIME_TYPE, PROGRAM, MGRP_ID) values (?, ?, ?)");
			ps1.setString(1, resultset.getString(1));
			ps1.setString(2, resultset.getString(2));
			ps1.setString(3, toMimeGroupId);
			ps1.execute();
			ps1.close();
		}
		resultset.close();
		ps.close();

		// The returned count is the number of rows in the source group, counted after the copy.
		// For example, a source group with 3 types returns 3.
		ps = mConn.prepareStatement("select count(1) from " + mSchema + "mime_types where MGRP_ID = ?");
		ps.setString(1, fromMimeGroupId);
		resultset = ps.executeQuery();
		int count = 0;
		if (resultset.next()) {
			count = resultset.getInt(1);
		}
		resultset.close();
		ps.close();
		// One commit covers all the inserts, so a failure partway leaves them uncommitted until
		// the next rollback.
		mConn.commit();

		return count;
	}

	//---------------------------------------------------------------------------
	//      Creates a database schema
	//---------------------------------------------------------------------------
	@Override
	public synchronized void populateSchema(int schemaVer) {
		// if there is nothing to update, simply return
		if (schemaVer == getReleaseVersion()) {
			return;
		}
		// create a database schema
		String[] sqls = {
				//---------------------------------------------------------------------------
				// 1. Table 'accounts'
				//---------------------------------------------------------------------------
				//---------------------------------------------------------------------------
				"CREATE MEMORY TABLE accounts (ID BIGINT IDENTITY NOT NULL, " +
						// account's direct email address
						"EMAIL VARCHAR(60) DEFAULT '' NOT NULL, " +
						// POP3 or IMAP
						"SERVER_TYPE VARCHAR(10) DEFAULT '' NOT NULL, " +
						// server IP or DNS name
						"INCOMING_SERVER VARCHAR(60) DEFAULT '' NOT NULL, " +
						// SMTP server IP or DNS name
						"OUTGOING_SERVER VARCHAR(60) DEFAULT '' NOT NULL, " +
						// Is 'real' SMTP Authorization required or not: 0, 1
						"SMTP_AUTH CHAR(1) DEFAULT '0' NOT NULL, " +
						// authorization, login and password
						"IN_USER VARCHAR(30), " +
						"IN_PASS VARCHAR(30), " +
						"OUT_USER VARCHAR(30), " +
						"OUT_PASS VARCHAR(30), " +
						// account status: 0 - enabled, 1 - disabled
						"STATUS CHAR(1) DEFAULT '0' NOT NULL, " +
						// account description (name)
						"NAME VARCHAR(60) NOT NULL, " +
						// Incoming server port
						"IN_PORT INT DEFAULT '-1' NOT NULL, " +
						// Outgoing server port
						"OUT_PORT INT DEFAULT '-1' NOT NULL, " +
						// Max incoming size to be retrieved
						"IN_MAX_SIZE INT DEFAULT -1 NOT NULL, " +
						// Incoming leave days
						"IN_LEAVE_DAYS INT DEFAULT 0 NOT NULL, " +
						"PRIMARY KEY (ID))",
				//---------------------------------------------------------------------------
				// 2. Table 'addresses'
				//---------------------------------------------------------------------------
				"CREATE CACHED TABLE addresses (ID BIGINT IDENTITY NOT NULL, " +
						// First name of address object
						"FNAME VARCHAR(60), " +
						// Last name of address object
						"LNAME VARCHAR(60), " +
						// Middle name of address object
						"MNAME VARCHAR(60), " +
						// e-mail of address object
						"EMAIL VARCHAR(60), " +
						// country name
						"HOME_COUNTRY VARCHAR(60), " +
						// region or state
						"HOME_REGION VARCHAR(60), " +
						// city name, also VARCHAR
						"HOME_CITY VARCHAR(60), " +
						// index, VARCHAR also
						"HOME_INDEX VARCHAR(10), " +
						// Street name
						"HOME_STREET VARCHAR(60), " +
						// home phone
						"HOME_PHONE VARCHAR(15), " +
						// mobile phone
						"MOBILE_PHONE VARCHAR(15), " +
						"PRIMARY KEY (ID))",
				//---------------------------------------------------------------------------
				// 3. Table 'folders'
				//---------------------------------------------------------------------------
				"CREATE MEMORY TABLE folders (ID BIGINT IDENTITY NOT NULL, " +
						"NAME VARCHAR(30) DEFAULT '' NOT NULL, " +
						"PRIMARY KEY (ID))",
				"INSERT INTO folders (ID, NAME) VALUES (1,'__INBOX')", // default top folder
				"INSERT INTO folders (ID, NAME) VALUES (2,'__SENT')", // Sent Items folder
				"INSERT INTO folders (ID, NAME) VALUES (3,'__DRAFT')", // Draft messages folder
				"INSERT INTO folders (ID, NAME) VALUES (4,'__TRASH')", // Deleted items folder
				"INSERT INTO folders (ID, NAME) VALUES (5,'__OUTBOX')", // Outbox folder
				//---------------------------------------------------------------------------
				// 4. Table 'messages'
				//---------------------------------------------------------------------------
				"CREATE CACHED TABLE messages (ID BIGINT IDENTITY NOT NULL, " +
						"ADDR_FROM VARCHAR(255), " +
						"ADDR_TO VARCHAR(255), " +
						"ADDR_CC VARCHAR(255), " +
						"ADDR_BCC VARCHAR(255), " +
						"SUBJECT VARCHAR(255), " +
						"SENT_DATE VARCHAR(19), " +
						"MSG_SIZE BIGINT, " + // message size in bytes
						"MESSAGE_ID VARCHAR(255), " +
						"MSG_UID VARCHAR(255) DEFAULT '' NOT NULL, " +
						"HAS_ATT CHAR(1) DEFAULT '0' NOT NULL, " +
						"FOLDER_ID BIGINT DEFAULT '0' NOT NULL, " +
						"SEEN CHAR(1) DEFAULT '0' NOT NULL, " +
						"CODEPAGE VARCHAR(30) DEFAULT '' NOT NULL, " +
						"PRIMARY KEY (ID))",
				"ALTER TABLE messages ADD CONSTRAINT msg_fld_fk FOREIGN KEY (FOLDER_ID) REFERENCES folders (ID)",
				"CREATE INDEX msg_fld_fk_i on messages (FOLDER_ID)",
				//---------------------------------------------------------------------------
				// 5. Table 'mime_groups'
				//---------------------------------------------------------------------------
				"CREATE MEMORY TABLE mime_groups (ID BIGINT IDENTITY NOT NULL, " +
						// name for this group
						"NAME VARCHAR(60) DEFAULT '' NOT NULL, " +
						// status: D-default; 0-OK; 1-error;
						"STATUS CHAR(1) DEFAULT '0' NOT NULL, " +
						"PRIMARY KEY (ID))",
				"INSERT INTO mime_groups VALUES (1,'Windows XP (DEFAULT)','D')",
				"INSERT INTO mime_groups VALUES (2,'Linux','0')",
				//---------------------------------------------------------------------------
				// 6. Table 'mime_types'
				//---------------------------------------------------------------------------
				"CREATE MEMORY TABLE mime_types (ID BIGINT IDENTITY NOT NULL, " +
						// mime type of document
						"MIME_TYPE VARCHAR(40), " +
						// program
						"PROGRAM VARCHAR(255), " +
						// link to the group (0 - without group, reserved for later use)
						"MGRP_ID BIGINT DEFAULT 0 NOT NULL, " +
						"PRIMARY KEY (ID))",
				"ALTER TABLE mime_types ADD CONSTRAINT mtypes_mgrp_fk FOREIGN KEY (MGRP_ID) REFERENCES mime_groups (ID)",
				"CREATE INDEX mtypes_mgrp_fk_i ON mime_types (MGRP_ID)",
				"INSERT INTO mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) VALUES (1,'image/'," + "'C:\\\\" +
						"WINDOWS\\\\system32\\\\rundll32.exe C:\\\\" +
						"WINDOWS\\\\system32\\\\shimgvw.dll,ImageView_Fullscreen %1',1)",
				"INSERT INTO mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) VALUES (2,'application/msword'," + "'C:\\\\" +
						"Program Files\\\\Microsoft Office\\\\Office10\\\\WINWORD.EXE %1',1)",
				"INSERT INTO mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) VALUES (3,'application/vnd.ms-excel'," +
						"'C:\\\\Program Files\\\\Microsoft Office\\\\Office10\\\\EXCEL.EXE %1',1)",
				"INSERT INTO mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) VALUES (4,''," + "'C:\\\\" +
						"Program Files\\\\Internet Explorer\\\\iexplore.exe %1',1)",
				"INSERT INTO mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) VALUES (5,'image/','/usr/bin/mozilla %1',2)",
				"INSERT INTO mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) VALUES (6,'','/usr/bin/mozilla %1',2)",
				//---------------------------------------------------------------------------
				// 7. Table 'settings'
				//---------------------------------------------------------------------------
				"CREATE MEMORY TABLE settings (ID BIGINT IDENTITY NOT NULL, " +
						"NAME VARCHAR(40) DEFAULT '' NOT NULL, " +
						"VALUE VARCHAR(40), " +
						"PRIMARY KEY (ID))",
				//---------------------------------------------------------------------------
				// 8. Table 'sources'
				//---------------------------------------------------------------------------
				"CREATE CACHED TABLE sources (ID BIGINT DEFAULT 0 NOT NULL, " +
						"SOURCE LONGVARBINARY, " +
						"PRIMARY KEY (ID))",
				//---------------------------------------------------------------------------
		};

		// Version 1.0.4 changes
		String[] sqls104 = {
				//---------------------------------------------------------------------------
				// 1. Table 'groups'
				//---------------------------------------------------------------------------
				"CREATE CACHED TABLE groups (ID BIGINT IDENTITY NOT NULL, " +
						"NAME VARCHAR(30) NOT NULL, " +
						"COMMENT VARCHAR(255), " +
						"PRIMARY KEY (ID))",
				//---------------------------------------------------------------------------
				// 2. Table 'grp_addr'
				//---------------------------------------------------------------------------
				"CREATE CACHED TABLE grp_addr (GRP_ID BIGINT NOT NULL, " +
						"ADDR_ID BIGINT NOT NULL)",
				//---------------------------------------------------------------------------
				"ALTER TABLE grp_addr ADD CONSTRAINT grp_addr_grp_fk FOREIGN KEY (GRP_ID) REFERENCES groups (ID)",
				//---------------------------------------------------------------------------
				"ALTER TABLE grp_addr ADD CONSTRAINT grp_addr_addr_fk FOREIGN KEY (ADDR_ID) REFERENCES addresses (ID)",
				//---------------------------------------------------------------------------
				// 3. Changes to the table 'folders'
				//---------------------------------------------------------------------------
				"ALTER TABLE folders ADD FLD_ID BIGINT",
				//---------------------------------------------------------------------------
				"ALTER TABLE folders ADD CONSTRAINT fld_fld_fk FOREIGN KEY (FLD_ID) REFERENCES folders (ID)",
				//---------------------------------------------------------------------------
				// 4. Changes to the table 'accounts'
				//---------------------------------------------------------------------------
				"ALTER TABLE accounts ADD HWM_MSG_UID VARCHAR(255)",
				//---------------------------------------------------------------------------
				// 1. Table 'rules'
				//---------------------------------------------------------------------------
				"CREATE CACHED TABLE rules (ID BIGINT IDENTITY NOT NULL, " +
						"HEADER VARCHAR(255) NOT NULL, " +
						"OPERAND TINYINT NOT NULL, " +
						"VALUE VARCHAR(255) NOT NULL, " +
						"ACTION TINYINT NOT NULL, " +
						"PARAM VARCHAR(255), " +
						"ACNT_ID BIGINT NOT NULL, PRIMARY KEY (ID))",
				//---------------------------------------------------------------------------
				"ALTER TABLE rules ADD CONSTRAINT rule_acnt_fk FOREIGN KEY (ACNT_ID) REFERENCES accounts (ID)",
				//---------------------------------------------------------------------------
				// 2. Changes to the table 'accounts'
				//---------------------------------------------------------------------------
				"ALTER TABLE accounts ADD USE_RULES CHAR(1) DEFAULT '1' NOT NULL"};

		// Version 1.1.0 changes
		String[] sqls110 = {
				//---------------------------------------------------------------------------
				// 1. Changes to the table 'messages'
				//---------------------------------------------------------------------------
				"ALTER TABLE messages ALTER COLUMN CODEPAGE VARCHAR(30) DEFAULT NULL NULL",
				//---------------------------------------------------------------------------
				"UPDATE messages SET CODEPAGE = NULL where CODEPAGE = 'koi8-r'",
				//---------------------------------------------------------------------------
				"ALTER TABLE messages ADD SRV_HASH BIGINT DEFAULT 0 NOT NULL",
				//---------------------------------------------------------------------------
				// 2. Changes to the table 'accounts'
				//---------------------------------------------------------------------------
				"ALTER TABLE accounts ADD HWM_MSG_ID BIGINT NULL",
				//---------------------------------------------------------------------------
				// 3. Changes to the table 'groups'
				//---------------------------------------------------------------------------
				"ALTER TABLE groups ALTER COLUMN COMMENT RENAME TO COMMENTS"};

		// Version 1.1.1 changes
		String[] sqls111 = {
				//---------------------------------------------------------------------------
				// 1. Changes to the table 'accounts'
				//---------------------------------------------------------------------------
				"ALTER TABLE accounts ADD USE_SIG CHAR(1) DEFAULT '0' NOT NULL",
				//---------------------------------------------------------------------------
				//---------------------------------------------------------------------------
				// 2. Table 'signatures'
				//---------------------------------------------------------------------------
				"CREATE CACHED TABLE signatures (ACNT_ID BIGINT NOT NULL, " +
						"SIG_TYPE CHAR(1) NOT NULL, " +
						"SIG_LOCAL VARCHAR(1024), " +
						"SIG_INT VARCHAR(1024), " +
						"STATUS CHAR(1) DEFAULT '0' NOT NULL, " +
						"PRIMARY KEY (ACNT_ID, SIG_TYPE))",
				//---------------------------------------------------------------------------
				"ALTER TABLE signatures ADD CONSTRAINT sig_acnt_fk FOREIGN KEY (ACNT_ID) REFERENCES accounts (ID)"};

		// Version 1.1.2 changes
		String[] sqls112 = {
				//---------------------------------------------------------------------------
				// 1. Changes to the table 'accounts'
				//---------------------------------------------------------------------------
				"ALTER TABLE accounts ADD IN_SSL CHAR(1) DEFAULT '0' NOT NULL",
				//---------------------------------------------------------------------------
				"ALTER TABLE accounts ADD OUT_SSL CHAR(1) DEFAULT '0' NOT NULL",
				//---------------------------------------------------------------------------
				// 2. Changes to the table 'messages'
				//---------------------------------------------------------------------------
				"ALTER TABLE messages ADD IMPORTANCE CHAR(1) DEFAULT '0' NOT NULL"};

		// Version 1.1.3 changes, part 1
		String[] sqls113_1 = {
				//---------------------------------------------------------------------------
				// 1. Changes to the table 'messages'
				//---------------------------------------------------------------------------
				"ALTER TABLE messages ADD SRC_PLACE CHAR(1) DEFAULT '0' NOT NULL",};

		// Version 1.1.3 changes, part 2
		String[] sqls113_2 = {
				//---------------------------------------------------------------------------
				// 1. Changes to the table 'sources'
				//---------------------------------------------------------------------------
				"ALTER TABLE sources ADD CONSTRAINT src_msg_fk FOREIGN KEY (ID) REFERENCES messages (ID)",};

		// Version 1.2.0 changes
		String[] sqls120 = {
				//---------------------------------------------------------------------------
				// 1. Changes to the table 'accounts'
				//---------------------------------------------------------------------------
				"ALTER TABLE accounts ADD PERSON VARCHAR(72) DEFAULT ''",
				"ALTER TABLE accounts ADD REPLY_TO VARCHAR(60) DEFAULT ''",
				"ALTER TABLE accounts ADD ORGANIZATION VARCHAR(128)" +
						" DEFAULT ''",
				//---------------------------------------------------------------------------
				// 2. Changes to the table 'messages'
				//---------------------------------------------------------------------------
				"CREATE INDEX msg_fld_seen_i ON messages (FOLDER_ID, SEEN)",
				//---------------------------------------------------------------------------
				"ALTER TABLE messages ADD RECEIVED_DATE VARCHAR(19)",
				//---------------------------------------------------------------------------
		};

		// Version 1.2.1 changes
		String[] sqls121 = {
				//---------------------------------------------------------------------------
				// 1. Changes to the table 'messages'
				//---------------------------------------------------------------------------
				"ALTER TABLE messages ADD ACNT_ID BIGINT",
				//---------------------------------------------------------------------------
		};

		// Version 2.0.0 changes
		String[] sqls122 = {
				//---------------------------------------------------------------------------
				// 1. Changes to the table 'folders'
				//---------------------------------------------------------------------------
				"ALTER TABLE folders ADD FTYPE CHAR(1) DEFAULT 'L' NOT NULL",
				//---------------------------------------------------------------------------
				// 2. Table 'imap_flds'
				//---------------------------------------------------------------------------
				"CREATE CACHED TABLE imap_flds (ID BIGINT NOT NULL, " +
						"NAME VARCHAR(30) NOT NULL, " +
						"FLD_ID BIGINT, " +
						"FULL_NAME VARCHAR(255) NOT NULL, " +
						"SUBSCR CHAR(1) NOT NULL, " +
						"SYNC_MODE CHAR(1) NOT NULL, " +
						"IMAP_TYPE INT DEFAULT 0 NOT NULL, " +
						"UIDVAL BIGINT, " +
						"ACNT_ID BIGINT NOT NULL, " +
						"PRIMARY KEY (ID))",
				//---------------------------------------------------------------------------
				"ALTER TABLE imap_flds ADD CONSTRAINT if_fld_fk FOREIGN KEY (ID) REFERENCES folders (ID)",
				//---------------------------------------------------------------------------
				"ALTER TABLE imap_flds ADD CONSTRAINT if_if_fk FOREIGN KEY (FLD_ID) REFERENCES imap_flds (ID)",
				//---------------------------------------------------------------------------
				"CREATE INDEX if_if_fk_i ON imap_flds (FLD_ID)",
				//---------------------------------------------------------------------------
				"ALTER TABLE imap_flds ADD CONSTRAINT if_acnt_fk FOREIGN KEY (ACNT_ID) REFERENCES accounts (ID)",
				//---------------------------------------------------------------------------
				"CREATE INDEX if_acnt_fk_i ON imap_flds (ACNT_ID)",
				//---------------------------------------------------------------------------
				"ALTER TABLE accounts ADD I_SH_UNS CHAR(1) DEFAULT '0' NOT NULL",
				"CREATE INDEX fld_fld_fk_i ON folders (FLD_ID)",
				//---------------------------------------------------------------------------
				// 3. Changes in the table 'messages', move some flags from
				//    'SEEN' column to the appropriate columns
				//---------------------------------------------------------------------------
				"ALTER TABLE messages ADD HDR CHAR(1) DEFAULT 'C' NOT NULL",
				"ALTER TABLE messages ADD SF_ANSW BOOLEAN DEFAULT 'FALSE' NOT NULL",
				"ALTER TABLE messages ADD SF_SEEN BOOLEAN DEFAULT 'FALSE' NOT NULL",
				"ALTER TABLE messages ADD SF_FLAG BOOLEAN DEFAULT 'FALSE' NOT NULL",
				"ALTER TABLE messages ADD SF_DEL BOOLEAN DEFAULT 'FALSE' NOT NULL",
				"ALTER TABLE messages ADD SF_DRAFT BOOLEAN DEFAULT 'FALSE' NOT NULL",
				//---------------------------------------------------------------------------
				"UPDATE messages set SF_SEEN = TRUE where SEEN = '1'",
				//---------------------------------------------------------------------------
				"UPDATE messages set HDR = 'H' where SEEN = '2'",
				//---------------------------------------------------------------------------
				"UPDATE messages set HDR = 'F' where SEEN = '3'",
				//---------------------------------------------------------------------------
				"UPDATE messages set HDR = 'C' where SEEN IN ('0', '1')",
				//---------------------------------------------------------------------------
				"UPDATE messages set HDR = 'M' where SEEN = '4'",
				//---------------------------------------------------------------------------
				"ALTER TABLE messages DROP COLUMN SEEN",
				//---------------------------------------------------------------------------
				"CREATE INDEX msg_uid_i on messages (MSG_UID)",
				//---------------------------------------------------------------------------
				"ALTER TABLE messages ADD DM_STAT CHAR(1) DEFAULT 'S' NOT NULL",
				"ALTER TABLE accounts ADD DM_STAT CHAR(1) DEFAULT 'S' NOT NULL",
				//---------------------------------------------------------------------------
				"ALTER TABLE imap_flds ADD DM_STAT CHAR(1) DEFAULT 'S' NOT NULL"};

		// An empty database gets the base script. It creates the accounts, addresses, folders,
		// messages, mime_groups, mime_types, settings and sources tables, and seeds folders 1 to
		// 5, two mime groups and six mime types. Only the local variable moves to 1.0.3, so the
		// chained steps below then bring the new database up to date.
		if (schemaVer == SCHEMA_EMPTY) {
			try {
				execSqlArray(sqls);
				mConn.commit();
				schemaVer = SCHEMA_1_0_3;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Each step runs only if the previous one reached its version, so a database at any older
		// version goes through all later steps in order. If a step throws, schemaVer stops moving
		// and every later step is skipped.
		if (schemaVer == SCHEMA_1_0_3) {
			// update version from 1.0 to 1.0.4
			try {
				// update the schema
				execSqlArray(sqls104);
				System.out.println("Creating local folder, if needed...");
				String localFldId = getLocalFolder();
				System.out.println("OK!");
				System.out.println("Updating other folders, if needed...");
				// Update other folders
				PreparedStatement ps = mConn.prepareStatement(
						"UPDATE folders SET FLD_ID = ? WHERE " +
								"ID <> ? AND FLD_ID IS NULL");
				// Every folder without a parent, other than the local folder itself, is put under
				// the local folder. For example, the seeded folders 1 to 5 with a NULL FLD_ID all
				// get the local folder's id. The ID <> ? condition keeps the local folder from
				// becoming its own parent.
				ps.setString(1, localFldId);
				ps.setString(2, localFldId);
				ps.execute();
				ps.close();
				mConn.commit();
				System.out.println("OK!");
				System.out.println("Setting schema version" +
						" to 1.0.4 ...");
				// The reached version is stored in the settings row schema_version. It is written
				// only after the step's schema changes are committed.
				setSettingsValue("schema_version", "1.0.4");
				System.out.println("OK!");
				schemaVer = SCHEMA_1_0_4;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// From here on, each step runs its DDL array, commits, and then records the new version
		// before moving schemaVer forward.
		if (schemaVer == SCHEMA_1_0_4) {
			// going to update the schema to 1.1.0
			try {
				execSqlArray(sqls110);
				mConn.commit();
				System.out.println("Setting schema version to 1.1.0 ...");
				setSettingsValue("schema_version", "1.1.0");
				System.out.println("OK!");
				schemaVer = SCHEMA_1_1_0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (schemaVer == SCHEMA_1_1_0) {
			// going to update the schema to 1.1.1
			try {
				execSqlArray(sqls111);
				mConn.commit();
				System.out.println("Setting schema version to 1.1.1 ...");
				setSettingsValue("schema_version", "1.1.1");
				System.out.println("OK!");
				schemaVer = SCHEMA_1_1_1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (schemaVer == SCHEMA_1_1_1) {
			// going to update the schema to 1.1.2
			try {
				execSqlArray(sqls112);
				mConn.commit();
				System.out.println("Setting schema version to 1.1.2 ...");
				setSettingsValue("schema_version", "1.1.2");
				System.out.println("OK!");
				schemaVer = SCHEMA_1_1_2;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (schemaVer == SCHEMA_1_1_2) {
			// going to update the schema to 1.1.3
			try {
				// The SRC_PLACE column is added and committed on its own. This lets
				// deleteMissingSources run against the new column before the foreign key is added.
				execSqlArray(sqls113_1);
				mConn.commit();
				System.out.println("Deleting missing message sources ...");
				// Runs between the two 1.1.3 arrays. Adding the sources-to-messages foreign key
				// fails if any sources row has an ID with no matching messages row.
				deleteMissingSources();
				System.out.println("OK!");
				// The second array adds the foreign key that deleteMessage relies on when it
				// deletes the sources row before the message row.
				execSqlArray(sqls113_2);
				mConn.commit();
				System.out.println("Setting schema version to 1.1.3 ...");
				setSettingsValue("schema_version", "1.1.3");
				System.out.println("OK!");
				schemaVer = SCHEMA_1_1_3;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Adds the account identity columns, an index on (FOLDER_ID, SEEN) and RECEIVED_DATE, then
		// runs convertSentDate over the stored dates.
		if (schemaVer == SCHEMA_1_1_3) {
			// going to update the schema to 1.2.0
			try {
				execSqlArray(sqls120);
				mConn.commit();
				convertSentDate();
				System.out.println("Setting schema version to 1.2.0 ...");
				setSettingsValue("schema_version", "1.2.0");
				System.out.println("OK!");
				schemaVer = SCHEMA_1_2_0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Adds messages.ACNT_ID, then runs convertSentDate again and simplifySignatures before
		// recording 1.2.1.
		if (schemaVer == SCHEMA_1_2_0) {
			// going to update the schema to 1.2.1
			try {
				execSqlArray(sqls121);
				mConn.commit();
				convertSentDate();
				simplifySignatures();
				System.out.println("Setting schema version to 1.2.1 ...");
				setSettingsValue("schema_version", "1.2.1");
				System.out.println("OK!");
				schemaVer = SCHEMA_1_2_1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (schemaVer == SCHEMA_1_2_1) {
			// going to update the schema to 2.0.0
			// List of new column captions
			String[] columnCaps = {"IMP", "HDR", "ATT", "ID", "RECD", "FROM", "TO", "SUBJ"};
			try {
				System.out.println("Updating column width setting ...");
				StringTokenizer st;
				// convert the comma separated widths to CAPTION=width pairs
				String widths = getSettingsValue("table.messages.widths");
				StringBuffer sb = new StringBuffer();
				// Turns the old comma-separated width list into CAPTION=width pairs, in the order
				// of columnCaps. For example, "30,20,40" becomes "IMP=30,HDR=20,ATT=40".
				if (widths != null) {
					st = new StringTokenizer(widths, ",");
					// Stops at whichever runs out first, tokens or captions. Widths after the
					// eighth are dropped, and a shorter list covers only the first captions.
					for (int i = 0; st.hasMoreTokens() && i < columnCaps.length; i++) {
						if (sb.length() > 0) {
							sb.append(",");
						}
						sb.append(columnCaps[i]).append("=").append(st.nextToken());
					}
				}
				// A missing setting still gets written, as an empty string.
				setSettingsValue("table.messages.widths", sb.toString());
				System.out.println("OK!");
				System.out.println("Updating content pane setting ...");
				// Update content pane parameter
				String ctntPane = getSettingsValue("content_pane");
				// replaceFirst takes a regex, so the dots are escaped. Only the first match
				// changes. For example, "olivax.marine.Pane" becomes "dornelix.gui.Pane".
				if (ctntPane != null) {
					setSettingsValue("content_pane",
							ctntPane.replaceFirst("olivax\\.marine\\.",
									"dornelix.gui."));
				}
				System.out.println("OK!");
				// The settings are converted before the DDL runs. The array also copies the old
				// SEEN codes into HDR and SF_SEEN before SEEN is dropped: '1' sets SF_SEEN, '2'
				// gives H, '3' gives F, '4' gives M, and '0' or '1' gives C.
				execSqlArray(sqls122);
				mConn.commit();
				System.out.println("Setting schema version to 2.0.0 ...");
				setSettingsValue("schema_version", "2.0.0");
				System.out.println("OK!");
				schemaVer = SCHEMA_2_0_0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Step 2.1.0 has no DDL. It only runs updateMessageID and then records the version.
		if (schemaVer == SCHEMA_2_0_0) {
			// going to update the schema to 2.1.0
			try {
				updateMessageID();
				System.out.println("Setting schema version to 2.1.0 ...");
				setSettingsValue("schema_version", "2.1.0");
				System.out.println("OK!");
				schemaVer = SCHEMA_2_1_0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//---------------------------------------------------------------------------
	//       Optimize data
	//---------------------------------------------------------------------------
	@Override
	public synchronized void optimize() throws Exception {
		// When called while logged off, it logs on with the stored credentials. This needs a logon
		// to have run before so that mUser and mPass are set. Afterwards it stays logged off
		// again.
		boolean connected = true;
		if (!isConnected()) {
			connected = false;
			logon(mUser, mPass);
		}

		// Get the account with the lowest hwm id for each incoming server
		Hashtable ht = new Hashtable();
		Enumeration en;

		// Get list of accounts
		String where = "STATUS != '2' AND SERVER_TYPE = 'pop3'";
		// Only POP3 accounts whose STATUS is not '2' take part. Messages whose hash matches none
		// of them are all purged below.
		Vector acnts = getAccountList(where, null);
		en = acnts.elements();
		while (en.hasMoreElements()) {
			Vector vAcnt = (Vector) en.nextElement();
			Account acnt = getAccount((String) vAcnt.get(0));
			// Accounts are grouped by the hash of their lower-cased incoming server name, as
			// MailContext stores it in SRV_HASH. The int hash is boxed as Long, both here and in
			// the lookup below, so keys of the two kinds always match. Accounts with a zero hash
			// or no hwmMsgId are left out of the table.
			int hashCode = acnt.incomingServer.toLowerCase().hashCode();
			if (hashCode != 0 && acnt.hwmMsgId != null) {
				Long lHashCode = new Long(hashCode);
				Account acntHt = (Account) ht.get(lHashCode);
				if (acntHt == null) {
					ht.put(lHashCode, acnt);
				} else {
					// For each server hash, the account with the smallest numeric hwmMsgId is
					// kept. For example, two accounts on one server with 120 and 95 leave 95 in
					// the table.
					if (Integer.parseInt(acnt.hwmMsgId) < Integer.parseInt(acntHt.hwmMsgId)) {
						ht.put(lHashCode, acnt);
					}
				}
			}
		}
		// Only rows that deleteMessage left as HDR_DELETED headers are fetched, and only those
		// with a non-zero SRV_HASH.
		PreparedStatement ps = mConn.prepareStatement(
				"select ID, " +
						"ADDR_FROM, " +
						"ADDR_TO, " +
						"ADDR_CC, " +
						"ADDR_BCC, " +
						"SUBJECT, " +
						"SENT_DATE, " +
						"RECEIVED_DATE, " +
						"MSG_SIZE, " +
						"MESSAGE_ID, " +
						"MSG_UID, " +
						"HAS_ATT, " +
						"FOLDER_ID, " +
						"HDR, " +
						"CODEPAGE, " +
						"SRV_HASH, " +
						"IMPORTANCE, " +
						"SRC_PLACE, " +
						"ACNT_ID, " +
						"SF_ANSW, " +
						"SF_SEEN, " +
						"SF_FLAG, " +
						"SF_DEL, " +
						"SF_DRAFT, " +
						"DM_STAT from " + mSchema + "messages where HDR = '" +
						MessageRow.HDR_DELETED + "' AND SRV_HASH != 0");
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			MessageRow mr = selectMessage(rs);
			// The row's uidValidity field is boxed as Long to match the keys stored in the table
			// above.
			Long lHashCode = new Long(mr.uidValidity);
			Account acntHt = (Account) ht.get(lHashCode);
			// A deleted header whose server has no remaining qualifying account is removed
			// entirely.
			if (acntHt == null) {
				deleteMessage(mr.id, false);
			} else {
				// Headers at or below the lowest high-water id for their server are removed. With
				// a mark of 95, message 90 is deleted and message 100 is kept. Each deleteMessage
				// call commits on its own.
				if (Integer.parseInt(mr.id) <= Integer.parseInt(acntHt.hwmMsgId)) {
					deleteMessage(mr.id, false);
				}
			}
		}
		rs.close();
		ps.close();
		// SHUTDOWN COMPACT rewrites the database files and closes the connection, leaving mConn
		// null.
		close("COMPACT");
		// Logs on again only if a connection existed when optimize started, so the storage ends up
		// in its original connection state.
		if (connected) {
			logon(mUser, mPass);
		}
	}

	//---------------------------------------------------------------------------
	//       Returns true if possible to optimize
	//---------------------------------------------------------------------------
	@Override
	public synchronized boolean isOptimizable() {
		// HSQLDB storage reports without any condition that optimize is supported.
		return true;
	}

	@Override
	protected boolean isIdAutoincremented() {
		// The tables get their keys from IDENTITY columns, so new ids are read back after the
		// insert through getLastInsertedId.
		return true;
	}

	@Override
	protected String getId() throws Exception {
		// No id is produced before an insert here. The IDENTITY columns assign it.
		return null;
	}
}
