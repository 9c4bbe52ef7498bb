/*
 * Base class for chat list rows: a LinearLayout that each row kind extends, declaring the two
 * calls the list's adapter makes when it binds a row. Every subclass must give checkItem, while
 * showMessageTime is optional and does nothing by default.
 */
package com.obvalin.rongtalk.message;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of the chat's message list, the root view of its row layout. The adapter shows its
 * selection state in multi-select mode and whether the time banner above it is shown.
 */
public abstract class MessageListItem extends LinearLayout {

    /**
     * The three constructors mirror LinearLayout's, so subclasses can be inflated from XML.
     */
    public MessageListItem(Context context) {
        super(context);
    }

    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** checkable: the list is in multi-select mode; checked: this row is selected. */
    public abstract void checkItem(boolean checkable, boolean checked);

    /**
     * Shows or hides the time banner; time is the message's time in milliseconds. Rows that show
     * their own time on every message (SMS and MMS) keep this default, which leaves them as they
     * are.
     */
    public void showMessageTime(boolean show, long time) {
    }
}
