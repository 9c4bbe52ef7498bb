/*
 * Holds one favorited chat message and moves it between object form and the favorites content
 * provider. toContentValues flattens the fields into named columns: dates become epoch
 * milliseconds and enums their numeric codes. readEntity rebuilds an object from a cursor row by
 * column position and fills defaults for NULL columns. The static insert, delete, query and
 * queryAll helpers wrap the ContentResolver calls against
 * ChatInfoFavoritesContentProvider.CONTENT_URI. Insert calls clear the id so the store can assign
 * one, and every query path closes its cursor before returning.
 */
package com.quavora.ucp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.quavora.ucp.ChatInfoFavoritesContentProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FavoriteChatInfo {

    public static final String TAG = "FavoriteChatInfo";
    public static final boolean PRINT_LOG = true;

    /**
     * Row key; readEntity turns a NULL key into 0, and delete and query treat any value below 1 as
     * having no row.
     */
    private Long id;
    private String contributionId;
    private String imdnId;
    private String msgFrom;
    private String msgTo;
    /**
     * Kept as a Date in memory but stored as epoch milliseconds in RECEIVE_TIME; a NULL column
     * reads back as new Date(0).
     */
    private Date receiveTime;
    private Date time;
    private Boolean isSeen;
    private Boolean isRead;
    private Boolean isBurn;
    private String content;
    private ChatType chatType;
    private ContentType contentType;
    private Status status;
    private String conversationId;
    private String extensions;
    private String duration;
    private String location;
    private String filepath;
    private String filename;
    private String filerange;
    private String subject;
    private Integer filesize;
    private String filehash;
    private Boolean isfinish;
    private Boolean isNeedReport;
    private String thumbnail;
    private Direction direction;
    private Boolean isOpened;
    /**
     * Primitive, so an unset value is 0 rather than null; toContentValues therefore always writes
     * a number to ADD_TIME.
     */
    private long addTime;
    private String transferId;
    private String fileInfo;
    private String owner;
    private MessageType messageType;

    public FavoriteChatInfo() {
    }

    /**
     * Builds an object carrying only its key; every other field stays null until set.
     */
    public FavoriteChatInfo(Long id) {
        this.id = id;
    }

    /**
     * Parameter order follows the cursor column order used by readEntity, not the field order:
     * direction, isOpened, transferId, then addTime. Reordering parameters here means reordering
     * the readEntity arguments as well, or values land in the wrong fields.
     */
    public FavoriteChatInfo(Long id, String contributionId, String imdnId, String msgFrom, String msgTo, Date receiveTime, Date time, Boolean isSeen, Boolean isRead, Boolean isBurn, String content, ChatType chatType, ContentType contentType, Status status, String conversationId, String extensions, String duration, String location, String filepath, String filename, String filerange, String subject, Integer filesize, String filehash, Boolean isfinish, Boolean isNeedReport, String thumbnail, Direction direction, Boolean isOpened, String transferId, long addTime, String fileInfo, String owner, MessageType messageType) {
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
        this.addTime = addTime;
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

    /**
     * 接收时间.
     */
    public Date getReceiveTime() {
        return receiveTime;
    }

    /**
     * 接收时间.
     */
    public void setReceiveTime(Date receiveTime) {
        this.receiveTime = receiveTime;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    /**
     * 是否已查看
     */
    public Boolean getIsSeen() {
        return isSeen;
    }

    /**
     * 是否已查看
     */
    public void setIsSeen(Boolean isSeen) {
        this.isSeen = isSeen;
    }

    /**
     * 是否已阅读
     */
    public Boolean getIsRead() {
        return isRead;
    }

    /**
     * 是否已阅读
     */
    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

    /**
     * 是否阅后即焚
     */
    public Boolean getIsBurn() {
        return isBurn;
    }

    /**
     * 是否阅后即焚
     */
    public void setIsBurn(Boolean isBurn) {
        this.isBurn = isBurn;
    }

    /**
     * 消息内容.
     */
    public String getContent() {
        return content;
    }

    /**
     * 消息内容.
     */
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

    /**
     * 状态.
     */
    public Status getStatus() {
        return status;
    }

    /**
     * 状态.
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * 会话ID.
     */
    public String getConversationId() {
        return conversationId;
    }

    /**
     * 会话ID.
     */
    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * 扩展内容.
     */
    public String getExtensions() {
        return extensions;
    }

    /**
     * 扩展内容.
     */
    public void setExtensions(String extensions) {
        this.extensions = extensions;
    }

    /**
     * 持续时间.
     */
    public String getDuration() {
        return duration;
    }

    /**
     * 持续时间.
     */
    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * 位置信息.
     */
    public String getLocation() {
        return location;
    }

    /**
     * 位置信息.
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * 文件路径.
     */
    public String getFilepath() {
        return filepath;
    }

    /**
     * 文件路径.
     */
    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    /**
     * 文件名称.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * 文件名称.
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * 文件范围.
     */
    public String getFilerange() {
        return filerange;
    }

    /**
     * 文件范围.
     */
    public void setFilerange(String filerange) {
        this.filerange = filerange;
    }

    /**
     * 内容描述.
     */
    public String getSubject() {
        return subject;
    }

    /**
     * 内容描述.
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * 文件大小(int).
     */
    public Integer getFilesize() {
        return filesize;
    }

    /**
     * 文件大小(int).
     */
    public void setFilesize(Integer filesize) {
        this.filesize = filesize;
    }

    /**
     * 文件哈希.
     */
    public String getFilehash() {
        return filehash;
    }

    /**
     * 文件哈希.
     */
    public void setFilehash(String filehash) {
        this.filehash = filehash;
    }

    /**
     * 是否已完成.
     */
    public Boolean getIsfinish() {
        return isfinish;
    }

    /**
     * 是否已完成.
     */
    public void setIsfinish(Boolean isfinish) {
        this.isfinish = isfinish;
    }

    /**
     * 是否需要发送报告.
     */
    public Boolean getIsNeedReport() {
        return isNeedReport;
    }

    /**
     * 是否需要发送报告.
     */
    public void setIsNeedReport(Boolean isNeedReport) {
        this.isNeedReport = isNeedReport;
    }

    /**
     * 缩略图.
     */
    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * 缩略图.
     */
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    /**
     * 是否已打开.
     */
    public Boolean getIsOpened() {
        return isOpened;
    }

    /**
     * 是否已打开.
     */
    public void setIsOpened(Boolean isOpened) {
        this.isOpened = isOpened;
    }

    /**
     * Transfer identifier.
     */
    public String getTransferId() {
        return transferId;
    }

    /**
     * Transfer identifier.
     */
    public void setTransferId(String transferId) {
        this.transferId = transferId;
    }

    /**
     * 添加收藏的时间.
     */
    public long getAddTime() {
        return addTime;
    }

    /**
     * 添加收藏的时间.
     */
    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    /**
     * 文件信息.
     */
    public String getFileInfo() {
        return fileInfo;
    }

    /**
     * 文件信息.
     */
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

    /**
     * Lists every field, with string fields in single quotes, so two objects can be compared from
     * a log line.
     */
    @Override
    public String toString() {
        return "FavoriteChatInfo{" +
                "id=" + id +
                ", contributionId='" + contributionId + '\'' +
                ", imdnId='" + imdnId + '\'' +
                ", msgFrom='" + msgFrom + '\'' +
                ", msgTo='" + msgTo + '\'' +
                ", receiveTime=" + receiveTime +
                ", time=" + time +
                ", isSeen=" + isSeen +
                ", isRead=" + isRead +
                ", isOpened=" + isOpened +
                ", isBurn=" + isBurn +
                ", content='" + content + '\'' +
                ", chatType=" + chatType +
                ", contentType=" + contentType +
                ", status=" + status +
                ", conversationId='" + conversationId + '\'' +
                ", extensions='" + extensions + '\'' +
                ", duration='" + duration + '\'' +
                ", location='" + location + '\'' +
                ", filepath='" + filepath + '\'' +
                ", filename='" + filename + '\'' +
                ", filerange='" + filerange + '\'' +
                ", subject='" + subject + '\'' +
                ", filesize=" + filesize +
                ", filehash='" + filehash + '\'' +
                ", isfinish=" + isfinish +
                ", isNeedReport=" + isNeedReport +
                ", thumbnail='" + thumbnail + '\'' +
                ", direction=" + direction +
                ", transferId=" + transferId +
                ", addTime=" + addTime +
                ", fileInfo=" + fileInfo +
                ", owner=" + owner +
                ", messageType=" + messageType +
                '}';
    }
    
    public ContentValues toContentValues() {
        return toContentValues(this);
    }

    /**
     * Builds the column map for one object, with _id first, so the same map can serve an insert or
     * an update. Nullable dates and enums are checked before conversion, so a missing value
     * becomes a SQL NULL instead of a NullPointerException. For example, a receiveTime of new
     * Date(1500) is stored as 1500, and a null chatType is stored as NULL.
     */
    public static ContentValues toContentValues(FavoriteChatInfo value) {
        ContentValues values = new ContentValues();
        // A null id is written as an explicit NULL; the insert helpers rely on that value to let
        // the provider choose the key.
        values.put("_id", value.getId());
        values.put("CONTRIBUTION_ID", value.getContributionId());
        values.put("IMDN_ID", value.getImdnId());
        values.put("MSG_FROM", value.getMsgFrom());
        values.put("MSG_TO", value.getMsgTo());
        Date receiveTime = value.getReceiveTime();
        values.put("RECEIVE_TIME", (receiveTime == null) ? null : receiveTime.getTime());
        Date time = value.getTime();
        values.put("TIME", (time == null) ? null : time.getTime());
        values.put("IS_SEEN", value.getIsSeen());
        values.put("IS_READ", value.getIsRead());
        values.put("IS_BURN", value.getIsBurn());
        values.put("CONTENT", value.getContent());
        ChatType chatType = value.getChatType();
        // Enums are stored as their numeric codes; readEntity maps them back with
        // ChatType.fromInt, ContentType.fromInt and the matching methods.
        values.put("CHAT_TYPE", (chatType == null) ? null : chatType.value());
        ContentType contentType = value.getContentType();
        values.put("CONTENT_TYPE", (contentType == null) ? null : contentType.value());
        Status status = value.getStatus();
        values.put("STATUS", (status == null) ? null : status.getValue());
        values.put("CONVERSATION_ID", value.getConversationId());
        values.put("EXTENSIONS", value.getExtensions());
        values.put("DURATION", value.getDuration());
        values.put("LOCATION", value.getLocation());
        values.put("FILEPATH", value.getFilepath());
        values.put("FILENAME", value.getFilename());
        values.put("FILERANGE", value.getFilerange());
        values.put("SUBJECT", value.getSubject());
        values.put("FILESIZE", value.getFilesize());
        values.put("FILEHASH", value.getFilehash());
        values.put("ISFINISH", value.getIsfinish());
        values.put("IS_NEED_REPORT", value.getIsNeedReport());
        values.put("THUMBNAIL", value.getThumbnail());
        Direction direction = value.getDirection();
        values.put("DIRECTION", (direction == null) ? null : direction.getValue());
        values.put("IS_OPENED", value.getIsOpened());
        values.put("TRANSFER_ID", value.getTransferId());
        // Always present, because addTime is a primitive long.
        values.put("ADD_TIME", value.getAddTime());
        values.put("FILE_INFO", value.getFileInfo());
        values.put("OWNER", value.getOwner());
        MessageType messageType = value.getMessageType();
        values.put("MESSAGE_TYPE", (messageType == null) ? null : messageType.value());
        
        return values;
    }
    
    /**
     * Returns null for a null cursor, an empty result, or a cursor still before its first row
     * (position -1). Callers must therefore move to a row first, as query and queryAll do.
     */
    public static FavoriteChatInfo readEntity(Cursor cursor) {
        if (cursor == null || cursor.getCount() < 1 ||  cursor.getPosition() < 0) {
            return null;
        }
        // Reads columns 0 to 33 by index, so the cursor must list its columns in the order of the
        // constructor parameters. Most NULL columns get a default: empty string for text, new
        // Date(0) for times, 0 for numbers, true for the seen, read, finish, report and opened
        // flags, false for burn, SINGLE, TEXT, received, Out and NONE for the enums. Columns 2
        // (imdnId) and 14 (conversationId) have no default. Flags are nonzero tests, so a stored 2
        // reads as true. If the provider's column order changes, these indexes must change with
        // it.
        FavoriteChatInfo entity = new FavoriteChatInfo(
                cursor.isNull(0) ? 0 : cursor.getLong(0),
                cursor.isNull(1) ? "" : cursor.getString(1),
                cursor.getString(2),
                cursor.isNull(3) ? "" : cursor.getString(3),
                cursor.isNull(4) ? "" : cursor.getString(4),
                cursor.isNull(5) ? new Date(0) : new Date(cursor.getLong(5)),
                cursor.isNull(6) ? new Date(0) : new Date(cursor.getLong(6)),
                cursor.isNull(7) ? true : (cursor.getShort(7) != 0),
                cursor.isNull(8) ? true : (cursor.getShort(8) != 0),
                cursor.isNull(9) ? false : (cursor.getShort(9) != 0),
                cursor.isNull(10) ? "" : cursor.getString(10),
                cursor.isNull(11) ? ChatType.SINGLE : ChatType.fromInt(cursor.getInt(11)),
                cursor.isNull(12) ? ContentType.TEXT : ContentType.fromInt(cursor.getInt(12)),
                cursor.isNull(13) ? Status.received : Status.valueOf(cursor.getInt(13)),
                cursor.getString(14),
                cursor.isNull(15) ? "" : cursor.getString(15),
                cursor.isNull(16) ? "" : cursor.getString(16),
                cursor.isNull(17) ? "" : cursor.getString(17),
                cursor.isNull(18) ? "" : cursor.getString(18),
                cursor.isNull(19) ? "" : cursor.getString(19),
                cursor.isNull(20) ? "" : cursor.getString(20),
                cursor.isNull(21) ? "" : cursor.getString(21),
                cursor.isNull(22) ? 0 : cursor.getInt(22),
                cursor.isNull(23) ? "" : cursor.getString(23),
                cursor.isNull(24) ? true : (cursor.getShort(24) != 0),
                cursor.isNull(25) ? true : (cursor.getShort(25) != 0),
                cursor.isNull(26) ? "" : cursor.getString(26),
                cursor.isNull(27) ? Direction.Out : Direction.valueOf(cursor.getInt(27)),
                cursor.isNull(28) ? true : (cursor.getInt(28) != 0),
                cursor.isNull(29) ? "" : cursor.getString(29),
                cursor.isNull(30) ? 0L : cursor.getLong(30),
                cursor.isNull(31) ? "" : cursor.getString(31),
                cursor.isNull(32) ? "" : cursor.getString(32),
                cursor.isNull(33) ? MessageType.NONE : MessageType.fromInt(cursor.getInt(33))
        );
        return entity;
    }
    

    /**
     * 插入一条消息到Favorites数据库中.
     * 
     * @param context Context 用来操作数据库的上下文对象
     * @param chatInfo ChatInfo 消息对象
     * @return Uri 插入完成后返回这条记录的Uri
     */
    public static Uri insert(Context context, ChatInfo chatInfo) {
        // A null context or message gives null, the same result the resolver gives when an insert
        // fails, so callers cannot tell the two cases apart.
        if (null == context || null == chatInfo) {
            return null;
        }

        // Starts from the message's own column map, so the favorite row copies the message's
        // columns.
        ContentValues values = chatInfo.toContentValues();
        
        // Clears the key carried over from the message table, so the favorites store assigns a
        // fresh id rather than reusing the message's id.
        values.put("_id", (Long) null);
        // Stamps the moment of favoriting, overwriting any ADD_TIME the message map carried.
        values.put("ADD_TIME", System.currentTimeMillis());
        
        // The returned Uri comes from the provider and normally identifies the new row.
        return context.getContentResolver().insert(ChatInfoFavoritesContentProvider.CONTENT_URI, values);
    }
    
    /**
     * 插入一条消息到Favorites数据库中.
     * 
     * @param context Context 用来操作数据库的上下文对象
     * @param entity FavoriteChatInfo 消息对象
     * 
     * @return Uri 插入完成后返回这条记录的Uri
     */
    public static Uri insert(Context context, FavoriteChatInfo entity) {
        if (null == context || null == entity) {
            return null;
        }

        // Every field is copied, including addTime, so favoriting an existing FavoriteChatInfo
        // keeps its original add time when it is set.
        ContentValues values = entity.toContentValues();
        
        // Nulls the key for the same reason as the ChatInfo overload: inserting an object read
        // from the table must not reuse its id.
        values.put("_id", (Long) null);
        if (values.getAsLong("ADD_TIME") == null) {
            values.put("ADD_TIME", System.currentTimeMillis());
        }
        
        return context.getContentResolver().insert(ChatInfoFavoritesContentProvider.CONTENT_URI, values);
    }
    
    /**
     * 通过ID删除一条消息.
     * 
     * @param context Context 用来操作数据库的上下文对象
     * @param id 消息对象ID
     * 
     * @return 删除的条数
     */
    public static int delete(Context context, long id) {
        // Ids below 1 are rejected before any provider call; readEntity maps a NULL key to 0, so
        // such objects cannot delete anything by mistake.
        if (id < 1 || null == context) {
            return 0;
        }
        // The selection is built by concatenating a long, so no quoting or selection arguments are
        // needed. The result is the provider's count of deleted rows, 0 when no row matched.
        return context.getContentResolver().delete(ChatInfoFavoritesContentProvider.CONTENT_URI, "_id=" + id, null);
    }
    
    /**
     * 删除所有消息.
     * 
     * @param context Context 用来操作数据库的上下文对象
     * 
     * @return 删除的条数
     */
    public static int deleteAll(Context context) {
        if (null == context) {
            return 0;
        }
        // A null selection removes every row the provider exposes at CONTENT_URI.
        return context.getContentResolver().delete(ChatInfoFavoritesContentProvider.CONTENT_URI, null, null);
    }
    
    /**
     * 通过ID查询单条消息.
     * 
     * @param context Context 用来操作数据库的上下文对象
     * @param id long 消息ID
     * 
     * @return FavoriteChatInfo 返回查询结果
     */
    public static FavoriteChatInfo query(Context context, long id) {
        // Gives null for a non-positive id or a null context, before any query is made.
        if (id < 1 || null == context) {
            return null;
        }
        FavoriteChatInfo entity = null;
        // A null projection asks for all columns, so the row comes back in the provider's own
        // column order, which readEntity depends on.
        Cursor cursor = context.getContentResolver().query(ChatInfoFavoritesContentProvider.CONTENT_URI, null /* projection */, "_id=" + id, null /* selectionArgs */, null /* sortOrder */);
        if (cursor == null) {
            return null;
        }
        try {
            // moveToFirst is needed because readEntity returns null while the cursor is still
            // before the first row; an empty result leaves entity null.
            if (cursor.moveToFirst()) {
                entity = FavoriteChatInfo.readEntity(cursor);
            }
        } catch (Exception e) {
        } finally {
            // Runs on success and on failure, so the cursor is released even when readEntity
            // throws; in that case the method returns null.
            cursor.close();
        }
        return entity;
    }
    
    /**
     * 获取所有消息.
     * 
     * @param context Context 用来操作数据库的上下文对象
     * 
     * @return List<FavoriteChatInfo> 返回查询结果列表
     */
    public static List<FavoriteChatInfo> queryAll(Context context) {
        // Never returns null; callers always get a list, possibly empty.
        if (null == context) {
            return new ArrayList<FavoriteChatInfo>(0);
        }
        Cursor cursor = context.getContentResolver().query(ChatInfoFavoritesContentProvider.CONTENT_URI, null /* projection */, null /* selection */, null /* selectionArgs */, null /* sortOrder */);
        if (cursor == null) {
            return new ArrayList<FavoriteChatInfo>(0);
        }
        try {
            // Presized to the row count, so a result of, say, 40 rows never grows the list.
            List<FavoriteChatInfo> list = new ArrayList<FavoriteChatInfo>(cursor.getCount());
            // A fresh cursor starts at position -1, so the first moveToNext lands on row 0 and the
            // loop visits each row once.
            while (cursor.moveToNext()) {
                list.add(FavoriteChatInfo.readEntity(cursor));
            }
            // The cursor is still closed by the finally block before the list reaches the caller.
            return list;
        } catch (Exception e) {
        } finally {
            cursor.close();
        }
        // Reached only when reading threw; rows already read are dropped, so the caller sees an
        // empty list, not a partial one.
        return new ArrayList<FavoriteChatInfo>(0);
    }
}
