/*
 * Holds a two-dimension-code card image with its mime type, etag, encoding, description and a
 * boolean flag, and parcels all six fields in a fixed order. Only etag, mime type and data have
 * getters. Encoding, description and flag can only be set through setters and are read back only
 * by the parcel constructor.
 */
package com.jalvezo.profileservice.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The two-dimension-code (QR) card of a user: the image bytes, their mime type and the etag of
 * the server's version.
 */
public class QRCode implements Parcelable {

    private String etag;
    private String mimeType;
    private byte[] data;
    private String encoding;
    private String description;
    private boolean flag;

    public QRCode() {
    }

    protected QRCode(Parcel in) {
        etag = in.readString();
        mimeType = in.readString();
        // A null data array is written with a -1 length, and createByteArray turns that back into
        // null.
        data = in.createByteArray();
        encoding = in.readString();
        description = in.readString();
        // The boolean travels as an int: writeToParcel writes 1 or 0, and any non-zero value reads
        // back as true.
        flag = in.readInt() != 0;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        // Stores the caller's array itself; no copy is made.
        this.data = data;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(etag);
        dest.writeString(mimeType);
        dest.writeByteArray(data);
        dest.writeString(encoding);
        dest.writeString(description);
        dest.writeInt(flag ? 1 : 0);
    }

    public static final Parcelable.Creator<QRCode> CREATOR = new Creator<QRCode>() {

        @Override
        public QRCode createFromParcel(Parcel source) {
            return new QRCode(source);
        }

        @Override
        public QRCode[] newArray(int size) {
            return new QRCode[size];
        }
    };
}
