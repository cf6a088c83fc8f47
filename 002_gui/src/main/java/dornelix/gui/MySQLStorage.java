/*
 * Stores mail data in a MySQL database through the connection mConn and the fields mConnString,
 * mSchema and msgsDir, which come from Storage. Each message body is kept either as an .eml file
 * under msgsDir or as a blob in the sources table, and the choice is made per message by the
 * srcPlace value in its row. The read methods and deleteMessage first look up that row, then go to
 * the file or to the table. Every public method is synchronized on the instance, so calls that
 * share the one connection run one at a time. populateSchema builds or upgrades the tables step by
 * step, starting from the caller's schema version.
 */
package dornelix.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class MySQLStorage extends Storage
{
    /**
     * mConn starts null. The connection string targets the database named mail on the local MySQL
     * server. mSchema is put in front of the table names in the queries built here, so "sources"
     * becomes "mail.sources".
     */
    public MySQLStorage()
    {
        mConn = null;
        mConnString = "jdbc:mysql://localhost/mail";
        mSchema = "mail.";
    }

    public synchronized int logon(String name, String password) throws Exception
    {
        // Always throws, so no logon through this class succeeds. The message comes from the
        // classDevOff string resource, with its first "$class" replaced by this class's full name.
        throw new Exception(Strings.getString("classDevOff").replaceFirst("\\$class", this.getClass().getName()));
    }

    public synchronized void close() throws Exception
    {
        if (mConn == null)
            return;
        // Rolling back before closing discards any work not yet committed, so closing never keeps
        // half-finished changes.
        if (!mConn.isClosed()) {
            mConn.rollback();
            mConn.close();
        }
        // Clearing the field makes a second close return at the null check.
        mConn = null;
    }

    public synchronized MimeMessage loadMessage(String msgId) throws Exception
    {
        MimeMessage msg = null;
        // The row is read first because its srcPlace decides whether the body is read from a file
        // or from the sources table.
        MessageRow mr = getMessageRow(msgId);
        if (mr.srcPlace.equals("1")) { // FILE
            File fl = new File(msgsDir + File.separator + msgId + ".eml");
            FileInputStream is = new FileInputStream(fl);
            // getDefaultInstance returns JavaMail's shared default session, built from the system
            // properties on first use.
            Session sess = Session.getDefaultInstance(System.getProperties());
            try {
                msg = new MimeMessage(sess, is);
            } finally {
                is.close();
            }
            return msg;
        }

        String sql = "select SOURCE from " + mSchema + "sources where ID = ?";
        PreparedStatement ps = mConn.prepareStatement(sql);
        ps.setString(1, msgId);
        ResultSet rs = ps.executeQuery();
        // With no sources row, msg stays null and null is returned.
        if (rs.next()) {
            InputStream is = rs.getBlob(1).getBinaryStream();
            Session sess = Session.getDefaultInstance(System.getProperties());
            msg = new MimeMessage(sess, is);
        }
        rs.close();
        ps.close();
        return msg;
    }

    /**
     * Returns the raw message bytes as a stream without parsing them, and the caller must close
     * it. The file branch opens the .eml file; otherwise the stream of the sources blob is
     * returned, or null when no row matches the id.
     */
    public synchronized InputStream loadMessageInputStream(String msgId) throws Exception
    {
        MessageRow mr = getMessageRow(msgId);
        if (mr.srcPlace.equals("1")) { // FILE
            File fl = new File(msgsDir + File.separator + msgId + ".eml");
            return new FileInputStream(fl);
        }

        String sql = "select SOURCE from " + mSchema + "sources where ID = ?";
        PreparedStatement ps = mConn.prepareStatement(sql);
        ps.setString(1, msgId);
        ResultSet rs = ps.executeQuery();
        InputStream is = null;
        if (rs.next()) {
            is = rs.getBlob(1).getBinaryStream();
        }
        rs.close();
        ps.close();
        return is;
    }

    public synchronized void deleteMessage(String msgId, boolean checkOnlySrc) throws Exception
    {
        try {
            String sql = null;
            PreparedStatement ps = null;

            // The row is read before the deletes because srcPlace is still needed after the
            // messages row is gone.
            MessageRow mr = getMessageRow(msgId);
            // Delete source, before the message its foreign key refers to
            sql = "delete from " + mSchema + "sources where ID = ?";
            ps = mConn.prepareStatement(sql);
            ps.setString(1, msgId);
            ps.execute();
            ps.close();

            // Delete message
            sql = "delete from " + mSchema + "messages where ID = ?";
            ps = mConn.prepareStatement(sql);
            ps.setString(1, msgId);
            ps.execute();
            ps.close();

            // Only file-stored bodies have an .eml file to remove, and a file that does not exist
            // is skipped.
            if (mr.srcPlace.equals("1")) { // FILE
                File fl = new File(msgsDir + File.separator + msgId + ".eml");
                if (fl.exists()) {
                    fl.delete();
                }
            }

            // The commit comes only after both deletes and the file step, so a failure in any of
            // them reaches the rollback below before anything is committed.
            mConn.commit();

        } catch (Exception exc) {
            try {
                // A failed rollback is only printed, so the caller always receives the first
                // exception, rethrown unchanged.
                mConn.rollback();
            } catch (Exception e) {
                e.printStackTrace();
            }
            throw exc;
        }
    }

    /**
     * Returns true because most tables created in populateSchema declare ID as AUTO_INCREMENT.
     * getId therefore supplies no id and returns null, and getLastInsertedId reads the generated
     * key.
     */
    protected boolean isIdAutoincremented()
    {
        return true;
    }
    
    protected String getId() throws Exception
    {
        return null;
    }

    protected String getLastInsertedId() throws Exception
    {
        String id = "";
        // MySQL's LAST_INSERT_ID() reports the key generated by the latest insert on this same
        // connection, so it must run on mConn after that insert. The result is "" if no row comes
        // back.
        PreparedStatement ps = mConn.prepareStatement("SELECT LAST_INSERT_ID()");
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            id = rs.getString(1);
        }
        ps.close();
        rs.close();
        return id;
    }

    /**
     * Inserts a copy of each MIME_TYPE and PROGRAM pair of one group under the other group's id,
     * letting AUTO_INCREMENT give the copies new IDs. It then counts the source group's rows and
     * commits. With the seed data, copying group 1 into a new group 3 inserts four rows (seed IDs
     * 1 to 4) and returns 4.
     */
    public synchronized int copyMimeTypes(String from_mgrp_id, String to_mgrp_id) throws Exception
    {
        String esql = "select MIME_TYPE, PROGRAM from " + mSchema + "mime_types where MGRP_ID = ?";
        PreparedStatement eps = mConn.prepareStatement(esql);
        eps.setString(1, from_mgrp_id);
        ResultSet ers = eps.executeQuery();

        while (ers.next()) {
            // A new statement is prepared for each row, and the inserts run while ers is still
            // open on the same connection.
            String isql = "insert into " + mSchema + "mime_types (MIME_TYPE, PROGRAM, MGRP_ID) values (?, ?, ?)";
            PreparedStatement ips = mConn.prepareStatement(isql);
            ips.setString(1, ers.getString(1));
            ips.setString(2, ers.getString(2));
            ips.setString(3, to_mgrp_id);
            ips.execute();
            ips.close();
        }

        ers.close();
        eps.close();

        // Get the number of rows
        String csql = "select count(1) from " + mSchema + "mime_types where MGRP_ID = ?";
        // Counting by from_mgrp_id gives the size of the source group, which equals the number of
        // inserts whenever the two ids differ.
        eps = mConn.prepareStatement(csql);
        eps.setString(1, from_mgrp_id); // The same value
        ers = eps.executeQuery();
        int ret = 0;
        if (ers.next()) {
            ret = ers.getInt(1);
        }
        ers.close();
        eps.close();

        // The inserts and the count are committed together at the end.
        mConn.commit();

        return ret;
    }

    public synchronized void populateSchema(int curSchemaVersion) throws Exception
    {
        // One array of SQL per schema step, each passed to execSqlArray. In the mime_types seed
        // rows, each run of four backslashes in the Java text becomes two in the SQL, and MySQL
        // stores them as one, so the path is stored with single backslashes. These statements
        // carry no mSchema prefix, so they resolve in the connection's current database.
        String[] v0_sqls = {
            "CREATE TABLE accounts (ID BIGINT(10) NOT NULL AUTO_INCREMENT, EMAIL VARCHAR(60) NOT NULL DEFAULT '', " +
                "SERVER_TYPE VARCHAR(10) NOT NULL DEFAULT '', " +
                "INCOMING_SERVER VARCHAR(60) NOT NULL DEFAULT '', OUTGOING_SERVER VARCHAR(60) NOT NULL DEFAULT '', " +
                "SMTP_AUTH CHAR(1) NOT NULL DEFAULT '0', " +
                "IN_USER VARCHAR(30), IN_PASS VARCHAR(30), OUT_USER VARCHAR(30), OUT_PASS VARCHAR(30), " +
                "STATUS CHAR(1) NOT NULL DEFAULT '0', NAME VARCHAR(60) NOT NULL DEFAULT '', " +
                "IN_PORT INT(5) NOT NULL DEFAULT '-1', OUT_PORT INT(5) NOT NULL DEFAULT '-1', " +
                "IN_MAX_SIZE INT(10) NOT NULL DEFAULT '-1', IN_LEAVE_DAYS INT(3) NOT NULL DEFAULT '0', " +
                "PRIMARY KEY (ID))",
            "CREATE TABLE addresses (ID BIGINT(10) NOT NULL AUTO_INCREMENT, " +
                "FNAME VARCHAR(60), LNAME VARCHAR(60), MNAME VARCHAR(60), EMAIL VARCHAR(60), " +
                "HOME_COUNTRY VARCHAR(60), HOME_REGION VARCHAR(60), HOME_CITY VARCHAR(60), " +
                "HOME_INDEX VARCHAR(10), HOME_STREET VARCHAR(60), HOME_PHONE VARCHAR(15), " +
                "MOBILE_PHONE VARCHAR(15), " +
                "PRIMARY KEY (ID))",
            "CREATE TABLE folders (ID BIGINT(10) NOT NULL AUTO_INCREMENT, NAME VARCHAR(30) " +
                "NOT NULL DEFAULT '', PRIMARY KEY (ID))",
            "INSERT INTO folders (ID, NAME) VALUES (1,'__INBOX')",
            "INSERT INTO folders (ID, NAME) VALUES (2,'__SENT')",
            "INSERT INTO folders (ID, NAME) VALUES (3,'__DRAFT')",
            "INSERT INTO folders (ID, NAME) VALUES (4,'__TRASH')",
            "INSERT INTO folders (ID, NAME) VALUES (5,'__OUTBOX')",
            "CREATE TABLE messages (ID BIGINT(10) NOT NULL AUTO_INCREMENT, " +
                "ADDR_FROM VARCHAR(255), ADDR_TO VARCHAR(255), ADDR_CC VARCHAR(255), " +
                "ADDR_BCC VARCHAR(255), SUBJECT VARCHAR(255), SENT_DATE VARCHAR(19), " +
                "MSG_SIZE BIGINT(10), MESSAGE_ID VARCHAR(255), " +
                "MSG_UID VARCHAR(255) NOT NULL DEFAULT '', " +
                "HAS_ATT CHAR(1) NOT NULL DEFAULT '0', FOLDER_ID BIGINT(10) NOT NULL DEFAULT '0', " +
                "SEEN CHAR(1) NOT NULL DEFAULT '0', " +
                "CODEPAGE VARCHAR(30) NOT NULL DEFAULT '', PRIMARY KEY (ID))",
            "ALTER TABLE messages ADD CONSTRAINT msg_fld_fk FOREIGN KEY (FOLDER_ID) " +
                "REFERENCES folders (ID)",
            "CREATE INDEX msg_fld_fk_i on messages (FOLDER_ID)",
            "CREATE TABLE mime_groups (ID BIGINT(10) NOT NULL AUTO_INCREMENT, NAME VARCHAR(60) " +
                "NOT NULL DEFAULT '', STATUS CHAR(1) NOT NULL DEFAULT '0', PRIMARY KEY (ID))",
            "INSERT INTO mime_groups VALUES (1,'Windows XP (DEFAULT)','D')",
            "INSERT INTO mime_groups VALUES (2,'Linux','0')",
            "CREATE TABLE mime_types (ID BIGINT(10) NOT NULL AUTO_INCREMENT, MIME_TYPE VARCHAR(40), " +
                "PROGRAM VARCHAR(255), MGRP_ID BIGINT(10) NOT NULL DEFAULT '0', " +
                "PRIMARY KEY (ID))",
            "ALTER TABLE mime_types ADD CONSTRAINT mtypes_mgrp_fk FOREIGN KEY (MGRP_ID) " +
                "REFERENCES mime_groups (ID)",
            "CREATE INDEX mtypes_mgrp_fk_i ON mime_types (MGRP_ID)",
            "INSERT INTO mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) " +
                "VALUES (1,'image/','C:\\\\WINDOWS\\\\system32\\\\rundll32.exe " +
                "C:\\\\WINDOWS\\\\system32\\\\shimgvw.dll,ImageView_Fullscreen %1',1)",
            "INSERT INTO mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) " +
                "VALUES (2,'application/msword','C:\\\\Program Files\\\\Microsoft Office\\\\Office10\\\\WINWORD.EXE %1',1)",
            "INSERT INTO mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) " +
                "VALUES (3,'application/vnd.ms-excel','C:\\\\Program Files\\\\Microsoft Office\\\\Office10\\\\EXCEL.EXE %1',1)",
            "INSERT INTO mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) " +
                "VALUES (4,'','C:\\\\Program Files\\\\Internet Explorer\\\\iexplore.exe %1',1)",
            "INSERT INTO mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) " +
                "VALUES (5,'image/','/usr/bin/mozilla %1',2)",
            "INSERT INTO mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID) " +
                "VALUES (6,'','/usr/bin/mozilla %1',2)",
            "CREATE TABLE settings (ID BIGINT(10) NOT NULL AUTO_INCREMENT, " +
                "NAME VARCHAR(40) NOT NULL DEFAULT '', " +
                "VALUE VARCHAR(40), PRIMARY KEY (ID))",
            "CREATE TABLE sources (ID BIGINT(10) NOT NULL DEFAULT '0', SOURCE longblob, PRIMARY KEY (ID))"
        };

        // Later arrays only alter or add to what the earlier steps built, so each assumes the
        // steps before it have run; for example, grp_addr's foreign key needs the addresses table
        // from the first array.
        String[] v104_sqls = {
            "CREATE TABLE groups (ID BIGINT(10) NOT NULL AUTO_INCREMENT, NAME VARCHAR(30) NOT NULL, " +
                "COMMENT VARCHAR(255), PRIMARY KEY (ID))",
            "CREATE TABLE grp_addr (GRP_ID BIGINT(10) NOT NULL, ADDR_ID BIGINT(10) NOT NULL)",
            "ALTER TABLE grp_addr ADD CONSTRAINT grp_addr_grp_fk FOREIGN KEY (GRP_ID) " +
                "REFERENCES groups (ID)",
            "ALTER TABLE grp_addr ADD CONSTRAINT grp_addr_addr_fk FOREIGN KEY (ADDR_ID) " +
                "REFERENCES addresses (ID)",
            "ALTER TABLE folders ADD FLD_ID BIGINT(10)",
            "ALTER TABLE folders ADD CONSTRAINT fld_fld_fk FOREIGN KEY (FLD_ID) " +
                "REFERENCES folders (ID)",
            "ALTER TABLE accounts ADD HWM_MSG_UID VARCHAR(255)",
            "CREATE TABLE rules (ID BIGINT(10) NOT NULL AUTO_INCREMENT, HEADER VARCHAR(255) NOT NULL, " +
                "OPERAND TINYINT(2) NOT NULL, VALUE VARCHAR(255) NOT NULL, ACTION TINYINT(2) NOT NULL, " +
                "PARAM VARCHAR(255), ACNT_ID BIGINT(10) NOT NULL, PRIMARY KEY (ID))",
            "ALTER TABLE rules ADD CONSTRAINT rule_acnt_fk FOREIGN KEY (ACNT_ID) REFERENCES accounts (ID)",
            "ALTER TABLE accounts ADD USE_RULES CHAR(1) NOT NULL DEFAULT '1'"
            };

        // CODEPAGE is made nullable first, because the update that follows stores NULL in that
        // column.
        String[] v110_sqls = {
            "ALTER TABLE messages MODIFY CODEPAGE VARCHAR(30) DEFAULT NULL NULL",
            "UPDATE messages SET CODEPAGE = NULL where CODEPAGE = 'koi8-r'",
            "ALTER TABLE messages ADD SRV_HASH BIGINT(10) NOT NULL DEFAULT 0",
            "ALTER TABLE accounts ADD HWM_MSG_ID BIGINT(10) NULL",
            "ALTER TABLE groups CHANGE COMMENT COMMENTS VARCHAR(255)"
            };

        String[] v111_sqls = {
            "ALTER TABLE accounts ADD USE_SIG CHAR(1) NOT NULL DEFAULT '0'",
            "CREATE TABLE signatures (ACNT_ID BIGINT(10) NOT NULL, SIG_TYPE CHAR(1) NOT NULL, SIG_LOCAL VARCHAR(1024), SIG_INT VARCHAR(1024), STATUS CHAR(1) NOT NULL DEFAULT '0', PRIMARY KEY (ACNT_ID, SIG_TYPE))",
            "ALTER TABLE signatures ADD CONSTRAINT sig_acnt_fk FOREIGN KEY (ACNT_ID) REFERENCES accounts (ID)"
            };

        String[] v112_sqls = {
            "ALTER TABLE accounts ADD IN_SSL CHAR(1) NOT NULL DEFAULT '0'",
            "ALTER TABLE accounts ADD OUT_SSL CHAR(1) NOT NULL DEFAULT '0'",
            "ALTER TABLE messages ADD IMPORTANCE CHAR(1) NOT NULL DEFAULT '0'"
            };

        // The 1.1.3 step is split into two arrays so that other work can run between adding
        // SRC_PLACE and adding the foreign key on sources.
        String[] v113_1_sqls = {
            "ALTER TABLE messages ADD SRC_PLACE CHAR(1) NOT NULL DEFAULT '0'"
            };

        String[] v113_2_sqls = {
            "ALTER TABLE sources ADD CONSTRAINT src_msg_fk FOREIGN KEY (ID) REFERENCES messages (ID)"
            };

        String[] v120_sqls = {
            "ALTER TABLE accounts ADD PERSON VARCHAR(72) DEFAULT ''",
            "ALTER TABLE accounts ADD REPLY_TO VARCHAR(60) DEFAULT ''",
            "ALTER TABLE accounts ADD ORGANIZATION VARCHAR(128) DEFAULT ''",
            "CREATE INDEX msg_fld_seen_i ON messages (FOLDER_ID, SEEN)",
            "ALTER TABLE messages ADD RECEIVED_DATE VARCHAR(19)"
            };

        String[] v121_sqls = {
            "ALTER TABLE messages ADD ACNT_ID BIGINT(10)"
            };

        // There is nothing to do when the version passed in already equals the release version.
        int rversion = getReleaseVersion();
        if (curSchemaVersion == rversion)
            return;

        // Version 0->1.0.0
        if (curSchemaVersion == SCHEMA_EMPTY) {
            // Each step below tests the version left in curSchemaVersion by the step before it, so
            // one call walks an old schema through every later step. A failing step prints its
            // exception and leaves the version unchanged, which also skips every step after it.
            try {
                execSqlArray(v0_sqls);
                mConn.commit();
                // This step writes no schema_version setting; the empty schema goes straight on to
                // the next step, which records 1.0.4.
                curSchemaVersion = SCHEMA_1_0_3;
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        // Version 1.0.0 -> 1.0.4
        if (curSchemaVersion == SCHEMA_1_0_3) {
            try {
                execSqlArray(v104_sqls);
                // Create or get local folder
                System.out.println("Creating local folder, if needed...");
                String localFldId = getLocalFolder();
                System.out.println("OK!");
                // Update other folders with its ID
                System.out.println("Updating other folders, if needed...");
                // Every folder other than the local one whose FLD_ID is still NULL gets FLD_ID set
                // to the local folder's ID; excluding that ID keeps the local folder from pointing
                // at itself. The seed folders 1 to 5 all match, so if getLocalFolder returns 6,
                // each of them gets FLD_ID 6.
                PreparedStatement ps = mConn.prepareStatement("UPDATE folders SET FLD_ID = ? " +
                    "WHERE ID <> ? AND FLD_ID IS NULL");
                ps.setString(1, localFldId);
                ps.setString(2, localFldId);
                ps.execute();
                ps.close();
                mConn.commit();
                System.out.println("OK!");

                System.out.println("Setting schema version to 1.0.4...");
                setSettingsValue("schema_version", "1.0.4");
                System.out.println("OK!");
                curSchemaVersion = SCHEMA_1_0_4;
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        // Version 1.0.4 -> 1.1.0
        if (curSchemaVersion == SCHEMA_1_0_4) {
            try {
                execSqlArray(v110_sqls);
                mConn.commit();
                System.out.println("Setting schema version to 1.1.0 ...");
                setSettingsValue("schema_version", "1.1.0");
                System.out.println("OK!");
                curSchemaVersion = SCHEMA_1_1_0;
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        // Version 1.1.0 -> 1.1.1
        if (curSchemaVersion == SCHEMA_1_1_0) {
            try {
                execSqlArray(v111_sqls);
                mConn.commit();
                System.out.println("Setting schema version to 1.1.1 ...");
                setSettingsValue("schema_version", "1.1.1");
                System.out.println("OK!");
                curSchemaVersion = SCHEMA_1_1_1;
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        // Version 1.1.1 -> 1.1.2
        if (curSchemaVersion == SCHEMA_1_1_1) {
            try {
                execSqlArray(v112_sqls);
                mConn.commit();
                System.out.println("Setting schema version to 1.1.2 ...");
                setSettingsValue("schema_version", "1.1.2");
                System.out.println("OK!");
                curSchemaVersion = SCHEMA_1_1_2;
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        // Version 1.1.2 -> 1.1.3
        if (curSchemaVersion == SCHEMA_1_1_2) {
            try {
                execSqlArray(v113_1_sqls);
                mConn.commit();
                System.out.println("Deleting missing message sources ...");
                deleteMissingSources();
                System.out.println("OK!");
                // src_msg_fk is added only after SRC_PLACE has been committed and
                // deleteMissingSources has run, because MySQL refuses a foreign key while any
                // sources ID lacks a matching messages row.
                execSqlArray(v113_2_sqls);
                mConn.commit();
                System.out.println("Setting schema version to 1.1.3 ...");
                setSettingsValue("schema_version", "1.1.3");
                System.out.println("OK!");
                curSchemaVersion = SCHEMA_1_1_3;
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        // Version 1.1.3 -> 1.2.0
        if (curSchemaVersion == SCHEMA_1_1_3) {
            try {
                execSqlArray(v120_sqls);
                mConn.commit();
                convertSentDate();
                System.out.println("Setting schema version to 1.2.0 ...");
                setSettingsValue("schema_version", "1.2.0");
                System.out.println("OK!");
                curSchemaVersion = SCHEMA_1_2_0;
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        // Version 1.2.0 -> 1.2.1
        if (curSchemaVersion == SCHEMA_1_2_0) {
            try {
                // ACNT_ID is added as nullable with no foreign key, so existing messages hold NULL
                // there.
                execSqlArray(v121_sqls);
                mConn.commit();
                convertSentDate();
                System.out.println("Setting schema version to 1.2.1 ...");
                setSettingsValue("schema_version", "1.2.1");
                System.out.println("OK!");
                curSchemaVersion = SCHEMA_1_2_1;
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }
}
