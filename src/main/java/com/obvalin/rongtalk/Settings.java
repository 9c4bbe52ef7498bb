/*
 * Stores the user's message settings in one private SharedPreferences file, fetched afresh through
 * App.getContext() on every call. The three switches are plain booleans that default to on. The
 * muted conversations live in a single string set that setMuted rewrites as a whole.
 */
package com.obvalin.rongtalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * The user's message settings: notification, ring tone and vibration switches, and the muted
 * conversations. Each muted conversation is kept under the key its callers build for it (a
 * national number, a group uri, a comma-joined list of numbers).
 */
public class Settings {
    /**
     * Renaming the file or any key below drops what users have already stored.
     */
    private static final String PREFS = "rongtalk_settings";
    private static final String KEY_NOTIFICATION = "notification_enabled";
    private static final String KEY_RING_TONE = "ring_tone_enabled";
    private static final String KEY_VIBRATE = "vibrate_enabled";
    private static final String KEY_MUTED = "muted";

    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean getNotificationEnabled() {
        // A switch never set reads as true, so a fresh install notifies, rings and vibrates.
        return prefs().getBoolean(KEY_NOTIFICATION, true);
    }

    public static void setNotificationEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_NOTIFICATION, enabled).apply();
    }

    public static boolean getRingToneEnabled() {
        return prefs().getBoolean(KEY_RING_TONE, true);
    }

    public static void setRingToneEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_RING_TONE, enabled).apply();
    }

    public static boolean getVibrateEnabled() {
        return prefs().getBoolean(KEY_VIBRATE, true);
    }

    public static void setVibrateEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_VIBRATE, enabled).apply();
    }

    public static boolean isMuted(String key) {
        // An empty or null key is never muted, and setMuted never stores one.
        return !TextUtils.isEmpty(key) && prefs().getStringSet(KEY_MUTED, new HashSet<String>()).contains(key);
    }

    public static void mute(String key) {
        setMuted(key, true);
    }

    public static void unmute(String key) {
        setMuted(key, false);
    }

    /**
     * Synchronized so that two calls in this process cannot both read the old set and have one
     * write lose the other's change; muting A and B at once still stores both.
     */
    private static synchronized void setMuted(String key, boolean muted) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // The stored set must not be changed in place, so a copy is written back.
        Set<String> keys = new HashSet<String>(prefs().getStringSet(KEY_MUTED, new HashSet<String>()));
        if (muted) {
            keys.add(key);
        } else {
            keys.remove(key);
        }
        // apply() writes to disk in the background, while the next read in this process already
        // sees the new set.
        prefs().edit().putStringSet(KEY_MUTED, keys).apply();
    }
}
