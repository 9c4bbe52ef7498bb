/*
 * Hosts three log views in a swipeable pager with a matching row of tabs, and keeps the selected
 * tab, the page on screen and the refresh of each log view in step. Each tab stores its page index
 * as its view tag, so a tab click and a page swipe both end in onNavigationTabSelected. That
 * method marks one tab selected and calls update() on that page's log fragment. The fragments
 * array is shared by reference with the pager adapter, which puts a fresh fragment in a slot
 * whenever it destroys one, so the activity always updates the instance the adapter hands out.
 */
package com.obvalin.rongtalk.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.activites.BaseActivity;
import com.obvalin.rongtalk.fragment.CrashLogFragment;
import com.obvalin.rongtalk.fragment.LogFragment;
import com.obvalin.rongtalk.fragment.PersistentLogFragment;
import com.obvalin.rongtalk.fragment.SipTxLogFragment;
import com.obvalin.rongtalk.ui.widget.NavigationTab;
import com.jalvezo.rongxin.R;

public class LogsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These constants are both indexes into tabs and fragments and pager positions, so they must
     * stay 0..2 to match the arrays of size 3.
     */
    public static final int TAB_TAG_CRASH_LOG = 0;
    public static final int TAB_TAG_PERSISTENT_LOG = 1;
    public static final int TAB_TAG_SIP_TX_LOG = 2;

    ViewPager pager;
    NavigationTab crashLogTab;
    NavigationTab persistentLogTab;
    NavigationTab sipTxLogTab;
    private NavigationTab[] tabs = new NavigationTab[3];
    private LogFragment[] fragments = new LogFragment[3];
    /**
     * Index of the highlighted tab; it starts on the crash log page, which is the pager's first
     * page.
     */
    private int selectedTab = TAB_TAG_CRASH_LOG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
        findViewById();
    }

    /**
     * No-argument overload of findViewById that looks up the views, registers this activity for
     * tab clicks and then builds the tabs and pager, so it must run after setContentView.
     */
    public void findViewById() {
        persistentLogTab = (NavigationTab) findViewById(R.id.nav_persistent_log);
        sipTxLogTab = (NavigationTab) findViewById(R.id.nav_sip_tx_log);
        pager = (ViewPager) findViewById(R.id.logs_fragment_pager);
        crashLogTab = (NavigationTab) findViewById(R.id.nav_crash_log);
        crashLogTab.setOnClickListener(this);
        persistentLogTab.setOnClickListener(this);
        sipTxLogTab.setOnClickListener(this);

        initTabs();
    }

    void initTabs() {
        // The fragments are created before the adapter is set, because the adapter reads this
        // array for getItem and getCount.
        fragments[TAB_TAG_CRASH_LOG] = new CrashLogFragment();
        fragments[TAB_TAG_PERSISTENT_LOG] = new PersistentLogFragment();
        fragments[TAB_TAG_SIP_TX_LOG] = new SipTxLogFragment();
        
        // The Integer tag is the page index that onClick reads back with an unboxing cast.
        crashLogTab.setTag(Integer.valueOf(TAB_TAG_CRASH_LOG));
        tabs[TAB_TAG_CRASH_LOG] = crashLogTab;
        persistentLogTab.setTag(Integer.valueOf(TAB_TAG_PERSISTENT_LOG));
        tabs[TAB_TAG_PERSISTENT_LOG] = persistentLogTab;
        sipTxLogTab.setTag(Integer.valueOf(TAB_TAG_SIP_TX_LOG));
        tabs[TAB_TAG_SIP_TX_LOG] = sipTxLogTab;
        
        pager.setAdapter(new LogPagerAdapter(getSupportFragmentManager(), fragments));
        pager.setOnPageChangeListener(new PageChangeListener());
        // The first tab gets the state onNavigationTabSelected(0) would give it, selected and not
        // clickable, but update() is not called here.
        tabs[TAB_TAG_CRASH_LOG].setClickable(false);
        tabs[TAB_TAG_CRASH_LOG].setSelected(true);
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        private PageChangeListener() {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The tab being left plays its indicator animation before selectedTab moves to the new
            // page; the range check guards the array access.
            if(selectedTab<tabs.length && selectedTab>=0){
                tabs[selectedTab].playIndicatorBgAnimation();
            }
            selectedTab = position;
            onNavigationTabSelected(selectedTab);
        }
    }

    /**
     * Pages come straight from the given array, which is the activity's fragments array, so its
     * length of 3 sets the page count.
     */
    class LogPagerAdapter extends FragmentStatePagerAdapter {

        private Fragment[] fragments;

        public LogPagerAdapter(FragmentManager fm, Fragment[] fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // After the superclass removes the fragment, the slot gets a new fragment of the same
            // kind, so later getItem and update() calls at this position reach the fresh instance.
            fragments[position] = createFragment(position);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_crash_log:
            case R.id.nav_persistent_log:
            case R.id.nav_sip_tx_log:
                // Only these three ids carry tags from initTabs. The current tab is not clickable,
                // so pos is always another page.
                int pos = (Integer) v.getTag();
                tabs[selectedTab].playIndicatorBgAnimation();
                selectedTab = pos;
                onNavigationTabSelected(selectedTab);
                // Moving the pager can also fire onPageSelected, which then finds selectedTab
                // already equal to pos and runs the selection again for the same page.
                pager.setCurrentItem(selectedTab);
                tabs[selectedTab].playTabBgAnimation();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back closes the activity with the slide transition and returns true, so the default
            // back handling does not also run.
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * tab切换
     * 
     * @param position
     */
    public void onNavigationTabSelected(int position) {
        // Exactly one tab ends up selected, and that tab is made unclickable, so tapping the
        // current tab raises no click.
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setClickable(i != position);
            tabs[i].setSelected(i == position);
        }
        // Refreshes whatever fragment is in the slot now, including one that destroyItem replaced.
        fragments[position].update();
        
        switch (position) {
            case TAB_TAG_CRASH_LOG:
                break;
            case TAB_TAG_PERSISTENT_LOG:
                break;
            case TAB_TAG_SIP_TX_LOG:
                break;
        }
    }

    /**
     * Builds the fragment kind for a page index; any index outside 0..2 falls back to a crash log
     * fragment.
     */
    private LogFragment createFragment(int position) {
        NLog.d("BaseActivity", "newFragment position = " + position);
        LogFragment fragment;
        switch (position) {
            case TAB_TAG_CRASH_LOG:
                fragment = new CrashLogFragment();
                break;
            case TAB_TAG_PERSISTENT_LOG:
                fragment = new PersistentLogFragment();
                break;
            case TAB_TAG_SIP_TX_LOG:
                fragment = new SipTxLogFragment();
                break;
            default:
                fragment = new CrashLogFragment();
                break;
        }
        return fragment;
    } 
}
