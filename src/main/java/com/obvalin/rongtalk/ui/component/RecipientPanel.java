/*
 * Builds a vertical panel with a header row and a list of contact search results below it; the
 * header holds a back button, a recipient editor over a divider, and a contact-chooser button, and
 * the list fills the remaining height. Typing in the editor reaches onInputTextChanged, which
 * reports the checked recipients to the listener, adds the typed text when it parses as a phone
 * number, and starts a background SearchTask whose matches fill the list. Chips added or removed
 * in the editor arrive through onAdd and onDeleted and update mChecked, an insertion-ordered map
 * keyed by international number. The chooser button opens a phone-chooser fragment preloaded with
 * the current numbers, and its result replaces the selection. Both header buttons work through the
 * fragment passed to setFragment.
 */
package com.obvalin.rongtalk.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obvalin.ngcc.ui.widget.Recip;
import com.obvalin.ngcc.ui.widget.RecipientsEditor;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.activites.PhoneChooserBaseFragment;
import com.obvalin.rongtalk.adapter.PhoneChooserSearchAdapter;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.dao.ContactsAbstract.ContactPhone;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.ui.widget.ChooseResult;
import com.obvalin.rongtalk.ui.widget.Recipient;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.telegram.android.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * Acts as the editor's search listener and as the click handler for the two header buttons and the
 * result list, so editor, buttons and list all feed the same checked-recipient state.
 */
public class RecipientPanel extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener,
        RecipientsEditor.SearchEditorListener {
    private ListView mList;
    private ImageView mChooseContact;
    private ImageView mBackOperator;
    private RecipientsEditor mEdit;
    private static final String TAG = "RecipientPanel";
    private PhoneChooserSearchAdapter mAdapter;
    /**
     * Raw editor text from the last onInputTextChanged call, null when the field was cleared;
     * getAllNumbers reads it to add a typed number.
     */
    private String mInputText = null;
    /**
     * The same text with null turned into "", so showResults can tell when the field is empty.
     */
    private String mCurrentInput;
    /**
     * Highlight colour that filterPhones applies to the part of a number matching the keyword.
     */
    private int mLinkColor;
    private OnRecipientChangeListener mListener;
    private boolean mHasPendingSearch = false;
    private String mChatRichtextContent = "";
    private int mChatType;

    private BaseFragment mFragment;
    private SparseArray<List<Integer>> mSelectedPositions = new SparseArray<List<Integer>>();
    /**
     * Checked recipients keyed by international-format number; LinkedHashMap keeps the order they
     * were added, which getAllNumbers and getCheckedData both rely on.
     */
    private LinkedHashMap<String, Recipient> mChecked = new LinkedHashMap<String, Recipient>();

    /**
     * Both constructors build the child views themselves, so the panel works whether it is
     * inflated from XML or created in code.
     */
    public RecipientPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        NLog.i(TAG, "constructor with context and attrs");
        initViews();
    }

    public RecipientPanel(Context context) {
        super(context);
        NLog.i(TAG, "constructor with context");
        initViews();
    }

    /**
     * Forwards teardown to the recipient editor; the owner calls it when the panel is no longer
     * used.
     */
    public void destroy() {
        mEdit.destroy();
    }

    private void initViews() {
        NLog.i(TAG, "init");
        setOrientation(LinearLayout.VERTICAL);

        Context context = getContext();

        Resources res = context.getResources();
        mLinkColor = res.getColor(R.color.activity_clickable_text_color);
        int hp = res.getDimensionPixelSize(R.dimen.activity_horizontal_margin);

        // Weight 0 keeps the header at its wrap-content height, while the list further down gets
        // weight 1 with zero height and takes all remaining space.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 0;
        LinearLayout mRecipientPanel = new LinearLayout(context);
        mRecipientPanel.setOrientation(LinearLayout.VERTICAL);
        mRecipientPanel.setBackgroundColor(res.getColor(R.color.activity_background));
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        linearLayout.setGravity(Gravity.CENTER);
        LinearLayout mHeadLayout = new LinearLayout(context);
        mHeadLayout.setOrientation(LinearLayout.VERTICAL);

        mBackOperator = new ImageView(context);
        mBackOperator.setId(R.id.message_activity_choose_contact_back);
        mBackOperator.setOnClickListener(this);

        LayoutParams returnParams = new LayoutParams(AndroidUtilities.dp(67), AndroidUtilities.dp(48));

        mBackOperator.setPadding(0, AndroidUtilities.dp(13), AndroidUtilities.dp(5), 0);
        returnParams.gravity = Gravity.TOP;
        mBackOperator.setBackgroundResource(R.drawable.chat_image_button_bg);
        mBackOperator.setImageResource(R.drawable.btn_back_selector_blue);
        mBackOperator.setScaleType(ImageView.ScaleType.CENTER);
        linearLayout.addView(mBackOperator, returnParams);

        mEdit = new RecipientsEditor(getContext());
        mEdit.setTextColor(Color.parseColor("#4a4a4a"));
        mEdit.setTextSize(16);
        int vp = AndroidUtilities.dp(3);
        mEdit.setPadding(vp, AndroidUtilities.dp(10), vp, vp);
        mEdit.setBackgroundResource(0);
        mEdit.setMaxLines(3);
        mEdit.setHint(res.getString(R.string.rt_message_receivers));
        mEdit.setHintTextColor(res.getColor(R.color.warm_grey));
        mEdit.setVerticalScrollBarEnabled(true);
        mEdit.setEnableCommit(true);
        mEdit.setSearchEditorListener(this);
        LayoutParams editParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 is reused for the editor column inside the horizontal row, so that column takes
        // the width left between the back and chooser buttons.
        editParams.weight = 1;

        mHeadLayout.addView(mEdit, editParams);

        View divider = new View(context);
        // Width comes from editParams, which is MATCH_PARENT, so the divider spans the editor
        // column and is 1dp high.
        ViewGroup.LayoutParams dividerParams = new ViewGroup.LayoutParams(editParams.width, AndroidUtilities.dp(1));
        divider.setBackgroundColor(context.getResources().getColor(R.color.activity_select_number_divider_color));

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(dividerParams);
        llp.setMargins(0, 0, 0, AndroidUtilities.dp(6));

        mHeadLayout.addView(divider, llp);

        linearLayout.addView(mHeadLayout, editParams);

        mChooseContact = new ImageView(context);
        mChooseContact.setId(R.id.message_activity_choose_contact_button);
        mChooseContact.setOnClickListener(this);
        mChooseContact.setImageResource(R.drawable.create_conversation_choose_contact_button_blue);
        mChooseContact.setPadding(hp, AndroidUtilities.dp(20), hp, AndroidUtilities.dp(15));


        LayoutParams ivParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ivParams.gravity = Gravity.TOP;
        linearLayout.addView(mChooseContact, ivParams);
        LayoutParams llp1 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        linearLayout.setMinimumHeight(AndroidUtilities.dp(55));

        mRecipientPanel.addView(linearLayout, llp1);

        View viewside = new View(context);
        ViewGroup.LayoutParams viewsideParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(1));
        viewside.setBackgroundColor(context.getResources().getColor(R.color.chat_divider_color));

        mRecipientPanel.addView(viewside, viewsideParams);

        addView(mRecipientPanel, params);

        mList = new ListView(context);
        mList.setHorizontalScrollBarEnabled(false);
        mList.setVerticalScrollBarEnabled(false);
        mList.setDividerHeight(0);

        mList.setBackgroundResource(R.color.activity_background);
        // Returning false leaves every touch unconsumed, so the list still scrolls and delivers
        // item clicks.
        mList.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        mList.setOnItemClickListener(this);

        // Zero height plus weight 1 makes the list fill whatever the header leaves over.
        LayoutParams lParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lParams.weight = 1;

        addView(mList, lParams);


    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        NLog.i(TAG, "on finish inflate");
    }


    @Override
    public void onClick(View v) {
        // Tells the two header buttons apart by the ids set in initViews.
        int id = v.getId();

        if (id == R.id.message_activity_choose_contact_button) {

            // Without a host fragment the chooser cannot be presented, so the click is ignored.
            if (mFragment == null) {
                NLog.i(TAG, "on choose contact button click, fragment is null");
                return;
            }

            Bundle args = new Bundle();
            args.putInt("PhoneChooserActivity.extra_key_choose_mode", 2);

            args.putInt("PhoneChooserActivity.extra_key_mini_count", 0);

            // Current numbers, including a typed phone number from getAllNumbers, go to the
            // chooser as already checked; empty entries are dropped first, and the key is omitted
            // when there are none.
            String[] allNumbers = getAllNumbers();
            if (allNumbers != null && allNumbers.length > 0) {
                ArrayList<String> ll = new ArrayList<String>(allNumbers.length);
                int length = allNumbers.length;
                for (int i = 0; i < length; i++) {
                    String number = allNumbers[i];
                    if (!TextUtils.isEmpty(number)) {
                        ll.add(number);
                    }
                }

                args.putStringArrayList("PhoneChooserActivity.extra_checked_numbers", ll);
            }

            PhoneChooserBaseFragment fragment = new PhoneChooserBaseFragment(args);

            fragment.setChooserListener(new PhoneChooserBaseFragment.ChooserListener() {
                @Override
                public void onCanceled() {
                }

                @Override
                public void onCompleted(ChooseResult cr) {
                    if (cr == null) {
                        return;
                    }

                    List<String> numbers = cr.getNumbers();
                    if (numbers == null) {
                        return;
                    }

                    // Clears the editor, then reports empty input so the listener gets the updated
                    // recipients and the result list is emptied through searchContacts and
                    // showResults.
                    mEdit.clear();
                    onInputTextChanged(null);

                    // Empties the checked map before each returned number is selected in the
                    // editor, so numbers unchecked in the chooser do not remain.
                    mChecked.clear();
                    List<Recipient> recipients = toRecipients(numbers);
                    for (Recipient recipient : recipients) {
                        setSelectedRecipients(recipient);
                    }

                }

            });

            mFragment.presentFragment(fragment);

        } else if (id == R.id.message_activity_choose_contact_back) {
            NLog.i(TAG, "message_activity_choose_contact_back");
            mFragment.finishFragment();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NLog.i(TAG, "on item click, position = " + position);

        Object obj = mList.getItemAtPosition(position);
        ContactsAbstract contact = (ContactsAbstract) obj;
        if (contact != null) {

            NLog.i(TAG, "contact is not null");
            String contactId = String.valueOf(contact.getContactId());
            String number = contact.getPhones().get(0).getPhoneNumber().internationalNumber();
            String name = contact.getName();

            Recipient recipient = new Recipient()
                    .setId(contactId)
                    .setNumber(number)
                    .setName(name);

            Recip recip = new Recip(recipient.number, recipient.name);
            mEdit.addRecipient(recip);
        }
    }


    @Override
    public void onInputTextChanged(String text) {
        mInputText = text;

        if (TextUtils.isEmpty(text)) {
            text = "";
        }
        mCurrentInput = text;

        Recipient[] checked = getCheckedData();
        Recipient[] recipients = checked;
        if (!TextUtils.isEmpty(text) && NgccTextUtils.isPhoneNumber(text)) {
            Recipient recipient = new Recipient();
            recipient.setNumber(text);

            recipients = new Recipient[checked.length + 1];
            for (int i = 0; i < checked.length; i++) {
                recipients[i] = checked[i];
            }

            recipients[checked.length] = recipient;

        }

        if (mListener != null) {
            mListener.onRecipientChange(recipients);
        }

        searchContacts(text);
    }

    @Override
    public void onDeleted(Recip d, boolean abnormal) {
        NLog.i(TAG, "on delete : " + abnormal + ", d = " + d.toString());

        Recipient recipient = new Recipient();
        recipient.setNumber(d.getPrimaryKey());
        setRecipientChecked(recipient, false);

        Recipient[] checked = getCheckedData();
        if (mListener != null) {
            mListener.onRecipientChange(checked);
        }
    }

    @Override
    public void onAdd(Recip d, boolean abnormal) {
        NLog.i(TAG, "on add : " + abnormal + ", d = " + d.toString());

        Recipient recipient = new Recipient();
        recipient.setNumber(d.getPrimaryKey());
        setRecipientChecked(recipient, true);

        Recipient[] checked = getCheckedData();
        if (mListener != null) {
            mListener.onRecipientChange(checked);
        }
    }

    /**
     * Acts only when the mode changes. Every mode sets the same blue chooser icon and editor
     * resource.
     */
    public void setChatMode(int mode) {
        if (mChatType != mode) {
            mChatType = mode;

            mChooseContact.setImageResource(R.drawable.create_conversation_choose_contact_button_blue);
            mEdit.setActiveResourceId(RecipientsEditor.ACTIVE_RESOURCE_ID_BLUE);
        }
    }

    /**
     * Selection goes through the editor, not straight into mChecked.
     */
    public void addRecipient(Recipient r) {
        setSelectedRecipients(r);
    }

    public EditText getRecipientsEditor() {
        return mEdit;
    }

    public void setFragment(BaseFragment fragment) {
        mFragment = fragment;
    }

    public void setOnRecipientChangeListener(OnRecipientChangeListener l) {
        mListener = l;
    }

    /**
     * Keys come out in insertion order, and the raw typed text is appended when it is a phone
     * number. Example: keys [A, B] and typed number C give [A, B, C]. Keys are in international
     * form, but the appended input stays as typed.
     */
    public String[] getAllNumbers() {

        NLog.i(TAG, "getAllNumbers, size = " + mChecked.size());
        String[] all = new String[mChecked.size()];
        mChecked.keySet().toArray(all);

        String input = mInputText;

        String[] ret = all;
        if (!TextUtils.isEmpty(input) && NgccTextUtils.isPhoneNumber(input)) {
            ret = new String[all.length + 1];
            for (int i = 0; i < all.length; i++) {
                ret[i] = all[i];
            }

            ret[all.length] = input;
        }

        return ret;
    }

    /**
     * A null array or null entries are skipped. Only number and name reach the editor's Recip, so
     * an id set on the Recipient is not passed on.
     */
    private void setSelectedRecipients(Recipient... recipients) {
        if (recipients != null) {
            for (Recipient recipient : recipients) {
                if (recipient != null) {
                    Recip recip = new Recip(recipient.number, recipient.name);
                    mEdit.setRecipientSelected(recip, true);
                }
            }
        }
    }

    /**
     * Keeps the input order and gives one Recipient per number; a number with no matching contact
     * gets a null id and null name.
     */
    private List<Recipient> toRecipients(List<String> numbers) {
        List<Recipient> ret = new ArrayList<>();
        for (String number : numbers) {
            ContactsAbstract contact = ContactsDataGlobal.instance().getFirstContactByNumber(number);

            String id = null;
            String name = null;
            if (contact != null) {
                name = contact.getName();
                id = String.valueOf(contact.getContactId());

            }

            Recipient recipient = new Recipient()
                    .setId(id)
                    .setNumber(number)
                    .setName(name);

            ret.add(recipient);
        }
        return ret;
    }

    /**
     * A null recipient is ignored. The recipient's number field decides which map entry is added
     * or removed.
     */
    private void setRecipientChecked(Recipient recipient, boolean checked) {
        NLog.i(TAG, "setItemChecked, checked = " + checked);

        if (recipient != null) {
            if (checked) {
                addCheckedRecipient(recipient.number, recipient);
            } else {
                removeCheckedRecipient(recipient.number);
            }
        }
    }

    /**
     * Numbers that are empty before or after conversion to international form are skipped.
     * Removing before putting moves an existing key to the end of the insertion order, because put
     * alone would keep its old position; this way a re-added number becomes the last one.
     */
    private void addCheckedRecipient(String number, Recipient cr) {
        NLog.i(TAG, "addChecked");

        if (TextUtils.isEmpty(number)) {
            NLog.i(TAG, "number is empty");
            return;
        }

        NLog.i(TAG, "number = " + number);
        number = NgccTextUtils.getInternationalNumber(number);
        if (TextUtils.isEmpty(number)) {
            NLog.i(TAG, "number getInternationalNumber " + number);
            return;
        }

        mChecked.remove(number);

        mChecked.put(number, cr);
    }

    /**
     * The number is converted the same way as in addCheckedRecipient so both methods hit the same
     * key; removing an absent key changes nothing.
     */
    private void removeCheckedRecipient(String number) {
        NLog.i(TAG, "removeChecked, number = " + number);

        number = NgccTextUtils.getInternationalNumber(number);

        mChecked.remove(number);
    }

    /**
     * Walks the values and keys in parallel, which stay aligned because both views of a
     * LinkedHashMap follow insertion order. A null value is replaced by a number-only Recipient;
     * if its key is also empty, that slot stays null and the array keeps its full length. Example:
     * three entries whose second value is null with key K give the second slot a new Recipient
     * holding K.
     */
    private Recipient[] getCheckedData() {
        NLog.i(TAG, "getCheckedData, size = " + mChecked.size());

        Recipient[] ret = new Recipient[mChecked.size()];

        Iterator<Recipient> iterator = mChecked.values().iterator();
        Iterator<String> iterator2 = mChecked.keySet().iterator();

        for (int i = 0; i < ret.length
                && iterator.hasNext()
                && iterator2.hasNext(); i++) {

            Recipient cr = iterator.next();

            String num = iterator2.next();

            if (cr == null) {
                if (TextUtils.isEmpty(num)) {
                    continue;
                }
                cr = new Recipient().setNumber(num);
            }
            ret[i] = cr;
        }
        return ret;
    }

    /**
     * Returns -1 when input is null or the global contact list is not loaded yet, and 1 after a
     * search task is started; onInputTextChanged ignores the value.
     */
    private int searchContacts(String input) {
        int ret = -1;

        if (input != null) {
            if (ContactsDataGlobal.instance().getContactsList() == null) {
                NLog.d(TAG, "data is not ready");
            } else {
                ret = 1;
                new SearchTask().execute(input);
            }
        }

        return ret;
    }

    /**
     * Filters contacts on a background thread in doInBackground, then updates the adapter on the
     * main thread in onPostExecute.
     */
    class SearchTask extends AsyncTask<String, Void, List<ContactsAbstract>> {

        /**
         * Set in queryContacts before filtering, because filterPhones reads it to find and
         * highlight matches.
         */
        private String keyword;

        public SearchTask() {
            super();
        }

        @Override
        protected List<ContactsAbstract> doInBackground(String... params) {
            return queryContacts(params);
        }

        @Override
        protected void onPostExecute(List<ContactsAbstract> list) {
            showResults(list);
        }

        protected List<ContactsAbstract> queryContacts(String... params) {
            keyword = params[0];
            return filterPhones(ContactsDataGlobal.instance().getMatchedContacts(keyword));
        }

        protected void showResults(List<ContactsAbstract> list) {
            // If the field was emptied after this task started, an empty list is shown instead of
            // the results.
            if (TextUtils.isEmpty(mCurrentInput)) {
                list = new ArrayList<>();
            }

            // The adapter is created and attached on the first result, then reused for later
            // updates.
            if (mAdapter == null) {
                mAdapter = new PhoneChooserSearchAdapter(getContext());
                mList.setAdapter(mAdapter);
            }

            mAdapter.update(list);

            super.onPostExecute(list);
        }

        /**
         * Turns each contact into one copy per phone, each copy holding that single phone. A copy
         * is kept when the phone's string contains the keyword, and its memo becomes that string
         * with the match coloured. Otherwise it is kept only when the contact name contains the
         * text of the contact's memo, and it takes that memo unchanged. Contacts with a null or
         * empty phone list produce no rows.
         */
        private List<ContactsAbstract> filterPhones(List<ContactsAbstract> src) {
            List<ContactsAbstract> dest = new ArrayList<>();

            if (src != null && !src.isEmpty()) {
                for (ContactsAbstract contact : src) {

                    List<ContactPhone> phones = contact.getPhones();
                    if (phones != null && !phones.isEmpty()) {
                        for (ContactPhone phone : phones) {

                            //创建一个临时的联系人对象
                            ContactsAbstract c = new ContactsAbstract();

                            c.setId(contact.getId());
                            c.setContactId(contact.getContactId());
                            c.setLookUpKey(contact.getLookUpKey());
                            c.setName(contact.getName());
                            c.setIndexPinyin(contact.getIndexPinyin());
                            c.setPinyinN(contact.getPinyinS());
                            c.setPinyinS(contact.getPinyinS());
                            c.setPhotoUri(contact.getPhotoUri());
                            c.setLargePhoto(contact.getLargePhoto());
                            c.addPhone(phone);

                            // A null national number skips this phone; otherwise the phone
                            // number's toString form is the string that is searched and shown.
                            String number = phone.getPhoneNumber().nationalNumber();

                            if (number != null) {
                                number = phone.getPhoneNumber().toString();
                            }

                            if (number != null) {
                                String name = contact.getMemo().toString();

                                if (number.contains(keyword)) {
                                    SpannableString spannableString = new SpannableString(number);
                                    // indexOf finds the first occurrence only. Example: number
                                    // "123456" and keyword "34" give start 2 and end 4, so just
                                    // "34" is coloured.
                                    int start = number.indexOf(keyword);
                                    int end = start + keyword.length();

                                    ForegroundColorSpan fcs = new ForegroundColorSpan(mLinkColor);
                                    spannableString.setSpan(fcs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    c.setMemo(spannableString);
                                    dest.add(c);
                                } else {
                                    if (contact.getName().contains(name)) {
                                        c.setMemo(contact.getMemo());
                                        dest.add(c);
                                    }
                                }
                            }


                        }
                    }
                }
            }

            return dest;
        }

    }


    /**
     * Receives the current recipient array on every change; RecipientPanel ignores the boolean it
     * returns.
     */
    public interface OnRecipientChangeListener {
        boolean onRecipientChange(Recipient[] recipients);
    }
}
