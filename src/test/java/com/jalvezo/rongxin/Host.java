/*
 * Sets up for Robolectric tests the Android side the app expects, then drives it. start grants the
 * manifest's permissions, fills in the SIM, mounts storage, registers the contacts and telephony
 * providers, binds the SDK and profile services, and collects the broadcasts that matter into
 * received. idle is the pump the other steps lean on: it drains the main looper, then hands each
 * started-service intent to one instance per service class kept in running, skipping intents owned
 * by names in peers. provision, peer and signedUp read their outcomes back through take, which
 * removes the matching intent from received. start must run before anything that reads app.
 */
package com.jalvezo.rongxin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.mms.util.ProfileUtil;
import com.android.providers.contacts.ContactsProvider;
import com.android.providers.telephony.TelephonyProvider;
import com.jalvezo.profileservice.ProfileManager;
import com.jalvezo.profileservice.RCSProfileService;
import com.jalvezo.profileservice.common.Configure;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.activites.RongtalkLaunchActivity;
import com.obvalin.rongtalk.utils.LoginUtil;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.dapi.LoginManager;
import com.obvalin.sdk.dapi.ProvisionManager;
import com.obvalin.sdk.dapi.RCSManager;
import com.obvalin.sdk.dapi.RCSWorkingService;
import com.obvalin.sdk.dapi.UserConfig;
import com.obvalin.sdk.result.ActionResult;
import com.obvalin.sdk.result.GetSmsResult;
import com.obvalin.sdk.utils.NgccTextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import profileserver.ProfileServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Android's part for the app under Robolectric, which runs no service by itself: the device (its SIM and the
 * permissions the user granted), the device's telephony and contacts providers (stand-ins from stubs/), the SDK's
 * service bound as the app binds it, and each service that the app starts, created once and handed its intents as
 * Android would. Users other than the app's own sign up on the same engine stand-in. The start and the tests use it.
 */
public final class Host {
    /** The device's own number, the one its SIM gives. */
    public static final String ME = "+8613800138000";
    /**
     * Prefix of the SDK's result actions; start's filter and provision build the two result action
     * names by appending to it, so they must match what the SDK broadcasts.
     */
    private static final String A = "com.jalvezo.sdk.rongxin.broadcast.";
    /** Where a peer's login answer goes: to his own device, not to the app here, which would take it for its own. */
    private static final String PEER_LOGIN = "com.jalvezo.rongxin.host.PEER_LOGIN";

    /**
     * Set only by start, so every method that reads it needs start to have run first.
     */
    private static Application app;
    /**
     * One instance per service class name, created on its first start and reused afterwards, so
     * later intents reach the same object, as with a single running Android service. It also holds
     * the SDK service that start builds, so an intent started for that service goes to the bound
     * instance and not to a second copy.
     */
    private static final Map<String, Service> running = new HashMap<>();
    /**
     * Every broadcast caught by start's receiver, kept until take removes the one it matches;
     * receivers run on the main looper, so entries appear during idle.
     */
    private static final List<Intent> received = new ArrayList<>();
    /** The engine names of the users on other devices: what the engine tells them is not this device's. */
    private static final Set<String> peers = new HashSet<>();
    /**
     * Increases before each onStartCommand, so ids run 1, 2, 3 across all services together, not
     * per service.
     */
    private static int startId;

    private Host() {
    }

    /** The device as the app finds it: SIM ready, storage mounted, permissions granted, providers there, SDK bound. */
    public static Application start() {
        app = RuntimeEnvironment.getApplication();
        // The user grants what the app's manifest asks for, and nothing else.
        try {
            // Grants exactly requestedPermissions from the app's own package info; the checked
            // lookup failure becomes an unchecked one so start need not declare it.
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSubscriberId("460001380013800");
        shadowOf(tm).setDeviceId("861234567890123");
        // The line number is ME, so the app reads the same own number the tests compare against.
        shadowOf(tm).setLine1Number(ME);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        // The device's storage, where the app keeps pictures and received files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under ContactsContract.AUTHORITY; addPhone inserts into this provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ProviderInfo telephony = new ProviderInfo();
        // Three authorities separated by ';' in one ProviderInfo, so a single TelephonyProvider
        // instance serves sms, mms and mms-sms.
        telephony.authority = "sms;mms;mms-sms";
        Robolectric.buildContentProvider(TelephonyProvider.class).create(telephony);
        // Catches only what take waits for: the two provisioning results, peer logins, and the
        // incoming SMS that provision reads its code from.
        IntentFilter filter = new IntentFilter();
        filter.addAction(A + "getsmscode_result");
        filter.addAction(A + "provision_result");
        filter.addAction(PEER_LOGIN);
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Created here rather than through idle and stored under its class name, so a later
        // startService for it reuses this instance.
        RCSWorkingService sdk = Robolectric.buildService(RCSWorkingService.class).create().get();
        running.put(RCSWorkingService.class.getName(), sdk);
        // A bind to RCSWorkingService now returns this instance's binder, so the bound connection
        // and started intents reach one and the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RCSWorkingService.class),
                sdk.onBind(new Intent(app, RCSWorkingService.class)));
        // The app bound it from its onCreate, before the service was there to connect; it binds again now.
        RCSManager.startSvc(app);
        // Delivers the rebind's connection and any services it started before the profile service
        // is set up.
        idle();
        profileService();
        return app;
    }

    /** The profile service bound as ProfileManager binds it, and the profile servers' stand-in that Configure points at. */
    private static void profileService() {
        try {
            // Both Configure ports are reassigned globally to this one server's port, so every
            // later profile or QR request goes to it.
            Configure.PROFILE_PORT = Configure.QR_PORT = String.valueOf(new ProfileServer().getPort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Keyed by action plus package, matching how ProfileManager binds; an implicit service
        // intent needs a package on current Android.
        Intent bind = new Intent(ProfileManager.ACTION_RCS_PROFILE_SERVICE).setPackage(app.getPackageName());
        RCSProfileService profile = Robolectric.buildService(RCSProfileService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, RCSProfileService.class), profile.onBind(bind));
    }

    /**
     * Android launching the app from its launcher icon, or starting the activity that the given intent resolves to
     * through the manifest (an alias starts its target with the intent as sent), which must be the launcher's.
     */
    public static ActivityController<RongtalkLaunchActivity> launch(Intent intent) {
        // A null intent is replaced by the one the launcher would send.
        if (intent == null) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        // For an activity-alias, targetActivity names the real class, otherwise name does; any
        // target other than the launch activity fails the test rather than building the wrong
        // activity.
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        if (!RongtalkLaunchActivity.class.getName().equals(name)) {
            throw new AssertionError(intent + " opens " + name);
        }
        // setup runs create, start and resume and makes the window visible; idle then runs what
        // those posted and the services they started.
        ActivityController<RongtalkLaunchActivity> launcher = Robolectric.buildActivity(RongtalkLaunchActivity.class,
                intent).setup();
        idle();
        return launcher;
    }

    /** Runs the main thread's queue and the services the app started until neither has more to do. */
    public static void idle() {
        // Bounded at 100 rounds so services that keep starting one another cannot loop forever;
        // the loop returns early once no started intent is left. Each round drains the looper
        // first, so posted work and broadcasts run before the next start is handed out.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // An intent whose owner is a peer belongs to another device; it has already been taken
            // from the queue, so skipping it drops it for good.
            if (peers.contains(BroadcastActions.getOwner(intent))) {
                continue;
            }
            // An intent that no manifest service answers is dropped.
            ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
            if (resolved == null) {
                continue;
            }
            Service service = running.get(resolved.serviceInfo.name);
            try {
                // The first start creates the service with this intent (its onCreate runs); later
                // starts reuse it.
                if (service == null) {
                    Class<? extends Service> type = Class.forName(resolved.serviceInfo.name).asSubclass(Service.class);
                    service = Robolectric.buildService(type, intent).create().get();
                    running.put(resolved.serviceInfo.name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Lets the app's threads and services work until done holds; fails after half a minute (a slow machine). */
    public static void until(String what, BooleanSupplier done) {
        // Polls against the wall clock, since the app's background threads run in real time: every
        // 25 ms it pumps idle and checks done, up to 30 s.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("never came: " + what);
    }

    /** An SMS "hi" from 13800000009 arriving: the radio's SMS-DELIVER (GSM 7-bit) to the default SMS app. */
    public static void smsArrives() {
        byte[] pdu = {0x00, 0x04, 0x0B, (byte) 0x81, 0x31, 0x08, 0x00, 0x00, 0x00, (byte) 0xF9, 0x00, 0x00,
                0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, 0x02, (byte) 0xE8, 0x34};
        // The pdus array and the 3gpp format are the extras Android's SMS intents carry for
        // SmsMessage to parse; sent ordered, as SMS delivery is.
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        intent.putExtra("pdus", new Object[] {pdu});
        intent.putExtra("format", "3gpp");
        app.sendOrderedBroadcast(intent, null);
        // Runs the receivers before returning, so callers see the SMS already handled.
        idle();
    }

    /** As until, with the device's clock running too, so that work the app posted with a delay comes due. */
    public static void untilLater(String what, BooleanSupplier done) {
        until(what, () -> {
            // Each poll also advances the looper's clock by 25 ms, matching until's sleep, so a
            // message posted with a 1000 ms delay runs after about 40 polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            return done.getAsBoolean();
        });
    }

    /**
     * The state that signing up on this device leaves (as IdentifyCodeActivity and PersonProfileEditActivity store
     * it): the number provisioned on the engine with the code of its SMS, its V3 login kept, its nickname; then the
     * SDK's service binds again, as at the app's next start, and the app logs that user in.
     */
    public static void signedUp(String number, String nickname) throws RemoteException {
        // The same "secret" is registered here and stored as the V3 password below; the two must
        // stay equal for the stored login to match the provisioned one.
        provision(number, "secret", LoginUtil.getDefaultUserConfigV3());
        LoginState.setNumber(number);
        LoginState.setV3Password("secret");
        LoginState.setV3LoginState(LoginState.ON_LINE);
        ProfileUtil.uploadAndModifyNickName(app, number, nickname);
        RCSManager.startSvc(app);
        idle();
    }

    /**
     * Another user, on a device of his own: signed up and logged in on the engine, his V3 and RCS owners online. His
     * login goes through this device's engine service, whose login drops the user that this device's own config
     * request runs under; so a signed-up device's own RCS login ends first, as it would with him elsewhere.
     */
    public static String peer(String number) throws RemoteException {
        // Only a signed-up device has its own RCS login under way; on a fresh one getNumber is
        // empty and the wait is skipped.
        if (!LoginState.getNumber().isEmpty()) {
            until("this device's own RCS login", () -> LoginState.getOnlineState() == LoginState.ON_LINE);
        }
        // Peers are provisioned with "pw" and no user config, and log in below with the same "pw".
        provision(number, "pw", null);
        // Both engine names go into peers before any login, so from here on idle drops the intents
        // the engine starts for him.
        peers.add(engineName(number));
        peers.add(engineName(LoginState.getOwnerV3(number)));
        // The V3 owner logs in first, then the plain number; each must report 200 through
        // PEER_LOGIN before the next begins.
        for (String owner : new String[] {LoginState.getOwnerV3(number), number}) {
            RCSManager.startUser(owner, null);
            // Restricted to this package, so start's receiver catches it under PEER_LOGIN;
            // FLAG_MUTABLE lets the sender fill in the result extras.
            LoginManager.login(owner, "pw", PendingIntent.getBroadcast(app, 0,
                    new Intent(PEER_LOGIN).setPackage(app.getPackageName()), PendingIntent.FLAG_MUTABLE));
            result(PEER_LOGIN, owner);
        }
        return number;
    }

    /** The device's user changes to this peer, signed in on it with the same SIM; the one before becomes a peer. */
    public static void switchTo(String number) {
        // The current user's two names are added before setNumber runs, because afterwards
        // getNumber would already return the new user.
        for (String owner : new String[] {LoginState.getNumber(), LoginState.getOwnerV3(LoginState.getNumber())}) {
            peers.add(engineName(owner));
        }
        // The new user's names leave peers, so idle delivers his intents again.
        peers.remove(engineName(number));
        peers.remove(engineName(LoginState.getOwnerV3(number)));
        LoginState.setNumber(number);
    }

    /**
     * The SMS sign-up for number under its V3 owner: start the user, request a code, read it from
     * the SMS this device receives, then provision with it; each step waits for its broadcast, and
     * any code other than 200 fails.
     */
    private static void provision(String number, String password, UserConfig config) throws RemoteException {
        String owner = LoginState.getOwnerV3(number);
        RCSManager.startUser(owner, config);
        ProvisionManager.getSMSCode(owner, null);
        GetSmsResult sms = result(A + "getsmscode_result", owner);
        // Taken with no owner filter: whichever SMS broadcast is newest.
        Intent smsIntent = take("android.provider.Telephony.SMS_RECEIVED", null);
        // The code is the four characters at indexes 6 to 9 of the message body, so the SMS layout
        // must keep it there.
        String code = SmsMessage.createFromPdu((byte[]) ((Object[]) smsIntent.getExtras().get("pdus"))[0])
                .getDisplayMessageBody().substring(6, 10);
        ProvisionManager.provisionOtp(owner, sms.sessionId, number, code, password, null);
        result(A + "provision_result", owner);
    }

    /**
     * The result type follows the caller's variable; the action and owner go into the failure
     * message so a failed step is named.
     */
    private static <T extends ActionResult> T result(String action, String owner) {
        T result = BroadcastActions.getResult(take(action, owner));
        if (result.errorCode != 200) {
            throw new AssertionError(action + " of " + owner + ": " + result.errorCode);
        }
        return result;
    }

    private static Intent take(String action, String owner) {
        // Waits up to 30 s, pumping idle every 10 ms, for an intent with this action and, when
        // owner is given, that owner's engine name.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            idle();
            // Scanning newest-first takes the latest of several matches; removing it stops it from
            // matching a later take.
            for (int k = received.size() - 1; k >= 0; k--) {
                Intent intent = received.get(k);
                // The engine names its users by the national number, keeping the V3 suffix.
                if (action.equals(intent.getAction())
                        && (owner == null || engineName(owner).equals(BroadcastActions.getOwner(intent)))) {
                    return received.remove(k);
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("no " + action + " for " + owner);
    }

    /** Whether the engine's broadcast is for this peer: his RCS or his V3 login, as the app chooses the way. */
    public static boolean forPeer(Intent intent, String number) {
        // A prefix match on the national number, so the plain name and the name with "_v3", as
        // engineName forms them, both count.
        return BroadcastActions.getOwner(intent).startsWith(NgccTextUtils.getNationalNumber(number));
    }

    private static String engineName(String owner) {
        boolean v3 = LoginState.isV3Number(owner);
        // A V3 owner loses its last three characters before the national form is taken and gets
        // "_v3" appended; a plain number maps to its national form alone.
        return NgccTextUtils.getNationalNumber(v3 ? owner.substring(0, owner.length() - 3) : owner) + (v3 ? "_v3" : "");
    }

    /** A phone number of a contact in the device's contacts (the provider stand-in that start registers). */
    public static void addPhone(long contactId, String name, String number) {
        ContentValues values = new ContentValues();
        // One Data row carries the contact's name and a mobile number; the lookup key is "key"
        // plus the id, so the same id always gives the same key.
        values.put(Phone.CONTACT_ID, contactId);
        values.put(Phone.LOOKUP_KEY, "key" + contactId);
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** The first view of the type that shows, in the order of the views. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, a visible match is returned before its children are looked at; a group that
        // is not VISIBLE is still searched, unlike collect, which skips hidden subtrees.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no visible view of the type is found.
        return null;
    }

    /** The texts that a screen shows, in the order of its views. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown also needs every ancestor visible and the view attached, so a hidden group drops
        // all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out, so a blank field adds nothing to the list.
            if (text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
