/*
 * Shows the device's non-public contacts in an indexed list and records which ones the user picks,
 * in single or multiple choice mode. On resume, updateData pulls the contact list from
 * ContactsDataGlobal, filters and sorts it, and turns it into a cursor through getCursor for the
 * adapter. Observer callbacks repeat that reload while the fragment is resumed. Row clicks and
 * setItemChecked both feed the checkedItems map through putChecked and removeChecked, and the
 * adapter is then notified so the rows redraw. The host reads the result through getSelectedCount
 * and getSelectedLookupkeys, or through an OnItemSelectListener.
 */
package com.obvalin.rongtalk.fragment;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvalin.ngcc.ui.widget.Recip;
import com.obvalin.rongtalk.activity.ContactChooserActivity;
import com.obvalin.rongtalk.adapter.ContactChooserAdapter;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.ui.widget.IndexScroller;
import com.obvalin.rongtalk.ui.widget.IndexableListView;
import com.obvalin.rongtalk.utils.JoinedCursor;
import com.obvalin.sdk.utils.Closeables;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.data.CapabilityCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class ContactChooserFragment extends ListFragment
        implements AdapterView.OnItemClickListener, ContactsDataGlobal.ContactDataObserver,
        CapabilityCache.CapabilityObserver {
    /**
     * Column name shared by getCursor, which writes each contact's first phone number under it,
     * and getRecipAt, which reads it back.
     */
    public static final String COLUMN_NUMBER = "number";
    /**
     * Key for the choice mode in both the fragment arguments and the saved state; the values are
     * the ListView constants below.
     */
    public static final String CHOICE_MODE = "choice_mode";
    public static final int CHOICE_MODE_SINGLE = ListView.CHOICE_MODE_SINGLE;
    public static final int CHOICE_MODE_MULTIPLE = ListView.CHOICE_MODE_MULTIPLE;

    private ContactChooserAdapter adapter;
    private IndexableListView listView;
    /**
     * Selected recipients keyed by primary key. Insertion order is kept, so getSelectedLookupkeys
     * lists keys in the order they were chosen, and a re-selected key moves to the end.
     */
    private LinkedHashMap<String, Recip> checkedItems = new LinkedHashMap<String, Recip>();
    /**
     * Set in onActivityCreated; both putChecked and the list view's choice mode depend on it.
     */
    private int choiceMode;

    private OnItemSelectListener itemSelectListener;

    /**
     * Empty or null keys are ignored. In single mode the map is emptied first, so at most one
     * entry survives. In multiple mode the key is removed before the put, because a LinkedHashMap
     * keeps an existing key at its old position. For example, with keys A then B, putChecked(A)
     * gives B then A.
     */
    private void putChecked(String key, Recip value) {
        if (!TextUtils.isEmpty(key)) {
            if (choiceMode == CHOICE_MODE_SINGLE) {
                checkedItems.clear();
            } else {
                checkedItems.remove(key);
            }

            checkedItems.put(key, value);
        }
    }

    private void removeChecked(String key) {
        checkedItems.remove(key);
    }

    /**
     * Null or empty keys never count as checked, matching putChecked, which never stores them.
     */
    public boolean isChecked(String key) {
        return TextUtils.isEmpty(key) ? false : checkedItems.containsKey(key);
    }

    /**
     * Told about every row click with the recipient and its new state; setItemChecked does not
     * notify it.
     */
    public interface OnItemSelectListener {
        void onItemSelect(Recip recip, boolean isSelected);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_chooser, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout's list must be an IndexableListView, or this cast fails. It is assigned here
        // so that onActivityCreated, which runs afterwards, can configure it.
        listView = (IndexableListView) getListView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh fragment reads the mode from its arguments, which must therefore be set. A
        // recreated one reads the value stored by onSaveInstanceState, so the mode survives
        // recreation. A missing value falls back to single choice.
        if (savedInstanceState == null) {
            choiceMode = getArguments().getInt(CHOICE_MODE, CHOICE_MODE_SINGLE);
        } else {
            choiceMode = savedInstanceState.getInt(CHOICE_MODE, CHOICE_MODE_SINGLE);
        }

        // Any value other than multiple is treated as single.
        listView.setChoiceMode(choiceMode == CHOICE_MODE_MULTIPLE ? ListView.CHOICE_MODE_MULTIPLE
                : ListView.CHOICE_MODE_SINGLE);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(this);
        // Swipe-back on a hosting ContactChooserActivity is turned off while the index scroller
        // reports started and turned on again when it stops; other hosts are left untouched.
        listView.setIndexChangeListener(new IndexScroller.OnIndexChangeListener() {
            @Override
            public void onChange(boolean started) {
                if (getActivity() instanceof ContactChooserActivity)
                    ((ContactChooserActivity) getActivity()).setSwipeBackEnable(!started);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Keeps the index scroller's highlighted section in step with the first visible
                // row; the adapter maps that row position to a section.
                if (adapter != null) {
                    listView.moveScrollerToSection(adapter
                            .getSectionForPosition(firstVisibleItem));
                }
            }
        });

        // The adapter starts with no cursor, and rows appear once onResume calls updateData.
        adapter = new ContactChooserAdapter(this, null, 0, choiceMode);
        adapter.setGroupView(listView);
        listView.setAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CHOICE_MODE, choiceMode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observers are only registered between onResume and onPause, so reloading here picks up
        // any contact changes missed while paused.
        updateData();
        // Registered under the class's simple name, the same key onPause uses to unregister.
        ContactsDataGlobal.instance().registerObserver(ContactChooserFragment.class.getSimpleName(), this);
        CapabilityCache.registerObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ContactsDataGlobal.instance()
                .unRegisterObserver(ContactChooserFragment.class.getSimpleName());
        CapabilityCache.unregisterObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Closes whichever cursor the adapter holds at the end.
            Closeables.closeCursor(adapter.getCursor());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The ListView toggles its own checked positions before this listener runs, so the value
        // read here is the row's state after the click. Without a choice mode the array is null,
        // and the click counts as a deselection.
        boolean isChecked = false;
        SparseBooleanArray checkedItems = ((ListView) parent).getCheckedItemPositions();
        if (checkedItems != null) {
            isChecked = checkedItems.get(pos);
        }
        Recip rp = getRecipAt(pos);
        if (isChecked) {
            putChecked(rp.getPrimaryKey(), rp);
        } else {
            removeChecked(rp.getPrimaryKey());
        }

        if (itemSelectListener != null) {
            itemSelectListener.onItemSelect(rp, isChecked);
        }
        // Redraws the rows so the check marks follow the map.
        adapter.notifyDataSetChanged();
    }

    public void setOnSelectItemListener(OnItemSelectListener listener) {
        this.itemSelectListener = listener;
    }

    public int getSelectedCount() {
        // Reports 0 before the view exists, whatever the map holds.
        return listView == null ? 0 : checkedItems.size();
    }

    /**
     * Joins the selected keys with semicolons in selection order and skips empty keys. For
     * example, keys "k1" and "k2" give "k1;k2", and an empty selection gives "". The loop is
     * bounded by the map's size taken at the start.
     */
    public String getSelectedLookupkeys() {
        StringBuilder sb = new StringBuilder();
        String[] keys = new String[checkedItems.size()];
        Iterator<String> iter = checkedItems.keySet().iterator();
        int i = 0;
        while ((i < keys.length) && iter.hasNext()) {
            String key = iter.next();
            if (!TextUtils.isEmpty(key)) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(key);
            }
            i++;
        }

        return sb.toString();
    }

    /**
     * Changes the selection from code without telling the OnItemSelectListener. It does nothing
     * before the view and adapter exist or when recip is null. In single mode, checking one
     * recipient drops any other.
     */
    public void setItemChecked(Recip recip, boolean checked) {
        if (listView != null && adapter != null && recip != null) {
            if (checked) {
                putChecked(recip.getPrimaryKey(), recip);
            } else {
                removeChecked(recip.getPrimaryKey());
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a Recip from the cursor row at pos, reading the columns by the names getCursor gives
     * them; returns null before the view exists.
     */
    private Recip getRecipAt(int pos) {
        if (listView == null) {
            return null;
        }

        Cursor cursor = (Cursor) listView.getItemAtPosition(pos);

        String name = "";
        String phone = "";
        cursor.getString(cursor.getColumnIndex("_id"));
        phone = cursor.getString(cursor
                .getColumnIndex(ContactChooserFragment.COLUMN_NUMBER));
        name = cursor.getString(cursor.getColumnIndex("name"));
        String lookupKey = cursor.getString(cursor
                .getColumnIndex("look_up_key"));

        return new Recip(lookupKey, phone, name);
    }

    /**
     * Does nothing while the fragment isn't attached. Public-common contacts are dropped and the
     * rest are sorted before being turned into a cursor.
     */
    public void updateData() {
        if (!isAdded()) {
            return;
        }
        List<ContactsAbstract> allcontacts = new ArrayList<ContactsAbstract>();
        for (ContactsAbstract cont : ContactsDataGlobal.instance().getContactsList()) {
            if (!cont.getIsPublicCommon()) {
                allcontacts.add(cont);
            }
        }
        allcontacts = ContactsAbstract.sortContactList(allcontacts);

        // If no adapter exists yet, one is built here with the three-argument constructor, which
        // receives no choice mode; otherwise the new cursor replaces the current one.
        if (null == adapter) {
            adapter = new ContactChooserAdapter(this, getCursor(allcontacts), 0);
            adapter.setGroupView(listView);
            listView.setAdapter(adapter);
        } else {
            adapter.changeCursor(getCursor(allcontacts));
        }
    }

    @Override
    public void onContactDataChange() {
        updateData();
    }

    /**
     * Any capability change, whatever the user name, just redraws the rows.
     */
    @Override
    public void onCapabilityChanged(String username) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each contact becomes one row, with values added in column order, so "contact_id" receives
     * getId() and "_id" receives getContactId(). The number column takes the international form of
     * the contact's first phone, so every contact needs at least one phone. The MatrixCursor is
     * wrapped in a JoinedCursor before being returned.
     */
    public Cursor getCursor(List<ContactsAbstract> allcontacts) {
        MatrixCursor cursor = new MatrixCursor(new String[] {
                "contact_id", "_id", "name", "pinyin", "photo_uri",
                "look_up_key", COLUMN_NUMBER
        }, 1);
        for (ContactsAbstract cont : allcontacts) {
            String imgUri = null;
            if (cont.getPhotoUri() != null) {
                imgUri = cont.getPhotoUri().toString();
            }
            cursor.addRow(new Object[] {
                    cont.getId(), cont.getContactId(), cont.getName(), cont.getIndexPinyin(),
                    imgUri, cont.getLookUpKey(), cont.getPhones().get(0).getPhoneNumber()
                            .internationalNumber()
            });
        }
        return new JoinedCursor(cursor);
    }
}
