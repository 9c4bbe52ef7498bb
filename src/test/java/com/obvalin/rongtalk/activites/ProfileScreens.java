/*
 * Shared setup and helpers for profile screen tests. Before each test the host app is started and
 * the user signed up as "Me"; a subclass then calls launch, and the other helpers act on the
 * screen that launch sets. Graphics run in native mode so drawables really paint pixels, which
 * colour relies on.
 */
package com.obvalin.rongtalk.activites;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvezo.rongxin.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.ui.ActionBar.ActionBarLayout;

import java.io.File;
import java.io.FileOutputStream;

/** The screens of the user's own profile and of other users', for a signed-up user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ProfileScreens {
    static final String FRIEND = "+8613900139000";
    Application app;
    /**
     * Null until launch is called; tap and text fail if they are used before that.
     */
    Activity screen;

    @Before
    public void signedUp() throws Exception {
        app = Host.start();
        Host.signedUp(Host.ME, "Me");
    }

    void launch() {
        // Launches with no intent and keeps the activity the controller returns.
        screen = Host.launch(null).get();
    }

    /** A photo of one colour, as a camera would leave it. */
    String picture(int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        // The colour is part of the file name, so pictures of different colours never overwrite
        // each other: Color.BLUE gives "photo-16776961.png".
        File file = new File(app.getCacheDir(), "photo" + colour + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    ActionBarLayout screens() {
        // Expects the ActionBarLayout to be the first child of the content view; any other view
        // there makes the cast fail.
        return (ActionBarLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null when none is found. A view that is not a ViewGroup ends the loop at once.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    void tap(int id) {
        screen.findViewById(id).performClick();
        // Idles after each click so the work the click posts, such as opening the next screen, is
        // done before the next step.
        Host.idle();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The colour in the middle of what an image view shows. */
    static int colour(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        // No drawable gives 0, transparent, which never equals an opaque colour, so a polling
        // check simply keeps waiting.
        if (drawable == null) {
            return 0;
        }
        // Draws the drawable scaled into a 20 by 20 bitmap and reads pixel (10, 10). A single
        // centre pixel is enough for a one-colour image.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 20, 20);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(10, 10);
    }

    int colour(int id) {
        return colour(screen.findViewById(id));
    }
}
