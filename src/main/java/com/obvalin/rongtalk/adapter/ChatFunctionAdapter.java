/*
 * Shows an array of FunctionData entries as buttons, one chat_function_item row per entry. getView
 * inflates a row only when no recycled view is given and caches its Button in a holder stored as
 * the view tag; each call then sets that button's text and top drawable from the item's resource
 * ids. setData replaces the whole contents and notifies observers.
 */
package com.obvalin.rongtalk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.ui.component.FunctionData;
import com.jalvezo.rongxin.R;

public class ChatFunctionAdapter extends ArrayAdapter<FunctionData> {

    private Context context;

    public ChatFunctionAdapter(Context context, FunctionData[] objects) {
        super(context, R.layout.chat_function_item, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view already carries its holder in the tag, so the child lookup runs only
        // when a row is first inflated.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.chat_function_item,
                    null);
            ChatFunctionViewHolder holder = new ChatFunctionViewHolder();
            holder.icon = (Button) convertView.findViewById(R.id.function_icon);
            convertView.setTag(holder);
        }
        final FunctionData function = getItem(position);
        ChatFunctionViewHolder holder = (ChatFunctionViewHolder) convertView.getTag();
        if (function != null) {
            int titleId = function.getTitleId();
            // Only positive resource ids are applied; an id of zero leaves the button with
            // whatever text it already shows.
            if (titleId > 0) {
                holder.icon.setText(titleId);
            }

            int drawableId = function.getDrawableId();
            if (drawableId > 0) {
                // The drawable goes in the top slot, so the icon sits above the title text.
                holder.icon.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
            }
        }
        return convertView;
    }

    public void setData(FunctionData[] functions) {
        // A null array is ignored and the current items stay; otherwise the list is cleared before
        // refilling, so items from earlier calls never pile up.
        if(functions != null) {
            NLog.i("ChatFunctionAdapter", "set data with size = " + functions.length);
            this.clear();
            this.addAll(functions);
            notifyDataSetChanged();
        }
    }

    /**
     * 聊天功能选择view holder
     */
    class ChatFunctionViewHolder {
        Button icon;
    }
}
