/*
 * Maps Favorite entities to rows of the FAVORITE table through greenDAO's AbstractDao, with the
 * _id key at column 0 and CONTACT_LOOKUP at column 1. bindValues writes an entity into an insert
 * statement at bind indexes 1 and 2, while readKey and both readEntity methods read the same two
 * columns starting at a cursor offset. createTable and dropTable build and remove the schema, and
 * the Properties column names are shared with FavoriteContentProvider, which filters item URIs on
 * the Id column.
 */
package com.quavora.ucp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quavora.ucp.data.Favorite;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table FAVORITE.
 */
public class FavoriteDao extends AbstractDao<Favorite, Long> {

    public static final String TABLENAME = "FAVORITE";
    /**
     * Column names in table order, "_id" then "CONTACT_LOOKUP", usable as a query projection.
     */
    public static final String[] columns = new String[] { Properties.Id.columnName, Properties.Contact_lookup.columnName };

    /**
     * Properties of entity Favorite.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal must equal the column's position in createTable and the offsets used by
         * readEntity; the true flag marks it as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Contact_lookup = new Property(1, String.class, "contact_lookup", false, "CONTACT_LOOKUP");
    };

    public FavoriteDao(DaoConfig config) {
        super(config);
    }
    
    public FavoriteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes "CREATE TABLE IF NOT EXISTS 'FAVORITE'
        // (...)", so running it on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The UNIQUE constraint makes SQLite reject a second row with the same CONTACT_LOOKUP
        // value, and the INTEGER PRIMARY KEY column is the SQLite rowid.
        db.execSQL("CREATE TABLE " + constraint + "'FAVORITE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CONTACT_LOOKUP' TEXT UNIQUE );"); // 1: contact_lookup
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FAVORITE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Favorite entity) {
        // Clearing first leaves any unbound parameter as NULL, so a null id lets SQLite assign the
        // next rowid and a null lookup is stored as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String contact_lookup = entity.getContact_lookup();
        if (contact_lookup != null) {
            stmt.bindString(2, contact_lookup);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key column is read as 0L rather than null.
        return cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Favorite readEntity(Cursor cursor, int offset) {
        // NULL columns become 0L and the empty string, so a lookup stored as NULL reads back as
        // "".
        Favorite entity = new Favorite( //
            cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1) // contact_lookup
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Favorite entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0));
        entity.setContact_lookup(cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Favorite entity, long rowId) {
        // Writes the rowid chosen by SQLite back into the entity; for example, inserting with a
        // null id that becomes rowid 12 leaves getId returning 12.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Favorite entity) {
        // A null entity yields a null key instead of throwing.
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
