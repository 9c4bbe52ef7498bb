/*
 * Drives a real MessageActivity fragment inside an ActionBarLayout on a plain Activity against one
 * peer. Photos come from a MatrixCursor served by MediaStoreProvider under the media authority.
 * The camera is answered by writing a file at its EXTRA_OUTPUT and calling
 * onActivityResultFragment. A broadcast receiver collects the file sessions that reach the peer,
 * rows reads this device's stored ChatInfo rows, and views are reached with find and collect by
 * type and image resource, not by id.
 */
package com.obvalin.rongtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.message.WorkingConversation;
import com.obvalin.rongtalk.ui.component.MultiMediaPanel;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.args.ChatUri;
import com.obvalin.sdk.args.FTMessageArg;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.session.FTMessageSession;
import com.quavora.ucp.ChatInfoDao;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.OppsiteStatus;
import com.quavora.ucp.provider.Urcs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.CheckBox;
import org.telegram.ui.Components.PickerBottomLayout;

/**
 * Two pictures picked at once and a camera shot go from the chat to the other user, each stored with its thumbnail;
 * two pictures that he sends back reach the chat's rows, each with the thumbnail that shows before it is fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureMessageTest {
    /**
     * The peer's number; rows matches it against MsgTo for sent messages and against MsgFrom for
     * received ones.
     */
    private static final String PEER = "+8613900139000";

    @Test
    public void twoPickedPicturesAndACameraShotReachThePeer() throws Exception {
        Application app = Host.start();
        Host.signedUp(Host.ME, "Me");
        Host.peer(PEER);
        Host.until("logged in to RCS", () -> LoginState.getOnlineState() == LoginState.ON_LINE);
        List<FTMessageSession> received = new ArrayList<>();
        // Registered before anything is sent, so no file session broadcast is missed; Host.forPeer
        // decides which intents count for PEER.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Host.forPeer(intent, PEER)) {
                    received.add(BroadcastActions.getSession(intent));
                }
            }
        }, new IntentFilter("com.jalvezo.sdk.rongxin.broadcast.message_file_session"), Context.RECEIVER_NOT_EXPORTED);
        // The device's media store holds two photos.
        MatrixCursor photos = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
        photos.addRow(new Object[] {picture(app, "IMG_1.png").getPath()});
        photos.addRow(new Object[] {picture(app, "IMG_2.png").getPath()});
        // Registered under the media authority, so queries to the media store get the two-photo
        // cursor.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(photos));

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ActionBarLayout layout = new ActionBarLayout(screen);
        screen.setContentView(layout);
        // The layout starts with an empty fragment stack before the chat fragment is pushed and
        // shown.
        layout.init(new ArrayList<BaseFragment>(), true);
        Bundle args = new Bundle();
        args.putString(MessageActivity.ARG_NUMBER, PEER);
        args.putInt(MessageActivity.ARG_CHAT_TYPE, ChatType.SINGLE.value());
        MessageActivity chat = new MessageActivity(args);
        layout.addFragmentToStack(chat);
        layout.showLastFragment();
        // Resuming the layout starts the fragment; the panel is used only after
        // WorkingConversation reports the peer online.
        layout.onResume();
        Host.until("the peer online", () -> WorkingConversation.oppositeStatus == OppsiteStatus.ONLINE);

        // The function panel's photo button opens the picker; both photos are checked and sent.
        find(layout, ImageView.class, R.drawable.icon_add).performClick();
        Host.idle();
        find(find(layout, MultiMediaPanel.class, null), GridView.class, null).performItemClick(null, 0, 0);
        Host.idle();
        List<CheckBox> checks = new ArrayList<>();
        // collect walks the tree in child order, and the first two check boxes it finds are
        // clicked, which picks both photos.
        collect(layout, CheckBox.class, checks);
        checks.get(0).performClick();
        checks.get(1).performClick();
        find(layout, PickerBottomLayout.class, null).doneButton.performClick();
        Host.until("two pictures at the peer", () -> received.size() == 2);

        // In burn mode the panel offers the camera; its shot is previewed and sent.
        Host.idle();
        // The burn-text icon switches to burn mode, and the add icon then reopens the panel.
        find(layout, ImageView.class, R.drawable.send_icon_burn_text).performClick();
        find(layout, ImageView.class, R.drawable.icon_add).performClick();
        Host.idle();
        find(find(layout, MultiMediaPanel.class, null), GridView.class, null).performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is the device's: it writes the shot where it was asked to.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(new File(output.getPath()));
        // The result reaches the fragment with the camera's request code and no data intent; the
        // shot is the file written just above.
        chat.onActivityResultFragment(camera.requestCode, Activity.RESULT_OK, null);
        Host.idle();
        layout.findViewById(R.id.send_button).performClick();
        // Three sessions in all: the two picked pictures and this shot.
        Host.until("the camera shot at the peer", () -> received.size() == 3);

        for (FTMessageSession session : received) {
            assertEquals(ContentType.PICTURE.value(), session.contentType);
        }
        // Each of the three sent rows must have a thumbnail file on disk.
        assertEquals(3, rows(app, ChatInfoDao.Properties.MsgTo.columnName).size());
        for (ChatInfo sent : rows(app, ChatInfoDao.Properties.MsgTo.columnName)) {
            assertTrue(new File(sent.getThumbnail()).isFile());
        }

        for (String id : new String[] {"back-1", "back-2"}) {
            // The peer sends two pictures back to Host.ME, each written fresh to the cache under
            // its id.
            RCSMessageManager.sendMessage(PEER, new FTMessageArg(id, new ChatUri(ChatType.SINGLE, Host.ME),
                    ContentType.PICTURE, picture(app, id + ".png"), 0, false), null);
        }
        ListView rows = chat.messageList;
        // Header and footer views are subtracted to leave only message rows: three sent plus two
        // received make five.
        Host.untilLater("both in the chat's rows",
                () -> rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 5);
        assertEquals(2, rows(app, ChatInfoDao.Properties.MsgFrom.columnName).size());
        for (ChatInfo back : rows(app, ChatInfoDao.Properties.MsgFrom.columnName)) {
            assertTrue(new File(back.getThumbnail()).isFile());
        }
        layout.onPause();
        // Pausing the layout and removing its fragments tears the chat down at the end of the
        // test.
        layout.removeAllFragments();
    }

    /** This device's stored messages whose column holds the peer's number. */
    private static List<ChatInfo> rows(Context context, String column) {
        List<ChatInfo> rows = new ArrayList<>();
        // The column is compared to PEER as a bound argument, each row becomes a ChatInfo through
        // readEntity, and try-with-resources closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(Urcs.ChatInfo.CONTENT_URI, null, column + "=?",
                new String[] {PEER}, null)) {
            while (cursor.moveToNext()) {
                rows.add(ChatInfo.readEntity(cursor));
            }
        }
        return rows;
    }

    /**
     * Writes a 640 by 480 PNG into the cache directory under the given name and returns the file.
     */
    private static File picture(Context context, String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        write(file);
        return file;
    }

    private static void write(File file) throws Exception {
        // Parent folders are created first, because the camera's output path may name a folder
        // that does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The first shown view of the type, with that image resource when one is given. */
    private static <T extends View> T find(View view, Class<T> type, Integer image) {
        // Depth first, parent before children. When an image is given, the view is cast to
        // ImageView, so the type must be ImageView or a subclass, and a match needs a drawable
        // created from that resource.
        if (type.isInstance(view) && view.isShown() && (image == null
                || shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == image)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, image);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Adds every shown view of the type, parent before children, so the list follows the tree's
     * order.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The device's media store, with the photos it was given. */
    private static class MediaStoreProvider extends ContentProvider {
        private final Cursor photos;

        MediaStoreProvider(Cursor photos) {
            this.photos = photos;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns the same cursor object, whatever its uri, projection, selection
            // or order.
            return photos;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Only queries are served; the other operations change nothing and return no uri or zero
         * rows.
         */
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
}
