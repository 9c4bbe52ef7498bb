/*
 * Manages broadcast lists. Each list is a CONVERSATION row plus one GROUP_MEMBER row per
 * recipient, all tied to a generated list id. getOrCreateBroadcast first intersects the lists each
 * recipient already belongs to and reuses one whose member count equals the recipient count;
 * otherwise it calls createBroadcast. Create, add, remove and rename each run inside a transaction
 * on the given database, write a notification chat message through insertChatInfo, then notify the
 * conversation, chat-info and member content URIs. Recipient strings are split on semicolons or
 * commas, and every member number passes through getInternationalNumber before it is stored or
 * matched.
 */
package com.quavora.ucp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.utils.JsonUtils;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Direction;
import com.quavora.ucp.data.GroupMember;
import com.quavora.ucp.data.NotificationMessage;
import com.quavora.ucp.data.RcsConversation;
import com.quavora.ucp.data.Status;
import com.quavora.ucp.provider.Urcs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class BroadcastUtils {
	public static final int BROADCAST_LIST_MEMBER_LIMIT = 127;
	
	/**
	 * Returns the new list id, or null when any step fails. Every early return and every exception
	 * leaves the try block without setTransactionSuccessful, so endTransaction in the finally
	 * block rolls back the conversation and member rows already inserted.
	 */
	static String createBroadcast(Context context, SQLiteDatabase db, String subject, String recipients, String number) {
		// create list id.
		String listId = generateListId();
		if (TextUtils.isEmpty(listId)) {
			return null;
		}

		db.beginTransaction();
		try {

			// Members are built before the conversation so their count can go into the creation
			// notification; recipients "1;2,3" give three members and the count "3".
			List<GroupMember> members = createMembers(listId, recipients);
			// create a new broadcast list.

			//Prepare notify text and save to Conversation
			String notification = JsonUtils.toJson(new NotificationMessage(context.getString(R.string.broadcast_create_notification,
					String.valueOf(members.size()))));

			RcsConversation conversation = new RcsConversation();
			conversation.setChatType(ChatType.BROADCAST);
			conversation.setDescription(notification);
			conversation.setMessageId("-1");
			conversation.setTime(new Date(System.currentTimeMillis()));
			conversation.setStatus(Status.received);
			conversation.setDirection(Direction.In);
			conversation.setNumber(listId);
			conversation.setUnReadCount(0);
			// Keeps the creation time and the raw recipients string in the extensions JSON, where
			// getBroadcastListRecipientsNumber reads the recipients back.
			conversation.setExtensions(buildExtensions(System.currentTimeMillis(), recipients));
			conversation.setSubject(subject);
			// The recipient lookup finds a conversation by NUMBER and OWNER.
			conversation.setOwner(number);

			ContentValues value = conversation.toContentValues();
			if (value == null) {
				return null;
			}

			// The new row id becomes the conversation id carried by the creation notification; -1
			// means the insert failed.
			long id = db.insert("CONVERSATION", null, value);
			if (id == -1) {
				return null;
			}

			// add
			for (GroupMember member : members) {
				ContentValues v = member.toContentValues();
				if (v != null) {
					db.insert("GROUP_MEMBER", null, v);
				}
			}

			// Written through the content resolver rather than db, with the conversation row id
			// and the owner number.
			insertChatInfo(context,listId,id, notification, number);

			db.setTransactionSuccessful();

			// Change notifications are sent only on the path that has already called
			// setTransactionSuccessful.
			notifyConversationsChanged(context);
			
			notifyMembersChanged(context, listId, recipients.split(";"));

		} catch (Exception e) {
			return null;
		} finally {
			db.endTransaction();
		}

		return listId;

	}
	
	
	
	/**
	 * Looks for an existing list with exactly these recipients before creating one. Example: A
	 * belongs to lists {L1, L2} and B to {L2, L3}; the intersection is {L2}, and L2 is returned if
	 * it has exactly two GROUP_MEMBER rows, otherwise a new list is created.
	 */
	public static String getOrCreateBroadcast(Context context, SQLiteDatabase db, String subject, String recipients, String number) {
		long start = System.currentTimeMillis();
		
		String[] normalRecipients = recipients.replace(",", ";").split(";");
		
		
		Set<String> lastApprovedSet = new HashSet<String>();

		for (int i = 0; i < normalRecipients.length; i++) {
			String recipient =normalRecipients[i];
			
			Set<String> approvedSet = new HashSet<String>();

			String selection = GroupMemberDao.Properties.Uri.columnName + " = ?";

			String intRecipient = NgccTextUtils.getInternationalNumber(recipient);
			// Numbers are matched in the same international form that createMembers stores.
			Cursor cur = db.query("GROUP_MEMBER", GroupMemberDao.columns, selection, new String[] { intRecipient }, null, null, null);
			if (cur != null) {
				try {
					while (cur.moveToNext()) {
						String groupUri = cur.getString(cur.getColumnIndex("GROUP_URI"));
						// Only group URIs without '@' are candidates; ids from generateListId
						// consist of letters and digits only, so they always pass.
						if (!groupUri.contains("@")) {
							approvedSet.add(groupUri);
						}
					}
				} finally {
					cur.close();
				}
			}

			// The first recipient seeds the set and each later one narrows it by intersection.
			if (i == 0) {
				lastApprovedSet.addAll(approvedSet);
			} else {
				lastApprovedSet.retainAll(approvedSet);
			}
			
			// An empty intersection cannot grow again, so the remaining recipients are not queried
			// and a new list is created.
			if (lastApprovedSet.isEmpty()) {
				break;
			}
			
		}

		/*
		 * 所有的 member 的intersection 交集
		 * 然后检查是否 group_uri是一个 只有 normalRecipients.length 这个数量member的 group uri，
		 * 这就是目标
		 * 若没有的话，最后才创建新的 group
		 */
		
		

		if (!lastApprovedSet.isEmpty()) {

			String selection = GroupMemberDao.Properties.GroupUri.columnName + " = ?";

			for (String approved : lastApprovedSet) {

				Cursor cur = db.query("GROUP_MEMBER", GroupMemberDao.columns, selection, new String[] { approved }, null, null, null);
				try {
					// A list containing all recipients is reused only if it holds no other
					// members, judged by its row count being equal to the number of recipient
					// tokens.
					if (cur != null && cur.getCount() == normalRecipients.length) {

						return approved;
					}
				} finally {
					if (cur != null) {
						cur.close();
					}
				}

			}

		}

		// Receives the original recipients string; createMembers does its own comma replacement.
		String listId = createBroadcast(context, db, subject, recipients, number);


		return listId;

	}
	
	private static void notifyConversationsChanged(Context context) {
		context.getContentResolver().notifyChange(ConversationContentProvider.CONTENT_URI, null);
		context.getContentResolver().notifyChange(ChatInfoContentProvider.CONTENT_URI, null);
	}
	

	/**
	 * Builds the member URI with one broadcast_list_uri parameter and one group_member_number per
	 * number. Each number is added in international form when that form is not empty, else as the
	 * raw token; tokens empty in both forms are skipped. Example: room L and numbers {"", "x"} add
	 * only x's number.
	 */
	private static void notifyMembersChanged(Context context, String roomUri, String[] number) {
		Uri.Builder builder = GroupMemberContentProvider.CONTENT_URI.buildUpon();

		if (!TextUtils.isEmpty(roomUri)) {
			builder.appendQueryParameter("broadcast_list_uri", roomUri);
		}

		if(number != null){
			for (String num : number) {
				String intNumber = NgccTextUtils.getInternationalNumber(num);

				if (!TextUtils.isEmpty(intNumber)) {
					builder.appendQueryParameter("group_member_number", intNumber);
				} else if (!TextUtils.isEmpty(num)) {
					builder.appendQueryParameter("group_member_number", num);
				}
			}
		}

		context.getContentResolver().notifyChange(builder.build(), null);
	}
	
	

	
	
	
	/**
	 * Returns how many members were newly inserted. Members already in the list are skipped
	 * without a notification, and the list must already exist as a conversation found by
	 * RcsConversation.query.
	 */
	static int addMembers(Context context, SQLiteDatabase db, String uri, String recipients, String number) {
		// invalid param.
		if (TextUtils.isEmpty(uri) || TextUtils.isEmpty(recipients)) {
			return 0;
		}

		int count = 0;
		db.beginTransaction();
		try {

			List<GroupMember> members = createMembers(uri, recipients);
			if (members.size() <= 0) {
				return count;
			}

			RcsConversation conv = RcsConversation.query(context, uri);
			if (conv == null) {
				return count;
			}

			String selection = GroupMemberDao.Properties.Uri.columnName + " = ? AND " + GroupMemberDao.Properties.GroupUri.columnName + " = ?";

			for (GroupMember member : members) {

				String[] selectionArgs = new String[] { member.getUri(), uri };

				// check member is already exits.
				Cursor groupCursor = db.query("GROUP_MEMBER", GroupMemberDao.columns, selection, selectionArgs, null, null, null);
				if (groupCursor != null) {
					try {
						// An existing row for this member and list means the member is already
						// present.
						if (groupCursor.getCount() > 0) {
							continue;
						}
					} finally {
						groupCursor.close();
					}
				}

				ContentValues v = member.toContentValues();
				if (v != null) {
					long ret = db.insert("GROUP_MEMBER", null, v);
					// A failed insert is skipped, so it adds neither to the count nor a
					// notification.
					if (ret <= 0) {
						continue;
					}
					count++;
				}

			
				String notification = JsonUtils.toJson(new NotificationMessage(3, member.getUri()));
				insertChatInfo(context,uri,conv.getId(), notification, number);
			}

			db.setTransactionSuccessful();
			// notify change.
			notifyConversationsChanged(context);
			
			notifyMembersChanged(context, uri, recipients.split(";"));

		} catch (Exception e) {
			// Returning 0 matches the database state, since endTransaction rolls back every member
			// inserted before the exception.
			return 0;
		} finally {
			db.endTransaction();
		}

		return count;
	}
	
	/**
	 * Returns how many members were actually deleted from this list; recipients not in it delete
	 * nothing and get no notification.
	 */
	static int removeMembers(Context context, SQLiteDatabase db, String uri, String recipients, String number) {
		
		if (TextUtils.isEmpty(uri) || TextUtils.isEmpty(recipients)) {
			return 0;
		}

		int count = 0;

		db.beginTransaction();
		try {
			List<GroupMember> members = createMembers(uri, recipients);
			if (members.size() <= 0) {
				return count;
			}

			RcsConversation conv = RcsConversation.query(context, uri);
			if (conv == null) {
				return count;
			}

			for (GroupMember member : members) {

				// only the memebers belong to the broadcast list will be removed.
				String whereClause = GroupMemberDao.Properties.Uri.columnName + " = ? AND " + GroupMemberDao.Properties.GroupUri.columnName + " = ?";
				String[] whereArgs = new String[] { member.getUri(), uri };

				// The delete count, not the parsed member list, decides the result, so a repeated
				// or unknown number adds nothing.
				int ret = db.delete("GROUP_MEMBER", whereClause, whereArgs);
				if (ret <= 0) {
					continue;
				}

				count++;
				String notification = JsonUtils.toJson(new NotificationMessage(2, member.getUri()));
				insertChatInfo(context,uri,conv.getId(), notification, number);
			}

			db.setTransactionSuccessful();

			// notify.
			notifyConversationsChanged(context);
			
			notifyMembersChanged(context, uri, recipients.split(";"));
		} catch (Exception e) {
			return 0;
		} finally {
			db.endTransaction();
		}

		return count;
	}
	
	
	/**
	 * Returns true once the subject is written and the rename notification stored. It returns
	 * false for an empty argument, an unknown list or any exception, and in each of those cases
	 * the transaction is rolled back.
	 */
	static boolean renameBroadcast(Context context, SQLiteDatabase db, String uri, String subject, String number) {
		if (TextUtils.isEmpty(uri) || TextUtils.isEmpty(subject)) {
			return false;
		}

		db.beginTransaction();
		try {
			RcsConversation conv = RcsConversation.query(context, uri);
			if (conv == null) {
				return false;
			}

			conv.setSubject(subject);

			ContentValues contentValues = new ContentValues();
			contentValues.put("SUBJECT", subject);

			// The whole conversation, with its new subject, is written to the row whose _id
			// matches the one found by the query.
			db.update("CONVERSATION", conv.toContentValues(), "_id=" + conv.getId(), null);
			
			String notification = JsonUtils.toJson(new NotificationMessage(context.getString(R.string.you_renamed_the_list, "\""+subject+"\"")));
			insertChatInfo(context, uri,conv.getId(), notification, number);
			

			db.setTransactionSuccessful();

			notifyConversationsChanged(context);
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
		}

		return true;
	}

	
	/**
	 * Stores a notification message from the list id to the owner's international number. It is
	 * marked incoming, received, read, seen and opened, and gets fresh random imdn and
	 * contribution ids.
	 */
	private static long insertChatInfo(Context context, String listId, long convId, String notification, String number) {
		
		ChatInfo chatInfo = new ChatInfo();
		chatInfo.setImdnId(UUID.randomUUID().toString());
		chatInfo.setIsSeen(true);
		chatInfo.setIsRead(true);
		chatInfo.setIsBurn(false);
		chatInfo.setMsgFrom(listId);
		chatInfo.setMsgTo(NgccTextUtils.getInternationalNumber(number));
		chatInfo.setContributionId(UUID.randomUUID().toString());
		chatInfo.setConversationId(String.valueOf(convId));
		chatInfo.setContentType(ContentType.NOTIFICATION);
		chatInfo.setContent(notification);
		chatInfo.setStatus(Status.received);
		chatInfo.setChatType(ChatType.BROADCAST);
		chatInfo.setTime(new Date());
		chatInfo.setReceiveTime(new Date());
		chatInfo.setDirection(Direction.In);
		chatInfo.setIsNeedReport(false);
		chatInfo.setIsOpened(true);
		chatInfo.setOwner(number);

		ContentValues chatValue = chatInfo.toContentValues();

		ContentResolver resolver = context.getContentResolver();
		resolver.insert(Urcs.ChatInfo.CONTENT_URI, chatValue);

		long msgId = -1L;

		return msgId;
	}
	
	/**
	 * Any exception while filling the object is ignored, so the result is at worst an object
	 * missing the failed keys.
	 */
	private static String buildExtensions(long createTime, String recipients) {

		JSONObject extensions = new JSONObject();
		try {
			extensions.put("broadcat_list_create_time", createTime);
			extensions.put("broadcast_list_recipients", recipients);
		} catch (Exception e) {
		}

		return extensions.toString();
	}
	
	/**
	 * Returns the recipients string saved by buildExtensions, or null for empty input, unparsable
	 * JSON, or a missing or null key.
	 */
	public static String getBroadcastListRecipientsNumber(String extensions) {
		String number = null;

		if (!TextUtils.isEmpty(extensions)) {
			try {
				JSONObject json = new JSONObject(extensions);

				if (!json.isNull("broadcast_list_recipients")) {
					number = json.getString("broadcast_list_recipients");
				}
			} catch (Exception e) {
			}
		}
		return number;
	}
	
	
	/**
	 * Commas count as separators like semicolons. Each token becomes a member of the given group
	 * with its number in international form; "111,222;333" yields three members.
	 */
	private static List<GroupMember> createMembers(String uri, String recipients) {
		List<GroupMember> members = new ArrayList<GroupMember>();
		recipients = recipients.replace(",", ";");

		if (!TextUtils.isEmpty(recipients)) {
			String[] recipientsList = recipients.split(";");
			for (String recipient : recipientsList) {
				GroupMember member = new GroupMember();
				member.setGroupUri(uri);
				member.setUri(NgccTextUtils.getInternationalNumber(recipient));// should transform to international format
				members.add(member);
			}

		}
		return members;
	}
	
	
	/**
	 * Twelve random characters followed by the current time in milliseconds, so 12 characters plus
	 * a 13-digit time give a 25-character id. The alphabet has no '@', which getOrCreateBroadcast
	 * relies on.
	 */
	private static String generateListId() {
		String time = String.valueOf(System.currentTimeMillis());

		return randomString(12).toString() + time;
	}
	
	/**
	 * Each character is drawn uniformly from the 62 letters and digits with java.util.Random.
	 */
	private static String randomString(int length) {
		StringBuffer str = new StringBuffer("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");

		StringBuffer buffer = new StringBuffer();
		Random random = new Random();

		int range = str.length();
		for (int i = 0; i < length; i++) {
			buffer.append(str.charAt(random.nextInt(range)));
		}
		return buffer.toString();
	}

}
