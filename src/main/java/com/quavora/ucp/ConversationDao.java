/*
 * Maps RcsConversation entities to and from the CONVERSATION table for greenDAO's AbstractDao. The
 * column order fixed by Properties, createTable, bindValues and readEntity must stay the same:
 * position n in the table is bind index n+1 and cursor offset n. Enum fields are stored as
 * integers through their getValue()/value() codes and read back through valueOf/fromInt. NULL
 * columns are read back as defaults rather than nulls. Two migration helpers add the OWNER column
 * and rewrite every description as JSON, and both must run only once per database.
 */
package com.quavora.ucp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.utils.JsonUtils;
import com.quavora.ucp.data.ConversationDescription;
import com.quavora.ucp.data.Direction;
import com.quavora.ucp.data.RcsConversation;
import com.quavora.ucp.data.Status;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;
import java.util.List;

/**
 * 会话
 */
public class ConversationDao extends AbstractDao<RcsConversation, Long> {

    public static final String TABLENAME = "CONVERSATION";
    /**
     * Lists the same names in the same order as the Properties ordinals, so index 7 here is
     * CHAT_TYPE, as is ordinal 7.
     */
    public final static String[] columns = {"_id", "NUMBER", "UN_READ_COUNT", "TIME", "DESCRIPTION",
            "MESSAGE_ID", "DIRECTION", "CHAT_TYPE", "STATUS", "EXTENSIONS", "SUBJECT", "OWNER"};

    /**
     * Properties of entity RcsConversation.<br/> Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's first argument is its column ordinal; it must match the column's
         * position in createTable and readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Number = new Property(1, String.class, "number", false, "NUMBER");
        public final static Property UnReadCount = new Property(2, Integer.class, "unReadCount", false, "UN_READ_COUNT");
        public final static Property Time = new Property(3, Date.class, "time", false, "TIME");
        public final static Property Description = new Property(4, String.class, "description", false, "DESCRIPTION");
        public final static Property MessageId = new Property(5, String.class, "messageId", false, "MESSAGE_ID");
        /**
         * Direction, ChatType and Status are declared with enum classes but stored in INTEGER
         * columns through their numeric codes.
         */
        public final static Property Direction = new Property(6, Direction.class, "direction", false, "DIRECTION");
        public final static Property ChatType = new Property(7, ChatType.class, "chatType", false, "CHAT_TYPE");
        public final static Property Status = new Property(8, Status.class, "status", false, "STATUS");
        public final static Property Extensions = new Property(9, String.class, "extensions", false, "EXTENSIONS");
        public final static Property Subject = new Property(10, String.class, "subject", false, "SUBJECT");
        public final static Property Owner = new Property(11, String.class, "owner", false, "OWNER");
    }

    public ConversationDao(DaoConfig config) {
        super(config);
    }

    public ConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, both the table and the index get "IF NOT EXISTS", so calling this
        // on an existing schema does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'CONVERSATION' (" +
                "'_id' INTEGER PRIMARY KEY ," +
                "'NUMBER' TEXT NOT NULL ," +
                "'UN_READ_COUNT' INTEGER," +
                "'TIME' INTEGER," +
                "'DESCRIPTION' TEXT," +
                "'MESSAGE_ID' TEXT," +
                "'DIRECTION' INTEGER," +
                "'CHAT_TYPE' INTEGER," +
                "'STATUS' INTEGER," +
                "'EXTENSIONS' TEXT," +
                "'SUBJECT' TEXT," +
                "'OWNER' TEXT" +
                ");");
        // Index on the NUMBER column
        db.execSQL("CREATE INDEX " + constraint + "number ON CONVERSATION (NUMBER);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONVERSATION'";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, RcsConversation entity) {
        // The statement is reused across entities, so bindings are cleared first; any field
        // skipped below because it is null is then bound as SQL NULL, not the previous entity's
        // value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 unbound, so SQLite assigns the INTEGER PRIMARY KEY
            // itself.
            stmt.bindLong(1, id);
        }
        // NUMBER is NOT NULL and is bound with no null check; Android's bindString rejects a null
        // value, so an entity without a number cannot be saved.
        stmt.bindString(2, entity.getNumber());

        Integer unReadCount = entity.getUnReadCount();
        if (unReadCount != null) {
            stmt.bindLong(3, unReadCount);
        }

        Date time = entity.getTime();
        if (time != null) {
            // Dates are stored as epoch milliseconds, which readEntity turns back into a Date.
            stmt.bindLong(4, time.getTime());
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(5, description);
        }

        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(6, messageId);
        }

        Direction direction = entity.getDirection();
        if (direction != null) {
            stmt.bindLong(7, direction.getValue());
        }

        ChatType chatType = entity.getChatType();
        if (chatType != null) {
            // Each enum is stored as its numeric code; readEntity maps it back with
            // ChatType.fromInt and the valueOf(int) methods, so the codes must stay stable.
            stmt.bindLong(8, chatType.value());
        }

        Status status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(9, status.getValue());
        }

        String extensions = entity.getExtensions();
        if (extensions != null) {
            stmt.bindString(10, extensions);
        }

        String subject = entity.getSubject();
        if (subject != null) {
            stmt.bindString(11, subject);
        }

        String owner = entity.getOwner();
        if (owner != null) {
            stmt.bindString(12, owner);
        }

    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id reads back as key 0 rather than null.
        return cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public RcsConversation readEntity(Cursor cursor, int offset) {
        // NULL columns become defaults rather than nulls: 0 for counts, new Date(0) for time, ""
        // for text, Direction.Out, ChatType.SINGLE and Status.received. For example, a row with
        // CHAT_TYPE NULL loads as a SINGLE chat. NUMBER is read as-is because the schema forbids
        // NULL there.
        RcsConversation entity = new RcsConversation( //
                (cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0)), // id
                cursor.getString(offset + 1), // number
                (cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2)), // unReadCount
                (cursor.isNull(offset + 3) ? new Date(0) : new Date(cursor.getLong(offset + 3))), // time
                cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4), // description
                cursor.isNull(offset + 5) ? "" : cursor.getString(offset + 5), // messageId
                (cursor.isNull(offset + 6) ? Direction.Out : Direction.valueOf(cursor.getInt(offset + 6))), // direction
                (cursor.isNull(offset + 7) ? ChatType.SINGLE : ChatType.fromInt(cursor.getInt(offset + 7))), // chatType
                (cursor.isNull(offset + 8) ? Status.received : Status.valueOf(cursor.getInt(offset + 8))), // status
                cursor.isNull(offset + 9) ? "" : cursor.getString(offset + 9), // extensions
                cursor.isNull(offset + 10) ? "" : cursor.getString(offset + 10), // subject
                cursor.isNull(offset + 11) ? "" : cursor.getString(offset + 11) // owner
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, RcsConversation entity, int offset) {
        // Fills an existing entity with the same defaults and offsets as the constructor-based
        // readEntity above; the two must be changed together.
        entity.setId((cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0)));
        entity.setNumber(cursor.getString(offset + 1));
        entity.setUnReadCount((cursor.isNull(offset + 2) ? 0 : cursor.getInt(offset + 2)));
        entity.setTime((cursor.isNull(offset + 3) ? new Date(0) : new Date(cursor.getLong(offset + 3))));
        entity.setDescription(cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4));
        entity.setMessageId(cursor.isNull(offset + 5) ? "" : cursor.getString(offset + 5));
        entity.setDirection(cursor.isNull(offset + 6) ? Direction.Out : Direction.valueOf(cursor.getInt(offset + 6)));
        entity.setChatType(cursor.isNull(offset + 7) ? ChatType.SINGLE : ChatType.fromInt(cursor.getInt(offset + 7)));
        entity.setStatus(cursor.isNull(offset + 8) ? Status.received : Status.valueOf(cursor.getInt(offset + 8)));
        entity.setExtensions(cursor.isNull(offset + 9) ? "" : cursor.getString(offset + 9));
        entity.setSubject(cursor.isNull(offset + 10) ? "" : cursor.getString(offset + 10));
        entity.setOwner(cursor.isNull(offset + 11) ? "" : cursor.getString(offset + 11));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(RcsConversation entity, long rowId) {
        // Copies the row id that SQLite assigned back into the entity, so later update or delete
        // calls on it target that row.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(RcsConversation entity) {
        // A null entity gives a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * @return The value indicating whether an entity is updateable. returns true by default.
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    static void addOwnerColumn(Context context, SQLiteDatabase db) {
        // Adds OWNER as the twelfth column so older tables match the layout above. SQLite rejects
        // adding a column that already exists, so this must run only on tables that lack OWNER.
        db.execSQL("ALTER TABLE CONVERSATION ADD OWNER TEXT;");
    }

    protected void updateFrom1005To1006() {
        // Loads every row and replaces each description with the JSON form of a
        // ConversationDescription built from the old text, saving rows one at a time. Running it
        // twice would wrap an already-converted description again.
        List<RcsConversation> conversationList = loadAll();
        for (RcsConversation conversation : conversationList) {
            String description = conversation.getDescription();
            description = JsonUtils.toJson(new ConversationDescription(description));
            conversation.setDescription(description);
            update(conversation);
        }
    }

}
