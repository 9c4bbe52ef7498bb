/*
 * Draws its image center-cropped into the view with rounded corners. Each image setter turns the
 * image into a bitmap, wraps it in a clamped BitmapShader and recomputes a matrix that scales the
 * bitmap to cover the view and centers it; a size change recomputes the same matrix. On each draw
 * a rounded-rectangle mask is painted into a new view-sized bitmap and the shader is drawn over it
 * with SRC_IN, so only the pixels inside the mask remain. Only the CENTER_CROP scale type is
 * allowed.
 */
package com.obvalin.rongtalk.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalvezo.rongxin.R;

public class RoundCornerImageView extends ImageView {

    private static final ScaleType SCALE_TYPE = ScaleType.CENTER_CROP;
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    private Bitmap bitmap;
    private BitmapShader shader;
    private final RectF viewRect = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private final Paint paint = new Paint();
    private int bitmapWidth;
    private int bitmapHeight;
    private boolean initialized;
    private boolean pendingUpdate;
    /**
     * Corner radius in pixels, used for both axes of the mask.
     */
    private int radius = 12;

    public RoundCornerImageView(Context context) {
        this(context, null);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The superclass setter is called directly because this class's setScaleType accepts only
        // the type that is already set.
        super.setScaleType(SCALE_TYPE);
        context.obtainStyledAttributes(attrs, R.styleable.RtCircleImageView, defStyle, 0).recycle();
        initialized = true;

        // The ImageView constructor can already call setImageDrawable for an image given in XML
        // while initialized is still false; updateShader then only sets pendingUpdate, and the
        // update is done here.
        if (pendingUpdate) {
            updateShader();
            pendingUpdate = false;
        }
    }

    @Override
    public ScaleType getScaleType() {
        return SCALE_TYPE;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Any other type throws IllegalArgumentException; CENTER_CROP is accepted and changes
        // nothing.
        if (scaleType != SCALE_TYPE) {
            throw new IllegalArgumentException(String.format(
                    "ScaleType %s not supported.", scaleType));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null) {
            return;
        }
        // The rounded bitmap already holds the clipped image, so it is drawn at the origin with no
        // paint.
        canvas.drawBitmap(createRoundedBitmap(), 0.0f, 0.0f, null);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The view's size sets viewRect and the crop scale, so both are recomputed whenever the
        // size changes.
        updateShader();
    }
    
    public void setRadius(int radius){
    	// Nothing is redrawn here; the new radius applies on the next draw.
    	this.radius = radius;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        bitmap = toBitmap(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // getDrawable is read after super.setImageResource has loaded the resource.
        bitmap = toBitmap(getDrawable());
        updateShader();
    }

    /**
     * BitmapDrawables are used as they are. A ColorDrawable becomes a 1x1 bitmap, which the CLAMP
     * shader stretches over the whole view. Other drawables are drawn at their intrinsic size. On
     * OutOfMemoryError, or when the drawable has no intrinsic size, this returns null, and
     * updateShader then keeps the previous shader.
     */
    private Bitmap toBitmap(Drawable drawable) {
        Bitmap bm = null;
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                bm = ((BitmapDrawable) drawable).getBitmap();
            } else {
                try {
                    if (drawable instanceof ColorDrawable) {
                        bm = Bitmap.createBitmap(1, 1, BITMAP_CONFIG);
                    } else {
                        bm = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
                    }
                    Canvas canvas = new Canvas(bm);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                } catch (OutOfMemoryError e) {
                    bm = null;
                } catch (IllegalArgumentException e) {
                    bm = null;
                }
            }
        }
        return bm;
    }

    private void updateShader() {
        if (!initialized) {
            pendingUpdate = true;
            return;
        }

        // With no bitmap, the earlier shader and matrix stay in place.
        if (bitmap == null) {
            return;
        }

        // CLAMP repeats the edge pixels beyond the bitmap, which is how a 1x1 color bitmap fills
        // the whole view.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        paint.setAntiAlias(true);
        paint.setShader(shader);

        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        viewRect.set(0, 0, getWidth(), getHeight());

        updateMatrix();
        invalidate();
    }

    private void updateMatrix() {
        float scale;
        float dx;
        float dy;

        shaderMatrix.set(null);

        // Picks the axis that makes the bitmap cover the view. For a 400x200 bitmap in a 100x100
        // view, 40000 > 20000, so scale = 100/200 = 0.5 and dx = (100 - 200) * 0.5 = -50, cropping
        // equally from the left and right.
        if (bitmapWidth * viewRect.height() > viewRect.width() * bitmapHeight) {
            scale = viewRect.height() / bitmapHeight;
            dx = (viewRect.width() - bitmapWidth * scale) * 0.5f;
            dy = 0;
        } else {
            scale = viewRect.width() / bitmapWidth;
            dx = 0;
            dy = (viewRect.height() - bitmapHeight * scale) * 0.5f;
        }

        shaderMatrix.setScale(scale, scale);
        // The offsets are rounded to whole pixels before the translation.
        shaderMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
        shader.setLocalMatrix(shaderMatrix);
    }
    
    private Bitmap createRoundedBitmap(){  
    	// A new ARGB_8888 bitmap the size of the view is created on every draw.
    	int width = getWidth();
        int height = getHeight();
    	Paint pt1= new Paint();  
    	pt1.setAntiAlias(true);  
    	//圆角遮罩
    	Bitmap back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
    	Canvas cv = new Canvas(back);  
    	// Draws the rounded mask with Paint's default opaque color. The shader paint, with SRC_IN
    	// set on it, then covers the whole view and keeps the image only where the mask is opaque.
    	cv.drawRoundRect(new RectF(0,0,width,height), radius, radius, pt1); 
    	//组合最终图
    	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
    	//绘制原图
    	cv.drawRect(0, 0, width, height, paint); 

        return back;
    }
}
