/*
 * Serves the CONVERSATION table to other components through content URIs, using the SQLiteDatabase
 * of the shared DaoSession. Each CRUD method sends the URI through the static UriMatcher and then
 * picks a table-wide operation, a single row by numeric id, a cleanup delete or a find-or-create
 * lookup by recipient. Every operation goes through getDatabase(), so onCreate() must have set
 * daoSession first. Inserts, deletes and updates notify observers of the URI they were called
 * with, and deletes also notify the chat info provider.
 */
package com.quavora.ucp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quavora.ucp.data.UCPUtils;

import de.greenrobot.dao.DaoLog;

public class ConversationContentProvider extends ContentProvider {
	
	private DaoSession daoSession;
	public static final String BASE_PATH = "defaultBasePath";
	/**
	 * Every URI and matcher rule below derives from this authority, so it must equal the authority
	 * the provider is registered under; its prefix comes from UCPUtils.
	 */
	public static final String AUTHORITY = UCPUtils.getProviderPrefix() + ".ucp.conversation.provider";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
	/**
	 * The path ends in "/obsolete", which matches DELETE_SINGLE; it cannot clash with
	 * CONVERSATION_ID because "#" only matches numeric segments.
	 */
	public static final Uri OBSOLETE_URI = CONTENT_URI.buildUpon().appendPath("obsolete").build();

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + BASE_PATH;
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + BASE_PATH;

	/**
	 * Resolves to "_id" and is used to build the row filter for single-item URIs.
	 */
	private static final String idColumnName = ConversationDao.Properties.Id.columnName;

	private static final int CONVERSATION_DIR = 0;
	private static final int CONVERSATION_ID = 1;
	private static final int RECIPIENT_ID = 2;
	private static final int DELETE_SINGLE = 3;

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, CONVERSATION_DIR);
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", CONVERSATION_ID);
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/obsolete", DELETE_SINGLE);
		// "*" matches exactly one segment, so a URI such as
		// .../defaultBasePath/recipient/12345?owner=a&chat_type=1 gives recipient "12345"; the
		// other values travel as query parameters.
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/recipient/*", RECIPIENT_ID);
	}

	@Override
	public boolean onCreate() {
		// Every later call reaches the database through this session, so the provider has no
		// database until this runs.
		daoSession = UcpDB.getDaoSession(getContext());
		DaoLog.d("Content Provider started: " + CONTENT_URI);
		return true;
	}

	protected SQLiteDatabase getDatabase() {
		return daoSession.getDatabase();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = getDatabase();
		long id = 0;
		Uri insertUri = null;
		switch (uriMatcher.match(uri)) {
			case CONVERSATION_DIR:
				// SQLiteDatabase.insert returns -1 on failure, so the id > 0 check leaves
				// insertUri null and sends no notification; on success, id 15 yields
				// .../defaultBasePath/15.
				id = db.insert(ConversationDao.TABLENAME, null, values);
				if (id > 0) {
					insertUri = ContentUris.withAppendedId(CONTENT_URI, id);
					getContext().getContentResolver().notifyChange(insertUri, null);
				}
				break;
			default:
				// The insert path only accepts the collection URI; posting to an item, obsolete or
				// recipient URI throws.
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return insertUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase sqlDB = getDatabase();
		int rowsDeleted = 0;
		switch (uriType) {
			case CONVERSATION_DIR:
				rowsDeleted = sqlDB.delete(ConversationDao.TABLENAME, selection, selectionArgs);
				break;
			case CONVERSATION_ID:
				// The id is always numeric here, because the "#" pattern only matches digits.
				String id = uri.getLastPathSegment();
				// The caller's selection is ANDed with the id filter; for example, .../7 with
				// "STATUS=?" becomes "_id=7 and (STATUS=?)" with selectionArgs bound to the
				// caller's part.
				if (TextUtils.isEmpty(selection)) {
					rowsDeleted = sqlDB.delete(ConversationDao.TABLENAME, idColumnName + "=" + id, null);
				} else {
					rowsDeleted = sqlDB.delete(ConversationDao.TABLENAME, idColumnName + "=" + id + " and (" + selection + ")", selectionArgs);
				}
				break;
			case DELETE_SINGLE:
				// conversations of chat types other than 4 that no CHAT_INFO row refers to
				String selectionStr = "CHAT_TYPE !=4 and _id NOT IN (SELECT DISTINCT CONVERSATION_ID FROM CHAT_INFO where CONVERSATION_ID NOT NULL)";
				// The caller's selection and selectionArgs are ignored on this path; the fixed
				// filter decides which rows go.
				rowsDeleted = sqlDB.delete(ConversationDao.TABLENAME, selectionStr, null);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Observers are only notified when something was removed; the chat info URI is notified as
		// well because its data is read alongside conversations.
		if (rowsDeleted > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(ChatInfoContentProvider.CONTENT_URI, null);
		}
		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase sqlDB = getDatabase();
		int rowsUpdated = 0;
		switch (uriType) {
			case CONVERSATION_DIR:
				rowsUpdated = sqlDB.update(ConversationDao.TABLENAME, values, selection, selectionArgs);
				break;
			case CONVERSATION_ID:
				String id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					// The id filter and the optional caller selection are combined exactly as in
					// delete().
					rowsUpdated = sqlDB.update(ConversationDao.TABLENAME, values, idColumnName + "=" + id, null);
				} else {
					rowsUpdated = sqlDB.update(ConversationDao.TABLENAME, values, idColumnName + "=" + id + " and (" + selection + ")", selectionArgs);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Unlike delete(), observers are notified even when rowsUpdated is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = getDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		Cursor cursor = null;
		switch (uriMatcher.match(uri)) {
			case CONVERSATION_DIR:
				Log.i("ConversationProvider", " CONVERSATION_DIR ");
				queryBuilder.setTables(ConversationDao.TABLENAME);
				break;
			case CONVERSATION_ID:
				Log.i("ConversationProvider", " CONVERSATION_ID ");
				queryBuilder.setTables(ConversationDao.TABLENAME);
				// appendWhere is ANDed with the caller's selection when queryBuilder.query runs
				// below, so a selection on an item URI narrows further within that one row.
				queryBuilder.appendWhere(idColumnName + "=" + uri.getLastPathSegment());
				break;
			case RECIPIENT_ID:
				Log.i("ConversationProvider", " RECIPIENT_ID ");
				// This branch finds or creates a conversation keyed on NUMBER plus OWNER, and
				// returns a cursor holding only _id. The projection, selection and sortOrder
				// passed in are ignored here.
				String subject = uri.getQueryParameter("subject");
				String recipient = uri.getLastPathSegment();
				String chat_type = uri.getQueryParameter("chat_type");
				String owner = uri.getQueryParameter("owner");
				// values are bound as arguments; a missing chat type or owner is stored as the text "null"
				String[] whereArgs = {recipient, String.valueOf(owner)};
				String sql = "select _id from " + ConversationDao.TABLENAME + " where "

						+ ConversationDao.Properties.Number.columnName + " = ? and "
						+ ConversationDao.Properties.Owner.columnName + " = ?;";
				cursor = db.rawQuery(sql, whereArgs);
				// If a matching row exists, it is returned at once, so subject and chat_type are
				// only used when a new row is created.
				if (cursor != null && cursor.getCount() > 0) {
					return cursor;
				}
				if (subject == null) {
					// A missing subject is stored as an empty string rather than the text "null",
					// unlike chat type and owner.
					subject = "";
				}
				String insertSql = "insert into " + ConversationDao.TABLENAME
						+ "(" + ConversationDao.Properties.Number.columnName
						+ "," + ConversationDao.Properties.Subject.columnName
						+ "," + ConversationDao.Properties.ChatType.columnName
						+ "," + ConversationDao.Properties.Owner.columnName + ") "
						+ "values (?,?,?,?);";

				db.execSQL(insertSql, new Object[]{recipient, subject, String.valueOf(chat_type), String.valueOf(owner)});

				sql = "select _id from " + ConversationDao.TABLENAME + " where "

						+ ConversationDao.Properties.Number.columnName + " = ? and "
						+ ConversationDao.Properties.Owner.columnName + " = ?";
				// The same NUMBER/OWNER arguments are queried again to read back the _id of the
				// row just inserted. This cursor is returned without a notification URI.
				cursor = db.rawQuery(sql, whereArgs);
				return cursor;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Only the DIR and ID cases reach this point; the recipient case has already returned and
		// unknown URIs have thrown.
		cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		// Setting the notification URI lets cursor observers refresh when insert, update or delete
		// call notifyChange on a matching URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public final String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case CONVERSATION_DIR:
				return CONTENT_TYPE;
			case CONVERSATION_ID:
				return CONTENT_ITEM_TYPE;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}
}
