/*
 * Pairs a title string resource with the numeric label value it stands for; both are fixed once
 * the object is built.
 */
package com.obvalin.rongtalk.profile;

/**
 * A label the user can choose for a profile entry: its title string and its
 * {@link ProfileWrapper.PhoneType} or {@link ProfileWrapper.AddressType} value.
 */
public class ProfileEditType {

    public final int labelRes;
    public final int value;

    public ProfileEditType(int labelRes, int value) {
        this.labelRes = labelRes;
        this.value = value;
    }
}
