/*
 * Maps GroupLeft entities to the GROUP_LEFT table through greenDAO's AbstractDao, with the _id key
 * at column 0 and a required URI text at column 1. createTable also creates the leftUri index on
 * URI, bindValues fills insert statements at bind indexes 1 and 2, and readKey and the readEntity
 * methods read the same columns from a cursor offset. GroupLeftContentProvider takes its item-URI
 * column name from Properties.Id.
 */
package com.quavora.ucp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quavora.ucp.data.GroupLeft;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table GROUP_LEFT.
 */
public class GroupLeftDao extends AbstractDao<GroupLeft, Long> {

    public static final String TABLENAME = "GROUP_LEFT";
    /**
     * Column names in table order, "_id" then "URI".
     */
    public static final String[] columns = new String[] { Properties.Id.columnName, Properties.Uri.columnName };

    /**
     * Properties of entity GroupLeft.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Ordinal 1 corresponds to bind index 2 in bindValues and to cursor offset + 1 in
         * readEntity.
         */
        public final static Property Uri = new Property(1, String.class, "uri", false, "URI");
    };

    public GroupLeftDao(DaoConfig config) {
        super(config);
    }
    
    public GroupLeftDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is reused for the index, so with ifNotExists true both statements use IF
        // NOT EXISTS and can run again on an existing schema.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'GROUP_LEFT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'URI' TEXT NOT NULL );"); // 1: uri
        // The leftUri index covers lookups filtering on URI; SQLite drops it together with the
        // table in dropTable.
        db.execSQL("CREATE INDEX " + constraint + "leftUri ON GROUP_LEFT" +
                " (URI);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GROUP_LEFT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GroupLeft entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The uri is bound without a null check, so callers must set it: SQLiteProgram.bindString
        // rejects null, and the column is NOT NULL as well.
        stmt.bindString(2, entity.getUri());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key column is read as 0L.
        return cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GroupLeft readEntity(Cursor cursor, int offset) {
        // Unlike the id, the uri is read with no NULL fallback.
        GroupLeft entity = new GroupLeft( //
            cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1) // uri
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GroupLeft entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0));
        entity.setUri(cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GroupLeft entity, long rowId) {
        // Stores the rowid SQLite assigned, so the entity can later be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GroupLeft entity) {
        // A null entity yields a null key.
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
