/*
 * Each start command is queued onto a private background HandlerThread, and MessageHandler acts on
 * the intent's action. Login broadcasts start a check that resends young sending rows. Send and
 * fetch result broadcasts arm a 30-second alarm. The alarm's own action re-arms it and runs a
 * check without resending. Checks run on the app's async handler: when no sending rows remain they
 * cancel the alarm and stop the service, and otherwise rows 60 seconds or older are failed and
 * announced. The alarm fires ResendAlarmReceiver, which restarts this service, so checks repeat
 * about every 30 seconds while sending rows exist.
 */
package com.android.mms.transaction;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.mms.MmsApp;
import com.android.mms.R;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.sdk.args.MessageArg;
import com.obvalin.sdk.args.TextMessageArg;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.enums.MsgTypeEnum;
import com.obvalin.sdk.result.v3.Msg2ShorturlResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.MessageHelper;
import com.quavora.ucp.data.MessageType;
import com.quavora.ucp.data.Status;
import com.quavora.ucp.provider.Urcs;

/**
 * Service that retries RCS messages left in sending state and marks them
 * failed once they are older than 60 seconds.
 * */
public class ResendMessageService extends Service {	
	public static String TAG = "ResendMessageService";
	/**
	 * Handler and looper of the background thread created in onCreate; onDestroy quits the looper.
	 */
	private MessageHandler handler;
    private Looper looper;
	
	/**
	 * Non-null only while an alarm is armed. setAlarm2 arms one only when this is null, and each
	 * cancel resets it to null so the next setAlarm2 arms a fresh alarm.
	 */
	private AlarmManager alarmManager;
	/**
	 * Built once in onCreate and used both to arm and to cancel, which is what lets cancel match
	 * the armed alarm.
	 */
	PendingIntent alarmIntent;
	private final IBinder binder = new LocalBinder();
	
	/**
	 * Declares no methods, so a bound client gets nothing beyond the binding itself.
	 */
	public class LocalBinder extends Binder{
    	public LocalBinder(){
    		
    	}
	}
	@Override
	public IBinder onBind(Intent intent){
		Log.d(TAG, "onBind");
        return binder;
	}
	@Override
	public void onCreate(){
		Log.d(TAG, "onCreate");
		super.onCreate();
	    // Its looper serves MessageHandler for the life of the service, keeping intent handling
	    // off the main thread.
	    HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        
        looper = thread.getLooper();
        handler = new MessageHandler(looper);
        
        //create the alarm intent.
	    Intent intent = new Intent(this, ResendAlarmReceiver.class);
	    intent.setAction(CHECK_RESEND_ACTION);
	    // Request code 0 plus a fixed component and action give an equal PendingIntent each time
	    // the service is created, so a cancel also matches an alarm armed by an earlier instance.
	    alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);

        // startId and the intent travel in arg1 and obj; a null intent is ignored by
        // handleMessage.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
        
        //not restarted if killed by the system; the work is done on the handler thread.
        return START_NOT_STICKY;  
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        stopForeground(true);
        super.onDestroy();
        // Quitting the looper ends the HandlerThread, and messages still queued are dropped.
        looper.quit();
    }
    
	/**
	 * When trysend is true, rows younger than 60 seconds are resent; when false, rows are only
	 * aged out. In both cases the query runs on the app's async handler, not on MessageHandler's
	 * thread.
	 */
	private void checkSendingMessages(boolean trysend){
		
		Log.i(TAG, "check all message in sending...  trysend:"+trysend);
		
		MmsApp.asyncHandler().post(new Runnable(){
			public void run() 
			{
				String where = "STATUS=?";
				String[] whereArgs = {String.valueOf(Status.sending.getValue())};
				
				Cursor cursor = getContentResolver().query(Urcs.ChatInfo.CONTENT_URI, null, where, whereArgs, null);
				if (cursor == null) {
					return;
				}
				try {
					// An empty result means nothing is in flight, so the alarm is cancelled and
					// the service stops. This is the only place the service stops itself.
					if (cursor.getCount() == 0){
						Log.i(TAG,"no sending message in chatinfo table");
						//if no sending message, cancel alarm & stop self
						if(alarmManager != null){
					        alarmManager.cancel(alarmIntent);
					        alarmManager = null;	
						}
				        
				        ResendMessageService.this.stopSelf();
				        
				        return ;
					} 
					while (cursor.moveToNext()) {
						ChatInfo chatInfo = ChatInfo.readEntity(cursor);
						
						// Age is measured from the row's stored time. For example, a row stamped
						// 45 000 ms ago is resent when trysend is set, while one stamped 61 000 ms
						// ago is timed out.
						long passtime = System.currentTimeMillis() - chatInfo.getTime().getTime();
						if(passtime < 60*1000){	//just 60s
							if (trysend){
								Log.i(TAG, "try resend message:"+chatInfo.getImdnId());
								// Uses the same split as RCSMessageSender: with extensions, the
								// stored short URL is sent as text; without them, a short URL is
								// requested for the content.
								if (chatInfo.getMessageType().value() == MessageType.V3TORCSSMS.value()) {
									if (!TextUtils.isEmpty(chatInfo.getExtensions())) {
										try {
											Gson gson = new Gson();
											Msg2ShorturlResult result = gson.fromJson(
													chatInfo.getExtensions(),
													new TypeToken<Msg2ShorturlResult>() {
													}.getType());
											MessageArg args = MessageHelper.loadMessageArg(ResendMessageService.this,
													chatInfo.getId());
											TextMessageArg textArg = new TextMessageArg(
													args.getMessageID(),
													args.getChatUri(),
													ResendMessageService.this.getString(R.string.rt_your_friend_short_url)
															+ result.shorturl,
													true);
											RCSMessageManager.sendMessage(LoginState.getNumber(),
													textArg, null);
										} catch (Exception e) {
											// A failure here marks the row failed at once instead
											// of waiting for the 60-second timeout.
											NLog.e(TAG, e);
											MessageHelper.changeStatus(ResendMessageService.this, chatInfo.getId(),
													Status.failed);
											continue;
										}
									} else {
										// msgType stays 0 for content types other than picture,
										// audio and text, and such content goes in the fifth
										// argument.
										int msgType = 0;
										if (chatInfo.getContentType().value() == ContentType.PICTURE
												.value()) {
											msgType = MsgTypeEnum.Image.getCode();
										} else if (chatInfo.getContentType().value() == ContentType.AUDIO
												.value()) {
											msgType = MsgTypeEnum.Audio.getCode();
										} else if (chatInfo.getContentType().value() == ContentType.TEXT
												.value()) {
											msgType = MsgTypeEnum.Text.getCode();
										}
										try {
											if (msgType == MsgTypeEnum.Text.getCode()) {
												RCSMessageManager.msg2Shorturl(LoginState.getOwnerV3(),
														String.valueOf(chatInfo.getId()),
														msgType,
														chatInfo.getContent(), "", null);

											} else {
												RCSMessageManager.msg2Shorturl(LoginState.getOwnerV3(),
														String.valueOf(chatInfo.getId()),
														msgType,
														"", chatInfo.getContent(), null);
											}
										} catch (Exception e) {
											NLog.e(TAG, e);
											MessageHelper.changeStatus(ResendMessageService.this, chatInfo.getId(),
													Status.failed);
											continue;
										}
									}
								} else {
									// Failures on this path are only logged. The row keeps status
									// sending and is timed out by a later check once it is 60
									// seconds old.
									MessageArg arg = MessageHelper.fromChatInfo(chatInfo);
									try {
										RCSMessageManager
												.sendMessage(
														chatInfo.getMessageType() == MessageType.V3IP ? LoginState
																.getOwnerV3(chatInfo.getOwner())
																: chatInfo.getOwner(), arg, null);
									} catch (Exception e) {
										Log.e("sendMessageInSending", "", e);
									}
								}
								
							}							
						}else{
							// Rows 60 seconds or older are failed whether or not trysend is set.
							Log.i(TAG, "resend timeout id:"+chatInfo.getImdnId());
							handleFailedMessage2(chatInfo);
						}
					}
				} finally {
					cursor.close();
				}			
			
			}
		});
		
	}
	/**
	 * Runs on the service's HandlerThread and acts only on the actions listed below; other actions
	 * and null intents do nothing.
	 */
	final class MessageHandler extends Handler{

		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			
			int startId = msg.arg1;
	        
	        Intent intent = (Intent)msg.obj;

	        if(intent != null) {

	            String action = intent.getAction();
	            Bundle b = intent.getExtras();
	            // After a login broadcast, sending rows are resent, but no alarm is armed here.
	            if("com.jalvezo.sdk.rongxin.broadcast.login_result".equals(action) ||
	            		"com.jalvezo.sdk.rongxin.broadcast.login_state_session".equals(action)){
		            	//login ok, now try message if exist
		            	Log.i(TAG,"login ok, try to send message(status:sending) in chatinfo table ...");
		            	
		            	checkSendingMessages(true);
	            }else if(CHECK_RESEND_ACTION.equals(action)){
	            	//(re)set alarm
	    			if (alarmManager != null){
	    		        // Cancelling and clearing first makes setAlarm2 arm a new 30-second alarm,
	    		        // so each alarm firing schedules the next check.
	    		        alarmManager.cancel(alarmIntent);
						alarmManager = null;					
	    			}
	            	setAlarm2();

					// false means the periodic check only times rows out and does not resend them.
					checkSendingMessages(false);

	       	
	            }
	            else if("com.jalvezo.sdk.rongxin.broadcast.message_send_result".equals(action) ||
	            		"com.jalvezo.sdk.rongxin.broadcast.message_fetch_result".equals(action)){

					// Arms an alarm only if none is pending; an alarm that is already armed is not
					// pushed back.
					setAlarm2();
	            	
	            }
	        }
		}
		
	}
	
	/**
	 * Arms a one-shot ELAPSED_REALTIME_WAKEUP alarm 30 000 ms from now, using setExact from API 19
	 * and set below that. If alarmManager is already non-null, nothing changes.
	 */
	private void setAlarm2(){

		Log.i(TAG,"setAlarm()");
		
		if(alarmManager == null){
			Log.i(TAG,"use a new alarm");
			alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// Clears any alarm already armed with the same PendingIntent, such as one left by an
			// earlier service instance, before arming.
			alarmManager.cancel(alarmIntent);

			// set alarm in 30 seconds
			if(Build.VERSION.SDK_INT >= 19){
				alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, alarmIntent);
			}else{
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime() + 30000, alarmIntent);
			}
		}else{
			Log.i(TAG,"alarm is exsit already");
		}
		
	}
	   
	private void handleFailedMessage2(ChatInfo info){
	    Log.i(TAG,"handleFailedMessage(), messageid:"+ info.getImdnId());
	    

	    // Status is changed using the row's IMDN ID, then the error notification is posted for the
	    // row's recipient and chat type.
	    MessageHelper.changeStatus(ResendMessageService.this,info.getImdnId(),Status.failed);
	    errorMsgNotification(info.getMsgTo(), info.getChatType());
		
	}
	public static final String CHECK_RESEND_ACTION = "Action.Alarm.CheckResend";
	
	  /**
	   * from receives the row's msgTo value. The fixed notification ID -2 means each new failure
	   * replaces the previous notification instead of adding another.
	   */
	  public void errorMsgNotification(String from, ChatType chatType){
		  
		  Context context = MmsApp.getApplication();
		  
		  	String title = context.getString(R.string.rt_notification_error_msg_title);
		  	String content = context.getString(R.string.rt_notification_error_msg_content);
		  	Notification.Builder builder = new Notification.Builder(context);
		  	builder.setTicker(content);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setContentIntent(createChatPendingIntent(from, chatType.value()));

            Notification notify = builder.getNotification();
            // FLAG_AUTO_CANCEL removes the notification once the user taps it.
            notify.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(-2, notify);
	  
	  }
	  
  /**
   * Builds an explicit intent for the compose activity in this package, carrying the number and
   * chat type as extras.
   */
  private static PendingIntent createChatPendingIntent(String from, int chatType) {
        NLog.i(TAG, "createChatPendingIntent " + from + ", chatType: " + chatType);
        Context context = MmsApp.getApplication();
        Intent notifyIntent = new Intent();
        notifyIntent.setComponent(new ComponentName(context.getPackageName(),
                "com.obvalin.rongtalk.activity.ComposeMessageActivity"));
        notifyIntent.setAction("com.obvalin.rongtalk.OPENCHAT");

        Bundle bundle = new Bundle();
        bundle.putString("number", from);
        bundle.putInt("chat_type", chatType);
        notifyIntent.putExtras(bundle);

        // PendingIntent identity ignores extras, so the latest failure's chat replaces the extras
        // of an existing matching PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return contentIntent;
    }
}
