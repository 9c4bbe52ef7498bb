/*
 * Lets a ViewPager show PageFragments, each inside its own ActionBarLayout, and loads the pages
 * lazily. loadStates records each page as not loaded (0), load requested (1) or loaded (2). The
 * constructor requests one page, or every page when the given position is out of range.
 * beginLoadPage moves a page from 0 to 1 and notifies the pager, and getItemPosition then reports
 * the layouts in state 1 as gone, so the pager destroys them and instantiates them again.
 * instantiateItem shows a LoadingFragment for pages in state 0 and the real fragment otherwise,
 * and the lifecycle methods pass pause, resume and destroy on to layouts whose stacks are
 * non-empty.
 */
package com.obvalin.rongtalk.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.ui.fragments.PageFragment;
import com.jalvezo.rongxin.R;

import java.util.ArrayList;

import org.telegram.android.AndroidUtilities;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

public class FragmentPageAdapter extends PagerAdapter {

    private Context context;
    private PageFragment[] pages;
    private ActionBarLayout[] layouts;
    // 0: not loaded, 1: load requested, 2: loaded
    private int[] loadStates;


    public FragmentPageAdapter(Context context, PageFragment[] fragments) {
        this(context, fragments, -1);
    }

    /**
     * fragments must be non-null, because its length is read before createLayouts checks for null.
     * Example: with 3 pages, position 1 gives states [0, 1, 0], while -1 or 3 gives [1, 1, 1].
     */
    public FragmentPageAdapter(Context context, PageFragment[] fragments, int position) {
        this.context = context;
        this.pages = fragments;
        this.loadStates = new int[pages.length];
        if (position < 0 || position > pages.length - 1) {
            for (int i = 0; i < loadStates.length; i++) {
                loadStates[i] = 1;
            }
        } else {
            loadStates[position] = 1;
        }
        createLayouts();
    }

    /**
     * Builds one layout per page, each starting with an empty fragment stack, so getCount equals
     * the number of pages.
     */
    private void createLayouts() {
        if (pages == null) {
            NLog.e("FragmentPageAdapter", "mFragments is null");
            return;
        }
        layouts = new ActionBarLayout[pages.length];
        for (int i = 0; i < pages.length; i++) {
            ActionBarLayout layout = new ActionBarLayout(context);
            layout.init(new ArrayList<BaseFragment>());
            layouts[i] = layout;
        }
    }

    /**
     * Only a page still in state 0 is moved to 1; requested or loaded pages are left alone. index
     * must not be negative. The notify makes the pager call getItemPosition on every live layout.
     */
    public void beginLoadPage(int index) {
        if (index < loadStates.length && loadStates[index] == 0) {
            loadStates[index] = 1;
            NLog.d("FragmentPageAdapter", "LoadPage " + index);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Example: if page 2's layout is in state 1, POSITION_NONE makes the pager call
        // destroyItem and then instantiateItem for position 2, which swaps the placeholder for the
        // real fragment. Layouts in state 0 or 2 are kept.
        if (object instanceof ActionBarLayout) {
            int i = indexOfLayout(((ActionBarLayout) object));
            if (i != -1 && loadStates[i] == 1) {
                NLog.d("FragmentPageAdapter", "getItemPosition POSITION_NONE:" + object.toString());
                return POSITION_NONE;
            }
        }
        NLog.d("FragmentPageAdapter", "getItemPosition POSITION_UNCHANGEED:" + object.toString());
        return POSITION_UNCHANGED;
    }

    @Override
    public int getCount() {
        return layouts == null ? 0 : layouts.length;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        NLog.i("FragmentPageAdapter", "startUpdate");

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        NLog.i("FragmentPageAdapter", "instantiateItem position" + position);
        ActionBarLayout layout = getLayout(position);
        BaseFragment fragment;
        // A requested or already loaded page gets its real fragment and is in state 2 afterwards.
        // A page in state 0 gets the placeholder.
        if (loadStates[position] != 0) {
            // Marking the page 2 here keeps a later getItemPosition from rebuilding it again.
            loadStates[position] = 2;
            fragment = getItem(position);
        } else {
            fragment = new LoadingFragment();
        }

        // If either piece is missing, nothing is added to the container, but the layout, which may
        // be null, is still returned as the page key.
        if (layout != null && fragment != null) {
            layout.addFragmentToStack(fragment);
            layout.showLastFragment();
            container.addView(layout);
        } else {
            NLog.e("FragmentPageAdapter", "ActionBarLayout or BaseFragment is null");
        }

        // The layout itself is the page key, which isViewFromObject matches by identity with the
        // added view.
        return layout;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        NLog.i("FragmentPageAdapter", "setPrimaryItem position" + position);

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        NLog.i("FragmentPageAdapter", "finishUpdate");

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        NLog.i("FragmentPageAdapter", "destroyItem position" + position);
        // The layout is found by position rather than from the object argument. Its stack is
        // emptied so that the next instantiateItem starts from a single fragment.
        ActionBarLayout layout = getLayout(position);
        if (layout != null) {
            layout.removeAllFragments();
            container.removeView(layout);
        }
    }

    /**
     * An index at or past the end logs and returns null; a negative index throws.
     */
    private ActionBarLayout getLayout(int index) {
        ActionBarLayout layout = null;
        if (layouts != null) {
            if (index < layouts.length) {
                layout = layouts[index];
            } else {
                NLog.e("FragmentPageAdapter", "ActionBarLayout out of index");
            }
        }
        return layout;
    }

    /**
     * Returns the page index of a layout, or -1 if it is not one of this adapter's layouts.
     */
    private int indexOfLayout(ActionBarLayout layout) {
        if (layouts != null) {
            for (int i = 0; i < layouts.length; i++) {
                if (layout.equals(layouts[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same bounds handling as getLayout: null past the end, and an exception for negative indexes.
     */
    public PageFragment getItem(int index) {
        PageFragment fragment = null;
        if (pages != null) {
            if (index < pages.length) {
                fragment = pages[index];
            } else {
                NLog.e("FragmentPageAdapter", "fragments out of index");
            }
        }
        return fragment;
    }

    /**
     * Layouts with empty stacks, that is pages not instantiated or already destroyed, get no
     * lifecycle calls.
     */
    public void onPause() {
        NLog.i("FragmentPageAdapter", "onPause");
        if (layouts != null) {
            for (ActionBarLayout layout : layouts) {
                if (!layout.fragmentsStack.isEmpty()) {
                    layout.onPause();
                }
            }
        }
    }

    public void onResume() {
        NLog.i("FragmentPageAdapter", "onResume");
        if (layouts != null) {
            for (ActionBarLayout layout : layouts) {
                if (!layout.fragmentsStack.isEmpty()) {
                    layout.onResume();
                }
            }
        }
    }

    /**
     * Fragments are removed from each stack, but the layouts stay attached to the pager's
     * container.
     */
    public void onDestroy() {
        NLog.i("FragmentPageAdapter", "onDestroy");
        if (layouts != null) {
            for (ActionBarLayout layout : layouts) {
                if (!layout.fragmentsStack.isEmpty()) {
                    layout.removeAllFragments();
                }
            }
        }
    }

    /**
     * Placeholder page for pages not yet loaded. It hides its action bar and centres an 18 dp
     * progress spinner beside a loading caption on a full-size frame.
     */
    class LoadingFragment extends BaseFragment {

        public LoadingFragment() {
            super();
        }

        @Override
        public View createView(Context context, LayoutInflater inflater) {
            actionBar.setVisibility(View.GONE);
            fragmentView = new FrameLayout(context);
            FrameLayout frameLayout = (FrameLayout) fragmentView;
            frameLayout.setLayoutParams(
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                            FrameLayout.LayoutParams.FILL_PARENT));

            LinearLayout linearLayout = new LinearLayout(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setGravity(Gravity.CENTER);
            frameLayout.addView(linearLayout);

            ProgressBar progressBar = new ProgressBar(context);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams1.width = AndroidUtilities.dp(18);
            layoutParams1.height = AndroidUtilities.dp(18);
            progressBar.setLayoutParams(layoutParams1);

            TextView textView = new TextView(context);
            textView.setLayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setTextSize(16);
            textView.setText(context.getString(R.string.rt_view_pager_loading));


            linearLayout.addView(progressBar);
            linearLayout.addView(textView);
            return fragmentView;
        }
    }
}
