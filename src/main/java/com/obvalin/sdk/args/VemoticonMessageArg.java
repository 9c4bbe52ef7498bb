/*
 * Carries an animated-emoticon send; the constructor copies isBurn into the inherited isTransient,
 * so callers need not call setIsTransient afterwards.
 */
package com.obvalin.sdk.args;

/**
 * 动态表情消息的参数，content为表情文件
 */
public class VemoticonMessageArg extends MessageArg {
    public String name;
    public String content;

    public VemoticonMessageArg(String messageId, ChatUri chatUri, String name, String content, boolean needReport,
            boolean isBurn) {
        super(messageId, chatUri, needReport);
        this.name = name;
        this.content = content;
        this.isTransient = isBurn;
    }
}
