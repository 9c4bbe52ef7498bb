/*
 * Logs a signed-up user in on this app, then builds a second RCSWorkingService and binds to it
 * through its AIDL stub to log the same V3 owner in again. The resulting dialog must carry the
 * logged-out-elsewhere text. Confirming it returns to the sign-up screen with the stored number
 * cleared.
 */
package com.obvalin.rongtalk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.utils.LoginUtil;
import com.obvalin.sdk.dapi.IRCSWorkingService;
import com.obvalin.sdk.dapi.RCSWorkingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The user logs in on another phone: this one shows that it was logged out, then the sign-up screen. */
@RunWith(RobolectricTestRunner.class)
public class RepeatLoginTest {

    @Test
    public void aLoginOfTheSameUserElsewhereShowsTheKickedDialog() throws Exception {
        Host.start();
        Host.signedUp(Host.ME, "Bob");
        Activity activity = Host.launch(null).get();
        Host.until("the login", LoginState::isRegistered);

        // The user's other phone: an SDK service of its own on the same server.
        RCSWorkingService other = Robolectric.buildService(RCSWorkingService.class).create().get();
        // The binder from onBind is wrapped by the stub's asInterface, so the calls below go
        // through IRCSWorkingService as a client's would.
        IRCSWorkingService otherPhone = IRCSWorkingService.Stub.asInterface(other.onBind(new Intent()));
        // The user is added to the second service before its login, under the same owner id this
        // phone uses.
        otherPhone.addUser(LoginState.getOwnerV3(Host.ME), LoginUtil.getDefaultUserConfigV3());
        otherPhone.login(LoginState.getOwnerV3(Host.ME), "secret", null);
        // Host.idle runs before the dialog is read, so the dialog raised by the second login is
        // showing by then.
        Host.idle();

        Dialog kicked = ShadowDialog.getLatestDialog();
        assertEquals("Your account was logged in on another device. You have been logged out here.",
                ((TextView) kicked.findViewById(R.id.confirm_dialog_content)).getText().toString());
        kicked.findViewById(R.id.confirm_dialog_positive_button).performClick();
        Host.idle();
        assertNotNull(activity.findViewById(R.id.input_phone_num));
        assertEquals("", LoginState.getNumber());
    }
}
