/*
 * Stores the phone number, password, per-appid tokens and IM passwords in one private
 * SharedPreferences file, read and written by CMCCHelper through these static methods. Keys are
 * either fixed names or the appid followed by a suffix, so each business keeps its own token and
 * IM password.
 */
package com.obvalin.rongtalk.cmcc;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obvalin.rongtalk.App;
import com.quavora.ucmcccommon.dao.AppInfo;

public class CMCCUtils {
    /** TAG = CMCCUtils，可以直接在 logcat 视图中查找 */
    public static final String TAG = CMCCUtils.class.getSimpleName();

    /** 调试用开关，生产环境可以改为false */
    public static final boolean PRINT_LOG = true;

    /** RCS 应用ID */
    public static final String APP_ID_RCS = "YOUR_RCS_APP_ID";

    /** 通讯录同步的应用ID */
    public static final String APP_ID_CONTACT_SYNC = "YOUR_BACKUP_CONTACT_APP_ID";

    /** 云端文件管理的应用 ID */
    public static final String APP_ID_CLOUDFILE = "YOUR_CLOUDFILE_APP_ID";

    /** 云端文件管理的 APP_KEY */
    public static final String APP_KEY_CLOUDFILE = "YOUR_CLOUDFILE_APP_KEY";

    private static SharedPreferences sharedPreferences= null;

    /**
     * Created once on first use from App.getContext(), with MODE_MULTI_PROCESS requested alongside
     * MODE_PRIVATE.
     */
    public static SharedPreferences getSharedPref() {
        if (sharedPreferences == null) {
            synchronized (CMCCUtils.class) {
                if (sharedPreferences == null) {
                    sharedPreferences = App.getContext()
                            .getSharedPreferences("rongtalk_cmcc", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                }
            }
        }
        return sharedPreferences;
    }

    public static AppInfo getRCSAppInfo() {
        // Returns a new AppInfo on every call.
        return new AppInfo(APP_ID_RCS, "YOUR_RCS_APP_KEY");
    }

    public static CMCCHelper getRcsHelper() {
        // Works only because APP_ID_RCS equals CMCCHelper.APPID_RCS, which initAppInfo recognizes.
        return CMCCHelper.instance(APP_ID_RCS);
    }

    static void setUserCMCCPassword(String pwd) {
        // commit() writes synchronously and its boolean result is ignored; setters are
        // package-private, so only this package changes stored values.
        getSharedPref().edit().putString("cmcc_user_password", pwd).commit();
    }

    public static String getUserCMCCPassword() {
        return getSharedPref().getString("cmcc_user_password", "");
    }

    static void setSIMPhoneNumber(String number) {
        getSharedPref().edit().putString("cmcc_number", number).commit();
    }

    public static String getSIMPhoneNumber() {
        return getSharedPref().getString("cmcc_number", "");
    }

    static void setIMPassword(String appId, String pwd) {
        // Passing null removes the entry, after which the getter falls back to an empty string.
        getSharedPref().edit().putString(appId + "_im_pwd", pwd).commit();
    }

    public static String getIMPassword(String appId) {
        return getSharedPref().getString(appId + "_im_pwd", "");
    }

    static String getToken(String appId) {
        // An empty appId yields an empty string instead of reading a key made of the suffix alone.
        return TextUtils.isEmpty(appId) ? "" : getSharedPref().getString(appId + "_token", "");
    }

    static void setToken(String appId, String token) {
        // An empty appId is ignored rather than written.
        if (!TextUtils.isEmpty(appId)) {
            getSharedPref().edit().putString(appId + "_token", token).commit();
        }
    }
}
