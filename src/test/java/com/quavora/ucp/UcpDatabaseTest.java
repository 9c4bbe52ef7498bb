/*
 * Runs under Robolectric against the application context and checks the UCP message database
 * through the app's own helpers and providers: messages, conversations, the blacklist, broadcast
 * lists and groups. Messages enter through receiveText or a hand-built FTMessageSession, and both
 * paths end in store, which stamps the owner number and the RCSIP message type and inserts through
 * the content resolver. The returned message uri is the handle later steps use. Its id reads the
 * ChatInfo row back, and conversationOf follows that row to its RcsConversation. Each test uses
 * its own phone numbers and message ids.
 */
package com.quavora.ucp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.session.FTMessageSession;
import com.obvalin.sdk.session.GroupMemberInfo;
import com.obvalin.sdk.session.GroupSession;
import com.obvalin.sdk.session.TextMessageSession;
import com.quavora.ucp.data.BroadcastHelper;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.GroupMember;
import com.quavora.ucp.data.Groups;
import com.quavora.ucp.data.MessageHelper;
import com.quavora.ucp.data.MessageType;
import com.quavora.ucp.data.RcsConversation;
import com.quavora.ucp.provider.Urcs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The UCP database through its content providers, as the app stores and reads messages.
 */
@RunWith(RobolectricTestRunner.class)
public class UcpDatabaseTest {

    /**
     * The local user's number: every stored message gets it as owner, incoming sessions name it as
     * recipient, and broadcast and group calls take it as the owner.
     */
    private static final String OWNER = "+8613900000000";

    /**
     * Robolectric's application; every helper reaches the database through this context or its
     * content resolver.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** An incoming one-to-one text, stored as UWSReceiverService stores it. */
    private Uri receiveText(String from, String imdnId, String text) {
        // Fields describe a one-to-one delivery from the given number to OWNER; imdnId is the id a
        // conversation later reports as its latest message id.
        TextMessageSession session = new TextMessageSession();
        session.from = from;
        session.to = OWNER;
        session.chatType = ChatType.SINGLE.value();
        session.imdnId = imdnId;
        session.content = text;
        session.sendTime = 1700000000;
        return store(MessageHelper.fromTextMessageSession(session));
    }

    /**
     * Sets owner and the RCSIP type on the converted message before inserting it, so texts and
     * files are stored alike; insertMessage returns the new message's uri, whose last segment is
     * its row id.
     */
    private Uri store(ChatInfo chatInfo) {
        chatInfo.setOwner(OWNER);
        chatInfo.setMessageType(MessageType.RCSIP);
        return MessageHelper.insertMessage(context.getContentResolver(), chatInfo);
    }

    private RcsConversation conversationOf(Uri message) {
        // Two lookups: the message row by the id at the end of its uri, then its conversation by
        // the id the row holds as a string; a null or non-numeric id would make Long.parseLong
        // throw NumberFormatException.
        ChatInfo chatInfo = ChatInfo.query(context, ContentUris.parseId(message));
        return RcsConversation.query(context, Long.parseLong(chatInfo.getConversationId()));
    }

    @Test
    public void databaseOpensAtItsSchemaVersion() {
        // Opening the DAO session opens the database; its SQLite user version must equal the
        // generated DaoMaster.SCHEMA_VERSION.
        assertEquals(DaoMaster.SCHEMA_VERSION, UcpDB.getDaoSession(context).getDatabase().getVersion());
    }

    @Test
    public void incomingMessagesListTheirConversationWithUnreadCountAndDescription() {
        String from = "+8613800000001";
        receiveText(from, "text-1", "hello");
        // The conversation is found by the pair of peer number and owner; one unread text gives an
        // unread count of 1 and the text itself as description.
        RcsConversation conversation = RcsConversation.query(context, from, OWNER);
        assertNotNull(conversation);
        assertEquals(1, (int) conversation.getUnReadCount());
        assertEquals("hello", conversation.getDescription());

        FTMessageSession file = new FTMessageSession();
        file.from = from;
        file.to = OWNER;
        file.chatType = ChatType.SINGLE.value();
        file.contentType = ContentType.PICTURE.value();
        file.imdnId = "file-1";
        file.filePath = "/sdcard/a.jpg";
        file.fileName = "a.jpg";
        Uri picture = store(MessageHelper.fromFtMessageSession(file));

        // Found through the picture's row, it must be the text's conversation: same number, unread
        // count now 2, the localized picture string as description rather than the file name, and
        // the picture's imdnId as message id.
        conversation = conversationOf(picture);
        assertEquals(from, conversation.getNumber());
        assertEquals(2, (int) conversation.getUnReadCount());
        assertEquals(context.getString(R.string.description_picture), conversation.getDescription());
        assertEquals("file-1", conversation.getMessageId());
    }

    @Test
    public void markingReadClearsTheUnreadCount() {
        receiveText("+8613800000002", "read-1", "one");
        // Two texts from one number share a conversation, so its unread count is 2 before
        // markAsRead.
        Uri second = receiveText("+8613800000002", "read-2", "two");
        RcsConversation conversation = conversationOf(second);
        assertEquals(2, (int) conversation.getUnReadCount());

        // Marking by conversation id zeroes the conversation's count and sets isRead on its
        // messages, checked here on the second one.
        RcsConversation.markAsRead(context, conversation.getId());

        assertEquals(0, (int) RcsConversation.query(context, conversation.getId()).getUnReadCount());
        assertTrue(ChatInfo.query(context, ContentUris.parseId(second)).getIsRead());
    }

    @Test
    public void deletingTheLastMessageRemovesTheConversation() {
        Uri first = receiveText("+8613800000003", "del-1", "one");
        Uri second = receiveText("+8613800000003", "del-2", "two");
        // The conversation id is kept here because both messages it is reached through are deleted
        // next.
        long threadId = conversationOf(second).getId();

        // Deleting one of two unread messages leaves the conversation with an unread count of 1.
        ChatInfo.delete(context, ContentUris.parseId(second));
        assertEquals(1, (int) RcsConversation.query(context, threadId).getUnReadCount());

        // Deleting the last message removes the conversation itself, so a query by its id gives
        // null.
        ChatInfo.delete(context, ContentUris.parseId(first));
        assertNull(RcsConversation.query(context, threadId));
    }

    @Test
    public void blacklistedNumberIsKeptInBlackNumber() {
        assertNotNull(Urcs.BlackNumber.insert(context, "13800000004"));

        // The exact-match query on NUMBER finds the row under +8613800000004, so insert stores the
        // bare number with the +86 prefix; isBlackNumber then also matches a spaced form of it.
        Cursor cursor = context.getContentResolver().query(Urcs.BlackNumber.CONTENT_URI, null,
                Urcs.BlackNumber.NUMBER + "=?", new String[] {"+8613800000004"}, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        assertTrue(Urcs.BlackNumber.isBlackNumber(context, "+86 138 0000 0004"));

        // Deleting by the bare number removes that one row, after which the bare number no longer
        // counts as blacklisted.
        assertEquals(1, Urcs.BlackNumber.delete(context, "13800000004"));
        assertFalse(Urcs.BlackNumber.isBlackNumber(context, "13800000004"));
    }

    @Test
    public void theSameRecipientsGetTheirExistingBroadcastList() {
        // Recipients are one comma-separated string; a second call with the same name, recipients
        // and owner must return the existing list id, not a new one.
        String recipients = "+8613800000008,+8613800000009";
        String list = BroadcastHelper.getOrCreateBroadcastList(context, "Dan, Eve", recipients, OWNER);
        assertNotNull(list);
        assertEquals(list, BroadcastHelper.getOrCreateBroadcastList(context, "Dan, Eve", recipients, OWNER));
    }

    /**
     * A member with the given number, display name and role, always marked connected.
     */
    private static GroupMemberInfo member(String user, String name, int role) {
        GroupMemberInfo info = new GroupMemberInfo();
        info.user = user;
        info.displayName = name;
        info.role = role;
        info.status = GroupMemberInfo.STATUS_CONNECTED;
        return info;
    }

    @Test
    public void groupSessionFillsGroupsAndGroupMember() {
        String groupUri = "sip:g1@group.example";
        GroupSession full = new GroupSession();
        full.groupUri = groupUri;
        full.subject = "Team";
        full.state = 1;
        // A full session: subject, state and both members, Ann as chairman and Bob as participant.
        full.members = new GroupMemberInfo[] {
                member("+8613800000005", "Ann", GroupMemberInfo.ROLE_CHAIRMAN),
                member("+8613800000006", "Bob", GroupMemberInfo.ROLE_PARTICIPANT)};
        // createOrUpdateGroup answers with the group uri, and the subject becomes the group's
        // name.
        assertEquals(groupUri, Groups.createOrUpdateGroup(context, full, OWNER));
        assertEquals("Team", Groups.query(context, groupUri).getName());
        // Bob's row id, needed to set a nick name that only the local database holds.
        long bob = GroupMember.query(context, "+8613800000006", groupUri).getId();
        assertTrue(GroupMember.updateNickName(context, bob, "Bobo"));

        // A partial session updates a known member in place, keeping his nick name.
        GroupSession partial = new GroupSession();
        partial.groupUri = groupUri;
        partial.subject = "Team";
        partial.members = new GroupMemberInfo[] {member("+8613800000006", "Bobby", GroupMemberInfo.ROLE_PARTICIPANT)};
        Groups.createOrUpdateGroup(context, partial, OWNER);

        // Ann, absent from the partial session, is still a member, so members a partial list
        // leaves out stay in place.
        assertEquals(2, GroupMember.query(context, groupUri).size());
        assertEquals("Bobby", GroupMember.query(context, "+8613800000006", groupUri).getName());
        assertEquals("Bobo", GroupMember.query(context, "+8613800000006", groupUri).getNickName());
    }
}
