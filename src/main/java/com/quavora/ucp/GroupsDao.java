/*
 * Maps Groups entities to rows of the GROUPS table for the greenDAO AbstractDao base class.
 * createTable and dropTable manage the schema, bindValues writes an entity into an insert or
 * update statement, and readKey and readEntity turn a cursor row back into an entity. Property
 * ordinals give the column order the readers use as cursor offsets, and statement slots are each
 * ordinal plus one. NULL columns read back as empty strings, zero or GroupStatus.STARTED.
 */
package com.quavora.ucp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quavora.ucp.data.GroupStatus;
import com.quavora.ucp.data.Groups;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class GroupsDao extends AbstractDao<Groups, Long> {

	public static final String TABLENAME = "GROUPS";

	/**
	 * Column names in ordinal order, matching the offsets readEntity expects, so a query with this
	 * projection can be read directly.
	 */
	public static final String[] columns = new String[] { Properties.Id.columnName, Properties.Name.columnName,
			Properties.Uri.columnName, Properties.NickName.columnName, Properties.Timestamp.columnName,
			Properties.Direction.columnName, Properties.State.columnName, Properties.Owner.columnName };

	public static class Properties {
		/**
		 * Each Property gives ordinal, Java type, property name, primary-key flag and SQL column;
		 * _id is the key, the column name Android cursor adapters expect.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property Name = new Property(1, String.class, "name", false, "NAME");
		public final static Property Uri = new Property(2, String.class, "uri", false, "URI");
		public final static Property NickName = new Property(3, String.class, "nick_name", false, "NICK_NAME");
		public final static Property Timestamp = new Property(4, Long.class, "timestamp", false, "TIMESTAMP");
		public final static Property Direction = new Property(5, Integer.class, "direction", false, "DIRECTION");
		/**
		 * STATE holds the integer from GroupStatus.getValue, not the enum name.
		 */
		public final static Property State = new Property(6, Integer.class, "state", false, "STATE");
		public final static Property Owner = new Property(7, String.class, "owner", false, "OWNER");
	};

	public GroupsDao(DaoConfig config) {
		super(config);
	}

	public GroupsDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// URI is declared UNIQUE and also gets a named unique index, so inserting a second row
		// with the same URI fails with a constraint error; the IF NOT EXISTS prefix applies to
		// both statements.
		db.execSQL("CREATE TABLE " + constraint + "'GROUPS' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ "'NAME' TEXT," + "'URI' TEXT UNIQUE," + "'NICK_NAME' TEXT," + "'TIMESTAMP' integer,"
				+ "'DIRECTION' integer," + "'STATE' integer," + "'OWNER' TEXT);");
		db.execSQL("CREATE UNIQUE INDEX " + constraint
				+ "uri ON GROUPS (URI);");
	}

	/** Adds the OWNER column to an existing table. */
	static final void addOwnerColumn(Context context, SQLiteDatabase db) {
		// A schema upgrade step; SQLite rejects it with a duplicate-column error if OWNER already
		// exists, so it must run only on tables created without that column.
		db.execSQL("ALTER TABLE GROUPS ADD OWNER TEXT;");
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GROUPS'";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, Groups entity) {
		// Clearing first means every slot left unbound by a null field is NULL instead of a value
		// from the previous entity; a null id thus lets AUTOINCREMENT choose the key.
		stmt.clearBindings();
		Long id = entity.getId();
		if (id != null) {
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

		String nickName = entity.getNickName();
		if (nickName != null) {
			stmt.bindString(4, nickName);
		}

		Long timestamp = entity.getTimestamp();
		if (timestamp != null) {
			stmt.bindLong(5, timestamp);
		}

		Integer direction = entity.getDirection();
		if (direction != null) {
			stmt.bindLong(6, direction);
		}

		GroupStatus state = entity.getState();
		if (state != null) {
			// The enum is stored by its numeric value, which readEntity maps back with
			// GroupStatus.valueOf.
			stmt.bindLong(7, state.getValue());
		}

		String owner = entity.getOwner();
		if (owner != null) {
			stmt.bindString(8, owner);
		}
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// A NULL key reads as 0L rather than null.
		return cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0);
	}

	@Override
	public Groups readEntity(Cursor cursor, int offset) {
		// Columns are read relative to offset so the entity can come from a wider joined row. NULL
		// text becomes an empty string, NULL numbers become 0, and a NULL state becomes
		// GroupStatus.STARTED.
		Groups entity = new Groups(Long.valueOf(cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0)), // id
				cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1), // name
				cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2), // uri
				cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3), // nickName
				Long.valueOf(cursor.isNull(offset + 4) ? 0L : cursor.getLong(offset + 4)), // timestamp
				Integer.valueOf(cursor.isNull(offset + 5) ? 0 : cursor.getInt(offset + 5)), // direction
				cursor.isNull(offset + 6) ? GroupStatus.STARTED : GroupStatus.valueOf(cursor.getInt(offset + 6)), // state
				cursor.isNull(offset + 7) ? "" : cursor.getString(offset + 7)); // owner

		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, Groups entity, int offset) {
		// Applies the same NULL defaults as the constructing readEntity, but to an existing entity
		// in place.
		entity.setId(cursor.isNull(offset + 0) ? 0L : cursor.getLong(offset + 0));
		entity.setName(cursor.isNull(offset + 1) ? "" : cursor.getString(offset + 1));
		entity.setUri(cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2));
		entity.setNickName(cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3));
		entity.setTimestamp(Long.valueOf(cursor.isNull(offset + 4) ? 0L : cursor.getLong(offset + 4)));
		entity.setDirection(Integer.valueOf(cursor.isNull(offset + 5) ? 0 : cursor.getInt(offset + 5)));
		entity.setState(cursor.isNull(offset + 6) ? GroupStatus.STARTED : GroupStatus.valueOf(cursor.getInt(offset + 6)));
		entity.setOwner(cursor.isNull(offset + 7) ? "" : cursor.getString(offset + 7));
	}

	@Override
	protected Long updateKeyAfterInsert(Groups entity, long rowId) {
		// After insert, the database row id is written back into the entity, so later updates
		// target that row.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(Groups entity) {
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
