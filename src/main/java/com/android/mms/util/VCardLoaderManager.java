/*
 * Loads vCards from content URIs on a background executor and caches parsed results by URI.
 * getVCard answers from vCardCache straight away when it can. Otherwise it registers the caller's
 * callback and, if no task for that URI is pending, marks the URI pending and runs a VCardTask.
 * The task opens and parses the stream, then posts to the inherited callback handler. There each
 * registered callback gets the cards or the error, a successful result is cached, and the URI's
 * callbacks and pending mark are cleared. The callback map, pending set, executor and handler come
 * from BackgroundLoaderManager.
 */
package com.android.mms.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.mms.MmsApp;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import unnamed.BackgroundLoaderManager;

public class VCardLoaderManager extends BackgroundLoaderManager {
    private static final String TAG = "Mms:VCardLoaderManager";

    public class VCardTask implements Runnable {

        private final Uri uri;

        public VCardTask(Uri uri) {
            // A task must have a URI, since it is the key for callbacks, cache and pending set.
            if(uri == null) throw new NullPointerException();
            this.uri = uri;
        }

        @Override
        public void run() {
            List<VCard> list = null;
            Throwable exception = null;
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Can't open uri: " + uri, e);
                exception = e;
            }
            if(in != null) {
                try {
                    // Parses every vCard in the stream, so a stream with several cards gives
                    // several list entries.
                    list = Ezvcard.parse(in).all();
                } catch (IOException e) {
                    exception = e;
                    Log.e(TAG, "parse input stream", e);
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e(TAG, "close input stream", e);
                    }
                }
            }
            // Final copies so the posted Runnable can capture the outcome.
            final List<VCard> cards = list;
            final Throwable error = exception;
            // Post the result through the callback handler
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Invoke the callbacks
                    Set<ItemLoadedCallback> callbacks = mCallbacks.get(uri);
                    if( callbacks != null ) {
                        for( ItemLoadedCallback callback : BackgroundLoaderManager.asList(callbacks)) {
                            if (Log.isLoggable(TAG, Log.DEBUG))
                                Log.d(TAG, "Invoking VCard callback " + callback);
                            callback.onItemLoaded(cards, error);
                        }
                    }
                    // Update the caches
                    if (cards != null) {
                        vCardCache.put(uri, cards);
                    }
                    // Remove self from the pending requests
                    mCallbacks.remove(uri);
                    mPendingTaskUris.remove(uri);
                }
            });
        }

    }

    /**
     * Parsed vCards keyed by content URI. Entries are added only after a successful load and
     * removed by removeVCard or clear.
     */
    private final SimpleCache<Uri, List<VCard>> vCardCache;

    private final Context context;

    private static VCardLoaderManager instance;

    @SuppressWarnings("unchecked")
    public VCardLoaderManager(Context context) {
        super(context);
        this.context = context;
        vCardCache = new SimpleCache<Uri, List<VCard>>(8, 16, 0.75f, true);
    }

    /**
     * Lazily creates one shared manager bound to the application context.
     */
    public static VCardLoaderManager getInstance() {
        if (instance == null) {
            synchronized (VCardLoaderManager.class) {
                instance = new VCardLoaderManager(MmsApp.getAppContext());
            }
        }
        return instance;
    }

    /**
     * Gets the vCards for the provided uri. If they are cached, the callback is invoked
     * immediately and a NullItemLoadedFuture is returned.
     *
     * Otherwise the callback is registered and, unless a load is already pending, a
     * VCardTask is queued. The returned Future lets the caller cancel the callback.
     */
    public ItemLoadedFuture getVCard(final Uri uri,
            final ItemLoadedCallback<List<VCard>> callback) {
        if (uri == null) {
            throw new NullPointerException();
        }

        // There are three cases. If the URI is cached, the callback runs at once on the calling
        // thread with a null error. If a load is already pending, the callback is only registered
        // and joins that load. Otherwise the callback is registered and a new task is queued.
        final List<VCard> cached = vCardCache.get(uri);
        final boolean hasResult = cached != null;
        final boolean hasPendingEvent = mPendingTaskUris.contains(uri);
        final boolean needLoad = !(hasResult || hasPendingEvent);
        final boolean needCallback = callback != null;
        ItemLoadedFuture future = null;
        if (hasResult) {
            if( needCallback ) {
                callback.onItemLoaded(cached, null);
            }
            future = new NullItemLoadedFuture();
        } else {
            if( needCallback ) {
                addCallback(uri, callback);
            }
            if (needLoad) {
                mPendingTaskUris.add(uri);
                mExecutor.execute(new VCardTask(uri));
            }

            // Return a Future with and let the caller cancel the callback if needed.
            future = new ItemLoadedFuture() {
                private boolean done;
                @Override
                public void cancel(Uri uri) {
                    cancelCallback(callback);
                    removeVCard(uri);
                }

                @Override
                public void setIsDone(boolean done) {
                    this.done = done;
                }

                @Override
                public boolean isDone() {
                    return done;
                }

            };
        }
        return future;
    }

    @Override
    public void clear() {
        // Besides the base class state, the parsed vCard cache is emptied too.
        super.clear();
        vCardCache.clear();
    }

    public void removeVCard(Uri uri) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "removeVCard: " + uri);
        }
        // A null URI is ignored rather than thrown on.
        if(uri != null) {
            vCardCache.remove(uri);
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
