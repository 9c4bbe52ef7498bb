/*
 * Shows a back button above a list of fixed text labels, which createView copies into a new list
 * and hands to PermissionReminderAdapter.
 */
package com.obvalin.rongtalk.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obvalin.rongtalk.adapter.PermissionReminderAdapter;
import com.jalvezo.rongxin.R;

import java.util.ArrayList;

import org.telegram.ui.ActionBar.BaseFragment;

public class PermissionReminderActivity extends BaseFragment implements View.OnClickListener {

    private ListView listView;
    private ImageView backButton;
    private ArrayList<String> models;
    private PermissionReminderAdapter adapter;
    /**
     * The labels are added to models in array order by fillModels.
     */
    private final String[] phoneModels = new String[]{
            "默认", "小米手机", "华为手机", "联想手机", "酷派手机", "OPPO手机", "魅族手机",
            "三星手机", "HTC手机", "乐视手机", "已安装腾讯手机管家",
            "已安装360手机卫士", "已安装百度手机卫士",
    };

	@Override
	public View createView(Context inflater, LayoutInflater layoutInflater) {
		LinearLayout root = (LinearLayout) layoutInflater.inflate(R.layout.bilegelist, null);
		listView = (ListView) root.findViewById(R.id.list);
		backButton = (ImageView) root.findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		
		models = new ArrayList<>();
		fillModels();
		adapter = new PermissionReminderAdapter(inflater, models );
        listView.setAdapter(adapter);
        listView.setDivider(null);
        
		return root;
	}



    private void fillModels() {
        for(String model : phoneModels) {
            models.add(model);
        }
    }

	@Override
	public boolean onFragmentCreate() {
		return super.onFragmentCreate();
	}

	/**
	 * Only the back button is registered here, and the id check ensures that no other view closes
	 * the fragment.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_back) {
			finishFragment();
		}
	}
}
