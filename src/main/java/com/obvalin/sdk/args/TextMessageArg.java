/*
 * Carries a text send; sendMessage picks the group, public-account or single text call for it from
 * the chat type.
 */
package com.obvalin.sdk.args;

public class TextMessageArg extends MessageArg {
    public String text;

    public TextMessageArg(String messageId, ChatUri chatUri, String text, boolean needReport) {
        super(messageId, chatUri, needReport);
        this.text = text;
    }
}
