/*
 * Shows the settings screen for a one-to-one chat identified by the phone number passed in the
 * arguments. onFragmentCreate reads that number, and createView builds the action bar and layout,
 * binds the mute checkbox to Settings and queues an avatar refresh on the main handler. When the
 * user is registered, it also requests the contact's profile photo and re-queues the refresh when
 * one arrives. Clicks lead to three actions: converting the chat into a group through a phone
 * chooser, clearing the conversation after a confirm dialog, or opening the contact detail. The
 * first two report back with setResult and then finishFragment.
 */
package com.obvalin.rongtalk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.common.widget.dialog.ConfirmDialog;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.AuthHelper;
import com.obvalin.rongtalk.Settings;
import com.obvalin.rongtalk.activites.PhoneChooserBaseFragment;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.ui.widget.ChooseResult;
import com.obvalin.rongtalk.utils.RongTalkUtils;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.obvalin.sdk.dapi.GroupManager;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.profileservice.ProfileManager;
import com.jalvezo.profileservice.model.Photo;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.Arrays;
import java.util.List;

import org.telegram.ui.ActionBar.ActionBar;

public class SingleSettingFragment extends BaseFragmentForResult implements View.OnClickListener {
    public static final String TAG = "SingleSettingFragment";
    public static final String ARG_NUMBER = "arg_number";

    /**
     * Result codes passed to setResult just before finishFragment, so the caller can tell which
     * action closed this screen.
     */
    public static final int RESULT_CODE_CONVERT_TO_GROUP = 65534;
    public static final int RESULT_CODE_CLEAR_MESSAGES_IN_THIS_CONVERSATION = 65535;

    /**
     * Set in onFragmentCreate, which returns true only when this is non-empty; the mute key,
     * avatar URI and group member list all derive from it.
     */
    private String contactNumber;
    /**
     * avatarImage and photoView are looked up by the same view id: avatarImage is the image
     * loader's target and photoView carries the click listener.
     */
    private ImageView avatarImage;
    private PhotoView photoView;

    public SingleSettingFragment() {

    }

    public SingleSettingFragment(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        Bundle args = getArguments();
        if (args == null) {
            NLog.i(TAG, "args is null");
            return false;
        }

        contactNumber = args.getString(ARG_NUMBER);
        if (TextUtils.isEmpty(contactNumber)) {
            NLog.i(TAG, "arg number is empty");
            return false;
        }
        return true;
    }

    @Override
    public View createView(Context context, LayoutInflater inflater) {
        NLog.i(TAG, "createView");
        fragmentView = new LinearLayout(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fragmentView.setLayoutParams(layoutParams);
        ((LinearLayout) fragmentView).setOrientation(LinearLayout.VERTICAL);

        // Consume touches so they don't reach the views underneath.
        fragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Only item id -1 is handled, and it closes the fragment; any other id is ignored.
        ActionBar actionBar = new ActionBar(context);
        actionBar.setBackgroundColor(Color.parseColor("#f6f6f6"));
        actionBar.setBackButtonImage(R.drawable.btn_back_selector);
        actionBar.setTitleTextColor(Color.parseColor("#55535c"));
        actionBar.setTitle(context.getString(R.string.rt_chat_setting));
        actionBar.setTitleTextSize(18.0F);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        ((LinearLayout) fragmentView).addView(actionBar, -1, -2);

        // The inflated settings layout fills the space left below the action bar.
        View settingView = inflater.inflate(R.layout.activity_single_setting, null);
        ((LinearLayout) fragmentView).addView(settingView, -1, -1);
        fragmentView.findViewById(R.id.clear_messages_in_this_conversation).setOnClickListener(this);
        fragmentView.findViewById(R.id.chat_setting_convert_to_group).setOnClickListener(this);


        TextView contactNameText = (TextView) fragmentView.findViewById(R.id.chat_setting_contact_name);
        // The raw number is shown first and is replaced further down by the contact's name when a
        // matching contact has a non-empty name.
        contactNameText.setText(contactNumber);

        avatarImage = (ImageView) fragmentView.findViewById(R.id.chat_setting_contact_avatar);

        final CheckBox muteCheckBox = (CheckBox) fragmentView.findViewById(R.id.single_setting_mute_checkbox);
        // Mute state is read and written under the national form of the number, so both the
        // checkbox and its listener use the same key.
        final String nationalNumber = NgccTextUtils.getNationalNumber(contactNumber);
        boolean mute = Settings.isMuted(nationalNumber);
        muteCheckBox.setChecked(mute);
        // The listener is attached after setChecked, so setting the initial state does not write a
        // mute or unmute back to Settings.
        muteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    Settings.unmute(nationalNumber);
                } else {
                    Settings.mute(nationalNumber);
                }
            }
        });

        // Same view as avatarImage; a tap on it is routed through onClick to the contact detail.
        photoView = (PhotoView) fragmentView.findViewById(R.id.chat_setting_contact_avatar);
        photoView.setOnClickListener(this);
        // Removing before posting keeps at most one pending copy of the refresh task in the
        // handler queue.
        App.mainHandler().removeCallbacks(avatarRefreshTask);
        App.mainHandler().post(avatarRefreshTask);

        // Only registered users fetch the remote photo; a failed auth does nothing, and the avatar
        // keeps whatever the first refresh loaded.
        if (LoginState.isRegistered()) {
            AuthHelper profileHelper = AuthHelper.instance("profile");
            if (profileHelper != null) {
                profileHelper.getValidAuth(new AuthHelper.AuthListener() {

                    @Override
                    public void onSucceed(String auth) {
                        try {
                            if (auth != null && !TextUtils.isEmpty(auth)) {
                                // Each photo delivered for the contact re-queues the refresh,
                                // which evicts the cached bitmap and loads the new one. Any
                                // exception from the request is only logged.
                                ProfileManager.getInstance(getParentActivity()).getFriendPhotos(LoginState.getNumber(), auth, true, Arrays.asList(contactNumber),
                                        new ProfileManager.ProfileFriendPhotosListener() {
                                            @Override
                                            public void onGetFriendPhoto(String number, Photo photo) {
                                                App.mainHandler().removeCallbacks(avatarRefreshTask);
                                                App.mainHandler().post(avatarRefreshTask);
                                            }

                                            @Override
                                            public void onGetFriendPhotosFinished(int result) {
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            NLog.e(TAG, "getFriendPhotos", e);
                        }
                    }

                    @Override
                    public void onFailed() {
                    }
                });
            }
        }

        ContactsAbstract contact = ContactsDataGlobal.instance().getFirstContactByNumber(contactNumber);
        if (contact != null && !TextUtils.isEmpty(contact.getName())) {
            contactNameText.setText(contact.getName());
        }
        return fragmentView;
    }

    @Override
    public void onPause() {
        NLog.i(TAG, "onPause");
        // Drops a refresh still waiting in the queue so it does not run while the fragment is
        // paused.
        App.mainHandler().removeCallbacks(avatarRefreshTask);
        super.onPause();
    }

    @Override
    public void onResume() {
        NLog.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_setting_convert_to_group:
                convertToGroup();
                break;
            case R.id.clear_messages_in_this_conversation:
                confirmClearMessages();
                break;
            case R.id.chat_setting_contact_avatar:
                GroupInfoFragment.viewContactDetail(getParentActivity(), contactNumber);
                break;
        }
    }

    /**
     * Unregistered users get a toast instead of the chooser. The chooser extras are keys read by
     * PhoneChooserBaseFragment, with a minimum of one picked number.
     */
    private void convertToGroup() {
        NLog.i(TAG, "createNewGroup");
        if (!LoginState.isRegistered()) {
            showToast(R.string.rt_unusable_because_un_register);
        } else {
            Bundle args = new Bundle();
            args.putInt("PhoneChooserActivity.extra_key_choose_mode", 2);
            args.putInt("PhoneChooserActivity.extra_key_mini_count", 1);
            args.putBoolean("PhoneChooserActivity.extra_key_only_rcs", true);
            PhoneChooserBaseFragment fragment = new PhoneChooserBaseFragment(args);
            fragment.setChooserListener(new PhoneChooserBaseFragment.ChooserListener() {
                @Override
                public void onCanceled() {

                }

                @Override
                public void onCompleted(ChooseResult result) {
                    // The current contact is appended to the picked numbers, so picking one other
                    // person yields two numbers and creates a group. If the user also picked this
                    // contact, it is counted twice by the size check.
                    if (result != null) {
                        List<String> numberList = result.getNumbers();
                        if (numberList != null) {
                            if (!TextUtils.isEmpty(contactNumber)) {
                                numberList.add(contactNumber);
                            }
                            if (numberList.size() > 1) {
                                String[] datas = new String[numberList.size()];
                                numberList.toArray(datas);
                                String groupName = buildGroupName(datas);
                                createGroup(datas, groupName);
                            } else {
                                NLog.i(TAG, "numberList <= 1");
                            }
                        }
                    }
                }
            });
            presentFragment(fragment);
        }
    }

    /**
     * The group is owned by the logged-in number. On success the result code is set and the screen
     * closes; on an exception a toast is shown and the screen stays open.
     */
    private void createGroup(final String[] datas, String groupName) {
        NLog.i(TAG, "createGroup, groupName " + groupName);

        if (datas != null && datas.length > 1) {
            String masterNumber = LoginState.getNumber();
            try {
                GroupManager.createGroup(masterNumber, datas, groupName, null);
                setResult(RESULT_CODE_CONVERT_TO_GROUP);
                finishFragment();
            } catch (Exception e) {
                NLog.e(TAG, "create group failed", e);
                showToast(R.string.rt_group_create_failed);
            }
        }
    }

    /**
     * Builds the contact's tel URI and evicts it from the memory cache before displaying. Without
     * the eviction, displayImage would reuse the old bitmap after a new photo arrives. RGB_565
     * drops the alpha channel to use less memory per pixel, and the fallback drawable shows when
     * loading fails.
     */
    private final Runnable avatarRefreshTask = new Runnable() {
        @Override
        public void run() {
            String imageUri = MyImageDownloader.createUri("tel", contactNumber);
            MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
            ImageLoader.getInstance().displayImage(imageUri, avatarImage,
                    new DisplayImageOptions.Builder()
                            .showImageOnFail(R.drawable.portrait_large_d)
                            .cacheInMemory(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .handler(App.mainHandler().getLowPriorityHandler())
                            .build()
            );
        }
    };

    /**
     * Joins contact names, or the raw numbers when no name is found, with "、" between entries. It
     * stops at the first entry that would push the RongTalkUtils.getUTF8Length of the whole string
     * past 30, so later entries are dropped even if they are shorter. If the first entry alone
     * exceeds 30, the result is an empty string.
     */
    private String buildGroupName(String[] numbers) {
        StringBuffer sb = new StringBuffer();
        for (String number : numbers) {
            ContactsAbstract contact = ContactsDataGlobal.instance().getFirstContactByNumber(number);
            if (contact != null && !TextUtils.isEmpty(contact.getName())) {
                number = contact.getName();
            }
            if (sb.length() > 0) {
                // The separator is added before the length check, so it counts toward the limit of
                // 30.
                number = "、" + number;
            }

            String tmp = sb.toString() + number;
            if (RongTalkUtils.getUTF8Length(tmp) > 30) {
                break;
            }
            sb.append(number);
        }
        return sb.toString();
    }

    /**
     * Does nothing when the parent activity is missing or finishing. Confirming does not delete
     * any messages here; it only reports the clear-messages result code and closes the fragment,
     * leaving the clearing to the receiver. Cancel does nothing further.
     */
    private void confirmClearMessages() {
        NLog.i(TAG, "confirmClearMessages");
        Activity activity = getParentActivity();
        if (activity != null && !activity.isFinishing()) {
            ConfirmDialog dialog = new ConfirmDialog(activity).create();
            dialog.setTitle(activity.getString(R.string.rt_clear_messages_in_this_conversation));
            dialog.setMessage(activity.getString(R.string.rt_confirm_clear_messages_in_this_conversation));
            dialog.setPositiveButton(activity.getString(R.string.rt_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(RESULT_CODE_CLEAR_MESSAGES_IN_THIS_CONVERSATION);
                    finishFragment();
                }
            });

            dialog.setNegativeButton(activity.getString(R.string.rt_cancel),new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialog.show();
        }
    }
}
