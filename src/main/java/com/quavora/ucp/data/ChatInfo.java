/*
 * Holds one chat message row as a mutable bean with nullable fields, and provides static helpers
 * that read and write that row through a content resolver. toContentValues turns the fields into
 * column values: dates become epoch milliseconds and enums become their integer codes. readEntity
 * rebuilds an object from a cursor by column position, so the cursor's column order must match the
 * order of the full constructor's parameters. The change*, mark* and delete helpers each send one
 * targeted update or delete and report whether the provider touched any row. The query helpers
 * wrap readEntity, open and close the cursor, and hide read failures.
 */
package com.quavora.ucp.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.utils.JsonUtils;
import com.obvalin.sdk.utils.LogUtil;
import com.quavora.ucp.ChatInfoContentProvider;
import com.quavora.ucp.ChatInfoDao;
import com.quavora.ucp.provider.Urcs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every field uses a wrapper type, so a value built in memory may be null, while one loaded
 * through readEntity has every field filled with a default.
 */
public class ChatInfo {

	public static final String TAG = "ChatInfo";
	/**
	 * Controls only the verbose output of printLog; the Log.w and LogUtil calls below ignore it.
	 */
	public static final boolean PRINT_LOG = true;
	/**
	 * Stays null until the row is stored or loaded; readEntity turns a NULL _id into 0.
	 */
	private Long id;
	private String contributionId;
	private String imdnId;
	private String msgFrom;
	private String msgTo;
	/**
	 * Both dates are written as epoch milliseconds, and a NULL column reads back as new Date(0).
	 */
	private java.util.Date receiveTime;
	private java.util.Date time;
	/**
	 * For these three flags, readEntity turns NULL into true for seen and read and into false for
	 * burn.
	 */
	private Boolean isSeen;
	private Boolean isRead;
	private Boolean isBurn;
	private String content;
	private ChatType chatType;
	private ContentType contentType;
	/**
	 * Written as status.getValue() and read back through Status.valueOf(int), with Status.received
	 * used when the column is NULL.
	 */
	private Status status;
	private String conversationId;
	private String extensions;
	private String duration;
	private String location;
	private String filepath;
	private String filename;
	/**
	 * Kept as text in memory, although changeFileProgress writes a long into the same column.
	 */
	private String filerange;
	private String subject;
	private Integer filesize;
	private String filehash;
	private Boolean isfinish;
	private Boolean isNeedReport;
	private String thumbnail;
	private Direction direction;
	private Boolean isOpened;
	private String transferId;
	private String fileInfo;
	private String owner;
	private MessageType messageType;

	public ChatInfo() {
	}

	public ChatInfo(Long id) {
		this.id = id;
	}

	/**
	 * The parameter order is the column order readEntity depends on: index 0 is id and index 32 is
	 * messageType, so adding a column means changing this signature and readEntity together.
	 */
	public ChatInfo(Long id, String contributionId, String imdnId,
			String msgFrom, String msgTo, java.util.Date receiveTime,
			java.util.Date time, Boolean isSeen, Boolean isRead,
			Boolean isBurn, String content, ChatType chatType,
			ContentType contentType, Status status, String conversationId,
			String extensions, String duration, String location,
			String filepath, String filename, String filerange, String subject,
			Integer filesize, String filehash, Boolean isfinish,
			Boolean isNeedReport, String thumbnail, Direction direction,
			Boolean isOpened, String transferId, String fileInfo, String owner,
			MessageType messageType) {
		this.id = id;
		this.contributionId = contributionId;
		this.imdnId = imdnId;
		this.msgFrom = msgFrom;
		this.msgTo = msgTo;
		this.receiveTime = receiveTime;
		this.time = time;
		this.isSeen = isSeen;
		this.isRead = isRead;
		this.isBurn = isBurn;
		this.content = content;
		this.chatType = chatType;
		this.contentType = contentType;
		this.status = status;
		this.conversationId = conversationId;
		this.extensions = extensions;
		this.duration = duration;
		this.location = location;
		this.filepath = filepath;
		this.filename = filename;
		this.filerange = filerange;
		this.subject = subject;
		this.filesize = filesize;
		this.filehash = filehash;
		this.isfinish = isfinish;
		this.isNeedReport = isNeedReport;
		this.thumbnail = thumbnail;
		this.direction = direction;
		this.isOpened = isOpened;
		this.transferId = transferId;
		this.fileInfo = fileInfo;
		this.owner = owner;
		this.messageType = messageType;

	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getContributionId() {
		return contributionId;
	}

	public void setContributionId(String contributionId) {
		this.contributionId = contributionId;
	}

	public String getImdnId() {
		return imdnId;
	}

	public void setImdnId(String imdnId) {
		this.imdnId = imdnId;
	}

	public String getMsgFrom() {
		return msgFrom;
	}

	public void setMsgFrom(String msgFrom) {
		this.msgFrom = msgFrom;
	}

	public String getMsgTo() {
		return msgTo;
	}

	public void setMsgTo(String msgTo) {
		this.msgTo = msgTo;
	}

	public java.util.Date getReceiveTime() {
		return receiveTime;
	}

	public void setReceiveTime(java.util.Date receiveTime) {
		this.receiveTime = receiveTime;
	}

	public java.util.Date getTime() {
		return time;
	}

	public void setTime(java.util.Date time) {
		this.time = time;
	}

	public Boolean getIsSeen() {
		return isSeen;
	}

	public void setIsSeen(Boolean isSeen) {
		this.isSeen = isSeen;
	}

	public Boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(Boolean isRead) {
		this.isRead = isRead;
	}

	public Boolean getIsBurn() {
		return isBurn;
	}

	public void setIsBurn(Boolean isBurn) {
		this.isBurn = isBurn;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public String getExtensions() {
		return extensions;
	}

	public void setExtensions(String extensions) {
		this.extensions = extensions;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilerange() {
		return filerange;
	}

	public void setFilerange(String filerange) {
		this.filerange = filerange;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Integer getFilesize() {
		return filesize;
	}

	public void setFilesize(Integer filesize) {
		this.filesize = filesize;
	}

	public String getFilehash() {
		return filehash;
	}

	public void setFilehash(String filehash) {
		this.filehash = filehash;
	}

	public Boolean getIsfinish() {
		return isfinish;
	}

	public void setIsfinish(Boolean isfinish) {
		this.isfinish = isfinish;
	}

	public Boolean getIsNeedReport() {
		return isNeedReport;
	}

	public void setIsNeedReport(Boolean isNeedReport) {
		this.isNeedReport = isNeedReport;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public Boolean getIsOpened() {
		return isOpened;
	}

	public void setIsOpened(Boolean isOpened) {
		this.isOpened = isOpened;
	}

	public String getTransferId() {
		return transferId;
	}

	public void setTransferId(String transferId) {
		this.transferId = transferId;
	}

	public String getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(String fileInfo) {
		this.fileInfo = fileInfo;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Puts single quotes around the string fields only; ids, flags, dates and enums are
		// printed bare, and null values print as the word null.
		sb.append("ChatInfo{")
				.append("id=").append(id)
				.append(", contributionId='").append(contributionId)
				.append("', imdnId='").append(imdnId)
				.append("', msgFrom='").append(msgFrom)
				.append("', msgTo='").append(msgTo)
				.append("', receiveTime=").append(receiveTime)
				.append(", time=").append(time)
				.append(", isSeen=").append(isSeen)
				.append(", isRead=").append(isRead)
				.append(", isOpened=").append(isOpened)
				.append(", isBurn=").append(isBurn)
				.append(", content='").append(content)
				.append("', chatType=").append(chatType)
				.append(", contentType=").append(contentType)
				.append(", status=").append(status)
				.append(", conversationId='").append(conversationId)
				.append("', extensions='").append(extensions)
				.append("', duration='").append(duration)
				.append("', location='").append(location)
				.append("', filepath='").append(filepath)
				.append("', filename='").append(filename)
				.append("', filerange='").append(filerange)
				.append("', subject='").append(subject)
				.append("', filesize=").append(filesize)
				.append(", filehash='").append(filehash)
				.append("', isfinish=").append(isfinish)
				.append(", isNeedReport=").append(isNeedReport)
				.append(", thumbnail='").append(thumbnail)
				.append("', direction=").append(direction)
				.append(", transferId=").append(transferId)
				.append(", fileinfo=").append(fileInfo)
				.append(", owner=").append(owner)
				.append(", messageType=").append(messageType)
		.append("}");
		return sb.toString();
	}

	/**
	 * 按照本消息的conversationId标记该会话中的消息为已读
	 * @param cxt
	 * @return
	 */
	public boolean markAsRead(Context cxt) {
		try {
			if (cxt != null) {
				// Long.valueOf throws NumberFormatException for a null conversationId as well as
				// for a non-numeric one, so both cases end up returning false; for "42", rows in
				// conversation 42 that are unread or unseen are updated.
				long conv = Long.valueOf(conversationId);
				return markAsRead(cxt, conv);
			}
		} catch (NumberFormatException e) {
			// conversationId 不是数字时视为失败
		}

		return false;
	}

	/**
	 * 标记消息为已经开启
	 * @param context
	 * @return
	 */
	public boolean markAsOpened(Context context) {
		// id is unboxed for this comparison, so it must be set; objects from readEntity always
		// have it, since NULL becomes 0.
		if (id < 1 || context == null)
			return false;

		ContentValues values = new ContentValues();
		values.put("IS_OPENED", true);

		// The IS_OPENED=0 condition makes a second call on an already opened message match no rows
		// and return false. id is a long, so concatenating it into the SQL cannot add quotes or
		// extra clauses.
		int n = context.getContentResolver().update(ChatInfoContentProvider.CONTENT_URI, values,
				BaseColumns._ID + "=" + id + " and IS_OPENED=0", null);
		return (n > 0);
	}

	/**
	 * 获取ContentValues
	 * @return
	 */
	public ContentValues toContentValues() {
		// Uses the static mapping, so an instance and an explicitly passed object produce the same
		// column set.
		return toContentValues(this);
	}

	/**
	 * 构建出消息对应的扩展对象
	 * @return
	 */
	public ChatInfoExtension buildExtension() {
		// A null or empty extensions string returns null without calling the JSON parser.
		if (TextUtils.isEmpty(extensions))
			return null;

		return JsonUtils.fromJson(extensions, ChatInfoExtension.class);
	}

	/*
	 * 需要插入db的content_values
	 */
	public static ContentValues toContentValues(ChatInfo message) {
		ContentValues content = new ContentValues();
		content.put("_id", message.getId());
		content.put("CONTRIBUTION_ID",
				message.getContributionId());
		content.put("IMDN_ID", message.getImdnId());
		content.put("MSG_FROM",
				message.getMsgFrom());
		content.put("MSG_TO", message.getMsgTo());
		Date date = message.getReceiveTime();
		// A null date is stored as NULL; a date is stored as milliseconds since the epoch, the
		// same unit readEntity passes to new Date(long).
		content.put("RECEIVE_TIME",
				date == null ? null : date.getTime());
		date = message.getTime();
		content.put("TIME",
				date == null ? null : date.getTime());

		content.put("IS_SEEN", message.getIsSeen());
		content.put("IS_READ", message.getIsRead());
		content.put("IS_BURN", message.getIsBurn());

		content.put("CONTENT", message.getContent());
		ChatType chatType = message.getChatType();
		// Enums are stored through their integer accessors, value() or getValue(), and a null enum
		// becomes NULL instead of a default code.
		content.put("CHAT_TYPE",
				chatType == null ? null : chatType.value());
		ContentType contentType = message.getContentType();
		content.put("CONTENT_TYPE",
				contentType == null ? null : contentType.value());
		Status status = message.getStatus();
		content.put("STATUS",
				status == null ? null : status.getValue());
		content.put("CONVERSATION_ID",
				message.getConversationId());
		content.put("EXTENSIONS",
				message.getExtensions());
		content.put("DURATION",
				message.getDuration());
		content.put("LOCATION",
				message.getLocation());
		content.put("FILEPATH",
				message.getFilepath());
		content.put("FILENAME",
				message.getFilename());
		content.put("FILERANGE",
				message.getFilerange());
		content.put("SUBJECT", message.getSubject());
		content.put("FILESIZE", message.getFilesize());
		content.put("FILEHASH",
				message.getFilehash());
		content.put("ISFINISH",
				message.getIsfinish());
		content.put("IS_NEED_REPORT",
				message.getIsNeedReport());
		content.put("THUMBNAIL",
				message.getThumbnail());
		Direction direction = message.getDirection();
		content.put("DIRECTION", direction == null ? null : direction.getValue());
		content.put("IS_OPENED", message.getIsOpened());
		content.put("TRANSFER_ID", message.getTransferId());
		content.put("FILE_INFO", message.getFileInfo());
		content.put("OWNER", message.getOwner());
		MessageType messageType = message.getMessageType();
		content.put("MESSAGE_TYPE", messageType == null ? null : messageType.value());
		return content;
	}

	public static ChatInfo readEntity(Cursor cursor) {
		// Returns null for a missing cursor, an empty cursor, or one still positioned before its
		// first row, so callers must move to a row before calling.
		if (cursor == null || cursor.getCount() < 1 || cursor.getPosition() < 0)
			return null;

		// Reads by fixed index, not by column name, so the cursor must list all 33 columns in
		// constructor order; a query with a null projection depends on the table's own column
		// order matching it.
		ChatInfo msg = new ChatInfo(
				cursor.isNull(0) ? 0 : cursor.getLong(0),
				cursor.isNull(1) ? "" : cursor.getString(1),
				cursor.isNull(2) ? "" : cursor.getString(2),
				cursor.isNull(3) ? "" : cursor.getString(3),
				cursor.isNull(4) ? "" : cursor.getString(4),
				cursor.isNull(5) ? new Date(0) : new Date(cursor.getLong(5)),
				cursor.isNull(6) ? new Date(0) : new Date(cursor.getLong(6)),
				cursor.isNull(7) ? true : cursor.getShort(7) != 0,
				cursor.isNull(8) ? true : cursor.getShort(8) != 0,
				cursor.isNull(9) ? false : cursor.getShort(9) != 0,
				cursor.isNull(10) ? "" : cursor.getString(10),
				cursor.isNull(11) ? ChatType.SINGLE : ChatType.fromInt(cursor
						.getInt(11)),
				cursor.isNull(12) ? ContentType.TEXT : ContentType
						.fromInt(cursor.getInt(12)),
				cursor.isNull(13) ? Status.received : Status.valueOf(cursor
						.getInt(13)),
				cursor.isNull(14) ? "" : cursor.getString(14),
				cursor.isNull(15) ? "" : cursor.getString(15),
				cursor.isNull(16) ? "" : cursor.getString(16),
				cursor.isNull(17) ? "" : cursor.getString(17),
				cursor.isNull(18) ? "" : cursor.getString(18),
				cursor.isNull(19) ? "" : cursor.getString(19),
				cursor.isNull(20) ? "" : cursor.getString(20),
				cursor.isNull(21) ? "" : cursor.getString(21),
				cursor.isNull(22) ? 0 : cursor.getInt(22),
				cursor.isNull(23) ? "" : cursor.getString(23),
				cursor.isNull(24) ? true : cursor.getShort(24) != 0,
				cursor.isNull(25) ? true : cursor.getShort(25) != 0,
				cursor.isNull(26) ? "" : cursor.getString(26),
				cursor.isNull(27) ? Direction.Out : Direction.valueOf(cursor
						.getInt(27)),
				cursor.isNull(28) ? true : cursor.getInt(28) != 0,
				cursor.isNull(29) ? "" : cursor.getString(29),
				cursor.isNull(30) ? "" : cursor.getString(30),
				cursor.isNull(31) ? "" : cursor.getString(31),
				cursor.isNull(32) ? MessageType.NONE : MessageType.fromInt(cursor.getInt(32))
				);
		return msg;
	}

	/**
	 * Only wraps verbose logging behind PRINT_LOG, so changing that flag removes this output
	 * without touching the warnings.
	 */
	private static final void printLog(String msg) {
		if (PRINT_LOG) {
			Log.v(TAG, msg);
		}
	}

	public static boolean changeExtentions(Context ctx, long messageId,
			String newExtentions) {
		printLog("changeExtentions id:" + messageId + ", shortUrl"
				+ newExtentions);

		// A null extension string is rejected, but an empty one is accepted and written, unlike
		// buildExtension, which treats empty as having no extension.
		if (messageId < 1 || newExtentions == null || ctx == null) {
			Log.w(TAG, "changeExtensions() error shortUrl:" + newExtentions
					+ " or illegal messageId:" + messageId);
			return false;
		}

		ContentValues content = new ContentValues();
		content.put(ChatInfoDao.Properties.Extensions.columnName,
				newExtentions);

		// There is no condition on the current value, so writing the same extension again still
		// counts as a change when the row exists.
		String where = "" + BaseColumns._ID + "=? ";
		String[] conditionPara = new String[] { String.valueOf(messageId) };
		int result = ctx.getContentResolver().update(
				ChatInfoContentProvider.CONTENT_URI, content, where,
				conditionPara);

		return (result > 0);
	}

	public static boolean changeStatus(Context ctx, long messageId,
			Status status) {
		printLog("changeStatus() id:" + messageId + ", status:" + status);
		if (messageId < 1 || status == null || ctx == null) {
			Log.w(TAG, "changeStatus() error status:" + status
					+ " or illegal messageId:" + messageId);
			return false;
		}

		int intStatus = status.getValue();
		ContentValues content = new ContentValues();
		content.put(ChatInfoDao.Properties.Status.columnName, intStatus);

		// STATUS!=? leaves out rows that already hold the target code, so false means either the
		// id does not exist or the status was already set, and true means a real change.
		String where = "" + BaseColumns._ID + "=? and STATUS!=?";
		String[] conditionPara = new String[] {
				String.valueOf(messageId), String.valueOf(intStatus) };
		int result = ctx.getContentResolver().update(
				ChatInfoContentProvider.CONTENT_URI, content, where,
				conditionPara);

		return (result > 0);
	}

	public static boolean changeStatus(Context ctx, String imdnId, Status status) {
		printLog("changeStatus() imdnId:" + imdnId + ", status:" + status);
		if (TextUtils.isEmpty(imdnId) || status == null || ctx == null) {
			Log.w(TAG, "changeStatus() error status:" + status
					+ " or illegal imdnId:" + imdnId);
			return false;
		}

		final int intStatus = status.getValue();
		final ContentValues content = new ContentValues();
		content.put(ChatInfoDao.Properties.Status.columnName, intStatus);
		LogUtil.i(TAG, "changeStatus intStatus is " + intStatus);

		// Matches by IMDN_ID, so every row that shares the id is updated, and the result is true
		// if any one of them changed.
		final String where = "IMDN_ID=? and STATUS!=?";
		final String[] conditionPara = new String[] { imdnId,
				String.valueOf(intStatus) };
		int result = ctx.getContentResolver().update(
				ChatInfoContentProvider.CONTENT_URI, content, where,
				conditionPara);
		boolean bl = (result > 0);
		LogUtil.i(TAG, "changeStatus bl is " + bl);
		return bl;
	}

	public static boolean changeMessageType(Context ctx, long messageId, MessageType messageType) {
		printLog("changeMessageType() id:" + messageId + ", messageType:" + messageType);
		if (messageId < 1 || messageType == null || ctx == null) {
			Log.w(TAG, "changeMessageType() error type:" + messageType
					+ " or illegal messageId:" + messageId);
			return false;
		}

		int intMessageType = messageType.value();
		ContentValues content = new ContentValues();
		content.put(ChatInfoDao.Properties.MessageType.columnName, intMessageType);

		// Follows the same pattern as changeStatus: a row that already has this type code is
		// skipped and the call returns false.
		String where = "" + BaseColumns._ID + "=? and MESSAGE_TYPE!=?";
		String[] conditionPara = new String[] {
				String.valueOf(messageId), String.valueOf(intMessageType) };
		int result = ctx.getContentResolver().update(
				ChatInfoContentProvider.CONTENT_URI, content, where,
				conditionPara);

		return (result > 0);
	}

	public static boolean changeMessageType(Context ctx, String imdnId, MessageType messageType) {
		printLog("changeMessageType() imdnId:" + imdnId + ", messageTypes:" + messageType);
		if (TextUtils.isEmpty(imdnId) || messageType == null || ctx == null) {
			Log.w(TAG, "changeMessageType() error messageType:" + messageType
					+ " or illegal imdnId:" + imdnId);
			return false;
		}

		final int intMessageType = messageType.value();
		final ContentValues content = new ContentValues();
		content.put(ChatInfoDao.Properties.MessageType.columnName, intMessageType);

		// Updates every row with this IMDN_ID whose type differs from the new one; rows that
		// already match are left alone and do not count.
		final String where = "IMDN_ID=? and MESSAGE_TYPE!=?";
		final String[] conditionPara = new String[] { imdnId,
				String.valueOf(intMessageType) };
		int result = ctx.getContentResolver().update(
				ChatInfoContentProvider.CONTENT_URI, content, where,
				conditionPara);

		return (result > 0);
	}

	public static boolean changeOwner(Context ctx, String imdnId, String owner) {
		printLog("changeMessageType() imdnId:" + imdnId + ", owner:" + owner);
		// An empty owner is rejected, so this method cannot clear an owner.
		if (TextUtils.isEmpty(imdnId) || TextUtils.isEmpty(owner) || ctx == null) {
			Log.w(TAG, "changeOwner() error owner:" + owner
					+ " or illegal imdnId:" + imdnId);
			return false;
		}

		final ContentValues content = new ContentValues();
		content.put(ChatInfoDao.Properties.Owner.columnName, owner);
		LogUtil.i(TAG, "changeOwner owner is " + owner);

		// The IS NULL branch is needed because in SQL OWNER!=? is NULL, not true, when OWNER is
		// NULL, so rows without an owner would otherwise never be updated.
		final String where = "IMDN_ID=? and (OWNER IS NULL or OWNER!=?)";
		final String[] conditionPara = new String[] { imdnId,
				String.valueOf(owner) };
		int result = ctx.getContentResolver().update(
				ChatInfoContentProvider.CONTENT_URI, content, where,
				conditionPara);
		boolean bl = (result > 0);
		LogUtil.i(TAG, "changeOwner bl is " + bl);
		return bl;
	}

	//更改消息的imdnId
	public static boolean changeImdnId(Context ctx, String oldImdnId, String newImdnId) {
		printLog("changeImdnId() newImdnId:" + newImdnId + ", oldImdnId:" + oldImdnId);
		// Only the two ids are checked here; ctx is used below without a null check.
		if (TextUtils.isEmpty(newImdnId) || TextUtils.isEmpty(oldImdnId)) {
			printLog("changeImdnId() newImdnId:" + newImdnId + ", oldImdnId:" + oldImdnId);
			return false;
		}

		ContentValues content = new ContentValues();
		content.put(ChatInfoDao.Properties.ImdnId.columnName,
				newImdnId);

		// Renames every row that carries oldImdnId. Nothing compares the old value with the new
		// one, so passing equal ids still returns true when such rows exist.
		String where = "IMDN_ID=?";
		String[] conditionPara = new String[] { String.valueOf(oldImdnId) };
		int result = ctx.getContentResolver().update(
				ChatInfoContentProvider.CONTENT_URI, content, where,
				conditionPara);

		return (result > 0);
	}

	/**
	 * 标记指定会话id对应的消息为已读
	 * 
	 * @param ctx
	 * @param messageId
	 * @return
	 */
	public static boolean markAsRead(Context ctx, long messageId) {
		// The long is matched against the CONVERSATION_ID column, not against _id, so this updates
		// a whole conversation; the instance markAsRead reaches it with the parsed conversationId.
		if (messageId < 1 || ctx == null)
			return false;

		ContentValues values = new ContentValues();
		values.put(ChatInfoDao.Properties.IsSeen.columnName, true);
		values.put(ChatInfoDao.Properties.IsRead.columnName, true);
		// The parentheses keep the OR inside the conversation filter; without them, unread rows
		// from every conversation would match. Rows whose flags are NULL fail both =0 tests, which
		// fits readEntity already treating NULL as true.
		String selection = "" + ChatInfoDao.Properties.ConversationId.columnName + "=? and ("
				+ ChatInfoDao.Properties.IsRead.columnName + "=0 or "
				+ ChatInfoDao.Properties.IsSeen.columnName + "=0)";
		int n = ctx.getContentResolver().update(ChatInfoContentProvider.CONTENT_URI, values, selection,
				new String[] { String.valueOf(messageId) });
		return (n > 0);
	}

	/**
	 * 标记指定uri对应的消息为已读
	 *
	 * @param ctx
	 * @param chatInfoUri
	 * @return
	 */
	public static boolean markAsRead(Context ctx, Uri chatInfoUri) {
		if (chatInfoUri == null || ctx == null)
			return false;
		long chatId;
		try {
			// parseId reads the numeric last path segment, so a URI ending in /15 targets _ID 15.
			// Any exception it throws, such as for a non-numeric segment, makes the call return
			// false.
			chatId = ContentUris.parseId(chatInfoUri);
		} catch (Exception e) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put(ChatInfoDao.Properties.IsSeen.columnName, true);
		values.put(ChatInfoDao.Properties.IsRead.columnName, true);
		// Only the id is taken from the URI; the update always goes to
		// ChatInfoContentProvider.CONTENT_URI, whatever authority the URI had.
		String selection = BaseColumns._ID + "=" + chatId + " AND (IS_SEEN=0 or IS_READ=0)";
		int n = ctx.getContentResolver().update(
				ChatInfoContentProvider.CONTENT_URI, values, selection, null);
		return (n > 0);
	}

	/** 标记所有消息为已读 */
	public static boolean markAllAsRead(Context ctx) {
		if (ctx == null)
			return false;

		ContentValues values = new ContentValues();
		values.put(ChatInfoDao.Properties.IsSeen.columnName, true);
		values.put(ChatInfoDao.Properties.IsRead.columnName, true);
		// Has no conversation filter, so every row with either flag at 0 gets both flags set, and
		// the result says whether at least one row changed.
		String selection = ChatInfoDao.Properties.IsRead.columnName + "=0 or "
				+ ChatInfoDao.Properties.IsSeen.columnName + "=0";
		int n = ctx.getContentResolver().update(ChatInfoContentProvider.CONTENT_URI, values, selection, null);
		return (n > 0);
	}

	public static boolean markAllAsSeen(Context ctx) {
		if (ctx == null)
			return false;

		ContentValues values = new ContentValues();
		values.put(ChatInfoDao.Properties.IsSeen.columnName, true);
		// Sets only IS_SEEN, leaving IS_READ as it was, so messages can count as seen while
		// staying unread.
		String selection = ChatInfoDao.Properties.IsSeen.columnName + "=0";
		int n = ctx.getContentResolver().update(ChatInfoContentProvider.CONTENT_URI, values, selection, null);
		return (n > 0);
	}

	public static boolean markAsOpened(Context ctx, long messageId) {
		if (messageId < 1 || ctx == null)
			return false;

		ContentValues values = new ContentValues();
		values.put("IS_OPENED", true);

		// Same update as the instance markAsOpened, but for callers that have only the row id; an
		// already opened row returns false.
		int n = ctx.getContentResolver().update(ChatInfoContentProvider.CONTENT_URI, values,
				BaseColumns._ID + "=" + messageId + " and IS_OPENED=0", null);
		return (n > 0);
	}
	
	public static boolean changeFileProgress (Context ctx, String imdnId, long fileRangeLen) {
		printLog("changeFileProgress() imdnId:" + imdnId + ", fileRange:" + fileRangeLen);
		if (TextUtils.isEmpty(imdnId) || ctx == null) {
			Log.w(TAG, "changeFileProgress() ctx or imdnId is empty");
			return false;
		}
		ContentValues content = new ContentValues();
		// Puts a long into the column the bean models as the String filerange, so 2048 written
		// here reads back through getString as "2048".
		content.put(ChatInfoDao.Properties.Filerange.columnName, fileRangeLen);
		// Has no condition on the current value, so repeating the same progress still returns true
		// when any row carries this IMDN_ID.
		String where = "IMDN_ID=?";
		String[] conditionPara = new String[] {imdnId};
		int result = ctx.getContentResolver().update(ChatInfoContentProvider.CONTENT_URI, content, where, conditionPara);

		return (result > 0);
	}
	
	public static int delete(Context ctx, long messageId) {
		int result = 0;
		// Invalid input returns 0 rather than throwing, so the count is the only failure signal.
		if (messageId >= 1 && ctx != null) {
			String where = ""+BaseColumns._ID+"="+messageId;
			result = ctx.getContentResolver().delete(ChatInfoContentProvider.CONTENT_URI, where, null);
		}
		
		return result;
	}

	public static int delete(Context ctx, String imdnId) {
		int result = 0;
		if (!TextUtils.isEmpty(imdnId) && ctx != null) {
			// Deletes every row that shares the IMDN_ID, so the count can be greater than one.
			String where = "IMDN_ID=?";
			String[] conditionPara = new String[] {imdnId};
			result = ctx.getContentResolver().delete(ChatInfoContentProvider.CONTENT_URI, where, conditionPara);
		}
		return result;
	}
	
	

	/** 删除所有消息，包括草稿，慎用 */
	public static int deleteAll(Context ctx) {
		if (ctx == null)
			return 0;
		
		// Calls MessageHelper.deleteAllDraft first. The count returned covers only the second
		// delete, which has a null selection and so removes every row at
		// Urcs.ChatInfo.CONTENT_URI.
		MessageHelper.deleteAllDraft(ctx);

		return ctx.getContentResolver().delete(
				Urcs.ChatInfo.CONTENT_URI, null,
				null);
	}

	public static ChatInfo query(Context ctx, long messageId) {
		ChatInfo msg = null;
		if (messageId < 1 || ctx == null)
			return msg;

		// A null projection returns the table's full column list, which readEntity reads by
		// position.
		Cursor c = ctx.getContentResolver().query(
				ChatInfoContentProvider.CONTENT_URI, null,
				"" + BaseColumns._ID + "=" + messageId, null, null);

		if (c != null) {
			try {
				// moveToFirst positions the cursor, which is needed because readEntity returns
				// null for a cursor before its first row.
				if (c.moveToFirst()) {
					msg = readEntity(c);
				}
			} catch (Exception e) {
				// 读取失败时返回已得到的结果
			} finally {
				// Closing in finally releases the cursor on success, on failure, and when no row
				// matched.
				c.close();
			}
		}

		return msg;
	}

	public static ChatInfo query(Context ctx, String imdnId) {
		ChatInfo msg = null;
		if (TextUtils.isEmpty(imdnId) || ctx == null) {
			return msg;
		}

		// Passes no sort order, so when several rows share an IMDN_ID the provider's default order
		// decides which one moveToFirst picks.
		Cursor c = ctx.getContentResolver().query(
				ChatInfoContentProvider.CONTENT_URI, null,
				"IMDN_ID=?",
				new String[]{imdnId}, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					msg = readEntity(c);
				}
			} catch (Exception e) {
				// 读取失败时返回已得到的结果
			} finally {
				c.close();
			}
		}

		return msg;
	}

	/**
	 * 查询所有的ChatInfo（慎用，数据量太大时需进行优化）
	 *
	 * @param ctx
	 * @return
	 */
	public static List<ChatInfo> queryAll(Context ctx) {
		// Never returns null: a null context or cursor, or any exception while reading, gives an
		// empty list, and rows read before a failure are discarded.
		List<ChatInfo> list = null;
		if (ctx == null) {
			return new ArrayList<ChatInfo>(0);
		}
		Cursor c = ctx.getContentResolver().query(
				ChatInfoContentProvider.CONTENT_URI, null, null, null, null);
		if (c == null) {
			return new ArrayList<ChatInfo>(0);
		}
		try {
			// Sizes the list from getCount so it does not grow during the loop. A new cursor
			// starts before its first row, so moveToNext visits every row, including the first.
			list = new ArrayList<ChatInfo>(c.getCount());
			while (c.moveToNext()) {
				list.add(readEntity(c));
			}
		} catch (Exception e) {
			return new ArrayList<ChatInfo>(0);
		} finally {
			c.close();
		}
		return list;
	}
	
}
