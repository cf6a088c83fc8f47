/*
 * Stores mail messages, folders and settings in an Oracle schema whose tables and sequence are all
 * prefixed by mSchema. Each message gets an id from the mail_seq sequence and one row in messages.
 * Its source is kept either in the SOURCE blob (SRC_PLACE "0") or in an "<id>.eml" file under
 * msgsDir (SRC_PLACE "1"), and the load and delete methods read SRC_PLACE back through
 * getMessageRow to find it. Every public method except the constructor is synchronized and works
 * on the shared connection mConn, and most writes end with an explicit commit. populateSchema must
 * bring the schema to the release version before saveMessage runs, because its insert names
 * columns that only the upgrade steps add.
 */
package dornelix.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import dornelix.core.common.ComUtils;
import dornelix.core.mail.MailUtils;
import dornelix.core.mail.MessageHeader;

import oracle.sql.BLOB;

/**
 * Specific Storage control for Oracle case
 */
public class OracleStorage extends Storage {	
	
	/**
	 * Defaults are a thin-driver connection string and the "mail." prefix, whose trailing dot lets
	 * every query put it straight before a table or sequence name.
	 */
	public OracleStorage() {
		mConn = null;
		mConnString = "jdbc:oracle:thin:@localhost:1521:SID";
		mSchema = "mail.";
	}
	
	/**
	 * Always throws, so no logon happens through this class; the text is the "classDevOff" string
	 * with the literal "$class" (the regex escapes the dollar) replaced by this class's runtime
	 * name.
	 */
	public synchronized int logon(String user, String pass) throws Exception {
		throw new Exception(Strings.getString("classDevOff").replaceFirst("\\$class", getClass().getName()));
	}
	
	/** 
	 * This method disconnects from database 
	 */
	public synchronized void close() throws Exception {
		
		// A null connection means it was already closed or never opened, so repeated calls return
		// quietly.
		if (mConn == null)
			return;
		
	    if (!mConn.isClosed()) {	
	    	// Rolls back first so any uncommitted insert or delete is discarded before the
	    	// connection is closed.
	    	mConn.rollback();	    
	    	mConn.close();
	    }
	    
        // Cleared so the next call returns at the null check.
        mConn = null;
	}
	
	/**
	 * Loads message from eml file or from database blob
	 */
	public synchronized MimeMessage loadMessage(String id) throws Exception {		
		
		MimeMessage message = null;
		// The row's SRC_PLACE decides where the source lives; "1" means the eml file named by the
		// id.
		MessageRow mr = getMessageRow(id);
		if (mr.srcPlace.equals("1")) {
			// Load message from eml file
			File file = new File(msgsDir + File.separator + id + ".eml");
			InputStream input = new FileInputStream(file);
	        Session session = Session.getDefaultInstance(System.getProperties());
	        try {
	        	// The constructor reads and parses the stream, so the finally below can close the
	        	// file as soon as it returns, even when parsing fails.
	        	message = new MimeMessage(session, input);
	        } finally {
	        	input.close();
	        }
	        return message;
		}	
		
        // Any SRC_PLACE other than "1" means the source is in the SOURCE blob column.
        String sql = "select source from " + mSchema + "messages where id = ?";
        PreparedStatement ps = mConn.prepareStatement(sql);
        ps.setString(1, id);
        ResultSet rs = ps.executeQuery();
        // With no matching row the method returns null instead of throwing.
        if (rs.next()) {
        	InputStream input = rs.getBlob(1).getBinaryStream();
        	Session session = Session.getDefaultInstance(System.getProperties());
	        message = new MimeMessage(session, input);
        }
        rs.close();
        ps.close();

        return message; 		
	}
	
	/**
	 * Loads message stream from eml file or from oracle database
	 */
	public synchronized InputStream loadMessageInputStream(String id) throws Exception {
		
		// Same SRC_PLACE check as loadMessage, but the stream is handed back unparsed; the caller
		// owns it and must close it.
		MessageRow mr = getMessageRow(id);
		if (mr.srcPlace.equals("1")) {
			// Load message as filestream
			File file = new File(msgsDir + File.separator + id + ".eml");
			return new FileInputStream(file);
		}
		
		String sql = "select source from " + mSchema + "messages where id = ?";
        PreparedStatement ps = mConn.prepareStatement(sql);
        ps.setString(1, id);
        ResultSet rs = ps.executeQuery();
        InputStream input = null;
        if (rs.next())
        	input = rs.getBlob(1).getBinaryStream();
        
        rs.close();
        ps.close();
        // Null when no row matches the id.
        return input;       
	}
	
	public synchronized void deleteMessage(String id, boolean checkOnlySrc) throws Exception {
		
		// The row is read before the delete because its SRC_PLACE is needed afterwards to decide
		// whether an eml file must also be removed.
		MessageRow mr = getMessageRow(id);
		String sql = "delete from " + mSchema + "messages where id = ?";
		PreparedStatement ps = mConn.prepareStatement(sql);
		ps.setString(1, id);
		ps.execute();
		ps.close();
		
		// remove message file if needed
		if (mr.srcPlace.equals("1")) {
			File file = new File(msgsDir + File.separator + id + ".eml");
			// A missing file is skipped, so a row whose file is already gone still deletes without
			// error.
			if (file.exists())
				file.delete();
		}			
		// The row delete only becomes permanent here, after the file step.
		mConn.commit();
	}

	/**
	 * Obtain next value of sequence
	 */
	protected String getId() throws Exception {

		// Each call consumes one sequence value; the base schema starts the sequence at 100, so
		// the first id is "100". Null is returned if the query gives no row.
		PreparedStatement ps = mConn.prepareStatement(
				"select " + mSchema + "mail_seq.nextval from dual");
		ResultSet rs = ps.executeQuery();
		String id = null;
		if (rs.next())
			id = rs.getString(1);
		ps.close();
		rs.close();
		
		return id;
	}

	// Stores the source as an Oracle blob, or as an eml file when it exceeds dbMessageMaxSize
	public synchronized String saveMessage(MessageHeader hdr, String folderId, Message message,
			String serverName, String codepage, String acntId) throws Exception {

		File file = null;
		try {
			String id = getId();
			String srcPlace = "0";

			// -1 disables file storage; e.g. with dbMessageMaxSize 500000 a 750000-byte message
			// gets SRC_PLACE "1" and goes to a file, while a 400000-byte one stays in the blob.
			if ((dbMessageMaxSize != -1) && (hdr.msgSize > dbMessageMaxSize))
				srcPlace = "1";

			// SOURCE is inserted as EMPTY_BLOB() so a blob locator exists; the bytes are written
			// later through that locator after the row is selected for update. Nineteen
			// placeholders follow, SOURCE having none.
			PreparedStatement ps = mConn
					.prepareStatement("insert into " + mSchema +
							"messages (ID, ADDR_FROM, ADDR_TO, ADDR_CC, ADDR_BCC, SUBJECT, SENT_DATE, RECEIVED_DATE, MSG_SIZE, MESSAGE_ID, MSG_UID, " +
							"HAS_ATT, SOURCE, FOLDER_ID, SEEN, CODEPAGE, SRV_HASH, IMPORTANCE, SRC_PLACE, ACNT_ID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, EMPTY_BLOB(), ?, ?, ?, ?, ?, ?, ?)");
			
			ps.setString(1, id);
			ps.setString(2, hdr.From);
			ps.setString(3, hdr.To);
			ps.setString(4, hdr.Cc);
			ps.setString(5, hdr.Bcc);
			ps.setString(6, hdr.Subject);
			// Dates are stored as 19-character text in "yyyy-MM-dd HH:mm:ss" form, matching the
			// VARCHAR2(19) date columns.
			ps.setString(7, ComUtils.getDateString(hdr.sentDate, "en", "yyyy-MM-dd HH:mm:ss"));
			ps.setString(8, ComUtils.getDateString(hdr.receivedDate, "en", "yyyy-MM-dd HH:mm:ss"));
			ps.setInt(9, hdr.msgSize);
			ps.setString(10, hdr.MessageID);
			ps.setString(11, hdr.UID);
			if (hdr.hasAtt)
				ps.setString(12, "1");
			else
				ps.setString(12, "0");
			ps.setString(13, folderId);
			// SEEN is set to "4" for a message/partial fragment and "0" otherwise.
			if (MailUtils.getContentType(message).equals("message/partial"))
				ps.setString(14, "4");
			else
				ps.setString(14, "0");
			ps.setString(15, codepage);
			// SRV_HASH is the hash of the lower-cased server name, so names that differ only in
			// case give the same number.
			ps.setInt(16, ComUtils.nvl(serverName).toLowerCase().hashCode());
			ps.setString(17, (hdr.isHighlyImportant() ? "1" : "0"));
			ps.setString(18, srcPlace);
			ps.setString(19, acntId);

			ps.execute();
			ps.close();

			// The file is written after the row insert but before the commit.
			if (srcPlace.equals("1")) {
				// store message as filestream
				file = new File(msgsDir + File.separator + id + ".eml");
				OutputStream os = Context.getFileOutputStream(file);
				message.writeTo(os);
				Context.closeOutputStream(os);
			} else {
				// store message as database blob
				String sql = "select source from " + mSchema +
						"messages where id = " + id + " for update";
				Statement statement = mConn.createStatement();
				ResultSet rs = statement.executeQuery(sql);
				if (rs.next()) {
					// Cast to the Oracle driver's BLOB to get getBinaryOutputStream on the
					// selected locator; closing the stream finishes the write.
					OutputStream output = ((BLOB) rs.getBlob(1))
							.getBinaryOutputStream();
					message.writeTo(output);
					output.flush();
					output.close();
				}
				statement.close();
				rs.close();
			}
			// One commit makes the row and its blob content permanent together.
			mConn.commit();
			return id;
		} catch (Exception exc) {
			// Whatever happened, we rollback db
				try {
					// Rollback undoes the insert; a failure inside rollback is only printed, so
					// the caller still gets the original exception from the rethrow.
					mConn.rollback();
				} catch (Exception e) {
					e.printStackTrace();
				}
			throw exc;
		}
	}

	/**
	 * Save Message header to database
	 */
	public synchronized String saveMessageHeader(MessageHeader hdr, String folderId,
			String serverName) throws Exception {

		String id = getId();
		// Stores only the header: SOURCE stays an empty blob, SEEN is "2", CODEPAGE is null, and
		// SRC_PLACE and ACNT_ID take their column defaults.
		PreparedStatement ps = mConn
		.prepareStatement("insert into " + mSchema +
				"messages (ID, ADDR_FROM, ADDR_TO, ADDR_CC, ADDR_BCC, SUBJECT, SENT_DATE, RECEIVED_DATE, MSG_SIZE, MESSAGE_ID, MSG_UID, " +
				"HAS_ATT, SOURCE, FOLDER_ID, SEEN, CODEPAGE, SRV_HASH, IMPORTANCE) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, EMPTY_BLOB(), ?, ?, ?, ?, ?)");
		ps.setString(1, id);
		ps.setString(2, hdr.From);
		ps.setString(3, hdr.To);
		ps.setString(4, hdr.Cc);
		ps.setString(5, hdr.Bcc);
		ps.setString(6, hdr.Subject);
		ps.setString(7, ComUtils.getDateString(hdr.sentDate, "en", "yyyy-MM-dd HH:mm:ss"));
		ps.setString(8, ComUtils.getDateString(hdr.receivedDate, "en", "yyyy-MM-dd HH:mm:ss"));
		ps.setInt(9, hdr.msgSize);
		ps.setString(10, hdr.MessageID);
		ps.setString(11, hdr.UID);
		if (hdr.hasAtt)
			ps.setString(12, "1");
		else
			ps.setString(12, "0");
		ps.setString(13, folderId);
		ps.setString(14, "2");
		// Writes SQL NULL, which the 1.1.0 step allows by making CODEPAGE nullable.
		ps.setString(15, null);	
		ps.setInt(16, ComUtils.nvl(serverName).toLowerCase().hashCode());
		ps.setString(17, (hdr.isHighlyImportant() ? "1" : "0"));
		ps.execute();
		ps.close();
		mConn.commit();
		return id;	
	}

	public synchronized int copyMimeTypes(String fromMimeGroupId, String toMimeGroupId) throws Exception {
		
		// first copy mime types for new group:
		
		PreparedStatement ps = mConn.prepareStatement("insert into " + mSchema +
				"mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) " +
						"select " + mSchema + "mail_seq.nextval, MIME_TYPE, PROGRAM, ? from " + mSchema +
						"mime_types where MGRP_ID = ?");
		// Insert-select: each copied row gets a new mail_seq id and toMimeGroupId as its group,
		// keeping MIME_TYPE and PROGRAM.
		ps.setString(1, toMimeGroupId);
		ps.setString(2, fromMimeGroupId);	
		ps.execute();		
		ps.close();
		// The count is taken on the source group after the insert, e.g. a group with 4 types
		// copies 4 rows and returns 4; if both ids name the same group, the count also includes
		// the new copies and gives 8.
		ps = mConn.prepareStatement("select count(1) from " + mSchema + "mime_types where MGRP_ID = ?");
		ps.setString(1, fromMimeGroupId);
		ResultSet rs = ps.executeQuery();
		int count = 0;
		if (rs.next()) 
			count = rs.getInt(1);
		rs.close();
		ps.close();
		mConn.commit();
		return count;
	}

	/**
	 * Creates the mail schema or upgrades it step by step to the release version
	 */
	public synchronized void populateSchema(int schemaVer) throws Exception {
				
		// create mail schema ddl
		final String[] sqls = {
				"CREATE TABLE accounts (ID NUMBER(10) NOT NULL, EMAIL VARCHAR2(60) NOT NULL, SERVER_TYPE VARCHAR2(10) NOT NULL, "
				+ "INCOMING_SERVER VARCHAR2(60) NOT NULL, OUTGOING_SERVER VARCHAR2(60) NOT NULL, "
				+ "SMTP_AUTH CHAR(1) DEFAULT '0' NOT NULL, IN_USER VARCHAR2(30), IN_PASS VARCHAR2(30), "
				+ "OUT_USER VARCHAR2(30), OUT_PASS VARCHAR2(30), STATUS CHAR(1) DEFAULT '0' NOT NULL, "
				+ "NAME VARCHAR2(60) NOT NULL, IN_PORT NUMBER(5) DEFAULT -1 NOT NULL, OUT_PORT NUMBER(5) DEFAULT -1 NOT NULL, " 
				+ "IN_MAX_SIZE NUMBER(10) DEFAULT -1 NOT NULL, IN_LEAVE_DAYS NUMBER(3) DEFAULT '0' NOT NULL, PRIMARY KEY (ID))",				
			   
				"CREATE TABLE addresses (ID NUMBER(10) NOT NULL, FNAME VARCHAR2(60), LNAME VARCHAR2(60), " +
				"MNAME VARCHAR2(60), EMAIL VARCHAR2(60), HOME_COUNTRY VARCHAR2(60), " 
				+ "HOME_REGION VARCHAR2(60), HOME_CITY VARCHAR2(60), HOME_INDEX VARCHAR2(10), HOME_STREET VARCHAR2(60), HOME_PHONE VARCHAR2(15), " 
				+ "MOBILE_PHONE VARCHAR2(15), PRIMARY KEY (ID))",	
				
				"CREATE TABLE folders (ID NUMBER(10) NOT NULL, NAME VARCHAR2(30) NOT NULL, PRIMARY KEY (ID))",
				
				"INSERT INTO folders (ID, NAME) VALUES (1,'__INBOX')",
				
				"INSERT INTO folders (ID, NAME) VALUES (2,'__SENT')",
				
				"INSERT INTO folders (ID, NAME) VALUES (3,'__DRAFT')",
				
				"INSERT INTO folders (ID, NAME) VALUES (4,'__TRASH')",
				
				"INSERT INTO folders (ID, NAME) VALUES (5,'__OUTBOX')",
				
				"CREATE TABLE messages (ID NUMBER(10) NOT NULL, ADDR_FROM VARCHAR2(255), ADDR_TO VARCHAR2(255), " +
				"ADDR_CC VARCHAR2(255), ADDR_BCC VARCHAR2(255), SUBJECT VARCHAR2(255), " 
				+ "SENT_DATE VARCHAR2(19), " + 
				"MSG_SIZE NUMBER(10), MESSAGE_ID VARCHAR2(255), MSG_UID VARCHAR2(255) NOT NULL, HAS_ATT CHAR(1) DEFAULT '0' NOT NULL, " +
				"FOLDER_ID NUMBER(10) NOT NULL, SEEN CHAR(1) DEFAULT '0' NOT NULL, " +
				"CODEPAGE VARCHAR2(30) NOT NULL, SOURCE BLOB, PRIMARY KEY (ID))",
				
				"ALTER TABLE messages ADD CONSTRAINT msg_fld_fk FOREIGN KEY (FOLDER_ID) REFERENCES folders (ID)",
				
				"CREATE INDEX msg_fld_fk_i on messages (FOLDER_ID)",
							
				"CREATE TABLE mime_groups (ID NUMBER(10) NOT NULL, NAME VARCHAR2(60) NOT NULL, STATUS CHAR(1) DEFAULT '0' NOT NULL, " +
				"PRIMARY KEY (ID))",
				
				"INSERT INTO mime_groups VALUES (1,'Windows XP (DEFAULT)','D')",
				
				"INSERT INTO mime_groups VALUES (2,'Linux','0')",
				
				"CREATE TABLE mime_types (ID NUMBER(10) NOT NULL, MIME_TYPE VARCHAR2(40), PROGRAM VARCHAR2(255), " +
				"MGRP_ID NUMBER(10) NOT NULL, PRIMARY KEY (ID))",
				
				"ALTER TABLE mime_types ADD CONSTRAINT mtypes_mgrp_fk FOREIGN KEY (MGRP_ID) REFERENCES mime_groups (ID)",
				
				"CREATE INDEX mtypes_mgrp_fk_i ON mime_types (MGRP_ID)",
				
				"INSERT INTO mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) VALUES (1,'image/','C:\\\\WINDOWS\\\\system32\\\\rundll32.exe C:\\\\WINDOWS\\\\system32\\\\shimgvw.dll,ImageView_Fullscreen %1',1)",
				
				"INSERT INTO mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) VALUES (2,'application/msword','C:\\\\Program Files\\\\Microsoft Office\\\\Office10\\\\WINWORD.EXE %1',1)",
				
				"INSERT INTO mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) VALUES (3,'application/vnd.ms-excel','C:\\\\Program Files\\\\Microsoft Office\\\\Office10\\\\EXCEL.EXE %1',1)",
				
				"INSERT INTO mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) VALUES (4,'','C:\\\\Program Files\\\\Internet Explorer\\\\iexplore.exe %1',1)",
				
				"INSERT INTO mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) VALUES (5,'image/','/usr/bin/mozilla %1',2)",
				
				"INSERT INTO mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) VALUES (6,'','/usr/bin/mozilla %1',2)",
				
				"CREATE TABLE settings (ID NUMBER(10) NOT NULL, NAME VARCHAR2(40) NOT NULL, VALUE VARCHAR2(40), PRIMARY KEY (ID))",
			
				"create sequence mail_seq nocache nominvalue nomaxvalue nocycle START WITH 100"
		};
		
		// Each later array holds only the changes from one schema version to the next; sqls builds
		// the base schema, which is then treated as 1.0.3.
		final String[] sqls104 = {				
			"CREATE TABLE groups (ID NUMBER(10) NOT NULL, NAME VARCHAR2(30) NOT NULL, COMMENTS VARCHAR2(255), PRIMARY KEY (ID))",
			"CREATE TABLE grp_addr (GRP_ID NUMBER(10) NOT NULL, ADDR_ID NUMBER(10) NOT NULL)",					
			"ALTER TABLE grp_addr ADD CONSTRAINT grp_addr_grp_fk FOREIGN KEY (GRP_ID) REFERENCES groups (ID)",		
			"ALTER TABLE grp_addr ADD CONSTRAINT grp_addr_addr_fk FOREIGN KEY (ADDR_ID) REFERENCES addresses (ID)",	
			"ALTER TABLE folders ADD FLD_ID NUMBER(10)",
			"ALTER TABLE folders ADD CONSTRAINT fld_fld_fk FOREIGN KEY (FLD_ID) REFERENCES folders (ID)",	
			"ALTER TABLE accounts ADD HWM_MSG_UID VARCHAR2(255)",	
			"CREATE TABLE rules (ID NUMBER(10) NOT NULL, HEADER VARCHAR2(255) NOT NULL, OPERAND NUMBER(2) NOT NULL, " +
			"VALUE VARCHAR2(255) NOT NULL, ACTION NUMBER(2) NOT NULL, PARAM VARCHAR2(255), " +
			"ACNT_ID NUMBER(10) NOT NULL, PRIMARY KEY (ID))",			
			"ALTER TABLE rules ADD CONSTRAINT rule_acnt_fk FOREIGN KEY (ACNT_ID) REFERENCES accounts (ID)",		
			"ALTER TABLE accounts ADD USE_RULES CHAR(1) DEFAULT '1' NOT NULL"
		};
		
		// Makes CODEPAGE nullable, clears it where it was 'koi8-r', and adds SRV_HASH, which the
		// save methods fill.
		final String[] sqls110 = {
			"ALTER TABLE messages MODIFY CODEPAGE VARCHAR2(30) DEFAULT NULL NULL", 		
			"UPDATE messages SET CODEPAGE = NULL where CODEPAGE = 'koi8-r'",	
			"ALTER TABLE messages ADD SRV_HASH NUMBER(10) DEFAULT 0 NOT NULL",
			"ALTER TABLE accounts ADD HWM_MSG_ID NUMBER(10) NULL"
		};
		
		final String[] sqls111 = {
			"ALTER TABLE accounts ADD USE_SIG CHAR(1) DEFAULT '0' NOT NULL",	
		
			"CREATE TABLE signatures (ACNT_ID NUMBER(10) NOT NULL, SIG_TYPE CHAR(1) NOT NULL, " +
			"SIG_LOCAL VARCHAR2(1024), SIG_INT VARCHAR2(1024), STATUS CHAR(1) DEFAULT '0' NOT NULL, " +
			"PRIMARY KEY (ACNT_ID, SIG_TYPE))",
			
			"ALTER TABLE signatures ADD CONSTRAINT sig_acnt_fk FOREIGN KEY (ACNT_ID) REFERENCES accounts (ID)"
		};
		
		final String[] sqls112 = {			
				"ALTER TABLE accounts ADD IN_SSL CHAR(1) DEFAULT '0' NOT NULL",
				"ALTER TABLE accounts ADD OUT_SSL CHAR(1) DEFAULT '0' NOT NULL",
				"ALTER TABLE messages ADD IMPORTANCE CHAR(1) DEFAULT '0' NOT NULL"
		};		
		
		// SRC_PLACE defaults to '0', so rows present before this step count as blob-stored.
		final String[] sqls113 = {			
				"ALTER TABLE messages ADD SRC_PLACE CHAR(1) DEFAULT '0' NOT NULL"
		};		

		final String[] sqls120 = {			
				"ALTER TABLE accounts ADD PERSON VARCHAR2(72) DEFAULT ''",				
				"ALTER TABLE accounts ADD REPLY_TO VARCHAR2(60) DEFAULT ''",
				"ALTER TABLE accounts ADD ORGANIZATION VARCHAR2(128) DEFAULT ''",
				"CREATE INDEX msg_fld_seen_i ON messages (FOLDER_ID, SEEN)",
				"ALTER TABLE messages ADD RECEIVED_DATE VARCHAR2(19)"
		};	
		
		// ACNT_ID is nullable, so rows present before this step keep no account.
		final String[] sqls121 = {			
				"ALTER TABLE messages ADD ACNT_ID NUMBER(10)"
		};	
		
		// Already at the release version, so there is nothing to do.
		if (schemaVer == getReleaseVersion())
			return;
		
		// Steps run in order, and each success advances schemaVer so the next block's equality
		// test matches. A failing step is printed and leaves schemaVer unchanged, so every later
		// block is skipped in this call.
		if (schemaVer == SCHEMA_EMPTY) {
			try {
				// Oracle commits each DDL statement implicitly; the commit here makes the seed
				// INSERTs permanent. This step records no schema_version setting.
				execSqlArray(sqls);
				mConn.commit();
				schemaVer = SCHEMA_1_0_3;
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}
		
		if (schemaVer == SCHEMA_1_0_3) {
			try {
				execSqlArray(sqls104);
				// after alter is done, we need to add new folder
				System.out.println("Creating local folder, if needed...");
				// getLocalFolder supplies the id of the folder that becomes the parent of the
				// existing ones.
				String localFldId = getLocalFolder();
				System.out.println("OK!");
				System.out.println("Updating other folders, if needed...");
				// add all other folders to this one
				PreparedStatement ps = mConn.prepareStatement("UPDATE folders SET FLD_ID = ? " +
				"WHERE ID <> ? AND FLD_ID IS NULL");
				// Every other folder that still has no parent gets this one as FLD_ID, so the
				// existing folders end up under a single top folder.
				ps.setString(1, localFldId);
				ps.setString(2, localFldId);
				ps.execute();
				ps.close();
				mConn.commit();				
				System.out.println("OK!");
				System.out.println("Setting schema version to 1.0.4...");				
				setSettingsValue("schema_version", "1.0.4");
				System.out.println("OK!");
				schemaVer = SCHEMA_1_0_4;
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
		if (schemaVer == SCHEMA_1_0_4) {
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
			try {
				execSqlArray(sqls113);
				mConn.commit();
				System.out.println("Setting schema version to 1.1.3 ...");
				setSettingsValue("schema_version", "1.1.3");
				System.out.println("OK!");
				schemaVer = SCHEMA_1_1_3;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (schemaVer == SCHEMA_1_1_3) {
			try {
				execSqlArray(sqls120);
				mConn.commit();	
				// Runs only after the commit that adds RECEIVED_DATE.
				convertSentDate();
				System.out.println("Setting schema version to 1.2.0 ...");
				setSettingsValue("schema_version", "1.2.0");
				System.out.println("OK!");
				schemaVer = SCHEMA_1_2_0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (schemaVer == SCHEMA_1_2_0) {
			try {
				execSqlArray(sqls121);
				mConn.commit();	
				// convert again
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
	}

	// returns latest value of oracle sequence
	public synchronized String getLastInsertedId() throws Exception {	
		// The empty string is returned when the query gives no row.
		String id = "";
		// Oracle defines currval only in a session that has already called nextval on the
		// sequence, so this depends on an earlier getId on the same connection.
		PreparedStatement ps = mConn.prepareStatement(
				"select " + mSchema + "mail_seq.currval from dual");
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			id = rs.getString(1);
		}
		ps.close();
		rs.close();
		return id;
	}

	/**
	 * False because ids come from mail_seq through getId rather than from the database on insert.
	 */
	protected boolean isIdAutoincremented() {
		return false;
	}
}
