/*
 * Entity holding one user's public account service settings: userId, an authorization value, an
 * x_3gpp_Identity, a realm and spbaseurl, keyed by index. Every field is kept as the given string
 * and returned unchanged. Nothing here builds requests from these values.
 */
package com.quavora.ucp.data;

/**
 * Entity class for dao.<br/>
 * The public account service settings of a user.
 */
public class PAUser {

    private Long index;
    private String userId;
    /**
     * Stored and returned exactly as given, with no encoding or validation.
     */
    private String authorization;
    private String x_3gpp_Identity;
    private String realm;
    /**
     * Kept as given: nothing here appends paths to it or checks its form.
     */
    private String spbaseurl;

    public PAUser(Long index, String userId, String authorization, String x_3gpp_Identity,
            String realm, String spbaseurl) {
        this.index = index;
        this.userId = userId;
        this.authorization = authorization;
        this.x_3gpp_Identity = x_3gpp_Identity;
        this.realm = realm;
        this.spbaseurl = spbaseurl;
    }

    public Long getIndex() {
        return index;
    }

    public void setIndex(Long index) {
        this.index = index;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public String getX_3gpp_Identity() {
        return x_3gpp_Identity;
    }

    public void setX_3gpp_Identity(String x_3gpp_Identity) {
        this.x_3gpp_Identity = x_3gpp_Identity;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getSpbaseurl() {
        return spbaseurl;
    }

    public void setSpbaseurl(String spbaseurl) {
        this.spbaseurl = spbaseurl;
    }
}
