/*
 * Stores and reads app settings, credentials, tokens, server addresses and backup bookkeeping as
 * single key-value pairs, almost all in one SharedPreferences file named "ngcc"; the
 * send-original-image flag is kept in the default preferences file instead. The class holds no
 * state beyond its key constants. Each accessor opens the file through a caller's Context, an
 * Application, or MmsApp.getApplication(), and the platform returns its cached instance for that
 * name. Most setters write with commit and a few with apply. Getters fall back to "", 0 or false
 * unless noted, so an unset value and a stored default look the same. Only setSMSSessionInfo
 * writes several keys in one edit.
 */
package com.obvalin.ngcc.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.mms.MmsApp;
import com.obvalin.ngcc.logic.ConnectSetting;
import com.obvalin.rongtalk.utils.CodecUtil;

public class SharedPreferencesUtil {
    private static final String TAG = "SharedPreferencesUtil";
    public static final String FILE_NAME = "ngcc";
    /**
     * Mode passed to most getSharedPreferences calls here. MODE_MULTI_PROCESS makes the platform
     * re-check the file on disk when it is reopened, so values written by another process of the
     * app can be seen. The SMS-session and keyboard-height methods open the same "ngcc" file with
     * MODE_PRIVATE instead; their keys still live in this file.
     */
    private static final int WRITE_MODE = Context.MODE_MULTI_PROCESS;

    /**
     * Public keys can be read directly through getSharedPref or matched in a listener added by
     * registerChangeListener. Changing a key string leaves values already stored under the old
     * name unreachable.
     */
    public static final String IMSI = "imsi";
    public static final String IMPI = "impi";
    public static final String RCS_NUMBER = "rcs_number";
    public static final String PASSWORD = "password";
    public static final String ONLINE_STATE = "online_state";
    public static final String USERNAME = "rx_mobile_number";
    /**
     * Read with a default of -1 in getLoginSubId, so an unsaved value can be told apart from a
     * stored sub id of 0.
     */
    private static final String LOGIN_STATE_SUB_ID = "login_state_sub_id";

    /** 未接来电数目 */
    private static final String NUMBER_MISSED_CALLS = "number_missed_calls";
    /**
     * Unlike the other keys, this one is used with PreferenceManager's default file, so an entry
     * with the same name in "ngcc" would be a separate value.
     */
    public static final String SEND_ORIGINAL_IMAGE = "pref_key_send_original_image";
    /** 铃声和振动的设置 */
    private static final String RING_VIBRATE_SET = "ringVibrateSet";
    /**
     * Values expected from getRingVibrateModel. MODEL_NORMAL (0) is also what that getter returns
     * when RING_VIBRATE_SET has never been written.
     */
    public static final int MODEL_NORMAL = 0x00;
    public static final int MODEL_SLING = 0x01;
    public static final int MODEL_VIBRATE = 0x02;
    /** 剪切板出现的电话号码 */
    private static final String CLIPBOARD_NUMBER = "clipboard_number";
    /**
     * Holds a ConnectSetting encoded as JSON by CodecUtil. A missing or empty entry reads back as
     * null through getConnectSetting.
     */
    private static final String CONNECT_SETTING = "connect_setting";
    private static final String LAST_OPTION_UPDATE = "last_option_update";
    private static final String LAST_UPDATE_GROUP_LIST = "last_update_group_list";
    private static final String CMCC_SYNC_CONTACTS_SESSION = "cmcc_sync_contacts_session";
    private static final String CMCC_SSO_PWD = "cmcc_sso_pwd";
    private static final String CMCC_PWD = "cmcc_pwd";

    /**
     * The three SMS code keys are written together by setSMSSessionInfo and accessed with
     * MODE_PRIVATE rather than WRITE_MODE.
     */
    public static final String SMS_CODE_SESSION = "sms_code_session";
    public static final String SMS_CODE_VALIDATE_TIMES = "sms_code_validate_times";
    public static final String SMS_CODE_SESSION_CREATE_TIME = "sms_code_session_create_time";

    /**
     * These token keys are touched only by the synchronized accessors further down.
     */
    private static final String TOKENRCS = "TOKENRCS";
    private static final String TOKENTDC = "TOKENTDC";
    private static final String TOKENPU = "TOKENPU";

    private static final String LAST_CONTACTS_BACKUP_TIME = "last_contacts_backup_time";
    private static final String LAST_CONTACTS_RESTORE_TIME = "last_contacts_restore_time";
    private static final String LAST_MESSAGE_BACKUP_TIME = "last_message_backup_time";
    private static final String LAST_MESSAGE_RESTORE_TIME = "last_message_restore_time";
    private static final String LAST_CONTACTS_BACKUP_RESULT = "last_contacts_backup_result";
    private static final String LAST_CONTACTS_RESTORE_RESULT = "last_contacts_restore_result";
    private static final String LAST_MESSAGE_BACKUP_RESULT = "last_message_backup_result";
    private static final String LAST_MESSAGE_RESTORE_RESULT = "last_message_restore_result";
    /**
     * DM_VALIDITY, a long read through the application instance, and DM_VALIDITY_TIME, a long read
     * through a passed Context, are separate keys. Writing one never changes the other.
     */
    private static final String DM = "dm_xml";
    private static final String DM_TOKEN = "dm_token";
    private static final String BURN_MODEL = "burn_model";
    private static final String BLACKLIST = "blacklist_number";
    private static final String DM_VERSION = "dm_version";
    private static final String DM_VALIDITY = "dm_validity_rx";
    private static final String KEYBOARD_HEIGHT = "keyboard_height";
    private static final String DM_VALIDITY_TIME = "dm_validity_time";

    private static final String PROFILE_ADDRESS = "profile_address";
    private static final String QRCODE_ADDRESS = "qrcode_address";
    private static final String PUBLICACCOUNT_ADDRESS = "publicaccount_address";
    private static final String MSGSTORE_ADDRESS = "msgstore_address";

    public static final String V3_PASSWORD = "v3_password";

    private static final String INIT_STATE = "init_state";

    public static final String V3_USERID = "v3_userid";
    public static final String V3_USERINFO_UPDATETIME = "v3_userinfo_updatetime";
    /**
     * Prefix for per-id keys. The stored key is this prefix, an underscore and the id, e.g. id
     * "42" gives "v3_pendingchatinfos_42".
     */
    public static final String V3_PENDINGCHATINFOS = "v3_pendingchatinfos";
    public static final String V3_PENDINGCHATINFOS_USERLIST = "v3_pendingchatinfos_userlist";
    /**
     * V3_PROFILE and V3_PROFILE_PROTRAIT are joined to the number with no separator, e.g. number
     * "42" gives "v3_profile42" and "v3_profile_protrait42".
     */
    public static final String V3_PROFILE = "v3_profile";
    public static final String V3_PROFILE_PROTRAIT = "v3_profile_protrait";
    public static final String V3_LOGIN_STATE = "v3_login_state";
    public static final String V3_LOGIN_FIRST_PULL = "v3_login_first_pull";

    /**
     * Returns false until saveV3LoginFirst has stored a value.
     */
    public static boolean getV3LoginFirst(Context context) {
    	return context.getSharedPreferences(FILE_NAME, WRITE_MODE)
                .getBoolean(V3_LOGIN_FIRST_PULL, false);
    }
    /**
     * commit updates memory and writes the file before returning, so another process that reopens
     * the file afterwards sees the value. The returned success flag is not passed on to the
     * caller.
     */
    public static void saveV3LoginFirst(Context context, boolean first) {
    	context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit()
                .putBoolean(V3_LOGIN_FIRST_PULL, first).commit();
    }
    /**
     * Returns "" when no password has been saved, the same as a saved empty string.
     */
    public static String getV3Password(Context context) {
    	return context.getSharedPreferences(FILE_NAME, WRITE_MODE)
                .getString(V3_PASSWORD, "");
    }
    public static void saveV3Password(Context context, String pwd) {
    	context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit()
                .putString(V3_PASSWORD, pwd).commit();
    }
    public static String getV3UserInfoUpdateTime(Context context) {
    	return context.getSharedPreferences(FILE_NAME, WRITE_MODE)
                .getString(V3_USERINFO_UPDATETIME, "");
    }
    public static void saveV3UserInfoUpdateTime(Context context, String time) {
    	 context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit()
               .putString(V3_USERINFO_UPDATETIME, time).commit();
    }
    /**
     * The parameter named number here and id in saveV3PendingChatinfos build the same key, so the
     * same value must be passed to read back what was saved. An id with nothing stored yields "".
     */
    public static String getV3PendingChatinfos(Context context, String number) {
    	return context.getSharedPreferences(FILE_NAME, WRITE_MODE)
                .getString(V3_PENDINGCHATINFOS + "_" + number, "");
    }
    public static void saveV3PendingChatinfos(Context context, String id,
    		String chatinfos) {
    	 context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit()
    	.putString(V3_PENDINGCHATINFOS + "_" + id, chatinfos).commit();
    }
    /**
     * Removing the key makes getV3PendingChatinfos return "" for that id again. The list under
     * V3_PENDINGCHATINFOS_USERLIST is not touched here, so callers keep the two in step
     * themselves.
     */
    public static void removeV3PendingChatinfos(Context context, String id) {
    	 context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit()
    	.remove(V3_PENDINGCHATINFOS + "_" + id).commit();
    }
    public static String getV3PendingchatinfosUserlist(Context context) {
    	return context.getSharedPreferences(FILE_NAME, WRITE_MODE)
                .getString(V3_PENDINGCHATINFOS_USERLIST, "");
    }
    /**
     * The user list is stored as one string. Any format inside it is set by the caller and not
     * checked here.
     */
    public static void saveV3PendingChatinfosUserlist(Context context,
    		String userlist) {
    	 context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit()
        .putString(V3_PENDINGCHATINFOS_USERLIST, userlist).commit();
    }
    /**
     * The key is the prefix plus the number exactly as passed, so "42" and "+42" are different
     * entries. Returns "" when nothing was saved.
     */
    public static String getV3Profile(Context context, String number) {
    	return context.getSharedPreferences(FILE_NAME, WRITE_MODE)
                .getString(V3_PROFILE + number, "");
    }
    public static void saveV3Profile(Context context, String number,
    		String profile) {
    	 context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit()
    	.putString(V3_PROFILE + number, profile).commit();
    }
    public static String getV3ProfileProtrait(Context context, String number) {
    	return context.getSharedPreferences(FILE_NAME, WRITE_MODE)
                .getString(V3_PROFILE_PROTRAIT + number, "");
    }
    /**
     * Overwrites any earlier value for the same number, since the key depends only on the number.
     */
    public static void saveV3ProfileProtrait(Context context, String number,
    		String profileProtrait) {
    	 context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit()
    	.putString(V3_PROFILE_PROTRAIT + number, profileProtrait).commit();
    }

    /**
     * All three values go through one editor and one commit, so they are applied together and a
     * reader does not see a new session id paired with an old validate count.
     */
    public static void setSMSSessionInfo(Context context, String sessionId,
                                         int validateTimes, long createTimeMillis) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(SMS_CODE_SESSION, sessionId);
        editor.putInt(SMS_CODE_VALIDATE_TIMES, validateTimes);
        editor.putLong(SMS_CODE_SESSION_CREATE_TIME, createTimeMillis);
        editor.commit();
    }

    /**
     * Overwrites only the count and leaves the session id and creation time from setSMSSessionInfo
     * in place.
     */
    public static void setSMSSessionValidateTimes(Context context, int times) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putInt(SMS_CODE_VALIDATE_TIMES, times);
        editor.commit();
    }

    /**
     * 0 when no session has been stored.
     */
    public static int getSMSSessionValidateTimes(Context context) {
        return context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE).getInt(SMS_CODE_VALIDATE_TIMES, 0);
    }

    /**
     * 0 when no session has been stored; the 0l literal keeps the default a long.
     */
    public static long getSMSSessionCreateTime(Context context) {
        return context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE).getLong(SMS_CODE_SESSION_CREATE_TIME, 0l);
    }

    /**
     * The platform keeps only a weak reference to the listener, so the caller must hold a strong
     * one or callbacks can stop after garbage collection. Only changes to the "ngcc" file are
     * reported, not to SEND_ORIGINAL_IMAGE in the default preferences.
     */
    public static void registerChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).registerOnSharedPreferenceChangeListener(listener);
    };

    /**
     * Has an effect only when given the same listener instance that was passed to
     * registerChangeListener.
     */
    public static void unregisterChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Written to the application's default preferences file, not to "ngcc", so getSharedPref and
     * registered change listeners do not see it.
     */
    public static void setSendOriginalImage(Context context, boolean send) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(SEND_ORIGINAL_IMAGE, send).commit();
    }

    /**
     * Exposes the raw file so callers can read public keys such as SMS_CODE_SESSION that have no
     * getter here. Edits made through it bypass the typed setters.
     */
    public static SharedPreferences getSharedPref(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE);
    }

    public static boolean isSendOriginalImage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SEND_ORIGINAL_IMAGE, false);
    }

    public static void savePassword(Context context, String psw) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit()
                .putString(PASSWORD, psw).commit();
    }

    public static String getPassword(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getString(
                PASSWORD, "");
    }

    /**
     * Stored under the key "rx_mobile_number", which differs from the USERNAME constant's name.
     * Readers using the raw file must use the constant, not a guessed string.
     */
    public static void setNumber(Context context, String number) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit()
                .putString(USERNAME, number).commit();
    }

    public static String getNumber(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getString(
                USERNAME, "");
    }

    public static void setRcsNumber(Context context, String number) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit()
                .putString(RCS_NUMBER, number).commit();
    }

    public static String getRcsNumber(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getString(
                RCS_NUMBER, "");
    }

    /**
     * apply updates the in-memory copy at once and writes to disk in the background, unlike the
     * commit used by most setters. A reader in the same process sees the value immediately.
     */
    public static void setLocalIMSI(Context context, String imsi) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit()
                .putString(IMSI, imsi).apply();
    }

    public static String getLocalIMSI(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getString(IMSI, "");
    }

    /**
     * Uses the application instance from MmsApp rather than a caller's Context. The argument,
     * though named imsi, is stored under the IMPI key.
     */
    public static void setIMPI(String imsi) {
        MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).edit()
                .putString(IMPI, imsi).apply();
    }

    /**
     * Reads the value written by setIMPI; "" when unset.
     */
    public static String getIMPI() {
        return MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).getString(IMPI, "");
    }

    /**
     * Any int is stored as given, including negatives. getMissedCallNumber returns 0 before the
     * first save.
     */
    public static void saveMissedCallNumber(Context context, int num) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit()
                .putInt(NUMBER_MISSED_CALLS, num).commit();
    }

    public static int getMissedCallNumber(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getInt(
                NUMBER_MISSED_CALLS, 0);
    }

    /**
     * Returns the stored int as is, which is expected to be one of the MODEL_* values. It is
     * MODEL_NORMAL when RING_VIBRATE_SET is absent.
     */
    public static int getRingVibrateModel(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getInt(
                RING_VIBRATE_SET, MODEL_NORMAL);
    }

    public static void saveClipboardNumber(Context context, String num) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putString(CLIPBOARD_NUMBER, num).commit();
    }

    /**
     * When nothing was saved the default is the fixed string "tongtalk", not "", so
     * TextUtils.isEmpty cannot detect the unset case.
     */
    public static String getClipboardNumber(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getString(CLIPBOARD_NUMBER, "tongtalk");
    }

    /**
     * A null setting gives a null json, and putString with null removes the key. getConnectSetting
     * then finds "" and returns null, so saving null clears the setting.
     */
    public static void saveConnectSetting(ConnectSetting connectSetting) {
        String json = connectSetting == null ? null : CodecUtil.toJson(connectSetting);
        NLog.d(TAG, "saveConnectSetting is:" + (json == null ? "" : json));
        MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putString(CONNECT_SETTING, json).commit();
    }

    /**
     * Trace: no entry gives "", isEmpty is true, and null is returned. A stored JSON string is
     * decoded by CodecUtil.fromJson into a ConnectSetting.
     */
    public static ConnectSetting getConnectSetting() {
        String jsonResult = MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).getString(CONNECT_SETTING, "");
        NLog.d(TAG, "getConnectSetting:" + jsonResult);
        return !TextUtils.isEmpty(jsonResult) ? CodecUtil.fromJson(jsonResult, ConnectSetting.class) : null;
    }

    /**
     * The time is stored as given. getOptionUpdateTime returns 0 before the first save, which
     * callers can treat as never updated.
     */
    public static void saveOptionUpdateTime(Context context, long updateTime) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putLong(LAST_OPTION_UPDATE, updateTime).commit();
    }

    public static long getOptionUpdateTime(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getLong(LAST_OPTION_UPDATE, 0);
    }

    /**
     * Uses the same 0 default as the option update time, under a separate key, so the two
     * timestamps advance independently.
     */
    public static void setFullUpdateGroupTime(Context context, long updateTime) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putLong(LAST_UPDATE_GROUP_LIST, updateTime).commit();
    }

    public static long getFullUpdateGroupTime(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getLong(LAST_UPDATE_GROUP_LIST, 0);
    }
    /**
     * The CMCC session and password methods use the application instance from MmsApp, so they need
     * no Context but rely on MmsApp.getApplication() returning a usable instance.
     */
    public static void saveCMCCSyncContactsSession(String session) {
    	MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putString(CMCC_SYNC_CONTACTS_SESSION, session).commit();
    }

    public static String getCMCCSyncContactsSession() {
    	return MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).getString(CMCC_SYNC_CONTACTS_SESSION, "");
    }

    public static void saveCMCCSsoPassword(String password) {
    	MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putString(CMCC_SSO_PWD, password).commit();
    }

    public static String getCMCCSsoPassword() {
    	return MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).getString(CMCC_SSO_PWD, "");
    }

    public static void saveCMCCPassword(String password) {
    	MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putString(CMCC_PWD, password).commit();
    }

    public static String getCMCCPassword() {
    	return MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).getString(CMCC_PWD, "");
    }

    /**
     * synchronized static methods lock on the SharedPreferencesUtil class, so the six token
     * getters and setters exclude one another. The other methods of this class take no lock.
     */
    public synchronized static String getLocalTokenRCS() {
        return (MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE)).getString(TOKENRCS, "");
    }

    public synchronized static void saveLocalTokenRCS(String token) {
        MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putString(TOKENRCS, token).commit();
    }

    public synchronized static String getLocalTokenTDC() {
        return (MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE)).getString(TOKENTDC, "");
    }

    public synchronized static void saveLocalTokenTDC(String token) {
        MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putString(TOKENTDC, token).commit();
    }

    public synchronized static String getLocalTokenPU() {
        return (MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE)).getString(TOKENPU, "");
    }

    public synchronized static void saveLocalTokenPU(String token) {
        MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putString(TOKENPU, token).commit();
    }

    /**
     * Backup and restore times and results for contacts and messages are eight independent keys.
     * Times default to 0 and results to false, so an operation that never ran reads the same as a
     * failed one.
     */
    public static long getLastContactsBackupTime(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getLong(LAST_CONTACTS_BACKUP_TIME, 0);
    }

    public static void saveLastContactsBackupTime(Context context, long time) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putLong(LAST_CONTACTS_BACKUP_TIME, time).commit();
    }

    public static long getLastContactsRestoreTime(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getLong(LAST_CONTACTS_RESTORE_TIME, 0);
    }

    public static void saveLastContactsRestoreTime(Context context, long time) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putLong(LAST_CONTACTS_RESTORE_TIME, time).commit();
    }

    public static long getLastMessageBackupTime(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getLong(LAST_MESSAGE_BACKUP_TIME, 0);
    }

    public static void saveLastMessageBackupTime(Context context, long time) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putLong(LAST_MESSAGE_BACKUP_TIME, time).commit();
    }

    public static long getLastMessageRestoreTime(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getLong(LAST_MESSAGE_RESTORE_TIME, 0);
    }

    public static void saveLastMessageRestoreTime(Context context, long time) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putLong(LAST_MESSAGE_RESTORE_TIME, time).commit();
    }

    public static boolean getLastContactsBackupResult(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getBoolean(LAST_CONTACTS_BACKUP_RESULT, false);
    }

    public static void saveLastContactsBackupResult(Context context, boolean result) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putBoolean(LAST_CONTACTS_BACKUP_RESULT, result).commit();
    }

    public static boolean getLastContactsRestoreResult(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getBoolean(LAST_CONTACTS_RESTORE_RESULT, false);
    }

    public static void saveLastContactsRestoreResult(Context context, boolean result) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putBoolean(LAST_CONTACTS_RESTORE_RESULT, result).commit();
    }

    public static boolean getLastMessageBackupResult(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getBoolean(LAST_MESSAGE_BACKUP_RESULT, false);
    }

    public static void saveLastMessageBackupResult(Context context, boolean result) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putBoolean(LAST_MESSAGE_BACKUP_RESULT, result).commit();
    }

    public static boolean getLastMessageRestoreResult(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getBoolean(LAST_MESSAGE_RESTORE_RESULT, false);
    }

    public static void saveLastMessageRestoreResult(Context context, boolean result) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putBoolean(LAST_MESSAGE_RESTORE_RESULT, result).commit();
    }

    /**
     * Defaults to false through getBurnModel, so burn mode is off until it is saved as true.
     */
    public static void saveBurnModel(Context context, boolean isBurnModel) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putBoolean(BURN_MODEL, isBurnModel).commit();
    }

    public static boolean getBurnModel(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getBoolean(BURN_MODEL, false);
    }

    /**
     * DM and DM_TOKEN are read through a passed Context, while the DM version and validity use the
     * application instance. All of them land in the same "ngcc" file.
     */
    public static String getDm(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getString(DM, "");
    }

    public static void saveDm(Context context, String dmLog) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putString(DM, dmLog).commit();
    }

    public static void saveDmToken(Context context, String dmToken) {
        context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putString(DM_TOKEN, dmToken).commit();
    }

    public static String getDmToken(Context context) {
        return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getString(DM_TOKEN, "");
    }

    /**
     * "" when no version has been stored.
     */
    public static String getDmVersion() {
        return MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).getString(DM_VERSION, "");
    }

    public static void setDmVersion(String version) {
        MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putString(DM_VERSION, version).commit();
    }

    /**
     * 0 when no validity has been stored.
     */
    public static long getDmValidity() {
        return MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).getLong(DM_VALIDITY, 0);
    }

    public static void setDmValidity(long validity) {
        MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putLong(DM_VALIDITY, validity).commit();
    }

    /**
     * The blacklist is kept as one string value. Splitting or joining numbers is left to the
     * caller.
     */
    public static void saveBlacklist(String blacklist) {
    	MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putString(BLACKLIST, blacklist).commit();
    }

    public static String getBlacklist() {
    	return MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).getString(BLACKLIST, "");
    }
    
    /**
     * Opens "ngcc" with MODE_PRIVATE. A 0 from getKeyboardHeight means no height has been saved.
     */
    public static void saveKeyboardHeight(int keyboardHeight) {
    	MmsApp.getApplication().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putInt(KEYBOARD_HEIGHT, keyboardHeight).commit();
    }

    public static int getKeyboardHeight() {
    	return MmsApp.getApplication().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getInt(KEYBOARD_HEIGHT, 0);
    }

    public static void saveLoginSubId(Context context, int LoginSubId) {
    	context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putInt(SharedPreferencesUtil.LOGIN_STATE_SUB_ID, LoginSubId).commit();
    }

    /**
     * -1 when no sub id has been saved.
     */
    public static int getLoginSubId(Context context) {
       return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getInt(SharedPreferencesUtil.LOGIN_STATE_SUB_ID, -1);
    }
    
    /**
     * Kept separate from DM_VALIDITY; saving here does not touch the value set by setDmValidity.
     */
    public static void saveDmValidityTime(Context context, long time) {
    	context.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putLong(DM_VALIDITY_TIME, time).commit();
    }

    public static long getDmValidityTime(Context context) {
    	return context.getSharedPreferences(FILE_NAME, WRITE_MODE).getLong(DM_VALIDITY_TIME, 0);
    }

    /**
     * Address getters return "" when unset. Their setters use apply, so a getter in the same
     * process sees a new address at once, even before the disk write finishes.
     */
    public static String getProfileAddress() {
    	SharedPreferences sharedPreferences = MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE);
    	String profileAddress = sharedPreferences.getString(PROFILE_ADDRESS, "");
        return profileAddress;
    }

    public static void setProfileAddress(String profileAddress) {
    	MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putString(PROFILE_ADDRESS, profileAddress).apply();
    }

    public static String getQrcodeAddress() {
        SharedPreferences sharedPreferences = MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE);
        String qrcodeAddress = sharedPreferences.getString(QRCODE_ADDRESS, "");
        return qrcodeAddress;
    }

    public static void setQrcodeAddress(String qrcodeAddress) {
        MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putString(QRCODE_ADDRESS, qrcodeAddress).apply();
    }

    public static String getPublicaccountAddress(){
        SharedPreferences sharedPreferences = MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE);
        String publicaccountAddress = sharedPreferences.getString(PUBLICACCOUNT_ADDRESS, "");
        return publicaccountAddress;
    }

    public static void setPublicaccountAddress(String publicaccountAddress){
        MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putString(PUBLICACCOUNT_ADDRESS, publicaccountAddress).apply();
    }

    public static String getMsgstoreAddress(){
        SharedPreferences sharedPreferences = MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE);
        String msgstoreAddress = sharedPreferences.getString(MSGSTORE_ADDRESS, "");
        return msgstoreAddress;
    }

    public static void setMsgstoreAddress(String msgstoreAddress){
        MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putString(MSGSTORE_ADDRESS, msgstoreAddress).apply();
    }

    /**
     * Online state and V3 login state take an Application and both default to 0, so a stored 0
     * cannot be told apart from unset.
     */
    public static void setOnlineState(Application application, int onlineState) {
      application.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putInt(ONLINE_STATE, onlineState).commit();
    }

    public static int getOnlineState(Application application) {
        return application.getSharedPreferences(FILE_NAME, WRITE_MODE).getInt(ONLINE_STATE, 0);
    }

    public static void setV3LoginState(Application application, int v3LoginState) {
      application.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putInt(V3_LOGIN_STATE, v3LoginState).commit();
    }

    public static int getV3LoginState(Application application) {
        return application.getSharedPreferences(FILE_NAME, WRITE_MODE).getInt(V3_LOGIN_STATE, 0);
    }

    /**
     * Init state reads false until setInitState(true) has been called.
     */
    public static void setInitState(boolean init) {
      MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putBoolean(INIT_STATE, init).commit();
    }

    public static boolean getInitState() {
        return MmsApp.getApplication().getSharedPreferences(FILE_NAME, WRITE_MODE).getBoolean(INIT_STATE, false);
    }

    /**
     * The V3 user id is stored as an int, and getV3UserId returns 0 when nothing is stored.
     */
    public static void setV3UserId(Application application, int userId) {
      application.getSharedPreferences(FILE_NAME, WRITE_MODE).edit().putInt(V3_USERID, userId).commit();
    }

    public static int getV3UserId(Application application) {
        return application.getSharedPreferences(FILE_NAME, WRITE_MODE).getInt(V3_USERID, 0);
    }
}
