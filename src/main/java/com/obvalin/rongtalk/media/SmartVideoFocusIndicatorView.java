/*
 * Draws a coloured outline square that fills the view, in the colour chosen by whichever of the
 * four public calls came last. Each call stores the colour and invalidates the view, and onDraw
 * strokes the rectangle only while a colour is stored.
 */
package com.obvalin.rongtalk.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The square drawn where the recorder focuses: white while focusing, green when focus
 * succeeded, red when it failed; nothing after clear().
 */
public class SmartVideoFocusIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** 0 draws nothing. */
    private int color;

    public SmartVideoFocusIndicatorView(Context context) {
        super(context);
        init();
    }

    public SmartVideoFocusIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        // A 2 dp stroke, so at density 3.0 it is 6 px wide.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void showStart() {
        show(Color.WHITE);
    }

    public void showSuccess() {
        show(Color.GREEN);
    }

    public void showFail() {
        show(Color.RED);
    }

    public void clear() {
        show(0);
    }

    private void show(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (color != 0) {
            paint.setColor(color);
            // A stroke is centred on the rectangle's edge, so insetting by half its width keeps
            // the whole line inside the view: a 6 px stroke on a 100 px view runs from 3 to 97.
            float inset = paint.getStrokeWidth() / 2;
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, paint);
        }
    }
}
