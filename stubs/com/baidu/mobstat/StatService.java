// Stand-in for Baidu's mobstat StatService, an analytics service that is not rebuilt here: it
// takes the app's page and event reports and sends nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    /**
     * Nothing is turned on here: with Baidu's StatService, debug mode prints its logs.
     */
    public static void setDebugOn(boolean on) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }
}
