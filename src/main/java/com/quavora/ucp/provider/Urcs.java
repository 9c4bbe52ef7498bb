/*
 * Gives callers one place to reach the UCP tables: each table has an interface of column-name
 * constants, plus a static nested class that joins those columns to the matching content
 * provider's CONTENT_URI. Most nested classes also carry static helpers that forward their
 * arguments unchanged to the same-named class in com.quavora.ucp.data. That class's return value
 * is handed back as is, except where the facade is void. Nested classes are not instantiated and
 * hold no state of their own, so calls can come in any order; what a call does on null, a missing
 * row or a failure is decided by the data class it forwards to.
 */
package com.quavora.ucp.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.session.GroupSession;
import com.quavora.ucp.BlackNumberContentProvider;
import com.quavora.ucp.CallLogContentProvider;
import com.quavora.ucp.CapabilityContentProvider;
import com.quavora.ucp.ChatInfoContentProvider;
import com.quavora.ucp.ChatInfoFavoritesContentProvider;
import com.quavora.ucp.ConversationContentProvider;
import com.quavora.ucp.GroupMemberContentProvider;
import com.quavora.ucp.GroupsContentProvider;
import com.quavora.ucp.NotifyMsgContentProvider;
import com.quavora.ucp.data.FavoriteChatInfo;
import com.quavora.ucp.data.NotifyMsgStatus;
import com.quavora.ucp.data.RcsConversation;
import com.quavora.ucp.data.Status;

import java.util.List;

/**
 * Holder for the UCP tables: column-name interfaces plus static facades that forward every call
 * unchanged to com.quavora.ucp.data and the providers' URIs. Null, missing-row and return-value
 * behaviour is all decided by those data classes.
 */
public class Urcs {
	/**
	 * Public string constants, one action name and three extra-key names; the three key constants
	 * hold values equal to their own identifiers, so "EXTRA_DB_NAME" is both the constant and its
	 * value.
	 */
	public static final String ACTION_UCP_DB_UPDATED = "com.jalvezo.sdk.rongxin.broadcast.ucp_db_upgraded";
	public static final String EXTRA_DB_NAME = "EXTRA_DB_NAME";
	public static final String EXTRA_DB_OLD_VERSION = "EXTRA_DB_OLD_VERSION";
	public static final String EXTRA_DB_NEW_VERSION = "EXTRA_DB_NEW_VERSION";

	/**
	 * Private and empty, so Urcs itself cannot be instantiated from outside; every member is
	 * static or a nested type.
	 */
	private Urcs() {

	}

	/**
	 * Column names for the conversation table; each constant's value equals its identifier except
	 * _ID, so a projection built from these strings matches the stored column names exactly.
	 */
	public interface ConversationColumns {
		/**
		 * "_id" is the name Android's cursor adapters look for as the row key, which is why each
		 * column interface declares it in lowercase.
		 */
		public static final String _ID = "_id";
		/**
		 * 会话类型：0单聊 1组聊
		 * */

		public static final String CHAT_TYPE = "CHAT_TYPE";
		/**
		 * 对方号码
		 * */
		public static final String NUMBER = "NUMBER";
		/**
		 * 对方名称
		 * */
		public static final String SUBJECT = "SUBJECT";
		/**
		 * 预留字段
		 * */
		public static final String EXTENSIONS = "EXTENSIONS";
		/**
		 * 会话状态 0：未发送，1：已发送，2：已送达，3：已读，4：已达用户，5：发送失败，6：被拒绝，7：用于过滤消息类别的字段，具有多个状态的消息的状态，8：定时器到期
		 * */
		public static final String STATUS = "STATUS";
		/**
		 * 消息是由自己发出还是别人发来 1:自己 0：别人
		 * */
		public static final String DIRECTION = "DIRECTION";
		/**
		 * 消息未读数
		 * */
		public static final String UN_READ_COUNT = "UN_READ_COUNT";
		/**
		 * 最后一次接收或发送该会话的时间
		 * */
		public static final String TIME = "TIME";
		/**
		 * 该会话最有一条消息的scid
		 * */
		public static final String MESSAGE_ID = "MESSAGE_ID";
		/**
		 * 会话描述
		 * */
		public static final String DESCRIPTION = "DESCRIPTION";

	}

	/**
	 * 会话表
	 **/

	public static final class Conversation implements ConversationColumns {

		/**
		 * Copied from ConversationContentProvider when Conversation is initialised, so it always
		 * holds the same Uri object as that provider's field.
		 */
		public static final Uri OBSOLETE_URI = ConversationContentProvider.OBSOLETE_URI;

		/**
		 * Same Uri instance as ConversationContentProvider.CONTENT_URI, exposed here so callers
		 * need not import the provider class.
		 */
		public static final Uri CONTENT_URI = ConversationContentProvider.CONTENT_URI;

		/**
		 * 获取所有的会话
		 * 
		 * @param context
		 * @return
		 */
		public static List<RcsConversation> queryAll(Context context) {
			// RcsConversation is imported, so the fully qualified name resolves to the same class
			// as the short name used in exists and ensureThreadId below.
			return com.quavora.ucp.data.RcsConversation.queryAll(context);
		}

		/**
		 * id查询
		 * 
		 * @param context
		 * @param id
		 * @return
		 */
		public static RcsConversation query(Context context, long id) {
			// Overload chosen by a long argument; a String argument selects the uri lookup below
			// instead.
			return com.quavora.ucp.data.RcsConversation.query(context, id);
		}

		/**
		 * uri查询
		 * 
		 * @param context
		 * @param uri
		 * @return
		 */
		public static RcsConversation query(Context context, String uri) {
			// Looks a conversation up by its uri string rather than its row id; both overloads
			// return a single RcsConversation.
			return com.quavora.ucp.data.RcsConversation.query(context, uri);
		}

		/**
		 * 删除会话
		 * 
		 * @param context
		 * @param conversationId
		 * @return
		 */
		public static int delete(Context context, long conversationId) {
			// Returns whatever row count RcsConversation.delete reports for this one id.
			return com.quavora.ucp.data.RcsConversation.delete(context,
					conversationId);
		}

		/*
		 * 删除会话
		 */
		public static int delete(Context context, long[] conversationIds) {
			// Array overload; the whole array is passed through in one call rather than looped
			// here.
			return com.quavora.ucp.data.RcsConversation.delete(context,
					conversationIds);
		}

		/**
		 * 删除所有会话
		 * 
		 * @param context
		 * @return
		 */
		public static int deleteAll(Context context) {
			return com.quavora.ucp.data.RcsConversation.deleteAll(context);
		}

		/**
		 * 标记会话未已读状态
		 * */

		public static void markAsRead(Context context, long conversationId) {
			// Forwards to the message-level com.quavora.ucp.data.ChatInfo.markAsRead with the
			// conversation id passed as the id argument; that call returns a boolean (see
			// Urcs.ChatInfo.markAsRead), which this void facade drops.
			com.quavora.ucp.data.ChatInfo.markAsRead(context, conversationId);
		}

		/**
		 * 标记所有消息已读状态
		 * */
		public static void markAllAsRead(Context context) {
			// Same data call as Urcs.ChatInfo.markAllAsRead, but the boolean result is discarded
			// here.
			com.quavora.ucp.data.ChatInfo.markAllAsRead(context);
		}

		/**
		 * 标记所有消息已看状态
		 * */
		public static void markAllAsSeen(Context context) {
			// Same data call as Urcs.ChatInfo.markAllAsSeen; the result is discarded.
			com.quavora.ucp.data.ChatInfo.markAllAsSeen(context);
		}

		/**
		 * 查询指定下id的会话是否存在
		 * 
		 * @param context
		 * @param id
		 * @return
		 */
		public static boolean exists(Context context, long id) {
			// Uses the imported short name; the result is RcsConversation.exists's boolean for
			// this row id.
			return RcsConversation.exists(context, id);
		}

		/**
		 * threadId
		 * */
		public static long ensureThreadId(ContentResolver contentResolver,
				String number, String newMessageSubject, ChatType chaType,
				String extension) {
			// Unlike the other helpers this one takes a ContentResolver rather than a Context, so
			// callers must resolve it first, for example with context.getContentResolver().
			return RcsConversation.ensureThreadId(contentResolver, number,
					newMessageSubject, chaType, extension);
		}
	}

	/**
	 * Column names for the message table; each value again equals its identifier, and several
	 * names (SUBJECT, CHAT_TYPE, DIRECTION, STATUS, TIME, EXTENSIONS) repeat those of
	 * ConversationColumns.
	 */
	public interface ChatInfoColumns {
		public static final String _ID = "_id";
		/**
		 * 消息的scid(session级唯一id 长度40)
		 * */
		public static final String CONVERSATION_ID = "CONVERSATION_ID";

		public static final String CONTRIBUTION_ID = "CONTRIBUTION_ID";
		/**
		 * 消息发送的内容 纯文本 json附件
		 * */
		public static final String CONTENT = "CONTENT";
		/**
		 * 文件名称
		 * */
		public static final String FILENAME = "FILENAME";
		/**
		 * 文件大小，单位：字节
		 * */
		public static final String FILESIZE = "FILESIZE";
		/**
		 * 位置信息 包含纬度，经度，位置描述发生的)
		 * */
		public static final String LOCATION = "LOCATION";
		/**
		 * 缩略图
		 **/
		public static final String THUMBNAIL = "THUMBNAIL";

		/**
		 * 文件Hash值
		 * */
		public static final String FILEHASH = "FILEHASH";
		/**
		 * 发送给谁
		 * */
		public static final String MSG_TO = "MSG_TO";
		/**
		 * 谁发送的
		 * */
		public static final String MSG_FROM = "MSG_FROM";
		/**
		 * 主题
		 * */
		public static final String SUBJECT = "SUBJECT";
		/**
		 * 聊天类型 IM消息 单聊 群聊
		 * */
		public static final String CHAT_TYPE = "CHAT_TYPE";
		/**
		 * 方向 发送或者接收
		 * */
		public static final String DIRECTION = "DIRECTION";
		/**
		 * 状态 已读 ，送达 ，发送中，发送成功，发送失败， 被拒
		 * 
		 * */
		public static final String STATUS = "STATUS";
		/**
		 * 消息的发送或接收时间 s单位
		 * */
		public static final String TIME = "TIME";
		/**
		 * 文件传输任务ID（即文件存反向路径）
		 * */
		public static final String TRANSFER_ID = "TRANSFER_ID";
		/**
		 * 阅后即焚 0 不是 1 是阅后即焚
		 * */
		public static final String IS_BURN = "IS_BURN";
		/**
		 * 阅读消息 未读、已读、已经实现转发
		 * */
		public static final String IS_READ = "IS_READ";
		/**
		 * 查看的标记 未看 已看 或者某个时间戳
		 * */
		public static final String IS_SEEN = "IS_SEEN";
		/**
		 * 消息长度 (语音 视频时使用)
		 * */
		public static final String DURATION = "DURATION";
		/**
		 * 消息类型 ：输入中,欢迎消息,正文消息，系统消息
		 * */
		public static final String MESSAGE_TYPE = "MESSAGE_TYPE";
		/**
		 * 消息内容类型：text、mpart、file
		 * */
		public static final String CONTENT_TYPE = "CONTENT_TYPE";
		/**
		 * 阅读后是否需要回执 true 是 false 否
		 * */
		public static final String IS_NEED_REPORT = "IS_NEED_REPORT";
		/**
		 * imdn_id
		 * */
		public static final String IMDN_ID = "IMDN_ID";
		/**
		 * 接收时间
		 * */
		public static final String RECEIVE_TIME = "RECEIVE_TIME";
		/**
		 * 消息体是否解码 true 解码，false 没有解码
		 * */
		public static final String ISFINISH = "ISFINISH";
		/**
		 * 消息拥有者
		 * */
		public static final String OWNER = "OWNER";
		/**
		 * 扩展字段
		 * */
		public static final String EXTENSIONS = "EXTENSIONS";
		/**
		 * 文件路径
		 * */
		public static final String FILEPATH = "FILEPATH";
		/***
		 * 文件信息
		 * */
		public static final String FILE_INFO = "FILE_INFO";
		/**
		 * 0：为打开 1：已打开
		 * */
		public static final String IS_OPENED = "IS_OPENED";
		/**
		 * 文件位置
		 * */
		public static final String FILERANGE = "FILERANGE";

	}

	/**
	 * 消息表
	 * */
	public static final class ChatInfo implements ChatInfoColumns {

		/**
		 * Same Uri instance as ChatInfoContentProvider.CONTENT_URI.
		 */
		public static final Uri CONTENT_URI = ChatInfoContentProvider.CONTENT_URI;

		/**
		 * 修改消息状态
		 * 
		 * @param context
		 * @param id
		 * @param newStatus
		 * @return
		 */
		public static boolean changeStatus(Context context, long id,
				Status newStatus) {
			// Inside Urcs the simple name ChatInfo means this nested class, so the data class must
			// be written fully qualified; dropping the package would make the call recurse into
			// this same method.
			return com.quavora.ucp.data.ChatInfo.changeStatus(context, id, newStatus);
		}

		/**
		 * 同上
		 * 
		 * @param context
		 * @param scid
		 * @param newStatus
		 * @return
		 */
		public static boolean changeStatus(Context context, String scid,
				Status newStatus) {
			// String overload keyed by scid instead of row id; a long argument picks the overload
			// above.
			return com.quavora.ucp.data.ChatInfo.changeStatus(context, scid, newStatus);
		}

		/**
		 * 标记已读
		 * 
		 * @param context
		 * @param id
		 * @return
		 */
		public static boolean markAsRead(Context context, long id) {
			// Returns the data class's boolean, unlike Conversation.markAsRead, which calls the
			// same method but returns nothing.
			return com.quavora.ucp.data.ChatInfo.markAsRead(context, id);
		}

		/**
		 * 标记所有已读
		 */
		public static boolean markAllAsRead(Context context) {
			// Boolean-returning counterpart of Conversation.markAllAsRead; both reach the same
			// data method.
			return com.quavora.ucp.data.ChatInfo.markAllAsRead(context);
		}

		/**
		 * 标记所有消息已看状态
		 * */
		public static boolean markAllAsSeen(Context context) {
			// Boolean-returning counterpart of Conversation.markAllAsSeen.
			return com.quavora.ucp.data.ChatInfo.markAllAsSeen(context);
		}

		/**
		 * 文件是否已经打开过
		 * 
		 * @param context
		 * @param id
		 * @return
		 */
		public static boolean markAsOpened(Context context, long id) {
			// Forwards the row id and returns the data class's boolean unchanged.
			return com.quavora.ucp.data.ChatInfo.markAsOpened(context, id);
		}

		/**
		 * 删除消息
		 * */
		public static int delete(Context context, long id) {
			// Returns the data class's count for a single message id.
			return com.quavora.ucp.data.ChatInfo.delete(context, id);
		}

		/**
		 * 删除所有消息
		 * */
		public static int deleteAll(Context context) {
			// Returns the data class's count for the whole message table.
			return com.quavora.ucp.data.ChatInfo.deleteAll(context);
		}

		/**
		 * 根据id查询消息明细
		 * */
		public static com.quavora.ucp.data.ChatInfo query(Context context, long id) {
			// The return type is the data ChatInfo, not this nested class, hence the full
			// qualification in the signature too.
			return com.quavora.ucp.data.ChatInfo.query(context, id);
		}

		/**
		 * 查询所有的聊天信息
		 * */
		public static List<com.quavora.ucp.data.ChatInfo> queryAll(Context context) {
			// Returns the data class's list as is; no copying or filtering happens here.
			return com.quavora.ucp.data.ChatInfo.queryAll(context);
		}

	}

	/**
	 * Extends ChatInfoColumns, so a favorites row uses every message column name plus ADD_TIME.
	 */
	public interface ChatInfoFavoritesColumns extends ChatInfoColumns {
		public static final String ADD_TIME = "ADD_TIME";
	}

	/**
	 * 收藏消息表
	 **/
	public static final class ChatInfoFavorites implements
			ChatInfoFavoritesColumns {

		/**
		 * Same Uri instance as ChatInfoFavoritesContentProvider.CONTENT_URI.
		 */
		public static final Uri CONTENT_URI = ChatInfoFavoritesContentProvider.CONTENT_URI;

		/**
		 * 插入
		 * */
		public static Uri insert(Context context, com.quavora.ucp.data.ChatInfo chatInfo) {
			// Overload for saving a plain message as a favorite; both insert overloads return the
			// Uri produced by FavoriteChatInfo.insert.
			return FavoriteChatInfo.insert(context, chatInfo);
		}

		/**
		 * 插入收藏消息
		 * 
		 * @param context
		 * @return
		 */
		public static Uri insert(Context context, FavoriteChatInfo favoriteChatInfo) {
			// Overload for an already-built FavoriteChatInfo; overload choice depends only on the
			// static type of the second argument.
			return FavoriteChatInfo.insert(context, favoriteChatInfo);
		}

		/*
		 * 删除消息
		 * */
		public static int delete(Context context, long chatInfoId) {
			// Forwards the chatInfoId parameter unchanged to FavoriteChatInfo.delete.
			return FavoriteChatInfo.delete(context, chatInfoId);
		}

		/**
		 * 删除所有消息
		 * */
		public static int deleteAll(Context context) {
			// Returns FavoriteChatInfo.deleteAll's count.
			return FavoriteChatInfo.deleteAll(context);
		}

		/**
		 * 根据id查询消息明细
		 * */
		public static FavoriteChatInfo query(Context context, long id) {
			// Returns a FavoriteChatInfo, not a data ChatInfo.
			return FavoriteChatInfo.query(context, id);
		}

		/**
		 * 查询所有的聊天信息
		 * */
		public static List<FavoriteChatInfo> queryAll(Context context) {
			// Returns FavoriteChatInfo.queryAll's list unchanged.
			return FavoriteChatInfo.queryAll(context);
		}

	}

	/**
	 * Column names for the group table; URI holds the group's identifying uri, which
	 * GroupMemberColumns.GROUP_URI refers back to.
	 */
	public interface GroupsColumns {
		public static final String _ID = "_id";

		/**
		 * 群名称(群聊天界面显示
		 * */
		public static final String NAME = "NAME";

		/**
		 * 状态，目前创建或删除时使用
		 * */
		public static final String STATE = "STATE";

		/**
		 * 创建群聊的人
		 * */
		public static final String OWNER = "OWNER";

		/**
		 * 创建群聊的唯一标识
		 * */
		public static final String URI = "URI";

		/**
		 * 创建群昵称（列出群列表时显示）
		 * */
		public static final String NICK_NAME = "NICK_NAME";

		/**
		 * 方向，接收到的群还是创建的群
		 * */
		public static final String DIRECTION = "DIRECTION";

		/**
		 * 时间，创建的时间
		 * */
		public static final String TIMESTAMP = "TIMESTAMP";

	}

	/**
	 * Group facade; its lookups come in String, Uri and long forms, and a bare null second
	 * argument does not compile for query because the String and Uri overloads both match.
	 */
	public static final class Groups implements GroupsColumns {
		/**
		 * Same Uri instance as GroupsContentProvider.CONTENT_URI.
		 */
		public static final Uri CONTENT_URI = GroupsContentProvider.CONTENT_URI;

		/**
		 * 查询成员（联系人）
		 * */
		public static List<com.quavora.ucp.data.GroupMember> getMembers(Context context,
				String groupsUri) {
			// The String form forwards to GroupMember.query, while the Uri and long forms below go
			// through Groups.getMembers.
			return com.quavora.ucp.data.GroupMember.query(context, groupsUri);
		}

		/**
		 * 查询成员（联系人）
		 * */
		public static List<com.quavora.ucp.data.GroupMember> getMembers(Context context,
				Uri groupsUri) {
			// Uri form of the member lookup, forwarded to Groups.getMembers.
			return com.quavora.ucp.data.Groups.getMembers(context, groupsUri);
		}

		/**
		 * 查询成员（联系人）
		 * */
		public static List<com.quavora.ucp.data.GroupMember> getMembers(Context context, long id) {
			// Row-id form of the member lookup, also forwarded to Groups.getMembers.
			return com.quavora.ucp.data.Groups.getMembers(context, id);
		}

		/**
		 * Returns the data Groups list unchanged.
		 */
		public static List<com.quavora.ucp.data.Groups> queryAll(Context context) {
			return com.quavora.ucp.data.Groups.queryAll(context);
		}

		/**
		 * Group lookup by its uri string.
		 */
		public static com.quavora.ucp.data.Groups query(Context context,
				String groupsUri) {
			return com.quavora.ucp.data.Groups.query(context, groupsUri);
		}

		/**
		 * Group lookup by a parsed Uri, passed through unchanged.
		 */
		public static com.quavora.ucp.data.Groups query(Context context,
				Uri groupsUri) {
			return com.quavora.ucp.data.Groups.query(context, groupsUri);
		}

		/**
		 * Group lookup by row id.
		 */
		public static com.quavora.ucp.data.Groups query(Context context, long id) {
			return com.quavora.ucp.data.Groups.query(context, id);
		}

		/**
		 * Returns an int count, unlike GroupMember.updateNickName, which returns a boolean.
		 */
		public static int updateGroupNickName(Context context, long id,
				String newNickName) {
			return com.quavora.ucp.data.Groups.updateGroupNickName(context, id,
					newNickName);
		}

		/**
		 * Same update keyed by group uri string instead of row id.
		 */
		public static int updateGroupNickName(Context context,
				String groupsUri, String newNickName) {
			return com.quavora.ucp.data.Groups.updateGroupNickName(context,
					groupsUri, newNickName);
		}

		/**
		 * Returns the data class's count for the whole group table.
		 */
		public static int deleteAllGroup(Context context) {
			return com.quavora.ucp.data.Groups.deleteAllGroup(context);
		}

		/**
		 * Removes one group by its uri string and returns the data class's count; member rows are
		 * not touched by this facade.
		 */
		public static int deleteGroup(Context context, String groupsUri) {
			return com.quavora.ucp.data.Groups.deleteGroup(context, groupsUri);
		}

		/**
		 * Passes the GroupSession and nick name through and returns the String that
		 * Groups.createOrUpdateGroup produces.
		 */
		public static String createOrUpdateGroup(Context context,
				GroupSession session, String nickName) {
			return com.quavora.ucp.data.Groups.createOrUpdateGroup(context,
					session, nickName);
		}

	}

	/**
	 * Column names for group members; GROUP_URI links a member to GroupsColumns.URI, and URI here
	 * is the member's own number.
	 */
	public interface GroupMemberColumns {
		public static final String _ID = "_id";

		/**
		 * 群uri 外键
		 * */
		public static final String GROUP_URI = "GROUP_URI";

		/**
		 * 昵称（列出群内成员时显示
		 * */
		public static final String NAME = "NAME";

		/**
		 * 群成员的号码
		 * */
		public static final String URI = "URI";

		/**
		 * 群成员地角色
		 * */
		public static final String ROLE = "ROLE";

		/**
		 * 群成员的昵称，群成员修改的昵称用于群内的
		 * */
		public static final String NICK_NAME = "NICK_NAME";

		/**
		 * 群成员头像
		 * */
		public static final String PORTRAIT = "PORTRAIT";

		/**
		 * 群成员头像的名称
		 * */
		public static final String PORTRAIT_NAME = "PORTRAIT_NAME";

		/**
		 * 扩展字段
		 * */
		public static final String EXTENSIONS = "EXTENSIONS";
	}

	/**
	 * Member facade; deleteMemeber and query each have a String and a Uri overload, so a bare null
	 * second argument is ambiguous and does not compile.
	 */
	public static final class GroupMember implements GroupMemberColumns {
		/**
		 * Same Uri instance as GroupMemberContentProvider.CONTENT_URI.
		 */
		public static final Uri CONTENT_URI = GroupMemberContentProvider.CONTENT_URI;

		/**
		 * 插入成员（联系人） name 是群成员的昵称 nickName
		 * 群昵称（群成员修改之后也有群的名称而设置的。群呢成员所在另一个群中可以以不同地群昵称存在）
		 * */
		public static Uri insert(Context context, String groupUri, String name,
				String uri, int role, String nickName, String portrait,
				String portraitName) {
			// Arguments pass through in the same order, so swapping name and nickName here swaps
			// them in the stored row.
			return com.quavora.ucp.data.GroupMember.insert(context, groupUri,
					name, uri, role, nickName, portrait, portraitName);
		}

		/**
		 * Deletes by a member's Uri.
		 */
		public static int deleteMemeber(Context context, Uri GroupMemberUri) {
			return com.quavora.ucp.data.GroupMember.deleteMemeber(context, GroupMemberUri);
		}

		/**
		 * Deletes by a member's row id.
		 */
		public static int deleteMemeber(Context context, long id) {
			return com.quavora.ucp.data.GroupMember.deleteMemeber(context, id);
		}

		/**
		 * A lone String is taken as a group uri.
		 */
		public static int deleteMemeber(Context context, String groupUri) {
			return com.quavora.ucp.data.GroupMember.deleteMemeber(context, groupUri);
		}

		/**
		 * List overload; both the group uri and the list are passed through unchanged.
		 */
		public static int deleteMemeber(Context context, String groupUri,
				List<String> groupUris) {
			return com.quavora.ucp.data.GroupMember.deleteMemeber(context, groupUri, groupUris);
		}

		/**
		 * Array counterpart of the List overload above.
		 */
		public static int deleteMemeber(Context context, String groupUri,
				String[] groupUris) {
			return com.quavora.ucp.data.GroupMember.deleteMemeber(context, groupUri, groupUris);
		}

		/**
		 * Returns the data class's count for the whole member table.
		 */
		public static int deleteAll(Context context) {
			return com.quavora.ucp.data.GroupMember.deleteAll(context);
		}

		/**
		 * Returns the full member list from the data class.
		 */
		public static List<com.quavora.ucp.data.GroupMember> queryAll(Context context) {
			return com.quavora.ucp.data.GroupMember.queryAll(context);
		}

		/**
		 * Single-member lookup by Uri.
		 */
		public static com.quavora.ucp.data.GroupMember query(Context context, Uri groupMemberUri) {
			return com.quavora.ucp.data.GroupMember.query(context, groupMemberUri);
		}

		/**
		 * Single-member lookup by row id.
		 */
		public static com.quavora.ucp.data.GroupMember query(Context context, long id) {
			return com.quavora.ucp.data.GroupMember.query(context, id);
		}

		/**
		 * Unlike the Uri and long forms, the String form returns a List, and
		 * Groups.getMembers(Context, String) calls the same data method.
		 */
		public static List<com.quavora.ucp.data.GroupMember> query(Context context, String groupUrl) {
			return com.quavora.ucp.data.GroupMember.query(context, groupUrl);
		}

		/**
		 * Returns a single GroupMember for the given group, straight from
		 * GroupMember.queryChairman.
		 */
		public static com.quavora.ucp.data.GroupMember queryChairman(Context context, String groupUrl) {
			return com.quavora.ucp.data.GroupMember.queryChairman(context, groupUrl);
		}

		/**
		 * Returns the data class's boolean for one member row.
		 */
		public static boolean updateNickName(Context context,
				long groupMemberId, String newNickName) {
			return com.quavora.ucp.data.GroupMember.updateNickName(context,
					groupMemberId, newNickName);
		}

	}

	/**
	 * Column names for the blocked-number table: the row key and the number itself.
	 */
	public interface BlackNumberColumns {
		public static final String _ID = "_id";
		/**
		 * 电话号码
		 * */
		public static final String NUMBER = "NUMBER";

	}

	/**
	 * 黑名单号码表
	 * */
	public static final class BlackNumber implements BlackNumberColumns {
		/**
		 * Same Uri instance as BlackNumberContentProvider.CONTENT_URI.
		 */
		public static final Uri CONTENT_URI = BlackNumberContentProvider.CONTENT_URI;

		/**
		 * String overload looks up by number; the long overload below looks up by row id.
		 */
		public static com.quavora.ucp.data.BlackNumber query(Context context,
				String number) {
			return com.quavora.ucp.data.BlackNumber.query(context, number);
		}

		/**
		 * Row-id overload of the lookup.
		 */
		public static com.quavora.ucp.data.BlackNumber query(Context context,
				long id) {
			return com.quavora.ucp.data.BlackNumber.query(context, id);
		}

		/**
		 * Returns the data class's list unchanged.
		 */
		public static List<com.quavora.ucp.data.BlackNumber> queryAll(
				Context context) {
			// The data list reaches the caller without copying.
			return com.quavora.ucp.data.BlackNumber.queryAll(context);
		}

		/**
		 * Deletes by number rather than row id; there is no id-based delete here.
		 */
		public static int delete(Context context, String number) {
			return com.quavora.ucp.data.BlackNumber.delete(context, number);
		}

		/**
		 * Returns the Uri the data class reports for the inserted number.
		 */
		public static Uri insert(Context context, String number) {
			return com.quavora.ucp.data.BlackNumber.insert(context, number);
		}

		/**
		 * Boolean check forwarded unchanged; the facade adds no normalisation of the number.
		 */
		public static boolean isBlackNumber(Context context, String number) {
			return com.quavora.ucp.data.BlackNumber.isBlackNumber(context, number);
		}

	}

	/**
	 * Declares its column names directly instead of through a columns interface and has no helper
	 * methods, so callers use CONTENT_URI with a ContentResolver themselves.
	 */
	public static final class CallLog {
		/**
		 * 对方号码
		 * */
		public static final String NUMBER = "NUMBER";

		/**
		 * 类型拨出电话与接听电话 1:呼出 2：呼入3：被拒绝（由我们拒绝）,4.未接电话 5.： 主动取消电话
		 * */
		public static final String TYPE = "TYPE";

		/**
		 * 通话时间
		 * */
		public static final String DURATION = "DURATION";

		/**
		 * 会话id
		 * */
		public static final String SESSIONID = "SESSIONID";

		/**
		 * 日志登录数据时间
		 * */
		public static final String DATE = "DATE";

		/**
		 * id
		 * */
		public static final String _ID = "_id";

		/**
		 * Uppercase value, like the other CallLog columns.
		 */
		public static final String OWNER = "OWNER";

		/**
		 * 通话记录 表
		 * */
		public static final Uri CONTENT_URI = CallLogContentProvider.CONTENT_URI;

	}

	/**
	 * 通知消息表
	 * */
	public static final class NotifyMsg implements SysMsgColumns {
		/**
		 * Implements SysMsgColumns, which is declared further down; Java allows a nested type to
		 * reference a later one, so these column names are the lowercase ones.
		 */
		public static final Uri CONTENT_URI = NotifyMsgContentProvider.CONTENT_URI;

		/**
		 * Returns the data NotifyMsg list unchanged.
		 */
		public static List<com.quavora.ucp.data.NotifyMsg> queryAll(Context context) {
			return com.quavora.ucp.data.NotifyMsg.queryAll(context);
		}

		/**
		 * Deletes by a message Uri; the long overload below deletes by row id.
		 */
		public static int delete(Context context, Uri sysMsgUri) {
			return com.quavora.ucp.data.NotifyMsg.delete(context, sysMsgUri);
		}

		/**
		 * Row-id overload of delete.
		 */
		public static int delete(Context context, long id) {
			return com.quavora.ucp.data.NotifyMsg.delete(context, id);
		}

		public static boolean changeStatus(Context context, long id,
				NotifyMsgStatus notifyMsgStatus) {
			// Row-id overload; returns the data class's boolean.
			return com.quavora.ucp.data.NotifyMsg.changeStatus(context, id,
					notifyMsgStatus);
		}

		public static boolean changeStatus(Context context, String url,
				NotifyMsgStatus notifyMsgStatus) {
			// String overload taking a url in place of the row id.
			return com.quavora.ucp.data.NotifyMsg.changeStatus(context, url,
					notifyMsgStatus);
		}

		public static boolean markAllAsSeen(Context context) {
			// Returns the data class's boolean for marking every notification as seen.
			return com.quavora.ucp.data.NotifyMsg.markAllAsSeen(context);
		}

		public static Uri insert(Context context,String from,String subject,String body,String extension){
			// Parameters are forwarded in order; the returned Uri comes from the data insert.
			return com.quavora.ucp.data.NotifyMsg.insert(context,from,subject,body,extension);
		}

	}

	/**
	 * Unlike the other column interfaces these values are lowercase and can differ from their
	 * identifiers: FROM maps to "from_uri", TYPE to "type".
	 */
	public interface SysMsgColumns {
		public static final String _ID = "_id";
		public static final String TYPE = "type";
		public static final String MSG_ID = "msg_id";
		public static final String URI = "uri";
		public static final String ICON_PATH = "icon_path";
		public static final String FROM = "from_uri";
		public static final String SUBJECT = "subject";
		public static final String BODY = "body";
		public static final String EXTENSION = "extension";
		public static final String STATUS = "status";
		public static final String SEEN = "seen";
		public static final String DATE = "date";
		/**
		 * Uppercase value, unlike the other SysMsgColumns values.
		 */
		public static final String OWNER = "OWNER";

	}

	/**
	 * Column names for the capability table, keyed by phone number.
	 */
	public interface CapabilityColumns {
		public static final String _ID = "_id";
		public static final String PHONE_NUMBER = "PHONE_NUMBER";
		public static final String CAPABILITY = "CAPABILITY";

	}

	/**
	 * 能力值
	 * */
	public static final class Capability implements CapabilityColumns {
		/**
		 * Same Uri instance as CapabilityContentProvider.CONTENT_URI.
		 */
		public static final Uri CONTENT_URI = CapabilityContentProvider.CONTENT_URI;

		/**
		 * 插入或者修改
		 * 
		 * @param context
		 * @param phone
		 * @param capability
		 * @return
		 */
		public static boolean insertOrUpdate(Context context, String phone,
				long capability) {
			// The capability is passed as a long unchanged; the boolean result comes from
			// Capability.insertOrUpdate.
			return com.quavora.ucp.data.Capability.insertOrUpdate(context, phone,
					capability);
		}

		/**
		 * 删除能力值
		 * 
		 * @param context
		 * @param phone
		 * @return
		 */
		public static int delete(Context context, String phone) {
			// Deletes by phone number and returns the data class's count.
			return com.quavora.ucp.data.Capability.delete(context, phone);
		}

	}
}
