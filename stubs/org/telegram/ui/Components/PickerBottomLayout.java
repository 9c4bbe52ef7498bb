// Stand-in for the UI kit's PickerBottomLayout (outside code that can't be had): the bottom bar of
// a photo picker, with a cancel button and a send button (or one send button per SIM card) that
// counts the selected photos.
package org.telegram.ui.Components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.android.AndroidUtilities;

public class PickerBottomLayout extends FrameLayout {

    public TextView cancelButton;
    public LinearLayout doneButton;
    public TextView doneButtonTextView;
    public TextView cardOneButton;
    public TextView cardTwoButton;
    public View dividerView;

    public PickerBottomLayout(Context context) {
        super(context);
        // The labels here are fixed English strings, unlike the library's layout, which takes them
        // from its localized strings.
        cancelButton = newButton(context, "Cancel");
        addView(cancelButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL));

        LinearLayout sendRow = new LinearLayout(context);
        sendRow.setGravity(Gravity.CENTER_VERTICAL);
        addView(sendRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        cardOneButton = newButton(context, "SIM 1");
        sendRow.addView(cardOneButton, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 36));
        dividerView = new View(context);
        dividerView.setBackgroundColor(0xff7c7c7c);
        sendRow.addView(dividerView, LayoutHelper.createLinear(1, 24));
        cardTwoButton = newButton(context, "SIM 2");
        sendRow.addView(cardTwoButton, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 36));
        doneButton = new LinearLayout(context);
        doneButton.setGravity(Gravity.CENTER);
        doneButtonTextView = newButton(context, "Send");
        doneButton.addView(doneButtonTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 36));
        sendRow.addView(doneButton, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT));
    }

    private static TextView newButton(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(15);
        button.setTextColor(0xffffffff);
        button.setGravity(Gravity.CENTER);
        button.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        return button;
    }

    /** Shows the count on the send buttons; with disable, they are off while nothing is selected. */
    public void updateSelectedCount(int count, boolean disable) {
        boolean enabled = count > 0 || !disable;
        String suffix = count > 0 ? " (" + count + ")" : "";
        doneButtonTextView.setText("Send" + suffix);
        cardOneButton.setText("SIM 1" + suffix);
        cardTwoButton.setText("SIM 2" + suffix);
        doneButton.setEnabled(enabled);
        cardOneButton.setEnabled(enabled);
        cardTwoButton.setEnabled(enabled);
    }

    /** As above, and gives the send buttons the text colour and background of their state. */
    public void updateSelectedCount(int count, boolean disable, int colorDisabled, int bgDisabledRes,
            int colorEnabled, int bgEnabledRes) {
        updateSelectedCount(count, disable);
        boolean enabled = doneButton.isEnabled();
        for (TextView button : new TextView[] {doneButtonTextView, cardOneButton, cardTwoButton}) {
            button.setTextColor(enabled ? colorEnabled : colorDisabled);
            button.setBackgroundResource(enabled ? bgEnabledRes : bgDisabledRes);
        }
    }
}
