package com.obvalin.rongtalk.activites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvezo.rongxin.R;
import com.obvalin.sdk.session.EPManagerStates;
import com.obvalin.sdk.session.EPManagerSession;
import com.obvalin.sdk.session.EndPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The devices screen lists this device and the user's other logged-in devices; only the others can be kicked. */
@RunWith(RobolectricTestRunner.class)
public class MultiTerminalActivityTest {

    @Test
    public void otherDevicesFromTheEndpointSessionAreListedWithAKickButton() {
        MultiTerminalActivity activity = Robolectric.buildActivity(MultiTerminalActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());

        EndPoint pc = new EndPoint();
        pc.epid = "ep-2";
        pc.clientType = "PC";
        pc.clientVersion = "2.1";
        EPManagerSession session = new EPManagerSession();
        session.code = EPManagerStates.OK.value();
        session.endpoints = new EndPoint[] {pc};
        activity.sendBroadcast(new Intent("com.jalvezo.sdk.rongxin.broadcast.epmanager").putExtra("session", (Parcelable) session));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getAdapter().getCount());
        View local = list.getAdapter().getView(0, null, list);
        View other = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, local.findViewById(R.id.terminal_kick).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.terminal_kick).getVisibility());
        assertEquals("PC", ((TextView) other.findViewById(R.id.terminal_type)).getText().toString());
    }
}
