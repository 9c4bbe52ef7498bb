/*
 * Looks up user info over the network on a background thread. Each start intent is queued to
 * PullHandler, which branches on its action: pull one user, pull a batch minus already-cached
 * users, pull all users with pending messages, or stop the retry alarm. For the pending case, a
 * five-minute alarm is armed whose broadcast goes to V3MessageReceiver, which restarts this
 * service with the same action until nothing is pending. The alarmManager field doubles as the
 * "alarm armed" flag. pullUserInfos stops the service only while it is null, so an armed alarm
 * keeps the service alive.
 */
package com.android.mms.transaction;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.android.mms.MmsApp;
import com.android.mms.util.UserInfoHelper;
import com.android.mms.util.V3MessageUtil;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.UserInfoCache;
import com.obvalin.sdk.dapi.UserInfoManager;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class V3UserInfoService extends Service {

	/**
	 * The binder exposes no methods; binding only yields a handle to the running service.
	 */
	private final IBinder binder = new LocalBinder();

	private Looper looper;
	private PullHandler handler;

	public static String TAG = V3UserInfoService.class.getSimpleName();

	public static final String CHECK_PULL_ONE_ACTION = "Action.Alarm.PullOne";
	public static final String CHECK_PULL_BATCH_ACTION = "Action.Alarm.PullBatch";
	public static final String CHECK_PULL_BATCH_PENDING_ACTION = "Action.Alarm.PullAllPending";
	public static final String CHECK_STOP_ALARM_ACTION = "Action.Alarm.StopAlarm";

	public static final String EXTRA_USERID = "extra.userid";
	public static final String EXTRA_USERID_LIST = "extra.useridlist";

	/**
	 * Non-null exactly while this instance has armed a retry alarm; cleared to null whenever the
	 * alarm is cancelled.
	 */
	private AlarmManager alarmManager;
	/**
	 * Built once in onCreate with request code 0, so cancel calls match the alarm set by
	 * setAlarm3.
	 */
	PendingIntent pendingIntent;

	public class LocalBinder extends Binder {

	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		return binder;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();

		// Pulls run on this background thread, so network lookups never block the main thread that
		// calls onStartCommand.
		HandlerThread handlerThread = new HandlerThread(TAG,
				Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		looper = handlerThread.getLooper();
		handler = new PullHandler(looper);

		Intent intent = new Intent(this, V3MessageReceiver.class);
		intent.setAction(CHECK_PULL_BATCH_PENDING_ACTION);
		pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		super.onStartCommand(intent, flags, startId);
		Message msg = handler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		handler.sendMessage(msg);
		// With START_NOT_STICKY the service is not recreated after being killed; the retry alarm
		// is what brings the pending pull back.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		stopForeground(true);
		super.onDestroy();
		// Quitting the looper ends the background thread, and any queued start intents are
		// discarded.
		looper.quit();
	}

	final class PullHandler extends Handler {

		public PullHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			Intent intent = (Intent) msg.obj;

			// A null intent carries no action, so the message is ignored.
			if (intent == null) {
				return;
			}

			String action = intent.getAction();

			List<String> userIdLst = new ArrayList<String>();

			if (CHECK_PULL_ONE_ACTION.equals(action)) {
				NLog.i(TAG, "CHECK_PULL_ONE_ACTION");

				String userId = intent.getStringExtra(EXTRA_USERID);
				userIdLst.add(userId);
				NLog.i(TAG, "userIdLst size is,number is   " + userIdLst.size()
						+ "," + userIdLst.get(0));

				pullUserInfos(userIdLst);

			} else if (CHECK_PULL_BATCH_ACTION.equals(action)) {
				NLog.i(TAG, "CHECK_PULL_ALL_ACTION");

				List<String> userIds = intent
						.getStringArrayListExtra(EXTRA_USERID_LIST);

				// Ids already present in UserInfoCache are dropped. For example, with ["a","b"]
				// where "a" is cached, only "b" is requested.
				for (Object numberObj : userIds) {
					String number = numberObj.toString();
					if (null == UserInfoCache.getUserInfoByNumber(number)) {
						NLog.i(TAG, "need pull number is " + number);
						userIdLst.add(number);
					}
				}
				NLog.i(TAG, "userIdLst size is  " + userIdLst.size());

				pullUserInfos(userIdLst);

			} else if (CHECK_PULL_BATCH_PENDING_ACTION.equals(action)) {

				NLog.i(TAG, "CHECK_PULL_ALL_PENDING_ACTION");

				// This action is what the alarm itself delivers, so the spent alarm is cancelled
				// and the flag cleared before deciding whether to re-arm.
				if (alarmManager != null) {
					NLog.i(TAG, "close alarmManager");
					alarmManager.cancel(pendingIntent);
					alarmManager = null;
				}

				List<String> _userIdLst = V3MessageUtil
						.getPendingChatInfoUserIdLst(MmsApp.getApplication(),
								false);
				if (_userIdLst.size() == 0) {
					UserInfoHelper.stopAlarm(getBaseContext());
				} else {
					// While not online, nothing is pulled and no new alarm is set.
					if (LoginState.getV3LoginState() != LoginState.ON_LINE) {
						return;
					}
					// The alarm is armed before pulling so that alarmManager is non-null and
					// pullUserInfos does not stop the service.
					setAlarm3();
					pullUserInfos(_userIdLst);
				}
			} else if (CHECK_STOP_ALARM_ACTION.equals(action)) {

				NLog.i(TAG, "CHECK_STOP_ALARM_ACTION");
				if (alarmManager != null) {
					NLog.i(TAG, "close alarmManager");
					alarmManager.cancel(pendingIntent);
					alarmManager = null;
					// The service stops itself only when this instance had an alarm armed.
					V3UserInfoService.this.stopSelf();
				}
			}
		}
	}

	/**
	 * Issues one UserInfoManager request per id with no callback. An exception aborts the
	 * remaining ids and is logged; in that case stopSelf is not called.
	 */
	private void pullUserInfos(List<String> userIdLst) {

		if (userIdLst == null) {
			return;
		}

		NLog.i(TAG, "userIds list is :" + userIdLst.size());
		String number = "";

		try {
			for (String userId : userIdLst) {
				number = userId;
				NLog.i(TAG, "number is " + number);
				UserInfoManager.getUserInfo(LoginState.getOwnerV3(), number,
						null);
			}

			if (alarmManager == null) {
				V3UserInfoService.this.stopSelf();
			}
		} catch (Exception e) {
			NLog.e(TAG, "V3UserInfoService getUserInfoFromNet exception is "
					+ e.toString());
		}
	}

	/**
	 * 从网络拉取用户信息时使用的定时器，已存在时不重复设置
	 */
	@SuppressLint("NewApi")
	private void setAlarm3() {
		Log.i(TAG, "setAlarm()");
		if (alarmManager == null) {
			Log.i(TAG, "use a new alarm");
			// 五分钟后再次检查待拉取的用户
			alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			// Clears any alarm already registered for the same PendingIntent, for example one left
			// by an earlier instance whose flag was lost, so only one retry is pending.
			alarmManager.cancel(pendingIntent);
			// From KITKAT onward, set() may be deferred by the system, so setExact is used to keep
			// the delay at 300,000 ms (5 × 60 × 1000).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + 5 * 60 * 1000,
						pendingIntent);

			} else {
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + 5 * 60 * 1000,
						pendingIntent);
			}
		} else {
			Log.i(TAG, "alarm is exsit already");
		}
	}
}
