/*
 * Registers a searcher named "function", labelled 功能, for application functions; its search
 * returns null for any text, count and offset.
 */
package com.obvalin.rongtalk.search;

import android.content.Context;

import java.util.List;

/**
 * {@link Searcher} implementation, used to search functions.
 */
public class FunctionSearcher implements Searcher<SearchResult> {

    private Context mContext;

    /**
     * @param context the caller's context
     */
    public FunctionSearcher(Context context) {
        mContext = context;
    }

    @Override
    public String name() {
        return "function";
    }

    @Override
    public String desc() {
        return "功能";
    }

    @Override
    public List<SearchResult> search(String text, int fetchCount, int offset) {
        return null;
    }

}
