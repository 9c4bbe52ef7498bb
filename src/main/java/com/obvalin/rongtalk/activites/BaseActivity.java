package com.obvalin.rongtalk.activites;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the plain screens (debug, logs, downloads, slideshow, group member grid). It is a
 * support FragmentActivity, so a screen can page support fragments; its theme gives it the action
 * bar whose custom view the screens set.
 */
public class BaseActivity extends FragmentActivity {
}
