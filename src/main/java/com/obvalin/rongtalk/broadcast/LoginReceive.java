/*
 * Updates the password held in LoginState in response to provision broadcasts. The intent carries
 * a ProvisionSession parcel, and its statenum selects the step. After a successful SMS-code step,
 * a random string from RandomStringUtils is stored. After a failed provision step, the password is
 * reset to an empty string.
 */
package com.obvalin.rongtalk.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.utils.RandomStringUtils;
import com.obvalin.sdk.session.ProvisionSession;
import com.obvalin.sdk.session.ProvisionStates;

public class LoginReceive extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NLog.i("LoginReceive", " intent action : " + intent.getAction());

        String action = intent.getAction();
        if ("com.jalvezo.sdk.rongxin.broadcast.provision".equals(action)) {
            ProvisionSession session = intent.getParcelableExtra("session");
            // statenum is compared with each enum's value(), so a session in any other state
            // changes nothing.
            if (session.statenum == ProvisionStates.GetSMSCode.value()) {
                if (session.isSmsCodeOK) {
                    LoginState.setPassword(RandomStringUtils.getRandomString());
                }
            } else if (session.statenum == ProvisionStates.Provision.value()) {
                if (!session.isProvisionOK) {
                    NLog.i("LoginReceive", "LoginReceive isProvisionOK false");
                    LoginState.setPassword("");
                }
            }
        } else if ("com.jalvezo.sdk.rongxin.broadcast.login_result".equals(action)) {

        }
    }

}
