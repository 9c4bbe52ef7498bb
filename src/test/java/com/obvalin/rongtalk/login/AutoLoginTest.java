package com.obvalin.rongtalk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;
import com.obvalin.rongtalk.utils.LoginUtil;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.dapi.ProvisionManager;
import com.obvalin.sdk.dapi.RCSManager;
import com.obvalin.sdk.dapi.RCSWorkingService;
import com.obvalin.sdk.result.GetSmsResult;
import com.obvalin.sdk.result.ProvisionResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The login of a start: the RCS SDK's service binds, AutoLoginBroadcastReceiver logs the stored V3 user in again
 * and starts AutoLoginService, whose AutoLogin gets the RCS config by the SIM and logs the RCS user in, all against
 * the engine's stand-in. The test plays Android: the device's SIM, binding the SDK's service and running the
 * services the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {
    private static final String A = "com.jalvezo.sdk.rongxin.broadcast.";

    private Application app;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSubscriberId("460001380013800");
        shadowOf(tm).setDeviceId("861234567890123");
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        IntentFilter filter = new IntentFilter();
        filter.addAction(A + "getsmscode_result");
        filter.addAction(A + "provision_result");
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        RCSWorkingService sdk = Robolectric.buildService(RCSWorkingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RCSWorkingService.class),
                sdk.onBind(new Intent(app, RCSWorkingService.class)));
    }

    /** LoginState keeps the login in static fields too; the process of the next test starts logged out. */
    @After
    public void logOut() {
        LoginUtil.loginOut(app);
        LoginState.setRcsNumber("");
    }

    @Test
    public void aStartLogsInTheV3UserAgainAndTheRcsUserBySim() throws Exception {
        // Signed up earlier with this SIM, as IdentifyCodeActivity does it, and left with the app closed.
        RCSManager.startSvc(app);
        idle();
        String number = "+8613800138000";
        String owner = LoginState.getOwnerV3(number);
        assertTrue(RCSManager.startUser(owner, LoginUtil.getDefaultUserConfigV3()));
        ProvisionManager.getSMSCode(owner, null);
        GetSmsResult sms = BroadcastActions.getResult(last(A + "getsmscode_result"));
        ProvisionManager.provisionOtp(owner, sms.sessionId, number, smsCode(), "secret", null);
        ProvisionResult provisioned = BroadcastActions.getResult(last(A + "provision_result"));
        assertEquals(200, provisioned.errorCode);
        LoginState.setNumber(number);
        LoginState.setV3Password("secret");
        LoginState.setV3LoginState(1);

        // The start: the SDK's service binds again.
        RCSManager.startSvc(app);
        Intent tryLogin = null;
        for (int i = 0; i < 200 && tryLogin == null; i++) {
            idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && "com.jalvezo.action.service.ACTION_TRY_LOGIN".equals(started.getAction())) {
                tryLogin = started;
            }
            Thread.sleep(20);
        }
        assertEquals(2, LoginState.getV3LoginState());
        assertEquals(AutoLoginService.class.getName(), tryLogin.getComponent().getClassName());

        ServiceController<AutoLoginService> service = Robolectric.buildService(AutoLoginService.class, tryLogin);
        service.create().startCommand(0, 1);
        // AutoLoginService marks the first login done once AutoLogin has reported it.
        for (int i = 0; i < 200 && !SharedPreferencesUtil.getInitState(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(SharedPreferencesUtil.getInitState());
        assertEquals(2, LoginState.getOnlineState());
        assertTrue(LoginState.isRegistered());
        assertEquals(number, LoginState.getRcsNumber());
        assertEquals("460001380013800", LoginState.getLocalIMSI());
    }

    private String smsCode() {
        Object[] pdus = (Object[]) last("android.provider.Telephony.SMS_RECEIVED").getExtras().get("pdus");
        return SmsMessage.createFromPdu((byte[]) pdus[0]).getDisplayMessageBody().substring(6, 10);
    }

    private Intent last(String action) {
        idle();
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.remove(i);
            }
        }
        throw new AssertionError("no " + action);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
