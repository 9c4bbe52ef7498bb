/*
 * Handles contact actions started from the UI: starring a contact, adding or removing numbers on
 * the block list, copying text, deleting call logs and placing single or multi-party calls.
 * Numbers are resolved to contacts through the shared ContactsDataGlobal cache. Each blocked phone
 * is stored in international form when one exists, or as given otherwise. Block-list and call-log
 * changes first show a confirmation dialog, except removeBlackList. Block-list writes then run on
 * App.asyncHandler and end with a toast.
 */
package com.obvalin.rongtalk.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.common.widget.dialog.ConfirmDialog;
import com.android.common.widget.dialog.ListDialog;
import com.obvalin.ngcc.logic.option.OptionUtils;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.data.CallLogCache;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.provider.Urcs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactOperationUtil {

    /**
     * Callback for deleteCallLog: onConfirm runs after the logs are deleted, and onCancel runs
     * when the negative button is pressed.
     */
    public static interface OperationInterfaceListener {
        public void onConfirm();
        
        public void onCancel();
    }
    
    /**
     * 添加或取消个人联系人收藏
     * @param context
     * @param lookupKey
     * @param favorite
     */
    public static void favoriteContact(Context context, String lookupKey, boolean favorite) {
        if (context == null || TextUtils.isEmpty(lookupKey)) {
            NLog.d("ContactOperationUtil", "favoriteContact context or lookupKey is null");
            return;
        }
        // A contact missing from the cache is only logged, and the update still goes ahead using
        // the lookup key alone.
        ContactsAbstract contactData = ContactsDataGlobal.instance().getContactsByLookupKey(lookupKey);
        if (contactData == null) {
            NLog.d("ContactOperationUtil", "contact data global no contain lookupKey:" + lookupKey);
        }
        
        long contactId = -1;
        if (contactData != null && contactData.getContactId() !=null) {
            contactId = contactData.getContactId();
        }
        
        Uri lookupUri = null;
        // With a known id, the contact id is appended after the lookup key; for example, key "abc"
        // and id 42 give .../lookup/abc/42. Without an id, only .../lookup/abc is used.
        if (contactId!= -1) {
            lookupUri = ContentUris.withAppendedId(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,lookupKey), contactId);
        } else {
            lookupUri =Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        }
        ContentValues values = new ContentValues();
        // STARRED is written as 1 when starring and 0 when unstarring.
        values.put(ContactsContract.Contacts.STARRED, favorite ? 1 : 0);
        context.getContentResolver().update(lookupUri, values, null, null);
    }
    
    /**
     * 
     * @param activity
     * @param number
     */
    public static void addBlackList(Activity activity, final String[] number) {
        if (activity == null || activity.isFinishing() || number == null || number.length == 0) {
            NLog.d("ContactOperationUtil", "addBlackList activity is finishing or args is null");
            return;
        }
        
        final List<String> blackNumbers = new ArrayList<String>();
        // Holds the ids of contacts already handled, so a contact reached through several of its
        // numbers is named and listed only once.
        Set<Long> includeIds = new HashSet<Long>();
        StringBuffer buffer = new StringBuffer();
        // build black names and numbers
        for (int i = 0; i < number.length; i++) {
            // The separator goes before every entry after the first, so the message reads as a
            // name or raw number per entry, joined by 、.
            if (buffer.length() > 0 ) {
                buffer.append("、");
            }
            ContactsAbstract contactData = ContactsDataGlobal.instance().getFirstContactByNumber(number[i]);
            // A known contact has every one of its phones blocked, not only the number passed in.
            // For example, two numbers where the first belongs to a contact with two phones and
            // the second is unknown give a message with the contact's name, then the raw number,
            // and three entries in blackNumbers.
            if (contactData != null && !includeIds.contains(contactData.getContactId())) {
                buffer.append(contactData.getName());
                includeIds.add(contactData.getContactId());
                // add all numbers for the contact. 
                for (int j = 0, count = contactData.getPhones().size(); j < count; j++) {
                    String phoneNumber = contactData.getPhones().get(j).getPhoneNumber().internationalNumber();
                    if (TextUtils.isEmpty(phoneNumber)) {
                        phoneNumber = contactData.getPhones().get(j).getPhoneNumber().toString();
                    }
                    blackNumbers.add(phoneNumber);
                }
            }
            if (contactData == null) {
                buffer.append(number[i]);
                // An unknown number is converted to international form; if that gives nothing, the
                // raw string is stored.
                String phoneNumber = NgccTextUtils.getInternationalNumber(number[i]);
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneNumber = number[i];
                }
                blackNumbers.add(phoneNumber);
            }
        }
        
        String numberInfo = buffer.toString();
        buffer.setLength(0);
        
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setTitle(R.string.rt_add_to_blacklist);
        dialog.setMessage(activity.getString(R.string.rt_add_black_list_note, numberInfo));
        dialog.setPositiveButton(R.string.rt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The inserts run on the async handler so the click returns at once. blackNumbers
                // was fully built before the dialog was shown.
                App.asyncHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Context context = App.getContext();
                        for (String number : blackNumbers) {
                            Urcs.BlackNumber.insert(context, number);
                        }
                        
                        Toast.makeText(context, R.string.rt_add_contact_to_blacklist, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        dialog.setNegativeButton(R.string.rt_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
    
    public static void removeBlackList(final String[] numbers) {
        if (numbers == null || numbers.length == 0) {
            NLog.e("ContactOperationUtil", "removeBlackList args is null");
            return;
        }
        // The toast appears after the deletes whatever their results, unlike
        // removeNumberFromBlackList, which checks the count.
        App.asyncHandler().post(new Runnable() {
            @Override
            public void run() {
                Context context = App.getContext();
                for (String number : numbers) {
                    Urcs.BlackNumber.delete(context, number);
                }
                Toast.makeText(context, R.string.rt_remove_contact_from_blacklist, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * remove number from black list. show a dialog to notice you delete number or contact.
     * @param activity
     * @param number
     */
    public static void removeNumberFromBlackList(Activity activity, final String number) {
        // The activity itself serves as the context for the later deletes and toast.
        final Context appContext = activity;
        final ContactsAbstract contact = ContactsDataGlobal.instance().getFirstContactByNumber(number);
        String name = number;
        if (contact != null) {
            name = contact.getName();
        }
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setTitle(name);
        dialog.setMessage(R.string.rt_confirm_remove_someone_from_blacklist);
        dialog.setPositiveButton(R.string.rt_ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.asyncHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        int deleteCount = 0;
                        // For a matched contact, every phone is deleted and the removed rows are
                        // summed. The success toast appears only when the total is above zero.
                        if (contact != null) {
                            for (ContactsAbstract.ContactPhone cp : contact.getPhones()) {
                                String phoneNumber = cp.getPhoneNumber().internationalNumber();
                                if (TextUtils.isEmpty(phoneNumber)) {
                                    phoneNumber = cp.getPhoneNumber().toString();
                                }
                                deleteCount += Urcs.BlackNumber.delete(appContext, phoneNumber);
                            }
                        } else {
                            deleteCount = Urcs.BlackNumber.delete(appContext, number);                            
                        }
                        Toast.makeText(appContext, (deleteCount > 0 ? R.string.rt_remove_contact_from_blacklist : R.string.rt_failed_to_remove_contact_from_blacklist), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        dialog.setNegativeButton(R.string.rt_cancel, null);
        dialog.show();
    }
    
    /**
     * 复制到剪贴板
     * @param activity
     * @param text
     */
    public static void copyToClipboard(Activity activity, final CharSequence text, final String name) {
        // Nothing is shown for a finishing activity or empty text.
        if (activity == null || activity.isFinishing() ||TextUtils.isEmpty(text)) {
            return;
        }
        List<ListDialog.Item> dialogItems = new ArrayList<ListDialog.Item>(1);
        dialogItems.add(new ListDialog.Item(0, activity.getString(R.string.rt_copy_to_clipboard)));
        final ListDialog dialog = new ListDialog(activity);
        // The title falls back to the text being copied when no name is given.
        dialog.setTitle(name==null?text:name);
        dialog.setItems(dialogItems, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has a single item at position 0, so a click there copies the text and
                // confirms; any click closes the dialog.
                if (position == 0) {
                    RongTalkUtils.copyText(activity, text);
                    Toast.makeText(activity, activity.getString(R.string.rt_copy_to_clipboard_success), Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        }).create();
        dialog.show();
    }
    
    public static void deleteCallLog(Activity activity, final String[] number, final OperationInterfaceListener listener) {
        if (activity == null || activity.isFinishing() || number == null || number.length == 0) {
            return;
        }

        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setTitle(R.string.rt_delete_calllogs);
        dialog.setMessage(R.string.rt_clear_all_call_log_confirm);
        dialog.setPositiveButton(activity.getString(R.string.rt_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The logs are deleted before the dialog closes and the listener is notified.
                // listener must not be null, because both buttons call it without a check.
                CallLogCache.deleteCallLog(number);
                dialog.dismiss();
                listener.onConfirm();
            }
        });
        dialog.setNegativeButton(activity.getString(R.string.rt_cancel), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();                
                listener.onCancel();
            }
        });
        dialog.show();
    }
    
    /**
     * 发起单聊（语音通话）
     * @param context
     * @param number
     */
    public static void singleCall(final Context context, final String number) {
        singleCall(context, number, false);
    }
    
    /***
     * 发起单聊
     * @param context
     * @param number
     * @param showOptionMenu 当前未使用
     */
    public static void singleCall(final Context context, final String number, boolean showOptionMenu) {
        if (!TextUtils.isEmpty(number)) {
            // The call is placed whenever the number is non-empty, whether or not the user is
            // registered.
            TelephoneUtils.callCS(context, number);
            if (LoginState.isRegistered() && OptionUtils.showOptionIcon(number)) {
            }
        }
    }
    
    /**
     * 发起群聊（语音、群聊天）
     * @param context
     * @param number
     */
    public static boolean multiVoiceCall(Context context, String number) {
        if (!TextUtils.isEmpty(number)) {
            // Multi-party calls need a registered login; otherwise a toast explains why and false
            // is returned. An empty number returns false with no toast.
            if (LoginState.isRegistered()) {
                TelephoneUtils.callInCallUI(number, true, true);
                return true;
            } else {
                Toast.makeText(context, R.string.rt_canot_call_multi_because_un_register, Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }
    
    public static boolean multiVoiceCall(Context context, String[] numbers) {
        if (numbers == null) {
            return false;
        }
        // Numbers are joined with commas, so {"100","200"} becomes "100,200". An empty array joins
        // to an empty string and so returns false.
        return multiVoiceCall(context, TextUtils.join(",", numbers));
    }

    
}
