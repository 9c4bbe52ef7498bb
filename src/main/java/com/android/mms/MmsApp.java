/*
 * Sets up the messaging app's process-wide state: a static application reference, shared handlers
 * for a background thread, a file-log thread and the main looper, and system services built on
 * first use. Startup runs in stages. The constructor posts logger setup to the background thread.
 * initOnCreate runs main-thread setup while background setup runs in parallel, and it waits for
 * both. After that, the windows of newly created activities get a swapped callback until the first
 * window focus change. That focus change puts the original callbacks back and starts the after-UI
 * stage, which launches the RCS and upgrade services.
 */
package com.android.mms;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.drm.DrmManagerClient;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;

import com.android.mms.data.Contact;
import com.android.mms.data.MergeConversation;
import com.android.mms.layout.LayoutManager;
import com.android.mms.transaction.MessagingNotification;
import com.android.mms.transaction.MmsSystemEventReceiver;
import com.android.mms.transaction.RCSMessageSender;
import com.android.mms.transaction.UpgrageService;
import com.android.mms.util.DownloadManager;
import com.android.mms.util.DraftCache;
import com.android.mms.util.PduLoaderManager;
import com.android.mms.util.RateController;
import com.android.mms.util.ThumbnailManager;
import com.facebook.buck.android.support.exopackage.DefaultApplicationLike;
import com.obvalin.ngcc.utils.UserInfoCache;
import com.obvalin.sdk.dapi.RCSManager;
import com.obvalin.ucommon.AnimHandler;
import com.jalvezo.profileservice.ProfileManager;
import com.quavora.ucp.data.CapabilityCache;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the most recently constructed instance and its Application in static fields, so the static
 * accessors return whatever the last constructor stored.
 */
public class MmsApp extends DefaultApplicationLike {
   public static final String TAG = MmsApp.class.getSimpleName();
    // 是否打印Log
    public static final boolean PRINT_LOG = true;
    protected static Application appContext;
    private static Handler backgroundHandler;
    private static Handler fileLogHandler;
    private static AnimHandler mainThreadHandler;

    private static boolean methodTracingEnabled = false;
    /**
     * Stays -1 unless the constructor ran in the main process; only then does the time-consumed
     * log measure from construction.
     */
    private static long initStartTime = -1;
    private static MmsApp instance = null;
    /** 启动时间统计 */
    public static long startTime = System.currentTimeMillis();

    private TelephonyManager telephonyManager;
    private SearchRecentSuggestions recentSuggestions;

    private PduLoaderManager pduLoaderManager;
    private ThumbnailManager thumbnailManager;
    private DrmManagerClient drmManagerClient;

    private String processName;

    /**
     * Guards against repeated initOnCreate calls and gates onWindowFocusChanged; it is set and
     * read under the MmsApp class lock.
     */
    private volatile boolean initialized = false;

    private final Object initLock = new Object();
    /**
     * Guarded by initLock: the background task sets it and notifies, which ends initOnCreate's
     * wait.
     */
    private boolean asyncInitDone = false;
    /**
     * Becomes true on the first handled focus change; until then, windows of newly created
     * activities get their callback swapped.
     */
    private boolean uiInitialized = false;

    /**
     * Installed in place of a window's own callback. Input, menu, panel, search and action-mode
     * calls return false or null instead of reaching the original callback, and window lifecycle
     * notifications are dropped. Only focus changes are passed on.
     */
    private Window.Callback interceptingCallback = new Window.Callback() {

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return false;
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return false;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(
                AccessibilityEvent event) {
            return false;
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return null;
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return false;
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return false;
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return false;
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return false;
        }

        @Override
        public void onWindowAttributesChanged(
                android.view.WindowManager.LayoutParams attrs) {

        }

        @Override
        public void onContentChanged() {

        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Forwarding focus is what ends the interception; without it, an original callback
            // would only come back when its activity is destroyed.
            MmsApp.this.onWindowFocusChanged(hasFocus);
        }

        @Override
        public void onAttachedToWindow() {

        }

        @Override
        public void onDetachedFromWindow() {

        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {

        }

        @Override
        public boolean onSearchRequested() {
            return false;
        }

        @Override
        public ActionMode onWindowStartingActionMode(
                android.view.ActionMode.Callback callback) {
            return null;
        }

        @Override
        public boolean onSearchRequested(android.view.SearchEvent searchEvent) { return false; }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) { return null; }

        @Override
        public void onActionModeStarted(ActionMode mode) {

        }

        @Override
        public void onActionModeFinished(ActionMode mode) {

        }
    };

    /**
     * Maps each intercepted window to the callback it had before. It is emptied all at once on the
     * first handled focus change, or one window at a time when its activity is destroyed first.
     */
    private HashMap<Window, Window.Callback> originalCallbacks = new HashMap<Window, Window.Callback>(2);
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity,
                Bundle outState) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Restores and forgets the saved callback of a window destroyed before any focus
            // change, so the map drops its reference to that window.
            Window w = activity.getWindow();
            if ( w != null ) {
                if ( originalCallbacks.containsKey(w) ) {
                    w.setCallback(originalCallbacks.get(w));
                    originalCallbacks.remove(w);
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Only activities created while the UI is not yet up get intercepted; the first
            // handled focus change also unregisters these callbacks.
            if ( uiInitialized == false) {
                Window w = activity.getWindow();
                if ( w != null ) {
                    originalCallbacks.put(w, w.getCallback());
                    w.setCallback(interceptingCallback);
                }
            }
        }
    };

    /**
     * Lazily starts one shared background-priority HandlerThread and keeps its Handler. The method
     * is synchronized on the class, so concurrent first calls cannot start two threads. Work
     * posted here runs one task at a time on that thread.
     */
    public synchronized static Handler asyncHandler() {
        if (backgroundHandler == null) {
        	HandlerThread ht = new HandlerThread("Mms/BackgroundThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        	ht.start();  
            backgroundHandler = new Handler(ht.getLooper());
        }
        return backgroundHandler;
    }

    /**
     * Same lazy pattern as asyncHandler but on its own thread, so file logging does not queue
     * behind background work.
     */
    public synchronized static Handler fileLogHandler() {
        if (fileLogHandler == null) {
        	HandlerThread ht = new HandlerThread("FileLogThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        	ht.start();
            fileLogHandler = new Handler(ht.getLooper());
        }
        return fileLogHandler;
    }

    /**
     * Created once on first call and bound to the main looper, so its work runs on the UI thread.
     */
    public synchronized static AnimHandler mainHandler() {
        if (null == mainThreadHandler) {
            mainThreadHandler = new AnimHandler(Looper.getMainLooper());
        }
        return mainThreadHandler;
    }

    public MmsApp() {
        appContext = (Application) (Object) this;
        instance = this;
    }
    
    /**
     * Records the real Application. Only in the main process (process name equal to the package
     * name) does it optionally start method tracing and start the init timer. Logger setup is then
     * posted, which also creates the background thread.
     */
    public MmsApp(Application application) {
        instance=this;
        appContext = application;

        if (getProcessName().equals(application.getPackageName())) {
            if (methodTracingEnabled) {
                Debug.startMethodTracing("init");
            }
            initStartTime = System.currentTimeMillis();
        }
        onBaseContextAttached(application);
    }

    // call in base context is attached.
    public void onBaseContextAttached(Application base) {
        // Posted first to the single background looper, so later background tasks such as
        // asyncInitialize run after the logger is set up.
        asyncHandler().post(new Runnable() {

            @Override
            public void run() {
                initializeLogger();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void initOnCreate() {
        // A second call throws in debug builds and otherwise returns quietly. The flag is set
        // before any work runs, so a call that later fails still counts as done.
        synchronized(MmsApp.class) {
            if (initialized) {
                if (isDebugging(getAppContext()))
                    throw new IllegalStateException("main process init multiple times!");
                else
                    return;
            } else {
                initialized = true;
            }
        }

        // start init process thread first
        asyncHandler().post(new Runnable() {

            @Override
            public void run() {
                // Posted before mainInitialize so the two stages overlap. The asyncHandler call
                // here also makes sure the backgroundHandler field exists, and mainInitialize uses
                // that field directly.
                asyncInitialize();

                // Setting the flag under the lock before notifying means the main thread either
                // finds it already true and skips waiting, or is woken from its wait.
                synchronized (initLock) {
                    asyncInitDone = true;
                    initLock.notifyAll();
                }
            }
        });

        // init main thread stuff
        mainInitialize();

        // Blocks the calling thread until the background stage finishes; if interrupted, it logs
        // and carries on without waiting further.
        synchronized (initLock) {
            if ( asyncInitDone == false ) {
                try {
                    initLock.wait();
                } catch (InterruptedException e) {
                    Log.w(TAG, "onCreate() msg:"+e.getMessage());
                }
            }
        }

        // Registered last, so only activities created after both stages finish have their windows
        // intercepted.
        appContext.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Used to initialize stuff can run on any thread.
     */
    public void asyncInitialize() {
        Log.d(TAG, "asyncInitialize()");
    }

    /**
     * init stuff that must run in main thread.
     * This function should be invoked in main thread
     */
    public void mainInitialize() {
        Log.d(TAG, "mainInitialize()");

        // init the default preference values
        // Android will decide whether to really do the initialization work based
        // on whether this is the first time this function was called.
        PreferenceManager.setDefaultValues(appContext, R.xml.preferences, false);

        // Until these assignments run, the manager getters return null and onLowMemory skips both
        // managers.
        Context applicationContext = appContext.getApplicationContext();
        pduLoaderManager = new PduLoaderManager(applicationContext);
        thumbnailManager = new ThumbnailManager(applicationContext);

        MmsConfig.init(appContext);

        Contact.init(appContext);
        DraftCache.init(appContext);

        MergeConversation.initCache(appContext);

        DownloadManager.init(appContext);
        RateController.init(appContext);

        LayoutManager.init(appContext);
        MessagingNotification.init(appContext);

        CapabilityCache.initCache(appContext);
        UserInfoCache.initCache(appContext);
        
        // Uses the field directly rather than asyncHandler(), so this method relies on
        // asyncHandler having been called first, as initOnCreate does. After 3000 ms, the
        // background thread wakes the system event service and sends pending RCS messages.
        backgroundHandler.postDelayed(new Runnable() {
            public void run() {
                wakeUpAndSendPending();
            }
            
        }, 3000);
        Log.d(TAG, "mainInitialize() finished");
    }

    /**
     * Used to initialize logger comes first.
     */
    protected void initializeLogger() {
        Log.d(TAG, "initializeLogger()");
    }

    protected void onUWSCreate() {
        Log.d(TAG, "onUWSCreate()");
    }

    protected void onProfileCreate() {
        Log.d(TAG, "onProfileCreate()");
    }

    protected void onPublicAccountCreate() {
        Log.d(TAG, "onPublicAccoutCreate()");
    }

    public void onInCallUICreate() {
        Log.d(TAG, "onInCallUICreate()");
    }

    protected void onUCPCreate() {
        Log.d(TAG, "onUCPCreate()");
    }

    protected void onRcsLifeCreate() {
        Log.d(TAG, "onRcsLifeCreate()");
    }

    /**
     * Called for every focus change, gained or lost, and only the first call after initialization
     * does work. For example, when the first activity's window gains focus, uiInitialized becomes
     * true, every saved callback is restored and the after-UI stage starts. Later calls only log.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged() hasFocus:"+hasFocus);
        synchronized (MmsApp.class) {
            if ( initialized == false ) {
                Log.w(TAG, "onWindowFocusChanged() App do not initialize!!!");
                return;
            }
        }
        if ( uiInitialized == false) {
            uiInitialized = true;
            // Unregistering stops new windows from being intercepted; the loop then restores every
            // window still held in the map.
            appContext.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            Iterator<Map.Entry<Window, Window.Callback>>  i = originalCallbacks.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<Window, Window.Callback> e=i.next();
                Window w = e.getKey();
                if ( w != null ) {
                    w.setCallback(e.getValue());
                }
            }
            originalCallbacks.clear();
            Log.i("init", "onWindowFocusChanged() elapse-time:" + (System.currentTimeMillis() - startTime));
            if (methodTracingEnabled) {
                Debug.stopMethodTracing();
            }
            // If the constructor ran outside the main process, initStartTime is still -1, so this
            // logs the current time plus one rather than an elapsed time.
            Log.e("init", "time consumed:" + (System.currentTimeMillis() - initStartTime));

            // Posted before mainInitializeAfterUi so the two after-UI stages overlap; nothing
            // waits for the background one to finish.
            asyncHandler().post(new Runnable() {
                @Override
                public void run() {
                    asyncInitializeAfterUi();
                }
            });

            mainInitializeAfterUi();
        }
    }
    
    // init stuff after ui thread has been freed
    public void asyncInitializeAfterUi() {
        // Runs on the background thread. It starts the RCS service through the stored Application,
        // then starts UpgrageService with an explicit intent.
        Log.d(TAG, "asyncInitializeAfterUi()");
        RCSManager.startSvc(getApplication());
        checkAsyncHandler();
        
        // 开启升级服务
        Intent i = new Intent(getAppContext(), UpgrageService.class);
        getAppContext().startService(i);
    }

    public void mainInitializeAfterUi() {
        Log.d(TAG, "mainInitializeAfterUi()");
    }
    
    private void checkAsyncHandler() {
    	if (backgroundHandler  != null) {
    	}
    }
    
    /**
     * Bound to the static appContext, so a constructor must have run before this is called.
     */
    public static ProfileManager getProfileManager() {
    	return ProfileManager.getInstance(appContext);
    }
    
    /**
     * Any exception from the send is logged and dropped, so it cannot escape the background task.
     */
    private void wakeUpAndSendPending() {
    	MmsSystemEventReceiver.wakeUpService(appContext);
    	RCSMessageSender rcsMessageSender =  new RCSMessageSender(appContext);
    	try {
    		rcsMessageSender.sendMessage(-1L);
    	} catch (Exception e) {
    		Log.e("MMSApp", "", e);
    	}
    }

    /**
     * Returns the instance stored by the last constructor, or null if none has run.
     */
    public static MmsApp getInstance() {

        return instance;

        }
    /**
     * getAppContext and getApplication both return the same static field.
     */
    public static Application getAppContext() {
        return appContext;
    }
    public static Application getApplication() {
        return appContext;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        // Both managers are null until mainInitialize runs, hence the checks.
        super.onLowMemory();
        if (pduLoaderManager != null)
            pduLoaderManager.onLowMemory();
        if (thumbnailManager != null)
            thumbnailManager.onLowMemory();
    }

    public PduLoaderManager getPduLoaderManager() {
        return pduLoaderManager;
    }

    public ThumbnailManager getThumbnailManager() {
        return thumbnailManager;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Only the main process forwards the change to the layout manager. Any exception from it
        // is printed and ignored, and the process name is logged either way.
        if (getProcessName().equals(appContext.getPackageName())) {
            try {
                LayoutManager.getInstance().onConfigurationChanged(config);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "MmsApp.onConfigurationChanged() processName:" + getProcessName());
    }
    
    public TelephonyManager getTelephonyManager() {
        if (telephonyManager == null) {
            // Looked up on first call from the application context and cached after that.
            telephonyManager = (TelephonyManager) appContext.getApplicationContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
        }
        return telephonyManager;
    }

    public SearchRecentSuggestions getRecentSuggestions() {
        return recentSuggestions;
    }

    public String getCurrentCountryIso() {
        // Taken from the default locale, not from the SIM or network. A default locale of en_US
        // gives US; a locale with no country gives an empty string.
        return Locale.getDefault().getCountry();
    }

    public DrmManagerClient getDrmManagerClient() {
        if (drmManagerClient == null) {
            // Created on first request and reused after that.
            drmManagerClient = new DrmManagerClient(appContext.getApplicationContext());
        }
        return drmManagerClient;
    }

    public String getProcessName() {
        // Matches this process's pid against the running app processes and caches the name. If
        // nothing matches, the empty string is cached, so later comparisons with the package name
        // fail and main-process-only steps are skipped.
        if (processName == null) {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
                if (processInfo.pid == pid) {
                    processName = processInfo.processName;
                }
            }
            if (processName == null)
                processName = "";
        }
        return processName;
    }
    
    /**
     * It may fail since the BuildConfig class may not be created by build yet.
     */
    public static boolean isDebugging(Context context) {
        boolean debug = false;
        // The class name comes from the package of the context's runtime class: an Application
        // class in com.android.mms gives com.android.mms.BuildConfig. Any failure to load the
        // class yields false.
        final String myPackageName = context.getClass().getPackage().getName();
        final String buildConfig = myPackageName + ".BuildConfig";
        try {
            Class<?> buildConfigClass = Class.forName(buildConfig);
            
            for (Field f : buildConfigClass.getFields()) {
                // The first public field named DEBUG decides the result. A null value, possible
                // only for a non-primitive field, ends the search with false.
                if (f.getName().equals("DEBUG")) {
                    try {
                        if (f.get(null) == null) {
                            break;
                        }
                        // For a static field, the object passed to getBoolean is ignored. A value
                        // that cannot be read as a primitive boolean leaves debug false.
                        debug = f.getBoolean(buildConfigClass);
                    } catch ( IllegalArgumentException e) {
                    } catch( IllegalAccessException e) {
                    }
                    return debug;
                }
            }
        } catch (Exception e) {
        }
        return debug;
    }
}
