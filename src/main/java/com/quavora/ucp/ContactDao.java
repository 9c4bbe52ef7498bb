/*
 * Maps Contact objects to rows of the CONTACT table for greenDAO: five columns addressed by
 * ordinal, with _id as the key. createTable builds the table plus an index on ASCIINAME,
 * bindValues fills an insert statement field by field, and the two readEntity methods turn a
 * cursor row back into a Contact, replacing NULLs with 0L or the empty string. After an insert,
 * updateKeyAfterInsert copies the new row id into the entity, where getKey then finds it.
 */
package com.quavora.ucp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quavora.ucp.data.Contact;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class ContactDao extends AbstractDao<Contact, Long> {

    /**
     * Shared with ContactContentProvider, which runs its raw SQL against this name.
     */
    public static final String TABLENAME = "CONTACT";

    /**
     * Column names in ordinal order, matching the bind positions and cursor offsets used below.
     */
    public static final String[] columns = {Properties.Id.columnName, Properties.Name.columnName, 
            Properties.Uri.columnName, Properties.Info.columnName,Properties.Asciiname.columnName
            };

    /**
     * Properties of entity Contact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only Id is a primary key; its _id column name is what the contact provider's id clauses
         * use.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Uri = new Property(2, String.class, "uri", false, "URI");
        public final static Property Info = new Property(3, String.class, "info", false, "INFO");
        /**
         * ASCIINAME is the column covered by the index created in createTable.
         */
        public final static Property Asciiname = new Property(4, String.class, "asciiname", false, "ASCIINAME");
    };


    public ContactDao(DaoConfig config) {
        super(config);
    }
    
    public ContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The index that follows takes the same IF NOT EXISTS prefix, so a repeated call with
        // ifNotExists true creates neither the table nor the index twice.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'URI' TEXT," + // 2: uri
                "'INFO' TEXT," + // 3: info
                "'ASCIINAME' TEXT" +
                ");"); 
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "asciiname ON " + TABLENAME +" (ASCIINAME);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping the table also removes its ASCIINAME index.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }
    
    @Override
    protected void bindValues(SQLiteStatement stmt, Contact entity) {
        // Clearing first matters because the statement is reused: a field left null is then simply
        // not bound, and its column receives NULL instead of the previous row's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind positions are ordinal plus one, since SQLite parameters count from 1.
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        String uri = entity.getUri();
        if (uri != null) {
            stmt.bindString(3, uri);
        }
        String info = entity.getInfo();
        if (info != null) {
            stmt.bindString(4, info);
        }
        String asciiname = entity.getAsciiname();
        if (asciiname != null) { 
            stmt.bindString(5, asciiname);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key column reads as 0L, never null.
        return cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0);
    }    
    
    /** @inheritdoc */
    @Override
    public Contact readEntity(Cursor cursor, int offset) {
        // NULL text columns come back as empty strings, so a Contact read from a row with NULL
        // NAME and saved again stores '' rather than NULL, because bindValues binds any non-null
        // value.
        Contact entity = new Contact( //
            cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2), // uri
            cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3), // info
            cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4) // asciiname
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Contact entity, int offset) {
        // Same column-to-field mapping as the constructor form above, applied to an existing
        // entity.
        entity.setId(cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1));
        entity.setUri(cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2));
        entity.setInfo(cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3));
        entity.setAsciiname(cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4));
    }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Contact entity, long rowId) {
        // For a new row with rowId 12, the entity's id becomes 12 and 12 is returned as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Contact entity) {
        // Returns null for a null entity instead of throwing.
        return entity != null ? entity.getId() : null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
