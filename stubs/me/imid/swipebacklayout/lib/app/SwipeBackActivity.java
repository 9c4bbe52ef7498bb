// Stand-in for the swipebacklayout library's SwipeBackActivity (outside code that can't be had):
// a FragmentActivity that a swipe to the right from its left edge finishes, unless
// setSwipeBackEnable(false) turned that off.
package me.imid.swipebacklayout.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class SwipeBackActivity extends FragmentActivity {

    private boolean swipeBackEnabled = true;
    private float swipeStartX = -1;
    private boolean swiping;

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnabled = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float edge = 20 * getResources().getDisplayMetrics().density;
                swipeStartX = swipeBackEnabled && event.getX() < edge ? event.getX() : -1;
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (swipeStartX >= 0 && !swiping
                        && event.getX() - swipeStartX > ViewConfiguration.get(this).getScaledTouchSlop()) {
                    // From here on the gesture is the swipe's: the views get a cancel.
                    swiping = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                // The start and end callbacks fire back to back around an instant switch, unlike
                // the kit, which calls the end ones only after its slide animation finishes,
                // unless animation is turned off.
                break;
            case MotionEvent.ACTION_UP:
                // Only the distance at release decides, and nothing moves during the drag, unlike
                // the library, which slides the page with the finger and also closes it on a
                // rightward fling.
                if (swiping && event.getX() - swipeStartX > getWindow().getDecorView().getWidth() / 3f) {
                    finish();
                }
                break;
        }
        return swiping || super.dispatchTouchEvent(event);
    }
}
