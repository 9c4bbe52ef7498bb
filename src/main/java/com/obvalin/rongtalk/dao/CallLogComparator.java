/*
 * Compares call logs on their dates alone, for descending sorts.
 */
package com.obvalin.rongtalk.dao;

import com.quavora.ucp.data.CallLog;

import java.util.Comparator;

/**
 * Newest call first, so index 0 of a sorted list is the last call. A log without a date goes last.
 */
public class CallLogComparator implements Comparator<CallLog> {

    @Override
    public int compare(CallLog lhs, CallLog rhs) {
        // Long.MIN_VALUE puts a missing date below every real one.
        long l = lhs.getDate() == null ? Long.MIN_VALUE : lhs.getDate().getTime();
        long r = rhs.getDate() == null ? Long.MIN_VALUE : rhs.getDate().getTime();
        // The arguments are swapped for descending order; Long.compare avoids the overflow a
        // subtraction would hit with MIN_VALUE.
        return Long.compare(r, l);
    }
}
