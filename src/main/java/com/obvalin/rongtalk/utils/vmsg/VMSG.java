/*
 * Ties a version string to one VCARD and one VBody. Each field is null until its setter is called,
 * and the setters store the given objects themselves.
 */
package com.obvalin.rongtalk.utils.vmsg;

public class VMSG {
    private String version;
    private VCARD vCard;
    private VBody vBody;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public VCARD getvCard() {
        return vCard;
    }

    public void setvCard(VCARD vCard) {
        this.vCard = vCard;
    }

    public VBody getvBody() {
        return vBody;
    }

    public void setvBody(VBody vBody) {
        this.vBody = vBody;
    }
}
