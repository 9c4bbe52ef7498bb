package com.obvalin.rongtalk.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsMessage;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.ui.widget.SearchLayout;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.rongtalk.activity.SystemNotificationActivity;
import com.obvalin.sdk.dapi.GroupManager;
import com.obvalin.sdk.dapi.IRCSWorkingService;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.obvalin.sdk.args.ChatUri;
import com.obvalin.sdk.args.TextMessageArg;
import com.obvalin.sdk.dapi.LoginManager;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.dapi.ProvisionManager;
import com.obvalin.sdk.dapi.RCSManager;
import com.obvalin.sdk.dapi.RCSWorkingService;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.GroupEventType;
import com.obvalin.sdk.result.GetSmsResult;
import com.obvalin.sdk.session.GroupEventSession;
import com.obvalin.sdk.session.GroupSession;
import com.obvalin.sdk.session.TextMessageSession;
import com.quavora.ucp.data.Groups;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups among three users of the engine stand-in: the app is one user's device, the others act through the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    private static final String A = "com.jalvezo.sdk.rongxin.broadcast.";
    private static long lastNumber = 13700002000L;

    private Application app;
    private ServiceController<RCSWorkingService> host;
    private final List<Intent> received = new ArrayList<>();
    private String device;
    /** The engine's own interface, for what other users do that the SDK managers don't wrap. */
    private IRCSWorkingService engine;

    @Test
    public void aCreatesAGroupWithBAndCAndItsChatOpens() throws Exception {
        String a = signUp();
        String b = signUp();
        String c = signUp();
        useDevice(a);
        Bundle args = new Bundle();
        args.putBoolean(GroupPhoneChooser.EXTRA_CREATE_GROUP, true);
        args.putInt(PhoneChooserBaseFragment.EXTRA_KEY_CHOOSE_MODE, PhoneChooserBaseFragment.CHOOSE_MODE_MULTIPLE);
        Activity activity = present(new GroupPhoneChooser(args));
        SearchLayout search = (SearchLayout) activity.findViewById(R.id.search);
        search.getEditText().append(b + ";");
        search.getEditText().append(c + ";");
        idle();
        activity.findViewById(R.id.actionbar_ok).performClick();
        idle();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.input_dialog_editor)).setText("friends");
        nameDialog.findViewById(R.id.input_dialog_positive_button).performClick();
        deliver();

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("com.obvalin.rongtalk.OPENCHAT", open.getAction());
        assertEquals(ChatType.GROUP.value(), open.getIntExtra("chat_type", 0));
        String groupUri = open.getStringExtra("number");
        for (String invited : new String[] {b, c}) {
            GroupEventSession event = BroadcastActions.getSession(last(A + "group_event_session", invited));
            assertEquals(GroupEventType.INVITED.value(), event.eventType);
            assertEquals(groupUri, event.groupUri);
            assertEquals("friends", event.subject);
        }
    }

    @Test
    public void bAgreesToTheInvitationAndCRefusesIt() throws Exception {
        String a = signUp();
        String b = signUp();
        String c = signUp();
        useDevice(b);
        GroupManager.createGroup(a, new String[] {"+86" + b}, "friends", null);
        deliver();
        String groupUri = BroadcastActions.<GroupEventSession>getSession(last(A + "group_event_session", b)).groupUri;
        Activity activity = present(new SystemNotificationActivity());
        View row = awaitRow(activity, R.id.group_name, "friends", R.id.left, app.getString(R.string.rt_agree));
        assertEquals(app.getString(R.string.rt_somebody_is_inviting_you, "+86" + a),
                ((TextView) row.findViewById(R.id.group_notification)).getText().toString());
        row.findViewById(R.id.left).performClick();
        deliver();
        assertNotNull(Groups.query(app, groupUri));
        awaitRow(activity, R.id.group_name, "friends", R.id.left, app.getString(R.string.rt_agreed));

        useDevice(c);
        engine.gpInviteMember(a, groupUri, groupUri, "+86" + c, null);
        deliver();
        activity = present(new SystemNotificationActivity());
        row = awaitRow(activity, R.id.group_name, "friends", R.id.left, app.getString(R.string.rt_agree));
        row.findViewById(R.id.right).performClick();
        deliver();
        awaitRow(activity, R.id.group_name, "friends", R.id.left, app.getString(R.string.rt_refused));
        // B joined and C did not: the group's members as A's engine tells them.
        engine.gpSubInfo(a, groupUri, null);
        GroupSession info = BroadcastActions.getSession(last(A + "group_info_session", a));
        assertEquals(2, info.members.length);
        assertEquals("+86" + b, info.members[1].user);
    }

    @Test
    public void aGroupTextReachesBUnderAsName() throws Exception {
        String a = signUp();
        String b = signUp();
        useDevice(b);
        String groupUri = groupOf(a, b);
        engine.gpModifyNickName(a, groupUri, groupUri, "Alice", null);
        RCSMessageManager.sendMessage(a, new TextMessageArg("g1", new ChatUri(ChatType.GROUP, groupUri),
                "hello all", true), null);
        deliver();
        awaitRow(openChat(groupUri), R.id.chat_content, "hello all", R.id.chat_name, "Alice");
    }

    @Test
    public void aWritesToTheGroupThenSeesBLeave() throws Exception {
        String a = signUp();
        String b = signUp();
        useDevice(a);
        String groupUri = groupOf(a, b);
        Activity activity = openChat(groupUri);
        EditText box = visible(activity.getWindow().getDecorView(), EditText.class);
        box.setText("hello B");
        visible(activity.getWindow().getDecorView(), Button.class).performClick();
        awaitRow(activity, R.id.chat_content, "hello B");
        deliver();
        TextMessageSession text = BroadcastActions.getSession(last(A + "message_text_session", b));
        assertEquals("hello B", text.content);
        assertEquals(ChatType.GROUP.value(), text.chatType);
        assertEquals("+86" + a, text.from);

        engine.gpExit(b, groupUri, groupUri, null);
        deliver();
        awaitRow(activity, R.id.chat_item_notification, "+86" + b + app.getString(R.string.rt_group_left));
    }

    @Test
    public void aRenamesTheGroup() throws Exception {
        String a = signUp();
        String b = signUp();
        useDevice(a);
        String groupUri = groupOf(a, b);
        Activity activity = openChat(groupUri);
        engine.gpSetSubject(a, groupUri, groupUri, "best friends", null);
        deliver();
        awaitRow(activity, R.id.chat_item_notification, app.getString(R.string.ucp_group_name_modified, "best friends"));
        assertEquals("best friends", Groups.query(app, groupUri).getName());
    }

    /** The group's chat as the launcher opens it for the group's uri. */
    private Activity openChat(String groupUri) {
        Bundle args = new Bundle();
        args.putString(MessageActivity.ARG_NUMBER, groupUri);
        args.putInt(MessageActivity.ARG_CHAT_TYPE, ChatType.GROUP.value());
        return present(new MessageActivity(args));
    }

    /** A group that a made and b joined, as b's engine tells it; returns its uri. */
    private String groupOf(String a, String b) throws Exception {
        GroupManager.createGroup(a, new String[] {"+86" + b}, "friends", null);
        deliver();
        String groupUri = BroadcastActions.<GroupEventSession>getSession(last(A + "group_event_session", b)).groupUri;
        GroupManager.joinGroup(b, groupUri, null);
        deliver();
        return groupUri;
    }

    /** The row of the list on screen whose views read these texts (an id, its text, ...), once it shows. */
    private static View awaitRow(Activity activity, Object... idsAndTexts) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle();
            ListView list = find(activity.getWindow().getDecorView(), ListView.class);
            for (int p = 0; list != null && list.getAdapter() != null && p < list.getAdapter().getCount(); p++) {
                View row = list.getAdapter().getView(p, null, list);
                boolean match = row != null;
                for (int k = 0; match && k < idsAndTexts.length; k += 2) {
                    TextView text = (TextView) row.findViewById((Integer) idsAndTexts[k]);
                    match = text != null && idsAndTexts[k + 1].equals(text.getText().toString());
                }
                if (match) {
                    return row;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no row " + java.util.Arrays.toString(idsAndTexts));
    }

    private static <T extends View> T visible(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = visible(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Activity present(BaseFragment fragment) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionBarLayout layout = new ActionBarLayout(activity);
        activity.setContentView(layout);
        layout.init(new ArrayList<BaseFragment>(), true);
        layout.addFragmentToStack(fragment);
        layout.showLastFragment();
        layout.onResume();
        idle();
        return activity;
    }

    // ---- host part, to be replaced by the shared Host

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        filter.addAction(A + "getsmscode_result");
        filter.addAction(A + "group_event_session");
        filter.addAction(A + "group_info_session");
        filter.addAction(A + "message_text_session");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        host = Robolectric.buildService(RCSWorkingService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RCSWorkingService.class),
                host.get().onBind(new Intent(app, RCSWorkingService.class)));
        engine = IRCSWorkingService.Stub.asInterface(host.get().onBind(new Intent(app, RCSWorkingService.class)));
        RCSManager.startSvc(app);
        idle();
    }

    @After
    public void destroyService() {
        LoginState.logout();
        host.destroy();
    }

    private void useDevice(String owner) {
        device = owner;
        LoginState.setNumber("+86" + owner);
        LoginState.setV3LoginState(LoginState.ON_LINE);
        LoginState.setRegistered(true);
    }

    private void deliver() throws Exception {
        for (int i = 0; i < 100; i++) {
            idleBackground();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            String owner = BroadcastActions.getOwner(started);
            String name = started.getComponent().getClassName();
            if (name.startsWith("com.android.mms.transaction.") && (owner == null || owner.equals(device))) {
                Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), started)
                        .create().startCommand(0, 1);
            }
        }
        fail("the services keep starting each other");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleBackground() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    private String signUp() throws Exception {
        String number = String.valueOf(++lastNumber);
        RCSManager.startUser(number + "_v3", null);
        ProvisionManager.getSMSCode(number + "_v3", null);
        GetSmsResult sms = BroadcastActions.getResult(last(A + "getsmscode_result", number + "_v3"));
        Object[] pdus = (Object[]) last("android.provider.Telephony.SMS_RECEIVED", null).getExtras().get("pdus");
        String code = SmsMessage.createFromPdu((byte[]) pdus[0]).getDisplayMessageBody().substring(6, 10);
        ProvisionManager.provisionOtp(number + "_v3", sms.sessionId, "+86" + number, code, "pw" + number, null);
        RCSManager.startUser(number, null);
        LoginManager.login(number, "pw" + number, null);
        deliver();
        return number;
    }

    private Intent last(String action, String owner) {
        idleBackground();
        for (int i = received.size() - 1; i >= 0; i--) {
            Intent intent = received.get(i);
            if (action.equals(intent.getAction())
                    && (owner == null || owner.equals(BroadcastActions.getOwner(intent)))) {
                return intent;
            }
        }
        fail("no " + action + " for " + owner);
        return null;
    }
}
