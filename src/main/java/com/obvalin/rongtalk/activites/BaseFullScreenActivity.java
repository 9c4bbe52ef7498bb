/*
 * Turns off the title and status bar for every screen built on it, before any content is set.
 */
package com.obvalin.rongtalk.activites;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the screens that show one thing over the whole display (burn-after-reading text and
 * audio, stickers, video): no title bar and no status bar.
 */
public class BaseFullScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before content is added, hence before
        // super.onCreate and the subclass's setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }
}
