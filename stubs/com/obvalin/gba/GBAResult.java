// Part of the stand-in for the GBA client (see Bootstrapping): a bootstrap's transaction id (btid) and NAF key (ks).
package com.obvalin.gba;

public class GBAResult {
    private String btid;
    private String ks;

    public String getBtid() {
        return btid;
    }

    public void setBtid(String btid) {
        this.btid = btid;
    }

    public String getKs() {
        return ks;
    }

    public void setKs(String ks) {
        this.ks = ks;
    }
}
