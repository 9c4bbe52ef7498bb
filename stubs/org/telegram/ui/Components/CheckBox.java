// Stand-in for the UI kit's round CheckBox (outside code that can't be had): a circle, filled with
// the set colour and marked with the check drawable while checked.
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.android.AndroidUtilities;

public class CheckBox extends View {

    private final Drawable checkDrawable;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;
    private boolean drawBackground;
    private int sizeDp = 22;
    private int checkOffset;
    private int color = 0xff5ec245;

    public CheckBox(Context context, int checkDrawableRes) {
        super(context);
        checkDrawable = context.getResources().getDrawable(checkDrawableRes);
    }

    /** Draws a dark ring while unchecked, so the box shows over a photo. */
    public void setDrawBackground(boolean value) {
        drawBackground = value;
        invalidate();
    }

    public void setSize(int dp) {
        sizeDp = dp;
        invalidate();
    }

    /** Moves the check mark down by this many pixels. */
    public void setCheckOffset(int px) {
        checkOffset = px;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    /**
     * The animated argument is ignored in this stub, so the mark appears or goes at once; the
     * library's CheckBox animates the change when animated is true.
     */
    public void setChecked(boolean checked, boolean animated) {
        this.checked = checked;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = AndroidUtilities.dp(sizeDp) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (checked) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawCircle(cx, cy, radius, paint);
            int w = checkDrawable.getIntrinsicWidth() > 0 ? checkDrawable.getIntrinsicWidth() : (int) radius;
            int h = checkDrawable.getIntrinsicHeight() > 0 ? checkDrawable.getIntrinsicHeight() : (int) radius;
            int left = (int) (cx - w / 2f);
            int top = (int) (cy - h / 2f) + checkOffset;
            checkDrawable.setBounds(left, top, left + w, top + h);
            checkDrawable.draw(canvas);
        } else if (drawBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x44000000);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AndroidUtilities.dp(2));
            paint.setColor(0xffffffff);
            canvas.drawCircle(cx, cy, radius - AndroidUtilities.dp(1), paint);
        }
    }
}
