/*
 * Screen with three toggles for message notifications, ringtone and vibration, each read from
 * Settings and written straight back to it. Turning notifications off hides the sound and vibrate
 * rows and their divider without changing their stored values.
 */
package com.obvalin.rongtalk.activites;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.obvalin.rongtalk.Settings;
import com.jalvezo.rongxin.R;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class MessageSettingActivity extends SwipeBackActivity implements CompoundButton.OnCheckedChangeListener {
	private ToggleButton notificationButton, soundButton, vibrateButton;
	private View soundRow, vibrateRow, divider;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.message_setting_layout);
		notificationButton = (ToggleButton) findViewById(R.id.setting_message_notification_button);
		soundRow = findViewById(R.id.setting_message_sound);
		soundButton = (ToggleButton) findViewById(R.id.setting_message_sound_button);
		divider = findViewById(R.id.setting_message_divider);
		vibrateRow = findViewById(R.id.setting_message_vibrate);
		vibrateButton = (ToggleButton) findViewById(R.id.setting_message_vibrate_button);
		findViewById(R.id.actionbar_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Listeners are attached before the initial setChecked calls. A toggle whose stored value
		// is on therefore fires onCheckedChanged at load and writes that same value back to
		// Settings.
		notificationButton.setOnCheckedChangeListener(this);
		soundButton.setOnCheckedChangeListener(this);
		vibrateButton.setOnCheckedChangeListener(this);

		boolean notificationOn = Settings.getNotificationEnabled();
		notificationButton.setChecked(notificationOn);

		boolean buttonOn = Settings.getRingToneEnabled();
		soundButton.setChecked(buttonOn);

		buttonOn = Settings.getVibrateEnabled();
		vibrateButton.setChecked(buttonOn);

		// Row visibility follows the stored notification flag on entry, and after that only the
		// notification toggle changes it.
		setSubOptionsVisible(notificationOn);
	}

	private void setSubOptionsVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		soundRow.setVisibility(visibility);
		vibrateRow.setVisibility(visibility);
		divider.setVisibility(visibility);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// One listener serves all three toggles, so dispatch is by view id, and other ids are
		// ignored.
		if (buttonView.getId() == R.id.setting_message_notification_button) {
			Settings.setNotificationEnabled(isChecked);
			setSubOptionsVisible(isChecked);
		} else if (buttonView.getId() == R.id.setting_message_sound_button) {
			Settings.setRingToneEnabled(isChecked);
		} else if (buttonView.getId() == R.id.setting_message_vibrate_button) {
			Settings.setVibrateEnabled(isChecked);
		}
	}

}
