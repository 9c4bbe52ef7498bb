/*
 * Opens the group chat for a group search result, whose id is the group URI, but only for a
 * registered user. An unregistered user gets a short toast instead, and nothing opens.
 */
package com.obvalin.rongtalk.search;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.obvalin.sdk.enums.ChatType;
import com.jalvezo.rongxin.R;

/**
 * Search result for an RCS group; {@link #_id} holds the group URI.
 */
public class GroupSearchResult extends SearchResult {

    @Override
    public void getDetail(Context context) {
        final String id = _id;
        if (null != context && !TextUtils.isEmpty(id)) {
            // Runs after the null and empty guards, so an empty id opens nothing and shows no
            // toast either.
            if (!LoginState.isRegistered()) {
                Toast.makeText(context,
                        context.getString(R.string.rt_unusable_because_un_register),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            MessageActivity.showMessageActivity(context, id, ChatType.GROUP);
        }
    }

}
