/*
 * Maps GROUP_MEMBER rows, each pairing one member URI with one group URI, onto GroupMember
 * entities for greenDAO. bindValues and both readEntity methods work by the fixed positions 0 to
 * 8. That is the order in which createTable declares the columns and in which updateFrom1002To1003
 * appends the last four, so the schema, the Properties ordinals and the columns array must change
 * together. Reads turn NULL text into "" and a NULL role into PARTICIPANT, so entities loaded from
 * the database carry no nulls in those fields.
 */
package com.quavora.ucp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quavora.ucp.data.GroupMember;
import com.quavora.ucp.data.GroupRole;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table GROUP_MEMBER: the members of groups and of broadcast lists.
 */
public class GroupMemberDao extends AbstractDao<GroupMember, Long> {

    public static final String TABLENAME = "GROUP_MEMBER";

    /**
     * Properties of entity GroupMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GroupUri = new Property(1, String.class, "groupUri", false, "GROUP_URI");
        public final static Property Uri = new Property(2, String.class, "uri", false, "URI");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Extensions = new Property(4, String.class, "extensions", false, "EXTENSIONS");
        /**
         * ROLE holds the number from GroupRole.getValue(), and GroupRole.valueOf maps it back when
         * read.
         */
        public final static Property Role = new Property(5, Integer.class, "role", false, "ROLE");
        public final static Property Portrait = new Property(6, String.class, "portrait", false, "PORTRAIT");
        public final static Property PortraitName = new Property(7, String.class, "portraitName", false, "PORTRAIT_NAME");
        public final static Property NickName = new Property(8, String.class, "nickName", false, "NICK_NAME");
    };

    /**
     * Same order as the Properties ordinals, which GroupMember.readEntity reads by position.
     */
    public static final String[] columns = new String[] { Properties.Id.columnName,
            Properties.GroupUri.columnName, Properties.Uri.columnName, Properties.Name.columnName,
            Properties.Extensions.columnName, Properties.Role.columnName,
            Properties.Portrait.columnName, Properties.PortraitName.columnName,
            Properties.NickName.columnName };

    public GroupMemberDao(DaoConfig config) {
        super(config);
    }

    public GroupMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'GROUP_MEMBER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'GROUP_URI' TEXT NOT NULL ," + // 1: groupUri
                "'URI' TEXT NOT NULL ," + // 2: uri
                "'NAME' TEXT," + // 3: name
                "'EXTENSIONS' TEXT," + // 4: extensions
                "'ROLE' INTEGER," + // 5: role
                "'PORTRAIT' TEXT," + // 6: portrait
                "'PORTRAIT_NAME' TEXT," + // 7: portraitName
                "'NICK_NAME' TEXT);"); // 8: nickName
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "groupUri ON GROUP_MEMBER (GROUP_URI);");
        // Lets all groups of one member be found by that member's URI without a table scan.
        db.execSQL("CREATE INDEX " + constraint + "memberUri ON GROUP_MEMBER (URI);");
        // A member is in a group once: GroupProviderUtils upserts members with REPLACE INTO.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "groupMember ON GROUP_MEMBER (GROUP_URI, URI);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GROUP_MEMBER'";
        db.execSQL(sql);
    }

    /** Adds the columns of version 1003, in their positional order. */
    public static void updateFrom1002To1003(SQLiteDatabase db) {
        // ADD COLUMN appends at the end of the table, so these four must run in this order to land
        // at positions 5 to 8, where readEntity expects them. Existing rows get NULL, which reads
        // back as PARTICIPANT and "". Running this again fails, because the columns already exist.
        db.execSQL("ALTER TABLE GROUP_MEMBER ADD COLUMN ROLE INTEGER;");
        db.execSQL("ALTER TABLE GROUP_MEMBER ADD COLUMN PORTRAIT TEXT;");
        db.execSQL("ALTER TABLE GROUP_MEMBER ADD COLUMN PORTRAIT_NAME TEXT;");
        db.execSQL("ALTER TABLE GROUP_MEMBER ADD COLUMN NICK_NAME TEXT;");
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GroupMember entity) {
        // The insert statement is reused, so clearing prevents a null field from keeping the
        // previous member's value; it binds NULL instead.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // groupUri and uri must be non-null, because bindString throws on null and both columns
        // are NOT NULL.
        stmt.bindString(2, entity.getGroupUri());
        stmt.bindString(3, entity.getUri());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
        String extensions = entity.getExtensions();
        if (extensions != null) {
            stmt.bindString(5, extensions);
        }
        // The role is stored as its numeric value, not its name. A null role leaves ROLE NULL,
        // which reads back as PARTICIPANT.
        GroupRole role = entity.getRole();
        if (role != null) {
            stmt.bindLong(6, role.getValue());
        }
        String portrait = entity.getPortrait();
        if (portrait != null) {
            stmt.bindString(7, portrait);
        }
        String portraitName = entity.getPortraitName();
        if (portraitName != null) {
            stmt.bindString(8, portraitName);
        }
        String nickName = entity.getNickName();
        if (nickName != null) {
            stmt.bindString(9, nickName);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key reads as 0L, never as null.
        return cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public GroupMember readEntity(Cursor cursor, int offset) {
        // Example: a row with NAME NULL and ROLE NULL becomes a member named "" with role
        // PARTICIPANT, the same entity as a row that stored "" and the PARTICIPANT value.
        GroupMember entity = new GroupMember( //
            cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // groupUri
            cursor.getString(offset + 2), // uri
            cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4), // extensions
            cursor.isNull(offset + 5) ? GroupRole.PARTICIPANT : GroupRole.valueOf(cursor.getInt(offset + 5)), // role
            cursor.isNull(offset + 6) ? "" : cursor.getString(offset + 6), // portrait
            cursor.isNull(offset + 7) ? "" : cursor.getString(offset + 7), // portraitName
            cursor.isNull(offset + 8) ? "" : cursor.getString(offset + 8) // nickName
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GroupMember entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0));
        // groupUri and uri get no "" default, because their columns are NOT NULL.
        entity.setGroupUri(cursor.getString(offset + 1));
        entity.setUri(cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3));
        entity.setExtensions(cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4));
        entity.setRole(cursor.isNull(offset + 5) ? GroupRole.PARTICIPANT : GroupRole.valueOf(cursor.getInt(offset + 5)));
        entity.setPortrait(cursor.isNull(offset + 6) ? "" : cursor.getString(offset + 6));
        entity.setPortraitName(cursor.isNull(offset + 7) ? "" : cursor.getString(offset + 7));
        entity.setNickName(cursor.isNull(offset + 8) ? "" : cursor.getString(offset + 8));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GroupMember entity, long rowId) {
        // Writes the SQLite row id back, so later updates and deletes by key find this row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(GroupMember entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
