/*
 * Two Robolectric shadows put a fresh Intent copy between sender and handler, one for started
 * services and one for broadcast receivers, so a change a handler makes to its intent reaches
 * neither the sender nor other receivers.
 */
package com.jalvezo.rongxin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Android hands each receiver of a broadcast, and each started service, its own copy of the intent; Robolectric
 * hands on the sender's object, and the app's receivers change theirs (UWSReceiver sets a class and an action on
 * it to start a service). These shadows, named in robolectric.properties, copy the intent as Android does.
 */
public class IntentCopies {
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class StartedService extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            // The copy is what gets queued for idle to hand out, independent of the caller's
            // object.
            return super.startService(new Intent(service));
        }
    }

    @Implements(android.content.BroadcastReceiver.class)
    public static class Receiver extends ShadowBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            // Only the intent is copied; abort stays the shared flag, so an ordered broadcast can
            // still be aborted.
            super.onReceive(context, new Intent(intent), abort);
        }
    }
}
