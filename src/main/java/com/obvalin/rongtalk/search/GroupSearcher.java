/*
 * Searches groups through the groups content provider, matching the text anywhere in a group's
 * name or nickname. Each row becomes a GroupSearchResult whose id is the group URI, which that
 * class later uses to open the chat. Paging is done inside the query itself, and the cursor is
 * closed once every row has been read.
 */
package com.obvalin.rongtalk.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.quavora.ucp.GroupsContentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Searcher} implementation, used to search Rcs groups.
 */
public class GroupSearcher implements Searcher<SearchResult> {

    private final Context mContext;

    /**
     * @param context the caller's context
     */
    public GroupSearcher(Context context) {
        mContext = context;
    }

    @Override
    public String name() {
        return "group";
    }

    @Override
    public String desc() {
        return "群组";
    }

    @Override
    public List<SearchResult> search(final String text, final int fetchCount, final int offset) {
        List<SearchResult> results = null;
        ContentResolver resolver = mContext.getContentResolver();
        // The text is bound as "%text%" for both columns, so "ab" matches "Lab team". The fetch
        // count and offset go into the sort clause: 20 and 40 give "_id desc LIMIT 20 OFFSET 40",
        // which is rows 41 to 60 by descending id.
        Cursor cursor = resolver.query(GroupsContentProvider.CONTENT_URI, null,
                "NAME  like ? or "
                + "NICK_NAME like ?",
                new String[]{"%" + text + "%", "%" + text + "%"},
                "_id desc LIMIT  " + fetchCount + " OFFSET " + offset);
        // A null cursor leaves the result null, while a cursor with no rows yields an empty list.
        if (cursor != null) {
            int URIIndex = cursor.getColumnIndex("URI");
            int NAMEIndex = cursor.getColumnIndex("NAME");
            int NICK_NAMEIndex = cursor.getColumnIndex("NICK_NAME");

            results = new ArrayList<SearchResult>();
            while (cursor.moveToNext()) {
                GroupSearchResult searchResult = new GroupSearchResult();
                searchResult._id = cursor.getString(URIIndex);
                searchResult.title = cursor.getString(NAMEIndex);
                searchResult.content = cursor.getString(NICK_NAMEIndex);
                searchResult.key = text;
                searchResult.iconUri = MyImageDownloader.createUri("group",
                        cursor.getString(URIIndex));
                results.add(searchResult);
            }
            cursor.close();
        }
        return results;
    }

}
