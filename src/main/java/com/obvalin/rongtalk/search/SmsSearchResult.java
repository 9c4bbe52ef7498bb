/*
 * Opens a single chat with the address held as the id of an SMS search result, skipping a null
 * context or an empty address. Any exception raised while opening is logged, not thrown.
 */
package com.obvalin.rongtalk.search;

import android.content.Context;
import android.text.TextUtils;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.obvalin.sdk.enums.ChatType;

/**
 * Search result for an SMS message; {@link #_id} holds the sender address.
 */
public class SmsSearchResult extends SearchResult {
    private static final String TAG = "SmsSearchResult";

    @Override
    public void getDetail(Context context) {
        try {
            final String id = _id;
            if (null != context && !TextUtils.isEmpty(id)) {
                MessageActivity.showMessageActivity(context, id, ChatType.SINGLE);
            }
        } catch (Exception e) {
            NLog.e(TAG, e);
        }
    }
}
