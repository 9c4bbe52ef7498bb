/*
 * Carries what a file send needs: the content type that picks the MIME type, the file whose path
 * is sent, and the resume, thumbnail, duration and public-account details. The shorter constructor
 * takes the name from the file itself.
 */
package com.obvalin.sdk.args;

import com.obvalin.sdk.enums.ContentType;

import java.io.File;

/**
 * 文件消息的参数：图片、语音、视频、名片、位置和其他文件
 */
public class FTMessageArg extends MessageArg {
    public ContentType contentType;
    public File file;
    public String fileName;
    /** 已发送的字节数，续传时从这里开始 */
    public int range;
    /** 缩略图路径 */
    public String thumbnail;
    /** 语音、视频时长(秒) */
    public int duration;
    /** 发给公众号 */
    public boolean isPublic;

    public FTMessageArg(String messageId, ChatUri chatUri, ContentType contentType, File file, String fileName,
            int range, boolean needReport, String thumbnail, int duration) {
        super(messageId, chatUri, needReport);
        this.contentType = contentType;
        this.file = file;
        this.fileName = fileName;
        this.range = range;
        this.thumbnail = thumbnail;
        this.duration = duration;
    }

    public FTMessageArg(String messageId, ChatUri chatUri, ContentType contentType, File file, int range,
            boolean isPublic) {
        // A null file leaves fileName null here instead of throwing; needReport becomes false,
        // thumbnail null and duration 0. isPublic is set after delegating because the longer
        // constructor has no such parameter.
        this(messageId, chatUri, contentType, file, file == null ? null : file.getName(), range, false, null, 0);
        this.isPublic = isPublic;
    }
}
