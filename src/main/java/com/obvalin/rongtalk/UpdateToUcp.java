/*
 * Copies rows from a legacy SQLite database into the newer storage reached through content
 * providers, one legacy table per private copy method. start runs these copies in a fixed
 * sequence. Each copy queries the whole legacy table, reads columns by position, swaps nulls for
 * defaults, and appends a fixed group domain suffix to group identifiers that lack an "@". It then
 * inserts through the ContentResolver or the message helpers rather than writing to the second
 * database handle. Exceptions are caught per row, so a bad row is logged and skipped while the
 * loop continues with the next one.
 */
package com.obvalin.rongtalk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.utils.JsonUtils;
import com.google.gson.Gson;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.CallLogContentProvider;
import com.quavora.ucp.CapabilityContentProvider;
import com.quavora.ucp.ContactContentProvider;
import com.quavora.ucp.ConversationContentProvider;
import com.quavora.ucp.ConversationDao;
import com.quavora.ucp.FavoriteContentProvider;
import com.quavora.ucp.GroupMemberContentProvider;
import com.quavora.ucp.GroupsContentProvider;
import com.quavora.ucp.ProfileContentProvider;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Direction;
import com.quavora.ucp.data.FavoriteChatInfo;
import com.quavora.ucp.data.GroupRole;
import com.quavora.ucp.data.MessageHelper;
import com.quavora.ucp.data.MessageType;
import com.quavora.ucp.data.Status;

import java.util.Date;

import org.json.JSONObject;

/**
 * 将旧数据库中的数据拷贝到ucp
 */
public class UpdateToUcp {
    /**
     * Log tag shared by every copy step, so the whole migration can be followed under one filter.
     */
    public static final String TAG = "UpdateToUcp";

    /**
     * Runs the ten table copies in sequence on the caller's thread. Row failures are contained
     * inside each copy. An exception thrown outside the per-row try, such as a failed query on a
     * missing table, leaves this method and skips every copy after it.
     */
    public static void start(Context context, SQLiteDatabase db, SQLiteDatabase ucpDb) {
        copyCallLogs(context, db, ucpDb);
        copyCapabilities(context, db, ucpDb);
        copyContacts(context, db, ucpDb);
        copyFavorites(context, db, ucpDb);
        copyGroups(context, db, ucpDb);
        copyGroupMembers(context, db, ucpDb);
        copyConversations(context, db, ucpDb);
        copyChatInfos(context, db, ucpDb);
        copyFavoriteChatInfos(context, db, ucpDb);
        copyProfiles(context, db, ucpDb);
    }

    /**
     * 拷贝通话记录到ucp
     * CALL_LOG
     */
    private static void copyCallLogs(Context context, SQLiteDatabase db, SQLiteDatabase ucpDb) {
        NLog.d(TAG, "update call log");
        String tableName = "CALL_LOG";
        String[] columns = {"_id", "NUMBER", "DATE", "DURATION", "TYPE", "SESSIONID"};
        // A query with no selection, grouping or order returns every row. The cursor indexes used
        // below are positions in the columns array, so index 1 is NUMBER and index 5 is SESSIONID;
        // reordering that array would shift every read.
        Cursor cursor = db.query(tableName, columns, null, null,
                null,
                null,
                null);
        if (cursor != null) {
            NLog.d(TAG, "cursor.size:" + cursor.getCount());
            while (cursor.moveToNext()) {
                try {
                    // A null number becomes "", so the emptiness check below drops both null and
                    // blank numbers before any insert.
                    String number = cursor.isNull(1) ? "" : cursor.getString(1);
                    if (TextUtils.isEmpty(number)) {
                        continue;
                    }
                    // A missing DATE is replaced by the time of migration, so such calls sort as
                    // the newest entries.
                    Date date = cursor.isNull(2) ? new Date() : new Date(cursor.getLong(2));
                    int duration = cursor.isNull(3) ? 0 : cursor.getInt(3);
                    // Null TYPE falls back to 2 and, on the next line, a null SESSIONID falls back
                    // to -1. These fallbacks keep the target columns non-null.
                    int type = cursor.isNull(4) ? 2 : cursor.getInt(4);
                    int sessionId = cursor.isNull(5) ? -1 : cursor.getInt(5);
                    // A number holding several parties separated by ";" is flagged as multi-party;
                    // for example "100;200" gives true and "100" gives false.
                    boolean isMulti = number.contains(";");

                    // The capacity is only an initial size hint; six keys are put and the map
                    // grows as needed.
                    ContentValues values = new ContentValues(5);
                    values.put("NUMBER", number);
                    values.put("DATE", date.getTime());
                    values.put("DURATION", duration);
                    values.put("TYPE", type);
                    values.put("SESSIONID", sessionId);
                    values.put("IS_MULTI", isMulti);
                    // Each row is inserted one at a time through the provider, so the provider's
                    // own insert logic applies to every copied call.
                    context.getContentResolver().insert(CallLogContentProvider.CONTENT_URI, values);
                } catch (Exception e) {
                    NLog.e(TAG, "error when copy call log");
                }

            }
            // Reached after the loop ends normally. An exception from moveToNext itself would
            // bypass it, because only the row body is guarded.
            cursor.close();
        }
    }

    /**
     * CAPABILITY
     */
    private static void copyCapabilities(Context context, SQLiteDatabase db, SQLiteDatabase ucpDb) {
        NLog.d(TAG, "capability");
        String tableName = "CAPABILITY";
        String[] columns = {"_id", "PHONE_NUMBER", "CAPABILITY"};
        // Column positions: 1 is PHONE_NUMBER and 2 is CAPABILITY.
        Cursor cursor = db.query(tableName, columns, null, null,
                null,
                null,
                null);
        if (cursor != null) {
            NLog.d(TAG, "cursor.size:" + cursor.getCount());

            while (cursor.moveToNext()) {
                try {
                    String phoneNumber = cursor.isNull(1) ? "" : cursor.getString(1);
                    // Rows without a phone number are not copied; a null capability is stored as
                    // 0.
                    if (TextUtils.isEmpty(phoneNumber)) {
                        continue;
                    }
                    int capability = cursor.isNull(2) ? 0 : cursor.getInt(2);
                    ContentValues values = new ContentValues(2);
                    values.put("PHONE_NUMBER", phoneNumber);
                    values.put("CAPABILITY", capability);

                    context.getContentResolver().insert(CapabilityContentProvider.CONTENT_URI, values);
                } catch (Exception e) {
                    NLog.e(TAG, "error in copying capability");
                }

            }
            cursor.close();
        }
    }

    /**
     * CONTACT
     */
    private static void copyContacts(Context context, SQLiteDatabase db, SQLiteDatabase ucpDb) {
        NLog.d(TAG, "capability");
        String tableName = "CONTACT";
        // Column positions 1 to 4 map to NAME, URI, INFO and ASCIINAME in that order.
        String[] columns = {"_id", "NAME", "URI", "INFO", "ASCIINAME"};
        Cursor cursor = db.query(tableName, columns, null, null,
                null,
                null,
                null);
        if (cursor != null) {
            NLog.d(TAG, "cursor.size:" + cursor.getCount());

            // Unlike the other copies, no row is skipped here. Null columns are put as null
            // values, so contacts with missing fields are still inserted.
            while (cursor.moveToNext()) {
                try {
                    String name = cursor.isNull(1) ? null : cursor.getString(1);
                    String uri = cursor.isNull(2) ? null : cursor.getString(2);
                    String info = cursor.isNull(3) ? null : cursor.getString(3);
                    String asciiName = cursor.isNull(4) ? null : cursor.getString(4);

                    // Four keys are put, matching the capacity hint.
                    ContentValues values = new ContentValues(4);
                    values.put("NAME", name);
                    values.put("URI", uri);
                    values.put("INFO", info);
                    values.put("ASCIINAME", asciiName);

                    context.getContentResolver().insert(ContactContentProvider.CONTENT_URI, values);
                } catch (Exception e) {
                    NLog.e(TAG, "error in copying contact");
                }
            }
            cursor.close();
        }
    }


    /**
     * FAVORITE
     */
    private static void copyFavorites(Context context, SQLiteDatabase db, SQLiteDatabase ucpDb) {
        NLog.d(TAG, "favorite");
        String tableName = "FAVORITE";
        // Only CONTACT_LOOKUP is carried over. The legacy _id is read into the cursor but never
        // written, so the target assigns its own keys.
        String[] columns = {"_id", "CONTACT_LOOKUP"};
        Cursor cursor = db.query(tableName, columns, null, null,
                null,
                null,
                null);
        if (cursor != null) {
            NLog.d(TAG, "cursor.size:" + cursor.getCount());

            while (cursor.moveToNext()) {
                try {
                    String contactLookup = cursor.isNull(1) ? null : cursor.getString(1);
                    // Entries with a null or empty lookup key are dropped.
                    if (TextUtils.isEmpty(contactLookup)) {
                        continue;
                    }

                    ContentValues values = new ContentValues(1);
                    values.put("CONTACT_LOOKUP", contactLookup);

                    context.getContentResolver().insert(FavoriteContentProvider.CONTENT_URI, values);
                } catch (Exception e) {
                    NLog.e(TAG, "error in copying favorite");
                }
            }
            cursor.close();
        }
    }

    /**
     * GROUPS
     */
    private static void copyGroups(Context context, SQLiteDatabase db, SQLiteDatabase ucpDb) {
        NLog.d(TAG, "group");
        String tableName = "GROUPS";
        // Column 1 is the group URI and column 2 its display name.
        String[] columns = {"_id", "URI", "NAME"};
        Cursor cursor = db.query(tableName, columns, null, null,
                null,
                null,
                null);
        if (cursor != null) {
            NLog.d(TAG, "cursor.size:" + cursor.getCount());

            while (cursor.moveToNext()) {
                try {
                    String uri = cursor.isNull(1) ? null : cursor.getString(1);
                    // A group without a URI is skipped, because the URI is its identity in the
                    // target and is used for suffixing below.
                    if (TextUtils.isEmpty(uri)) {
                        continue;
                    }
                    String name = cursor.isNull(2) ? null : cursor.getString(2);

                    // Bare group identifiers are qualified with the fixed group domain suffix. For
                    // example "1234" becomes "1234@" plus that domain, while "1234@x" is left
                    // unchanged. The same rule is applied to group members, conversations and
                    // messages, so references across tables still match.
                    if (!uri.contains("@")) {
                        uri += "@group.obvalin.com";
                    }

                    ContentValues values = new ContentValues(1);
                    // A null group name is stored as an empty string.
                    values.put("NAME", name == null ? "" : name);
                    values.put("URI", uri);

                    context.getContentResolver().insert(GroupsContentProvider.CONTENT_URI, values);
                } catch (Exception e) {
                    NLog.e(TAG, "error in copying group");
                }
            }
            cursor.close();
        }
    }


    /**
     * GROUP_MEMBER
     */
    private static void copyGroupMembers(Context context, SQLiteDatabase db, SQLiteDatabase ucpDb) {
        NLog.d(TAG, "group");
        String tableName = "GROUP_MEMBER";
        // Column positions: 1 GROUP_URI, 2 member URI, 3 NAME, 4 EXTENSIONS, which carries the
        // role as JSON.
        String[] columns = {"_id", "GROUP_URI", "URI", "NAME", "EXTENSIONS"};
        Cursor cursor = db.query(tableName, columns, null, null,
                null,
                null,
                null);
        if (cursor != null) {
            NLog.d(TAG, "cursor.size:" + cursor.getCount());

            while (cursor.moveToNext()) {
                try {
                    // GROUP_URI is read without a null check. A null value makes the contains call
                    // below throw, and the row is skipped by the catch.
                    String groupUri = cursor.getString(1);
                    String uri = cursor.getString(2);
                    String name = cursor.isNull(3) ? null : cursor.getString(3);
                    String extensions = cursor.isNull(4) ? null : cursor.getString(4);
                    // The role is parsed from the extensions JSON. A missing or unmappable role
                    // falls back to PARTICIPANT, and malformed JSON throws, which skips the row.
                    GroupRole role = parseGroupRole(extensions);
                    if (role == null) role = GroupRole.PARTICIPANT;

                    // Uses the same suffix rule as copyGroups, so a member's GROUP_URI equals the
                    // URI stored for its group.
                    if (!groupUri.contains("@")) {
                        groupUri += "@group.obvalin.com";
                    }

                    ContentValues values = new ContentValues(4);
                    values.put("GROUP_URI", groupUri);
                    values.put("URI", uri);
                    values.put("NAME", name == null ? "" : name);
                    values.put("ROLE", role.getValue());

                    context.getContentResolver().insert(GroupMemberContentProvider.CONTENT_URI, values);
                } catch (Exception e) {
                    NLog.e(TAG, "error in copying group");
                }
            }
            cursor.close();
        }
    }

    /**
     * CONVERSATION
     */
    private static void copyConversations(Context context, SQLiteDatabase db, SQLiteDatabase ucpDb) {
        NLog.d(TAG, "conversation");
        String tableName = "CONVERSATION";
        String[] columns = {"_id", "NUMBER", "UN_READ_COUNT", "TIME", "DESCRIPTION", "MESSAGE_ID",
                "DIRECTION", "CHAT_TYPE", "STATUS", "EXTENSIONS", "OWNER"};
        Cursor cursor = db.query(tableName, columns, null, null,
                null,
                null,
                null);
        if (cursor != null) {
            NLog.d(TAG, "cursor.size:" + cursor.getCount());

            while (cursor.moveToNext()) {
                try {
                    // The legacy id and, below, the unread count are read but discarded. The
                    // target gets a fresh key and an unread count of 0.
                    cursor.getLong(0);
                    String number = cursor.getString(1);
                    if (!cursor.isNull(2)) {
                        cursor.getInt(2);
                    }
                    Date time = cursor.isNull(3) ? new Date() : new Date(cursor.getLong(3));
                    String description = cursor.isNull(4) ? null : cursor.getString(4);
                    String messageId = cursor.isNull(5) ? null : cursor.getString(5);
                    // Nulls here are resolved when the values are built: a missing direction
                    // becomes In, a missing status becomes received, and a missing chat type has
                    // already become SINGLE on the next line.
                    Direction direction = cursor.isNull(6) ? null : Direction.valueOf(cursor.getInt(6));
                    ChatType chatType = cursor.isNull(7) ? ChatType.SINGLE : ChatType.fromInt(cursor.getInt(7));
                    Status status = cursor.isNull(8) ? null : Status.valueOf(cursor.getInt(8));
                    // The legacy extensions are not copied as they are. They are only used to pull
                    // out the group name for SUBJECT, and EXTENSIONS itself is written as an empty
                    // string.
                    String extensions = cursor.isNull(9) ? null : cursor.getString(9);
                    String owner = cursor.isNull(10) ? null : cursor.getString(10);

                    // Only GROUP conversations get the domain suffix. Single and broadcast numbers
                    // are kept as they are, so the duplicate lookup below uses the same qualified
                    // number that will be inserted.
                    if (chatType.value() == ChatType.GROUP.value() && !number.contains("@")) {
                        number += "@group.obvalin.com";
                    }
                    ContentValues values = new ContentValues(10);
                    values.put("NUMBER", number);
                    values.put("UN_READ_COUNT", 0); // 清除未读消息
                    values.put("TIME", time.getTime());
                    values.put("DESCRIPTION", description);
                    values.put("MESSAGE_ID", messageId);
                    values.put("DIRECTION", direction == null ? Direction.In.getValue() : direction.getValue());
                    values.put("CHAT_TYPE", chatType == null ? ChatType.SINGLE.value() : chatType.value());
                    values.put("STATUS", status == null ? Status.received.getValue() : status.getValue());
                    values.put("EXTENSIONS", "");
                    String subject = "";
                    // Broadcast and group conversations take their subject from the "group_name"
                    // key of the legacy extensions, or the localized unknown label; other chat
                    // types get an empty subject.
                    if (chatType.value() == ChatType.BROADCAST.value()
                            || chatType.value() == ChatType.GROUP.value()) {
                        subject = getGroupName(context, extensions);
                    }
                    values.put("SUBJECT", subject);
                    values.put("OWNER", owner);

                    // Matches existing conversations on both number and chat type, so the same
                    // number can exist once as a single chat and once as a group.
                    String selection = ConversationDao.Properties.Number.columnName
                            + " = ? "
                            + " AND "
                            + ConversationDao.Properties.ChatType.columnName
                            + " = ? ";
                    // Skips the insert when a conversation with this number and chat type is
                    // already present, whether it came from an earlier legacy row or was already
                    // in the target. The first copy wins.
                    Cursor query = context.getContentResolver().query(ConversationContentProvider.CONTENT_URI, ConversationDao.columns, selection, new String[]{number, String.valueOf(chatType.value())}, null);
                    // When the provider returns no cursor, the insert still happens, so nothing is
                    // lost but no duplicate check is made.
                    if (query == null) {
                        context.getContentResolver().insert(ConversationContentProvider.CONTENT_URI, values);
                    } else {
                        if (!query.moveToFirst()) {
                            context.getContentResolver().insert(ConversationContentProvider.CONTENT_URI, values);
                        }
                        query.close();
                    }
                } catch (Exception e) {
                    NLog.e(TAG, "error in copying conversation");
                }
            }
            cursor.close();
        }
    }

    /**
     * CHAT_INFO
     */
    private static void copyChatInfos(Context context, SQLiteDatabase db, SQLiteDatabase ucpDb) {
        NLog.d(TAG, "chatInfo");
        String tableName = "CHAT_INFO";
        // Sixteen columns are read by position; 14 (CONVERSATION_ID) is read and dropped, because
        // messages are linked again by MessageHelper rather than by the legacy conversation id.
        String[] columns = {"_id", "CONTRIBUTION_ID", "IMDN_ID", "MSG_FROM", "MSG_TO",
                "RECEIVE_TIME", "TIME", "IS_SEEN", "IS_READ", "IS_BURN", "CONTENT",
                "CHAT_TYPE", "CONTENT_TYPE", "STATUS", "CONVERSATION_ID", "EXTENSIONS"};
        Cursor cursor = db.query(tableName, columns, null, null,
                null,
                null,
                null);
        if (cursor != null) {
            NLog.d(TAG, "cursor.size:" + cursor.getCount());

            while (cursor.moveToNext()) {
                try {
                    cursor.getLong(0);
                    // A null contribution id becomes "" here, while the saved-message copy keeps
                    // it null.
                    String contributionId = cursor.isNull(1) ? "" : cursor.getString(1);
                    String imdnId = cursor.getString(2);
                    String msgFrom = cursor.isNull(3) ? null : cursor.getString(3);
                    String msgTo = cursor.isNull(4) ? null : cursor.getString(4);
                    Date receiveTime = cursor.isNull(5) ? new Date() : new Date(cursor.getLong(5));
                    Date time = cursor.isNull(6) ? new Date() : new Date(cursor.getLong(6));
                    // Null flags are read as true for IS_SEEN and IS_READ, so old messages with no
                    // flag are not shown as unseen or unread; IS_BURN defaults to false.
                    boolean isSeen = cursor.isNull(7) || cursor.getShort(7) != 0;
                    boolean isRead = cursor.isNull(8) || cursor.getShort(8) != 0;
                    boolean isBurn = !cursor.isNull(9) && cursor.getShort(9) != 0;
                    String content = cursor.isNull(10) ? "" : cursor.getString(10);
                    ChatType chatType = cursor.isNull(11) ? null : ChatType.fromInt(cursor.getInt(11));
                    ContentType contentType = cursor.isNull(12) ? null : ContentType.fromInt(cursor.getInt(12));
                    Status status = cursor.isNull(13) ? null : Status.valueOf(cursor.getInt(13));
                    cursor.getString(14);
                    String extensions = cursor.isNull(15) ? null : cursor.getString(15);

                    // Group message recipients get the same domain suffix as group and
                    // conversation URIs, so each message still points at its converted group.
                    if (chatType.value() == ChatType.GROUP.value() && !msgTo.contains("@")) {
                        msgTo += "@group.obvalin.com";
                    }

                    // Attachment and media details live in the legacy EXTENSIONS JSON. When
                    // parsing yields null, an empty ChatExtensions is used so the getters below
                    // can still be called.
                    DBHelper.ChatExtensions chatExtensions = JsonUtils.fromJson(extensions, DBHelper.ChatExtensions.class);
                    if (chatExtensions == null) {
                        chatExtensions = new DBHelper.ChatExtensions();
                    }
                    // Type-specific fields start empty and are filled only by the matching
                    // content-type branch below. isFinish stays true and localPath stays "" for
                    // types without a file.
                    String audioDuration = "";
                    String locationAddress = "";
                    String vcardName = "";
                    String filePath = chatExtensions.getFilePath();
                    String filename = chatExtensions.getFileName();
                    String fileRange = String.valueOf(chatExtensions.getFileRange());
                    Integer fileSize = chatExtensions.getFileSize();
                    String fileHash = chatExtensions.getFileHash();
                    Boolean isFinish = true;
                    Boolean isGroupRefresh = false;
                    String localPath = "";
                    // Direction comes from status: a null or received status asks
                    // DBHelper.isFromMe about the sender, giving Out for the local user and In
                    // otherwise. Any other status is treated as outgoing. For example, received
                    // from another number gives In, and a sent status gives Out.
                    Direction direction = status == null
                            || status.getValue() == Status.received.getValue() ? (DBHelper.isFromMe
                            (msgFrom) ? Direction.Out : Direction.In) : Direction.Out;
                    // needReport simply mirrors the read flag.
                    Boolean needReport = isRead;
                    String transferReporterId = chatExtensions.getTransferId();

                    if (contentType.value() == ContentType.AUDIO.value()) {
                        audioDuration = chatExtensions.getAudioDuration();
                    } else if (contentType.value() == ContentType.LOCATION.value()) {
                        locationAddress = chatExtensions.getLocationAddress();
                    } else if (contentType.value() == ContentType.VCARD.value()) {
                        vcardName = chatExtensions.getVcardName();
                    } else if (contentType.value() == ContentType.PICTURE.value()) {
                        // A finished picture keeps its stored file path as the local path. An
                        // unfinished one takes both localPath and filePath from the message
                        // content, so the copied record points at the content value instead of the
                        // extension's path.
                        isFinish = chatExtensions.isFinish();
                        if (isFinish) {
                            localPath = chatExtensions.getFilePath();
                        } else {
                            localPath = content;
                            filePath = localPath;
                        }
                    } else if (contentType.value() == ContentType.VIDEO.value()) {
                        // Videos copy the finish flag but always use the extension's file path as
                        // the local path.
                        isFinish = chatExtensions.isFinish();
                        localPath = chatExtensions.getFilePath();
                    }

                    // Builds the target message with no id, so the store assigns one. It is tagged
                    // with the current login number from LoginState and MessageType.NONE, and the
                    // remaining arguments follow ChatInfo's constructor order exactly.
                    ChatInfo chatInfo = new ChatInfo(null, contributionId, imdnId, msgFrom, msgTo, receiveTime, time,
                            isSeen, isRead, isBurn, content, chatType, contentType, status, null, "",
                            audioDuration, locationAddress, filePath, filename, fileRange, vcardName,
                            fileSize, fileHash, isFinish, isGroupRefresh, localPath, direction, needReport, transferReporterId, null, LoginState.getNumber(), MessageType.NONE);

                    // MessageHelper performs the insert through the ContentResolver, so any logic
                    // it applies to new messages applies here as well.
                    MessageHelper.insertMessage(context.getContentResolver(), chatInfo);
                } catch (Exception e) {
                    NLog.e(TAG, "error in copying chatInfo");
                }
            }
            cursor.close();
        }
    }

    /**
     * CHAT_SAVED
     */
    private static void copyFavoriteChatInfos(Context context, SQLiteDatabase db, SQLiteDatabase ucpDb) {
        NLog.d(TAG, "chatInfoFavorite");
        String tableName = "CHAT_SAVED";
        // Same layout as CHAT_INFO plus SAVED_TIME at position 16; the row conversion below
        // matches copyChatInfos except for how it treats the contribution id and the saved time.
        String[] columns = {"_id", "CONTRIBUTION_ID", "IMDN_ID", "MSG_FROM", "MSG_TO",
                "RECEIVE_TIME", "TIME", "IS_SEEN", "IS_READ", "IS_BURN", "CONTENT",
                "CHAT_TYPE", "CONTENT_TYPE", "STATUS", "CONVERSATION_ID", "EXTENSIONS", "SAVED_TIME"};
        Cursor cursor = db.query(tableName, columns, null, null,
                null,
                null,
                null);
        if (cursor != null) {
            NLog.d(TAG, "cursor.size:" + cursor.getCount());

            while (cursor.moveToNext()) {
                try {
                    cursor.getLong(0);
                    // A null contribution id stays null here, unlike copyChatInfos, which turns it
                    // into "".
                    String contributionId = cursor.isNull(1) ? null : cursor.getString(1);
                    String imdnId = cursor.getString(2);
                    String msgFrom = cursor.isNull(3) ? null : cursor.getString(3);
                    String msgTo = cursor.isNull(4) ? null : cursor.getString(4);
                    Date receiveTime = cursor.isNull(5) ? new Date() : new Date(cursor.getLong(5));
                    Date time = cursor.isNull(6) ? new Date() : new Date(cursor.getLong(6));
                    boolean isSeen = cursor.isNull(7) || cursor.getShort(7) != 0;
                    boolean isRead = cursor.isNull(8) || cursor.getShort(8) != 0;
                    boolean isBurn = !cursor.isNull(9) && cursor.getShort(9) != 0;
                    String content = cursor.isNull(10) ? "" : cursor.getString(10);
                    ChatType chatType = cursor.isNull(11) ? null : ChatType.fromInt(cursor.getInt(11));
                    ContentType contentType = cursor.isNull(12) ? null : ContentType.fromInt(cursor.getInt(12));
                    Status status = cursor.isNull(13) ? null : Status.valueOf(cursor.getInt(13));
                    cursor.getString(14);
                    String extensions = cursor.isNull(15) ? null : cursor.getString(15);
                    // A missing saved time falls back to the migration time and is passed on as
                    // epoch milliseconds.
                    Date savedTime = cursor.isNull(16) ? new Date() : new Date(cursor.getLong(16));

                    // Same group suffix rule as for regular messages, so saved group messages
                    // reference the converted group URI.
                    if (chatType.value() == ChatType.GROUP.value() && !msgTo.contains("@")) {
                        msgTo += "@group.obvalin.com";
                    }

                    // Unparseable or missing extensions fall back to an empty ChatExtensions, so
                    // attachment fields become whatever its getters return by default.
                    DBHelper.ChatExtensions chatExtensions = JsonUtils.fromJson(extensions, DBHelper.ChatExtensions.class);
                    if (chatExtensions == null) {
                        chatExtensions = new DBHelper.ChatExtensions();
                    }
                    String audioDuration = "";
                    String locationAddress = "";
                    String vcardName = "";
                    String filePath = chatExtensions.getFilePath();
                    String filename = chatExtensions.getFileName();
                    String fileRange = String.valueOf(chatExtensions.getFileRange());
                    Integer fileSize = chatExtensions.getFileSize();
                    String fileHash = chatExtensions.getFileHash();
                    Boolean isFinish = true;
                    Boolean isGroupRefresh = false;
                    String localPath = "";
                    // Uses the same direction rule as copyChatInfos: received or missing status
                    // defers to DBHelper.isFromMe, and any other status is Out.
                    Direction direction = status == null
                            || status.getValue() == Status.received.getValue() ? (DBHelper.isFromMe
                            (msgFrom) ? Direction.Out : Direction.In) : Direction.Out;
                    Boolean needReport = isRead;
                    String transferReporterId = chatExtensions.getTransferId();

                    if (contentType.value() == ContentType.AUDIO.value()) {
                        audioDuration = chatExtensions.getAudioDuration();
                    } else if (contentType.value() == ContentType.LOCATION.value()) {
                        locationAddress = chatExtensions.getLocationAddress();
                    } else if (contentType.value() == ContentType.VCARD.value()) {
                        vcardName = chatExtensions.getVcardName();
                    } else if (contentType.value() == ContentType.PICTURE.value()) {
                        isFinish = chatExtensions.isFinish();
                        if (isFinish) {
                            localPath = chatExtensions.getFilePath();
                        } else {
                            localPath = content;
                            filePath = localPath;
                        }
                    } else if (contentType.value() == ContentType.VIDEO.value()) {
                        isFinish = chatExtensions.isFinish();
                        localPath = chatExtensions.getFilePath();
                    }

                    // Two empty strings fill the slots that ChatInfo receives as null and "". The
                    // saved time goes in as milliseconds, and the trailing three values are null.
                    FavoriteChatInfo favoriteChatInfo = new FavoriteChatInfo(null, contributionId, imdnId, msgFrom, msgTo, receiveTime, time,
                            isSeen, isRead, isBurn, content, chatType, contentType,
                            status, "", "", audioDuration, locationAddress, filePath, filename,
                            fileRange, vcardName, fileSize, fileHash, isFinish, isGroupRefresh,
                            localPath, direction, needReport, transferReporterId, savedTime.getTime(), null, null, null);
                    // FavoriteChatInfo.insert handles the write, taking the Context instead of a
                    // ContentResolver.
                    FavoriteChatInfo.insert(context, favoriteChatInfo);
                } catch (Exception e) {
                    NLog.e(TAG, "error in copying chatInfoFavorite");
                }
            }
            cursor.close();
        }
    }

    /**
     * PROFILE
     */
    private static void copyProfiles(Context context, SQLiteDatabase db, SQLiteDatabase ucpDb) {
        NLog.d(TAG, "profile");
        String tableName = "PROFILE";
        // Thirteen columns; HEAD_ICON (9) and TWO_DIMENSION_CODE_CARD_ICON (11) are blobs, and
        // EXTENSION (12) is read but replaced with "".
        String[] columns = {"_id", "MOBILE", "COMM_ADDR", "NAME", "BIRTH", "ADDRESS", "CAREER",
                "ETAG", "ETAG_ICON", "HEAD_ICON", "ETAG_TWO_DIMENSION_CODE_CARD",
                "TWO_DIMENSION_CODE_CARD_ICON", "EXTENSION"};
        Cursor cursor = db.query(tableName, columns, null, null,
                null,
                null,
                null);
        if (cursor != null) {
            NLog.d(TAG, "cursor.size:" + cursor.getCount());

            while (cursor.moveToNext()) {
                try {
                    // The legacy MOBILE column becomes NUMBER in the target; it is read without a
                    // null check and stored as read.
                    String mobile = cursor.getString(1);
                    String commAddr = cursor.isNull(2) ? null : cursor.getString(2);
                    String name = cursor.isNull(3) ? null : cursor.getString(3);
                    String birth = cursor.isNull(4) ? null : cursor.getString(4);
                    String address = cursor.isNull(5) ? null : cursor.getString(5);
                    String career = cursor.isNull(6) ? null : cursor.getString(6);
                    String etag = cursor.isNull(7) ? null : cursor.getString(7);
                    String photoETag = cursor.isNull(8) ? null : cursor.getString(8);
                    // Null image blobs become zero-length arrays rather than null, for both the
                    // photo and the QR code.
                    byte[] photo = cursor.isNull(9) ? new byte[]{} : cursor.getBlob(9);
                    String qrCodeEtag = cursor.isNull(10) ? null : cursor.getString(10);
                    byte[] qrCode = cursor.isNull(11) ? new byte[]{} : cursor.getBlob(11);
                    if (!cursor.isNull(12)) {
                        cursor.getString(12);
                    }

                    // The capacity hint is smaller than the sixteen keys put below; ContentValues
                    // grows as needed.
                    ContentValues values = new ContentValues(4);
                    values.put("NUMBER", mobile);
                    values.put("COMM_ADDR", commAddr);
                    values.put("NAME", name == null ? "" : name);
                    values.put("BIRTH", birth);
                    values.put("ADDRESS", address);
                    values.put("CAREER", career);
                    values.put("ETAG", etag);
                    values.put("PHOTO_ETAG", photoETag);
                    values.put("PHOTO", photo);
                    // Every copied photo and QR code is labelled with the fixed type "image/jpg",
                    // whatever the stored bytes are.
                    values.put("PHOTO_TYPE", "image/jpg");
                    values.put("QR_CODE_ETAG", qrCodeEtag);
                    values.put("QR_CODE", qrCode);
                    values.put("QR_CODE_TYPE", "image/jpg");
                    // The QR flag starts false and UPDATED_TIME starts at 0, so any later check
                    // based on these sees the migrated profile as not yet refreshed.
                    values.put("QR_CODE_FLAG", false);
                    values.put("EXTENSION", "");
                    values.put("UPDATED_TIME", 0); //default

                    context.getContentResolver().insert(ProfileContentProvider.CONTENT_URI, values);
                } catch (Exception e) {
                    NLog.e(TAG, "error in copying profile");
                }

            }
            cursor.close();
        }
    }

    /**
     * Returns the value under "group_name" in the extension JSON, or the localized unknown label
     * when the text is empty, the key is missing or null, or the JSON cannot be parsed. For
     * example, {"group_name":"Team"} gives "Team" and "{}" gives the unknown label.
     */
    private static String getGroupName(Context context, String extension) {
        String name;

        if (TextUtils.isEmpty(extension)) {
            name = context.getString(R.string.rt_unknown);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(extension);
                String subjectKey = "group_name";
                if (jsonObject.isNull(subjectKey)) {
                    name = context.getString(R.string.rt_unknown);
                } else {
                    name = jsonObject.getString(subjectKey);
                }
            } catch (Exception e) {
                name = context.getString(R.string.rt_unknown);
            }
        }
        return name;
    }

    /**
     * Target type for Gson in parseGroupRole; a member extension of {"a":1} yields a holder whose
     * getRole returns 1.
     */
    static class GroupRoleHolder {
        // Gson reads this field by its name
        private int a;

        /**
         * Gson can still build this type through its private no-argument constructor by
         * reflection.
         */
        private GroupRoleHolder() {}

        public int getRole() {
            return a;
        }
    }

    /**
     * A null extension makes Gson return null, which leaves PARTICIPANT. Malformed JSON throws
     * from fromJson, and copyGroupMembers catches it and skips the row. A fresh Gson is created on
     * every call.
     */
    private static GroupRole parseGroupRole(String extensions) {
        Gson gson = new Gson();
        GroupRoleHolder holder = gson.fromJson(extensions, GroupRoleHolder.class);
        GroupRole result = GroupRole.PARTICIPANT;
        if (holder != null) {
            result = GroupRole.valueOf(holder.getRole());
        }
        return result;
    }
}
