/*
 * Walks the sign-up screen end to end. An empty number is refused, a valid one gets a code by SMS,
 * and a wrong code is refused once the network returns. The right code leads to the profile
 * screen, and a nickname finishes on the main screen. sms reads the code out of the SMS_RECEIVED
 * broadcast, while text and dialogText read the current screen and the latest dialog. The activity
 * field is shared so that text reads whichever screen is current.
 */
package com.obvalin.rongtalk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsMessage;
import android.widget.EditText;
import android.widget.TextView;

import com.android.mms.util.ProfileUtil;
import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.LoginState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A new user signs up from the sign-up screen: the number, the code of the SMS, a nickname, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private Activity activity;

    @Test
    public void aNewNumberSignsUpWithTheTypedCodeAndANickname() {
        Application app = Host.start();
        activity = Host.launch(null).get();

        // No number: the app asks for a valid one.
        activity.findViewById(R.id.clean_input_content).performClick();
        activity.findViewById(R.id.next_step).performClick();
        assertEquals("Enter a valid mobile number.", dialogText(R.id.message_dialog_content));

        ((EditText) activity.findViewById(R.id.input_phone_num)).setText("138 0013 8000");
        activity.findViewById(R.id.next_step).performClick();
        // The code is asked for; the phone loses its network before the SMS comes, so the code that the app fills in
        // from it waits.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The network is removed after next_step, and the original NetworkInfo is kept to be put
        // back later.
        shadowOf(cm).setActiveNetworkInfo(null);
        Host.until("the SMS", () -> sms(app) != null);
        String code = sms(app);
        Host.idle();
        assertEquals("Enter the code sent to 138 0013 8000", text(R.id.identify_tittle));
        // The code from the SMS is already in the field while the network is gone. It is not
        // checked until connectivity returns.
        assertEquals(code, text(R.id.identify_code));
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());

        // A wrong code typed over it is checked once the network is back.
        ((EditText) activity.findViewById(R.id.identify_code)).setText(code.equals("1234") ? "4321" : "1234");
        shadowOf(cm).setActiveNetworkInfo(network);
        // Restoring the shadow's network sends no event by itself, so CONNECTIVITY_ACTION is
        // broadcast by hand.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.until("the wrong code refused", () -> "Wrong code.".equals(dialogText(R.id.message_dialog_content)));

        // The code of the SMS typed: the account is made and the profile asked for.
        ((EditText) activity.findViewById(R.id.identify_code)).setText(code);
        Host.until("the profile screen", () -> activity.findViewById(R.id.user_name_edit) != null);
        // The complete button stays disabled until a nickname is typed.
        assertFalse(activity.findViewById(R.id.btn_complete).isEnabled());
        ((EditText) activity.findViewById(R.id.user_name_edit)).setText("Alice");
        activity.findViewById(R.id.btn_complete).performClick();
        Host.until("the main screen", () -> activity.findViewById(R.id.news_list_view) != null);

        assertEquals(Host.ME, LoginState.getNumber());
        assertEquals(LoginState.ON_LINE, LoginState.getV3LoginState());
        assertEquals("Alice", ProfileUtil.getNickName(app, Host.ME));
        // Once the login is done, the conversations have been read for the new number: there are none yet.
        Host.until("online", () -> LoginState.getOnlineState() == LoginState.ON_LINE);
        // Waits for the empty-list string from resources among the activity's shown texts.
        Host.untilLater("the empty conversation list", () -> Host.texts(activity)
                .contains(app.getString(R.string.no_conversations)));
    }

    /** The code of the SMS that the engine sent, once it has been sent. */
    private static String sms(Application app) {
        // Takes the first SMS_RECEIVED broadcast sent so far. Before that it returns null, which
        // is what the wait on it polls for.
        for (Intent sms : shadowOf(app).getBroadcastIntents()) {
            if ("android.provider.Telephony.SMS_RECEIVED".equals(sms.getAction())) {
                Object[] pdus = (Object[]) sms.getExtras().get("pdus");
                // Only the first PDU is decoded, as 3GPP. Characters 6 to 9 of its body are taken
                // as the four-digit code, so the body must be at least 10 characters long.
                return SmsMessage.createFromPdu((byte[]) pdus[0], "3gpp").getDisplayMessageBody().substring(6, 10);
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        // Idles first, so a dialog raised by the last action is showing. It returns null when
        // there is no dialog or it has been dismissed, which lets Host.until poll for one
        // particular message.
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
