/*
 * Exposes the GROUPS table through a content provider. A UriMatcher routes insert, query, update
 * and delete to either the whole table or one row by _id. They run on the SQLiteDatabase of a
 * DaoSession opened in onCreate. Writes normalize the OWNER value first. After changing rows they
 * notify observers with a URI that carries each affected group's URI as repeated group_uri query
 * parameters, and also notify a related provider's URI. The call entry point sends named
 * operations to GroupProviderUtils and BroadcastUtils, taking arguments in and returning results
 * in the same Bundle.
 */
package com.quavora.ucp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.obvalin.sdk.session.GroupSession;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.data.UCPUtils;

import de.greenrobot.dao.DaoLog;

public class GroupsContentProvider extends ContentProvider {

	public static final String BASE_PATH = "defaultBasePath";

	/**
	 * MIME type: collection of groups
	 */
	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/" + BASE_PATH;

	/**
	 * MIME type: single group
	 */
	public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + BASE_PATH;

	/**
	 * The authority is built at class load from the prefix UCPUtils supplies, so the matcher
	 * patterns and CONTENT_URI all share it.
	 */
	public static final String AUTHORITY = UCPUtils.getProviderPrefix() + ".ucp.groups.provider";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	private static final String idColumnName = GroupsDao.Properties.Id.columnName;

	/**
	 * Maps URIs to 0 for the table and 1 for a single row; anything else yields NO_MATCH, which
	 * each CRUD method and getType reject with IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Set once in onCreate; getDatabase reads it, so no CRUD method works before onCreate has run.
	 */
	private DaoSession daoSession;

	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, 0);
		// The # wildcard matches only digits, so in case 1 the last path segment is a numeric row
		// id, e.g. .../defaultBasePath/42 gives id 42.
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", 1);
	}

	/**
	 * Query Parameter key for uri array
	 */
	public static final String QUERY_PARAMETER_GROUP_URI = "group_uri";

	@Override
	public boolean onCreate() {
		daoSession = UcpDB.getDaoSession(getContext());
		DaoLog.d("Content Provider started: " + CONTENT_URI);
		return true;
	}

	protected SQLiteDatabase getDatabase() {
		return daoSession.getDatabase();
	}

	/**
	 * Only the collection URI is accepted; a row URI falls to the default branch and throws.
	 * SQLiteDatabase.insert returns -1 on failure, so the id > 0 test makes the method return null
	 * and skip notification in that case.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase sqlDB = getDatabase();
		long id = 0;
		switch (uriType) {
		case 0:
			// OWNER is rewritten through NgccTextUtils.getInternationalNumber before storing, the
			// same step update applies, so both write paths store owners in one form.
			if (values.containsKey(GroupsDao.Properties.Owner.columnName)) {
				values.put(GroupsDao.Properties.Owner.columnName,
						NgccTextUtils.getInternationalNumber(values.getAsString(GroupsDao.Properties.Owner.columnName)));
			}
			id = sqlDB.insert(GroupsDao.TABLENAME, null, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		Uri resultUri = null;
		if (id > 0) {
			resultUri = ContentUris.withAppendedId(CONTENT_URI, id);
			String groupUri = values.getAsString(GroupsDao.Properties.Uri.columnName);
			if (!TextUtils.isEmpty(groupUri)) {
				resultUri = resultUri.buildUpon().appendQueryParameter(QUERY_PARAMETER_GROUP_URI, groupUri).build();
			}
			getContext().getContentResolver().notifyChange(resultUri, null);
		}
		return resultUri;
	}

	/**
	 * The group URIs of the rows about to go are selected with the same filter before deleting, so
	 * observers can learn which groups vanished. On a row URI the caller's selection is combined
	 * with the _id test, both for that lookup and for the delete.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int uriType = uriMatcher.match(uri);
		SQLiteDatabase sqlDB = getDatabase();
		int rowsDeleted = 0;
		Cursor cursor = null;
		switch (uriType) {
		case 0:
			cursor = sqlDB.query(GroupsDao.TABLENAME, new String[] { GroupsDao.Properties.Uri.columnName }, selection,
					selectionArgs, null, null, null);
			// getCount makes the cursor run its query and fill its window now, before the delete
			// removes the rows it must read.
			cursor.getCount();
			rowsDeleted = sqlDB.delete(GroupsDao.TABLENAME, selection, selectionArgs);
			break;
		case 1:
			String id = uri.getLastPathSegment();
			cursor = sqlDB.query(GroupsDao.TABLENAME, new String[] { GroupsDao.Properties.Uri.columnName },
					DatabaseUtils.concatenateWhere(selection, idColumnName + "=" + id), selectionArgs, null, null, null);
			cursor.getCount();
			// Without a caller selection the arguments are dropped, since the id test has no
			// placeholders; otherwise the selection is parenthesized so its OR terms stay bound to
			// the id test.
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete(GroupsDao.TABLENAME, idColumnName + "=" + id, null);
			} else {
				rowsDeleted = sqlDB
						.delete(GroupsDao.TABLENAME, idColumnName + "=" + id + " and (" + selection + ")", selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Notifications fire only when rows changed; the group-member provider's URI is notified
		// as well, so its observers requery.
		if (rowsDeleted > 0) {
			Uri resultUri = appendGroupUris(uri, cursor);
			getContext().getContentResolver().notifyChange(resultUri, null);
			getContext().getContentResolver().notifyChange(GroupMemberContentProvider.CONTENT_URI, null);
		}
		return rowsDeleted;
	}

	/**
	 * Follows the same pattern as delete: the affected rows' URIs are selected with the same
	 * filter, then the update runs. On success, observers of the changed URI and of the
	 * conversation provider are notified.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		// OWNER is normalized before the URI is matched, so the caller's ContentValues are
		// modified even when the URI is then rejected.
		if (values.containsKey(GroupsDao.Properties.Owner.columnName)) {
			values.put(GroupsDao.Properties.Owner.columnName,
					NgccTextUtils.getInternationalNumber(values.getAsString(GroupsDao.Properties.Owner.columnName)));
		}

		int uriType = uriMatcher.match(uri);
		SQLiteDatabase sqlDB = getDatabase();
		int rowsUpdated = 0;
		Cursor cursor = null;

		switch (uriType) {
		case 0:
			cursor = sqlDB.query(GroupsDao.TABLENAME, new String[] { GroupsDao.Properties.Uri.columnName }, selection,
					selectionArgs, null, null, null);
			rowsUpdated = sqlDB.update(GroupsDao.TABLENAME, values, selection, selectionArgs);
			break;
		case 1:
			String id = uri.getLastPathSegment();
			cursor = sqlDB.query(GroupsDao.TABLENAME, new String[] { GroupsDao.Properties.Uri.columnName },
					DatabaseUtils.concatenateWhere(selection, idColumnName + "=" + id), selectionArgs, null, null, null);
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update(GroupsDao.TABLENAME, values, idColumnName + "=" + id, null);
			} else {
				rowsUpdated = sqlDB.update(GroupsDao.TABLENAME, values, idColumnName + "=" + id + " and (" + selection + ")",
						selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		if (rowsUpdated > 0) {
			Uri resultUri = appendGroupUris(uri, cursor);
			getContext().getContentResolver().notifyChange(resultUri, null);
			getContext().getContentResolver().notifyChange(ConversationContentProvider.CONTENT_URI, null);
		}
		return rowsUpdated;
	}

	/**
	 * On a row URI the id test is added with appendWhere, and SQLiteQueryBuilder ANDs it with the
	 * caller's selection. The cursor is registered on the request URI, so it is told of changes
	 * when writes notify that URI or a URI beneath it.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		int uriType = uriMatcher.match(uri);
		switch (uriType) {
		case 0:
			queryBuilder.setTables(GroupsDao.TABLENAME);
			break;
		case 1:
			queryBuilder.setTables(GroupsDao.TABLENAME);
			queryBuilder.appendWhere(idColumnName + "=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		Cursor cursor = queryBuilder.query(getDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public final String getType(Uri uri) {
		String type = null;
		switch (uriMatcher.match(uri)) {
		case 0:
			type = CONTENT_TYPE;
			break;
		case 1:
			type = CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return type;
	}

	/**
	 * Method names accepted by call; each routes to one private helper below.
	 */
	public static final String METHOD_CREATE_OR_UPDATE_GROUP = "METHOD_CREATE_OR_UPDATE_GROUP";
	public static final String METHOD_CREATE_BROADCAST = "METHOD_CREATE_BROADCAST";
	public static final String METHOD_GET_OR_CREATE_BROADCAST = "METHOD_GET_OR_CREATE_BROADCAST";
	public static final String METHOD_RENAME_BROADCAST = "METHOD_RENAME_BROADCAST";
	public static final String METHOD_DELETE_BROADCAST_MEMBER = "METHOD_DELETE_BROADCAST_MEMBER";
	public static final String METHOD_ADD_BROADCAST_MEMBER = "METHOD_ADD_BROADCAST_MEMBER";

	/**
	 * Keys for the request Bundle passed to call; the RESULT_KEY_ names are the values the helpers
	 * put back into that same Bundle after clearing it.
	 */
	public static final String EXTRA_KEY_BROADCAST_RECIPIENTS = "EXTRA_KEY_BROADCAST_RECIPIENTS";
	public static final String EXTRA_KEY_GROUP_SESSION = "EXTRA_KEY_GROUP_SESSION";
	public static final String EXTRA_KEY_BROADCAST_URI = "EXTRA_KEY_BROADCAST_URI";
	public static final String EXTRA_KEY_BROADCAST_NAME = "EXTRA_KEY_BROADCAST_NAME";
	public static final String RESULT_KEY_URI = "RESULT_KEY_URI";
	public static final String RESULT_KEY_SUCCESS = "RESULT_KEY_SUCCESS";
	public static final String RESULT_KEY_ROW_COUNT = "RESULT_KEY_ROW_COUNT";

	/**
	 * An unknown method name goes to ContentProvider.call, whose default returns null. The arg
	 * string is passed to the helper unchanged. Each helper reads from extras, so extras must be
	 * non-null for every named method.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (METHOD_CREATE_OR_UPDATE_GROUP.equals(method)) {
			return createOrUpdateGroup(arg, extras);
		} else if (METHOD_CREATE_BROADCAST.equals(method)) {
			return createBroadcast(arg, extras);
		} else if (METHOD_RENAME_BROADCAST.equals(method)) {
			return renameBroadcast(arg, extras);
		} else if (METHOD_DELETE_BROADCAST_MEMBER.equals(method)) {
			return deleteBroadcastMember(arg, extras);
		} else if (METHOD_ADD_BROADCAST_MEMBER.equals(method)) {
			return addBroadcastMember(arg, extras);
		} else if (METHOD_GET_OR_CREATE_BROADCAST.equals(method)) {
			return getOrCreateBroadcast(arg, extras);
		}
		return super.call(method, arg, extras);
	}

	/**
	 * The class loader is set before getParcelable so the GroupSession parcel can be rebuilt with
	 * its own class; the resulting group URI string is returned under RESULT_KEY_URI.
	 */
	private Bundle createOrUpdateGroup(String uri, Bundle extras) {
		extras.setClassLoader(GroupSession.class.getClassLoader());
		GroupSession session = (GroupSession) extras.getParcelable(EXTRA_KEY_GROUP_SESSION);
		String resultUri = GroupProviderUtils.createOrUpdateGroup(getContext(), getDatabase(), session, uri);
		// The incoming Bundle is cleared and reused as the reply, so callers get back only the
		// result key, not their inputs.
		extras.clear();
		extras.putString(RESULT_KEY_URI, resultUri);
		return extras;
	}

	private Bundle createBroadcast(String arg, Bundle extras) {
		String name = extras.getString(EXTRA_KEY_BROADCAST_NAME);
		String recipients = extras.getString(EXTRA_KEY_BROADCAST_RECIPIENTS);
		String resultUri = BroadcastUtils.createBroadcast(getContext(), getDatabase(), name, recipients, arg);
		extras.clear();
		extras.putString(RESULT_KEY_URI, resultUri);
		return extras;
	}

	private Bundle getOrCreateBroadcast(String arg, Bundle extras) {
		String name = extras.getString(EXTRA_KEY_BROADCAST_NAME);
		String recipients = extras.getString(EXTRA_KEY_BROADCAST_RECIPIENTS);
		String resultUri = BroadcastUtils.getOrCreateBroadcast(getContext(), getDatabase(), name, recipients, arg);
		extras.clear();
		extras.putString(RESULT_KEY_URI, resultUri);
		return extras;
	}

	/**
	 * Success is reported as a boolean under RESULT_KEY_SUCCESS rather than as a URI.
	 */
	private Bundle renameBroadcast(String arg, Bundle extras) {
		String name = extras.getString(EXTRA_KEY_BROADCAST_NAME);
		String inputUri = extras.getString(EXTRA_KEY_BROADCAST_URI);
		boolean result = BroadcastUtils.renameBroadcast(getContext(), getDatabase(), inputUri, name, arg);
		extras.clear();
		extras.putBoolean(RESULT_KEY_SUCCESS, result);
		return extras;
	}

	/**
	 * Both member helpers read the recipients string from EXTRA_KEY_BROADCAST_RECIPIENTS and
	 * report the count BroadcastUtils returns under RESULT_KEY_ROW_COUNT.
	 */
	private Bundle deleteBroadcastMember(String arg, Bundle extras) {
		String groupUri = extras.getString(EXTRA_KEY_BROADCAST_URI);
		String number = extras.getString(EXTRA_KEY_BROADCAST_RECIPIENTS);
		int updateCount = BroadcastUtils.removeMembers(getContext(), getDatabase(), groupUri, number, arg);
		extras.clear();
		extras.putInt(RESULT_KEY_ROW_COUNT, updateCount);
		return extras;
	}

	private Bundle addBroadcastMember(String arg, Bundle extras) {
		String groupUri = extras.getString(EXTRA_KEY_BROADCAST_URI);
		String number = extras.getString(EXTRA_KEY_BROADCAST_RECIPIENTS);
		int updateCount = BroadcastUtils.addMembers(getContext(), getDatabase(), groupUri, number, arg);
		extras.clear();
		extras.putInt(RESULT_KEY_ROW_COUNT, updateCount);
		return extras;
	}

	/**
	 * Copies the notification URI and appends one group_uri parameter per non-empty value in
	 * column 0, then closes the cursor in a finally block. For example, a delete on
	 * .../defaultBasePath whose cursor holds g1, null and g2 yields
	 * .../defaultBasePath?group_uri=g1&group_uri=g2. With a null cursor or URI, the input URI is
	 * returned as it is.
	 */
	private Uri appendGroupUris(Uri insertUri, Cursor groupCursor) {
		if (groupCursor != null && insertUri != null) {
			try {
				Uri.Builder builder = insertUri.buildUpon();
				while (groupCursor.moveToNext()) {
					String groupUri = groupCursor.getString(0);
					if (!TextUtils.isEmpty(groupUri)) {
						builder.appendQueryParameter(QUERY_PARAMETER_GROUP_URI, groupUri);
					}
				}
				return builder.build();
			} finally {
				groupCursor.close();
			}
		}
		return insertUri;
	}
}
