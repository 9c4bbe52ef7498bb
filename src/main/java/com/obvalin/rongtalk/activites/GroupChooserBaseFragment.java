/*
 * Hosts a GroupChooserLayout inside a fragment. It relays the layout's lifecycle calls and passes
 * its cancel or completion to an optional outside listener, closing itself either way.
 */
package com.obvalin.rongtalk.activites;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obvalin.rongtalk.ui.widget.ChooseResult;
import com.obvalin.rongtalk.ui.widget.GroupChooserLayout;
import com.obvalin.rongtalk.ui.widget.PhoneChooserLayout;
import com.jalvezo.rongxin.R;

import org.telegram.ui.ActionBar.BaseFragment;

public class GroupChooserBaseFragment extends BaseFragment implements PhoneChooserLayout.ChooserViewListener{
    private GroupChooserLayout chooserLayout;
    private PhoneChooserLayout.ChooserViewListener chooseViewListener;

    public GroupChooserBaseFragment() {
        super();
    }

    public GroupChooserBaseFragment(Bundle args) {
        super(args);
    }

    @Override
    public View createView(Context context, LayoutInflater inflater) {
        // The inflated layout is wrapped in a match-parent FrameLayout, and fragmentView is
        // replaced by that wrapper.
        fragmentView = inflater.inflate(R.layout.activity_group_chooser, null);
        chooserLayout  = (GroupChooserLayout) fragmentView.findViewById(R.id.group_chooser_layout);
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frameLayout.addView(fragmentView);
        fragmentView = frameLayout;
        // The layout is created before this fragment registers as its listener.
        chooserLayout.onCreate();
        chooserLayout.setChooseViewListener(this);
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        chooserLayout.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        chooserLayout.onPause();
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }


    @Override
    public boolean onFragmentCreate() {
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
    }

    @Override
    public void onCanceled() {
        finishFragment();
    }

    @Override
    public void onCompleted(ChooseResult result) {
        finishFragment(false);
        if(chooseViewListener!=null&&result!=null) {
            chooseViewListener.onCompleted(result);
        }
    }

    /**
     * Must be set before the chooser completes, or the result is dropped.
     */
    public void setChooseViewListener(PhoneChooserLayout.ChooserViewListener listener){
        this.chooseViewListener = listener;
    }
}
