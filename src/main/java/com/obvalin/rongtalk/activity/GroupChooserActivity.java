/*
 * Lets the user pick from a GroupChooserLayout and hands the pick back to the calling activity.
 * onCreate inflates the layout, runs its onCreate and registers this activity as its listener, and
 * onResume and onPause are forwarded to it. The layout reports back through onCompleted or
 * onCanceled, and both set the activity result and finish.
 */
package com.obvalin.rongtalk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.ui.widget.ChooseResult;
import com.obvalin.rongtalk.ui.widget.GroupChooserLayout;
import com.obvalin.rongtalk.ui.widget.PhoneChooserLayout;
import com.jalvezo.rongxin.R;

public class GroupChooserActivity extends Activity implements
		PhoneChooserLayout.ChooserViewListener {

	private GroupChooserLayout chooserLayout;
	public static final String RESULT_KEY_RESULT_SET = "PhoneChooserActivity.RESULT_KEY_RESULT_SET";

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_group_chooser);
		chooserLayout = (GroupChooserLayout) findViewById(R.id.group_chooser_layout);
		chooserLayout.onCreate();
		chooserLayout.setChooseViewListener(this);
	}

	@Override
	public void onCanceled() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onCompleted(ChooseResult result) {
		NLog.i("GroupChooserActivity", "on complete result == null : "
				+ (result == null));
		if (result != null) {
			// The cast needs the ChooseResult to be Parcelable at runtime; callers read it back
			// under RESULT_KEY_RESULT_SET.
			Intent res = new Intent().putExtra(RESULT_KEY_RESULT_SET, (Parcelable) result);
			setResult(RESULT_OK, res);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();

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

}
