/*
 * Keeps a map from international phone number to contact name in a private `SharedPreferences`
 * file, so names can be looked up without querying contacts. Once `init` registers an observer,
 * each contact data change rebuilds the whole map from `ContactsDataGlobal`. `get` and `remove`
 * normalise the given address to international form so that it matches the stored keys. Change
 * listeners can be attached to the same preferences file to react to rebuilds.
 */
package com.obvalin.rongtalk.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.mms.MmsApp;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.dao.PhoneNumber;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.sdk.utils.NgccTextUtils;

import java.util.List;

public class ContactsNameCache {
    private static final String TAG = ContactsNameCache.class.getSimpleName();
    private static final String SHARED_NAME = "contacts_cache";

    /**
     * Rebuilds the map from scratch on each change. The clear and all the puts go into one editor
     * and are applied together, so readers see either the old map or the new one.
     */
    private static final ContactsDataGlobal.ContactDataObserver contactObserver = new ContactsDataGlobal.ContactDataObserver() {

        @Override
        public void onContactDataChange() {
            ContactsDataGlobal global = ContactsDataGlobal.instance();
            List<ContactsAbstract> data = global.getContactsList();
            // With no contact list, the existing cache is left untouched rather than cleared.
            if (data == null) return;

            Context context = MmsApp.getAppContext();
            SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE).edit();
            editor.clear();
            for (ContactsAbstract model : data) {
                for (ContactsAbstract.ContactPhone phone : model.getPhones()) {
                    if (phone == null) continue;

                    PhoneNumber number = phone.getPhoneNumber();
                    if (number == null) continue;

                    String address = number.internationalNumber();
                    if (TextUtils.isEmpty(address)) continue;

                    // The stored name comes from the first contact that the global store returns
                    // for the number, not necessarily from the contact being iterated. When two
                    // contacts share a number, the last put for that key wins, and all such puts
                    // use the same lookup.
                    ContactsAbstract contact = global.getFirstContactByNumber(address);
                    if (contact == null) continue;

                    String name = contact.getName();
                    if (TextUtils.isEmpty(name)) continue;

                    editor.putString(address, name);
                }
            }

            editor.apply();
        }
    };

    /**
     * Must be called before the cache updates itself; until then it only holds what an earlier
     * rebuild wrote.
     */
    public static void init() {
        ContactsDataGlobal.instance().registerObserver(TAG, contactObserver);
    }

    /**
     * Normalises first, so any formatting of the same number removes the same key.
     */
    public static void remove(String address) {
        String number = NgccTextUtils.getInternationalNumber(address);

        Context context = MmsApp.getAppContext();
        context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE).edit().remove(number).apply();
    }

    /**
     * Returns null when the number has no cached name.
     */
    public static String get(String address) {
        String number = NgccTextUtils.getInternationalNumber(address);

        Context context = MmsApp.getAppContext();
        SharedPreferences pref = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
        return pref.getString(number, null);
    }

    public static void clear() {
        Context context = MmsApp.getAppContext();
        context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Listeners fire on each key change, including those made by a full rebuild; pair each call
     * with `unregisterChangeListener`.
     */
    public static void registerChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener l) {
        context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(l);
    }


    public static void unregisterChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener l) {
        context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(l);
    }
}
