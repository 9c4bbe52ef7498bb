/*
 * Keeps every data row in one in-memory table with its contact's columns copied in, so a contact
 * is only the rows sharing a lookup key, whereas the platform's provider keeps contacts, raw
 * contacts and data in separate tables and joins them.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.util.List;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It keeps data rows, each with its contact's columns, in an in-memory database and
 * answers the queries the app makes: data/phones, data, and contacts/lookup/KEY[/ID][/entities];
 * a contact is deleted by its lookup uri.
 * Rows are inserted through ContactsContract.Data.CONTENT_URI with the column names of the
 * platform's contract. Registered by the tests, never by the app.
 */
public class ContactsProvider extends ContentProvider {

    private static final String[] COLUMNS = {
            "contact_id", "lookup", "display_name", "display_name_alt", "display_name_source",
            "phonetic_name", "sort_key", "photo_id", "photo_uri", "starred", "custom_ringtone",
            "send_to_voicemail", "contact_presence", "contact_status", "account_name",
            "account_type", "data_set", "sourceid", "version", "dirty", "deleted", "is_primary",
            "is_super_primary", "data_version", "mimetype", "res_package",
            "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9"
    };

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + TextUtils.join(", ", COLUMNS) + ")");
                // What the real provider derives: the data row id, the raw contact (one per
                // contact here) and whether the contact has a phone row.
                db.execSQL("CREATE VIEW view_data AS SELECT *, _id AS data_id,"
                        + " contact_id AS raw_contact_id, CAST(EXISTS (SELECT 1 FROM data p"
                        + " WHERE p.contact_id = data.contact_id AND p.mimetype = '"
                        + Phone.CONTENT_ITEM_TYPE + "') AS INTEGER) AS has_phone_number FROM data");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        String where;
        String[] whereArgs;
        String groupBy = null;
        if (path.size() == 2 && "data".equals(path.get(0)) && "phones".equals(path.get(1))) {
            where = "mimetype = ?";
            whereArgs = new String[] { Phone.CONTENT_ITEM_TYPE };
        } else if (path.size() == 1 && "data".equals(path.get(0))) {
            where = "1";
            whereArgs = new String[0];
        } else if (path.size() >= 3 && "contacts".equals(path.get(0))
                && "lookup".equals(path.get(1))) {
            where = "lookup = ?";
            whereArgs = new String[] { path.get(2) };
            // Without the entities directory a lookup uri names the contact: one row.
            if (!ContactsContract.Contacts.Entity.CONTENT_DIRECTORY
                    .equals(path.get(path.size() - 1))) {
                groupBy = "contact_id";
            }
        } else {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        if (!TextUtils.isEmpty(selection)) {
            where = "(" + where + ") AND (" + selection + ")";
            if (selectionArgs != null) {
                String[] all = new String[whereArgs.length + selectionArgs.length];
                System.arraycopy(whereArgs, 0, all, 0, whereArgs.length);
                System.arraycopy(selectionArgs, 0, all, whereArgs.length, selectionArgs.length);
                whereArgs = all;
            }
        }
        Cursor cursor = helper.getReadableDatabase().query("view_data", projection, where,
                whereArgs, groupBy, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(),
                ContactsContract.Contacts.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!ContactsContract.Data.CONTENT_URI.equals(uri)) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // A row is stored as given; the platform provider needs a raw_contact_id for a data insert
        // and fills the contact columns itself.
        long id = helper.getWritableDatabase().insertOrThrow("data", null, values);
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI,
                null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, while the platform provider updates contacts and data rows.
        throw new UnsupportedOperationException("The app does not change contacts");
    }

    /** Deletes the contact a lookup uri names (contacts/lookup/KEY[/ID]), with all its data rows. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !"contacts".equals(path.get(0)) || !"lookup".equals(path.get(1))) {
            throw new UnsupportedOperationException("The app deletes contacts only by lookup uri");
        }
        int rows = helper.getWritableDatabase().delete("data", "lookup = ?", new String[] { path.get(2) });
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return rows > 0 ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any uri, where the platform provider reports one for its
        // contact and data uris.
        return null;
    }
}
