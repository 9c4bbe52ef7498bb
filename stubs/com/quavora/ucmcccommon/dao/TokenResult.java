// Part of the stand-in for the operator's single sign-on client (see CmccSsoHelper): a token request's result, the
// token with the account it was given for; empty when no token was given.
package com.quavora.ucmcccommon.dao;

public class TokenResult {
    public String token;
    public String username;
    public String password;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
