/*
 * Keeps the local group store in step with group sessions from the messaging SDK.
 * createOrUpdateGroup handles one group session inside a single database transaction. It first
 * derives notice messages by comparing the session's subject, chairman and members with what is
 * stored, then rewrites the member, name and owner rows and signals observers. Notices are JSON
 * NotificationMessage bodies, written by insertGroupNotifyMsg as incoming group chat rows through
 * the chat content provider against the conversation found by the group uri. The create and join
 * entry points add that conversation first; booted and dismissed events add a final notice and
 * delete the group.
 */
package com.quavora.ucp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.enums.GroupEventType;
import com.obvalin.sdk.session.GroupEventSession;
import com.obvalin.sdk.session.GroupMemberInfo;
import com.obvalin.sdk.session.GroupSession;
import com.obvalin.sdk.utils.JsonUtils;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.data.Direction;
import com.quavora.ucp.data.GroupMember;
import com.quavora.ucp.data.Groups;
import com.quavora.ucp.data.NotificationMessage;
import com.quavora.ucp.data.NotifyMsg;
import com.quavora.ucp.data.RcsConversation;
import com.quavora.ucp.data.Status;
import com.quavora.ucp.provider.Urcs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GroupProviderUtils {

	/**
	 * Gates the verbose and debug traces below; as a compile-time constant set to true, every
	 * guarded log call runs.
	 */
	public static final boolean PRINT_LOG = true;
	public static final String TAG = "GroupProviderUtils";

	/**
	 * 作用：创建群聊后，插入会话记录和插入一条群信息
	 */
	public static void insertGroupCreateConvAndNtf(Context context, String groupUri, String groupSubject, String owner) {

		Log.i("GroupProviderUtils", "createGroup");

		// When a conversation for the group already exists, only a warning is logged, so a
		// repeated create adds neither a second conversation nor a second success notice.
		RcsConversation conversation = RcsConversation.query(context, groupUri);
		if (conversation != null) {
			Log.w("GroupProviderUtils", "createGroup() conversation exist!");
		} else {
			insertConversation(context, groupUri, groupSubject, owner);

			// The conversation is queried again because insertConversation goes through the
			// content provider and returns no id; the notice is written only if this lookup finds
			// the new row.
			conversation = RcsConversation.query(context, groupUri);
			if (conversation != null) {
				long conversationId = conversation.getId();
				List<String> list = new ArrayList<String>(1);
				// The single notice body is the success string filled with the group subject,
				// serialized to JSON.
				NotificationMessage msg = new NotificationMessage(context.getString(R.string.ucp_successfully_created_group, groupSubject));
				list.add(JsonUtils.toJson(msg));
				insertGroupNotifyMsg(context, conversationId, groupUri, owner, list);
			}
		}
	}
	
	
	/**
	 * 作用：加入群聊后，如果不存在会话则插入一条会话记录
	 */
	public static void insertGroupJoinConvAndNtf(Context context , String groupUri) {
		
		Log.i("GroupProviderUtils", "joinGroup");
		
		// Join only adds a missing conversation; unlike create, it writes no notice.
		RcsConversation conversation = RcsConversation.query(context, groupUri);
		if (conversation != null) {
			Log.w("GroupProviderUtils", "joinGroup() conversation exist!");
		} else {

			// Subject and owner come from the stored notify message for this group; if none is
			// found, nothing is inserted at all.
			NotifyMsg notifyMsg = NotifyMsg.query(context, groupUri);
			if (notifyMsg != null) {
				insertConversation(context, groupUri, notifyMsg.getSubject(), notifyMsg.getOwner());
			}
		}
	}

	public static void handleGroupEventSession(Context context, GroupEventSession groupEventSession, String owner) {

		if (PRINT_LOG) {
			Log.d(TAG, "handleGroupEventSession, " + groupEventSession);
		}

		// Null or empty input is ignored, and so are groups without a conversation, so events for
		// groups never shown locally leave the database untouched.
		if (context == null || groupEventSession == null || TextUtils.isEmpty(groupEventSession.groupUri)) {
			return;
		}

		RcsConversation conversation = RcsConversation.query(context, groupEventSession.groupUri);
		if (conversation == null) {
			return;
		}

		long conversationId = conversation.getId();

		// Only booted and dismissed event types are acted on; every other type falls through with
		// no effect.
		if (groupEventSession.eventType == GroupEventType.BOOTED.value() || groupEventSession.eventType == GroupEventType.DISMISSED.value()) {

			handleBootedOrDismissed(context, conversationId, owner, groupEventSession);
		}
	}

	/**
	 * 插入/更新群信息数据里面的数据表
	 */
	static String createOrUpdateGroup(Context context, SQLiteDatabase sqLiteDatabase, GroupSession session, String owner) {
		// Returns null for a missing context, session or group uri, and for any failure inside the
		// transaction; on success it returns the group uri.
		if (context == null || session == null) {
			return null;
		}

		if (TextUtils.isEmpty(session.groupUri)) {
			return null;
		}

		String groupUri = session.groupUri;
		String exContent = session.subject;
		if (TextUtils.isEmpty(exContent) && session.subject != null) {
			exContent = session.subject;
		}

		String selections = null;
		String[] selectionArgs = null;

		// All table writes through sqLiteDatabase below share this transaction; if anything throws
		// before setTransactionSuccessful, endTransaction in the finally block rolls them back.
		sqLiteDatabase.beginTransaction();

		try {
			selections = ConversationDao.Properties.Number.columnName + " = ? ";
			selectionArgs = new String[] { session.groupUri };

			Cursor cursor = null;
			// The conversation is found by matching its NUMBER column to the group uri, which is
			// how insertConversation stores it; with no match the id stays -1 and every notice
			// below is skipped.
			cursor = sqLiteDatabase.query("CONVERSATION", ConversationDao.columns, selections, selectionArgs, null, null, null);
			long conversationId = -1;
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						conversationId = cursor.getLong(cursor.getColumnIndex(ConversationDao.Properties.Id.columnName));
					}
				} finally {
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				}
			}

			Groups groupInfo = Groups.query(context, groupUri);
			long groupId = -1;
			// A group row is created when none is stored or when the stored id is below 1.
			if (groupInfo == null || groupInfo.getId() < 1) {
				groupId = insertGroup(sqLiteDatabase, groupUri, exContent, owner);
			} else {
				groupId = groupInfo.getId();
			}

			// Notices are derived here before updateGroupName and updateGroupMembers run, so
			// groupInfo and the chairman query still hold the old name and roles to compare
			// against.
			if (conversationId > 0) {
				// 群名修改提示
				String groupName = session.subject;
				if (!TextUtils.isEmpty(groupName) && groupInfo != null) {
					// Example: stored name "Team" and session subject "Team A" give one
					// name-modified notice; an empty subject never produces one.
					if (!groupName.equals(groupInfo.getName())) {
						List<String> list = new ArrayList<String>(1);
						NotificationMessage msg = new NotificationMessage(context.getString(R.string.ucp_group_name_modified, groupName));
						list.add(JsonUtils.toJson(msg));

						insertGroupNotifyMsg(context, conversationId, groupUri, owner, list);
					}
				}

				// role 更新
				GroupMember chairman = GroupMember.queryChairman(context, groupUri);
				if (chairman != null && !TextUtils.isEmpty(chairman.getUri())) {
					if (session.members != null) {
						for (GroupMemberInfo groupMember : session.members) {
							if (groupMember != null && groupMember.role == GroupMemberInfo.ROLE_CHAIRMAN && !TextUtils.isEmpty(groupMember.user)) {
								// Only the first chairman in the session is checked. If its
								// international number differs from the stored chairman uri, a
								// code-4 notice carrying the raw user is written; the loop stops
								// in either case.
								if (!chairman.getUri().equals(NgccTextUtils.getInternationalNumber(groupMember.user))) {
									List<String> list = new ArrayList<String>(1);
									NotificationMessage msg = new NotificationMessage(4, groupMember.user);
									list.add(JsonUtils.toJson(msg));
									insertGroupNotifyMsg(context, conversationId, groupUri, owner, list);
								}

								break;
							}
						}
					}
				}
			}

			if (conversationId > 0) {
				// Join and leave notices come from comparing the session with the stored members,
				// so this call must run before updateGroupMembers replaces those rows.
				createOrUpdateGroupChatInfo(context, sqLiteDatabase, conversationId, session, owner);
			}

			// Member rows, group name and owner are overwritten from the session even when no
			// conversation exists.
			updateGroupMembers(sqLiteDatabase, session.groupUri, session);
			updateGroupName(sqLiteDatabase, session.groupUri, session.subject);
			updateGroupOwner(sqLiteDatabase, session.groupUri, owner);

			sqLiteDatabase.setTransactionSuccessful();

			// Observers are signalled after the transaction is marked successful but before
			// endTransaction commits it.
			notifyChange(context, session);
		} catch (Throwable tr) {
			tr.printStackTrace();
			return null;
		} finally {
			sqLiteDatabase.endTransaction();
		}

		return groupUri;
	}

	private static void notifyChange(Context context, GroupSession session) {

		Log.i(TAG, "notifyChange");

		try {
			ContentResolver contentResolver = context.getContentResolver();
			// The member uri carries the group uri plus one group_member_number parameter per
			// session member. The international form is preferred, with the raw user as fallback;
			// a member with neither adds nothing.
			Uri.Builder builder = GroupMemberContentProvider.CONTENT_URI.buildUpon();

			if (!TextUtils.isEmpty(session.groupUri)) {
				builder.appendQueryParameter("group_uri", session.groupUri);
			} else {
				Log.i(TAG, "session conference is null");
			}

			if (session.members != null) {
				for (GroupMemberInfo groupMemberInfo : session.members) {
					String number = groupMemberInfo.user;
					String number1 = NgccTextUtils.getInternationalNumber(number);
					if (!TextUtils.isEmpty(number1)) {
						builder.appendQueryParameter("group_member_number", number1);
					} else if (!TextUtils.isEmpty(number)) {
						builder.appendQueryParameter("group_member_number", number);
					}
				}
			} else {
				Log.i(TAG, "session.conference.members is null");
			}

			contentResolver.notifyChange(builder.build(), null);

			// Groups

			Uri.Builder builderGroups = GroupsContentProvider.CONTENT_URI.buildUpon();
			// A second change is sent on the groups uri, tagged only with the group uri.
			if (!TextUtils.isEmpty(session.groupUri)) {
				builderGroups.appendQueryParameter("group_uri", session.groupUri);
			} else {
				Log.i(TAG, "session.groupUri is empty");
			}

			contentResolver.notifyChange(builderGroups.build(), null);

		} catch (Exception e) {
			// Any failure while building or sending either notification is logged and swallowed,
			// so it never reaches createOrUpdateGroup.
			Log.e(TAG, "", e);
		}
	}

	private static void handleBootedOrDismissed(Context context, long conversationId, String owner, GroupEventSession groupEventSession) {
		if (PRINT_LOG) {
			Log.v(TAG, "handleBootedOrDismissed() groupUri:" + groupEventSession.groupUri + ", conversationId:" + conversationId);
		}

		// Without a stored group nothing happens: no notice is written and nothing is deleted.
		Groups group = Groups.query(context, groupEventSession.groupUri);
		if (group == null) {
			return;
		}

		try {
			// A notice is written only for a positive conversation id, but the group is deleted in
			// either case.
			if (conversationId > 0) {

				String body = "";
				List<String> list = new ArrayList<String>();

				if (groupEventSession.eventType == GroupEventType.BOOTED.value()) {

					NotificationMessage msg = new NotificationMessage(context.getString(R.string.ucp_self_group_booted));
					body = JsonUtils.toJson(msg);

				} else if (groupEventSession.eventType == GroupEventType.DISMISSED.value()) {

					List<GroupMember> groupMemberList = Groups.getMembers(context, groupEventSession.groupUri);
					// More than one stored member selects the plain dismissed text; one or none
					// selects the automatically-dismissed text. Members are read here, before
					// deleteGroup removes them below.
					if (groupMemberList != null && groupMemberList.size() > 1) {
						NotificationMessage msg = new NotificationMessage(context.getString(R.string.ucp_group_dismissed));
						body = JsonUtils.toJson(msg);
					} else {
						NotificationMessage msg = new NotificationMessage(context.getString(R.string.ucp_group_dismissed_automatically));
						body = JsonUtils.toJson(msg);
					}
				}

				list.add(body);

				insertGroupNotifyMsg(context, conversationId, groupEventSession.groupUri, owner, list);
			}

			// Deletion goes through Groups.deleteGroup; any throw here or earlier is printed and
			// swallowed.
			Groups.deleteGroup(context, groupEventSession.groupUri);

		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}

	/**
	 * 更新群成员
	 */
	private static void updateGroupMembers(SQLiteDatabase db, String groupUri, GroupSession session) {
		if (PRINT_LOG) {
			Log.v(TAG, "updateGroupMembers() groupUri:" + groupUri);
		}

		if (session == null) {
			return;
		}

		// Per the two methods' own docs, state 1 means members is the full list and any other
		// state means a delta.
		if (session.state == 1) {
			updateAllGroupMembers(db, groupUri, session);
		} else {
			updatePartialGroupMembers(db, groupUri, session);
		}
	}

	/**
	 * * {@link GroupSession.members} 为全量列表
	 * 
	 */
	private static void updateAllGroupMembers(SQLiteDatabase db, String groupUri, GroupSession session) {
		if (PRINT_LOG) {
			Log.v(TAG, "updateAllGroupMembers() groupUri:" + groupUri);
		}

		if (TextUtils.isEmpty(groupUri)) {
			return;
		}

		if (session == null || session.members == null) {
			return;
		}

		String selections = null;
		String[] selectionArgs = null;
		selections = GroupMemberDao.Properties.GroupUri.columnName + " = ? ";
		selectionArgs = new String[] { groupUri };

		// Nick names are local and do not come from the session, so they are read before the
		// delete and restored by uri afterwards.
		String sql = "select uri,nick_name from group_member where nick_name is not null and group_uri=?";
		Cursor cursor = db.rawQuery(sql, selectionArgs);

		Map<String, String> exMap = new HashMap<String, String>();

		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String uri = cursor.getString(0);
					String nickName = cursor.getString(1);

					if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(nickName)) {
						exMap.put(uri, nickName);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}

		// Every member row of the group is removed, then only connected members are reinserted;
		// members in any other status simply disappear.
		db.delete("GROUP_MEMBER", // TABLE NAME
				selections, // SELECTIONS
				selectionArgs // SELECTION ARGS
		);

		for (GroupMemberInfo groupMember : session.members) {

			if (groupMember.status == GroupMemberInfo.STATUS_CONNECTED) {
				int role = 0;

				// Chairman maps to role 1, participant to 2, and any other role to 0.
				if (groupMember.role == GroupMemberInfo.ROLE_CHAIRMAN) {
					role = 1;
				} else if (groupMember.role == GroupMemberInfo.ROLE_PARTICIPANT) {
					role = 2;
				}

				ContentValues contentValues = new ContentValues();
				contentValues.put(GroupMemberDao.Properties.GroupUri.columnName, groupUri);

				String uri = NgccTextUtils.getInternationalNumber(groupMember.user);
				contentValues.put(GroupMemberDao.Properties.Uri.columnName, uri);
				contentValues.put(GroupMemberDao.Properties.Name.columnName, groupMember.displayName);
				contentValues.put(GroupMemberDao.Properties.Role.columnName, role);
				// Example: a stored row with uri "+100" and nick name "Bob" passes "Bob" to the
				// new row whose user converts to "+100"; uris with no stored nick name get null.
				String exContent = exMap.get(uri);
				contentValues.put("NICK_NAME", exContent);

				db.insert("GROUP_MEMBER", // TABLE NAME
						null, // column hack
						contentValues // I/O DATA PARAM
				);
			}
		}
	}

	/**
	 * * {@link GroupSession.members} 为增量列表
	 * 
	 */
	private static void updatePartialGroupMembers(SQLiteDatabase db, String groupUri, GroupSession session) {
		if (PRINT_LOG) {
			Log.v(TAG, "updatePartialGroupMembers() groupUri:" + groupUri);
		}

		if (TextUtils.isEmpty(groupUri)) {
			return;
		}

		if (session == null || session.members == null) {
			return;
		}

		// Each entry is applied on its own: booted or departed members are deleted, and every
		// other status is written.
		for (GroupMemberInfo groupMember : session.members) {

			int role = 0;
			String uri = NgccTextUtils.getInternationalNumber(groupMember.user);

			if (groupMember.role == GroupMemberInfo.ROLE_CHAIRMAN) {
				role = 1;
			} else if (groupMember.role == GroupMemberInfo.ROLE_PARTICIPANT) {
				role = 2;
			}

			if (groupMember.status == GroupMemberInfo.STATUS_BOOTED || groupMember.status == GroupMemberInfo.STATUS_DEPARTED) {

				// The delete matches the international uri within this group only.
				String selections = GroupMemberDao.Properties.Uri.columnName + "=? and " + GroupMemberDao.Properties.GroupUri.columnName + "=?";
				String[] selectionArgs = new String[] { uri, groupUri };

				db.delete("GROUP_MEMBER", // TABLE NAME
						selections, // SELECTIONS
						selectionArgs // SELECTION ARGS
				);

			} else {

				// The nested select reads any existing nick name for the same group and uri, so
				// rewriting a member's name and role keeps that nick name; for a new member it
				// yields null.
				final String groupMemberInfoSQL = "REPLACE INTO GROUP_MEMBER (group_uri,uri,name,role,nick_name) VALUES (?,?,?,?,(SELECT nick_name FROM GROUP_MEMBER WHERE group_uri=? AND uri=?));";
				db.execSQL(groupMemberInfoSQL, new Object[] { groupUri, uri, groupMember.displayName, role, groupUri, uri });
			}

		}
	}

	private static void createOrUpdateGroupChatInfo(Context context, SQLiteDatabase db, long conversationId, GroupSession session, String owner) {
		if (PRINT_LOG) {
			Log.v(TAG, "createOrUpdateGroupChatInfo() groupUri:" + session.groupUri + ", conversationId:" + conversationId);
		}

		if (session == null || conversationId <= 0) {
			return;
		}

		// Stored members are keyed by their uri, which is the international number, so
		// getNotifyList can match session users once they are converted.
		List<GroupMember> originMemberList = Groups.getMembers(context, session.groupUri);
		Map<String, GroupMember> originMemberMap = new HashMap<String, GroupMember>();

		for (GroupMember originMemberinfo : originMemberList) {
			originMemberMap.put(originMemberinfo.getUri(), originMemberinfo);
			if (PRINT_LOG) {
				Log.v(TAG, "createOrUpdateGroupChatInfo() origin member:" + originMemberinfo.toString());
			}
		}

		List<String> list = getNotifyList(context, session, originMemberMap, owner);

		// Every derived body becomes its own notice row; an empty list writes nothing.
		insertGroupNotifyMsg(context, conversationId, session.groupUri, owner, list);
	}

	private static List<String> getNotifyList(Context context, GroupSession session, Map<String, GroupMember> originMemberMap, String owner) {
		if (PRINT_LOG) {
			Log.v(TAG, "getNotifyList()");
		}
		List<String> list = new ArrayList<String>();

		// A null session, member array or map yields an empty list, so no notices are written.
		if (session == null || session.members == null || originMemberMap == null) {
			return list;
		}

		// With no stored members, every connected user goes into one code-5 notice, and no leave
		// notice is possible.
		if (originMemberMap.isEmpty()) { // 第一次收到群信息
			List<String> addMemberList = new ArrayList<String>();
			for (GroupMemberInfo memberInfo : session.members) {
				if (memberInfo.status == GroupMemberInfo.STATUS_CONNECTED) {
					addMemberList.add(memberInfo.user);
				}
			}

			if (addMemberList.size() > 0) {
				String[] array = new String[addMemberList.size()];
				addMemberList.toArray(array);
				NotificationMessage msg = new NotificationMessage(5, array);
				list.add(JsonUtils.toJson(msg));
			}
		} else {
			List<String> deleteMemberList = new ArrayList<String>();

			// The owner's international number, so a booted or departed owner gets the self-booted
			// text instead of a code-7 or code-6 notice naming them.
			final String selfUri = NgccTextUtils.getInternationalNumber(owner);

			// 非第一次：增量群聊协议

			for (GroupMemberInfo newMember : session.members) {
				String body = null;
				if (PRINT_LOG) {
					Log.v(TAG, "getNotifyList() new member:<" + newMember.user + ">");
				}

				// Stored member uris are international, so the user is matched in that form.
				String user = NgccTextUtils.getInternationalNumber(newMember.user);
				// Known members produce a notice only when booted (code 7) or departed (code 6);
				// unknown members produce one only when connected (code 5). Any other combination,
				// such as a known member who is still connected, adds nothing.
				if (originMemberMap.containsKey(user)) {
					if (newMember.status == GroupMemberInfo.STATUS_BOOTED || newMember.status == GroupMemberInfo.STATUS_DEPARTED) {
						if (!user.equals(selfUri)) {
							if (newMember.status == GroupMemberInfo.STATUS_BOOTED) {
								NotificationMessage msg = new NotificationMessage(7, newMember.user);
								body = JsonUtils.toJson(msg);

							} else if (newMember.status == GroupMemberInfo.STATUS_DEPARTED) {
								NotificationMessage msg = new NotificationMessage(6, newMember.user);
								body = JsonUtils.toJson(msg);
							}
						} else {
							NotificationMessage msg = new NotificationMessage(context.getString(R.string.ucp_self_group_booted));
							body = JsonUtils.toJson(msg);
						}

						// Recorded so the full-list sweep below does not report the same member
						// twice.
						deleteMemberList.add(user);
					}
				} else {
					if (newMember.status == GroupMemberInfo.STATUS_CONNECTED) {
						NotificationMessage msg = new NotificationMessage(5, newMember.user);
						body = JsonUtils.toJson(msg);
					}
				}

				if (!TextUtils.isEmpty(body)) {
					list.add(body);
				}
			}

			// For a full list, any stored member that is absent from the connected set and not
			// already reported also gets a code-6 notice. Example: stored A, B and C; the session
			// has A connected and B departed. B is reported by the loop above, C here, and A not
			// at all.
			if (session.state == 1) {
				// 全量协议
				Set<String> fullList = new HashSet<String>(session.members.length); // 全量群成员列表
				for (GroupMemberInfo newMember : session.members) {
					if (newMember.status == GroupMemberInfo.STATUS_CONNECTED) {
						fullList.add(NgccTextUtils.getInternationalNumber(newMember.user));
					}
				}

				Collection<GroupMember> originList = originMemberMap.values();

				for (GroupMember originMember : originList) {
					if (!fullList.contains(originMember.getUri()) && !deleteMemberList.contains(originMember.getUri())) {
						NotificationMessage msg = new NotificationMessage(6, originMember.getUri());
						list.add(JsonUtils.toJson(msg));
					}
				}
			}

		}
		return list;
	}

	private static void updateGroupName(SQLiteDatabase db, String groupUri, String groupName) {
		if (PRINT_LOG) {
			Log.v(TAG, "updateGroupName() groupUri:" + groupUri + ", groupname:" + groupName);
		}

		String selections = null;
		String[] selectionArgs = null;
		selections = GroupsDao.Properties.Uri.columnName + " = ? ";
		selectionArgs = new String[] { groupUri };

		ContentValues values = new ContentValues();
		values.put(GroupsDao.Properties.Name.columnName, groupName);

		db.update("GROUPS", values, selections, selectionArgs);
	}

	private static void updateGroupOwner(SQLiteDatabase db, String groupUri, String groupOwner) {
		if (PRINT_LOG) {
			Log.v(TAG, "updateGroupOwner() groupUri:" + groupUri + ", groupOwner:" + groupOwner);
		}

		String[] selectionArgs = new String[] { groupUri };
		ContentValues values = new ContentValues();
		values.put("OWNER", groupOwner);

		// The owner is stored as given, without conversion to international form.
		db.update("GROUPS", values, "URI = ? ", selectionArgs);
	}

	/**
	 * 插入群通知消息
	 */
	public static void insertGroupNotifyMsg(Context context, long conversationId, String groupUri, String owner, List<String> list) {
		// Each body becomes a separate row with fresh contribution and message ids, using the same
		// current time as both send and receive time.
		for (String body : list) {
			ContentValues values = new ContentValues();

			String contributionId = UUID.randomUUID().toString();
			String msgId = UUID.randomUUID().toString();
			String from = groupUri;
			// The group is the sender and the owner's international number the recipient, while
			// the OWNER column keeps the raw owner value.
			String to = NgccTextUtils.getInternationalNumber(owner);
			long noNeedTime = System.currentTimeMillis();

			values.put("CONTRIBUTION_ID", contributionId);
			values.put("IMDN_ID", msgId);
			values.put("MSG_FROM", from);
			values.put("MSG_TO", to);
			values.put("RECEIVE_TIME", noNeedTime);
			values.put("TIME", noNeedTime);
			// Each row is written as already seen, read and opened: an incoming, received,
			// non-burn notification in a group chat.
			values.put("IS_SEEN", true);
			values.put("IS_READ", true);
			values.put("IS_BURN", false);
			values.put("CONTENT", body);
			ChatType chatType = ChatType.GROUP;
			values.put("CHAT_TYPE", chatType.value());
			ContentType contentType = ContentType.NOTIFICATION;
			values.put("CONTENT_TYPE", contentType.value());
			Status status = Status.received;
			values.put("STATUS", status.getValue());
			// The conversation id is stored as text.
			values.put("CONVERSATION_ID", String.valueOf(conversationId));
			Direction direction = Direction.In;
			values.put("DIRECTION", direction.getValue());
			values.put("IS_OPENED", true);
			values.put("OWNER", owner);

			// 更新对应数据库
			context.getContentResolver().insert(Urcs.ChatInfo.CONTENT_URI, values);

			if (PRINT_LOG) {
				Log.v(TAG, "insertChatInfo() content:" + body + ", ssssTime:" + noNeedTime);
			}
		}
	}

	private static long insertGroup(SQLiteDatabase db, String groupUri, String groupName, String owner) {

		if (PRINT_LOG) {
			Log.v(TAG, "insertGroup() groupUri:" + groupUri + ", groupName:" + groupName);
		}

		long row = -1;

		// Returns -1 without writing when db is null or the uri is empty; otherwise it returns the
		// result of db.insert.
		if (db != null && !TextUtils.isEmpty(groupUri)) {

			ContentValues contentValues = new ContentValues();
			contentValues.put("NAME", groupName);
			contentValues.put("URI", groupUri);
			contentValues.put("TIMESTAMP", System.currentTimeMillis());
			contentValues.put("OWNER", owner);

			row = db.insert("GROUPS", // TABLE NAME
					null, // column hack
					contentValues // I/O DATA PARAM
					);
		}

		return row;
	}

	private static void insertConversation(Context context, String groupUri, String groupSubject, String owner) {
		if (PRINT_LOG) {
			Log.v(TAG, "insertConversation() groupUri:" + groupUri + ", subject:" + groupSubject);
		}

		ContentValues values = new ContentValues();
		// The group uri becomes the conversation number, which is the column createOrUpdateGroup
		// matches on.
		values.put("NUMBER", groupUri);
		values.put("UN_READ_COUNT", 0);
		final long noNeedTime = System.currentTimeMillis();

		values.put("TIME", noNeedTime);
		values.put("DESCRIPTION", groupSubject);
		// The conversation starts with no last message and an unread count of 0; time and
		// description are set from the current time and the subject.
		values.put("MESSAGE_ID", "-1");
		Direction direction = Direction.In;
		values.put("DIRECTION", direction.getValue());
		ChatType chatType = ChatType.GROUP;
		values.put("CHAT_TYPE", chatType.value());
		Status status = Status.received;
		values.put("STATUS", status.getValue());
		values.put("SUBJECT", groupSubject);
		// The group's messages find their conversation by NUMBER and OWNER.
		values.put("OWNER", owner);
		context.getContentResolver().insert(Urcs.Conversation.CONTENT_URI, values);
	}
}
