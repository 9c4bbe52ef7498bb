/*
 * Runs a local update server offering version 2 with a title and notes. It starts the app with
 * Wi-Fi reported connected and gives the launched window focus, which starts the update check.
 * When the confirm dialog appears, its title and content must be the server's strings. Tapping its
 * positive button must enqueue a download whose id the app keeps in its "ngcc" preferences under
 * "inner_download_id", and that DownloadManager entry must point at the APK URL built from the
 * server's port and version. The server is stopped in finally, so a failed assertion does not
 * leave the port bound for later tests.
 */
package com.obvalin.rongtalk.activites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.android.common.R;
import com.jalvezo.rongxin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.UpgradeServer;

/** The update server offers a newer version: the started app shows its dialog, and its confirm button downloads it. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void anOptionalUpgradeOfferedByTheServerShowsItsDialogAndDownloads() throws Exception {
        // The port 8099 and the version 2 given here reappear in the expected download URL below.
        UpgradeServer server = new UpgradeServer(8099, 2, 0, "Version 2", "Faster chats");
        try {
            Application app = Host.start();
            // The network is marked connected before the launch, so it is already in place when
            // the focus change starts the check.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                            0, true, NetworkInfo.State.CONNECTED));
            // The launched window gets the focus, upon which the app starts its update check.
            Host.launch(null).windowFocusChanged(true);
            // A dialog alone is not enough: the wait also needs the confirm title view, so a
            // different dialog shown first does not end it.
            Host.until("the update dialog", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_title) != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Version 2", ((TextView) dialog.findViewById(R.id.confirm_dialog_title)).getText().toString());
            assertEquals("Faster chats", ((TextView) dialog.findViewById(R.id.confirm_dialog_content)).getText().toString());

            dialog.findViewById(R.id.confirm_dialog_positive_button).performClick();
            DownloadManager downloads = app.getSystemService(DownloadManager.class);
            // With the default -1 the filter matches no download, so the URL assertion cannot pass
            // unless the app stored an id.
            long id = app.getSharedPreferences("ngcc", 0).getLong("inner_download_id", -1);
            try (Cursor download = downloads.query(new DownloadManager.Query().setFilterById(id))) {
                download.moveToFirst();
                // The expected URL joins the loopback address, the server's port 8099 and a file
                // name carrying version 2.
                assertEquals("http://127.0.0.1:8099/rongxin-2.apk",
                        download.getString(download.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));
            }
        } finally {
            server.stop();
        }
    }
}
