/*
 * Gives app code one shared client for the profile service. It binds to the service, keeps the
 * binder it gets back, and turns each public request into a service call whose results arrive
 * later on listeners. One ProfileCallback fans profile, photo and QR code results out to every
 * registered ProfileListener. Each friend-photo request gets its own callback, which reaches both
 * the caller's listener and the registered friend-photo listeners. Empty arguments throw
 * NullPointerException, while a service that cannot be reached is reported to listeners as a
 * failure. A request made before binding completes fails rather than waits.
 */
package com.jalvezo.profileservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.obvalin.sdk.utils.LogUtil;
import com.jalvezo.profileservice.listener.ProfileCallback;
import com.jalvezo.profileservice.listener.ProfileFriendPhotosCallback;
import com.jalvezo.profileservice.model.PersonDetails;
import com.jalvezo.profileservice.model.Photo;
import com.jalvezo.profileservice.model.QRCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ProfileManager {
    /**
     * Action of the bind intent; bindService narrows it to one package before binding.
     */
    public static final String ACTION_RCS_PROFILE_SERVICE = "com.obvalin.uws.Action.RCSProfileService";
    public static final String TAG = "ProfileManager";
    private static ProfileManager instance = null;
    private BindingConnection connection = null;
    private final Context context;
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        public void binderDied() {
        }
    };
    /**
     * Plain list guarded by synchronizing on the list itself; dispatch works on snapshots from
     * copyFriendPhotosListeners.
     */
    private List<ProfileFriendPhotosListener> friendPhotosListeners = new ArrayList();
    /**
     * volatile because onServiceConnected writes it on the main thread while requests read it on
     * their calling threads. Null means no binder is held.
     */
    private volatile IRCSProfileService service;
    /**
     * One callback object serves every request of this manager, so results of overlapping requests
     * all reach every registered ProfileListener. Each method iterates a copy of the list, so a
     * listener may add or remove listeners while it is being called.
     */
    private ProfileCallback profileCallback = new ProfileCallback.Stub() {
        public void onUpdateProfile(int cookie, int requestCode, int result) {
            if (ProfileManager.this.profileListeners != null) {
                for (ProfileListener listener : new ArrayList<>(ProfileManager.this.profileListeners)) {
                    listener.onUpdateProfile(cookie, requestCode, result);
                }
            }
        }

        public void onGetProfileBasicDetail(int cookie, PersonDetails details) {
            if (ProfileManager.this.profileListeners != null) {
                for (ProfileListener listener : new ArrayList<>(ProfileManager.this.profileListeners)) {
                    listener.onGetProfileBasicDetail(cookie, details);
                }
            }
        }

        public void onGetProfilePhoto(int cookie, Photo photo) {
            if (ProfileManager.this.profileListeners != null) {
                for (ProfileListener listener : new ArrayList<>(ProfileManager.this.profileListeners)) {
                    listener.onGetProfilePhoto(cookie, photo);
                }
            }
        }

        public void onGetProfileQrCode(int cookie, QRCode qrcode) {
            if (ProfileManager.this.profileListeners != null) {
                for (ProfileListener listener : new ArrayList<>(ProfileManager.this.profileListeners)) {
                    listener.onGetProfileQrCode(cookie, qrcode);
                }
            }
        }
    };
    /**
     * synchronizedList makes single operations atomic, but iteration must still hold its lock. The
     * failure paths below hold it; the callback methods copy the list instead.
     */
    private List<ProfileListener> profileListeners = Collections.synchronizedList(new ArrayList());

    /**
     * Receives the binder from the system. onServiceConnected wraps it with asInterface and links
     * the death recipient. onServiceDisconnected drops it, so the next request rebinds through
     * ensureService.
     */
    final class BindingConnection implements ServiceConnection {
        private BindingConnection() {
        }

        public void onServiceConnected(ComponentName name, IBinder binder) {
            LogUtil.i(ProfileManager.TAG, "on service connected");
            ProfileManager.this.service = IRCSProfileService.Stub.asInterface(binder);
            try {
                // A failed link is only logged; service stays set because it was assigned first.
                binder.linkToDeath(ProfileManager.this.deathRecipient, 0);
            } catch (RemoteException e) {
                LogUtil.e(ProfileManager.TAG, "bind remote service error", e, new Object[0]);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            LogUtil.i(ProfileManager.TAG, "onServiceDisconnected");
            ProfileManager.this.service = null;
        }
    }

    /**
     * Results of getFriendPhotos and getFriendPhoto. Finished gets 1 after a photo from
     * getFriendPhoto, 0 when a call fails or the target list is empty, and otherwise the service's
     * value.
     */
    public interface ProfileFriendPhotosListener {
        void onGetFriendPhoto(String str, Photo photo);

        void onGetFriendPhotosFinished(int i);
    }

    /**
     * Fed by the shared profileCallback. When a call fails, the three get requests report -2 with
     * a null result, and updates report 1, 1, 1.
     */
    public interface ProfileListener {
        void onGetProfileBasicDetail(int i, PersonDetails personDetails);

        void onGetProfilePhoto(int i, Photo photo);

        void onGetProfileQrCode(int i, QRCode qRCode);

        void onUpdateProfile(int i, int i2, int i3);
    }

    /**
     * The first caller's context decides the instance, and contexts passed later are ignored. The
     * new instance starts binding the service, so that later requests find it connected.
     */
    public static ProfileManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ProfileManager.class) {
                if (instance == null) {
                    instance = new ProfileManager(context);
                    instance.bindService();
                }
            }
        }
        return instance;
    }

    private ProfileManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Rebinds from scratch: it picks the package, drops any previous connection and binder, then
     * binds through a new connection. The result says only whether the system accepted the bind.
     * service stays null until onServiceConnected delivers the binder.
     */
    public synchronized boolean bindService() {
        boolean result;
        LogUtil.i(TAG, "bindService");
        Intent intent = new Intent(ACTION_RCS_PROFILE_SERVICE);
        try {
            // If this app declares RCSProfileService itself, the intent stays in this package.
            // NameNotFoundException means it does not, and the fallback package is used.
            this.context.getPackageManager().getServiceInfo(new ComponentName(this.context.getPackageName(), RCSProfileService.class.getName()), 4);
            intent.setPackage(this.context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.i(TAG, "PackageManager NameNotFoundException, set package name");
            intent.setPackage("com.obvalin.uws");
        }
        // Unbinding the old connection first keeps one binding per manager. Any exception here is
        // logged so the new bind still happens.
        if (this.connection != null) {
            try {
                this.context.unbindService(this.connection);
            } catch (Exception e2) {
                LogUtil.e(TAG, e2);
            }
        }
        // Cleared so no request uses the old connection's binder before the new one arrives.
        if (this.service != null) {
            this.service = null;
        }
        this.connection = new BindingConnection();
        try {
            // A SecurityException counts as a failed bind.
            result = this.context.bindService(intent, this.connection, 17);
        } catch (SecurityException e3) {
            e3.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * connection is kept, so a later bindService unbinds it again inside its own try block.
     */
    public synchronized void unbindService() {
        LogUtil.i(TAG, "unbindService");
        if (this.connection != null) {
            this.context.unbindService(this.connection);
            this.service = null;
        }
    }

    /**
     * Throws RemoteException when no binder is held, and every request treats that as its failure
     * path. A null service triggers a rebind first. Binding is asynchronous, though, so the
     * request that triggered it normally still finds service null and fails; later requests
     * succeed once onServiceConnected has run.
     */
    private synchronized void ensureService() throws RemoteException {
        LogUtil.i(TAG, "ensureService");
        if (this.service == null && this.context != null) {
            bindService();
        }
        if (this.service == null) {
            throw new RemoteException("ProfileService no start");
        }
    }

    public void addFriendPhotoListener(ProfileFriendPhotosListener listener) {
        synchronized (this.friendPhotosListeners) {
            // contains keeps each listener registered once, by equals.
            if (!this.friendPhotosListeners.contains(listener)) {
                this.friendPhotosListeners.add(listener);
            }
        }
    }

    public void removeFriendPhotoListener(ProfileFriendPhotosListener listener) {
        synchronized (this.friendPhotosListeners) {
            this.friendPhotosListeners.remove(listener);
        }
    }

    public void addProfileListener(ProfileListener listener) {
        if (!this.profileListeners.contains(listener)) {
            this.profileListeners.add(listener);
        }
    }

    public void removeProfileListener(ProfileListener listener) {
        this.profileListeners.remove(listener);
    }

    public void setProfileInfo(String number, String tid, Map<String, Object> profileInfo) {
        // An empty number or tid, or a null or empty map, throws before any service call.
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(tid) || profileInfo == null || profileInfo.size() == 0) {
            throw new NullPointerException("parameters is null");
        }
        try {
            ensureService();
            this.service.setProfileInfo(number, tid, profileInfo, this.profileCallback);
        } catch (RemoteException e) {
            LogUtil.e(TAG, e);
            if (this.profileListeners != null) {
                // Every listener gets onUpdateProfile(1, 1, 1) while this thread holds the list's
                // lock. A listener that adds or removes listeners from inside this call would
                // change the list mid-iteration.
                synchronized (this.profileListeners) {
                    for (ProfileListener listener : this.profileListeners) {
                        listener.onUpdateProfile(1, 1, 1);
                    }
                }
            }
        }
    }

    public void getProfileInfo(String number, String tid) {
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(tid)) {
            throw new NullPointerException("parameters is null");
        }
        try {
            ensureService();
            // The reply comes later through profileCallback, not from this call.
            this.service.getProfileInfo(number, tid, this.profileCallback);
        } catch (RemoteException e) {
            LogUtil.e(TAG, e);
            if (this.profileListeners != null) {
                synchronized (this.profileListeners) {
                    for (ProfileListener listener : this.profileListeners) {
                        // Listeners see the failure as cookie -2 with null details.
                        listener.onGetProfileBasicDetail(-2, null);
                    }
                }
            }
        }
    }

    public void getProfilePhoto(String number, String tid) {
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(tid)) {
            throw new NullPointerException("parameters is null");
        }
        try {
            ensureService();
            // The caller's own number doubles as the target, and the flag is true, where
            // getFriendPhoto sends false.
            this.service.getPhoto(number, tid, number, true, this.profileCallback);
        } catch (RemoteException e) {
            LogUtil.e(TAG, e);
            if (this.profileListeners != null) {
                synchronized (this.profileListeners) {
                    for (ProfileListener listener : this.profileListeners) {
                        listener.onGetProfilePhoto(-2, null);
                    }
                }
            }
        }
    }

    public void getProfileQRCode(String number, String tid) {
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(tid)) {
            throw new NullPointerException("parameters is null");
        }
        try {
            ensureService();
            this.service.getQRCode(number, tid, this.profileCallback);
        } catch (RemoteException e) {
            LogUtil.e(TAG, e);
            if (this.profileListeners != null) {
                synchronized (this.profileListeners) {
                    for (ProfileListener listener : this.profileListeners) {
                        listener.onGetProfileQrCode(-2, null);
                    }
                }
            }
        }
    }

    public void getFriendPhotos(String number, String tid, boolean originPhoto, List<String> mNumbers, final ProfileFriendPhotosListener friendListener) {
        // A null list throws. An empty list reports finished 0 to the given listener only, without
        // binding and without telling registered listeners.
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(tid) || mNumbers == null) {
            throw new NullPointerException("parameters is null");
        } else if (mNumbers.size() == 0) {
            if (friendListener != null) {
                friendListener.onGetFriendPhotosFinished(0);
            }
        } else {
            try {
                ensureService();
                // A new callback for each call forwards every photo and the final result first to
                // the given listener, then to a snapshot of the registered listeners.
                this.service.getPhotos(number, tid, originPhoto, mNumbers, new ProfileFriendPhotosCallback.Stub() {
                    public void onGetFriendPhoto(String number, Photo photo) {
                        if (friendListener != null) {
                            friendListener.onGetFriendPhoto(number, photo);
                        }
                        for (ProfileFriendPhotosListener listener : ProfileManager.this.copyFriendPhotosListeners()) {
                            listener.onGetFriendPhoto(number, photo);
                        }
                    }

                    public void onGetFriendPhotosFinished(int result) {
                        if (friendListener != null) {
                            friendListener.onGetFriendPhotosFinished(result);
                        }
                        for (ProfileFriendPhotosListener listener : ProfileManager.this.copyFriendPhotosListeners()) {
                            listener.onGetFriendPhotosFinished(result);
                        }
                    }
                });
            } catch (RemoteException e) {
                LogUtil.e(TAG, e);
                // Failure reports finished 0 to the given listener and each registered one, with
                // no photo events.
                if (friendListener != null) {
                    friendListener.onGetFriendPhotosFinished(0);
                }
                for (ProfileFriendPhotosListener listener : copyFriendPhotosListeners()) {
                    listener.onGetFriendPhotosFinished(0);
                }
            }
        }
    }

    public void getFriendPhoto(String number, String tid, final String target, final ProfileFriendPhotosListener friendListener) {
        // Only number and tid are checked; target goes to the service as given.
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(tid)) {
            throw new NullPointerException("parameters is null");
        }
        try {
            ensureService();
            // A one-off callback where only onGetProfilePhoto acts. It reports the photo under the
            // requested target and then finished 1, so friend-photo listeners see one photo
            // followed by completion. Other events of this call are dropped.
            this.service.getPhoto(number, tid, target, false, new ProfileCallback.Stub() {
                public void onUpdateProfile(int cookie, int requestCode, int result) {
                }

                public void onGetProfileBasicDetail(int cookie, PersonDetails details) {
                }

                public void onGetProfilePhoto(int cookie, Photo photo) {
                    if (friendListener != null) {
                        friendListener.onGetFriendPhoto(target, photo);
                        friendListener.onGetFriendPhotosFinished(1);
                    }
                    for (ProfileFriendPhotosListener listener : ProfileManager.this.copyFriendPhotosListeners()) {
                        listener.onGetFriendPhoto(target, photo);
                        listener.onGetFriendPhotosFinished(1);
                    }
                }

                public void onGetProfileQrCode(int cookie, QRCode qrcode) {
                }
            });
        } catch (RemoteException e) {
            LogUtil.e(TAG, e);
            // On failure the listeners get the same two events as on success, with a null photo
            // and finished 0.
            if (friendListener != null) {
                friendListener.onGetFriendPhoto(target, null);
                friendListener.onGetFriendPhotosFinished(0);
            }
            for (ProfileFriendPhotosListener listener : copyFriendPhotosListeners()) {
                listener.onGetFriendPhoto(target, null);
                listener.onGetFriendPhotosFinished(0);
            }
        }
    }

    /**
     * The snapshot is taken under the list's lock, so callbacks run without holding it and may
     * register or remove listeners.
     */
    private List<ProfileFriendPhotosListener> copyFriendPhotosListeners() {
        List<ProfileFriendPhotosListener> friendPhotosListeners;
        synchronized (this.friendPhotosListeners) {
            friendPhotosListeners = new ArrayList<>(this.friendPhotosListeners);
        }
        return friendPhotosListeners;
    }
}
