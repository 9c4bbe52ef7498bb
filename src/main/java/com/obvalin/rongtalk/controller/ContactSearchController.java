/*
 * Runs a contact keyword search away from the main thread and delivers the result on the app's
 * main handler thread. searchContact wraps queryContacts in a deferred Observable. queryContacts
 * reads the shared ContactsDataGlobal instance and falls back to an empty list when there is no
 * keyword or the contacts list is not loaded; in that last case it keeps the keyword in
 * pendingQuery.
 */
package com.obvalin.rongtalk.controller;

import android.content.Context;
import android.util.SparseArray;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.jalvezo.rongxin.R;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ContactSearchController {

    private final SparseArray<List<Integer>> indexCache = new SparseArray<List<Integer>>();

    private int titleColor;
    private String pendingQuery = "";

    public ContactSearchController(Context context) {
        titleColor = context.getResources().getColor(R.color.title_tab_select_color);
    }

    /**
     * Nothing runs at call time. Each subscription queries again on an io thread, emits exactly
     * one list (possibly empty) and then completes; the log here records the calling thread.
     */
    public Observable<List<ContactsAbstract>> searchContact(final String keyword) {
        NLog.i("ContactSearchController", " ----- searchContact -----" + Thread.currentThread().getId());
        return Observable.create(new Observable.OnSubscribe<List<ContactsAbstract>>() {
            @Override
            public void call(Subscriber<? super List<ContactsAbstract>> subscriber) {
                emitResult(subscriber);
            }

            public void emitResult(Subscriber<? super List<ContactsAbstract>> subscriber) {
                NLog.i("ContactSearchController", " ----- call -----" + Thread.currentThread().getId());
                List<ContactsAbstract> list = queryContacts(keyword);
                subscriber.onNext(list);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.handlerThread(App.mainHandler()));
    }

    private List<ContactsAbstract> queryContacts(String keyword) {
        List<ContactsAbstract> list = new ArrayList<ContactsAbstract>();
        if (keyword != null) {
            // A null contacts list means loading has not finished, so the result stays empty
            // rather than waiting for the data.
            if (ContactsDataGlobal.instance().getContactsList() == null) {
                pendingQuery = keyword;
                NLog.d("ContactSearchController", "data is not ready");
            } else {
                list = ContactsDataGlobal.instance().getMatchedContacts(keyword);
            }
        }
        return list;
    }
}
