package com.obvalin.rongtalk.ui.widget;

import android.widget.PopupWindow;

/**
 * The pop-up that previews a downloaded emoticon over its grid; the grid dismisses it as soon as
 * it scrolls.
 */
public class EmoticonPreviewPopupWindow extends PopupWindow {
}
