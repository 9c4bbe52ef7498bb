/*
 * Keeps GBA-related values in one SharedPreferences file named "rongtalk_gba", opened once and
 * shared by every static accessor below. Per-subscription values are keyed by the caller's sub_id
 * plus a fixed suffix, so each subscription has its own entries, while three values sit under
 * fixed global keys. Readers return "" (or 0 for the create time) when nothing is stored, and
 * writers commit synchronously.
 */
package com.obvalin.rongtalk.gba;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * DESC：GBA相关数据存储<br>
 */
public class GBASP {

    private static SharedPreferences sharedPreferences = null;

    /**
     * Double-checked lazy open: the first null test skips the lock once the instance exists, and
     * the second test inside the lock stops two threads that both saw null from opening it twice.
     * Only the first caller's Context is used; Contexts passed on later calls are ignored.
     */
    public static SharedPreferences getSharedPref(Context context) {
        if (sharedPreferences == null) {
            synchronized (GBASP.class) {
                if (sharedPreferences == null) {
                    sharedPreferences = context.getSharedPreferences("rongtalk_gba",
                            Context.MODE_MULTI_PROCESS);
                }
            }
        }
        return sharedPreferences;
    }

    /**
     * The key is sub_id followed by "_btid", e.g. sub_id "1" reads "1_btid"; an empty string means
     * nothing was saved for that subscription.
     */
    public static String getBtid(Context context, String sub_id) {
        return getSharedPref(context).
                getString(sub_id + "_btid", "");
    }

    /**
     * commit() blocks until the write finishes, and its boolean result is discarded.
     */
    public static void saveBtid(Context context, String sub_id, String _btid) {
        getSharedPref(context).
                edit().putString(sub_id + "_btid", _btid).commit();
    }

    /**
     * Returns 0 when no create time has been saved for this sub_id.
     */
    public static long getBtidCreateTime(Context context, String sub_id) {
        return getSharedPref(context).
                getLong(sub_id + "_btidcreatetime", 0);
    }

    public static void saveBtidCreateTime(Context context, String sub_id, long _btidcreatetime) {
        getSharedPref(context).
                edit().putLong(sub_id + "_btidcreatetime", _btidcreatetime).commit();
    }

    public static String getKs(Context context, String sub_id) {
        return getSharedPref(context).
                getString(sub_id + "_ks", "");
    }

    public static void saveKs(Context context, String sub_id, String _ks) {
        getSharedPref(context).
                edit().putString(sub_id + "_ks", _ks).commit();
    }

    public static String getLifetime(Context context, String sub_id) {
        return getSharedPref(context).
                getString(sub_id + "_lifetime", "");
    }

    public static void saveLifetime(Context context, String sub_id, String _lifetime) {
        getSharedPref(context).
                edit().putString(sub_id + "_lifetime", _lifetime).commit();
    }

    /**
     * Unlike the sub_id values, this and the next two pairs use one global key, so a save replaces
     * the value for all subscriptions.
     */
    public static String getCk(Context context) {
        return getSharedPref(context).
                getString("ck", "");
    }

    public static void saveCk(Context context, String _ck) {
        getSharedPref(context).
                edit().putString("ck", _ck).commit();
    }

    public static String getIk(Context context) {
        return getSharedPref(context).
                getString("ik", "");
    }

    public static void saveIk(Context context, String _ik) {
        getSharedPref(context).
                edit().putString("ik", _ik).commit();
    }

    public static String getRand(Context context) {
        return getSharedPref(context).
                getString("rand", "");
    }

    public static void saveRand(Context context, String _rand) {
        getSharedPref(context).
                edit().putString("rand", _rand).commit();
    }

}
