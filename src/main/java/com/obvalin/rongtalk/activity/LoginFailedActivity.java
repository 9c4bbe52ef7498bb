/*
 * Error screen shown after a failed login. The constructor's isOffline flag picks between a
 * network-exception variant and a check-your-network variant. The login_failed view closes the
 * screen. When the screen is destroyed while any network type is reported, a background thread
 * starts the stored user and tries to log in again.
 */
package com.obvalin.rongtalk.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.utils.LoginUtil;
import com.obvalin.sdk.dapi.LoginManager;
import com.obvalin.sdk.dapi.RCSManager;
import com.jalvezo.rongxin.R;

import org.telegram.ui.ActionBar.BaseFragment;

public class LoginFailedActivity extends BaseFragment implements View.OnClickListener {

    private Context context;
    /**
     * Set only through the constructors and read once in createView, so changing it later has no
     * effect on the view.
     */
    private boolean isOffline = false;

    public LoginFailedActivity(Bundle args, boolean isOffline) {
        super(args);
        this.isOffline = isOffline;
    }

    public LoginFailedActivity(boolean isOffline) {
        super();
        this.isOffline = isOffline;
    }

    @Override
    public View createView(Context context, LayoutInflater inflater) {
        this.context = context;
        fragmentView = inflater.inflate(R.layout.login_failed_layout, null);
        // Consumes all touches so they do not reach the screen underneath.
        fragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
                );
        fragmentView.setLayoutParams(lp);
        fragmentView.findViewById(R.id.login_failed).setOnClickListener(this);
        TextView loginErrorTitle = (TextView) fragmentView.findViewById(R.id.login_failed_title);
        TextView loginCauseTitle = (TextView) fragmentView.findViewById(R.id.login_failed_cause_title);
        View offlineSolution = fragmentView.findViewById(R.id.login_failed_offline_solve);
        View ll4 = fragmentView.findViewById(R.id.login_failed_cause_ll4);
        // The offline variant shows the offline solution and hides the fourth cause row; the other
        // variant does the reverse.
        if (isOffline) {
            loginErrorTitle.setText(context.getString(R.string.rt_login_network_exception));
            loginCauseTitle.setText(context.getString(R.string.rt_login_failed_offline_title));
            offlineSolution.setVisibility(View.VISIBLE);
            ll4.setVisibility(View.GONE);

        } else {
            loginErrorTitle.setText(context.getString(R.string.rt_login_please_check_network));
            loginCauseTitle.setText(context.getString(R.string.rt_login_failed_cause_title));
            offlineSolution.setVisibility(View.GONE);
            ll4.setVisibility(View.VISIBLE);

        }

        return fragmentView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_failed:
                finishFragment();
                break;
        }

    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // The retry only runs when some network type is reported, whichever way the screen was
        // closed.
        if (LoginUtil.getNetWorkType(getParentActivity()) != 0) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Login is attempted only if startUser reports success. Any exception is
                        // logged and dropped, and the thread is neither kept nor joined.
                        if (RCSManager.startUser(LoginState.getOwnerV3(), LoginUtil.getDefaultUserConfigV3())) {
                            LoginManager.login(LoginState.getOwnerV3(), LoginState.getV3Password(), null);
                        }

                    } catch (Exception e) {
                        NLog.e("LoginFailedActivity", "exception:" + e.toString());
                    }
                }
            }.start();

        }
    }

}
