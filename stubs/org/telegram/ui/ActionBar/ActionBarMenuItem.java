// Stand-in for the UI kit's ActionBarMenuItem (outside code that can't be had): one icon item of
// an ActionBarMenu.
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class ActionBarMenuItem extends ImageView {

    ActionBarMenuItem(Context context, final ActionBar actionBar, final int id) {
        super(context);
        setScaleType(ScaleType.CENTER);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionBar.onItemClick(id);
            }
        });
    }
}
