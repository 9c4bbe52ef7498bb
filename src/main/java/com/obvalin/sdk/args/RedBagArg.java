/*
 * Carries a red-bag send; sendMessage passes contentXml unchanged to either the single or the
 * group red-bag call.
 */
package com.obvalin.sdk.args;

/**
 * 红包消息的参数，contentXml为红包的原始xml
 */
public class RedBagArg extends MessageArg {
    public String contentXml;

    public RedBagArg(String messageId, ChatUri chatUri, String contentXml, boolean needReport) {
        super(messageId, chatUri, needReport);
        this.contentXml = contentXml;
    }
}
