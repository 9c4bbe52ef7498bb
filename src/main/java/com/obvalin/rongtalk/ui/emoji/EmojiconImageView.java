/*
 * Image view that draws one emojicon as a bitmap scaled to 20 dp through EmojiconUtils, keeping
 * its construction context for that bitmap load.
 */
package com.obvalin.rongtalk.ui.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obvalin.ngcc.utils.NLog;

public class EmojiconImageView extends ImageView {

	private Context context;

	public EmojiconImageView(Context context) {
		super(context);
		this.context = context;
	}

	public EmojiconImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public EmojiconImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void setEmoji(Emojicon emoji) {
		// A negative resource id only logs the emoji and its code point, and the view keeps
		// whatever image it had.
		if (emoji.getResourceId() >= 0) {
			setImageBitmap(EmojiconUtils.getBitmap(context, emoji));
		} else {
			NLog.e("", "cannot find res" + emoji.getEmoji() + ":" + emoji.getCodePoint());
		}
	}
}
