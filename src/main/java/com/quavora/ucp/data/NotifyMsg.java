package com.quavora.ucp.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quavora.ucp.NotifyMsgContentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification Info Entity Definition.
 */
public class NotifyMsg {
	public final static String TAG = NotifyMsg.class.getSimpleName();

	/**
	 * Compile-time switch for the verbose logs in changeStatus and insert. Those logs include ids
	 * and group URIs.
	 */
	public final static boolean PRINT_LOG = true;

	private long id;
	/**
	 * message id (msg_id)
	 */
	private String msgId;
	/**
	 * source from(not must)
	 */
	private String from;
	/**
	 * msg subject
	 */
	private String subject;
	/**
	 * msg body
	 */
	private String body;

	/**
	 * left icon path
	 */
	private String iconPath;
	/**
	 * msg status
	 */
	private NotifyMsgStatus status;
	/**
	 * msg type
	 */
	private NotifyMsgType type;

	/**
	 * message is seen by user. true-seen, false-unseen
	 */
	private boolean seen;
	/**
	 * Timestamp for message
	 */
	private long date;
	/**
	 * message uri for additional use
	 */
	private String uri;
	/**
	 * message extension field
	 */
	private String extension;

	/**
	 * Record the owner user of the group message.
	 */
	private String owner;

	/**
	 * Constructor
	 *
	 * @param id
	 * @param msgId     message id
	 * @param from      msg source
	 * @param subject
	 * @param body      msg body
	 * @param iconPath  left icon path
	 * @param status
	 * @param type
	 * @param seen
	 * @param date
	 * @param uri
	 * @param extension
	 * @param owner
	 */
	public NotifyMsg(long id, String msgId, String from, String subject, String body, String iconPath, NotifyMsgStatus status, NotifyMsgType type, boolean seen, long date, String uri, String extension, String owner) {
		this.id = id;
		this.msgId = msgId;
		this.from = from;
		this.subject = subject;
		this.body = body;
		this.iconPath = iconPath;
		this.status = status;
		this.type = type;
		this.seen = seen;
		this.date = date;
		this.uri = uri;
		this.extension = extension;
		this.owner = owner;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}


	public NotifyMsgStatus getStatus() {
		return status;
	}

	public void setStatus(NotifyMsgStatus status) {
		this.status = status;
	}


	public NotifyMsgType getType() {
		return type;
	}

	public void setType(NotifyMsgType type) {
		this.type = type;
	}


	public boolean isSeen() {
		return seen;
	}

	public void setSeen(boolean seen) {
		this.seen = seen;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	@Override
	public String toString() {
		return "NotifyMsg{" +
				"id=" + id +
				", msgId='" + msgId + '\'' +
				", from='" + from + '\'' +
				", subject='" + subject + '\'' +
				", body='" + body + '\'' +
				", iconPath='" + iconPath + '\'' +
				", status=" + status +
				", type=" + type +
				", seen=" + seen +
				", date=" + date +
				", uri='" + uri + '\'' +
				", extension='" + extension + '\'' +
				", owner='" + owner + '\'' +
				'}';
	}

	/**
	 * Read one NotifyMsg entity from cursor(table notifyMsg data).
	 * Columns are read by position: _id, msg_id, from_uri, subject, body, icon path,
	 * status, type, seen, date, uri, extension, owner.
	 *
	 * @param cursor
	 * @return
	 */
	public static NotifyMsg readEntity(final Cursor cursor) {
		// Returns null when the cursor is not on a row: position -1 means moveToFirst/moveToNext
		// has not been called yet. Callers must position the cursor first.
		if (cursor == null || cursor.getCount() < 1 || cursor.getPosition() < 0) {
			return null;
		}

		// Columns are read by index, so the provider's projection order must match the constructor
		// argument order. Null strings become "" except msg_id, which stays null. A null seen
		// counts as seen. A stored status or type outside the enum makes valueOf throw
		// IllegalArgumentException.
		NotifyMsg notify = new NotifyMsg(
				cursor.isNull(0) ? 0L : cursor.getLong(0),
						cursor.isNull(1) ? null : cursor.getString(1),
						cursor.isNull(2) ? "" : cursor.getString(2),
						cursor.isNull(3) ? "" : cursor.getString(3),
						cursor.isNull(4) ? "" : cursor.getString(4),
						cursor.isNull(5) ? "" : cursor.getString(5),
						cursor.isNull(6) ? NotifyMsgStatus.DEFAULT : NotifyMsgStatus.valueOf(cursor.getInt(6)),
						cursor.isNull(7) ? NotifyMsgType.NOTIFICATION : NotifyMsgType.valueOf(cursor.getInt(7)),
						cursor.isNull(8) ? true : (cursor.getInt(8) != 0),
						cursor.isNull(9) ? 0L : cursor.getLong(9),
						cursor.isNull(10) ? "" : cursor.getString(10),
						cursor.isNull(11) ? "" : cursor.getString(11),
						cursor.isNull(12) ? "" : cursor.getString(12));

		return notify;
	}

	/**
	 * Query all notify messages from provider(table notifyMsg)
	 *
	 * @param context
	 * @return
	 */
	public static List<NotifyMsg> queryAll(Context context) {
		if (context == null) {
			return new ArrayList<NotifyMsg>(0);
		}

		Cursor cursor = context.getContentResolver().query(
				NotifyMsgContentProvider.CONTENT_URI, null, null,
				null, null);
		if (cursor == null) {
			return new ArrayList<NotifyMsg>(0);
		}

		// Capacity is the row count, e.g. 5 rows gives a list of size 5 with no regrowth.
		List<NotifyMsg> notifies = new ArrayList<NotifyMsg>(cursor.getCount());
		try {
			// readEntity never returns null inside this loop, because moveToNext only yields valid
			// positions.
			while (cursor.moveToNext()) {
				notifies.add(readEntity(cursor));
			}
		} finally {
			// The cursor is closed even if readEntity throws on an unknown status or type.
			cursor.close();
		}

		return notifies;
	}

	/**
	 * Query one notification message from provider
	 *
	 * @param context
	 * @param uri
	 * @return
	 */
	public static NotifyMsg query(Context context, String uri) {
		NotifyMsg notify = null;
		String selection = "uri=?";
		Cursor cursor = context.getContentResolver().query(
				NotifyMsgContentProvider.CONTENT_URI, null, selection,
				new String[]{String.valueOf(uri)}, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					notify = readEntity(cursor);
				}
			} finally {
				cursor.close();
			}
		}

		return notify;
	}

	/**
	 * Delete one notification message from provider
	 *
	 * @param context
	 * @param uri
	 * @return
	 */
	public static int delete(Context context, Uri uri) {
		int rows = 0;
		if (context != null && uri != null) {
			try {
				rows = delete(context, ContentUris.parseId(uri));
			} catch (Exception e) {
				rows = 0;
			}
		}

		return rows;
	}

	/**
	 * 根据记录下来的ID删除NotifyMsg
	 * <p/>
	 * Delete one notification message from provider according to the columnID.
	 *
	 * @param context Android Context, if it's NULL, then the method returns 0.
	 * @param _id     _id which specifies the record to be deleted, it's illegal if _id < 1.
	 * @return the number of rows that were deleted
	 */
	public static int delete(Context context, long _id) {
		int rows = 0;
		// Ids below 1 are never deleted, so 0 (the default readEntity gives a null _id) cannot
		// match a row.
		if (context != null && _id >= 1) {
			String selection = "_id=" + _id;
			rows = context.getContentResolver().delete(
					NotifyMsgContentProvider.CONTENT_URI, selection, null);
		}
		return rows;
	}

	/**
	 * 外部进行状态变更，修改使用
	 * <p/>
	 * Messages' status changes by users(accept or reject a invitation).
	 *
	 * @param context the Android Context, it's illegal if it's null.
	 * @param _id     the id of the record to be updated
	 * @param status  record's new status, it's illegal if it's null
	 * @return <code>true</code> if a record was updated
	 */
	public static boolean changeStatus(Context context, final long _id, NotifyMsgStatus status) {
		if (PRINT_LOG) {
			Log.v(TAG, "changeStatus() id:" + _id + ", status:" + status);
		}

		final boolean OK = true;
		final boolean FAILED = false;

		// An id of 0 or less never addresses a stored row, so it is rejected before any update.
		if (_id < 1 || status == null || context == null) {
			Log.w(TAG, "changeStatus() error status:" + status + " or illegal _id:" + _id + " or context=NULL");
			return FAILED;
		}

		final int state = status.getValue();
		ContentValues values = new ContentValues();
		values.put("status", state);
		// "status!=?" skips rows already in the target status. A repeated call with the same
		// status updates nothing and returns false even though the record exists.
		String selection = "_id=? and status!=?";

		int rows = context.getContentResolver().update(
				NotifyMsgContentProvider.CONTENT_URI, values, selection,
				new String[]{String.valueOf(_id), String.valueOf(state)});

		return (rows > 0) ? OK : FAILED;
	}

	/**
	 * Changes the status (such as accepted or rejected a group invitation) of the
	 * record with the given msg_id.
	 *
	 * @param context   the Android Context, it's illegal if it's null.
	 * @param msgId     the unique id(msg_id)
	 * @param newStatus record's new status, it's illegal if it's null
	 * @return <code>true</code> or <code>false</code>
	 */
	public static boolean changeStatus(Context context, final String msgId, NotifyMsgStatus newStatus) {
		if (PRINT_LOG) {
			Log.v(TAG, "changeStatus() msgId:" + msgId + ", status:" + newStatus);
		}

		final boolean OK = true;
		final boolean FAILED = false;

		// An empty msgId is rejected as well as null, so an empty msg_id cannot match.
		if (TextUtils.isEmpty(msgId) || newStatus == null || context == null) {
			Log.w(TAG, "changeStatus() error status:" + newStatus + " or illegal msgId:" + msgId + " or context=NULL");
			return FAILED;
		}

		final int state = newStatus.getValue();
		ContentValues values = new ContentValues();
		values.put("status", state);
		// Same rule as the _id variant: false means no row with this msg_id, or the row already
		// holds newStatus.
		String selection = "msg_id=? and status!=?";

		int rows = context.getContentResolver().update(
				NotifyMsgContentProvider.CONTENT_URI, values, selection,
				new String[]{msgId, String.valueOf(state)});

		return (rows > 0) ? OK : FAILED;
	}

	/**
	 * Set all the notification to seen.
	 */
	public static boolean markAllAsSeen(Context context) {
		ContentValues values = new ContentValues();
		values.put("seen", 1);
		int rows = context.getContentResolver().update(
				NotifyMsgContentProvider.CONTENT_URI, values,
				"seen==?",
				new String[]{String.valueOf(0)});
		return rows > 0;
	}

	/**
	 * UCP上层接口.
	 * <p/>
	 * Insert one notify message(group invitation) into db.
	 *
	 * @param context   Android Context, it's illegal if it's null.
	 * @param groupUri  The group URI
	 * @param groupName The group name
	 * @param inviter   the user URI who's inviting you, it's legal even if it's NULL.
	 * @param owner     the owner user of the message
	 * @return the inserted message's uri, it may be NULL if insert error.
	 */
	public static Uri insert(Context context, String groupUri, String groupName, String inviter, String owner) {
		if (PRINT_LOG) {
			Log.v(TAG, "insert() groupUri:" + groupUri + ", inviter:" + inviter);
		}

		ContentValues values = new ContentValues();
		values.put("from_uri", inviter);
		values.put("subject", groupName);
		values.put("status",
				NotifyMsgStatus.DEFAULT.getValue());
		values.put("type",
				NotifyMsgType.GROUP_INVITE.getValue());
		// New invitations start unseen (0), so markAllAsSeen will pick them up.
		values.put("seen", 0);
		// Wall-clock milliseconds since the epoch, read back by readEntity as a long.
		values.put("date", System.currentTimeMillis());
		values.put("uri", groupUri);
		// msg_id, body, icon path and extension are not set here, so readEntity later returns null
		// for msg_id and "" for the rest.
		values.put("OWNER", owner);

		return context.getContentResolver().insert(
				NotifyMsgContentProvider.CONTENT_URI, values);
	}

}
