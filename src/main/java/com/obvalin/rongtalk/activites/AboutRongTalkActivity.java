/*
 * Builds the About page in code with no layout file: a white vertical column with the app icon,
 * name and version, under an action bar set up here. The version is read from the package manager
 * each time the view is created.
 */
package com.obvalin.rongtalk.activites;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.ngcc.utils.NLog;
import com.jalvezo.rongxin.R;

import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * The About page opened from the settings: the app's icon, name and version under an action bar
 * whose back button closes it.
 */
public class AboutRongTalkActivity extends BaseFragment {

    @Override
    public View createView(Context context, LayoutInflater inflater) {
        actionBar.setBackButtonImage(R.drawable.btn_back_selector);
        actionBar.setTitle(context.getString(R.string.rt_about));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Only item id -1 closes the page; no other menu item is added here.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(0xffffffff);
        ImageView icon = new ImageView(context);
        // The icon comes from the application info, so it follows the manifest's icon rather than
        // a fixed drawable.
        icon.setImageResource(context.getApplicationInfo().icon);
        layout.addView(icon);
        TextView name = new TextView(context);
        name.setText(R.string.app_name);
        name.setTextSize(20);
        layout.addView(name);
        TextView version = new TextView(context);
        // The version name fills the rt_app_version format; when it cannot be read, an empty
        // string goes in its place.
        version.setText(context.getString(R.string.rt_app_version, getVersionName(context)));
        layout.addView(version);
        // The view is kept in the base class's fragmentView field as well as returned.
        fragmentView = layout;
        return fragmentView;
    }

    private static String getVersionName(Context context) {
        try {
            // Flags 0 ask for no extra package details; only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            NLog.e("AboutRongTalkActivity", e);
            return "";
        }
    }
}
