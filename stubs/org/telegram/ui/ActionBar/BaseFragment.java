// Stand-in for the UI kit's BaseFragment (outside code that can't be had): one screen of an
// ActionBarLayout, with its view, optional action bar, arguments and lifecycle callbacks.
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public class BaseFragment {

    protected View fragmentView;
    /** Made by the layout before createView when needAddActionBar() is true; shown above fragmentView. */
    protected ActionBar actionBar;
    protected Bundle arguments;

    ActionBarLayout parentLayout;
    /** What the layout shows: fragmentView, or a column of actionBar and fragmentView. */
    View containerView;
    boolean finishing;
    boolean slipFinish = true;

    public BaseFragment() {
    }

    public BaseFragment(Bundle args) {
        arguments = args;
    }

    public Bundle getArguments() {
        return arguments;
    }

    /** Builds the fragment's view when it is first shown; the result (or fragmentView) is what shows. */
    public View createView(Context context, LayoutInflater inflater) {
        return createView(context);
    }

    public View createView(Context context) {
        return null;
    }

    /** Runs when the fragment joins a stack; false keeps it out. */
    public boolean onFragmentCreate() {
        return true;
    }

    /** Runs when the fragment leaves its stack for good. */
    public void onFragmentDestroy() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /** True lets the layout close this fragment on a back press; false means the fragment handled it. */
    public boolean onBackPressed() {
        return true;
    }

    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
    }

    /** Called when this fragment starts to show (isOpen) or to leave; backward is true when a fragment above closes. */
    protected void onTransitionAnimationStart(boolean isOpen, boolean backward) {
    }

    protected void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
    }

    public boolean needAddActionBar() {
        return true;
    }

    public void saveSelfArgs(Bundle args) {
    }

    public void restoreSelfArgs(Bundle args) {
    }

    public Activity getParentActivity() {
        return parentLayout == null ? null : parentLayout.getParentActivity();
    }

    /** True once the fragment is leaving its stack. */
    public boolean isFinishing() {
        return finishing;
    }

    public boolean presentFragment(BaseFragment fragment) {
        return parentLayout != null && parentLayout.presentFragment(fragment);
    }

    /** mode as in ActionBarLayout.presentFragment. */
    public boolean presentFragment(BaseFragment fragment, boolean removeLast, boolean forceWithoutAnimation, int mode) {
        return parentLayout != null
                && parentLayout.presentFragment(fragment, removeLast, forceWithoutAnimation, true, mode);
    }

    public void finishFragment() {
        finishFragment(true);
    }

    /** Closes this fragment: the top one as a back press would (its layout's delegate may refuse), any other at once. */
    public void finishFragment(boolean animated) {
        if (parentLayout == null || finishing) {
            return;
        }
        if (parentLayout.lastFragment() == this) {
            parentLayout.closeLastFragment();
        } else {
            parentLayout.removeFragment(this);
        }
    }

    public void removeSelfFromStack() {
        if (parentLayout != null) {
            parentLayout.removeFragment(this);
        }
    }

    /** Leaves the stack after delayMs, e.g. once the fragment presented next has shown. */
    public void removeSelfFromStack(long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                removeSelfFromStack();
            }
        }, delayMs);
    }

    /** Whether a swipe from the left edge may close this fragment. */
    public void setSlipFinishFragment(boolean enabled) {
        slipFinish = enabled;
    }

    public void showToast(String message) {
        Activity activity = getParentActivity();
        if (activity != null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(int resId) {
        Activity activity = getParentActivity();
        if (activity != null) {
            Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
        }
    }

    public void startActivity(Intent intent) {
        Activity activity = getParentActivity();
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    /** Drops the views so that the next show builds them again. */
    void clearViews() {
        detach(containerView);
        detach(fragmentView);
        detach(actionBar);
        containerView = null;
        fragmentView = null;
        actionBar = null;
    }

    private static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
