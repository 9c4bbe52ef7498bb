/*
 * Runs one profile request on a worker thread, choosing by request code between reading profile
 * details, the photo or the QR code, and writing profile details or the photo. Reads first hand
 * the cached database copy to the request's callback. Then, when the request asks for it, they
 * fetch from the network with the cached ETag, save the answer to the database and call back
 * again. Writes send the change to the network, retry with a fresh token or the server's ETag when
 * the request allows it, and store the submitted data locally on success. Tasks order themselves
 * by priority so the work manager's priority queue runs writes before reads, and run() ends by
 * calling requestFinished once runInternal returns.
 */
package com.jalvezo.profileservice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.obvalin.sdk.utils.LogUtil;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.profileservice.model.Address;
import com.jalvezo.profileservice.model.Birth;
import com.jalvezo.profileservice.model.Career;
import com.jalvezo.profileservice.model.CommAddr;
import com.jalvezo.profileservice.model.Name;
import com.jalvezo.profileservice.model.PersonDetails;
import com.jalvezo.profileservice.model.Photo;
import com.jalvezo.profileservice.model.QRCode;
import com.jalvezo.profileservice.utils.ProfileNetHelper.Result;

import java.util.Map;
import java.util.concurrent.Semaphore;

import static com.jalvezo.profileservice.utils.ProfileDBHelper.getPersonDetailsFromDB;
import static com.jalvezo.profileservice.utils.ProfileDBHelper.getPhotoFromDB;
import static com.jalvezo.profileservice.utils.ProfileDBHelper.getQRCodeFromDB;
import static com.jalvezo.profileservice.utils.ProfileDBHelper.savePersonDetailsToDB;
import static com.jalvezo.profileservice.utils.ProfileDBHelper.savePhotoToDB;
import static com.jalvezo.profileservice.utils.ProfileDBHelper.saveQRCodeToDB;
import static com.jalvezo.profileservice.utils.ProfileNetHelper.getPersonDetailsFromNet;
import static com.jalvezo.profileservice.utils.ProfileNetHelper.getPhotoFromNet;
import static com.jalvezo.profileservice.utils.ProfileNetHelper.getQRCodeFromNet;
import static com.jalvezo.profileservice.utils.ProfileNetHelper.setPersonInfo;
import static com.jalvezo.profileservice.utils.ProfileNetHelper.setPersonPhoto;

public class ProfileTask implements Comparable<ProfileTask>, Runnable {

    private static final String TAG = "ProfileTask";

    /**
     * Action of the ordered broadcast that getNewToken sends, limited to this app's package, to
     * ask a receiver for a replacement token; EXTRA_INVALID_TOKEN carries the rejected one.
     */
    public static final String ACTION_GET_PROFILE_TOKEN = "com.jalvezo.sdk.rongxin.broadcast.ACTION_GET_PROFILE_TOKEN";
    public static final String EXTRA_INVALID_TOKEN = "EXTRA_INVALID_TOKEN";

    /**
     * A lower number means earlier execution: compareTo orders ascending, and a priority queue's
     * head is its smallest element.
     */
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;
    public static final int PRIORITY_LOW = 3;

    /**
     * Set once in the constructor from the request code, so it fixes the task's queue position for
     * its whole life.
     */
    protected int priority;
    private ProfileRequest request;
    private RCSProfileService service;

    public ProfileTask(RCSProfileService service, ProfileRequest request) {
        this.service = service;
        this.request = request;
        this.priority = calcPriority(request);
    }

    /**
     * requestFinished comes only after runInternal has delivered all of its callbacks, and is
     * skipped when there is no request.
     */
    @Override
    public void run() {
        runInternal();
        if (request != null) {
            request.requestFinished();
        }
    }


    /**
     * Returns -1 when this priority number is smaller or another is null, 0 when the numbers are
     * equal, and 1 when this one is larger. Example: a set-profile task (1) against a QR code task
     * (2) gives 1 >= 2 false, so -1, and the write leaves the queue first. Equal priorities
     * compare as 0, so tasks with the same priority have no guaranteed first-in-first-out order.
     */
    @Override
    public int compareTo(ProfileTask another) {
        int result = -1;
        if (this == another) {
            result = 0;
        } else if (another != null && this.priority >= another.priority) {
            result = this.priority == another.priority ? 0 : 1;
        }
        return result;
    }

    /**
     * Returns the target converted to international number form, or null when there is no request.
     */
    public String getTarget() {
        return request == null ? null : NgccTextUtils.getInternationalNumber(request.target);
    }

    public int getRequestCode() {
        return request == null ? -1 : request.requestCode;
    }

    public int getPriority() {
        return this.priority;
    }

    /**
     * Dispatches on the request code: 0 reads the profile, 1 the photo, 2 the QR code, 3 writes
     * the profile, 4 writes the photo. Any other code only logs and produces no callback.
     */
    private void runInternal() {
        if (request == null) {
            LogUtil.d(TAG, "runInternal, request is null");
            return;
        }

        final int requestCode = request.requestCode;
        if (requestCode == 0) {
            requestProfile(request);
        } else if (requestCode == 1) {
            requestPhoto(request);
        } else if (requestCode == 2) {
            requestQRCode(request);
        } else if (requestCode == 3) {
            requestSetProfile(request);
        } else if (requestCode == 4) {
            requestSetPhoto(request);
        } else {
            LogUtil.d(TAG, "runInternal, unknown requestCode : " + requestCode);
        }
    }

    /**
     * The cached details are reported with code 0 before any network access, even when they are
     * null, so a caller can receive two callbacks. The cached ETag then goes with the network
     * call. An exception in either step is reported as -2.
     */
    private void requestProfile(ProfileRequest request) {
        LogUtil.d(TAG, "requestProfile");
        try {
            PersonDetails details = getPersonDetailsFromDB(service, request.target);
            handleRequestProfileFinish(request, 0, details);
            if (request.needRequestNet()) {
                String eTag = details == null ? null : details.getEtag();
                requestProfileFromNet(request, eTag);
            } else {
                LogUtil.d(TAG, "requestProfile no need request net");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "requestProfile", e);
            handleRequestProfileFinish(request, -2, (PersonDetails) null);
        }
    }

    private void requestProfileFromNet(ProfileRequest request, String eTag) {
        LogUtil.d(TAG, "requestProfile eTag:" + eTag);
        // A null result is reported as -2 with no details.
        Result<PersonDetails> result = getPersonDetailsFromNet(request.target, request.token, eTag);
        if (result == null) {
            LogUtil.d(TAG, "requestProfile result is null");
            handleRequestProfileFinish(request, -2, (PersonDetails) null);
            return;
        }

        int resultCode = result.getResultCode();
        PersonDetails details = null;
        switch (resultCode) {
            // Case 0 falls through into -5: code 0 keeps the returned details, while -5 replaces
            // them with an empty PersonDetails. Both are saved and then reported with their own
            // code, or with -2 when the save fails.
            case 0:
                details = result.getArg();
            case -5:
                if (resultCode == -5) {
                    details = new PersonDetails();
                }

                if (savePersonDetailsToDB(service, request.target, details)) {
                    handleRequestProfileFinish(request, resultCode, details);
                } else {
                    handleRequestProfileFinish(request, -2, details);
                }
                break;
            // For -7 and -3 the token is renewed through the blocking broadcast and the same call
            // repeated with the same ETag, as long as retryIfInvalidToken() allows. Otherwise the
            // code is reported with null details.
            case -7:
            case -3:
                if (request.retryIfInvalidToken()) {
                    LogUtil.d(TAG, "requestProfile retry if invalid token");
                    String newToken = getNewToken(service, request.token);
                    request.setToken(newToken);
                    requestProfileFromNet(request, eTag);
                } else {
                    handleRequestProfileFinish(request, resultCode, details);
                }
                break;
            default:
                LogUtil.d(TAG, "requestProfile resultCode is unknown, resultCode：" + resultCode);
                handleRequestProfileFinish(request, resultCode, (PersonDetails) null);
                break;
        }
    }

    private void handleRequestProfileFinish(ProfileRequest request, int resultCode, PersonDetails details) {
        LogUtil.d(TAG, "handleRequestProfileFinish resultCode:" + resultCode);

        if (request != null) {
            request.requestCallback(resultCode, details);
        }
    }

    private void requestPhoto(ProfileRequest request) {
        LogUtil.d(TAG, "requestPhoto");

        try {
            // Photos are handled only for targets whose national form is a mobile number; any
            // other target finishes with code 1 before touching the cache or the network.
            boolean isPermiss = NgccTextUtils.isPhoneMobile(NgccTextUtils.getNationalNumber(request.target));
            if (!isPermiss) {
                LogUtil.d(TAG, "requestPhoto, is not legal mobile phone number");
                handleRequestPhotoFinish(request, 1, (Photo) null);
                return;
            }

            Photo photo = getPhotoFromDB(service, request.target);
            handleRequestPhotoFinish(request, 0, photo);
            // With no cached photo, needRequestNet receives -1 as the last update time and the
            // network call gets no ETag.
            long lastUpdateTime = photo == null ? -1 : photo.getUpdatedTime();
            if (request.needRequestNet(lastUpdateTime)) {
                String eTag = photo == null ? null : photo.getEtag();
                requestPhotoFromNet(request, eTag);
            } else {
                long age = System.currentTimeMillis() - lastUpdateTime;
                LogUtil.d(TAG, "requestProfile no need request net, age:" + age);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "requestPhoto", e);
            handleRequestPhotoFinish(request, -2, (Photo) null);
        }
    }

    private void requestPhotoFromNet(ProfileRequest request, String eTag) {
        LogUtil.d(TAG, "requestPhoto eTag:" + eTag);
        Result<Photo> result = getPhotoFromNet(request.target, request.number, request.token, eTag);
        if (result == null) {
            LogUtil.d(TAG, "requestPhoto result is null");
            handleRequestPhotoFinish(request, -2, (Photo) null);
            return;
        }

        // isChange starts true and is cleared for codes 0 and -5. Code 1 reaches the save with
        // isChange still true and photo still null. The codes -7, -3 and unknown codes return
        // before the save, and the retry path delivers its own callbacks.
        boolean isChange = true;
        Photo photo = null;
        int resultCode = result.getResultCode();
        switch (resultCode) {
            case 0:
                photo = result.getArg();
                isChange = false;
                break;
            case -5:
                photo = new Photo();
                isChange = false;
                break;
            case -7:
            case -3:
                // retry if invalid token
                if (request.retryIfInvalidToken()) {
                    LogUtil.d(TAG, "requestPhoto retry if invalid token");
                    String newToken = getNewToken(service, request.token);
                    request.setToken(newToken);
                    requestPhotoFromNet(request, eTag);
                } else {
                    handleRequestPhotoFinish(request, resultCode, (Photo) null);
                }

                return;
            // Code 1 leaves photo null and isChange true, and still goes on to savePhotoToDB.
            case 1:
                break;
            default:
                LogUtil.d(TAG, "requestPhoto resultCode is unknown, resultCode：" + resultCode);
                handleRequestPhotoFinish(request, resultCode, (Photo) null);
                return;
        }

        // The save result decides whether the network code or -2 is reported; the photo is passed
        // along in both cases.
        if (savePhotoToDB(service, request.target, photo, isChange)) {
            handleRequestPhotoFinish(request, resultCode, photo);
        } else {
            handleRequestPhotoFinish(request, -2, photo);
        }
    }

    private void handleRequestPhotoFinish(ProfileRequest request, int resultCode, Photo photo) {
        LogUtil.d(TAG, "handleRequestPhotoFinish resultCode:" + resultCode);

        if (request != null) {
            request.requestCallback(resultCode, photo);
        }
    }

    /**
     * Follows the same order as requestProfile: the cached QR code is reported with 0, then
     * fetched with its ETag when needRequestNet() is true.
     */
    private void requestQRCode(ProfileRequest request) {
        LogUtil.d(TAG, "requestQRCode");
        try {
            QRCode qrCode = getQRCodeFromDB(service, request.target);
            handleRequestQRCodeFinish(request, 0, qrCode);
            if (request.needRequestNet()) {
                String eTag = qrCode == null ? null : qrCode.getEtag();
                requestQRCodeFromNet(request, eTag);
            } else {
                LogUtil.d(TAG, "requestQRCode no need request net");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "requestProfile", e);
            handleRequestQRCodeFinish(request, -2, (QRCode) null);
        }
    }

    private void requestQRCodeFromNet(ProfileRequest request, String eTag) {
        LogUtil.d(TAG, "requestQRCode eTag:" + eTag);
        Result<QRCode> result = getQRCodeFromNet(request.target, request.token, eTag);
        if (result == null) {
            LogUtil.d(TAG, "requestQRCode result is null");
            handleRequestQRCodeFinish(request, -2, (QRCode) null);
            return;
        }

        int resultCode = result.getResultCode();
        QRCode qrCode = null;
        switch (resultCode) {
            // Falls through into -5 as in the profile read: -5 saves an empty QRCode, and a failed
            // save is reported as -2.
            case 0:
                qrCode = result.getArg();
            case -5:
                if (resultCode == -5) {
                    qrCode = new QRCode();
                }

                if (saveQRCodeToDB(service, request.target, qrCode)) {
                    handleRequestQRCodeFinish(request, resultCode, qrCode);
                } else {
                    handleRequestQRCodeFinish(request, -2, qrCode);
                }

                break;
            // Renews the token and repeats the call with the same ETag while retryIfInvalidToken()
            // allows; otherwise the code is reported with a null QR code.
            case -7:
            case -3:
                // retry if invalid token
                if (request.retryIfInvalidToken()) {
                    LogUtil.d(TAG, "requestQRCode retry if invalid token");
                    String newToken = getNewToken(service, request.token);
                    request.setToken(newToken);
                    requestQRCodeFromNet(request, eTag);
                } else {
                    handleRequestQRCodeFinish(request, resultCode, qrCode);
                }

                break;
            default:
                LogUtil.d(TAG, "requestQRCode resultCode is unknown, resultCode：" + resultCode);
                handleRequestQRCodeFinish(request, resultCode, (QRCode) null);
        }
    }

    private void handleRequestQRCodeFinish(ProfileRequest request, int resultCode, QRCode qrCode) {
        LogUtil.d(TAG, "handleRequestQRCodeFinish resultCode:" + resultCode);

        if (request != null) {
            request.requestCallback(resultCode, qrCode);
        }
    }

    /**
     * A missing or empty value map ends with code 1. The stored details' ETag is read only when
     * the request validates ETags, so the write is sent against the cached version.
     */
    private void requestSetProfile(ProfileRequest request) {
        LogUtil.d(TAG, "requestSetProfile");

        try {
            Map<String, Object> value = request.value;
            if (value == null || value.isEmpty()) {
                LogUtil.d(TAG, "requestSetProfile value is null");
                handleSetProfileRequestFinish(request, 1);
                return;
            }

            String eTag = null;
            if (request.validateETag()) {
                LogUtil.d(TAG, "requestSetProfile validateETag");
                PersonDetails details = getPersonDetailsFromDB(service, request.target);
                eTag = details == null ? null : details.getEtag();
            }

            requestSetProfileToNet(request, value, eTag);
        } catch (Exception e) {
            LogUtil.e(TAG, "requestSetProfile", e);
            handleSetProfileRequestFinish(request, -2);
        }
    }

    private void requestSetProfileToNet(ProfileRequest request, Map<String, Object> value, String eTag) {
        LogUtil.d(TAG, "requestSetProfile eTag : " + eTag);
        // Checked again on every call because the -8 retry re-enters this method with the server's
        // ETag. Without validation no ETag is sent at all.
        if (!request.validateETag()) {
            LogUtil.d(TAG, "requestSetProfile no need validate eTag");
            eTag = null;
        }

        Result<PersonDetails> result = setPersonInfo(request.target, request.token, eTag, value);
        LogUtil.d(TAG, "requestSetProfile request.targe"+ request.target);
        if (result == null) {
            LogUtil.d(TAG, "requestSetProfile result is null");
            handleSetProfileRequestFinish(request, -2);
            return;
        }

        int resultCode = result.getResultCode();
        // On success, the stored details are rebuilt from the submitted map rather than from the
        // server reply, then saved. A failed save is reported as -2.
        if (resultCode == 0) {
            PersonDetails details = buildPersonDetails(value);
            if (savePersonDetailsToDB(service, request.target, details)) {
                handleSetProfileRequestFinish(request, resultCode);
            } else {
                LogUtil.d(TAG, "requestSetProfile save profile failed");
                handleSetProfileRequestFinish(request, -2);
            }
        } else if (resultCode == -8) {
            if (request.retryIfInvalidETag()) {
                LogUtil.d(TAG, "requestQRCode retry if invalid eTag");
                PersonDetails details = result.getArg();
                eTag = details == null ? null : details.getEtag();
                requestSetProfileToNet(request, value, eTag);
            } else {
                handleSetProfileRequestFinish(request, resultCode);
            }
        } else {
            LogUtil.d(TAG, "requestSetProfile result code no ok");
            handleSetProfileRequestFinish(request, resultCode);
        }
    }

    /**
     * The result code fills the first of the three callback arguments, with the other two fixed at
     * 1. handleSetPhotoRequestFinish puts it in the second slot instead.
     */
    private void handleSetProfileRequestFinish(ProfileRequest request, int resultCode) {
        LogUtil.d(TAG, "handleSetProfileRequestFinish resultCode:" + resultCode);

        if (request != null) {
            request.requestCallback(resultCode, 1, 1);
        }
    }

    private void requestSetPhoto(ProfileRequest request) {
        LogUtil.d(TAG, "requestSetPhoto");

        try {
            Map<String, Object> value = request.value;
            if (value == null || value.isEmpty()) {
                LogUtil.d(TAG, "requestSetPhoto value is null");
                handleSetPhotoRequestFinish(request, 1);
                return;
            }

            // remove() takes the photo out of request.value, so the map no longer holds it
            // afterwards. A missing value or one that is not a Photo ends with code 1.
            Object obj = value.remove("PROFILE_PHOTO");
            if (!(obj instanceof Photo)) {
                LogUtil.d(TAG, "requestSetPhoto value no contain photo or is null");
                handleSetPhotoRequestFinish(request, 1);
                return;
            }

            String eTag = null;
            if (request.validateETag()) {
                Photo photo = getPhotoFromDB(service, request.target);
                eTag = photo == null ? null : photo.getEtag();
            }

            requestSetPhotoToNet(request, (Photo) obj, eTag);
        } catch (Exception e) {
            LogUtil.e(TAG, "requestSetPhoto", e);
            handleSetPhotoRequestFinish(request, -2);
        }
    }

    /**
     * The ETag logic matches requestSetProfileToNet: it is dropped when validation is off, and
     * replaced by the reply's ETag on a -8 retry.
     */
    private void requestSetPhotoToNet(ProfileRequest request, Photo photo, String eTag) {
        LogUtil.d(TAG, "requestSetPhoto eTag : " + eTag);
        if (!request.validateETag()) {
            LogUtil.d(TAG, "requestSetPhoto no need validate eTag");
            eTag = null;
        }

        // Sends the photo's MIME type, data and encoding. On success, a non-empty ETag from the
        // reply is copied onto the photo before it is stored, so a later requestPhoto sends that
        // ETag from the cache.
        Result<Photo> result = setPersonPhoto(request.target, request.token, eTag, photo.getMimeType(), photo.getData(), photo.getEncoding());
        if (result == null) {
            LogUtil.d(TAG, "requestSetPhoto result is null");
            handleSetPhotoRequestFinish(request, -2);
            return;
        }

        int resultCode = result.getResultCode();
        if (resultCode == 0) {
            if (result.getArg() != null && !TextUtils.isEmpty(result.getArg().getEtag())) {
                photo.setEtag(result.getArg().getEtag());
            }
            boolean isSuccess = savePhotoToDB(service, request.target, photo);
            if (isSuccess) {
                handleSetPhotoRequestFinish(request, resultCode);
            } else {
                LogUtil.d(TAG, "requestSetPhoto save photo failed");
                handleSetPhotoRequestFinish(request, -2);
            }
        } else if (resultCode == -8) {
            if (request.retryIfInvalidETag()) {
                eTag = result.getArg() == null ? null : result.getArg().getEtag();
                requestSetPhotoToNet(request, photo, eTag);
            } else {
                handleSetPhotoRequestFinish(request, resultCode);
            }
        } else {
            LogUtil.d(TAG, "requestSetPhoto result code no ok");
            handleSetPhotoRequestFinish(request, resultCode);
        }
    }

    /**
     * Puts the result code in the second callback slot, with the first and third fixed at 1.
     */
    private void handleSetPhotoRequestFinish(ProfileRequest request, int resultCode) {
        LogUtil.e(TAG, "handleSetPhotoRequestFinish resultCode:" + resultCode);

        if (request != null) {
            request.requestCallback(1, resultCode, 1);
        }
    }

    /**
     * Blocks the calling worker thread until the ordered broadcast completes. The result data
     * starts as the invalid token, so if no receiver changes it, the old token comes back. The
     * final receiver stores the result in a one-element array, because the anonymous class can
     * only capture effectively final locals, then releases the zero-permit semaphore. If acquire
     * throws, whatever token[0] holds at that moment, possibly null, is returned.
     */
    private String getNewToken(Context context, String invalidToken) {
        Intent intent = new Intent(ACTION_GET_PROFILE_TOKEN).setPackage(context.getPackageName());
        intent.putExtra(EXTRA_INVALID_TOKEN, invalidToken);
        final String[] token = new String[1];
        final Semaphore semaphore = new Semaphore(0);
        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                token[0] = getResultData();
                LogUtil.d(TAG, "getNewToken token received:" + (token[0] != null));
                semaphore.release();
            }
        }, null, Activity.RESULT_OK, invalidToken, null);

        try {
            semaphore.acquire();
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }

        return token[0];
    }

    /**
     * Writes (3, 4) get HIGH, profile and QR code reads (0, 2) get NORMAL, and photo reads (1),
     * unknown codes and a null request get LOW.
     */
    private int calcPriority(ProfileRequest request) {
        int priority = PRIORITY_LOW;
        if (request != null) {
            if (request.requestCode == 3 || request.requestCode == 4) {
                priority = PRIORITY_HIGH;
            } else if (request.requestCode == 0 || request.requestCode == 2) {
                priority = PRIORITY_NORMAL;
            } else {
                priority = PRIORITY_LOW;
            }
        }

        return priority;
    }



    /**
     * Copies only the five known keys whose values have the matching model type. Other keys and
     * wrongly typed values are dropped, and a null or empty map gives null.
     */
    private static PersonDetails buildPersonDetails(Map<String, Object> value) {
        PersonDetails details = null;
        if (value != null && !value.isEmpty()) {
            details = new PersonDetails();
            Object obj = value.get("PROFILE_COMPANY_ADDR");
            if (obj instanceof CommAddr) {
                details.setCommAddr((CommAddr) obj);
            }

            obj = value.get("PROFILE_NAME");
            if (obj instanceof Name) {
                details.setName((Name) obj);
            }

            obj = value.get("PROFILE_BIRTHDAY");
            if (obj instanceof Birth) {
                details.setBirth((Birth) obj);
            }

            obj = value.get("PROFILE_ADDRESS");
            if (obj instanceof Address) {
                details.setAddress((Address) obj);
            }

            obj = value.get("PROFILE_CAREER");
            if (obj instanceof Career) {
                details.setCareer((Career) obj);
            }
        }

        return details;
    }


}
