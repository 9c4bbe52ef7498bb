package com.obvalin.rongtalk.search;

import android.content.Context;
import android.text.TextUtils;

import com.obvalin.rongtalk.utils.ContactUtils;

/**
 * Search result for a contact; {@link #_id} holds the contact's lookup key.
 */
public class ContactSearchResult extends SearchResult {

    /**
     * The detail screen opens only when there is a context and a non-empty lookup key; otherwise
     * the call does nothing.
     */
    @Override
    public void getDetail(Context context) {
        final String id = _id;
        if (null != context && !TextUtils.isEmpty(id)) {
            ContactUtils.showContactForLookup(context , id);
        }
    }

}
