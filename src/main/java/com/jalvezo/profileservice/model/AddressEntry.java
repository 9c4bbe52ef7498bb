/*
 * Carries one postal address as five strings. XmlUtils maps lang, type and pref to the address
 * element's lang, addr-type and pref attributes, and maps label and data to its label and
 * addr-string children. data is the address text itself. The object travels between processes as a
 * Parcelable, one string after another.
 */
package com.jalvezo.profileservice.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One postal address of a contact card.
 */
public class AddressEntry implements Parcelable {

    private String lang;
    private String data;
    private String pref;
    private String type;
    private String label;

    public AddressEntry() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Adding or reordering a field
     * means changing both methods; otherwise every later field is read into the wrong place. Since
     * all five are strings, such a mismatch raises no error, while null values survive the round
     * trip unchanged.
     */
    protected AddressEntry(Parcel in) {
        lang = in.readString();
        data = in.readString();
        pref = in.readString();
        type = in.readString();
        label = in.readString();
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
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
        dest.writeString(lang);
        dest.writeString(data);
        dest.writeString(pref);
        dest.writeString(type);
        dest.writeString(label);
    }

    public static final Parcelable.Creator<AddressEntry> CREATOR = new Creator<AddressEntry>() {

        @Override
        public AddressEntry createFromParcel(Parcel source) {
            return new AddressEntry(source);
        }

        @Override
        public AddressEntry[] newArray(int size) {
            return new AddressEntry[size];
        }
    };
}
