/*
 * Runs RCSWorkingService inside the test process and reaches it through the SDK's manager classes.
 * bindService registers one receiver for every result and session action, plus SMS_RECEIVED, then
 * creates the service, gives its binder to Robolectric for binding, and starts the SDK, so every
 * broadcast lands in the received list. Each test calls a manager and reads the answer with last
 * or result. Both idle the main looper, remove the newest matching intent from the list and, for
 * result, check its error code. signUp chains user start, SMS code, OTP provisioning and login,
 * reading the code from the SMS the engine sends. An owner ending in _v3 is the V3 state of a
 * number; the bare number is its RCS state.
 */
package com.obvalin.sdk.dapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.SmsMessage;

import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.args.ChatUri;
import com.obvalin.sdk.args.FTMessageArg;
import com.obvalin.sdk.args.FetchFileMessageArg;
import com.obvalin.sdk.args.ReportMessageArg;
import com.obvalin.sdk.args.TextMessageArg;
import com.obvalin.sdk.args.v3.UserInfoArg;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.enums.DirectedType;
import com.obvalin.sdk.enums.GroupEventType;
import com.obvalin.sdk.enums.GroupOpEnum;
import com.obvalin.sdk.enums.LoginStates;
import com.obvalin.sdk.enums.PresenceEnum;
import com.obvalin.sdk.enums.ReportType;
import com.obvalin.sdk.enums.UserStates;
import com.obvalin.sdk.result.ActionResult;
import com.obvalin.sdk.result.CapsResult;
import com.obvalin.sdk.result.GetSmsResult;
import com.obvalin.sdk.result.GroupOpResult;
import com.obvalin.sdk.result.MessageResult;
import com.obvalin.sdk.result.ProvisionResult;
import com.obvalin.sdk.result.UserStateResult;
import com.obvalin.sdk.result.v3.GetPresenceResult;
import com.obvalin.sdk.result.v3.UserInfoResult;
import com.obvalin.sdk.session.FTMessageSession;
import com.obvalin.sdk.session.GroupEventSession;
import com.obvalin.sdk.session.LoginStateSession;
import com.obvalin.sdk.session.ReportMessageSession;
import com.obvalin.sdk.session.TextMessageSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Two users added to the one RCSWorkingService, driven through the SDK's client classes as the app binds them; the
 * test plays the host's part in binding the service, and reads the broadcasts that arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class RcsSdkTest {
    /**
     * Prefix of the RCS broadcast actions; V is the prefix of the V3 ones.
     */
    private static final String A = "com.jalvezo.sdk.rongxin.broadcast.";
    private static final String V = "com.obvalin.sdk.v3.rongxin.broadcast.";
    /** The engine's accounts live as long as the process, so each test signs up numbers of its own. */
    private static long lastNumber = 13800001000L;

    private Application app;
    /**
     * Controls the one service instance; each test's service is destroyed after it.
     */
    private ServiceController<RCSWorkingService> host;
    /**
     * Every broadcast received, in arrival order. last removes each intent it returns, so a later
     * read finds the next older match.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Any action a test reads must be listed here, or its broadcast never reaches received and
        // last fails.
        for (String action : new String[] {A + "ACTION_SERVICE_CONNECT_STATE", A + "ACTION_USER_STATE",
                A + "getsmscode_result", A + "provision_result", A + "login_result", A + "logout_result",
                A + "login_state_session", V + "get_userstates_result", A + "message_send_result",
                A + "message_text_session", A + "message_file_session", A + "message_file_progress_session",
                A + "message_report_session", A + "group_op_result", A + "group_event_session", A + "caps_result",
                A + "get_presence_result", V + "userinfo_result", V + "userprofile_result",
                "android.provider.Telephony.SMS_RECEIVED"}) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // The service is created but not started. Its onBind binder is registered so that the
        // app's bindService connects straight to this instance.
        host = Robolectric.buildService(RCSWorkingService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RCSWorkingService.class),
                host.get().onBind(new Intent(app, RCSWorkingService.class)));
        RCSManager.startSvc(app);
        // Before any test runs, the connect-state broadcast must carry state 1.
        assertEquals(1, last(A + "ACTION_SERVICE_CONNECT_STATE", null).getIntExtra("extra_service_connect_state", 0));
    }

    @After
    public void destroyService() {
        // Only the service is torn down; the accounts remain with the process, as lastNumber's
        // comment notes.
        host.destroy();
    }

    @Test
    public void signUpWithTheSmsCodeThenLogInConnects() throws Exception {
        // Pre-increment gives a number no earlier test in this process used; the first call yields
        // 13800001001.
        String number = String.valueOf(++lastNumber);
        String owner = number + "_v3";
        // startUser adds the owner, which is announced by an ACTION_USER_STATE with state 1 and
        // the owner's number.
        assertTrue(RCSManager.startUser(owner, null));
        Intent added = last(A + "ACTION_USER_STATE", owner);
        assertEquals(1, added.getIntExtra("extra_user_state", 0));
        assertEquals(owner, added.getStringExtra("extra_user_number"));
        assertTrue(WorkingServiceProxy.instance().service().existUser(owner));

        // The result comes through the app's own PendingIntent, as IdentifyCodeActivity asks for it.
        PendingIntent pi = PendingIntent.getBroadcast(app, 5, new Intent(A + "getsmscode_result")
                .setPackage(app.getPackageName()), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        ProvisionManager.getSMSCode(owner, pi);
        GetSmsResult sms = result(A + "getsmscode_result", owner, 200);
        // The sessionId from the SMS-code result ties the OTP to that request; the provisioned
        // username becomes +86 plus the number.
        ProvisionManager.provisionOtp(owner, sms.sessionId, "+86" + number, smsCode(), "secret", null);
        ProvisionResult provisioned = result(A + "provision_result", owner, 200);
        assertEquals("+86" + number, provisioned.userinfo.username);

        // Before login the state is NOLOGIN; after login it must read CONNECTED.
        LoginManager.getUserStates(owner, null);
        assertEquals(UserStates.NOLOGIN.value(), this.<UserStateResult>result(V + "get_userstates_result", owner, 200).userState);
        LoginManager.login(owner, "secret", null);
        result(A + "login_result", owner, 200);
        // login_state_session is a broadcast separate from login_result, and it carries the
        // connection state.
        LoginStateSession state = BroadcastActions.getSession(last(A + "login_state_session", owner));
        assertEquals(LoginStates.CONNECTED.value(), state.type);
        LoginManager.getUserStates(owner, null);
        assertEquals(UserStates.CONNECTED.value(), this.<UserStateResult>result(V + "get_userstates_result", owner, 200).userState);
    }

    @Test
    public void wrongCodeUnknownUserAndWrongPasswordFail() throws Exception {
        String number = String.valueOf(++lastNumber);
        String owner = number + "_v3";
        RCSManager.startUser(owner, null);
        ProvisionManager.getSMSCode(owner, null);
        GetSmsResult sms = result(A + "getsmscode_result", owner, 200);
        // Adds 1 to the code and wraps at 10000, so it can never match. For example, 1234 becomes
        // 1235 and 9999 becomes 0.
        String wrong = String.valueOf((Integer.parseInt(smsCode()) + 1) % 10000);
        ProvisionManager.provisionOtp(owner, sms.sessionId, "+86" + number, wrong, "secret", null);
        // The wrong code yields 431, and a login for the owner that was never provisioned yields
        // 403.
        result(A + "provision_result", owner, 431);
        LoginManager.login(owner, "secret", null);
        result(A + "login_result", owner, 403);

        // A provisioned V3 user who logs out and then gives a wrong password gets 401.
        String known = signUp(true);
        LoginManager.logout(known, null);
        LoginManager.login(known, "not the password", null);
        result(A + "login_result", known, 401);

        // A user never added has no state: the call ends in the service with no answer.
        int count = received.size();
        ProvisionManager.getSMSCode("13900000000_v3", null);
        // Idling lets any broadcast the call might post be delivered before the count is compared.
        idle();
        assertEquals(count, received.size());
    }

    @Test
    public void textReachesTheAddresseeAndItsReportTheSender() throws Exception {
        String a = signUp(true);
        String b = signUp(true);
        // B is addressed as +86 plus its bare number, while the session is looked up under B's
        // owner name.
        RCSMessageManager.sendMessage(a, new TextMessageArg("m1", new ChatUri(ChatType.SINGLE, "+86" + bare(b)),
                "hello", true), null);
        assertEquals("m1", this.<MessageResult>result(A + "message_send_result", a, 200).imdnId);
        // Reading the session under b shows the text reached B's state and not A's.
        TextMessageSession text = BroadcastActions.getSession(last(A + "message_text_session", b));
        assertEquals("hello", text.content);
        assertEquals(ChatType.SINGLE.value(), text.chatType);

        // B acknowledges as the app does, to the sender the session names.
        RCSMessageManager.sendReportMessage(b, new ReportMessageArg(text.from, text.imdnId, ReportType.DELIVERED,
                DirectedType.fromInt(text.directedType)), null);
        // The report arrives at A and carries the type and the IMDN id of the original message.
        ReportMessageSession report = BroadcastActions.getSession(last(A + "message_report_session", a));
        assertEquals(ReportType.DELIVERED.value(), report.reportType);
        assertEquals("m1", report.imdnId);
    }

    @Test
    public void fileIsSentWithProgressAndFetchedAsACopy() throws Exception {
        String a = signUp(true);
        String b = signUp(true);
        File picture = new File(app.getCacheDir(), "sent.jpg");
        // 100 KiB of zeros with a single 7 at offset 101376 (99 KiB), so a copy that drops or
        // shifts bytes fails the final array comparison.
        byte[] bytes = new byte[100 * 1024];
        bytes[99 * 1024] = 7;
        Files.write(picture.toPath(), bytes);
        RCSMessageManager.sendMessage(a, new FTMessageArg("f1", new ChatUri(ChatType.SINGLE, "+86" + bare(b)),
                ContentType.PICTURE, picture, "sent.jpg", 0, true, null, 0), null);
        result(A + "message_send_result", a, 200);
        ReportMessageSession progress = BroadcastActions.getSession(last(A + "message_file_progress_session", a));
        // The last progress report reads transferred/total, here 102400/102400.
        assertEquals(bytes.length + "/" + bytes.length, progress.reportValue);

        FTMessageSession file = BroadcastActions.getSession(last(A + "message_file_session", b));
        assertEquals(ContentType.PICTURE.value(), file.contentType);
        assertEquals(bytes.length, file.fileSize);
        File out = new File(app.getCacheDir(), "fetched.jpg");
        // The fetch reuses the transfer id, size and hash from the received session and writes to
        // a file of its own.
        RCSMessageManager.fetchFile(b, new FetchFileMessageArg(file.imdnId, new ChatUri(ChatType.SINGLE, file.from),
                ContentType.PICTURE, out, file.transferId, 0, file.fileSize, file.hash), null);
        // A V3 user's fetch result comes on message_send_result, as the MessageResult its receivers read.
        MessageResult fetched = result(A + "message_send_result", b, 200);
        // The result reports the path that was passed in as the target.
        assertEquals(out.getPath(), fetched.filePath);
        assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void groupCreatedWithAnInviteeCarriesItsTextToHimOnceJoined() throws Exception {
        // Both users log in to their RCS state with signUp(false); bare returns such a name
        // unchanged.
        String a = bare(signUp(false));
        String b = bare(signUp(false));
        // Invitees are named in +86 form. A gets CREATE_GROUP on group_op_result, and B gets an
        // INVITED event whose source is A's +86 number.
        GroupManager.createGroup(a, new String[] {"+86" + b}, "friends", null);
        GroupOpResult created = result(A + "group_op_result", a, 200);
        assertEquals(GroupOpEnum.CREATE_GROUP.value(), created.op);
        GroupEventSession invited = BroadcastActions.getSession(last(A + "group_event_session", b));
        assertEquals(GroupEventType.INVITED.value(), invited.eventType);
        assertEquals("+86" + a, invited.source);

        RCSMessageManager.sendMessage(b, new TextMessageArg("g0", new ChatUri(ChatType.GROUP, created.groupUri),
                "not yet", true), null);
        // Before joining, B's send to the group is refused with 403.
        result(A + "message_send_result", b, 403);
        // B joins with the group URI from its invitation; the later check on text.to shows it
        // matches created.groupUri.
        GroupManager.joinGroup(b, invited.groupUri, null);
        assertEquals(GroupOpEnum.JOIN_GROUP.value(), this.<GroupOpResult>result(A + "group_op_result", b, 200).op);
        RCSMessageManager.sendMessage(a, new TextMessageArg("g1", new ChatUri(ChatType.GROUP, created.groupUri),
                "hi all", true), null);
        result(A + "message_send_result", a, 200);
        // The group text reaches B with to set to the group URI and the chat type set to GROUP.
        TextMessageSession text = BroadcastActions.getSession(last(A + "message_text_session", b));
        assertEquals(ChatType.GROUP.value(), text.chatType);
        assertEquals(created.groupUri, text.to);
        assertEquals("hi all", text.content);
    }

    @Test
    public void capsFollowTheOtherUsersLogin() throws Exception {
        String a = bare(signUp(false));
        String b = bare(signUp(false));
        // Caps take the target's bare number. With both users logged in, the answer is 200 with
        // messaging, file transfer and group chat all true.
        CapsManager.getCap(a, b, null);
        CapsResult caps = result(A + "caps_result", a, 200);
        assertTrue(caps.msg && caps.ft && caps.groupChat);
        LoginManager.logout(b, null);
        CapsManager.getCap(a, b, null);
        // After B logs out the query answers 480, and a number that never signed up answers 404.
        result(A + "caps_result", a, 480);
        CapsManager.getCap(a, "13900000000", null);
        result(A + "caps_result", a, 404);
    }

    @Test
    public void presenceAndUserInfoAnswerFromTheOtherUser() throws Exception {
        String a = signUp(true);
        String b = signUp(true);
        // Presence takes the target in +86 form and returns its userId, which is used below to ask
        // for its info.
        PresenceManager.getPresence(a, "+86" + bare(b), null);
        GetPresenceResult presence = result(A + "get_presence_result", a, 200);
        assertEquals(PresenceEnum.ONLINE.value(), presence.presence);

        UserInfoArg profile = new UserInfoArg();
        profile.nickName = "Bee";
        // The nickname B sets in its profile is what A reads back through getUserInfo.
        UserInfoManager.setProfile(b, profile, null);
        result(V + "userprofile_result", b, 200);
        UserInfoManager.getUserInfo(a, String.valueOf(presence.userId), null);
        UserInfoResult info = result(V + "userinfo_result", a, 200);
        assertEquals("Bee", info.userInfos[0].nickname);
        assertEquals("+86" + bare(b), info.userInfos[0].username);

        // After B logs out, presence still answers 200 but reports OFFLINE.
        LoginManager.logout(b, null);
        PresenceManager.getPresence(a, "+86" + bare(b), null);
        assertEquals(PresenceEnum.OFFLINE.value(), this.<GetPresenceResult>result(A + "get_presence_result", a, 200).presence);
    }

    /** Signs a new number up through its V3 state and logs in its V3 (or RCS) state with the password. */
    private String signUp(boolean v3) throws Exception {
        // Provisioning always runs under the _v3 owner, with pw plus the number as the password,
        // for example pw13800001005.
        String number = String.valueOf(++lastNumber);
        RCSManager.startUser(number + "_v3", null);
        ProvisionManager.getSMSCode(number + "_v3", null);
        GetSmsResult sms = result(A + "getsmscode_result", number + "_v3", 200);
        ProvisionManager.provisionOtp(number + "_v3", sms.sessionId, "+86" + number, smsCode(), "pw" + number, null);
        result(A + "provision_result", number + "_v3", 200);
        // With v3 false, the bare-number owner is started and logs in with the same password, so
        // one provisioning serves both states.
        String owner = v3 ? number + "_v3" : number;
        RCSManager.startUser(owner, null);
        LoginManager.login(owner, "pw" + number, null);
        result(A + "login_result", owner, 200);
        return owner;
    }

    /**
     * Strips _v3 from the owner; an owner without it is returned unchanged.
     */
    private static String bare(String owner) {
        return owner.replace("_v3", "");
    }

    /** The code of the last sign-up SMS, read as IdentifyCodeActivity reads it. */
    private String smsCode() {
        // Takes the newest SMS_RECEIVED broadcast for anyone, which also removes it, and decodes
        // its first PDU.
        Object[] pdus = (Object[]) last("android.provider.Telephony.SMS_RECEIVED", null).getExtras().get("pdus");
        String body = SmsMessage.createFromPdu((byte[]) pdus[0]).getDisplayMessageBody();
        // The body must carry the fixed six-character prefix and the marker; the code is the four
        // characters at indices 6 to 9, right after the prefix.
        assertTrue(body, body.startsWith("【发自融信】") && body.contains("（动态验证码）"));
        return body.substring(6, 10);
    }

    /**
     * Reads the result from the newest matching broadcast and fails unless its errorCode equals
     * the expected one; the caller picks the type T.
     */
    private <T extends ActionResult> T result(String action, String owner, int errorCode) {
        T result = BroadcastActions.getResult(last(action, owner));
        assertEquals(errorCode, result.errorCode);
        return result;
    }

    /** The last broadcast of the action that has arrived for the owner (or for anyone, with null). */
    private Intent last(String action, String owner) {
        // Idling first delivers any broadcasts still queued on the main looper.
        idle();
        // Scans from the newest entry so the latest match is taken; removing it means a repeat
        // call returns the next older match or fails.
        for (int i = received.size() - 1; i >= 0; i--) {
            Intent intent = received.get(i);
            if (action.equals(intent.getAction())
                    && (owner == null || owner.equals(BroadcastActions.getOwner(intent)))) {
                received.remove(i);
                return intent;
            }
        }
        // fail throws, so the null return after it is never reached.
        fail("no " + action + " for " + owner);
        return null;
    }

    /**
     * Runs every task queued on the main looper, where the registered receiver's onReceive is
     * delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
