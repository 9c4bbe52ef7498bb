/*
 * Holds one profile operation's parameters and the route of its results back to the client. The
 * constructor chosen fixes the request code, the target and which callback, profile or
 * friend-photo, is set. The requestCallback overloads report only the result kind that matches the
 * request code. requestFinished counts down a shared batch of friend-photo requests so that
 * completion is reported once. needRequestNet decides whether a network fetch is needed, from the
 * accessNetwork flag or from the age of a timestamp passed in.
 */
package com.jalvezo.profileservice;

import android.os.RemoteException;

import com.obvalin.sdk.utils.LogUtil;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.profileservice.listener.ProfileCallback;
import com.jalvezo.profileservice.listener.ProfileFriendPhotosCallback;
import com.jalvezo.profileservice.model.PersonDetails;
import com.jalvezo.profileservice.model.Photo;
import com.jalvezo.profileservice.model.QRCode;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ProfileRequest {
    /**
     * Milliseconds, compared in needRequestNet against the time elapsed since fileAge; 604800000
     * ms is seven days.
     */
    public static final long LIMITED_AGE = 604800000;
    /**
     * Request kinds checked by the requestCallback overloads; REQUEST_SET_PROFILE and
     * REQUEST_SET_PHOTO both report through onUpdateProfile.
     */
    public static final int REQUEST_PHOTO = 1;
    public static final int REQUEST_PROFILE = 0;
    public static final int REQUEST_QR_CODE = 2;
    public static final int REQUEST_SET_PHOTO = 4;
    public static final int REQUEST_SET_PROFILE = 3;
    private ProfileCallback callback;
    private boolean eTagValid = false;
    private ProfileFriendPhotosCallback friendPhotosCallback;
    /**
     * When true, needRequestNet asks for the network regardless of file age.
     */
    private boolean accessNetwork;
    /**
     * Starts at 1, and getAndDecrement returns 1, 0, -1 and so on. The two retry checks share this
     * counter, so a request is retried once, for a new token or a new ETag.
     */
    private AtomicInteger retryCounter = new AtomicInteger(1);
    protected int requestCode;
    protected String number;
    protected String target;
    protected String token;
    protected Map<String, Object> value;
    /**
     * Shared by the requests of one getPhotos call: how many of them have not finished yet.
     */
    AtomicInteger unfinished;

    /**
     * Own-number request: target equals number and accessNetwork starts true.
     */
    public ProfileRequest(String number, String token, int requestCode, ProfileCallback callback) {
        this.requestCode = requestCode;
        this.number = number;
        this.target = number;
        this.token = token;
        this.callback = callback;
        this.accessNetwork = true;
    }

    /**
     * Request for another number over ProfileCallback. accessNetwork starts false, so
     * needRequestNet depends on file age unless setAccessNetwork changes it.
     */
    public ProfileRequest(String number, String token, int requestCode, String targetNumber, ProfileCallback callback) {
        this.requestCode = requestCode;
        this.number = number;
        this.target = targetNumber;
        this.token = token;
        this.callback = callback;
        this.accessNetwork = false;
    }

    /**
     * Same as above, but only friendPhotosCallback is set, so results reach the friend-photo
     * callback.
     */
    public ProfileRequest(String number, String token, int requestCode, String targetNumber, ProfileFriendPhotosCallback callback) {
        this.requestCode = requestCode;
        this.number = number;
        this.target = targetNumber;
        this.token = token;
        this.friendPhotosCallback = callback;
        this.accessNetwork = false;
    }

    /**
     * Update request carrying the map; accessNetwork is not assigned and keeps its default false.
     */
    public ProfileRequest(String number, String token, int requestCode, Map<String, Object> value, ProfileCallback callback) {
        this.requestCode = requestCode;
        this.number = number;
        this.target = number;
        this.token = token;
        this.value = value;
        this.callback = callback;
    }

    public boolean retryIfInvalidToken() {
        return this.retryCounter.getAndDecrement() > 0;
    }

    public boolean retryIfInvalidETag() {
        return this.retryCounter.getAndDecrement() > 0;
    }

    public boolean validateETag() {
        return this.eTagValid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAccessNetwork(boolean accessNetwork) {
        this.accessNetwork = accessNetwork;
    }

    public boolean needRequestNet() {
        return this.accessNetwork;
    }

    /**
     * True when accessNetwork is set or fileAge lies more than LIMITED_AGE in the past. A fileAge
     * eight days old gives a difference near 691200000, above 604800000, so true. One day old
     * gives false unless accessNetwork is set.
     */
    public boolean needRequestNet(long fileAge) {
        if (this.accessNetwork || System.currentTimeMillis() - fileAge > LIMITED_AGE) {
            return true;
        }
        return false;
    }

    /**
     * Returns target converted by NgccTextUtils.getInternationalNumber, not the stored string.
     */
    public String getTarget() {
        return NgccTextUtils.getInternationalNumber(this.target);
    }

    public void requestCallback(int cookie, int requestCode, int result) {
        // Acts only for codes 3 and 4, and forwards the requestCode argument, not the field. A
        // RemoteException is logged and not rethrown.
        if (this.callback != null && (this.requestCode == REQUEST_SET_PROFILE || this.requestCode == REQUEST_SET_PHOTO)) {
            try {
                this.callback.onUpdateProfile(cookie, requestCode, result);
            } catch (RemoteException e) {
                LogUtil.e("ProfileRequest", "requestCallback", e, new Object[0]);
            }
        }
    }

    public void requestCallback(int cookie, PersonDetails person) {
        if (this.callback != null && this.requestCode == 0) {
            try {
                this.callback.onGetProfileBasicDetail(cookie, person);
            } catch (RemoteException e) {
                LogUtil.e("ProfileRequest", "requestCallback", e, new Object[0]);
            }
        }
    }

    /**
     * A photo may go to both callbacks, but each constructor sets at most one of them. The
     * friend-photo callback gets the raw target, not getTarget.
     */
    public void requestCallback(int cookie, Photo photo) {
        if (this.requestCode != REQUEST_PHOTO) {
            return;
        }
        if (this.callback != null) {
            try {
                this.callback.onGetProfilePhoto(cookie, photo);
            } catch (RemoteException e) {
                LogUtil.e("ProfileRequest", "requestCallback", e, new Object[0]);
            }
        }
        if (this.friendPhotosCallback != null) {
            try {
                this.friendPhotosCallback.onGetFriendPhoto(this.target, photo);
            } catch (RemoteException e2) {
                LogUtil.e("ProfileRequest", "requestCallback", e2, new Object[0]);
            }
        }
    }

    /**
     * Called when the task of this request has finished: the last request of a getPhotos call
     * tells its callback that the friends' photos are done.
     */
    public void requestFinished() {
        // decrementAndGet reaches 0 only on the last request of the batch. With unfinished at 3,
        // the third call drops it to 0 and reports 1. A request without a counter or friend
        // callback never reports.
        if (this.friendPhotosCallback != null && this.unfinished != null && this.unfinished.decrementAndGet() == 0) {
            try {
                this.friendPhotosCallback.onGetFriendPhotosFinished(1);
            } catch (RemoteException e) {
                LogUtil.e("ProfileRequest", "requestFinished", e, new Object[0]);
            }
        }
    }

    public void requestCallback(int cookie, QRCode qrcode) {
        // Reports only for REQUEST_QR_CODE; other kinds ignore a QR code.
        if (this.callback != null && this.requestCode == REQUEST_QR_CODE) {
            try {
                this.callback.onGetProfileQrCode(cookie, qrcode);
            } catch (RemoteException e) {
                LogUtil.e("ProfileRequest", "requestCallback", e, new Object[0]);
            }
        }
    }
}
