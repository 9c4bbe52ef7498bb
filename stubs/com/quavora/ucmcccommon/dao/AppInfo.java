// Part of the stand-in for the operator's single sign-on client (see CmccSsoHelper): a service's app id and key.
package com.quavora.ucmcccommon.dao;

public class AppInfo {
    private final String id;

    public AppInfo(String id, String key) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
