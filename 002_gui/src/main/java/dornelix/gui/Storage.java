/*
 * Implements the shared JDBC data access layer of the mail client as an abstract class. Concrete
 * subclasses supply logon, schema population, key generation, closing and message loading and
 * deletion, while this class holds the SQL for folders, IMAP folders, messages and their stored
 * sources, contacts and groups, accounts, signatures, rules, MIME groups and settings. Every
 * statement runs on the one shared Connection mConn, and every table name is prefixed with
 * mSchema, which setSchema must set before any query. Writes call commit and rollback explicitly,
 * which JDBC allows only with auto-commit off. Most public methods are synchronized on the
 * instance, so calls reach mConn one at a time.
 */
package dornelix.gui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JProgressBar;

import dornelix.core.common.ComUtils;
import dornelix.core.common.IOUtils;
import dornelix.core.mail.MailUtils;
import dornelix.core.mail.MessageHeader;

/**
  * Class Storage. Data Access Object
  */
public abstract class Storage {

  /** Database schema state */
  public final static int SCHEMA_EMPTY = 0;
  /**
   * Schema versions are ordered integers, so callers can compare them with less-than;
   * getSchemaVersion maps each stored version string onto one of them, for example "1.1.0" gives
   * 3.
   */
  public final static int SCHEMA_1_0_3 = 1;
  public final static int SCHEMA_1_0_4 = 2;
  public final static int SCHEMA_1_1_0 = 3;
  public final static int SCHEMA_1_1_1 = 4;
  public final static int SCHEMA_1_1_2 = 5;
  public final static int SCHEMA_1_1_3 = 6;
  public final static int SCHEMA_1_2_0 = 7;
  public final static int SCHEMA_1_2_1 = 8;
  public final static int SCHEMA_2_0_0 = 9;
  public final static int SCHEMA_2_1_0 = 10;
  /**
   * SCHEMA_RELEASE equals SCHEMA_2_1_0 (10), the newest layout recognised here; getSchemaVersion
   * returns it when the stored schema_version setting is "2.1.0".
   */
  public final static int SCHEMA_RELEASE = 10;

  /**
   * The message column lists in INS_MESSAGE and UPD_MESSAGE follow the same 24-column order that
   * setMessageValues binds, so in UPD_MESSAGE the ID placeholder is parameter 25.
   */
  protected final static String INS_MESSAGE = "messages (ADDR_FROM, ADDR_TO, ADDR_CC, ADDR_BCC, SUBJECT, SENT_DATE, RECEIVED_DATE, MSG_SIZE, MESSAGE_ID, MSG_UID, HAS_ATT, FOLDER_ID, HDR, CODEPAGE, SRV_HASH, IMPORTANCE, SRC_PLACE, ACNT_ID, SF_ANSW, SF_SEEN, SF_FLAG, SF_DEL, SF_DRAFT, DM_STAT) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  protected final static String UPD_MESSAGE = "UPDATE messages SET ADDR_FROM = ?, ADDR_TO = ?, ADDR_CC = ?, ADDR_BCC = ?, SUBJECT = ?, SENT_DATE = ?, RECEIVED_DATE = ?, MSG_SIZE = ?, MESSAGE_ID = ?, MSG_UID = ?, HAS_ATT = ?, FOLDER_ID = ?, HDR = ?, CODEPAGE = ?, SRV_HASH = ?, IMPORTANCE = ?, SRC_PLACE = ?, ACNT_ID = ?, SF_ANSW = ?, SF_SEEN = ?, SF_FLAG = ?, SF_DEL = ?, SF_DRAFT = ?, DM_STAT = ? WHERE ID = ?";
  /**
   * The SEL_ strings end in "from " so that callers append mSchema and the table name plus any
   * where clause; their column order must match the positional reads in selectMessage,
   * selectFolder and selectImapFolder.
   */
  protected final static String SEL_MESSAGE = "select ID, ADDR_FROM, ADDR_TO, ADDR_CC, ADDR_BCC, SUBJECT, SENT_DATE, RECEIVED_DATE, MSG_SIZE, MESSAGE_ID, MSG_UID, HAS_ATT, FOLDER_ID, HDR, CODEPAGE, SRV_HASH, IMPORTANCE, SRC_PLACE, ACNT_ID, SF_ANSW, SF_SEEN, SF_FLAG, SF_DEL, SF_DRAFT, DM_STAT from ";
  protected final static String SEL_FOLDER = "select ID, NAME, FLD_ID, FTYPE from ";
  protected final static String SEL_IFOLDER = "SELECT ID, NAME, FLD_ID, FULL_NAME, SUBSCR, SYNC_MODE, IMAP_TYPE, UIDVAL, ACNT_ID, DM_STAT FROM ";
  /**
   * SEL_ACCOUNT lists 27 columns whose positions selectAccount reads one by one, so a column added
   * here must be added at the same index there.
   */
  protected final static String SEL_ACCOUNT = "select ID, NAME, PERSON, EMAIL, REPLY_TO, SERVER_TYPE, INCOMING_SERVER, OUTGOING_SERVER, SMTP_AUTH, IN_USER, IN_PASS, OUT_USER, OUT_PASS, STATUS, IN_PORT, OUT_PORT, IN_MAX_SIZE, IN_LEAVE_DAYS, HWM_MSG_UID, USE_RULES, USE_SIG, IN_SSL, OUT_SSL, ORGANIZATION, I_SH_UNS, HWM_MSG_ID, DM_STAT from ";

  /** Database schema release version */
  public static synchronized int getReleaseVersion() {
    return SCHEMA_RELEASE;
  }

  public abstract int logon (String user, String pass) throws Exception;

  public abstract void populateSchema(int oldVer) throws Exception;

  public abstract int copyMimeTypes (String fromMimeGroupId, String toMimeGroupId) throws Exception;

  /** Получить ID последней созданной записи */
  protected abstract String getLastInsertedId() throws Exception;

  /** Поддерживает ли БД автоинкремент ID */
  protected abstract boolean isIdAutoincremented();

  /** Новый ID для вставляемой записи */
  protected abstract String getId() throws Exception;

  public abstract void close() throws Exception;

  public abstract MimeMessage loadMessage (String id) throws Exception;

  public abstract InputStream loadMessageInputStream (final String id) throws Exception;

  /**
   * deleteFolderContent passes true for checkOnlySrc; deleteLostImapMessages and expungeImapFolder
   * pass false.
   */
  public abstract void deleteMessage (String id, boolean checkOnlySrc) throws Exception;

  /**
   * Size threshold in bytes for keeping a message source in the sources table. The value -1
   * disables it; a message larger than the limit is written to an <id>.eml file under msgsDir and
   * its row gets SRC_PLACE "1".
   */
  protected int dbMessageMaxSize = -1;
  /**
   * Directory holding the <id>.eml files of oversized messages; saveMessage, saveMessageSource and
   * copyMessage build paths from it.
   */
  protected String msgsDir = null;
  /**
   * The single connection behind every statement in this class; isConnected reports false while it
   * is null or closed.
   */
  protected Connection mConn = null;
  protected String     mUser = null;
  protected String     mPass = null;
  protected String  mConnString = null;
  /**
   * Table prefix that already ends in a dot (set by setSchema), so queries concatenate it directly
   * before each table name.
   */
  protected String      mSchema = null;

  /**
   * Возвращает наименование используемого СУБД
   */
  public synchronized String getDatabaseProductName () throws Exception {
    // Reads live metadata from mConn, so this and the three similar getters need an open
    // connection.
    DatabaseMetaData dbmd = mConn.getMetaData();

    return dbmd.getDatabaseProductName();
  }

  /**
   * Возвращает версию используемого СУБД
   */
  public synchronized String getDatabaseProductVersion () throws Exception {
    DatabaseMetaData  dbmd    = mConn.getMetaData();

    return dbmd.getDatabaseProductVersion();
  }

  /**
   * Возвращает наименование драйвера
   */
  public synchronized String getDriverName () throws Exception {
    DatabaseMetaData dbmd = mConn.getMetaData();

    return dbmd.getDriverName();
  }

  /**
   * Возвращает версию драйвера
   */
  public synchronized String getDriverVersion () throws Exception {
    DatabaseMetaData dbmd = mConn.getMetaData();

    return dbmd.getDriverVersion();
  }

  /**
   * Удаление группы
   */
  public synchronized void deleteGroup (String id) throws Exception {
    // Membership rows in grp_addr are deleted before the group row, so no link is left pointing at
    // a removed group. Both deletes share one transaction: if either fails, both are rolled back
    // and the exception is rethrown.
    try {
      PreparedStatement ps = mConn.prepareStatement(
                                       new StringBuffer("delete from ")
                                         .append(mSchema)
                                         .append("grp_addr where GRP_ID = ?")
                                         .toString()
                                       );
      ps.setString(1, id);
      ps.execute();
      ps.close();

      ps = mConn.prepareStatement(
                 new StringBuffer("delete from ")
                   .append(mSchema)
                   .append("groups where ID = ?")
                   .toString()
                 );
      ps.setString(1, id);
      ps.execute();
      ps.close();

      mConn.commit();
    } catch (Exception e) {
      try {
        // A failure during rollback is only printed, so the exception that the caller receives is
        // always the original one.
        mConn.rollback();
      } catch (Exception exc) {
        exc.printStackTrace();
      }

      throw e;
    }
  }

  /**
   * Delete lost imap messages
   */
  public synchronized void deleteLostImapMessages (Hashtable htuids, IFolder iFolder) throws Exception {
    // Scans every stored row of this IMAP folder and deletes each row that the server no longer
    // accounts for; this method itself never commits.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("select ID, MSG_UID, SRV_HASH from ")
                               .append(mSchema)
                               .append("messages where FOLDER_ID = ?")
                               .toString()
                             );
                 ps.setString(1, iFolder.getId());

    ResultSet rs = ps.executeQuery();

    while (rs.next()) {
      String id      = rs.getString(1);
      String msgUid  = rs.getString(2);
      String srvHash = rs.getString(3);

      // A row survives only if it was stored under the folder's current UIDVALIDITY (kept in
      // SRV_HASH) and its UID is a key of htuids. For example, after the server changes
      // UIDVALIDITY every row fails the first test and is deleted, and a UID missing from htuids
      // is deleted even under an unchanged UIDVALIDITY.
      if (   ComUtils.nvl(iFolder.uidVal).equals(srvHash)
          && htuids.containsKey(msgUid)
         )
        continue;

      // deleteMessage runs on the same connection while rs is still open over this folder's rows.
      deleteMessage(id, false);
    }
  }

  /**
   * Сохранение данных о папке
   */
  public synchronized Folder saveFolder (Folder folder) throws Exception {
    // saveFolderNC writes the row without committing, so saveImapFolderNC can reuse it inside its
    // own transaction; this wrapper adds the commit.
    folder = saveFolderNC(folder);

    mConn.commit();

    return folder;
  }

  /**
   * Сохранение данных о папке. Без коммита
   */
  protected Folder saveFolderNC (Folder folder) throws Exception {
    PreparedStatement ps = null;

    // A non-empty ID means the folder exists and is updated in place; a null or empty ID selects
    // the insert path.
    if (   folder.getId() != null
        && !folder.getId().equals("")
       ) {
      ps = mConn.prepareStatement(
                 new StringBuffer("update ")
                   .append(mSchema)
                   .append("folders set NAME = ?,")
                   .append(" FLD_ID = ?, FTYPE = ? where ID = ?")
                   .toString()
                 );

      ps.setString(1, folder.getName());
      ps.setString(2, folder.getFldId());
      // FTYPE is a char stored as a one-character string, and selectFolder reads it back with
      // charAt(0).
      ps.setString(3, String.valueOf(folder.getFType()));
      ps.setString(4, folder.getId());
    } else {
      String sql = null;
      // Here id is a parameter offset, not a key. It is 0 when the database generates the key, and
      // 1 when an explicit ID column takes parameter 1, which moves NAME to 2, FLD_ID to 3 and
      // FTYPE to 4.
      int id = 0;

      if (isIdAutoincremented()) {
        sql = new StringBuffer("insert into ")
                .append(mSchema)
                .append("folders (NAME, FLD_ID, FTYPE) values (?, ?, ?)")
                .toString();
      } else {
        id = 1;

        sql = new StringBuffer("insert into ")
                .append(mSchema)
                .append("folders (ID, NAME, FLD_ID, FTYPE) values (?, ?, ?, ?)")
                .toString();
      }

      ps = mConn.prepareStatement(sql);

      // The key from getId is stored on the folder before binding, so the caller sees the new ID
      // without a further lookup.
      if (!isIdAutoincremented()) {
        folder.setId(getId());

        ps.setString(1, folder.getId());
      }

      ps.setString(1 + id, folder.getName());
      ps.setString(2 + id, folder.getFldId());
      ps.setString(3 + id, String.valueOf(folder.getFType()));
    }

    ps.execute();
    ps.close();

    // Only the autoincrement insert reaches this point with an empty ID; getLastInsertedId is
    // called straight after the insert on the same connection to fetch this row's key.
    if (   folder.getId() == null
        || folder.getId().equals("")
       )
      folder.setId(getLastInsertedId());

    return folder;
  }

  /**
   * Чтение данных о папке
   */
  public synchronized Folder getFolder (String id) throws Exception {
    Folder folder = null;

    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer(SEL_FOLDER)
                               .append(mSchema)
                               .append("folders where ID = ?")
                               .toString()
                             );
                 ps.setString(1, id);

    ResultSet resultset = ps.executeQuery();

    // Returns null when no folder has this ID.
    if (resultset.next()) {
      folder = selectFolder(resultset);
    }

    resultset.close();
    ps.close();

    return folder;
  }

  /**
   * Получение списка контактов: не входящих в группу (variant 0) или входящих в нее (variant 1)
   */
  public synchronized Vector getAddressList1 (String searchStr, String orderBy, int limit
                                             ,String grpId
                                             ,int variant) throws Exception {
    // Builds one of two queries. Variant 0 lists contacts, excluding members of grpId when a group
    // is given; variant 1 lists only members of grpId.
    String sqlQuery = null;

    if (variant == 0) {
      if (grpId != null) {
        sqlQuery
          = new StringBuffer("select ID, FNAME, LNAME, EMAIL from ")
                       .append(mSchema)
                       .append("addresses a where not exists (select 1 from ")
                       .append(mSchema)
                       .append("grp_addr")
                       .append(" where GRP_ID = ? and ADDR_ID = a.ID)")
                       .toString();
      } else {
        sqlQuery
          = new StringBuffer("select ID, FNAME, LNAME, EMAIL from ")
                       .append(mSchema)
                       .append("addresses")
                       .toString();
      }
    } else if (variant == 1) {
        // Membership listing needs a group, so without one the method returns null instead of a
        // list.
        if (grpId == null) {
          return null;
        }

        // This query selects a fifth constant column 0, which the row builder below does not read.
        sqlQuery
          = new StringBuffer("select a.ID, a.FNAME, a.LNAME, a.EMAIL, 0 from ")
                       .append(mSchema)
                       .append("addresses a, ")
                       .append(mSchema)
                       .append("grp_addr g")
                       .append(" where GRP_ID = ? and g.ADDR_ID = a.ID")
                       .toString();
    }

    String whereClause = "";

    // searchStr is a ready-made SQL condition, not a bound value: the whole text is uppercased and
    // appended after where or and, for example UPPER(EMAIL) LIKE '%ANN%'.
    if (searchStr != null) {
      searchStr = searchStr.toUpperCase();

      // with a group the query already has its where
      whereClause = new StringBuffer(grpId != null ? " and " : " where ")
                      .append(searchStr)
                      .toString();
    }

    if (orderBy == null) {
      orderBy = "";
    }

    // Both a null and an empty orderBy fall back to "id desc", newest contacts first.
    if (orderBy.length() == 0) {
      orderBy = "id desc";
    }

    String orderByClause = new StringBuffer(" order by ")
                             .append(orderBy)
                             .toString();

    sqlQuery = new StringBuffer(String.valueOf(sqlQuery))
                 .append(whereClause)
                 .append(orderByClause)
                 .toString();

    PreparedStatement ps = mConn.prepareStatement(sqlQuery);

    // Only the two group queries contain a placeholder, so grpId is bound exactly when it was used
    // to build the SQL.
    if (grpId != null) {
      ps.setString(1, grpId);
    }

    ResultSet rs = ps.executeQuery();

    Vector data = new Vector(100);
    int count = 0;

    while (rs.next()) {
      count++;

      // A limit of -1 means no limit. Otherwise the loop stops on reading row limit+1, so at most
      // limit rows are returned; for example limit 2 keeps rows 1 and 2.
      if (   limit != -1
          && count > limit) {
        break;
      }

      Vector row = new Vector(3);

      row.add(rs.getString(1));

      String fname = ComUtils.nvl(rs.getString(2));
      String lname = ComUtils.nvl(rs.getString(3));

      // The display name joins first and last name with a space only when both are present: "Ann"
      // with "" gives "Ann", "Ann" with "Lee" gives "Ann Lee". ComUtils.nvl is applied to both
      // before the length checks.
      if (   fname.length() == 0
          || lname.length() == 0
         ) {
        row.add(new StringBuffer(fname).append(lname).toString());
      } else {
        row.add(new StringBuffer(fname).append(" ")
                                       .append(lname)
                                       .toString()
               );
      }

      row.add(rs.getString(4));

      // Each row holds the contact ID, the display name and EMAIL, in that order.
      data.add(row);
    }

    rs.close();

    return data;
  }

  /**
   * Получение списка контактов и групп
   */
  public synchronized Vector getContactsList (String searchStr, String orderBy, int limit) throws Exception {
    // Unions contacts, tagged 0 in the fifth column, with groups, tagged 1; for a group NAME fills
    // the first-name slot and the last name and email are empty strings.
    StringBuffer sb = new StringBuffer("select ID, FNAME, LNAME, EMAIL, 0 from ");
                 sb.append(mSchema)
                   .append("addresses");

    // A search adds three LIKE placeholders, two in the contact branch and one in the group
    // branch; all three are bound below to the same pattern.
    if (   searchStr != null
        && !searchStr.equals("")
       )
      sb.append(" where UPPER(FNAME || ' ' || LNAME) like ?")
        .append(" or UPPER(EMAIL) like ?");

                 sb.append(" union all select ID, NAME, '', '', 1 from ")
                   .append(mSchema)
                   .append("groups");

    if (   searchStr != null
        && !searchStr.equals("")
       )
                 sb.append(" where UPPER(NAME) like ?");

    PreparedStatement ps = mConn.prepareStatement(sb.toString());

    if (   searchStr != null
        && !searchStr.equals("")
       ) {
      // Matching is case-insensitive because both sides are uppercased: a search for "ann" becomes
      // "%ANN%", compared with UPPER of the names or email.
      String pattern = new StringBuffer("%")
                         .append(searchStr.toUpperCase())
                         .append("%")
                         .toString();

      ps.setString(1, pattern);
      ps.setString(2, pattern);
      ps.setString(3, pattern);
    }

    ResultSet rs = ps.executeQuery();

    Vector data = new Vector(100);
    int count = 0;

    while (rs.next()) {
      count++;

      if (   limit != -1
          && count > limit) {
        break;
      }

      // Row layout is ID, display name, EMAIL and the type tag as a string, "0" for a contact and
      // "1" for a group.
      Vector row = new Vector(4);

      row.add(rs.getString(1));

      String fname = ComUtils.nvl(rs.getString(2));
      String lname = ComUtils.nvl(rs.getString(3));

      if (   fname.length() == 0
          || lname.length() == 0
         ) {
        row.add(new StringBuffer(fname).append(lname).toString());
      } else {
        row.add(new StringBuffer(fname).append(" ")
                                       .append(lname)
                                       .toString()
               );
      }

      row.add(rs.getString(4));
      row.add(rs.getString(5));

      data.add(row);
    }

    rs.close();

    return data;
  }

  /**
   * Чтение данных о дочерних папках
   */
  public synchronized Folder[] getFoldersChildren (String id) throws Exception {
    // Children are matched by FLD_ID, the parent's ID. The collected Vector is then copied into an
    // array of exact size, which is empty when the folder has no children.
    Vector result = new Vector();

    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("select ID, NAME, FLD_ID, FTYPE from ")
                               .append(mSchema)
                               .append("folders where FLD_ID = ?")
                               .toString()
                             );
                 ps.setString(1, id);

    ResultSet rs = ps.executeQuery();

    while (rs.next()) {
      result.add(selectFolder(rs));
    }

    rs.close();
    ps.close();

    Folder[] folders = new Folder[result.size()];
    Enumeration en = result.elements();
    int i = 0;

    while (en.hasMoreElements()) {
      folders[i] = (Folder) en.nextElement();
      i++;
    }

    return folders;
  }

  /**
   * Чтение данных о дочерних IMAP папках
   */
  public synchronized IFolder[] getImapFoldersChildren (String id) throws Exception {
    // Same pattern as getFoldersChildren, but for imap_flds rows mapped through selectImapFolder.
    Vector result = new Vector();

    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer(SEL_IFOLDER)
                               .append(mSchema)
                               .append("imap_flds where FLD_ID = ?")
                               .toString()
                             );
                 ps.setString(1, id);

    ResultSet rs = ps.executeQuery();

    while (rs.next()) {
      result.add(selectImapFolder(rs));
    }

    rs.close();
    ps.close();

    IFolder[] iFolders = new IFolder[result.size()];

    Enumeration en = result.elements();
    int i = 0;

    while (en.hasMoreElements()) {
      iFolders[i] = (IFolder) en.nextElement();
      i++;
    }

    return iFolders;
  }

  /**
   * Returns null when no group has this ID.
   */
  public synchronized Group getGroup (String id) throws Exception {
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("select ID, NAME, COMMENTS from ")
                               .append(mSchema)
                               .append("groups where id = ?")
                               .toString()
                             );
                 ps.setString(1, id);

    ResultSet resultset = ps.executeQuery();
    Group grp = null;

    if (resultset.next()) {
      grp = new Group();

      grp.id       = resultset.getString(1);
      grp.name     = resultset.getString(2);
      grp.comments = resultset.getString(3);
    }

    ps.close();
    resultset.close();

    return grp;
  }

  /**
   * Получение Emailov группы контактов
   */
  public synchronized String getGroupAddresses (String id) throws Exception {
    // Each member email is followed by ", ", so two members give "a@x, b@y, " with a trailing
    // separator, and a group without members gives an empty string.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("select a.EMAIL from ")
                              .append(mSchema)
                              .append("addresses a, ")
                              .append(mSchema)
                              .append("grp_addr ga where ga.GRP_ID = ? and ga.ADDR_ID = a.ID")
                              .toString()
                             );
                 ps.setString(1, id);

    ResultSet rs = ps.executeQuery();
    StringBuffer sb = new StringBuffer();

    while(rs.next()) {
      sb.append(rs.getString(1))
        .append(", ");
    }

    ps.close();
    rs.close();

    return sb.toString();
  }

  /**
   * Each of these well-known folder getters resolves its folder by a fixed name and creates it on
   * first use, so the first call may insert and commit a folders row.
   */
  public synchronized String getLocalFolder () throws Exception {
    return getOrCreateFolderId(Folder.FOLDER_LOCAL);
  }

  public synchronized String getInboxFolder () throws Exception {
    return getOrCreateFolderId(Folder.FOLDER_INBOX);
  }

  public synchronized String getOutboxFolder () throws Exception {
    return getOrCreateFolderId(Folder.FOLDER_OUTBOX);
  }

  public synchronized String getDraftFolder () throws Exception {
    return getOrCreateFolderId(Folder.FOLDER_DRAFT);
  }

  public synchronized String getSentFolder () throws Exception {
    return getOrCreateFolderId(Folder.FOLDER_SENT);
  }

  public synchronized String getTrashFolder () throws Exception {
    return getOrCreateFolderId(Folder.FOLDER_TRASH);
  }

  /**
   * Сохранение Группы
   */
  public synchronized Group saveGroup (Group grp, String[] addrs) throws Exception {
    // The group row and its membership are written in one transaction; any failure rolls back both
    // and rethrows.
    try {
      PreparedStatement ps = null;

      if (   grp.id != null
          && !grp.id.equals("")
         ) {
        ps = mConn.prepareStatement(
                   new StringBuffer("update ")
                     .append(mSchema)
                     .append("groups set NAME = ?, COMMENTS = ? where ID = ?")
                     .toString()
                   );

        ps.setString(1, grp.name);
        ps.setString(2, grp.comments);
        ps.setString(3, grp.id);
      } else {
        String sql = null;
        int id = 0;

        if (isIdAutoincremented()) {
          sql = new StringBuffer("insert into ")
                  .append(mSchema)
                  .append("groups (NAME, COMMENTS) values (?, ?)")
                  .toString();
        } else {
          id = 1;

          sql = new StringBuffer("insert into ")
                  .append(mSchema)
                  .append("groups (ID, NAME, COMMENTS) values (?, ?, ?)")
                  .toString();
        }

        ps = mConn.prepareStatement(sql);

        if (!isIdAutoincremented()) {
          grp.id = getId();

          ps.setString(1, grp.id);
        }

        ps.setString(1 + id, grp.name);
        ps.setString(2 + id, grp.comments);
      }

      ps.execute();
      ps.close();

      // On the autoincrement path the new group ID is only known here, and the membership rows
      // below need it.
      if (   grp.id == null
          || grp.id.length() == 0
          ) {
        grp.id = getLastInsertedId();
      }

      // удаляем старые адреса
      ps = mConn.prepareStatement(
                 new StringBuffer("delete from ")
                   .append(mSchema)
                   .append("grp_addr where GRP_ID = ?")
                   .toString()
                 );
      // Membership is replaced wholesale: all old links are dropped first, so a null addrs leaves
      // the group with no members, just as an empty array does.
      ps.setString(1, grp.id);
      ps.execute();
      ps.close();

      // добавляем адреса
      if (addrs != null) {
        ps = mConn.prepareStatement(
                   new StringBuffer("insert into ")
                     .append(mSchema)
                     .append("grp_addr (GRP_ID, ADDR_ID) values (?, ?)")
                     .toString()
                   );

        // One prepared insert is reused for every address; a repeated address in addrs is passed
        // to the database as is.
        for (int i = 0; i < addrs.length; i++) {
          ps.setString(1, grp.id);
          ps.setString(2, addrs[i]);
          ps.execute();
        }

        ps.close();
      }

      mConn.commit();
    } catch (Exception e) {
      try {
        mConn.rollback();
      } catch (Exception exc) {
        exc.printStackTrace();
      }

      throw e;
    }

    return grp;
  }

  /**
   * Сохранение контакта
   */
  public synchronized Address saveAddress (Address addr) throws Exception {
    // Same update-or-insert pattern as saveFolderNC, with eleven contact columns; the method
    // commits at the end.
    PreparedStatement ps = null;

    if (   addr.id != null
        && !addr.id.equals("")
       ) {
      ps = mConn.prepareStatement(
                 new StringBuffer("update ")
                   .append(mSchema)
                   .append("addresses set FNAME = ?, LNAME = ?, MNAME = ?,")
                   .append(" EMAIL = ?, HOME_COUNTRY = ?, HOME_REGION = ?,")
                   .append(" HOME_CITY = ?, HOME_INDEX = ?, HOME_STREET = ?,")
                   .append(" HOME_PHONE = ?, MOBILE_PHONE = ? where ID = ?")
                   .toString()
                  );

      ps.setString(1, addr.fname);
      ps.setString(2, addr.lname);
      ps.setString(3, addr.mname);
      ps.setString(4, addr.email);
      ps.setString(5, addr.homeCountry);
      ps.setString(6, addr.homeRegion);
      ps.setString(7, addr.homeCity);
      ps.setString(8, addr.homeIndex);
      ps.setString(9, addr.homeStreet);
      ps.setString(10, addr.homePhone);
      ps.setString(11, addr.mobilePhone);
      ps.setString(12, addr.id);
    } else {
      String sql = null;
      int id = 0;

      if (isIdAutoincremented()) {
        sql = new StringBuffer("insert into ")
                .append(mSchema)
                .append("addresses (FNAME, LNAME, MNAME,")
                .append(" EMAIL, HOME_COUNTRY, HOME_REGION,")
                .append(" HOME_CITY, HOME_INDEX, HOME_STREET,")
                .append(" HOME_PHONE, MOBILE_PHONE)")
                .append(" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
                .toString();
      } else {
        // The explicit ID takes parameter 1, which moves FNAME through MOBILE_PHONE to parameters
        // 2 to 12.
        id = 1;

        sql = new StringBuffer("insert into ")
                .append(mSchema)
                .append("addresses (ID, FNAME, LNAME, MNAME,")
                .append(" EMAIL, HOME_COUNTRY, HOME_REGION,")
                .append(" HOME_CITY, HOME_INDEX, HOME_STREET,")
                .append(" HOME_PHONE, MOBILE_PHONE)")
                .append(" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
                .toString();
      }

      ps = mConn.prepareStatement(sql);

      if (!isIdAutoincremented()) {
        addr.id = getId();

        ps.setString(1, addr.id);
      }

      ps.setString(1 + id, addr.fname);
      ps.setString(2 + id, addr.lname);
      ps.setString(3 + id, addr.mname);
      ps.setString(4 + id, addr.email);
      ps.setString(5 + id, addr.homeCountry);
      ps.setString(6 + id, addr.homeRegion);
      ps.setString(7 + id, addr.homeCity);
      ps.setString(8 + id, addr.homeIndex);
      ps.setString(9 + id, addr.homeStreet);
      ps.setString(10 + id, addr.homePhone);
      ps.setString(11 + id, addr.mobilePhone);
    }

    ps.execute();
    ps.close();

    if (   addr.id == null
        || addr.id.equals("")
       ) {
      addr.id = getLastInsertedId();
    }

    mConn.commit();

    return addr;
  }

  /**
   * Список папок
   */
  public synchronized Vector getFolderList () throws Exception {
    // getLocalFolder makes sure the local root exists and returns its ID. The query then returns
    // every local-type folder except that root.
    String localFldId = getLocalFolder();

    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("select ID, NAME, FLD_ID, FTYPE from ")
                               .append(mSchema)
                               .append("folders")
                               .append(" WHERE ID <> ? AND FTYPE = '")
                               .append(Folder.FTYPE_LOCAL)
                               .append("'")
                               .toString()
                             );
                 ps.setString(1, localFldId);

    ResultSet resultset = ps.executeQuery();
    Vector rows = new Vector();

    while (resultset.next()) {
      rows.add(selectFolder(resultset));
    }

    resultset.close();
    ps.close();

    return rows;
  }

  /**
   * Список всех папок
   */
  public synchronized Vector getAllFolderList () throws Exception {
    // No filter: every folder of every type, in database order.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("select ID, NAME, FLD_ID, FTYPE from ")
                               .append(mSchema)
                               .append("folders")
                               .toString()
                             );

    ResultSet resultset = ps.executeQuery();
    Vector rows = new Vector(10);

    while (resultset.next()) {
      rows.add(selectFolder(resultset));
    }

    resultset.close();
    ps.close();

    return rows;
  }

  /**
   * Возвращает Схему базы данных
   */
  public synchronized int getSchemaVersion () throws Exception {
    // Detects the schema in two stages. A settings table, looked up in lower and in upper case
    // because getTables matches the stored name pattern, means at least 1.0.3; the schema_version
    // setting then refines the result.
    int result = SCHEMA_EMPTY;
    DatabaseMetaData dbmd = mConn.getMetaData();
    ResultSet resultset = dbmd.getTables(null, null, "settings", new String[] {"TABLE"});

    if (resultset.next()) {
      result = SCHEMA_1_0_3;
    }

    resultset.close();
    resultset = dbmd.getTables(null, null, "SETTINGS", new String[] {"TABLE"});

    if (resultset.next()) {
      result = SCHEMA_1_0_3;
    }

    resultset.close();

    // No settings table means an empty database. A settings table without a schema_version value
    // means the oldest versioned layout, 1.0.3.
    if (result == SCHEMA_EMPTY) {
      return result;
    } else {
      String schemaVer = getSettingsValue("schema_version");

      if (schemaVer == null) {
        return result;
      }

      // "2.1.0" maps to SCHEMA_RELEASE; the chain below then matches nothing and keeps that
      // result. For example "1.1.2" gives SCHEMA_1_1_2 (5), and an unrecognised string keeps
      // SCHEMA_1_0_3.
      if (schemaVer.equals("2.1.0")) {
        result = SCHEMA_RELEASE;
      }

      if (schemaVer.equals("2.0.0")) {
        result = SCHEMA_2_0_0;
      } else if (schemaVer.equals("1.2.1")) {
        result = SCHEMA_1_2_1;
      } else if (schemaVer.equals("1.2.0")) {
        result = SCHEMA_1_2_0;
      } else if (schemaVer.equals("1.1.3")) {
        result = SCHEMA_1_1_3;
      } else if (schemaVer.equals("1.1.2")) {
        result = SCHEMA_1_1_2;
      } else if (schemaVer.equals("1.1.1")) {
        result = SCHEMA_1_1_1;
      } else if (schemaVer.equals("1.1.0")) {
        result = SCHEMA_1_1_0;
      } else if (schemaVer.equals("1.0.4")) {
        result = SCHEMA_1_0_4;
      }

      return result;
    }
  }

  /**
   * Выполнение операторов из предоставлемого массива
   */
  public synchronized void execSqlArray (String[] sqls) throws Exception {
    // Runs the statements in order, each on a fresh Statement, and echoes each to standard output.
    // A failure throws out of the loop and the remaining statements do not run; nothing here
    // commits.
    for (int i = 0; i < sqls.length; i++) {
      Statement stmt = mConn.createStatement();

      System.out.println("Executing statement:");
      System.out.println("\t" + sqls[i]);
      System.out.flush();

      stmt.execute(sqls[i]);
      System.out.println("OK!");

      System.out.flush();

      stmt.close();
    }
  }

  // ########################################################################
  // ####################  Сообщения  #######################################
  // ########################################################################

  public synchronized Vector getMessageList (String folderId, String searchStr, String orderBy, int limit
                                            ) throws Exception {
    // Delegates with no content search and no progress bar.
    return getMessageList(folderId, searchStr, orderBy, limit, null, null, null);
  }

  /**
   * Получение списка сообщений
   */
  public synchronized Vector getMessageList (String folderId, String searchStr, String orderBy, int limit,
                                             ContentSearchEngine cse, String contentSearchText, JProgressBar progressBar
                                            ) throws Exception {
    // This column list must stay in step with the positional reads in selectMessage.
    StringBuffer sb = new StringBuffer("select ID, ADDR_FROM, ADDR_TO, ADDR_CC, ADDR_BCC, SUBJECT,");
                 sb.append(" SENT_DATE, RECEIVED_DATE, MSG_SIZE, MESSAGE_ID, MSG_UID, HAS_ATT, FOLDER_ID, HDR, CODEPAGE, SRV_HASH,")
                   .append(" IMPORTANCE, SRC_PLACE, ACNT_ID, SF_ANSW, SF_SEEN, SF_FLAG, SF_DEL, SF_DRAFT,")
                   .append(" DM_STAT")
                   .append(" from ")
                   .append(mSchema)
                   .append("messages");

    // Rows with HDR 'D' are excluded from every listing.
    StringBuffer whereClause = new StringBuffer(" where HDR != 'D'");

    if (folderId != null) {
      whereClause.append(" and FOLDER_ID = ?");
    }

    // searchStr is raw SQL wrapped in parentheses, so an OR inside it cannot escape the
    // surrounding AND chain.
    if (searchStr != null) {
      whereClause.append(" and (").append(searchStr).append(")");
    }

    sb.append(whereClause);

    if (   orderBy == null
        || orderBy.equals("")
       ) {
      orderBy = "id desc";
    }

    String orderByClause = new StringBuffer(" order by ")
                             .append(orderBy)
                             .toString();

    sb.append(orderByClause);

    PreparedStatement ps = mConn.prepareStatement(sb.toString());

    if (folderId != null) {
      ps.setString(1, folderId);
    }

    ResultSet rs = ps.executeQuery();
    Vector data = new Vector(50);

    // A content search ignores the row limit, because whether a message matches is only known
    // after loading it.
    if (   cse != null
        && contentSearchText != null
       ) {
      limit = -1;
    }

    // The bar starts with a maximum of 30 and grows by half whenever count passes it, 30 to 45 to
    // 67 to 100, so the value never exceeds the maximum while the total row count is unknown.
    int progressMax = 30;

    if (progressBar != null) {
      progressBar.setMaximum(progressMax);
    }

    int count = 0;

    while (rs.next()) {
      count++;

      if (   limit != -1
          && count > limit) {
        break;
      }

      MessageRow mr = selectMessage(rs);

      if (   cse != null
          && contentSearchText != null
         ) {
        // Only messages with a complete stored source are searched; header-only and partial rows
        // are skipped, not returned.
        if (mr.hdr == MessageRow.HDR_COMPLETE) {
          if (cse.searchContent(loadMessage(mr.id), mr.codepage, contentSearchText)) {
            data.add(mr);
          }
        }
      } else {
        data.add(mr);
      }

      if (progressBar != null) {
        if (count > progressMax) {
          progressMax = (int) (progressMax * 1.5);

          progressBar.setMaximum(progressMax);
        }

        progressBar.setValue(count);
      }
    }

    // Setting the value to the maximum fills the bar at the end, however many rows were read.
    if (progressBar != null) {
      progressBar.setValue(progressMax);
    }

    rs.close();
    ps.close();

    return data;
  }

  /**
   * Returns null when no message has this ID; selectMessage(ps) closes the statement.
   */
  public synchronized MessageRow getMessageRow (String id) throws Exception {
    String sqlQuery = new StringBuffer("select ID, ADDR_FROM, ADDR_TO, ADDR_CC, ADDR_BCC, SUBJECT,")
                        .append(" SENT_DATE, RECEIVED_DATE, MSG_SIZE, MESSAGE_ID, MSG_UID, HAS_ATT, FOLDER_ID, HDR, CODEPAGE, SRV_HASH,")
                        .append(" IMPORTANCE, SRC_PLACE, ACNT_ID, SF_ANSW, SF_SEEN, SF_FLAG, SF_DEL, SF_DRAFT,")
                        .append(" DM_STAT")
                        .append(" from ")
                        .append(mSchema)
                        .append("messages where ID = ?")
                        .toString();

    PreparedStatement ps = mConn.prepareStatement(sqlQuery);
                 ps.setString(1, id);

    return selectMessage(ps);
  }

  /**
   * Finds a message by UID stored under the given UIDVALIDITY (SRV_HASH), optionally only with IDs
   * above hwmId and only inside folder.
   */
  public synchronized MessageRow getMessageByUid (String uid, long uidValidity,
                                                  String hwmId, Folder folder) throws Exception {
    String hwmStr = "";

    // hwmId is spliced into the SQL as text rather than bound, so it takes no parameter slot and
    // the folder ID is always parameter 3.
    if (hwmId != null) {
      hwmStr = " and ID > " + hwmId;
    }

    StringBuffer sb = new StringBuffer("select ID, ADDR_FROM, ADDR_TO, ADDR_CC, ADDR_BCC, SUBJECT,");
                 sb.append(" SENT_DATE, RECEIVED_DATE, MSG_SIZE, MESSAGE_ID, MSG_UID, HAS_ATT, FOLDER_ID, HDR, CODEPAGE, SRV_HASH,")
                   .append(" IMPORTANCE, SRC_PLACE, ACNT_ID, SF_ANSW, SF_SEEN, SF_FLAG, SF_DEL, SF_DRAFT,")
                   .append(" DM_STAT")
                   .append(" from ")
                   .append(mSchema)
                   .append("messages where MSG_UID = ? and SRV_HASH = ?")
                   .append(hwmStr);

    if (folder != null) {
      sb.append(" and folder_id = ?");
    }

    String sqlQuery = sb.toString();

    PreparedStatement ps = mConn.prepareStatement(sqlQuery);
                 ps.setString(1, uid);
                 ps.setLong(2, uidValidity);

    // Only the first matching row is mapped, through selectMessage(ps).
    if (folder != null) {
      ps.setString(3, folder.getId());
    }

    return selectMessage(ps);
  }

  /**
   * Executes ps, maps the first row if there is one, and closes both the result set and the
   * statement, so callers must not reuse ps.
   */
  protected MessageRow selectMessage (PreparedStatement ps) throws Exception {
    ResultSet rs = ps.executeQuery();
    MessageRow mr = null;

    if (rs.next()) {
      mr = selectMessage(rs);
    }

    rs.close();
    ps.close();

    return mr;
  }

  /**
   * k walks the columns in the SEL_MESSAGE order; a new column means shifting every later read by
   * one.
   */
  protected MessageRow selectMessage (ResultSet rs) throws Exception {
    MessageRow mr = new MessageRow();

    int k = 1;

    mr.id           = rs.getString(k++);
    mr.addrFrom     = rs.getString(k++);
    mr.addrTo       = rs.getString(k++);
    mr.addrCc       = rs.getString(k++);
    mr.addrBcc      = rs.getString(k++);
    mr.subject      = rs.getString(k++);
    mr.sentDate     = rs.getString(k++);
    mr.receivedDate = rs.getString(k++);
    mr.msgSize      = rs.getInt(k++);
    mr.messageId    = rs.getString(k++);
    mr.msgUid       = rs.getString(k++);
    mr.hasAtt       = rs.getString(k++);
    mr.folderId     = rs.getString(k++);
    // HDR and DM_STAT are one-character codes; a NULL value in either throws NullPointerException
    // at charAt.
    mr.hdr          = rs.getString(k++).charAt(0);
    mr.codepage     = rs.getString(k++);
    // SRV_HASH holds the IMAP UIDVALIDITY and is read as a long; JDBC's getLong gives 0 for NULL,
    // which shouldDelOnlyMscSrc treats as a non-IMAP message.
    mr.uidValidity  = rs.getLong(k++);
    mr.importance   = rs.getString(k++);
    mr.srcPlace     = rs.getString(k++);
    mr.acntId       = rs.getString(k++);
    // getBoolean maps a NULL flag to false.
    mr.sfAnsw       = rs.getBoolean(k++);
    mr.sfSeen       = rs.getBoolean(k++);
    mr.sfFlag       = rs.getBoolean(k++);
    mr.sfDel        = rs.getBoolean(k++);
    mr.sfDraft      = rs.getBoolean(k++);
    mr.dmStat       = rs.getString(k++).charAt(0);

    return mr;
  }

  public synchronized String getMessageCodepage (String id) throws Exception {
    String sqlQuery = new StringBuffer("select CODEPAGE from ")
                        .append(mSchema)
                        .append("messages where ID = ?")
                        .toString();
    PreparedStatement ps = mConn.prepareStatement(sqlQuery);
                      ps.setString(1, id);

    ResultSet rs = ps.executeQuery();
    // The "koi8-r" default applies only when the message row is missing; an existing row with a
    // NULL CODEPAGE returns null.
    String codepage = "koi8-r";

    if (rs.next()) {
      codepage = rs.getString(1);
    }

    ps.close();
    rs.close();

    return codepage;
  }

  /**
   * Получение настройки по ключу
   */
  public synchronized String getSettingsValue (String name) throws Exception {
      PreparedStatement ps = mConn.prepareStatement(
                               new StringBuffer("Select ID, VALUE from ")
                                 .append(mSchema)
                                 .append("settings where NAME = ?")
                                 .toString()
                               );

                   ps.setString(1, name);

      ResultSet rs = ps.executeQuery();
      // Returns null when the name is absent; if several rows share the name, the first row the
      // database returns wins.
      String value = null;

      if (rs.next()) {
        value = rs.getString(2);
      }

      ps.close();
      rs.close();

    return value;
  }

  public synchronized void setDatabaseUrl (String URL) {
    mConnString = URL;
  }

  public synchronized void setSchema (String schema) {
    // Appends the dot separator so that queries can write mSchema and the table name directly. A
    // null schema becomes the prefix "null." through String.valueOf.
    mSchema = new StringBuffer(String.valueOf(schema))
                .append(".")
                .toString();
  }

  /**
   * Проверка подключения к базе данных
   */
  public synchronized boolean isConnected () throws Exception {
    if (mConn == null)  return false;

    if (mConn.isClosed()) return false;

    return true;
  }

  // ########################################################################
  // ####################  Контакты  ########################################
  // ########################################################################

  public synchronized Vector getAddressList (String searchStr, String orderBy, int limit) throws Exception {
    // Same search and order handling as getAddressList1, but each row carries all twelve contact
    // columns in query order.
    String sqlQuery = new StringBuffer("select ID, FNAME, LNAME, MNAME, EMAIL, HOME_COUNTRY, HOME_REGION,")
                        .append(" HOME_CITY, HOME_INDEX, HOME_STREET, HOME_PHONE, MOBILE_PHONE from ")
                        .append(mSchema)
                        .append("addresses")
                        .toString();
    String whereClause = "";

    if (searchStr != null) {
      searchStr = searchStr.toUpperCase();

      whereClause = new StringBuffer(" where ")
                      .append(searchStr)
                      .toString();
    }

    if (orderBy == null) {
      orderBy = "";
    }

    if (orderBy.length() == 0) {
      orderBy = "id desc";
    }

    String orderByClause = new StringBuffer(" order by ")
                             .append(orderBy)
                             .toString();

    sqlQuery = new StringBuffer(sqlQuery)
                 .append(whereClause)
                 .append(orderByClause)
                 .toString();

    PreparedStatement ps = mConn.prepareStatement(sqlQuery);
    ResultSet         rs = ps.executeQuery();
    Vector data = new Vector(100);
    int count = 0;

    while (rs.next()) {
      count++;

      if (   limit != -1
          && count > limit) {
        break;
      }

      // The capacity of 7 is only an initial size; all twelve columns are added and the Vector
      // grows as needed.
      Vector row = new Vector(7);

      for (int i = 1; i <= 12; i++) {
        row.add(rs.getString(i));
      }

      data.add(row);
    }

    rs.close();

    return data;
  }

  /**
   * Чтение настроек IMAP аккаунтов
   */
  public synchronized Vector getImapAccountList () throws Exception {
    // Selects accounts whose SERVER_TYPE is exactly 'imap' and maps each row with selectAccount.
    Vector result = new Vector();

    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer(SEL_ACCOUNT)
                               .append(mSchema)
                               .append("accounts where SERVER_TYPE = 'imap'")
                               .toString()
                             );

    ResultSet rs = ps.executeQuery();

    while (rs.next()) {
      result.add(selectAccount(rs));
    }

    rs.close();
    ps.close();

    return result;
  }

  /**
   * Получение списка аккаунтов
   */
  public synchronized Vector getAccountList (String searchStr, String orderBy) throws Exception {
    // Rows hold ID, NAME and STATUS. searchStr is appended verbatim as a condition, and only a
    // null orderBy is replaced by "id".
    String sqlQuery = new StringBuffer("select ID, NAME, STATUS from ")
                        .append(mSchema)
                        .append("accounts")
                        .toString();

    if (searchStr != null) {
      sqlQuery = new StringBuffer(sqlQuery)
                   .append(" where ")
                   .append(searchStr)
                   .toString();
    }

    if (orderBy == null) {
      orderBy = "id";
    }

    sqlQuery = new StringBuffer(sqlQuery)
                 .append(" order by ")
                 .append(orderBy)
                 .toString();

    PreparedStatement ps = mConn.prepareStatement(sqlQuery);
    ResultSet         rs = ps.executeQuery();
    Vector data = new Vector(100);

    while (rs.next()) {
      Vector row = new Vector(3);

      for (int i = 1; i <= 3; i++) {
        row.add(rs.getString(i));
      }

      data.add(row);
    }

    rs.close();
    ps.close();

    return data;
  }

  /**
   * Проверка существует ли сообщение с таким UID
   */
  public synchronized boolean hasMessage (String msgUID) throws Exception {
      // Tests existence by UID alone, across all folders and accounts: the query returns the
      // literal 1 for each match, and any match yields true.
      PreparedStatement ps = mConn.prepareStatement(
                               new StringBuffer("select 1 from ")
                                 .append(mSchema)
                                 .append("messages where msg_uid = ?")
                                 .toString()
                               );
                   ps.setString(1, msgUID);

      ResultSet resultset = ps.executeQuery();
      String res = "0";

      if (resultset.next()) {
        res = resultset.getString(1);
      }

      resultset.close();
      ps.close();

      if (res.compareTo("1") == 0) {
        return true;
      } else {
        return false;
      }
  }

  /**
   * Maps the 27 SEL_ACCOUNT columns by position. STATUS and DM_STAT become single chars, and the
   * four port and size columns are read as int, where NULL gives 0.
   */
  protected Account selectAccount (ResultSet resultset) throws Exception {
    Account acnt = null;

    acnt = new Account();
    acnt.id             = resultset.getString(1);
    acnt.name           = resultset.getString(2);
    acnt.person         = resultset.getString(3);
    acnt.email          = resultset.getString(4);
    acnt.replyTo        = resultset.getString(5);
    acnt.serverType     = resultset.getString(6);
    acnt.incomingServer = resultset.getString(7);
    acnt.outgoingServer = resultset.getString(8);
    acnt.smtpAuth       = resultset.getString(9);
    acnt.inUser         = resultset.getString(10);
    acnt.inPass         = resultset.getString(11);
    acnt.outUser        = resultset.getString(12);
    acnt.outPass        = resultset.getString(13);
    acnt.status         = resultset.getString(14).charAt(0);
    acnt.inPort         = resultset.getInt(15);
    acnt.outPort        = resultset.getInt(16);
    acnt.inMaxSize      = resultset.getInt(17);
    acnt.inLeaveDays    = resultset.getInt(18);
    acnt.hwmMsgUid      = resultset.getString(19);
    acnt.useRules       = resultset.getString(20);
    acnt.useSig         = resultset.getString(21);
    acnt.inSSL          = resultset.getString(22);
    acnt.outSSL         = resultset.getString(23);
    acnt.organization   = resultset.getString(24);
    acnt.iShowUnsubscr  = resultset.getString(25);
    acnt.hwmMsgId       = resultset.getString(26);
    acnt.dmStat         = resultset.getString(27).charAt(0);

    return acnt;
  }

  /**
   * Returns the first row or null, and closes ps.
   */
  protected Account selectAccount (PreparedStatement ps) throws Exception {
    ResultSet resultset = ps.executeQuery();
    Account acnt = null;

    if (resultset.next()) {
      acnt = selectAccount(resultset);
    }

    resultset.close();
    ps.close();

    return acnt;
  }

  /**
   * Аккаунт, используемый по умолчанию
   */
  public synchronized Account getDefaultAccount () throws Exception {
    // The default account is the row with STATUS 'D'. setDefaultAccount leaves at most one such
    // row, and if several existed only the first would be returned.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer(SEL_ACCOUNT)
                               .append(mSchema)
                               .append("accounts where STATUS = 'D'")
                               .toString()
                             );

    return selectAccount(ps);
  }

  public synchronized Account getAccount (String id) throws Exception {
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer(SEL_ACCOUNT)
                               .append(mSchema)
                               .append("accounts where id = ?")
                               .toString()
                             );
                 ps.setString(1, id);

    return selectAccount(ps);
  }

  /**
   * Считывание правил
   */
  public synchronized Rule getRule (String id) throws Exception {
    String sqlQuery = new StringBuffer("select ID, HEADER, OPERAND, VALUE, ACTION, PARAM, ACNT_ID from ")
                        .append(mSchema)
                        .append("rules where ID = ?")
                        .toString();
    PreparedStatement ps = mConn.prepareStatement(sqlQuery);
                      ps.setString(1, id);

    ResultSet rs = ps.executeQuery();
    Rule rule = null;

    // OPERAND and ACTION are numeric codes read with getInt; returns null for an unknown ID.
    if (rs.next()) {
      rule = new Rule();
      rule.id     = rs.getString(1);
      rule.header = rs.getString(2);
      rule.operand= rs.getInt(3);
      rule.value  = rs.getString(4);
      rule.action = rs.getInt(5);
      rule.param  = rs.getString(6);
      rule.acntId = rs.getString(7);
    }

    rs.close();
    ps.close();

    return rule;
  }

  /**
   * Считывание подписи по ID аккаунта
   */
  public synchronized Signature getSignature (String acntId, String sigType) throws Exception {
    // Signatures are keyed by account and type; returns null when that pair has no row.
    String sqlQuery = new StringBuffer("select ACNT_ID, SIG_TYPE, SIG_LOCAL, STATUS from ")
                        .append(mSchema)
                        .append("signatures where ACNT_ID = ? and SIG_TYPE = ?")
                        .toString();
    PreparedStatement ps = mConn.prepareStatement(sqlQuery);
                      ps.setString(1, acntId);
                      ps.setString(2, sigType);

    ResultSet rs = ps.executeQuery();
    Signature sig = null;

    if (rs.next()) {
      sig = new Signature();
      sig.acntId    = rs.getString(1);
      sig.sigType   = rs.getString(2);
      sig.sigLocal  = rs.getString(3);
      sig.status    = rs.getString(4);
    }

    rs.close();
    ps.close();

    return sig;
  }

  /**
   * Считывает подпись, используемую по умолчанию, или для определенной учетной записи
   */
  public synchronized Signature getSignatureToUse (String acntId, String sigType) throws Exception {
    // The account's USE_SIG chooses the source: "1" its own signature of this type, "2" the
    // signature marked default (STATUS 'D') of this type from any account. "0", null, a missing
    // account or any other value give no signature.
    String sqlQuery = new StringBuffer("select USE_SIG from ")
                        .append(mSchema)
                        .append("accounts where ID = ?")
                        .toString();
    PreparedStatement ps = mConn.prepareStatement(sqlQuery);
                      ps.setString(1, acntId);

    ResultSet rs = ps.executeQuery();
    String useSig = null;

    if (rs.next()) {
      useSig  = rs.getString(1);
    }

    rs.close();
    ps.close();

    if (   useSig == null
        || useSig.equals("0")
       ) {
      return null;
    } else if (useSig.equals("1")) {
        sqlQuery = new StringBuffer("select ACNT_ID, SIG_TYPE, SIG_LOCAL, STATUS from ")
                     .append(mSchema)
                     .append("signatures where ACNT_ID = ? and SIG_TYPE = ?")
                     .toString();
        ps = mConn.prepareStatement(sqlQuery);
        ps.setString(1, acntId);
        ps.setString(2, sigType);
    } else if (useSig.equals("2")) {
        sqlQuery = new StringBuffer("select ACNT_ID, SIG_TYPE, SIG_LOCAL, STATUS from ")
                     .append(mSchema)
                     .append("signatures where STATUS = 'D' and SIG_TYPE = ?")
                     .toString();
        ps = mConn.prepareStatement(sqlQuery);
        ps.setString(1, sigType);
    } else {
        return null;
    }

    rs = ps.executeQuery();
    Signature sig = null;

    // Only the first matching row is returned.
    if (rs.next()) {
      sig = new Signature();
      sig.acntId   = rs.getString(1);
      sig.sigType  = rs.getString(2);
      sig.sigLocal = rs.getString(3);
      sig.status   = rs.getString(4);
    }

    rs.close();
    ps.close();

    return sig;
  }

  /**
   * Сохранение настроек подписи
   */
  public synchronized Signature saveSignature (Signature sig) throws Exception {
    // Insert or update keyed by the pair (ACNT_ID, SIG_TYPE); the existence probe decides which
    // statement runs, and everything commits together or rolls back.
    try {
      String sql = new StringBuffer("select 1 from ")
                     .append(mSchema)
                     .append("signatures where ACNT_ID = ? and SIG_TYPE = ?")
                     .toString();
      PreparedStatement ps = mConn.prepareStatement(sql);
                        ps.setString(1, sig.acntId);
                        ps.setString(2, sig.sigType);

      ResultSet rs = ps.executeQuery();
      boolean insert = true;

      if (rs.next()) {
        insert = false;
      }

      rs.close();
      ps.close();

      if (insert) {
        sql = new StringBuffer("insert into ")
                .append(mSchema)
                .append("signatures (ACNT_ID, SIG_TYPE, SIG_LOCAL, STATUS)")
                .append(" values (?, ?, ?, ?)")
                .toString();
        ps = mConn.prepareStatement(sql);
        ps.setString(1, sig.acntId);
        ps.setString(2, sig.sigType);
        ps.setString(3, sig.sigLocal);
        ps.setString(4, sig.status);
      } else {
          ps = mConn.prepareStatement(
                     new StringBuffer("update ")
                       .append(mSchema)
                       .append("signatures set SIG_LOCAL = ?, STATUS = ?")
                       .append(" where ACNT_ID = ? and SIG_TYPE = ?")
                       .toString()
                     );
          ps.setString(1, sig.sigLocal);
          ps.setString(2, sig.status);
          ps.setString(3, sig.acntId);
          ps.setString(4, sig.sigType);
      }

      ps.execute();
      ps.close();

      // sig.status must not be null here. A 'D' status makes this account the default holder:
      // every signature of every other account drops to '0', and all of this account's signatures,
      // of every type, become 'D'.
      if (sig.status.equalsIgnoreCase("D")) {
        // Сбрасываем признак используемой по умолчанию подписи
        ps = mConn.prepareStatement(
                   new StringBuffer("update ")
                     .append(mSchema)
                     .append("signatures set STATUS = '0' where ACNT_ID <> ?")
                     .toString()
                   );
        ps.setString(1, sig.acntId);
        ps.execute();
        ps.close();
  
        ps = mConn.prepareStatement(
                   new StringBuffer("update ")
                     .append(mSchema)
                     .append("signatures set STATUS = 'D' where ACNT_ID = ?")
                     .toString()
                   );
        ps.setString(1, sig.acntId);
        ps.execute();
        ps.close();
      } else {
          // Сбросить
        ps = mConn.prepareStatement(
                   new StringBuffer("update ")
                     .append(mSchema)
                     .append("signatures set STATUS = '0' where ACNT_ID = ?")
                     .toString()
                   );
        // Any other status clears the mark on all of this account's signatures, not only the type
        // just saved.
        ps.setString(1, sig.acntId);
        ps.execute();
        ps.close();
      }

      mConn.commit();
    } catch (Exception e) {
      try {
        mConn.rollback();
      } catch (Exception exc) {
        exc.printStackTrace();
      }

      throw e;
    }

    return sig;
  }

  /**
   * Считывание аккаунтов (всех или с заданным email)
   */
  public synchronized Vector getAccounts (String email) throws Exception {
    // The email is parsed with InternetAddress, which reduces a form such as "Ann <a@x>" to "a@x"
    // and throws AddressException on unparsable text; the lookup then compares EMAIL for exact
    // equality.
    if (email != null) {
      InternetAddress ia = new InternetAddress(email);

      email = ia.getAddress();
    }

    String sql = new StringBuffer(SEL_ACCOUNT)
                   .append(mSchema)
                   .append("accounts")
                   .toString();

    if (email != null) {
      sql = new StringBuffer(sql)
              .append(" where email = ?")
              .toString();
    }

    PreparedStatement ps = mConn.prepareStatement(sql);

    if (email != null) {
      ps.setString(1, email);
    }

    Vector result = new Vector(email == null ? 10 : 3);

    ResultSet rs = ps.executeQuery();

    while (rs.next()) {
      result.add(selectAccount(rs));
    }

    rs.close();
    ps.close();

    return result;
  }

  /**
   * Удаление папки
   */
  public synchronized void deleteFolder (String id) throws Exception {
    // Refuses with ChildRecordExist while the folder still holds messages or child folders.
    if (!isFolderEmpty(id)) {
      throw new ChildRecordExist();
    }

    // getFolder returns null for an unknown ID, and the getFType call below then throws
    // NullPointerException.
    Folder folder = getFolder(id);

    try {
      PreparedStatement ps = null;

      // An IMAP folder has an imap_flds row with the same ID, which is removed first in the same
      // transaction as the folders row.
      if (folder.getFType() == Folder.FTYPE_IMAP) {
        ps = mConn.prepareStatement(
                 new StringBuffer("delete from ")
                   .append(mSchema)
                   .append("imap_flds where ID = ?")
                   .toString()
                 );
        ps.setString(1, id);
        ps.execute();
        ps.close();
      }

      ps = mConn.prepareStatement(
               new StringBuffer("delete from ")
                 .append(mSchema)
                 .append("folders where ID = ?")
                 .toString()
               );
      ps.setString(1, id);
      ps.execute();
      ps.close();

      mConn.commit();
    } catch (Exception e) {
      try {
        mConn.rollback();
      } catch (Exception exc) {
        exc.printStackTrace();
      }

      throw e;
    }
  }

  /**
   * Удаление аккаунта
   */
  public synchronized void deleteAccount (String id) throws Exception {
    try {
      // The account's IMAP root is deleted first. deleteFolder commits on its own and throws
      // ChildRecordExist unless the root is empty, and that stops this method before any rule,
      // signature or account row is touched.
      IFolder imapRoot = getImapRootFolder(id);

      if (imapRoot != null) {
        deleteFolder(imapRoot.id);
      }

      // Rules and signatures refer to the account, so they are deleted before the account row.
      PreparedStatement ps = mConn.prepareStatement(
                               new StringBuffer("delete from ")
                                 .append(mSchema)
                                 .append("rules where ACNT_ID = ?")
                                 .toString()
                               );
                   ps.setString(1, id);
                   ps.execute();
                   ps.close();

      ps = mConn.prepareStatement(
                 new StringBuffer("delete from ")
                   .append(mSchema)
                   .append("signatures where ACNT_ID = ?")
                   .toString()
                 );
      ps.setString(1, id);
      ps.execute();
      ps.close();

      ps = mConn.prepareStatement(
                 new StringBuffer("delete from ")
                   .append(mSchema)
                   .append("accounts where ID = ?")
                   .toString()
                 );
      ps.setString(1, id);
      ps.execute();
      ps.close();

      mConn.commit();
    } catch (Exception e) {
      try {
        mConn.rollback();
      } catch (Exception exc) {
        exc.printStackTrace();
      }

      throw e;
    }
  }

  /**
   * Удаление правила
   */
  public synchronized void deleteRule (String id) throws Exception {
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("delete from ")
                               .append(mSchema)
                               .append("rules where ID = ?")
                               .toString()
                             );
                 ps.setString(1, id);
                 ps.execute();
                 ps.close();

    mConn.commit();
  }

  /**
   * Установка умолчательного аккаунта
   */
  public synchronized void setDefaultAccount (String id) throws Exception {
    // The first update clears the current default and the second marks this account, leaving at
    // most one 'D'; an unknown ID leaves no default at all.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("update ")
                               .append(mSchema)
                               .append("accounts set STATUS = '0' where STATUS = 'D'")
                               .toString()
                             );
                      ps.execute();

                      ps = mConn.prepareStatement(
                             new StringBuffer("update ")
                               .append(mSchema)
                               .append("accounts set STATUS = 'D' where ID = ?")
                               .toString()
                             );
                      ps.setString(1, id);
                      ps.execute();
                      ps.close();

    mConn.commit();
  }

  /**
   * Определение ИД папки по имени
   */
  protected String getFolderId (String folder) throws Exception {
    // Looks up by NAME alone across the whole folders table; with several folders of that name,
    // the first one the database returns wins.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("select ID from ")
                               .append(mSchema)
                               .append("folders where NAME = ?")
                               .toString()
                             );
    ps.setString(1, folder);

    ResultSet resultset = ps.executeQuery();
    String id = null;

    if (resultset.next())
      id = resultset.getString(1);

    resultset.close();
    ps.close();

    return id;
  }

  /**
   * Усекает строку до заданной длины, если она длиннее
   */
  protected String substrString (String hdr, int len) {
    // A null value passes through unchanged; with len 255 a 300-character header keeps its first
    // 255 characters, counted in chars, not bytes.
    if (   hdr != null
        && hdr.length() > len
       ) {
      hdr = hdr.substring(0, len);
    }

    return hdr;
  }

  /**
   * Определение ИД папки по ИД родительской папки и имени
   */
  protected String getFolderId (String parentFolderId, String folderName) throws Exception {
    // Folder names are matched only under one parent; a null parentFolderId compares with = NULL,
    // which matches no row in SQL.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("select ID from ")
                               .append(mSchema)
                               .append("folders where FLD_ID = ?")
                               .append(" and NAME = ?")
                               .toString()
                             );
    ps.setString(1, parentFolderId);
    ps.setString(2, folderName);

    ResultSet resultset = ps.executeQuery();
    String id = null;

    if (resultset.next()) {
      id = resultset.getString(1);
    }

    resultset.close();
    ps.close();

    return id;
  }

  /**
   * Чтение данных о контакте
   */
  public synchronized Address getAddress (String id) throws Exception {
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("select ID, FNAME, LNAME, MNAME, EMAIL, HOME_COUNTRY,")
                               .append(" HOME_REGION, HOME_CITY, HOME_INDEX, HOME_STREET,")
                               .append(" HOME_PHONE, MOBILE_PHONE from ")
                               .append(mSchema)
                               .append("addresses where id = ?")
                               .toString()
                             );
    ps.setString(1, id);

    ResultSet resultset = ps.executeQuery();
    Address addr = null;

    // Returns null when no contact has this ID.
    if (resultset.next()) {
      addr = new Address();

      addr.id          = resultset.getString(1);
      addr.fname       = resultset.getString(2);
      addr.lname       = resultset.getString(3);
      addr.mname       = resultset.getString(4);
      addr.email       = resultset.getString(5);
      addr.homeCountry = resultset.getString(6);
      addr.homeRegion  = resultset.getString(7);
      addr.homeCity    = resultset.getString(8);
      addr.homeIndex   = resultset.getString(9);
      addr.homeStreet  = resultset.getString(10);
      addr.homePhone   = resultset.getString(11);
      addr.mobilePhone = resultset.getString(12);
    }

    ps.close();
    resultset.close();
    return addr;
  }

  /**
   * Удаление контакта
   */
  public synchronized void deleteAddress (String id) throws Exception {
    // Group links are removed before the contact row, and both deletes are committed together at
    // the end.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("delete from ")
                               .append(mSchema)
                               .append("grp_addr where ADDR_ID = ?")
                               .toString()
                             );
    ps.setString(1, id);
    ps.execute();
    ps.close();

    ps = mConn.prepareStatement(
                             new StringBuffer("delete from ")
                               .append(mSchema)
                               .append("addresses where ID = ?")
                               .toString()
                             );
    ps.setString(1, id);
    ps.execute();
    ps.close();

    mConn.commit();
  }

  /**
   * Удаление группы типов MIME
   */
  public synchronized void deleteMimeGroup (String id) throws Exception {
    // Refuses while any MIME type still belongs to the group; deleteMimeTypes empties a group.
    if (!isMimeGroupEmpty(id)) {
      throw new ChildRecordExist();
    }

    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("delete from ")
                               .append(mSchema)
                               .append("mime_groups where ID = ?")
                               .toString()
                             );
                 ps.setString(1, id);
                 ps.execute();
                 ps.close();

    mConn.commit();
  }

  /**
   * Удаление типа MIME
   */
  public synchronized void deleteMimeType (String id) throws Exception {
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("delete from ")
                               .append(mSchema)
                               .append("mime_types where ID = ?")
                               .toString()
                             );
                 ps.setString(1, id);
                 ps.execute();
                 ps.close();

    mConn.commit();
  }

  /**
   * Получение группы типов MIME
   */
  public synchronized MimeGroup getMimeGroup (String id) throws Exception {
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("select ID, NAME, STATUS from ")
                               .append(mSchema)
                               .append("mime_groups where id = ?")
                               .toString()
                             );
                 ps.setString(1, id);

    ResultSet resultset = ps.executeQuery();
    MimeGroup mgrp = null;

    if (resultset.next()) {
      mgrp = new MimeGroup();
      mgrp.id     = resultset.getString(1);
      mgrp.name   = resultset.getString(2);
      mgrp.status = resultset.getString(3);
    }

    ps.close();
    resultset.close();
    return mgrp;
  }

  /**
   * Получение списка групп типов MIME
   */
  public synchronized Vector getMimeGroupList (String searchStr, String orderBy, int limit
                                              ) throws Exception {
    // Same search, order and limit handling as getAddressList, with rows holding ID, NAME and
    // STATUS.
    String sqlQuery = new StringBuffer("select ID, NAME, STATUS from ")
                        .append(mSchema)
                        .append("mime_groups")
                        .toString();
    String whereClause = "";

    if (searchStr != null) {
      searchStr = searchStr.toUpperCase();

      whereClause = new StringBuffer(" where ")
                      .append(searchStr)
                      .toString();
    }

    if (orderBy == null) {
      orderBy = "";
    }

    if (orderBy.length() == 0) {
      orderBy = "ID desc";
    }

    String orderByClause = new StringBuffer(" order by ")
                             .append(orderBy)
                             .toString();

    sqlQuery = new StringBuffer(sqlQuery)
                 .append(whereClause)
                 .append(orderByClause)
                 .toString();

    PreparedStatement ps = mConn.prepareStatement(sqlQuery);
    ResultSet         rs = ps.executeQuery();
    Vector data = new Vector(100);
    int count = 0;

    while (rs.next()) {
      count++;

      if (   limit != -1
          && count > limit
         ) {
        break;
      }

      Vector row = new Vector(3);

      for (int i = 1; i <= 3; i++) {
        row.add(rs.getString(i));
      }

      data.add(row);
    }

    rs.close();

    return data;
  }

  /**
   * Получение типа MIME
   */
  public synchronized MimeType getMimeType (String id) throws Exception {
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("select ID, MIME_TYPE, PROGRAM, MGRP_ID from ")
                               .append(mSchema)
                               .append("mime_types where id = ?")
                               .toString()
                             );
                 ps.setString(1, id);

    ResultSet resultset = ps.executeQuery();
    MimeType mtype = null;

    if (resultset.next()) {
      mtype = new MimeType();
      mtype.id       = resultset.getString(1);
      mtype.mimeType = resultset.getString(2);
      mtype.program  = resultset.getString(3);
      mtype.mgrpId   = resultset.getString(4);
    }

    ps.close();
    resultset.close();
    return mtype;
  }

  /**
   * Получение списка типов MIME
   */
  public synchronized Vector getMimeTypeList (String mGrpId, String searchStr, String orderBy, int limit
                                             ) throws Exception {
    // The base query is already filtered by group, so a search condition is joined with and; rows
    // hold ID, MIME_TYPE, PROGRAM and MGRP_ID.
    String sqlQuery = new StringBuffer("select ID, MIME_TYPE, PROGRAM, MGRP_ID from ")
                        .append(mSchema)
                        .append("mime_types where MGRP_ID = ?")
                        .toString();
    String whereClause = "";

    if (searchStr != null) {
      searchStr = searchStr.toUpperCase();

      whereClause = new StringBuffer(" and ")
                      .append(searchStr)
                      .toString();
    }

    if (orderBy == null) {
      orderBy = "";
    }

    if (orderBy.length() == 0) {
      orderBy = "ID desc";
    }

    String orderByClause = new StringBuffer(" order by ")
                             .append(orderBy)
                             .toString();

    sqlQuery = new StringBuffer(sqlQuery)
                 .append(whereClause)
                 .append(orderByClause)
                 .toString();

    PreparedStatement ps = mConn.prepareStatement(sqlQuery);
                      ps.setString(1, mGrpId);

    ResultSet rs = ps.executeQuery();
    Vector data = new Vector(100);
    int count = 0;

    while (rs.next()) {
      count++;

      if (   limit != -1
          && count > limit
         ) {
        break;
      }

      Vector row = new Vector(4);

      for (int i = 1; i <= 4; i++) {
        row.add(rs.getString(i));
      }

      data.add(row);
    }

    rs.close();

    return data;
  }

  /**
   * Установка умолчательной группы типов MIME
   */
  public synchronized void setDefaultMimeGroup (String id) throws Exception {
    // Same two-step switch as setDefaultAccount: clear the current 'D' and then mark this group,
    // leaving at most one default.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("update ")
                               .append(mSchema)
                               .append("mime_groups set STATUS = '0' where STATUS = 'D'")
                               .toString()
                             );
                      ps.execute();

                      ps = mConn.prepareStatement(
                                 new StringBuffer("update ")
                                   .append(mSchema)
                                   .append("mime_groups set STATUS = 'D' where ID = ?")
                                   .toString()
                                 );
                      ps.setString(1, id);
                      ps.execute();
                      ps.close();

    mConn.commit();
  }

  /**
   * Получение группы типов MIME, используемой по умолчанию
   */
  public synchronized MimeGroup getDefaultMimeGroup () throws Exception {
      // Returns null when no MIME group carries STATUS 'D'.
      PreparedStatement ps = mConn.prepareStatement(
                               new StringBuffer("select ID, NAME, STATUS from ")
                                 .append(mSchema)
                                 .append("mime_groups where STATUS = 'D'")
                                 .toString()
                               );

      ResultSet resultset = ps.executeQuery();
      MimeGroup mgrp = null;

      if (resultset.next()) {
        mgrp = new MimeGroup();
        mgrp.id     = resultset.getString(1);
        mgrp.name   = resultset.getString(2);
        mgrp.status = resultset.getString(3);
      }

      ps.close();
      resultset.close();
      return mgrp;
  }

  public synchronized void deleteFolderContent (String folderId) throws Exception {
    // Empties a folder depth first: each message goes through deleteMessage(id, true), then each
    // child folder is emptied the same way and deleted. The folder given is emptied but kept.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("select ID from ")
                               .append(mSchema)
                               .append("messages where FOLDER_ID = ?")
                               .toString()
                             );
    ps.setString(1, folderId);

    ResultSet rs = ps.executeQuery();

    // The result set stays open while deleteMessage works on the same connection.
    while (rs.next()) {
      deleteMessage(rs.getString(1), true);
    }

    rs.close();
    ps.close();

    ps = mConn.prepareStatement(
           new StringBuffer("select ID from ")
             .append(mSchema)
             .append("folders where FLD_ID = ?")
             .toString()
           );
    ps.setString(1, folderId);

    rs = ps.executeQuery();

    while (rs.next()) {
      // The child's content must go before deleteFolder, which refuses non-empty folders;
      // deleteFolder commits once per child.
      deleteFolderContent(rs.getString(1));
      deleteFolder(rs.getString(1));
    }

    rs.close();
    ps.close();

    mConn.commit();
  }

  public synchronized void expungeImapFolder (String folderId) throws Exception {
    // Removes every message of the folder flagged SF_DEL through deleteMessage(id, false) and then
    // commits; the query uses the SQL boolean literal TRUE.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("select ID from ")
                               .append(mSchema)
                               .append("messages where FOLDER_ID = ? and SF_DEL = TRUE")
                               .toString()
                             );
    ps.setString(1, folderId);

    ResultSet rs = ps.executeQuery();

    while (rs.next()) {
      deleteMessage(rs.getString(1), false);
    }

    rs.close();
    ps.close();

    mConn.commit();
  }

  /**
   * Удаление типов MIME данной группы
   */
  public synchronized void deleteMimeTypes (String mgrpId) throws Exception {
    // Removes all types of the group in one statement, which lets deleteMimeGroup succeed
    // afterwards.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("delete from ")
                               .append(mSchema)
                               .append("mime_types where MGRP_ID = ?")
                               .toString()
                             );
    ps.setString(1, mgrpId);
    ps.execute();
    ps.close();

    mConn.commit();
  }

  /**
   * Сохраняет признаки состояния сообщения
   */
  public synchronized void saveMessageState (MessageRow mr) throws Exception {
    try {
      // A message whose state is not DM_SYNC marks its IMAP folder and that folder's account as
      // DM_NOSYNC as well. A message outside IMAP folders has nothing to synchronise, so its state
      // is forced to DM_SYNC.
      if (mr.dmStat != MessageRow.DM_SYNC) {
        IFolder iFolder = getImapFolder(mr.folderId);

        if (iFolder == null) {
          mr.dmStat = MessageRow.DM_SYNC;
        } else {
            PreparedStatement ps = mConn.prepareStatement(
                                     new StringBuffer("update ")
                                       .append(mSchema)
                                       .append("imap_flds set DM_STAT = '").append(IFolder.DM_NOSYNC).append("' where ID = ?")
                                       .toString()
                                     );
                         ps.setString(1, mr.folderId);
                         ps.execute();
                         ps.close();
  
            ps = mConn.prepareStatement(
                   new StringBuffer("update ")
                     .append(mSchema)
                     .append("accounts set DM_STAT = '").append(Account.DM_NOSYNC).append("' where ID = ?")
                     .toString()
                   );
            ps.setString(1, iFolder.acntId);
            ps.execute();
            ps.close();
        }
      }

      // Only HDR, the five flags and DM_STAT are written; the other message columns stay as they
      // are.
      PreparedStatement ps = mConn.prepareStatement(
                               new StringBuffer("update ")
                                 .append(mSchema)
                                 .append("messages set HDR = ?,")
                                 .append(" SF_ANSW = ?, SF_SEEN = ?, SF_FLAG = ?,")
                                 .append(" SF_DEL = ?, SF_DRAFT = ?,")
                                 .append(" DM_STAT = ?")
                                 .append(" WHERE ID = ?")
                                 .toString()
                               );

      ps.setString(1, String.valueOf(mr.hdr));
      ps.setBoolean(2, mr.sfAnsw);
      ps.setBoolean(3, mr.sfSeen);
      ps.setBoolean(4, mr.sfFlag);
      ps.setBoolean(5, mr.sfDel);
      ps.setBoolean(6, mr.sfDraft);
      ps.setString(7, String.valueOf(mr.dmStat));
      ps.setString(8, mr.id);
      ps.execute();
      ps.close();

      mConn.commit();
    } catch (Exception e) {
      try {
        mConn.rollback();
      } catch (Exception exc) {
        exc.printStackTrace();
      }

      throw e;
    }
  }

  /**
   * Changes FOLDER_ID only; the stored source stays in sources or on disk under the same message
   * ID.
   */
  public synchronized void moveMessage (String id, String folderId) throws Exception {
    String sql = new StringBuffer("update ")
                   .append(mSchema)
                   .append("messages set FOLDER_ID = ? where id = ?")
                   .toString();
    PreparedStatement ps = mConn.prepareStatement(sql);
                      ps.setString(1, folderId);
                      ps.setString(2, id);
                      ps.execute();
    mConn.commit();
    ps.close();
  }

  /**
   * Rewrites the stored From, To, Subject and CODEPAGE only when the requested codepage differs
   * from the stored one, ignoring case; for example stored "KOI8-R" and requested "koi8-r" change
   * nothing.
   */
  public synchronized void setMessageCodepage (String id, String cp, String from, String to, String subject) throws Exception {
    String sqlQuery = new StringBuffer("select CODEPAGE from ")
                        .append(mSchema)
                        .append("messages where ID = ?")
                        .toString();
    PreparedStatement ps = mConn.prepareStatement(sqlQuery);
                      ps.setString(1, id);

    ResultSet rs = ps.executeQuery();

    if (rs.next()) {
      String codepage = rs.getString(1);

      if (!ComUtils.nvl(codepage).equalsIgnoreCase(ComUtils.nvl(cp))) {
        ps.close();
        ps = mConn.prepareStatement(
               new StringBuffer("update ")
                 .append(mSchema)
                 .append("messages set ADDR_FROM = ?, ADDR_TO = ?, SUBJECT = ?, CODEPAGE = ? where ID = ?")
                 .toString()
               );
        ps.setString(1, from);
        ps.setString(2, to);
        ps.setString(3, subject);
        ps.setString(4, cp);
        ps.setString(5, id);
        ps.execute();

        mConn.commit();
      }
    }

    ps.close();
    rs.close();
  }

  public synchronized void updateMessageRow (MessageRow mr) throws Exception {
    PreparedStatement ps = null;

    // The SET list follows the setMessageValues order, so the 24 values take parameters 1 to 24
    // and the ID takes 25; From, To, Cc and Subject are cut to 255 characters there.
    ps = mConn.prepareStatement(
           new StringBuffer("UPDATE ")
             .append(mSchema)
             .append("messages SET ADDR_FROM = ?, ADDR_TO = ?, ADDR_CC = ?, ADDR_BCC = ?, SUBJECT = ?,")
             .append(" SENT_DATE = ?,")
             .append(" RECEIVED_DATE = ?, MSG_SIZE = ?, MESSAGE_ID = ?, MSG_UID = ?, HAS_ATT = ?, FOLDER_ID = ?, HDR = ?, CODEPAGE = ?, SRV_HASH = ?,")
             .append(" IMPORTANCE = ?, SRC_PLACE = ?, ACNT_ID = ?,")
             .append(" SF_ANSW = ?, SF_SEEN = ?, SF_FLAG = ?, SF_DEL = ?, SF_DRAFT = ?,")
             .append(" DM_STAT = ?")
             .append(" WHERE ID = ?")
             .toString()
          );

    setMessageValues(ps, mr, 0);

    ps.setString(25, mr.id);
    ps.execute();
    ps.close();

    mConn.commit();
  }

  /**
   * Выполняет процедуру оптимизации таблиц базы данных
   */
  public synchronized void optimize () throws Exception {}

  /**
   * Метод для определения возможности выполнения процедуры оптимизации таблиц БД
   */
  public synchronized boolean isOptimizable () {
    // This class reports no optimisation support, and its optimize is an empty method.
    return false;
  }

  /**
   * Получение списка правил для аккаунта
   */
  public synchronized Vector getRulesList (String acntId) throws Exception {
    String sqlQuery = new StringBuffer("select ID, HEADER, OPERAND, VALUE, ACTION, PARAM, ACNT_ID from ")
                        .append(mSchema)
                        .append("rules where ACNT_ID = ?")
                        .toString();
    PreparedStatement ps = mConn.prepareStatement(sqlQuery);
                      ps.setString(1, acntId);

    ResultSet rs = ps.executeQuery();
    // Returns null rather than an empty Vector when the account has no rules, since the Vector is
    // created only on the first row.
    Vector data = null;

    while (rs.next()) {
      if (data == null) {
        data = new Vector(20);
      }

      Rule rule = new Rule();
      rule.id     = rs.getString(1);
      rule.header = rs.getString(2);
      rule.operand= rs.getInt(3);
      rule.value  = rs.getString(4);
      rule.action = rs.getInt(5);
      rule.param  = rs.getString(6);
      rule.acntId = rs.getString(7);
      data.add(rule);
    }

    rs.close();
    ps.close();

    return data;
  }

  /**
   * Получение списка правил данного типа для аккаунта
   */
  public synchronized Vector getRulesList (String acntId, int action) throws Exception {
    String sqlQuery = new StringBuffer("select ID, HEADER, OPERAND, VALUE, ACTION, PARAM, ACNT_ID from ")
                        .append(mSchema)
                        .append("rules where ACNT_ID = ? and ACTION = ?")
                        .toString();
    PreparedStatement ps = mConn.prepareStatement(sqlQuery);
                      ps.setString(1, acntId);
                      ps.setInt(2, action);

    ResultSet rs = ps.executeQuery();
    // Same as the single-argument overload, additionally filtered by the numeric ACTION code; also
    // null when nothing matches.
    Vector data = null;

    while (rs.next()) {
      if (data == null) {
        data = new Vector(20);
      }

      Rule rule = new Rule();
      rule.id     = rs.getString(1);
      rule.header = rs.getString(2);
      rule.operand= rs.getInt(3);
      rule.value  = rs.getString(4);
      rule.action = rs.getInt(5);
      rule.param  = rs.getString(6);
      rule.acntId = rs.getString(7);
      data.add(rule);
    }

    rs.close();
    ps.close();

    return data;
  }

  /**
   * Существует ли умолчательный аккаунт
   */
  protected boolean defAcntExists () throws Exception {
    // True when any account has STATUS 'D'; saveAccount uses it to mark the first saved account as
    // default.
    String sql = new StringBuffer("select 1 from ")
                   .append(mSchema)
                   .append("accounts where STATUS = 'D'")
                   .toString();
    PreparedStatement ps = mConn.prepareStatement(sql);

    ResultSet rs   = ps.executeQuery();
    boolean   result = false;

    if (rs.next()) {
      result = true;
    }

    rs.close();
    ps.close();

    return result;
  }

  /**
   * Сохранение настроек аккаунта
   */
  public synchronized Account saveAccount (Account acnt, boolean updateCred) throws Exception {
    PreparedStatement ps = null;

    // A non-empty ID updates the existing account; otherwise a new row is inserted. Both paths
    // commit at the end.
    if (   acnt.id != null
        && !acnt.id.equals("")
       ) {
      // Если изменился POP3/IMAP Server, то сбрасываем HWM
      String hwmStr = "";

      ps = mConn.prepareStatement(
             new StringBuffer("select INCOMING_SERVER from ")
               .append(mSchema)
               .append("accounts where ID = ?")
               .toString()
             );
      ps.setString(1, acnt.id);

      ResultSet rs = ps.executeQuery();

      // When the incoming server changes, the high-water marks held on acnt are cleared; for
      // example, moving an account to another host stores HWM_MSG_UID and HWM_MSG_ID as NULL.
      if (rs.next()) {
        String incomingServer = rs.getString(1);

        if (!ComUtils.nvl(incomingServer).equals(ComUtils.nvl(acnt.incomingServer))) {
          acnt.hwmMsgUid = null; acnt.hwmMsgId = null; // the UPDATE below writes them
        }
      }

      rs.close();
      ps.close();

      ps = mConn.prepareStatement(
                 new StringBuffer("update ")
                   .append(mSchema)
                   .append("accounts set NAME = ?, PERSON = ?, EMAIL = ?, REPLY_TO = ?,")
                   .append(" SERVER_TYPE = ?, INCOMING_SERVER = ?, OUTGOING_SERVER = ?, ")
                   .append(updateCred ? "SMTP_AUTH = ?, IN_USER = ?, IN_PASS = ?, OUT_USER = ?, OUT_PASS = ?, " : "")
                   .append("STATUS = ?, IN_PORT = ?, OUT_PORT = ?, IN_MAX_SIZE = ?, IN_LEAVE_DAYS = ?, USE_RULES = ?")
                   .append(hwmStr)
                   .append(", USE_SIG = ?,")
                   .append(" IN_SSL = ?, OUT_SSL = ?, ORGANIZATION = ?, HWM_MSG_ID = ?, HWM_MSG_UID = ?, I_SH_UNS = ?, DM_STAT = ?")
                   .append(" where ID = ?")
                   .toString()
                 );

      ps.setString(1, acnt.name);
      ps.setString(2, acnt.person);
      ps.setString(3, acnt.email);
      ps.setString(4, acnt.replyTo);
      ps.setString(5, acnt.serverType);
      ps.setString(6, acnt.incomingServer);
      ps.setString(7, acnt.outgoingServer);

      // With updateCred false the five credential columns are left out of the SET list, so later
      // parameters move down by 5: STATUS is 8 instead of 13, and the ID is 22 instead of 27.
      int offset = 0;

      if (updateCred) {
        ps.setString(8, acnt.smtpAuth);
        ps.setString(9, acnt.inUser);
        ps.setString(10, acnt.inPass);
        ps.setString(11, acnt.outUser);
        ps.setString(12, acnt.outPass);
        offset = 5;
      }

      ps.setString(8 + offset, String.valueOf(acnt.status));
      ps.setInt(9 + offset, acnt.inPort);
      ps.setInt(10 + offset, acnt.outPort);
      ps.setInt(11 + offset, acnt.inMaxSize);
      ps.setInt(12 + offset, acnt.inLeaveDays);
      ps.setString(13 + offset, acnt.useRules);
      ps.setString(14 + offset, acnt.useSig);
      ps.setString(15 + offset, acnt.inSSL);
      ps.setString(16 + offset, acnt.outSSL);
      ps.setString(17 + offset, acnt.organization);
      ps.setString(18 + offset, acnt.hwmMsgId);
      ps.setString(19 + offset, acnt.hwmMsgUid);
      ps.setString(20 + offset, acnt.iShowUnsubscr);
      ps.setString(21 + offset, String.valueOf(acnt.dmStat));
      ps.setString(22 + offset, acnt.id);
    } else {
      String sql = null;
      int id = 0;

      // The insert always writes the credentials and does not list the two high-water mark
      // columns.
      if (isIdAutoincremented()) {
        sql = new StringBuffer("insert into ")
                .append(mSchema)
                .append("accounts (NAME, PERSON, EMAIL, REPLY_TO,")
                .append(" SERVER_TYPE, INCOMING_SERVER, OUTGOING_SERVER,")
                .append(" SMTP_AUTH, IN_USER, IN_PASS, OUT_USER, OUT_PASS,")
                .append(" STATUS, IN_PORT, OUT_PORT, IN_MAX_SIZE, IN_LEAVE_DAYS, USE_RULES, USE_SIG,")
                .append(" IN_SSL, OUT_SSL, ORGANIZATION, I_SH_UNS, DM_STAT)")
                .append(" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
                .toString();
      } else {
        id = 1;

        sql = new StringBuffer("insert into ")
                .append(mSchema)
                .append("accounts (ID, NAME, PERSON, EMAIL, REPLY_TO,")
                .append(" SERVER_TYPE, INCOMING_SERVER, OUTGOING_SERVER,")
                .append(" SMTP_AUTH, IN_USER, IN_PASS, OUT_USER, OUT_PASS,")
                .append(" STATUS, IN_PORT, OUT_PORT, IN_MAX_SIZE, IN_LEAVE_DAYS, USE_RULES, USE_SIG,")
                .append(" IN_SSL, OUT_SSL, ORGANIZATION, I_SH_UNS, DM_STAT)")
                .append(" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
                .toString();
      }

      ps = mConn.prepareStatement(sql);

      if (!isIdAutoincremented()) {
        acnt.id = getId();

        ps.setString(1, acnt.id);
      }

      // Если аккаунт первый, то пометим его как Default
      if (   !defAcntExists()
          && acnt.status != Account.STAT_NO_RECEIVE
         ) {
        acnt.status = Account.STAT_DEFAULT_ACNT;
      }

      ps.setString(1 + id, acnt.name);
      ps.setString(2 + id, acnt.person);
      ps.setString(3 + id, acnt.email);
      ps.setString(4 + id, acnt.replyTo);
      ps.setString(5 + id, acnt.serverType);
      ps.setString(6 + id, acnt.incomingServer);
      ps.setString(7 + id, acnt.outgoingServer);
      ps.setString(8 + id, acnt.smtpAuth);
      ps.setString(9 + id, acnt.inUser);
      ps.setString(10 + id, acnt.inPass);
      ps.setString(11 + id, acnt.outUser);
      ps.setString(12 + id, acnt.outPass);
      ps.setString(13 + id, String.valueOf(acnt.status));
      ps.setInt(14 + id, acnt.inPort);
      ps.setInt(15 + id, acnt.outPort);
      ps.setInt(16 + id, acnt.inMaxSize);
      ps.setInt(17 + id, acnt.inLeaveDays);
      ps.setString(18 + id, acnt.useRules);
      ps.setString(19 + id, acnt.useSig);
      ps.setString(20 + id, acnt.inSSL);
      ps.setString(21 + id, acnt.outSSL);
      ps.setString(22 + id, acnt.organization);
      ps.setString(23 + id, acnt.iShowUnsubscr);
      ps.setString(24 + id, String.valueOf(acnt.dmStat));
    }

    ps.execute();
    ps.close();

    if (   acnt.id == null
        || acnt.id.equals("")) {
      acnt.id = getLastInsertedId();
    }

    mConn.commit();

    return acnt;
  }

  /**
   * Сохранение состояния аккаунта
   */
  public synchronized void updateAccountState (Account acnt) throws Exception {
    // Writes only status, rule and signature switches, high-water marks and sync state; names,
    // servers and credentials stay untouched.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("update ")
                               .append(mSchema)
                               .append("accounts set STATUS = ?, USE_RULES = ?,")
                               .append(" USE_SIG = ?")
                               .append(", HWM_MSG_ID = ?, HWM_MSG_UID = ?, I_SH_UNS = ?, DM_STAT = ? where ID = ?")
                               .toString()
                             );

                 ps.setString(1, String.valueOf(acnt.status));
                 ps.setString(2, acnt.useRules);
                 ps.setString(3, acnt.useSig);
                 ps.setString(4, acnt.hwmMsgId);
                 ps.setString(5, acnt.hwmMsgUid);
                 ps.setString(6, acnt.iShowUnsubscr);
                 ps.setString(7, String.valueOf(acnt.dmStat));
                 ps.setString(8, acnt.id);
                 ps.execute();
                 ps.close();

    mConn.commit();
  }

  /**
   * Сохранение правил
   */
  public synchronized Rule saveRule (Rule rule) throws Exception {
    PreparedStatement ps = null;

    // Same update-or-insert pattern as the other save methods, with OPERAND and ACTION bound as
    // ints.
    if (   rule.id != null
        && !rule.id.equals("")
       ) {
      ps = mConn.prepareStatement(
             new StringBuffer("update ")
               .append(mSchema)
               .append("rules set HEADER = ?, OPERAND = ?, VALUE = ?, ACTION = ?, PARAM = ?, ACNT_ID = ? where ID = ?")
               .toString()
             );

      ps.setString(1, rule.header);
      ps.setInt(2, rule.operand);
      ps.setString(3, rule.value);
      ps.setInt(4, rule.action);
      ps.setString(5, rule.param);
      ps.setString(6, rule.acntId);
      ps.setString(7, rule.id);
    } else {
      String sql = null;
      int id = 0;

      if (isIdAutoincremented()) {
        sql = new StringBuffer("insert into ")
                .append(mSchema)
                .append("rules (HEADER, OPERAND, VALUE, ACTION, PARAM, ACNT_ID)")
                .append(" values (?, ?, ?, ?, ?, ?)")
                .toString();
      } else {
        id = 1;

        sql = new StringBuffer("insert into ")
                .append(mSchema)
                .append("rules (ID, HEADER, OPERAND, VALUE, ACTION, PARAM, ACNT_ID)")
                .append(" values (?, ?, ?, ?, ?, ?, ?)")
                .toString();
      }

      ps = mConn.prepareStatement(sql);

      if (!isIdAutoincremented()) {
        rule.id = getId();

        ps.setString(1, rule.id);
      }

      ps.setString(1 + id, rule.header);
      ps.setInt(2 + id, rule.operand);
      ps.setString(3 + id, rule.value);
      ps.setInt(4 + id, rule.action);
      ps.setString(5 + id, rule.param);
      ps.setString(6 + id, rule.acntId);
    }

    ps.execute();
    ps.close();

    if (   rule.id == null
        || rule.id.equals("")) {
      rule.id = getLastInsertedId();
    }

    mConn.commit();

    return rule;
  }

  /**
   * Сохранение настройки по ключу
   */
  public synchronized void setSettingsValue (String name, String value) throws Exception {
    // Insert or update keyed by NAME: the row's ID is looked up first, then either a new row is
    // inserted or that ID is updated.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("Select ID, VALUE from ")
                               .append(mSchema)
                               .append("settings where NAME = ?")
                               .toString()
                             );

                 ps.setString(1, name);

    ResultSet rs = ps.executeQuery();
    String id = null;

    if (rs.next()) {
      id = rs.getString(1);
    }

    ps.close();
    rs.close();

    String sql = null;

    // No existing row for this name, so a new one is inserted; id1 is the parameter offset added
    // by an explicit ID column.
    if (id == null) {
      int id1 = 0;

      if (isIdAutoincremented()) {
        sql = new StringBuffer("INSERT INTO ")
                .append(mSchema)
                .append("settings (NAME, VALUE) values (?, ?)")
                .toString();
      } else {
        sql = new StringBuffer("INSERT INTO ")
                .append(mSchema)
                .append("settings (ID, NAME, VALUE) values (?, ?, ?)")
                .toString();
        id1 = 1;
      }

      ps = mConn.prepareStatement(sql);

      if (!isIdAutoincremented()) {
        // The key from getId is bound without being kept, since settings are looked up by NAME.
        ps.setString(1, getId());
      }

      ps.setString(1 + id1, name);
      ps.setString(2 + id1, value);
    } else {
      sql = new StringBuffer("UPDATE ")
              .append(mSchema)
              .append("settings set NAME = ?, VALUE = ? where id = ?")
              .toString();
      ps = mConn.prepareStatement(sql);
      ps.setString(1, name);
      ps.setString(2, value);
      ps.setString(3, id);
    }

    ps.execute();
    ps.close();

    mConn.commit();
  }

  /**
   * Сохранение группы типов MIME
   */
  public synchronized MimeGroup saveMimeGroup (MimeGroup mgrp) throws Exception {
    PreparedStatement ps = null;

    // Same update-or-insert pattern, with only NAME and STATUS written.
    if (   mgrp.id != null
        && !mgrp.id.equals("")
       ) {
      ps = mConn.prepareStatement(
             new StringBuffer("update ")
               .append(mSchema)
               .append("mime_groups set NAME = ?, STATUS = ? where ID = ?")
               .toString()
             );

      ps.setString(1, mgrp.name);
      ps.setString(2, mgrp.status);
      ps.setString(3, mgrp.id);
    } else {
        String sql = null;
        int id = 0;

        if (isIdAutoincremented()) {
          sql = new StringBuffer("insert into ")
                  .append(mSchema)
                  .append("mime_groups (NAME, STATUS) values (?, ?)")
                  .toString();
        } else {
          id = 1;

          sql = new StringBuffer("insert into ")
                  .append(mSchema)
                  .append("mime_groups (ID, NAME, STATUS) values (?, ?, ?)")
                  .toString();
        }

        ps = mConn.prepareStatement(sql);

        if (!isIdAutoincremented()) {
          mgrp.id = getId();

          ps.setString(1, mgrp.id);
        }

        ps.setString(1 + id, mgrp.name);
        ps.setString(2 + id, mgrp.status);
    }

    ps.execute();
    ps.close();

    if (   mgrp.id == null
        || mgrp.id.equals("")
       )
      mgrp.id = getLastInsertedId();

    mConn.commit();

    return mgrp;
  }

  /**
   * Сохранение типа MIME
   */
  public synchronized MimeType saveMimeType (MimeType mtype) throws Exception {
    PreparedStatement ps = null;

    // Same update-or-insert pattern, with the group link MGRP_ID written along with the type and
    // program.
    if (   mtype.id != null
        && !mtype.id.equals("")
       ) {
      ps = mConn.prepareStatement(
             new StringBuffer("update ")
               .append(mSchema)
               .append("mime_types set MIME_TYPE = ?, PROGRAM = ?, MGRP_ID = ? where ID = ?")
               .toString()
             );

      ps.setString(1, mtype.mimeType);
      ps.setString(2, mtype.program);
      ps.setString(3, mtype.mgrpId);
      ps.setString(4, mtype.id);
    } else {
        String sql = null;
        int id = 0;

        if (isIdAutoincremented()) {
          sql = new StringBuffer("insert into ")
                  .append(mSchema)
                  .append("mime_types (MIME_TYPE, PROGRAM, MGRP_ID) values (?, ?, ?)")
                  .toString();
        } else {
          id = 1;

          sql = new StringBuffer("insert into ")
                  .append(mSchema)
                  .append("mime_types (ID, MIME_TYPE, PROGRAM, MGRP_ID)")
                  .append(" values (?, ?, ?, ?)")
                  .toString();
        }

        ps = mConn.prepareStatement(sql);

        if (!isIdAutoincremented()) {
          mtype.id = getId();

          ps.setString(1, mtype.id);
        }

        ps.setString(1 + id, mtype.mimeType);
        ps.setString(2 + id, mtype.program);
        ps.setString(3 + id, mtype.mgrpId);
    }

    ps.execute();
    ps.close();

    if (   mtype.id == null
        || mtype.id.equals("")
       )
      mtype.id = getLastInsertedId();

    mConn.commit();

    return mtype;
  }

  /**
   * Пуста ли группа типов MIME
   */
  public synchronized boolean isMimeGroupEmpty (String mgrpId) throws Exception {
    // True when no MIME type refers to the group; deleteMimeGroup depends on this check.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("select 1 from ")
                               .append(mSchema)
                               .append("mime_types where MGRP_ID = ?")
                               .toString()
                             );
                 ps.setString(1, mgrpId);

    ResultSet resultset = ps.executeQuery();
    boolean result = true;

    if (resultset.next())  result = false;

    resultset.close();
    ps.close();

    return result;
  }

  protected String getOrCreateFolderId (String folder) throws Exception {
    // Creates a folder row holding only NAME when the name is unknown, so FLD_ID and FTYPE are not
    // written.
    String id = getFolderId(folder);

    if (id == null) {
      String          sql = null;
      int             id1 = 0;

      if (isIdAutoincremented()) {
        sql = new StringBuffer("insert into ")
                .append(mSchema)
                .append("folders (NAME) values (?)")
                .toString();
      } else {
        id1 = 1;

        sql = new StringBuffer("insert into ")
                .append(mSchema)
                .append("folders (ID,NAME) values (?, ?)")
                .toString();
      }

      PreparedStatement ps = mConn.prepareStatement(sql);

      if (!isIdAutoincremented()) {
        ps.setString(1, getId());
      }

      ps.setString(1 + id1, folder);
      ps.execute();
      ps.close();

      // The new ID is read back by name instead of through getLastInsertedId, which works the same
      // for both ID strategies.
      id = getFolderId(folder);

      mConn.commit();
    }

    return id;
  }

  /**
   * Пуста ли папка
   */
  public synchronized boolean isFolderEmpty (String folderId) throws Exception {
    // Messages are checked first and the method returns as soon as one exists; child folders are
    // only checked for a folder without messages.
    boolean empty = true;

    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("select 1 from ")
                               .append(mSchema)
                               .append("messages where FOLDER_ID = ?")
                               .toString()
                             );
                 ps.setString(1, folderId);

      ResultSet rs = ps.executeQuery();

      if (rs.next()) {
        empty = false;
      }

      rs.close();
      ps.close();

      if (!empty)  return empty;

      ps = mConn.prepareStatement(
             new StringBuffer("select 1 from ")
               .append(mSchema)
               .append("folders where FLD_ID = ?")
               .toString()
             );
      ps.setString(1, folderId);
              
      rs = ps.executeQuery();
              
      if (rs.next()) {
        empty = false;
      }
              
      rs.close();
      ps.close();

    return empty;
  }

  /**
   * -1 keeps every message source in the database, whatever its size.
   */
  public void setDbMessageMaxSize (int dbMessageMaxSize) {
    this.dbMessageMaxSize = dbMessageMaxSize;
  }

  public int getDbMessageMaxSize () {
    return dbMessageMaxSize;
  }

  public String getMsgsDir () {
    return msgsDir;
  }

  public void setMsgsDir (String msgsDir) {
    this.msgsDir = msgsDir;
  }

  protected synchronized void deleteMissingSources () throws Exception {
    // Removes sources rows whose message row no longer exists. The probe ps1 and the delete ps2
    // are prepared once and reused for every row.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("select ID from ")
                               .append(mSchema)
                               .append("sources")
                               .toString()
                             );
    PreparedStatement ps1 = mConn.prepareStatement(
                              new StringBuffer("select 1 from ")
                                .append(mSchema)
                                .append("messages where ID = ?")
                                .toString()
                              );
    PreparedStatement ps2 = mConn.prepareStatement(
                              new StringBuffer("delete from ")
                                .append(mSchema)
                                .append("sources where ID = ?")
                                .toString()
                              );

    ResultSet rs = ps.executeQuery();

    while (rs.next()) {
      String id = rs.getString(1);

      ps1.setString(1, id);

      ResultSet rs1 = ps1.executeQuery();

      if (!rs1.next()) {
        ps2.setString(1, id);

        ps2.execute();
      }
    }

    ps2.close();
    ps1.close();
    rs.close();
    ps.close();

    mConn.commit();
  }

  /**
   * Получение количества непрочитанных сообщений для заданной папки
   */
  public synchronized int getNewMsgCount (String folderId) throws Exception {
    // Counts unread messages among header-only, partial and complete rows only; rows with any
    // other HDR code are not counted.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer("select count(1) from ")
                               .append(mSchema)
                               .append("messages where FOLDER_ID = ?")
                               .append(" and HDR in ('").append(MessageRow.HDR_HDR)
                               .append("', '").append(MessageRow.HDR_MULTI)
                               .append("', '").append(MessageRow.HDR_COMPLETE)
                               .append("') and SF_SEEN = FALSE")
                               .toString()
                             );
                 ps.setString(1, folderId);

    ResultSet resultset = ps.executeQuery();
    int       count     = 0;

    if (resultset.next()) {
      count = resultset.getInt(1);
    }

    ps.close();
    resultset.close();

    return count;
  }

  /**
   * Binds the 24 message columns starting after startPos, so startPos 0 fills parameters 1 to 24.
   * From, To, Cc and Subject are cut to 255 characters while Bcc is not, and uidValidity goes into
   * SRV_HASH as a long.
   */
  protected void setMessageValues (PreparedStatement ps, MessageRow mr, int startPos) throws Exception {
    ps.setString(startPos + 1, substrString(mr.addrFrom, 255));
    ps.setString(startPos + 2, substrString(mr.addrTo, 255));
    ps.setString(startPos + 3, substrString(mr.addrCc, 255));
    ps.setString(startPos + 4, mr.addrBcc);
    ps.setString(startPos + 5, substrString(mr.subject, 255));
    ps.setString(startPos + 6, mr.sentDate);
    ps.setString(startPos + 7, mr.receivedDate);
    ps.setInt(startPos + 8, mr.msgSize);
    ps.setString(startPos + 9, mr.messageId);
    ps.setString(startPos + 10, mr.msgUid);
    ps.setString(startPos + 11, mr.hasAtt);
    ps.setString(startPos + 12, mr.folderId);
    ps.setString(startPos + 13, String.valueOf(mr.hdr));
    ps.setString(startPos + 14, mr.codepage);
    ps.setLong(startPos + 15, mr.uidValidity);
    ps.setString(startPos + 16, mr.importance);
    ps.setString(startPos + 17, mr.srcPlace);
    ps.setString(startPos + 18, mr.acntId);
    ps.setBoolean(startPos + 19, mr.sfAnsw);
    ps.setBoolean(startPos + 20, mr.sfSeen);
    ps.setBoolean(startPos + 21, mr.sfFlag);
    ps.setBoolean(startPos + 22, mr.sfDel);
    ps.setBoolean(startPos + 23, mr.sfDraft);
    ps.setString(startPos + 24, String.valueOf(mr.dmStat));
  }

  public synchronized String saveMessageSource (String id, Message message) throws Exception {
    File file = null;

    try {
      // A message/partial content type marks the row HDR_MULTI; any other type marks it complete.
      char hdr = MessageRow.HDR_COMPLETE;

      if (MailUtils.getContentType(message).equals("message/partial")) {
        hdr = MessageRow.HDR_MULTI;
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream(512);

      // Serialising to memory gives the exact byte size used for the threshold and, when the
      // message is small enough, the bytes that are stored.
      message.writeTo(baos);

      int  msgSize = baos.size();
      String srcPlace = "0";

      // For example, a limit of 100000 and a 150000-byte message give srcPlace "1", a file on
      // disk; with -1 the source always goes to the database.
      if (   dbMessageMaxSize != -1
          && msgSize > dbMessageMaxSize) {
        srcPlace = "1";
      }

      PreparedStatement ps = mConn.prepareStatement(
               new StringBuffer("update ")
                 .append(mSchema)
                 .append("messages set HDR = '").append(hdr)
                 .append("', MSG_SIZE = ?, SRC_PLACE = ? where ID = ?")
                 .toString()
             );
                        ps.setInt(1, msgSize);
                        ps.setString(2, srcPlace);
                        ps.setString(3, id);
                        ps.execute();

      if (srcPlace.equals("1")) {
        // The file is named after the message ID under msgsDir, and message.writeTo serialises the
        // message a second time into it.
        file = new File(new StringBuffer(String.valueOf(msgsDir)).append(File.separator).append(id).append(".eml").toString());

        OutputStream os = Context.getFileOutputStream(file);

        message.writeTo(os);

        Context.closeOutputStream(os);
      } else {
          ps = mConn.prepareStatement(
                     new StringBuffer("insert into ")
                       .append(mSchema)
                       .append("sources (ID, SOURCE) values (?, ?)")
                       .toString()
                    );

          ps.setString(1, id);
          ps.setBytes(2, baos.toByteArray());
          ps.execute();
          ps.close();
      }

      mConn.commit();

      return id;
    } catch (Exception exc) {
      try {
        // On any failure the database changes are rolled back and a partly written file is deleted
        // before the exception is rethrown.
        mConn.rollback();
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        if (file != null) {
          file.delete();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      throw exc;
    }
  }

  /**
   * Сохранение сообщения в базу данных
   */
  public synchronized String saveMessage (MessageHeader hdr, String folderId, Message message,
                                          long uidValidity, Flags flags, String codepage,
                                          String acntId) throws Exception {
    File file = null;

    try {
      // Inserts the header row and the source in one transaction and returns the new message ID.
      ByteArrayOutputStream baos = new ByteArrayOutputStream(512);

      message.writeTo(baos);

      hdr.msgSize = baos.size();

      // An empty MessageID is filled from the message's Message-ID header, decoded with the
      // header's codepage.
      if (hdr.MessageID.equals("")) {
        hdr.MessageID = Context.mailBean.getCoder().getPartHeader(message, "Message-ID", hdr.cp);
      }

      String srcPlace = "0";

      if (   dbMessageMaxSize != -1
          && hdr.msgSize > dbMessageMaxSize
         ) {
        srcPlace = "1";
      }

      PreparedStatement ps = null;

      ps = mConn.prepareStatement(
             new StringBuffer("insert into ")
               .append(mSchema)
               .append("messages (ADDR_FROM, ADDR_TO, ADDR_CC, ADDR_BCC, SUBJECT,")
               .append(" SENT_DATE, RECEIVED_DATE, MSG_SIZE, MESSAGE_ID, MSG_UID, HAS_ATT, FOLDER_ID, HDR, CODEPAGE, SRV_HASH,")
               .append(" IMPORTANCE, SRC_PLACE,")
               .append(" ACNT_ID, SF_ANSW, SF_SEEN, SF_FLAG, SF_DEL, SF_DRAFT,")
               .append(" DM_STAT)")
               .append(" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
               .toString()
             );

      MessageRow mr = MessageRow.createRow(hdr);

      mr.folderId = folderId;

      if (MailUtils.getContentType(message).equals("message/partial")) {
        mr.hdr = MessageRow.HDR_MULTI;
      } else {
        mr.hdr = MessageRow.HDR_COMPLETE;
      }

      mr.codepage = codepage;
      mr.uidValidity  = uidValidity;
      mr.srcPlace = srcPlace;
      mr.acntId   = acntId;
      mr.setFlags(flags);

      setMessageValues(ps, mr, 0);

      ps.execute();
      ps.close();

      // The insert names no ID column; the new key comes from getLastInsertedId and is needed to
      // name the sources row or the .eml file.
      String id = getLastInsertedId();

      if (srcPlace.equals("1")) {
        file = new File(new StringBuffer(String.valueOf(msgsDir)).append(File.separator)
                                                  .append(id)
                                                  .append(".eml")
                                                  .toString()
                       );

        OutputStream os = Context.getFileOutputStream(file);

        message.writeTo(os);

        Context.closeOutputStream(os);
      } else {
          ps = mConn.prepareStatement(
                     new StringBuffer("insert into ")
                       .append(mSchema)
                       .append("sources (ID, SOURCE) values (?, ?)")
                       .toString()
                    );

          ps.setString(1, id);
          ps.setBytes(2, baos.toByteArray());
          ps.execute();
          ps.close();
      }

      mConn.commit();

      return id;
    } catch (Exception exc) {
      try {
        mConn.rollback();
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        if (file != null) {
          file.delete();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      throw exc;
    }

  }

  public synchronized TableData executeQuery (String sql) throws Exception {
    // Runs any query text as given and returns its column names plus every row as strings, with no
    // row limit.
    TableData result = new TableData();
    PreparedStatement ps = mConn.prepareStatement(sql);

    ResultSet rs = ps.executeQuery();
    int       colCount = rs.getMetaData().getColumnCount();

    result.headers = new Vector(colCount);

    for (int i = 1; i <= colCount; i++) {
      result.headers.add(rs.getMetaData().getColumnName(i));
    }

    result.data = new Vector(50);

    while (rs.next()) {
      Vector row = new Vector(colCount);

      for (int i = 1; i <= colCount; i++) {
        row.add(rs.getString(i));
      }

      result.data.add(row);
    }

    rs.close();
    ps.close();

    return result;
  }

  public synchronized String insertMessageHeader (MessageHeader hdr, String folderId,
                                                  long uidvalidity, Flags flags) throws Exception {
    // Stores a header-only row (HDR_HDR) with no source; the codepage comes from the header.
    MessageRow mr = MessageRow.createRow(hdr);

    mr.folderId = folderId;
    mr.hdr = MessageRow.HDR_HDR;
    mr.codepage = hdr.cp;
    mr.uidValidity  = uidvalidity;
    mr.setFlags(flags);

    return insertMessageRow(mr);
  }

  private synchronized String insertMessageRow (MessageRow mr) throws Exception {
    PreparedStatement ps = null;

    // The insert uses the same 24-column order as setMessageValues; the key is fetched through
    // getLastInsertedId after the commit.
    ps = mConn.prepareStatement(
           new StringBuffer("insert into ")
             .append(mSchema)
             .append("messages (ADDR_FROM, ADDR_TO, ADDR_CC, ADDR_BCC, SUBJECT,")
             .append(" SENT_DATE, RECEIVED_DATE, MSG_SIZE, MESSAGE_ID, MSG_UID, HAS_ATT, FOLDER_ID, HDR, CODEPAGE, SRV_HASH,")
             .append(" IMPORTANCE, SRC_PLACE,")
             .append(" ACNT_ID, SF_ANSW, SF_SEEN, SF_FLAG, SF_DEL, SF_DRAFT,")
             .append(" DM_STAT)")
             .append(" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
             .toString()
           );

    setMessageValues(ps, mr, 0);

    ps.execute();
    ps.close();

    mConn.commit();

    return getLastInsertedId();
  }

  /**
   * Определяем, нужно ли удалять только физический источник сообщения
   * (или и запись в БД по возможности)
   */
  protected boolean shouldDelOnlyMscSrc (MessageRow mr) throws Exception {
    // True only for a message from IMAP, with a non-zero UIDVALIDITY and a non-empty UID, that now
    // sits in a non-IMAP folder; a uidValidity of 0 returns false without a folder lookup.
    boolean result = false;

    if (   mr.uidValidity != 0
        && !mr.msgUid.equals("")
       ) {
      // Imap message
      // Определить: локальная папка или imap
      Folder folder = getFolder(mr.folderId);

      if (folder.getFType() != Folder.FTYPE_IMAP) {
        result = true;
      }
    }

    return result;
  }

  /**
   * Конвертируем SENT_DATE из формата dd-mm-yy в формат yy-mm-dd 
   */
  protected void convertSentDate () {
    // Rewrites every non-empty SENT_DATE through MessageRow.convertDMYtoYMD and commits once at
    // the end. Errors are printed and rolled back but not rethrown, so the caller carries on.
    System.out.println("Converting SENT_DATE field of the messages table ...");
    System.out.flush();

    PreparedStatement ps = null;

    try {
      ps = mConn.prepareStatement(
                 new StringBuffer("select SENT_DATE, ID from ")
                   .append(mSchema)
                   .append("messages where SENT_DATE IS NOT NULL and SENT_DATE <> ''")
                   .toString()
                 );
      ResultSet rs = ps.executeQuery();

      PreparedStatement ps1 = mConn.prepareStatement(
                                new StringBuffer("update ")
                                  .append(mSchema)
                                  .append("messages set SENT_DATE = ? where ID = ?")
                                  .toString()
                                );

      while (rs.next()) {
        ps1.setString(1, MessageRow.convertDMYtoYMD(rs.getString(1), false));
        ps1.setString(2, rs.getString(2));
        ps1.execute();
      }

      ps1.close();
      rs.close();
      ps.close();

      mConn.commit();

      System.out.println("OK!");
      System.out.flush();
    } catch (Exception e) {
      e.printStackTrace();

      try {
        mConn.rollback();
      } catch (Exception exc) {
        exc.printStackTrace();
      }
    }
  }

  /**
   * Упрощает механизм Signatures (удаляет множественные подписи)
   */
  protected void simplifySignatures () throws Exception {
    // Deletes signatures of every type except '0' and '1', then gives each account that has
    // SIG_INT text a non-receiving copy that receives those texts as SIG_LOCAL. Finally it drops
    // signatures with empty SIG_LOCAL and the SIG_INT column. Errors are printed and rolled back,
    // not rethrown.
    try {
      System.out.println("Simplifying signatures mechanism ...");
      System.out.flush();

      String sql = new StringBuffer("delete from ")
                     .append(mSchema)
                     .append("signatures where SIG_TYPE <> '0' and SIG_TYPE <> '1'")
                     .toString();
      PreparedStatement ps = mConn.prepareStatement(sql);
      ps.execute();
      mConn.commit();

      sql = new StringBuffer("select distinct ACNT_ID from ")
              .append(mSchema)
              .append("signatures where SIG_INT is not null and SIG_INT <> ''")
              .toString();
      ps = mConn.prepareStatement(sql);
      ResultSet rs = ps.executeQuery();
      PreparedStatement ps1 = null;

      while (rs.next()) {
        String oldAcntId = rs.getString(1);

        Account acnt = getAccount(oldAcntId);

        // Clearing the ID makes saveAccount insert a copy instead of updating the original.
        acnt.id = null;

        // The suffix depends on length: a name of up to 51 characters gains " (Inter.)", 9
        // characters, so at most 60; 52 to 59 characters gain "1"; 60 or more stay unchanged. For
        // example, a 55-character name becomes 56 characters.
        if (acnt.name != null) {
          if (acnt.name.length() <= 51) {
            acnt.name = new StringBuffer(acnt.name)
                               .append(" (Inter.)")
                               .toString();
          } else if (acnt.name.length() <= 59) {
            acnt.name = new StringBuffer(acnt.name)
                               .append("1")
                               .toString();
          }
        } else {
          acnt.name = "<noname> (Inter.)";
        }

        acnt.status  = Account.STAT_NO_RECEIVE;
        acnt.useRules= "0";
        // On the insert path saveAccount writes the credentials even with updateCred false, so the
        // copy keeps those of the original, and it commits immediately.
        acnt = saveAccount(acnt, false);

        ps1 = mConn.prepareStatement(
                new StringBuffer("select SIG_TYPE, SIG_INT, STATUS from ")
                  .append(mSchema)
                  .append("signatures")
                  .append(" where SIG_INT is not null and SIG_INT <> '' and ACNT_ID = ?")
                  .toString()
               );
        
        ps1.setString(1, oldAcntId);

        ResultSet rs1 = ps1.executeQuery();

        while (rs1.next()) {
          Signature sig = new Signature();

          sig.acntId  = acnt.id;
          sig.sigType = rs1.getString(1);
          sig.sigLocal= rs1.getString(2);
          sig.status  = rs1.getString(3);

          // saveSignature commits per signature, and a 'D' status resets the default marks of
          // every other account.
          saveSignature(sig);
        }

        rs1.close();
        ps1.close();
      }

      rs.close();
      ps.close();

      ps = mConn.prepareStatement(
                 new StringBuffer("delete from ")
                   .append(mSchema)
                   .append("signatures where SIG_LOCAL is null or SIG_LOCAL = ''")
                   .toString()
                 );
      ps.execute();
      ps.close();

      mConn.commit();

      ps = mConn.prepareStatement(
                 new StringBuffer("alter table ")
                   .append(mSchema)
                   .append("signatures drop column SIG_INT")
                   .toString()
                 );
      ps.execute();
      ps.close();

      mConn.commit();

      System.out.println("OK!");
      System.out.flush();
    } catch (Exception e) {
      e.printStackTrace();

      try {
        mConn.rollback();
      } catch (Exception exc) {
        exc.printStackTrace();
      }
    }
  }

  /**
   * Метод получаем корневой IMAP каталог по заданному Account.id
   */
  public synchronized IFolder getImapRootFolder (String acntId) throws Exception {
    // The root is the account's imap_flds row without a parent; returns null if the account has
    // none.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer(SEL_IFOLDER)
                               .append(mSchema)
                               .append("imap_flds WHERE ACNT_ID = ? AND FLD_ID IS NULL")
                               .toString()
                             );
                 ps.setString(1, acntId);

    return selectImapFolder(ps);
  }

  /**
   * Чтение списка IMAP папок
   */
  public synchronized Hashtable getAllImapFolders (String acntId, boolean onlySubscr) throws Exception {
    // Walks the tree below the root and keys each folder by its full IMAP name; the root itself is
    // not added, and an account without a root gives an empty table.
    Hashtable folders = new Hashtable();
    IFolder root = getImapRootFolder(acntId);

    if (root == null)  return folders;

    return getImapFolders(folders, root.id, onlySubscr);
  }

  /**
   * Метод для чтения IMAP папки по заданному ее ID
   */
  public synchronized IFolder getImapFolder (String id) throws Exception {
    // Returns null for an ID that has no imap_flds row, which callers use to tell IMAP folders
    // from local ones.
    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer(SEL_IFOLDER)
                               .append(mSchema)
                               .append("imap_flds WHERE ID = ?")
                               .toString()
                             );
                 ps.setString(1, id);

    return selectImapFolder(ps);
  }

  /**
   * Reads ID, NAME, FLD_ID and FTYPE in SEL_FOLDER order; FTYPE becomes its first character.
   */
  protected Folder selectFolder (ResultSet resultset) throws Exception {
    Folder folder = new Folder
            (
              resultset.getString(1),
              resultset.getString(2),
              resultset.getString(3)
            );

    folder.setFType(resultset.getString(4).charAt(0));

    return folder;
  }

  /**
   * Reads the ten SEL_IFOLDER columns by position; SUBSCR, SYNC_MODE and DM_STAT are one-character
   * codes, and a NULL in them throws at charAt.
   */
  protected IFolder selectImapFolder (ResultSet resultset) throws Exception {
    IFolder iFolder = null;

    iFolder = new IFolder
             (
               resultset.getString(1),
               resultset.getString(2),
               resultset.getString(3)
             );

    iFolder.fullName = resultset.getString(4);
    iFolder.subscr   = resultset.getString(5).charAt(0);
    iFolder.syncMode = resultset.getString(6).charAt(0);
    iFolder.imapType = resultset.getInt(7);
    iFolder.uidVal   = resultset.getString(8);
    iFolder.acntId   = resultset.getString(9);
    iFolder.dmStat   = resultset.getString(10).charAt(0);

    return iFolder;
  }

  protected IFolder selectImapFolder (PreparedStatement ps) throws Exception {
    ResultSet resultset = ps.executeQuery();
    IFolder   iFolder   = null;

    if (resultset.next()) {
      iFolder = selectImapFolder(resultset);
    }

    resultset.close();
    ps.close();

    return iFolder;
  }

  /**
   * Depth-first recursion over FLD_ID links, with one open result set per level.
   */
  protected Hashtable getImapFolders (Hashtable folders, String parentFldId, boolean onlySubscr) throws Exception {
    if (parentFldId == null)  return folders;

    PreparedStatement ps = mConn.prepareStatement(
                             new StringBuffer(SEL_IFOLDER)
                               .append(mSchema)
                               .append("imap_flds WHERE FLD_ID = ?")
                               .toString()
                             );
                 ps.setString(1, parentFldId);

    ResultSet resultset = ps.executeQuery();
    IFolder   iFolder   = null;

    while (resultset.next()) {
      iFolder = selectImapFolder(resultset);

      if (onlySubscr) {
        if (iFolder.subscr == IFolder.SUBSCR_ON) {
          folders.put(iFolder.fullName, iFolder);
        }
      } else {
          folders.put(iFolder.fullName, iFolder);
      }

      // Each subtree is visited whether or not its parent was added, so with onlySubscr a
      // subscribed folder under an unsubscribed one is still found; a repeated full name
      // overwrites the earlier entry.
      folders = getImapFolders(folders, iFolder.getId(), onlySubscr);
    }

    resultset.close();
    ps.close();

    return folders;
  }

  /**
   * Метод для сохранения или обновления данных о IMAP папке
   */
  public synchronized IFolder saveImapFolder (IFolder iFolder) throws Exception {
    // The folders row and the imap_flds row are written in one transaction; any failure rolls back
    // both and rethrows.
    try {
      iFolder = saveImapFolderNC(iFolder);

      mConn.commit();
    } catch (Exception e) {
      try {
        mConn.rollback();
      } catch (Exception exc) {
        exc.printStackTrace();
      }

      throw e;
    }

    // The temporary subscription and type values are saved only after the commit succeeded; after
    // a failure these calls are not reached.
    iFolder.saveSubscrTemp();
    iFolder.saveImapTypeTemp();

    return iFolder;
  }

  protected IFolder saveImapFolderNC (IFolder iFolder) throws Exception {
    PreparedStatement ps = null;

    if (   iFolder.getId() != null
        && !iFolder.getId().equals("")
       ) {
      // The folders row is written first through saveFolderNC. On insert it assigns the ID that
      // imap_flds then reuses, so both tables share one key.
      saveFolderNC(iFolder);

      ps = mConn.prepareStatement(
                 new StringBuffer("update ")
                   .append(mSchema)
                   .append("imap_flds set NAME = ?, FLD_ID = ?, FULL_NAME = ?,")
                   .append(" SUBSCR = ?, SYNC_MODE = ?,")
                   .append(" IMAP_TYPE = ?,")
                   .append(" UIDVAL = ?, ACNT_ID = ?, DM_STAT = ?")
                   .append(" where ID = ?")
                   .toString()
                 );

      ps.setString(1, iFolder.getName());
      ps.setString(2, iFolder.getFldId());
      ps.setString(3, iFolder.fullName);
      // SUBSCR and IMAP_TYPE are written from the temporary values held on the folder.
      ps.setString(4, String.valueOf(iFolder.getSubscrTemp()));
      ps.setString(5, String.valueOf(iFolder.syncMode));
      ps.setInt(6, iFolder.getImapTypeTemp());
      ps.setString(7, iFolder.uidVal);
      ps.setString(8, iFolder.acntId);
      ps.setString(9, String.valueOf(iFolder.dmStat));
      ps.setString(10, iFolder.getId());
    } else {
        saveFolderNC(iFolder);

        String sql = null;
        int id = 0;
        
        // imap_flds always takes an explicit ID, the one saveFolderNC just assigned, so the offset
        // is fixed at 1 whatever isIdAutoincremented says.
        id = 1;
        
        sql =
          new StringBuffer("insert into ")
            .append(mSchema)
            .append("imap_flds (ID, NAME, FLD_ID, FULL_NAME, SUBSCR, SYNC_MODE, IMAP_TYPE, UIDVAL, ACNT_ID, DM_STAT)")
            .append(" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
            .toString();

        ps = mConn.prepareStatement(sql);

        ps.setString(1, iFolder.getId());
        ps.setString(1 + id, iFolder.getName());
        ps.setString(2 + id, iFolder.getFldId());
        ps.setString(3 + id, iFolder.fullName);
        ps.setString(4 + id, String.valueOf(iFolder.getSubscrTemp()));
        ps.setString(5 + id, String.valueOf(iFolder.syncMode));
        ps.setInt(6 + id, iFolder.getImapTypeTemp());
        ps.setString(7 + id, iFolder.uidVal);
        ps.setString(8 + id, iFolder.acntId);
        ps.setString(9 + id, String.valueOf(iFolder.dmStat));
    }

    ps.execute();
    ps.close();

    if (   iFolder.getId() == null
        || iFolder.getId().equals("")
       )
      iFolder.setId(getLastInsertedId());

    return iFolder;
  }

  /**
   * Метод для копирования сообщения в системе
   */
  public String copyMessage (String msgId, String toFolderId, boolean dmNew) throws Exception {
    File     toFile = null;

    try {
      // The row is re-read from the database and changed only in memory before it is inserted
      // again as the copy.
      MessageRow mr = getMessageRow(msgId);

      // With dmNew and an IMAP target, the copy becomes DM_NEW and the target folder and its
      // account are marked DM_NOSYNC. Every other case makes the copy DM_SYNC with SF_DEL cleared.
      if (dmNew) {
        IFolder iFolder = getImapFolder(toFolderId);

        if (iFolder == null) {
          mr.dmStat = MessageRow.DM_SYNC;
          mr.sfDel   = false;
        } else {
            PreparedStatement ps = mConn.prepareStatement(
                                     new StringBuffer("update ")
                                       .append(mSchema)
                                       .append("imap_flds set DM_STAT = '").append(IFolder.DM_NOSYNC).append("' where ID = ?")
                                       .toString()
                                     );
                         ps.setString(1, toFolderId);
                         ps.execute();
                         ps.close();
  
            ps = mConn.prepareStatement(
                   new StringBuffer("update ")
                     .append(mSchema)
                     .append("accounts set DM_STAT = '").append(Account.DM_NOSYNC).append("' where ID = ?")
                     .toString()
                   );
            ps.setString(1, iFolder.acntId);
            ps.execute();
            ps.close();

            mr.dmStat = MessageRow.DM_NEW;
        }
      } else {
          mr.dmStat = MessageRow.DM_SYNC;
          mr.sfDel   = false;
      }

      mr.folderId = toFolderId;

      PreparedStatement ps = mConn.prepareStatement(
               new StringBuffer("insert into ")
                 .append(mSchema)
                 .append("messages (ADDR_FROM, ADDR_TO, ADDR_CC, ADDR_BCC, SUBJECT,")
                 .append(" SENT_DATE, RECEIVED_DATE, MSG_SIZE, MESSAGE_ID, MSG_UID, HAS_ATT, FOLDER_ID, HDR, CODEPAGE, SRV_HASH,")
                 .append(" IMPORTANCE, SRC_PLACE,")
                 .append(" ACNT_ID, SF_ANSW, SF_SEEN, SF_FLAG, SF_DEL, SF_DRAFT,")
                 .append(" DM_STAT)")
                 .append(" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
                 .toString()
               );

      setMessageValues(ps, mr, 0);

      ps.execute();
      ps.close();

      String id    = getLastInsertedId();
      String srcPlace = "0";

      // The source location is recomputed from the current threshold: either the file <msgId>.eml
      // is copied to <id>.eml, or the sources row is duplicated by INSERT ... SELECT under the new
      // ID.
      if (   dbMessageMaxSize != -1
          && mr.msgSize > dbMessageMaxSize
         ) {
        srcPlace = "1";
      }

      if (srcPlace.equals("1")) {
        File fromFile = new File(new StringBuffer(String.valueOf(msgsDir)).append(File.separator)
                                                          .append(msgId)
                                                          .append(".eml")
                                                          .toString()
                                );
        toFile   = new File(new StringBuffer(String.valueOf(msgsDir)).append(File.separator)
                                                     .append(id)
                                                     .append(".eml")
                                                     .toString()
                           );
        IOUtils.copyFile(fromFile, toFile);
      } else {
        ps = mConn.prepareStatement(
             new StringBuffer("insert into ")
               .append(mSchema)
               .append("sources (id, source) select ?, source from ")
               .append(mSchema)
               .append("sources where id = ?")
               .toString()
               );
        ps.setString(1, id); 
        ps.setString(2, msgId); 
        ps.execute();
        ps.close();
      }

      mConn.commit();

      return id;
    } catch (Exception exc) {
      // On failure the inserted row is rolled back and a copied file is deleted before the
      // exception is rethrown.
      try {
        mConn.rollback();
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        if (toFile != null) {
          toFile.delete();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      throw exc;
    }
  }

  /**
   * Fills an empty MESSAGE_ID from each stored source. It uses the search overload with no folder
   * and limit -1 to scan every message.
   */
  protected void updateMessageID () throws Exception {
    Vector list = getMessageList(null, "MESSAGE_ID = ''", null, -1);
    Enumeration en = list.elements();

    while (en.hasMoreElements()) {
      MessageRow mr = (MessageRow) en.nextElement();

      // Header-only rows have no stored source to read, so they are skipped.
      if (mr.isHeader()) {
        continue;
      }

      try {
        Message message = loadMessage(mr.id);

        if (message == null) {
          Context.debugStr("message == null, mr.id = " + mr.id);
          continue;
        }

        mr.messageId = Context.mailBean.getCoder().getPartHeader(message, "Message-ID", mr.codepage);
        Context.debugStr(mr.messageId + ", mr.id = " + mr.id);
        // updateMessageRow commits each row separately; a FileNotFoundException is printed and
        // skips that message, while any other error ends the loop.
        updateMessageRow(mr);
      } catch (FileNotFoundException ioe) {
          ioe.printStackTrace();
      }
    }
  }
}
