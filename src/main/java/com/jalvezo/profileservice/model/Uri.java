/*
 * Holds one address URI of a card. The uri field is the address text, which XmlUtils writes as
 * addr-uri; type and pref become the addr-uri-type and pref attributes, and label becomes a child
 * element. The class shares its simple name with android.net.Uri, so code that needs both must
 * refer to one by its full name.
 */
package com.jalvezo.profileservice.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One address URI (e-mail) of a contact card's comm-addr part.
 */
public class Uri implements Parcelable {

    private String uri;
    private String pref;
    private String type;
    private String label;

    public Uri() {
    }

    /**
     * Reads uri, pref, type and label in the order writeToParcel writes them. All four are
     * strings, so reordering only one side swaps values without error.
     */
    protected Uri(Parcel in) {
        uri = in.readString();
        pref = in.readString();
        type = in.readString();
        label = in.readString();
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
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
        dest.writeString(uri);
        dest.writeString(pref);
        dest.writeString(type);
        dest.writeString(label);
    }

    public static final Parcelable.Creator<Uri> CREATOR = new Creator<Uri>() {

        @Override
        public Uri createFromParcel(Parcel source) {
            return new Uri(source);
        }

        @Override
        public Uri[] newArray(int size) {
            return new Uri[size];
        }
    };
}
