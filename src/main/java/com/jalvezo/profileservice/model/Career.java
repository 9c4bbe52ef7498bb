/*
 * Holds the employer and duty strings of a card's career-details element and parcels them as two
 * strings.
 */
package com.jalvezo.profileservice.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The career part of a contact card: employer and duty.
 */
public class Career implements Parcelable {

    private String employer;
    private String duty;

    public Career() {
    }

    /**
     * The read order, employer then duty, must match writeToParcel. Both are strings, so a
     * mismatch swaps them without any error, and nulls come back as null.
     */
    protected Career(Parcel in) {
        employer = in.readString();
        duty = in.readString();
    }

    public String getEmployer() {
        return employer;
    }

    public void setEmployer(String employer) {
        this.employer = employer;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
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
        dest.writeString(employer);
        dest.writeString(duty);
    }

    public static final Parcelable.Creator<Career> CREATOR = new Creator<Career>() {

        @Override
        public Career createFromParcel(Parcel source) {
            return new Career(source);
        }

        @Override
        public Career[] newArray(int size) {
            return new Career[size];
        }
    };
}
