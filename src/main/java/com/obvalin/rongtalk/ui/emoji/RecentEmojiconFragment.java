/*
 * Grid of recently used emojis: the base constructor calls the overridden getData, which loads
 * Recent.getRecent() into a fresh adapter through setData and returns null so the base class sets
 * none itself.
 */
package com.obvalin.rongtalk.ui.emoji;

import android.content.Context;
import android.util.AttributeSet;

import com.obvalin.rongtalk.ui.emoji.data.Recent;

public class RecentEmojiconFragment extends EmojiconGridView {

	String tag = RecentEmojiconFragment.class.getSimpleName();
    /**
     * Set during the base constructor; it has no initializer, so the assignment survives once this
     * class's field initializers run after super returns.
     */
    Emojicon[] recentEmojis;

	private Context context;

	public RecentEmojiconFragment(Context context) {
		super(context, 1, 1);
        this.context = context;
    }

	public RecentEmojiconFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public Emojicon[] getData() {
        loadRecent();
        return null;
	}

	void loadRecent() {
        recentEmojis = Recent.getRecent();
        showEmojis(recentEmojis);
    }

	void showEmojis(Emojicon[] emojicons) {
        setData(getContext(), emojicons);
	}
}
