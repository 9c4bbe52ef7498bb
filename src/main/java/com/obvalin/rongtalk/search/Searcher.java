package com.obvalin.rongtalk.search;

import java.util.List;

/**
 * User can define their own {@link Searcher} implemention. This interface
 * should store all result for search key, detail result should be retriever
 * by {@link SearchResult}
 */
public interface Searcher<T extends SearchResult> {
    /**
     * Returns the search name.
     */
    String name();

    /**
     * Returns the search description.
     */
    String desc();

    /**
     * retriever result list for the search keyword text.
     *
     * @param text keyword
     * @param fetchCount the most results to return
     * @param offset the number of results skipped
     */
    List<T> search(String text, int fetchCount, int offset);
}
