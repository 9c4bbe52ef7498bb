/*
 * Maps PASubscribe entities to and from rows of the PASUBSCRIBE table for greenDAO's AbstractDao,
 * which calls bindValues when writing, readKey and readEntity when loading, and
 * updateKeyAfterInsert once an insert returns a row id. Column positions are shared: the
 * Properties ordinals, the columns array, the CREATE TABLE order, the bind indexes (ordinal plus
 * one) and the cursor offsets must stay aligned, so adding or reordering a column means changing
 * each of them together. createTable and dropTable are static and take the database directly, so
 * they can run before any DAO instance exists. toContentValues gives the same fields as
 * ContentValues for writes made outside the DAO.
 */
package com.quavora.ucp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quavora.ucp.data.PASubscribe;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PASUBSCRIBE".
 */
public class PASubscribeDao extends AbstractDao<PASubscribe, Long> {

    /**
     * createTable and dropTable spell the table name out literally rather than using this
     * constant, so a rename has to be made in all three places.
     */
    public static final String TABLENAME = "PASUBSCRIBE";

    /**
     * Properties of entity PASubscribe.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 with the true flag marks _index as the primary key; readKey reads it from
         * cursor offset 0 and getKey returns it from the entity.
         */
        public final static Property Index = new Property(0, Long.class, "index", true, "_index");
        public final static Property USER_Id = new Property(1, String.class, "userid", false, "USER_ID");
        public final static Property PA_Id = new Property(2, String.class, "pa_id", false, "PA_ID");
        public final static Property AcceptStatus = new Property(3, Integer.class, "acceptstatus", false, "ACCEPTSTATUS");
    };

    /**
     * Column names in ordinal order, so a cursor projected with this array lines up with
     * readEntity reading at offset 0.
     */
    public static final String[] columns = new String[] {"_index" ,"USER_ID" ,"PA_ID" ,"ACCEPTSTATUS" };


    public PASubscribeDao(DaoConfig config) {
        super(config);
    }
    
    public PASubscribeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _index makes SQLite assign row ids that are not reused after deletes,
        // and updateKeyAfterInsert copies the assigned id into the entity.
        db.execSQL("CREATE TABLE " + constraint + "'PASUBSCRIBE' (" + //
                "'_index' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: index
                "'USER_ID' TEXT," + // 1: userId
                "'PA_ID' TEXT," + // 2: pa_id
                "'ACCEPTSTATUS' INTEGER );"); // 3: acceptStatus
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PASUBSCRIBE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PASubscribe entity) {
        // The statement is reused across entities, so clearing first keeps a field that is null
        // here unbound, which SQLite stores as NULL, instead of carrying the previous entity's
        // value.
        stmt.clearBindings();

        Long index = entity.getIndex();
        // A null index leaves parameter 1 unbound, so SQLite assigns a fresh _index on insert.
        if (index != null) {
            stmt.bindLong(1, index);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }
 
        String pa_id = entity.getPa_uuid();
        if (pa_id != null) {
            stmt.bindString(3, pa_id);
        }
 
        Integer acceptStatus = entity.getAcceptStatus();
        if (acceptStatus != null) {
            stmt.bindLong(4, acceptStatus);
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key reads as 0L rather than null.
        return cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PASubscribe readEntity(Cursor cursor, int offset) {
        // NULL columns become defaults rather than null: 0L for the index, empty strings for both
        // ids and 0 for acceptStatus, so the constructor is never passed null and a loaded empty
        // string cannot be told apart from a stored NULL.
        PASubscribe entity = new PASubscribe( //
            cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0), // index
            cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1), // userId
            cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2), // pa_id
            cursor.isNull(offset + 3) ? 0 : cursor.getInt(offset + 3) // acceptStatus
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PASubscribe entity, int offset) {
        // Refreshes the caller's existing instance in place with the same NULL-to-default rules as
        // the constructor path, reading from offset so the row may start at any position in the
        // cursor.
        entity.setIndex(cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1));
        entity.setPa_uuid(cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2));
        entity.setAcceptStatus(cursor.isNull(offset + 3) ? 0 : cursor.getInt(offset + 3));
     }

    /**
     * Unlike readEntity, null getter results go in as null values and so become SQL NULL; a null
     * index lets SQLite choose the key on insert, while a set index writes that exact key.
     */
    public static ContentValues toContentValues(PASubscribe entity) {
        
        ContentValues values = new ContentValues();
        values.put(PASubscribeDao.Properties.Index.columnName, entity.getIndex());
        values.put(PASubscribeDao.Properties.USER_Id.columnName, entity.getUserId());
        values.put(PASubscribeDao.Properties.PA_Id.columnName, entity.getPa_uuid());
        values.put(PASubscribeDao.Properties.AcceptStatus.columnName, entity.getAcceptStatus());
        return values;
    }
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PASubscribe entity, long rowId) {
        // Writes the row id returned by the insert back into the entity so later updates and
        // deletes through this DAO address the same row.
        entity.setIndex(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PASubscribe entity) {
        if(entity != null) {
            return entity.getIndex();
        } else {
            return null;
        }
    }

    
}
