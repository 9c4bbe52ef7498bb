// Stand-in for the operator's single sign-on client (com.quavora.ucmcccommon), a sign-in service that is not
// rebuilt here: it has no account to sign in to, so every token request ends with a result that holds no token.
package com.quavora.ucmcccommon;

import android.app.Application;

import com.quavora.ucmcccommon.dao.AppInfo;
import com.quavora.ucmcccommon.dao.TokenResult;

public class CmccSsoHelper {
    private static CmccSsoHelper instance;

    public static synchronized CmccSsoHelper getInstance(Application app) {
        if (instance == null) {
            instance = new CmccSsoHelper();
        }
        return instance;
    }

    public void getAccessTokenByPassword(AppInfo appInfo, String username, String password, SsoTokenListener listener) {
        listener.onGetTokenComplete(new TokenResult());
    }
}
