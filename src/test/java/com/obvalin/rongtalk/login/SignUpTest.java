package com.obvalin.rongtalk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.mms.util.ProfileUtil;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.activites.RongtalkLaunchActivity;
import com.obvalin.sdk.dapi.RCSManager;
import com.obvalin.sdk.dapi.RCSWorkingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** A new user signs up from the sign-up screen: number, the SMS code, a nickname, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private Application app;
    private Activity activity;

    @Test
    public void aNewNumberSignsUpWithTheTypedCodeAndANickname() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSubscriberId("460001380013800");
        shadowOf(tm).setDeviceId("861234567890123");
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        RCSWorkingService sdk = Robolectric.buildService(RCSWorkingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RCSWorkingService.class),
                sdk.onBind(new Intent(app, RCSWorkingService.class)));
        RCSManager.startSvc(app);
        idle();
        activity = Robolectric.buildActivity(RongtalkLaunchActivity.class).setup().get();
        idle();

        // No number: the app asks for a valid one.
        activity.findViewById(R.id.next_step).performClick();
        assertEquals("Enter a valid mobile number.", dialogText(R.id.message_dialog_content));

        ((EditText) activity.findViewById(R.id.input_phone_num)).setText("138 0013 8000");
        activity.findViewById(R.id.next_step).performClick();
        // The code was asked for; the phone loses its network before the SMS comes, so the code that the app
        // fills in from it waits.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        String code = smsCode();
        assertEquals("Enter the code sent to 138 0013 8000", text(R.id.identify_tittle));
        assertEquals(code, text(R.id.identify_code));
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());

        // A wrong code typed over it is checked once the network is back.
        String wrong = code.equals("1234") ? "4321" : "1234";
        ((EditText) activity.findViewById(R.id.identify_code)).setText(wrong);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        poll(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && "Wrong code.".equals(dialogText(R.id.message_dialog_content)));

        // The code of the SMS typed: the account is made and the profile asked for.
        ((EditText) activity.findViewById(R.id.identify_code)).setText(code);
        poll(() -> activity.findViewById(R.id.user_name_edit) != null);
        assertTrue(!activity.findViewById(R.id.btn_complete).isEnabled());
        ((EditText) activity.findViewById(R.id.user_name_edit)).setText("Alice");
        activity.findViewById(R.id.btn_complete).performClick();
        poll(() -> activity.findViewById(R.id.news_list_view) != null);

        assertEquals("+8613800138000", LoginState.getNumber());
        assertEquals(2, LoginState.getV3LoginState());
        assertEquals("Alice", ProfileUtil.getNickName(app, "+8613800138000"));
    }

    private String smsCode() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Intent sms : shadowOf(app).getBroadcastIntents()) {
                if ("android.provider.Telephony.SMS_RECEIVED".equals(sms.getAction())) {
                    idle();
                    Object[] pdus = (Object[]) sms.getExtras().get("pdus");
                    return SmsMessage.createFromPdu((byte[]) pdus[0], "3gpp").getDisplayMessageBody().substring(6, 10);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no SMS");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private interface Check {
        boolean ok();
    }

    private static void poll(Check check) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (check.ok()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
