// Part of the stand-in for the operator's single sign-on client (see CmccSsoHelper): the answer to a token request.
package com.quavora.ucmcccommon;

import com.quavora.ucmcccommon.dao.TokenResult;

public interface SsoTokenListener {
    void onGetTokenComplete(TokenResult result);
}
