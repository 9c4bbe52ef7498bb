/*
 * Stores ChatInfo messages in the SQLite table CHAT_INFO and loads them back, as a greenDAO
 * data-access class. createTable defines the schema and its indexes, and the static add helpers
 * bring older databases up to date. bindValues copies an entity into a prepared statement, and
 * both readEntity methods rebuild one from a cursor row, turning NULL columns into fixed non-null
 * defaults. All these paths use the same 33-column order: the Property ordinal is the cursor
 * offset, and the ordinal plus one is the statement bind index. Changing the order in one place
 * means changing it in every place.
 */
package com.quavora.ucp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Direction;
import com.quavora.ucp.data.MessageType;
import com.quavora.ucp.data.Status;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "CHAT_INFO".
*/
public class ChatInfoDao extends AbstractDao<ChatInfo, Long> {

    /**
     * The quoted table name that createTable and dropTable use is written out literally there and
     * does not read this constant, so renaming the table means editing those strings too.
     */
    public static final String TABLENAME = "CHAT_INFO";

    /**
     * Properties of entity ChatInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property takes its ordinal, its Java type, the entity field name, a primary-key
         * flag and its SQL column name. The ordinal must equal the column's position in
         * createTable, in the columns array and in the cursor offsets used by readEntity. Only Id
         * is flagged as the key, and it maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ContributionId = new Property(1, String.class, "contributionId", false, "CONTRIBUTION_ID");
        public final static Property ImdnId = new Property(2, String.class, "imdnId", false, "IMDN_ID");
        public final static Property MsgFrom = new Property(3, String.class, "msgFrom", false, "MSG_FROM");
        public final static Property MsgTo = new Property(4, String.class, "msgTo", false, "MSG_TO");
        public final static Property ReceiveTime = new Property(5, java.util.Date.class, "receiveTime", false, "RECEIVE_TIME");
        public final static Property Time = new Property(6, java.util.Date.class, "time", false, "TIME");
        public final static Property IsSeen = new Property(7, Boolean.class, "isSeen", false, "IS_SEEN");
        public final static Property IsRead = new Property(8, Boolean.class, "isRead", false, "IS_READ");
        public final static Property IsBurn = new Property(9, Boolean.class, "isBurn", false, "IS_BURN");
        public final static Property Content = new Property(10, String.class, "content", false, "CONTENT");
        /**
         * Enum-typed properties are stored as INTEGER columns. bindValues writes each enum's int
         * value, and readEntity converts that int back into the enum.
         */
        public final static Property ChatType = new Property(11, ChatType.class, "chatType", false, "CHAT_TYPE");
        public final static Property ContentType = new Property(12, ContentType.class, "contentType", false, "CONTENT_TYPE");
        public final static Property Status = new Property(13, Status.class, "status", false, "STATUS");
        public final static Property ConversationId = new Property(14, String.class, "conversationId", false, "CONVERSATION_ID");
        public final static Property Extensions = new Property(15, String.class, "extensions", false, "EXTENSIONS");
        public final static Property Duration = new Property(16, String.class, "duration", false, "DURATION");
        public final static Property Location = new Property(17, String.class, "location", false, "LOCATION");
        public final static Property Filepath = new Property(18, String.class, "filepath", false, "FILEPATH");
        public final static Property Filename = new Property(19, String.class, "filename", false, "FILENAME");
        public final static Property Filerange = new Property(20, String.class, "filerange", false, "FILERANGE");
        public final static Property Subject = new Property(21, String.class, "subject", false, "SUBJECT");
        public final static Property Filesize = new Property(22, Integer.class, "filesize", false, "FILESIZE");
        public final static Property Filehash = new Property(23, String.class, "filehash", false, "FILEHASH");
        public final static Property Isfinish = new Property(24, Boolean.class, "isfinish", false, "ISFINISH");
        public final static Property IsNeedReport = new Property(25, Boolean.class, "isNeedReport", false, "IS_NEED_REPORT");
        public final static Property Thumbnail = new Property(26, String.class, "thumbnail", false, "THUMBNAIL");
        public final static Property Direction = new Property(27, Direction.class, "direction", false, "DIRECTION");
        public final static Property IsOpened = new Property(28, Boolean.class, "isOpened", false, "IS_OPENED");
        public final static Property TransferId = new Property(29, String.class, "transferId", false, "TRANSFER_ID");
        public final static Property FileInfo = new Property(30, String.class, "fileInfo", false, "FILE_INFO");
        public final static Property Owner = new Property(31, String.class, "owner", false, "OWNER");
        public final static Property MessageType = new Property(32, MessageType.class, "messageType", false, "MESSAGE_TYPE");
    };

    /**
     * This array lists the column names in the same order as the Property ordinals, so columns[n]
     * names the column read at cursor offset n when offset is zero.
     */
    public final static String[] columns = new String[]{
            "_id", // Column index 0
            "CONTRIBUTION_ID", // Column index 1
            "IMDN_ID", // Column index 2
            "MSG_FROM", // Column index 3
            "MSG_TO", // Column index 4
            "RECEIVE_TIME", // Column index 5
            "TIME", // Column index 6
            "IS_SEEN", // Column index 7
            "IS_READ", // Column index 8
            "IS_BURN", // Column index 9
            "CONTENT", // Column index 10
            "CHAT_TYPE", // Column index 11
            "CONTENT_TYPE", // Column index 12
            "STATUS", // Column index 13
            "CONVERSATION_ID", // Column index 14
            "EXTENSIONS", // Column index 15
            "DURATION", // Column index 16
            "LOCATION", // Column index 17
            "FILEPATH", // Column index 18
            "FILENAME", // Column index 19
            "FILERANGE", // Column index 20
            "SUBJECT", // Column index 21
            "FILESIZE", // Column index 22
            "FILEHASH", // Column index 23
            "ISFINISH", // Column index 24
            "IS_NEED_REPORT", // Column index 25
            "THUMBNAIL", // Column index 26
            "DIRECTION", // Column index 27
            "IS_OPENED", // Column index 28
            "TRANSFER_ID", // Column index 29
            "FILE_INFO", // Column index 30
            "OWNER", // Column index 31
            "MESSAGE_TYPE" // Column index 32
    };

    /**
     * Builds the DAO without a session, so it can only be used where nothing needs the DaoSession.
     */
    public ChatInfoDao(DaoConfig config) {
        super(config);
    }

    /**
     * The session is handed to the base class so that this DAO belongs to that session and its
     * other DAOs.
     */
    public ChatInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes on the table and on the first eight indexes. With ifNotExists
        // false, running this on a database that already has the table makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // IMDN_ID and CONVERSATION_ID are the only NOT NULL columns, and bindValues binds both
        // without a null check. Every other column may hold NULL, and readEntity replaces NULL
        // with a default of its own. Most boolean columns default to 1 here, and IS_BURN and
        // IS_NEED_REPORT default to 0.
        db.execSQL("CREATE TABLE " + constraint + "'CHAT_INFO' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CONTRIBUTION_ID' TEXT," + // 1: contributionId
                "'IMDN_ID' TEXT NOT NULL ," + // 2: imdnId
                "'MSG_FROM' TEXT," + // 3: msgFrom
                "'MSG_TO' TEXT," + // 4: msgTo
                "'RECEIVE_TIME' INTEGER," + // 5: receiveTime
                "'TIME' INTEGER," + // 6: time
                "'IS_SEEN' INTEGER DEFAULT 1," + // 7: isSeen
                "'IS_READ' INTEGER DEFAULT 1," + // 8: isRead
                "'IS_BURN' INTEGER DEFAULT 0," + // 9: isBurn
                "'CONTENT' TEXT," + // 10: content
                "'CHAT_TYPE' INTEGER," + // 11: chatType
                "'CONTENT_TYPE' INTEGER," + // 12: contentType
                "'STATUS' INTEGER," + // 13: status
                "'CONVERSATION_ID' TEXT NOT NULL ," + // 14: conversationId
                "'EXTENSIONS' TEXT," + // 15: extensions
                "'DURATION' TEXT DEFAULT '0'," + // 16: duration
                "'LOCATION' TEXT," + // 17: location
                "'FILEPATH' TEXT," + // 18: filepath
                "'FILENAME' TEXT," + // 19: filename
                "'FILERANGE' TEXT DEFAULT '0'," + // 20: filerange
                "'SUBJECT' TEXT," + // 21: subject
                "'FILESIZE' INTEGER DEFAULT 0," + // 22: filesize
                "'FILEHASH' TEXT," + // 23: filehash
                "'ISFINISH' INTEGER DEFAULT 1," + // 24: isfinish
                "'IS_NEED_REPORT' INTEGER DEFAULT 0," + // 25: isNeedReport
                "'THUMBNAIL' TEXT," + // 26: thumbnail
                "'DIRECTION' INTEGER DEFAULT 2," + // 27: direction
                "'IS_OPENED' INTEGER DEFAULT 1," + // 28: isOpened
                "'TRANSFER_ID' TEXT," + // 29: transferId
                "'FILE_INFO' TEXT," + // 30: fileInfo
                "'OWNER' TEXT," + // 31: owner
                "'MESSAGE_TYPE' INTEGER DEFAULT 1);"); // 32: messageType
        // Index names share one namespace across the whole database, so each one takes the name of
        // its entity field. A second table that uses a name such as status would clash with it.
        db.execSQL("CREATE INDEX " + constraint + "imdnId ON CHAT_INFO (IMDN_ID);");
        db.execSQL("CREATE INDEX " + constraint + "msgTo ON CHAT_INFO (MSG_TO);");
        db.execSQL("CREATE INDEX " + constraint + "receiveTime ON CHAT_INFO (RECEIVE_TIME);");
        db.execSQL("CREATE INDEX " + constraint + "isSeen ON CHAT_INFO (IS_SEEN);");
        db.execSQL("CREATE INDEX " + constraint + "isRead ON CHAT_INFO (IS_READ);");
        db.execSQL("CREATE INDEX " + constraint + "isBurn ON CHAT_INFO (IS_BURN);");
        db.execSQL("CREATE INDEX " + constraint + "status ON CHAT_INFO (STATUS);");
        db.execSQL("CREATE INDEX " + constraint + "conversationId ON CHAT_INFO (CONVERSATION_ID);");
        // This index always uses IF NOT EXISTS, whatever ifNotExists says, so it matches the
        // statement in createContentTypeIndex.
        db.execSQL("CREATE INDEX IF NOT EXISTS contentType ON CHAT_INFO (CONTENT_TYPE);");
    }

    /**
     * Because of IF NOT EXISTS, this can run on a database that already has the index without
     * raising an error.
     */
    static void createContentTypeIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX IF NOT EXISTS contentType ON CHAT_INFO (CONTENT_TYPE);");
    }

    /**
     * ALTER TABLE ADD has no IF NOT EXISTS form in SQLite, so running this again after the column
     * exists throws. The context parameter is not read.
     */
    static void addFileInfoColumn(Context context, SQLiteDatabase db) {
        db.execSQL("ALTER TABLE CHAT_INFO ADD FILE_INFO TEXT;");
    }

    /**
     * Rows that exist before this runs get NULL in OWNER, and readEntity loads that as an empty
     * string.
     */
    static void addOwnerColumn(Context context, SQLiteDatabase db) {
        db.execSQL("ALTER TABLE CHAT_INFO ADD OWNER TEXT;");
    }

    /**
     * Unlike the column in createTable, this one is added without DEFAULT 1. Rows that existed
     * before the upgrade therefore hold NULL, and readEntity maps that to MessageType.NONE rather
     * than to the value for 1.
     */
    static void addMessageTypeColumn(Context context, SQLiteDatabase db) {
        db.execSQL("ALTER TABLE CHAT_INFO ADD MESSAGE_TYPE INTEGER;");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Indexes on the table are dropped along with it, because SQLite drops a table's indexes
        // when it drops the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CHAT_INFO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ChatInfo entity) {
        // The statement is reused across entities, so old values are cleared first. Any field
        // skipped below as null is then bound as SQL NULL and never left over from the previous
        // entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // When id is null, _id stays unbound, so an INSERT lets SQLite pick the row id, which
        // updateKeyAfterInsert then copies back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String contributionId = entity.getContributionId();
        if (contributionId != null) {
            stmt.bindString(2, contributionId);
        }
        // There is no null check here, so imdnId must be non-null. Android's bindString rejects
        // null with an IllegalArgumentException, which matches IMDN_ID being NOT NULL.
        stmt.bindString(3, entity.getImdnId());
 
        String msgFrom = entity.getMsgFrom();
        if (msgFrom != null) {
            stmt.bindString(4, msgFrom);
        }
 
        String msgTo = entity.getMsgTo();
        if (msgTo != null) {
            stmt.bindString(5, msgTo);
        }
 
        // Dates are stored as epoch milliseconds from getTime. For example, a Date 1,500 ms after
        // the epoch is bound as 1500.
        java.util.Date receiveTime = entity.getReceiveTime();
        if (receiveTime != null) {
            stmt.bindLong(6, receiveTime.getTime());
        }
 
        java.util.Date time = entity.getTime();
        if (time != null) {
            stmt.bindLong(7, time.getTime());
        }
 
        // Booleans are stored as 1 or 0, so an isSeen of true binds 1L at index 8.
        Boolean isSeen = entity.getIsSeen();
        if (isSeen != null) {
            stmt.bindLong(8, isSeen ? 1L: 0L);
        }
 
        Boolean isRead = entity.getIsRead();
        if (isRead != null) {
            stmt.bindLong(9, isRead ? 1L: 0L);
        }
 
        Boolean isBurn = entity.getIsBurn();
        if (isBurn != null) {
            stmt.bindLong(10, isBurn ? 1L: 0L);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(11, content);
        }
 
        // Bind index 12 holds ordinal 11, and every bind index in this method is the Property
        // ordinal plus one.
        ChatType chatType = entity.getChatType();
        if (chatType != null) {
            stmt.bindLong(12, chatType.value());
        }
 
        ContentType contentType = entity.getContentType();
        if (contentType != null) {
            stmt.bindLong(13, contentType.value());
        }
 
        // Status and Direction are written with getValue(), while ChatType, ContentType and
        // MessageType use value(). readEntity has to use the matching reverse call for each type.
        Status status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(14, status.getValue());
        }
        // conversationId is bound without a null check, so it must be non-null for the same reason
        // as imdnId.
        stmt.bindString(15, entity.getConversationId());
 
        String extensions = entity.getExtensions();
        if (extensions != null) {
            stmt.bindString(16, extensions);
        }
 
        String duration = entity.getDuration();
        if (duration != null) {
            stmt.bindString(17, duration);
        }
 
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(18, location);
        }
 
        String filepath = entity.getFilepath();
        if (filepath != null) {
            stmt.bindString(19, filepath);
        }
 
        String filename = entity.getFilename();
        if (filename != null) {
            stmt.bindString(20, filename);
        }
 
        String filerange = entity.getFilerange();
        if (filerange != null) {
            stmt.bindString(21, filerange);
        }
 
        String subject = entity.getSubject();
        if (subject != null) {
            stmt.bindString(22, subject);
        }
 
        // The Integer is widened to a long for binding, and readEntity reads it back with getInt.
        Integer filesize = entity.getFilesize();
        if (filesize != null) {
            stmt.bindLong(23, filesize);
        }
 
        String filehash = entity.getFilehash();
        if (filehash != null) {
            stmt.bindString(24, filehash);
        }
 
        Boolean isfinish = entity.getIsfinish();
        if (isfinish != null) {
            stmt.bindLong(25, isfinish ? 1L: 0L);
        }
 
        Boolean isNeedReport = entity.getIsNeedReport();
        if (isNeedReport != null) {
            stmt.bindLong(26, isNeedReport ? 1L: 0L);
        }
 
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(27, thumbnail);
        }
 
        Direction direction = entity.getDirection();
        if (direction != null) {
            stmt.bindLong(28, direction.getValue());
        }
 
        Boolean isOpened = entity.getIsOpened();
        if (isOpened != null) {
            stmt.bindLong(29, isOpened ? 1L: 0L);
        }
 
        String transferId = entity.getTransferId();
        if (transferId != null) {
            stmt.bindString(30, transferId);
        }
 
        String fileInfo = entity.getFileInfo();
        if (fileInfo != null) {
            stmt.bindString(31, fileInfo);
        }
 
        String owner = entity.getOwner();
        if (owner != null) {
            stmt.bindString(32, owner);
        }
 
        // Bind index 33 is the last of the 33 columns. A new column would take ordinal 33 and bind
        // index 34.
        MessageType messageType = entity.getMessageType();
        if (messageType != null) {
            stmt.bindLong(33, messageType.value());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the position of _id inside the cursor row, so a query that puts other columns
        // first can still read this entity. A NULL key comes back as 0 rather than null.
        return cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ChatInfo readEntity(Cursor cursor, int offset) {
        // The constructor arguments follow the Property ordinals, so offset + n feeds ordinal n.
        // NULL text columns become "", NULL dates become the epoch (new Date(0)), and NULL enums
        // become a fixed constant. A boolean is true when its stored value is non-zero, so 0 gives
        // false and 5 gives true. NULL gives that column's fallback, which is true for isSeen,
        // isRead, isfinish, isNeedReport and isOpened, and false for isBurn. imdnId and
        // conversationId are read without a NULL check, relying on their NOT NULL constraint.
        ChatInfo entity = new ChatInfo( //
            cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1), // contributionId
            cursor.getString(offset + 2), // imdnId
            cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3), // msgFrom
            cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4), // msgTo
            cursor.isNull(offset + 5) ? new java.util.Date(0) : new java.util.Date(cursor.getLong(offset + 5)), // receiveTime
            cursor.isNull(offset + 6) ? new java.util.Date(0) : new java.util.Date(cursor.getLong(offset + 6)), // time
            cursor.isNull(offset + 7) ? true: cursor.getShort(offset + 7) != 0, // isSeen
            cursor.isNull(offset + 8) ? true: cursor.getShort(offset + 8) != 0, // isRead
            cursor.isNull(offset + 9) ? false: cursor.getShort(offset + 9) != 0, // isBurn
            cursor.isNull(offset + 10) ? "" : cursor.getString(offset + 10), // content
            cursor.isNull(offset + 11) ? ChatType.SINGLE : ChatType.fromInt(cursor.getInt(offset + 11)), // chatType
            cursor.isNull(offset + 12) ? ContentType.TEXT : ContentType.fromInt(cursor.getInt(offset + 12)), // contentType
            cursor.isNull(offset + 13) ? Status.received : Status.valueOf(cursor.getInt(offset + 13)), // status
            cursor.getString(offset + 14), // conversationId
            cursor.isNull(offset + 15) ? "" : cursor.getString(offset + 15), // extensions
            cursor.isNull(offset + 16) ? "" : cursor.getString(offset + 16), // duration
            cursor.isNull(offset + 17) ? "" : cursor.getString(offset + 17), // location
            cursor.isNull(offset + 18) ? "" : cursor.getString(offset + 18), // filepath
            cursor.isNull(offset + 19) ? "" : cursor.getString(offset + 19), // filename
            cursor.isNull(offset + 20) ? "" : cursor.getString(offset + 20), // filerange
            cursor.isNull(offset + 21) ? "" : cursor.getString(offset + 21), // subject
            cursor.isNull(offset + 22) ? 0 : cursor.getInt(offset + 22), // filesize
            cursor.isNull(offset + 23) ? "" : cursor.getString(offset + 23), // filehash
            cursor.isNull(offset + 24) ? true: cursor.getShort(offset + 24) != 0, // isfinish
            cursor.isNull(offset + 25) ? true: cursor.getShort(offset + 25) != 0, // isNeedReport
            cursor.isNull(offset + 26) ? "" : cursor.getString(offset + 26), // thumbnail
            cursor.isNull(offset + 27) ? Direction.Out : Direction.valueOf(cursor.getInt(offset + 27)), // direction
            cursor.isNull(offset + 28) ? true: cursor.getInt(offset + 28) != 0, // isOpened
            cursor.isNull(offset + 29) ? "" : cursor.getString(offset + 29), // transferId
            cursor.isNull(offset + 30) ? "" : cursor.getString(offset + 30), // fileInfo
            cursor.isNull(offset + 31) ? "" : cursor.getString(offset + 31), // owner
            cursor.isNull(offset + 32) ? MessageType.NONE : MessageType.fromInt(cursor.getInt(offset + 32)) // messageType
        );
        // Every field of the returned entity is non-null except imdnId and conversationId, which
        // come straight from the cursor.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChatInfo entity, int offset) {
        // This overload fills an existing object instead of building a new one. It must apply the
        // same NULL fallbacks as the constructor version, or an entity would differ depending on
        // how it was loaded.
        entity.setId(cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0));
        entity.setContributionId(cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1));
        // No NULL fallback is applied here, so the entity receives whatever the cursor returns for
        // a NOT NULL column.
        entity.setImdnId(cursor.getString(offset + 2));
        entity.setMsgFrom(cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3));
        entity.setMsgTo(cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4));
        // A NULL time is loaded as the epoch, so callers cannot tell a missing time from one set
        // to zero milliseconds.
        entity.setReceiveTime(cursor.isNull(offset + 5) ? new java.util.Date(0) : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setTime(cursor.isNull(offset + 6) ? new java.util.Date(0) : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setIsSeen(cursor.isNull(offset + 7) ? true: cursor.getShort(offset + 7) != 0);
        entity.setIsRead(cursor.isNull(offset + 8) ? true: cursor.getShort(offset + 8) != 0);
        entity.setIsBurn(cursor.isNull(offset + 9) ? false: cursor.getShort(offset + 9) != 0);
        entity.setContent(cursor.isNull(offset + 10) ? "" : cursor.getString(offset + 10));
        entity.setChatType(cursor.isNull(offset + 11) ? ChatType.SINGLE : ChatType.fromInt(cursor.getInt(offset + 11)));
        entity.setContentType(cursor.isNull(offset + 12) ? ContentType.TEXT : ContentType.fromInt(cursor.getInt(offset + 12)));
        // When STATUS is NULL, the row is treated as Status.received.
        entity.setStatus(cursor.isNull(offset + 13) ? Status.received : Status.valueOf(cursor.getInt(offset + 13)));
        entity.setConversationId(cursor.getString(offset + 14));
        entity.setExtensions(cursor.isNull(offset + 15) ? "" : cursor.getString(offset + 15));
        entity.setDuration(cursor.isNull(offset + 16) ? "" : cursor.getString(offset + 16));
        entity.setLocation(cursor.isNull(offset + 17) ? "" : cursor.getString(offset + 17));
        entity.setFilepath(cursor.isNull(offset + 18) ? "" : cursor.getString(offset + 18));
        entity.setFilename(cursor.isNull(offset + 19) ? "" : cursor.getString(offset + 19));
        entity.setFilerange(cursor.isNull(offset + 20) ? "" : cursor.getString(offset + 20));
        entity.setSubject(cursor.isNull(offset + 21) ? "" : cursor.getString(offset + 21));
        entity.setFilesize(cursor.isNull(offset + 22) ? 0 : cursor.getInt(offset + 22));
        entity.setFilehash(cursor.isNull(offset + 23) ? "" : cursor.getString(offset + 23));
        entity.setIsfinish(cursor.isNull(offset + 24) ? true: cursor.getShort(offset + 24) != 0);
        // When IS_NEED_REPORT is NULL, this loads true, even though the column's schema default is
        // 0.
        entity.setIsNeedReport(cursor.isNull(offset + 25) ? true: cursor.getShort(offset + 25) != 0);
        entity.setThumbnail(cursor.isNull(offset + 26) ? "" : cursor.getString(offset + 26));
        // When DIRECTION is NULL, the entity gets Direction.Out.
        entity.setDirection(cursor.isNull(offset + 27) ? Direction.Out : Direction.valueOf(cursor.getInt(offset + 27)));
        // This reads with getShort, while the constructor path reads the same column with getInt.
        // For stored 0 and 1 values, both give the same boolean.
        entity.setIsOpened(cursor.isNull(offset + 28) ? true: cursor.getShort(offset + 28) != 0);
        entity.setTransferId(cursor.isNull(offset + 29) ? "" : cursor.getString(offset + 29));
        entity.setFileInfo(cursor.isNull(offset + 30) ? "" : cursor.getString(offset + 30));
        entity.setOwner(cursor.isNull(offset + 31) ? "" : cursor.getString(offset + 31));
        // Rows added before addMessageTypeColumn hold NULL here, and they load as
        // MessageType.NONE.
        entity.setMessageType(cursor.isNull(offset + 32) ? MessageType.NONE : MessageType.fromInt(cursor.getInt(offset + 32)));
    }
     
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ChatInfo entity, long rowId) {
        // _id is an INTEGER PRIMARY KEY and therefore an alias for SQLite's rowid, so the rowId
        // from the insert is the new _id. Writing it back keeps the entity's key in line with the
        // stored row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ChatInfo entity) {
        // A null entity gives a null key instead of throwing, and so does an entity that has not
        // yet been inserted and has no id.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class that ChatInfo objects may be changed in place. The
        // setter-based readEntity overload and updateKeyAfterInsert both depend on that.
        return true;
    }
    
}
