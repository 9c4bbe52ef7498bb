/*
 * Acts as the greenDAO mapper between BlackContact entities and the BLACK_CONTACTS SQLite table.
 * createTable and dropTable manage the schema. bindValues fills an insert or update statement from
 * an entity, and the readKey and readEntity methods turn cursor rows back into entities.
 * Properties fixes each column's ordinal and name; these ordinals are the cursor offsets used when
 * reading and one less than the statement indexes used when binding. After an insert, the
 * generated row id is written back into the entity.
 */
package com.quavora.ucp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quavora.ucp.data.BlackContact;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table BLACK_CONTACTS: blocked contacts with their blocked call and SMS counts. Since
 * version 1007 the blocked numbers themselves are kept in BLACK_NUMBER (see BlackNumberDao).
 */
public class BlackContactsDao extends AbstractDao<BlackContact, Long> {

    public static final String TABLENAME = "BLACK_CONTACTS";

    /**
     * Properties of entity BlackContact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the column position in the table. A column added later needs matching
         * changes in createTable, bindValues and both readEntity methods.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Number = new Property(1, String.class, "number", false, "NUMBER");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property CountCall = new Property(3, Long.class, "countCall", false, "COUNT_CALL");
        public final static Property CountSMS = new Property(4, Long.class, "countSMS", false, "COUNT_SMS");
    };

    public BlackContactsDao(DaoConfig config) {
        super(config);
    }

    public BlackContactsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, calling this against an existing table does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'BLACK_CONTACTS' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NUMBER' TEXT," + // 1: number
                "'NAME' TEXT," + // 2: name
                "'COUNT_CALL' INTEGER," + // 3: countCall
                "'COUNT_SMS' INTEGER);"); // 4: countSMS
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BLACK_CONTACTS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, BlackContact entity) {
        // The statement may be reused between entities. Clearing first makes every null field
        // below bind as SQL NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves _id as NULL. For an INTEGER PRIMARY KEY column, SQLite then assigns the
        // next rowid itself.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(2, number);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        Long countCall = entity.getCountCall();
        if (countCall != null) {
            stmt.bindLong(4, countCall);
        }
        Long countSMS = entity.getCountSMS();
        if (countSMS != null) {
            stmt.bindLong(5, countSMS);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so rows from a wider query
        // can be read. A NULL key reads as 0, not null.
        return cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public BlackContact readEntity(Cursor cursor, int offset) {
        // NULL columns become "" or 0, so an entity read back never has null fields. A row stored
        // with a null name reads back with "" as its name.
        BlackContact entity = new BlackContact( //
            cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1), // number
            cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? 0L : cursor.getLong(offset + 3), // countCall
            cursor.isNull(offset + 4) ? 0L : cursor.getLong(offset + 4) // countSMS
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BlackContact entity, int offset) {
        // This fills an existing entity in place with the same NULL-to-default mapping as the
        // constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0));
        entity.setNumber(cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2));
        entity.setCountCall(cursor.isNull(offset + 3) ? 0L : cursor.getLong(offset + 3));
        entity.setCountSMS(cursor.isNull(offset + 4) ? 0L : cursor.getLong(offset + 4));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BlackContact entity, long rowId) {
        // Copying SQLite's row id into the entity lets later updates and deletes find its row by
        // key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(BlackContact entity) {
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
