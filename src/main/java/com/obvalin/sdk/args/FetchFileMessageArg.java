/*
 * Describes one download for RCSMessageManager. The first constructor fills the RCS fields
 * (chatUri, transferId, hash) that fetchFile reads; the second fills the link that fetchHttpFile
 * reads. Each object therefore suits one of the two calls, and the fields its constructor skips
 * stay null or 0.
 */
package com.obvalin.sdk.args;

import com.obvalin.sdk.enums.ContentType;

import java.io.File;
import java.io.Serializable;

/**
 * 下载文件的参数。RCS文件用transferId和hash下载，公众号文件用link通过http下载。
 */
public class FetchFileMessageArg implements Serializable {
    public String imdnId;
    public ChatUri chatUri;
    public ContentType contentType;
    /** 保存到的文件 */
    public File file;
    public String transferId;
    /** 起始字节，续传时为已下载的大小 */
    public int start;
    public int size;
    public String hash;
    public String link;

    public FetchFileMessageArg(String imdnId, ChatUri chatUri, ContentType contentType, File file, String transferId,
            int start, int size, String hash) {
        this.imdnId = imdnId;
        this.chatUri = chatUri;
        this.contentType = contentType;
        this.file = file;
        this.transferId = transferId;
        this.start = start;
        this.size = size;
        this.hash = hash;
    }

    /**
     * chatUri stays null here, which fetchFile would treat as a single chat with a null address.
     */
    public FetchFileMessageArg(String imdnId, ContentType contentType, File file, int start, int size, String link) {
        this.imdnId = imdnId;
        this.contentType = contentType;
        this.file = file;
        this.start = start;
        this.size = size;
        this.link = link;
    }

    /**
     * Lists every field, set or not, for the log lines of fetchFile and fetchHttpFile.
     */
    @Override
    public String toString() {
        return "FetchFileMessageArg{imdnId=" + imdnId + ", chatUri=" + chatUri + ", contentType=" + contentType
                + ", file=" + file + ", transferId=" + transferId + ", start=" + start + ", size=" + size
                + ", hash=" + hash + ", link=" + link + "}";
    }
}
