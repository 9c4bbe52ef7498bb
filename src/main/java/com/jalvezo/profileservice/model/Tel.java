/*
 * Holds one phone number of a card. data is the number text, which XmlUtils writes inside
 * tel-nb/tel-str; type and pref become the tel-type and pref attributes, and label becomes a child
 * element. The four strings are parcelled in a fixed order.
 */
package com.jalvezo.profileservice.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One phone number of a contact card's comm-addr part.
 */
public class Tel implements Parcelable {

    private String data;
    private String pref;
    private String type;
    private String label;

    public Tel() {
    }

    /**
     * Reads data, pref, type and label in the write order. All four are strings, so a change on
     * only one side swaps values without error. Nulls are preserved.
     */
    protected Tel(Parcel in) {
        data = in.readString();
        pref = in.readString();
        type = in.readString();
        label = in.readString();
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getPref() {
        return pref;
    }

    public void setPref(String pref) {
        this.pref = pref;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data);
        dest.writeString(pref);
        dest.writeString(type);
        dest.writeString(label);
    }

    public static final Parcelable.Creator<Tel> CREATOR = new Creator<Tel>() {

        @Override
        public Tel createFromParcel(Parcel source) {
            return new Tel(source);
        }

        @Override
        public Tel[] newArray(int size) {
            return new Tel[size];
        }
    };
}
