/*
 * Entity for one row of the capability table, plus two static helpers that write that table
 * through the content resolver. insertOrUpdate tries an update keyed on the phone number and
 * inserts only when no row matched. delete removes rows by the same key. Both write to
 * CapabilityContentProvider.CONTENT_URI, the uri that CapabilityCache observes and reloads from.
 */
package com.quavora.ucp.data;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.quavora.ucp.CapabilityContentProvider;
import com.quavora.ucp.CapabilityDao;

/**
 * Entity class for dao.<br/>
 * The capability bits reported for a phone number (see OptionUtils), one row per number.
 */
public class Capability {

    /**
     * Boxed Long, so an entity that has not been stored yet can carry a null id.
     */
    private Long id;
    private String phoneNumber;
    private Long capability;

    public Capability(Long id, String phoneNumber, Long capability) {
        this.id = id;
        this.phoneNumber = phoneNumber;
        this.capability = capability;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Long getCapability() {
        return capability;
    }

    public void setCapability(Long capability) {
        this.capability = capability;
    }

    /**
     * Stores the capability of a number: the row of that number is updated, or inserted when
     * there is none.
     *
     * @return {@code true} if a row was written.
     */
    public static boolean insertOrUpdate(Context context, String phone, long capability) {
        // A null context or an empty number writes nothing and returns false before any resolver
        // call.
        if (context == null || TextUtils.isEmpty(phone)) {
            return false;
        }
        ContentValues values = new ContentValues(2);
        values.put(CapabilityDao.Properties.PhoneNumber.columnName, phone);
        values.put(CapabilityDao.Properties.Capability.columnName, capability);
        String where = CapabilityDao.Properties.PhoneNumber.columnName + "=?";
        // The update runs first, so a number that already has a row gets that row overwritten
        // instead of a second row being added.
        int n = context.getContentResolver().update(CapabilityContentProvider.CONTENT_URI, values,
                where, new String[] {phone});
        if (n > 0) {
            return true;
        }
        // Reached only when no row matched. A null uri from insert counts as a failed write and
        // gives false.
        return context.getContentResolver().insert(CapabilityContentProvider.CONTENT_URI, values) != null;
    }

    /**
     * Removes the capability of a number.
     *
     * @return the count of deleted rows.
     */
    public static int delete(Context context, String phone) {
        // Same guard as insertOrUpdate: nothing is deleted and 0 is returned.
        if (context == null || TextUtils.isEmpty(phone)) {
            return 0;
        }
        return context.getContentResolver().delete(CapabilityContentProvider.CONTENT_URI,
                CapabilityDao.Properties.PhoneNumber.columnName + "=?", new String[] {phone});
    }
}
