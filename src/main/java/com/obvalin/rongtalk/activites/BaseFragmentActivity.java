package com.obvalin.rongtalk.activites;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * Base of the fragment screens (choosers, contact deletion): a support FragmentActivity that a
 * swipe from its left edge closes, unless a screen turns that off with setSwipeBackEnable(false)
 * while another gesture, such as the index bar's, is under way.
 */
public class BaseFragmentActivity extends SwipeBackActivity {
}
