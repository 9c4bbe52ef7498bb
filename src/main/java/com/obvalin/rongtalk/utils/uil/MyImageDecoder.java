/*
 * Plugs into the image loader's decode step. Avatar-scheme uris that name only a type listed in
 * DEFAULTS get a shared bitmap from the app's resources; every other uri is decoded by the base
 * decoder from the downloader's stream.
 */
package com.obvalin.rongtalk.utils.uil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.jalvezo.rongxin.R;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decodes the avatars of MyImageDownloader. The avatar types that name no one (system events, SMS
 * notifications, several recipients, a broadcast without list) show a fixed picture: it is decoded
 * once and the same bitmap serves every view, so MyImageMemCache counts it as 0 bytes.
 */
public class MyImageDecoder extends BaseImageDecoder {

    /** Shared default bitmaps by avatar uri. */
    public static final Map<String, Bitmap> cachedBitmaps = new ConcurrentHashMap<String, Bitmap>();

    private static final Map<String, Integer> DEFAULTS = new HashMap<String, Integer>();
    static {
        DEFAULTS.put("sysevt", R.drawable.icon_notification);
        DEFAULTS.put("sms_noft", R.drawable.stat_notify_sms);
        DEFAULTS.put("mul", R.drawable.portrait_normal_group);
        DEFAULTS.put("br", R.drawable.portrait_normal_group);
    }

    private final Context context;

    public MyImageDecoder(Context context) {
        super(false);
        // Only the application context is kept, so no Activity passed in is held by the decoder.
        this.context = context.getApplicationContext();
    }

    @Override
    public Bitmap decode(ImageDecodingInfo info) throws IOException {
        String imageUri = info.getImageUri();
        Uri uri = Uri.parse(imageUri);
        Integer res = DEFAULTS.get(uri.getAuthority());
        if (!MyImageDownloader.SCHEME.equals(uri.getScheme()) || res == null || !uri.getPathSegments().isEmpty()) {
            return super.decode(info);
        }
        Bitmap bitmap = cachedBitmaps.get(imageUri);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), res);
            cachedBitmaps.put(imageUri, bitmap);
        }
        return bitmap;
    }
}
