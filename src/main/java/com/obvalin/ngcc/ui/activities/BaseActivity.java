/*
 * Base activity that hosts subclass layouts in a frame inside a shared base layout and tracks
 * whether it is in the foreground. onCreate sets the base layout through the superclass and looks
 * up the frame; the overridden setContentView methods then add views into that frame, so
 * subclasses must call super.onCreate before setting content or they throw. onResume and onPause
 * flip a flag that showToast checks, so toasts are dropped while paused.
 */
package com.obvalin.ngcc.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.mms.R;
import com.obvalin.ngcc.utils.NLog;

public class BaseActivity extends FragmentActivity {

    public static final String TAG = "BaseActivity";

    public FrameLayout mFrameContent;

    private boolean isPresent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, otherwise Android throws.
        requestWindowFeature(android.view.Window.FEATURE_ACTION_BAR);
        // Calls the superclass directly because the overrides below would throw while
        // mFrameContent is still null.
        super.setContentView(R.layout.activity_base);
        NLog.i(TAG, "app init");
        findViewById();
    }

    /**
     * No-argument overload of the framework lookup; it must run after the base layout is set, or
     * the frame stays null.
     */
    public void findViewById() {
        mFrameContent = (FrameLayout) findViewById(R.id.frame_content);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        NLog.i(TAG, "onpause");
        super.onPause();
        isPresent = false;
    }

    @Override
    protected void onResume() {
        NLog.i(TAG, "onResume");
        super.onResume();
        isPresent = true;
    }

    /**
     * @param layoutResID
     *            请在onCreate中执行完：super.onCreate(savedInstanceState)后Invoke
     */
    @Override
    public void setContentView(int layoutResID) {
        if (mFrameContent == null) {
            throw new RuntimeException("Please execute super.onCreate before anything in your onCreate!!");
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating with a null parent ignores the root layout params in the XML, and each call
        // adds another child rather than replacing earlier content.
        View resView = inflater.inflate(layoutResID, null);
        mFrameContent.addView(resView);
    }

    @Override
    public void setContentView(View resView) {
        if (mFrameContent == null) {
            throw new RuntimeException("Please execute super.onCreate before anything in your onCreate!!");
        }
        mFrameContent.addView(resView);
    }

    @Override
    public void setContentView(View resView, ViewGroup.LayoutParams lp) {
        if (mFrameContent == null) {
            throw new RuntimeException("Please execute super.onCreate before anything in your onCreate!!");
        }
        mFrameContent.addView(resView, lp);
    }

    /** 显示提示 */
    public void showToast(String msg) {
        // Set true only between onResume and onPause, so messages shown while the activity is
        // paused are dropped.
        if (isPresent) {
            Toast.makeText(this.getBaseContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 加载远程服务完成，子类可重写此函数
     */
    public void onRemoteServiceBound() {
    }
}
