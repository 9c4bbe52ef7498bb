package com.obvalin.rongtalk.message;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Telephony;
import android.text.TextUtils;

import com.android.mms.data.MergeConversation;
import com.android.mms.data.MmsConversation;
import com.android.mms.data.SortMergeCursor;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.Settings;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.obvalin.rongtalk.cmcc.CMCCHelper;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.data.GroupCache;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.GroupOpEnum;
import com.obvalin.sdk.enums.ReportType;
import com.obvalin.sdk.result.ActionResult;
import com.obvalin.sdk.result.FetchFileResult;
import com.obvalin.sdk.result.GroupOpResult;
import com.obvalin.sdk.result.MessageResult;
import com.obvalin.sdk.session.EmoticonSession;
import com.obvalin.sdk.session.FTMessageSession;
import com.obvalin.sdk.session.GroupSession;
import com.obvalin.sdk.session.ReportMessageSession;
import com.obvalin.sdk.session.TextMessageSession;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.google.android.interrcsmms.util.SqliteWrapper;
import com.jalvezo.rongxin.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.quavora.ucp.ChatInfoContentProvider;
import com.quavora.ucp.ChatInfoDao;
import com.quavora.ucp.data.BlackNumberCache;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Direction;
import com.quavora.ucp.data.MessageHelper;
import com.quavora.ucp.data.MobileOperatorType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Intents are handled one at a time, in arrival order, on a single background HandlerThread.
 * Notification updates are posted back to the main thread.
 */
public class MessageService extends Service{
    private Looper workerLooper;
    private long lastStartTime = 0;
    private IntentHandler workerHandler;
    private Handler mainHandler;
    
    @Override
    public void onCreate() {
        super.onCreate();
        NLog.i("MessageService", "on create");
        mainHandler = new Handler();
        HandlerThread thread = new HandlerThread(MessageService.class.getSimpleName());
        thread.start();
    
        workerLooper = thread.getLooper();
        workerHandler = new IntentHandler(workerLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NLog.i("MessageService", "onStartCommand");
        // startId travels with the intent so that the worker can call stopSelfResult once this
        // command is done.
        Message msg = workerHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        workerHandler.sendMessage(msg);
        
        // START_NOT_STICKY: if the process is killed, the service is not recreated until another
        // start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the worker thread; messages still queued on it are discarded.
        workerLooper.quit();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    final class IntentHandler extends Handler {
        public IntentHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int serviceId = msg.arg1;
            Intent intent = (Intent) msg.obj;
            if (intent != null) {
                String action = intent.getAction();
                // Send results and fetch results share one handler. Branches with empty bodies
                // still fall through to stopSelfResult below.
                if ("com.jalvezo.sdk.rongxin.broadcast.message_text_session".equals(action)) {
                    handleReceivedTextMessage(intent);
    
                }else if ("com.jalvezo.sdk.rongxin.broadcast.message_file_session".equals(action)) {
                    handleReceivedFtMessage(intent);
    
                }else if ("com.jalvezo.sdk.rongxin.broadcast.message_send_result".equals(action)) {
                    handleFetchFileResult3(intent);
    
                }else if ("com.jalvezo.sdk.rongxin.broadcast.message_fetch_result".equals(action)) {
                    handleFetchFileResult3(intent);
                    
                } else if ("com.jalvezo.sdk.rongxin.broadcast.message_file_progress_session".equals(action)) {
                    handleFileProgress(intent);
    
                } else if ("com.jalvezo.sdk.rongxin.broadcast.message_report_session".equals(action)) {
                    
                } else if ("com.jalvezo.sdk.rongxin.broadcast.group_info_session".equals(action)) {
                    handleGroup(intent);                
                } else if ("com.obvalin.ACTION_UPDATE_NEW_MESSAGE_INDICATOR".equals(action)) {
                    handleNewMessageIndicator(intent);
                } else if ("com.obvalin.ACTION_NEW_GROUP_MENTION_MESSAGE_INDICATOR".equals(action)) {
                    MessageNotification.updateNewGroupMentionMessageNotification(MessageService.this,
                            ChatInfo.query(MessageService.this, intent.getLongExtra("extra_new_message_id", -1)));
                } else if ("com.obvalin.ACTION_UPDATE_SEND_FAILED".equals(action)
                         || "com.obvalin.ACTION_UPDATE_DOWNLOAD_FAILED".equals(action)) {                    
                } else if ("com.obvalin.rongtalk.message.ACTION_NOTIFICATION_DISMISSED".equals(action)) {
                    markAllAsSeen();
                    
                } else if ("com.jalvezo.sdk.rongxin.broadcast.message_vemoticon_session".equals(action)) {
                    handleEmoticonMessage(intent);
                    
                } else if ("com.jalvezo.sdk.rongxin.broadcast.group_op_result".equals(action)) {
                    handleGroupOpResult(intent);
                }
                
                // Stops the service only if serviceId is the latest start id. While later commands
                // are still queued on this thread, the service keeps running.
                MessageService.this.stopSelfResult(serviceId);
            }
        }
    }

    private void handleGroupOpResult(Intent intent){
        GroupOpResult result = (GroupOpResult) BroadcastActions.getResult(intent);
        // After successfully leaving a group (code 200), the group's avatar is evicted from both
        // image caches. The key is built the same way MyImageDownloader builds it.
        if (result.op == GroupOpEnum.EXIT_GROUP.value() && result.errorCode == 200) {
            String groupIdStr = MyImageDownloader.createUri("group", result.groupUri);
            MemoryCacheUtils.removeFromCache(groupIdStr, ImageLoader.getInstance().getMemoryCache());
            DiskCacheUtils.removeFromCache(groupIdStr, ImageLoader.getInstance().getDiskCache());
        }
    }
    
    private void markAllAsSeen() {
        Context context = getApplicationContext();
        MessageHelper.markAllAsSeen(context);

        // From API 19 on, only the default SMS app may write to the SMS/MMS provider. Platform
        // conversations are therefore marked as seen only on older releases or when this app is
        // the default.
        boolean hideMms = Build.VERSION.SDK_INT >= 19 && !isDefaultSmsApp(context);
        if (!hideMms){
            MmsConversation.blockingMarkAllAsSeen(context);
        }
    }
    
    /**
     * Telephony.Sms.getDefaultSmsPackage exists only from API 19, so callers must check the SDK
     * level first, as markAllAsSeen does.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isDefaultSmsApp(Context context) {
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    
    private void handleNewMessageIndicator(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // A missing thread id reads as 0 and a missing message id as -1.
            long chatThreadId = bundle.getLong("extra_new_thread_id");
            long chatId = bundle.getLong("extra_new_message_id", -1);
            boolean isRcs = bundle.getBoolean("extra_is_rcs", false);

            sendNotification(chatThreadId, chatId, isRcs);
        }
    }
    
    private void handleFileProgress(Intent intent) {
        NLog.i("MessageService", "handleFileProgress");

        if (intent == null) {
            NLog.d("MessageService", "intent is null");
            return;
        }
        
        Bundle extra = intent.getExtras();
        if (extra == null) {
            NLog.d("MessageService", "bundle is null");
            return;
        }
        
        Parcelable p = BroadcastActions.getSession(intent);
        if (p == null) {
            NLog.d("MessageService", "session is null");
            return ;
        }
        
        ReportMessageSession session = (ReportMessageSession)p;
        
        if (session.reportType == ReportType.FILE_PROGRESS.value()){
            // reportValue has the form "done/total", and the percentage uses integer division. For
            // example, "512/2048" gives 512 * 100 / 2048 = 25.
            int minptr = Integer.valueOf(session.reportValue.split("/")[0]);
            int maxptr = Integer.valueOf(session.reportValue.split("/")[1]);
            FileTransferProgress.getInstance().updateProgress(session.imdnId, minptr  * 100 /maxptr);
            NLog.d("MessageService", "update range = " + minptr);
        }
        
        // Sent whether or not the report was a progress report, so listeners always re-read
        // FileTransferProgress.
        Intent intent1 = new Intent("com.obvalin.rongtalk.FILE_TRANSFER_PROGRESS");
        getBaseContext().sendBroadcast(intent1);
        
    }
    
    private void handleFetchFileResult3(Intent intent){
        NLog.i("MessageService", "handleFetchFileResult");
        if (intent == null) {
            NLog.d("MessageService", "intent is null");
            return;
        }
        
        NLog.i("MessageService", "intent.getAction() is " + intent.getAction());
        
        Bundle extra = intent.getExtras();
        if (extra == null) {
            NLog.d("MessageService", "bundle is null");
            return;
        }
        
        ActionResult ret = BroadcastActions.getResult(intent);
        if (ret == null) {
            NLog.d("MessageService", "session is null");
            return ;
        }

        int errorCode = 0;
        String imdnId = "";
        
        if ((ret instanceof FetchFileResult) || (ret instanceof MessageResult)) {
            if (ret instanceof FetchFileResult) {
                FetchFileResult fetchResult = (FetchFileResult) ret;
                errorCode = fetchResult.errorCode;
                imdnId = fetchResult.imdnId;
            } else if (ret instanceof MessageResult) {
                MessageResult sendResult = (MessageResult)ret;
                errorCode = sendResult.errorCode;
                imdnId = sendResult.imdnId;
            }
            
            NLog.i("MessageService", "errorCode and imdnId is " + errorCode + "," + imdnId);
            // 200 means the send or fetch succeeded and is recorded as 100 percent. Any other code
            // is recorded as -1, which marks the transfer as failed.
            if (errorCode == 200) {
                FileTransferProgress.getInstance().updateProgress(imdnId, 100);
                
            } else {
                FileTransferProgress.getInstance().updateProgress(imdnId, -1);
            }            
        } else {
            NLog.v("MessageService", "handleFetchFileResult() invalid result:" + ret);
            return;
        }

        // Reached only for FetchFileResult or MessageResult; other result types return before
        // notifying listeners.
        Intent intent1 = new Intent("com.obvalin.rongtalk.FILE_TRANSFER_PROGRESS");
        getBaseContext().sendBroadcast(intent1);
    }
    
    private void handleGroup(Intent intent) {
        NLog.i("MessageService", "handleGroup");

        if (intent == null) {
            NLog.d("MessageService", "intent is null");
            return;
        }
        
        Bundle extra = intent.getExtras();
        if (extra == null) {
            NLog.d("MessageService", "bundle is null");
            return;
        }
        
        Parcelable obj = extra.getParcelable("session");
        if (obj == null) {
            NLog.d("MessageService", "session is null");
            return;
        }
        
        if (!(obj instanceof GroupSession)) {
            NLog.d("MessageService", "obj is not instance of group session");
            return;
        }
        
        GroupSession session = (GroupSession)obj;
        
    }
    
    /**
     * Only single chats are checked against the blacklist. A null info, or any other chat type,
     * counts as not blocked.
     */
    private boolean isBlockedChat(ChatInfo info) {
        if (info == null || info.getChatType() != ChatType.SINGLE ) {
            return false;
        }

        if (BlackNumberCache.isBlackNumber(info.getMsgFrom())) {
            return true;
        }
        return false;
    }
    
    protected void sendNotification(long rtid,long lastMessageId, boolean isRcs) {
        NLog.i("MessageService" , "onHandleIntent");
        boolean notifyEnabled = Settings.getNotificationEnabled();

        if (!notifyEnabled) {
            NLog.i("MessageService" , "app notification enable false");
            return;
        }

        // In a muted conversation a notification is still raised when the newest message mentions
        // the user.
        if (MessageUtil.needMute(rtid, isRcs) && !MessageUtil.checkMentionMe(lastMessageId)) {
            NLog.i("MessageService", "conversation mute and is not mention message");
            return;
        }

        final Context context = this.getApplication();
        
        MergeConversation conv = MessageActivity.getForegroundConversation();
        
        // The conversation open in the foreground is left out of the query. The value is -1 when
        // no conversation is in the foreground.
        long convId = (conv == null ? -1 : conv.getRThreadId());
        
        
        List<ChatInfoWrapper> list = new ArrayList<ChatInfoWrapper>();
        
        ContentResolver resolver = context.getContentResolver();
        
        // Selects rows that are unread, unseen and outside the foreground conversation, newest
        // first by receive time.
        String where = ChatInfoDao.Properties.IsRead.columnName +" = ? AND " +
        		ChatInfoDao.Properties.ConversationId.columnName + " <> ? "+ " AND " +
        		ChatInfoDao.Properties.IsSeen.columnName + "= ?";

        Cursor cursor = SqliteWrapper.query(context, resolver, ChatInfoContentProvider.CONTENT_URI, ChatInfoDao.columns,where,
                new String[]{String.valueOf(0),String.valueOf(convId),"0"}
        ,ChatInfoDao.Properties.ReceiveTime.columnName + " DESC");
        
        long mThreadId = conv == null ? -1 : conv.getMThreadId();
        SortMergeCursor mergeCursor = null;
        if (cursor != null) {
        	// Unread, unseen SMS outside the foreground thread join the RCS rows, newest first;
        	// ChatInfoWrapper reads each row by its store.
        	Cursor smsCursor = SqliteWrapper.query(context, resolver, Telephony.Sms.CONTENT_URI,
                    ChatInfoWrapper.SMS_PROJECTION_ALL, "type = 1 AND read = 0 AND seen = 0 AND thread_id <> ?",
                    new String[] {String.valueOf(mThreadId)}, "date DESC");
        	mergeCursor = new SortMergeCursor(new Cursor[] {cursor, smsCursor},
                    new String[][] { {ChatInfoDao.Properties.ReceiveTime.columnName,"_id"}, {"date", "_id"} }, false);
        }
        
        
        if (mergeCursor == null) {
            NLog.i("MessageService", "merge cursor is null");
            return;
        }
        
        int count = 0;
        String name = null;
        String myNumber = LoginState.getNumber();
        NLog.i("MessageService", "merge cursor count = "+ mergeCursor.getCount());
        while(mergeCursor.moveToNext()){
            ChatInfoWrapper wrapper = ChatInfoWrapper.readFromMergeCursor(mergeCursor);
            if (wrapper == null || wrapper.getChatInfo() == null ) {
                NLog.i("MessageService", "wrapper is null");
                continue;
            }
            ChatInfo chatInfo = wrapper.getChatInfo(); 
            if (isBlockedChat(chatInfo)) {
                continue;
            }
            
            //检查是否要notify
            boolean isNotify = true;
            if (MessageUtil.needMute(wrapper.getChatInfo()) && !MessageUtil.checkMentionMe(wrapper.getChatInfo())) {
                isNotify = false;
            }
            // A row counts only when its notification is not suppressed by muting, it is addressed
            // to the logged-in number, it is not a group, public account or complaint chat, and
            // the sender's national number maps to a known operator.
            if (isNotify && 
                    chatInfo.getMsgTo().equals(myNumber) &&
                    chatInfo.getChatType() != ChatType.GROUP &&
                    chatInfo.getChatType() != ChatType.PUBLICACCOUNT &&
                    chatInfo.getChatType() != ChatType.COMPLAINT &&
                    MessageUtil.getMobileOpreator(NgccTextUtils.getNationalNumber(chatInfo.getMsgFrom())) != MobileOperatorType.NONE) {

                list.add(wrapper);                
                String number;
                if (chatInfo.getChatType() == ChatType.SINGLE){
                    number = NgccTextUtils.getNationalNumber(chatInfo.getMsgFrom());
                    ContactsAbstract contact = ContactsDataGlobal.instance().getFirstContactByNumber(number);
                    if (contact != null) {
                        chatInfo.setExtensions(contact.getName());
                    } else {
                        chatInfo.setExtensions(number);
                    }   
                } else if (chatInfo.getChatType() == ChatType.GROUP) {
                    number = chatInfo.getMsgTo();
                    chatInfo.setExtensions(GroupCache.getGroupMemberName(context,chatInfo.getMsgFrom(),chatInfo.getMsgTo()));
                    
                } else if (chatInfo.getChatType() == ChatType.PUBLICACCOUNT) {
                    number = chatInfo.getMsgFrom();
                    
                    chatInfo.setExtensions( context.getString(R.string.rt_public_account));
                } else {
                    number = chatInfo.getMsgFrom();
                }
                
                
                //设置名称
                if (TextUtils.isEmpty(name)) {
                    name = number;
                    count = 1;
                } else if (count == 1 && !name.equals(number)){
                    count = 2;
                }
            }
        };  
        // The wrappers were read out before closing, so the list stays usable after the cursor is
        // gone.
        mergeCursor.close();
        NLog.i("MessageService", "count = "+count + ", list size = " + list.size());
        final int mcount = count;        
        
        // The notification update runs on the main thread. list and mcount are handed over and not
        // touched again on this worker thread.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MessageNotification.updateNewMessageNotification(
                        list, mcount);
                
            }
        });
        
    }
    
    private void handleEmoticonMessage(Intent intent) {
        NLog.i("MessageService", "handleEmoticonMessage");
        
        Bundle extras = intent.getExtras();
        if (extras == null) {
            NLog.v("MessageService",
                    "handleReceivedMessage() invalid extras:" + extras);
            return;
        }
        Parcelable p = extras.getParcelable("session");
        if (p == null) {
            NLog.v("MessageService", "handleReceivedMessage() invalid session:" + p);
            return;
        }

        if (!(p instanceof EmoticonSession)) {
            NLog.v("MessageService", "handleReceivedMessage() invalid session:" + p);
            return;
        }

        EmoticonSession emoticonSession = (EmoticonSession) p;
        String vemoticonId = emoticonSession.vemoticonId;
        String imdnId = emoticonSession.imdnId;
        // Both the emoticon id and the message id are required. The file name is derived from the
        // emoticon id, and the download result is keyed by the message id.
        if (TextUtils.isEmpty(vemoticonId) || TextUtils.isEmpty(imdnId)) {
            NLog.i("MessageService", "emoticonId or imdn id is empty, emoticonId = " + vemoticonId + ", imdn id = "  + imdnId);
            return;
        }
        
        String emoticonFileName = vemoticonId;
        // Everything from the last "@" onward is dropped to form the file name. For example,
        // "abc@2x" becomes "abc", and "a@b@c" becomes "a@b".
        if (vemoticonId.contains("@")) {
            emoticonFileName = vemoticonId.substring(0, vemoticonId.lastIndexOf("@"));
        }
        
        // If the local file already exists it is validated and no download happens. Any exception
        // here falls through to the login check and the download below.
        try {
            File emoticonFile = new File(FileTransfer.getEmoticonOutputFilePath(), emoticonFileName);
            // The "." child canonicalizes to the emoticon directory itself, giving the base that
            // the target file must stay inside.
            File emoticonDir = new File(FileTransfer.getEmoticonOutputFilePath(), ".");
            if (!isInsideDirectory(emoticonDir, emoticonFile)) {
                NLog.i("MessageService", "emoticon file name is invalid, emoticonId = " + vemoticonId);
                return;
            }
            if (emoticonFile.exists()) {
                NLog.i("MessageService", "receive emoticon message, emoticon file exists");
                EmoticonDownloader.validateEmoticon(getBaseContext(), imdnId, emoticonFile.getAbsolutePath());
                return;
            }
        } catch(Exception e) {
            NLog.e("MessageService", e);
        }
        
        CMCCHelper  mHurray = CMCCHelper.instance(CMCCHelper.APPID_EMOTICON);
        if (!mHurray.isLogin()) {
            NLog.i("MessageService", "receive emoticon message but please execute cmcc login first");
            return;
        }
        
        EmoticonDownloader.getInstance().downloadEmoticon(getBaseContext(), imdnId, vemoticonId);
    }

    /**
     * Resolves both paths canonically, so ".." segments and symbolic links are followed before
     * comparing. The separator is appended to the prefix so that a sibling such as "/x/emo2/a" is
     * not accepted as inside "/x/emo". A file equal to the directory itself is rejected too.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }
    
	private void handleReceivedTextMessage(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            NLog.v("MessageService",
                    "handleReceivedMessage() invalid extras:" + extras);
            return;
        }
        Parcelable p = extras.getParcelable("session");
        if (p == null) {
            NLog.v("MessageService", "handleReceivedMessage() invalid session:" + p);
            return;
        }

        if (!(p instanceof TextMessageSession)) {
            NLog.v("MessageService", "handleReceivedMessage() invalid session:" + p);
            return;
        }
        
        TextMessageSession session = (TextMessageSession) p;
        NLog.v("MessageService",
                "handleReceivedMessage() chatType:" + session.chatType + ", content:" + session.content);
        ChatInfo info = MessageHelper.fromTextMessageSession(session);
        
        // Outside directed chats, a message whose sender equals the logged-in number is marked as
        // outgoing.
        if (session.chatType != ChatType.DIRECTED.value() && session.from != null && session.from.equals(LoginState.getNumber())){
            info.setDirection(Direction.Out);
        }
    }
	
	private void handleReceivedFtMessage(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            NLog.v("MessageService", "handleReceivedFT() no extras:" + extras);
            return;
        }

        Parcelable p = extras.getParcelable("session");
        if (p == null) {
            NLog.v("MessageService", "handleReceivedFT() invalid messageSession:" + p);
            return;
        }

        if (!(p instanceof FTMessageSession)) {
            NLog.v("MessageService",
                    "handleReceivedFT() invalid messageSession:" + p);
            return;
        }

        FTMessageSession session = (FTMessageSession) p;
        NLog.v("MessageService", "handleReceivedFT()"
                        + " chatType:" + session.chatType
                        + ", contentType:" + session.contentType
                        + ", session:" + session);
        
        ChatInfo info = MessageHelper.fromFtMessageSession(session);
        // Outside directed chats, a file message whose sender equals the logged-in number is
        // marked as outgoing.
        if (session.chatType != ChatType.DIRECTED.value() && session.from != null && session.from.equals(LoginState.getNumber())){
            info.setDirection(Direction.Out);
        }

    }
	
}
