/*
 * Maps Portrait entities to the PORTRAIT table for greenDAO's AbstractDao, keyed by the Long _id
 * column. createTable and dropTable manage the schema and an index on USER_ID. bindValues turns an
 * entity into parameters for AbstractDao's insert and update statements. readKey and the two
 * readEntity methods turn a cursor row back into an entity. All of them rely on one column order,
 * fixed by the ordinals in Properties, so adding or moving a column means changing every method
 * together. After an insert, updateKeyAfterInsert writes the new row id back into the entity.
 */
package com.quavora.ucp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quavora.ucp.data.Portrait;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "PORTRAIT".
*/
public class PortraitDao extends AbstractDao<Portrait, Long> {

    /**
     * Used by the index statement in createTable; the CREATE and DROP statements write the name
     * out separately, so renaming the table means changing all three.
     */
    public static final String TABLENAME = "PORTRAIT";
	/**
	 * 获取PortaitDao的所有列名
	 */
	public static final String[] columns = new String[] { Properties.Id.columnName,
	    	Properties.UserId.columnName,
	    	Properties.SmallFilePath.columnName,
	    	Properties.BigFilePath.columnName,
	    	Properties.Version.columnName,
	    	Properties.UpdatedTime.columnName };

    /**
     * Properties of entity Portrait.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives the ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal is the zero-based column position that readEntity adds to its cursor
         * offset, and it is one less than the parameter index that bindValues uses.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, Integer.class, "userId", false, "USER_ID");
        public final static Property SmallFilePath = new Property(2, String.class, "smallFilePath", false, "SMALL_FILE_PATH");
        public final static Property BigFilePath = new Property(3, String.class, "bigFilePath", false, "BIG_FILE_PATH");
        public final static Property Version = new Property(4, Integer.class, "version", false, "VERSION");
        public final static Property UpdatedTime = new Property(5, Long.class, "updatedTime", false, "UPDATED_TIME");
    };


    public PortraitDao(DaoConfig config) {
        super(config);
    }
    
    public PortraitDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix guards both the table and the index, so with ifNotExists true a second
        // call on an existing database leaves both untouched instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PORTRAIT' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'USER_ID' INTEGER NOT NULL ," + // 1: userId
                "'SMALL_FILE_PATH' TEXT," + // 2: smallFilePath
                "'BIG_FILE_PATH' TEXT," + // 3: bigFilePath
                "'VERSION' INTEGER," + // 4: version
                "'UPDATED_TIME' INTEGER);"); // 5: updatedTime
        // Index on USER_ID so lookups by user need not scan the table; SQLite drops it together
        // with the table in dropTable.
        db.execSQL("CREATE INDEX " + constraint + "portraitIndex ON " + TABLENAME
                + " (USER_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PORTRAIT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Portrait entity) {
    	// The statement may be reused across entities, and null values are skipped below. Clearing
    	// first makes those parameters bind as NULL rather than keep the previous entity's values.
    	stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so the AUTOINCREMENT primary key assigns a new
        // value; SQLite parameters are 1-based, hence ordinal plus one.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound without a null check, matching the NOT NULL USER_ID column.
        stmt.bindLong(2, entity.getUserId());
 
        String smallFilePath = entity.getSmallFilePath();
        if (smallFilePath != null) {
            stmt.bindString(3, smallFilePath);
        }
 
        String bigFilePath = entity.getBigFilePath();
        if (bigFilePath != null) {
            stmt.bindString(4, bigFilePath);
        }
 
        // A null version is stored as 0, never as NULL; for example, an entity with version null
        // and updatedTime 1500 is written as VERSION 0 and UPDATED_TIME 1500.
        Long version = entity.getVersion();
        if (version != null) {
            stmt.bindLong(5, version);
        }
        else{
        	stmt.bindLong(5, 0);
        }
 
        // Same rule as version: a missing time is written as 0.
        Long updatedTime = entity.getUpdatedTime();
        if (updatedTime != null) {
            stmt.bindLong(6, updatedTime);
        }
        else{
        	stmt.bindLong(6, 0);
        }

    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the row; a NULL _id reads as 0 rather
        // than null.
        return cursor.isNull(offset + 0) ? 0l : cursor.getLong(offset + 0);
    }    
    
    /** @inheritdoc */
    @Override
    public Portrait readEntity(Cursor cursor, int offset) {
        // Builds a new entity with NULLs replaced by defaults: text becomes "" and numbers become
        // 0, so a path saved as null comes back as an empty string. userId is read as stored
        // because its column is NOT NULL.
        Portrait entity = new Portrait( //
            cursor.isNull(offset + 0) ? 0l : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // userId
            cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2), // smallFilePath
            cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3), // bigFilePath
            cursor.isNull(offset + 4) ? 0 : cursor.getInt(offset + 4), // version
            cursor.isNull(offset + 5) ? 0l : cursor.getLong(offset + 5) // updatedTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Portrait entity, int offset) {
        // Uses the same column mapping and defaults as the constructing readEntity, but overwrites
        // the fields of an existing instance; the two methods must be kept in step.
        entity.setId(cursor.isNull(offset + 0) ? 0l : cursor.getLong(offset + 0));
        entity.setUserId(cursor.getInt(offset + 1));
        entity.setSmallFilePath(cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2));
        entity.setBigFilePath(cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3));
        entity.setVersion(cursor.isNull(offset + 4) ? 0 : cursor.getInt(offset + 4));
        entity.setUpdatedTime(cursor.isNull(offset + 5) ? 0l : cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Portrait entity, long rowId) {
        // Stores the row id that SQLite assigned, so the caller's entity carries its new key; for
        // the INTEGER PRIMARY KEY _id column, the row id and the key are the same value.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Portrait entity) {
        // Returns null for a null entity instead of throwing; for a stored entity, the id is
        // whatever readEntity or updateKeyAfterInsert set.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Reports Portrait as mutable to AbstractDao, which fits the setters used by the in-place
        // readEntity and updateKeyAfterInsert.
        return true;
    }
    
}
