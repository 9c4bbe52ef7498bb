/*
 * Works with the system contacts provider: it pulls a lookup key out of a contact URI, sends
 * insert-or-edit intents limited to this app's own package, and opens a contact card.
 * showSystemContact resolves a number through the ContactsDataGlobal cache. It then views a stored
 * contact by its lookup URI, or, for a public common entry, builds an encoded lookup URI that
 * carries the name, number and area as JSON.
 */
package com.obvalin.rongtalk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.data.Area;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.ui.contact.ContactData;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ContactUtils {

    public static int getContactDataType(ContactData data) {
        int type = -1;
        if (data != null) {
            // 暂无类型映射，始终返回-1
            switch(data.getType()) {
            default:
                break;
            }
        }
        
        return type;
    }
    
    public static void newContact(Context context) {
        newContact(context, null);
    }
    
    public static void newContact(Context context, String number) {

    }
    
    public static void newContactForResult(Activity activity, String number, int requestCode) {

    }
    
    public static void editContact(Context context, String number, long contactId) {

    }
    public static void addExistContact(Context context, String number) {
        if (context == null) {
            NLog.e("ContactUtils", "context is null");
            return;
        }
        // setPackage limits which activities can handle this insert-or-edit intent to ones in this
        // app's own package.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(Contacts.CONTENT_ITEM_TYPE);

        intent.setPackage(context.getPackageName());
        // A non-empty number is prefilled as a mobile phone; otherwise the editor opens without a
        // phone.
        if (!TextUtils.isEmpty(number)) {
            NLog.i("ContactUtils", "number : " + number);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, CommonDataKinds.Phone.TYPE_MOBILE);
        }

        context.startActivity(intent);
    }
    
    public static void addExistContactForResult(Activity activity, String number, int requestCode) {
        if (activity == null) {
            NLog.e("ContactUtils", "context is null");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(Contacts.CONTENT_ITEM_TYPE);

        intent.setPackage(activity.getPackageName());
        if (!TextUtils.isEmpty(number)) {
            NLog.i("ContactUtils", "number : " + number);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, CommonDataKinds.Phone.TYPE_MOBILE);
        }

        // Uses the same intent as addExistContact, but the result returns to the activity under
        // requestCode.
        activity.startActivityForResult(intent, requestCode);
    }
    
    public static void editContactForResult(Activity activity, String number, long contactId, int requestCode) {

    }
    
    public static void addNumberToContact(Activity activity, String number, String defaultName, long contactId, int requestCode) {

    }
    //convert the URI to the lookupKey.
    public static String getLookupKey(Uri uri) {
        if (uri == null) {
            return null;
        }
        List<String> seg = uri.getPathSegments();
        if (seg == null || seg.isEmpty() ||seg.size() < 3) {
            return null;
        }
        NLog.d("ContactUtils", Arrays.toString(seg.toArray()));
        return Uri.encode(seg.get(2));
    }

    /**
     * Builds a lookup URI for a contact that is not stored in the provider. The JSON fragment
     * holds the display name, a name source of 20 and one phone entry with type 0 and the area as
     * its label, under the path "encoded" with a directory parameter of Long.MAX_VALUE. Any
     * failure returns null.
     */
    private static Uri buildLookupUri(String name, String number, String location) {
        Uri uri = null;
        try {
            JSONObject phoneV2 = new JSONObject()
                    .put(CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            new JSONObject()
                                    .put(CommonDataKinds.Phone.NUMBER, number)
                                    .put(CommonDataKinds.Phone.TYPE, 0)
                                    .put(CommonDataKinds.Phone.LABEL, location));

            String json = new JSONObject()
                    .put(Contacts.DISPLAY_NAME, name)
                    .put(Contacts.DISPLAY_NAME_SOURCE, 20)// PHONE
                    .put(Contacts.CONTENT_ITEM_TYPE,
                            phoneV2).toString();

            uri = Contacts.CONTENT_LOOKUP_URI.buildUpon()
                    .appendPath("encoded")
                    .appendQueryParameter("directory",
                            String.valueOf(Long.MAX_VALUE))
                    .encodedFragment(json).build();
        } catch (Exception e) {
        }
        return uri;
    }
    
    public static void showContactForLookup(Context context, String receiverLookupKey) {
        if (context == null || TextUtils.isEmpty(receiverLookupKey)) {
            NLog.e("ContactUtils", "showContactForLookup context or lookupKey is null");
            return;
        }
        // The contact is null if the key is not cached, and it is passed on as is.
        ContactsAbstract contact = ContactsDataGlobal.instance().getContactsByLookupKey(receiverLookupKey);
        showContact(context, contact);
    }
    
    public static void showContact(Context context, ContactsAbstract contact) {

    }
    public static void showContact(Context context, String number) {

    }
    
    public static void showSystemContact(Context context, String number) {
        NLog.i("ContactUtils", "number is" + number);
        // The number is converted to international form before the cache lookup.
        number = NgccTextUtils.getInternationalNumber(number);
        NLog.i("ContactUtils", "number is" + number);
        ContactsAbstract receiver = ContactsDataGlobal.instance().getFirstContactByNumber(number);
        // context is checked only after the lookup; a number with no cached contact opens nothing.
        if (context == null || receiver == null) {
            NLog.e("ContactUtils", "showContact context or contact is null");
            return;
        }
        // 读取归属地
        Uri uri;
        if (receiver.getIsPublicCommon()) {
            // A public common entry is shown from its first phone, so it must have at least one.
            // That phone's national number is used for the area search.
            number = receiver.getPhones().get(0).getPhoneNumber().nationalNumber();
            String location = Area.search(number);
            if (TextUtils.isEmpty(location)) {
                location = context.getString(R.string.rt_unknown);
            }
            uri = buildLookupUri(receiver.getName(), number, location);
        } else {
            Long contactId = receiver.getContactId();
            // A missing or non-positive id falls back to a URI built from the lookup key alone;
            // otherwise getLookupUri combines the id and the key.
            if (contactId == null || contactId <= 0) {
                uri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, receiver.getLookUpKey());
            } else {
                uri = Contacts.getLookupUri(contactId, receiver.getLookUpKey());
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets this start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
