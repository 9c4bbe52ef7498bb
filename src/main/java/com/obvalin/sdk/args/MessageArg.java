/*
 * Base of every send argument. sendMessage reads messageId and chatUri through the getters, picks
 * the service call by subclass, and also reads isTransient and ccNumber. Those two are set after
 * construction by the setters and default to false and null.
 */
package com.obvalin.sdk.args;

import java.io.Serializable;
import java.util.List;

/**
 * 发送消息的参数
 */
public abstract class MessageArg implements Serializable {
    /** 本地imdnId */
    public String messageId;
    public ChatUri chatUri;
    public boolean needReport;
    /** 阅后即焚 */
    public boolean isTransient;
    /** 群聊抄送号码 */
    public List<String> ccNumber;

    protected MessageArg(String messageId, ChatUri chatUri, boolean needReport) {
        this.messageId = messageId;
        this.chatUri = chatUri;
        this.needReport = needReport;
    }

    public String getMessageID() {
        return messageId;
    }

    public ChatUri getChatUri() {
        return chatUri;
    }

    public void setCcNumber(List<String> ccNumber) {
        this.ccNumber = ccNumber;
    }

    public void setIsTransient(boolean isTransient) {
        this.isTransient = isTransient;
    }

    /**
     * Used in sendMessage's log line; getSimpleName puts the subclass name first, e.g.
     * TextMessageArg{messageId=...}, but the subclass's own fields are not included.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{messageId=" + messageId + ", chatUri=" + chatUri + ", needReport="
                + needReport + ", isTransient=" + isTransient + ", ccNumber=" + ccNumber + "}";
    }
}
