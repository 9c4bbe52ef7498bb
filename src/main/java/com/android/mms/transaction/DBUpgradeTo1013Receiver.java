/*
 * Reacts to the broadcast announcing an upgrade of the provider database. When the upgrade crosses
 * from version 1012 or lower to 1013 or higher and a number is registered, it writes that number
 * into the OWNER column of rows that have no owner in five provider tables. The work is posted to
 * the app's async handler, so the provider updates do not run inside onReceive.
 */
package com.android.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.mms.MmsApp;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.quavora.ucp.provider.Urcs;

public class DBUpgradeTo1013Receiver extends BroadcastReceiver {
    public static final String TAG = DBUpgradeTo1013Receiver.class.getSimpleName();
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Only this one action is handled; any other intent is ignored.
        if ("com.jalvezo.sdk.rongxin.broadcast.ucp_db_upgraded".equals(intent.getAction())) {
            MmsApp.asyncHandler().post(new Runnable() {

                @Override
                public void run() {
                    // A missing extra reads as -1. A missing old version therefore passes the <=
                    // 1012 test, but a missing new version fails the >= 1013 test.
                    final int oldVersion = intent.getIntExtra("EXTRA_DB_OLD_VERSION", -1);
                    final int newVersion = intent.getIntExtra("EXTRA_DB_NEW_VERSION", -1);
                    
                    NLog.v(TAG, "Upgrade db from " + oldVersion + " to " + newVersion);
                    // Only an upgrade that crosses the 1012/1013 boundary qualifies. For example,
                    // 1011 to 1013 runs the update, but 1013 to 1014 does not, so later upgrades
                    // do not repeat it.
                    if (oldVersion <= 1012 && newVersion >= 1013) {
                        if (LoginState.isRegistered() && 
                                !TextUtils.isEmpty(LoginState.getNumber())) {
                            // Assign records without an owner to the logged-in number
                            affiliateUnownedInfo2();
                        }
                    }
                }
            });
        }
    }
    
    private void affiliateUnownedInfo2() {
        NLog.v(TAG, "affiliateUnownedInfo()");

        final Context context = MmsApp.getAppContext();
        
        // One ContentValues is reused for all five updates. It is cleared and refilled before each
        // one.
        final ContentValues values = new ContentValues(1);
        
        // Each update touches only rows where OWNER IS NULL. Rows that already have an owner keep
        // it, so running this again leaves them unchanged.
        values.put("OWNER", LoginState.getNumber());
        context.getContentResolver().update(
                Urcs.ChatInfo.CONTENT_URI, values, "OWNER IS NULL", null);
        values.clear();

        values.put("OWNER", LoginState.getNumber());
        context.getContentResolver().update(
                Urcs.Groups.CONTENT_URI, values, "OWNER IS NULL", null);
        values.clear();

        values.put("OWNER", LoginState.getNumber());
        context.getContentResolver().update(
                Urcs.CallLog.CONTENT_URI, values, "OWNER IS NULL", null);
        values.clear();

        values.put("OWNER", LoginState.getNumber());
        context.getContentResolver().update(
                Urcs.NotifyMsg.CONTENT_URI, values, "OWNER IS NULL", null);
        values.clear();

        values.put("OWNER", LoginState.getNumber());
        context.getContentResolver().update(
                Urcs.ChatInfoFavorites.CONTENT_URI, values, "OWNER IS NULL", null);
    }
}
