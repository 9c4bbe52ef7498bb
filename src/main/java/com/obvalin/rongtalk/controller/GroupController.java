/*
 * Turns the groups and group member providers into a stream of Group lists. onChange and
 * updateData start a query on an io thread, and the result is pushed into a PublishSubject on the
 * main handler's thread. One subscriber listens at a time: subscribe replaces it and unsubscribe
 * drops it.
 */
package com.obvalin.rongtalk.controller;

import android.content.Context;
import android.database.ContentObserver;
import android.text.TextUtils;

import com.obvalin.rongtalk.App;
import com.quavora.ucp.data.GroupMember;
import com.quavora.ucp.data.Groups;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * The user's groups for the group lists. Registered as the observer of the groups and group
 * member providers, it reloads on every change; each reload reads the providers on an io thread
 * and hands the list to the subscriber on the thread behind App.mainHandler().
 */
public class GroupController extends ContentObserver {
    private final Context context;
    /**
     * A PublishSubject emits only to current subscribers, so a subscriber added after a reload
     * sees nothing until the next updateData or change.
     */
    private final PublishSubject<List<Group>> groupSubject = PublishSubject.create();
    private Subscription subscription;

    public GroupController(Context context) {
        // Change notifications are delivered through the main handler.
        super(App.mainHandler());
        // The application context is kept so that a long-lived controller holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Replaces the previous subscriber, if any.
     */
    public void subscribe(Action1<List<Group>> subscriber) {
        unsubscribe();
        subscription = groupSubject.subscribe(subscriber);
    }

    public void unsubscribe() {
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        updateData();
    }

    public void updateData() {
        Observable.create(new Observable.OnSubscribe<List<Group>>() {
            @Override
            public void call(Subscriber<? super List<Group>> subscriber) {
                // queryGroups runs on the io scheduler and reads both providers, with one member
                // query per group.
                subscriber.onNext(queryGroups());
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.handlerThread(App.mainHandler()))
                .subscribe(new Action1<List<Group>>() {
                    @Override
                    public void call(List<Group> groups) {
                        // Emitted on the main handler's thread, which is where the subscriber
                        // runs.
                        groupSubject.onNext(groups);
                    }
                });
    }

    private List<Group> queryGroups() {
        List<Group> groups = new ArrayList<Group>();
        for (Groups row : Groups.queryAll(context)) {
            // An empty or null name falls back to the group's nickname.
            String name = TextUtils.isEmpty(row.getName()) ? row.getNickName() : row.getName();
            // The count is the number of member rows for the group's uri.
            groups.add(new Group(row.getUri(), name, GroupMember.query(context, row.getUri()).size()));
        }
        return groups;
    }

    public static class Group {
        private final String uri;
        private final String name;
        private final int count;

        Group(String uri, String name, int count) {
            this.uri = uri;
            this.name = name;
            this.count = count;
        }

        public String getUri() {
            return uri;
        }

        public String getName() {
            return name;
        }

        public int getCount() {
            return count;
        }
    }
}
