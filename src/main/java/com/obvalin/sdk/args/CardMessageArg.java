/*
 * A message argument that carries raw card xml alongside the id, destination and report flag kept
 * by MessageArg.
 */
package com.obvalin.sdk.args;

/**
 * 卡片消息的参数，contentXml为卡片的原始xml
 */
public class CardMessageArg extends MessageArg {
    public String contentXml;

    public CardMessageArg(String messageId, ChatUri chatUri, String contentXml, boolean needReport) {
        super(messageId, chatUri, needReport);
        this.contentXml = contentXml;
    }
}
