/*
 * Callbacks are grouped per uri in mCallbacks. A uri's set is created on first use and dropped
 * once it empties, so a uri with no callbacks has no map entry. mPendingTaskUris is declared for
 * subclasses; this base class never reads it. Because mExecutor is single-threaded, a slow task
 * delays every later one.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.mms.util.ItemLoadedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The base of the loaders of MMS items (thumbnails, vCards): their tasks run one at a time on
 * mExecutor, and their callbacks, kept per uri, are told on the main thread through
 * mCallbackHandler. Its members are used on the main thread.
 */
public abstract class BackgroundLoaderManager {
    protected final Set<Uri> mPendingTaskUris = new HashSet<Uri>();
    protected final HashMap<Uri, Set<ItemLoadedCallback>> mCallbacks = new HashMap<Uri, Set<ItemLoadedCallback>>();
    protected final Executor mExecutor = Executors.newSingleThreadExecutor();
    protected final Handler mCallbackHandler = new Handler(Looper.getMainLooper());

    protected BackgroundLoaderManager(Context context) {
    }

    /** Adds callback to those of uri; false when it was there. */
    public boolean addCallback(Uri uri, ItemLoadedCallback callback) {
        Set<ItemLoadedCallback> callbacks = mCallbacks.get(uri);
        if (callbacks == null) {
            callbacks = new HashSet<ItemLoadedCallback>();
            mCallbacks.put(uri, callbacks);
        }
        // HashSet.add returns false for a callback that is already in the set, so adding the same
        // callback twice for one uri has no effect.
        return callbacks.add(callback);
    }

    /** callback is told of no uri any more. */
    public void cancelCallback(ItemLoadedCallback callback) {
        // Walks every uri, because one callback may be registered for several. Removing through
        // the iterator allows dropping empty sets during the walk.
        for (Iterator<Set<ItemLoadedCallback>> it = mCallbacks.values().iterator(); it.hasNext(); ) {
            Set<ItemLoadedCallback> callbacks = it.next();
            callbacks.remove(callback);
            if (callbacks.isEmpty()) {
                it.remove();
            }
        }
    }

    /** A copy to iterate while the set may change. */
    public static <T> ArrayList<T> asList(Set<T> source) {
        // Returns a snapshot, so callbacks may be added or cancelled while a caller loops over the
        // list.
        return new ArrayList<T>(source);
    }

    /** Forgets the loaded items. */
    public void clear() {
    }

    public void onLowMemory() {
        // Delegates to clear, so an override of clear also covers low memory.
        clear();
    }

    public abstract String getTag();
}
