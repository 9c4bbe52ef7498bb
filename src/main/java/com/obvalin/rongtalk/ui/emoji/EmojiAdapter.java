/*
 * Adapts an array of emojicons to a seven-column grid in which the last cell of the first row is
 * left as a blank anchor, so every later item shows one cell further on than its array index.
 */
package com.obvalin.rongtalk.ui.emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.jalvezo.rongxin.R;

public class EmojiAdapter extends ArrayAdapter<Emojicon> {
    private int columns = 7;
    private Context context;
    private int displayWidth;
    private boolean hasAnchor = true;

	public EmojiAdapter(Context context, Emojicon[] data, int displayWidth) {
		super(context, R.layout.emojicon_item, data);
        this.context = context;
        this.displayWidth = displayWidth;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Position 6 gets a freshly inflated cell with no tag and no emoji; a new view is inflated
        // for every position, so convertView is never reused.
        if (hasAnchor && position == columns - 1) {
            view = View.inflate(getContext(), R.layout.emojicon_item, null);
            ViewHolder holder = new ViewHolder();
            holder.icon = (EmojiconImageView) view.findViewById(R.id.emojicon_icon);
        } else {
            // Example: with the anchor, position 7 shows item 6 and position 20 shows item 19,
            // while positions 0 to 5 map to themselves.
            int _position = hasAnchor && position > columns - 1 ? position - 1 : position;
            view = View.inflate(getContext(), R.layout.emojicon_item, null);
            ViewHolder holder = new ViewHolder();
            holder.icon = (EmojiconImageView) view.findViewById(R.id.emojicon_icon);
            view.setTag(holder);
            Emojicon emoji = getItem(_position);
            ((ViewHolder) view.getTag()).icon.setEmoji(emoji);
        }
        return view;
    }

    public int getItemNumInRow() {
        return columns;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // The extra slot is added only once there are at least seven items: 20 items give 21
        // cells, while 6 items give 6 and no anchor.
        return hasAnchor && count > columns - 1 ? count + 1 : count;
    }

    class ViewHolder {
		EmojiconImageView icon;
	}
}
