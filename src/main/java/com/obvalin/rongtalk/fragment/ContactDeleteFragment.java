/*
 * Lists the device's non-public contacts in an indexed list for choosing which ones to delete,
 * with multiple choice as the default. The selection lives in checkedItems and is toggled by row
 * clicks, setItemChecked and selectAll, and the adapter is redrawn after each change. Contact data
 * reaches the list through updateData, which runs directly on resume and, after contact changes,
 * through a 200 ms delayed task. Each reload clears the selection and calls updateWidgetStatus on
 * the host, which must be a ContactDeleteActivity.
 */
package com.obvalin.rongtalk.fragment;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvalin.ngcc.ui.widget.Recip;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.activites.ContactDeleteActivity;
import com.obvalin.rongtalk.adapter.ContactDeleteAdapter;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.ui.widget.IndexScroller;
import com.obvalin.rongtalk.ui.widget.IndexableListView;
import com.obvalin.rongtalk.utils.JoinedCursor;
import com.obvalin.sdk.utils.Closeables;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.data.CapabilityCache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ContactDeleteFragment extends ListFragment
        implements AdapterView.OnItemClickListener, ContactsDataGlobal.ContactDataObserver,
        CapabilityCache.CapabilityObserver {
    /**
     * Column name used by getCursor to store each contact's first number and by getRecipAt to read
     * it back.
     */
    public static final String COLUMN_NUMBER = "number";
    public static final String CHOICE_MODE = "choice_mode";
    public static final int CHOICE_MODE_MULTIPLE = ListView.CHOICE_MODE_MULTIPLE;
    /**
     * Also the key under which this fragment registers with ContactsDataGlobal and later
     * unregisters.
     */
    private static final String logTag = ContactDeleteFragment.class.getSimpleName();

    private ContactDeleteAdapter adapter;
    private IndexableListView listView;
    /**
     * Selected recipients keyed by primary key, in selection order. getmCheckedMap hands out this
     * same map, so changes made by callers alter the selection.
     */
    private LinkedHashMap<String, Recip> checkedItems = new LinkedHashMap<String, Recip>();
    private int choiceMode;

    private OnItemSelectListener itemSelectListener;

    /**
     * Ignores empty or null keys. Removing before the put moves a re-selected key to the end of
     * the insertion order; unlike single choice, other entries are kept.
     */
    private void putChecked(String key, Recip value) {
        if (!TextUtils.isEmpty(key)) {
            checkedItems.remove(key);
            checkedItems.put(key, value);
        }
    }

    public void removeChecked(String key) {
        checkedItems.remove(key);
    }

    /**
     * Null or empty keys never count as checked, matching putChecked.
     */
    public boolean isChecked(String key) {
        return TextUtils.isEmpty(key) ? false : checkedItems.containsKey(key);
    }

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
        // The layout's list must be an IndexableListView. It is assigned here so that
        // onActivityCreated can configure it.
        listView = (IndexableListView) getListView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh fragment reads the mode from its arguments, which must be set; a recreated one
        // uses the saved value. A missing value falls back to multiple choice.
        if (savedInstanceState == null) {
            choiceMode = getArguments().getInt(CHOICE_MODE, CHOICE_MODE_MULTIPLE);
        } else {
            choiceMode = savedInstanceState.getInt(CHOICE_MODE, CHOICE_MODE_MULTIPLE);
        }

        listView.setChoiceMode(choiceMode == CHOICE_MODE_MULTIPLE ? ListView.CHOICE_MODE_MULTIPLE
                : ListView.CHOICE_MODE_SINGLE);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(this);
        // Swipe-back on a hosting ContactDeleteActivity is turned off while the index scroller
        // reports started and turned on again when it stops.
        listView.setIndexChangeListener(new IndexScroller.OnIndexChangeListener() {
            @Override
            public void onChange(boolean started) {
                if (getActivity() instanceof ContactDeleteActivity)
                    ((ContactDeleteActivity) getActivity()).setSwipeBackEnable(!started);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Keeps the index scroller's section in step with the first visible row.
                if (adapter != null) {
                    NLog.w(ContactDeleteFragment.logTag, "onScroll mAdapter is not null" + adapter.getCount());
                    listView.moveScrollerToSection(adapter
                            .getSectionForPosition(firstVisibleItem));
                }
            }
        });

        // The adapter starts without a cursor; it is filled by updateData.
        adapter = new ContactDeleteAdapter(this, null, 0, choiceMode);
        adapter.setGroupView(listView);
        listView.setAdapter(adapter);
        NLog.d(logTag, "mAdapter count is beofre"+adapter.getCount());
        // Schedules the first load 200 ms later through the delayed path; onResume also loads at
        // once through updateData.
        onContactDataChange();
        NLog.d(logTag, "mAdapter count is after"+adapter.getCount());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CHOICE_MODE, choiceMode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observers are only registered between onResume and onPause, so this reload picks up
        // changes missed while paused.
        updateData();
        ContactsDataGlobal.instance().registerObserver(
                this.logTag, this);
        CapabilityCache.registerObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ContactsDataGlobal.instance()
                .unRegisterObserver(this.logTag);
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
        Recip rp = getRecipAt(pos);
        // The new state is the opposite of this map's current state for the recipient, not the
        // ListView's checked positions. For example, an absent key yields true and is stored, and
        // clicking the same row again removes it.
        boolean isChecked = !isChecked(rp.getPrimaryKey());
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

	/**
	 * Number of adapter rows, or 0 before the adapter exists; selectAll walks up to this count.
	 */
	public int getCount() {
		return adapter == null?0:adapter.getCount();
	}
    
    public LinkedHashMap<String, Recip> getmCheckedMap() {
		return checkedItems;
	}
    
    public int getSelectedCount() {
        // Reports 0 before the view exists, whatever the map holds.
        return listView == null ? 0 : checkedItems.size();
    }

    /**
     * Changes the selection from code without telling the OnItemSelectListener. It does nothing
     * before the view and adapter exist or when recip is null.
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
     * Builds a Recip from the row at pos, reading the number, name and look_up_key columns by
     * name; returns null before the view exists.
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
                .getColumnIndex(ContactDeleteFragment.COLUMN_NUMBER));
        name = cursor.getString(cursor.getColumnIndex("name"));
        String lookupKey = cursor.getString(cursor
                .getColumnIndex("look_up_key"));

        return new Recip(lookupKey, phone, name);
    }

    public void updateData() {
        // Does nothing while the fragment isn't attached; the cast to ContactDeleteActivity
        // further down relies on this.
        if (!isAdded()) {
            return;
        }
        
        // Public-common contacts are dropped and the rest are sorted before becoming a cursor.
        List<ContactsAbstract> allcontacts = new ArrayList<ContactsAbstract>();
        for (ContactsAbstract cont : ContactsDataGlobal.instance().getContactsList()) {
            if (!cont.getIsPublicCommon()) {
                allcontacts.add(cont);
            }
        }
        allcontacts = ContactsAbstract.sortContactList(allcontacts);

        // Without an adapter, one is built with the three-argument constructor, which receives no
        // choice mode; otherwise the new cursor replaces the current one.
        if (null == adapter) {
        	NLog.d(logTag, "mAdapter null");
            adapter = new ContactDeleteAdapter(this, getCursor(allcontacts), 0);
            adapter.setGroupView(listView);
            listView.setAdapter(adapter);
        } else {
        	NLog.d(logTag, "mAdapter not null ");
            adapter.changeCursor(getCursor(allcontacts));
            NLog.d(logTag, "mAdapter count is"+adapter.getCount());
        }
        
        // beacuse the data is chenged, the recap cache should be recheck 
        checkedItems.clear();
        ((ContactDeleteActivity) getActivity()).updateWidgetStatus();
    }

    /**
     * Coalesces bursts of changes: any pending update is cancelled and a new one is posted 200 ms
     * out. For example, three changes 50 ms apart lead to a single updateData 200 ms after the
     * last one.
     */
    @Override
    public void onContactDataChange() {
    	handler.removeCallbacks(updateTask);
        handler.postDelayed(updateTask, 200);
    }
    
	/**
	 * Created with the fragment, so it posts to the looper of the thread that built the fragment,
	 * and updateTask runs on that thread.
	 */
	Handler handler = new Handler();
	Runnable updateTask = new Runnable() {
		public void run() {
			updateData();
		}
	};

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
     * Each contact becomes one row, with values in column order, so "contact_id" receives getId()
     * and "_id" receives getContactId(). The number column takes the international form of the
     * first phone, so each contact needs at least one phone. The result is wrapped in a
     * JoinedCursor.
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

	/**
	 * With true, walks every adapter position and adds each recipient not yet selected, leaving
	 * existing entries in their places; with false, empties the selection. Either way the rows are
	 * redrawn, and the OnItemSelectListener is not told.
	 */
	public void selectAll(boolean flag) {
		if (flag) {
			for (int i = 0; i < getCount(); i++) {
				Cursor cursor = (Cursor) listView.getItemAtPosition(i);
				Recip recip = getRecipAt(i);
				if (!checkedItems.containsKey(recip.getPrimaryKey())) {
					putChecked(recip.getPrimaryKey(), recip);
				}
			}
			adapter.notifyDataSetChanged();
		} else {
			// cancel select  
			checkedItems.clear();
			adapter.notifyDataSetChanged();
		}
	}
}
