/*
 * Runs an Android service whose binder turns each client call into one or more ProfileRequest
 * objects and hands them to a ProfileWorkManager as ProfileTask jobs. The work manager lives from
 * onCreate to onDestroy, and every submission goes through submitRequest, which returns false when
 * the job is rejected. The single-result getters and getPhotos go through a dispatch method that
 * answers a rejected request at once with code -2 and a null result. setProfileInfo instead splits
 * an update into a photo request and a profile request, waits on a background thread for both, and
 * reports their codes together in one onUpdateProfile call.
 */
package com.jalvezo.profileservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.obvalin.sdk.utils.LogUtil;
import com.jalvezo.profileservice.listener.ProfileCallback;
import com.jalvezo.profileservice.listener.ProfileFriendPhotosCallback;
import com.jalvezo.profileservice.model.PersonDetails;
import com.jalvezo.profileservice.model.Photo;
import com.jalvezo.profileservice.model.QRCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RCSProfileService extends Service {

    public static final String TAG = "RCSProfileService";
    /**
     * Created in onCreate and shut down in onDestroy; submitRequest uses it without a null check,
     * so requests only work between those two calls.
     */
    private ProfileWorkManager mWorkManager;
    /**
     * Made on the first onBind and then kept, so every bind returns the same binder instance.
     */
    private ProfileBinder mBinder;

    @Override
    public void onCreate() {
        LogUtil.i(TAG, "onCreate");
        super.onCreate();
        mWorkManager = new ProfileWorkManager();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);

        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again with a null intent; the intent is never read here, so that null
        // does no harm.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.i(TAG, "onBind");
        if (null == mBinder) {
            mBinder = new ProfileBinder();
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Pairs with the creation in onCreate; it runs before super.onDestroy.
        mWorkManager.shutdown();
        super.onDestroy();
    }

    /**
     * Wraps the request in a ProfileTask bound to this service and hands it to the work manager.
     * It is synchronized on the service, so binder threads and setProfileInfo's worker threads
     * submit one at a time. A RejectedExecutionException is logged and turned into false, leaving
     * the caller to report the failure; any other exception from execute propagates to the caller.
     */
    private synchronized boolean submitRequest(ProfileRequest request) {
        try {
            mWorkManager.execute(new ProfileTask(this, request));
            return true;
        } catch (RejectedExecutionException e) {
            LogUtil.w(TAG, "Failed to execute a job.", e);
        }
        return false;
    }

    /**
     * Submits each request in turn, and one rejection does not stop the rest. A rejected non-null
     * request is answered through requestCallback with -2 and a null PersonDetails; the cast picks
     * which requestCallback overload runs. A null entry gets no answer. For example, with two
     * requests where only the second is rejected, the first is queued as a task and the second is
     * answered with -2 right away on the calling thread.
     */
    private void dispatchProfileRequests(ProfileRequest... requests) {
        LogUtil.d(TAG, "requestProfile request count:" + requests.length);
        for (ProfileRequest request : requests) {
            if (submitRequest(request)) {
                LogUtil.i(TAG, "requestProfile tryExecute success");
            } else {
                if (null != request) {
                    request.requestCallback(-2, (PersonDetails)null);
                }
            }
        }
    }

    /**
     * Same loop as dispatchProfileRequests, but the null is cast to Photo, so the photo overload
     * of requestCallback receives the -2; getPhoto and getPhotos both end here.
     */
    private void dispatchPhotoRequests(ProfileRequest... requests) {
        LogUtil.d(TAG, "requestPhoto request count:" + requests.length);
        for (ProfileRequest request : requests) {
            if (submitRequest(request)) {
                LogUtil.i(TAG, "requestPhoto tryExecute success");
            } else {
                if (null != request) {
                    request.requestCallback(-2, (Photo)null);
                }
            }
        }
    }

    /**
     * Same loop again, with the null cast to QRCode so the QR code overload receives the -2.
     */
    private void dispatchQRCodeRequests(ProfileRequest... requests) {
        LogUtil.d(TAG, "requestQRCode request count:" + requests.length);
        for (ProfileRequest request : requests) {
            if (submitRequest(request)) {
                LogUtil.i(TAG, "requestQRCode tryExecute success");
            } else {
                if (null != request) {
                    request.requestCallback(-2, (QRCode)null);
                }
            }
        }
    }

    /**
     * Binder handed to every client. Each getter builds a request, submits it and returns without
     * waiting for a result.
     */
    final class ProfileBinder extends IRCSProfileService.Stub {

        private ProfileBinder() {
        }

        @Override
        public void setProfileInfo(final String userName, final String remoteServer,
                                   final Map profile, final ProfileCallback callback)
                throws RemoteException {
            // The work runs on a new thread because it can block for up to 20 seconds on the
            // latch, while the binder call itself returns at once.
            new Thread("setProfileInfo") {
                @Override
                public void run() {
                    super.run();
                    LogUtil.d(TAG, "setProfileInfo");
                    // Count 2 means one count for the photo branch and one for the profile branch;
                    // each path below counts down once, through its callback, a rejected
                    // submission, or, for the photo, the absence of a photo.
                    final CountDownLatch latch = new CountDownLatch(2);
                    // Indexes 0, 1 and 2 hold the profile, photo and QR code codes passed to
                    // onUpdateProfile. All three start at 1, and index 2 is never changed here, so
                    // the QR code result is always reported as 1.
                    final int[] results = {1, 1, 1};

                    // Removing the photo from the caller's map means the profile request below
                    // gets the map without it. profile must not be null, or this throws inside the
                    // worker thread before the try block and the client callback is never called.
                    Object photoObject = profile.remove("PROFILE_PHOTO");
                    // A value that is missing or is not a Photo skips the photo request
                    // altogether; the else branch then counts down with photo code 1.
                    if (null != photoObject && (photoObject instanceof Photo)) {
                        Map<String, Object> photoParam = new HashMap<String, Object>(1);
                        photoParam.put("PROFILE_PHOTO", photoObject);

                        // request type 4: set photo
                        ProfileRequest photoRequest = new ProfileRequest(userName, remoteServer,
                                4, photoParam, new ProfileCallback() {
                            @Override
                            public void onUpdateProfile(int basicDetailResultType,
                                                        int photoResultType, int qrCodeResultType)
                                    throws RemoteException {
                                LogUtil.d(TAG, "setProfileInfo photo photoResultType:" + photoResultType);
                                // Only onUpdateProfile does anything in these local callbacks. The
                                // code is stored before the count-down, so it is visible to the
                                // waiting thread once await returns.
                                results[1] = photoResultType;
                                latch.countDown();
                            }

                            @Override
                            public void onGetProfileBasicDetail(int code, PersonDetails details) throws RemoteException {

                            }

                            @Override
                            public void onGetProfilePhoto(int code, Photo photo) throws RemoteException {

                            }

                            @Override
                            public void onGetProfileQrCode(int code, QRCode qrCode) throws RemoteException {

                            }

                            @Override
                            public IBinder asBinder() {
                                return null;
                            }
                        });
                        if (submitRequest(photoRequest)) {
                            LogUtil.i(TAG, "setProfileInfo photo tryExecute success");
                        } else {
                            // A rejected photo request records -2 and still counts down, so the
                            // wait does not run to the full timeout.
                            results[1] = -2;
                            latch.countDown();
                        }
                    } else {
                        results[1] = 1;
                        latch.countDown();
                    }

                    // request type 3: set profile
                    ProfileRequest profileRequest = new ProfileRequest(userName, remoteServer,
                            3, profile, new ProfileCallback() {
                        @Override
                        public void onUpdateProfile(int basicDetailResultType, int photoResultType,
                                                    int qrCodeResultType) throws RemoteException {
                            LogUtil.d(TAG, "setProfileInfo profile basicDetailResultType:"
                                    + basicDetailResultType);
                            // The profile request reports through the first argument only; the
                            // photo and QR code arguments are ignored here.
                            results[0] = basicDetailResultType;
                            latch.countDown();
                        }

                        @Override
                        public void onGetProfileBasicDetail(int code, PersonDetails details) throws RemoteException {

                        }

                        @Override
                        public void onGetProfilePhoto(int code, Photo photo) throws RemoteException {

                        }

                        @Override
                        public void onGetProfileQrCode(int code, QRCode qrCode) throws RemoteException {

                        }

                        @Override
                        public IBinder asBinder() {
                            return null;
                        }
                    });
                    if (submitRequest(profileRequest)) {
                        LogUtil.i(TAG, "setProfileInfo photo tryExecute success");
                    } else {
                        // A rejected profile request is recorded the same way as a rejected photo
                        // request.
                        results[0] = -2;
                        latch.countDown();
                    }

                    try {
                        // Waits at most 20 seconds, and the return value is ignored. On timeout,
                        // any branch that has not answered keeps its initial 1. For example, if
                        // the photo request is rejected and the profile request never answers, the
                        // client receives (1, -2, 1) after 20 seconds.
                        latch.await(20L, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        LogUtil.e(TAG, "setProfileInfo", e);
                    } finally {
                        // The finally block runs after a normal wake-up, a timeout or an
                        // interrupt, so a non-null client callback is called once in each case; a
                        // RemoteException from it is only logged.
                        if (null != callback) {
                            try {
                                callback.onUpdateProfile(results[0], results[1], results[2]);
                            } catch (RemoteException e) {
                                LogUtil.e(TAG, "setProfileInfo", e);
                            }
                        }
                    }
                }
            }.start();
        }

        @Override
        public void getProfileInfo(String userName, String remoteServer,
                                   ProfileCallback callback) throws RemoteException {
            // request type 0: get profile
            ProfileRequest request = new ProfileRequest(userName, remoteServer,
                    0, callback);
            // Only submits the request. A rejection is answered at once with -2 and null details
            // through the request's own callback path.
            dispatchProfileRequests(request);
        }

        @Override
        public void getPhoto(String userName, String remoteServer, String target,
                             boolean accessNetwork, ProfileCallback callback)
                throws RemoteException {
            LogUtil.d(TAG, "getPhoto, userName:" + userName + ", target:" + target);
            // request type 1: get photo
            ProfileRequest request = new ProfileRequest(userName, remoteServer,
                    1, target, callback);
            // The flag is set before dispatch, so it is already in place when the request is
            // queued.
            request.setAccessNetwork(accessNetwork);
            dispatchPhotoRequests(request);
        }

        @Override
        public void getQRCode(String userName, String remoteServer, ProfileCallback callback)
                throws RemoteException {
            LogUtil.d(TAG, "getQRCode, userName:" + userName);
            // request type 2: get QR code
            ProfileRequest request = new ProfileRequest(userName, remoteServer,
                    2, callback);
            dispatchQRCodeRequests(request);
        }

        @Override
        public void getPhotos(String userName, String remoteServer, boolean isAccessNetwork,
                              List<String> targets, ProfileFriendPhotosCallback callback) {
            LogUtil.d(TAG, "getPhotos, userName:" + userName + ", targets:" + targets);
            // Builds one type 1 request per target, all sharing the same callback, which hears
            // when the last of them has finished. An empty list creates no request, so the
            // callback is never called from here.
            AtomicInteger unfinished = new AtomicInteger(targets.size());
            // The shared counter starts at targets.size(), for example 3 for three targets.
            // targets must not be null, because its size is read before any check.
            ProfileRequest[] requests = new ProfileRequest[targets.size()];
            for (int i = 0; i < targets.size(); i ++) {
                String target = targets.get(i);
                ProfileRequest request = new ProfileRequest(userName, remoteServer,
                        1, target, callback);
                request.setAccessNetwork(isAccessNetwork);
                // Every request holds the same AtomicInteger object, so progress recorded through
                // any one of them is seen by all of them.
                request.unfinished = unfinished;
                requests[i] = request;
            }
            // A rejected request here is answered on its own with -2 through requestCallback, just
            // as a single getPhoto would be.
            dispatchPhotoRequests(requests);
        }
    }

}
