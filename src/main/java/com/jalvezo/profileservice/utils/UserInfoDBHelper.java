/*
 * Writes a V3 SDK UserInfo into the UCP user-info table through the provider's update, matched on
 * user id. It reads a row back by comparing a number with the Username column. The reader returns
 * the provider's own UserInfo entity type, spelled out in full because the SDK's UserInfo is
 * imported under the same simple name.
 */
package com.jalvezo.profileservice.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.obvalin.sdk.result.v3.UserInfo;
import com.quavora.ucp.UserInfoContentProvider;
import com.quavora.ucp.UserInfoDao;

/**
 * V3 users' infos in the UCP user-info table, one row per user id, written through its provider.
 */
public class UserInfoDBHelper {

    /** Adds the user's row, or updates it. */
    public static void saveUserInfoToDB(Context context, UserInfo userInfo) {
        ContentValues values = new ContentValues();
        values.put(UserInfoDao.Properties.UserId.columnName, userInfo.userId);
        values.put(UserInfoDao.Properties.Username.columnName, userInfo.username);
        values.put(UserInfoDao.Properties.Nickname.columnName, userInfo.nickname);
        values.put(UserInfoDao.Properties.Impresa.columnName, userInfo.impresa);
        values.put(UserInfoDao.Properties.PortraitVersion.columnName, userInfo.portraitVersion);
        values.put(UserInfoDao.Properties.UpdatedTime.columnName, System.currentTimeMillis());
        // The user id is bound as a selection argument, and the row's UpdatedTime becomes the
        // current time in milliseconds.
        context.getContentResolver().update(UserInfoContentProvider.CONTENT_URI, values,
                UserInfoDao.Properties.UserId.columnName + "=?", new String[]{String.valueOf(userInfo.userId)});
    }

    /** The user with this (international) number, or null. */
    public static com.quavora.ucp.data.UserInfo getUserInfoFromDB(Context context, String number) {
        Cursor cursor = context.getContentResolver().query(UserInfoContentProvider.CONTENT_URI, UserInfoDao.columns,
                UserInfoDao.Properties.Username.columnName + "=?", new String[]{number}, null);
        if (cursor == null) {
            return null;
        }
        try {
            // If several rows share the username, only the first is read. The finally block closes
            // the cursor even if readEntity throws.
            return cursor.moveToFirst() ? com.quavora.ucp.data.UserInfo.readEntity(cursor) : null;
        } finally {
            cursor.close();
        }
    }
}
