// Stand-in for the UI kit's ActionBar (outside code that can't be had): a bar with a back button,
// a title and subtitle, and menu items; clicks reach the ActionBarMenuOnItemClick, the back
// button with id -1.
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.android.AndroidUtilities;

public class ActionBar extends LinearLayout {

    public interface ActionBarMenuOnItemClick {
        void onItemClick(int id);
    }

    private final ImageView backButton;
    private final TextView titleView;
    private final TextView subtitleView;
    private ActionBarMenu menu;
    private ActionBarMenuOnItemClick menuOnItemClick;
    int itemsBackground;

    public ActionBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xff2692bc);

        backButton = new ImageView(context);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setVisibility(GONE);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(-1);
            }
        });
        addView(backButton, AndroidUtilities.dp(54), LayoutParams.MATCH_PARENT);

        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(VERTICAL);
        titleLayout.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(8), 0);
        titleView = newTitleView(context, 20);
        subtitleView = newTitleView(context, 14);
        titleLayout.addView(titleView);
        titleLayout.addView(subtitleView);
        addView(titleLayout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    private static TextView newTitleView(Context context, int sizeSp) {
        TextView view = new TextView(context);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTextColor(0xffffffff);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setCompoundDrawablePadding(AndroidUtilities.dp(4));
        view.setVisibility(GONE);
        return view;
    }

    /** A bar with nothing set on it takes no room, so a fragment that draws its own title shows no empty bar. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean empty = backButton.getVisibility() == GONE && titleView.getVisibility() == GONE
                && subtitleView.getVisibility() == GONE && menu == null;
        if (empty) {
            // Height zero when empty, unlike the kit's bar, which keeps its full height whatever
            // is set on it.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
        } else {
            // Always 48dp here, unlike the kit, whose bar is 64dp on tablets, 48dp on phones in
            // landscape and 56dp on phones otherwise.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(48), MeasureSpec.EXACTLY));
        }
    }

    public void setBackButtonImage(int resId) {
        backButton.setImageResource(resId);
        backButton.setVisibility(VISIBLE);
    }

    public void setItemsBackground(int resId) {
        itemsBackground = resId;
        backButton.setBackgroundResource(resId);
        if (menu != null) {
            for (int i = 0; i < menu.getChildCount(); i++) {
                menu.getChildAt(i).setBackgroundResource(resId);
            }
        }
    }

    public void setTitle(CharSequence title) {
        setText(titleView, title);
    }

    public void setSubtitle(CharSequence subtitle) {
        setText(subtitleView, subtitle);
    }

    private void setText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        requestLayout();
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
        subtitleView.setTextColor(color);
    }

    public void setTitleTextSize(float sizeSp) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }

    /** Puts an icon beside the title, on its left for Gravity.LEFT, else on its right; 0 removes it. */
    public void setTitleIcon(int resId, int gravity) {
        boolean left = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
        titleView.setCompoundDrawablesWithIntrinsicBounds(left ? resId : 0, 0, left ? 0 : resId, 0);
    }

    public ActionBarMenu createMenu() {
        if (menu == null) {
            menu = new ActionBarMenu(getContext(), this);
            addView(menu, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        return menu;
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        menuOnItemClick = listener;
    }

    void onItemClick(int id) {
        if (menuOnItemClick != null) {
            menuOnItemClick.onItemClick(id);
        }
    }
}
