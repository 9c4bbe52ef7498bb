/*
 * Static access to the MMS settings kept in the default shared preferences; the private
 * constructor means it is never instantiated.
 */
package com.android.mms.ui;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The MMS settings that the message code reads. The app has no screen of its own for them.
 */
public class MessagingPreferenceActivity {
    public static final String GROUP_MMS_MODE = "pref_key_mms_group_mms";

    private MessagingPreferenceActivity() {
    }

    /** Whether a received MMS to several people joins the thread of them all; on by default. */
    public static boolean getIsGroupMmsEnabled(Context context) {
        // A missing key reads as true, so group MMS is on until the user stores false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(GROUP_MMS_MODE, true);
    }
}
