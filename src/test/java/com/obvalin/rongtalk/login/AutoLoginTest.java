/*
 * Starts the host, stores a signed-up user and launches the default activity. It then waits on the
 * init flag in SharedPreferencesUtil that marks the first login done. After that wait, LoginState
 * must show the user online and registered, with Host.ME as RCS number and the local IMSI stored.
 */
package com.obvalin.rongtalk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login of a start: the RCS SDK's service binds, AutoLoginBroadcastReceiver logs the stored V3 user in again
 * and starts AutoLoginService, whose AutoLogin gets the RCS config by the SIM and logs the RCS user in, all against
 * the engine's stand-in; the launcher shows the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    @Test
    public void aStartLogsInTheV3UserAgainAndTheRcsUserBySimOnTheMainScreen() throws Exception {
        Host.start();
        // Signed up earlier with this SIM and left with the app closed; the app starts again.
        Host.signedUp(Host.ME, "Ann");
        Activity activity = Host.launch(null).get();
        // The main screen's list is present right after launch, before the RCS login finishes.
        assertNotNull(activity.findViewById(R.id.news_list_view));

        // AutoLoginService marks the first login done once AutoLogin has reported it.
        Host.until("the RCS login", SharedPreferencesUtil::getInitState);
        // These checks run only after the init flag is set, the point at which AutoLoginService
        // treats the login as done.
        assertEquals(LoginState.ON_LINE, LoginState.getOnlineState());
        assertTrue(LoginState.isRegistered());
        assertEquals(Host.ME, LoginState.getRcsNumber());
        assertEquals("460001380013800", LoginState.getLocalIMSI());
    }
}
