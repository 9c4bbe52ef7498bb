/*
 * Stores two received pictures in conversation 7 through ChatInfoContentProvider, lets
 * MessageUtil.showImage start the gallery for the later one, and runs GalleryActivityNew on that
 * intent. The gallery must show it as the second of two. On the context item with id 0 it must
 * copy the picture's bytes to FtUtil's output file under external storage and toast that it was
 * saved.
 */
package com.obvalin.rongtalk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.FtUtil;
import com.obvalin.rongtalk.AppShell;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.quavora.ucp.ChatInfoContentProvider;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Direction;
import com.quavora.ucp.data.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A received picture tapped in the chat opens in the conversation's gallery, where it is saved. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppShell.class)
public class GalleryActivityNewTest {

    @Test
    public void tappedPictureOpensAmongTheConversationsPicturesAndIsSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // External storage is set to mounted first, so the saved copy can go under the external
        // storage directory that the test checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        receivePicture(app, "IMG_1.png", 1000);
        // Times 1000 and 2000 order the two pictures; the second is the later one, so the
        // gallery's index for it reads 2/2.
        ChatInfo second = receivePicture(app, "IMG_2.png", 2000);

        // showImage needs only an Activity to start from; the intent it starts is read back and
        // used to build the gallery.
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        MessageUtil.showImage(chat, second);
        Intent opened = shadowOf(chat).getNextStartedActivity();
        GalleryActivityNew gallery = Robolectric.buildActivity(GalleryActivityNew.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/2", ((TextView) gallery.findViewById(R.id.photo_view_index)).getText().toString());

        // Item id 0 is expected to save the picture; FtUtil is asked for the output file with the
        // same name and type to find where it landed.
        gallery.onContextItemSelected(new RoboMenuItem(0));
        File saved = FtUtil.getOutputFile("IMG_2.png", ContentType.PICTURE);
        assertTrue(saved.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        // The saved copy must match the received file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(second.getContent()).toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals(app.getString(R.string.rt_photo_already_saved), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes a 64 by 48 PNG into the app's files, inserts a finished incoming picture row whose
     * content and thumbnail both point at it, and returns the ChatInfo with the id parsed from the
     * inserted URI, since showImage is handed this object and not a fresh query.
     */
    private static ChatInfo receivePicture(Application app, String name, long time) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ChatInfo info = new ChatInfo();
        info.setImdnId("imdn-" + name);
        info.setMsgFrom("+8613900139000");
        info.setMsgTo("+8613800138000");
        info.setChatType(ChatType.SINGLE);
        info.setContentType(ContentType.PICTURE);
        info.setContent(file.getPath());
        info.setThumbnail(file.getPath());
        info.setFilename(name);
        info.setConversationId("7");
        info.setTime(new Date(time));
        info.setDirection(Direction.In);
        info.setStatus(Status.received);
        info.setIsBurn(false);
        info.setIsOpened(false);
        info.setIsfinish(true);
        info.setId(ContentUris.parseId(app.getContentResolver().insert(ChatInfoContentProvider.CONTENT_URI, info.toContentValues())));
        return info;
    }
}
