/*
 * Maps CrashLog entities to the CRASH_LOG table for greenDAO, with columns at ordinals 0 to 2
 * matching createTable, bindValues and readEntity. The date is stored as epoch milliseconds, and
 * NULL columns are read back as 0, "" or new Date(0). toContentValues builds the same three
 * columns for writes that go through ContentValues rather than a DAO statement.
 */
package com.quavora.ucp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** DAO for table "CRASH_LOG". */
public class CrashLogDao extends AbstractDao<CrashLog, Long> {

    public static final String TABLENAME = "CRASH_LOG";
    public final static String[] columns = {"_id", "LOG", "DATE"};

    /** Properties of entity CrashLog.<br/> Can be used for QueryBuilder and for referencing column names. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Log = new Property(1, String.class, "log", false, "LOG");
        public final static Property Date = new Property(2, Date.class, "date", false, "DATE");
    }

    public CrashLogDao(DaoConfig config) {
        super(config);
    }

    public CrashLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT means SQLite never reuses the id of a deleted crash row for a new one.
        db.execSQL("CREATE TABLE " + constraint + "'CRASH_LOG' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "'LOG' TEXT," +
                "'DATE' INTEGER);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CRASH_LOG'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CrashLog entity) {
        // Clearing first keeps values from the previously bound entity from leaking into null
        // fields of this one.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound, so SQLite assigns the next id.
            stmt.bindLong(1, id);
        }

        String log = entity.getLog();
        if (log != null) {
            stmt.bindString(2, log);
        }

        Date date = entity.getDate();
        if (date != null) {
            // The Date is stored as epoch milliseconds; for example, new Date(1000) is stored as
            // 1000.
            stmt.bindLong(3, date.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id reads back as key 0 rather than null.
        return cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public CrashLog readEntity(Cursor cursor, int offset) {
        // A NULL log becomes "" and a NULL date becomes new Date(0), so a loaded CrashLog never
        // carries nulls in these fields.
        CrashLog entity = new CrashLog( //
                (cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0)), // id
                cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1), // log
                (cursor.isNull(offset + 2) ? new Date(0) : new Date(cursor.getLong(offset + 2))) // date
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CrashLog entity, int offset) {
        entity.setId((cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0)));
        entity.setLog(cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1));
        entity.setDate((cursor.isNull(offset + 2) ? new Date(0) : new Date(cursor.getLong(offset + 2))));
    }

    public static ContentValues toContentValues(CrashLog crashLog) {
        ContentValues values = new ContentValues();
        // A null id is stored as a null value, so an insert with these values lets SQLite assign
        // the key.
        values.put(CrashLogDao.Properties.Id.columnName, crashLog.getId());
        values.put(CrashLogDao.Properties.Log.columnName, crashLog.getLog());
        // The date must be non-null here; getTime() is called with no null check.
        values.put(CrashLogDao.Properties.Date.columnName, crashLog.getDate().getTime());
        return values;
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CrashLog entity, long rowId) {
        // Writes the id SQLite assigned back into the entity, so it can be updated or deleted
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(CrashLog entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @return The value indicating whether an entity is updateable. returns true by default. */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
