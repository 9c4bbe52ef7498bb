/*
 * Maps LogData entities to the LOG_DATA table for greenDAO. bindValues writes the key, the BLOB
 * and the date into a statement, and readEntity rebuilds an entity from cursor columns at the
 * given offset. toContentValues builds the same three columns as a ContentValues. Dates are stored
 * as epoch milliseconds in an INTEGER column.
 */
package com.quavora.ucp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class LogDataDao extends AbstractDao<LogData, Long> {

	public static final String TABLENAME = "LOG_DATA";

	public static final String[] columns = new String[] { Properties.Id.columnName, Properties.Logdata.columnName,
			Properties.Date.columnName };

	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property Logdata = new Property(1, byte[].class, "logdata", false, "LOGDATA");
		public final static Property Date = new Property(2, java.util.Date.class, "date", false, "DATE");
	};

	public LogDataDao(DaoConfig config) {
		super(config);
	}

	public LogDataDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// This _id has no AUTOINCREMENT, so SQLite may reuse the key of a deleted highest row.
		db.execSQL("CREATE TABLE " + constraint + "'LOG_DATA' (" + "'_id' INTEGER PRIMARY KEY ," + // 0: id
				"'LOGDATA' BLOB," + // 1: logdata
				"'DATE' INTEGER);"); // 2: date
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LOG_DATA'";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, LogData entity) {
		// Clearing first makes any slot of a null field bind as NULL; a null id lets SQLite assign
		// the rowid.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}

		byte[] logdata = entity.getLogdata();
		if (logdata != null) {
			stmt.bindBlob(2, logdata);
		}

		java.util.Date date = entity.getDate();
		if (date != null) {
			// The date is written as getTime milliseconds, e.g. new Date(1000) stores 1000.
			stmt.bindLong(3, date.getTime());
		}
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0);
	}

	@Override
	public LogData readEntity(Cursor cursor, int offset) {
		// NULL columns read back as key 0, an empty byte array and Date(0), the epoch start, so
		// the entity's fields are never null.
		LogData entity = new LogData(cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0), // id
				cursor.isNull(offset + 1) ? (new byte[0]) : cursor.getBlob(offset + 1), // logdata
				cursor.isNull(offset + 2) ? (new java.util.Date(0)) : new java.util.Date(cursor.getLong(offset + 2)) // date
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, LogData entity, int offset) {
		entity.setId(cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0));
		entity.setLogdata(cursor.isNull(offset + 1) ? (new byte[0]) : cursor.getBlob(offset + 1));
		entity.setDate(cursor.isNull(offset + 2) ? (new java.util.Date(0)) : new java.util.Date(cursor.getLong(offset + 2)));
	}

	/**
	 * The date must be non-null, since getTime is called on it directly; a null id or payload is
	 * put as a null value.
	 */
	public static ContentValues toContentValues(LogData entity) {
		ContentValues values = new ContentValues();
		values.put(Properties.Id.columnName, entity.getId());
		values.put(Properties.Logdata.columnName, entity.getLogdata());
		values.put(Properties.Date.columnName, entity.getDate().getTime());
		return values;
	}

	@Override
	protected Long updateKeyAfterInsert(LogData entity, long rowId) {
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(LogData entity) {
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}

}
