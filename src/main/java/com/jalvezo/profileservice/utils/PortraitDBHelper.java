/*
 * Copies a V3 portrait result into the UCP portrait table. It calls the portrait provider's update
 * for the row whose user id matches and stamps that row with the current time in milliseconds.
 */
package com.jalvezo.profileservice.utils;

import android.content.ContentValues;
import android.content.Context;

import com.obvalin.sdk.result.v3.UserPortraitResult;
import com.quavora.ucp.PortraitContentProvider;
import com.quavora.ucp.PortraitDao;

/**
 * V3 users' portrait files in the UCP portrait table, one row per user id, written through its
 * provider.
 */
public class PortraitDBHelper {

    /**
     * Keeps the file the SDK fetched as the user's portrait, for both the small and the big view:
     * a result does not tell the two apart.
     */
    public static void savePortraitToDB(Context context, UserPortraitResult result) {
        ContentValues values = new ContentValues();
        values.put(PortraitDao.Properties.UserId.columnName, result.uid);
        values.put(PortraitDao.Properties.SmallFilePath.columnName, result.filePath);
        values.put(PortraitDao.Properties.BigFilePath.columnName, result.filePath);
        values.put(PortraitDao.Properties.UpdatedTime.columnName, System.currentTimeMillis());
        // The user id, converted with String.valueOf, is bound as a selection argument rather than
        // spliced into the where clause.
        context.getContentResolver().update(PortraitContentProvider.CONTENT_URI, values,
                PortraitDao.Properties.UserId.columnName + "=?", new String[]{String.valueOf(result.uid)});
    }
}
