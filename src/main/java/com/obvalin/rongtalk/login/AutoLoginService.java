/*
 * Serializes login work on a background HandlerThread: onStartCommand turns each start action into
 * a string in actionQueue and sends message 2, and the handler takes one action at a time, posting
 * the matching dispatch method. The loginBusy flag gates the queue; the dispatch paths start or
 * schedule an AutoLogin run, which is given this handler, or clear the flag, and message 1 marks
 * success and resets the retry count. Until ACTION_INIT has run initAutoLogin, other actions are
 * dropped by their dispatch methods. Delayed work is debounced by removing a runnable before
 * reposting it.
 */
package com.obvalin.rongtalk.login;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.mms.MmsApp;
import com.android.mms.transaction.DoubleSimHelper;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.cmcc.CMCCHelper;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.utils.LoginUtil;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.dapi.LoginManager;
import com.obvalin.sdk.enums.LoginStates;
import com.obvalin.sdk.session.LoginStateSession;
import com.obvalin.sdk.utils.LogUtil;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class AutoLoginService extends Service implements IAutoLoginService {

    private static final String TAG = "AutoLoginService";
    private int startId;
    private TelephonyManager telephonyManager;

    private boolean loginSuccess = false;

    /**
     * True while an action is being handled or a login is running; while it is set, message 2
     * returns without taking the next action.
     */
    private boolean loginBusy = false;
    /**
     * Set by ACTION_PAUSE_SERVICE and cleared by ACTION_RESUME_SERVICE; while it is set,
     * onStartCommand drops queue-bound actions, but login_state_session is still handled.
     */
    private boolean paused = false;

    /**
     * Pending action strings; a LinkedBlockingQueue, so the main thread can add while the handler
     * thread polls and removes. Duplicates may be queued, and one extra copy of an action is
     * removed when that action is taken.
     */
    private Queue<String> actionQueue;

    private int pendingCount = 0;

    /**
     * Bound to the auto_login HandlerThread's looper, so message handling and posted dispatch
     * runnables run one at a time on that thread.
     */
    private Handler handler;

    /**
     * Counts back-off login attempts scheduled since the last success; it is reset by message 1
     * and stops growing at 8.
     */
    private int retryCount = 0;

    public void onCreate() {
        super.onCreate();
        //control thread
        HandlerThread handlerThread = new HandlerThread(
                "auto_login", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper is called below, which waits until the
        // looper exists.
        handlerThread.start();

        loginBusy = false;
        actionQueue = new LinkedBlockingQueue<String>();
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {

                // Message 0 resets both flags and, having no break, falls through into case 2, so
                // the next queued action is taken at once.
                switch (msg.what) {
                    case 0:
                        loginSuccess = false;
                        loginBusy = false;
                    case 2:
                        LogUtil.d(TAG, "Action beginLogin == " + loginBusy);
                        if (loginBusy) {
                            return;
                        }
                        String action = actionQueue.poll();
                        if (TextUtils.isEmpty(action)) {
                            // 无待处理操作时，未登录则按指数退避重试登录
                            if (LoginState.getOnlineState() != LoginState.ON_LINE) {
                                if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY
                                        || LoginUtil.getNetWorkType(getApplicationContext()) == 0) {
                                    return;
                                }
                                if (retryCount < 8) {
                                    int delay = (int) Math.pow(2, retryCount++);
                                    scheduleLogin(delay * 1000);
                                }
                            }
                            return;
                        }
                        loginBusy = true;
                        LogUtil.d(TAG, "Action actions " + actionQueue.toString());
                        // Removes one further copy of the same action if another was queued behind
                        // it, so a burst of identical requests runs fewer times.
                        if (actionQueue.contains(action)) {
                            actionQueue.remove(action);
                        }
                        LogUtil.d(TAG, "Action action == " + action);
                        // Dispatch is posted rather than called, so it runs after any messages
                        // already waiting on this looper.
                        if ("com.jalvezo.action.service.ACTION_INIT".equals(action)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dispatchInit();
                                }
                            });
                        } else if ("com.jalvezo.action.service.ACTION_HANDLE_NETWORK_STATE".equals(action)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dispatchNetworkState();
                                }
                            });
                        } else if ("com.jalvezo.action.service.ACTION_HANDLE_SIM_STATE".equals(action)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dispatchSimState();
                                }
                            });
                        } else if ("com.jalvezo.action.service.ACTION_TRY_LOGIN".equals(action)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    tryLogin();
                                }
                            });
                        } else if ("com.jalvezo.action.service.ACTION_HANDLE_SUB_STATE".equals(action)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dispatchSubState();
                                }
                            });
                        } else {
                            // An unrecognized action is consumed without work; only the flag is
                            // cleared, and the next action waits for another message 2.
                            loginBusy = false;
                        }
                        break;
                    case 1:
                        // Treated as a finished successful login: it unlocks the queue, records
                        // the init state once, resets the back-off and drops one queued
                        // ACTION_TRY_LOGIN that is no longer needed.
                        loginSuccess = true;
                        loginBusy = false;
                        if (!SharedPreferencesUtil.getInitState())
                            SharedPreferencesUtil.setInitState(true);
                        retryCount = 0;
                        NLog.d(TAG, " success beginLogin " + loginBusy);
                        actionQueue.remove("com.jalvezo.action.service.ACTION_TRY_LOGIN");
                        break;
                    default:
                        // Any other code only clears loginBusy; unlike message 0, it does not go
                        // on to take the next action.
                        loginBusy = false;
                        break;
                }

            }
        };

    }

    /**
     * Static, so it stays set across a recreated service instance for the life of the process;
     * only initAutoLogin sets it.
     */
    private static boolean initialized = false;

    /**
     * Runs after a delay and marks the user offline only if the SIM is still ready and there is
     * still no network, so a brief outage within the delay changes nothing.
     */
    private Runnable offlineCheckRunnable = new Runnable() {
        public void run() {
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY
                    && LoginUtil.getNetWorkType(getApplicationContext()) == 0) {
                LoginState.setOnlineState(LoginState.OFF_LINE);
            }
        }
    };

    /**
     * Schedules only while the SIM is ready and there is no network; removing the pending check
     * first means repeated calls keep a single check, timed from the latest call.
     */
    private void scheduleNetworkCheck(long delayMillis) {
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY
                && LoginUtil.getNetWorkType(getApplicationContext()) == 0) {
            handler.removeCallbacks(offlineCheckRunnable);
            handler.postDelayed(offlineCheckRunnable, delayMillis);
        }
    }

    /**
     * Re-enters through startService with ACTION_TRY_LOGIN instead of logging in directly, so the
     * attempt goes through onStartCommand and the action queue.
     */
    private Runnable tryLoginRunnable = new Runnable() {
        public void run() {
            Context rcsContext = MmsApp.getAppContext();
            Intent intent = new Intent();
            intent.setClass(rcsContext, AutoLoginService.class);
            intent.setAction("com.jalvezo.action.service.ACTION_TRY_LOGIN");
            rcsContext.startService(intent);
        }
    };

    /**
     * Unlike tryLoginRunnable, this starts AutoLogin at once on MmsApp's async handler and skips
     * the queue, marking the service busy first.
     */
    private Runnable loginRunnable = new Runnable() {
        public void run() {
            LogUtil.d(TAG, " loginRunnable run ");
            loginBusy = true;
            new AutoLogin(handler, getApplicationContext()).login();
        }
    };

    private Runnable disconnectedLoginRunnable = new Runnable() {
        public void run() {
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY
                    && LoginUtil.getNetWorkType(getApplicationContext()) != 0) {
                LogUtil.d(TAG, " disconnected try login ");
                actionQueue.add("com.jalvezo.action.service.ACTION_TRY_LOGIN");
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(final Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand");
        // Any start without a ready SIM logs out and returns before the action is read, so pause,
        // resume and session actions are ignored as well.
        if (!LoginUtil.getSimStateReady(this)) {
            LogUtil.d(TAG, " sim state is not ready ");
            logout2();
            return Service.START_NOT_STICKY;
        }

        this.startId = startId;
        final String action = intent.getAction();

        if ("com.jalvezo.action.service.ACTION_PAUSE_SERVICE".equals(action)) {
            paused = true;
        } else if ("com.jalvezo.action.service.ACTION_RESUME_SERVICE".equals(action)) {
            paused = false;
        } else if ("com.jalvezo.sdk.rongxin.broadcast.login_state_session".equals(action)) {
            NLog.d(TAG, "ACTION_LOGIN_STATE_SESSION");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoginStateSession session = BroadcastActions.getSession(intent);
                    int loginType = session.type;
                    LogUtil.d(TAG, "loginType " + loginType);
                    if (loginType == LoginStates.CONNECTED.value()) {
                        LoginState.setOnlineState(LoginState.ON_LINE);
                    } else if (loginType == LoginStates.DISCONNECTED.value()) {
                        LoginState.setOnlineState(LoginState.OFF_LINE);
                    } else if (loginType == LoginStates.FORCEOFFLINE.value()) {
                        LogUtil.i(TAG, " Force Logout  ");
                        logout2();
                    }
                }
            });
        } else if (!paused) {
            // ACTION_INIT is ignored once initialized; a TRY_LOGIN after initialization empties
            // the queue first, so it replaces any pending actions.
            if (!initialized || !"com.jalvezo.action.service.ACTION_INIT".equals(action)) {
                //清除无效的操作
                if (initialized && "com.jalvezo.action.service.ACTION_TRY_LOGIN".equals(action)) {
                    actionQueue.clear();
                } else if (!initialized) {
                    actionQueue.add("com.jalvezo.action.service.ACTION_INIT");
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    handler.sendMessage(msg);
                    return Service.START_NOT_STICKY;
                }

                actionQueue.add(action);

                LogUtil.i(TAG, "onStartCommand  action == " + action);
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
                // If the network is gone while the user is still marked online, an offline check
                // is scheduled 10 s out; in any other case a pending check is cancelled.
                if (LoginUtil.getNetWorkType(getApplicationContext()) == 0
                        && LoginState.getOnlineState() == LoginState.ON_LINE) {
                    LogUtil.i(TAG, "onStartCommand  network invalid ");
                    scheduleNetworkCheck(10000);
                } else {
                    LogUtil.i(TAG, "onStartCommand  network normal ");
                    handler.removeCallbacks(offlineCheckRunnable);
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Before init the action is dropped: the flag is cleared and message 2 moves on to the next
     * queued action. The dispatch methods below follow the same pattern.
     */
    private void tryLogin() {
        if (!initialized) {
            loginBusy = false;
            Message msg = handler.obtainMessage();
            msg.what = 2;
            handler.sendMessage(msg);
        } else {
            forceAutoLogin();
        }
    }

    private void dispatchInit() {
        initAutoLogin();
    }

    private void dispatchNetworkState() {
        if (!initialized) {
            loginBusy = false;
            Message msg = handler.obtainMessage();
            msg.what = 2;
            handler.sendMessage(msg);
        } else {
            handleNetworkState();
        }
    }

    private void dispatchSimState() {
        if (!initialized) {
            loginBusy = false;
            Message msg = handler.obtainMessage();
            msg.what = 2;
            handler.sendMessage(msg);
        } else {
            handleSimState();
        }
    }

    private void dispatchSubState() {
        if (!initialized) {
            loginBusy = false;
            Message msg = handler.obtainMessage();
            msg.what = 2;
            handler.sendMessage(msg);
        } else {
            handleSubState();
        }
    }

    /**
     * Cancels a scheduled loginRunnable on MmsApp's async handler, so the immediate login below is
     * not followed by a second one.
     */
    private void forceAutoLogin() {
        LogUtil.d(TAG, " forceAutoLogin");
        loginBusy = true;
        MmsApp.asyncHandler().removeCallbacks(loginRunnable);
        new AutoLogin(handler, getApplicationContext()).login();
    }

    @Override
    public void initAutoLogin() {
        LogUtil.d(TAG, "initAutoLogin");
        // 程序初始化
        if (!initialized) {
            initialized = true;
            if (LoginUtil.isSimChange(this)) {
                logout2();
            }
            DoubleSimHelper.addSubListener(subListener);
            // 开始自动登录
            loginBusy = true;
            new AutoLogin(handler, getApplicationContext()).login();
        } else {
            loginBusy = false;
            Message msg = handler.obtainMessage();
            msg.what = 2;
            handler.sendMessage(msg);
        }
    }

    /**
     * As in scheduleLogin below, removing the runnable before reposting makes repeated calls
     * replace the pending run, so only the most recent delay applies.
     */
    private void scheduleTryLogin(long delayMillis) {
        Handler asyncHandler = MmsApp.asyncHandler();
        asyncHandler.removeCallbacks(tryLoginRunnable);
        asyncHandler.postDelayed(tryLoginRunnable, delayMillis);
    }

    private void scheduleLogin(long delayMillis) {
        Handler asyncHandler = MmsApp.asyncHandler();
        asyncHandler.removeCallbacks(loginRunnable);
        asyncHandler.postDelayed(loginRunnable, delayMillis);
    }

    @Override
    public void handleNetworkState() {
        LogUtil.d(TAG, "handleNetworkState");
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifiNetworkState = wifiNetwork.getState();
        NetworkInfo mobileNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State mobileNetworkState = mobileNetwork.getState();

        // A connection on Wi-Fi or mobile cancels the offline check and schedules a login in 1 s,
        // leaving loginBusy set; when both states are known and neither is connected, an offline
        // check is scheduled if the user is still marked online; if either state is null, only the
        // flag is cleared.
        if ((wifiNetworkState != null && NetworkInfo.State.CONNECTED == wifiNetworkState) ||
                (mobileNetworkState != null && NetworkInfo.State.CONNECTED == mobileNetworkState)) {
            LogUtil.d(TAG, " Network is connect success  ");
            handler.removeCallbacks(offlineCheckRunnable);
            scheduleLogin(1 * 1000);
        } else if (wifiNetworkState != null && mobileNetworkState != null && NetworkInfo.State.CONNECTED != wifiNetworkState
                && NetworkInfo.State.CONNECTED != mobileNetworkState) {
            LogUtil.d(TAG, " Network is connect failed ");
            if (LoginState.getOnlineState() == LoginState.ON_LINE) {
                scheduleNetworkCheck(10000);
            }
            // Clearing loginBusy here does not take the next action; that waits for the next
            // message 2.
            loginBusy = false;
        } else {
            loginBusy = false;
        }
    }

    @Override
    public void handleSimState() {
        LogUtil.d(TAG, "handleSimState");

        // From L_MR1 on, this method only unlocks the queue and moves on; handleSubState acts only
        // on those versions.
        if (DoubleSimHelper.isAtLeastL_MR1()) {
            loginBusy = false;
            Message msg = handler.obtainMessage();
            msg.what = 2;
            handler.sendMessage(msg);
            return;
        }

        switch (telephonyManager.getSimState()) {
            case TelephonyManager.SIM_STATE_READY:
                // A ready SIM while not online schedules a try-login 5 s later; any other SIM
                // state logs out.
                if (LoginState.getOnlineState() != LoginState.ON_LINE) {
                    LogUtil.d(TAG, " on line sim state ready ");
                    scheduleTryLogin(5000);
                }
                loginBusy = false;
                break;
            default:
                LogUtil.d(TAG, " sim is abnormal ");
                logout2();
                loginBusy = false;
                break;
        }
    }

    @Override
    public void handleSubState() {
        LogUtil.d(TAG, "handleSubState");

        if (!DoubleSimHelper.isAtLeastL_MR1()) {
            loginBusy = false;
            Message msg = handler.obtainMessage();
            msg.what = 2;
            handler.sendMessage(msg);
            return;
        }

        if (!LoginUtil.getSimStateReady(this)) {
            logout2();
            loginBusy = false;
            return;
        }
        DoubleSimHelper doubleSimHelper = DoubleSimHelper.current();
        if (doubleSimHelper.getDefaultDataSubInfo() == null) {
            loginBusy = false;
        } else {
            LogUtil.d(TAG, "LoginState.getSubId()  " + LoginState.getSubId());
            LogUtil.d(TAG, "helper.getDefaultDataSubId()  " + doubleSimHelper.getDefaultDataSubId());
            // In double-SIM mode, a saved sub id that differs from the default data subscription
            // means the data card changed, so the old login is ended and a new one is started at
            // once.
            if (doubleSimHelper.isDoubleSimMode() && LoginState.getSubId() != doubleSimHelper.getDefaultDataSubId()) {
                LogUtil.d(TAG, "handleSubState card is difference ");
                logout2();
                forceAutoLogin();
            } else if (LoginState.getOnlineState() != LoginState.ON_LINE) {
                LogUtil.d(TAG, "handleSubState is no login");
                forceAutoLogin();
            } else {
                loginBusy = false;
            }
        }
        //存储各卡的 ICCID 与号码
        for (DoubleSimHelper.SubInfo info : doubleSimHelper.getSubInfos()) {
            String number = info.number;
            if (!TextUtils.isEmpty(info.iccId) && !TextUtils.isEmpty(number)) {
                if (!TextUtils.isEmpty(number) && !number.startsWith("+86")) {
                    number = NgccTextUtils.getInternationalNumber(number);
                }
                LoginState.saveIccIDAndNumberVK(info.iccId, number);
            }
        }
    }

    /**
     * Static and registered once by initAutoLogin; each subscription change becomes an
     * ACTION_HANDLE_SUB_STATE start posted from App's async handler, so it goes through
     * onStartCommand and the queue.
     */
    private static final DoubleSimHelper.OnSubListener subListener = new DoubleSimHelper.OnSubListener() {
        @Override
        public void onStateChanged(DoubleSimHelper helper) {
            App.asyncHandler().post(new Runnable() {
                @Override
                public void run() {
                    Context rcsContext = MmsApp.getAppContext();
                    Intent intent = new Intent();
                    intent.setClass(rcsContext, AutoLoginService.class);
                    intent.setAction("com.jalvezo.action.service.ACTION_HANDLE_SUB_STATE");
                    rcsContext.startService(intent);
                }
            });
        }
    };

    /**
     * Does nothing when no number is stored. Local state is reset before the SDK logout, so it is
     * reset even if that call throws; the error is logged and the remaining cleanup still runs.
     */
    private void logout2() {
        LogUtil.d(TAG, " logout() ");
        String number = LoginState.getNumber();
        if (!TextUtils.isEmpty(number)) {
            resetLoginState();
            try {
                LoginManager.logout(number, null);
            } catch (Exception e) {
                NLog.e(TAG, e);
            }
            CMCCHelper.logoutAll();
            ContactsDataGlobal.instance().notifyLogin(false);
            ImageLoader.getInstance().clearMemoryCache();
        }
    }

    /**
     * Sets NO_LOGIN, which is not ON_LINE, so the back-off and SIM-ready retry paths treat the
     * user as not online.
     */
    private void resetLoginState() {
        NLog.d(TAG, "logout");
        SharedPreferencesUtil.setInitState(false);
        LoginState.setOnlineState(LoginState.NO_LOGIN);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops its queued messages and posted dispatch runnables; runnables
        // posted to MmsApp's async handler run on another handler and stay scheduled.
        handler.getLooper().quit();
    }
}
