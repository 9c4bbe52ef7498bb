/*
 * Hosts a multiple-choice ContactDeleteFragment and mirrors its selection on two buttons. The
 * fragment calls onItemSelect on each pick, and updateWidgetStatus recomputes both buttons from
 * the fragment's counts. Delete asks through a ConfirmDialog, then removes the picked contacts
 * from the contacts provider in a background task.
 */
package com.obvalin.rongtalk.activites;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.android.common.widget.dialog.ConfirmDialog;
import com.obvalin.ngcc.ui.widget.Recip;
import com.obvalin.rongtalk.fragment.ContactDeleteFragment;
import com.jalvezo.rongxin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the contacts picked in its ContactDeleteFragment. The action bar's right button selects
 * or clears all; the delete button asks first, then removes the picked contacts from the phone's
 * contacts, and the fragment reloads when the contacts change.
 */
public class ContactDeleteActivity extends BaseFragmentActivity implements View.OnClickListener,
        ContactDeleteFragment.OnItemSelectListener {

    private ContactDeleteFragment contactFragment;
    private TextView selectAllButton;
    private TextView deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_delete);
        deleteButton = (TextView) findViewById(R.id.delete_contacts_button);
        deleteButton.setOnClickListener(this);

        // The custom action bar supplies the title, the home button that closes the screen and the
        // right button used as the select-all toggle.
        ActionBar actionBar = getActionBar();
        actionBar.show();
        actionBar.setCustomView(R.layout.custom_actionbar);
        View customView = actionBar.getCustomView();
        ((TextView) customView.findViewById(R.id.actionbar_title)).setText(R.string.rt_delete_contact);
        customView.findViewById(R.id.actionbar_home).setOnClickListener(this);
        selectAllButton = (TextView) customView.findViewById(R.id.action_title_right_button);
        selectAllButton.setOnClickListener(this);

        contactFragment = new ContactDeleteFragment();
        Bundle args = new Bundle();
        // Multiple choice lets the fragment keep several checked contacts at once, which the
        // select-all and delete counts rely on.
        args.putInt(ContactDeleteFragment.CHOICE_MODE, ContactDeleteFragment.CHOICE_MODE_MULTIPLE);
        contactFragment.setArguments(args);
        contactFragment.setOnSelectItemListener(this);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment, contactFragment).commit();
        // Runs once at creation so both buttons start from the fragment's current counts: delete
        // disabled and the select-all label when nothing is checked.
        updateWidgetStatus();
    }

    /**
     * Refreshes the delete button and the select-all toggle from the fragment's selection.
     */
    public void updateWidgetStatus() {
        int selected = contactFragment == null ? 0 : contactFragment.getSelectedCount();
        // Needs at least one selection, so an empty list (0 of 0) still offers select all; 3 of 3
        // checked counts as all selected.
        boolean allSelected = selected > 0 && selected == contactFragment.getCount();
        deleteButton.setEnabled(selected > 0);
        deleteButton.setText(selected > 0 ? getString(R.string.rt_delete_select_count, selected)
                : getString(R.string.rt_delete_contact));
        selectAllButton.setText(allSelected ? R.string.rt_cancel_select_all : R.string.rt_select_all);
        // The tag carries the toggle's state for onClick, so the label and the action cannot drift
        // apart.
        selectAllButton.setTag(allSelected);
    }

    @Override
    public void onItemSelect(Recip recip, boolean isSelected) {
        updateWidgetStatus();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.actionbar_home) {
            finish();
        } else if (id == R.id.action_title_right_button) {
            // A TRUE tag means all are selected, so selectAll(false) clears them; a null or FALSE
            // tag selects everything.
            contactFragment.selectAll(!Boolean.TRUE.equals(v.getTag()));
            updateWidgetStatus();
        } else if (id == R.id.delete_contacts_button) {
            confirmDelete();
        }
    }

    private void confirmDelete() {
        // Copied into a list so the dialog deletes what was checked when it opened, even if the
        // checked map changes meanwhile.
        final List<Recip> picked = new ArrayList<Recip>(contactFragment.getmCheckedMap().values());
        // With nothing checked, no dialog is shown.
        if (picked.isEmpty()) {
            return;
        }
        new ConfirmDialog(this).setTitle(R.string.rt_delete_confirm)
                .setMessage(getString(R.string.rt_delete_select_count, picked.size()))
                .setPositiveButton(R.string.rt_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteContacts(picked);
                    }
                })
                .setNegativeButton(R.string.rt_cancel, null)
                .show();
    }

    private void deleteContacts(final List<Recip> picked) {
        final ContentResolver resolver = getContentResolver();
        // The provider deletes run off the main thread; the task returns nothing and reports no
        // result.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (Recip recip : picked) {
                    // Deleting through the lookup uri removes the aggregated contact, and the
                    // contacts provider deletes its raw contacts with it.
                    resolver.delete(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                            recip.getLookupKey()), null, null);
                }
                return null;
            }
        }.execute();
    }
}
