/*
 * Keeps one Contact per exact address string in a static cache, so every caller shares the same
 * object and sees its updates. Loads run either on the caller's thread or on a single background
 * HandlerThread created on first use; each load swaps in a new name, uri and photo under the
 * object's lock and then calls every registered listener on that same thread. init must run first:
 * it stores the application context, without which loads find nothing, and registers the observer
 * that reloads every cached contact when the phone's contacts change.
 */
package com.android.mms.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A message address (phone number, email or group uri) with the name and photo that the phone's
 * contacts give it. Contacts from get() are shared per address and load in the background unless
 * the caller may block; every load that changes one is reported to the UpdateListeners, and a
 * change in the phone's contacts reloads them all.
 */
public class Contact {
    private static final String TAG = "Mms/Contact";

    public interface UpdateListener {
        void onUpdate(Contact updated);
    }

    /** Application context handed over by init(); the data package reads its stores through it. */
    static Context appContext;
    /**
     * Keyed by the address string exactly as given; different written forms of one number get
     * separate entries, and entries never leave the cache.
     */
    private static final HashMap<String, Contact> cache = new HashMap<String, Contact>();
    private static final List<UpdateListener> listeners = new ArrayList<UpdateListener>();
    private static Handler loader;

    private final String number;
    private String name;
    private Uri uri;
    private Bitmap avatar;
    private boolean loaded;

    public Contact(String number) {
        this.number = number;
    }

    public static void init(Context ctx) {
        appContext = ctx.getApplicationContext();
        ctx.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                new ContentObserver(loader()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        List<Contact> all;
                        synchronized (cache) {
                            // The values are copied under the lock so the slow loads below run
                            // without holding it while get is called elsewhere.
                            all = new ArrayList<Contact>(cache.values());
                        }
                        for (Contact contact : all) {
                            contact.load();
                        }
                    }
                });
    }

    /**
     * The shared contact of this address. With canBlock its data is read before the return;
     * otherwise the first call returns it bare and the listeners hear when it has loaded.
     */
    public static Contact get(String number, boolean canBlock) {
        final Contact contact;
        boolean fresh = false;
        synchronized (cache) {
            Contact cached = cache.get(number);
            if (cached == null) {
                cached = new Contact(number);
                cache.put(number, cached);
                fresh = true;
            }
            contact = cached;
        }
        // A blocking caller loads on its own thread when the contact has not loaded yet, even if a
        // background load is already queued for it.
        if (canBlock && !contact.loaded) {
            contact.load();
        } else if (fresh && appContext != null) {
            loader().post(new Runnable() {
                @Override
                public void run() {
                    contact.load();
                }
            });
        }
        return contact;
    }

    public static void addListener(UpdateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeListener(UpdateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Synchronized on the class so two first callers cannot start two loader threads.
     */
    private static synchronized Handler loader() {
        if (loader == null) {
            HandlerThread thread = new HandlerThread("ContactLoader");
            thread.start();
            loader = new Handler(thread.getLooper());
        }
        return loader;
    }

    /** Reads the name, contact uri and photo of the address, and reports a change. */
    private void load() {
        String newName = null;
        Uri newUri = null;
        Bitmap newAvatar = null;
        // Empty addresses, email addresses and calls before init skip the lookup, leaving name,
        // uri and photo null.
        if (appContext != null && !TextUtils.isEmpty(number) && !isEmail()) {
            ContentResolver resolver = appContext.getContentResolver();
            // The address is encoded so characters such as '+' or '#' stay inside one path segment
            // of the filter uri.
            Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = null;
            try {
                cursor = resolver.query(lookup, new String[] {ContactsContract.PhoneLookup._ID,
                        ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    newUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
                    newName = cursor.getString(1);
                    InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(resolver, newUri);
                    if (photo != null) {
                        newAvatar = BitmapFactory.decodeStream(photo);
                        photo.close();
                    }
                }
            } catch (Exception e) {
                // No contacts provider or no permission to read it: the address stays unnamed.
                Log.w(TAG, "load " + number + ": " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        boolean changed;
        synchronized (this) {
            // Photos are compared by reference, so a load that decodes a photo always counts as a
            // change; the uri counts only when it appears or disappears.
            changed = !TextUtils.equals(name, newName) || avatar != newAvatar || (uri == null) != (newUri == null);
            name = newName;
            uri = newUri;
            avatar = newAvatar;
            // Set even when the lookup failed, so a blocking get won't load again until a contacts
            // change reloads it.
            loaded = true;
        }
        if (changed) {
            List<UpdateListener> all;
            synchronized (listeners) {
                // The copy lets listeners add or remove themselves from onUpdate; the callbacks
                // run on whichever thread did the load.
                all = new ArrayList<UpdateListener>(listeners);
            }
            for (UpdateListener listener : all) {
                listener.onUpdate(this);
            }
        }
    }

    public String getNumber() {
        return number;
    }

    /** The contact's name, or the address itself when the phone's contacts have none. */
    public synchronized String getName() {
        return TextUtils.isEmpty(name) ? number : name;
    }

    /** The phone contact this address belongs to, or null. */
    public synchronized Uri getUri() {
        return uri;
    }

    public boolean isEmail() {
        return Telephony.Mms.isEmailAddress(number);
    }

    public synchronized Drawable getAvatar(Context context, Drawable defaultValue) {
        return avatar == null ? defaultValue : new BitmapDrawable(context.getResources(), avatar);
    }
}
