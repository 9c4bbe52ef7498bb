/*
 * Hosts an ActionBarLayout fragment stack inside the Activity passed to onCreate, and uses the
 * stored login state and profile to pick the first screen: the main interface or the login screen.
 * Incoming intents are then routed onto that stack: send or respond-via-message opens a message
 * screen, open-conversation switches the main tab, and open-chat opens a chat. A single broadcast
 * receiver is registered in onCreate and unregistered in onDestroy. It reacts to login-state,
 * user-state, message-report, upgrade and download broadcasts by showing dialogs or sending the
 * user back to login. The upgrade flow reads three "ngcc" preference keys on every onResume and
 * then shows an update dialog, reopens or watches a download, or restarts the upgrade service; its
 * dialogs live in static fields that onKeyDown checks. As the layout's delegate, the class decides
 * whether fragments may be added, presented or closed, and every other method assumes onCreate has
 * already set mActivity and actionBarLayout.
 */
package com.obvalin.rongtalk.activites;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.android.common.widget.dialog.ConfirmDialog;
import com.android.common.widget.dialog.MessageDialog;
import com.android.mms.model.UpdateModel;
import com.android.mms.transaction.UpgrageService;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.activity.LoginActivity;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.obvalin.rongtalk.cache.ItemViewCache;
import com.obvalin.rongtalk.cmcc.CMCCHelper;
import com.obvalin.rongtalk.utils.DownloadManagerUtil;
import com.obvalin.rongtalk.utils.LoginUtil;
import com.obvalin.rongtalk.utils.RcsShortCutUtil;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.enums.LoginStates;
import com.obvalin.sdk.enums.ReportType;
import com.obvalin.sdk.enums.UserStates;
import com.obvalin.sdk.result.UserStateResult;
import com.obvalin.sdk.result.v3.UserProfileResult;
import com.obvalin.sdk.session.LoginStateSession;
import com.obvalin.sdk.session.ReportMessageSession;
import com.google.gson.Gson;
import com.jalvezo.rongxin.R;

import java.util.ArrayList;

import org.telegram.android.AndroidUtilities;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * Methods named after Activity callbacks (onPause, onResume, onStop, onBackPressed and so on) pass
 * the call on to actionBarLayout, mostly after logging.
 */
public class LaunchActivityImpl implements
		ActionBarLayout.ActionBarLayoutDelegate {

	private static final String TAG = LaunchActivityImpl.class.getSimpleName();

	/**
	 * Only markFinished writes this flag, so once it is set it never returns to false.
	 */
	private boolean finished;
	protected Activity mActivity;
	/**
	 * Because the list is static, it is shared by every instance and outlives a single activity;
	 * each onCreate hands this same list to its new ActionBarLayout.
	 */
	protected static ArrayList<BaseFragment> mainFragmentsStack = new ArrayList<BaseFragment>();
	protected ActionBarLayout actionBarLayout;

	/**
	 * Holds at most one session alert; while it is non-null, showAlertDialog ignores new messages.
	 */
	private ConfirmDialog alertDialog;
	/**
	 * This field is static and is cleared when the dialog's buttons or cancel handling run, and
	 * again in onDestroy; while it is non-null, onKeyDown reports the key as consumed.
	 */
	public static ConfirmDialog upgradeDialog = null;
	
	public static ConfirmDialog dataNotifyDialog = null;
	
	/**
	 * This static field is dismissed and cleared by the download-complete broadcast, by its own
	 * cancel handling and by onDestroy.
	 */
	public static MessageDialog downloadingDialog = null;
	private final Handler handler = App.asyncHandler();

	/**
	 * A single receiver object may be registered with two filters; unregisterReceiver in onDestroy
	 * removes it from all of them at once.
	 */
	private BroadcastReceiver receiver;
	
	@SuppressWarnings("deprecation")
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		NLog.i(TAG, "onCreate " + this);
		mActivity = activity;
		RcsShortCutUtil.CreateRcsShortcut(this.mActivity);
		if (LoginState.isRegistered()) {
			// The reinitialize call is posted to the handler instead of running inline, and it
			// happens only for registered users.
			handler.post(new Runnable() {
				@Override
				public void run() {
        			CMCCHelper.reinitialize();
				}
			});
		}
		// getIdentifier returns 0 when the system dimension is missing; in that case the shared
		// statusBarHeight keeps its previous value.
		int resourceId = mActivity.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			AndroidUtilities.statusBarHeight = mActivity.getResources()
					.getDimensionPixelSize(resourceId);
			NLog.i(TAG, "statusBarHeight : "
					+ AndroidUtilities.statusBarHeight);
		}
		actionBarLayout = new ActionBarLayout(mActivity);
		mActivity.setContentView(actionBarLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		NLog.i(TAG, " CURRENT THREAD  ID : " + Thread.currentThread().getId());
		actionBarLayout.init(mainFragmentsStack, needHideOnScroll());
		actionBarLayout.setDelegate(this);

		initFragmentStack(savedInstanceState);

		// isNew is false here, and restore is true only when the activity is being recreated from
		// saved state.
		handleIntent(mActivity.getIntent(), false,
				savedInstanceState != null);

		needLayout();
		
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				NLog.i(TAG, "onReceive " + action);
				// An upgrade broadcast runs the same preference check that onResume runs.
				if ("com.obvalin.yourapp.broadcast.appupgrade"
						.equals(action)) {
					checkUpgrade();
				} else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE
						.equals(action)) {
					// When the extra is missing, -1 is passed to openFile unchanged; any open
					// downloading dialog is then closed.
					long completeDownloadId = intent
							.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
					DownloadManagerUtil.openFile(completeDownloadId, context);
					Toast.makeText(context, context.getString(R.string.rt_download_complete), Toast.LENGTH_SHORT).show();
					if (downloadingDialog != null) {
						downloadingDialog.dismiss();
						downloadingDialog = null;
					}
				} else if ("com.jalvezo.sdk.rongxin.broadcast.login_state_session"
						.equals(action)) {
					// The receiver acts only when a number is stored locally and the broadcast's
					// owner is recognised as a V3 number.
					if (!TextUtils.isEmpty(LoginState.getNumber())
							&& LoginState.isV3Number(BroadcastActions.getOwner(intent))) {
						LoginStateSession loginStateSession = (LoginStateSession) BroadcastActions
								.getSession(intent);
						NLog.i(TAG, "session.type == " + loginStateSession.type);
						// REPEATLOGIN shows the kicked-out message, CONNECTED and DISCONNECTED are
						// ignored, and any other type shows the session's own reason text; each
						// shown alert ends in logout.
						if (loginStateSession.type == LoginStates.REPEATLOGIN
								.value()) {
							showAlertDialog(mActivity
									.getString(R.string.rx_server_kicked));
						} else if (loginStateSession.type == LoginStates.CONNECTED
								.value()
								|| loginStateSession.type == LoginStates.DISCONNECTED
										.value()) {
						} else {
							showAlertDialog(loginStateSession.reason);
						}
					}
				} else if ("com.jalvezo.sdk.rongxin.broadcast.message_report_session"
						.equals(action)) {
					ReportMessageSession reportMessageSession = (ReportMessageSession) BroadcastActions
							.getSession(intent);
					NLog.i(TAG, "reportMessageSession.reportType == "
							+ reportMessageSession.reportType);
					// Only the SMS-frequency report type produces user feedback; every other
					// report type is logged and dropped.
					if (reportMessageSession.reportType == ReportType.SMSFREQUENCY
							.value()) {
						Toast.makeText(mActivity,
								R.string.rx_free_message_beyond,
								Toast.LENGTH_LONG).show();
					}
				} else if ("com.obvalin.sdk.v3.rongxin.broadcast.get_userstates_result"
						.equals(action)) {
					UserStateResult userStateResult = (UserStateResult) BroadcastActions
							.getResult(intent);
					NLog.i(TAG, "userStateResult.userState == "
							+ userStateResult.userState);
					// For NOPROVISION, the toast and the switch to the login screen happen only if
					// loginOut returns true.
					if (userStateResult.userState == UserStates.NOPROVISION
							.value()) {
						if (LoginUtil.loginOut(mActivity)) {
							Toast.makeText(mActivity,
									R.string.rx_account_number_abnormal,
									Toast.LENGTH_LONG).show();
							actionBarLayout
									.presentFragment(
											new LoginActivity(),
											false,
											false,
											true,
											3);
						}
					}
				} else if(DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)){
				}
			}
		};
		// This first filter holds the four app and SDK actions.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalvezo.sdk.rongxin.broadcast.login_state_session");
		intentFilter.addAction("com.obvalin.sdk.v3.rongxin.broadcast.get_userstates_result");
		intentFilter.addAction("com.jalvezo.sdk.rongxin.broadcast.message_report_session");
		intentFilter.addAction("com.obvalin.yourapp.broadcast.appupgrade");
		// Only this app's and its SDK's broadcasts are not exported; the download manager sends
		// from its own process.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mActivity.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			intentFilter = new IntentFilter();
		}
		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		mActivity.registerReceiver(receiver, intentFilter);
	}

	/**
	 * The returned value is passed to ActionBarLayout.init as its second argument; subclasses can
	 * override it to return false.
	 */
	protected boolean needHideOnScroll() {
		return true;
	}

	/**
	 * While an alert is open, any later message is dropped. Both the positive button and
	 * cancelling the dialog log out and open the login screen. alertDialog is cleared only when
	 * loginOut returns true; otherwise the reference stays set and later calls do nothing.
	 */
	private void showAlertDialog(String content) {
		if (alertDialog == null) {
			alertDialog = new ConfirmDialog(mActivity);
			alertDialog.setTitle(R.string.alert_title);
			alertDialog.setMessage(content);
			alertDialog.setTouch(false);
			alertDialog.setOnlyPositiveButton();
			alertDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							NLog.v(TAG, "setOnCancelListener");
							if (LoginUtil.loginOut(mActivity)) {
								dialog.dismiss();
								actionBarLayout
										.presentFragment(
												new LoginActivity(),
												false,
												false,
												true,
												3);
								alertDialog = null;
							}
						}
					});
			alertDialog.setPositiveButton(mActivity.getString(R.string.dialog_submit),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (LoginUtil.loginOut(mActivity)) {
								dialog.dismiss();
								actionBarLayout
										.presentFragment(
												new LoginActivity(),
												false,
												false,
												true,
												3);
								alertDialog = null;
							}
						}
					});
			alertDialog.show();
		}
	}

	/**
	 * The method does nothing when the stack already holds fragments. The main interface is chosen
	 * only when the V3 state is not NO_LOGIN, a number is stored, and that number's saved profile
	 * parses into a result with a non-empty nickname. For example, a logged-in user whose saved
	 * profile has no nickname field gets LoginActivity.
	 */
	protected void initFragmentStack(Bundle savedInstanceState) {
		if (actionBarLayout.fragmentsStack.isEmpty()) {
			String number = LoginState.getNumber();
			int state = LoginState.getV3LoginState();
			NLog.i(TAG, "actionBarLayout.fragmentsStack.isEmpty()");
			NLog.i(TAG, "LoginState.getV3LoginState() == " + state);
			NLog.i(TAG, "LoginState.getNumber() == " + number);
			if (state != LoginState.NO_LOGIN && !TextUtils.isEmpty(number)) {
				String profile = SharedPreferencesUtil.getV3Profile(mActivity, number);
				NLog.i(TAG, "profile == " + profile);
				// If the profile is null, Gson returns null, and the check below then falls back
				// to the login screen.
				UserProfileResult userProfileResult = new Gson().fromJson(profile,
						UserProfileResult.class);
				if (!TextUtils.isEmpty(profile) && userProfileResult != null
						&& !TextUtils.isEmpty(userProfileResult.nickname)) {
					actionBarLayout.addFragmentToStack(new MainInterfaceActivity());
					// This reads the "fragment" and "args" keys that onSaveInstanceState writes.
					// Any exception is logged and ignored, so a damaged saved state cannot stop
					// startup.
					if (savedInstanceState != null) {
						try {
							String fragmentName = savedInstanceState
									.getString("fragment");
							if (fragmentName != null) {
								Bundle args = savedInstanceState
										.getBundle("args");
								if (fragmentName.equals(MainInterfaceActivity.class
										.getName())) {
									if (args != null) {
										new MainInterfaceActivity(
												args);
									} else {
										new MainInterfaceActivity();
									}
								}
							}
						} catch (Exception e) {
							NLog.e(TAG, "message", e);
						}
					}
				} else {
					actionBarLayout.addFragmentToStack(new LoginActivity());
				}
			} else {
				actionBarLayout.addFragmentToStack(new LoginActivity());
			}
		}
	}

	/**
	 * The method always returns false. After routing, it clears the intent's action, so it mutates
	 * the intent it is given.
	 */
	protected boolean handleIntent(Intent intent, boolean isNew,
			boolean restore) {

		NLog.i(TAG, "handleIntent intent : " + intent + "\n isNew : " + isNew
				+ "\n restore : " + restore);

		String action = intent.getAction();

		NLog.i(TAG, "handleIntent intent action : " + action);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			NLog.i(TAG, "FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY");
			if (intent.getAction() != null && !restore
					&& Intent.ACTION_VIEW.equals(intent.getAction())) {

			}
		}

		// keep only the first fragment on the stack
		if (!TextUtils.isEmpty(action)
				&& !Intent.ACTION_MAIN.equals(action)) {
			// Removing index 1 repeatedly leaves only the root screen; for example, a stack of
			// four fragments takes three removals.
			while (1 < actionBarLayout.fragmentsStack.size()) {
				actionBarLayout
						.removeFragment(actionBarLayout.fragmentsStack
								.get(1));
			}
		}

		// Send-type actions push a message screen, while open-conversation only changes the tab of
		// the root fragment and adds nothing.
		if (Intent.ACTION_SENDTO.equals(action)
				|| Intent.ACTION_SEND.equals(action)
				|| "android.intent.action.RESPOND_VIA_MESSAGE".equals(action)) {
			handleSms(intent);
		} else if ("com.obvalin.rongtalk.OPENCONVERSATION".equals(action)) {
			presentConversationActivity();
		} else if ("com.obvalin.rongtalk.OPENCHAT".equals(action)) {
			presentMessageActivity(intent);
		}
		// When onNewIntent delivers an intent with no action, nothing is shown. In every other
		// case the stack is given a main interface if it is empty, and the top fragment is shown;
		// the tablet and phone branches do the same thing.
		if (isNew && TextUtils.isEmpty(action)) {

		} else {
			if (AndroidUtilities.isTablet()) {
				if (actionBarLayout.fragmentsStack.isEmpty()) {
					actionBarLayout.addFragmentToStack(new MainInterfaceActivity(
							null));
				}
			} else {
				if (actionBarLayout.fragmentsStack.isEmpty()) {
					actionBarLayout.addFragmentToStack(new MainInterfaceActivity(
							null));
				}
			}
			NLog.i(TAG, "showLastFragment");
			actionBarLayout.showLastFragment();
		}
		// Clearing the action means any later pass over this same Intent object sees no action and
		// does not route it again.
		intent.setAction(null);
		return false;

	}

	/**
	 * The number is the URI's scheme-specific part, cut at the first '?'. For example,
	 * smsto:5550100?body=hi gives 5550100. A missing URI or an empty result leaves the "number"
	 * key out, and the body comes from EXTRA_TEXT when extras exist.
	 */
	protected void handleSms(Intent intent) {
		Uri data = intent.getData();
		Bundle extras = intent.getExtras();
		String address = data == null ? "" : data.getSchemeSpecificPart();
		int index = address.indexOf('?');
		if (index != -1)
			address = address.substring(0, index);

		Bundle args = new Bundle();
		args.putBoolean("arg_is_animation", false);
		if (extras != null)
			args.putString("arg_message_content",
					extras.getString(Intent.EXTRA_TEXT));
		else
			NLog.d(TAG, "extras is null");
		if (!TextUtils.isEmpty(address))
			args.putString("number", address);
		MessageActivity msgFragment = new MessageActivity(args);
		NLog.i(TAG, "add message fragment to stack");
		actionBarLayout.addFragmentToStack(msgFragment);
	}

	protected void presentMessageActivity(Intent intent) {
		// The intent's own extras bundle is reused as the fragment arguments, with "content"
		// copied into the message-content key; an intent with no extras opens nothing.
		Bundle args = intent.getExtras();
		if (args == null) {
			NLog.d(TAG, "presentMessageActivity bundle is null");
			return;
		} else {
			String content = args
					.getString("content");
			args.putBoolean("arg_is_animation", false);
			args.putString("arg_message_content", content);
			MessageActivity msgFragment = new MessageActivity(args);
			NLog.i(TAG, "add message fragment to stack");
			actionBarLayout.addFragmentToStack(msgFragment);
		}
	}

	/**
	 * This needs a non-empty stack, because get(0) on an empty list throws. It asks the root main
	 * interface to switch to tab 1.
	 */
	protected void presentCallNotificationActivity() {
		BaseFragment firstFragment = actionBarLayout.fragmentsStack.get(0);
		if (firstFragment != null
				&& firstFragment instanceof MainInterfaceActivity) {
			NLog.i(TAG, "the first fragment is main interface");
			Bundle args = new Bundle();
			args.putInt("CURRENT_TAB", 1);
			firstFragment.restoreSelfArgs(args);
		} else {
			NLog.i(TAG,
					"fragment is null or is not instance of MainInterfaceActivity, fragment == null ? "
							+ (firstFragment == null));
		}
	}

	/**
	 * This is the same as presentCallNotificationActivity except that it selects tab 0, and it has
	 * the same non-empty stack precondition.
	 */
	protected void presentConversationActivity() {
		BaseFragment firstFragment = actionBarLayout.fragmentsStack.get(0);
		if (firstFragment != null
				&& firstFragment instanceof MainInterfaceActivity) {
			NLog.i(TAG, "the first fragment is main interface");
			Bundle args = new Bundle();
			args.putInt("CURRENT_TAB", 0);
			firstFragment.restoreSelfArgs(args);
		} else {
			NLog.i(TAG,
					"fragment is null or is not instance of MainInterfaceActivity, fragment == null ? "
							+ (firstFragment == null));
		}
	}

	public void onNewIntent(Intent intent) {
		NLog.i(TAG, "onNewIntent");
		// isNew is true here, so an intent without an action does not trigger showLastFragment.
		handleIntent(intent, true, false);
	}

	private void markFinished() {
		NLog.i(TAG, "onFinish");
		if (!finished) {
			finished = true;
		}
	}

	public void needLayout() {
		NLog.i(TAG,
				"needLayout AndroidUtilities.isTablet() : "
						+ AndroidUtilities.isTablet());
		if (AndroidUtilities.isTablet()) {

		}
	}

	public void presentFragment(BaseFragment fragment) {
		actionBarLayout.presentFragment(fragment);
	}

	public boolean presentFragment(BaseFragment fragment,
			boolean removeLast, boolean forceOpen) {
		// Unlike the one-argument overload, this fills in the remaining layout arguments as true
		// and 1.
		return actionBarLayout.presentFragment(fragment, removeLast, forceOpen, true,
				1);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the top fragment receives the result; with an empty stack the result is dropped.
		if (actionBarLayout.fragmentsStack.size() != 0) {
			BaseFragment fragment = actionBarLayout.fragmentsStack
					.get(actionBarLayout.fragmentsStack.size() - 1);
			fragment.onActivityResultFragment(requestCode, resultCode, data);
		}
		if (AndroidUtilities.isTablet()) {

		}
	}

	public void onPause() {
		NLog.i(TAG, "onPause " + this);
		if (actionBarLayout != null) {
			actionBarLayout.onPause();
		}
		if (AndroidUtilities.isTablet()) {

		}
		// Pausing also hides LaunchActivity's progress dialog.
		LaunchActivity.hideProgressDialog();
	}

	public void onStop() {
		NLog.i(TAG, "onStop " + this);
		if (actionBarLayout != null) {
			actionBarLayout.onStop();
		}
	}

	/**
	 * The static dialog fields are cleared here so that a later instance does not see stale
	 * dialogs. unregisterReceiver throws if onCreate never reached registration.
	 */
	public void onDestroy() {
		NLog.i(TAG, "onDestroy");
		
		if (actionBarLayout != null) {
			actionBarLayout.removeAllFragments();
		}
		ItemViewCache.clearAll();
		markFinished();
		upgradeDialog = null;
		downloadingDialog = null;
		mActivity.unregisterReceiver(receiver);
	}

	public void onStart() {
		NLog.i(TAG, "onStart " + this);
		if (actionBarLayout != null) {
			actionBarLayout.onStart();
		}
	}

	public void onResume() {
		NLog.i(TAG, "onResume() " + this);
		if (actionBarLayout != null) {
			actionBarLayout.onResume();
		}
		checkUpgrade();
	}
	
	/**
	 * This reads three keys: pending version code, version JSON and download id, all with -1 or ""
	 * defaults. If the stored code equals the installed code, the keys are cleared. With no
	 * download id but JSON present, the update dialog is shown. With an id and a code of 0 or
	 * more, the download is checked on a new thread. For example, code 12 against installed 11
	 * with id -1 and JSON present shows the dialog.
	 */
	public void checkUpgrade(){
		SharedPreferences preferences = App.getContext().getSharedPreferences("ngcc",
				0);
		
		final int tempVersionCode = preferences.getInt("inner_download_versionCode", -1);
		final String tempVersionJson = preferences.getString("inner_download_versionJson", "");
		final long downloadId = preferences.getLong("inner_download_id",  -1);
		NLog.v(TAG, "tempVersionCode,tempVersionJson,downloadId is " + tempVersionCode + "," + tempVersionJson + "," + downloadId);
		
		if(tempVersionCode == DownloadManagerUtil.getVersionCode(App.getContext())){
			clearUpgradeInfo();
		}else{
			if(downloadId < 0){
				if(!TextUtils.isEmpty(tempVersionJson)){
					UpdateModel updateModel = new Gson().fromJson(tempVersionJson, UpdateModel.class);
					showUpdateDialog(updateModel);
				}
			}else{
				if(tempVersionCode >= 0){
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							processUpgradeIfHaveData(tempVersionCode, downloadId);
						}
					}).start();
				}
			}
		}
	}

	/**
	 * This runs on the worker thread started by checkUpgrade and re-checks the installed version
	 * first. If the task query returns true, the file is opened; if the download is still running,
	 * the downloading dialog is posted to the UI thread. Otherwise the download is removed, the
	 * keys are cleared and UpgrageService is started.
	 */
	public void processUpgradeIfHaveData(int tempVersionCode, long downloadId){
		SharedPreferences preferences = App.getContext().getSharedPreferences("ngcc",
				0);
		if(tempVersionCode == DownloadManagerUtil.getVersionCode(App.getContext())){
			clearUpgradeInfo();
		}else{
			if(DownloadManagerUtil.queryTaskByIdandUpdateView(downloadId, App.getContext())){
				DownloadManagerUtil.openFile(downloadId, App.getContext());
			}else{
				if(DownloadManagerUtil.queryStatusByIdandUpdateView(downloadId, App.getContext())
						==DownloadManager.STATUS_RUNNING){
					mActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							initDownloadingDialog();
						}
					});
				}else{
					try{
						DownloadManager downloadManager = (DownloadManager)mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
						downloadManager.remove(downloadId);
					}catch(Exception e){
						NLog.e(TAG, "force close downloadManager exception :" + e.toString());
					}
					clearUpgradeInfo();
					Intent intent = new Intent(mActivity, UpgrageService.class);
					mActivity.startService(intent);
				}
			}
		}
	}
	
	/**
	 * An existing dialog is shown again below API 24; from API 24 on, it is dropped and rebuilt.
	 * Type 1 offers only the update button, while any other type adds a cancel button. Cancelling
	 * the dialog itself moves the app to the background.
	 */
	public void showUpdateDialog(final UpdateModel updateModel){
		NLog.i(TAG, "android.os.Build.VERSION.SDK_INT is " + android.os.Build.VERSION.SDK_INT);
		if(upgradeDialog != null){
			if (Build.VERSION.SDK_INT < 24){
				upgradeDialog.show();
				return;
			}else{
				upgradeDialog = null;
			}
		}
		if (updateModel.getUpdateInfoModel().getType() == 1) {

			upgradeDialog = new ConfirmDialog(mActivity);
			upgradeDialog.setTitle(updateModel.getUpdateInfoModel()
					.getTitle());
			upgradeDialog.setMessage(updateModel
					.getUpdateInfoModel().getContent());
			upgradeDialog.setTouch(false);
			upgradeDialog.setOnlyPositiveButton();
			upgradeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					NLog.v(TAG, "setOnCancelListener");
					upgradeDialog = null;
					delayExitAPP(200);
				}
			});
			upgradeDialog.setPositiveButton(
					mActivity.getString(R.string.rt_update_right_now), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							downloadWithNet(updateModel);
							dialog.dismiss();
							upgradeDialog = null;
						}
					});
			upgradeDialog.show();
		} else {
			upgradeDialog = new ConfirmDialog(mActivity);
			upgradeDialog.setTitle(updateModel.getUpdateInfoModel()
					.getTitle());
			upgradeDialog.setMessage(updateModel
					.getUpdateInfoModel().getContent());
			upgradeDialog.setTouch(false);
			upgradeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					NLog.v(TAG, "setOnCancelListener");
					upgradeDialog = null;
					delayExitAPP(200);
				}
			});
			upgradeDialog.setPositiveButton(mActivity.getString(R.string.rt_confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							downloadWithNet(updateModel);
							dialog.dismiss();
							upgradeDialog = null;
						}
					});
			
			upgradeDialog.setNegativeButton(mActivity.getString(R.string.rt_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							upgradeDialog = null;
						}
					});
			upgradeDialog.show();
		}
	}
	
	/**
	 * This follows the same reuse rule as showUpdateDialog. The dialog has no positive button, so
	 * it closes when the download completes or through its cancel handling, which moves the app to
	 * the background.
	 */
	public void initDownloadingDialog(){
		if(downloadingDialog != null){
			if (Build.VERSION.SDK_INT < 24){
				downloadingDialog.show();
				return;
			}else{
				downloadingDialog = null;
			}
		}
		NLog.i(TAG, "downloadingDialig is " + downloadingDialog);
			downloadingDialog = new MessageDialog(mActivity);
			downloadingDialog.setMessage(mActivity.getString(R.string.rt_downloading_notify));
			downloadingDialog.setTouch(false);
			downloadingDialog.setNoPositiveButton();
			downloadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					NLog.v(TAG, "setOnCancelListener");
					downloadingDialog = null;
					delayExitAPP(200);
				}
			});
			downloadingDialog.show();
	}

	/**
	 * It writes back the same defaults checkUpgrade reads. With id -1 and an empty JSON string,
	 * later checks find nothing to do. apply writes asynchronously.
	 */
	private void clearUpgradeInfo() {
		SharedPreferences preferences = App.getContext().getSharedPreferences("ngcc",
				0);
		preferences = App.getContext().getSharedPreferences("ngcc",
				0);
		SharedPreferences.Editor mEditor;
		mEditor = preferences.edit();
		mEditor.putInt("inner_download_versionCode", -1);
		mEditor.putString("inner_download_versionJson", "");
		mEditor.putLong("inner_download_id",  -1);
		mEditor.apply();
	}
	
	/**
	 * The connection state chooses the path. Wi-Fi starts the download at once. Mobile data asks
	 * for confirmation first and passes true instead of false to downloadFile. If both types are
	 * reported and neither is connected, the user is offered Wi-Fi settings. If one type is null
	 * and the other is not connected, no branch matches and nothing is shown.
	 */
	public void downloadWithNet(final UpdateModel updateModel){
		final Activity activity = mActivity;
		ConnectivityManager connMgr = (ConnectivityManager) App.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Wi-Fi is tested first, so when both networks are connected, the Wi-Fi path is taken.
		if (wifi != null 
				&& NetworkInfo.State.CONNECTED == wifi.getState()) {
			DownloadManagerUtil.downloadFile(updateModel.getUpdateInfoModel()
					.getDownload_url(), false, activity);
			initDownloadingDialog();
			Toast.makeText(activity, activity.getString(R.string.rt_start_download),
					Toast.LENGTH_SHORT).show();
		} else if (mobile != null 
				&& NetworkInfo.State.CONNECTED == mobile.getState()) {
			dataNotifyDialog = new ConfirmDialog(mActivity);
			dataNotifyDialog.setMessage(activity
					.getString(R.string.rt_download_mobile_notify));
			dataNotifyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					NLog.v(TAG, "setOnCancelListener");
					dataNotifyDialog = null;
					delayExitAPP(200);
				}
			});
			dataNotifyDialog.setPositiveButton(mActivity.getString(R.string.rt_confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							DownloadManagerUtil.downloadFile(
									updateModel.getUpdateInfoModel()
											.getDownload_url(), true, activity);
							initDownloadingDialog();
							Toast.makeText(activity, mActivity.getString(R.string.rt_start_download), Toast.LENGTH_SHORT)
									.show();
							dialog.dismiss();
							dataNotifyDialog = null;
						}
					});
			dataNotifyDialog.setNegativeButton(mActivity.getString(R.string.rt_cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							delayExitAPP(200);
							dataNotifyDialog = null;
						}
					});
			dataNotifyDialog.show();
		} else if (wifi != null
				&& mobile != null 
				&& NetworkInfo.State.CONNECTED != wifi.getState()
				&& NetworkInfo.State.CONNECTED != mobile.getState()) {
			dataNotifyDialog = new ConfirmDialog(mActivity);
			dataNotifyDialog.setMessage(activity
					.getString(R.string.rt_download_no_net_notify));
			dataNotifyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					NLog.v(TAG, "setOnCancelListener");
					dataNotifyDialog = null;
					delayExitAPP(200);
				}
			});
			dataNotifyDialog.setPositiveButton(mActivity.getString(R.string.rt_confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mActivity.startActivityForResult(intent, 100);
							dialog.dismiss();
							dataNotifyDialog = null;
						}
					});
			dataNotifyDialog.setNegativeButton(mActivity.getString(R.string.rt_cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							dataNotifyDialog = null;
							delayExitAPP(200);
						}
					});
			dataNotifyDialog.show();
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		NLog.i(TAG, "onConfigurationChanged");
	}

	/**
	 * This applies to tablets only. The listener runs needLayout once and then removes itself,
	 * using the pre-16 method name on older releases.
	 */
	public void fixLayout() {
		if (AndroidUtilities.isTablet()) {
			if (actionBarLayout != null) {
				actionBarLayout.getViewTreeObserver()
						.addOnGlobalLayoutListener(
								new ViewTreeObserver.OnGlobalLayoutListener() {
									@Override
									public void onGlobalLayout() {
										needLayout();
										if (actionBarLayout != null) {
											if (Build.VERSION.SDK_INT < 16) {
												actionBarLayout
														.getViewTreeObserver()
														.removeGlobalOnLayoutListener(
																this);
											} else {
												actionBarLayout
														.getViewTreeObserver()
														.removeOnGlobalLayoutListener(
																this);
											}
										}
									}
								});
			}
		}
	}

	/**
	 * The "fragment" key is written only when the top fragment is the main interface, and
	 * initFragmentStack looks for exactly that value on restore. The fragment then adds its own
	 * arguments through saveSelfArgs. Any exception is logged, so saving never throws.
	 */
	public void onSaveInstanceState(Bundle outState) {
		NLog.i(TAG, "onSaveInstanceState");
		try {
			BaseFragment lastFragment = null;
			if (AndroidUtilities.isTablet()) {
				if (!actionBarLayout.fragmentsStack.isEmpty()) {
					lastFragment = actionBarLayout.fragmentsStack
							.get(actionBarLayout.fragmentsStack.size() - 1);
				}
			} else {
				lastFragment = actionBarLayout.fragmentsStack.isEmpty() ? null
						: actionBarLayout.fragmentsStack.get(actionBarLayout.fragmentsStack.size() - 1);
			}
			if (lastFragment != null) {
				lastFragment.getArguments();
				if (lastFragment instanceof MainInterfaceActivity) {
					outState.putString("fragment", MainInterfaceActivity.class.getName());
				}
				lastFragment.saveSelfArgs(outState);
			}
		} catch (Exception e) {
			NLog.e(TAG, "tmessages", e);
		}
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		NLog.i(TAG, "onRestoreInstanceState");

	}

	public void onBackPressed() {
		NLog.i(TAG, "onBackPressed");
		if (AndroidUtilities.isTablet()) {
			actionBarLayout.onBackPressed();
		} else {
			actionBarLayout.onBackPressed();
		}
	}

	public void onLowMemory() {
		NLog.i(TAG, "onLowMemory");
		actionBarLayout.onLowMemory();
		if (AndroidUtilities.isTablet()) {

		}
	}

	public void onActionModeStarted(ActionMode mode) {
		NLog.i(TAG, "onActionModeStarted");
		actionBarLayout.onActionModeStarted(mode);
		if (AndroidUtilities.isTablet()) {

		}
	}

	public void onActionModeFinished(ActionMode mode) {
		NLog.i(TAG, "onActionModeFinished");
		actionBarLayout.onActionModeFinished(mode);
		if (AndroidUtilities.isTablet()) {

		}
	}

	@Override
	public boolean onPreIme() {
		NLog.i(TAG, "onPreIme");
		return false;
	}

	/**
	 * Only the menu key is handled. On a phone with a single fragment it is consumed without
	 * reaching the layout; any other key returns false.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		NLog.i(TAG, "onKeyUp");
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (AndroidUtilities.isTablet()) {
				return actionBarLayout.onKeyUp(keyCode, event);
			} else {
				if (actionBarLayout.fragmentsStack.size() == 1) {
					return true;
				} else {
					return actionBarLayout.onKeyUp(keyCode, event);
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns true while any of the three static upgrade dialogs is still referenced.
	 */
	public boolean onKeyDown(){
		NLog.i(TAG, "onKeyDown");
		if(upgradeDialog != null || dataNotifyDialog != null
				 || downloadingDialog != null){
			return true;
		}
		return false;
	}
	
	// moves the task to the background; the delay is not used
	public void delayExitAPP(final long delay){
		mActivity.moveTaskToBack(true);
	}

	/**
	 * Always allows presenting.
	 */
	@Override
	public boolean needPresentFragment(BaseFragment fragment,
			boolean removeLast, boolean forceOpen, ActionBarLayout layout) {
		NLog.i(TAG, "needPresentFragment");
		if (AndroidUtilities.isTablet()) {

		}
		return true;
	}

	/**
	 * On phones every addition is allowed. On tablets, any non-main fragment is refused. A main
	 * interface coming from another layout replaces everything in this layout and returns false,
	 * while one added to this layout is allowed.
	 */
	@Override
	public boolean needAddFragmentToStack(BaseFragment fragment,
			ActionBarLayout layout) {
		NLog.i(TAG, "needAddFragmentToStack");
		if (AndroidUtilities.isTablet()) {
			if (fragment instanceof MainInterfaceActivity) {
				MainInterfaceActivity chat = (MainInterfaceActivity) fragment;
				if (layout != actionBarLayout) {
					actionBarLayout.removeAllFragments();
					actionBarLayout.addFragmentToStack(fragment);
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * On tablets, closing when this layout holds one fragment or fewer finishes the activity. On
	 * phones, an empty stack finishes the activity and returns true. A single fragment stays in
	 * place while the task moves back: with nonRoot equal to isTaskRoot, the move happens only
	 * when this activity is the task root. Larger stacks close normally.
	 */
	@Override
	public boolean needCloseLastFragment(ActionBarLayout layout) {
		NLog.i(TAG, "needCloseLastFragment");
		if (AndroidUtilities.isTablet()) {
			if (layout == actionBarLayout
					&& layout.fragmentsStack.size() <= 1) {
				markFinished();
				mActivity.finish();
				return false;
			}
			if (actionBarLayout.fragmentsStack.isEmpty()) {
				markFinished();
				mActivity.finish();
				return false;
			}
		} else {
			if (layout.fragmentsStack.size() < 1) {
				markFinished();
				mActivity.finish();
				return true;
			} else if (layout.fragmentsStack.size() == 1) {
				mActivity.moveTaskToBack(mActivity.isTaskRoot());
				return false;
			}
			
		}
		return true;
	}

	@Override
	public void onRebuildAllFragments(ActionBarLayout layout) {
		NLog.i(TAG, "onRebuildAllFragments");
		// Rebuilding fragment views and reshowing the top fragment happens only on tablets.
		if (AndroidUtilities.isTablet()) {
			actionBarLayout.rebuildAllFragmentViews(true);
			actionBarLayout.showLastFragment();
		}
	}

	private void delayAfterStart(long delay) {

	}

	/**
	 * Nothing happens while the activity is finishing. An unregistered user gets a toast instead
	 * of the launch, and a successful launch uses the push-left transition.
	 */
	protected void startActivity(Class<?> clazz) {
		if (!mActivity.isFinishing()) {
			if (LoginState.isRegistered()) {
				Intent intent = new Intent(mActivity, clazz);
				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				delayAfterStart(300);
			} else {
				Toast.makeText(mActivity, mActivity.getString(R.string.rt_not_login), Toast.LENGTH_SHORT).show();
			}

		}
	}

	public void openDrawer(boolean fast) {
	}

}
