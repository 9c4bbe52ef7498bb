/*
 * Describes how ChatInfo favorites are laid out in the CHAT_INFO_FAVORITES SQLite table for
 * greenDAO. Properties gives each of the 34 fields its ordinal, Java type, property name and
 * column name; the columns array lists those column names in the same ordinal order, and
 * createTable issues the matching DDL. ChatInfoFavoritesContentProvider runs its raw SQL against
 * TABLENAME and the Id, OWNER, ContentType, Content, Filepath and Thumbnail column names.
 * dropTable removes the table, and each add*Column helper appends one column to an existing table.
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

public class ChatInfoFavoritesDao extends AbstractDao<ChatInfo, Long> {
    /**
     * Quoted in the DDL below and used unquoted in the content provider's insert, query, update
     * and delete calls.
     */
    public static final String TABLENAME = "CHAT_INFO_FAVORITES";

    /** 
     * Column names of the table, in property order
     */
    public static final String[] columns = {Properties.Id.columnName, Properties.ContributionId.columnName,
                                            Properties.ImdnId.columnName, Properties.MsgFrom.columnName, Properties.MsgTo.columnName, 
                                            Properties.ReceiveTime.columnName, Properties.Time.columnName, Properties.IsSeen.columnName,
                                            Properties.IsRead.columnName, Properties.IsBurn.columnName, Properties.Content.columnName,
                                            Properties.ChatType.columnName, Properties.ContentType.columnName, Properties.Status.columnName, 
                                            Properties.ConversationId.columnName, Properties.Extensions.columnName,
                                            Properties.Duration.columnName, Properties.Location.columnName, Properties.Filepath.columnName,
                                            Properties.Filename.columnName, Properties.Filerange.columnName, Properties.Subject.columnName,
                                            Properties.Filesize.columnName, Properties.Filehash.columnName, Properties.Isfinish.columnName, 
                                            Properties.IsNeedReport.columnName, Properties.Thumbnail.columnName, Properties.Direction.columnName,
                                            Properties.IsOpened.columnName, Properties.TransferId.columnName, Properties.AddTime.columnName,
                                            Properties.FileInfo.columnName, Properties.OWNER.columnName, Properties.MessageType.columnName
                                            };

    /**
     * Properties of entity ChatInfo, used for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes ordinal, Java type, property name, primary-key flag and column name;
         * Id is the only primary key and maps to _id, the column name Android cursor adapters look
         * for. The ordinals 0 to 33 follow the order of the columns array and of the CREATE TABLE
         * statement, so a new property must be added to all three in the same place.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ContributionId = new Property(1, String.class, "contributionId", false, "CONTRIBUTION_ID");
        /**
         * IMDN_ID is declared NOT NULL in createTable, so a row cannot be inserted without it.
         */
        public final static Property ImdnId = new Property(2, String.class, "imdnId", false, "IMDN_ID");
        public final static Property MsgFrom = new Property(3, String.class, "msgFrom", false, "MSG_FROM");
        public final static Property MsgTo = new Property(4, String.class, "msgTo", false, "MSG_TO");
        /**
         * Both Date properties, RECEIVE_TIME and TIME, are stored in INTEGER columns.
         */
        public final static Property ReceiveTime = new Property(5, java.util.Date.class, "receiveTime", false, "RECEIVE_TIME");
        public final static Property Time = new Property(6, java.util.Date.class, "time", false, "TIME");
        /**
         * Boolean flags are INTEGER columns; IS_SEEN, IS_READ, ISFINISH and IS_OPENED default to
         * 1, and IS_BURN and IS_NEED_REPORT default to 0, when an insert omits them.
         */
        public final static Property IsSeen = new Property(7, Boolean.class, "isSeen", false, "IS_SEEN");
        public final static Property IsRead = new Property(8, Boolean.class, "isRead", false, "IS_READ");
        public final static Property IsBurn = new Property(9, Boolean.class, "isBurn", false, "IS_BURN");
        public final static Property Content = new Property(10, String.class, "content", false, "CONTENT");
        /**
         * ChatType, ContentType and Status are enum-typed properties held in INTEGER columns; the
         * provider turns CONTENT_TYPE back into an enum with ContentType.fromInt when it scans
         * rows for files.
         */
        public final static Property ChatType = new Property(11, ChatType.class, "chatType", false, "CHAT_TYPE"); 
        public final static Property ContentType = new Property(12, ContentType.class, "contentType", false, "CONTENT_TYPE"); 
        public final static Property Status = new Property(13, Status.class, "status", false, "STATUS");
        /**
         * CONVERSATION_ID is the other NOT NULL column besides IMDN_ID.
         */
        public final static Property ConversationId = new Property(14, String.class, "conversationId", false, "CONVERSATION_ID");
        public final static Property Extensions = new Property(15, String.class, "extensions", false, "EXTENSIONS");
        /**
         * DURATION, like FILERANGE, is a text column whose default is the string '0'.
         */
        public final static Property Duration = new Property(16, String.class, "duration", false, "DURATION");
        public final static Property Location = new Property(17, String.class, "location", false, "LOCATION");
        /**
         * The provider's deleteRows reads FILEPATH, CONTENT and THUMBNAIL as file system paths for
         * picture, video, audio, location and vCard rows.
         */
        public final static Property Filepath = new Property(18, String.class, "filepath", false, "FILEPATH");
        public final static Property Filename = new Property(19, String.class, "filename", false, "FILENAME");
        public final static Property Filerange = new Property(20, String.class, "filerange", false, "FILERANGE");
        public final static Property Subject = new Property(21, String.class, "subject", false, "SUBJECT");
        /**
         * Mapped to Java Integer, so the property's range ends at 2147483647 although the INTEGER
         * column itself can hold larger values.
         */
        public final static Property Filesize = new Property(22, Integer.class, "filesize", false, "FILESIZE");
        public final static Property Filehash = new Property(23, String.class, "filehash", false, "FILEHASH");
        public final static Property Isfinish = new Property(24, Boolean.class, "isfinish", false, "ISFINISH");
        public final static Property IsNeedReport = new Property(25, Boolean.class, "isNeedReport", false, "IS_NEED_REPORT");
        public final static Property Thumbnail = new Property(26, String.class, "thumbnail", false, "THUMBNAIL");
        /**
         * DIRECTION defaults to 2 when an insert leaves it out.
         */
        public final static Property Direction = new Property(27, Direction.class, "direction", false, "DIRECTION");
        public final static Property IsOpened = new Property(28, Boolean.class, "isOpened", false, "IS_OPENED");
        public final static Property TransferId = new Property(29, String.class, "transferId", false, "TRANSFER_ID");
        /**
         * AddTime is a Long held in an INTEGER column with no default.
         */
        public final static Property AddTime = new Property(30, Long.class, "addTime", false, "ADD_TIME");
        public final static Property FileInfo = new Property(31, String.class, "fileInfo", false, "FILE_INFO");
        /**
         * The provider rewrites OWNER through NgccTextUtils.getInternationalNumber whenever insert
         * or update supplies it.
         */
        public final static Property OWNER = new Property(32, String.class, "owner", false, "OWNER");
        /**
         * MESSAGE_TYPE defaults to 1 in createTable.
         */
        public final static Property MessageType = new Property(33, MessageType.class, "messageType", false, "MESSAGE_TYPE");
    }

    /**
     * Both constructors hand the greenDAO configuration, and optionally the owning session,
     * straight to AbstractDao.
     */
    public ChatInfoFavoritesDao(DaoConfig config) {
        super(config);
    }
    
    public ChatInfoFavoritesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /**
     * Creates the underlying database table.
     * 
     * @param db
     * @param ifNotExists
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS
        // 'CHAT_INFO_FAVORITES' (...), so running it on a database that already has the table does
        // nothing instead of raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order follows the property ordinals; the DEFAULT values apply only when an insert
        // leaves a column out, not when it passes an explicit null.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" + 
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
                "'IS_OPENED' INTEGER DEFAULT 1," +
                "'TRANSFER_ID' TEXT," +
                "'ADD_TIME' INTEGER," +
                "'FILE_INFO' TEXT," +
                "'OWNER' TEXT," +
                "'MESSAGE_TYPE' INTEGER DEFAULT 1" +
                ");");    
    }

	/**
	 * ALTER TABLE ADD raises an error when the column already exists, so this may run only on a
	 * table lacking FILE_INFO; a table made by createTable above already contains it.
	 */
	static void addFileInfoColumn(Context context, SQLiteDatabase db) {
		db.execSQL("ALTER TABLE "+TABLENAME+" ADD "+Properties.FileInfo.columnName +" TEXT;");
	}
    
	/**
	 * Same precondition as addFileInfoColumn, here for OWNER.
	 */
	static final void addOwnerColumn(Context context, SQLiteDatabase db) {
		db.execSQL("ALTER TABLE "+TABLENAME+" ADD "+Properties.OWNER.columnName +" TEXT;");
	}
	
	/**
	 * Unlike createTable, this adds MESSAGE_TYPE without DEFAULT 1, so rows present when it runs
	 * hold NULL in that column, as do later inserts that omit it.
	 */
	static void addMessageTypeColumn(Context context, SQLiteDatabase db) {
		db.execSQL("ALTER TABLE "+TABLENAME+" ADD "+Properties.MessageType.columnName +" INTEGER;");
	}
    /**
     * Drops the underlying database table.
     * @param db
     * @param ifExists
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist raises an error; with true the
        // call does nothing in that case.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ChatInfo entity) {
    }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return null;
    }    
    
    @Override 
    public ChatInfo readEntity(Cursor cursor, int offset) {
        return null;
    }
     
    @Override
    public void readEntity(Cursor cursor, ChatInfo entity, int offset) {
    }

    @Override
    protected Long updateKeyAfterInsert(final ChatInfo entity, long rowId) {
        return null;
    }
    
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    @Override
    public Long getKey(ChatInfo entity) {
        return null;
    }
}
