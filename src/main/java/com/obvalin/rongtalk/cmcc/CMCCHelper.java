/*
 * Keeps one helper per business appid that fetches, caches and hands out an access token obtained
 * with the stored phone number and password through CmccSsoHelper. instance() builds helpers
 * lazily in sHelperMap, and each new helper loads its stored token and then starts a server fetch
 * on a background thread. Only one fetch runs per helper at a time: the updating flag under
 * updateLock blocks overlapping requests. A one-minute timeoutRunnable reports failure if no reply
 * arrives, and staleUpdate discards a reply made with old credentials and fetches again. Results
 * reach one-shot pending listeners and persistent registered listeners through posts to
 * App.asyncHandler(), while CMCCUtils persists credentials and tokens.
 */
package com.obvalin.rongtalk.cmcc;

import android.app.Application;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.obvalin.rongtalk.App;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucmcccommon.CmccSsoHelper;
import com.quavora.ucmcccommon.SsoTokenListener;
import com.quavora.ucmcccommon.dao.AppInfo;
import com.quavora.ucmcccommon.dao.TokenResult;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Instances come only from instance(), since the constructor is private and starts a network
 * fetch.
 */
public class CMCCHelper {
    /** TAG = CMCCHelper，可以直接在 logcat 视图中查找 */
    public static final String TAG = CMCCHelper.class.getSimpleName();

    /** 调试用开关，生产环境可以改为false */
    public static final boolean PRINT_LOG = true;

    /** RCS目前的appid(tid) */
    public static final String APPID_RCS = "YOUR_RCS_APP_ID";

    /** 中移的通讯录备份业务的appid */
    public static final String APPID_BACKUP_CONTACT = "YOUR_BACKUP_CONTACT_APP_ID";

    /** 中移的短信备份业务的appid */
    public static final String APPID_BACKUP_MESSAGE = "YOUR_BACKUP_MESSAGE_APP_ID";

    /** 商城appid */
    public static final String APPID_ONLINE_HALL = "YOUR_ONLINE_HALL_APP_ID";

    /** 个人信息 appid */
    public static final String APPID_PROFILE = "YOUR_PROFILE_APP_ID";

    /** 二维码 appid */
    public static final String APPID_QR = "YOUR_QR_APP_ID";

    /** 彩信表情 appid */
    public static final String APPID_EMOTICON = "YOUR_EMOTICON_APP_ID";

    /** 公众平台 appid */
    public static final String APPID_PUBLIC_ACCOUNT = "YOUR_PUBLIC_ACCOUNT_APP_ID";

    /** 云文件 appid */
    public static final String APPID_CLOUDFILE = "YOUR_CLOUDFILE_APP_ID";

    /** 圈子 appid */
    public static final String APPID_CIRCLES = "YOUR_CIRCLES_APP_ID";

    /** 用于保存各个业务的helper */
    public static final HashMap<String, CMCCHelper> sHelperMap = new HashMap<String, CMCCHelper>();

    /** 当整个程序运行起来后，保存全局的application */
    public static Application sApp;

    /** token 获取结果的回调 */
    public interface TokenListener {
        /**
         * Called with a token that passed the non-empty check in notifyListeners, or with the
         * cached token while it is still valid; result carries the same token.
         */
        void onSucceed(String token, TokenResult result);

        /**
         * Called when the reply has no token, the reply is null, or the one-minute timeout fires
         * first; on timeout result is a fresh empty TokenResult.
         */
        void onFailed(TokenResult result);
    }

    /** 这个方法必须要在程序启动时执行一次，建议在 {@link android.app.Application#onCreate()} 中执行。 */
    public static final void onApplicationCreated(Application app) {
        // sApp must be set before any fetch can start, because updateTokenFromServer2 returns
        // early while it is null.
        sApp = app;
        // initialize() is posted to App.asyncHandler() rather than run inline, so helper
        // construction happens later on that handler's thread.
        App.asyncHandler().post(new Runnable() {
            @Override
            public void run() {
                CMCCHelper.initialize();
            }
        });
    }

    /**
     * Guarded by initLock; once true, further initialize() calls do nothing until reinitialize()
     * clears it.
     */
    private static boolean initialized = false;

    private static final Object initLock = new Object();

    /** 重新初始化 */
    public static void reinitialize() {
        if (PRINT_LOG) Log.v(TAG, "reinitCMCCHelper()");
        synchronized (initLock) {
            // Clearing the flag lets the next initialize() pass its guard; if another thread calls
            // initialize() at the same moment, only one of the two runs the body.
            initialized = false;
        }
        initialize();
    }

    public static void initialize() {
        if (PRINT_LOG) Log.v(TAG, "initCMCCHelper()");
        synchronized (initLock) {
            // The check and the set happen under one lock, so concurrent callers run the body at
            // most once.
            if (initialized) return;
            initialized = true;
        }
        // A new helper already starts a fetch in its constructor, so this invalidToken() finds
        // updating true and sends no second request; for an existing helper it forces a refresh.
        CMCCUtils.getRcsHelper().invalidToken();
        instance(APPID_PROFILE).invalidToken();
    }

    /** 根据给定的 appId，获取 CMCCHelper */
    public static CMCCHelper instance(String appId) {
        if (PRINT_LOG) Log.v(TAG, "instance() appId:" + appId);
        // Null or empty ids get null instead of a helper, so callers must check the result.
        if (TextUtils.isEmpty(appId)) {
            Log.w(TAG, "instance() invalide appId:" + appId);
            return null;
        }
        CMCCHelper helper;
        // Lookup and insertion share the map lock, so two threads asking for the same appId get
        // the same instance.
        synchronized (sHelperMap) {
            helper = sHelperMap.get(appId);
            if (helper == null) {
                // Construction runs while the map lock is held, and it includes a
                // SharedPreferences read and the start of the background fetch.
                helper = new CMCCHelper(appId);
                sHelperMap.put(appId, helper);
                if (PRINT_LOG)
                    Log.v(TAG, "instance() construct new helper instance:" + helper);
            }
        }
        return helper;
    }

    /** 登出所有业务并清空已缓存的 helper */
    public static void logoutAll() {
        synchronized (sHelperMap) {
            if (PRINT_LOG)
                Log.v(TAG, "logoutAll() sHelperMap.size:" + sHelperMap.size());
            for (CMCCHelper helper : sHelperMap.values()) {
                // Each logout clears that appid's stored token and IM password and drops its
                // listeners and pending timeout.
                helper.logout();
            }
            // After clearing, the next instance() call builds a new helper that rereads the token
            // from SharedPreferences and starts a new fetch.
            sHelperMap.clear();
        }
    }

    private AppInfo appInfo; // 每个业务具体的appid和appkey等信息

    private Handler handler = App.asyncHandler(); // 用于通知各监听器

    /**
     * Read and written only under updateLock; set in updateTokenFromServer2 and cleared by the
     * reply, by a stale reply, or by the timeout.
     */
    private boolean updating = false; // 是否在与服务器交换中

    /**
     * Set by login() only while a fetch is running; the reply handler reads and clears it under
     * updateLock.
     */
    private boolean staleUpdate = false; // 交换中账号已变更，需要用新账号重新获取

    /**
     * Compared against elapsedRealtime() differences in milliseconds: 10 * 60 * 1000 = 600000.
     */
    private long tokenExpires = 10 * 60 * 1000; // token 缓存时间，默认10分钟过期

    private String token; // 内存和sp中缓存的token

    /**
     * Holds SystemClock.elapsedRealtime() in milliseconds at the last reply that carried a token;
     * 0 means no such reply yet.
     */
    private long tokenTime; // 上次获取token的时间

    /** 已注册的token监听器，只要有新的token，就会回调这些监听器 */
    private LinkedList<TokenListener> listeners = new LinkedList<TokenListener>();

    /** 挂起的token监听器，等待新token返回，一些急于得到token的操作会放进这里等待 */
    private LinkedList<TokenListener> pendingListeners = new LinkedList<TokenListener>();

    /**
     * Guards updating and staleUpdate together, so the check-and-set in updateTokenFromServer2 and
     * the reply handling see a consistent pair.
     */
    private Object updateLock = new Object();

    /** 获取token是一个异步操作，需要设置一个超时来判断 */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (updateLock) {
                // The reply removes this callback when it arrives, so finding updating false means
                // no fetch is outstanding and no failure is reported.
                if (!updating) {
                    if (PRINT_LOG) Log.w(TAG, "mTimeoutRunnable.run() IllegalAccessException ! mUpdating==false");
                    return;
                }
                // Clearing both flags lets the next request start a new fetch; a reply that still
                // arrives for the old request will still store its token and notify listeners.
                updating = false;
                staleUpdate = false;
            }
            // An empty TokenResult has no token, so notifyListeners sends onFailed to every
            // pending and registered listener.
            notifyListeners(new TokenResult());
        }
    };

    private CMCCHelper(String appId) {
        if (PRINT_LOG) Log.v(TAG, "CMCCTokenHelper() appId" + appId);
        initAppInfo(appId); // 初始化AppInfo
        this.token = CMCCUtils.getToken(appId); // 从 SharedPreferences 中读取
        // With tokenTime 0, isTokenValid() rejects the stored token until the forced fetch below
        // returns one.
        this.tokenTime = 0;
        updateTokenFromServer2(); // 强制从服务器获取token
    }

    private void initAppInfo(String appId) {
        // Each known appid is paired with its appkey; the ids are the constants declared above.
        if (APPID_RCS.equals(appId)) {
            appInfo = new AppInfo(APPID_RCS, "YOUR_RCS_APP_KEY");
        } else if (APPID_BACKUP_CONTACT.equals(appId)) {
            appInfo = new AppInfo(APPID_BACKUP_CONTACT, "YOUR_BACKUP_CONTACT_APP_KEY");
        } else if (APPID_PROFILE.equals(appId)) {
            appInfo = new AppInfo(APPID_PROFILE, "YOUR_PROFILE_APP_KEY");
        } else if (APPID_EMOTICON.equals(appId)) {
            appInfo = new AppInfo(APPID_EMOTICON, "YOUR_EMOTICON_APP_KEY");
        } else if (APPID_ONLINE_HALL.equals(appId)) {
            appInfo = new AppInfo(APPID_ONLINE_HALL, "YOUR_ONLINE_HALL_APP_KEY");
        } else if (APPID_QR.equals(appId)) {
            appInfo = new AppInfo(APPID_QR, "YOUR_QR_APP_KEY");
        } else if (APPID_CIRCLES.equals(appId)) {
            appInfo = new AppInfo(APPID_CIRCLES, "YOUR_CIRCLES_APP_KEY");
        } else if (APPID_PUBLIC_ACCOUNT.equals(appId)) {
            appInfo = new AppInfo(APPID_PUBLIC_ACCOUNT, "YOUR_PUBLIC_ACCOUNT_APP_KEY");
        } else if (APPID_BACKUP_MESSAGE.equals(appId)) {
            appInfo = new AppInfo(APPID_BACKUP_MESSAGE, "YOUR_BACKUP_MESSAGE_APP_KEY");
        } else if (APPID_CLOUDFILE.equals(appId)) {
            appInfo = new AppInfo(APPID_CLOUDFILE, "YOUR_CLOUDFILE_APP_KEY");
        } else {
            // An unknown appid throws only while PRINT_LOG is true; otherwise appInfo stays null.
            if (PRINT_LOG) {
                throw new IllegalArgumentException("Invalid app id:" + appId);
            }
        }
    }

    /** 注册一个token监听器 */
    @SuppressWarnings("unused")
    public void registerTokenListener(TokenListener listener) {
        if (PRINT_LOG)
            Log.v(TAG, "registerTokenListener() listener:" + simpleName(listener));
        // Null listeners are ignored; a listener added twice is stored twice and called twice per
        // result.
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    /** 取消一个token监听器 */
    @SuppressWarnings("unused")
    public void unregisterTokenListener(TokenListener listener) {
        if (PRINT_LOG)
            Log.v(TAG, "unregisterTokenListener() listener:" + simpleName(listener));
        // Removes one occurrence from each list; callbacks that notifyListeners has already posted
        // still run.
        synchronized (listeners) {
            listeners.remove(listener);
        }
        synchronized (pendingListeners) {
            pendingListeners.remove(listener);
        }
    }

    /** 更改token缓存时间的方法 */
    @SuppressWarnings("unused")
    public void setTokenExpires(long expires) {
        // No range check is made; a negative value makes every token invalid.
        this.tokenExpires = expires;
    }

    /** 仅仅获取token值，若当前 token 有效期已超时，则取消当前值 */
    @SuppressWarnings("unused")
    public String getToken() {
        if (PRINT_LOG) Log.v(TAG, "getToken() appId:" + appInfo.getId() + ", token:" + shortString(token));
        if (!isTokenValid()) {
            // An expired token starts a background refresh, but the old value is still returned on
            // this call.
            invalidToken();
        }
        return token;
    }

    /** 获取一个当前有效的token */
    public void getValidToken(TokenListener listener) {
        if (PRINT_LOG) Log.v(TAG, "getValidToken() appId:" + appInfo.getId() + ", listener:" + simpleName(listener));
        // When the token is valid the listener is called directly on the calling thread, so it
        // must not be null; otherwise it is queued as pending and answered later through the
        // handler.
        if (isTokenValid()) {
            TokenResult result = new TokenResult();
            result.setToken(token);
            listener.onSucceed(token, result);
        } else {
            invalidToken(listener);
        }
    }

    /** 判断当前的 token 是否是有效期内的 */
    public boolean isTokenValid() {
        // Validity needs a non-empty token, a fetch time and an age within tokenExpires: with
        // tokenTime 1000000 and the default 600000, elapsedRealtime 1500000 is valid and 1700000
        // is not; Math.abs also accepts a reading earlier than tokenTime.
        boolean valid = !TextUtils.isEmpty(token) && tokenTime > 0
                && Math.abs(SystemClock.elapsedRealtime() - tokenTime) <= tokenExpires;
        return valid;
    }

    /** 判断当前用户是否已经登录 */
    public boolean isLogin() {
        // Checks only the stored phone number and the in-memory token, not whether the token has
        // expired.
        return !TextUtils.isEmpty(CMCCUtils.getSIMPhoneNumber()) && !TextUtils.isEmpty(token);
    }

    /** 获取当前业务的 IM 密码 */
    @SuppressWarnings("unused")
    public String getIMPassword() {
        // Reads the per-appid IM password saved from the last reply; empty string if none was
        // saved.
        String pwd = CMCCUtils.getIMPassword(appInfo.getId());
        if (PRINT_LOG) Log.v(TAG, "getIMPassword() pwd:" + (TextUtils.isEmpty(pwd) ? "" : "***"));
        return pwd;
    }

    public void getNewToken(TokenListener listener) {
        if (PRINT_LOG) Log.v(TAG, "getNewestToken() listener:" + simpleName(listener));
        // Always goes to the server whatever the cached token is; if a fetch is already running,
        // the listener receives that fetch's result.
        invalidToken(listener);
    }

    public void invalidToken() {
        if (PRINT_LOG) Log.v(TAG, "invalidToken()");
        // Starts a refresh with nobody waiting; the result goes only to registered listeners.
        invalidToken(null, null);
    }

    public void invalidToken(TokenListener listener) {
        if (PRINT_LOG)
            Log.v(TAG, "invalidToken() listener:" + simpleName(listener));
        invalidToken(null, listener);
    }

    /**
     * 刷新 token 的方法
     * <br>- invalidToken 为 null、等于当前 token，或当前 token 已失效时，从服务器重新获取
     * <br>- 否则直接把当前有效的 token 返回给 listener
     */
    public void invalidToken(String invalidToken, TokenListener listener) {
        if (PRINT_LOG)
            Log.v(TAG, "getNewestToken() listener:" + simpleName(listener) + ", invalidToken:" + shortString(invalidToken));
        // A null argument or one equal to the cached token forces a fetch: if the caller reports
        // "abc" as rejected and token is "abc", a fetch starts; if token is already "def" and
        // still valid, the caller gets "def" instead.
        if (invalidToken == null || invalidToken.equals(token) || !isTokenValid()) {
            // 需要从服务器更新 token
            if (listener != null) {
                synchronized (pendingListeners) {
                    // Queued before the fetch call, so a fetch already in flight also answers this
                    // listener, since updateTokenFromServer2 returns early while updating.
                    pendingListeners.add(listener);
                }
            }
            updateTokenFromServer2();
        } else if (listener != null) {
            // 要作废的 token 已不是当前值，且当前 token 仍有效，这里返回当前值即可
            final TokenListener listener2 = listener;
            final TokenResult result = new TokenResult();
            result.setToken(token);
            // Posted to the handler, so this path always answers asynchronously; the token field
            // is read when the runnable runs, not when it is posted.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener2.onSucceed(token, result);
                }
            });
        }
    }

    /**
     * 设置手机号及密码
     * @param phoneNumber 手机号
     * @param password 密码
     * @param listener 注册获取到 token 的监听器
     */
    public void login(String phoneNumber, String password, TokenListener listener) {
        // The value returned by NgccTextUtils.getNationalNumber is what gets stored and sent by
        // later fetches.
        phoneNumber = NgccTextUtils.getNationalNumber(phoneNumber);
        if (PRINT_LOG)
            Log.v(TAG, "login() phoneNumber:" + phoneNumber + ", userCMCCPassword:"
                    + (TextUtils.isEmpty(password) ? "" : "***") + ", listener:" + simpleName(listener));
        // Credentials are written before the refresh so the background thread reads the new
        // values.
        CMCCUtils.setSIMPhoneNumber(phoneNumber);
        CMCCUtils.setUserCMCCPassword(password);
        synchronized (updateLock) {
            // If a fetch with the old credentials is running, the request below returns early, so
            // this flag makes the running fetch's reply be dropped and a new fetch start with
            // these credentials.
            if (updating) staleUpdate = true;
        }
        invalidToken(listener);
    }

    /** 通知退出 */
    public void logout() {
        if (PRINT_LOG) Log.v(TAG, "onLogout()");
        // Clears persisted values for this appid only; the in-memory token and flags are left as
        // they are.
        CMCCUtils.setToken(appInfo.getId(), null);
        CMCCUtils.setIMPassword(appInfo.getId(), null);
        stop2();
    }

    private void stop2() {
        if (PRINT_LOG) Log.v(TAG, "stop()");
        // With the timeout removed, a fetch still running cannot report failure by timeout; its
        // reply, if any, is still handled.
        handler.removeCallbacks(timeoutRunnable);
        synchronized (pendingListeners) {
            // Pending and registered listeners are both dropped, so callers must register again
            // after logout.
            pendingListeners.clear();
        }
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /** 在后台线程中从服务器获取 token */
    private void updateTokenFromServer2() {
        if (PRINT_LOG) Log.v(TAG, "updateTokenFromServer()");
        // Without an Application the SSO helper cannot be obtained, so nothing starts and updating
        // stays false.
        if (sApp == null) return;
        synchronized (updateLock) {
            if (updating) return; // 只有空闲的情况下才去更新
            updating = true;
        }
        // The SSO request runs on a new thread, and the phone number and password are read from
        // SharedPreferences on that thread when the request is made.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                CmccSsoHelper ssoHelper = CmccSsoHelper.getInstance(sApp);
                ssoHelper.getAccessTokenByPassword(
                        appInfo,
                        CMCCUtils.getSIMPhoneNumber(),
                        CMCCUtils.getUserCMCCPassword(),
                        new SsoTokenListener() {
                            @Override
                            public void onGetTokenComplete(TokenResult result) {
                                // The reply cancels the timeout first, so a late timeout cannot
                                // report failure for a request that answered.
                                handler.removeCallbacks(timeoutRunnable);
                                boolean stale;
                                synchronized (updateLock) {
                                    stale = staleUpdate;
                                    staleUpdate = false;
                                    // On a stale reply updating is cleared here so the call below
                                    // can pass its guard; the result is dropped and pending
                                    // listeners stay queued for the new fetch.
                                    if (stale) updating = false;
                                }
                                if (stale) {
                                    updateTokenFromServer2();
                                    return;
                                }
                                // A null result is treated as an empty one, so listeners get
                                // onFailed.
                                if (result == null) {
                                    result = new TokenResult();
                                }

                                if (PRINT_LOG)
                                    Log.v(TAG, "updateTokenFromServer() appId:" + appInfo.getId()
                                            + ", newToken:" + shortString(result.getToken()));
                                // Only a non-empty token replaces the cached one and resets
                                // tokenTime; a failed fetch keeps the previous token.
                                if (!TextUtils.isEmpty(result.token)) {
                                    token = result.token;
                                    tokenTime = SystemClock.elapsedRealtime();
                                    CMCCUtils.setToken(appInfo.getId(), token);
                                }
                                // A non-empty username in the reply overwrites the stored phone
                                // number.
                                if (!TextUtils.isEmpty(result.username)) {
                                    CMCCUtils.setSIMPhoneNumber(result.username);
                                }
                                if (!TextUtils.isEmpty(result.password)) {
                                    CMCCUtils.setIMPassword(appInfo.getId(), result.password);
                                }
                                synchronized (updateLock) {
                                    // Cleared before notifying, so a listener that asks for a
                                    // token right away can start a new fetch.
                                    if (updating) updating = false;
                                }
                                notifyListeners(result);
                            }
                        });
            }
        }, "update-cmcc-token");
        // Priority 2 is below Thread.NORM_PRIORITY, which is 5.
        thread.setPriority(2);
        thread.start();
        handler.removeCallbacks(timeoutRunnable);
        // The timeout is restarted for each new fetch: 1 * 60 * 1000 = 60000 ms.
        handler.postDelayed(timeoutRunnable, 1 * 60 * 1000);
    }

    private void notifyListeners(final TokenResult result) {
        // Success means a non-null result with a non-empty token; everything else goes to
        // onFailed.
        boolean ok = result != null && !TextUtils.isEmpty(result.getToken());
        // 通知 pendingListeners
        synchronized (pendingListeners) {
            for (TokenListener listener : pendingListeners) {
                final boolean ok2 = ok;
                final TokenListener listener2 = listener;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok2) {
                            listener2.onSucceed(result.getToken(), result);
                        } else {
                            listener2.onFailed(result);
                        }
                    }
                });
            }
            // Each pending listener gets one posted callback, then the list is emptied so it is
            // not called for later results.
            pendingListeners.clear();
        }

        // 通知 listeners
        synchronized (listeners) {
            // Registered listeners stay in the list and are called for every result, success or
            // failure.
            for (TokenListener listener : listeners) {
                final boolean ok2 = ok;
                final TokenListener listener2 = listener;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok2) {
                            listener2.onSucceed(result.getToken(), result);
                        } else {
                            listener2.onFailed(result);
                        }
                    }
                });
            }
        }
    }

    /************************************************************/
    /***************************** Util *************************/
    /************************************************************/
    public static String simpleName(Object object) {
        // Used for logging; gives the class's simple name, not the object's toString().
        return object == null ? "null" : object.getClass().getSimpleName();
    }

    public static String shortString(CharSequence value) {
        if (value == null) {
            return null;
        } else if (value != null && value.length() >= 20) {
            // A 25-char value keeps its first 10 and last 10 chars with "..." between, 23 chars in
            // all; a 20-char value deletes nothing, gets "..." at index 10 and grows to 23.
            return new StringBuilder(value).delete(10, value.length() - 10).insert(10, "...").toString();
        } else {
            return value.toString();
        }
    }
}
