/*
 * Caches and refreshes GBA bootstrapping credentials (btid and Ks), with one helper per service
 * type kept in a shared map. A helper's constructor loads the stored values for its type plus the
 * shared ck, ik and rand. getValidResult answers at once while the btid is valid. Otherwise it
 * queues the listener and starts updateFromServer, whose worker thread bootstraps, stores the
 * results through GBASP and notifies listeners on the async handler; a 60-second timeout reports
 * failure if no result arrives.
 */
package com.obvalin.rongtalk.gba;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.obvalin.gba.Bootstrapping;
import com.obvalin.gba.GBAResult;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;
import com.obvalin.rongtalk.App;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TimeZone;

public class GBAHelper {

    public static final String TYPE_PROFILE = "profile";
    public static final String TYPE_QRCODE = "qrcode";
    public static final String TYPE_PUBLICACCOUNT = "publicaccount";
    public static final String TYPE_MESSAGESTORE = "messagestore";
    public static final String TAG = GBAHelper.class.getSimpleName();
    
    public static final boolean PRINT_LOG = true; 

    /**
     * Set by instance() before any helper is constructed, and shared by all helpers.
     */
    public static Context mContext;
    
    private static String impi = null;
    private static int subId = -1;

    public interface GBAListener {
        public void onSucceed(GBAResult result);
        public void onFailed();
    }

    private Handler handler = App.asyncHandler();

    /**
     * Entries in listeners are notified on every result and kept; pendingListeners receive one
     * result and are then cleared.
     */
    private LinkedList<GBAListener> listeners = new LinkedList<GBAListener>();
    private LinkedList<GBAListener> pendingListeners = new LinkedList<GBAListener>();
    
    private Object lock = new Object();

    /**
     * Guarded by lock; true while a bootstrap run is in flight, so each helper starts at most one
     * run at a time.
     */
    private boolean updating = false;
    
    public static final HashMap<String, GBAHelper> sHelperMap = new HashMap<String, GBAHelper>();
    
    private String ks;
    private String btid;
    private String ck;
    private String ik;
    private String rand;
    private String lifetime;
    private long btidCreateTime;
    private String fqdn;
    private String serviceType;
    private String protocol;

    /**
     * ck, ik and rand are read without the type, so every service type starts from the same stored
     * values.
     */
    private GBAHelper(String type, String fqdn) {
        Log.v(TAG, "GBAHelper() type:" + type);
        configure(type, fqdn);
        btid = GBASP.getBtid(mContext, type);
        btidCreateTime = GBASP.getBtidCreateTime(mContext, type);
        lifetime = GBASP.getLifetime(mContext, type);
        ks = GBASP.getKs(mContext, type);
        ck = GBASP.getCk(mContext);
        ik = GBASP.getIk(mContext);
        rand = GBASP.getRand(mContext);
    }
    
    public static void init(String impi, int subId) {
        GBAHelper.impi = impi;
        GBAHelper.subId = subId;
        if(TextUtils.isEmpty(GBAHelper.impi)) {
            GBAHelper.impi = SharedPreferencesUtil.getIMPI();
        }
    }
    
    /**
     * An empty type returns null. The fqdn matters only when the helper for a type is first
     * created; later calls with another fqdn get the existing helper unchanged.
     */
    public static GBAHelper instance(String type, String fqdn) {
        Log.d(TAG, "GBAHelper instance(), fqdn:" + fqdn + ", impi:" + impi + ", subid:" + subId);
        mContext = App.getContext();
        Log.v(TAG, "instance() type:" + type);
        GBAHelper ret = null;
        if (TextUtils.isEmpty(type)) {
            Log.w(TAG, "instance() invalide type");
        } else {
            synchronized (sHelperMap) {
                ret = sHelperMap.get(type);
                if (ret == null) {
                    ret = new GBAHelper(type, fqdn);
                    sHelperMap.put(type, ret);
                    Log.v(TAG, "instance() construct new helper instance:" + ret);
                }
            }
        }
        return ret;
    }
    
    /**
     * Clears each helper's stored btid, creation time, lifetime and ks, cancels its timeout and
     * drops its listeners. It then empties the map, so the next instance() builds a fresh helper
     * that reads the cleared values. The stored ck, ik and rand are not touched.
     */
    public static void clearAll() {
        synchronized (sHelperMap) {
            Log.v(TAG, "logoutAll() sHelperMap.size:" + sHelperMap.size());
            Collection<GBAHelper> helperList = sHelperMap.values();
            for(GBAHelper helper : helperList) {
                helper.clearCredentials();
            }
            sHelperMap.clear();
        }
    }
    
    /**
     * Profile, QR code and public account use HTTP, and message store uses IMAP; any other type
     * leaves serviceType and protocol null.
     */
    private void configure(String type, String fqdn) {
        this.fqdn = fqdn;
        if (type.equals(TYPE_PROFILE)) {
            serviceType = TYPE_PROFILE;
            protocol = "HTTP";
        } else if (type.equals(TYPE_QRCODE)) {
            serviceType = TYPE_QRCODE;
            protocol = "HTTP";
        } else if (type.equals(TYPE_PUBLICACCOUNT)) {
            serviceType = TYPE_PUBLICACCOUNT;
            protocol = "HTTP";
        } else if (type.equals(TYPE_MESSAGESTORE)) {
            serviceType = TYPE_MESSAGESTORE;
            protocol = "IMAP";
        }
    }
    
    /**
     * Returns the btid and ks held right now. When ks is not valid this also starts a refresh, but
     * the refresh finishes later on another thread, so the returned values can be stale or empty.
     */
    public GBAResult getResult() {
        if(!isKsValid()) {
            getValidResult(null);
        }
        GBAResult result = new GBAResult();
        result.setBtid(btid);
        result.setKs(ks);
        return result;
    }
    
    /**
     * With a valid btid the listener is called synchronously on the caller's thread. Otherwise it
     * is queued and later called on the handler with the bootstrap result or with a failure.
     */
    public void getValidResult(GBAListener listener) {
        if(isBtidValid()) {
            GBAResult result = new GBAResult();
            result.setBtid(btid);
            // A missing ks is derived again from the stored ck, ik and rand for this helper's fqdn
            // and protocol, then saved under its type.
            if(TextUtils.isEmpty(ks)) {
                ks = Base64.encodeToString(Bootstrapping.getKs(mContext, fqdn, impi, protocol,
                        Base64.decode(ck, Base64.NO_WRAP),Base64.decode(ik, Base64.NO_WRAP),
                        Base64.decode(rand, Base64.NO_WRAP)), Base64.NO_WRAP);
                GBASP.saveKs(mContext, serviceType, ks);
            }
            result.setKs(ks);
            if(listener != null) {
                listener.onSucceed(result);
            }
            if (PRINT_LOG) {
                Log.d(TAG, serviceType + " btid is valid");
                Log.d(TAG, serviceType + " btid is " + btid);
                Log.d(TAG, serviceType + " ks is " + (TextUtils.isEmpty(ks) ? "empty" : "set"));
            } 
        } else {
            if(listener != null) {
                synchronized (pendingListeners) {
                    pendingListeners.add(listener);
                }
            }
            updateFromServer();
        }
    }
    
    public boolean isKsValid() {
       return isBtidValid() && !TextUtils.isEmpty(ks) ? true : false;
    }
    
    /**
     * Needs a lifetime, a btid and a nonzero creation time; the lifetime is parsed as a UTC
     * timestamp of the form yyyy-MM-dd'T'HH:mm:ss'Z'. A parse error is caught and counts as
     * invalid.
     */
    private boolean isBtidValid() {
        boolean valid = false;
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            if (!TextUtils.isEmpty(lifetime) && !TextUtils.isEmpty(btid) && btidCreateTime != 0) {
                long lifetimeLong = timeFormat.parse(lifetime).getTime();
                long nowLong = new Date().getTime();
                if(PRINT_LOG) {
                    Log.d(TAG, "lifetime:" + lifetime + " " + lifetimeLong);
                    Log.d(TAG, "createtime:" + timeFormat.format(new Date(btidCreateTime)) + " " + btidCreateTime);
                    Log.d(TAG, "now:" + timeFormat.format(new Date()) + " " +  nowLong);
                }
                // the btid is also dropped 40 minutes after it was created
                if (lifetimeLong > nowLong && nowLong - btidCreateTime < 3600000 / 15 * 10 ) {
                    // Reached only while now is before the lifetime and the btid is less than
                    // 3600000 / 15 * 10 = 2400000 ms old: one created 30 minutes (1800000 ms) ago
                    // passes, while one created 45 minutes ago does not.
                    valid = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "isBtidValid method error!" + e.toString());
        }
        return valid;
    }
    
    private void clearCredentials() {
        GBASP.saveBtid(mContext, serviceType, null);
        GBASP.saveBtidCreateTime(mContext, serviceType, 0);
        GBASP.saveLifetime(mContext, serviceType, null);
        GBASP.saveKs(mContext, serviceType, null);
        stop();
    }

    private void stop() {
        Log.v(TAG, "stop()");
        handler.removeCallbacks(mTimeoutRunnable);
        synchronized (pendingListeners) {
            pendingListeners.clear();
        }
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Nothing happens without a context. The flag is set under lock before the thread starts, so a
     * second call made while a run is pending returns at once.
     */
    private void updateFromServer() {
        Log.i(TAG, "updateFromServer()");
        if (mContext != null) {
            synchronized (lock) {
                if (updating) {
                    return;
                }
                updating = true;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    Bootstrapping bs = new Bootstrapping();
                    Bootstrapping.Result result = bs.bootstrapping(mContext, impi, subId);
                    // On a null result the thread returns without clearing updating; the timeout
                    // posted below is what clears the flag and reports failure to the queued
                    // listeners.
                    if (result == null) {
                        return;
                    }
                    handler.removeCallbacks(mTimeoutRunnable);
                    btid = result.getBtid();
                    btidCreateTime = new Date().getTime();
                    lifetime = result.getLifetime();

                    byte[] ck = result.getAkaResult().getCk();
                    byte[] ik = result.getAkaResult().getIk();
                    byte[] rand = result.getAkaResult().getRand();
                    
                    GBAHelper.this.ck = Base64.encodeToString(ck, Base64.NO_WRAP);
                    GBAHelper.this.ik = Base64.encodeToString(ik, Base64.NO_WRAP);
                    GBAHelper.this.rand = Base64.encodeToString(rand, Base64.NO_WRAP);
                    ks = Base64.encodeToString(Bootstrapping.getKs(mContext, fqdn, impi, protocol, ck, ik, rand),
                            Base64.NO_WRAP);
                    GBASP.saveBtid(mContext, serviceType, btid);
                    GBASP.saveBtidCreateTime(mContext, serviceType, btidCreateTime);
                    GBASP.saveLifetime(mContext, serviceType, lifetime);
                    GBASP.saveKs(mContext, serviceType, ks);

                    GBASP.saveCk(mContext, Base64.encodeToString(ck, Base64.NO_WRAP));
                    GBASP.saveIk(mContext, Base64.encodeToString(ik, Base64.NO_WRAP));
                    GBASP.saveRand(mContext, Base64.encodeToString(rand, Base64.NO_WRAP));
                    // A result that arrives after the timeout finds updating already false. It
                    // still stores the values and notifies, but the timeout has already cleared
                    // the pending listeners, so only the kept listeners hear it.
                    synchronized (lock) {
                        if (updating) {
                            updating = false;
                        }
                    }
                    GBAResult r = new GBAResult();
                    r.setBtid(btid);
                    r.setKs(ks);
                    if (PRINT_LOG) {
                        Log.i(TAG, "btid is "+btid);
                        Log.i(TAG, "ks is " + (TextUtils.isEmpty(ks) ? "empty" : "set"));
                    }
                    notifyListeners(r);
                }
            }, "update-gba-token");
            t.setPriority(2);
            t.start();
            // The timeout is armed after the thread starts, and a successful run cancels it before
            // notifying.
            handler.removeCallbacks(mTimeoutRunnable);
            handler.postDelayed(mTimeoutRunnable, 1000 * 60);
        }
    }
    
    /**
     * A null result means failure. Each callback is posted to the handler rather than called
     * inline, so listeners run on the handler's thread. Pending listeners are removed after
     * posting, while kept listeners stay.
     */
    private void notifyListeners(GBAResult r) {
        boolean result = r != null;
        synchronized (pendingListeners) {
            Iterator<GBAListener> iter1 = pendingListeners.iterator();
            while (iter1.hasNext()) {
                final GBAListener l = iter1.next();
                handler.post(new Runnable() {
                    public void run() {
                        if (result) {
                            l.onSucceed(r);
                        } else {
                            l.onFailed();
                        }
                    }

                });
            }
            pendingListeners.clear();
        }
        synchronized (listeners) {
            Iterator<GBAListener> iter2 = listeners.iterator();
            while (iter2.hasNext()) {
                final GBAListener l = iter2.next();
                handler.post(new Runnable() {
                    public void run() {
                        if (result) {
                            l.onSucceed(r);
                        } else {
                            l.onFailed();
                        }
                    }
                });
            }
        }
    }

    /**
     * Fires 60 s after a run starts. If the run has already finished it only logs; otherwise it
     * clears updating, so a later call can start a new run, and then reports failure.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (!updating) {
                    Log.w(TAG, "mTimeoutRunnable.run() IllegalAccessException ! mUpdating==false");
                    return;
                }
                updating = false;
            }
            notifyListeners(null);
        }
    };
    


    public static String createToken(String btid, String ks) {
        return btid + " " + ks;
    }

    /**
     * Returns null unless the token splits on spaces into exactly two parts: "a b" gives btid a
     * and ks b, while "a b c" or "a" give null.
     */
    public static GBAResult parseToken(String token) {
        GBAResult r = null;
        String[] values = token.split(" ");
        if (values.length == 2) {
            r = new GBAResult();
            r.setBtid(values[0]);
            r.setKs(values[1]);
        }
        return r;
    }
}
