package com.obvalin.rongtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.NLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The debug screen's logs: a SIP line written through NLog shows on the SIP tab, received lines in red. */
@RunWith(RobolectricTestRunner.class)
public class LogsActivityTest {

    @Test
    public void sipLineWrittenThroughNLogShowsOnTheSipTab() throws Exception {
        NLog.i("sip.tx", "received MESSAGE sip:+8613800138000@ims");

        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        debug.findViewById(R.id.print_logs_button).performClick();
        Intent next = shadowOf(debug).getNextStartedActivity();
        assertEquals(LogsActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<LogsActivity> controller = Robolectric.buildActivity(LogsActivity.class, next).setup();
        LogsActivity logs = controller.get();
        logs.findViewById(R.id.nav_sip_tx_log).performClick();
        ListView list = null;
        for (int i = 0; i < 100 && (list == null || list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            list = (ListView) logs.findViewById(R.id.sip_log_list);
        }
        assertEquals(1, list.getAdapter().getCount());
        TextView content = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.sip_log_content);
        assertEquals("received MESSAGE sip:+8613800138000@ims", content.getText().toString());
        assertEquals(logs.getResources().getColor(android.R.color.holo_red_light), content.getCurrentTextColor());
    }
}
