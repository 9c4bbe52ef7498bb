// Stand-in for the UI kit's AndroidUtilities (outside code that can't be had): screen metrics, dp
// conversion, keyboard and soft-input helpers, with only the members this app calls.
package org.telegram.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class AndroidUtilities {

    public static float density = 1;
    public static Point displaySize = new Point();
    /** Set by the launch activity from the system's status_bar_height dimension. */
    public static int statusBarHeight = 0;

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    static {
        checkDisplaySize();
    }

    public static int dp(float value) {
        return (int) Math.ceil(density * value);
    }

    /** Reads the display's density and size again, e.g. after a rotation. */
    public static void checkDisplaySize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        density = metrics.density;
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
    }

    /** Tablets are the screens whose smallest side is at least 600dp. */
    public static boolean isTablet() {
        // Judged here from the screen width alone, unlike the kit, which reads a boolean resource
        // of the app.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static void runOnUIThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        inputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = inputMethodManager(view);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isKeyboardShowed(View view) {
        return view != null && inputMethodManager(view).isActive(view);
    }

    /** The window shrinks above the soft keyboard while it shows. */
    public static void enableAdjustResize(Activity activity) {
        setAdjust(activity, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /** The window pans instead of shrinking when the soft keyboard shows. */
    public static void disableAdjustResize(Activity activity) {
        setAdjust(activity, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    private static void setAdjust(Activity activity, int adjust) {
        if (activity == null) {
            return;
        }
        int mode = activity.getWindow().getAttributes().softInputMode;
        activity.getWindow().setSoftInputMode(
                (mode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) | adjust);
    }

    private static InputMethodManager inputMethodManager(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
