/*
 * Splash screen that LaunchActivity starts on top of itself. It closes with a fade after 800 ms,
 * or sooner when a login_result broadcast reports success. Back presses are swallowed so the user
 * cannot leave it early.
 */
package com.obvalin.rongtalk.activites;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.result.LoginResult;
import com.jalvezo.rongxin.R;

public class NewInstallActivity extends Activity {
	private static String tag = "NewInstallActivity";
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle bundle) {
		NLog.d(tag, "onCreate");
		super.onCreate(bundle);
		// 800 ms later finishRunnable closes the screen even if no login result has come.
		handler.postDelayed(finishRunnable, 800);
		setContentView(R.layout.activity_new_install);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(0xff2692bc);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jalvezo.sdk.rongxin.broadcast.login_result");
		// Stays registered for the whole life of the activity, until onDestroy.
		registerReceiver(loginReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		// The unregister call is wrapped so that an exception from it is logged and
		// super.onDestroy still runs.
		try {
			NLog.i(tag, "unregisterReceiver");
			unregisterReceiver(loginReceiver);
		} catch (Exception e) {
			NLog.e(tag, "unregisterReceiver failed :" + e.getMessage());
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			result = true;
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	private void finishWithAnimation() {
		finish();
		// No enter animation is used, and the closing screen exits with R.anim.alpha_in.
		overridePendingTransition(0, R.anim.alpha_in);
	}

	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			finishWithAnimation();
		}
	};

	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(tag, "finish install receiver");
			if ("com.jalvezo.sdk.rongxin.broadcast.login_result".equals(intent.getAction())) {
				LoginResult loginResult = (LoginResult) BroadcastActions.getResult(intent);
				// Only errorCode 200 closes early, and any other result leaves it to the timer.
				if (loginResult.errorCode == 200)
					finishWithAnimation();
			}
		}
	};

	public String getVersion() {
		// Returns an empty string if reading the package info or formatting fails.
		String version = "";
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			version = getString(R.string.rt_app_version, versionName);
		} catch (Exception e) {
			NLog.e(tag, e);
		}
		return version;
	}
}
