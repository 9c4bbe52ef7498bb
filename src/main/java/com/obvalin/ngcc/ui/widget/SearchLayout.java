/*
 * Inflates search_layout into itself and keeps its search_edit RecipientsEditor. The tip, the tip
 * icon, the input text and commit calls all pass through to that editor.
 */
package com.obvalin.ngcc.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.android.mms.R;

/**
 * The search bar of the choosers: a RecipientsEditor with a tip (its hint) and a tip icon in
 * front of it.
 */
public class SearchLayout extends LinearLayout {
    private RecipientsEditor editText;

    public SearchLayout(Context context) {
        super(context);
        init(context);
    }

    public SearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.search_layout, this, true);
        // The view with id search_edit must be a RecipientsEditor, or this cast fails while the
        // layout is being built.
        editText = (RecipientsEditor) findViewById(R.id.search_edit);
    }

    public RecipientsEditor getEditText() {
        return editText;
    }

    public void setTipsText(String text) {
        editText.setHint(text);
    }

    public void setTipsIcon(Drawable icon) {
        // The icon sits at the editor's left at its intrinsic size; null removes it.
        editText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    /** Replaces what is typed after the chosen recipients. */
    public void setText(String text) {
        // Goes through the editor's watcher like typing does: the listener hears the new text, and
        // with commit enabled a trailing separator turns it into a recipient.
        editText.setInputText(text);
    }

    public void commitCurrentInputText() {
        editText.commitCurrentInputText();
    }
}
