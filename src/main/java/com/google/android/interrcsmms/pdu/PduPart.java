/*
 * A plain holder whose setters keep the given arrays without copying them. PduComposer and
 * PduPersister read the content type as US-ASCII and the location and id as UTF-8. Both prefer
 * data held in place over the data uri. PduPersister.persistPart and load point the data uri at
 * the part's stored row, and updateParts takes such a uri as a sign that the part is already
 * stored.
 */
package com.google.android.interrcsmms.pdu;

import android.net.Uri;

/**
 * One part of a multimedia message: its content type, the names it goes by in the message (the
 * content location, which SMIL names as src, and the content id) and its data, given in place or
 * by a uri to read it from.
 */
public class PduPart {
    private byte[] contentType;
    private byte[] contentLocation;
    private byte[] contentId;
    private byte[] data;
    private Uri dataUri;
    private int charset;

    public byte[] getContentType() {
        return contentType;
    }

    public void setContentType(byte[] contentType) {
        this.contentType = contentType;
    }

    public byte[] getContentLocation() {
        return contentLocation;
    }

    public void setContentLocation(byte[] contentLocation) {
        this.contentLocation = contentLocation;
    }

    public byte[] getContentId() {
        return contentId;
    }

    public void setContentId(byte[] contentId) {
        this.contentId = contentId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Uri getDataUri() {
        return dataUri;
    }

    public void setDataUri(Uri dataUri) {
        this.dataUri = dataUri;
    }

    /** The MIBEnum of a text part's character set; 0 when none is named. */
    public int getCharset() {
        return charset;
    }

    public void setCharset(int charset) {
        this.charset = charset;
    }
}
