/*
 * Turns numeric action codes into contact-screen actions with localized titles and decides which
 * actions a given contact detail offers. getOperation(wrapper) reads flags from a
 * ContactDetailWrapper and returns Operation objects in display order. Each object's getTitle maps
 * its code to a string resource through getTitleResId and resolves it with App's context.
 */
package com.obvalin.rongtalk.ui.contact;

import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.controller.ContactDetailWrapper;
import com.jalvezo.rongxin.R;

import java.util.ArrayList;
import java.util.List;

public class Operation {
    /**
     * Codes 0 to 9; getTitleResId has one case for each, so any new code needs a matching case
     * there to get a title.
     */
    public static final int FAVORITE_CONTACT        = 0;
    public static final int FAVORITE_CANCEL_CONTACT = 1;
    public static final int SHARE_CONTACT           = 2;
    public static final int ADD_BLACKLIST           = 3;
    public static final int REMOVE_BLACKLIST        = 4;
    public static final int CREATE_CONTACT          = 5;
    public static final int ADD_EXIST_CONTACT       = 6;
    public static final int DELETE_CALL_LOG         = 7;
    public static final int DELETE_CONTACT          = 8;
    public static final int CREATE_GROUP            = 9;

    /**
     * The -1 start value is always overwritten by the only constructor, which accepts any int
     * without checking it.
     */
    private int operation = -1;

    public Operation(int ops) {
        operation = ops;
    }

    public int getOperation() {
        return operation;
    }

    /**
     * For a code outside 0 to 9 the id stays -1, and getString then throws
     * Resources.NotFoundException.
     */
    public String getTitle() {
        return App.getContext().getString(getTitleResId());
    }

    private int getTitleResId() {
        int resId = -1;
        switch (operation) {
            case FAVORITE_CONTACT:
                resId = R.string.rt_favorite_contact;
                break;
            case FAVORITE_CANCEL_CONTACT:
                resId = R.string.rt_favorite_contact_cancel;
                break;
            case SHARE_CONTACT:
                resId = R.string.rt_share_contact;
                break;
            case ADD_BLACKLIST:
                resId = R.string.rt_join_blacklist;
                break;
            case REMOVE_BLACKLIST:
                resId = R.string.rt_remove_blacklist;
                break;
            case CREATE_CONTACT:
                resId = R.string.rt_new_contacts;
                break;
            case ADD_EXIST_CONTACT:
                resId = R.string.rt_add_to_exist_contact;
                break;
            case DELETE_CALL_LOG:
                resId = R.string.rt_delete_calllogs;
                break;
            case DELETE_CONTACT:
                resId = R.string.rt_delete_contact;
                break;
            case CREATE_GROUP:
                resId = R.string.rt_create_group;
                break;
        }
        return resId;
    }

    /**
     * Order sets the display order. A multi-call record gets exactly create group, then delete
     * call log. Otherwise entries are added as share, then create and add-to-existing as a pair,
     * one blacklist action, delete contact, and delete call log. Since one blacklist action is
     * always added, this branch never returns an empty list. The wrapper must be non-null.
     */
    public static List<Operation> getOperation(ContactDetailWrapper wrapper) {
        List<Operation> list = new ArrayList<Operation>(10);
        if (wrapper.isMultiCall()) {
            list.add(new Operation(CREATE_GROUP));
            list.add(new Operation(DELETE_CALL_LOG));
        } else {
            if (wrapper.isShareEnable()) {
                list.add(new Operation(SHARE_CONTACT));
            }

            if (wrapper.isCreateContactEnable()) {
                list.add(new Operation(Operation.CREATE_CONTACT));
                list.add(new Operation(Operation.ADD_EXIST_CONTACT));
            }

            // Exactly one of the two blacklist actions is added, chosen by the contact's current
            // blacklist state.
            if (wrapper.isBlackList()) {
                list.add(new Operation(REMOVE_BLACKLIST));
            } else {
                list.add(new Operation(ADD_BLACKLIST));
            }

            if (wrapper.isDeleteContactEnable()) {
                list.add(new Operation(DELETE_CONTACT));
            }

            if (wrapper.isCallLog()) {
                list.add(new Operation(DELETE_CALL_LOG));
            }
        }

        return list;
    }
}
