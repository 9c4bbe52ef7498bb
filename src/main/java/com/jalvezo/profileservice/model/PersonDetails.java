/*
 * Aggregates the five optional parts of a contact card plus its etag, and parcels the whole as one
 * object. XmlUtils fills the parts from the card XML but never sets the etag, which callers set
 * separately. Each part is written with writeParcelable, which records the part's class name so
 * the reader can rebuild it. This also lets null parts be carried.
 */
package com.jalvezo.profileservice.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact card (PCC) as the profile server keeps it, with the etag of its last version.
 * Parts the card does not hold stay null.
 */
public class PersonDetails implements Parcelable {

    private CommAddr commAddr;
    private Name name;
    private Birth birth;
    private Address address;
    private Career career;
    private String etag;

    public PersonDetails() {
    }

    protected PersonDetails(Parcel in) {
        // readParcelable needs a class loader to resolve the recorded class names. The loader of
        // this class is used, and the part classes live in the same package.
        ClassLoader loader = getClass().getClassLoader();
        commAddr = in.readParcelable(loader);
        name = in.readParcelable(loader);
        birth = in.readParcelable(loader);
        address = in.readParcelable(loader);
        career = in.readParcelable(loader);
        // The etag is read last because writeToParcel writes it last, after the five parts.
        etag = in.readString();
    }

    public CommAddr getCommAddr() {
        return commAddr;
    }

    public void setCommAddr(CommAddr commAddr) {
        this.commAddr = commAddr;
    }

    public Name getName() {
        return name;
    }

    public void setName(Name name) {
        this.name = name;
    }

    public Birth getBirth() {
        return birth;
    }

    public void setBirth(Birth birth) {
        this.birth = birth;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Career getCareer() {
        return career;
    }

    public void setCareer(Career career) {
        this.career = career;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null part is written as a null marker and reads back as null, so absent parts stay
        // absent after the round trip.
        dest.writeParcelable(commAddr, flags);
        dest.writeParcelable(name, flags);
        dest.writeParcelable(birth, flags);
        dest.writeParcelable(address, flags);
        dest.writeParcelable(career, flags);
        dest.writeString(etag);
    }

    public static final Parcelable.Creator<PersonDetails> CREATOR = new Creator<PersonDetails>() {

        @Override
        public PersonDetails createFromParcel(Parcel source) {
            return new PersonDetails(source);
        }

        @Override
        public PersonDetails[] newArray(int size) {
            return new PersonDetails[size];
        }
    };
}
