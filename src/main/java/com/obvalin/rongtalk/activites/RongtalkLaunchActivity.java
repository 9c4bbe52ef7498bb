/*
 * Forwards almost every lifecycle, navigation and input callback of the launch activity to a
 * LaunchActivityImpl and reports pause and resume to Baidu StatService. The impl is built in
 * onLaunchCreate, so every other forwarded callback relies on that having run first. Most
 * overrides call super and then the impl. presentFragment, fixLayout, onBackPressed and openDrawer
 * skip super and leave the work to the impl alone. onKeyUp asks the impl first.
 */
package com.obvalin.rongtalk.activites;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;

import com.baidu.mobstat.StatService;
import com.obvalin.ngcc.utils.NLog;

import org.telegram.ui.ActionBar.BaseFragment;

public class RongtalkLaunchActivity extends LaunchActivity {
    private final static String TAG = RongtalkLaunchActivity.class.getSimpleName();
    /**
     * Null until onLaunchCreate creates it; every forwarding method below dereferences it without
     * a check.
     */
    private LaunchActivityImpl impl = null;

    @Override
    protected void onLaunchCreate(Bundle icicle) {
        super.onLaunchCreate(icicle);
        // Turns on the statistics SDK's debug mode before the impl is created.
        StatService.setDebugOn(true);
        impl = new LaunchActivityImpl();
        // Gets the activity itself and the saved state, so the impl can restore from the same
        // bundle that super just used.
        impl.onCreate(this, icicle);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        impl.onNewIntent(intent);
    }

    @Override
    public void presentFragment(BaseFragment fragment) {
        // No super call: presenting a fragment is done entirely by the impl.
        impl.presentFragment(fragment);
    }

    @Override
    public boolean presentFragment(BaseFragment fragment, boolean removeLast, boolean wasOpened) {
        return impl.presentFragment(fragment, removeLast, wasOpened);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        impl.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The StatService pause and resume calls pair up, so both callbacks must keep reporting
        // for session timing.
        StatService.onPause(this);
        impl.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        impl.onStop();
    }

    @Override
    protected void onLaunchDestroy() {
        super.onLaunchDestroy();
        impl.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        impl.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        impl.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        impl.onConfigurationChanged(newConfig);
    }

    @Override
    protected void fixLayout() {
        // Layout fixing is replaced, not extended; the base implementation never runs.
        impl.fixLayout();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        impl.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        NLog.i(TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(state);
        impl.onRestoreInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        // Back handling is replaced; super.onBackPressed is never called, so the impl decides
        // whether the activity finishes.
        impl.onBackPressed();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        impl.onLowMemory();
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        impl.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        impl.onActionModeFinished(mode);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The impl gets the key first; super only runs when it returns false, because ||
        // short-circuits.
        return impl.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void openDrawer(boolean fast) {
        impl.openDrawer(fast);
    }
}
