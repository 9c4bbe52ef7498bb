/*
 * Fills three log sources and then walks the UI to LogsActivity. A sent and a received chat
 * message create SIP traffic, while an uncaught exception on a new thread and forty logged errors
 * create two stored reports. The activity is reached through the settings taps, with each started
 * intent fed to the next Robolectric build, and each tab is read through rows.
 */
package com.obvalin.rongtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.LogCache;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.quavora.ucp.UcpDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * The debug screen's logs (settings, eleven taps, Debug, Show logs): a crash and an error logged with its exception
 * in the crash and persistent tabs, the SIP requests of a chat's sent and received message in the SIP tab.
 */
@RunWith(RobolectricTestRunner.class)
public class LogsActivityTest extends ChatTestBase {

    @Test
    public void theLogsShowACrashAnErrorAndTheSipRequestsOfAChat() throws Exception {
        peerSends(b, "hi");
        until("B's row", () -> listed(b));
        open(b);
        send((MessageActivity) top(), "hello");
        peerGets("hello");
        screen.onBackPressed();
        // The exception goes uncaught on its own thread, so it reaches the default handler; the
        // test then waits for the report count to reach 1.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crashed");
        });
        crashing.start();
        crashing.join();
        Host.until("the crash reported", () -> reports() == 1);
        // Errors with their exceptions, enough for LogCache's hourly flush (over 10% of 512K); an hour passes.
        for (int i = 0; i < 40; i++) {
            NLog.e("Upload", "upload failed", new IOException("timed out"));
        }
        // The flush task is a private field, so it is read by reflection and run directly instead
        // of waiting for its timer.
        Field flush = LogCache.class.getDeclaredField("mFlushLogsTask");
        flush.setAccessible(true);
        ((TimerTask) flush.get(LogCache.instance())).run();
        Host.until("the errors reported", () -> reports() == 2);

        screen.findViewById(R.id.title_setting).performClick();
        Host.idle();
        for (int i = 0; i < 11; i++) {
            screen.findViewById(R.id.setting_debug_control).performClick();
        }
        screen.findViewById(R.id.setting_debug).performClick();
        // Robolectric does not start activities by itself; each intent a screen starts is read
        // from its shadow and built here.
        Activity debug = Robolectric.buildActivity(DebugActivity.class, shadowOf(screen).getNextStartedActivity())
                .setup().get();
        debug.findViewById(R.id.print_logs_button).performClick();
        LogsActivity logs = Robolectric.buildActivity(LogsActivity.class, shadowOf(debug).getNextStartedActivity())
                .setup().get();

        assertTrue(rows(logs, R.id.crash_log_list, R.id.log_trace).stream()
                .anyMatch(trace -> trace.startsWith("java.lang.IllegalStateException: crashed")));
        logs.findViewById(R.id.nav_persistent_log).performClick();
        assertTrue(rows(logs, R.id.persistent_log_list, R.id.log_trace).stream()
                .anyMatch(data -> data.contains("upload failed") && data.contains("java.io.IOException: timed out")));
        logs.findViewById(R.id.nav_sip_tx_log).performClick();
        List<String> sip = rows(logs, R.id.sip_log_list, R.id.sip_log_content);
        assertTrue(sip.toString(), sip.contains("sent MESSAGE sip:+8613900139000 from sip:+8613800138000"));
        // The received request's row is found by its exact text, and its text color must be
        // holo_red_light.
        int received = sip.indexOf("received MESSAGE sip:+8613800138000 from sip:+8613900139000");
        ListView list = logs.findViewById(R.id.sip_log_list);
        TextView line = list.getAdapter().getView(received, null, list).findViewById(R.id.sip_log_content);
        assertEquals(logs.getResources().getColor(android.R.color.holo_red_light), line.getCurrentTextColor());
    }

    private static long reports() {
        // Counts the LogData rows in the DAO session; the crash adds the first and the flushed
        // errors the second.
        return UcpDB.getDaoSession(App.getContext()).getLogDataDao().count();
    }

    /** The texts of a tab's rows, once its list has loaded them. */
    private static List<String> rows(Activity logs, int listId, int textId) {
        List<String> rows = new ArrayList<>();
        // The list grows only when the adapter has items, and any pass that adds items ends the
        // wait, so it holds exactly one pass; a missing list or adapter simply means another try.
        Host.until("the rows of the tab", () -> {
            ListView list = logs.findViewById(listId);
            for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                TextView text = list.getAdapter().getView(i, null, list).findViewById(textId);
                rows.add(text.getText().toString());
            }
            return !rows.isEmpty();
        });
        return rows;
    }
}
