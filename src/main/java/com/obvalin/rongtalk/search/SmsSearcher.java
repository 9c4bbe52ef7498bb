/*
 * Searches SMS through the message helper, which receives the text, count and offset, and maps
 * each cursor row to an SmsSearchResult. The message body becomes the content. The address becomes
 * the id, which SmsSearchResult uses to open a single chat, and it is also used for the title
 * lookup and the avatar.
 */
package com.obvalin.rongtalk.search;

import android.content.Context;
import android.database.Cursor;

import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.message.MessageUtil;
import com.quavora.ucp.data.MessageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Searcher} implementation, used to search SMS messages.
 */
public class SmsSearcher implements Searcher<SearchResult> {

    private Context mContext;

    /**
     * @param context the caller's context
     */
    public SmsSearcher(Context context) {
        mContext = context;
    }

    @Override
    public String name() {
        return "sms";
    }

    @Override
    public String desc() {
        return "短信";
    }

    @Override
    public List<SearchResult> search(final String text, final int fetchCount, final int offset) {
        // Stays null when no cursor comes back, so callers get null in that case but an empty list
        // when the cursor has no rows.
        List<SearchResult> results = null;
        final Cursor cursor = MessageHelper.searchSms(mContext, text, fetchCount, offset);
        if (cursor != null) {
            results = new ArrayList<SearchResult>();
            int bodyIndex = cursor.getColumnIndex("body");
            int addressIndex = cursor.getColumnIndex("address");
            cursor.getColumnIndex("_id");
            while (cursor.moveToNext()) {
                SmsSearchResult searchResult = new SmsSearchResult();
                searchResult.key = text;
                searchResult.content = cursor.getString(bodyIndex);
                searchResult.title = cursor.getString(addressIndex);
                searchResult._id = cursor.getString(addressIndex);
                // The title first holds the raw address and is then replaced with whatever
                // ContactsAbstract.getName returns for that address.
                searchResult.title = ContactsAbstract.getName(searchResult.title);
                searchResult.iconUri = MessageUtil.getAvatarUriBySMS(cursor.getString(addressIndex));
                results.add(searchResult);
            }
            cursor.close();
        }
        return results;
    }

}
