/*
 * Groups a card's phone numbers and address URIs under one language tag. XmlUtils writes all of
 * them inside a single comm-addr element. When reading, it creates both lists empty as soon as it
 * meets that element. Parcelling hands each item to the creators of Tel and Uri.
 */
package com.jalvezo.profileservice.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The comm-addr part of a contact card: phone numbers and address URIs (e-mail).
 */
public class CommAddr implements Parcelable {

    private List<Tel> tels;
    private List<Uri> uris;
    private String lang;

    public CommAddr() {
    }

    /**
     * The two lists and lang come back in the order they were written. A list written as null is
     * read back as null rather than as an empty list.
     */
    protected CommAddr(Parcel in) {
        tels = in.createTypedArrayList(Tel.CREATOR);
        uris = in.createTypedArrayList(Uri.CREATOR);
        lang = in.readString();
    }

    public List<Tel> getTels() {
        return tels;
    }

    public void setTels(List<Tel> tels) {
        this.tels = tels;
    }

    public List<Uri> getUris() {
        return uris;
    }

    public void setUris(List<Uri> uris) {
        this.uris = uris;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(tels);
        dest.writeTypedList(uris);
        dest.writeString(lang);
    }

    public static final Parcelable.Creator<CommAddr> CREATOR = new Creator<CommAddr>() {

        @Override
        public CommAddr createFromParcel(Parcel source) {
            return new CommAddr(source);
        }

        @Override
        public CommAddr[] newArray(int size) {
            return new CommAddr[size];
        }
    };
}
