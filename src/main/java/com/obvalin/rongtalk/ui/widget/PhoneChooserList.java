/*
 * Shows the device contacts as an indexed list of phone numbers that can be checked, and keeps the
 * set of chosen numbers. A host calls setPhoneChooserLayout and onCreate first, which set the mode
 * and build the adapter. It then calls onResume, which loads rows and subscribes to contact and
 * capability changes, and later onPause and onDestroy to unsubscribe and close the cursor. Rows
 * come from updateData, which turns the global contact list into a cursor through filterContacts
 * and getCursor. Clicks, addChecked and setItemChecked all edit selectedRecips, and clicks report
 * each change to the OnItemSelectListener.
 */
package com.obvalin.rongtalk.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.android.common.util.ArraySet;
import com.obvalin.ngcc.logic.option.OptionUtils;
import com.obvalin.ngcc.ui.widget.Recip;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.adapter.PhoneChooserAdapter;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.utils.JoinedCursor;
import com.obvalin.sdk.utils.Closeables;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.data.CapabilityCache;
import com.quavora.ucp.data.MobileOperatorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 手机号选择列表
 */
public class PhoneChooserList extends IndexableListView implements AdapterView.OnItemClickListener,
    ContactsDataGlobal.ContactDataObserver, CapabilityCache.CapabilityObserver {
    public final static String TAG = PhoneChooserList.class.getSimpleName();
    /**
     * When true, onItemClick logs each toggle with its old and new state and the recipient.
     */
    public final static boolean PRINT_LOG = true;

    private PhoneChooserAdapter adapter;
    /**
     * CHOOSE_MODE_SINGLE keeps at most one entry in selectedRecips, because every add path clears
     * the map first in that mode. CHOOSE_MODE_MULTIPLE lets entries accumulate. The value is set
     * by onCreate.
     */
    private int chooseMode = CHOOSE_MODE_SINGLE;
    /**
     * When true, filterContacts drops numbers for which OptionUtils.showOptionIcon returns false.
     */
    private boolean filterByOption = false;
    /**
     * Selected recipients keyed by number, in selection order, which the getters return. Putting
     * an existing key again keeps its old position, so callers remove a key first to move it to
     * the end.
     */
    private LinkedHashMap<String, Recip> selectedRecips = new LinkedHashMap<String, Recip>();
    private OnItemSelectListener itemSelectListener;
    public final static int CHOOSE_MODE_SINGLE = 1;
    public final static int CHOOSE_MODE_MULTIPLE = 2;
    private Context context;

    /**
     * Supplies the blank view that updateData toggles. It must be set before the first updateData
     * call, because that call dereferences it.
     */
    private PhoneChooserLayout layout;

    public PhoneChooserList(Context context) {
        super(context);
        this.context = context;
        // Each constructor attaches an index scroller with a vertical margin of 5, used to jump
        // between sections.
        setScroller(new IndexScroller(context, this).setVerticalMargin(5));
    }

    public PhoneChooserList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setScroller(new IndexScroller(context, this).setVerticalMargin(5));
    }

    public PhoneChooserList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setScroller(new IndexScroller(context, this).setVerticalMargin(5));
    }

    public void setPhoneChooserLayout(PhoneChooserLayout layout) {
        this.layout = layout;
    }

    /**
     * 加入已选中联系人列表
     */
    private void putChecked(String number, Recip r) {
        // Empty numbers are ignored and leave the selection unchanged.
        if (!TextUtils.isEmpty(number)) {
            // Keys pass through NgccTextUtils.getInternationalNumber here, in removeChecked and in
            // isChecked, so all three read and write the same key form.
            String key = NgccTextUtils.getInternationalNumber(number);
            selectedRecips.put(key, r);
        }

    }

    private void removeChecked(String number) {
        String key = NgccTextUtils.getInternationalNumber(number);
        selectedRecips.remove(key);
    }

    public boolean isChecked(String number) {
        // An empty number always counts as not selected.
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        else {
            String key = NgccTextUtils.getInternationalNumber(number);
            return selectedRecips.containsKey(key);
        }
    }

    /**
     * Must run before onResume or any selection method, since those use the adapter built here.
     * mode is one of the CHOOSE_MODE constants.
     */
    public void onCreate(int mode, boolean filterByOption) {
        chooseMode = mode;
        this.filterByOption = filterByOption;

        setFastScrollEnabled(true);
        setOnItemClickListener(this);

        setIndexChangeListener(new IndexScroller.OnIndexChangeListener() {
            @Override
            public void onChange(boolean visible) {
            }
        });

        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {

                if (adapter != null) {
                    // Moves the index scroller to the section of the first visible row, so the
                    // index follows the list as it scrolls.
                    int section = adapter.getSectionForPosition(firstVisibleItem);
                    moveScrollerToSection(section);
                }

            }
        });

        // The adapter starts with no cursor. Rows arrive with the first updateData call from
        // onResume.
        adapter = new PhoneChooserAdapter(this, null, 0);
        setAdapter(adapter);

    }

    /**
     * Reloads first so that changes made while paused are shown, then subscribes. The contact
     * observer is registered under TAG, the key that onPause removes.
     */
    public void onResume() {
        // 更新数据
        updateData();
        // 注册联系人订阅
        ContactsDataGlobal.instance().registerObserver(TAG, this);
        // 注册能力变化订阅
        CapabilityCache.registerObserver(this);
    }

    public void onPause() {
        ContactsDataGlobal.instance().unRegisterObserver(TAG);
        CapabilityCache.unregisterObserver(this);
    }

    public void onDestroy() {
        // 关闭上次缓存的游标
        if (adapter != null) {
            // Releases the cursor most recently handed to the adapter by updateData.
            Closeables.closeCursor(adapter.getCursor());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // Builds the clicked row's recipient from the cursor. Its primary key is the selection
        // key.
        Recip r = getRecipAt(arg2);
        String key = r.getPrimaryKey();

        boolean old = isChecked(key);
        // Clicking a selected row unselects it, and clicking an unselected row selects it.
        if (old) {
            removeChecked(key);
        }
        else {
            selectedRecips.remove(key);
            // In single mode every previous pick is reported as unselected before the map is
            // cleared. For example, with A selected, clicking B sends (A,false) and then (B,true).
            if (chooseMode == CHOOSE_MODE_SINGLE) {
                // 通知上一个被勾选人取消勾选
                for (Recip recip : selectedRecips.values()) {
                    if (itemSelectListener != null) {
                        itemSelectListener.onItemSelect(recip, false);
                    }
                }
                selectedRecips.clear();
            }

            putChecked(key, r);
        }
        // Read back after the change, so nw is the state actually stored. An empty key stays
        // unselected.
        boolean nw = isChecked(key);

        // change 同一tel_number下包含多个name的状态
        HashMap<String, Integer> hashPosition = new HashMap<String, Integer>();
        for (int m = 0; m < adapter.getCount(); m++) {
            Recip tmp = getRecipAt(m);
            if (tmp.getPrimaryKey().equals(key)
                && !tmp.getName().equals(r.getName())) {
                hashPosition.put(tmp.getName(), m);
            }
        }

        if (itemSelectListener != null) {
            itemSelectListener.onItemSelect(r, nw);
        }

        // Single mode redraws every row, because the previous pick may be on any row. Multiple
        // mode updates only the affected row views in place.
        if (chooseMode == CHOOSE_MODE_SINGLE) {
            adapter.notifyDataSetChanged();
        } else {
            // 更新同号码其他条目的勾选状态
            for (String name : hashPosition.keySet()) {
                int position = hashPosition.get(name);
                // Child views are indexed from the first visible position. For example, row 12
                // with row 10 at the top is child 2.
                if (adapter.getContactName(this.getChildAt(position - this.getFirstVisiblePosition())) == null) {
                    adapter.updateCheckStatus(getChildAt(position - this.getFirstVisiblePosition()), nw);
                }
                // 按可见位置更新
                adapter.updateCheckStatus(getChildAt(position
                    - this.getFirstVisiblePosition()),
                    nw);
            }
            // arg1 is the clicked row's own view, updated last.
            adapter.updateCheckStatus(arg1, nw);
        }
        if (PRINT_LOG) {
            Log.v(TAG, "onItemClick() old:" + old + ", new:" + nw + ", number:" + key
                + ", recipient:" + r.toString());
        }
    }

    public void setOnSelectItemListener(OnItemSelectListener l) {
        itemSelectListener = l;
    }

    public int getSelectedCount() {
        return selectedRecips.size();
    }

    /**
     * Joins the non-empty keys in selection order with ";". For example, keys "a" then "b" give
     * "a;b", and no selection gives an empty string.
     */
    public String getSelectedNumbers() {
        StringBuilder numbers = new StringBuilder();
        int size = selectedRecips.size();
        Iterator<String> itrKeys = selectedRecips.keySet().iterator();
        // 跳过空号码
        for (int i = 0; i < size && itrKeys.hasNext(); i++) {
            String k = itrKeys.next();
            if (!TextUtils.isEmpty(k)) {
                if (numbers.length() > 0) {
                    numbers.append(";");
                }
                numbers.append(k);
            }
        }
        return numbers.toString();
    }

    /**
     * Same keys and order as getSelectedNumbers, returned as a list instead of a joined string.
     */
    public List<String> getSelectedNumberList() {
        List<String> numbers = new ArrayList<String>();
        int size = selectedRecips.size();
        Iterator<String> itrKeys = selectedRecips.keySet().iterator();
        // 跳过空号码
        for (int i = 0; i < size && itrKeys.hasNext(); i++) {
            String k = itrKeys.next();
            if (!TextUtils.isEmpty(k)) {
                numbers.add(k);
            }
        }
        return numbers;
    }

    /**
     * Returns the selected recipients in selection order, skipping entries with empty keys.
     */
    public List<Recip> getCheckedList() {
        List<Recip> list = new ArrayList<Recip>();

        int size = selectedRecips.size();
        Iterator<String> itrKeys = selectedRecips.keySet().iterator();

        for (int i = 0; i < size && itrKeys.hasNext(); i++) {
            String k = itrKeys.next();
            if (!TextUtils.isEmpty(k)) {
                Recip r = selectedRecips.get(k);
                list.add(r);
            }
        }
        return list;
    }

    /**
     * No listener is notified here. In single mode the map is cleared before each item, so of
     * three recipients only the third stays selected. In multiple mode removing first moves an
     * existing key to the end. A null or empty list changes nothing and skips the redraw.
     */
    public void addChecked(ArrayList<Recip> recipList) {
        if (recipList != null && recipList.size() >= 1) {
            for (Recip r : recipList) {
                String key = r.getPrimaryKey();
                if (chooseMode == CHOOSE_MODE_SINGLE) {
                    selectedRecips.clear();
                }
                else {
                    selectedRecips.remove(key);
                }
                putChecked(key, r);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Works like one item of addChecked but can also unselect. A null recipient is ignored, and
     * the listener is never called.
     */
    public void setItemChecked(Recip recip, boolean checked) {
        if (recip != null) {
            String key = recip.getPrimaryKey();
            if (checked) {
                if (chooseMode == CHOOSE_MODE_SINGLE) {
                    selectedRecips.clear();
                }
                else {
                    selectedRecips.remove(key);
                }
                putChecked(key, recip);
            }
            else {
                removeChecked(key);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private Recip getRecipAt(int position) {
        // The row item is cast to the cursor positioned on that row, and the recipient is built
        // from its number and name columns.
        Cursor cursor = (Cursor) getItemAtPosition(position);
        cursor.getString(cursor.getColumnIndex("_id"));
        String number = cursor.getString(cursor.getColumnIndex(COLUMN_NUMBER));
        String name = cursor.getString(cursor.getColumnIndex("name"));

        return new Recip(number, name);
    }

    // ContactsDataGlobal.ContactDataObserver 接口
    @Override
    public void onContactDataChange() {
        // 更新数据
        updateData();
    }

    /**
     * A capability change for any number redraws every row.
     */
    @Override
    public void onCapabilityChanged(String number) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Works on a copy of the global contact list. Once the new cursor is set, an empty result
     * switches the layout to its blank view. onCreate and setPhoneChooserLayout must have run
     * first.
     */
    public void updateData() {
        NLog.e(TAG, "update data");
        List<ContactsAbstract> list = new ArrayList<ContactsAbstract>(ContactsDataGlobal
            .instance().getContactsList());
        NLog.e(TAG, "list size" + list.size());
        // 变更cursor内容
        adapter.changeCursor(getCursor(list, filterByOption));
        NLog.e(TAG, "adapter count" + adapter.getCount());
        if (adapter.getCount() == 0) {
            layout.showBlankLayout(true);
        }
        else {
            layout.showBlankLayout(false);
        }
    }

    /**
     * 勾选项变化接口
     */
    public interface OnItemSelectListener {
        /**
         * Called for each recipient whose check state a click changes, with its new state.
         */
        public void onItemSelect(Recip recip, boolean checked);
    }

    /**
     * Column holding the international number, which getRecipAt reads back.
     */
    public static final String COLUMN_NUMBER = "number";

    /**
     * Builds one cursor row per kept number, in the order given by
     * ContactsAbstract.sortContactList. filterContacts attaches one phone to each entry, and that
     * phone fills the number column. The MatrixCursor is returned wrapped in a one-element
     * JoinedCursor.
     */
    public Cursor getCursor(List<ContactsAbstract> contactsList, boolean isFilterCapable) {
        String[] mColumns = new String[] {
            // 联系人Id
            "contact_id",
            "_id",
            // 名字
            "name",
            // 拼音
            "pinyin",
            // 头像URI
            "photo_uri",
            // lookupKey
            "look_up_key",
            // 号码
            COLUMN_NUMBER };
        // The capacity of 1 is only an initial size. The cursor grows as rows are added.
        MatrixCursor mix = new MatrixCursor(mColumns, 1);
        // 过滤一下号码
        List<ContactsAbstract> filterContactList = filterContacts(contactsList, isFilterCapable);
        // 排序
        List<ContactsAbstract> sortContacts = ContactsAbstract.sortContactList(filterContactList);

        for (ContactsAbstract contacts : sortContacts) {
            String uri = null;
            if (contacts.getPhotoUri() != null) {
                uri = contacts.getPhotoUri().toString();
            }
            // Row values follow the column order above. A contact without a photo leaves photo_uri
            // null.
            mix.addRow(new Object[] { contacts.getId(),
                contacts.getContactId(),
                contacts.getName(),
                contacts.getIndexPinyin(),
                uri,
                contacts.getLookUpKey(),
                contacts.getPhones().get(0).getPhoneNumber().internationalNumber() });
        }
        Cursor[] cursors = new Cursor[1];
        cursors[0] = mix;
        JoinedCursor joined = new JoinedCursor(cursors);
        return joined;
    }

    /**
     * Turns contacts into one entry per usable number. It drops public-common contacts, contacts
     * without phones, null or empty numbers and, when isFilterCapable is true, numbers that fail
     * OptionUtils.showOptionIcon. Only numbers with a recognised operator are kept, so a contact
     * with two such numbers yields two entries. A null or empty list returns an empty list.
     */
    private static List<ContactsAbstract> filterContacts(List<ContactsAbstract> contactsList,
        boolean isFilterCapable) {
        List<ContactsAbstract> ls = new ArrayList<ContactsAbstract>();
        if (contactsList != null && !contactsList.isEmpty()) {
            // 存储当前列表的号码
            ArraySet<String> arraySet = new ArraySet<String>();
            arraySet.clear();

            for (ContactsAbstract contact : contactsList) {
                if (contact.getIsPublicCommon()) {
                    continue;
                }
                // 过滤一下号码
                List<ContactsAbstract.ContactPhone> ph = contact.getPhones();
                if (ph == null || ph.isEmpty()) {
                    continue;
                }
                for (ContactsAbstract.ContactPhone p : ph) {
                    if (p == null || p.getPhoneNumber() == null) {
                        continue;
                    }
                    // 如果号码不合法,忽略
                    String tel = p.getPhoneNumber().internationalNumber();
                    if (!TextUtils.isEmpty(tel)) {
                        if (isFilterCapable) {
                            if (!OptionUtils.showOptionIcon(tel)) {
                                continue;
                            }
                        }
                        // A number already seen anywhere earlier in the list is logged and
                        // skipped.
                        if (arraySet.contains(tel)) {
                            Log.w(TAG, "toNumberList() throw the same number:" + tel + ", name:"
                                + contact.getName());
                            continue;
                        }

                        // The number is marked seen before the operator check, so a later copy is
                        // skipped even when this one is dropped for having no operator.
                        arraySet.add(tel);
                        // 只保留能识别运营商的号码
                        MobileOperatorType type = MessageUtil.getMobileOpreator(tel);
                        if (type != MobileOperatorType.NONE) {
                            // The copy carries the contact's fields but only the current phone, so
                            // each entry stands for exactly one number.
                            ContactsAbstract c = new ContactsAbstract();
                            c.setId(contact.getId());
                            c.setContactId(contact.getContactId());
                            c.setLookUpKey(contact.getLookUpKey());
                            c.setName(contact.getName());
                            c.setIndexPinyin(contact.getIndexPinyin());
                            c.setPinyinN(contact.getPinyinN());
                            c.setPinyinS(contact.getPinyinS());
                            c.setPhotoUri(contact.getPhotoUri());
                            c.setLargePhoto(contact.getLargePhoto());
                            c.addPhone(p);
                            ls.add(c);
                        }
                    }
                }
            }
        }
        return ls;
    }
}
