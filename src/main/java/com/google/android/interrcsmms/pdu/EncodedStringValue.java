/*
 * Pairs raw bytes with a charset number. The String constructor always encodes as UTF-8. getString
 * decodes charset 3 as US-ASCII and any other number as UTF-8. PduComposer and PduPersister carry
 * addresses and subjects in this type.
 */
package com.google.android.interrcsmms.pdu;

import java.io.UnsupportedEncodingException;

/**
 * A PDU header text (an address or a subject) with its character set, a MIBEnum number (106 is
 * UTF-8, 3 is US-ASCII).
 */
public class EncodedStringValue {
    public static final int UTF_8 = 106;

    private final int charset;
    private final byte[] data;

    public EncodedStringValue(int charset, byte[] data) {
        this.charset = charset;
        this.data = data;
    }

    public EncodedStringValue(String data) {
        // data must not be null, since getBytes is called on it.
        this(UTF_8, data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public int getCharacterSet() {
        return charset;
    }

    public byte[] getTextString() {
        return data;
    }

    public String getString() {
        try {
            return new String(data, charset == 3 ? "US-ASCII" : "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /** One value per string, or null when there is none. */
    public static EncodedStringValue[] encodeStrings(String[] array) {
        // Both a null and an empty array give null, never an empty array, so callers only need to
        // test for null.
        if (array == null || array.length == 0) {
            return null;
        }
        EncodedStringValue[] values = new EncodedStringValue[array.length];
        for (int i = 0; i < array.length; i++) {
            values[i] = new EncodedStringValue(array[i]);
        }
        return values;
    }
}
