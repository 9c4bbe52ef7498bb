package com.obvalin.rongtalk.search;

import android.content.Context;

/**
 * A single search result produced by a {@link Searcher}. Subclasses open
 * the matching detail screen in {@link #getDetail(Context)}.
 */
public abstract class SearchResult {

    /**
     * The search text that produced this result.
     */
    public String key;
    public CharSequence content;
    public String title;
    public String iconUri;
    /**
     * Its meaning depends on the subclass: lookup key, group URI, conversation id or SMS address.
     */
    public String _id;

    /**
     * Shows the detail of this result.
     *
     * @param context the caller's context
     */
    abstract public void getDetail(Context context);
}
