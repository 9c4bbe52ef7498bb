/*
 * Image span that bottom-aligns an emoji bitmap with the text, plus a dp-to-pixel helper.
 */
package com.obvalin.rongtalk.ui.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

public class EmojiconSpan extends ImageSpan {

	Context context;

	public EmojiconSpan(Context context, Bitmap bitmap) {
		super(context, bitmap, DynamicDrawableSpan.ALIGN_BOTTOM);
		this.context = context;
	}

	/**
	 * Rounds dp times screen density: 20 dp at density 2.0 gives 40 px, and 1.5 dp at density 1.5
	 * gives 2 px.
	 */
	public static int dpToPx(Context context, double dp) {
		return (int) Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
