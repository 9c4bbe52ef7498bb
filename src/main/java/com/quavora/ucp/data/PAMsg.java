/*
 * Entity for one public-account message row: an index key, the message id, the account's pa_uuid,
 * the content and an update time. All fields are stored as given with no parsing, and the
 * accessors only read and replace them.
 */
package com.quavora.ucp.data;

/**
 * Entity class for dao.<br/>
 * A message of a public account.
 */
public class PAMsg {

    /**
     * The key field is named index rather than id, unlike most entities in this package.
     */
    private Long index;
    private String paMsgId;
    private String pa_uuid;
    private String msgContent;
    /**
     * updatetime is held as a String, so no time arithmetic or comparison happens on it here.
     */
    private String updatetime;

    public PAMsg(Long index, String paMsgId, String pa_uuid, String msgContent, String updatetime) {
        this.index = index;
        this.paMsgId = paMsgId;
        this.pa_uuid = pa_uuid;
        this.msgContent = msgContent;
        this.updatetime = updatetime;
    }

    public Long getIndex() {
        return index;
    }

    public void setIndex(Long index) {
        this.index = index;
    }

    public String getPaMsgId() {
        return paMsgId;
    }

    public void setPaMsgId(String paMsgId) {
        this.paMsgId = paMsgId;
    }

    public String getPa_uuid() {
        return pa_uuid;
    }

    public void setPa_uuid(String pa_uuid) {
        this.pa_uuid = pa_uuid;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }
}
