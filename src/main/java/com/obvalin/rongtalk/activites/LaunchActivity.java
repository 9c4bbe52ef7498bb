/*
 * Base for the app's launch screens. onCreate either finishes at once or hands setup to the
 * subclass through onLaunchCreate. It also keeps one static progress dialog that any activity can
 * show while an auth token is fetched. getProgressToken ties that dialog to AuthHelper, and
 * ProgressTokenListener hides it on either outcome.
 */
package com.obvalin.rongtalk.activites;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.AuthHelper;
import com.obvalin.rongtalk.utils.MultidexHelper;
import com.jalvezo.rongxin.R;

import org.telegram.android.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;

public abstract class LaunchActivity extends Activity {
	private final static String tag = LaunchActivity.class.getSimpleName();

	/**
	 * Set only on the early-finish branch, so onDestroy skips onLaunchDestroy for an instance that
	 * never ran onLaunchCreate.
	 */
	private boolean finishing;

	/**
	 * Static, so one dialog is shared by all activities, and it holds the Activity passed to
	 * showProgressDialog until hidden.
	 */
	private static ProgressDialog progressDialog;

	public LaunchActivity() {
		finishing = false;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// When newInstall returns true the base Activity is initialised and finished at once.
		// Otherwise NewInstallActivity is started on top, the status bar is tinted on Lollipop and
		// later, and setup passes to onLaunchCreate.
		if (MultidexHelper.newInstall(this)) {
			super.onCreate(savedInstanceState);
			finishing = true;
			finish();
		} else {
			startActivity(new Intent(this, NewInstallActivity.class));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(0xff2692bc);
			}

			onLaunchCreate(savedInstanceState);
		}
	}

	/**
	 * onCreate is final, so a subclass's super.onCreate would re-enter it. Overrides must call
	 * super.onLaunchCreate to reach Activity.onCreate, which runs after the title feature, theme
	 * and background are set.
	 */
	protected void onLaunchCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.Theme_TMessages);
		getWindow().setBackgroundDrawableResource(android.R.color.white);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected final void onDestroy() {
		if (finishing) {
			super.onDestroy();
		} else {
			onLaunchDestroy();
		}
	}

	protected void onLaunchDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		NLog.i(tag, "onConfigurationChanged");
		AndroidUtilities.checkDisplaySize();
		fixLayout();
		super.onConfigurationChanged(newConfig);
	}

	protected abstract void fixLayout();

	public abstract void presentFragment(BaseFragment fragment);

	public abstract boolean presentFragment(BaseFragment fragment, boolean removeLast, boolean forceWithoutAnimation);

	public abstract void openDrawer(boolean toggle);

	/**
	 * Overrides of onFailed or onSucceed must still hide the dialog, or the spinner stays up.
	 */
	public static abstract class ProgressTokenListener implements AuthHelper.AuthListener {

		@Override
		public void onFailed() {
			LaunchActivity.hideProgressDialog();
			Toast.makeText(App.getContext(), R.string.failed_to_authenticate, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSucceed(String token) {
			LaunchActivity.hideProgressDialog();
		}

		public void hideProgressDialog() {
			LaunchActivity.hideProgressDialog();
		}
	}

	public static void getProgressToken(Activity activity, AuthHelper authHelper, ProgressTokenListener listener) {
		// Any null argument makes this a silent no-op, and the listener is then never called.
		if (activity == null || authHelper == null || listener == null) {
			return;
		}
		// The dialog is skipped when the current auth is already valid.
		if (!authHelper.isAuthValid()) {
			showProgressDialog(activity);
		}
		authHelper.getValidAuth(listener);
	}

	public static void showProgressDialog(Activity activity) {
		showProgressDialog(activity, R.string.rt_cmcc_process_login);
	}

	public static void showProgressDialog(Activity activity, int resId) {
		showProgressDialog(activity, resId, true);
	}

	public static void showProgressDialog(Activity activity, int resId, boolean cancelable) {
		// Any earlier dialog is dismissed first, so only the latest one is tracked.
		hideProgressDialog();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(activity.getString(resId));
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}

	public static void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
