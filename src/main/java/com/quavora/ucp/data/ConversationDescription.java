/*
 * Pairs a description type with its value. The one-argument constructor defaults the type to 1.
 */
package com.quavora.ucp.data;

/**
 * 会话列表中显示的描述，以JSON存入CONVERSATION.DESCRIPTION。
 * type 1：普通消息的文字，2：系统通知(value为NotificationMessage的JSON)，3：红包。
 */
public class ConversationDescription {
    public int type;
    public String value;

    public ConversationDescription(String value) {
        this(1, value);
    }

    public ConversationDescription(int type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * After construction only the value has a setter; the type can still be changed through the
     * public field.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
