// Stand-in for the operator's single sign-on client (com.quavora.ucmcccommon), a sign-in service that is not
// rebuilt here: it has no account to sign in to, so every token request ends with a result that holds no token,
// unless a test's own call has handed it one with setToken.
package com.quavora.ucmcccommon;

import android.app.Application;

import com.quavora.ucmcccommon.dao.AppInfo;
import com.quavora.ucmcccommon.dao.TokenResult;

public class CmccSsoHelper {
    private static CmccSsoHelper instance;
    private static String token;

    /** Only a test calls this: the token that later requests get, as a signed-in account would. */
    public static void setToken(String testToken) {
        token = testToken;
    }

    public static synchronized CmccSsoHelper getInstance(Application app) {
        if (instance == null) {
            instance = new CmccSsoHelper();
        }
        return instance;
    }

    public void getAccessTokenByPassword(AppInfo appInfo, String username, String password, SsoTokenListener listener) {
        TokenResult result = new TokenResult();
        result.setToken(token);
        listener.onGetTokenComplete(result);
    }
}
