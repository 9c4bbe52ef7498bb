/*
 * Carries a birthday as a language tag and a date string. XmlUtils writes and reads them through
 * the birth element, and the object is parcelled as two strings.
 */
package com.jalvezo.profileservice.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The birthday of a contact card, date as "yyyy-MM-dd".
 */
public class Birth implements Parcelable {

    private String lang;
    private String date;

    public Birth() {
    }

    /**
     * Reads lang, then date, which is the order writeToParcel writes them. Both are strings, so a
     * mismatch would silently swap the two values.
     */
    protected Birth(Parcel in) {
        lang = in.readString();
        date = in.readString();
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lang);
        dest.writeString(date);
    }

    public static final Parcelable.Creator<Birth> CREATOR = new Creator<Birth>() {

        @Override
        public Birth createFromParcel(Parcel source) {
            return new Birth(source);
        }

        @Override
        public Birth[] newArray(int size) {
            return new Birth[size];
        }
    };
}
