/*
 * Decodes a text part's bytes once, at construction, into an immutable string with the charset
 * picked from the MIBEnum, and records the byte count as the part's size.
 */
package com.android.mms.model;

import android.content.Context;

import com.google.android.interrcsmms.MmsException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The text of a slide, held in the model itself.
 */
public class TextModel extends RegionMediaModel {
    private final String text;

    /** data in the character set of MIBEnum charset: 3 is US-ASCII, 4 ISO-8859-1, others UTF-8. */
    public TextModel(Context context, String contentType, String src, int charset, byte[] data,
            RegionModel region) throws MmsException {
        super(context, "text", contentType, src, null, region);
        Charset decoding = charset == 3 ? StandardCharsets.US_ASCII
                : charset == 4 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
        // A null data gives an empty text and, on the next line, a size of 0.
        text = data == null ? "" : new String(data, decoding);
        // The size counts bytes, not characters: "é" decoded from UTF-8 is one char but two bytes.
        mSize = data == null ? 0 : data.length;
    }

    public String getText() {
        return text;
    }
}
