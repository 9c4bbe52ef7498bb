/*
 * Settings screen showing the user's profile header, three notification switches stored through
 * Settings, an about link, logout and a hidden debug entry. createView binds the views, loads the
 * stored switch states and registers a receiver for portrait results. onFragmentDestroy
 * unregisters that receiver. updateUI runs on every resume and whenever a successful portrait
 * result arrives for the logged-in user. It shows either a login prompt or the portrait, nickname
 * and formatted number. Tapping the debug control eleven times within three seconds of the first
 * tap reveals the debug entry, which opens DebugActivity.
 */
package com.obvalin.rongtalk.activites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.common.widget.dialog.ConfirmDialog;
import com.android.mms.util.ProfileUtil;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.Settings;
import com.obvalin.rongtalk.activity.DebugActivity;
import com.obvalin.rongtalk.activity.LoginActivity;
import com.obvalin.rongtalk.activity.LoginFailedActivity;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.utils.LoginUtil;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.result.v3.UserPortraitResult;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.telegram.ui.ActionBar.BaseFragment;

/**
 * 设置页面
 */
public class SettingActivity extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Tapping it opens UserInfoActivity for the logged-in number.
     */
    private LinearLayout profileLayout;
    /**
     * 显示DebugView 的操作
     */
    private final int maxClickCount = 10;
    /**
     * clickCount and firstClickTime track the tap sequence on debugControl that unlocks the debug
     * entry; see onClick.
     */
    private int clickCount = 0;
    private long firstClickTime = 0;
    /**
     * The divider and entry start hidden in createView and are shown only by the unlock sequence;
     * debugControl receives the taps.
     */
    private View debugDivider, debugView, debugControl;
    private PhotoView headerView;
    private TextView nameView, nickNameView;
    private TextView logoutView;
    /**
     * Saved in createView and used to register and unregister portraitReceiver. Both calls must go
     * through this same context.
     */
    private Context context;

    private ToggleButton notificationButton;
    private View soundView, vibrateView;
    private ToggleButton soundButton, vibrateButton;

    /**
     * Only registered and unregistered when non-null.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    public SettingActivity() {
        super();
    }

    @Override
    public View createView(Context context, LayoutInflater inflater) {
        this.context = context;
        fragmentView = inflater.inflate(R.layout.setting_layout, null, false);
        //view中的事件不处理向下传递
        fragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consumes all touches so they do not reach views under this fragment.
                return true;
            }
        });
        // Must come after this.context is set, because registerReceiver uses that field.
        registerReceiver();
        fragmentView.findViewById(R.id.actionbar_home).setOnClickListener(this);
        fragmentView.findViewById(R.id.setting_about).setOnClickListener(this);
        logoutView = (TextView) fragmentView.findViewById(R.id.setting_logout);
        logoutView.setOnClickListener(this);
        debugDivider = fragmentView.findViewById(R.id.setting_debug_divider);
        debugView = fragmentView.findViewById(R.id.setting_debug);
        debugView.setOnClickListener(this);

        debugControl = fragmentView.findViewById(R.id.setting_debug_control);

        headerView = (PhotoView) fragmentView.findViewById(R.id.user_header);
        nameView = (TextView) fragmentView.findViewById(R.id.user_name);
        nickNameView = (TextView) fragmentView.findViewById(R.id.nick_name);
        debugControl.setOnClickListener(this);

        // Hidden on every view creation, so an unlock does not carry over to a newly created view.
        debugDivider.setVisibility(View.GONE);
        debugView.setVisibility(View.GONE);
        profileLayout = (LinearLayout) fragmentView.findViewById(R.id.user_profile);
        profileLayout.setOnClickListener(this);

        notificationButton = (ToggleButton) fragmentView.findViewById(R.id.setting_message_notification_button);
        soundView = fragmentView.findViewById(R.id.setting_message_sound);
        soundButton = (ToggleButton) fragmentView.findViewById(R.id.setting_message_sound_button);
        vibrateView = fragmentView.findViewById(R.id.setting_message_vibrate);
        vibrateButton = (ToggleButton) fragmentView.findViewById(R.id.setting_message_vibrate_button);

        notificationButton.setOnCheckedChangeListener(this);
        soundButton.setOnCheckedChangeListener(this);
        vibrateButton.setOnCheckedChangeListener(this);

        // The listeners are attached before setChecked, so a stored value of true fires
        // onCheckedChanged, which writes the same value back and updates visibility.
        boolean isEnabled = Settings.getNotificationEnabled();
        notificationButton.setChecked(isEnabled);
        boolean isRingToneEnabled = Settings.getRingToneEnabled();
        soundButton.setChecked(isRingToneEnabled);
        boolean isVibrateEnabled = Settings.getVibrateEnabled();
        vibrateButton.setChecked(isVibrateEnabled);

        // Still needed when notifications are off: setChecked(false) on an unchecked button fires
        // no listener, so the rows would keep their layout visibility.
        updateNotificationVisibility(isEnabled);

        // -1 is MATCH_PARENT for both width and height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
        fragmentView.setLayoutParams(layoutParams);
        return fragmentView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Dispatch by button id. Only the notification switch also changes which rows are visible.
        if (buttonView.getId() == R.id.setting_message_notification_button) {
            Settings.setNotificationEnabled(isChecked);
            updateNotificationVisibility(isChecked);
        } else if (buttonView.getId() == R.id.setting_message_sound_button) {
            Settings.setRingToneEnabled(isChecked);
        } else if (buttonView.getId() == R.id.setting_message_vibrate_button) {
            Settings.setVibrateEnabled(isChecked);
        }
    }

    private void updateNotificationVisibility(boolean isEnabled) {
        // The sound and vibrate rows are hidden while notifications are off; their stored values
        // are not touched.
        int visibility = isEnabled ? View.VISIBLE : View.GONE;
        soundView.setVisibility(visibility);
        vibrateView.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.user_profile) {
            presentFragment(new UserInfoActivity(LoginState.getNumber()));
        } else if (id == R.id.actionbar_home) {
            finishFragment();
        } else if (id == R.id.setting_about) {
            presentFragment(new AboutRongTalkActivity());
        } else if (id == R.id.setting_debug) {
            startActivityIfLoggedIn(DebugActivity.class, false);
        } else if (id == R.id.setting_debug_control) {
            // First tap records the time and sets the count to 1. Taps within 3 s of that first
            // tap raise it up to 10. Trace: taps 2 to 10 take the count from 2 to 10, and tap 11,
            // with the count at 10, shows the debug rows.
            switch (clickCount) {
                case 0:
                    firstClickTime = System.currentTimeMillis();
                    clickCount++;
                    break;
                default:
                    if (System.currentTimeMillis() - firstClickTime < 3 * 1000) {
                        if (clickCount < maxClickCount) {
                            clickCount++;
                        } else {
                            debugDivider.setVisibility(View.VISIBLE);
                            debugView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A tap after the 3 s window only resets the count. The sequence restarts
                        // on the following tap.
                        clickCount = 0;
                    }
                    break;
            }
        } else if (id == R.id.user_name) {
            // The name view only has a click listener in the logged-out state set by updateUI, so
            // this branch is the login prompt.
            presentFragment(new LoginFailedActivity(false));
        } else if (id == R.id.setting_logout) {
            ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setMessage(R.string.rt_setting_logout_dialog_content);
            dialog.setMessageTextSize(16);
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.setPositiveButton(R.string.rt_setting_dialog_logout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only when logout reports success does the login screen open; otherwise the
                    // dialog closes and nothing changes.
                    if (LoginUtil.loginOut(context)) {
                        SettingActivity.this.presentFragment(new LoginActivity(), false, false, 3);
                    }
                }
            });
            dialog.create().show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (preferenceListener != null) {
            // App.getContext is used on both sides, so registration and unregistration match
            // across resume and pause.
            SharedPreferencesUtil.registerChangeListener(App.getContext(), preferenceListener);
        }
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (preferenceListener != null) {
            SharedPreferencesUtil.unregisterChangeListener(App.getContext(), preferenceListener);
        }
    }

    private void startActivityIfLoggedIn(Class<?> cls, boolean loginForbidden) {
        // Nothing is started once the fragment is finishing.
        if (isFinishing()) {
            return;
        }
        // With loginForbidden true an unregistered user only gets a toast. The debug entry passes
        // false, so it always opens.
        if (loginForbidden && !LoginState.isRegistered()) {
            showToast(R.string.rt_not_login);
        } else {
            Intent intent = new Intent(getParentActivity(), cls);
            getParentActivity().startActivity(intent);
        }
    }

    /**
     * 刷新UI
     * 未登录时显示登录提示，已登录时显示头像、昵称和号码
     */
    public void updateUI() {
        // Logged out: placeholder portrait, no nickname, and the name becomes a clickable login
        // prompt. The early return skips image loading.
        if (LoginState.getV3LoginState() == LoginState.NO_LOGIN) {
            headerView.setImageResource(R.drawable.portrait_large_l);
            nickNameView.setVisibility(View.GONE);
            nameView.setTextColor(getParentActivity().getResources().getColor(R.color.no_login_text_color));
            nameView.setText(R.string.rt_setting_click_login);
            nameView.setTextSize(16.0F);
            nameView.setOnClickListener(this);
            logoutView.setVisibility(View.GONE);
            return;
        }
        nickNameView.setVisibility(View.VISIBLE);
        nickNameView.setText(ProfileUtil.getNickName(context, LoginState.getNumber()));
        // 默认大头像，失败时改用小头像
        String path = MyImageDownloader.createUri("big", LoginState.getNumber());
        ImageLoader.getInstance().displayImage(path, headerView,
                new DisplayImageOptions.Builder().cacheInMemory(false)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .handler(App.mainHandler().getLowPriorityHandler())
                        .build(),
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        String userSmallIconFilePath = MyImageDownloader.createUri("tel", LoginState.getNumber());
                        NLog.i("SettingActivity", "SMALL PIC PATH:" + userSmallIconFilePath);
                        ImageLoader.getInstance().displayImage(userSmallIconFilePath, headerView,
                                new DisplayImageOptions.Builder()
                                        .cacheInMemory(false)
                                        .bitmapConfig(Bitmap.Config.RGB_565)
                                        .showImageOnFail(R.drawable.portrait_large_l)
                                        .handler(App.mainHandler().getLowPriorityHandler())
                                        .build());
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
        nameView.setTextColor(getParentActivity().getResources().getColor(R.color.user_nick_name));
        // Removes the login click handler set while logged out, so tapping the number does
        // nothing.
        nameView.setOnClickListener(null);
        nameView.setText(MessageUtil.getFormat344Number(LoginState.getNumber()));
        // The logout entry appears only in the logged-in state.
        logoutView.setVisibility(View.VISIBLE);
    }

    private PortraitReceiver portraitReceiver;

    /**
     * Called from createView; the receiver is tied to the saved context and lives until
     * onFragmentDestroy.
     */
    private void registerReceiver() {
        portraitReceiver = new PortraitReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obvalin.sdk.v3.rongxin.broadcast.userportrait_result");
        context.registerReceiver(portraitReceiver, filter);
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // The null check covers a destroy that happens without createView ever having run.
        if (portraitReceiver != null) {
            context.unregisterReceiver(portraitReceiver);
        }
    }


    /**
     * Inner class so it can call updateUI on this fragment.
     */
    class PortraitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            UserPortraitResult result = (UserPortraitResult) BroadcastActions.getResult(intent);
            // Refreshes only on result code 200 for the logged-in user's id; other results are
            // ignored.
            if (result.errorCode == 200 && result.uid == LoginState.getV3UserId()) {
                updateUI();
            }
        }
    }

}
