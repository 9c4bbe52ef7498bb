/*
 * Lets the user pick contacts, one or several depending on the mode, and returns their lookup keys
 * to the caller. A contact list fragment and a search-results fragment share one container, and
 * typing in the recipients editor switches between them. Picks from either list and additions or
 * deletions in the editor all refresh the finish button count. Single mode returns at the first
 * pick; multiple mode returns when the finish button is tapped with at least one contact selected.
 * The result is the contact fragment's selected lookup keys string, stored under
 * RESULT_KEY_LOOKUPKEYS.
 */
package com.obvalin.rongtalk.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obvalin.ngcc.ui.widget.Recip;
import com.obvalin.ngcc.ui.widget.RecipientsEditor;
import com.obvalin.ngcc.ui.widget.SearchLayout;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.activites.BaseFragmentActivity;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.fragment.ContactChooserFragment;
import com.obvalin.rongtalk.fragment.ContactChooserSearchFragment;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;

public class ContactChooserActivity extends BaseFragmentActivity implements
        View.OnClickListener, RecipientsEditor.SearchEditorListener,
        ContactChooserFragment.OnItemSelectListener,
        ContactChooserSearchFragment.OnSearchItemListener {
    public static final String RESULT_KEY_LOOKUPKEYS = "PhoneChooserActivity.RESULT_KEY_LOOKUPKEYS";

    /**
     * The mode comes from this intent extra and is saved under the same key in the instance state.
     */
    public static final String EXTRA_KEY_CHOOSE_MODE = "ContactChooserActivity.EXTRA_KEY_CHOOSE_MODE";

    public static final int CHOOSE_MODE_SINGLE = 1;

    public static final int CHOOSE_MODE_MULTIPLE = 2;

    public static final String LOOKUPKEY_SEPARATOR = ";";

    SearchLayout searchLayout;

    TextView finishButton;

    View backButton;

    /** 联系人选择列表 */
    private ContactChooserFragment contactFragment;

    /** 搜索结果列表 */
    private ContactChooserSearchFragment searchFragment;

    /**
     * Defaults to CHOOSE_MODE_SINGLE when neither the intent nor the saved state holds a value.
     */
    private int chooseMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_chooser);
        // After recreation the saved mode wins over the intent, so the mode survives configuration
        // changes.
        if (null == savedInstanceState) {
            chooseMode = getIntent().getIntExtra(EXTRA_KEY_CHOOSE_MODE,
                    CHOOSE_MODE_SINGLE);
        } else
            chooseMode = savedInstanceState.getInt(EXTRA_KEY_CHOOSE_MODE,
                    CHOOSE_MODE_SINGLE);

        // Calls this class's own no-argument setup method, not the framework's view lookup.
        findViewById();
    }

    public void findViewById() {
        searchLayout = (SearchLayout) findViewById(R.id.search);
        searchLayout.setTipsIcon(getResources().getDrawable(
                R.drawable.chat_icon_search));
        searchLayout.getEditText().setHint(R.string.chooser_search_hint);
        setupViews();
    }

    void setupViews() {
        setupActionBar();
        showFragments();
        searchLayout.getEditText().setSearchEditorListener(this);
    }


    private void showFragments() {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        Bundle bundle;
        // Fragments the manager restored after recreation are found by tag and reused, so they are
        // not added twice; listeners are set again every time.
        searchFragment = (ContactChooserSearchFragment) getSupportFragmentManager()
                .findFragmentByTag("tag_search");
        if (searchFragment == null) {
            searchFragment = new ContactChooserSearchFragment();
            bundle = new Bundle();
            searchFragment.setArguments(bundle);
            transaction.add(R.id.fragment, searchFragment, "tag_search");
        }
        searchFragment.setOnSearchItemListener(this);

        contactFragment = (ContactChooserFragment) getSupportFragmentManager()
                .findFragmentByTag("tag_choose");
        if (contactFragment == null) {
            contactFragment = new ContactChooserFragment();
            bundle = new Bundle();
            // Only the contact list receives the choice mode, under "choice_mode".
            bundle.putInt("choice_mode", chooseMode);
            contactFragment.setArguments(bundle);
            // Both fragments go into the same container, and showSearchFragment decides which one
            // is visible.
            transaction.add(R.id.fragment, contactFragment, "tag_choose");
        }
        contactFragment.setOnSelectItemListener(this);

        transaction.commit();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Attaching the contact list brings the contact view forward, and attaching the search
        // list brings the search view forward.
        if (fragment instanceof ContactChooserFragment) {
            this.showSearchFragment(false);
        } else if(fragment instanceof ContactChooserSearchFragment){
            this.showSearchFragment(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_KEY_CHOOSE_MODE, chooseMode);
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.show();
        actionBar.setCustomView(R.layout.custom_actionbar);
        finishButton = (TextView) actionBar.getCustomView().findViewById(
                R.id.action_title_right_button);
        finishButton.setTextColor(getResources().getColor(
                R.color.list_item_sub_title_text_color));
        finishButton.setText(getString(R.string.rt_finish));
        finishButton.setOnClickListener(this);
        backButton = actionBar.getCustomView().findViewById(R.id.actionbar_home);
        backButton.setOnClickListener(this);
        // In single mode the first pick returns at once, so the finish button is hidden.
        if (chooseMode == CHOOSE_MODE_SINGLE) {
            finishButton.setVisibility(View.GONE);
        }
        ((TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title))
                .setText(R.string.rt_select_contacts);
    }

    private void updateFinishButton() {
        if (finishButton != null) {
            // Three selected gives the active color and the count format filled with 3; zero gives
            // the plain finish text in the sub-title color.
            int count = contactFragment == null ? 0 : contactFragment.getSelectedCount();
            final int colorResId = count > 0 ? R.color.contact_list_index_active_color
                    : R.color.list_item_sub_title_text_color;
            finishButton.setTextColor(getResources().getColor(colorResId));
            finishButton.setText(count > 0 ? getString(
                    R.string.rt_finish_count_format, count) : getString(R.string.rt_finish));
        }
    }

    @Override
    public void onItemSelect(final Recip contact, final boolean itemChecked) {
        if (searchLayout != null) {
            // Keeps the editor's recipients in step with the list's checked state.
            searchLayout.getEditText().setRecipientSelected(contact, itemChecked);
        }
        updateFinishButton();
        if (chooseMode == CHOOSE_MODE_SINGLE) {
            returnResult();
        }
    }

    @Override
    public void onInputTextChanged(String inputText) {
        NLog.i("ContactChooserActivity", "afterTextChanged inputText:" + inputText);
        if (TextUtils.isEmpty(inputText)) {
            showSearchFragment(false);
        } else {
            // If the input converts to a mobile national number, the search uses that form; any
            // other text is searched as typed.
            String nationalNumber = NgccTextUtils.getNationalNumber(inputText);
            if (NgccTextUtils.isPhoneMobile(nationalNumber)) {
                inputText = nationalNumber;
            }
            showSearchFragment(true);
            if (searchFragment != null) {
                searchFragment.searchContact(inputText);
            }
        }
    }

    @Override
    public void onDeleted(Recip recip, boolean recipientAdded) {
        // Only deletions flagged as added recipients uncheck the contact in the list.
        if (recipientAdded) {
            if (contactFragment != null && recip != null) {
                contactFragment.setItemChecked(recip, false);
            }
            updateFinishButton();
        }
    }

    @Override
    public void onAdd(Recip recip, boolean recipientAdded) {
        updateFinishButton();
    }

    /**
     * 显示联系人列表或搜索结果列表
     */
    public void showSearchFragment(boolean show) {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        // Hide and show are queued only when the current visibility differs from the one
        // requested.
        if (contactFragment != null) {
            if (show) {
                if (contactFragment.isVisible()) {
                    transaction.hide(contactFragment);
                }
            } else {
                if (!contactFragment.isVisible()) {
                    transaction.show(contactFragment);
                }
            }
        }
        if (searchFragment != null) {
            if (show) {
                if (!searchFragment.isVisible()) {
                    transaction.show(searchFragment);
                }
            } else {
                if (searchFragment.isVisible()) {
                    transaction.hide(searchFragment);
                }
            }
        }
        // commitAllowingStateLoss lets the toggle run even after state is saved; any exception is
        // logged instead of thrown.
        try {
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            NLog.e("ContactChooserActivity", e);
        }
    }

    @Override
    public void onClick(View viewClicked) {
        int id = viewClicked.getId();
        switch (id) {
        case R.id.actionbar_home:
            finish();
            break;
        case R.id.action_title_right_button:
            // The finish button returns only when at least one contact is selected.
            if (contactFragment.getSelectedCount() >= 1) {
                returnResult();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onSearchItemClick(ContactsAbstract contact, int position) {
        NLog.i("ContactChooserActivity", "onSearchItemClick");
        if (contact != null && searchLayout != null) {
            // Takes the first phone's international number; the contact is then checked in the
            // list, added to the editor, and the contact list is shown again.
            String number = contact.getPhones()
                    .get(0).getPhoneNumber().internationalNumber();
            String name = contact.getName();
            String id = contact.getLookUpKey();
            Recip recip = new Recip(id, number, name);
            contactFragment.setItemChecked(recip, true);
            updateFinishButton();
            searchLayout.getEditText().addRecipient(recip);
            showSearchFragment(false);

            if (chooseMode == CHOOSE_MODE_SINGLE) {
                returnResult();
            }
        }
    }

    @Override
    public void onSearchItemLongClick(ContactsAbstract contact, int position) {

    }

    /**
     * Returns the contact fragment's selected lookup keys with RESULT_OK and closes the activity.
     */
    private void returnResult() {
        String ret = contactFragment.getSelectedLookupkeys();
        setResult(RESULT_OK, new Intent().putExtra(RESULT_KEY_LOOKUPKEYS, ret));
        NLog.i("ContactChooserActivity", "finish(), return numbers:" + ret);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The recipients editor is destroyed before the base class tears down the activity.
        if (searchLayout != null) {
            searchLayout.getEditText().destroy();
        }

        super.onDestroy();
    }
}
