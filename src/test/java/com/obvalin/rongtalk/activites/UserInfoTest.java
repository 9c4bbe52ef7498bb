/*
 * Works on top of ProfileScreens, whose launch, screens, tap, text, colour, picture, screen and
 * app are used here. FRIEND is registered as a peer, and his nickname and a portrait made from
 * Color.GREEN are stored on the server under his V3 owner. The test then opens his user info
 * screen and waits until the name and header show them. Tapping the header opens the large
 * portrait, and a long press gives a list dialog whose first item saves it. The media-scanner
 * broadcast for the saved file gives its path, and the decoded file must have a green pixel.
 */
package com.obvalin.rongtalk.activites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ListView;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.sdk.args.v3.UserInfoArg;
import com.obvalin.sdk.dapi.UserInfoManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Another user's info shows his nickname and portrait from the server; his portrait, opened large, is saved. */
public class UserInfoTest extends ProfileScreens {

    @Test
    public void anotherUsersNicknameAndPortraitShowAndThePortraitIsSaved() throws Exception {
        Host.peer(FRIEND);
        UserInfoArg bob = new UserInfoArg();
        bob.nickName = "Bob";
        // Both setters are given the owner in its V3 form from LoginState, not the plain number.
        UserInfoManager.setProfile(LoginState.getOwnerV3(FRIEND), bob, null);
        UserInfoManager.setPortrait(LoginState.getOwnerV3(FRIEND), picture(Color.GREEN), null);
        launch();
        screens().presentFragment(new UserInfoActivity(FRIEND));
        Host.until("his nickname", () -> "Bob".equals(text(R.id.user_info_v3_name)));
        Host.until("his portrait", () -> colour(R.id.user_header) == Color.GREEN);

        tap(R.id.user_header);
        Host.until("his portrait large", () -> colour(R.id.portrait) == Color.GREEN);
        screen.findViewById(R.id.portrait).performLongClick();
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        // Item 0 of the dialog's list is clicked with no row view; the success toast awaited next
        // is the sign that it saved.
        items.performItemClick(null, 0, 0);
        Host.until("saved", () -> app.getString(R.string.rt_save_success).equals(ShadowToast.getTextOfLatestToast()));
        // The saved file's path comes from the scan broadcast's data URI; get() throws if no such
        // broadcast was sent, which fails the test.
        Intent scan = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        // Pixel (10, 10) being green shows that the file on disk holds the portrait's picture, not
        // just that a toast appeared.
        assertEquals(Color.GREEN, BitmapFactory.decodeFile(scan.getData().getPath()).getPixel(10, 10));
    }
}
