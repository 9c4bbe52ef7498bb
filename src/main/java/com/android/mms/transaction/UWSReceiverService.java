package com.android.mms.transaction;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;

import com.android.mms.util.UserInfoHelper;
import com.android.mms.util.V3MessageUtil;
import com.obvalin.ngcc.logic.option.OptionUtils;
import com.obvalin.ngcc.utils.BitmapHelper;
import com.obvalin.ngcc.utils.FtUtil;
import com.obvalin.ngcc.utils.InternalEvent;
import com.obvalin.ngcc.utils.LocationXmlUtils;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;
import com.obvalin.ngcc.utils.UserInfoCache;
import com.obvalin.ngcc.utils.VcardUtils;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.args.ChatUri;
import com.obvalin.sdk.args.FetchFileMessageArg;
import com.obvalin.sdk.args.ReportMessageArg;
import com.obvalin.sdk.dapi.GroupManager;
import com.obvalin.sdk.dapi.LoginManager;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.enums.DirectedType;
import com.obvalin.sdk.enums.GroupEventType;
import com.obvalin.sdk.enums.GroupOpEnum;
import com.obvalin.sdk.enums.ReportType;
import com.obvalin.sdk.redenvelope.RedEnvelope;
import com.obvalin.sdk.result.ActionResult;
import com.obvalin.sdk.result.CapsResult;
import com.obvalin.sdk.result.ConfigResult;
import com.obvalin.sdk.result.FetchFileResult;
import com.obvalin.sdk.result.GroupOpResult;
import com.obvalin.sdk.result.MessageResult;
import com.obvalin.sdk.session.CloudfileSession;
import com.obvalin.sdk.session.EmoticonSession;
import com.obvalin.sdk.session.FTMessageSession;
import com.obvalin.sdk.session.Group;
import com.obvalin.sdk.session.GroupEventSession;
import com.obvalin.sdk.session.GroupListSession;
import com.obvalin.sdk.session.GroupSession;
import com.obvalin.sdk.session.RedBagSession;
import com.obvalin.sdk.session.ReportMessageSession;
import com.obvalin.sdk.session.TextMessageSession;
import com.obvalin.sdk.utils.JsonUtils;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.GroupProviderUtils;
import com.quavora.ucp.data.BlackNumberCache;
import com.quavora.ucp.data.Capability;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Direction;
import com.quavora.ucp.data.Groups;
import com.quavora.ucp.data.MessageHelper;
import com.quavora.ucp.data.MessageType;
import com.quavora.ucp.data.NotifyMsg;
import com.quavora.ucp.data.RcsConversation;
import com.quavora.ucp.data.Status;
import com.quavora.ucp.data.UCPUtils;
import com.quavora.ucp.data.UserInfo;
import com.quavora.ucp.provider.Urcs;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

/**
 * The service to run when receiving broadcasts from uws sdk. The work is
 * done on a background handler thread, off the broadcast receiver's main thread.
 */
public class UWSReceiverService extends Service {
    /**
     * Switch for the verbose Log calls in this class. Each guarded block checks it first, so
     * setting it to false silences them all while the NLog calls and the few unguarded Log calls
     * still run.
     */
    public static final boolean PRINT_LOG = true;

    /**
     * Intent action that makes the handler look up every contact that has a phone number and send
     * an option exchange for each of those numbers.
     */
    public static final String ACTION_FULL_UPDATE_OPTION = "com.obvalin.ngcc.UWSReceiverService.ACTION_FULL_UPDATE_OPTION";

    /**
     * Intent action that logs the current number out of the SDK and then clears LoginState.
     */
    public static final String ACTION_DO_LOGOUT = "com.obvalin.ngcc.UWSReceiverService.ACTION_DO_LOGOUT";

    /**
     * Handler bound to the worker looper. Every start intent is posted to it, so no handler method
     * runs on the main thread.
     */
    private ServiceHandler handler;
    /**
     * Looper of the worker thread, kept so onDestroy can stop it.
     */
    private Looper looper;
    /**
     * Gates the automatic file download in handleReceivedFt. The local output path is still
     * computed and stored on the message whether or not this is set.
     */
    private boolean autoFetch = false;

    @Override
    public void onCreate() {
        // To exclude heavy work out of UI thread
        HandlerThread thread = new HandlerThread("UWSReceiverService",
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread has to be started before getLooper, which waits until the looper has been
        // created.
        thread.start();

        this.looper = thread.getLooper();
        this.handler = new ServiceHandler(looper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (PRINT_LOG)
            Log.d("UWSReceiverService", "onStartCommand() startId:" + startId + ", intent:" + intent);

        // The start id goes in arg1 and the intent in obj, so handleMessage can report exactly
        // this start once its work is finished.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
        // After the process is killed, the system does not restart the service just to redeliver
        // intents. Queued work that was never handled is lost rather than replayed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the worker looper. Messages still waiting in its queue are removed and never
        // handled.
        looper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't need this one
        return null;
    }

    /**
     * Runs on the worker thread and turns each start message back into its start id and intent
     * before dispatching.
     */
    final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final int serviceId = msg.arg1;
            final Intent intent = (Intent) msg.obj;
            // There is nothing to route without an intent.
            if (intent == null)
                return;
            
            String action = intent.getAction();
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "Handler.handleMessage action: " + action + " intent: " + intent.toString());
            // Actions are compared as plain strings and the first match wins. An action that
            // matches nothing falls through to the finish call with no work done.
            if ("com.jalvezo.sdk.rongxin.broadcast.config_result".equals(action)) {
                handleConfigResult(intent);
            } else if ("com.jalvezo.sdk.rongxin.broadcast.group_info_session".equals(action)) {
                handleGroupNotify2(intent);
            } else if ("com.jalvezo.sdk.rongxin.broadcast.caps_result".equals(action)) {
                handleOptionCallback2(intent);
            } else if (ACTION_FULL_UPDATE_OPTION.equals(action)) {
                handleFullUpdateOptions2();
            } else if ("com.jalvezo.sdk.rongxin.broadcast.message_send_result".equals(action)) {
                handleSent2(intent);
            } else if ("com.jalvezo.sdk.rongxin.broadcast.message_fetch_result".equals(action)) {
            	// The same guard is repeated for the next four message actions. When no login
            	// number is set, the intent is dropped. The guard reports the start id itself
            	// because it returns before the shared finish call at the end.
            	if (TextUtils.isEmpty(LoginState.getNumber())) {
            		UWSReceiver.finishStartingService(UWSReceiverService.this, serviceId);
            		return;
            	}	
                handleFetchFileResult2(intent);
            } else if ("com.jalvezo.sdk.rongxin.broadcast.message_report_session".equals(action)) {
            	if (TextUtils.isEmpty(LoginState.getNumber())) {
            		UWSReceiver.finishStartingService(UWSReceiverService.this, serviceId);
            		return;
            	}	
                handleDelivered2(intent);
            } else if ("com.jalvezo.sdk.rongxin.broadcast.message_text_session".equals(action)) {
            	if (TextUtils.isEmpty(LoginState.getNumber())) {
            		UWSReceiver.finishStartingService(UWSReceiverService.this, serviceId);
            		return;
            	}	
                handleReceivedMessage2(intent);
            } else if ("com.jalvezo.sdk.rongxin.broadcast.message_file_session".equals(action)) {
            	if (TextUtils.isEmpty(LoginState.getNumber())) {
            		UWSReceiver.finishStartingService(UWSReceiverService.this, serviceId);
            		return;
            	}	
                handleReceivedFt(intent);
            } else if ("com.jalvezo.sdk.rongxin.broadcast.message_file_progress_session".equals(action)) {
            	if (TextUtils.isEmpty(LoginState.getNumber())) {
            		UWSReceiver.finishStartingService(UWSReceiverService.this, serviceId);
            		return;
            	}	
                handleFtProgress(intent);
            } else if ("com.jalvezo.sdk.rongxin.broadcast.message_public_session".equals(action)) {
                handlePublicMessage(intent);
            } else if ("com.jalvezo.sdk.rongxin.broadcast.message.message_card_session".equals(action)) {
                handleCardMessage(intent);
            } else if ("com.jalvezo.sdk.rongxin.broadcast.message_vemoticon_session".equals(action)) {
                handleEmoticonMessage(intent);
            } else if ("com.jalvezo.sdk.rongxin.broadcast.message_cloudfile_session".equals(action)) {
                handleCloudFileMessage(intent);
            } else if ("com.jalvezo.sdk.rongxin.broadcast.group_list_session".equals(action)) {
                handleGroupList2(intent);
            } else if ("com.jalvezo.sdk.rongxin.broadcast.group_op_result".equals(action)) {
                handleGroupOpResult(intent);
            } else if ("com.jalvezo.sdk.rongxin.broadcast.group_event_session".equals(action)) {
                handleGroupEvent(intent);
            } else if (ACTION_DO_LOGOUT.equals(action)) {
                handleLogout(intent);
            } else if ("com.jalvezo.sdk.rongxin.broadcast.message.message_redbag_session".equals(action)) {
                handleRedEnvelope(intent);
            }
            // Reports this start id as done once the routed handler has returned.
            UWSReceiver.finishStartingService(UWSReceiverService.this, serviceId);
        }
    }

    /**
     * Applies a configuration result. Only errorCode 200 is acted on, and in that case the version
     * is always written to preferences. The login number, token and IMPI are written only when
     * that version is neither "-1" nor "-2".
     */
    private void handleConfigResult(Intent intent) {
        ConfigResult result = (ConfigResult) BroadcastActions.getResult(intent);
        if (result.errorCode == 200) {
            String newVersion = result.version;
            SharedPreferencesUtil.setDmVersion(newVersion);

            // Worked case: for version "-1" the version string is saved, but the number, token and
            // IMPI keep whatever values LoginState and preferences already had.
            if (!(newVersion.equals("-1") || newVersion.equals("-2"))) {
                LoginState.setNumber(result.number);
                LoginState.setDmToken(result.token);
                SharedPreferencesUtil.setIMPI(result.impi);
            }
        }
    }

    /**
     * Asks the SDK to log out the current number. Any exception is logged and swallowed, so
     * LoginState.logout below runs in every case and local state ends up logged out even if the
     * SDK call failed.
     */
    private void handleLogout(Intent intent) {
        try {
            LoginManager.logout(LoginState.getNumber(), null);
        } catch (Exception e) {
            NLog.e("UWSReceiverService", e);
        }
        LoginState.logout();
    }

    /**
     * Applies group operation results. Only a 200 result for create, join or exit changes local
     * data; every other operation or error code is only logged.
     */
    private void handleGroupOpResult(Intent intent) {
        GroupOpResult result = (GroupOpResult) BroadcastActions.getResult(intent);
        if (PRINT_LOG)
            Log.v("UWSReceiverService", "handleGroupOpResult, op=" + result.op);
        // For a created group, a conversation and a notification are inserted for the new group
        // uri and subject, owned by the current login number.
        if (result.op == GroupOpEnum.CREATE_GROUP.value() && result.errorCode == 200) {
            GroupProviderUtils.insertGroupCreateConvAndNtf(this, result.groupUri, result.subject, LoginState.getNumber());
        }
        if (result.op == GroupOpEnum.JOIN_GROUP.value() && result.errorCode == 200) {
            GroupProviderUtils.insertGroupJoinConvAndNtf(this, result.groupUri);
        }
        // Leaving a group removes both the group row and its conversation for that uri, in that
        // order.
        if (result.op == GroupOpEnum.EXIT_GROUP.value() && result.errorCode == 200) {
            Groups.deleteGroup(this, result.groupUri);
            RcsConversation.delete(this, result.groupUri);
        }
    }

    /**
     * Handles the server's group list. Only full-sync lists are applied; other sync modes return
     * without changes. Each listed group is written locally and then subscribed, in that order.
     */
    private void handleGroupList2(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            if (PRINT_LOG)
                Log.w("UWSReceiverService", "handleGroupList() invalid extras:" + extras);
            return;
        }

        // The session is read from the "session" extra. A missing value or one of the wrong type
        // is logged and ignored.
        Object param = extras.getParcelable("session");
        if (param == null) {
            if (PRINT_LOG)
                Log.w("UWSReceiverService", "handleGroupList() invalid session:" + param);
            return;
        }
        if (!(param instanceof GroupListSession)) {
            if (PRINT_LOG)
                Log.w("UWSReceiverService", "handleGroupList() invalid session:" + param);
            return;
        }
        GroupListSession session = (GroupListSession) param;
        if (PRINT_LOG)
            Log.v("UWSReceiverService", "handleGroupList() session:" + session);
        // A full-sync list with a null groups array is treated as nothing to apply.
        if (session.syncMode == GroupListSession.SYNCMODE_FULL) {
            if (session.groups == null) {
                if (PRINT_LOG)
                    Log.w("UWSReceiverService", "handleGroupList() have no group info, session.groups:" + session.groups);
                return;
            }
            for (Group group : session.groups) {
                // Only the uri and subject are copied into a fresh GroupSession. Every other field
                // stays at its default when createOrUpdateGroup stores it.
                GroupSession groupSession = new GroupSession();
                groupSession.groupUri = group.uri;
                groupSession.subject = group.subject;
                String owner = LoginState.getNumber();
                // create or update the group in local database
                Groups.createOrUpdateGroup(this, groupSession, owner);
                // subscribe the group
                try {
                    // Subscribe failures are caught per group, so one failing group does not stop
                    // the rest of the list.
                    GroupManager.subGroup(owner, group.uri, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores a single group's info session as it arrives, creating or updating the local group row
     * under the current login number.
     */
    private void handleGroupNotify2(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            if (PRINT_LOG)
                Log.w("UWSReceiverService", "handleGroupNotify() invalid extras:" + extras);
            return;
        }

        Object param = extras.getParcelable("session");
        if (param == null) {
            if (PRINT_LOG)
                Log.w("UWSReceiverService", "handleGroupNotify() invalid session:" + param);
            return;
        }
        if (!(param instanceof GroupSession)) {
            if (PRINT_LOG)
                Log.w("UWSReceiverService", "handleGroupNotify() invalid session:" + param);
            return;
        }
        GroupSession session = (GroupSession) param;
        if (PRINT_LOG)
            Log.v("UWSReceiverService", "handleGroupNotify() session:" + session);

        // create or update the group in local database
        String owner = LoginState.getNumber();
        // The whole session object is passed in, unlike handleGroupList2, which copies only the
        // uri and subject.
        Groups.createOrUpdateGroup(this, session, owner);
    }

    /**
     * Handles group events by type. BOOTED and DISMISSED go to the shared group event handler with
     * the current number. INVITED becomes a notify message carrying the group uri, subject and
     * inviting source. Any other event type is ignored.
     */
    private void handleGroupEvent(Intent intent) {
        GroupEventSession session = (GroupEventSession) BroadcastActions.getSession(intent);
        if (session.eventType == GroupEventType.BOOTED.value() || session.eventType == GroupEventType.DISMISSED.value()) {
            GroupProviderUtils.handleGroupEventSession(this, session, LoginState.getNumber());
        } else if (session.eventType == GroupEventType.INVITED.value()) {
            NotifyMsg.insert(this, session.groupUri, session.subject,
                    session.source, LoginState.getNumber());
        }
    }

    /**
     * Stores one contact's capability result. The number is normalised to international form
     * first, so one contact maps to one capability row however the SDK formatted it.
     */
    private void handleOptionCallback2(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleOptionCallback() invalid extras:" + extras);
            return;
        }

        // The result must be a CapsResult; anything else is logged and ignored.
        ActionResult param = BroadcastActions.getResult(intent);
        if (param == null) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleOptionCallback() invalid session:" + param);
            return;
        }
        if (!(param instanceof CapsResult)) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleOptionCallback() invalid session:" + param);
            return;
        }
        CapsResult session = (CapsResult) param;

        // Always use international strings
        String dealedNumber = NgccTextUtils.getInternationalNumber(OptionUtils.dealPhoneNum(session.number));

        // An empty normalised number gives no row to key on, so the result is dropped with an
        // error log.
        if (TextUtils.isEmpty(dealedNumber)) {
        	NLog.e("UWSReceiverService", "dealedNumber is null: " + session.number);
        	return;
        }
        if (PRINT_LOG)
            Log.v("UWSReceiverService", "handleOptionCallback() number:" + session.number
                    + ", errorCode:" + session.errorCode);
        // Codes 200 and 480 both carry capabilities, stored as one long value per number. Code 404
        // deletes the number's entry. Any other code leaves the stored value unchanged, so for
        // example a 408 timeout keeps the previous capabilities.
        if (session.errorCode == 200 || session.errorCode == 480) {
            long longCap = OptionUtils.getLongCapability(session);

            Capability.insertOrUpdate(this, dealedNumber, longCap);
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleOptionCallback() number:" + session.number
                        + ", errorCode:" + session.errorCode + ", longCap:" + longCap);
        } else if (session.errorCode == 404) {
            Capability.delete(this, dealedNumber);
        }
    }

    /**
     * Does nothing unless the user is registered. Otherwise it reads the number of every contact
     * that has one, normalises and de-duplicates them, sends an option exchange per number, and
     * records the time of this pass.
     */
    private void handleFullUpdateOptions2() {
        if (LoginState.isRegistered()) {
            Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
                    new String[] {
                        Phone.NUMBER
                    },
                    Phone.HAS_PHONE_NUMBER + "= ?",
                    new String[] {
                        "1"
                    }, null);
            // A HashSet drops repeats, for example the same number stored on two contacts, or two
            // local formats that normalise to the same international string.
            HashSet<String> numbers = new HashSet<String>();
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        numbers.add(NgccTextUtils
                                .getInternationalNumber(cursor.getString(0)));
                    }
                } finally {
                    // Closing in finally keeps the cursor from leaking if reading a row throws.
                    cursor.close();
                }
            }
            // One request is issued per distinct number. An empty contact list issues none but
            // still updates the stored time below.
            for (String number : numbers) {
                // always build options with the international number
                OptionUtils.optionExchange(number);
            }

            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleFullUpdateOptions() numbers:" + numbers.toString());
            // The time is saved once the requests have been issued, not when their results arrive.
            SharedPreferencesUtil.saveOptionUpdateTime(this, System.currentTimeMillis());
        }
    }

    /**
     * Applies the result of a send. A result that carries a file path is passed to the file-result
     * handler; otherwise the error code decides the message's new status, looked up by imdnId.
     */
    private void handleSent2(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleSent() invalid extras:" + extras);
            return;
        }

        ActionResult param = BroadcastActions.getResult(intent);
        if (param == null) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleSent() invalid session:" + param);
            return;
        }
        if (!(param instanceof MessageResult)) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleSent() invalid session:" + param);
            return;
        }
        final MessageResult result = (MessageResult) param;
        // A send result with a non-empty file path is handled as a finished or failed file
        // transfer by handleFetchFileResult2, which reads the same intent again.
        if (!TextUtils.isEmpty(result.filePath)) {
            handleFetchFileResult2(intent);
            return;
        }
        // Code -2 is logged and ignored, leaving the message status as it was.
        if (result.errorCode == -2) {
            Log.d("UWSReceiverService", "handleSent() receive tx error");
            return;
        }
        // 500, 408 and 404 all mark the message failed, and 200 marks it sent. Any other code, for
        // example 202, changes nothing, and only the log below runs.
        if (result.errorCode == 500 || result.errorCode == 408 || result.errorCode == 404) {
            MessageHelper.changeStatus(this, result.imdnId, Status.failed);
        } else if (result.errorCode == 200) {
            MessageHelper.changeStatus(this, result.imdnId, Status.sent);
        }
        if (PRINT_LOG)
            Log.v("UWSReceiverService", "handleSent() session.imdnId:" + result.imdnId
                    + ", status:" + result.errorCode);
    }

    /**
     * Applies a report session for a sent message, keyed by imdnId. The report type decides
     * whether the id is replaced, the message is marked delivered over IP or over SMS, or it is
     * marked failed.
     */
    private void handleDelivered2(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleDelivered() invalid extras:" + extras);
            return;
        }

        Object param = extras.getParcelable("session");
        if (param == null) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleDelivered() invalid session:" + param);
            return;
        }
        if (!(param instanceof ReportMessageSession)) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleDelivered() invalid session:" + param);
            return;
        }
        ReportMessageSession session = (ReportMessageSession) param;
        // The three fields are copied out because each report type uses a different mix of them.
        // reportValue is used only by UPDATE_MSG_ID.
        int reportType = session.reportType;
        String imdnId = session.imdnId;
        String reportValue = session.reportValue;
        NLog.d("UWSReceiverService", "session.reportType  is " + reportType);
        NLog.d("UWSReceiverService", "session.imdnId  is " + imdnId);
        NLog.d("UWSReceiverService", "session.reportValue  is " + reportValue);
        // UPDATE_MSG_ID renames the stored imdnId to reportValue, so later reports and fetch
        // results must use the new id to find the row.
        if (reportType == ReportType.UPDATE_MSG_ID.value()) {
            MessageHelper.changeImdnId(this, imdnId, reportValue);
        } else if (reportType == ReportType.DELIVERED.value()) {
            // The broadcast's owner decides the type recorded for the delivered message: a V3
            // owner gives V3IP and any other owner gives RCSIP. The status then becomes received.
            if (LoginState.isV3Number(BroadcastActions.getOwner(intent))) {
            	MessageHelper.changeMessageType(this, imdnId, MessageType.V3IP);
            } else {
            	MessageHelper.changeMessageType(this, imdnId, MessageType.RCSIP);
            }
            MessageHelper.changeStatus(this, imdnId, Status.received);
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleDelivered() session.imdnId:" + imdnId);
        } else if (reportType == ReportType.DELIVEREDSMS.value()) {
            // SMS delivery follows the same owner rule, using the free-SMS message types instead.
            if (LoginState.isV3Number(BroadcastActions.getOwner(intent))) {
            	MessageHelper.changeMessageType(this, imdnId, MessageType.V3FREESMS);
            } else {
            	MessageHelper.changeMessageType(this, imdnId, MessageType.RCSFREESMS);
            }
            MessageHelper.changeStatus(this, imdnId, Status.received);
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleDeliveredSMS() session.imdnId:" + imdnId);
        } else if (reportType == ReportType.SMSFREQUENCY.value()) {
            // A frequency report marks the message failed and leaves its type as it was.
            MessageHelper.changeStatus(this, imdnId, Status.failed);
        }
        
    }

    /**
     * Stores an incoming or self-sent file message. It drops public account chats and duplicates,
     * fills in type-specific details such as location label, vCard name, audio duration or picture
     * display size, and decides whether a local file is needed. It then inserts the row unless V3
     * name resolution parks it as pending, and finally sends a report, an optional fetch and a
     * notification.
     */
    private void handleReceivedFt(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleReceivedFT() no extras:" + extras);
            return;
        }
        final Parcelable session = BroadcastActions.getSession(intent);
        if (session == null) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleReceivedFT() invalid messageSession:" + session);
            return;
        }
        if (!(session instanceof FTMessageSession)) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleReceivedFT() invalid messageSession:" + session);
            return;
        }
        FTMessageSession messageSession = (FTMessageSession) session;
        if (PRINT_LOG)
            Log.v("UWSReceiverService", "handleReceivedFT() chatType:"
                    + messageSession.chatType + ", contentType:" + messageSession.contentType
                    + ", session:" + messageSession + ", isSilence:" + messageSession.isSilence);

        // File messages in public account chats are not stored by this handler.
        if (messageSession.chatType == ChatType.PUBLICACCOUNT.value()) {
            return;
        }

        final ChatInfo chatInfo = MessageHelper.fromFtMessageSession(messageSession);
        String owner = BroadcastActions.getOwner(intent);
        // A message whose sender is the current user is stored as outgoing rather than incoming.
        if (isSelfSentMessage(owner, 
        			messageSession.chatType, messageSession.from, messageSession.to)) {
            chatInfo.setDirection(Direction.Out);
        }
        final boolean isSilence = messageSession.isSilence;
        // Computed before resolveTargetName can rewrite msgFrom, so this checks the sender exactly
        // as the session delivered it.
        final boolean isBlockedSender = isBlockedSender(chatInfo);
        // Silent messages are stored already seen and read, and the notification step below is
        // skipped for them.
        if (isSilence) {
            chatInfo.setIsSeen(true);
            chatInfo.setIsRead(true);
        }

        // Duplicates by imdnId are dropped before any file work or insert, so a repeated broadcast
        // leaves one row.
        if (MessageHelper.isMessageExist(getBaseContext(), chatInfo.getImdnId())) {
        	Log.d("UWSReceiverService", "imdnid is already exist, return.");
        	return;
        }
        // Only location, vCard, audio and picture content gets extra details here; every other
        // type goes straight to the fetch decision.
        ContentType ctype = chatInfo.getContentType();
        if (ctype == ContentType.LOCATION) {
            // For a location, the label of the first parsed event becomes the location text. A
            // null or empty event list leaves it unset.
            List<InternalEvent> events = LocationXmlUtils.readLocationFromXml(chatInfo.getContent());
            if (events != null && events.size() > 0) {
                chatInfo.setLocation(events.get(0).getProp("label"));
            }
        } else if (ctype == ContentType.VCARD) {
            // For a vCard, the content is read with readVcardfile, parsed, and the contact name
            // from it becomes the message subject.
            chatInfo.setSubject(VcardUtils.getVcarName(
                    VcardUtils.parseVcard(FtUtil.readVcardfile(chatInfo.getContent()))));
        } else if (ctype == ContentType.AUDIO) {
            // For audio, the duration text comes from the session's file path.
            chatInfo.setDuration(UCPUtils.getDurationDescription(messageSession.filePath));
        } else if (ctype == ContentType.PICTURE) {
            // The full file is preferred whenever its path is present. The thumbnail path is used
            // only when no file path came with the session.
            String resizePath = messageSession.thumbnailPath;
            if (!TextUtils.isEmpty(messageSession.filePath)) {
                resizePath = messageSession.filePath;
            }
            // When neither path is present no file info is set, and the later fetch decision still
            // applies.
            if (!TextUtils.isEmpty(resizePath)) {
                int width, height;
                // Only the image bounds are read here, so the bitmap is not decoded. A null result
                // skips the file info entirely.
                BitmapFactory.Options boundOpts = BitmapHelper.getBoundOpts(resizePath);
                if (boundOpts != null) {
                    width = boundOpts.outWidth;
                    height = boundOpts.outHeight;
                    // Worked case for a thumbnail: 120x160 becomes height max(160,640)=640 and
                    // width 120*640/160=480. A 200x100 one becomes 640x320. A 800x600 one stays
                    // 800x600, because the larger side already exceeds 640.
                    if (resizePath.equals(messageSession.thumbnailPath)) {
                        // Scale the long side up to at least 640, and scale the other to keep aspect ratio
                        if (boundOpts.outHeight > boundOpts.outWidth) {
                            height = Math.max(boundOpts.outHeight, 640);
                            width = (int) ((float) boundOpts.outWidth * ((float) height / (float) boundOpts.outHeight));
                        } else {
                            width = Math.max(boundOpts.outWidth, 640);
                            height = (int) ((float) boundOpts.outHeight * ((float) width / (float) boundOpts.outWidth));
                        }
                    }

                    NLog.d("UWSReceiverService", "input size:" + width + "," + height);
                    // The bubble size is derived from these dimensions and stored as the file info
                    // string, so the list can reserve space before the image loads.
                    BitmapHelper.ImageSize imageSize = BitmapHelper.calculateMessageImageSize(width, height);
                    NLog.d("UWSReceiverService", "output size:" + imageSize.width + "," + imageSize.height);
                    chatInfo.setFileInfo(FtUtil.getFileInfo(imageSize.width, imageSize.height));
                    NLog.d("UWSReceiverService", "set FIle info: " + chatInfo.getFileInfo());
                }
            }
        }

        // This starts as whether the session has a file path and is then recomputed. Pictures,
        // videos and other files need a local file when no path came with the session or the
        // converted message is not finished. Every other type never does. Example: a picture that
        // has a path and is finished needs none, while a video with no path does.
        boolean isNeedToFetchFile = !TextUtils.isEmpty(messageSession.filePath);

        // auto fetch images, videos and other files that are not complete yet
        if ((ctype == ContentType.PICTURE ||
                ctype == ContentType.VIDEO ||
                ctype == ContentType.OTHER) && (!isNeedToFetchFile || !chatInfo.getIsfinish())) {
            isNeedToFetchFile = true;
        } else {
            isNeedToFetchFile = false;
        }

        // The path is set only when a local file is needed; otherwise it stays null for the fetch
        // call.
        File outputFile = null;
        if (isNeedToFetchFile) {
            // The extension is taken from the last dot of the file name, so "a.b.jpg" gives ".jpg"
            // and "notes" gives none.
            String ext = "";
            if (!TextUtils.isEmpty(chatInfo.getFilename())
                    && chatInfo.getFilename().lastIndexOf(".") > -1) {
                ext = chatInfo.getFilename().substring(
                        chatInfo.getFilename().lastIndexOf("."));
            }
            // The local file is named by imdnId plus extension. The generated fallback name is
            // used only when both parts are empty.
            String name = chatInfo.getImdnId() + ext;
            if (TextUtils.isEmpty(name)) {
                name = FtUtil.getFileName(ctype);
            }
            outputFile = new File(FtUtil.getThumbnailOutputFilePath(), name);
            // The row is inserted already pointing at the path where the fetched file will be
            // written.
            chatInfo.setFilepath(outputFile.getAbsolutePath());
        }
        final File finalOutputFile = outputFile;

        // The owner is always the login number, even for V3 messages. The V3 owner string is
        // derived from it below when SDK calls need it.
        chatInfo.setOwner(LoginState.getNumber());
        boolean bContinue = true;

        NLog.d("UWSReceiverService", "BroadcastActions.getOwner(intent) is " + BroadcastActions.getOwner(intent));
        NLog.d("UWSReceiverService", "LoginState.getOwnerV3() is " + LoginState.getOwnerV3());
        // For a V3 owner, the user ids in from and to must be turned into names before storage.
        // When resolveTargetName returns false, the message has been queued as pending and is not
        // inserted here.
        if (LoginState.isV3Number(BroadcastActions.getOwner(intent))) {
        	chatInfo.setMessageType(MessageType.V3IP);
        	bContinue = resolveTargetName(getBaseContext(), chatInfo);
        } else {
        	chatInfo.setMessageType(MessageType.RCSIP);
        }

        // Report, fetch and notification happen only after a successful resolve, all after the
        // insert.
        if (bContinue) {
        	final Uri uri = MessageHelper.insertMessage(getContentResolver(), chatInfo);
        	
        	// The peer address is computed from the stored from, to, chat type, direction and
        	// content type, and is used to address the fetch request.
        	String from = MessageHelper.getContactUri(chatInfo.getMsgFrom(), 
        										chatInfo.getMsgTo(), 
        										chatInfo.getChatType(),
        										chatInfo.getDirection(),
        										chatInfo.getContentType());
        	ChatUri chatUri = new ChatUri(ChatType.fromInt(messageSession.chatType), from);
        	String myinfo = "";
        	
        	// SDK calls made for V3 messages are sent as the V3 owner string derived from the
        	// login number; all others use the login number itself.
        	if (chatInfo.getMessageType() == MessageType.V3IP) {
        		myinfo = LoginState.getOwnerV3(chatInfo.getOwner());
        	} else {
        		myinfo = chatInfo.getOwner();
        	}
        	
        	// A delivery report is sent back to the sender only when the session asks for one,
        	// using the session's own imdnId and directed type.
        	if (messageSession.needReport) {
        		sendDeliveryReport(myinfo, messageSession.from, messageSession.imdnId, messageSession.directedType);
        	}
        	// Errors from the fetch request are caught and printed, so the notification below is
        	// still sent.
        	if (autoFetch && isNeedToFetchFile) {
        		try {
        			if (chatInfo.getChatType().equals(ChatType.PUBLICACCOUNT)) {
        				FetchFileMessageArg reportArg = new FetchFileMessageArg(chatInfo.getImdnId(), 
        						ContentType.fromInt(messageSession.contentType),
                                finalOutputFile, 0, messageSession.fileSize, chatInfo.getContent());
                        RCSMessageManager.fetchHttpFile(myinfo, reportArg, null);
                        if (PRINT_LOG)
                            Log.v("UWSReceiverService", "handleReceivedFT() auto fetch file, arg:"
                                    + reportArg.toString());
        			} else {
        				FetchFileMessageArg reportArg = new FetchFileMessageArg(chatInfo.getImdnId(), 
        						chatUri,
        						ContentType.fromInt(messageSession.contentType),
        						finalOutputFile, messageSession.transferId, 0, messageSession.fileSize, 
        						messageSession.hash);
        				RCSMessageManager.fetchFile(myinfo, reportArg, null);
        				if (PRINT_LOG) {
        					Log.v("UWSReceiverService", "handleReceivedFT() auto fetch file, arg:"
        						+ reportArg.toString());
        				}
        			}
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}

        	// The thread id comes from the inserted row's uri. Silent messages and messages from a
        	// blocked single-chat sender produce no indicator.
        	if (!isSilence && !isBlockedSender) {
        		final long threadId = NotificationHelper.getRcsThreadId(this, uri);
        		if (PRINT_LOG)
        			Log.v("UWSReceiverService", "handleReceivedMessage() threadId:" + threadId);
        		NotificationHelper.sendNewRcsMessageIndicator(this, threadId, false);
        	}
        }
    }

    /**
     * True only for a single chat whose msgFrom is in the black number cache. Group and other chat
     * types are never treated as blocked, and a null ChatInfo gives false.
     */
    private boolean isBlockedSender(ChatInfo chatInfo) {
        return chatInfo != null
                && chatInfo.getChatType() == ChatType.SINGLE
                && BlackNumberCache.isBlackNumber(chatInfo.getMsgFrom());
    }

    /**
     * Stores an incoming or self-sent text message. It follows the shared flow and also raises a
     * mention indicator when the message mentions the user.
     */
    private void handleReceivedMessage2(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleReceivedMessage() invalid extras:" + extras);
            return;
        }
        Object param = extras.getParcelable("session");
        if (param == null) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleReceivedMessage() invalid session:" + param);
            return;
        }
        if (!(param instanceof TextMessageSession)) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleReceivedMessage() invalid session:" + param);
            return;
        }
        final TextMessageSession session = (TextMessageSession) param;
        if (PRINT_LOG)
            Log.v("UWSReceiverService", "handleReceivedMessage() chatType:" + session.chatType
                    + ", content:" + session.content + ", isSilence:" + session.isSilence);
        // Text messages in public account chats are not stored by this handler.
        if (session.chatType == ChatType.PUBLICACCOUNT.value()) {
            return;
        }

        // Unlike the file handler, the duplicate check here runs before the self-sent direction is
        // applied; an existing imdnId returns early either way.
        final ChatInfo chatInfo = MessageHelper.fromTextMessageSession(session);
        if (MessageHelper.isMessageExist(getBaseContext(), chatInfo.getImdnId())) {
        	Log.d("UWSReceiverService", "imdnid is already exist, return.");
        	return;
        }
        if (isSelfSentMessage(BroadcastActions.getOwner(intent), 
        						session.chatType, session.from, session.to)) {
        	chatInfo.setDirection(Direction.Out);
        }
        final boolean isSilence = session.isSilence;
        if (isSilence) {
            chatInfo.setIsSeen(true);
            chatInfo.setIsRead(true);
        }

        // V3 handling below matches the file path: the type is chosen from the broadcast owner,
        // and a false resolve means the message was queued as pending.
        chatInfo.setOwner(LoginState.getNumber());
        boolean bContinue = true;
        NLog.d("UWSReceiverService", "BroadcastActions.getOwner(intent) is " + BroadcastActions.getOwner(intent));
        NLog.d("UWSReceiverService", "LoginState.getOwnerV3() is " + LoginState.getOwnerV3());
        if (LoginState.isV3Number(BroadcastActions.getOwner(intent))) {
        	chatInfo.setMessageType(MessageType.V3IP);
        	bContinue = resolveTargetName(getBaseContext(), chatInfo);
        } else {
        	chatInfo.setMessageType(MessageType.RCSIP);
        }

        if (bContinue) {
        	final Uri uri = MessageHelper.insertMessage(getContentResolver(), chatInfo);
        	String myinfo = "";
        	if (chatInfo.getMessageType() == MessageType.V3IP) {
        		myinfo = LoginState.getOwnerV3(chatInfo.getOwner());
        	} else {
        		myinfo = chatInfo.getOwner();
        	}
        	if (session.needReport) {
        		sendDeliveryReport(myinfo, session.from, session.imdnId, session.directedType);
        	}
        	// The message id is the numeric last segment of the insert uri, or -1 when the insert
        	// returned no uri.
        	final long messageId = (uri == null) ? -1 : ContentUris.parseId(uri);

        	final long threadId = NotificationHelper.getRcsThreadId(this, uri);
        	if (PRINT_LOG)
        		Log.v("UWSReceiverService", "handleReceivedMessage() threadId:" + threadId
        			+ " messageId:" + messageId);
        	// The blocked check reads msgFrom as it stands after resolveTargetName. This indicator
        	// call also carries the message id.
        	if (!isSilence && !isBlockedSender(chatInfo)) {
        		NotificationHelper.sendNewRcsMessageIndicator(this, threadId, messageId, false);
        		// A message that mentions the user also gets a group mention indicator keyed by
        		// the message id.
        		if (MessageUtil.checkMentionMe(chatInfo)) {
        			NotificationHelper.sendNewGroupMentionMessageIndicator(this, messageId);
        		}
        	}
        	if (PRINT_LOG)
        		Log.v("UWSReceiverService", "handleReceivedMessage() session:" + session);
        }
    }

    private void handleCardMessage(Intent intent) {
    }

    private void handlePublicMessage(Intent intent) {
    }

    /**
     * Sends a DELIVERED report for imdnId back to from, as the given owner. Any Throwable is
     * logged and swallowed, so a failed report never stops the caller from notifying.
     */
    private void sendDeliveryReport(String owner, String from, String imdnId, int directedType) {
        if (PRINT_LOG) {
            Log.v("UWSReceiverService", "sendReport() imdnId:" + imdnId + ", from:" + from);
        }
        try {
            // The int directed type from the session is converted to its enum here.
            ReportMessageArg session = new ReportMessageArg(from, imdnId,
                    ReportType.DELIVERED, DirectedType.fromInt(directedType));
            RCSMessageManager.sendReportMessage(owner, session, null);
        } catch (Throwable e) {
            NLog.e("UWSReceiverService", e);
        }
    }

    /**
     * Stores transfer progress for one file message. Only FILE_PROGRESS reports are applied; other
     * report types are ignored.
     */
    private void handleFtProgress(Intent intent) {
        final ReportMessageSession reportSession = (ReportMessageSession) BroadcastActions
                .getSession(intent);
        if (reportSession != null && reportSession.reportType == ReportType.FILE_PROGRESS.value()) {
            ContentValues values = new ContentValues();
            // The part before the first slash is saved as FILERANGE for the row with this imdnId.
            // For example, "2048/10240" stores "2048".
            String[] pairs = reportSession.reportValue.split("/");
            String range = pairs[0];
            values.put("FILERANGE", range);

            getContentResolver().update(Urcs.ChatInfo.CONTENT_URI, values,
                    "IMDN_ID=?", new String[] {
                        reportSession.imdnId
                    });
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleFtProgress imdn:" + reportSession.imdnId
                        + " range:" + range + " action:" + intent.getAction());
        }
    }

    /**
     * Applies the outcome of a file fetch or file send. Code 200 marks the row finished and stores
     * the local path as CONTENT, adding a middle-size copy and FILE_INFO for large pictures. Code
     * 500 marks it unfinished. Any other code changes nothing.
     */
    private void handleFetchFileResult2(Intent intent) {
        ActionResult param = BroadcastActions.getResult(intent);
        if (param == null) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleFetchFileResult() invalid session:" + param);
            return;
        }
        if (!(param instanceof FetchFileResult) && !(param instanceof MessageResult)) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleFetchFileResult() invalid session:" + param);
            return;
        }
        // These defaults are overwritten by one of the two branches below, because the type check
        // above admits only those two result types.
        int errorCode = 0;
        String imdnId = "";
        String filePath = "";
        if (param instanceof FetchFileResult) {
            FetchFileResult fetchResult = (FetchFileResult) param;
            errorCode = fetchResult.errorCode;
            imdnId = fetchResult.imdnId;
            filePath = fetchResult.filePath;
        } else if (param instanceof MessageResult) {
            MessageResult msgResult = (MessageResult) param;
            errorCode = msgResult.errorCode;
            imdnId = msgResult.imdnId;
            filePath = msgResult.filePath;
        }
        NLog.i("UWSReceiverService", "imdnId is " + imdnId
        		+ ", errorCode is " + errorCode
        		+ ", filePath is " + filePath);
        // values stays null for any code other than 200 or 500, and that decides whether an update
        // is issued at all.
        ContentValues values = null;
        if (errorCode == 200) {
            values = new ContentValues();
            values.put("ISFINISH", true);
            values.put("CONTENT", filePath);
            final ChatInfo chatinfo = MessageHelper.loadChatInfo(this, imdnId);
            String fileInfo = "";
            // Worked case: a 300 KB picture exceeds 200*1024 = 204800 bytes and gets the extra
            // copy, while a 150 KB picture and any non-picture skip it. The stored message
            // supplies the type and size.
            if (chatinfo.getContentType().equals(ContentType.PICTURE) &&
                    chatinfo.getFilesize().intValue() > 200 * 1024) {
                // Large pictures also get a middle size copy
                Bitmap thumb = BitmapHelper.decodeSampledBitmapFromFS(filePath, 1024, 1024);
                if (null != thumb) {
                	// FILE_INFO records the decoded bitmap's size, which is sampled down toward
                	// 1024x1024, not the size of the middle copy written below.
                	fileInfo = FtUtil.getFileInfo(thumb.getWidth(), thumb.getHeight());
                	// The middle copy is scaled with extractThumbnail to the message display size
                	// and saved in the original's format at quality 70.
                	File file = FtUtil.getMiddleFile(filePath);
                	BitmapHelper.ImageSize targetSize = BitmapHelper.calculateMessageImageSize(
                			new BitmapHelper.ImageSize(thumb.getWidth(), thumb.getHeight()));
                	Bitmap dest = ThumbnailUtils.extractThumbnail(thumb, targetSize.width, targetSize.height);
                    NLog.d("UWSReceiverService", "created middle size bmp");
                    if (null != file && null != dest) {
                        try {
                            // A failed write is only logged. The row is still marked finished with
                            // the original path.
                            BitmapHelper.saveToFile(dest,
                                    BitmapHelper.getFormatByPath(filePath), 70, file.getPath(), true);
                            NLog.d("UWSReceiverService", "saved middle size image " + file.getPath());
                        } catch (IOException e) {
                            NLog.e("UWSReceiverService", e);
                        }
                    }
                }
            }

            // FILE_INFO is written only when a large picture was decoded; otherwise the row keeps
            // its earlier file info.
            if (!TextUtils.isEmpty(fileInfo)) {
                values.put("FILE_INFO", fileInfo);
            }
        } else if (errorCode == 500) {
            values = new ContentValues();
            values.put("ISFINISH", false);
        }
        // The update targets the row by imdnId, so an id renamed by an UPDATE_MSG_ID report must
        // already be in place.
        if (values != null) {
            getContentResolver().update(Urcs.ChatInfo.CONTENT_URI,
                    values,
                    "IMDN_ID=?",
                    new String[] {
                        imdnId
                    });
        }
        if (PRINT_LOG)
            Log.v("UWSReceiverService", "handleFetchFileResult() contentValues:"
                    + values + ", status:" + errorCode + ", imdnId:" + imdnId);
    }

    /**
     * Stores an incoming or self-sent emoticon message. If the emoticon file already exists on
     * disk under its id, the row is stored finished and pointing at that file, so nothing needs
     * downloading. Unlike the text and file handlers, this one does not skip public account chats
     * or resolve V3 names.
     */
    private void handleEmoticonMessage(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleReceivedMessage() invalid extras:" + extras);
            return;
        }
        Object param = extras.getParcelable("session");
        if (param == null) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleReceivedMessage() invalid session:" + param);
            return;
        }
        if (!(param instanceof EmoticonSession)) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleReceivedMessage() invalid session:" + param);
            return;
        }
        final EmoticonSession session = (EmoticonSession) param;
        if (PRINT_LOG)
            Log.v("UWSReceiverService", "handleReceivedMessage() chatType:" + session.chatType
                    + ", content:" + session.vemoticonName + ", isSilence:" + session.isSilence);
        // The message type comes from the converted ChatInfo as it is, not from the broadcast
        // owner.
        final ChatInfo chatInfo = MessageHelper.fromEmoticonMessageSession(session);
        if (MessageHelper.isMessageExist(getBaseContext(), chatInfo.getImdnId())) {
        	Log.d("UWSReceiverService", "imdnid is already exist, return.");
        	return;
        }
        chatInfo.setOwner(LoginState.getNumber());
        if (isSelfSentMessage(BroadcastActions.getOwner(intent),
        						session.chatType, session.from, session.to)) {
            chatInfo.setDirection(Direction.Out);
        }
        final boolean isSilence = session.isSilence;
        final boolean isBlockedSender = isBlockedSender(chatInfo);
        if (isSilence) {
            chatInfo.setIsSeen(true);
            chatInfo.setIsRead(true);
        }
        
        
        // The file check is wrapped because building the File can throw, for example when
        // vemoticonId is null. The error is logged and the message is stored unfinished.
        try {
        	File file = new File(FtUtil.getEmoticonOutputFilePath(), session.vemoticonId);
        	if (file.exists()) {
        		NLog.i("UWSReceiverService", "receive emoticon message, emoticon file exists");
        		chatInfo.setIsfinish(true);
        		chatInfo.setFilepath(file.getAbsolutePath());
        	}
        } catch (Exception e) {
        	NLog.e("UWSReceiverService", e);
        } 

        // The row is inserted even when the emoticon file is absent, so it can be fetched later.
        final Uri uri = MessageHelper.insertMessage(getContentResolver(), chatInfo);
        String myinfo = "";
        // Selects the SDK owner string for the report: V3IP messages use the V3 owner derived from
        // the login number, all others the login number.
        if (chatInfo.getMessageType() == MessageType.V3IP) {
        	myinfo = LoginState.getOwnerV3(chatInfo.getOwner());
        } else {
        	myinfo = chatInfo.getOwner();
        }
        if (session.needReport) {
        	sendDeliveryReport(myinfo, session.from, session.imdnId, session.directedType);
        }

        // The notification rule matches the other handlers: nothing for silent messages or for
        // blocked single-chat senders.
        final long threadId = NotificationHelper.getRcsThreadId(this, uri);
        if (PRINT_LOG)
            Log.v("UWSReceiverService", "handleReceivedMessage() threadId:" + threadId);
        if (!isSilence && !isBlockedSender) {
            NotificationHelper.sendNewRcsMessageIndicator(this, threadId, false);
        }
        if (PRINT_LOG)
            Log.v("UWSReceiverService", "handleReceivedMessage() session:" + session);
    }

    /**
     * Stores an incoming or self-sent cloud file message with the shared flow: duplicate check,
     * direction, silent flags, insert, optional report, then notification. Public account chats
     * and V3 name resolution are not special-cased here.
     */
    private void handleCloudFileMessage(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleReceivedMessage() invalid extras:" + extras);
            return;
        }
        Object param = extras.getParcelable("session");
        if (param == null) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleReceivedMessage() invalid session:" + param);
            return;
        }
        if (!(param instanceof CloudfileSession)) {
            if (PRINT_LOG)
                Log.v("UWSReceiverService", "handleReceivedMessage() invalid session:" + param);
            return;
        }
        final CloudfileSession session = (CloudfileSession) param;
        if (PRINT_LOG)
            Log.v("UWSReceiverService", "handleReceivedMessage() chatType:" + session.chatType
                    + ", content:" + session.cloudfileName + ", isSilence:" + session.isSilence);
        // The cloud file details are carried entirely by the converted ChatInfo; no local file
        // work happens for this type.
        final ChatInfo chatInfo = MessageHelper.fromCloudFileMessageSession(session);
        if (MessageHelper.isMessageExist(getBaseContext(), chatInfo.getImdnId())) {
        	Log.d("UWSReceiverService", "imdnid is already exist, return.");
        	return;
        }
        chatInfo.setOwner(LoginState.getNumber());
        if (isSelfSentMessage(BroadcastActions.getOwner(intent), 
        						session.chatType, session.from, session.to)) {
            chatInfo.setDirection(Direction.Out);
        }
        final boolean isSilence = session.isSilence;
        final boolean isBlockedSender = isBlockedSender(chatInfo);
        if (isSilence) {
            chatInfo.setIsSeen(true);
            chatInfo.setIsRead(true);
        }

        // Insert happens before the report and notification, so the thread id is looked up from
        // the new row.
        Uri uri = MessageHelper.insertMessage(getContentResolver(), chatInfo);
        String myinfo = "";
        if (chatInfo.getMessageType() == MessageType.V3IP) {
        	myinfo = LoginState.getOwnerV3(chatInfo.getOwner());
        } else {
        	myinfo = chatInfo.getOwner();
        }
        if (session.needReport) {
        	sendDeliveryReport(myinfo, session.from, session.imdnId, session.directedType);
        }

        final long threadId = NotificationHelper.getRcsThreadId(this, uri);
        if (PRINT_LOG)
            Log.v("UWSReceiverService", "handleReceivedMessage() threadId:" + threadId);
        if (!isSilence && !isBlockedSender) {
            NotificationHelper.sendNewRcsMessageIndicator(this, threadId, false);
        }
        if (PRINT_LOG)
            Log.v("UWSReceiverService", "handleReceivedMessage() session:" + session);
    }

    /**
     * Stores a red envelope message. It skips group compete notices authored by someone else and
     * replaces the content with the envelope serialised as JSON, with its title as the subject. It
     * then follows the shared insert, report and notify flow.
     */
    private void handleRedEnvelope(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            if (PRINT_LOG) {
                Log.v("UWSReceiverService", "handleReceivedRedEnvelope() invalid extras:" + extras);
            }
            return;
        }
        Object param = extras.getParcelable("session");
        if (param == null) {
            if (PRINT_LOG) {
                Log.v("UWSReceiverService", "handleReceivedMessage() invalid session:" + param);
            }
            return;
        }
        if (!(param instanceof RedBagSession)) {
            if (PRINT_LOG) {
                Log.v("UWSReceiverService", "handleReceivedRedEnvelope()"
                        + " invalid session:" + param);
            }
            return;
        }
        final RedBagSession session = (RedBagSession) param;
        if (PRINT_LOG) {
            Log.v("UWSReceiverService", "handleReceivedMessage() chatType:"
                    + session.chatType + ", content:" + session.contentXml
                    + ", isSilence:" + session.isSilence);
        }

        // In a group, a "competeRedBag" message is dropped unless its author, normalised to
        // international form, equals the current login number. For example, a notice authored by
        // another member is logged and not stored.
        if (session.chatType == ChatType.GROUP.value()
                && "competeRedBag".equals(session.serviceType)
                && !LoginState.getNumber().equals(NgccTextUtils.getInternationalNumber(session.author))) {
            if (PRINT_LOG) {
                Log.v("UWSReceiverService", "handleReceivedMessage()"
                        + " receive red envelope notification");
            }
            return;
        }

        // The duplicate check and direction handling below are the same as in the other message
        // handlers.
        final ChatInfo chatInfo = MessageHelper.fromRedBagSession(session);

        if (MessageHelper.isMessageExist(getBaseContext(), chatInfo.getImdnId())) {
        	Log.d("UWSReceiverService", "imdnid is already exist, return.");
        	return;
        }

        chatInfo.setOwner(LoginState.getNumber());
        if (isSelfSentMessage(BroadcastActions.getOwner(intent), 
        					session.chatType, session.from, session.to)) {
            chatInfo.setDirection(Direction.Out);
        }
        final boolean isSilence = session.isSilence;
        final boolean isBlockedSender = isBlockedSender(chatInfo);
        if (isSilence) {
            chatInfo.setIsSeen(true);
            chatInfo.setIsRead(true);
        }

        Log.i("UWSReceiverService", "handleReceivedRedEnvelope()"
                + " invalid session contentXml:" + session.contentXml
                + " ser" + session.serviceType);
        // The envelope built from the session provides the subject and, serialised, the stored
        // content.
        RedEnvelope envelope = RedEnvelope.from(session);
        chatInfo.setSubject(envelope.getTitle());
        try {
            // If serialisation throws, the content set by fromRedBagSession is kept and the
            // message is still stored.
            chatInfo.setContent(JsonUtils.toJson(envelope));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Uri uri = MessageHelper.insertMessage(getContentResolver(), chatInfo);
        String myinfo = "";
        if (chatInfo.getMessageType() == MessageType.V3IP) {
        	myinfo = LoginState.getOwnerV3(chatInfo.getOwner());
        } else {
        	myinfo = chatInfo.getOwner();
        }
        if (session.needReport) {
        	sendDeliveryReport(myinfo, session.from, session.imdnId, session.directedType);
        }

        final long threadId = NotificationHelper.getRcsThreadId(this, uri);
        if (PRINT_LOG) {
            Log.v("UWSReceiverService", "handleReceivedMessage() threadId:" + threadId);
        }

        if (!isSilence && !isBlockedSender) {
            NotificationHelper.sendNewRcsMessageIndicator(this, threadId, false);
        }

        if (PRINT_LOG) {
            Log.v("UWSReceiverService",
                    "handleReceivedMessage() session:" + session);
        }
    }
    /**
     * Decides whether a message was sent by the current user. For a V3 owner, from must equal the
     * V3 user id. Otherwise the chat must not be DIRECTED and from must equal the login number. In
     * both cases from must differ from to, so a message to oneself still counts as incoming.
     */
    private static boolean isSelfSentMessage(String owner, 
    				int chatType, String from, String to) {
        boolean isSelfSentMsg = false;
        
        // Worked case: with V3 user id 42, from "42" to "77" is self-sent, but from "42" to "42"
        // is not.
        if (LoginState.isV3Number(owner)) {
            if (from.equals(String.valueOf(LoginState.getV3UserId()))
            		&& !from.equals(to)) {
            	isSelfSentMsg = true;
            }    	
        } else {
            // For a login number "+100", a DIRECTED chat from "+100" is never self-sent, while a
            // single chat from "+100" to "+200" is.
            if (chatType != ChatType.DIRECTED.value() 
            		&& from.equals(LoginState.getNumber())
            		&& !from.equals(to)) {
            	isSelfSentMsg = true;
            }
        }
        
        return isSelfSentMsg;
    }
    
    /**
     * Replaces the V3 user id of the message with the login number and the
     * other party's id with its cached user name. Returns false and queues
     * the message as pending if the user info is not cached yet.
     */
    private static boolean resolveTargetName(Context context, ChatInfo info) {
        // isHistoryCall stays true only when the target's user info is already cached.
        String target = "";
        boolean isHistoryCall = true;

        // The side that matches the V3 user id becomes the login number, and the other side is the
        // target to name. For example, from "42" (own id) to "77" gives from = login number and
        // target "77"; a message from "77" gives to = login number and target "77".
        if (info.getMsgFrom().equals(String.valueOf(LoginState.getV3UserId()))) {
        	info.setMsgFrom(LoginState.getNumber());
        	target = info.getMsgTo();
        } else {
        	info.setMsgTo(LoginState.getNumber());
        	target = info.getMsgFrom();
        }
        NLog.i("UWSReceiverService", "target is " + target);
        // check whether there is contact info in cache
        UserInfo userInfo = UserInfoCache.getUserInfo(target);
        // The target side is found again by comparing with msgTo, which at this point holds the
        // other party's id whenever the user was the sender.
        if (userInfo != null) {
            Log.d("UWSReceiverService", "Find userinfo success in UserInfoCache"
            		+ ", target = " + target);
            // The other party's id is replaced with the cached user name on whichever side it
            // sits.
            if (target.equals(info.getMsgTo())) {
            	info.setMsgTo(userInfo.getUsername());
            } else {
            	info.setMsgFrom(userInfo.getUsername());
            }
        } else {
        	// On a cache miss, the message is added to the target's pending list and a user info
        	// request is issued. The caller then skips the insert, notification and report for
        	// this message.
        	isHistoryCall = false;
        // get pending list
        NLog.i("UWSReceiverService", "chatInfos size  is "
                + V3MessageUtil.getPendingChatInfo(context, target).size());
        // save chatInfo to pending list
        V3MessageUtil.savePendingChatInfo(context, target, info);
        // ask uws for the user info
        UserInfoHelper.updateUser(context, target);
        }
        
        // The result is true when names were resolved and the caller may insert, and false when
        // the message was queued.
        return isHistoryCall;
    }

}
