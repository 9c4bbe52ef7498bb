/*
 * Maps UserInfo entities to and from the USERINFO SQLite table through the greenDAO base class.
 * createTable and dropTable manage the schema and an index on USER_ID. bindValues fills insert and
 * update statements. The two readEntity methods turn cursor rows back into entities, and
 * updateKeyAfterInsert writes the new row id back into the entity. Column positions 0 to 6 are
 * shared by the schema, the columns array, Properties and every cursor read, so they must change
 * together.
 */
package com.quavora.ucp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quavora.ucp.data.UserInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "USERINFO".
 */
public class UserInfoDao extends AbstractDao<UserInfo, Long> {
	public static final String TABLENAME = "USERINFO";

	/**
	 * Column order matches the Property ordinals and the CREATE TABLE order, and cursor reads
	 * index columns by this position plus an offset.
	 */
	public static final String[] columns = { "_id", "USER_ID", "USERNAME",
			"NICKNAME", "IMPRESA", "PORTRAITVERSION", "UPDATED_TIME" };

	/**
	 * Properties of entity UserInfo.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * Each Property gives ordinal, Java type, field name, primary-key flag and column name;
		 * only Id is marked as the key.
		 */
		public final static Property Id = new Property(0, Long.class, "id",
				true, "_id");
		public final static Property UserId = new Property(1, Integer.class,
				"userId", false, "USER_ID");
		public final static Property Username = new Property(2, String.class,
				"username", false, "USERNAME");
		public final static Property Nickname = new Property(3, String.class,
				"nickname", false, "NICKNAME");
		public final static Property Impresa = new Property(4, String.class,
				"impresa", false, "IMPRESA");
		public final static Property PortraitVersion = new Property(5,
				Integer.class, "portraitVersion", false, "PORTRAITVERSION");
		public final static Property UpdatedTime = new Property(6, Long.class,
				"updatedTime", false, "UPDATED_TIME");

	}

	public UserInfoDao(DaoConfig config) {
		super(config);
	}

	public UserInfoDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// The same prefix also guards the index creation, so calling with true on an existing
		// database does not fail on the index.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE "
				+ constraint
				+ "'USERINFO' ("
				+ // 
				"'_id' INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ // 0: id
				"'USER_ID' INTEGER NOT NULL ," + // 1: userId
				"'USERNAME' TEXT NOT NULL ," + // 2: username
				"'NICKNAME' TEXT," + // 3: nickname
				"'IMPRESA' TEXT," + // 4: impresa
				"'PORTRAITVERSION' INTEGER," + // 5: portraitVersion
				"'UPDATED_TIME' INTEGER);"); // 6: updatedTime
		// Add Indexes
		db.execSQL("CREATE INDEX " + constraint
				+ "userIdIndex ON USERINFO (USER_ID);");
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "")
				+ "'USERINFO'";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, UserInfo entity) {
		// Clearing first keeps a previous entity's values off a reused statement; any parameter
		// not bound below goes in as NULL.
		stmt.clearBindings();

		long id = entity.getId();
		// A negative id returns here with no parameter bound at all.
		if (!(id >= 0)) {
			return;
		}
		stmt.bindLong(1, id);

		// Columns 2 to 7 are bound only when userId is non-negative; otherwise only the id is set.
		if (entity.getUserId() >= 0) {
			stmt.bindLong(2, entity.getUserId());

			String username = entity.getUsername();
			// A null username is left unbound, so it is written as NULL.
			if (null != username) {
				stmt.bindString(3, username);
			}

			String nickname = entity.getNickname();
			if (null != nickname) {
				stmt.bindString(4, nickname);
			}

			String impresa = entity.getImpresa();
			if (null != impresa) {
				stmt.bindString(5, impresa);
			}
			stmt.bindLong(6, entity.getPortraitVersion());
            long updatedTime = entity.getUpdatedTime();
            // Zero and negative times are both stored as 0; for example, -5 becomes 0.
            if (updatedTime > 0) {
                stmt.bindLong(7, updatedTime);
            } else {
                stmt.bindLong(7, 0);
            }
		}
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
		// A NULL key reads as 0 rather than null.
		return cursor.isNull(offset + 0) ? 0l : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public UserInfo readEntity(Cursor cursor, int offset) {
		// NULL text columns become empty strings and NULL numbers become 0. USER_ID is read
		// without a null check because the schema declares it NOT NULL.
		UserInfo entity = new UserInfo(//
				cursor.isNull(offset + 0) ? 0l : cursor.getLong(offset + 0), // id
				cursor.getInt(offset + 1), // userId
				cursor.isNull(offset + 2) ? "" : cursor.getString(offset + 2), // username
				cursor.isNull(offset + 3) ? "" : cursor.getString(offset + 3), // nickname
				cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4), // impresa
				cursor.isNull(offset + 5) ? 0 : cursor.getInt(offset + 5),
                !cursor.isNull(offset + 6) ? cursor.getLong(offset + 6) : 0
        );
		return entity;
	}

	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, UserInfo entity, int offset) {
		// Fills an existing entity using the same null defaults as the constructor path.
		entity.setId(cursor.isNull(offset + 0) ? 0l : cursor.getLong(offset + 0));
		entity.setUserId(cursor.getInt(offset + 1));
		entity.setUsername(cursor.isNull(offset + 2) ? "" : cursor
                .getString(offset + 2));
		entity.setNickname(cursor.isNull(offset + 3) ? "" : cursor
                .getString(offset + 3));
		entity.setImpresa(cursor.isNull(offset + 4) ? "" : cursor.getString(offset + 4));
		entity.setPortraitVersion(cursor.isNull(offset + 5) ? 0 : cursor
                .getInt(offset + 5));
        entity.setUpdatedTime(!cursor.isNull(offset + 6) ? cursor.getLong(offset + 6) : 0);
	}

	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(UserInfo entity, long rowId) {
		// Stores the SQLite row id in the entity so later updates and deletes find the row by this
		// key.
		entity.setId(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	public Long getKey(UserInfo entity) {
		// A null entity yields a null key instead of throwing.
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	@Override
	protected boolean isEntityUpdateable() {
		// Lets greenDAO run updates for this entity.
		return true;
	}
}
