package com.obvalin.sdk;

/**
 * Stand-in for the RCS engine's per-user settings (see SdkApi for what the engine stand-in is). The number, with
 * "_v3" for V3 accounts, names the user everywhere; the storage folder takes the files fetched for it.
 */
public class SdkConf {
    private final String number;
    String imsi;
    String imei;
    String storage;
    boolean isNative;
    String clientVendor;
    String clientVersion;
    String sysPath;
    String appId;

    public SdkConf(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public void setNative(boolean isNative) {
        this.isNative = isNative;
    }

    public void setClientVendor(String clientVendor) {
        this.clientVendor = clientVendor;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setSysPath(String sysPath) {
        this.sysPath = sysPath;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
