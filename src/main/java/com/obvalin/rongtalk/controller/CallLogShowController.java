/*
 * Builds the ContactDetailWrapper shown beside a selected call log entry;
 * ContactBaseController.updateData runs it on a new thread. For a single call, the number is
 * looked up in the system PhoneLookup table. If a contact matches, its data is loaded through
 * loadContactData; otherwise a phone-only map is built from public-account data or from an area
 * label. After that, up to ITEM_LIMIT merged call log rows and the starred flag are attached. For
 * a group call, only RCS call log rows for the number are attached.
 */
package com.obvalin.rongtalk.controller;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.dao.CallLogComparator;
import com.obvalin.rongtalk.dao.ContactDataLoaderUtil;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.data.Area;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.ui.contact.ContactData;
import com.obvalin.sdk.utils.Closeables;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.data.CallLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscriber;

/**
 * 通话记录右边contact详情显示工具
 *
 */
public class CallLogShowController<T> extends ContactBaseController<T>{

    /**
     * Caps each call log source query and also the final merged list.
     */
    private static final int ITEM_LIMIT = 7;
    private String number;
    /**
     * Selects the group-call builder instead of the single-call builder.
     */
    private boolean multiCall;

    public CallLogShowController(Context context, String number, boolean multiCall) {
        super(context);
        this.number = number;
        this.multiCall = multiCall;
    }

    /**
     * Runs on the background thread that ContactBaseController.createDataObservable subscribes on.
     */
    @Override
    protected void onNext(Subscriber<? super ContactDetailWrapper> subscriber) {
        subscriber.onNext(buildWrapper(mContext, number, multiCall));
    }

    private ContactDetailWrapper buildWrapper(Context context, String number, boolean multiCallFlag) {
        return multiCallFlag ?
                buildMultiCallWrapper(context, number) : buildSingleCallWrapper(context, number);
    }

    /**
     * The (Uri, String, boolean) constructor leaves the directory, vcard and userProfile flags
     * false, so isContact here is true exactly when a lookup key was found. attachCallLogs reads
     * wrapper.getNumbers(), which only setContactMap fills, so the contact map must be attached
     * first.
     */
    private ContactDetailWrapper buildSingleCallWrapper(Context context, String number) {
        NLog.i("CallLogShowController", "getSingleCallWrapper number : " + number);
        long start = System.currentTimeMillis();
        String lookupKeys = queryLookupKey(context, number);
        // A null or empty lookup key gives a null URI, which sends the wrapper down the stranger
        // path.
        Uri lookupUri = TextUtils.isEmpty(lookupKeys) ? null :
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKeys);
        ContactDetailWrapper wrapper = new ContactDetailWrapper(lookupUri, number, false);
        if(wrapper.isContact()) {
            loadContactData(context, wrapper);
        } else {
            attachContactMap(context, wrapper);
        }
        attachCallLogs(context, wrapper);
        wrapper.setStarred(ContactDataLoaderUtil.isStarred(context, wrapper.getLookupUri()));
        long duration = System.currentTimeMillis() - start;
        NLog.i("CallLogShowController", "getSingleCallWrapper duration : " + duration);
        return wrapper;
    }

    private ContactDetailWrapper buildMultiCallWrapper(Context context, String number) {
        NLog.i("CallLogShowController", "getMultiCallWrapper number : " + number);
        long start = System.currentTimeMillis();
        // The cast picks the (Uri, String, boolean) constructor over the (String, String, boolean)
        // vCard constructor, because a bare null would be ambiguous.
        ContactDetailWrapper wrapper = new ContactDetailWrapper((Uri)null, number, true);
        List<CallLog> allCallLog = new ArrayList<>(ITEM_LIMIT);
        List<CallLog> rcsCallLog = CallLogDetailController.getRcsCallLog(context,
                new String[]{number}, ITEM_LIMIT);
        allCallLog.addAll(rcsCallLog);
        // No contact map is set for group calls, so getNumbers stays empty and the display name
        // stays null; only RCS rows are shown.
        wrapper.setCallLog(rcsCallLog);
        long duration = System.currentTimeMillis() - start;
        NLog.i("CallLogShowController", "getMultiCallWrapper duration : " + duration);
        return wrapper;
    }

    /**
     * Returns the lookup key of the first PhoneLookup match, or null when there is no row.
     * Uri.encode escapes characters such as '+' and '#' so they stay part of the path segment.
     */
    private String queryLookupKey(Context context, String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
        try {
            if(cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            // Runs on both the early return and the fall-through, so the cursor is closed either
            // way.
            Closeables.closeCursor(cursor);
        }
        return null;
    }


    /**
     * Each source returns at most ITEM_LIMIT rows, so the merged list holds at most 14. After
     * sorting, it is cut to the first 7. Example: 4 RCS rows plus 6 telephone rows give 10, of
     * which 7 are kept.
     */
    private void attachCallLogs(Context context, ContactDetailWrapper wrapper) {
        List<CallLog> callLogList = new ArrayList<>(ITEM_LIMIT * 2);
        String[] numbers = wrapper.getNumbers();
        List<CallLog> rcsCallLog = CallLogDetailController.getRcsCallLog(context, numbers, ITEM_LIMIT);
        callLogList.addAll(rcsCallLog);
        List<CallLog> telCallLog = CallLogDetailController.getTelephoneCallLog(context, numbers, ITEM_LIMIT);
        callLogList.addAll(telCallLog);
        Collections.sort(callLogList, new CallLogComparator());
        // When the size equals ITEM_LIMIT, the sublist covers the whole list, so the result is the
        // same either way.
        if(callLogList != null && callLogList.size() >= ITEM_LIMIT) {
            wrapper.setCallLog(callLogList.subList(0, ITEM_LIMIT));
        } else {
            wrapper.setCallLog(callLogList);
        }
    }

    /**
     * Used for numbers with no matching contact. A public-account entry is tried first; if that
     * leaves no phone entry, one is created from the call's number with its area label, or with
     * the rt_unknown string when the area search returns empty. This keeps the phone list
     * non-empty, so setContactMap always derives at least one number.
     */
    private void attachContactMap(Context context, ContactDetailWrapper wrapper) {
        Map<String, List<ContactData>> map = new HashMap<>();
        attachContactByNumber(context, wrapper.getNumber(), map);
        List<ContactData> phones;
        if(map.containsKey(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
            phones = map.get(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        } else {
            phones = new ArrayList<>(1);
        }
        if(phones.isEmpty()) {
            String label = Area.search(wrapper.getNumber());
            if(TextUtils.isEmpty(label)) {
                label = context.getString(R.string.rt_unknown);
            }
            ContactData data = new ContactData(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    wrapper.getNumber(), label);
            phones.add(data);
        }
        map.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phones);
        wrapper.setContactMap(map);
    }

    /**
     * Only the first contact that ContactsDataGlobal finds for the number is checked. If it is a
     * public account with at least one phone, a name entry and a phone entry are added; otherwise
     * the map is left untouched.
     */
    private void attachContactByNumber(Context context, String number,
                                        Map<String, List<ContactData>> map) {
        // 根据号码查找相应的公共号
        ContactsAbstract pubc = ContactsDataGlobal.instance().getFirstContactByNumber(number);
        if(pubc != null && pubc.getIsPublicCommon() && pubc.getPhones() != null
                && !pubc.getPhones().isEmpty()) {
            List<ContactData> nameList = new ArrayList<ContactData>(1);
            nameList.add(new ContactData(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, pubc.getName()));
            map.put(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, nameList);
            List<ContactData> phoneList = new ArrayList<ContactData>(1);
            String label = Area.search(number);
            if(TextUtils.isEmpty(label)) {
                label = context.getString(R.string.rt_unknown);
            }
            phoneList.add(new ContactData(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    number, label));
            map.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phoneList);
        }
    }
}
