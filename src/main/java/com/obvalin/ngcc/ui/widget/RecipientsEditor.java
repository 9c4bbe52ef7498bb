/*
 * Keeps recipient chips as ImageSpans laid over their token text in the editable, and the chips
 * list mirrors those spans in text order. The input is whatever follows the last span's end. Every
 * change the class makes itself runs with editing set, so the TextWatcher passes only user edits
 * to onUserEdit. onUserEdit drops chips whose text was cut into, deactivates the active chip,
 * commits on a trailing separator and reports input changes. Additions, commits and removals all
 * end in notifyInputChanged, which calls the listener only when the input differs from lastInput.
 */
package com.obvalin.ngcc.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.mms.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A recipients box: each chosen recipient stands as a chip at the front, and what is typed after
 * the last chip is the current input. With commit enabled, typing a separator (, ; or a new line)
 * turns the input into a recipient. Backspace on an empty input first marks the last chip active
 * (drawn with the active layout), a second backspace removes it. The listener hears of every
 * input change and of each recipient added or removed, with fromInput true when the change came
 * from typing in this box.
 */
public class RecipientsEditor extends EditText {

    /**
     * Default layout for the active chip; plain chips are always drawn with search_recipient_text.
     */
    public static final int ACTIVE_RESOURCE_ID_BLUE = R.layout.search_recipient_checked_text;

    public interface SearchEditorListener {
        void onInputTextChanged(String text);

        void onAdd(Recip recip, boolean fromInput);

        void onDeleted(Recip recip, boolean fromInput);
    }

    /** A chip: the recipient it stands for, drawn over its token text. */
    private static class RecipSpan extends ImageSpan {
        final Recip recip;
        /**
         * The exact text the span covers; onUserEdit compares the spanned text with it to tell
         * whether an edit cut into the chip.
         */
        final String token;

        RecipSpan(BitmapDrawable drawable, Recip recip, String token) {
            super(drawable);
            this.recip = recip;
            this.token = token;
        }
    }

    /**
     * Chips in text order, newest last; the backspace handling and inputStart both rely on this
     * order.
     */
    private final List<RecipSpan> chips = new ArrayList<RecipSpan>();
    private SearchEditorListener listener;
    private boolean enableCommit;
    private int activeResourceId = ACTIVE_RESOURCE_ID_BLUE;
    /**
     * Holds the very span object in chips that is drawn active; it must be replaced whenever
     * redraw builds a new span.
     */
    private RecipSpan activeChip;
    /**
     * The last input passed to onInputTextChanged, so that repeats of the same input are not
     * reported again.
     */
    private String lastInput = "";
    /** Set while this class changes the text itself, so the watcher leaves those changes alone. */
    private boolean editing;

    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Changes made while editing is set are skipped, including the nested deletions
            // removeChip and setActive make while onUserEdit is running.
            if (!editing) {
                onUserEdit(s);
            }
        }
    };

    public RecipientsEditor(Context context) {
        super(context);
        init();
    }

    public RecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addTextChangedListener(watcher);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Handles only a key-down backspace with no typed input and at least one chip;
                // anything else returns false, so the EditText deletes as usual.
                if (keyCode != KeyEvent.KEYCODE_DEL || event.getAction() != KeyEvent.ACTION_DOWN
                        || getInputText().length() > 0 || chips.isEmpty()) {
                    return false;
                }
                RecipSpan last = chips.get(chips.size() - 1);
                // The first backspace marks the last chip active and consumes the key; the second
                // finds it already active and removes it, reporting fromInput true.
                if (activeChip != last) {
                    setActive(last);
                } else {
                    removeChip(last, true);
                }
                return true;
            }
        });
    }

    public void setSearchEditorListener(SearchEditorListener listener) {
        this.listener = listener;
    }

    public void setEnableCommit(boolean enableCommit) {
        this.enableCommit = enableCommit;
    }

    /** The layout an active chip is drawn with, e.g. ACTIVE_RESOURCE_ID_BLUE. */
    public void setActiveResourceId(int activeResourceId) {
        this.activeResourceId = activeResourceId;
        // An active chip is redrawn at once with the new layout; setActive keeps it active because
        // old and chip are the same span.
        if (activeChip != null) {
            setActive(activeChip);
        }
    }

    public void addRecipient(Recip recip) {
        // Duplicates are matched by primary key, so adding a recipient that is already shown does
        // nothing and calls no listener.
        if (recip == null || find(recip) != null) {
            return;
        }
        editing = true;
        Editable text = getText();
        // Any typed input is discarded before the chip is appended, so the new chip ends the text
        // and the input is left empty.
        text.delete(inputStart(), text.length());
        appendChip(recip);
        editing = false;
        setSelection(getText().length());
        if (listener != null) {
            listener.onAdd(recip, false);
        }
        notifyInputChanged();
    }

    public void addRecipients(List<Recip> recips) {
        if (recips != null) {
            for (Recip recip : recips) {
                // Each recipient is added and reported on its own; a null list is ignored.
                addRecipient(recip);
            }
        }
    }

    public void setRecipientSelected(Recip recip, boolean selected) {
        if (selected) {
            addRecipient(recip);
        } else {
            // Deselecting removes the matching chip with fromInput false; a recipient that is not
            // shown is ignored.
            RecipSpan chip = find(recip);
            if (chip != null) {
                removeChip(chip, false);
            }
        }
    }

    /** Removes every chip and the input, without telling the listener. */
    public void clear() {
        editing = true;
        chips.clear();
        activeChip = null;
        getText().clear();
        // Reset so that the next typed input is compared against empty.
        lastInput = "";
        editing = false;
    }

    public void destroy() {
        // After this, neither typing nor backspace reaches the class and no listener is called.
        removeTextChangedListener(watcher);
        setOnKeyListener(null);
        listener = null;
    }

    /** Turns the current input into a recipient, as a typed separator does. */
    public void commitCurrentInputText() {
        // The input is trimmed, so whitespace alone commits nothing and only reports the input.
        String input = getInputText().trim();
        if (input.length() > 0) {
            Recip recip = new Recip(input, null);
            editing = true;
            // The input is deleted even when a chip with the same primary key exists; in that case
            // no chip is added and onAdd is not called.
            getText().delete(inputStart(), getText().length());
            if (find(recip) == null) {
                appendChip(recip);
            } else {
                recip = null;
            }
            editing = false;
            setSelection(getText().length());
            if (recip != null && listener != null) {
                listener.onAdd(recip, true);
            }
        }
        notifyInputChanged();
    }

    /** Replaces the current input, keeping the chips. */
    void setInputText(String input) {
        Editable text = getText();
        // This runs without editing set, so the watcher treats it as a user edit. onUserEdit runs,
        // the listener hears the new input, and with commit enabled a trailing separator commits
        // it. onUserEdit sets editing around its own call.
        text.replace(inputStart(), text.length(), input == null ? "" : input);
        setSelection(getText().length());
    }

    /** What is typed after the last chip. */
    String getInputText() {
        Editable text = getText();
        return text.subSequence(inputStart(), text.length()).toString();
    }

    private int inputStart() {
        Editable text = getText();
        int start = 0;
        for (RecipSpan chip : chips) {
            // A span no longer in the text reports -1 as its end, which the max with 0 ignores.
            // Example: chips spanning 0..4 and 4..8 put the input start at 8; with no chips it is
            // 0.
            start = Math.max(start, text.getSpanEnd(chip));
        }
        return start;
    }

    private void onUserEdit(Editable text) {
        // A chip whose token text was cut into by the edit is removed whole.
        for (RecipSpan chip : new ArrayList<RecipSpan>(chips)) {
            int start = text.getSpanStart(chip);
            int end = text.getSpanEnd(chip);
            // A start of -1 means the span left the text together with its range, for example when
            // all the text was selected and deleted. The list is copied above because removeChip
            // changes chips.
            if (start < 0 || !chip.token.equals(text.subSequence(start, end).toString())) {
                removeChip(chip, true);
            }
        }
        String input = getInputText();
        // Typing after an active chip makes it plain again, so the next backspace on empty input
        // only re-activates it.
        if (activeChip != null && input.length() > 0) {
            setActive(null);
        }
        // Only the last character is tested. Example: for input "bob;", the ';' is cut off with
        // editing set and "bob" is committed. The return skips a second notify, because the commit
        // already sends one.
        if (enableCommit && input.length() > 0 && isSeparator(input.charAt(input.length() - 1))) {
            editing = true;
            setInputText(input.substring(0, input.length() - 1));
            editing = false;
            commitCurrentInputText();
            return;
        }
        notifyInputChanged();
    }

    private static boolean isSeparator(char c) {
        return c == ',' || c == ';' || c == '\n' || c == '\uff0c' || c == '\uff1b';
    }

    private void notifyInputChanged() {
        String input = getInputText();
        // Internal and user changes both pass through here. For example, removing two chips in a
        // row while the input is "x" reports "x" only once.
        if (!input.equals(lastInput)) {
            lastInput = input;
            if (listener != null) {
                listener.onInputTextChanged(input);
            }
        }
    }

    private RecipSpan find(Recip recip) {
        for (RecipSpan chip : chips) {
            String key = chip.recip.getPrimaryKey();
            // A chip with a null key never matches, and a recipient with a null key matches no
            // chip.
            if (key != null && key.equals(recip.getPrimaryKey())) {
                return chip;
            }
        }
        return null;
    }

    private void appendChip(Recip recip) {
        String label = recip.toToken();
        if (label == null) {
            // A null label falls back to the key's string form, which is "null" for a null key.
            label = String.valueOf(recip.getPrimaryKey());
        }
        // The token is the label with a trailing space, so chips stand apart.
        String token = label + " ";
        Editable text = getText();
        int start = inputStart();
        // Inserted at inputStart, after the last chip; callers delete the input first, so the
        // input stays at the end.
        text.insert(start, token);
        RecipSpan chip = new RecipSpan(drawChip(label, R.layout.search_recipient_text), recip, token);
        // Exclusive on both ends, so text typed right before or after the chip is not taken into
        // its span.
        text.setSpan(chip, start, start + token.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        chips.add(chip);
    }

    private void removeChip(RecipSpan chip, boolean fromInput) {
        editing = true;
        Editable text = getText();
        int start = text.getSpanStart(chip);
        int end = text.getSpanEnd(chip);
        // The span is taken off before its text is deleted; a span already gone from the text
        // (start -1) is only dropped from the list.
        text.removeSpan(chip);
        if (start >= 0) {
            text.delete(start, end);
        }
        chips.remove(chip);
        if (activeChip == chip) {
            activeChip = null;
        }
        editing = false;
        // The listener is called after editing is cleared, so any text change it makes reaches the
        // watcher.
        if (listener != null) {
            listener.onDeleted(chip.recip, fromInput);
        }
        notifyInputChanged();
    }

    /** Draws the chip as active (null: none) and the one active before as a plain chip. */
    private void setActive(RecipSpan chip) {
        editing = true;
        Editable text = getText();
        RecipSpan old = activeChip;
        activeChip = null;
        // When chip is already the active one, it is only redrawn with activeResourceId, which
        // setActiveResourceId relies on.
        if (old != null && old != chip) {
            redraw(text, old, R.layout.search_recipient_text);
        }
        if (chip != null) {
            // redraw returns a new span, so activeChip must point to it for the backspace
            // handler's identity check to work.
            activeChip = redraw(text, chip, activeResourceId);
        }
        editing = false;
    }

    private RecipSpan redraw(Editable text, RecipSpan chip, int layout) {
        int start = text.getSpanStart(chip);
        int end = text.getSpanEnd(chip);
        // An ImageSpan's drawable is fixed when the span is made, so a new span is built over the
        // same range; trimming the token gives back the label.
        RecipSpan redrawn = new RecipSpan(drawChip(chip.token.trim(), layout), chip.recip, chip.token);
        text.removeSpan(chip);
        text.setSpan(redrawn, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Replaced in place to keep the chip order that inputStart and the backspace handler need.
        chips.set(chips.indexOf(chip), redrawn);
        return redrawn;
    }

    private BitmapDrawable drawChip(String label, int layout) {
        // The layout's root must be a TextView; it is measured without constraints and drawn into
        // a bitmap.
        TextView view = (TextView) LayoutInflater.from(getContext()).inflate(layout, null);
        view.setText(label);
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        // At least 1 pixel in each direction, because Bitmap.createBitmap rejects zero sizes.
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        // The bounds give the ImageSpan its size within the text.
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }
}
