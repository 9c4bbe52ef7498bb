/*
 * A message argument for a cloud file, holding its name, its size as text and its link; isBurn is
 * stored in the inherited isTransient field.
 */
package com.obvalin.sdk.args;

/**
 * 彩云文件消息的参数，content为文件链接
 */
public class CloudfileMessageArg extends MessageArg {
    public String name;
    public String size;
    public String content;

    public CloudfileMessageArg(String messageId, ChatUri chatUri, String name, String size, String content,
            boolean needReport, boolean isBurn) {
        super(messageId, chatUri, needReport);
        this.name = name;
        this.size = size;
        this.content = content;
        this.isTransient = isBurn;
    }
}
