package com.obvalin.sdk;

import android.content.Context;

import com.obvalin.sdk.dapi.listener.ListenerProvider;

/**
 * Stand-in for the RCS engine's entry point (see SdkApi for what the engine stand-in is): one SdkState per user
 * added to RCSWorkingService, known to the in-process server until it is stopped.
 */
public class Sdk {

    public static SdkState newSdkState(Context context, SdkConf conf, ListenerProvider listeners) {
        SdkState state = new SdkState(context, conf, listeners);
        synchronized (SdkApi.class) {
            SdkApi.states.add(state);
        }
        return state;
    }

    /**
     * One user: its settings, the listeners its pushes go to, and whether it is logged in.
     */
    public static class SdkState {
        final Context context;
        final SdkConf conf;
        final ListenerProvider listeners;
        boolean online;

        SdkState(Context context, SdkConf conf, ListenerProvider listeners) {
            this.context = context;
            this.conf = conf;
            this.listeners = listeners;
        }

        /**
         * The engine opened a debugging REPL on this port; the stand-in has none.
         */
        public void startNrepl(int port) {
        }

        public void stop() {
            synchronized (SdkApi.class) {
                online = false;
                SdkApi.states.remove(this);
            }
        }

        public SdkConf getConf() {
            return conf;
        }
    }
}
