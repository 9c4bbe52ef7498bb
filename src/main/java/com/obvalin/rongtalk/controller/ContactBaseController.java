/*
 * Base for controllers that build a ContactDetailWrapper off the main thread and publish it.
 * updateData creates an Observable that calls the subclass's onNext on a new thread, receives the
 * result on the App.mainHandler() thread and forwards it to mSubject. Callers should subscribe
 * first, since a PublishSubject does not replay. loadContactData is a shared helper: it fills a
 * wrapper's contact map from the wrapper's lookup URI and appends a public-account phone entry.
 */
package com.obvalin.rongtalk.controller;

import android.content.Context;
import android.provider.ContactsContract;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.dao.ContactDataLoaderUtil;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.ui.contact.ContactData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public abstract class ContactBaseController<T> {

    protected Context mContext;
    /**
     * Emits each wrapper produced by updateData; nothing is kept for late subscribers.
     */
    protected PublishSubject<ContactDetailWrapper> mSubject;
    /**
     * Only the latest subscribe result is held, so a second subscribe replaces the first.
     */
    protected Subscription mSubscription;

    public ContactBaseController(Context context){
        this.mContext = context;
        mSubject = PublishSubject.create();
    }

    public PublishSubject getSubject(){
       return mSubject;
    }

    public void subscribe(Action1<? super T> onNext) {
        mSubscription = getSubject().subscribe(onNext);
    }

    /**
     * Cancels only the subject subscription; a load started by updateData still runs to
     * completion.
     */
    public void unSubscribe() {
        if(mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    /**
     * Each call builds and subscribes a fresh Observable, so repeated calls run separate loads.
     */
    public void updateData(){
        Observable<ContactDetailWrapper> wrapperObservable = createDataObservable();
        wrapperObservable.subscribe(new Action1<ContactDetailWrapper>() {
            @Override
            public void call(ContactDetailWrapper wrapper) {
                NLog.i("ContactBaseController", "updateData call threadId : " + Thread.currentThread().getId());
                mSubject.onNext(wrapper);
            }
        });
    }

    /**
     * Uses Schedulers.newThread, so every updateData call gets its own thread rather than a pooled
     * io thread.
     */
    private Observable<ContactDetailWrapper> createDataObservable(){
        return Observable.create(new Observable.OnSubscribe<ContactDetailWrapper>() {
            @Override
            public void call(Subscriber< ? super ContactDetailWrapper> subscriber) {
                NLog.i("ContactBaseController", "getData observable threadId : " + Thread.currentThread().getId());
                // Whatever the subclass passes to subscriber.onNext reaches mSubject; onCompleted
                // follows once onNext returns.
                onNext(subscriber);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.handlerThread(App.mainHandler()));
    }

    /**
     * Called on the background thread; implementations build a wrapper and hand it to
     * subscriber.onNext.
     */
    protected abstract void onNext(Subscriber<? super ContactDetailWrapper> subscriber);

    /**
     * 获取联系人信息
     */
    protected void loadContactData(Context context, ContactDetailWrapper wrapper) {
        NLog.d("ContactBaseController", " getContactData ");
        // Returning here leaves the contact map unset, so the wrapper's numbers stay empty and its
        // display name stays null.
        if(wrapper == null || wrapper.getLookupUri() == null) {
            NLog.d("ContactBaseController", " getContactData wrapper or uri is null");
            return ;
        }
        // containsKey is called on the returned map directly, so this relies on getContactData
        // returning a map, not null.
        Map<String, List<ContactData>> contactMap = ContactDataLoaderUtil
                .getContactData(context, wrapper.getLookupUri());
        List<ContactData> phones ;
        if(contactMap.containsKey(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
            phones = contactMap.get(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        } else {
            phones = new ArrayList<>();
        }
        attachContactPhone(wrapper.getLookupKey(), phones);
        // Putting the list back ensures the phone key exists even when it is empty, before
        // setContactMap derives numbers and the display name.
        contactMap.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phones);
        wrapper.setContactMap(contactMap);
    }

    /**
     * 添加公共号
     */
    private void attachContactPhone(String lookupKey, List<ContactData> phones) {
        // Appends an entry only for a public-account contact with phones. It uses that contact's
        // first phone number and passes the contact's name as the third ContactData argument.
        ContactsAbstract contact = ContactsDataGlobal.instance()
                .getContactsByLookupKey(lookupKey);
        if(contact != null && contact.getIsPublicCommon() && contact.getPhones() != null
                && !contact.getPhones().isEmpty()) {
            String number = contact.getPhones().get(0).getPhoneNumber().val();
            phones.add(new ContactData(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    , number, contact.getName()));
        }
    }


}
