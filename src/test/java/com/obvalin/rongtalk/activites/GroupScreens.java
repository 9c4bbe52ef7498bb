/*
 * Helpers for the group tests, all of them static. signedIn starts the app, signs the user up,
 * launches it and waits for the login, then registers a receiver. That receiver appends every
 * group and text broadcast from the engine to the shared heard list. last reads that list newest
 * first for one user's number, so signedIn must run before any last call. engine binds the working
 * service, groupOf builds a two-member group through GroupManager, and present and openChat host
 * fragments in plain activities. awaitRow and find search the view tree for a list row whose views
 * show given texts.
 */
package com.obvalin.rongtalk.activites;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvezo.rongxin.Host;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.dapi.GroupManager;
import com.obvalin.sdk.dapi.IRCSWorkingService;
import com.obvalin.sdk.dapi.RCSWorkingService;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.session.GroupEventSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the group tests share: the engine's broadcasts they hear, screens shown and rows waited for. */
final class GroupScreens {
    /**
     * Prefix of the engine's broadcast actions, to which the short names passed to last are
     * appended.
     */
    static final String SDK = "com.jalvezo.sdk.rongxin.broadcast.";
    /**
     * Only the receiver adds entries; no shown code removes them, so last skips older entries by
     * reading newest first.
     */
    private static final List<Intent> heard = new ArrayList<>();
    /** The app's screen that signedIn started. */
    static Activity launcher;

    private GroupScreens() {
    }

    /** The device with its user signed up as nickname, the app started and logged in, the engine heard. */
    static Application signedIn(String nickname) throws Exception {
        Application app = Host.start();
        Host.signedUp(Host.ME, nickname);
        launcher = Host.launch(null).get();
        // The receiver is registered only after the login is done, so broadcasts sent earlier are
        // not heard.
        Host.until("the login", LoginState::isRegistered);
        listen();
        return app;
    }

    /** Hears the engine's group and text broadcasts, whoever they are for. */
    private static void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"group_event_session", "group_info_session", "message_text_session"}) {
            filter.addAction(SDK + action);
        }
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** The session of the last such broadcast for this user (a number, as RCS or V3 user), null for none. */
    static <T> T last(String action, String number) {
        // Idling first delivers any pending broadcasts into heard before the search.
        Host.idle();
        // The "+86" prefix is removed from the number, and "_v3" from the owner, so
        // "+8613900139001" matches both "13900139001" and "13900139001_v3".
        String owner = number.replace("+86", "");
        for (int i = heard.size() - 1; i >= 0; i--) {
            String to = BroadcastActions.getOwner(heard.get(i));
            if ((SDK + action).equals(heard.get(i).getAction()) && to != null && owner.equals(to.replace("_v3", ""))) {
                return BroadcastActions.getSession(heard.get(i));
            }
        }
        return null;
    }

    /** The engine as the app binds it, for what users do that the SDK's managers don't wrap. */
    static IRCSWorkingService engine() {
        Application app = RuntimeEnvironment.getApplication();
        // A one-slot array lets the anonymous connection hand the binder back.
        final IBinder[] binder = new IBinder[1];
        app.bindService(new Intent(app, RCSWorkingService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling lets onServiceConnected run; without it binder[0] would still be null when
        // wrapped.
        Host.idle();
        return IRCSWorkingService.Stub.asInterface(binder[0]);
    }

    /** A group "friends" that a made and b joined; returns its uri. */
    static String groupOf(String a, String b) throws Exception {
        // a creates the group inviting b, the invitation's uri is read from b's latest event, and
        // b joins.
        GroupManager.createGroup(a, new String[] {b}, "friends", null);
        Host.until("the invitation", () -> last("group_event_session", b) != null);
        String groupUri = GroupScreens.<GroupEventSession>last("group_event_session", b).groupUri;
        GroupManager.joinGroup(b, groupUri, null);
        Host.idle();
        return groupUri;
    }

    static Activity present(BaseFragment fragment) {
        // A plain Activity hosts an ActionBarLayout with no delegate set.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionBarLayout layout = new ActionBarLayout(activity);
        activity.setContentView(layout);
        layout.init(new ArrayList<BaseFragment>(), true);
        layout.addFragmentToStack(fragment);
        layout.showLastFragment();
        layout.onResume();
        // Idling lets the fragment's startup work run before the activity is returned.
        Host.idle();
        return activity;
    }

    /** The group's chat as the launcher opens it for the group's uri. */
    static Activity openChat(String groupUri) {
        Bundle args = new Bundle();
        args.putString(MessageActivity.ARG_NUMBER, groupUri);
        args.putInt(MessageActivity.ARG_CHAT_TYPE, ChatType.GROUP.value());
        return present(new MessageActivity(args));
    }

    /**
     * The row of the list on screen whose views read these texts (an id, its text, ...), once it shows. The clock
     * moves on while waiting: the chat folds provider changes that come within 200 ms into one delayed reload.
     */
    static View awaitRow(Activity activity, Object... idsAndTexts) {
        final View[] found = new View[1];
        // Polls through Host.untilLater and keeps the matching row in found, since the lambda
        // cannot assign a local.
        Host.untilLater("a row " + Arrays.toString(idsAndTexts), () -> {
            ListView list = find(activity.getWindow().getDecorView(), ListView.class, false);
            // The list or its adapter may not exist yet, so those cases just count as no match
            // this round.
            for (int p = 0; list != null && list.getAdapter() != null && p < list.getAdapter().getCount(); p++) {
                // Each row is rendered fresh with a null convertView, so its views show current
                // data.
                View row = list.getAdapter().getView(p, null, list);
                boolean match = row != null;
                // The varargs are read in pairs, id at k and text at k + 1; with no pairs, the
                // first non-null row matches.
                for (int k = 0; match && k < idsAndTexts.length; k += 2) {
                    // A row lacking a view with that id fails the match rather than throwing.
                    TextView text = (TextView) row.findViewById((Integer) idsAndTexts[k]);
                    match = text != null && idsAndTexts[k + 1].equals(text.getText().toString());
                }
                if (match) {
                    found[0] = row;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The first view of this type under view, among the shown ones only if visible is set. */
    static <T extends View> T find(View view, Class<T> type, boolean visible) {
        // With visible set, a view that is not VISIBLE hides its whole subtree from the search.
        if (visible && view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Depth-first, parent before children: the view itself is tested before any child.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, visible);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
