/*
 * Holds one name of a contact card: the given (first) and family text, plus lang, type and pref.
 * XmlUtils maps these to the name element's attributes and its name-entry children. All five
 * fields are plain strings, parcelled in a fixed order.
 */
package com.jalvezo.profileservice.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The name part of a contact card: given (first) and family name.
 */
public class Name implements Parcelable {

    private String first;
    private String family;
    private String pref;
    private String lang;
    private String type;

    public Name() {
    }

    /**
     * The five readString calls must follow the write order: first, family, pref, lang, type.
     * Every field is a String, so reordering only one side swaps values without any exception.
     */
    protected Name(Parcel in) {
        first = in.readString();
        family = in.readString();
        pref = in.readString();
        lang = in.readString();
        type = in.readString();
    }

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getPref() {
        return pref;
    }

    public void setPref(String pref) {
        this.pref = pref;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(first);
        dest.writeString(family);
        dest.writeString(pref);
        dest.writeString(lang);
        dest.writeString(type);
    }

    public static final Parcelable.Creator<Name> CREATOR = new Creator<Name>() {

        @Override
        public Name createFromParcel(Parcel source) {
            return new Name(source);
        }

        @Override
        public Name[] newArray(int size) {
            return new Name[size];
        }
    };
}
