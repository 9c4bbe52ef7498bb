/*
 * Launches the app as a signed-up user, waits for the login, then opens the settings from the
 * title bar and taps log out. The latest dialog must carry the exact warning and button text. Its
 * positive button performs the logout, after which the sign-up input is on screen and LoginState
 * holds an empty number and NO_LOGIN for both V3 and online state.
 */
package com.obvalin.rongtalk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.LoginState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A signed-up user logs out from the settings, asked in plain words, and is back on the sign-up screen. */
@RunWith(RobolectricTestRunner.class)
public class LogOutTest {

    @Test
    public void loggingOutFromTheSettingsLandsOnSignUp() throws Exception {
        Host.start();
        Host.signedUp(Host.ME, "Bob");
        Activity activity = Host.launch(null).get();
        Host.until("the login", LoginState::isRegistered);

        activity.findViewById(R.id.title_setting).performClick();
        // Each click is followed by Host.idle, so the next view or dialog exists before it is
        // looked up.
        Host.idle();
        activity.findViewById(R.id.setting_logout).performClick();
        Host.idle();
        // The latest dialog is taken as the confirm, so the logout click must be the last thing to
        // open one.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Log out of Rongxin? You won't get messages until you log in again.",
                ((TextView) confirm.findViewById(R.id.confirm_dialog_content)).getText().toString());
        TextView logOut = confirm.findViewById(R.id.confirm_dialog_positive_button);
        assertEquals("Log out", logOut.getText().toString());
        logOut.performClick();
        Host.idle();

        assertNotNull(activity.findViewById(R.id.input_phone_num));
        assertEquals("", LoginState.getNumber());
        assertEquals(LoginState.NO_LOGIN, LoginState.getV3LoginState());
        assertEquals(LoginState.NO_LOGIN, LoginState.getOnlineState());
    }
}
