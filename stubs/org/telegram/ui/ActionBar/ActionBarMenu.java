// Stand-in for the UI kit's ActionBarMenu (outside code that can't be had): the row of icon items
// at the right of an ActionBar.
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.widget.LinearLayout;

import org.telegram.android.AndroidUtilities;

public class ActionBarMenu extends LinearLayout {

    private final ActionBar parentActionBar;

    ActionBarMenu(Context context, ActionBar actionBar) {
        super(context);
        setOrientation(HORIZONTAL);
        parentActionBar = actionBar;
    }

    /** Adds an icon item; a click on it reaches the bar's ActionBarMenuOnItemClick with this id. */
    public ActionBarMenuItem addItem(int id, int icon) {
        ActionBarMenuItem item = new ActionBarMenuItem(getContext(), parentActionBar, id);
        item.setImageResource(icon);
        if (parentActionBar.itemsBackground != 0) {
            item.setBackgroundResource(parentActionBar.itemsBackground);
        }
        addView(item, new LayoutParams(AndroidUtilities.dp(48), LayoutParams.MATCH_PARENT));
        return item;
    }
}
