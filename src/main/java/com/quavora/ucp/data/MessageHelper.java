/*
 * Creates, stores and converts chat message records (ChatInfo) through the app's content
 * providers. Outgoing messages start in the pending* methods, which fill a ChatInfo as an
 * outgoing, already-read record with fresh UUID ids and hand it to insertMessage. insertMessage
 * first runs ensureChatInfo, which normalizes addresses, resolves or creates the conversation,
 * fills default ids, times and content, and for broadcasts records the member list, before the
 * provider insert. Incoming SDK session objects become ChatInfo through the from*Session
 * converters, and stored rows go back to SDK message args through fromChatInfo and loadMessageArg.
 * Chat drafts live in a private SharedPreferences file behind a static cache guarded by the class
 * lock, while SMS drafts are rows of type 3 in the system SMS provider.
 */
package com.quavora.ucp.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.obvalin.sdk.args.CardMessageArg;
import com.obvalin.sdk.args.ChatUri;
import com.obvalin.sdk.args.CloudfileMessageArg;
import com.obvalin.sdk.args.FTMessageArg;
import com.obvalin.sdk.args.MessageArg;
import com.obvalin.sdk.args.RedBagArg;
import com.obvalin.sdk.args.TextMessageArg;
import com.obvalin.sdk.args.VemoticonMessageArg;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.enums.DirectedType;
import com.obvalin.sdk.redenvelope.RedEnvelope;
import com.obvalin.sdk.session.CardMessageSession;
import com.obvalin.sdk.session.CloudfileSession;
import com.obvalin.sdk.session.EmoticonSession;
import com.obvalin.sdk.session.FTMessageSession;
import com.obvalin.sdk.session.PubMessageSession;
import com.obvalin.sdk.session.RedBagSession;
import com.obvalin.sdk.session.TextMessageSession;
import com.obvalin.sdk.utils.JsonUtils;
import com.obvalin.sdk.utils.LogUtil;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.ChatInfoContentProvider;
import com.quavora.ucp.ChatInfoDao;
import com.quavora.ucp.ConversationContentProvider;
import com.quavora.ucp.ConversationDao;
import com.quavora.ucp.GroupMemberContentProvider;
import com.quavora.ucp.GroupMemberDao;
import com.quavora.ucp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Utility class to handle RCS message operations.
 */
public class MessageHelper {

    public static final String TAG = "UCP/Message";

    public static final boolean PRINT_LOG = true;

    public static final long NEW_CONVERSATION_ID_FOR_DRAFT = 0;

    public static String wrapDirectedUri(String to) {
        return !TextUtils.isEmpty(to) ? to + "@directed" : "";
    }

    /**
     * Picks the peer address that keys the conversation. For groups the group address in msgTo is
     * kept, except for incoming notifications, which use the sender. For single and other chats an
     * outgoing message keeps msgTo and an incoming one uses msgFrom. For example, an incoming
     * single message from "+1234" to the owner returns "+1234".
     */
    public static String getContactUri(String msgFrom, String msgTo, ChatType chatType, Direction direct, ContentType contentType) {
        if (chatType == ChatType.GROUP) {
            if (contentType == ContentType.NOTIFICATION && direct == Direction.In) {
                msgTo = msgFrom;
            }
        } else if (chatType == ChatType.DIRECTED) {
            // Directed chats ignore direction and always key on the wrapped sender address.
            msgTo = wrapDirectedUri(msgFrom);
        } else {
            if (direct == Direction.Out) {
                // do nothing.
            } else {
                msgTo = msgFrom;
            }
        }
        return msgTo;
    }

    /**
     *  确保ChatInfo中的一组必填字段有正确的值，如果没有则贴上默认值、转换等
     *  Ensure that all fields of chatinfo are valid.
     *
     * @param resolver
     * @param ci
     */
    public static void ensureChatInfo(ContentResolver resolver, ChatInfo ci) {
        // Single-chat addresses are converted to international form so that the same peer written
        // in different forms resolves to the same conversation below. Group, broadcast and other
        // addresses are stored unchanged.
        String to, from;
        if (ci.getChatType() == ChatType.SINGLE) {
            to = NgccTextUtils.getInternationalNumber(ci.getMsgTo());
            from = NgccTextUtils.getInternationalNumber(ci.getMsgFrom());
        } else {
            to = ci.getMsgTo();
            from = ci.getMsgFrom();
        }
        ci.setMsgTo(to);
        ci.setMsgFrom(from);

        // The conversation is resolved only when the caller did not supply one, which is the case
        // whenever a pending* method got a threadId of 0 or less. The key comes from getContactUri
        // over the already-normalized addresses, with a null subject.
        if (TextUtils.isEmpty(ci.getConversationId())) {
            ci.setConversationId(String.valueOf(ensureThreadId(resolver, //
                    getContactUri(from, to, ci.getChatType(), ci.getDirection(), ci.getContentType()), //
                    null, ci.getChatType(), ci.getOwner())));
        }

        // The IMDN id is what later lookups by message id use (changeStatus, changeOwner,
        // isMessageExist), so every stored row gets one even if the source had none.
        if (TextUtils.isEmpty(ci.getImdnId())) {
            Log.i(TAG, "insertMessage() rcs message imdn id is empty");
            ci.setImdnId(UUID.randomUUID().toString());
        }

        // Both timestamps default to the current time when absent. Incoming converters set the
        // send time from the session, so only missing values are filled here.
        if (ci.getReceiveTime() == null) {
            ci.setReceiveTime(new Date());
        }
        if (ci.getTime() == null) {
            ci.setTime(new Date());
        }

        // An empty body is replaced by a summary built without a Context, so the built-in fallback
        // labels are used. For example, an empty PICTURE record gets the picture label. For TEXT
        // and any other type without a case, the empty content comes back unchanged. The content
        // type must be set, because getMessageDescription switches on it.
        if (TextUtils.isEmpty(ci.getContent())) {
            ci.setContent(getMessageDescription(null, ci));
        }

        // Runs after the conversation id has been set above, so fillBroadcastInfo can find the
        // conversation by id and write the member list into the extensions.
        if (ci.getChatType().value() == ChatType.BROADCAST.value()) {
            fillBroadcastInfo(resolver, ci);
        }

        // A missing owner is only logged. The record is still returned to the caller and inserted.
        if (TextUtils.isEmpty(ci.getOwner())) {
            LogUtil.w(MessageHelper.TAG, "Owner is null!");
        }
    }

    /**
     * Insert a DB Message to system
     *
     * @param resolver
     * @param ci
     * @return
     */
    public static Uri insertMessage(ContentResolver resolver, ChatInfo ci) {
        // ensureChatInfo changes the caller's object in place, so after this call the caller sees
        // the resolved conversation id, IMDN id and times as well.
        ensureChatInfo(resolver, ci);
        LogUtil.i(TAG, " ci is " + ci.toString());
        ContentValues values = ci.toContentValues();
        // Single inserts go to the provider URI with a "message" path segment. bulkInsertMessage
        // uses the bare CONTENT_URI instead.
        Uri uri = ChatInfoContentProvider.CONTENT_URI.buildUpon().appendPath("message").build();
        Log.i(TAG, "insertMessage() uri:" + uri + ", values:" + values.toString());
        // Returns whatever the provider gives back from insert, normally the URI of the new row.
        // Callers such as loadMessageArg(Context, Uri) parse the row id from it.
        return resolver.insert(uri, values);
    }

    /**
     * Normalizes every record through ensureChatInfo first, so each one may query or create
     * conversations. All rows then go to the provider in one bulkInsert call. The return value is
     * the row count reported by the provider.
     */
    public static int bulkInsertMessage(ContentResolver resolver, List<ChatInfo> list) {
        ArrayList<ContentValues> vals = new ArrayList<>(list.size());
        for (ChatInfo v : list) {
            ensureChatInfo(resolver, v);
            vals.add(v.toContentValues());
        }
        int count = resolver.bulkInsert(ChatInfoContentProvider.CONTENT_URI, vals.toArray(new ContentValues[0]));
        return count;
    }

    /**
     * Set isOpened = true for specifed message by threadId.
     *
     * @param context
     * @param threadId
     * @return
     */
    public static boolean markAsOpened(Context context, long threadId) {
        // Delegates to ChatInfo for all messages of the conversation with this thread id; the
        // boolean comes from there.
        return ChatInfo.markAsOpened(context, threadId);
    }

    /**
     * Set isRead status true for specifed message.
     *
     * @param context
     * @param threadId
     * @return
     */
    public static boolean markAsRead(Context context, long threadId) {
        return ChatInfo.markAsRead(context, threadId);
    }

    /**
     * Same as the thread-based overload but targets the single message addressed by its content
     * URI.
     */
    public static boolean markAsRead(Context context, Uri msgUri) {
        return ChatInfo.markAsRead(context, msgUri);
    }

    /**
     * Applies to every stored message rather than to one conversation.
     */
    public static boolean markAllAsRead(Context context) {
        return ChatInfo.markAllAsRead(context);
    }

    public static boolean markAllAsSeen(Context context) {
        return ChatInfo.markAllAsSeen(context);
    }

    /**
     * Ensuser the existence of a conversation specified by contactId.
     *
     * @param resolver
     * @param contactId
     * @param subject
     * @param chatType
     * @return
     */
    public static long ensureThreadId(ContentResolver resolver, String contactId, String subject, ChatType chatType, String owner) {
        // Thin wrapper over RcsConversation. Its numeric result becomes the conversation id string
        // in ensureChatInfo and in the per-member copies of pendingBroadcast.
        return RcsConversation.ensureThreadId(resolver, contactId, subject, chatType, owner);
    }

    /**
     * Create a pending red envelope message.
     *
     * @param resolver
     * @param chatType
     * @param from
     * @param to
     * @param content
     * @param subject
     * @param threadId
     * @param needReport
     * @return
     */
    public static Uri pendingRedEnvelope(ContentResolver resolver, ChatType chatType, String from, String to, String content, String subject, long threadId, boolean needReport, String owner, MessageType mtype) {
        // Red envelopes are never burn-after-read, so isBurn is fixed to false. The content is
        // stored as given; getRedEnvelopeMessageDescription and fromChatInfo later parse it as
        // RedEnvelope JSON.
        return insertPendingMessage(resolver, chatType, from, to, ContentType.REDBAG, content, subject, threadId, false, needReport, owner, mtype);
    }

    /**
     * Shared builder for outgoing messages without a file. New contribution and IMDN UUIDs are
     * set, and read, seen and opened are set because the message is the owner's own. Status starts
     * as pending. Send and receive times are left for ensureChatInfo to fill with the current
     * time.
     */
    private static Uri insertPendingMessage(ContentResolver resolver, ChatType chatType, String from, String to, ContentType contentType,
                                            String content, String subject, long threadId, boolean isBurn, boolean needReport, String owner, MessageType mtype) {
        ChatInfo ci = new ChatInfo();
        ci.setIsBurn(isBurn);
        ci.setMsgFrom(from);
        ci.setMsgTo(to);
        ci.setContributionId(UUID.randomUUID().toString());
        ci.setImdnId(UUID.randomUUID().toString());
        ci.setIsRead(true);
        ci.setIsSeen(true);
        ci.setChatType(chatType);
        ci.setSubject(subject);
        ci.setContent(content);
        ci.setContentType(contentType);
        ci.setStatus(Status.pending);

        // Zero or negative thread ids leave the conversation id empty, which makes ensureChatInfo
        // resolve the conversation from the contact address.
        if (threadId > 0) {
            ci.setConversationId(String.valueOf(threadId));
        }
        ci.setIsNeedReport(needReport);
        ci.setDirection(Direction.Out);
        ci.setIsOpened(true);
        ci.setOwner(owner);
        ci.setMessageType(mtype);
        return insertMessage(resolver, ci);
    }

    /**
     * Create a pending 显示为卡片的message.
     *
     * @param resolver
     * @param chatType
     * @param from
     * @param to
     * @param content
     * @param subject
     * @param thumbLink
     * @param threadId
     * @param needReport
     * @return
     */
    public static Uri pendingCardMessage(ContentResolver resolver, ChatType chatType, String from, String to, String content, String subject, String thumbLink, long threadId, boolean needReport, String owner, MessageType mtype) {
        // Unlike the other pending builders, this one sets both timestamps itself and clears every
        // file-related field. The content is expected to be CardContent JSON, which
        // getCardMessageDescription and fromChatInfo parse.
        ChatInfo ci = new ChatInfo();
        // The contribution id stays null, and ensureChatInfo does not fill it, so stored card
        // messages carry none.
        ci.setContributionId(null);
        ci.setImdnId(UUID.randomUUID().toString());
        ci.setMsgTo(to);
        ci.setMsgFrom(from);
        ci.setTime(new Date());
        ci.setReceiveTime(new Date());
        ci.setIsRead(true);
        ci.setIsSeen(true);
        ci.setIsBurn(false);
        ci.setContent(content);
        ci.setContentType(ContentType.CARD);
        ci.setChatType(chatType);
        ci.setStatus(Status.pending);
        if (threadId > 0) {
            ci.setConversationId(String.valueOf(threadId));
        }
        ci.setTransferId(null);
        ci.setLocation(null);
        ci.setDuration(null);
        ci.setFilepath(null);
        ci.setFilename(null);
        ci.setFilerange(null);
        ci.setSubject(subject);
        ci.setFilesize(null);
        ci.setFilehash(null);
        ci.setIsfinish(null);
        // The link passed in is kept in the thumbnail column.
        ci.setThumbnail(thumbLink);
        ci.setIsNeedReport(needReport);
        ci.setDirection(Direction.Out);
        ci.setIsOpened(true);
        ci.setOwner(owner);
        ci.setMessageType(mtype);
        return insertMessage(resolver, ci);
    }

    /**
     * Create a pending vcard message.
     *
     * @param resolver
     * @param from
     * @param to
     * @param file
     * @param threadId
     * @param chatType
     * @param name
     * @param isBurn
     * @param needReport
     */
    public static void pendingVcard(ContentResolver resolver, String from, String to, File file, long threadId, ChatType chatType, String name, boolean isBurn, boolean needReport, String owner, MessageType mtype) {
        // A vCard is sent as a file message whose subject is the given name. Duration, location
        // and thumbnail are null.
        insertFileMessage(resolver, from, to, file, null, threadId, chatType, ContentType.VCARD, null, null, name, isBurn, needReport, null, owner, mtype);
    }

    /**
     * Create a pending location message.
     *
     * @param resolver
     * @param from
     * @param to
     * @param file
     * @param threadId
     * @param chatType
     * @param location
     * @param isBurn
     * @param needReport
     */
    public static void pendingLocation(ContentResolver resolver, String from, String to, File file, long threadId, ChatType chatType, String location, boolean isBurn, boolean needReport, String owner, MessageType mtype) {
        // The location string is passed twice, so it becomes both the location column and the
        // subject.
        insertFileMessage(resolver, from, to, file, null, threadId, chatType, ContentType.LOCATION, null, location, location, isBurn, needReport, null, owner, mtype);
    }

    /**
     * Create a pending audio message.
     *
     * @param resolver
     * @param from
     * @param to
     * @param file
     * @param threadId
     * @param chatType
     * @param duration
     * @param isBurn
     * @param needReport
     */
    public static void pendingAudio(ContentResolver resolver, String from, String to, File file, long threadId, ChatType chatType, String duration, boolean isBurn, boolean needReport, String owner, MessageType mtype) {
        // The duration string is stored as given. fromChatInfo does not read it back; it measures
        // audio and video length from the file path instead.
        insertFileMessage(resolver, from, to, file, null, threadId, chatType, ContentType.AUDIO, duration, null, null, isBurn, needReport, null, owner, mtype);
    }

    /**
     * Create a pending video message.
     *
     * @param resolver
     * @param from
     * @param to
     * @param file
     * @param threadId
     * @param chatType
     * @param duration
     * @param isBurn
     * @param needReport
     */
    public static void pendingVideo(ContentResolver resolver, String from, String to, File file, long threadId, ChatType chatType, String duration, boolean isBurn, boolean needReport, String thumbnailPath, String owner, MessageType mtype) {
        // Like pendingAudio, but the thumbnail path is kept on the record.
        insertFileMessage(resolver, from, to, file, null, threadId, chatType, ContentType.VIDEO, duration, null, null, isBurn, needReport, thumbnailPath, owner, mtype);
    }

    /**
     * Create a pending image message.
     *
     * @param resolver
     * @param from
     * @param to
     * @param file
     * @param threadId
     * @param chatType
     * @param isBurn
     * @param needReport
     * @return
     */
    public static Uri pendingImage(ContentResolver resolver, String from, String to, File file, long threadId, ChatType chatType, boolean isBurn, boolean needReport, String thumbnailPath, String owner, MessageType mtype) {
        // Pictures store "0" as their duration and take their subject from the file name, since no
        // subject is passed.
        return insertFileMessage(resolver, from, to, file, null, threadId, chatType, ContentType.PICTURE, "0", null, null, isBurn, needReport, thumbnailPath, owner, mtype);
    }

    /**
     * Create a pending image message with fileInfo.
     *
     * @param resolver
     * @param from
     * @param to
     * @param file
     * @param threadId
     * @param chatType
     * @param isBurn
     * @param needReport
     * @return
     */
    public static Uri pendingImage(ContentResolver resolver, String from, String to, File file, long threadId, ChatType chatType, boolean isBurn, boolean needReport, String thumbnailPath, String fileInfo, String owner, MessageType mtype) {
        // This is the only path that stores a fileInfo value. The other file builders go through
        // insertFileMessage, which passes null.
        return insertFileMessageWithOwner(resolver, from, to, file, null, threadId, chatType, ContentType.PICTURE, "0", null, null, isBurn, needReport, thumbnailPath, fileInfo, owner, mtype);
    }

    /**
     * Completes a caller-built record whose content already holds a local file path. Ids the
     * caller set are kept and missing ones are generated. The path, name and size are all taken
     * from that file. Report requests are forced on whatever the caller set. The subject falls
     * back to the file name.
     */
    private static void prepareFileMessage(ContentResolver resolver, ChatInfo ci) {
        if (TextUtils.isEmpty(ci.getContributionId())) {
            ci.setContributionId(UUID.randomUUID().toString());
        }
        if (TextUtils.isEmpty(ci.getImdnId())) {
            ci.setImdnId(UUID.randomUUID().toString());
        }
        ci.setIsRead(true);
        ci.setIsSeen(true);
        ci.setStatus(Status.pending);
        // The content must be non-null here, because the File constructor throws
        // NullPointerException for a null path.
        File file = new File(ci.getContent());
        ci.setFilepath(file.getPath());
        ci.setFilename(file.getName());
        ci.setFilerange("0");
        if (TextUtils.isEmpty(ci.getSubject())) {
            ci.setSubject(file.getName());
        }
        // File.length() returns 0 for a path that does not exist, so a missing file is recorded
        // with size 0 instead of failing.
        ci.setFilesize((int) file.length());
        ci.setFilehash(null);
        ci.setIsfinish(true);
        ci.setIsNeedReport(true);
        ci.setDirection(Direction.Out);
        ci.setIsOpened(true);

        if (ci.getChatType().value() == ChatType.BROADCAST.value()) {
            fillBroadcastInfo(resolver, ci);
        }
    }

    /**
     * Batch variant: each record is completed by prepareFileMessage and then all are written in
     * one bulk insert. The returned count comes from bulkInsertMessage.
     */
    public static int pendingImage(ContentResolver resolver, List<ChatInfo> list) {
        for (ChatInfo ci : list) {
            prepareFileMessage(resolver, ci);
        }
        return bulkInsertMessage(resolver, list);
    }

    /**
     * Create a pending file message to send.
     *
     * @param resolver
     * @param from            Owner id
     * @param to              Target id
     * @param file            File to send
     * @param threadId        Target conversation
     * @param chatType        Chat type
     * @param subject         Subject name
     * @param isBurn          Indicate whether burn after read
     * @param needReport      Indicate whether need Imdn report
     * @return New message's uri
     */
    public static Uri pendingLocalFile(ContentResolver resolver, String from, String to, File file, String subject, long threadId, ChatType chatType, boolean isBurn, boolean needReport, String owner, MessageType mtype) {
        // Generic files use ContentType.OTHER. The subject passed in wins; when it is empty,
        // insertFileMessageWithOwner uses the file name.
        return insertFileMessage(resolver, from, to, file, subject, threadId, chatType, ContentType.OTHER, "0", null, null, isBurn, needReport, null, owner, mtype);
    }

    /**
     * Create a pending cloudfile message to send.
     *
     * @param resolver
     * @param to          Target id
     * @param threadId    Target conversation
     * @param chatType    Chat type
     * @param filename    Cloud file name
     * @param filesize    Cloud file size
     * @param cloudfileid Cloud file id (cloudfile download url)
     * @param isBurn      Indicate whether burn after read
     * @param needReport  Indicate whether need Imdn report
     * @return New message's uri
     */
    public static Uri pendingCloudFile(ContentResolver resolver, ChatType chatType, String from, String to, String cloudfileid, String filename, int filesize, long threadId, boolean isBurn, boolean needReport, String extension, String owner, MessageType mtype) {
        // Cloud files are stored as text-style records: the cloud file id becomes the content, the
        // name and size go to the file columns, and isfinish is false because no local copy
        // exists.
        return insertTextMessage(resolver, chatType, from, to, ContentType.CLOUDFILE, cloudfileid, filename, null, filesize, false, threadId, isBurn, needReport, extension, owner, mtype);
    }

    /**
     * Create a pending emoticon message.
     *
     * @param resolver
     * @param to
     * @param threadId
     * @param isBurn
     * @param needReport
     * @return
     */
    public static Uri pendingEmoticon(ContentResolver resolver, String from, String to, String emoticonId, String filename, String emoticonPath, long threadId, ChatType chatType, boolean isBurn, boolean needReport, String extension, String owner, MessageType mtype) {
        // The emoticon id becomes the content and the name becomes the filename. The record counts
        // as finished only when a local emoticon path is given. For example, an empty path gives
        // isfinish false and no filepath.
        return insertTextMessage(resolver, chatType, from, to, ContentType.VEMOTICON, emoticonId, filename, emoticonPath, 0, !TextUtils.isEmpty(emoticonPath), threadId, isBurn, needReport, extension, owner, mtype);
    }

    private static Uri insertFileMessage(ContentResolver resolver, String from, String to, File file, String fileName, long threadId, ChatType chatType, ContentType contentType, String duration, String location, String subject, boolean isBurn, boolean needReport, String thumbnailPath, String owner, MessageType mtype) {
        // Forwards with a null fileInfo. Every caller of this method passes a null fileName as
        // well.
        return insertFileMessageWithOwner(resolver, from, to, file, fileName, threadId, chatType, contentType, duration, location, subject, isBurn, needReport, thumbnailPath, null, owner, mtype);
    }

    /**
     * Builds an outgoing file record in which both content and filepath hold the absolute path of
     * the file. Because every caller here passes a null fileName, the stored name is always
     * file.getName(). The subject falls back to that name when none is given. The range starts at
     * "0" and isfinish is true, since the file is already local.
     */
    private static Uri insertFileMessageWithOwner(ContentResolver resolver, String from, String to, File file, String fileName, long threadId, ChatType chatType, ContentType contentType, String duration, String location, String subject, boolean isBurn, boolean needReport, String thumbnailPath, String fileInfo, String owner, MessageType mtype) {
        Log.v(TAG, "pendingFT() from:" + from + ", conversationId:" + threadId + ", chatType:" + chatType + ", contentType:" + contentType + ", dur:" + duration + ", loc:" + location + ", subj:" + subject);

        ChatInfo ci = new ChatInfo();
        ci.setIsBurn(isBurn);
        ci.setMsgFrom(from);
        ci.setMsgTo(to);
        ci.setContributionId(UUID.randomUUID().toString());
        ci.setImdnId(UUID.randomUUID().toString());
        ci.setIsRead(true);
        ci.setIsSeen(true);
        // The file must not be null; its absolute path is what fromChatInfo later turns back into
        // a File.
        String path = file.getAbsolutePath();
        ci.setContent(path);
        ci.setChatType(chatType);
        ci.setContentType(contentType);
        ci.setStatus(Status.pending);
        if (threadId > 0) {
            ci.setConversationId(String.valueOf(threadId));
        }
        ci.setDuration(duration);
        ci.setLocation(location);

        ci.setFilepath(path);
        if (TextUtils.isEmpty(fileName)) {
            fileName = file.getName();
        }

        // Uses the on-disk length at creation time; a missing file yields 0.
        int fileSize = (int) file.length();
        ci.setFilename(fileName);
        ci.setFilerange("0");
        if (TextUtils.isEmpty(subject)) {
            ci.setSubject(fileName);
        } else {
            ci.setSubject(subject);
        }
        ci.setFilesize(fileSize);
        ci.setFilehash(null);
        ci.setIsfinish(true);

        ci.setIsNeedReport(needReport);
        ci.setThumbnail(thumbnailPath);
        ci.setDirection(Direction.Out);
        ci.setIsOpened(true);
        ci.setFileInfo(fileInfo);
        ci.setOwner(owner);
        ci.setMessageType(mtype);

        return insertMessage(resolver, ci);
    }

    /**
     * Create a pending message to send.
     *
     * @param resolver
     * @param chatType   Chat type
     * @param from       Owner id
     * @param to         Target id
     * @param content    Text to send
     * @param threadId   Target conversation
     * @param isBurn     Indicate whether burn after read
     * @param needReport Indicate whether need Imdn report
     * @param extensions Message extensions
     * @return New message's uri
     */
    public static Uri pendingText(ContentResolver resolver, ChatType chatType, String from, String to, String content, long threadId, boolean isBurn, boolean needReport, String extensions, String owner, MessageType mtype) {
        // Plain text has no file fields, a size of 0, and is marked finished immediately.
        return insertTextMessage(resolver, chatType, from, to, ContentType.TEXT, content, null, null, 0, true, threadId, isBurn, needReport, extensions, owner, mtype);
    }

    /**
     * Shared builder for text, cloud file and emoticon messages. Filename and filepath are written
     * only when non-empty, but filesize is always written, so text rows store 0. Extensions are
     * stored as given; for broadcasts fillBroadcastInfo later overwrites them with the member
     * list.
     */
    private static Uri insertTextMessage(ContentResolver resolver, ChatType chatType, String from, String to, ContentType contentType, String content, String filename, String filepath, int filesize, boolean isfinish, long threadId, boolean isBurn, boolean needReport, String extensions, String owner, MessageType mtype) {
        ChatInfo ci = new ChatInfo();
        ci.setIsBurn(isBurn);
        ci.setMsgFrom(from);
        ci.setMsgTo(to);
        ci.setContributionId(UUID.randomUUID().toString());
        ci.setImdnId(UUID.randomUUID().toString());
        ci.setIsRead(true);
        ci.setIsSeen(true);
        ci.setIsfinish(isfinish);
        ci.setChatType(chatType);
        ci.setContent(content);
        ci.setContentType(contentType);
        ci.setStatus(Status.pending);
        if (threadId > 0) {
            ci.setConversationId(String.valueOf(threadId));
        }
        ci.setIsNeedReport(needReport);
        ci.setDirection(Direction.Out);
        ci.setIsOpened(true);

        if (!TextUtils.isEmpty(filename)) {
            ci.setFilename(filename);
        }
        if (!TextUtils.isEmpty(filepath)) {
            ci.setFilepath(filepath);
        }
        ci.setFilesize(filesize);
        ci.setExtensions(extensions);
        ci.setOwner(owner);
        ci.setMessageType(mtype);
        LogUtil.i(TAG, "info is " + ci);
        return insertMessage(resolver, ci);
    }

    /**
     * Create a pending broadcast message.
     *
     * @param resolver
     * @param uri        One of uri and threadId should be valid.
     * @param from
     * @param content
     * @param threadId
     * @param needReport
     */
    public static void pendingBroadcast(ContentResolver resolver, String uri, String from, String content, long threadId, boolean needReport, String owner) {
        // Either a broadcast address or a positive thread id is required; the missing one is
        // looked up from the conversation table below.
        if (TextUtils.isEmpty(uri) && threadId < 1) {
            throw new IllegalArgumentException("pendingBroadcast() uri:" + uri + ", threadId:" + threadId);
        }

        ChatInfo ci = new ChatInfo();
        ci.setContent(content);
        ci.setContributionId(UUID.randomUUID().toString());
        String imdn = UUID.randomUUID().toString();
        ci.setImdnId(imdn);
        ci.setMsgFrom(from);
        ci.setMsgTo(uri);
        ci.setChatType(ChatType.BROADCAST);
        ci.setContentType(ContentType.TEXT);
        ci.setTime(new Date());
        ci.setReceiveTime(new Date());
        ci.setIsSeen(true);
        ci.setIsRead(true);
        ci.setIsBurn(false);
        // The broadcast record itself is stored as received with no report. Only the per-member
        // copies inserted later get pending status and the caller's needReport.
        ci.setStatus(Status.received);
        ci.setIsNeedReport(false);
        ci.setDirection(Direction.Out);
        ci.setIsOpened(true);
        ci.setOwner(owner);

        String subject = null;
        String conversationSelection = null;
        String[] conversationArgs = null;
        // A positive thread id takes priority as the lookup key; otherwise the conversation is
        // matched by its number column against the broadcast address.
        if (threadId > 0) {
            conversationSelection = ConversationDao.Properties.Id.columnName + "=?";
            conversationArgs = new String[]{"" + threadId};
        } else {
            conversationSelection = ConversationDao.Properties.Number.columnName + "=?";
            conversationArgs = new String[]{uri};
        }
        Cursor conversationCursor = resolver.query(ConversationContentProvider.CONTENT_URI, null, conversationSelection, conversationArgs, null);
        if (conversationCursor != null) {
            try {
                // Only the first matching row is read. Its subject is always taken, while thread
                // id and address are copied only when the caller did not supply them.
                if (conversationCursor.moveToFirst()) {
                    subject = conversationCursor.getString(conversationCursor.getColumnIndex(ConversationDao.Properties.Subject.columnName));
                    if (threadId < 1) {
                        threadId = conversationCursor.getLong(conversationCursor.getColumnIndex(ConversationDao.Properties.Id.columnName));
                    }
                    if (TextUtils.isEmpty(uri)) {
                        uri = conversationCursor.getString(conversationCursor.getColumnIndex(ConversationDao.Properties.Number.columnName));
                    }
                }
            } finally {
                conversationCursor.close();
            }
        }

        // Without a thread id, ensureChatInfo inside insertMessage still resolves a conversation
        // from the address. The log only records that none was found here.
        if (threadId > 0) {
            ci.setConversationId(String.valueOf(threadId));
        } else {
            Log.e(TAG, "No valid conversation. threadId:" + threadId + ", uri:" + uri);
        }
        // This insert also runs fillBroadcastInfo, which stores the group's member list in the
        // record's extensions.
        insertMessage(resolver, ci);

        // Members are read by the broadcast address, so when the caller gave only a thread id, the
        // address found in the conversation row is what finds them.
        String groupSelection = GroupMemberDao.Properties.GroupUri.columnName + "=?";
        String[] groupArgs = new String[]{uri};
        Cursor members = resolver.query(GroupMemberContentProvider.CONTENT_URI, null, groupSelection, groupArgs, null);
        LinkedList<String> dests = new LinkedList<String>();
        if (members != null) {
            try {
                while (members.moveToNext()) {
                    String contact = members.getString(members.getColumnIndex(GroupMemberDao.Properties.Uri.columnName));
                    dests.add(contact);
                }
            } finally {
                members.close();
            }
        }
        ci.setIsNeedReport(needReport);
        // The same ChatInfo object is reused for each member and rewritten before each insert.
        // Members whose number does not convert to an international form are skipped.
        for (String to : dests) {
            String to_f = NgccTextUtils.getInternationalNumber(to);
            if (!TextUtils.isEmpty(to_f)) {
                ci.setMsgTo(to_f);
                ci.setChatType(ChatType.SINGLE);
                // Each copy gets its own IMDN id made from the broadcast id plus the member's
                // national number. For example, a broadcast id "abc" and member "1234" give
                // "abc1234", which keeps the copies distinct.
                ci.setImdnId(imdn + NgccTextUtils.getNationalNumber(to));
                ci.setStatus(Status.pending);
                // Each member's copy goes into that member's single-chat conversation, which is
                // created if needed and given the broadcast conversation's subject.
                ci.setConversationId(String.valueOf(ensureThreadId(resolver, to_f, subject, ChatType.SINGLE, owner)));
                insertMessage(resolver, ci);
            }
        }

        Log.v(TAG, "pendingBroadcast() threadId:" + threadId + ", uri:" + uri + ", from:" + from + ", content:" + content + ", dests.size:" + dests.size());
    }

    /**
     * Finds the broadcast conversation by id when one is set, otherwise by the address in msgTo,
     * and fills whichever of the two is missing. It then writes every group member into the
     * extensions as a semicolon-terminated list. For example, members "a" and "b" give "a;b;",
     * which fromChatInfo splits back into [a, b].
     */
    private static void fillBroadcastInfo(ContentResolver resolver, ChatInfo ci) {
        String uri = "";
        if (ci != null && !TextUtils.isEmpty(ci.getMsgTo())) {
            uri = ci.getMsgTo();
        }
        String conversationId = ci.getConversationId();
        // At least one of address and conversation id is needed to find the conversation; with
        // neither the method throws before querying.
        if (TextUtils.isEmpty(uri) && TextUtils.isEmpty(conversationId)) {
            throw new IllegalArgumentException("insertBroadcastMessage() uri and conversationid is empty!");
        }
        // The chat type is set to BROADCAST explicitly, whatever enum instance the caller used.
        ci.setChatType(ChatType.BROADCAST);

        String conversationSelection = null;
        String[] conversationArgs = null;
        if (!TextUtils.isEmpty(conversationId)) {
            conversationSelection = ConversationDao.Properties.Id.columnName + "=?";
            conversationArgs = new String[]{conversationId};
        } else {
            conversationSelection = ConversationDao.Properties.Number.columnName + "=?";
            conversationArgs = new String[]{uri};
        }
        Cursor conversationCursor = resolver.query(ConversationContentProvider.CONTENT_URI, null, conversationSelection, conversationArgs, null);
        if (conversationCursor != null) {
            try {
                if (conversationCursor.moveToFirst()) {
                    if (TextUtils.isEmpty(conversationId)) {
                        conversationId = String.valueOf(conversationCursor.getLong(conversationCursor.getColumnIndex(ConversationDao.Properties.Id.columnName)));
                    }
                    if (TextUtils.isEmpty(uri)) {
                        uri = conversationCursor.getString(conversationCursor.getColumnIndex(ConversationDao.Properties.Number.columnName));
                    }
                }
            } finally {
                conversationCursor.close();
            }
        }
        // If nothing matched, the existing conversation id, possibly empty, is left in place and
        // only an error is logged.
        if (!TextUtils.isEmpty(conversationId)) {
            ci.setConversationId(conversationId);
        } else {
            Log.e(TAG, "No valid conversation. conversationId:" + conversationId + ", uri:" + uri);
        }


        // The list is rebuilt from the member table on every call, so it replaces any extensions
        // the record had before.
        StringBuilder extentions = new StringBuilder();
        String groupSelection = GroupMemberDao.Properties.GroupUri.columnName + "=?";
        String[] groupArgs = new String[]{uri};
        Cursor members = resolver.query(GroupMemberContentProvider.CONTENT_URI, null, groupSelection, groupArgs, null);
        if (members != null) {
            try {
                while (members.moveToNext()) {
                    String contact = members.getString(members.getColumnIndex(GroupMemberDao.Properties.Uri.columnName));
                    extentions.append(contact + ";");
                }
            } finally {
                members.close();
            }
        }
        ci.setExtensions(extentions.toString());
        Log.v(TAG, "insertBroadcastMessage() conversationId:" + conversationId + ", uri:" + uri);
    }

    /**
     * Change extentions.
     */
    public static boolean changeExtensions(Context context, long id, String extentions) {
        // Delegates to ChatInfo to update the extensions of the row with this id.
        return ChatInfo.changeExtentions(context, id, extentions);
    }

    /**
     * Changes the status of the specified message.
     *
     * @param context
     * @param id
     * @param status
     * @return
     */
    public static boolean changeStatus(Context context, long id, Status status) {
        // Updates by database row id; the overload below updates by IMDN id.
        return ChatInfo.changeStatus(context, id, status);
    }

    public static boolean changeMessageType(Context context, long id, MessageType type) {
        return ChatInfo.changeMessageType(context, id, type);
    }

    public static boolean changeMessageType(Context context, String imdnId, MessageType type) {
        return ChatInfo.changeMessageType(context, imdnId, type);
    }

    public static boolean changeOwner(Context context, String imdnId, String owner) {
        return ChatInfo.changeOwner(context, imdnId, owner);
    }

    /**
     * Both updates always run, because each result is stored before they are combined. The method
     * returns true only when the message table and the conversation table both report success.
     */
    public static boolean changeImdnId(Context context, String oldImdnId, String newImdnId) {
        boolean ret1 = ChatInfo.changeImdnId(context, oldImdnId, newImdnId);
        boolean ret2 = RcsConversation.changeImdnId(context, oldImdnId, newImdnId);
        return ret1 && ret2;
    }

    public static boolean changeStatus(Context context, String imdnId, Status status) {
        return ChatInfo.changeStatus(context, imdnId, status);
    }

    /**
     * Load a message arg from cursor
     *
     * @param cursor
     * @return
     */
    public static MessageArg loadMessageArg(Cursor cursor) {
        // Reads the row at the cursor's current position, so the caller must have moved the cursor
        // to a valid row first.
        ChatInfo ci = ChatInfo.readEntity(cursor);
        return fromChatInfo(ci);
    }

    /**
     * Load a message arg by message id.
     *
     * @param context
     * @param id
     * @return
     */
    public static MessageArg loadMessageArg(Context context, long id) {
        // A missing row gives null from ChatInfo.query, which fromChatInfo passes straight
        // through.
        return fromChatInfo(ChatInfo.query(context, id));
    }

    /**
     * ContentUris.parseId throws on a URI whose last segment is not a number. That exception, and
     * any exception thrown while loading the row, is turned into a null result.
     */
    public static MessageArg loadMessageArg(Context context, Uri msgUri) {
        try {
            return loadMessageArg(context, ContentUris.parseId(msgUri));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param context
     * @param id
     * @return
     */
    public static ChatInfo loadChatInfo(Context context, String id) {
        return ChatInfo.query(context, id);
    }

    /**
     * Converts a stored record into the SDK argument used for sending. The target is derived
     * first: the contact address from getContactUri, or a PC target for directed chats, or the
     * member list for broadcasts. Then a content-type-specific argument is built. Null Boolean
     * flags are treated as false. The chat type must be non-null, because value() is called on it.
     */
    public static MessageArg fromChatInfo(ChatInfo ci) {
        if (ci == null) {
            return null;
        }

        Boolean tmpNeedReport = ci.getIsNeedReport();
        boolean needReport = tmpNeedReport == null ? false : tmpNeedReport.booleanValue();
        ContentType contentType = ci.getContentType();
        String content = ci.getContent();
        String imdnId = ci.getImdnId();
        ChatType chatType = ci.getChatType();
        boolean isBurn = ci.getIsBurn() != null && ci.getIsBurn();
        String contacturi = getContactUri(ci.getMsgFrom(), ci.getMsgTo(), ci.getChatType(), ci.getDirection(), contentType);
        ChatUri chatUri = new ChatUri(ci.getChatType(), contacturi);
        // Directed chats replace the computed address with the PC directed target.
        if (ci.getChatType().value() == ChatType.DIRECTED.value()) {
            chatUri = new ChatUri(DirectedType.PC);
        } else if (ci.getChatType().value() == ChatType.BROADCAST.value()) {
            List<String> destinations = new ArrayList<String>();
            if (!TextUtils.isEmpty(ci.getExtensions())) {
                // Broadcast targets come from the semicolon list written by fillBroadcastInfo.
                // Empty pieces are dropped, so "a;b;" gives two destinations.
                String[] dests = ci.getExtensions().split(";");
                for (String dest : dests) {
                    if (!TextUtils.isEmpty(dest)) {
                        destinations.add(dest);
                    }
                }
            }
            chatUri = new ChatUri(destinations);
        }

        MessageArg msgArg;
        if (contentType == ContentType.TEXT) {
            msgArg = new TextMessageArg(imdnId, chatUri, content, needReport);

            String extentions = ci.getExtensions();
            // Only group text messages carry CC numbers. fromTextMessageSession stores them as
            // JSON with a groupCC field, and here that field is split on ";" back into the list.
            if (chatType == ChatType.GROUP && !TextUtils.isEmpty(extentions)) {
                // Group CC numbers are stored in the extensions.
                ChatInfoExtension ext = JsonUtils.fromJson(extentions, ChatInfoExtension.class);
                if (ext != null && !TextUtils.isEmpty(ext.groupCC)) {
                    String[] cc = ext.groupCC.split(";");
                    if (cc != null) {
                        ArrayList<String> ccNumberList = new ArrayList<String>(cc.length);
                        for (String s : cc) {
                            ccNumberList.add(s);
                        }
                        msgArg.setCcNumber(ccNumberList);
                    }
                }
            }
        } else if (contentType == ContentType.VEMOTICON) {
            // For emoticons, the filename column holds the emoticon name and the content holds its
            // id, matching insertTextMessage.
            String vemoticonName = ci.getFilename();
            msgArg = new VemoticonMessageArg(imdnId, chatUri, vemoticonName, content, needReport, isBurn);
        } else if (contentType == ContentType.CLOUDFILE) {
            // A missing cloud file name is replaced by a fixed label, and a null size becomes "0",
            // since the SDK argument takes the size as a string.
            String fileName = TextUtils.isEmpty(ci.getFilename()) ? "彩云文件" : ci.getFilename();
            int fileSize = ci.getFilesize() == null ? 0 : ci.getFilesize().intValue();
            String scloudFileSize = String.valueOf(fileSize);
            msgArg = new CloudfileMessageArg(imdnId, chatUri, fileName, scloudFileSize, content, needReport, isBurn);
        } else if (contentType == ContentType.REDBAG) {
            // The content is parsed as RedEnvelope JSON. A parse failure is printed and leaves the
            // XML null, so the argument is still built.
            RedEnvelope redEnvelope = null;
            try {
                redEnvelope = JsonUtils.fromJson(ci.getContent(), RedEnvelope.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String contentXml = redEnvelope == null ? null : redEnvelope.contentXml;
            Log.d(TAG, "contentXml = " + contentXml);
            msgArg = new RedBagArg(imdnId, chatUri, contentXml, needReport);
        } else if (contentType == ContentType.CARD) {
            // Cards follow the same pattern: the content is CardContent JSON, and a failed parse
            // gives a null XML body.
            CardContent cardContent = null;
            try {
                cardContent = JsonUtils.fromJson(ci.getContent(), CardContent.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String cardContentXml = cardContent == null ? null : cardContent.contentXml;
            Log.d(TAG, "cardContentXml = " + cardContentXml);
            msgArg = new CardMessageArg(imdnId, chatUri, cardContentXml, needReport);
        } else {
            // Every other type is sent as a file transfer. A filerange that is not a number,
            // including null, falls back to 0 because parseInt throws NumberFormatException, which
            // is caught.
            String fileName = ci.getFilename();
            String fileRange = ci.getFilerange();
            int intFileRange = 0;
            try {
                intFileRange = Integer.parseInt(fileRange);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "intFileRange = " + intFileRange);
            // The content must be a non-null path, because new File(null) throws
            // NullPointerException.
            File file = new File(content);
            int duration = 0;
            // Audio and video length is measured from the file through UCPUtils rather than read
            // from the stored duration. Other types send a duration of 0.
            if (contentType == ContentType.AUDIO || contentType == ContentType.VIDEO) {
                duration = UCPUtils.getDuration(ci.getContent());
                Log.d(TAG, "duration is " + duration);
            }
            String thumbnail = null;
            if (!TextUtils.isEmpty(ci.getThumbnail())) {
                thumbnail = ci.getThumbnail();
            }
            msgArg = new FTMessageArg(imdnId, chatUri, contentType, file, fileName, intFileRange, needReport, thumbnail, duration);
        }
        // The burn-after-read flag is applied to every argument type here, after the type-specific
        // construction.
        msgArg.setIsTransient(ci.getIsBurn() != null && ci.getIsBurn());
        return msgArg;
    }


    /**
     * Convert a TextMessageSession to a ChatInfo
     *
     * @param session
     * @return
     */
    public static ChatInfo fromTextMessageSession(TextMessageSession session) {
        // Builds an incoming text record: unread, unseen, unopened, status received, with all file
        // fields cleared. The send time comes from the session, while the receive time is the
        // moment of conversion.
        ChatInfo ci = new ChatInfo();
        ci.setContributionId(session.contributionId);
        ci.setImdnId(session.imdnId);
        ci.setMsgTo(session.to);
        ci.setMsgFrom(session.from);
        // The session time is in seconds and is scaled to milliseconds. The long literal keeps the
        // multiplication from overflowing int; for example, 1,000,000 seconds becomes
        // 1,000,000,000 ms.
        ci.setTime(new Date(session.sendTime * 1000L));
        ci.setReceiveTime(new Date());
        ci.setIsRead(false);
        ci.setIsSeen(false);
        ci.setIsBurn(session.isBurn);

        ci.setContent(session.content);
        ci.setContentType(ContentType.TEXT);
        ci.setChatType(ChatType.fromInt(session.chatType));
        ci.setStatus(Status.received);
        ci.setTransferId(null);
        ci.setDuration(null);
        ci.setLocation(null);
        ci.setFilepath(null);
        ci.setFilename(null);
        ci.setFilerange(null);
        ci.setSubject(null);
        ci.setFilesize(null);
        ci.setFilehash(null);
        ci.setIsfinish(null);
        ci.setThumbnail(null);
        ci.setIsNeedReport(session.needReport);
        ci.setDirection(Direction.In);
        ci.setIsOpened(false);

        // For group messages with CC numbers, the raw semicolon string is wrapped in a JSON
        // extension; fromChatInfo reads it back for group text.
        if (session.chatType == ChatType.GROUP.value() && !TextUtils.isEmpty(session.ccNumber)) {
            ChatInfoExtension ext = new ChatInfoExtension();
            ext.groupCC = session.ccNumber;
            ci.setExtensions(JsonUtils.toJson(ext));
        }

        return ci;
    }

    /**
     * Convert a FTMessageSession to ChatInfo
     *
     * @param session
     * @return
     */
    public static ChatInfo fromFtMessageSession(FTMessageSession session) {
        // Builds an incoming file record. The session's local path becomes both content and
        // filepath.
        ChatInfo ci = new ChatInfo();
        ci.setContributionId(session.contributionId);
        ci.setImdnId(session.imdnId);
        ci.setMsgTo(session.to);
        ci.setMsgFrom(session.from);
        ci.setTime(new Date(session.sendTime * 1000L));
        ci.setReceiveTime(new Date());
        ci.setIsRead(false);
        ci.setIsSeen(false);
        ci.setIsBurn(session.isBurn);
        String content = session.filePath;
        ci.setContent(content);
        // A public-account file that has no local path uses its original link as content instead.
        // The filepath column keeps the empty path.
        if (TextUtils.isEmpty(session.filePath)) {
            if (session.chatType == ChatType.PUBLICACCOUNT.value()) {
                ci.setContent(session.originalLink);
            }
        }

        ci.setContentType(ContentType.fromInt(session.contentType));
        ci.setChatType(ChatType.fromInt(session.chatType));
        ci.setStatus(Status.received);
        ci.setTransferId(session.transferId);
        ci.setFilepath(content);
        ci.setFilename(session.fileName);
        ci.setFilerange(String.valueOf(0));
        ci.setFilesize(session.fileSize);
        ci.setFilehash(session.hash);
        // Files without a local path are still to be downloaded, so isfinish is false; any local
        // path marks them finished. The range always starts at "0".
        if (TextUtils.isEmpty(session.filePath)) {
            ci.setIsfinish(false);
        } else {
            ci.setIsfinish(true);
        }
        ci.setThumbnail(session.thumbnailPath);
        ci.setIsNeedReport(session.needReport);
        ci.setDirection(Direction.In);
        ci.setIsOpened(false);
        return ci;
    }

    /**
     * Convert a PubMessageSession to ChatInfo
     *
     * @param session
     * @return
     */
    public static ChatInfo fromPubMessageSession(PubMessageSession session) {
        // Public-account messages use the first article title as content and the receipt time for
        // both timestamps, since no send time is read from the session. Reports are always
        // requested.
        ChatInfo ci = new ChatInfo();
        ci.setContributionId(null);
        ci.setImdnId(session.imdnId);
        ci.setMsgTo(session.to);
        ci.setMsgFrom(session.from);
        ci.setTime(new Date());
        ci.setReceiveTime(new Date());
        ci.setIsRead(false);
        ci.setIsSeen(false);
        ci.setIsBurn(false);
        ci.setContent(getPublicMessageDescription(session));
        ci.setContentType(ContentType.PUBLICMSG);
        ci.setChatType(ChatType.PUBLICACCOUNT);
        ci.setStatus(Status.received);
        ci.setTransferId(null);
        ci.setLocation(null);
        ci.setDuration(null);
        ci.setFilepath(null);
        ci.setFilename(null);
        ci.setFilerange(null);
        ci.setSubject(null);
        ci.setFilesize(null);
        ci.setFilehash(null);
        ci.setIsfinish(null);
        ci.setThumbnail(null);
        ci.setIsNeedReport(true);
        ci.setDirection(Direction.In);
        ci.setIsOpened(false);
        return ci;
    }

    /**
     * Convert a CardMessageSession to ChatInfo.
     *
     * @param session
     * @return
     */
    public static ChatInfo fromCardMessageSession(CardMessageSession session) {
        // Incoming cards keep the title as subject and the thumb link as thumbnail. The content is
        // left null, so if the record goes through ensureChatInfo it is replaced by a card
        // description.
        ChatInfo ci = new ChatInfo();
        ci.setContributionId(null);
        ci.setImdnId(session.imdnId);
        ci.setMsgTo(session.to);
        ci.setMsgFrom(session.from);
        ci.setTime(new Date());
        ci.setReceiveTime(new Date());
        ci.setIsRead(false);
        ci.setIsSeen(false);
        ci.setIsBurn(false);
        ci.setContent(null);
        ci.setContentType(ContentType.CARD);
        ci.setChatType(ChatType.fromInt(session.chatType));
        ci.setStatus(Status.received);
        ci.setTransferId(null);
        ci.setLocation(null);
        ci.setDuration(null);
        ci.setFilepath(null);
        ci.setFilename(null);
        ci.setFilerange(null);
        ci.setSubject(session.title);
        ci.setFilesize(null);
        ci.setFilehash(null);
        ci.setIsfinish(null);
        ci.setThumbnail(session.thumbLink);
        ci.setIsNeedReport(true);
        ci.setDirection(Direction.In);
        ci.setIsOpened(false);
        return ci;
    }

    /**
     * Convert a EmoticonMessageSession to ChatInfo
     *
     * @param session
     * @return
     */
    public static ChatInfo fromEmoticonMessageSession(EmoticonSession session) {
        // The emoticon name goes to content, while the filename holds the emoticon id without the
        // part after its last "@". For example, "smile01@set" becomes "smile01" and "a@b@c"
        // becomes "a@b". The id must be non-null, because contains() is called on it.
        ChatInfo ci = new ChatInfo();
        ci.setContributionId(session.contributionId);
        ci.setImdnId(session.imdnId);
        ci.setMsgTo(session.to);
        ci.setMsgFrom(session.from);
        ci.setTime(new Date(session.sendTime * 1000L));
        ci.setReceiveTime(new Date());
        ci.setIsRead(false);
        ci.setIsSeen(false);
        ci.setIsBurn(session.isBurn);
        ci.setContent(session.vemoticonName);
        ci.setContentType(ContentType.VEMOTICON);
        ci.setChatType(ChatType.fromInt(session.chatType));
        ci.setStatus(Status.received);
        String matName = session.vemoticonId;
        if (matName.contains("@")) {
            matName = matName.substring(0, matName.lastIndexOf("@"));
        }
        ci.setTransferId(null);
        ci.setDuration(null);
        ci.setLocation(null);
        ci.setFilepath(null);
        ci.setFilename(matName);
        ci.setFilerange(null);
        ci.setSubject(null);
        ci.setFilesize(null);
        ci.setFilehash(null);
        ci.setIsfinish(false);
        ci.setThumbnail(null);
        ci.setIsNeedReport(session.needReport);
        ci.setDirection(Direction.In);
        ci.setIsOpened(false);
        return ci;
    }

    /**
     * Convert a CloudFileMessageSession to ChatInfo
     *
     * @param session
     * @return
     */
    public static ChatInfo fromCloudFileMessageSession(CloudfileSession session) {
        // The cloud file URL becomes the content and the record starts unfinished. A size string
        // that is not a number, or is null, makes Integer.valueOf throw, and the size is then
        // stored as 0.
        ChatInfo ci = new ChatInfo();
        ci.setContributionId(session.contributionId);
        ci.setImdnId(session.imdnId);
        ci.setMsgTo(session.to);
        ci.setMsgFrom(session.from);
        ci.setTime(new Date(session.sendTime * 1000L));
        ci.setReceiveTime(new Date());
        ci.setIsRead(false);
        ci.setIsSeen(false);
        ci.setIsBurn(session.isBurn);
        ci.setContent(session.cloudfileUrl);
        ci.setContentType(ContentType.CLOUDFILE);
        ci.setChatType(ChatType.fromInt(session.chatType));
        ci.setStatus(Status.received);
        ci.setTransferId(null);
        ci.setDuration(null);
        ci.setLocation(null);
        ci.setFilepath(null);
        ci.setFilename(session.cloudfileName);
        ci.setFilerange(null);
        ci.setSubject(null);
        ci.setFilehash(null);
        ci.setIsfinish(false);
        ci.setThumbnail(null);
        try {
            ci.setFilesize(Integer.valueOf(session.cloudfileSize));
        } catch (Exception e) {
            ci.setFilesize(0);
        }
        ci.setIsNeedReport(session.needReport);
        ci.setDirection(Direction.In);
        ci.setIsOpened(false);
        return ci;
    }

    /**
     * Convert a RedBagSession to ChatInfo
     *
     * @param session
     * @return
     */
    public static ChatInfo fromRedBagSession(RedBagSession session) {
        // The red envelope's XML is stored as the content unchanged. Contribution id, filename and
        // filesize are not set on this record.
        ChatInfo ci = new ChatInfo();
        ci.setImdnId(session.imdnId);
        ci.setMsgTo(session.to);
        ci.setMsgFrom(session.from);
        ci.setTime(new Date(session.sendTime * 1000L));
        ci.setReceiveTime(new Date());
        ci.setIsRead(false);
        ci.setIsSeen(false);
        ci.setIsBurn(false);
        ci.setContent(session.contentXml);
        ci.setContentType(ContentType.REDBAG);
        ci.setChatType(ChatType.fromInt(session.chatType));
        ci.setStatus(Status.received);
        ci.setTransferId(null);
        ci.setDuration(null);
        ci.setLocation(null);
        ci.setFilepath(null);
        ci.setFilerange(null);
        ci.setSubject(null);
        ci.setFilehash(null);
        ci.setIsfinish(false);
        ci.setThumbnail(null);
        ci.setIsNeedReport(session.needReport);
        ci.setDirection(Direction.In);
        ci.setIsOpened(false);
        return ci;
    }

    /**
     * Returns the first article's title. A null session gives the default text. A null or empty
     * article list throws inside the try, which also returns the default. A null title is returned
     * as null.
     */
    public static String getPublicMessageDescription(PubMessageSession session) {
        String subject = "Public account message";
        try {
            subject = session == null ? subject : session.article.get(0).title;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subject;
    }

    /**
     * Lazy in-memory copy of every chat draft, keyed by thread id. loadDraft fills it, and each
     * write sets it back to null so the next read reloads from preferences. All access below goes
     * through static synchronized methods, which share the class lock.
     */
    private static HashMap<Long, DraftInfo> draftCache = null;

    public static synchronized DraftInfo loadDraft(Context context, long threadId) {
        if (draftCache == null) {
            draftCache = loadAllDraft(context);
        }
        // A thread with no stored draft returns null.
        return draftCache.get(threadId);
    }

    /**
     * Keys in the preferences file are thread ids as strings, and values are DraftInfo JSON. An
     * entry whose key is not a number, or whose value does not parse, is logged and skipped, so
     * one bad entry does not hide the others.
     */
    public static synchronized HashMap<Long, DraftInfo> loadAllDraft(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("urcs.drafts", Context.MODE_PRIVATE);
        HashMap<Long, DraftInfo> drafts = new HashMap<Long, DraftInfo>();
        HashMap<String, String> all = (HashMap<String, String>) prefs.getAll();
        if (all != null) {
            for (Map.Entry<String, String> e : all.entrySet()) {
                try {
                    drafts.put(Long.parseLong(e.getKey()), DraftInfo.fromJson(e.getValue()));
                } catch (Exception ex) {
                    Log.e(TAG, "loadAllDraft", ex);
                }
            }
        }
        return drafts;
    }

    public static synchronized boolean saveDraft(Context context, long threadId, String json) {
        boolean result = false;
        // A null or empty text means the draft should be removed, so the else branch deletes it.
        if (!TextUtils.isEmpty(json) && json.length() != 0) {
            DraftInfo draft = loadDraft(context, threadId);
            // The draft is written only when it differs from the cached text. Saving an unchanged
            // draft returns false without touching storage or the timestamp.
            if (draft == null || !json.equals(draft.getDraft())) {
                draftCache = null;
                try {
                    DraftInfo info = new DraftInfo(json, System.currentTimeMillis());
                    // The draft is stored with the current time. apply() writes in the background,
                    // so true means the change was queued.
                    context.getSharedPreferences("urcs.drafts", Context.MODE_PRIVATE).edit().putString(String.valueOf(threadId), info.toJson()).apply();
                    result = true;
                } catch (Exception e) {
                    Log.e(TAG, "saveDraft", e);
                }
            }
        } else {
            result = deleteDraft(context, threadId);
        }
        return result;
    }

    public static synchronized boolean deleteDraft(Context context, long threadId) {
        draftCache = null;
        // Unlike saveDraft, this uses commit(), which writes synchronously and returns whether the
        // write succeeded.
        return context.getSharedPreferences("urcs.drafts", Context.MODE_PRIVATE).edit().remove(String.valueOf(threadId)).commit();
    }

    public static synchronized boolean deleteAllDraft(Context context) {
        draftCache = null;
        return context.getSharedPreferences("urcs.drafts", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Reads preferences directly, bypassing the cache, and is not synchronized itself;
     * loadAllDraft still takes the class lock.
     */
    public static void dumpDraft(Context context) {
        HashMap<Long, DraftInfo> drafts = loadAllDraft(context);
        for (Map.Entry<Long, DraftInfo> e : drafts.entrySet()) {
            Log.d("MMSApp", "dumpDraft() threadId:" + e.getKey() + ", content:" + e.getValue());
        }
    }

    /**
     * Get description of message.
     *
     * @param context
     * @param ci
     * @return
     */
    public static String getMessageDescription(Context context, ChatInfo ci) {
        // A null burn flag counts as false. The content type and subject are passed through
        // unchanged.
        return getMessageDescription(context, ci.getContent(), ci.getIsBurn() == null ? false : ci.getIsBurn(), ci.getContentType(), ci.getSubject());
    }

    /**
     * Burn-after-read wins over any content type, so a burned picture shows the burn label. With a
     * null Context each label falls back to a built-in string. TEXT and types without a case
     * return the content unchanged. The content type must be non-null, because switching on a null
     * enum throws NullPointerException.
     */
    public static String getMessageDescription(Context context, String content, boolean isBurn, ContentType contentType, String subject) {
        if (isBurn) {
            content = context != null ? context.getString(R.string.description_burn) : "[阅后即焚]";
        } else {
            switch (contentType) {
                case PICTURE:
                    content = context != null ? context.getString(R.string.description_picture) : "[图片]";
                    break;
                case LOCATION:
                    content = context != null ? context.getString(R.string.description_location) : "[位置]";
                    break;
                case AUDIO:
                    content = context != null ? context.getString(R.string.description_audio) : "[语音]";
                    break;
                case VIDEO:
                    content = context != null ? context.getString(R.string.description_video) : "[视频]";
                    break;
                case VCARD:
                    content = context != null ? context.getString(R.string.description_vcard) : "[名片]";
                    break;
                case OTHER:
                    content = context != null ? context.getString(R.string.description_other) : "[文件]";
                    break;
                case REDBAG:
                    content = getRedEnvelopeMessageDescription(context, content, subject);
                    break;
                case VEMOTICON:
                    content = context != null ? context.getString(R.string.description_emoticon) : "[表情]";
                    break;
                case CARD:
                    content = getCardMessageDescription(context, content);
                    break;
                case PUBLICMSG:
                    content = context != null ? context.getString(R.string.description_pub_message) : "[图文消息]";
                    break;
                case CLOUDFILE:
                    content = context != null ? context.getString(R.string.description_cloud_file) : "[彩云文件]";
                    break;
                default:
                    break;
            }
        }

        return content;
    }

    public static String getRedEnvelopeMessageDescription(Context context, String content, String subject) {
        RedEnvelope redEnvelope = null;
        try {
            redEnvelope = JsonUtils.fromJson(content, RedEnvelope.class);
        } catch (Exception e) {
            Log.e(TAG, "redEnvelope fromJson e", e);
        }

        // The subject is shown only when the JSON parses, its service type equals the specific
        // string checked here, and a subject exists. Any other case shows the generic red envelope
        // label.
        if (redEnvelope == null ||
                !"competeRedBag".equals(redEnvelope.serviceType) ||
                TextUtils.isEmpty(subject)) {
            content = context != null ? context.getString(R.string.description_red_envelope) : "[流量红包]";
        } else {
            content = subject;
        }
        return content;
    }

    public static String getCardMessageDescription(Context context, String content) {
        CardContent cardContent = null;
        try {
            cardContent = JsonUtils.fromJson(content, CardContent.class);
        } catch (Exception e) {
            Log.e(TAG, "card fromJson e", e);
        }

        // Without a title the card label gets an empty argument. With a title, the null-Context
        // fallback becomes the built-in label, a space, and the title.
        if (cardContent == null || TextUtils.isEmpty(cardContent.title)) {
            content = context == null ? "[卡片消息]" : context.getString(R.string.description_card, "");
        } else {
            content = context == null ? "[卡片消息] " + cardContent.title : context.getString(R.string.description_card, cardContent.title);
        }
        return content;
    }

    /**
     * Load sms draft from database
     *
     * @param context
     * @param threadId
     * @return
     */
    public static String loadSmsDraft(Context context, long threadId) {
        String draft = null;
        // Reads from the platform SMS provider for this thread. Type 3 is the SMS draft box, and
        // only the first row's body is returned.
        Uri uri = ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId);
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, bodyProjection, "type=3", null, null);
            // A null cursor returns null straight away; the finally block still runs and skips the
            // close.
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToNext()) {
                draft = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return draft;
    }

    /**
     * Column 0 of this projection is the body, which is why the draft is read with getString(0).
     */
    private static final String[] bodyProjection = new String[]{
            "body"
    };

    /**
     * Update sms draft to database
     *
     * @param context
     * @param threadId
     * @param draft
     */
    public static void updateSmsDraft(Context context, long threadId, String draft) {
        // Ignored for thread ids of 0 or less. Otherwise a new type-3 row holding the text is
        // inserted into the system SMS table for the thread.
        if (threadId > 0) {
            ContentValues values = new ContentValues(3);
            values.put("thread_id", threadId);
            values.put("body", draft);
            values.put("type", 3);
            context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
        }
    }

    /**
     * Delete sms draft from database
     *
     * @param context
     * @param threadId
     */
    public static void deleteSmsDraft(Context context, long threadId) {
        if (threadId > 0) {
            // Removes every draft-type row in the thread's SMS conversation; thread ids of 0 or
            // less are ignored.
            context.getContentResolver().delete(ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId), "type=3", null);
        }
    }

    /**
     * Update progress of file.
     *
     * @param context
     * @param imdnId
     * @param progress
     * @return
     */
    public static boolean updateFileProgress(Context context, String imdnId, long progress) {
        // Delegates to ChatInfo to record the transfer progress on the message with this IMDN id.
        return ChatInfo.changeFileProgress(context, imdnId, progress);
    }

    /**
     * Search text messages
     *
     * @param context
     * @param keywords
     * @return
     */
    public static List<ChatInfo> search(Context context, String keywords, int fetchCount, int offset) {
        List<ChatInfo> list = null;
        // Only TEXT rows are searched, with the keywords wrapped in "%" for a substring LIKE
        // match. Any "%" or "_" inside the keywords therefore also acts as a wildcard. Results are
        // newest id first, and the paging clause is appended to the sort order. For example,
        // fetchCount 20 and offset 40 return the third page of 20.
        Cursor c = context.getContentResolver().query(ChatInfoContentProvider.CONTENT_URI, null, //
                "CONTENT_TYPE = ? and CONTENT like ?", //
                new String[]{"" + ContentType.TEXT.value(), "%" + keywords + "%"}, //
                "_id desc LIMIT " + fetchCount + " OFFSET " + offset);
        // Returns null when the provider gives no cursor, and an empty list when nothing matches.
        // Rows that readEntity cannot map are skipped.
        if (c != null) {
            list = new ArrayList<ChatInfo>();
            while (c.moveToNext()) {
                ChatInfo ci = ChatInfo.readEntity(c);
                if (ci != null) {
                    list.add(ci);
                }
            }
            c.close();
        }
        return list;
    }

    /**
     * Search sms
     *
     * @param context
     * @param keywords
     * @return Cursor for Sms.CONTENT_URI
     */
    public static Cursor searchSms(Context context, String keywords, int fetchCount, int offset) {
        // Same paging and LIKE matching against the SMS body, but the raw cursor is returned, so
        // the caller must close it.
        Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, //
                "body like ?", //
                new String[]{"%" + keywords + "%"}, //
                "_id desc LIMIT " + fetchCount + " OFFSET " + offset);
        return c;
    }

    public static boolean isMessageExist(Context context, String msgId) {
        // An empty id returns false without querying. Otherwise the method is true as soon as any
        // row with this IMDN id exists, and the cursor is closed on both paths.
        if (!TextUtils.isEmpty(msgId)) {
            String selection = ChatInfoDao.Properties.ImdnId.columnName + " = ? ";
            String[] selectionArgs = new String[]{msgId};
            Cursor cursor = context.getContentResolver().query(ChatInfoContentProvider.CONTENT_URI, ChatInfoDao.columns,
                    selection, selectionArgs, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }
}
