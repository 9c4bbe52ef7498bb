/*
 * Stores a finished incoming file message through ChatInfoContentProvider, opens
 * DownloadFileActivity on its IMDN id, and checks the file name, a visible open button and the
 * ACTION_VIEW intent that button starts. The message row and the file on disk must both exist
 * before the activity is built, because the activity is handed only the id.
 */
package com.obvalin.rongtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalvezo.rongxin.R;
import com.obvalin.rongtalk.AppShell;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.quavora.ucp.ChatInfoContentProvider;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Direction;
import com.quavora.ucp.data.Status;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A received file that has been downloaded is shown with its name and opens in a viewer for its type. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppShell.class)
public class DownloadFileActivityTest {

    @Test
    public void downloadedFileOpensInAViewerForItsType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "report.pdf");
        // A real file with a few bytes is written so that the row's path points at something that
        // exists and its length gives the stored size.
        Files.write(file.toPath(), "%PDF-1.4".getBytes("US-ASCII"));
        ChatInfo info = new ChatInfo();
        info.setImdnId("imdn-file-1");
        info.setMsgFrom("+8613900139000");
        info.setMsgTo("+8613800138000");
        info.setChatType(ChatType.SINGLE);
        info.setContentType(ContentType.OTHER);
        info.setContent(file.getPath());
        info.setFilepath(file.getPath());
        info.setFilename("report.pdf");
        info.setFilesize((int) file.length());
        info.setConversationId("7");
        info.setTime(new Date());
        info.setDirection(Direction.In);
        info.setStatus(Status.received);
        info.setIsBurn(false);
        // The row is marked received and finished, the state of a completed download, in which the
        // test expects the open button to show.
        info.setIsfinish(true);
        app.getContentResolver().insert(ChatInfoContentProvider.CONTENT_URI, info.toContentValues());

        DownloadFileActivity screen = Robolectric.buildActivity(DownloadFileActivity.class,
                new Intent(app, DownloadFileActivity.class).putExtra(DownloadFileActivity.ARG_IMDN_ID, "imdn-file-1"))
                .setup().get();
        // Idling the main looper runs whatever the screen posted while loading the row, before its
        // views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("report.pdf", ((TextView) screen.findViewById(R.id.downloading_file_file_name)).getText().toString());
        View open = screen.findViewById(R.id.open_button);
        assertEquals(View.VISIBLE, open.getVisibility());

        open.performClick();
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(file), viewer.getData());
        // The viewer intent must carry a file URI on the stored path and the PDF MIME type for
        // report.pdf.
        assertEquals("application/pdf", viewer.getType());
    }
}
