/*
 * Wraps a stored chat record (a `ChatInfo`) together with a thread id and a source type
 * (`TYPE_RCS`, `TYPE_SMS` or `TYPE_MMS`), and builds such wrappers from database cursors.
 * `readFromMergeCursor` inspects the cursor's column names and hands off to one of three readers:
 * `ChatInfo.readEntity`, the fixed SMS projection reader, or the combined MMS/SMS reader. Both
 * cursor readers turn a row into a single-chat text `ChatInfo`, deriving status, direction, sender
 * and receiver in the same way. The wrapper also lazily parses and caches card content from the
 * message body. `getSmsTable` and `getPduTable` pick table or view names from the platform version
 * and the default-SMS-app check.
 */
package com.obvalin.rongtalk.message;

import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.utils.JsonUtils;
import com.quavora.ucp.data.CardContent;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Direction;
import com.quavora.ucp.data.Status;

import java.util.Date;

/**
 * ChatInfoWrapper.java : 消息记录
 */
public class ChatInfoWrapper implements Cloneable {
    public static final String MMS_URI_ALL = "content://mms/";
    public static final String SMS_URI_ALL = "content://sms/";

    public static final String TABLE_SMS = "sms";
    public static final String VIEW_SMS_RESTRICTED = "sms_restricted";
    public static final String TABLE_PDU = "pdu";
    public static final String VIEW_PDU_RESTRICTED = "pdu_restricted";

    public static final int TYPE_RCS = 1;
    public static final int TYPE_SMS = 2;
    public static final int TYPE_MMS = 3;

    /**
     * Column order must match the `SMS_ALL_COLUMNS_INDEX_*` constants below, because
     * `readFromSmsCursor` reads by position and not by name.
     */
    public static final String[] SMS_PROJECTION_ALL = new String[] {"_id", "thread_id", "address", "person", "date",
            "protocol", "read", "status", "type", "reply_path_present", "subject", "body", "service_center", "locked",
            "error_code", "seen"};

    public static final int SMS_ALL_COLUMNS_INDEX_ID = 0;
    public static final int SMS_ALL_COLUMNS_INDEX_THREAD_ID = 1;
    public static final int SMS_ALL_COLUMNS_INDEX_ADDRESS = 2;
    public static final int SMS_ALL_COLUMNS_INDEX_PERSON = 3;
    public static final int SMS_ALL_COLUMNS_INDEX_DATE = 4;
    public static final int SMS_ALL_COLUMNS_INDEX_PROTOCOL = 5;
    public static final int SMS_ALL_COLUMNS_INDEX_READ = 6;
    public static final int SMS_ALL_COLUMNS_INDEX_STATUS = 7;
    public static final int SMS_ALL_COLUMNS_INDEX_TYPE = 8;
    public static final int SMS_ALL_COLUMNS_INDEX_REPLY_PATH_PRESENT = 9;
    public static final int SMS_ALL_COLUMNS_INDEX_SUBJECT = 10;
    public static final int SMS_ALL_COLUMNS_INDEX_BODY = 11;
    public static final int SMS_ALL_COLUMNS_INDEX_SERVICE_CENTER = 12;
    public static final int SMS_ALL_COLUMNS_INDEX_LOCKED = 13;
    public static final int SMS_ALL_COLUMNS_INDEX_ERROR_CODE = 14;
    public static final int SMS_ALL_COLUMNS_INDEX_SEEN = 15;

    /**
     * Cached result of parsing a card-type body; it is only valid for the current `chatInfo`.
     */
    private ChatInfo chatInfo;
    private CardContent cardContent;
    /**
     * One of the `TYPE_*` constants; `getTimeInMillisecond` depends on it to scale the stored
     * time.
     */
    private int type;
    private long threadId;

    public ChatInfoWrapper() {

    }

    /**
     * Used for rows read from the chat table itself, so the type is fixed to `TYPE_RCS`.
     */
    public ChatInfoWrapper(ChatInfo chatInfo) {
        this.chatInfo = chatInfo;
        this.type = TYPE_RCS;
    }

    public ChatInfoWrapper(ChatInfo chatInfo, long threadId, int type) {
        this.chatInfo = chatInfo;
        this.type = type;
        // Any non-positive type falls back to `TYPE_SMS`; `readFromSmsCursor` passes 0 on purpose
        // to land here.
        if (type <= 0) {
            this.type = TYPE_SMS;
        }
        this.threadId = threadId;
    }

    public ChatInfo getChatInfo() {
        return this.chatInfo;
    }

    public void setChatInfo(ChatInfo chatInfo) {
        this.chatInfo = chatInfo;
        // Drops the cached card so that `getCardContent` parses the new message's body rather than
        // returning the old one.
        this.cardContent = null;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    /**
     * Returns 0 when there is no message. For `TYPE_MMS` the stored time is treated as seconds, so
     * a stored 1500 becomes 1,500,000 ms; the other types are returned as stored.
     */
    public long getTimeInMillisecond() {
        if (chatInfo == null) return 0L;
        long time = chatInfo.getTime().getTime();
        if (this.type == TYPE_MMS) {
            time = time * 1000L;
        }
        return time;
    }

    /**
     * Chooses a reader by the columns present. With no `thread_id`, the row is a chat-table entity
     * (RCS). With `thread_id` but no `transport_type`, it is an SMS-projection row. With both, it
     * is a combined MMS/SMS row.
     */
    public static ChatInfoWrapper readFromMergeCursor(Cursor cursor) {
        if (cursor == null) return null;

        int threadColumnIndex = cursor.getColumnIndex("thread_id");
        if (threadColumnIndex < 0) {
            ChatInfo chatInfo = ChatInfo.readEntity(cursor);
            return new ChatInfoWrapper(chatInfo);
        }

        int typeColumnIndex = cursor.getColumnIndex("transport_type");
        if (typeColumnIndex < 0) {
            return readFromSmsCursor(cursor);
        }

        return readFromMmsSmsCursor(cursor);
    }

    /**
     * Reads by fixed index, so the cursor must have been queried with `SMS_PROJECTION_ALL` in that
     * exact column order.
     */
    public static ChatInfoWrapper readFromSmsCursor(Cursor cursor) {
        if (cursor == null) return null;
        // Position -1 (before first) is moved onto the first row, and position 0 is already there;
        // a cursor at a later row is read where it stands.
        if (cursor.getPosition() <= 0 && cursor.getCount() > 0) {
            cursor.moveToFirst();
        }

        long threadId = cursor.getLong(SMS_ALL_COLUMNS_INDEX_THREAD_ID);

        long messageId = cursor.getLong(SMS_ALL_COLUMNS_INDEX_ID);

        String address = cursor.getString(SMS_ALL_COLUMNS_INDEX_ADDRESS);

        int seenInt = cursor.getInt(SMS_ALL_COLUMNS_INDEX_SEEN);
        boolean seen = (seenInt == 1);

        boolean isRead = (cursor.getInt(SMS_ALL_COLUMNS_INDEX_READ) == 1);

        long sendTime = cursor.getLong(SMS_ALL_COLUMNS_INDEX_DATE);

        String body = cursor.getString(SMS_ALL_COLUMNS_INDEX_BODY);

        int type = cursor.getInt(SMS_ALL_COLUMNS_INDEX_TYPE);

        int status = cursor.getInt(SMS_ALL_COLUMNS_INDEX_STATUS);

        int errorCode = cursor.getInt(SMS_ALL_COLUMNS_INDEX_ERROR_CODE);

        Status state;
        // The status column decides first, then the message type.
        if (status == 0) {
            state = Status.received;
        } else if (status == 64) {
            state = Status.sending;
        } else if (status == 128) {
            state = Status.failed;
        } else {
            if (type == 5) {
                state = Status.failed;
            } else if (type == 6) {
                state = Status.sending;
            } else if (type == 1) {
                state = Status.received;
            } else if (type == 2) {
                state = Status.sent;
            } else if (type == 3) {
                state = Status.draft;
            } else if (type == 4) {
                state = Status.sending;
            }
            // Default to sent.
            else {
                state = Status.sent;
            }
        }
        Direction direction = Direction.Out;
        // Only type 1 counts as incoming; every other type, drafts and failures included, is
        // treated as outgoing.
        boolean me = (type != 1);
        if (me) {
            direction = Direction.Out;
        } else {
            direction = Direction.In;
        }

        String sender = null;
        String reporver = null;
        // The logged-in user's number fills whichever side is not the row's `address`, so the peer
        // is always `address`.
        if (me) {
            sender = LoginState.getNumber();
            reporver = address;
        } else {
            sender = address;
            reporver = LoginState.getNumber();
        }

        ChatInfo chatinfo = new ChatInfo(messageId);
        chatinfo.setConversationId(String.valueOf(threadId));
        chatinfo.setMsgFrom(sender);
        chatinfo.setMsgTo(reporver);
        // The row id doubles as the message id and the IMDN id, so both are unique only within
        // this SMS table.
        chatinfo.setImdnId(String.valueOf(messageId));
        chatinfo.setChatType(ChatType.SINGLE);
        chatinfo.setContentType(ContentType.TEXT);
        chatinfo.setTime(new Date(sendTime));
        chatinfo.setReceiveTime(new Date(sendTime));
        chatinfo.setDirection(direction);
        chatinfo.setIsOpened(isRead);
        chatinfo.setIsRead(isRead);
        chatinfo.setIsSeen(seen);
        chatinfo.setContent(body);
        chatinfo.setStatus(state);
        chatinfo.setIsBurn(false);
        // Passing type 0 makes the constructor store `TYPE_SMS`.
        return new ChatInfoWrapper(chatinfo, threadId, 0);
    }

    /**
     * Reads the combined projection by position: 0 id, 1 transport type, 2 thread id, 3 address, 4
     * body, 5 time, 7 read flag, 8 message type, 9 status. Returns null for an empty cursor and
     * reads whatever row the cursor is on.
     */
    public static ChatInfoWrapper readFromMmsSmsCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) return null;

        long threadId = cursor.getLong(2);
        long messageId = cursor.getLong(0);
        String address = cursor.getString(3);
        int seenInt = cursor.getInt(7);
        boolean seen = (seenInt == 1);
        boolean isRead = (cursor.getInt(7) == 1);
        long receiveTime = cursor.getLong(5);
        String body = cursor.getString(4);
        int type = cursor.getInt(8);
        int status = -1;
        // When reading the status column throws, status stays -1; that matches none of the status
        // checks, so the message type alone decides the state.
        try {
            status = cursor.getInt(9);
        } catch (Exception e) {
            // the status column may be missing; keep -1
        }

        Status state = null;
        // The status column decides first, then the message type.
        if (status == 0) {
            state = Status.received;
        } else if (status == 64) {
            state = Status.sending;
        } else if (status == 128) {
            state = Status.failed;
        } else {
            if (type == 5) {
                state = Status.failed;
            } else if (type == 6) {
                state = Status.sending;
            } else if (type == 1) {
                state = Status.received;
            } else if (type == 2) {
                state = Status.sent;
            } else if (type == 3) {
                state = Status.draft;
            } else if (type == 4) {
                state = Status.sending;
            }
            // Default to sent.
            else {
                state = Status.sent;
            }
        }
        Direction direction = Direction.Out;
        boolean me = (type != 1);
        if (me) {
            direction = Direction.Out;
        } else {
            direction = Direction.In;
        }

        String sender = null;
        String reporver = null;
        if (me) {
            sender = LoginState.getNumber();
            reporver = address;
        } else {
            sender = address;
            reporver = LoginState.getNumber();
        }

        ChatInfo chatinfo = new ChatInfo(messageId);
        chatinfo.setConversationId(String.valueOf(threadId));
        chatinfo.setMsgFrom(sender);
        chatinfo.setMsgTo(reporver);
        chatinfo.setImdnId(String.valueOf(messageId));
        chatinfo.setChatType(ChatType.SINGLE);
        chatinfo.setContentType(ContentType.TEXT);
        chatinfo.setTime(new Date(receiveTime));
        chatinfo.setReceiveTime(new Date(receiveTime));
        chatinfo.setDirection(direction);
        chatinfo.setIsOpened(isRead);
        chatinfo.setIsRead(isRead);
        chatinfo.setIsSeen(seen);
        chatinfo.setContent(body);
        chatinfo.setStatus(state);
        chatinfo.setIsBurn(false);
        // A transport value of exactly "1" marks an SMS row. Anything else, null included, is
        // taken as MMS, which makes `getTimeInMillisecond` scale the time by 1000.
        String str = cursor.getString(1);
        int wrapperType = (("1".equals(str)) ? TYPE_SMS : TYPE_MMS);

        return new ChatInfoWrapper(chatinfo, threadId, wrapperType);
    }

    @Override
    public ChatInfoWrapper clone() {
        // Copies the message through `MessageUtil.copyMessage` and returns null when that copy is
        // null, so callers must handle a null clone. The cached card is not copied and is
        // re-parsed on demand.
        ChatInfo chatInfo = MessageUtil.copyMessage(getChatInfo());
        if (chatInfo == null) return null;

        ChatInfoWrapper wrapper = new ChatInfoWrapper(chatInfo);
        wrapper.setThreadId(getThreadId());
        // The constructor above forces `TYPE_RCS`, so the original type has to be restored here.
        wrapper.setType(getType());
        return wrapper;
    }

    /**
     * Parses only messages whose content type is CARD and whose body is non-empty. A failed parse
     * is logged and leaves the cache null, so every later call tries to parse again.
     */
    public CardContent getCardContent() {
        if (cardContent != null) {
            return cardContent;
        }

        if (chatInfo == null || chatInfo.getContentType().value() != ContentType.CARD.value()) return null;

        String json = chatInfo.getContent();
        if (TextUtils.isEmpty(json)) return null;

        try {
            cardContent = JsonUtils.fromJson(json, CardContent.class);
        } catch (Exception e) {
            NLog.e("ChatInfoWrapper", e);
        }

        return cardContent;
    }

    @Override
    public String toString() {
        // An empty string, not "null", stands for a wrapper without a message.
        return chatInfo != null ? "wrapper {type = " + type + ", thread id = " + threadId + ", chat = "
                + chatInfo.toString() + "}" : "";
    }

    /**
     * From API level M on, when this app is not the default SMS app, the restricted view name is
     * returned instead of the table name; `getPduTable` applies the same rule.
     */
    public static String getSmsTable() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !MessageUtil
                .isDefaultSmsApp(App.getContext())) ? VIEW_SMS_RESTRICTED : TABLE_SMS;
    }

    public static String getPduTable() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !MessageUtil
                .isDefaultSmsApp(App.getContext())) ? VIEW_PDU_RESTRICTED : TABLE_PDU;
    }
}
