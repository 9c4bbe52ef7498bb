/*
 * Holds an immutable snapshot of the active SIM subscriptions and the default data and SMS
 * subscription ids, shared through one process-wide instance. init builds the first snapshot. On
 * API 22 and up it also registers a subscription-change listener, which replaces the whole
 * instance and then notifies each registered OnSubListener. Below API 22 the snapshot is empty and
 * both defaults are INVALID_SUB_ID. Callers read through current(), which initialises on first
 * use, and should fetch it again after a change rather than keep an old instance. Hidden platform
 * methods are reached by reflection; failures are logged and become null or -1.
 */
package com.android.mms.transaction;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.mms.MmsApp;
import com.obvalin.ngcc.utils.NLog;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class DoubleSimHelper {
    private static final String TAG = DoubleSimHelper.class.getSimpleName();
    /**
     * Replaced as a whole on each subscription change. All instance fields are final, so a given
     * snapshot never changes after it is built.
     */
    private static DoubleSimHelper instance = null;
    private final ImmutableList<SubInfo> subInfos;
    /**
     * Assigned only on API 22 and up; below that it stays null.
     */
    private static SubscriptionManager subscriptionManager = null;
    private static TelephonyManager telephonyManager = null;
    /**
     * Both default ids hold -1, the same value as INVALID_SUB_ID, when the reflective read fails.
     */
    private final int defaultDataSubId;
    private final int defaultSmsSubId;
    public static final int INVALID_SUB_ID = -1;
    /**
     * Caches the manifest meta-data flag. It stays null until a lookup succeeds, so a failed
     * lookup is retried on the next call.
     */
    private static Boolean nativeFlag = null;

    /**
     * Plain value copy of the fields read from one platform SubscriptionInfo at the time the
     * snapshot was built.
     */
    public static final class SubInfo {
        public final int subId;
        public final String iccId;
        public final int slotIndex;
        public final CharSequence displayName;
        public final CharSequence carrierName;
        public final int iconTint;
        public final String number;
        public final int dataRoaming;
        public final Bitmap iconBitmap;
        public final int mcc;
        public final int mnc;
        /** ISO Country code */
        public final String countryIso;

        SubInfo(int subId, String iccId, int slotIndex, CharSequence displayName, CharSequence carrierName, int iconTint,
                String number, int dataRoaming, Bitmap iconBitmap, int mcc, int mnc, String countryIso) {

            this.subId = subId;
            this.iccId = iccId;
            this.slotIndex = slotIndex;
            this.displayName = displayName;
            this.carrierName = carrierName;
            this.iconTint = iconTint;
            this.number = number;
            this.dataRoaming = dataRoaming;
            this.iconBitmap = iconBitmap;
            this.mcc = mcc;
            this.mnc = mnc;
            this.countryIso = countryIso;
        }

        @Override
        public String toString() {
            return "SubInfo{" +
                    "carrierName=" + carrierName +
                    ", subId=" + subId +
                    ", iccId='" + iccId + '\'' +
                    ", slotIndex=" + slotIndex +
                    ", displayName=" + displayName +
                    ", iconTint=" + iconTint +
                    ", number='" + number + '\'' +
                    ", dataRoaming=" + dataRoaming +
                    ", iconBitmap=" + iconBitmap +
                    ", mcc=" + mcc +
                    ", mnc=" + mnc +
                    ", countryIso='" + countryIso + '\'' +
                    '}';
        }

        /**
         * Returns null for null input. The icon bitmap is rendered with the app context when the
         * copy is made, not later.
         */
        static SubInfo fromSubscriptionInfo(SubscriptionInfo subinfo) {
            if (subinfo == null) {
                return null;
            }
            return new SubInfo(subinfo.getSubscriptionId(), subinfo.getIccId(), subinfo.getSimSlotIndex(),
                    subinfo.getDisplayName(), subinfo.getCarrierName(), subinfo.getIconTint(),
                    subinfo.getNumber(), subinfo.getDataRoaming(), subinfo.createIconBitmap(MmsApp.getAppContext()),
                    subinfo.getMcc(), subinfo.getMnc(), subinfo.getCountryIso());
        }
    }

    /**
     * Uses double-checked locking on the class monitor. Only the first call that sees a null
     * instance builds it; any later call does nothing.
     */
    public static final void init(final Application app) {
        if (instance == null) {
            synchronized (DoubleSimHelper.class) {
                if (instance == null) {
                    if (!isAtLeastL_MR1()) {
                        NLog.i(TAG, "ApiLevel < 22, do not support double-sim!");
                        instance = new DoubleSimHelper(ImmutableList.<SubInfo>of(), INVALID_SUB_ID, INVALID_SUB_ID);
                    } else {
                        subscriptionManager = SubscriptionManager.from(app.getApplicationContext());
                        // On each change the listener rebuilds the whole snapshot and swaps it in
                        // before notifying anyone. A listener that calls current() during the
                        // callback therefore sees the new state.
                        subscriptionManager.addOnSubscriptionsChangedListener(new SubscriptionManager.OnSubscriptionsChangedListener() {
                            @Override
                            public void onSubscriptionsChanged() {
                                instance = new DoubleSimHelper(ImmutableList.copyOf(toSubInfoList(
                                        subscriptionManager.getActiveSubscriptionInfoList())),
                                        readDefaultDataSubId(subscriptionManager), readDefaultSmsSubId(subscriptionManager));

                                // The listener list is copied under its lock and iterated outside
                                // it. A listener can then add or remove itself during
                                // onStateChanged without a ConcurrentModificationException, and
                                // listener code never runs while the lock is held.
                                LinkedList<OnSubListener> listeners;
                                synchronized (subListeners) {
                                    listeners = new LinkedList<OnSubListener>(subListeners);
                                }

                                for (OnSubListener l : listeners) {
                                    l.onStateChanged(instance);
                                }

                                NLog.v(TAG, "onSubscriptionsChanged() size:" + instance.subInfos.size());
                            }
                        });

                        // The initial snapshot is built after the listener is registered.
                        instance = new DoubleSimHelper(ImmutableList.copyOf(toSubInfoList(
                                subscriptionManager.getActiveSubscriptionInfoList())),
                                readDefaultDataSubId(subscriptionManager), readDefaultSmsSubId(subscriptionManager));

                        NLog.v(TAG, "instance simHelper, size:" + instance.subInfos.size());
                    }
                }
            }
        }
    }

    /**
     * Lazily fetches the system TelephonyManager from the app context, using the class lock, and
     * caches it for all later calls.
     */
    private static final TelephonyManager getTelephonyManager() {
        if (telephonyManager == null) {
            synchronized (DoubleSimHelper.class) {
                if (telephonyManager == null) {
                    telephonyManager = (TelephonyManager) (MmsApp.getAppContext().
                            getSystemService(Context.TELEPHONY_SERVICE));
                }
            }
        }
        return telephonyManager;
    }

    /**
     * Builds the instance on first use through init. After that it returns whatever snapshot is
     * current, which the change listener may have replaced.
     */
    public static final DoubleSimHelper current() {
        if (instance == null)
            synchronized (DoubleSimHelper.class) {
                if (instance == null) {
                    init(MmsApp.getAppContext());
                }
            }
        return instance;
    }

    /**
     * Calls the no-argument getDefaultDataSubId reflectively. A null result, from a missing method
     * or a failed call, becomes -1.
     */
    static final int readDefaultDataSubId(SubscriptionManager subscriptionManager) {
        Integer res = (Integer) reflectInvoke(SubscriptionManager.class.getName(),
                "getDefaultDataSubId", subscriptionManager);
        if (res == null) {
            return -1;
        } else {
            return res.intValue();
        }
    }

    /**
     * Same pattern as the data id, using getDefaultSmsSubId.
     */
    static final int readDefaultSmsSubId(SubscriptionManager subscriptionManager) {
        Integer res = (Integer) reflectInvoke(SubscriptionManager.class.getName(),
                "getDefaultSmsSubId", subscriptionManager);
        if (res == null) {
            return -1;
        } else {
            return res;
        }
    }

    private DoubleSimHelper(ImmutableList<SubInfo> subInfos, int defaultDataSubId, int defaultSmsSubId) {
        this.subInfos = subInfos;
        this.defaultDataSubId = defaultDataSubId;
        this.defaultSmsSubId = defaultSmsSubId;
    }

    /**
     * Requires exactly two active entries and the manifest flag. For example, two SIMs with the
     * flag false gives false, and one SIM with the flag true also gives false.
     */
    public boolean isDoubleSimMode() {
        boolean isDoubleSimMode = subInfos.size() == 2 && isNative(MmsApp.getAppContext());
        NLog.v(TAG, "isDoubleSimMode() isDoubleSimMode:" + isDoubleSimMode);
        return isDoubleSimMode;
    }

    /**
     * Reads the boolean "isnative" from application meta-data; an absent key reads as false. Any
     * exception returns false without caching.
     */
    public static boolean isNative(Context context) {
        if (nativeFlag == null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = applicationInfo.metaData;
                nativeFlag = bundle.getBoolean("isnative");
            } catch (Exception e) {
                return false;
            }
        }
        return nativeFlag;
    }

    /**
     * @return sub infos sorted by slot index
     */
    public List<SubInfo> getSubInfos() {
        NLog.v(TAG, "getSubInfos() size:" + subInfos.size());

        // Returns a new sorted copy on each call and leaves the snapshot untouched. Entries are
        // ordered by ascending slotIndex: slots 1 and 0 come back as 0, 1.
        ArrayList<SubInfo> infos = new ArrayList<SubInfo>(subInfos);
        Collections.sort(infos,
                new Comparator<SubInfo>() {
                    @Override
                    public int compare(SubInfo lhs, SubInfo rhs) {
                        return compareSlotIndex(lhs, rhs);
                    }

                    private int compareSlotIndex(SubInfo lhs, SubInfo rhs) {
                        return lhs.slotIndex - rhs.slotIndex;
                    }
                });
        return infos;
    }

    /**
     * Linear scan that returns the first entry with a matching subId, or null. The
     * getDefault...SubInfo methods therefore return null when the stored default id is -1 or not
     * among the active entries.
     */
    public SubInfo getSubInfoBySubId(int subid) {
        NLog.v(TAG, "getSubInfoBySubId() subid:" + subid);

        for (SubInfo subInfo : subInfos) {
            if (subInfo != null && subInfo.subId == subid) {
                return subInfo;
            }
        }
        NLog.w(TAG, "getSubInfoBySubId() No subinfo for subid");
        return null;
    }

    public SubInfo getSubInfoBySlotIndex(int slot) {
        NLog.v(TAG, "getSubInfoBySlotIndex() slotIndex:" + slot);

        for (SubInfo subInfo : subInfos) {
            if (subInfo != null && subInfo.slotIndex == slot) {
                return subInfo;
            }
        }
        NLog.w(TAG, "getSubInfoBySlotIndex() No subinfo for slotIndex");
        return null;
    }

    public SubInfo getDefaultDataSubInfo() {
        return getSubInfoBySubId(defaultDataSubId);
    }

    public int getDefaultDataSubId() {
        return defaultDataSubId;
    }

    public SubInfo getDefaultSmsSubInfo() {
        return getSubInfoBySubId(defaultSmsSubId);
    }

    public int getDefaultSmsSubId() {
        return defaultSmsSubId;
    }

    /**
     * Uses the same scan as getSubInfoBySubId but returns a boolean and logs nothing.
     */
    public boolean isActiveSubId(final int subId) {
        for (SubInfo subInfo : subInfos) {
            if (subInfo != null && subInfo.subId == subId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls the hidden setDefaultDataSubId(int) when the device is in double-SIM mode or the
     * requested id differs from the snapshot's default. Reflection failures are only logged. The
     * snapshot itself changes only once the platform reports a subscription change.
     */
    public void setDefaultDataSubId(final int subId) {
        if (isDoubleSimMode() || subId != getDefaultDataSubId()) {
            reflectInvoke(SubscriptionManager.class.getName(), "setDefaultDataSubId", subscriptionManager,
                    new Class[]{int.class}, new Object[]{subId});
        }
    }

    /**
     * Looks up the declared method by name and parameter types, makes it accessible, and invokes
     * it. Any exception is logged and null is returned, so callers cannot tell a failure from a
     * method that returned null.
     */
    public static final Object reflectInvoke(String className, String mothed, Object receiver,
            Class[] pT, Object[] pV) {
        Object result = null;
        try {
            Method m = Class.forName(className).getDeclaredMethod(mothed, pT);
            m.setAccessible(true);
            result = m.invoke(receiver, pV);
        } catch (Exception ex) {
            NLog.e(TAG, ex);
        }
        return result;
    }

    /**
     * Uses the cached TelephonyManager's getDeviceId with no slot argument.
     */
    public static final String getIMEI() {
        return getTelephonyManager().getDeviceId();
    }

    public static final String getIMSI() {
        return getTelephonyManager().getSubscriberId();
    }

    /**
     * Tries the int overload of getDeviceId by reflection. On any failure it falls back to the
     * no-argument form, so the result may not belong to the requested slot.
     */
    @TargetApi(23)
    public static final String getIMEI(final int slotId) {
        try {
            String imei = (String) TelephonyManager.class.getDeclaredMethod("getDeviceId", int.class).invoke(getTelephonyManager(), slotId);
            return imei;
        } catch (Exception e) {
            return getIMEI();
        }
    }

    /**
     * Unlike the slot form of getIMEI, this has no fallback: any reflection failure is logged and
     * the method returns null.
     */
    public static final String getIMSI(final int slotId) {
        String imsi = null;
        try {
            imsi = (String) TelephonyManager.class.getDeclaredMethod("getSubscriberId", int.class).invoke(getTelephonyManager(), slotId);
        } catch (Exception e) {
            NLog.e(TAG, e);
        }
        return imsi;
    }

    /**
     * No-argument form used by the default-id readers. Unlike the five-argument form, it does not
     * call setAccessible before invoking.
     */
    public static final Object reflectInvoke(String className, String mothed, Object receiver) {
        Object result = null;
        try {
            Method m = Class.forName(className).getDeclaredMethod(mothed);
            result = m.invoke(receiver);
        } catch (Exception ex) {
            NLog.e(TAG, ex);
        }
        return result;
    }

    /**
     * API 22 is the first level with SubscriptionManager, which init depends on.
     */
    public static boolean isAtLeastL_MR1() {
        int apiVersion = getApiVersion();
        return apiVersion >= 22;
    }

    public static int getApiVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static interface OnSubListener {
        public void onStateChanged(final DoubleSimHelper dsh);
    }

    /**
     * Guarded by its own monitor in add, remove and the change callback's copy step.
     */
    private static LinkedList<OnSubListener> subListeners = new LinkedList<OnSubListener>();

    public static void addSubListener(OnSubListener l) {
        synchronized (subListeners) {
            subListeners.add(l);
        }
    }

    public static void removeSubListener(OnSubListener l) {
        synchronized (subListeners) {
            subListeners.remove(l);
        }
    }

    /**
     * Null or empty input returns an empty list. Otherwise each SubscriptionInfo is copied in the
     * input order.
     */
    static List<SubInfo> toSubInfoList(List<SubscriptionInfo> subInfos) {
        if (subInfos == null || subInfos.size() == 0) {
            return Collections.<SubInfo>emptyList();
        }
        List<SubInfo> res = new ArrayList<SubInfo>(subInfos.size());
        for (SubscriptionInfo subInfo : subInfos) {
            res.add(SubInfo.fromSubscriptionInfo(subInfo));
        }
        return res;
    }
}
