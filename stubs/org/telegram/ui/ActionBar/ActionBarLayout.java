// Stand-in for the UI kit's ActionBarLayout (outside code that can't be had): keeps a stack of
// BaseFragments, shows the top one's view (under its action bar), and drives their lifecycle,
// back presses and closing. Screens change at once, without animation.
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.telegram.android.AndroidUtilities;

public class ActionBarLayout extends FrameLayout {

    public interface ActionBarLayoutDelegate {
        /** True when the delegate takes a back key before the input method sees it. */
        boolean onPreIme();

        boolean needPresentFragment(BaseFragment fragment, boolean removeLast, boolean forceWithoutAnimation,
                ActionBarLayout layout);

        boolean needAddFragmentToStack(BaseFragment fragment, ActionBarLayout layout);

        /** Asked before the top fragment closes; false keeps it. */
        boolean needCloseLastFragment(ActionBarLayout layout);

        void onRebuildAllFragments(ActionBarLayout layout);
    }

    /** The mode bit of presentFragment that leaves the presented fragment alone on the stack. */
    private static final int MODE_CLEAR_STACK = 2;

    private static final int STOPPED = 0;
    private static final int STARTED = 1;
    private static final int RESUMED = 2;

    public ArrayList<BaseFragment> fragmentsStack = new ArrayList<BaseFragment>();
    private ActionBarLayoutDelegate delegate;
    /** The fragment whose view is shown; it follows the layout's started and resumed state. */
    private BaseFragment shownFragment;
    private int state = STOPPED;
    private float swipeStartX = -1;
    private ActionBar barHiddenForActionMode;

    public ActionBarLayout(Context context) {
        super(context);
    }

    public void init(ArrayList<BaseFragment> stack) {
        fragmentsStack = stack;
        for (BaseFragment fragment : stack) {
            setParent(fragment);
        }
    }

    /** hideOnScroll is taken for the callers; the bars of this kit stay in place. */
    public void init(ArrayList<BaseFragment> stack, boolean hideOnScroll) {
        init(stack);
    }

    public void setDelegate(ActionBarLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    Activity getParentActivity() {
        return getContext() instanceof Activity ? (Activity) getContext() : null;
    }

    BaseFragment lastFragment() {
        return fragmentsStack.isEmpty() ? null : fragmentsStack.get(fragmentsStack.size() - 1);
    }

    /** A fragment that moves to another layout (e.g. a new activity's) builds its views again there. */
    private void setParent(BaseFragment fragment) {
        if (fragment.parentLayout != this) {
            fragment.clearViews();
            fragment.parentLayout = this;
        }
    }

    /** Puts the fragment on top of the stack without showing it; showLastFragment shows it. */
    public boolean addFragmentToStack(BaseFragment fragment) {
        if (delegate != null && !delegate.needAddFragmentToStack(fragment, this)) {
            return false;
        }
        setParent(fragment);
        if (!fragment.onFragmentCreate()) {
            fragment.parentLayout = null;
            return false;
        }
        fragmentsStack.add(fragment);
        return true;
    }

    public boolean presentFragment(BaseFragment fragment) {
        return presentFragment(fragment, false, false, true, 1);
    }

    /**
     * Pushes the fragment and shows it. removeLast drops the fragment it covers; a mode with bit 2
     * set (3) drops every fragment below it, as after logging out. check asks the delegate first.
     */
    public boolean presentFragment(BaseFragment fragment, boolean removeLast, boolean forceWithoutAnimation,
            boolean check, int mode) {
        if (check && delegate != null && !delegate.needPresentFragment(fragment, removeLast, forceWithoutAnimation, this)) {
            return false;
        }
        setParent(fragment);
        if (!fragment.onFragmentCreate()) {
            fragment.parentLayout = null;
            return false;
        }
        BaseFragment previous = lastFragment();
        fragmentsStack.add(fragment);
        if (previous != null) {
            previous.onTransitionAnimationStart(false, false);
        }
        fragment.onTransitionAnimationStart(true, false);
        showLastFragment();
        if (previous != null) {
            previous.onTransitionAnimationEnd(false, false);
        }
        fragment.onTransitionAnimationEnd(true, false);
        if (removeLast && previous != null) {
            removeFragment(previous);
        }
        if ((mode & MODE_CLEAR_STACK) != 0) {
            while (fragmentsStack.size() > 1) {
                removeFragment(fragmentsStack.get(0));
            }
        }
        return true;
    }

    /** Closes the top fragment and shows the one below, unless the delegate keeps it. */
    void closeLastFragment() {
        if (fragmentsStack.isEmpty() || delegate != null && !delegate.needCloseLastFragment(this)) {
            return;
        }
        BaseFragment last = fragmentsStack.remove(fragmentsStack.size() - 1);
        BaseFragment previous = lastFragment();
        last.finishing = true;
        last.onTransitionAnimationStart(false, true);
        if (previous != null) {
            previous.onTransitionAnimationStart(true, true);
        }
        showLastFragment();
        last.onTransitionAnimationEnd(false, true);
        if (previous != null) {
            previous.onTransitionAnimationEnd(true, true);
        }
        destroy(last);
    }

    public void removeFragment(BaseFragment fragment) {
        if (!fragmentsStack.remove(fragment)) {
            return;
        }
        fragment.finishing = true;
        if (fragment == shownFragment) {
            showLastFragment();
        }
        destroy(fragment);
    }

    public void removeAllFragments() {
        switchTo(null);
        while (!fragmentsStack.isEmpty()) {
            BaseFragment fragment = fragmentsStack.remove(fragmentsStack.size() - 1);
            fragment.finishing = true;
            destroy(fragment);
        }
    }

    private void destroy(BaseFragment fragment) {
        fragment.onFragmentDestroy();
        fragment.clearViews();
        fragment.parentLayout = null;
    }

    /** Shows the top fragment, building its view if it has none. */
    public void showLastFragment() {
        switchTo(lastFragment());
    }

    private void switchTo(BaseFragment fragment) {
        BaseFragment hidden = shownFragment;
        if (hidden == fragment && (fragment == null || fragment.containerView != null)) {
            return;
        }
        if (hidden != null && hidden != fragment) {
            if (hidden.containerView != null) {
                AndroidUtilities.hideKeyboard(hidden.containerView.findFocus());
            }
            if (state == RESUMED) {
                hidden.onPause();
            }
            if (state >= STARTED) {
                hidden.onStop();
            }
        }
        removeAllViews();
        shownFragment = fragment;
        if (fragment == null) {
            return;
        }
        addView(containerOf(fragment), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (hidden != fragment) {
            if (state >= STARTED) {
                fragment.onStart();
            }
            if (state == RESUMED) {
                fragment.onResume();
            }
        }
    }

    private View containerOf(BaseFragment fragment) {
        if (fragment.containerView == null) {
            Context context = getContext();
            fragment.actionBar = fragment.needAddActionBar() ? new ActionBar(context) : null;
            View view = fragment.createView(context, LayoutInflater.from(context));
            if (view != null) {
                fragment.fragmentView = view;
            } else if (fragment.fragmentView == null) {
                fragment.fragmentView = new FrameLayout(context);
            }
            if (fragment.actionBar != null) {
                LinearLayout column = new LinearLayout(context);
                column.setOrientation(LinearLayout.VERTICAL);
                column.addView(fragment.actionBar, LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                column.addView(fragment.fragmentView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                fragment.containerView = column;
            } else {
                fragment.containerView = fragment.fragmentView;
            }
        }
        return fragment.containerView;
    }

    /** Drops the fragments' views (the top one's too when last is true); showLastFragment builds them again. */
    public void rebuildAllFragmentViews(boolean last) {
        for (BaseFragment fragment : fragmentsStack) {
            if (last || fragment != lastFragment()) {
                fragment.clearViews();
            }
        }
        if (delegate != null) {
            delegate.onRebuildAllFragments(this);
        }
    }

    public void onStart() {
        state = STARTED;
        if (shownFragment != null) {
            shownFragment.onStart();
        }
    }

    public void onResume() {
        if (state == STOPPED) {
            onStart();
        }
        state = RESUMED;
        if (shownFragment != null) {
            shownFragment.onResume();
        }
    }

    public void onPause() {
        if (shownFragment != null && state == RESUMED) {
            shownFragment.onPause();
        }
        state = STARTED;
    }

    public void onStop() {
        if (state == RESUMED) {
            onPause();
        }
        if (shownFragment != null && state == STARTED) {
            shownFragment.onStop();
        }
        state = STOPPED;
    }

    /** The top fragment may handle the press; else it closes, as its layout's delegate allows. */
    public void onBackPressed() {
        BaseFragment last = lastFragment();
        if (last != null && last.onBackPressed()) {
            closeLastFragment();
        }
    }

    /** The fragments keep their views; there is nothing here to free. */
    public void onLowMemory() {
    }

    /** The system's action mode bar takes the place of the top fragment's bar while it shows. */
    public void onActionModeStarted(ActionMode mode) {
        if (shownFragment != null && shownFragment.actionBar != null
                && shownFragment.actionBar.getVisibility() == View.VISIBLE) {
            barHiddenForActionMode = shownFragment.actionBar;
            barHiddenForActionMode.setVisibility(View.GONE);
        }
    }

    public void onActionModeFinished(ActionMode mode) {
        if (barHiddenForActionMode != null) {
            barHiddenForActionMode.setVisibility(View.VISIBLE);
            barHiddenForActionMode = null;
        }
    }

    /** The bars of this kit have no overflow menu for the menu key to open. */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returns false for every key, unlike the kit, which opens the top bar's menu on the menu
        // key.
        return false;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (BaseFragment fragment : new ArrayList<BaseFragment>(fragmentsStack)) {
            fragment.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && delegate != null && delegate.onPreIme()) {
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }

    /** A swipe to the right that starts at the left edge acts as a back press, where the top fragment allows it. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            BaseFragment last = lastFragment();
            boolean canSwipe = fragmentsStack.size() > 1 && last.slipFinish;
            swipeStartX = canSwipe && event.getX() < AndroidUtilities.dp(20) ? event.getX() : -1;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && swipeStartX >= 0) {
            return event.getX() - swipeStartX > ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeStartX < 0) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Only the distance at release counts, and the screen stays put during the drag,
            // unlike the kit, where the top fragment follows the finger over the one below and a
            // fast fling also closes it.
            boolean far = event.getX() - swipeStartX > getWidth() / 3f;
            swipeStartX = -1;
            if (action == MotionEvent.ACTION_UP && far) {
                onBackPressed();
            }
        }
        return true;
    }
}
