/*
 * Holds one conversation row and moves it between the conversation content provider and Java
 * objects. Static query methods run a resolver query, walk the cursor and turn each row into an
 * object through readEntity, which reads columns by fixed position, while toContentValues goes the
 * other way by column name. The delete methods first call MessageHelper's draft deletion for the
 * affected threads and only then delete the conversation rows, and the mark-as-read methods hand
 * off to ChatInfo. ensureThreadId works out a display subject for group and public-account chats,
 * then asks the provider for the thread id through a recipient URI.
 */
package com.quavora.ucp.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obvalin.sdk.enums.ChatType;
import com.quavora.ucp.ConversationContentProvider;
import com.quavora.ucp.ConversationDao;
import com.quavora.ucp.GroupsContentProvider;
import com.quavora.ucp.GroupsDao;
import com.quavora.ucp.PADetailContentProvider;
import com.quavora.ucp.PADetailDao;
import com.quavora.ucp.provider.Urcs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 会话实体类
 */
public class RcsConversation {

    /**
     * When true, changeImdnId writes verbose log lines tagged with TAG.
     */
    public static final boolean PRINT_LOG = true;
    public static final String TAG = "UCP/RConversation";

    /**
     * Row id of the conversation, read from column 0 and written as _id; the id-based query,
     * exists and delete methods treat values below 1 as no thread.
     */
    private Long id;
    /**
     * 发送方手机号码
     */
    private String number;
    /**
     * 此会话，未阅读的消息数
     */
    private Integer unReadCount;
    /**
     * 此会话，最新一条消息的时间
     */
    private Date time;
    /**
     * 此会话，最新一条消息的文本消息
     */
    private String description;
    /**
     * 此会话，最新一条消息的 IMDN ID
     */
    private String messageId;
    /**
     * 方向 {@link com.quavora.ucp.data.Direction}
     */
    private Direction direction;
    /**
     * SINGLE, GROUP, etc.
     */
    private ChatType chatType;
    /**
     * 此会话中，最新消息的状态
     */
    private Status status;
    /**
     * 会话标题
     */
    private String subject;

    private String extensions;
    /**
     * 此会话归属账号ID
     */
    private String owner;

    public RcsConversation() {
    }

    /**
     * Builds an instance that carries only the row id; every other field stays null, so
     * toContentValues would throw on the null time until one is set.
     */
    public RcsConversation(Long id) {
        this.id = id;
    }

    /**
     * Takes every field; extensions comes before subject in this parameter list, unlike the field
     * order, so positional callers must follow this order.
     */
    public RcsConversation(Long id, String number, Integer unReadCount, Date time, String description,
                           String messageId, Direction direction, ChatType chatType, Status status,
                           String extensions, String subject,String owner) {
        this.id = id;
        this.number = number;
        this.unReadCount = unReadCount;
        this.time = time;
        this.description = description;
        this.messageId = messageId;
        this.direction = direction;
        this.chatType = chatType;
        this.status = status;
        this.extensions = extensions;
        this.subject = subject;
        this.owner = owner;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Integer getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(Integer unReadCount) {
        this.unReadCount = unReadCount;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getExtensions() {
        return extensions;
    }

    public void setExtensions(String extensions) {
        this.extensions = extensions;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        return "RcsConversation{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", unReadCount=" + unReadCount +
                ", time=" + time +
                ", description='" + description + '\'' +
                ", messageId='" + messageId + '\'' +
                ", direction=" + direction +
                ", chatType=" + chatType +
                ", status=" + status +
                ", extensions='" + extensions + '\'' +
                ", subject='" + subject + '\'' +
                '}';
    }

    /**
     * 查询所有 conversation 数据
     *
     * @param context app context
     * @return all conversations items, will not be null
     */
    public static List<RcsConversation> queryAll(Context context) {
        // Projection, selection and sort are all null, so every column of every row comes back in
        // the provider's default column order, which readEntity depends on by position.
        Cursor cursor = context.getContentResolver().query(ConversationContentProvider.CONTENT_URI, null, null,
                null, null);
        // Sizes the list to the row count so it never grows; a null cursor yields an empty list
        // rather than null.
        List<RcsConversation> list = cursor == null ? new ArrayList<RcsConversation>(0) :
                new ArrayList<RcsConversation>(cursor.getCount());
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    list.add(RcsConversation.readEntity(cursor));
                }
            } finally {
                // Closing in finally releases the cursor even if readEntity throws partway through
                // the rows.
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 查询当前账号对应的 conversation 数据
     *
     * @param context app context
     * @return current account conversations items, will not be null
     */
    public static List<RcsConversation> queryConversationByOwner(Context context, String account, String routerAccount) {
        // Matches rows owned by either account, so conversations of both come back in one list;
        // each account is bound as a separate argument.
        Cursor cursor = context.getContentResolver().query(ConversationContentProvider.CONTENT_URI, null,
                ConversationDao.Properties.Owner.columnName + " = ? or " + ConversationDao.Properties.Owner.columnName + " = ?", new String[]{account, routerAccount}, null);
        List<RcsConversation> list = cursor == null ? new ArrayList<RcsConversation>(0) :
                new ArrayList<RcsConversation>(cursor.getCount());
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    list.add(RcsConversation.readEntity(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * query with conversation's id
     *
     * @param context
     * @param threadId
     * @return conversation's item, maybe null
     */
    public static RcsConversation query(Context context, long threadId) {
        RcsConversation rcsConversation = null;
        // Ids below 1 are not valid row ids here, so the method returns null without touching the
        // provider.
        if (threadId >= 1) {
            Cursor cursor = context.getContentResolver().query(ConversationContentProvider.CONTENT_URI, null,
                    ConversationDao.Properties.Id.columnName + "=?", new String[]{String.valueOf(threadId)},
                    null);
            if (cursor != null) {
                try {
                    // Only the first matching row is read; if none matches the result stays null.
                    if (cursor.moveToFirst()) {
                        rcsConversation = RcsConversation.readEntity(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return rcsConversation;
    }

    /**
     * query with phone number
     *
     * @param context
     * @param phoneNumber
     * @return conversation's item, maybe null
     */
    public static RcsConversation query(Context context, String phoneNumber) {
        RcsConversation rcsConversation = null;
        // A null or empty number skips the query and returns null; if several rows share the
        // number, only the first one the provider returns is used, whatever its owner.
        if (!TextUtils.isEmpty(phoneNumber)) {
            Cursor cursor = context.getContentResolver().query(ConversationContentProvider.CONTENT_URI, null,
                    ConversationDao.Properties.Number.columnName + "=? ", new String[]{String.valueOf(phoneNumber)},
                    null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        rcsConversation = RcsConversation.readEntity(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return rcsConversation;
    }

    /**
     * query with phone number and router account
     *
     * @param context   app context
     * @param phoneNumber phone number
     * @param routerAccount router account
     * @return conversation's item, maybe null
     */
    public static RcsConversation query(Context context, String phoneNumber, String routerAccount) {
        RcsConversation rcsConversation = null;
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Both number and owner must match, so unlike the two-argument form this picks the row
            // of one account when the same number has conversations under several owners.
            Cursor cursor = context.getContentResolver().query(ConversationContentProvider.CONTENT_URI, null,
                    ConversationDao.Properties.Number.columnName + "=? and " + ConversationDao.Properties.Owner.columnName + " =? ", new String[]{String.valueOf(phoneNumber),routerAccount},
                    null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        rcsConversation = RcsConversation.readEntity(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return rcsConversation;
    }

    public static RcsConversation readEntity(Cursor cursor) {
        // Returns null for a null or empty cursor, or one not yet moved onto a row (position -1),
        // so callers must call moveToFirst or moveToNext first.
        if (cursor == null || cursor.getCount() < 1 || cursor.getPosition() < 0) {
            // do nothing
        } else {
            RcsConversation rcsConversation = new RcsConversation();
            // Columns are read by index, so the order id, number, unread count, time, description,
            // message id, direction, chat type, status, extensions, subject, owner must match the
            // provider's projection; SQL NULLs become defaults: 0, empty strings, the epoch
            // Date(0), Direction.Out, ChatType.SINGLE and Status.received.
            rcsConversation.setId(cursor.isNull(0) ? 0l : cursor.getLong(0));
            rcsConversation.setNumber(cursor.isNull(1) ? "" : cursor.getString(1));
            rcsConversation.setUnReadCount(cursor.isNull(2) ? 0 : cursor.getInt(2));
            rcsConversation.setTime(cursor.isNull(3) ? new Date(0) : new Date(cursor.getLong(3)));
            rcsConversation.setDescription(cursor.isNull(4) ? "" : cursor.getString(4));
            rcsConversation.setMessageId(cursor.isNull(5) ? "" : cursor.getString(5));
            rcsConversation.setDirection(cursor.isNull(6) ? Direction.Out : Direction.valueOf(cursor.getInt(6)));
            rcsConversation.setChatType(cursor.isNull(7) ? ChatType.SINGLE : ChatType.fromInt(cursor.getInt(7)));
            // A stored status code outside 1 to 6 makes Status.valueOf return null, so status can
            // still be null even when the column itself is not.
            rcsConversation.setStatus(cursor.isNull(8) ? Status.received : Status.valueOf(cursor.getInt(8)));
            rcsConversation.setExtensions(cursor.isNull(9) ? "" : cursor.getString(9));
            rcsConversation.setSubject(cursor.isNull(10) ? "" : cursor.getString(10));
            rcsConversation.setOwner(cursor.isNull(11) ? "" : cursor.getString(11));
            return rcsConversation;
        }
        return null;
    }

    /**
     * 将当前 Conversation 数据转移到内容值中
     *
     * @return content values, will not be null
     */
    public ContentValues toContentValues() {
        return toContentValues(this);
    }

    /**
     * 将 Conversation 数据转移到内容值中
     *
     * @param conversation source data
     * @return content values, will not be null
     */
    public static ContentValues toContentValues(RcsConversation conversation) {
        // Writes by column name rather than by position; enum fields are stored as their integer
        // codes, a null enum becomes SQL NULL, and a null id is written as NULL under _id.
        ContentValues values = new ContentValues();
        values.put("_id", conversation.getId());
        values.put("NUMBER", conversation.getNumber());
        values.put("UN_READ_COUNT", conversation.getUnReadCount());
        // The time field must be set, since a null Date throws NullPointerException here; the
        // stored value is epoch milliseconds.
        values.put("TIME", conversation.getTime().getTime());
        values.put("DESCRIPTION", conversation.getDescription());
        values.put("MESSAGE_ID", conversation.getMessageId());
        values.put("DIRECTION", conversation.getDirection() == null ? null
                : conversation.getDirection().getValue());
        values.put("CHAT_TYPE", conversation.getChatType() == null ? null : conversation.getChatType().value());
        values.put("STATUS", conversation.getStatus() == null ? null : conversation.getStatus().getValue());
        values.put("EXTENSIONS", conversation.getExtensions());
        values.put("SUBJECT", conversation.getSubject());
        values.put("OWNER", conversation.getOwner());
        return values;
    }
	
	/**
     * delete thread with threadId
     *
     * @param context  app context
     * @param threadId
     * @return > 0 success, <= 0 failed
     */
    public static int delete(Context context, long threadId) {
        // Returns -1 without calling the provider for a null context or an id below 1; otherwise
        // the result is the provider's deleted-row count for that id.
        if (context == null || threadId < 1) {
            return -1;
        }
        // First, delete draft
        MessageHelper.deleteDraft(context, threadId);
        // Then delete raw conversation
        return context.getContentResolver().delete(ContentUris.withAppendedId(
                ConversationContentProvider.CONTENT_URI, threadId), null, null);
    }

    /**
     * delete thread with address
     *
     * @param context app context
     * @param address number
     * @return 0 if thread not found, > 0 is successfully, < 0 if failed
     */
    public static int delete(Context context, String address) {
        // A null context or empty address returns -1; -1 also comes back when the id query yields
        // no cursor, and 0 when no conversation has that number.
        if (TextUtils.isEmpty(address) || context == null) {
            return -1;
        }

        // Step1. Query conversations and delete all according an address
        final String selection = "NUMBER=?";
        // The same selection and arguments serve both the id lookup and the final delete, so the
        // delete targets the same NUMBER match whose drafts were just removed.
        final String[] selectionArgs = new String[]{address};

        // First, delete every draft of the conversations
        Cursor cursor = context.getContentResolver().query(
                Urcs.Conversation.CONTENT_URI, new String[]{"_id"}, selection, selectionArgs, null);
        if (cursor == null) {
            return -1;
        }
        try {
            // Returning here skips the delete when nothing matches; the finally block still closes
            // the cursor.
            if (cursor.getCount() < 1) {
                return 0; // Just return when no conversation found
            }
            // Delete every draft of each conversation
            while (cursor.moveToNext()) {
                // Column 0 is _id because the projection asked only for that column.
                long threadId = cursor.getLong(0);
                MessageHelper.deleteDraft(context, threadId);
            }
        } finally {
            cursor.close();
        }

        // Now delete the original Conversation which contain the address
        return context.getContentResolver().delete(Urcs.Conversation.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * delete thread with threadIds
     *
     * @param context   app context
     * @param threadIds
     * @return > 0 success, <= 0 failed
     */
    public static int delete(Context context, long[] threadIds) {
        // A null or empty array or a null context returns -1 before any draft is touched.
        if (threadIds == null || threadIds.length < 1 || context == null) {
            return -1;
        }
        // Build selection section
        String selection = buildSelectionForId(threadIds);
        // First, delete draft
        for (long threadId : threadIds) {
            // Drafts are removed for every id first, even ids with no conversation row; the row
            // delete then uses the inlined selection with no arguments.
            MessageHelper.deleteDraft(context, threadId);
        }
        // Then delete original conversation
        return context.getContentResolver().delete(Urcs.Conversation.CONTENT_URI, selection, null);
    }
	
	/**
	 * Joins the ids into one OR expression with the numbers written straight into the SQL; for {3,
	 * 7} it returns _id=3 OR _id=7, and a null or empty array gives null.
	 */
	private static String buildSelectionForId(long[] ids) {
        if (ids == null || ids.length == 0) {
            return null;
        }
        int count = 0;
        StringBuilder selection = new StringBuilder();
        for (long id : ids) {
            // Join the ids with "OR"
            if (count++ > 0) {
                selection.append(" OR ");
            }
            selection.append("_id").append('=').append(Long.toString(id));
        }
        return selection.toString();
    }

    /**
     * delete all threads
     *
     * @param context app context
     * @return > 0 success, <= 0 failed
     */
    public static int deleteAll(Context context) {
        // Returns -1 for a null context; otherwise drafts of all threads are cleared before all
        // conversation rows, and the provider's deleted-row count is returned.
        if (context == null) {
            return -1;
        }
        // First, delete draft
        MessageHelper.deleteAllDraft(context);
        // Then delete original conversation
        return context.getContentResolver().delete(Urcs.Conversation.CONTENT_URI, null, null);
    }


    /**
     * 标记此会话为已读
     *
     * @param context app context
     * @param rcsId threadId
     */
    public static void markAsRead(Context context, long rcsId) {
        // Forwards to ChatInfo; this class keeps no read state of its own.
        ChatInfo.markAsRead(context, rcsId);
    }

    /**
     * 将所有会话标记为已读
     *
     * @param context app context
     */
    public static void markAllAsRead(Context context) {
        ChatInfo.markAllAsRead(context);
    }

    /**
     * 所有消息已看
     *
     * @param context the context to do the SQL
     */
    public static void markAllAsSeen(Context context) {
        ChatInfo.markAllAsSeen(context);
    }

    /**
     * 如果消息的 IMDN ID 变了，使用这个方法来更新我们的 Conversation 的 IMDN ID
     *
     * @param context app context
     * @param oldMessageId last message id of conversation
     * @param newMessageId new message id
     * @return true if any conversation was updated
     */
    public static boolean changeImdnId(Context context, String oldMessageId, String newMessageId) {
        if (PRINT_LOG) {
            Log.v(TAG, "changeImdnId() newImdnId:" + newMessageId + ", oldImdnId:" + oldMessageId);
        }
        // Either id empty means there is nothing to match or nothing to set, so no update runs and
        // false is returned.
        if (TextUtils.isEmpty(newMessageId) || TextUtils.isEmpty(oldMessageId)) {
            if (PRINT_LOG) {
                Log.v(TAG, "changeImdnId() newImdnId:" + newMessageId + ", oldImdnId:" + oldMessageId);
            }
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(ConversationDao.Properties.MessageId.columnName, newMessageId);
        // Every conversation whose latest message id equals the old id is updated, so several rows
        // can change at once; any count above zero gives true.
        final String where = "MESSAGE_ID=?";
        final String[] selectionArgs = new String[]{String.valueOf(oldMessageId)};
        ContentResolver resolver = context.getContentResolver();
        int rows = resolver.update(ConversationContentProvider.CONTENT_URI, values, where, selectionArgs);
        return rows > 0;
    }

    /**
     * Ids below 1 give false at once, and a null cursor or no first row also give false; the
     * cursor is closed in finally before true is returned.
     */
    public static boolean exists(Context context, long threadId) {
        // 参数检查
        if (threadId < 1) {
            return false;
        }
        // 应用查询
        Cursor cursor = context.getContentResolver().query(Urcs.Conversation.CONTENT_URI, null, "_id=?",
                new String[]{String.valueOf(threadId)}, null);
        if (cursor == null) {
            return false;
        }
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
        } finally {
            cursor.close();
        }
        return true;
    }

    /**
     * Given the phone number, create or open an existing thread
     * @param resolver content resolver
     * @param recipient recipient
     * @param subject the conversation subject
     * @param chatType the recipient chat type
     * @param owner the owner account
     * @return thread id
     */
    public static long ensureThreadId(ContentResolver resolver, String recipient, String subject, ChatType chatType, String owner) {
        // An empty recipient throws IllegalArgumentException before any query; chatType must also
        // be non-null, since equals is called on it.
        String recipientSet = recipient;
        if (TextUtils.isEmpty(recipientSet)) {
            throw new IllegalArgumentException("Invalid recipient=" + recipientSet);
        }

        // For public accounts the caller's subject is replaced by the account's Name column when a
        // detail row with this id exists; if none exists the passed subject is kept.
        if (chatType.equals(ChatType.PUBLICACCOUNT)) {
            String where = PADetailDao.Properties.PA_Id.columnName + " = ? ";
            String[] whereArgs = {recipientSet};
            Cursor pdCursor = resolver.query(PADetailContentProvider.CONTENT_URI, null, where, whereArgs, null);
            if (pdCursor != null) {
                try {
                    if (pdCursor.moveToFirst()) {
                        subject = pdCursor.getString(pdCursor.getColumnIndex(PADetailDao.Properties.Name.columnName));
                    }
                } finally {
                    pdCursor.close();
                }
            }
        } else if (chatType.equals(ChatType.GROUP)) {
            // For groups the subject becomes the group's NickName when that is non-empty,
            // otherwise its Name; with no group row the passed subject stays.
            String where = GroupsDao.Properties.Uri.columnName + " = ? ";
            String[] whereArgs = {recipientSet};
            Cursor pdCursor = resolver.query(GroupsContentProvider.CONTENT_URI, null, where, whereArgs, null);
            if (pdCursor != null) {
                try {
                    if (pdCursor.moveToFirst()) {
                        String nickName = pdCursor.getString(pdCursor.getColumnIndex(GroupsDao.Properties.NickName.columnName));
                        subject = pdCursor.getString(pdCursor.getColumnIndex(GroupsDao.Properties.Name.columnName));
                        if (!TextUtils.isEmpty(nickName)){
                            subject = nickName;
                        }
                    }

                } finally {
                    pdCursor.close();
                }
            }
        }

        // The id comes from querying a recipient URI: the recipient is appended as a path segment,
        // and subject, chat type code and owner as query parameters, giving
        // .../recipient/<recipient>?subject=<s>&chat_type=<code>&owner=<owner>.
        Uri.Builder builder = ConversationContentProvider.CONTENT_URI.buildUpon();
        builder.appendPath("recipient").appendPath(recipientSet);

        // An empty or null subject, including one replaced by a null name above, is left out of
        // the URI.
        if (!TextUtils.isEmpty(subject)) {
            builder.appendQueryParameter("subject", subject).build();
        }
        builder.appendQueryParameter("chat_type", String.valueOf(chatType.value()));
        builder.appendQueryParameter("owner", owner);
        Uri uri = builder.build();

        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The provider answers with the thread id in column 0 of the first row.
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        // Reached when the provider returns no cursor or no row, so callers get an exception
        // instead of an invalid id.
        throw new IllegalStateException("cannnot ensure the conversation id");
    }
}
