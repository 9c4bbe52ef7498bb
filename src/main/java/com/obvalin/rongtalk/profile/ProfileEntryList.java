/*
 * An ArrayList of profile entries that can be passed in a Parcel, written as an element count
 * followed by each entry as its own Parcelable and read back in that same order.
 */
package com.obvalin.rongtalk.profile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ProfileEntryList extends ArrayList<ProfileEntry> implements Parcelable {

    public ProfileEntryList() {
    }

    public ProfileEntryList(int capacity) {
        super(capacity);
    }

    public ProfileEntryList(Parcel source) {
        ClassLoader loader = getClass().getClassLoader();

        // The count written first by writeToParcel bounds the loop; each element is read with this
        // class's loader and cast back to ProfileEntry, keeping the original order.
        int size = source.readInt();

        for (int i = 0; i < size; i++) {
            add((ProfileEntry) source.readParcelable(loader));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size());
        for (ProfileEntry p : this) {
            dest.writeParcelable(p, flags);
        }
    }

    public static final Parcelable.Creator<ProfileEntryList> CREATOR = new Creator<ProfileEntryList>() {

        @Override
        public ProfileEntryList createFromParcel(Parcel source) {
            return new ProfileEntryList(source);
        }

        @Override
        public ProfileEntryList[] newArray(int size) {
            return new ProfileEntryList[size];
        }

    };

    @Override
    public String toString() {
        return "ProfileEntryList=" + super.toString();
    }
}
