/*
 * Hosts ImageClipActivity as a fragment in a bare ActionBarLayout on a plain Activity and feeds it
 * a wide PNG. It then presses the use button and checks the file handed to the delegate. That file
 * must be a square whose side equals the clip frame. The clip is saved off the main thread, so the
 * test polls the main looper until the delegate has run.
 */
package com.obvalin.rongtalk.activites;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvezo.rongxin.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

/** A picked picture clipped to the square frame, as the photo picker hands it to ImageClipActivity. */
@RunWith(RobolectricTestRunner.class)
public class ImageClipActivityTest {

    @Test
    public void usingTheClipSavesTheFramedSquareAndHandsItsPathOn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionBarLayout layout = new ActionBarLayout(activity);
        activity.setContentView(layout);
        // The stack must be set up empty before the clip fragment is added and shown.
        layout.init(new ArrayList<BaseFragment>(), true);
        File picture = new File(activity.getCacheDir(), "IMG_1.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // At 1200 by 600 the picture is twice as wide as it is tall, so a square result shows
            // that a frame was cut out rather than the picture kept whole.
            Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A one-element array is used because the delegate lambda cannot assign a local variable
        // but can write into an array it captures.
        final String[] clipped = new String[1];
        ImageClipActivity clip = new ImageClipActivity();
        clip.setPath(picture.getPath());
        clip.setInvoker(ImageClipActivity.INVOKE_BY_FIRST_UPLOAD);
        clip.setDelegate(path -> clipped[0] = path);
        layout.addFragmentToStack(clip);
        layout.showLastFragment();
        layout.onResume();
        // Runs the queued layout pass so the clip layout has its real width before the frame is
        // measured from it.
        shadowOf(getMainLooper()).idle();

        // The frame spans the clip layout less 20dp on each side.
        int frame = activity.findViewById(R.id.id_clipImageLayout).getWidth()
                - 2 * (int) (20 * activity.getResources().getDisplayMetrics().density);
        activity.findViewById(R.id.actionbar_use).performClick();
        // The clip is saved on a thread of its own, which then reports on the main looper.
        for (int i = 0; i < 100 && clipped[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull(clipped[0]);
        Bitmap saved = BitmapFactory.decodeFile(clipped[0]);
        assertEquals(saved.getWidth(), saved.getHeight());
        // The side must equal the frame exactly, so any scaling of the saved square fails here.
        assertEquals(frame, saved.getWidth());
    }
}
