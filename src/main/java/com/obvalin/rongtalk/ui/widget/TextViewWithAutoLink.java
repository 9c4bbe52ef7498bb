/*
 * Wraps the given text in a SpannableString that carries one ClickableSpan, then turns on
 * LinkMovementMethod so taps on that span reach its onClick.
 */
package com.obvalin.rongtalk.ui.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView one part of whose text is a link that runs an Action when tapped.
 */
public class TextViewWithAutoLink extends TextView {

    public interface Action {
        void call(View view);
    }

    public TextViewWithAutoLink(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the text with the characters from start to end as the link.
     */
    public void setText(CharSequence text, int start, int end, final Action action) {
        SpannableString spannable = new SpannableString(text);
        // start and end must lie within the text, with start not after end, or setSpan throws; end
        // is exclusive. The action receives the tapped TextView.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                action.call(widget);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(spannable);
        // Without a movement method the span is drawn, but taps on it are ignored.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
