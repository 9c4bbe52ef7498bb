/*
 * Entity linking a userId to a public account's pa_uuid with an acceptStatus. The constructor sets
 * the fields, and the getters and setters expose them without checks.
 */
package com.quavora.ucp.data;

/**
 * Entity class for dao.<br/>
 * A user's subscription to a public account.
 */
public class PASubscribe {

    private Long index;
    private String userId;
    private String pa_uuid;
    /**
     * Boxed Integer, so the status can be absent. getAcceptStatus returns a null unchanged.
     */
    private Integer acceptStatus;

    public PASubscribe(Long index, String userId, String pa_uuid, Integer acceptStatus) {
        this.index = index;
        this.userId = userId;
        this.pa_uuid = pa_uuid;
        this.acceptStatus = acceptStatus;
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

    public String getPa_uuid() {
        return pa_uuid;
    }

    public void setPa_uuid(String pa_uuid) {
        this.pa_uuid = pa_uuid;
    }

    public Integer getAcceptStatus() {
        return acceptStatus;
    }

    public void setAcceptStatus(Integer acceptStatus) {
        this.acceptStatus = acceptStatus;
    }
}
