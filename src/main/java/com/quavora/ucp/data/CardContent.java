/*
 * JSON-mapped body of a card message: the raw card XML and its title.
 */
package com.quavora.ucp.data;

/**
 * 卡片消息在CHAT_INFO.CONTENT中的JSON内容。
 */
public class CardContent {
    /** 卡片的原始xml，发送时使用 */
    public String contentXml;
    public String title;
}
