/*
 * Maps PAMenu entities to the PAMENU SQLite table for greenDAO's AbstractDao. One column order is
 * shared by the Properties ordinals, the columns array, createTable, the bind positions in
 * bindValues (ordinal + 1) and the cursor offsets in readEntity. Adding or reordering a field
 * means changing all five together. Values read back turn NULL columns into 0 or the empty string.
 * After an insert, the generated row id is written back into the entity's index.
 */
package com.quavora.ucp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quavora.ucp.data.PAMenu;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
* DAO for table PAMENU.
*/
public class PAMenuDao extends AbstractDao<PAMenu, Long> {

    /**
     * Table name, also used directly by PAMenuContentProvider for its raw SQL calls.
     */
    public static final String TABLENAME = "PAMENU";

    /**
     * Properties of entity PAMenu.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0, and the only primary-key property. Its column name "_index" is what the
         * content provider uses to address rows by URI.
         */
        public final static Property Index = new Property(0, Long.class, "index", true, "_index");
        public final static Property PA_MENU_Id = new Property(1, String.class, "pa_menuid", false, "PA_MENU_ID");
        public final static Property PA_Id = new Property(2, String.class, "pa_id", false, "PA_ID");
        public final static Property MenuContent = new Property(3, String.class, "menucontent", false, "MENUCONTENT");
        public final static Property Updatetime = new Property(4, String.class, "updatetime", false, "UPDATETIME");
    };
    /**
     * The order must match the Properties ordinals, because toContentValues picks keys by
     * position.
     */
    public static final String[] columns = { "_index","PA_MENU_ID","PA_ID","MENUCONTENT","UPDATETIME" };
    public PAMenuDao(DaoConfig config) {
        super(config);
    }
    
    public PAMenuDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Passing true lets the call run on a database where the table already exists without
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY AUTOINCREMENT means that inserting NULL, or leaving the column out,
        // makes SQLite assign the next row id.
        db.execSQL("CREATE TABLE " + constraint + "'PAMENU' (" + //
                "'_index' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: index
                "'PA_MENU_ID' TEXT," + // 1: pa_menuid
                "'PA_ID' TEXT," + // 2: pa_id
                "'MENUCONTENT' TEXT," + // 3: menucontent
                " 'UPDATETIME' TEXT );"); // 4: updatetime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PAMENU'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PAMenu entity) {
        // Clearing first matters because a null field is simply not bound. Without it, a reused
        // statement would keep the previous entity's value in that slot instead of NULL.
        stmt.clearBindings();
 
        Long index = entity.getIndex();
        if (index != null) {
            // If the index is null, slot 1 stays NULL and SQLite generates the key.
            stmt.bindLong(1, index);
        }
 
        String pa_menuid = entity.getPaMenuId();
        if (pa_menuid != null) {
            stmt.bindString(2, pa_menuid);
        }
 
        String pa_id = entity.getPa_uuid();
        if (pa_id != null) {
            stmt.bindString(3, pa_id);
        }
 
        String menucontent = entity.getMenuContent();
        if (menucontent != null) {
            stmt.bindString(4, menucontent);
        }
 
        String updatetime = entity.getUpdatetime();
        if (updatetime != null) {
            stmt.bindString(5, updatetime);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key reads as 0, not null.
        return cursor.isNull(offset + 0) ? 0 : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PAMenu readEntity(Cursor cursor, int offset) {
        // The offset lets the entity be read from a cursor whose columns start partway along. NULL
        // text becomes "" and a NULL index becomes 0, so a built entity never holds null fields.
        PAMenu entity = new PAMenu( //
            cursor.isNull(offset + 0) ? 0 : cursor.getLong(offset + 0), // index
            cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1), // pa_menuid
            cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2), // pa_id
            cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3), // menucontent
            cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4) // updatetime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PAMenu entity, int offset) {
        // Fills an existing entity in place with the same NULL defaults as the constructor path.
        entity.setIndex(cursor.isNull(offset + 0) ? 0 : cursor.getLong(offset + 0));
        entity.setPaMenuId(cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1));
        entity.setPa_uuid(cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2));
        entity.setMenuContent(cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3));
        entity.setUpdatetime(cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4));
     }
    
    public  static ContentValues toContentValues(PAMenu entity) {
        ContentValues values = new ContentValues();
        // A null index is stored as a NULL value. Inserting these values through the provider then
        // gets an auto-assigned key, while a set index is written as that exact key.
        values.put(columns[0], entity.getIndex());
        values.put(columns[1], entity.getPaMenuId());
        values.put(columns[2], entity.getPa_uuid());
        values.put(columns[3], entity.getMenuContent());
        values.put(columns[4], entity.getUpdatetime());
        return values;
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PAMenu entity, long rowId) {
        // Called after an insert, so the caller's entity carries the row id SQLite assigned.
        entity.setIndex(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PAMenu entity) {
        // A null entity gives a null key rather than throwing.
        if(entity != null) {
            return entity.getIndex();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Tells AbstractDao that entities of this type may be updated and refreshed in place.
        return true;
    }
    
}
