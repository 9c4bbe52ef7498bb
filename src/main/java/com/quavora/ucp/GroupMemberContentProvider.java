/*
 * Exposes the GROUP_MEMBER table as a content provider at CONTENT_URI, with table (code 0) and
 * numeric item (code 1) URIs and the DaoSession database obtained in onCreate. Writes notify with
 * URIs carrying group_uri and group_member_number query parameters: insert takes them from the
 * inserted values, while delete and update first read GROUP_URI and URI of the affected rows and
 * appendGroupParams adds them. Table queries accept the same parameters, which buildGroupWhere
 * turns into IN filters, so a notified URI passed back to query selects the same groups and
 * members.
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
import android.text.TextUtils;
import android.util.Log;

import com.quavora.ucp.data.UCPUtils;

import de.greenrobot.dao.DaoLog;

import java.util.List;

/**
 * The Class GroupMemberContentProvider.
 */
public class GroupMemberContentProvider extends ContentProvider {

	/** The daosession. */
	private DaoSession daosession;

	/** The Constant AUTHORITY. */
	public static final String AUTHORITY = UCPUtils.getProviderPrefix()
			+ ".ucp.groupMember.provider";

	/**
	 * Query parameter naming a group; it may repeat for several groups and is written by insert
	 * and appendGroupParams and read by buildGroupWhere.
	 */
	public static final String QUERY_PARAMETER_GROUP_URI = "group_uri";

	/**
	 * Read only when no group_uri value is present, and then filtered against the same GROUP_URI
	 * column.
	 */
	public static final String QUERY_PARAMETER_BROADCAST_LIST_URI = "broadcast_list_uri";

	/**
	 * Query parameter holding a member's URI column value; it may repeat, once per member.
	 */
	public static final String QUERY_PARAMETER_GROUP_MEMBER_NUMBER = "group_member_number";

	/** The Constant BASE_PATH. */
	public static final String BASE_PATH = "defaultBasePath";

	/** The Constant CONTENT_URI. */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);

	/** The Constant CONTENT_TYPE. */
	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/"
			+ BASE_PATH;

	/** The Constant CONTENT_ITEM_TYPE. */
	public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
			+ BASE_PATH;

	/** The uri matcher. */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/** The id column. */
	private static final String idColumn = GroupMemberDao.Properties.Id.columnName;

	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, 0);
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", 1);
	}

	/**
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public final String getType(final Uri uri) {
		final String retVal;
		switch (uriMatcher.match(uri)) {
		case 0:
			retVal = CONTENT_TYPE;
			break;
		case 1:
			retVal = CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return retVal;
	}

	/**
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		daosession = UcpDB.getDaoSession(getContext());
		DaoLog.d("Content Provider started: " + CONTENT_URI);
		return true;
	}

	/**
	 * Gets the database.
	 * 
	 * @return the database
	 */
	protected SQLiteDatabase getDatabase() {
		return daosession.getDatabase();
	}

	/**
	 * @see android.content.ContentProvider#insert(android.net.Uri,
	 * android.content.ContentValues)
	 */
	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		Uri retVal;
		switch (uriMatcher.match(uri)) {
		case 0:
			long id = getDatabase().insert("GROUP_MEMBER", null, values);
			// SQLite returns -1 when the insert fails; any id not above 0 leaves retVal null and
			// sends no notification.
			if (id > 0) {
				retVal = ContentUris.withAppendedId(CONTENT_URI, id);
				String groupUri = values
						.getAsString("GROUP_URI");
				String memberNumber = values
						.getAsString("URI");
				// Parameters are added only when both columns were supplied, e.g. GROUP_URI "g1"
				// and URI "123" on row 15 give
				// ".../defaultBasePath/15?group_uri=g1&group_member_number=123".
				if (!TextUtils.isEmpty(groupUri)
						&& !TextUtils.isEmpty(memberNumber)) {
					retVal = retVal.buildUpon()
							.appendQueryParameter(QUERY_PARAMETER_GROUP_URI,
									groupUri)
							.appendQueryParameter(
									QUERY_PARAMETER_GROUP_MEMBER_NUMBER,
									memberNumber).build();
				}
				// The notification goes to the new row's URI with its parameters, not to the URI
				// the caller passed.
				getContext().getContentResolver().notifyChange(retVal, null);
			} else {
				retVal = null;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return retVal;
	}

	/**
	 * @see android.content.ContentProvider#delete(android.net.Uri,
	 * java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(final Uri uri, final String selection,
			final String[] selectionArgs) {

		final int retVal;
		final int uriType = uriMatcher.match(uri);
		final SQLiteDatabase db = getDatabase();
		Cursor deletedValues = null;
		switch (uriType) {
		case 0:
			// Only the two columns later copied into the notification URI are read.
			String[] columns = { "GROUP_URI", "URI" };
			deletedValues = db.query("GROUP_MEMBER", columns, selection,
					selectionArgs, null, null, null);
			// getCount runs the query so the rows are read before they are removed
			deletedValues.getCount();
			retVal = db.delete("GROUP_MEMBER", selection, selectionArgs);
			break;
		case 1:
			final String id = uri.getLastPathSegment();

			columns = new String[] { "GROUP_URI", "URI" };
			// The pre-read joins the caller's selection and the id with concatenateWhere, so it
			// selects the same rows as the delete below.
			deletedValues = db.query("GROUP_MEMBER", columns,
					DatabaseUtils.concatenateWhere(selection, idColumn + "="
							+ id), selectionArgs, null, null, null);
			deletedValues.getCount();
			// With an empty selection the args are dropped and only the id filters the delete.
			if (TextUtils.isEmpty(selection)) {
				retVal = db.delete("GROUP_MEMBER", idColumn + "=" + id, null);
			} else {
				retVal = db.delete("GROUP_MEMBER", idColumn + "=" + id
						+ " and (" + selection + ")", selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// on success, notify with the group and member of every affected row
		// so that listeners can use them

		if (retVal > 0) {
			// For example, two deleted rows in group g1 with members 123 and 456 yield
			// "?group_uri=g1&group_member_number=123&group_uri=g1&group_member_number=456" on the
			// passed URI.
			Uri modifiedUris = appendGroupParams(uri, deletedValues);
			getContext().getContentResolver()
					.notifyChange(modifiedUris, null);
		}
		return retVal;
	}

	/**
	 * @see android.content.ContentProvider#update(android.net.Uri,
	 * android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(final Uri uri, final ContentValues values,
			final String selection, final String[] selectionArgs) {

		final int retVal;
		final int uriType = uriMatcher.match(uri);
		final SQLiteDatabase db = getDatabase();
		Cursor modifiedValues = null;
		String[] columns = null;
		switch (uriType) {
		case 0:

			columns = new String[] { "GROUP_URI", "URI" };
			// Reads GROUP_URI and URI of the rows matched by the selection, so the notification
			// can name them.
			modifiedValues = db.query("GROUP_MEMBER", columns, selection,
					selectionArgs, null, null, null);

			retVal = db.update("GROUP_MEMBER", values, selection, selectionArgs);
			break;
		case 1:
			final String id = uri.getLastPathSegment();

			columns = new String[] { "GROUP_URI", "URI" };
			// Same concatenated filter as in delete, restricted to the id from the URI.
			modifiedValues = db.query("GROUP_MEMBER", columns,
					DatabaseUtils.concatenateWhere(selection, idColumn + "="
							+ id), selectionArgs, null, null, null);

			if (TextUtils.isEmpty(selection)) {
				retVal = db.update("GROUP_MEMBER", values, idColumn + "=" + id,
						null);
			} else {
				retVal = db.update("GROUP_MEMBER", values, idColumn + "=" + id
						+ " and (" + selection + ")", selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// on success, notify with the group and member of every affected row
		// so that listeners can use them

		if (retVal > 0) {
			// Only a positive count leads to a notification, built from the rows read before the
			// update.
			Uri modifiedUris = appendGroupParams(uri, modifiedValues);
			getContext().getContentResolver()
					.notifyChange(modifiedUris, null);
		}
		return retVal;
	}

	/**
	 * @see android.content.ContentProvider#query(android.net.Uri,
	 * java.lang.String[], java.lang.String, java.lang.String[],
	 * java.lang.String)
	 */
	@Override
	public Cursor query(final Uri uri, final String[] projection,
			final String selection, final String[] selectionArgs,
			final String sortOrder) {

		final Cursor retVal;

		final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		final int uriType = uriMatcher.match(uri);

		switch (uriType) {
		case 0:
			queryBuilder.setTables("GROUP_MEMBER");

			// filter by the group and member query parameters
			String groupWhere = buildGroupWhere(uri);
			// buildGroupWhere returns null when neither parameter is present, so a plain table URI
			// is queried without an extra filter.
			if (!TextUtils.isEmpty(groupWhere)) {
				Log.i("UCP", "GroupMemberContentProvider query where : "
						+ groupWhere);
				// The builder ANDs this filter with the caller's selection.
				queryBuilder.appendWhere(groupWhere);
			}
			break;
		case 1:
			queryBuilder.setTables("GROUP_MEMBER");
			// Group parameters are not applied to item URIs; only the id, with the caller's
			// selection, filters them.
			queryBuilder.appendWhere(idColumn + "=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		final SQLiteDatabase db = getDatabase();

		retVal = queryBuilder.query(db, projection, selection, selectionArgs,
				null, null, sortOrder);

		// Make sure that potential listeners are getting notified
		retVal.setNotificationUri(getContext().getContentResolver(), uri);
		return retVal;
	}

	/**
	 * Appends group_uri and group_member_number for each cursor row in row order, skipping empty
	 * values, and returns the URI unchanged when either argument is null. Duplicates are kept, so
	 * a group appears once per row, and Uri.Builder encodes the values. The cursor is closed in
	 * finally, so callers must not use it afterwards.
	 */
	private Uri appendGroupParams(Uri uri, Cursor deletedValues) {
		if (deletedValues != null && uri != null) {
			try {
				Uri.Builder uriBuilder = uri.buildUpon();
				// moveToNext starts before the first row, so each row is visited once.
				while (deletedValues.moveToNext()) {
					String deletedGroupUri = deletedValues
							.getString(deletedValues
									.getColumnIndex("GROUP_URI"));
					String deletedGroupMemberNumber = deletedValues
							.getString(deletedValues
									.getColumnIndex("URI"));
					if (!TextUtils.isEmpty(deletedGroupUri)) {
						uriBuilder.appendQueryParameter(QUERY_PARAMETER_GROUP_URI, deletedGroupUri);

					}
					if (!TextUtils.isEmpty(deletedGroupMemberNumber)) {
						uriBuilder.appendQueryParameter(
						        QUERY_PARAMETER_GROUP_MEMBER_NUMBER,
						        deletedGroupMemberNumber);
					}
				}
				uri = uriBuilder.build();
			} finally {
				deletedValues.close();
			}
		}
		return uri;
	}

	private String buildGroupWhere(Uri uri) {

        String retVal = null;

		// getQueryParameters returns every value of a repeated parameter, e.g.
		// "?group_member_number=1&group_member_number=2" gives [1, 2].
		List<String> deletedGroupMemberNumbers = uri
		        .getQueryParameters(QUERY_PARAMETER_GROUP_MEMBER_NUMBER);
		List<String> deletedGroupUris = uri.
				getQueryParameters(QUERY_PARAMETER_GROUP_URI);
		// broadcast_list_uri values serve as group filters only when no group_uri value is
		// present.
		if(deletedGroupUris == null || deletedGroupUris.size() < 1){
			deletedGroupUris = uri.getQueryParameters(QUERY_PARAMETER_BROADCAST_LIST_URI);
		}

		String deletedGroupWhere = null;
		String deletedGroupMembersWhere = null;
		String checkFilterWhere = null;
		if (deletedGroupUris != null && deletedGroupUris.size() > 0) {
			deletedGroupWhere = "GROUP_URI IN "+ buildQuotedInClause(deletedGroupUris);
			checkFilterWhere = deletedGroupWhere;
		}
		if (deletedGroupMemberNumbers != null && deletedGroupMemberNumbers.size() > 0) {
			deletedGroupMembersWhere = "URI IN "+ buildQuotedInClause(deletedGroupMemberNumbers);
		}
		// concatenateWhere returns whichever part is non-empty, or "(A) AND (B)" when both are:
		// group_uri=g1 with group_member_number=123 gives "(GROUP_URI IN ('g1')) AND (URI IN
		// ('123'))", and with neither the result is null.
		checkFilterWhere = DatabaseUtils.concatenateWhere(checkFilterWhere, deletedGroupMembersWhere);
		retVal = checkFilterWhere;

		return retVal;
	}

	/**
	 * Builds a parenthesised list of SQL string literals; sqlEscapeString quotes each value and
	 * doubles embedded quotes, so ["a", "b'c"] becomes "('a','b''c')". Both callers pass only
	 * non-empty lists.
	 */
	private static String buildQuotedInClause(List<String> values) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < values.size(); i++) {
			// A comma goes before every value except the first.
			if (i > 0) {
				sb.append(',');
			}
			sb.append(DatabaseUtils.sqlEscapeString(values.get(i)));
		}
		return sb.append(')').toString();
	}
}
