/*
 * Provides a plain view that spins using a rotation animation loaded from resources, with a linear
 * interpolator so the speed is even through each turn; callers start and stop it explicitly.
 */
package com.obvalin.rongtalk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.obvalin.ngcc.utils.NLog;
import com.jalvezo.rongxin.R;

public class RotateView extends View {

    private static final String TAG = RotateView.class.getSimpleName();

    private Animation rotateAnimation;

    public RotateView(Context context) {
        super(context);
        initAnimation();
    }

    public RotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimation();
    }

    public RotateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimation();
    }

    /**
     * Every constructor calls this, so rotateAnimation is set before startAnimation can run.
     */
    private void initAnimation() {
        rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
    }

    public void startAnimation() {
    	NLog.i(TAG, "startAnimation()");
        startAnimation(rotateAnimation);
    }

    public void stopAnimation() {
    	NLog.i(TAG, "stopAnimation()");
        // Detaching the animation stops the spin at once.
        clearAnimation();
    }
}
