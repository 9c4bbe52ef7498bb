/*
 * Searches the contact store for a query off the main thread and shows the matches, minus
 * public-common contacts, in a list. searchContact records the query, checks that a host activity
 * and contact data exist, and starts a SearchContactsTask. The task's result is pushed into the
 * adapter on the main thread. onResume re-runs the search through research, and a row click hands
 * the matching contact to the OnSearchItemListener.
 */
package com.obvalin.rongtalk.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.activites.BaseFragmentActivity;
import com.obvalin.rongtalk.adapter.ContactChooserSearchAdapter;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.jalvezo.rongxin.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactChooserSearchFragment extends ListFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "ContactSearchFragmentForChooser";
    /**
     * research only searches when this is non-empty.
     */
    private String keyword = "";
    private ListView listView;
    private ContactChooserSearchAdapter adapter;
    private int highlightColor;

    private SparseArray<List<Integer>> sectionPositions = new SparseArray<List<Integer>>();
    /**
     * The latest query passed to searchContact. onPostExecute reads this field when a result
     * arrives, not the query the task was started with.
     */
    private String query; // 查询条件
    /**
     * Host activity, cached on first use; searchContact refuses to search while it is null.
     */
    private BaseFragmentActivity activity;
    private OnSearchItemListener searchItemListener;

    public void setOnSearchItemListener(OnSearchItemListener listener) {
        this.searchItemListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_search_forchooser, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        NLog.i(TAG, "onActivityCreated");

        listView = getListView();
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(this);
        highlightColor = getActivity().getResources().getColor(R.color.title_tab_select_color);

        if (activity == null) {
            activity = (BaseFragmentActivity) getActivity();
        }
        // Starts empty; each search result replaces its contents through update.
        adapter = new ContactChooserSearchAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        research();
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {

        // Adapter items are ContactsAbstract objects, so the row item is cast directly.
        ContactsAbstract contact = (ContactsAbstract) listView.getItemAtPosition(position);
        if (searchItemListener != null) {
            searchItemListener.onSearchItemClick(contact, position);
        }

    }

    /**
     * Returns -1 without searching when the query is null, no activity is available, or the
     * contact list isn't loaded yet. Otherwise it starts a background search and returns 1 at
     * once, before any result exists. The query is stored first, even when the call is refused.
     * For example, searchContact("") stores "" and starts a task whose result is then shown as an
     * empty list.
     */
    public int searchContact(String query) {

        this.query = query;
        if (query == null) {
            return -1;
        }

        if (activity == null) {
            activity = (BaseFragmentActivity) getActivity();
        }

        if (activity == null) {
            NLog.d(TAG, "mActivity = null");
            return -1;
        }

        if (ContactsDataGlobal.instance().getContactsList() == null) {
            NLog.d(TAG, "data is not ready");
            return -1;
        }

        new SearchContactsTask().execute(query);

        return 1;
    }

    public class SearchContactsTask extends AsyncTask<String, Integer, List<ContactsAbstract>> {

        @Override
        protected List<ContactsAbstract> doInBackground(String... arg0) {
            // Runs on a background thread, and public-common contacts are removed from the
            // matches, as in the chooser list.
            List<ContactsAbstract> cps = ContactsDataGlobal.instance().getMatchedContacts(arg0[0]);
            List<ContactsAbstract> contacts = new ArrayList<ContactsAbstract>();
            for (ContactsAbstract cp : cps) {
                if (!cp.getIsPublicCommon()) {
                    contacts.add(cp);
                }
            }
            return contacts;
        }

        @Override
        protected void onPostExecute(List<ContactsAbstract> result) {
            // If the query is empty by the time the result arrives, the list is emptied instead of
            // showing those matches.
            if (TextUtils.isEmpty(query)) {
                result = new ArrayList<ContactsAbstract>();
            }

            // Builds the adapter here if none exists when the task finishes.
            if (adapter == null) {
                adapter = new ContactChooserSearchAdapter(getActivity());
                listView.setAdapter(adapter);
            }
            adapter.update(result);

            super.onPostExecute(result);
        }
    }

    public void research() {

        if (!TextUtils.isEmpty(keyword)) {
            searchContact(this.keyword);
        }
    }

    public interface OnSearchItemListener {
        void onSearchItemClick(ContactsAbstract contact, int pos);

        void onSearchItemLongClick(ContactsAbstract contact, int pos);
    }

    /**
     * Sorts the given list in place by name and returns that same list.
     */
    public static List<ContactsAbstract> contactListSort(List<ContactsAbstract> contacts) {
        Collections.sort(contacts, new ContactsAbstract.ContactNameComparator());
        return contacts;
    }
}
