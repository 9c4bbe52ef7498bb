package com.quavora.ucp.data;

/**
 * CHAT_INFO.EXTENSIONS的JSON内容(群聊文本消息)。
 */
public class ChatInfoExtension {
    /** 群聊抄送号码，以;分隔 */
    public String groupCC;
}
