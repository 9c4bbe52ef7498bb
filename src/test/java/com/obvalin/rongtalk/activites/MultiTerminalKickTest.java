/*
 * Checks that a second device logged in as the same user shows on the devices screen and that its
 * kick button removes it. The app is signed up and its RCS service started; the test waits for
 * both the online state and the helper's login. A second RCSWorkingService stands in for the PC
 * and logs in with its own UserConfig. MultiTerminalActivity must then list two terminals, the
 * second of type "PC", and the kick must bring the list back to one.
 */
package com.obvalin.rongtalk.activites;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.cmcc.CMCCUtils;
import com.obvalin.sdk.dapi.IRCSWorkingService;
import com.obvalin.sdk.dapi.RCSManager;
import com.obvalin.sdk.dapi.RCSWorkingService;
import com.obvalin.sdk.dapi.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The user signed in on a PC too: the devices screen lists the PC, and its kick button logs the PC off. */
@RunWith(RobolectricTestRunner.class)
public class MultiTerminalKickTest {

    @Test
    public void thePcOfTheSameUserIsListedAndKickedOff() throws Exception {
        Application app = Host.start();
        Host.signedUp(Host.ME, "Me");
        RCSManager.startSvc(app);
        Host.until("the RCS login and its sign-in token", () ->
                LoginState.getOnlineState() == LoginState.ON_LINE && CMCCUtils.getRcsHelper().isLogin());
        // The PC: the SDK of another device, with its own IMEI, logged in as the same user.
        IRCSWorkingService pc = IRCSWorkingService.Stub.asInterface(
                Robolectric.buildService(RCSWorkingService.class).create().get().onBind(new Intent()));
        pc.addUser(Host.ME, new UserConfig("460001380013800", "PC-0001", null, false, "PC", "2.1", null, null));
        // The user must be added before the login; the login acts on the user just added.
        pc.login(Host.ME, "secret", null);

        MultiTerminalActivity screen = Robolectric.buildActivity(MultiTerminalActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Two rows means the PC has joined the terminal the list already holds.
        Host.until("the PC listed", () -> list.getAdapter().getCount() == 2);
        // getView with a null convertView builds a fresh row for position 1 from the adapter's
        // data, so this reads what the adapter would show, not a view on screen.
        assertEquals("PC", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.terminal_type))
                .getText().toString());

        // Clicks the kick button of a freshly built row, which reaches the same listener the
        // adapter sets on the row on screen.
        list.getAdapter().getView(1, null, list).findViewById(R.id.terminal_kick).performClick();
        Host.until("the PC gone", () -> list.getAdapter().getCount() == 1);
    }
}
