package com.obvalin.rongtalk.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.jalvezo.rongxin.Host;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.cmcc.CMCCHelper;
import com.obvalin.sdk.args.ChatUri;
import com.obvalin.sdk.args.VemoticonMessageArg;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.ChatType;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.provider.Urcs;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import rcshds.EmoticonServer;

/**
 * A sticker from another user is fetched from the sticker server (the stand-in on this machine that the setting
 * points at) and stored with its message, ready to be shown; the sign-on token that fetches it is kept out of the log.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerTest {
    private static final String PEER = "+8613900139000";

    @Test
    public void receivedStickerIsFetchedFromTheStickerServer() throws Exception {
        Application app = Host.start();
        Host.signedUp(Host.ME, "Me");
        Host.peer(PEER);
        Host.until("logged in to RCS", () -> LoginState.getOnlineState() == LoginState.ON_LINE);
        byte[] sticker = "GIF89a sticker".getBytes("UTF-8");
        File file = new File(app.getCacheDir(), "smile.gif");
        Files.write(file.toPath(), sticker);
        EmoticonServer server = new EmoticonServer(0);
        server.addSticker("smile", file);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(EmoticonDownloader.PREF_DOWNLOAD_HOST, server.getHost()).commit();
        CMCCHelper helper = CMCCHelper.instance(CMCCHelper.APPID_EMOTICON);
        helper.login("13800138000", "pw", null);
        Host.until("signed in to the sign-on", helper::isLogin);

        // The download is answered once the message is stored, as over the network it takes longer than storing.
        server.hold(true);
        RCSMessageManager.sendMessage(PEER, new VemoticonMessageArg("sticker-1", new ChatUri(ChatType.SINGLE, Host.ME),
                "Smile", "smile", true, false), null);
        Host.until("the sticker stored", () -> stored(app) != null);
        server.hold(false);
        Host.until("the sticker fetched", () -> {
            ChatInfo info = stored(app);
            return info != null && info.getIsfinish() != null && info.getIsfinish();
        });
        assertArrayEquals(sticker, Files.readAllBytes(new File(stored(app).getFilepath()).toPath()));
        String token = helper.getToken();
        assertFalse("the sign-on token is logged", ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(token)));
        server.close();
    }

    private static ChatInfo stored(Application app) {
        try (Cursor cursor = app.getContentResolver().query(Urcs.ChatInfo.CONTENT_URI, null, "IMDN_ID=?",
                new String[] {"sticker-1"}, null)) {
            return cursor.moveToFirst() ? ChatInfo.readEntity(cursor) : null;
        }
    }
}
