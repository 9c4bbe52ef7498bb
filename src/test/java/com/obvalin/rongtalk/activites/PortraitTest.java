/*
 * Picks a portrait from a fake media store, clips it and checks that it reaches the settings
 * header. The test writes a blue picture, registers Photos under the MediaStore authority and
 * launches the app. It opens the portrait picker from the profile, clicks the first grid item and
 * uses the clip. It then waits for the clip screen to close and for the header to turn blue.
 */
package com.obvalin.rongtalk.activites;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A new portrait picked from the device's photos and clipped goes to the server and shows in the settings' header. */
public class PortraitTest extends ProfileScreens {
    /**
     * Static so the Photos instance that Robolectric creates can read the path the test has just
     * written.
     */
    private static String photo;

    /** The device's media store, holding one photo. */
    public static class Photos extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Every argument is ignored: any query gets one row with just the DATA column, which holds
         * the test's picture path.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {photo});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedAndClippedPortraitShowsInSettings() throws Exception {
        // Must be set before the provider is registered and the picker queries it.
        photo = picture(Color.BLUE);
        Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        launch();
        tap(R.id.title_setting);
        tap(R.id.user_profile);
        tap(R.id.user_header_modify);
        // Finds the first GridView in the window and picks position 0, the one photo Photos
        // returns.
        find(screen.getWindow().getDecorView(), GridView.class).performItemClick(null, 0, 0);
        // Lets the clip screen for the picked photo open before its use button is tapped.
        Host.idle();
        tap(R.id.actionbar_use);
        // The clip screen is taken as closed, and the upload as done, once its clip layout can no
        // longer be found in the window.
        Host.until("the portrait uploaded", () -> screen.findViewById(R.id.id_clipImageLayout) == null);
        tap(R.id.actionbar_back);
        // The centre pixel of the header turns blue only once the new portrait is loaded into it.
        Host.until("the portrait in the settings' header", () -> colour(R.id.user_header) == Color.BLUE);
    }
}
