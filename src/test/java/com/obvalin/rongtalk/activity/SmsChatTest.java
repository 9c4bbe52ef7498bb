package com.obvalin.rongtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mms.data.MergeConversation;
import com.android.providers.telephony.TelephonyProvider;
import com.obvalin.ngcc.ui.widget.RecipientsEditor;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.activites.MainInterfaceActivity;
import com.obvalin.rongtalk.service.HeadlessSmsSendService;
import com.obvalin.sdk.enums.ChatType;
import com.jalvezo.rongxin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

import java.time.Duration;
import java.util.ArrayList;

/** SMS with a number that has no RCS: received into the main list, replied to from the chat screen. */
@RunWith(RobolectricTestRunner.class)
public class SmsChatTest {
    private static final String ME = "+8613800138000";
    private static final String PEER = "13800000009";
    private Application app;
    private ActionBarLayout layout;

    @Before
    public void setUp() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms;mms;mms-sms";
        Robolectric.buildContentProvider(TelephonyProvider.class).create(info);
        app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // Signed up, but RCS is not online.
        LoginState.setNumber(ME);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new ActionBarLayout(activity);
        activity.setContentView(layout);
        layout.init(new ArrayList<BaseFragment>(), true);
    }

    @Test
    public void receivedSmsShowsInTheMainListAndNotifies() throws Exception {
        MainInterfaceActivity main = new MainInterfaceActivity();
        show(main);
        deliverSms();

        ListView list = layout.findViewById(R.id.news_list_view);
        for (int i = 0; i < 100 && list.getCount() == 0; i++) {
            idleFor(50);
        }
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("138 0000 0009", ((TextView) row.findViewById(R.id.conversation_item_name)).getText().toString());
        assertEquals("hi", ((TextView) row.findViewById(R.id.conversation_item_decs)).getText().toString());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        for (int i = 0; i < 100 && notification == null; i++) {
            idleFor(50);
            if (!shadowOf(manager).getAllNotifications().isEmpty()) {
                notification = shadowOf(manager).getAllNotifications().get(0);
            }
        }
        assertTrue(String.valueOf(notification.tickerText).endsWith("hi"));
        layout.onPause();
        layout.removeAllFragments();
    }

    @Test
    public void replyFromTheChatScreenGoesOutAsSms() throws Exception {
        deliverSms();
        for (int i = 0; i < 100 && MergeConversation.getMmsConversation(PEER) == null; i++) {
            idleFor(20);
        }
        Bundle args = new Bundle();
        args.putString(MessageActivity.ARG_NUMBER, PEER);
        args.putInt(MessageActivity.ARG_CHAT_TYPE, ChatType.SINGLE.value());
        MessageActivity chat = new MessageActivity(args);
        show(chat);

        chat.editPanel.getMessageEdit().setText("ok, on my way");
        find(chat.editPanel, Button.class).performClick();
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        for (int i = 0; i < 100 && radio.getLastSentTextMessageParams() == null; i++) {
            idleFor(50);
        }
        assertEquals(PEER, radio.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("ok, on my way", radio.getLastSentTextMessageParams().getText());
        Cursor sent = app.getContentResolver().query(Sms.CONTENT_URI, new String[] {Sms.BODY},
                Sms.TYPE + "=" + Sms.MESSAGE_TYPE_OUTBOX, null, null);
        assertEquals(1, sent.getCount());
        sent.close();
        layout.onPause();
        layout.removeAllFragments();
    }

    @Test
    public void newChatToTwoNumbersSendsTheTextToEach() throws Exception {
        MessageActivity chat = new MessageActivity(new Bundle());
        show(chat);
        RecipientsEditor recipients = find(layout, RecipientsEditor.class);
        recipients.append("13800000001;");
        recipients.append("13800000002;");
        idleFor(100);

        chat.editPanel.getMessageEdit().setText("dinner at 8");
        find(chat.editPanel, Button.class).performClick();
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        for (int i = 0; i < 100 && radio.getLastSentTextMessageParams() == null; i++) {
            idleFor(50);
        }
        assertEquals("dinner at 8", radio.getLastSentTextMessageParams().getText());
        Cursor sent = app.getContentResolver().query(Sms.CONTENT_URI, new String[] {Sms.ADDRESS, Sms.BODY},
                null, null, Sms.ADDRESS);
        assertEquals(2, sent.getCount());
        sent.moveToFirst();
        assertEquals("13800000001", sent.getString(0));
        assertEquals("dinner at 8", sent.getString(1));
        sent.moveToNext();
        assertEquals("13800000002", sent.getString(0));
        sent.close();
        layout.onPause();
        layout.removeAllFragments();
    }

    @Test
    public void quickReplyToACallGoesOutAsSms() throws Exception {
        Intent reply = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:" + PEER))
                .putExtra(Intent.EXTRA_TEXT, "can't talk now");
        ResolveInfo service = app.getPackageManager().resolveService(reply, 0);
        assertEquals(HeadlessSmsSendService.class.getName(), service.serviceInfo.name);
        Robolectric.buildService(HeadlessSmsSendService.class, reply).create().startCommand(0, 1);

        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        for (int i = 0; i < 100 && radio.getLastSentTextMessageParams() == null; i++) {
            idleFor(50);
        }
        assertEquals(PEER, radio.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("can't talk now", radio.getLastSentTextMessageParams().getText());
    }

    private void show(BaseFragment fragment) throws InterruptedException {
        layout.addFragmentToStack(fragment);
        layout.showLastFragment();
        layout.onResume();
        idleFor(100);
    }

    /** SMS-DELIVER from 13800000009, GSM 7-bit "hi", as the radio hands it to the default SMS app. */
    private void deliverSms() {
        byte[] pdu = {0x00, 0x04, 0x0B, (byte) 0x81, 0x31, 0x08, 0x00, 0x00, 0x00, (byte) 0xF9, 0x00, 0x00,
                0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, 0x02, (byte) 0xE8, 0x34};
        Intent intent = new Intent(Sms.Intents.SMS_DELIVER_ACTION);
        intent.putExtra("pdus", new Object[] {pdu});
        intent.putExtra("format", "3gpp");
        app.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            // The app's threads post with delays on the device's clock, which runs as the test idles.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            runStartedServices(); // TEMP until Host
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            android.content.pm.ResolveInfo r = app.getPackageManager().resolveService(intent, 0);
            if (r == null) continue;
            try {
                Class<? extends android.app.Service> type = Class.forName(r.serviceInfo.name).asSubclass(android.app.Service.class);
                Robolectric.buildService(type, intent).create().get().onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
