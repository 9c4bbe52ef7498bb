/*
 * Holds a status icon's image bytes with their mime type, encoding and etag, plus updatedTime.
 * XmlUtils fills the mime type, encoding and decoded data from the pres-content document; etag and
 * updatedTime are left for callers to set. The object is parcelled field by field in a fixed
 * order.
 */
package com.jalvezo.profileservice.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A profile photo (status icon): the image bytes, their mime type and the etag of the server's
 * version. updatedTime is when it was last stored locally, in ms.
 */
public class Photo implements Parcelable {

    private String etag;
    private String mimeType;
    private byte[] data;
    private String encoding;
    /**
     * Milliseconds. Being a primitive long, it stays 0 until set.
     */
    private long updatedTime;

    public Photo() {
    }

    protected Photo(Parcel in) {
        etag = in.readString();
        mimeType = in.readString();
        // createByteArray returns null when writeByteArray was given null, so a photo without data
        // stays null rather than empty.
        data = in.createByteArray();
        encoding = in.readString();
        updatedTime = in.readLong();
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

    /**
     * The array is stored by reference, not copied, so later changes to the caller's array show up
     * in this photo.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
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
        dest.writeLong(updatedTime);
    }

    public static final Parcelable.Creator<Photo> CREATOR = new Creator<Photo>() {

        @Override
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
