package com.quavora.ucp.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.provider.Urcs;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity class for dao.<br/>
 * A blocked phone number.
 */
public class BlackNumber {

    private String number;
    private Long id;

    public BlackNumber() {
    }

    public BlackNumber(Long id) {
        this.id = id;
    }

    public BlackNumber(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "BlackNumber{" +
                "id=" + id +
                ", number='" + number + '\'' +
                '}';
    }

    /**
     * Equality and hashCode use only number, not id, so two rows with the same number collapse
     * into one in a set or map.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BlackNumber)) {
            return false;
        }

        BlackNumber that = (BlackNumber) o;

        if (number != null ? !number.equals(that.number) : that.number != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return number != null ? number.hashCode() : 0;
    }

    /**
     * Read cursor into object.
     *
     * @param cursor
     * @return <code>null</code> if the cursor is {@code null} or invalid.
     */
    public static BlackNumber readEntity(Cursor cursor) {
        BlackNumber entity = null;
        // Requires a cursor placed on a row. Column 0 is read as the id and column 1 as the
        // number, so any projection must keep that order. A null id becomes 0 and a null number
        // becomes "".
        if (null != cursor && cursor.getCount() >= 1 && cursor.getPosition() >= 0) {
            entity = new BlackNumber();
            entity.setId(cursor.isNull(0) ? 0l : cursor.getLong(0));
            entity.setNumber(cursor.isNull(1) ? "" : cursor.getString(1));
        }
        return entity;
    }

    /**
     * Get black number from provider by number.
     *
     * @param context the context.
     * @param number  number to be queried.
     * @return the number data, or {@code null} if not exist.
     */
    public static BlackNumber query(Context context, String number) {
        BlackNumber ret = null;
        if (null != context && !TextUtils.isEmpty(number)) {
            // Numbers are normalized to international form before lookup, matching how insert
            // stores them. If normalization yields an empty string, no query is made.
            number = NgccTextUtils.getInternationalNumber(number);
            if (!TextUtils.isEmpty(number)) {
                final ContentResolver cr = context.getContentResolver();
                Uri uri = Urcs.BlackNumber.CONTENT_URI;
                String sel = "NUMBER=?";
                String[] selArgs = new String[] {number};
                // With a null projection, readEntity depends on the provider's default column
                // order for _id and NUMBER.
                Cursor cursor = cr.query(uri, null, sel, selArgs, null);
                if (null != cursor) {
                    try {
                        // If several rows share the number, only the first is returned.
                        if (cursor.moveToFirst()) {
                            ret = readEntity(cursor);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Get black number from provider.
     *
     * @param context the context.
     * @param id      database id.
     * @return the number data, or {@code null} if not exist.
     */
    public static BlackNumber query(Context context, long id) {
        BlackNumber ret = null;
        // Ids below 1 are rejected without a query.
        if (null != context && id >= 1) {
            final ContentResolver cr = context.getContentResolver();
            Uri uri = ContentUris.withAppendedId(Urcs.BlackNumber.CONTENT_URI, id);
            Cursor cursor = cr.query(uri, null, null, null, null);
            if (null != cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        ret = readEntity(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return ret;
    }

    /**
     * Get all black numbers.
     *
     * @param context what context to call.
     * @return not {@code null}.
     */
    public static List<BlackNumber> queryAll(Context context) {
        // Never returns null; a null context or a null cursor gives an empty list.
        List<BlackNumber> blackNumbers = null;
        if (null == context) {
            blackNumbers = new ArrayList<BlackNumber>(0);
        } else {
            final ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Urcs.BlackNumber.CONTENT_URI, null, null, null, null);
            if (null == cursor) {
                blackNumbers = new ArrayList<BlackNumber>(0);
            } else {
                blackNumbers = new ArrayList<BlackNumber>(cursor.getCount());
                try {
                    // Starting from position -1, moveToNext visits every row once.
                    for (; cursor.moveToNext(); ) {
                        blackNumbers.add(BlackNumber.readEntity(cursor));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return blackNumbers;
    }

    /**
     * Delete black number by its number.
     *
     * @param context       the context.
     * @param numberToBlock number to be deleted.
     * @return total changes, <code>0</code> means nothing changed.
     */
    public static int delete(Context context, String numberToBlock) {
        int ret = 0;
        if (null != context && !TextUtils.isEmpty(numberToBlock)) {
            // Normalized the same way as insert so it matches stored rows.
            numberToBlock = NgccTextUtils.getInternationalNumber(numberToBlock);
            if (!TextUtils.isEmpty(numberToBlock)) {
                final ContentResolver cr = context.getContentResolver();
                Uri uri = Urcs.BlackNumber.CONTENT_URI;
                String sel = "NUMBER=?";
                String[] selArgs = new String[] {numberToBlock};
                ret = cr.delete(uri, sel, selArgs);
            }
        }
        return ret;
    }

    /**
     * Add blacklist number.
     *
     * @param context   the context.
     * @param numberCvt number to be blocked.
     * @return the URI with the appended ID, return {@code null} if error occurred.
     */
    public static Uri insert(Context context, String numberCvt) {
        Uri uriRet = null;
        if (null != context && !TextUtils.isEmpty(numberCvt)) {
            // The stored number is always normalized. No duplicate check is made here.
            numberCvt = NgccTextUtils.getInternationalNumber(numberCvt);
            if (!TextUtils.isEmpty(numberCvt)) {
                final ContentValues cv = new ContentValues();
                cv.put("NUMBER", numberCvt);
                uriRet = context.getContentResolver().insert(Urcs.BlackNumber.CONTENT_URI, cv);
            }
        }
        return uriRet;
    }

    /**
     * Whether number is blocked.
     *
     * @param context the context.
     * @param number  number to be queried.
     * @return {@code true} if the number is blocked.
     */
    public static boolean isBlackNumber(Context context, String number) {
        boolean ret = false;
        if (null != context && !TextUtils.isEmpty(number)) {
            number = NgccTextUtils.getInternationalNumber(number);
            if (!TextUtils.isEmpty(number)) {
                final ContentResolver cr = context.getContentResolver();
                Uri uri = Urcs.BlackNumber.CONTENT_URI;
                String sel = "NUMBER=?";
                String[] selArgs = new String[] {number};
                String[] projs = new String[] {"NUMBER"};
                Cursor cursor = cr.query(uri, projs, sel, selArgs, null);
                if (null != cursor) {
                    try {
                        if (cursor.moveToFirst()) {
                            // Only NUMBER is projected, so it sits at index 0.
                            ret = number.equals(cursor.getString(0));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
        return ret;
    }

}
