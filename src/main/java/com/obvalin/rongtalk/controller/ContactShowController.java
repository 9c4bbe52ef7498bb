/*
 * Loads the full detail of one contact, identified by a lookup URI, for a subscriber. The base
 * controller's onNext hook builds a ContactDetailWrapper and fills it through the inherited
 * loadContactData. It then sets the wrapper's starred flag and logs how long the work took.
 */
package com.obvalin.rongtalk.controller;

import android.content.Context;
import android.net.Uri;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.dao.ContactDataLoaderUtil;

import rx.Subscriber;

public class ContactShowController<T> extends ContactBaseController<T> {

    private Uri lookupUri;

    public ContactShowController(Context context, Uri lookUpUri) {
        super(context);
        this.lookupUri = lookUpUri;
    }

    @Override
    protected void onNext(Subscriber<? super ContactDetailWrapper> subscriber) {
        // Emits a single wrapper; completing the subscriber is not done here.
        subscriber.onNext(buildWrapper(mContext, lookupUri));
    }

    private ContactDetailWrapper buildWrapper(Context context, Uri lookup) {
        NLog.i("ContactShowController", "getWrapper lookupUri : " + lookup);
        final long startTime = System.currentTimeMillis();
        ContactDetailWrapper contactWrapper = new ContactDetailWrapper(lookup);
        loadContactData(context, contactWrapper);
        contactWrapper.setStarred(ContactDataLoaderUtil.isStarred(context, lookup));
        final long endTime = System.currentTimeMillis();
        NLog.i("ContactShowController", "getWrapper duration : " + (endTime - startTime));
        return contactWrapper;
    }
}
