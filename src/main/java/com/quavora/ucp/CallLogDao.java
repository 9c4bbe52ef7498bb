/*
 * Maps CallLog entities to the CALL_LOG table for greenDAO. The Properties ordinals, the columns
 * array, the CREATE TABLE statement and the statement bind positions all follow the same
 * nine-column order, from id through owner. bindValues writes an entity into an insert statement,
 * and the readEntity methods turn a cursor row back into one, filling defaults for NULL columns.
 * updateKeyAfterInsert copies the new row id into the entity, while createTable, dropTable and
 * addOwnerColumn change the schema directly.
 */
package com.quavora.ucp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quavora.ucp.data.CallLog;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** DAO for table "CALL_LOG". */
public class CallLogDao extends AbstractDao<CallLog, Long> {
	/**
	 * Same order as the Properties ordinals, so the entry at index n is the column with ordinal n.
	 */
	public static final String[] columns = { "_id", "NUMBER", "DATE", "DURATION",
			"TYPE", "SESSIONID", "IS_AUDIO", "IS_MULTI", "OWNER" };

	public static final String TABLENAME = "CALL_LOG";

	/** Properties of entity CallLog.<br/>
	 * Can be used for QueryBuilder and for referencing column names. */
	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property Number = new Property(1, String.class,
				"number", false, "NUMBER");
		public final static Property Date = new Property(2, Date.class, "date",
				false, "DATE");
		public final static Property Duration = new Property(3, Integer.class,
				"duration", false, "DURATION");
		public final static Property Type = new Property(4, CallLog.Type.class,
				"type", false, "TYPE");
		/**
		 * Declared as primitive int, matching the NOT NULL SESSIONID column, so bindValues always
		 * binds it.
		 */
		public final static Property Sessionid = new Property(5, int.class,
				"sessionid", false, "SESSIONID");
		public final static Property IsAudio = new Property(6, Boolean.class,
				 "isAudio", false, "IS_AUDIO");
		public final static Property IsMulti = new Property(7, Boolean.class,
				 "isMulti", false, "IS_MULTI");

		public final static Property Owner = new Property(8, String.class, "owner",
				false, "OWNER");
	}

	public CallLogDao(DaoConfig config) {
		super(config);
	}

	public CallLogDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// With ifNotExists the IF NOT EXISTS clause guards both the table and the sessionid index,
		// so calling it on an existing schema does nothing.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' ("
				+ //
				"'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"'NUMBER' TEXT," + // 1: number
				"'DATE' INTEGER," + // 2: date
				"'DURATION' INTEGER,"
				+ // 3: duration
				"'TYPE' INTEGER,"
				+ // 4: type
				"'SESSIONID' INTEGER NOT NULL," 
				+ // 5: sessionid
				"'IS_AUDIO' INTEGER DEFAULT 1," 
				+ // 6: isAudio
				"'IS_MULTI' INTEGER DEFAULT 0,"
				+ // 7: isMulti
				"'OWNER' TEXT);"); 
		
		// The sessionid index belongs to this table, so SQLite removes it when dropTable drops the
		// table.
		db.execSQL("CREATE INDEX " + constraint + "sessionid ON "
				+ TABLENAME + " (SESSIONID);");

		
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'"
				+ TABLENAME + "'");
	}

	/**
	 * Adds OWNER to a table created without it; SQLite rejects the ALTER if the column already
	 * exists.
	 */
	final static void addOwnerColumn(Context context, SQLiteDatabase db) {
		String sql = "ALTER TABLE " + TABLENAME + " ADD OWNER TEXT" + ";";
		db.execSQL(sql);
	}
	
	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, CallLog entity) {
		// Fields left unset below stay NULL after clearBindings, so a null id lets AUTOINCREMENT
		// choose the key. Statement positions are the ordinal plus one.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}

		String number = entity.getNumber();
		if (number != null) {
			stmt.bindString(2, number);
		}

		Date date = entity.getDate();
		if (date != null) {
			// Dates are stored as epoch milliseconds and read back with new Date.
			stmt.bindLong(3, date.getTime());
		}

		Integer duration = entity.getDuration();
		if (duration != null) {
			stmt.bindLong(4, duration);
		}
		
		CallLog.Type type = entity.getType();
		if (type != null) {
			// The type is stored as its getValue number and read back with CallLog.Type.valueOf.
			stmt.bindLong(5, type.getValue());
		}

		stmt.bindLong(6, entity.getSessionid());

		// Booleans are stored as 1 or 0.
		stmt.bindLong(7, entity.isAudio() ? 1L : 0L);
		stmt.bindLong(8, entity.isMulti() ? 1L : 0L);

		String owner = entity.getOwner();
		if (owner != null) {
			stmt.bindString(9, owner);
		}
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
		// A NULL key reads as 0.
		return cursor.isNull(offset + 0) ? 0 : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public CallLog readEntity(Cursor cursor, int offset) {
		// NULL columns get defaults: an empty number and owner, Date(0), zero duration and type
		// out. A NULL IS_AUDIO reads as true, matching the column's DEFAULT 1, and a NULL IS_MULTI
		// as false, matching DEFAULT 0.
		CallLog entity = new CallLog( //
				cursor.isNull(offset + 0) ? 0 : cursor.getLong(offset + 0), // id
				cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1), // number
				cursor.isNull(offset + 2) ? new Date(0) : new Date(cursor.getLong(offset + 2)), // date
				cursor.isNull(offset + 3) ? 0 : cursor.getInt(offset + 3), // duration
				cursor.isNull(offset + 4) ? CallLog.Type.out : CallLog.Type.valueOf(cursor.getInt(offset + 4)), // type
				cursor.getInt(offset + 5), // sessionId
				(cursor.isNull(6)||cursor.getInt(6)!=0), // isAudio
				(cursor.isNull(7)||cursor.getInt(7)==0)?false:true, // isMulti
				cursor.isNull(offset + 8) ? "" : cursor.getString(offset + 8) // owner

		);
		return entity;
	}

	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, CallLog entity, int offset) {
		entity.setId(cursor.isNull(offset + 0) ? 0 : cursor.getLong(offset + 0));
		entity.setNumber(cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1));
		entity.setDate(cursor.isNull(offset + 2) ? new Date(0) : new Date(cursor.getLong(offset + 2)));
		entity.setDuration(cursor.isNull(offset + 3) ? 0 : cursor.getInt(offset + 3));
		entity.setType(cursor.isNull(offset + 4) ? CallLog.Type.out : CallLog.Type.valueOf(cursor.getInt(offset + 4)));
		entity.setSessionid(cursor.getInt(offset + 5));
		// Unlike the constructing variant, this one applies no null check to the flags or the
		// owner, so a NULL owner stays null.
		entity.setIsAudio(cursor.getInt(offset + 6)==0?false:true);
		entity.setIsMulti(cursor.getInt(offset + 7)==0?false:true);
		entity.setOwner(cursor.getString(offset + 8));
	}

	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(CallLog entity, long rowId) {
		// Copies the generated row id into the entity so later updates and deletes find it by key.
		entity.setId(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	public Long getKey(CallLog entity) {
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	/** @inheritdoc */
	@Override
	protected boolean isEntityUpdateable() {
		// Returning true lets greenDAO update existing rows for this entity.
		return true;
	}
}
