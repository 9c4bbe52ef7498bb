/*
 * Maps PAUser entities to rows of the PAUSER table for greenDAO's AbstractDao, which binds entity
 * fields into prepared statements through bindValues and builds entities from cursors through
 * readKey and readEntity. Six columns share one order across Properties, the columns array, the
 * CREATE TABLE statement, bind parameters 1 to 6 and cursor offsets 0 to 5, and a change to one
 * must be made to all. PAUserContentProvider reads its key column name from Properties.Index, so
 * this class also fixes the filter that provider uses for item URIs. toContentValues offers the
 * same fields as ContentValues for writes that bypass the DAO.
 */
package com.quavora.ucp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quavora.ucp.data.PAUser;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PAUSER".
 */
public class PAUserDao extends AbstractDao<PAUser, Long> {

    /**
     * PAUserContentProvider writes to the literal PAUSER rather than this constant, so a rename
     * here does not reach it.
     */
    public static final String TABLENAME = "PAUSER";

    /**
     * Properties of entity PAUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Index is the primary key (true flag) stored in _index; its column name is also the one
         * PAUserContentProvider filters item URIs on.
         */
        public final static Property Index = new Property(0, Long.class, "index", true, "_index");
        public final static Property USER_Id = new Property(1, String.class, "userid", false, "USER_ID");
        public final static Property Authorization = new Property(2, String.class, "authorization", false, "AUTHORIZATION");
        public final static Property X_3GPP_Intended_Identity = new Property(3, Integer.class, "X_3GPP_Intended_Identity", false, "X_3GPP_INTENDED_IDENTITY");
        public final static Property Realm = new Property(4, Integer.class, "realm", false, "REALM");
        public final static Property Spbaseurl = new Property(5, Integer.class, "spbaseurl", false, "SPBASEURL");
    };

    /**
     * Columns in ordinal order, so a cursor projected with this array lines up with readEntity
     * reading from offset 0.
     */
    public static final String[] columns = new String[] {"_index" ,"USER_ID" ,"AUTHORIZATION" ,"X_3GPP_INTENDED_IDENTITY" ,"REALM" ,"SPBASEURL" };

    public PAUserDao(DaoConfig config) {
        super(config);
    }
    
    public PAUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Adds IF NOT EXISTS only when asked, so with ifNotExists false creating an existing table
        // throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _index auto-increments, and the other five columns are TEXT with no NOT NULL constraint,
        // so any of them may be stored as NULL.
        db.execSQL("CREATE TABLE " + constraint + "'PAUSER' (" + //
                "'_index' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: index
                "'USER_ID' TEXT," + // 1: userId
                "'AUTHORIZATION' TEXT," + // 2: authorization
                "'X_3GPP_INTENDED_IDENTITY' TEXT," + // 3: X_3gpp_Identity
                "'REALM' TEXT," + // 4: realm
                "'SPBASEURL' TEXT );"); // 5: sp_baseurl
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there throws instead of doing nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PAUSER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PAUser entity) {
        // All six parameters are cleared so a reused statement cannot carry the previous entity's
        // values into a field that is null here.
        stmt.clearBindings();

        Long index = entity.getIndex();
        // Leaving parameter 1 unbound for a null index lets SQLite assign the next _index on
        // insert.
        if (index != null) {
            stmt.bindLong(1, index);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }
 
        String authorization = entity.getAuthorization();
        if (authorization != null) {
            stmt.bindString(3, authorization);
        }
 
        // The local variable is named after the column but holds getX_3gpp_Identity; it binds to
        // parameter 4, matching the column's ordinal 3.
        String X_3gpp_Intended_Identity = entity.getX_3gpp_Identity();
        if (X_3gpp_Intended_Identity != null) {
            stmt.bindString(4, X_3gpp_Intended_Identity);
        }
 
        String realm = entity.getRealm();
        if (realm != null) {
            stmt.bindString(5, realm);
        }
 
        String sp_baseurl = entity.getSpbaseurl();
        if (sp_baseurl != null) {
            stmt.bindString(6, sp_baseurl);
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns 0L for a NULL key, so callers always get a value.
        return cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PAUser readEntity(Cursor cursor, int offset) {
        // Each NULL column becomes an empty string, or 0L for the index, so the constructor is
        // never passed null and an empty string read back cannot be told apart from a stored NULL.
        PAUser entity = new PAUser( //
            cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0), // index
            cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1), // userId
            cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2), // authorization
            cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3), // X_3gpp_Intended_Identity
            cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4), // realm
            cursor.isNull(offset + 5) ? "" : cursor.getString(offset + 5) // sp_baseurl
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PAUser entity, int offset) {
        // Overwrites every field of the given entity with the same NULL handling as the
        // constructor path, reading from offset so the row may start at any position in the
        // cursor.
        entity.setIndex(cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1));
        entity.setAuthorization(cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2));
        entity.setX_3gpp_Identity(cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3));
        entity.setRealm(cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4));
        entity.setSpbaseurl(cursor.isNull(offset + 5) ? "" : cursor.getString(offset + 5));
     }

     /**
      * Null getter results go in as null values and become SQL NULL; a null index leaves the key
      * for SQLite to choose, while a set index writes that exact key.
      */
     public static ContentValues toContentValues(PAUser entity) {
        
        ContentValues values = new ContentValues();
        values.put(PAUserDao.Properties.Index.columnName, entity.getIndex());
        values.put(PAUserDao.Properties.USER_Id.columnName, entity.getUserId());
        values.put(PAUserDao.Properties.Authorization.columnName, entity.getAuthorization());
        values.put(PAUserDao.Properties.X_3GPP_Intended_Identity.columnName, entity.getX_3gpp_Identity());
        values.put(PAUserDao.Properties.Realm.columnName, entity.getRealm());
        values.put(PAUserDao.Properties.Spbaseurl.columnName, entity.getSpbaseurl());
        return values;
    }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PAUser entity, long rowId) {
        // Stores the new row id on the entity so getKey returns it afterwards.
        entity.setIndex(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PAUser entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getIndex();
        } else {
            return null;
        }
    }

}
