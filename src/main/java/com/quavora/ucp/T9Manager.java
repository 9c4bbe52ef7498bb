/*
 * Builds and queries a keypad-digit trie (T9Node) that maps digit sequences to entry indices, in
 * one of two modes fixed at construction. In database mode the constructor registers a content
 * observer and sends message 0. The handler then calls loadFromProvider, which builds a fresh trie
 * and id list on a single background thread and swaps both in under the lock on entries; getT9List
 * maps search hits back to those ids. Without a database, callers fill the trie through addT9Data
 * and read raw indices from getT9IndexList. destroy stops further loads and unregisters the
 * observer.
 */
package com.quavora.ucp;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class T9Manager implements Handler.Callback {
    /**
     * The loader reads these by position (0 is the raw id, 1 the digit key, 2 the display string),
     * so their order must not change.
     */
    private final static String[] queryColumns = new String[] {
            T9LookupDao.Properties.RawDataId.columnName,
            T9LookupDao.Properties.T9Key.columnName,
            T9LookupDao.Properties.DisplayString.columnName,
    };

    private Context context;
    private T9Node rootNode;
    /**
     * Ids in load order; each trie index is a position in this list. It also serves as the lock
     * that pairs swapping rootNode and entries with the reads in getT9List.
     */
    private List<String> entries = new ArrayList<>();
    private boolean usingDatabase;
    /**
     * True while a background load runs; loadFromProvider copies it into abortLoad to stop that
     * load.
     */
    private boolean loading;
    /**
     * Checked before each row, so a running load stops at its next row once this is set.
     */
    private boolean abortLoad;
    private Handler handler;
    /**
     * Holds at most two waiting loads; loadFromProvider empties it before each submit, so a newer
     * load replaces any still waiting.
     */
    private ArrayBlockingQueue workQueue = new ArrayBlockingQueue(2);
    /**
     * A single worker thread, so loads run one at a time in submit order.
     */
    private ExecutorService executor = new ThreadPoolExecutor(1, 1,
            500L, TimeUnit.MILLISECONDS, workQueue);

    /**
     * Created with no handler, so onChange may arrive on a binder thread; it only reschedules work
     * on the handler.
     */
    private ContentObserver observer = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            // Cancelling the pending load before posting debounces: ten changes 100 ms apart give
            // one load about 500 ms after the last.
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 500); // Load data from DB after 500ms
        }
    };

    public T9Manager(Context context, boolean usingDatabase) {

        this.context = context;
        this.usingDatabase = usingDatabase;

        if (usingDatabase) {
            T9DataService.startService(context);
            // Handler(this) binds to the Looper of the constructing thread, so construction must
            // happen on a thread with a Looper, and handleMessage runs there.
            handler = new Handler(this);
            context.getContentResolver().registerContentObserver(
                    T9LookupContentProvider.CONTENT_URI, true, observer);
            // Starts the first load at once rather than waiting for a provider change.
            handler.sendEmptyMessage(0);
        }
    }

    public T9Manager(Context context) {

        this(context, true);
    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case 0:
                // Drops any other queued load request, since this one load covers them.
                handler.removeMessages(0);
                if (usingDatabase) {
                    loadFromProvider(context);
                }
                break;
        }

        return false;
    }

    public void resetData() {

        if (null != rootNode) {
            rootNode.clear();
        }
    }

    /**
     * Works only without a database; in database mode, or for a null or empty array, it does
     * nothing. Each element is one syllable's digit string, and every tail of the joined array
     * maps to t9Index: ["23","45","6"] adds "23456", "456" and "6", then the first-digit tails
     * "246", "46" and "6".
     */
    public void addT9Data(String[] t9Array, int t9Index) {

        if (usingDatabase || null == t9Array || 0 == t9Array.length) {
            return;
        }

        if (null == rootNode) {
            rootNode = T9Node.createNode();
        }

        try {
            for (String key : joinSuffixes(t9Array)) {
                rootNode.insert(key, t9Index);
            }
            if (t9Array.length > 1) { // Make initial letter matching for multi-syllabled word
                Set<String> initialSuffixes = initialSuffixes(t9Array);
                if (null != initialSuffixes && initialSuffixes.size() > 0) {
                    for (String key : initialSuffixes) {
                        rootNode.insert(key, t9Index);
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once after destroy has shut the executor down. A load already running is told to
     * quit through abortLoad, and any waiting load is dropped before this one is queued.
     */
    private void loadFromProvider(final Context context) {

        if (executor.isShutdown()) {
            return;
        }

        if (!workQueue.isEmpty()) {
            workQueue.clear();
        }
        abortLoad = loading;

        executor.execute(new Runnable() {
            @Override
            public void run() {

                // The task resets abortLoad itself, so the flag set by the call that queued it
                // does not stop it.
                loading = true;
                abortLoad = false;
                T9Node newRoot = T9Node.createNode();
                List<String> lookUps = new ArrayList<>();
                Cursor cc = context.getContentResolver().query(
                        T9LookupContentProvider.CONTENT_URI,
                        queryColumns,
                        null, null, null);
                if (null != cc) {
                    while (cc.moveToNext()) {
                        if (abortLoad) {
                            cc.close();
                            loading = false;
                            return;
                        }

                        String id = cc.getString(0).trim();
                        String key = cc.getString(1).trim();
                        String displayString = cc.getString(2).trim();
                        // Rows with an empty key or display string are skipped; every other row's
                        // id is appended, so index below is that row's position in lookUps and
                        // later in entries.
                        if (TextUtils.isEmpty(key)
                                || TextUtils.isEmpty(displayString)
                                || !lookUps.add(id)) {
                            continue;
                        }

                        // A key can hold several readings separated by ';', each a space-separated
                        // list of syllable digit strings; "23 45;6" gives readings "23 45" and
                        // "6".
                        String[] t9Array = key.split(";");

                        int index = lookUps.size() - 1;
                        for (String k : t9Array) {
                            String[] keys = k.trim().split(" +");

                            int length = keys.length;
                            for (String s : keys) {
                                // Each syllable of 1 to 9 characters is inserted on its own,
                                // unlike addT9Data, which inserts joined tails.
                                if (0 == s.length() || s.length() > 9) {
                                    continue;
                                }
                                newRoot.insert(s, index);
                            }

                            // Then the syllables' first digits are added as tails, so "23 45" also
                            // adds "24" and "4".
                            if (length > 0 && keys[0].length() > 0) {
                                // Make initial letter matching for multi-syllabled word
                                Set<String> initialSuffixes = initialSuffixes(keys);
                                if (null != initialSuffixes && initialSuffixes.size() > 0) {
                                    for (String sk : initialSuffixes) {
                                        newRoot.insert(sk, index);
                                    }
                                }
                            }
                        }
                    }

                    cc.close();
                }

                // The new trie and ids replace the old ones together under the entries lock, so
                // getT9List never maps indices from one load onto ids from another.
                synchronized (entries) {
                    if (null != rootNode) {
                        rootNode.clear();
                        entries.clear();
                    }
                    entries.addAll(lookUps);
                    rootNode = newRoot;
                }
                loading = false;
            }
        });

    }

    /**
     * Works only without a database; it returns an empty list in database mode, before any data,
     * or when keys contains anything but the digits 2 to 9.
     */
    public List<Integer> getT9IndexList(String keys) {
        ArrayList<Integer> indices;
        if (!usingDatabase && null != rootNode
                && isT9Digits(keys)) {
            Collection<Integer> computed = rootNode.search(keys, rootNode);
            indices = new ArrayList<>(computed);
        } else {
            indices = new ArrayList<>();
        }
        return indices;
    }

    /**
     * Works only in database mode. It searches the trie and turns each hit into its entry from the
     * latest load, in the order search yields them. The entries lock keeps a load from swapping
     * data mid-read, and any out-of-range index empties the whole result.
     */
    public List<String> getT9List(String keys) {

        ArrayList<String> t9List;
        if (!usingDatabase) {
            t9List = new ArrayList<>();
        } else {
            synchronized (entries) {
                if (isT9Digits(keys) && null != rootNode) {
                    Collection<Integer> computed = rootNode.search(keys, rootNode);
                    if (entries.size() > 0) {
                        t9List = new ArrayList<>();
                        try {
                            for (Integer i : computed) {
                                t9List.add(entries.get(i));
                            }
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                            t9List = new ArrayList<>();
                        }
                    } else {
                        t9List = new ArrayList<>();
                    }
                } else {
                    t9List = new ArrayList<>();
                }
            }
        }
        return t9List;
    }

    /**
     * True only for a non-empty string whose characters are all digits other than 0 and 1, the
     * digits T9Node has children for.
     */
    private static boolean isT9Digits(String keys) {

        boolean isT9 = false;
        if (!TextUtils.isEmpty(keys)) {
            isT9 = true;
            for (int i = keys.length()-1; i >= 0; i--) {
                char c = keys.charAt(i);
                if (Character.isDigit(c) && c != '0' && c != '1') {
                    continue;
                }
                isT9 = false;
                break;
            }
        }

        return isT9;
    }

    /**
     * Concatenates each tail of the array, so ["a","b","c"] gives "abc", "bc" and "c"; the set
     * drops repeats.
     */
    private static Set<String> joinSuffixes(String[] t9Array) {

        Set<String> keys = new HashSet<>();
        StringBuilder temp = new StringBuilder();
        for (int i = 0; i < t9Array.length; i++) {
            temp.delete(0, temp.length());
            for (int j = i; j < t9Array.length; j++) {
                temp.append(t9Array[j]);
            }
            keys.add(temp.toString());
        }

        return keys;
    }

    /**
     * Builds the same tails from each element's first character; any element must be non-empty, or
     * charAt(0) throws.
     */
    private static Set<String> initialSuffixes(String[] keys) {

        Set<String> pairs = new HashSet<>();
        StringBuilder temp = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            temp.delete(0, temp.length());
            for (int j = i; j < keys.length; j++) {
                temp.append(keys[j].charAt(0));
            }
            pairs.add(temp.toString());
        }
        return pairs;
    }

    /**
     * After shutdown, loadFromProvider returns early; a load that is already running is not
     * interrupted.
     */
    public void destroy () {
        if (null != rootNode) {
            rootNode.clear();
        }
        executor.shutdown();
        context.getContentResolver().unregisterContentObserver(observer);
    }
}
