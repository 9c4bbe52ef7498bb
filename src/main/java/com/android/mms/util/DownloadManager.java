/*
 * A process-wide singleton: init must run before getInstance, which throws otherwise. isAuto
 * combines two preferences with the roaming state, and markState writes a download state into a
 * message's Mms.STATUS column.
 */
package com.android.mms.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

/**
 * Decides whether MMS are fetched automatically and records each message's download state in its
 * PDU row (Mms.STATUS), which the message list shows.
 */
public class DownloadManager {
    public static final String AUTO_RETRIEVAL = "pref_key_mms_auto_retrieval";
    public static final String RETRIEVAL_DURING_ROAMING = "pref_key_mms_retrieval_during_roaming";

    private static DownloadManager instance;

    private final Context context;
    private final SharedPreferences preferences;

    private DownloadManager(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void init(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton does not hold an activity; later
            // init calls are ignored.
            instance = new DownloadManager(context.getApplicationContext());
        }
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Uninitialized.");
        }
        return instance;
    }

    /** On by default; while roaming only when that is allowed too. */
    public boolean isAuto() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // With no telephony service the device counts as not roaming.
        boolean roaming = tm != null && tm.isNetworkRoaming();
        // Auto on and roaming with RETRIEVAL_DURING_ROAMING unset gives false; auto on and not
        // roaming gives true; auto off always gives false.
        return preferences.getBoolean(AUTO_RETRIEVAL, true)
                && (!roaming || preferences.getBoolean(RETRIEVAL_DURING_ROAMING, false));
    }

    public void markState(Uri uri, int state) {
        ContentValues values = new ContentValues(1);
        values.put(Telephony.Mms.STATUS, state);
        // The update's return count is ignored, so a uri that matches no row changes nothing
        // silently.
        context.getContentResolver().update(uri, values, null, null);
    }
}
