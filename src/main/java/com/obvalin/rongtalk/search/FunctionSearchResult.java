package com.obvalin.rongtalk.search;

import android.content.Context;

/**
 * Search result for an application function.
 */
public class FunctionSearchResult extends SearchResult {

    /**
     * Does nothing, so selecting a function result opens no screen.
     */
    @Override
    public void getDetail(Context context) {
    }

}
