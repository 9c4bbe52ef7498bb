/*
 * Loads call history for either one number or all phone numbers of a contact found by lookup key.
 * It merges rows from the system call log with rows from the RCS call log provider, sorts them
 * with CallLogComparator and trims the result to a limit when one is given. updateData runs the
 * load on the io scheduler and delivers the list on the App.mainHandler() thread, then pushes it
 * into a PublishSubject. A PublishSubject replays nothing, so callers must subscribe before
 * calling updateData. The static getCallLog, getTelephoneCallLog and getRcsCallLog are also used
 * directly by CallLogShowController.
 */
package com.obvalin.rongtalk.controller;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.dao.CallLogComparator;
import com.obvalin.rongtalk.data.CallLogCache;
import com.obvalin.rongtalk.utils.SqlUtils;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.CallLogContentProvider;
import com.quavora.ucp.CallLogDao;
import com.quavora.ucp.data.BlackNumberCache;
import com.quavora.ucp.data.CallLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * 通话记录详情控制器
 *
 */
public class CallLogDetailController<T> {

    private Context context;
    private String keyOrNumber;//联系人的lookup key 或者 通话记录的number
    private boolean isNumber;//True:号码 False:联系人lookup key
    /**
     * Passed to getCallLog as hasRcs; when true, the system telephone log is not queried and only
     * RCS rows are returned.
     */
    private boolean isMulti;//是否群聊
    /**
     * Receives one list per finished updateData call; late subscribers miss earlier lists.
     */
    private PublishSubject<List<CallLog>> subject;
    /**
     * Holds only the most recent subscribe result, so a second subscribe overwrites the first and
     * unsubscribe then releases only the newer one.
     */
    private Subscription subscription;
    private static final String[] callLogKeys = new String[] {
            "NUMBER",
            "TYPE",
            "DATE",
            "DURATION"
    };
    /**
     * Projection for the system Calls query; the rows are turned into CallLog objects by
     * CallLogCache.readTelephoneCursor.
     */
    private static final String[] callLogColumns = new String[]{
            Calls._ID,
            Calls.NUMBER,
            Calls.TYPE,
            Calls.DATE,
            Calls.DURATION
    };
    /**
     * DATA1 is the only column and is read at index 0; for rows of the phone MIME type it holds
     * the phone number.
     */
    private static final String[] phoneDataColumns = {
            ContactsContract.Data.DATA1
    };


    public CallLogDetailController(Context context, String keyOrNumber, boolean isNumber, boolean isMulti) {
        this.context = context;
        this.keyOrNumber = keyOrNumber;
        this.isNumber = isNumber;
        this.isMulti = isMulti;
        subject = PublishSubject.create();
    }

    public PublishSubject getSubject() {
        return subject;
    }

    /**
     * Must be called before updateData, since the subject does not replay lists emitted earlier.
     */
    public void subscribe(Action1<? super T> onNext) {
        subscription = getSubject().subscribe(onNext);
    }

    public void unsubscribe() {
        if(subscription != null) {
            subscription.unsubscribe();
        }
    }

    /**
     * -1 means no trimming, because getCallLog only cuts the merged list when limit is positive.
     */
    public void updateData() {
        updateData(-1);
    }

    /**
     * Each call starts an independent load; its own Subscription is not kept, so unsubscribe
     * cannot stop a load that is already running.
     */
    public void updateData(int limit) {
        Observable<List<CallLog>> callLogListObservable = createCallLogObservable(limit);
        callLogListObservable.subscribe(new Action1< List<CallLog> >(){
            @Override
            public void call(List<CallLog> list) {
                NLog.i("CallLogDetailController", "updateData call threadId : " + Thread.currentThread().getId());
                NLog.i("CallLogDetailController", "updateData call list size : " + list.size());
                subject.onNext(list);
            }
        });
    }

    /**
     * Observable.create defers loadCallLogs until subscription; subscribeOn(io) keeps the provider
     * queries off the main thread, and observeOn moves delivery to the main handler's thread.
     */
    private Observable< List<CallLog> > createCallLogObservable(final int limit) {
        return Observable.create(new Observable.OnSubscribe< List<CallLog> >() {
            @Override
            public void call(Subscriber< ? super List<CallLog>> subscriber) {
                NLog.i("CallLogDetailController", "getData observable threadId : " + Thread.currentThread().getId());
                subscriber.onNext(loadCallLogs(context, keyOrNumber, isNumber, isMulti, limit));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.handlerThread(App.mainHandler()));
    }


    private List<CallLog> loadCallLogs(Context context, String keyOrNumber, boolean isNumber, boolean isMulti, int limit) {
        NLog.i("CallLogDetailController", " loadCallLogs keyOrNumber : " + keyOrNumber + " isNumber : " + isNumber);
        String[] numbers = resolveNumbers(context, keyOrNumber, isNumber);
        return getCallLog(context, numbers, isMulti, limit);
    }

    private String[] resolveNumbers(Context context, String keyOrNumber, boolean isNumber) {
        // A direct number is used as given, while numbers taken from a contact are converted by
        // getInternationalNumber.
        String[] numbers = isNumber ? new String[]{keyOrNumber} : queryContactNumbers(context, keyOrNumber);
        return numbers;
    }

    /**
     * Queries the Data rows that belong to the lookup key and have the phone MIME type, converting
     * each number to international form. It returns null when the cursor is null or already
     * closed, and getCallLog treats that as "no numbers". For example, a contact with two phone
     * rows yields a two-element array.
     */
    private String[] queryContactNumbers(Context context, String contactKey) {
        String[] args = new String[]{contactKey, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                phoneDataColumns,
                ContactsContract.Data.LOOKUP_KEY + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? ",
                args, null);
        String[] numbers = null;
        if(cursor != null && !cursor.isClosed()) {
            // The array is sized to the row count so that toArray can fill it in place when the
            // list has the same length.
            numbers = new String[cursor.getCount()];
            List<String> cursorList = new ArrayList<>(numbers.length);
            String number;
            while(cursor.moveToNext()) {
                number = cursor.getString(0);
                number = NgccTextUtils.getInternationalNumber(number);
                cursorList.add(number);
            }
            cursor.close();
            numbers = cursorList.toArray(numbers);
        }
        return numbers;
    }

    /**
     * Returns an empty list when numbers is null or empty, or when
     * BlackNumberCache.containBlackNumber reports the numbers. Each source is queried with the
     * same limit, then the rows are merged, sorted and cut again. Example: with limit 5, five
     * telephone rows plus five RCS rows give ten, and after sorting the first five are kept.
     */
    public static List<CallLog> getCallLog(Context context, String[] numbers, boolean hasRcs, int limit) {
        NLog.i("CallLogDetailController", " getCallLog numbers : " + numbers + " isMulti : " + hasRcs);
        List<CallLog> result = new ArrayList<>();
        if(numbers == null || numbers.length == 0 || BlackNumberCache.containBlackNumber(numbers)) {
            return result;
        }
        if(!hasRcs) {
            List<CallLog> telCallLog = getTelephoneCallLog(context, numbers, limit);
            NLog.i("CallLogDetailController", " getCallLog telCallLog size : " + telCallLog.size());
            result.addAll(telCallLog);
        }
        List<CallLog> rcsCallLog = getRcsCallLog(context, numbers, limit);
        NLog.i("CallLogDetailController", " getCallLog rcsCallLog size : " + rcsCallLog.size());
        result.addAll(rcsCallLog);
        // Both sources are ordered separately by their own queries, so the combined list needs one
        // shared ordering before it is trimmed.
        Collections.sort(result, new CallLogComparator());
        if(result.size() > 0 && limit > 0) {
            int max = result.size() > limit ? limit : result.size();
            // subList returns a view backed by the merged list rather than a new list.
            result = result.subList(0, max);
        }
        return result;
    }

    /**
     * 从系统通话记录表中查询
     */
    public static List<CallLog> getTelephoneCallLog(final Context context, final String[] numbers, int limit) {
        if(numbers != null) {
            NLog.i("CallLogDetailController", "getTelephoneCallLog numbers : " + numbers + ", limit : " + limit);
        }
        List<CallLog> result = new ArrayList<>();
        // Numbers are matched as given through SqlUtils.queryOrForTelephone. The limit is passed
        // to SqlUtils.appendLimit together with the date-descending sort order, since this query
        // call has no separate limit argument.
        if(numbers != null && numbers.length != 0) {
            String selection = SqlUtils.queryOrForTelephone(numbers);
            String sortOrder = "date COLLATE LOCALIZED DESC ";
            sortOrder = SqlUtils.appendLimit(sortOrder, limit);
            Cursor cursor = context.getContentResolver()
                    .query(Calls.CONTENT_URI, callLogColumns, selection, null, sortOrder);
            if(cursor != null && !cursor.isClosed()) {
                while(cursor.moveToNext()) {
                    // Rows for which readTelephoneCursor returns null are skipped rather than
                    // added.
                    CallLog callLog = CallLogCache.readTelephoneCursor(cursor);
                    if(callLog != null) {
                        result.add(callLog);
                    }
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 从rcs通话记录表中查询
     */
    public static List<CallLog> getRcsCallLog(Context context, final String[] numbers, int limit) {
        if(numbers != null) {
            NLog.i("CallLogDetailController", "getRcsCallLog numbers : " + numbers + ", limit : " + limit);
        }
        List<CallLog> result = new ArrayList<CallLog>();
        if(numbers != null && numbers.length != 0) {
            // RCS rows are matched on the NUMBER column against the numbers in international form,
            // unlike the telephone query, which uses the raw numbers.
            final String selection = SqlUtils.queryOr(
                "NUMBER", SqlUtils.convertToInternationalNumber(numbers));
            String sortOrder = "DATE DESC ";
            sortOrder = SqlUtils.appendLimit(sortOrder, limit);
            Cursor cursor = context.getContentResolver()
                    .query(CallLogContentProvider.CONTENT_URI, CallLogDao.columns, selection, null, sortOrder);
            if(cursor != null && !cursor.isClosed()) {
                while(cursor.moveToNext()) {
                    // Rows that CallLog.readEntity cannot turn into an entity come back null and
                    // are skipped.
                    CallLog log = CallLog.readEntity(cursor);
                    if(log != null) {
                        result.add(log);
                    }
                }
                cursor.close();
            }
        }
        return result;
    }


}
