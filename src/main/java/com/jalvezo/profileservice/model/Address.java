/*
 * Holds a contact card's postal address entries as one list and passes them between processes as a
 * Parcelable. Each entry is written and rebuilt by AddressEntry's own writer and CREATOR.
 */
package com.jalvezo.profileservice.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The postal addresses of a contact card.
 */
public class Address implements Parcelable {

    private List<AddressEntry> addressEntries;

    public Address() {
    }

    protected Address(Parcel in) {
        // A list written as null comes back as null and an empty list as an empty list, so callers
        // must null-check the entries.
        addressEntries = in.createTypedArrayList(AddressEntry.CREATOR);
    }

    public List<AddressEntry> getAddressEntries() {
        return addressEntries;
    }

    public void setAddressEntries(List<AddressEntry> addressEntries) {
        this.addressEntries = addressEntries;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(addressEntries);
    }

    /**
     * Parcel looks up this static field by its exact name CREATOR to rebuild instances, so
     * renaming it breaks unmarshalling.
     */
    public static final Parcelable.Creator<Address> CREATOR = new Creator<Address>() {

        @Override
        public Address createFromParcel(Parcel source) {
            return new Address(source);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
