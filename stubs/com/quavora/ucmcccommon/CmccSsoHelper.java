// Stand-in for the operator's single sign-on client (com.quavora.ucmcccommon), a sign-in service that is not
// rebuilt here. The operator's network knows the SIM it is asked from: a request without a user name signs in the
// SIM's own line number. It gives that user, or the named one, a new token; with no number there is no token.
package com.quavora.ucmcccommon;

import android.app.Application;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quavora.ucmcccommon.dao.AppInfo;
import com.quavora.ucmcccommon.dao.TokenResult;

import java.util.UUID;

public class CmccSsoHelper {
    private static CmccSsoHelper instance;
    private final Application app;

    private CmccSsoHelper(Application app) {
        this.app = app;
    }

    public static synchronized CmccSsoHelper getInstance(Application app) {
        if (instance == null) {
            instance = new CmccSsoHelper(app);
        }
        return instance;
    }

    public void getAccessTokenByPassword(AppInfo appInfo, String username, String password, SsoTokenListener listener) {
        TokenResult result = new TokenResult();
        if (TextUtils.isEmpty(username)) {
            try {
                username = app.getSystemService(TelephonyManager.class).getLine1Number();
            } catch (SecurityException e) {
                username = null;
            }
        }
        if (!TextUtils.isEmpty(username)) {
            result.username = username;
            result.token = UUID.randomUUID().toString();
        }
        listener.onGetTokenComplete(result);
    }
}
