/*
 * Lists the devices signed in to this account and lets the user kick one off. Each load or kick
 * first fetches a new token from the RCS helper, then calls EndpointManager. The list is refreshed
 * from the epmanager broadcast the receiver handles, not from the call itself. Failures and a
 * one-minute timeout are posted as numbered messages to the handler, which clears the spinner and
 * shows a toast. The receiver is registered only between onResume and onPause.
 */
package com.obvalin.rongtalk.activites;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.cmcc.CMCCHelper;
import com.obvalin.rongtalk.cmcc.CMCCUtils;
import com.obvalin.rongtalk.ui.adapters.MultiTerminalAdapter;
import com.obvalin.sdk.dapi.EndpointManager;
import com.obvalin.sdk.session.EPManagerSession;
import com.obvalin.sdk.session.EPManagerStates;
import com.obvalin.sdk.session.EndPoint;
import com.jalvezo.rongxin.R;
import com.quavora.ucmcccommon.dao.TokenResult;

import java.util.ArrayList;
import java.util.List;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class MultiTerminalActivity extends SwipeBackActivity {

	private MultiTerminalAdapter adapter;
	private ListView listView;
	private BroadcastReceiver epReceiver;
	private ProgressDialog progressDialog;

	/**
	 * Message codes: 0 means the token fetch failed, 1 means the kick threw, 2 means the status
	 * request threw, and 3 means no broadcast came within the timeout. Token callbacks post here
	 * instead of touching views, so toasts and list updates run on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what==0) {// 获取token失败
				hideProgress();
				showToast(R.string.rt_get_token_fail);
			} else if (1 == msg.what) {// 踢设备失败
				hideProgress();
				showToast(R.string.rt_kick_end_point_error);
			} else if (2 == msg.what) {// 更新设备列表失败
				hideProgress();
				showToast(R.string.rt_load_eps_status);
				// Resets the list to the local device alone.
				updateEndPointList(null);
			} else if (3 == msg.what) {// 获取设备列表超时
				hideProgress();
				showToast(R.string.rt_time_out);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_terminal_layout);
		findViewById(R.id.actionbar_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(android.R.id.list);
		adapter = new MultiTerminalAdapter(this);
		listView.setAdapter(adapter);

		epReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast cancels the pending one-minute timeout before anything else.
				handler.removeMessages(3);
				String action = intent.getAction();
				hideProgress();
				if ("com.jalvezo.sdk.rongxin.broadcast.epmanager".equals(action)) {
					EPManagerSession session = intent.getParcelableExtra("session");
					updateEndPointList(session);
					// A null session or a non-OK code still leaves the local row shown, then
					// reports the error.
					if (session == null || session.code != EPManagerStates.OK.value()) {
						showSessionError(session);
					}
				}
			}
		};

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (epReceiver != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.jalvezo.sdk.rongxin.broadcast.epmanager");
			registerReceiver(epReceiver, filter);
		}
		// The local device appears at once, before the remote load answers.
		updateEndPointList(null);
		loadEndPoints();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (epReceiver != null) {
			unregisterReceiver(epReceiver);
		}
		hideProgress();
		// Dropping every queued message stops a timeout or failure toast from showing after the
		// screen has gone to the background.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Returns true only when registered and the RCS helper is logged in. Otherwise it shows the
	 * matching toast and returns false.
	 */
	private boolean checkLoginState() {
		if (!LoginState.isRegistered()) {
			showToast(R.string.rt_not_login);
		} else if (!CMCCUtils.getRcsHelper().isLogin()) {
			showToast(R.string.rt_pp_cmccpassword_null);
		} else {
			return true;
		}
		return false;
	}

	/**
	 * get end points and present on list view
	 */
	private void loadEndPoints() {
		if (!checkLoginState()) {
			return;
		}
		CMCCUtils.getRcsHelper().getNewToken(new CMCCHelper.TokenListener() {
			@Override
			public void onSucceed(String token, TokenResult result) {
				try {
					EndpointManager.getEPStatus(LoginState.getNumber(), token, null);
					// 1000 * 60 = 60000 ms, so if no broadcast arrives within one minute, message
					// 3 shows the time-out toast.
					handler.sendEmptyMessageDelayed(3, 1000 * 60);
				} catch (Exception e) {
					NLog.e("MultiTerminalActivity", e);
					handler.sendEmptyMessage(2);
				}
			}

			@Override
			public void onFailed(TokenResult result) {
				handler.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * Unlike loadEndPoints, this shows a spinner first, cleared by the broadcast, a failure
	 * message or onPause. It does nothing when not logged in or when endPoint is null.
	 */
	public void KickTerminal(final EndPoint endPoint) {
		if (!checkLoginState() || endPoint == null) {
			return;
		}
		showProgress();
		CMCCUtils.getRcsHelper().getNewToken(new CMCCHelper.TokenListener() {
			@Override
			public void onSucceed(String token, TokenResult result) {
				try {
					EndpointManager.kickEndPoint(LoginState.getNumber(), token, endPoint.clientType, endPoint.clientVersion, endPoint.epid, null);
					handler.sendEmptyMessageDelayed(3, 1000 * 60);
				} catch (Exception e) {
					NLog.e("MultiTerminalActivity", e);
					handler.sendEmptyMessage(1);
				}
			}

			@Override
			public void onFailed(TokenResult result) {
				handler.sendEmptyMessage(0);
			}
		});
	}

	private void updateEndPointList(EPManagerSession session) {
		List<EndPoint> list = new ArrayList<EndPoint>();
		list.add(createLocalEndPoint());
		// Remote endpoints are appended only for an OK session and null entries are skipped, so
		// the local row is always first.
		if (session != null && session.code == EPManagerStates.OK.value() && session.endpoints != null) {
			for (EndPoint endPoint : session.endpoints) {
				NLog.i("MultiTerminalActivity", String.valueOf(endPoint));
				if (endPoint != null) {
					list.add(endPoint);
				}
			}
		}
		if (adapter != null) {
			adapter.update(list);
		}
	}

	/**
	 * Stands for this device: the model name as both type and version, and epid "-1".
	 */
	private EndPoint createLocalEndPoint() {
		EndPoint endPoint = new EndPoint();
		endPoint.clientVersion = Build.MODEL;
		endPoint.clientType = Build.MODEL;
		endPoint.epid = String.valueOf(-1);
		return endPoint;
	}

	private void showProgress() {
		// A new dialog is created on each call, and hideProgress dismisses only the one last
		// created.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void showToast(int resid) {
		Toast.makeText(MultiTerminalActivity.this, getString(resid), Toast.LENGTH_SHORT).show();
	}

	private void showSessionError(EPManagerSession session) {
		// -1 marks no message, so states not matched below, such as OK, show no toast.
		int resid = -1;
		if (session == null) {
			resid = R.string.rt_un_known_error;
		} else {
			EPManagerStates state = EPManagerStates.fromInt(session.code);
			if (state == EPManagerStates.RequestError) {
				resid = R.string.rt_request_known;
			} else if (state == EPManagerStates.InvalidIdentity || state == EPManagerStates.InvalidToken) {
				resid = R.string.rt_identity_or_token_error;
			} else if (state == EPManagerStates.InvalidSessionId) {
				resid = R.string.rt_un_known_error;
			} else if (state == EPManagerStates.ServerError) {
				resid = R.string.rt_server_known;
			}
		}
		if (resid > 0) {
			showToast(resid);
		}
	}

}
