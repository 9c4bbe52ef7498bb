/*
 * Opens the conversation behind an RCS message search result, whose id is the conversation id as
 * decimal text. It loads that conversation, wraps it in a MergeConversation and passes it to the
 * message screen.
 */
package com.obvalin.rongtalk.search;

import android.content.Context;

import com.android.mms.data.MergeConversation;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.activites.LaunchActivity;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.quavora.ucp.data.RcsConversation;

/**
 * Search result for an RCS message; {@link #_id} holds the conversation id.
 */
public class RcsSearchResult extends SearchResult {
    private static final String TAG = "RcsSearchResult";

    @Override
    public void getDetail(Context context) {
        try {
            // Long.valueOf throws for a null or non-numeric id, and the catch below logs the
            // exception, so nothing opens.
            long threadId = Long.valueOf(_id) == null ? -1 : Long.valueOf(_id);
            if (null != context && threadId >= 0) {//null safety.
                // Only a LaunchActivity context opens anything; any other context is ignored
                // without a message.
                if (context instanceof LaunchActivity) {
                    RcsConversation conversation = MergeConversation
                            .getRcsConversation(threadId, false);
                    MergeConversation mergeConversation = new MergeConversation(
                            conversation, null);
                    MessageActivity.showMessageActivity(context, mergeConversation);
                }
            }
        } catch (Exception e) {
            NLog.e(TAG, e);
        }
    }
}
