/*
 * Holds three millisecond values and redraws the whole bar from them on each invalidate. It draws
 * a dark background, then a fill in proportion to elapsed over max, then a white mark at min over
 * max.
 */
package com.obvalin.rongtalk.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar of the recording time: it fills from left to right as the time runs to the longest
 * length, with a mark at the shortest length that counts. The filled part is orange until that
 * length is reached and green after it.
 */
public class TimeIndicatorView extends View {
    private final Paint paint = new Paint();
    private int minMillis;
    /**
     * Starts at 1 and is always kept at least 1, so onDraw never divides by zero.
     */
    private int maxMillis = 1;
    private int elapsedMillis;

    public TimeIndicatorView(Context context) {
        super(context);
    }

    public TimeIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The shortest and longest recording, in seconds. */
    public void setTime(int minSeconds, int maxSeconds) {
        minMillis = minSeconds * 1000;
        // A max of 0 seconds or less becomes 1 ms.
        maxMillis = Math.max(1, maxSeconds * 1000);
        invalidate();
    }

    public void setElapsedSeconds(int seconds) {
        setElapsedMiscSeconds(seconds * 1000);
    }

    /** The time recorded so far, in milliseconds. */
    public void setElapsedMiscSeconds(int millis) {
        // Clamped to the range 0 to maxMillis, so the fill never runs past the bar.
        elapsedMillis = Math.max(0, Math.min(maxMillis, millis));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        paint.setColor(0x66000000);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setColor(elapsedMillis >= minMillis ? Color.GREEN : 0xFFFF9800);
        // The fill width is width × elapsed / max: a 300 px bar at 15 000 of 60 000 ms fills 75
        // px.
        canvas.drawRect(0, 0, (float) width * elapsedMillis / maxMillis, height, paint);
        paint.setColor(Color.WHITE);
        // The mark is two dp wide and placed at the same ratio: a 1 s minimum on a 60 s bar sits
        // at 5 px of 300.
        float mark = (float) width * minMillis / maxMillis;
        canvas.drawRect(mark, 0, mark + getResources().getDisplayMetrics().density * 2, height, paint);
    }
}
