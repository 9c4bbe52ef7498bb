/*
 * Turns the contacts matched by the global contact lookup into search results, one for each
 * non-null match. Each result carries the contact's lookup key as its id, which
 * ContactSearchResult later uses to open that contact. The name becomes the title and the memo
 * becomes the content. The icon URI is built from the lookup key under "ca".
 */
package com.obvalin.rongtalk.search;

import android.content.Context;

import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Searcher} implementation, used to search contacts.
 */
public class ContactSearcher implements Searcher<SearchResult> {

    private Context mContext;

    /**
     * @param context the caller's context
     */
    public ContactSearcher(Context context) {
        mContext = context;
    }

    @Override
    public String name() {
        return "contact";
    }

    @Override
    public String desc() {
        return "联系人";
    }

    @Override
    public List<SearchResult> search(String text, int fetchCount, int offset) {
        // Every match is returned in one list; the fetch count and offset are not used here.
        List<ContactsAbstract> contactsAbstracts = ContactsDataGlobal.instance().getMatchedContacts(text);
        // Stays null when the lookup returns null, so in that case callers get null rather than an
        // empty list.
        List<SearchResult> rets = null;
        if (contactsAbstracts != null) {
            rets = new ArrayList<SearchResult>();
            for (ContactsAbstract cs : contactsAbstracts) {
                if (cs != null) {
                    ContactSearchResult searchResult = new ContactSearchResult();
                    searchResult._id = cs.getLookUpKey();
                    searchResult.key = text;
                    searchResult.title = cs.getName();
                    searchResult.content = cs.getMemo();
                    // Appending "" makes the argument a String even when the lookup key is null.
                    searchResult.iconUri = MyImageDownloader.createUri("ca", cs.getLookUpKey() + "");
                    rets.add(searchResult);
                }
            }
        }
        return rets;
    }

}
