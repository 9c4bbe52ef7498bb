/*
 * Runs the SDK between two freshly signed-up users and checks what the app's receivers and
 * services write to its database. Setup binds a Robolectric-created RCSWorkingService, and a test
 * receiver records the SDK broadcasts in received, which last() searches newest first. Each test
 * picks this device's user with useDevice and acts as the other user through SDK calls. It then
 * calls deliver, which idles the loopers and runs the started services that belong to the device,
 * and finally asserts on the stored rows.
 */
package com.android.mms.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsMessage;

import com.obvalin.ngcc.logic.option.OptionUtils;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.args.ChatUri;
import com.obvalin.sdk.args.FTMessageArg;
import com.obvalin.sdk.args.ReportMessageArg;
import com.obvalin.sdk.args.TextMessageArg;
import com.obvalin.sdk.dapi.GroupManager;
import com.obvalin.sdk.dapi.LoginManager;
import com.obvalin.sdk.dapi.ProvisionManager;
import com.obvalin.sdk.dapi.RCSManager;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.dapi.RCSWorkingService;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.enums.DirectedType;
import com.obvalin.sdk.enums.ReportType;
import com.obvalin.sdk.result.GetSmsResult;
import com.obvalin.sdk.result.ProvisionResult;
import com.obvalin.sdk.session.GroupEventSession;
import com.obvalin.sdk.session.ReportMessageSession;
import com.obvalin.sdk.session.TextMessageSession;
import com.quavora.ucp.CapabilityContentProvider;
import com.quavora.ucp.data.Capability;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Direction;
import com.quavora.ucp.data.GroupMember;
import com.quavora.ucp.data.Groups;
import com.quavora.ucp.data.MessageHelper;
import com.quavora.ucp.data.MessageType;
import com.quavora.ucp.data.NotifyMsg;
import com.quavora.ucp.data.RcsConversation;
import com.quavora.ucp.data.Status;
import com.quavora.ucp.provider.Urcs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's broadcasts stored in the UCP database by the app's manifest receivers and services. Users A and B live
 * on the one engine stand-in; the app under test is one user's device, and the test plays the other device's user
 * and the host that runs the services the receivers start.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkEventsStoredTest {
    /**
     * Prefix of the SDK broadcast actions. Each filter action and each last() lookup is this
     * prefix plus a suffix.
     */
    private static final String A = "com.jalvezo.sdk.rongxin.broadcast.";
    /** The engine's accounts live as long as the process, so each test signs up numbers of its own. */
    private static long lastNumber = 13700001000L;

    private Application app;
    private ServiceController<RCSWorkingService> host;
    /**
     * Every broadcast matching the filter, in arrival order. JUnit makes a new instance per test,
     * so each test starts with this list empty.
     */
    private final List<Intent> received = new ArrayList<>();
    /** The SDK user whose device this app is. */
    private String device;

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        // The device's storage, where received files go.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only these actions are recorded, so last() can find no others.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        filter.addAction(A + "getsmscode_result");
        filter.addAction(A + "provision_result");
        filter.addAction(A + "message_report_session");
        filter.addAction(A + "message_text_session");
        filter.addAction(A + "group_event_session");
        // Registered before the service starts, so no broadcast sent during startup is missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        host = Robolectric.buildService(RCSWorkingService.class).create();
        // The service's binder is handed to the shadow, so the bind made inside
        // RCSManager.startSvc connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RCSWorkingService.class),
                host.get().onBind(new Intent(app, RCSWorkingService.class)));
        RCSManager.startSvc(app);
        // Runs the queued connection callbacks so the SDK is bound before the test body starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void destroyService() {
        // LoginState is static and outlives the test, so it is reset before the next test runs.
        LoginState.logout();
        host.destroy();
    }

    @Test
    public void incomingTextAndFileAreListedInTheirConversation() throws Exception {
        String a = signUp();
        String b = signUp();
        // A sends and B is this device, so deliver runs only B's intents.
        useDevice(b);
        RCSMessageManager.sendMessage(a, new TextMessageArg("t1", new ChatUri(ChatType.SINGLE, "+86" + b),
                "hello", true), null);
        deliver();
        // Conversations are looked up by peer number first and device number second, as in the
        // other tests.
        RcsConversation conversation = RcsConversation.query(app, "+86" + a, "+86" + b);
        assertNotNull(conversation);
        assertEquals(1, (int) conversation.getUnReadCount());
        assertEquals("hello", conversation.getDescription());
        ChatInfo text = MessageHelper.loadChatInfo(app, "t1");
        assertEquals(Direction.In, text.getDirection());
        assertEquals(MessageType.RCSIP, text.getMessageType());

        File file = new File(app.getCacheDir(), "notes.txt");
        // 2048 zero bytes. Only the fact that a file is sent matters, not its content.
        Files.write(file.toPath(), new byte[2048]);
        RCSMessageManager.sendMessage(a, new FTMessageArg("f1", new ChatUri(ChatType.SINGLE, "+86" + b),
                ContentType.OTHER, file, "notes.txt", 0, true, null, 0), null);
        deliver();
        conversation = RcsConversation.query(app, "+86" + a, "+86" + b);
        // The unread count grows to 2, and the description becomes the resource text used for a
        // ContentType.OTHER file.
        assertEquals(2, (int) conversation.getUnReadCount());
        assertEquals(app.getString(com.quavora.ucp.R.string.description_other), conversation.getDescription());
        ChatInfo stored = MessageHelper.loadChatInfo(app, "f1");
        assertEquals("notes.txt", stored.getFilename());
        // The file row belongs to the same conversation, whose id is stored as a string.
        assertEquals(String.valueOf(conversation.getId()), stored.getConversationId());
    }

    @Test
    public void sentTextGoesPendingSendingSentDelivered() throws Exception {
        String a = signUp();
        String b = signUp();
        useDevice(a);
        // Inserts a pending row. Nothing is sent until RCSMessageSender runs.
        Uri uri = MessageHelper.pendingText(app.getContentResolver(), ChatType.SINGLE, "+86" + a, "+86" + b, "hi",
                0, false, true, null, "+86" + a, MessageType.RCSIP);
        assertEquals(Status.pending, status(uri));
        new RCSMessageSender(app).sendMessage(-1);
        // Only the loopers are idled and no services run, so the row is caught in sending.
        idleBackground();
        assertEquals(Status.sending, status(uri));
        // Once deliver has run the queued services, the row reads sent.
        deliver();
        assertEquals(Status.sent, status(uri));

        // B's device acknowledges the text to the sender its session names.
        TextMessageSession text = BroadcastActions.getSession(last(A + "message_text_session", b));
        // The report goes to text.from with the text's imdnId, which ties it to the stored row on
        // device A.
        RCSMessageManager.sendReportMessage(b, new ReportMessageArg(text.from, text.imdnId, ReportType.DELIVERED,
                DirectedType.fromInt(text.directedType)), null);
        deliver();
        assertEquals(Status.received, status(uri));
        // The conversation with B on device A also reads received.
        assertEquals(Status.received, RcsConversation.query(app, "+86" + b, "+86" + a).getStatus());
    }

    @Test
    public void textSentOfflineIsResentAtLoginAndFailsAfterAMinute() throws Exception {
        String a = signUp();
        String b = signUp();
        useDevice(a);
        // A goes offline before sending, so the send cannot complete yet.
        LoginManager.logout(a, null);
        deliver();
        Uri uri = MessageHelper.pendingText(app.getContentResolver(), ChatType.SINGLE, "+86" + a, "+86" + b, "later",
                0, false, true, null, "+86" + a, MessageType.RCSIP);
        new RCSMessageSender(app).sendMessage(-1);
        deliver();
        // While offline, the row stays sending instead of failing at once.
        assertEquals(Status.sending, status(uri));

        // Logging in again resends the waiting row, and B's latest text session holds its content.
        LoginManager.login(a, "pw" + a, null);
        deliver();
        assertEquals(Status.sent, status(uri));
        assertEquals("later", BroadcastActions.<TextMessageSession>getSession(
                last(A + "message_text_session", b)).content);

        // Offline again: the resend check that the alarm brings a minute later fails the row and tells the user.
        LoginManager.logout(a, null);
        deliver();
        Uri lost = MessageHelper.pendingText(app.getContentResolver(), ChatType.SINGLE, "+86" + a, "+86" + b, "lost",
                0, false, true, null, "+86" + a, MessageType.RCSIP);
        new RCSMessageSender(app).sendMessage(-1);
        deliver();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The offline send scheduled an alarm. The test fires it itself instead of advancing the
        // clock.
        ShadowAlarmManager.ScheduledAlarm check = alarms.getNextScheduledAlarm();
        assertNotNull(check);
        // The row has been sending for over a minute when the alarm comes.
        ContentValues values = new ContentValues();
        // Moving TIME 61000 ms back puts the row just past one minute old when the check runs.
        values.put("TIME", System.currentTimeMillis() - 61000);
        app.getContentResolver().update(lost, values, null, null);
        // Sends the alarm's PendingIntent; deliver then runs whatever it starts.
        check.operation.send();
        deliver();
        assertEquals(Status.failed, status(lost));
        // The failure is posted under id -2, and its content intent opens the chat with B.
        Notification failure = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(-2);
        Intent open = shadowOf(failure.contentIntent).getSavedIntent();
        assertEquals("com.obvalin.rongtalk.OPENCHAT", open.getAction());
        assertEquals("+86" + b, open.getStringExtra("number"));
        // targetActivity is set only for an activity-alias, so the action resolves to an alias of
        // the launch activity.
        assertEquals("com.obvalin.rongtalk.activites.RongtalkLaunchActivity",
                app.getPackageManager().resolveActivity(open, 0).activityInfo.targetActivity);
    }

    @Test
    public void joinedGroupFillsGroupsAndMembersWithItsNotices() throws Exception {
        String a = signUp();
        String b = signUp();
        useDevice(b);
        // A creates a group named friends with B as the only invitee.
        GroupManager.createGroup(a, new String[] {"+86" + b}, "friends", null);
        deliver();
        GroupEventSession invited = BroadcastActions.getSession(last(A + "group_event_session", b));
        // The invitation alone stores a notice row carrying the subject, before B joins.
        NotifyMsg invitation = NotifyMsg.query(app, invited.groupUri);
        assertNotNull(invitation);
        assertEquals("friends", invitation.getSubject());

        // B accepts. After deliver, the group, its two members and its conversation exist.
        GroupManager.joinGroup(b, invited.groupUri, null);
        deliver();
        Groups group = Groups.query(app, invited.groupUri);
        assertNotNull(group);
        assertEquals("friends", group.getName());
        List<GroupMember> members = Groups.getMembers(app, invited.groupUri);
        assertEquals(2, members.size());
        // The creator, A, is stored as chairman.
        GroupMember chairman = GroupMember.queryChairman(app, invited.groupUri);
        assertEquals("+86" + a, chairman.getUri());
        RcsConversation conversation = RcsConversation.query(app, invited.groupUri);
        // Exactly one notice row is in the conversation, and it names both members.
        List<String> notices = contents(conversation.getId());
        assertEquals(1, notices.size());
        assertTrue(notices.get(0), notices.get(0).contains("+86" + a) && notices.get(0).contains("+86" + b));
    }

    @Test
    public void v3TextWaitsForTheSendersUserInfoThenIsStoredUnderHisNumber() throws Exception {
        // Both users log in as their V3 users, whose names are number_v3.
        String a = signUp(true);
        String b = signUp(true);
        String bNumber = b.replace("_v3", "");
        // B's provision result carries the V3 userId, which is placed in LoginState below.
        ProvisionResult provisioned = BroadcastActions.getResult(last(A + "provision_result", b));
        useDevice(b);
        // Set directly, as the app's own V3 login would set it.
        LoginState.setV3UserId(provisioned.userId);
        // Addressed to B's plain number, not to the _v3 name.
        RCSMessageManager.sendMessage(a, new TextMessageArg("v1", new ChatUri(ChatType.SINGLE, "+86" + bNumber),
                "from v3", true), null);
        deliver();
        ChatInfo stored = MessageHelper.loadChatInfo(app, "v1");
        assertNotNull(stored);
        // The stored sender is A's number with +86 and without _v3.
        assertEquals("+86" + a.replace("_v3", ""), stored.getMsgFrom());
        assertEquals(MessageType.V3IP, stored.getMessageType());
        assertEquals(1, (int) RcsConversation.query(app, stored.getMsgFrom(), "+86" + bNumber).getUnReadCount());
        // The device answered with a DELIVERED report for v1, and it reached A's V3 user.
        ReportMessageSession report = BroadcastActions.getSession(last(A + "message_report_session", a));
        assertEquals(ReportType.DELIVERED.value(), report.reportType);
        assertEquals("v1", report.imdnId);
    }

    @Test
    public void capsOfAContactAreStoredAndAnUnknownNumbersRemoved() throws Exception {
        String a = signUp();
        String b = signUp();
        useDevice(a);
        // The login state is set directly instead of coming from a login broadcast.
        LoginState.setV3LoginState(LoginState.ON_LINE);
        LoginState.setRegistered(true);
        // After deliver, B's row holds capability bits 0 and 3.
        OptionUtils.optionExchange("+86" + b);
        deliver();
        long caps = capability("+86" + b);
        assertTrue(OptionUtils.getCapability(caps, 0) && OptionUtils.getCapability(caps, 3));

        // A row is planted, under the +86 form, for a number that never signed up.
        Capability.insertOrUpdate(app, "+8613900000000", 1);
        // The exchange is given the bare number, yet the +86 row is expected to be gone
        // afterwards.
        OptionUtils.optionExchange("13900000000");
        deliver();
        assertEquals(-1, capability("+8613900000000"));
    }

    private long capability(String number) {
        Cursor cursor = app.getContentResolver().query(CapabilityContentProvider.CONTENT_URI,
                new String[] {"CAPABILITY"}, "PHONE_NUMBER=?", new String[] {number}, null);
        // Reads only the first matching row and returns -1 when there is none, the same value as
        // CapabilityCache.NO_CAPABILITY.
        long caps = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        return caps;
    }

    private Status status(Uri message) {
        // The row id is the last path segment of the uri that pendingText returned.
        return ChatInfo.query(app, ContentUris.parseId(message)).getStatus();
    }

    private List<String> contents(long conversationId) {
        List<String> contents = new ArrayList<>();
        // Ordered by _id, so notices come back in insertion order.
        Cursor cursor = app.getContentResolver().query(Urcs.ChatInfo.CONTENT_URI, new String[] {"CONTENT"},
                "CONVERSATION_ID=?", new String[] {String.valueOf(conversationId)}, "_id");
        while (cursor.moveToNext()) {
            contents.add(cursor.getString(0));
        }
        cursor.close();
        return contents;
    }

    /** The app is logged in as this SDK user (a number, or number_v3), as its login leaves LoginState. */
    private void useDevice(String owner) {
        // deliver compares intent owners with this name, so it keeps the SDK user name, _v3 suffix
        // included.
        device = owner;
        // LoginState gets the number with +86 and without _v3.
        LoginState.setNumber("+86" + owner.replace("_v3", ""));
    }

    /**
     * Plays the host: delivers the queued broadcasts and runs each service they start, until nothing is left.
     * Intents for another SDK user belong to that user's device and are dropped.
     */
    private void deliver() throws Exception {
        // Capped at 100 services, so a chain that never stops fails the test instead of hanging
        // it.
        for (int i = 0; i < 100; i++) {
            // Broadcasts and posted work run first, so any service they start is queued before the
            // check.
            idleBackground();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            String owner = BroadcastActions.getOwner(started);
            String name = started.getComponent().getClassName();
            // Only services of the app's transaction package run. Intents with no owner run on
            // this device, and those of the other user are dropped.
            if (name.startsWith("com.android.mms.transaction.") && (owner == null || owner.equals(device))) {
                // Each started service is built fresh from its intent and gets one start command
                // with flags 0 and start id 1.
                Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), started)
                        .create().startCommand(0, 1);
            }
        }
        fail("the services keep starting each other");
    }

    /** Runs what is queued on the main thread and on the background threads, until all are idle. */
    private static void idleBackground() {
        // Five rounds, because work on one looper can post to another looper that was already
        // idled.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose threads have ended are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** Signs a new number up as RcsSdkTest does and logs its RCS user in; returns the number. */
    private String signUp() throws Exception {
        return signUp(false);
    }

    /** Signs a new number up and logs in its V3 user (returned as number_v3) or its RCS user (the number). */
    private String signUp(boolean v3) throws Exception {
        String number = String.valueOf(++lastNumber);
        // The number's V3 user runs the provisioning steps.
        RCSManager.startUser(number + "_v3", null);
        ProvisionManager.getSMSCode(number + "_v3", null);
        // The session id from the code request is passed back along with the code.
        GetSmsResult sms = BroadcastActions.getResult(last(A + "getsmscode_result", number + "_v3"));
        // The password is pw plus the number. Later logins in the tests reuse it.
        ProvisionManager.provisionOtp(number + "_v3", sms.sessionId, "+86" + number, smsCode(), "pw" + number, null);
        // After provisioning, either the V3 user or the plain RCS user logs in and becomes the
        // returned owner.
        String owner = v3 ? number + "_v3" : number;
        RCSManager.startUser(owner, null);
        LoginManager.login(owner, "pw" + number, null);
        // The login's broadcasts and services run before the method returns.
        deliver();
        return owner;
    }

    private String smsCode() {
        // Takes the newest SMS_RECEIVED from any owner and reads only its first PDU.
        Object[] pdus = (Object[]) last("android.provider.Telephony.SMS_RECEIVED", null).getExtras().get("pdus");
        // Characters at index 6 to 9 of the body are taken as the four-character code.
        return SmsMessage.createFromPdu((byte[]) pdus[0]).getDisplayMessageBody().substring(6, 10);
    }

    private Intent last(String action, String owner) {
        // Idles first, so broadcasts still queued have reached received.
        idleBackground();
        // Searches newest first, so the latest matching intent is the one returned.
        for (int i = received.size() - 1; i >= 0; i--) {
            Intent intent = received.get(i);
            // A null owner matches an intent from any owner.
            if (action.equals(intent.getAction())
                    && (owner == null || owner.equals(BroadcastActions.getOwner(intent)))) {
                return intent;
            }
        }
        // fail throws AssertionError, so the return below it is never reached.
        fail("no " + action + " for " + owner);
        return null;
    }
}
