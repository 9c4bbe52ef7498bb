/*
 * Saves and reads one boolean, "create_shortcut", in the "ngcc" preferences file opened with
 * MODE_MULTI_PROCESS. Reads return false until a value has been saved.
 */
package com.obvalin.rongtalk.utils;

import android.content.Context;

public class SharedPreferencesUtil
{
    public static final String FILE_NAME = "ngcc";

    public static void saveCreateShortcut(Context context, Boolean isCreateShortcut)
    {
        // commit writes synchronously, so a getCreateShortcut call made afterwards sees the new
        // value.
        context.getSharedPreferences(FILE_NAME, android.content.Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("create_shortcut", isCreateShortcut)
                .commit();
    }

    public static boolean getCreateShortcut(Context context)
    {
        return context.getSharedPreferences(FILE_NAME, android.content.Context.MODE_MULTI_PROCESS).getBoolean("create_shortcut", false);
    }
}
