/*
 * Wraps one raw number string. Every derived form and the blacklist check go through static
 * helpers on each call, so nothing is cached and the object never changes.
 */
package com.obvalin.rongtalk.dao;

import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.data.BlackNumberCache;

/**
 * One phone number of a contact, kept as it was given. The international and national forms are
 * derived from it on each call.
 */
public class PhoneNumber {

    private final String value;

    public PhoneNumber(String value) {
        this.value = value;
    }

    /**
     * The number as it was given, the key under which common numbers are indexed.
     */
    public String val() {
        return value;
    }

    public String internationalNumber() {
        return NgccTextUtils.getInternationalNumber(value);
    }

    /**
     * Null when the number has no national form.
     */
    public String nationalNumber() {
        return NgccTextUtils.getNationalNumber(value);
    }

    public boolean isInBlackList() {
        // The blacklist is checked against the number as given, not its international or national
        // form.
        return BlackNumberCache.isBlackNumber(value);
    }

    @Override
    public String toString() {
        // Printing gives the raw number, the same as val().
        return value;
    }
}
