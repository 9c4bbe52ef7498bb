/*
 * Checks that a friend's photo stored on the profile server reaches his conversation row only
 * after his chat settings are opened. The friend uploads a blue picture with ProfileNetHelper and
 * sends a text, so a conversation row exists. The app is launched and the row's photo must not yet
 * be blue. The test then stores GBA bootstrap values for "profile" in GBASP and opens
 * SingleSettingFragment for his number. It waits for the settings avatar and then, after going
 * back, the row photo to turn blue.
 */
package com.obvalin.rongtalk.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.jalvezo.profileservice.utils.ProfileNetHelper;
import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.rongtalk.activity.SingleSettingFragment;
import com.obvalin.rongtalk.gba.GBASP;
import com.obvalin.sdk.args.ChatUri;
import com.obvalin.sdk.args.TextMessageArg;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.ChatType;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

/** A friend's photo, put on the profile server by his phone, is fetched with his chat's settings and shows in his conversation row. */
public class FriendPhotoTest extends ProfileScreens {

    /** His conversation row's photo, once the list has shown it; the list reloads a while after a change. */
    private View row() {
        // The looper moves one second before every lookup, so each poll of row() also runs any
        // pending delayed reload; it can return null until the row exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen.findViewById(R.id.conversation_item_photo);
    }

    @Test
    public void friendsPhotoFromTheProfileServerShowsInHisConversationRow() throws Exception {
        Host.peer(FRIEND);
        // His phone puts his photo on the profile server, and he writes to me.
        byte[] photo = Files.readAllBytes(Paths.get(picture(Color.BLUE)));
        // A result code of 0 is what the upload must answer.
        assertEquals(0, ProfileNetHelper.setPersonPhoto(FRIEND, "his-token", null, "image/png", photo, "base64")
                .getResultCode());
        RCSMessageManager.sendMessage(FRIEND, new TextMessageArg("m1", new ChatUri(ChatType.SINGLE, Host.ME), "hi",
                true), null);
        // Lets the message be delivered, so the conversation row exists when the app starts.
        Host.idle();
        launch();
        Host.until("his conversation", () -> row() != null);
        // Before the settings are opened, the row must not show the uploaded colour.
        assertNotEquals(Color.BLUE, colour(row()));

        // The GBA bootstrap for the profile service that the SIM and the operator's BSF leave on the device.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The lifetime string is written in UTC to match the literal 'Z' in the pattern.
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        GBASP.saveBtid(app, "profile", "btid@bsf");
        GBASP.saveBtidCreateTime(app, "profile", System.currentTimeMillis());
        // The lifetime is set 3600000 ms (one hour) after now, so the bootstrap counts as still
        // valid.
        GBASP.saveLifetime(app, "profile", utc.format(new Date(System.currentTimeMillis() + 3600000)));
        GBASP.saveKs(app, "profile", "a3M=");
        Bundle args = new Bundle();
        args.putString(SingleSettingFragment.ARG_NUMBER, FRIEND);
        screens().presentFragment(new SingleSettingFragment(args));
        Host.until("his photo in his chat's settings", () -> colour(R.id.chat_setting_contact_avatar) == Color.BLUE);
        // Back closes the settings and returns to the conversation list whose row is checked next.
        screens().onBackPressed();
        Host.until("his photo in his row", () -> colour(row()) == Color.BLUE);
    }
}
