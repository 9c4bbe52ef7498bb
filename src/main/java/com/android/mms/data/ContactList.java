/*
 * Builds recipient lists from ';'-separated address strings through the shared Contact cache and
 * turns them back into strings: serialize for storage and getKey for comparing recipient sets.
 */
package com.android.mms.data;

import android.text.TextUtils;

import com.obvalin.sdk.utils.NgccTextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The recipients of a conversation, in the order they were given.
 */
public class ContactList extends ArrayList<Contact> {

    /**
     * The contacts of a ";"-separated address list; empty parts are skipped. Addresses are kept
     * as given, so replaceNumber changes nothing here.
     */
    public static ContactList getByNumbers(String semiSepNumbers, boolean canBlock, boolean replaceNumber) {
        ContactList list = new ContactList();
        if (semiSepNumbers != null) {
            // Empty parts, such as the one before a leading ';', are skipped; a repeated address
            // is added twice but as the same shared Contact.
            for (String number : semiSepNumbers.split(";")) {
                if (!TextUtils.isEmpty(number)) {
                    list.add(Contact.get(number, canBlock));
                }
            }
        }
        return list;
    }

    public String[] getNumbers() {
        String[] numbers = new String[size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = get(i).getNumber();
        }
        return numbers;
    }

    /** The addresses joined by ";", the form getByNumbers reads. */
    public String serialize() {
        return TextUtils.join(";", getNumbers());
    }

    public String formatNames(String separator) {
        String[] names = new String[size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = get(i).getName();
        }
        return TextUtils.join(separator, names);
    }

    /**
     * The same for any order and any written form of the same addresses: the international forms,
     * sorted and joined by ";".
     */
    public String getKey() {
        String[] numbers = getNumbers();
        for (int i = 0; i < numbers.length; i++) {
            // Each address is rewritten in international form first, so that two spellings of one
            // number give one key.
            numbers[i] = NgccTextUtils.getInternationalNumber(numbers[i]);
        }
        // Sorting makes the key ignore order, e.g. ["b", "a"] and ["a", "b"] both give "a;b".
        Arrays.sort(numbers);
        return TextUtils.join(";", numbers);
    }
}
