/*
 * Two static helpers shared by the group screens: a watcher that trims a group name to its limit
 * as it is edited, and a pass-through that opens a member's contact.
 */
package com.obvalin.rongtalk.activity;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.obvalin.rongtalk.utils.ContactUtils;

/**
 * What the group screens share about a group's details: the limit on a group's name and the
 * way to a member's contact details.
 */
public class GroupInfoFragment {
    /** The longest group name, the same limit as a nickname's. */
    public static final int MAX_GROUP_NAME_LENGTH = 25;

    /**
     * Keeps the edited group name within MAX_GROUP_NAME_LENGTH characters: what is typed or
     * pasted past it is cut off.
     */
    public static TextWatcher getGroupNameTextWatcher(final EditText editText) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Deleting the excess changes the text and fires afterTextChanged again, where the
                // length is now within the limit and nothing more happens; pasting 30 characters
                // keeps the first 25.
                if (s.length() > MAX_GROUP_NAME_LENGTH) {
                    s.delete(MAX_GROUP_NAME_LENGTH, s.length());
                    // The cursor is moved to the end, since the deletion may have removed the
                    // place where it stood.
                    editText.setSelection(s.length());
                }
            }
        };
    }

    /**
     * Opens the contact that holds the number; nothing opens for a number no contact holds.
     */
    public static void viewContactDetail(Activity activity, String number) {
        ContactUtils.showSystemContact(activity, number);
    }
}
