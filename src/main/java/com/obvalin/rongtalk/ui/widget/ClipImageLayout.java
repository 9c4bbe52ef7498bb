/*
 * Stacks two full-size children: a ZoomImageView that draws the bitmap through its own Matrix, and
 * a BorderView on top of it. Both views and clip() compute the frame from the layout's current
 * size through frame(), so they always agree on where it is. Gestures edit the matrix, and after
 * each change keepFrameCovered shifts it back so the picture spans the frame. fitFrame resets the
 * matrix when the bitmap or the size changes. clip() inverts the same matrix to find the bitmap
 * pixels under the frame.
 */
package com.obvalin.rongtalk.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A picture under a square clip frame. The picture can be moved with one finger and zoomed with
 * two; it always covers the frame. clip() returns the part of the picture inside the frame.
 */
public class ClipImageLayout extends RelativeLayout {
    /** Space between the frame and the left and right edges, in dp. */
    private static final int HORIZONTAL_PADDING_DP = 20;
    /**
     * This zoom limit is relative to minScale, not to the bitmap's own size.
     */
    private static final float MAX_ZOOM = 4f;

    private final ZoomImageView imageView;
    private final BorderView borderView;
    private final int horizontalPadding;

    public ClipImageLayout(Context context) {
        this(context, null);
    }

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts dp to pixels with the screen density, so at density 2, 20 dp becomes 40 px.
        horizontalPadding = (int) (HORIZONTAL_PADDING_DP * getResources().getDisplayMetrics().density);
        imageView = new ZoomImageView(context);
        borderView = new BorderView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(imageView, lp);
        // The border view is added last, so it draws over the picture.
        addView(borderView, new LayoutParams(lp));
    }

    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        // The bitmap is also kept on the view because fitFrame, clip and the touch handler read it
        // there. fitFrame does nothing until the layout has a size, and onSizeChanged runs it
        // again then.
        imageView.bitmap = bitmap;
        imageView.fitFrame();
    }

    /** The frame: a square centred in the layout, as wide as the layout less its padding. */
    private RectF frame() {
        // The height also limits the square, so on a wide, short layout it shrinks to the height.
        // For a 1080 x 1920 layout with 40 px padding: size = min(1000, 1920) = 1000, left = 40,
        // top = 460.
        float size = Math.min(getWidth() - 2 * horizontalPadding, getHeight());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        return new RectF(left, top, left + size, top + size);
    }

    /**
     * The part of the picture inside the frame, at the frame's size in pixels; null before a
     * bitmap is set and the layout is measured.
     */
    public Bitmap clip() {
        Bitmap bitmap = imageView.bitmap;
        RectF frame = frame();
        if (bitmap == null || frame.width() <= 0) {
            return null;
        }
        Matrix inverse = new Matrix();
        // The inverse maps screen coordinates back to bitmap pixels. With scale 2 and translate
        // (-100, -50), a frame at (40,460)-(1040,1460) maps to (70,255)-(570,755).
        imageView.matrix.invert(inverse);
        RectF src = new RectF(frame);
        inverse.mapRect(src);
        // The region is rounded and clamped into the bitmap. The origin never goes negative, and
        // the size is cut to what remains past the origin. The size stays at least 1 because
        // createBitmap needs a positive width and height.
        int x = Math.max(0, Math.round(src.left));
        int y = Math.max(0, Math.round(src.top));
        int w = Math.max(1, Math.min(bitmap.getWidth() - x, Math.round(src.width())));
        int h = Math.max(1, Math.min(bitmap.getHeight() - y, Math.round(src.height())));
        Matrix scale = new Matrix();
        // Stretches the region to the frame's pixel size: in the example above, 500 bitmap pixels
        // become 1000.
        scale.setScale(frame.width() / w, frame.height() / h);
        return Bitmap.createBitmap(bitmap, x, y, w, h, scale, true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change moves the frame, so zoom and position are reset to fit the new frame.
        imageView.fitFrame();
    }

    /** The picture, drawn through a matrix that the gestures change. */
    private class ZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {
        private final Matrix matrix = new Matrix();
        private final ScaleGestureDetector scaleDetector;
        private Bitmap bitmap;
        /**
         * Set by fitFrame, and used by onScale as its lower bound.
         */
        private float minScale = 1f;
        private float lastX;
        private float lastY;
        /**
         * The pointer count seen by the last touch event. It is reset to 0 when a gesture ends, so
         * the next touch sets a fresh drag anchor.
         */
        private int lastPointerCount;

        ZoomImageView(Context context) {
            super(context);
            setScaleType(ScaleType.MATRIX);
            scaleDetector = new ScaleGestureDetector(context, this);
        }

        /** The smallest scale at which the picture covers the frame, centred on it. */
        void fitFrame() {
            RectF frame = frame();
            if (bitmap == null || frame.width() <= 0) {
                return;
            }
            // The larger ratio makes the shorter side fill the frame. A 2000 x 1000 bitmap and a
            // 1000 px frame give max(0.5, 1.0) = 1.0, which leaves 500 px hanging past each side.
            minScale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
            matrix.setScale(minScale, minScale);
            matrix.postTranslate(frame.centerX() - bitmap.getWidth() * minScale / 2f,
                    frame.centerY() - bitmap.getHeight() * minScale / 2f);
            setImageMatrix(matrix);
        }

        private float currentScale() {
            float[] values = new float[9];
            matrix.getValues(values);
            // Reads only the X scale; every scale applied here is uniform, so it stands for both
            // axes.
            return values[Matrix.MSCALE_X];
        }

        /** Moves the picture back so that it covers the frame again. */
        private void keepFrameCovered() {
            RectF frame = frame();
            // The bitmap's bounds mapped into view coordinates under the current matrix.
            RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(rect);
            float dx = 0;
            float dy = 0;
            // The scale never drops below minScale, so the picture is at least as large as the
            // frame on each axis. Closing a gap on one side therefore cannot open one on the other
            // side.
            if (rect.left > frame.left) {
                dx = frame.left - rect.left;
            } else if (rect.right < frame.right) {
                dx = frame.right - rect.right;
            }
            if (rect.top > frame.top) {
                dy = frame.top - rect.top;
            } else if (rect.bottom < frame.bottom) {
                dy = frame.bottom - rect.bottom;
            }
            matrix.postTranslate(dx, dy);
            setImageMatrix(matrix);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = currentScale();
            float factor = detector.getScaleFactor();
            // Clamps the new scale to between minScale and MAX_ZOOM times it, then recomputes
            // factor so the matrix lands exactly on the clamp. From scale 0.55 with minScale 0.5
            // and a pinch of 0.8, the target is max(0.5, 0.44) = 0.5, and factor becomes 0.5 /
            // 0.55.
            float target = Math.max(minScale, Math.min(minScale * MAX_ZOOM, scale * factor));
            factor = target / scale;
            // Scaling about the fingers' focus point can uncover the frame, so the position is
            // corrected straight after.
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            keepFrameCovered();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true is what lets the detector go on to call onScale.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Without a bitmap, touches are not taken.
            if (bitmap == null) {
                return false;
            }
            // Every event goes to the detector, so a pinch and a drag can run within the same
            // gesture.
            scaleDetector.onTouchEvent(event);
            // The drag follows the centre of all the fingers; a change of their count restarts it.
            float x = 0;
            float y = 0;
            int count = event.getPointerCount();
            for (int i = 0; i < count; i++) {
                x += event.getX(i);
                y += event.getY(i);
            }
            x /= count;
            y /= count;
            // Without this reset, the sudden jump of the centre when a finger lands or lifts would
            // be applied as a drag.
            if (count != lastPointerCount) {
                lastX = x;
                lastY = y;
                lastPointerCount = count;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                matrix.postTranslate(x - lastX, y - lastY);
                keepFrameCovered();
                lastX = x;
                lastY = y;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                lastPointerCount = 0;
            }
            return true;
        }
    }

    /** Darkens the layout outside the frame and draws the frame's border. */
    private class BorderView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        BorderView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            RectF frame = frame();
            paint.setStyle(Paint.Style.FILL);
            // Semi-transparent black; the four rectangles tile the area around the frame without
            // overlapping.
            paint.setColor(0xAA000000);
            canvas.drawRect(0, 0, getWidth(), frame.top, paint);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
            paint.setStyle(Paint.Style.STROKE);
            // The border is one dp wide.
            paint.setStrokeWidth(getResources().getDisplayMetrics().density);
            paint.setColor(Color.WHITE);
            canvas.drawRect(frame, paint);
        }
    }
}
