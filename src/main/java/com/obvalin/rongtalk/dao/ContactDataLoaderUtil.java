/*
 * Loads one contact's details from the contacts provider. getContactData walks the Entity rows
 * behind a lookup uri, builds a ContactData from each and buckets them by mime type. isStarred
 * reads the contact's starred flag. Both query the content resolver on the calling thread and
 * close their cursors before returning.
 */
package com.obvalin.rongtalk.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.obvalin.rongtalk.ui.contact.ContactData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads one contact's data rows from the contacts provider, through its lookup uri.
 */
public class ContactDataLoaderUtil {

    /**
     * ContactData reads the data columns by position: DATA1 must stand at 27, DATA9 at 35.
     */
    private static final String[] ENTITY_PROJECTION = {
            Contacts.Entity.RAW_CONTACT_ID, Contacts.Entity.DATA_ID, Contacts.Entity.CONTACT_ID,
            Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.DISPLAY_NAME_ALTERNATIVE,
            Contacts.DISPLAY_NAME_SOURCE, Contacts.PHONETIC_NAME, Contacts.PHOTO_ID,
            Contacts.PHOTO_URI, Contacts.STARRED, Contacts.CUSTOM_RINGTONE,
            Contacts.SEND_TO_VOICEMAIL, Contacts.CONTACT_PRESENCE, Contacts.CONTACT_STATUS,
            RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.DATA_SET,
            RawContacts.SOURCE_ID, RawContacts.VERSION, RawContacts.DIRTY, RawContacts.DELETED,
            Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY, Data.DATA_VERSION, Data.MIMETYPE,
            Data.RES_PACKAGE,
            Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7,
            Data.DATA8, Data.DATA9
    };

    /**
     * The contact's data grouped by mime type. Rows of a kind that ContactData does not build are
     * left out. Never null; the map may be changed by the caller.
     */
    public static Map<String, List<ContactData>> getContactData(Context context, Uri lookupUri) {
        Map<String, List<ContactData>> result = new HashMap<String, List<ContactData>>();
        // The Entity directory yields one row per data row of every raw contact in the aggregate,
        // in no requested order.
        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(lookupUri, Contacts.Entity.CONTENT_DIRECTORY),
                ENTITY_PROJECTION, null, null, null);
        // The resolver can return null; the caller then gets an empty map.
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                ContactData data = ContactData.createFrom(cursor);
                if (data == null) {
                    continue;
                }
                // The mime type is read by column name, so this key does not depend on the
                // projection's positions.
                String mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
                List<ContactData> list = result.get(mimeType);
                // A mime type's list is made on its first row; a contact with two phones ends with
                // one list of two entries under the phone type.
                if (list == null) {
                    list = new ArrayList<ContactData>();
                    result.put(mimeType, list);
                }
                list.add(data);
            }
        } finally {
            // Closed in finally so that an exception from createFrom does not leak the cursor.
            cursor.close();
        }
        return result;
    }

    /**
     * False for a null uri or a contact that is not found.
     */
    public static boolean isStarred(Context context, Uri lookupUri) {
        if (lookupUri == null) {
            return false;
        }
        Cursor cursor = context.getContentResolver().query(lookupUri,
                new String[] { Contacts.STARRED }, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            // moveToFirst is false on an empty cursor, and only a STARRED value of exactly 1
            // counts as starred.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
    }
}
