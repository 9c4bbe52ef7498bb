/*
 * Gathers static helpers: a lazily created background Looper, short preview texts for messages by
 * content type, media durations read from metadata and formatted in seconds, and SQL IN clause
 * building for account lists. getDurationDescription builds on getDuration; the other helpers
 * stand alone.
 */
package com.quavora.ucp.data;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.obvalin.sdk.enums.ContentType;
import com.quavora.ucp.R;

import java.util.List;

public class UCPUtils {

    /**
     * Set once by getsBackgroundLooper and reused by every later call.
     */
    static Looper backgroundLooper;

    /**
     * Synchronized so concurrent first calls start only one HandlerThread at background priority;
     * getLooper waits until that thread has prepared its Looper.
     */
    public synchronized static Looper getsBackgroundLooper() {
        if (backgroundLooper == null) {
            HandlerThread thread = new HandlerThread("UCP/BackgroundThread",
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            backgroundLooper = thread.getLooper();
        }

        return backgroundLooper;
    }

    /**
     * 文本描述
     */
    public static String getDescription(Context context, ContentType contentType, String content) {
        String content2 = content;
        // Text keeps its content unless empty, when a generic text label is used; audio, location,
        // vCard, picture and video always get a fixed label and ignore content; any other type
        // returns content unchanged, and a null contentType throws in the switch.
        switch (contentType) {
            case TEXT:
                if (TextUtils.isEmpty(content2)) {
                    content2 = context.getString(R.string.description_text);
                }
                break;
            case AUDIO:
                content2 = context.getString(R.string.description_audio);
                break;
            case LOCATION:
                content2 = context.getString(R.string.description_location);
                break;
            case VCARD:
                content2 = context.getString(R.string.description_vcard);
                break;
            case PICTURE:
                content2 = context.getString(R.string.description_picture);
                break;
            case VIDEO:
                content2 = context.getString(R.string.description_video);
                break;
            default:
                break;
        }
        return content2;
    }

    /**
     * @see #getDescription(Context, ContentType, String)
     */
    public static String getDurationDescription(String path) {
        int duration = getDuration(path);
        // Zero or a failed read gives 0", any positive length under one second shows as 1", and
        // longer ones round half up: 2500 ms gives 3" and 2499 ms gives 2".
        if (duration <= 0) {
            return "0\"";
        } else if (duration < 1000) {
            return "1\"";
        } else {
            return ((int) Math.floor(duration / 1000.0 + 0.5)) + "\"";
        }
    }

    public static int getDuration(String path) {
        // Returns milliseconds, or 0 for an empty path, missing duration metadata, or any
        // exception while reading or parsing it.
        int duration = 0;
        if (!TextUtils.isEmpty(path)) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(path);
                String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (!TextUtils.isEmpty(durationStr)) {
                    duration = Integer.valueOf(durationStr);
                }
            } catch (Exception e) {
                // print nothing
            } finally {
                try {
                    // Release runs in finally so the retriever is freed on success and failure
                    // alike; the catch covers the IOException release may declare.
                    mmr.release();
                } catch (java.io.IOException e) {
                    // print nothing
                }
            }
        }
        return duration;
    }

    /**
     * 获取 in 语句
     *
     * @param accountList the accounts need to select
     * @return can't be null, returns ('ucp') when the list is null or empty
     */
    public static String buildInClause(List<String> accountList) {
        // A null or empty list falls back to this fixed single-value clause.
        String result = "('ucp')";
        if (accountList == null || accountList.size() == 0) {
            return result;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        boolean first = true;
        for (String account : accountList) {
            // Empty accounts are skipped, so a list holding only empty strings yields ().
            if (TextUtils.isEmpty(account)) {
                continue;
            }
            if (!first) {
                sb.append(", ");
            }
            first = false;
            // For the list a, o'k the result is ('a', 'o''k').
            sb.append("'");
            // escape single quotes so the value stays a string literal
            sb.append(account.replace("'", "''"));
            sb.append("'");
        }
        sb.append(")");
        result = sb.toString();
        sb.setLength(0);
        return result;
    }

    public static String getProviderPrefix() {
        return "com.jalvezo.rongxin";
    }
}
