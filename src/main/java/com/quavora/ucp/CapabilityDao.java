/*
 * Maps the CAPABILITY table, where each row holds one phone number and its capability bit field,
 * onto Capability entities for greenDAO. AbstractDao calls bindValues to fill insert and update
 * statements, and readKey and readEntity to build entities from cursors. Both sides work by the
 * fixed positions 0 to 2 that createTable declares. The static columns array lists the names in
 * that same order, for raw queries that are read by position afterwards.
 */
package com.quavora.ucp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quavora.ucp.data.Capability;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table CAPABILITY: the capability bits known for a phone number.
 */
public class CapabilityDao extends AbstractDao<Capability, Long> {

    public static final String TABLENAME = "CAPABILITY";

    /**
     * Properties of entity Capability.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PhoneNumber = new Property(1, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static Property Capability = new Property(2, Long.class, "capability", false, "CAPABILITY");
    };

    /**
     * Same order as the Properties ordinals, so a cursor queried with this projection can be
     * handed to readEntity at offset 0.
     */
    public static final String[] columns = new String[] { Properties.Id.columnName,
            Properties.PhoneNumber.columnName, Properties.Capability.columnName };

    public CapabilityDao(DaoConfig config) {
        super(config);
    }

    public CapabilityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CAPABILITY' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'PHONE_NUMBER' TEXT NOT NULL ," + // 1: phoneNumber
                "'CAPABILITY' INTEGER);"); // 2: capability
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "phoneNumber ON CAPABILITY (PHONE_NUMBER);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CAPABILITY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Capability entity) {
        // greenDAO reuses the compiled statement. Clearing it means a null id or capability binds
        // SQL NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves the INTEGER PRIMARY KEY as NULL, so SQLite assigns a new row id, which
        // updateKeyAfterInsert then writes back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // bindString throws on null, so phoneNumber must be set, which matches the NOT NULL on
        // PHONE_NUMBER.
        stmt.bindString(2, entity.getPhoneNumber());

        Long capability = entity.getCapability();
        if (capability != null) {
            stmt.bindLong(3, capability);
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
    public Capability readEntity(Cursor cursor, int offset) {
        // A NULL capability reads as 0L, the same as no bits set. Entities loaded here therefore
        // never carry a null capability, even though bindValues accepts one.
        Capability entity = new Capability( //
            cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // phoneNumber
            cursor.isNull(offset + 2) ? 0L : cursor.getLong(offset + 2) // capability
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Capability entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0));
        // phoneNumber gets no default: getString gives null for a NULL column, unlike the two Long
        // fields.
        entity.setPhoneNumber(cursor.getString(offset + 1));
        entity.setCapability(cursor.isNull(offset + 2) ? 0L : cursor.getLong(offset + 2));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Capability entity, long rowId) {
        // Stores the new SQLite row id on the entity, so it can later be updated or deleted by
        // key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Capability entity) {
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
