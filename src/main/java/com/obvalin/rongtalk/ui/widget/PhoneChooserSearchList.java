/*
 * Searches the shared contact data for a query off the main thread and shows the matching numbers
 * with the matched part coloured. searchContact records the query and starts a SearchContactsTask.
 * The task's background step gets matches from ContactsDataGlobal and splits them into one entry
 * per number through filterContacts. When nothing matched but the typed text has a known operator,
 * it adds one entry named "发送消息" for that text. onPostExecute hands the list to the adapter, and a
 * click passes that row's entry to the OnSearchItemListener. onCreate must run first, because it
 * sets the adapter and highlight color.
 */
package com.obvalin.rongtalk.ui.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.common.util.ArraySet;
import com.android.mms.util.UserInfoHelper;
import com.obvalin.ngcc.logic.option.OptionUtils;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.adapter.PhoneChooserSearchAdapter;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.data.MobileOperatorType;

import java.util.ArrayList;
import java.util.List;

public class PhoneChooserSearchList extends ListView implements AdapterView.OnItemClickListener {
    public final static String TAG = PhoneChooserSearchList.class.getSimpleName();
    private PhoneChooserSearchAdapter adapter;

    private Context context;
    private OnSearchItemListener searchItemListener;
    /**
     * Color applied to the matched part of a displayed number. It is read by filterContacts on the
     * background thread.
     */
    private int highlightColor;
    /**
     * Latest query given to searchContact. Each finishing task reads it, not its own query.
     */
    private String query;
    /**
     * Copied into each new SearchContactsTask as its flagFilter.
     */
    private boolean filterByOption = false;

    public PhoneChooserSearchList(Context context) {
        super(context);
        this.context = context;
    }

    public PhoneChooserSearchList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PhoneChooserSearchList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void setOnSearchItemListener(OnSearchItemListener l) {
        searchItemListener = l;
    }

    public void onCreate(boolean filterByOption) {
        this.filterByOption = filterByOption;

        setFastScrollEnabled(false);
        setOnItemClickListener(this);

        // 匹配查询文字颜色
        highlightColor = context.getResources().getColor(R.color.title_tab_select_color);

        adapter = new PhoneChooserSearchAdapter(context);
        setAdapter(adapter);
    }

    /**
     * 搜索结果点击监听
     *
     */
    public interface OnSearchItemListener {
        /**
         * Receives the entry behind a result row and its list position.
         */
        void onSearchItemClick(ContactsAbstract contacts, int position);

        void onSearchItemLongClick(ContactsAbstract contacts, int position);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

        // The adapter's items are ContactsAbstract entries, so the row item is cast directly.
        ContactsAbstract contacts = (ContactsAbstract) getItemAtPosition(arg2);
        if (searchItemListener != null) {
            searchItemListener.onSearchItemClick(contacts, arg2);
        }
    }

    /**
     * Returns -1 when the query is null, the context is missing or the contact data is not loaded
     * yet, and 1 once a task has started. The query is stored even when no task starts.
     */
    public int searchContact(String clsName) {
        this.query = clsName;
        int retval = -1;
        if (clsName != null) {
            if (context == null) {
                NLog.d(TAG, "mActivity = null");
            }
            else if (null == ContactsDataGlobal.instance().getContactsList()) {
                NLog.d(TAG, "data is not ready");
            }
            else {
                new SearchContactsTask(filterByOption).execute(clsName);
                retval = 1;
            }
        }
        return retval;
    }

    /**
     * Each task searches with the string it is executed with, and flagFilter fixes the capability
     * filter when the task is created.
     */
    public class SearchContactsTask extends AsyncTask<String, Integer, List<ContactsAbstract>> {
        private String clsName; // 当前查询词
        private boolean flagFilter = false;

        public SearchContactsTask(boolean flagFilter) {
            this.flagFilter = flagFilter;
        }

        @Override
        protected List<ContactsAbstract> doInBackground(String... params) {
            this.clsName = params[0];

            List<ContactsAbstract> results = ContactsDataGlobal.instance()
                .getMatchedContacts(clsName);
            NLog.i(TAG, "cls count is " + results.size());
            results = filterContacts(results, flagFilter);

            // The synthetic entry appears only when filtering left nothing and the query itself
            // has a recognised operator. Its memo holds the query text.
            if (results.size() == 0 && MessageUtil.getMobileOpreator(clsName) != MobileOperatorType.NONE) { //没有找到匹配的联系人
                //创建个联系人
                ContactsAbstract contact = new ContactsAbstract();
                contact.setName("发送消息");
                List<ContactsAbstract.ContactPhone> contactPhones = new ArrayList<ContactsAbstract.ContactPhone>();
                ContactsAbstract.ContactPhone phone = new ContactsAbstract.ContactPhone();
                phone.setPhoneNumber(clsName);
                phone.setPhoneType("phone");
                contactPhones.add(phone);
                contact.setPhones(contactPhones);
                contact.setMemo(new SpannableString(clsName));
                results.add(contact);
                UserInfoHelper.updateUser(context, NgccTextUtils.getInternationalNumber(clsName));
            }
            return results;
        }

        @Override
        protected void onPostExecute(List<ContactsAbstract> result) {
            // Checks the latest query rather than this task's own, so a task that finishes after
            // the query became empty shows an empty list.
            if (TextUtils.isEmpty(query)) {
                result = new ArrayList<ContactsAbstract>();
            }
            adapter.update(result);
            super.onPostExecute(result);
        }

        /**
         * Filters like PhoneChooserList.filterContacts, and also keeps an entry only when its
         * displayed number contains the query or the name test below passes.
         */
        private List<ContactsAbstract> filterContacts(List<ContactsAbstract> contactsList, boolean flag) {
            List<ContactsAbstract> ls = new ArrayList<ContactsAbstract>();
            if (contactsList != null && !contactsList.isEmpty()) {
                // 存储当前列表的号码的
                ArraySet<String> arraySet = new ArraySet<String>();
                for (ContactsAbstract contact : contactsList) {
                    if (contact.getIsPublicCommon()) {
                        continue;
                    }
                    // 过滤一下号码
                    List<ContactsAbstract.ContactPhone> ph = contact.getPhones();
                    if (ph == null || ph.isEmpty()) {
                        continue;
                    }
                    // Clearing the set for each contact limits duplicate checks to that contact's
                    // own numbers, so the same number under two contacts gives two entries.
                    arraySet.clear();
                    for (ContactsAbstract.ContactPhone p : ph) {
                        if (p == null || p.getPhoneNumber() == null) {
                            continue;
                        }
                        // 如果号码不合法,忽略
                        String tel = p.getPhoneNumber().internationalNumber();
                        if (!TextUtils.isEmpty(tel)) {
                            if (flag) {
                                if (!OptionUtils.showOptionIcon(tel)) {
                                    continue;
                                }
                            }
                            if (arraySet.contains(tel)) {
                                Log.w(TAG, "toNumberList() throw the same number:" + tel
                                    + ", name:" + contact.getName());
                                continue;
                            }

                            arraySet.add(tel);
                            // 只保留能识别运营商的号码
                            MobileOperatorType type = MessageUtil.getMobileOpreator(tel);
                            if (type != MobileOperatorType.NONE) {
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

                                // 将所有名字一样的和所有号码片段一样的标注高亮
                                String phoneNumberShown = p.getPhoneNumber().nationalNumber();
                                if (phoneNumberShown == null) {
                                    phoneNumberShown = p.getPhoneNumber().toString();
                                }

                                if (phoneNumberShown != null) {
                                    String name = contact.getMemo().toString();
                                    // Only the first occurrence is coloured. For example, query
                                    // "12" in "5551234" gives start 3 and end 5, with the end
                                    // excluded.
                                    if (phoneNumberShown.contains(clsName)) {
                                        SpannableString style = new SpannableString(phoneNumberShown);
                                        int start = phoneNumberShown.indexOf(clsName);
                                        int end = start + clsName.length();
                                        style.setSpan(new ForegroundColorSpan(highlightColor), start, end,
                                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        c.setMemo(style);
                                        ls.add(c);
                                    } else if (contact.getName().contains(name)) {
                                        c.setMemo(contact.getMemo());
                                        ls.add(c);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return ls;
        }

    }

}
