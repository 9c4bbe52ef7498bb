/*
 * Shows the profile page for one phone number, which the constructor converts to international
 * form, in one of two layouts: the signed-in user's own page, with portrait change and nickname
 * editing, or another person's page, with call, message and add-to-contacts actions. createView
 * binds the views, fills them through updateUI, and asks for fresh data when the number is not the
 * user's own. It then registers a portrait-result broadcast receiver and a UserInfoCache observer,
 * and onFragmentDestroy removes both. updateUI runs again on resume, after a portrait clip, on a
 * matching user change and on a matching portrait result, so it must give the same result when
 * repeated.
 */
package com.obvalin.rongtalk.activites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.common.widget.dialog.ListDialog;
import com.android.mms.util.ProfileUtil;
import com.android.mms.util.UserInfoHelper;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.UserInfoCache;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.utils.TelephoneUtils;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.dapi.UserInfoManager;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.result.v3.UserPortraitResult;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quavora.ucp.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.PhotoPickerActivity;

public class UserInfoActivity extends BaseFragment implements View.OnClickListener {

    private static final String TAG = UserInfoActivity.class.getSimpleName();

    /**
     * Every lookup, image URI and intent on this page uses this international-form number, and
     * updateUI closes the page when it is null.
     */
    private String number;
    private TextView titleView;

    private PhotoView headerView;
    private ImageView headerModifyView;

    private TextView nameView;

    private TextView nameHintView;
    private View callMessageLayout;
    private View nameLayout;
    private TextView addContactsView;

    private TextView numberView;

    private PortraitReceiver receiver;
    private Context context;

    public UserInfoActivity(String number) {
        // Converting the number once here lets plain equals checks against the converted login
        // number decide whether this is the user's own page.
        this.number = NgccTextUtils.getInternationalNumber(number);
    }

    @Override
    public View createView(Context context, LayoutInflater inflater) {
        this.context = context;
        fragmentView = inflater.inflate(R.layout.activity_userinfo, null, false);
        fragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch on the root keeps taps from reaching the fragment
                // underneath.
                return true;
            }
        });
        fragmentView.findViewById(R.id.actionbar_back).setOnClickListener(this);

        titleView = (TextView) fragmentView.findViewById(R.id.actionbar_title);

        headerView = (PhotoView) fragmentView.findViewById(R.id.user_header);
        headerModifyView = (ImageView) fragmentView.findViewById(R.id.user_header_modify);
        nameView = (TextView) fragmentView.findViewById(R.id.user_info_v3_name);

        nameHintView = (TextView) fragmentView.findViewById(R.id.user_info_name_hint);
        callMessageLayout = fragmentView.findViewById(R.id.call_message_layout);
        nameLayout = fragmentView.findViewById(R.id.user_info_name_layout);
        addContactsView = (TextView) fragmentView.findViewById(R.id.user_info_add_contacts);
        numberView = (TextView) fragmentView.findViewById(R.id.user_info_number);

        // updateUI reads every view field, so it can only run after all the lookups above have
        // been assigned.
        updateUI(fragmentView);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        fragmentView.setLayoutParams(layoutParams);

        String loginNumber = NgccTextUtils.getInternationalNumber(LoginState.getNumber());
        // A refresh is requested only when someone is signed in and the number belongs to someone
        // else; the user's own page skips it.
        if (!TextUtils.isEmpty(loginNumber) && !loginNumber.equals(number)) {
            UserInfoHelper.updateUser(context, number);
        }
        // onFragmentDestroy unregisters this receiver and observer, so they must be registered in
        // createView.
        registerListeners();
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        context.unregisterReceiver(receiver);
        UserInfoCache.unregisterObserver(userInfoObserver);
        // Drops this number's small "tel" portrait from the memory cache, so a later display of it
        // does not come from memory.
        ImageLoader.getInstance().getMemoryCache().remove(MyImageDownloader.createUri("tel", number));
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.actionbar_back) {
            finishFragment();
        } else if (id == R.id.user_header) {
            // Tapping the portrait opens a full-size portrait view for the same number.
            PortraitViewActivity fragment = new PortraitViewActivity();
            fragment.setNumber(number);
            presentFragment(fragment);
        } else if (id == R.id.user_info_name_layout) {
            presentFragment(new UserNameActivity());
        } else if (id == R.id.user_header_modify) {
            PhotoPickerActivity fragment = new PhotoPickerActivity();
            fragment.setPhotoClip(new PhotoPickerActivity.PhotoClipActivityDelegate() {
                @Override
                public void actionClipResult(String filePath) {
                    // After a new portrait is clipped, updateUI runs again to reload the portrait.
                    updateUI(fragmentView);
                }
            });
            fragment.setBusinessType(1, 2);
            presentFragment(fragment);
        } else if (id == R.id.user_info_call) {
            TelephoneUtils.callCS(context, number);
        } else if (id == R.id.user_info_message) {
            try {
                MessageActivity.showMessageActivity(context, number, ChatType.SINGLE);
                // After the chat opens, this page removes itself from the stack; if opening fails,
                // the page stays and the error is logged.
                removeSelfFromStack(300);
            } catch (Exception e) {
                NLog.e(TAG, e);
            }
        } else if (id == R.id.user_info_add_contacts) {
            // updateUI sets canAddContact to true only when no saved contact has a name and at
            // least one phone for this number. The listener set earlier may still be attached, so
            // this flag decides whether the dialog opens.
            if (canAddContact) {
                List<ListDialog.Item> list = new ArrayList<ListDialog.Item>();
                list.add(new ListDialog.Item(0, context.getString(R.string.rt_new_contacts)));
                list.add(new ListDialog.Item(1, context.getString(R.string.rt_add_to_exist_contact)));
                final ListDialog dialog = new ListDialog(context);
                dialog.setItems(list, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Position 0 starts a new contact and position 1 adds the number to an
                        // existing contact; both put the number in the phone field.
                        switch (position) {
                            case 0:
                                Intent intent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(
                                        Uri.parse("content://com.android.contacts"), "contacts"));
                                intent.setType("vnd.android.cursor.dir/person");
                                intent.setType("vnd.android.cursor.dir/contact");
                                intent.setType("vnd.android.cursor.dir/raw_contact");
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                                startActivity(intent);
                                break;

                            case 1:
                                intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                intent.setType("vnd.android.cursor.item/person");
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                                // Marks the phone that is put in the field as a mobile number.
                                intent.putExtra("phone_type", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                                startActivity(intent);
                                break;
                        }
                        // The dialog closes after any choice, including positions that start
                        // nothing.
                        dialog.dismiss();
                    }
                }).create();

                dialog.show();

            }
        }
    }

    /**
     * Fills every view for the current number, or closes the page when the number is null. The
     * branch is chosen by comparing the number with the converted login number.
     */
    public void updateUI(View v) {
        NLog.i(TAG, "                                      number == " + number);
        if (number == null) {
            finishFragment();
        } else {

            // The "big" portrait is tried first. Only when it fails does onLoadingFailed load the
            // small "tel" portrait, which shows the default large portrait if it fails too.
            // Neither load keeps the image in the memory cache.
            String path = MyImageDownloader.createUri("big", number);
            NLog.i(TAG, "SMALL PIC PATH:" + path);
            ImageLoader.getInstance().displayImage(path,
                    headerView,
                    new DisplayImageOptions.Builder()
                            .cacheInMemory(false)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .handler(App.mainHandler().getLowPriorityHandler())
                            .build(),
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String url, View v) {

                        }

                        @Override
                        public void onLoadingFailed(String url, View v, FailReason failReason) {
                            String path = MyImageDownloader.createUri("tel", number);

                            NLog.i(TAG, "SMALL PIC PATH:" + path);
                            ImageLoader.getInstance().displayImage(path, headerView,
                                    new DisplayImageOptions.Builder()
                                            .cacheInMemory(false)
                                            .bitmapConfig(Bitmap.Config.RGB_565)
                                            .showImageOnFail(R.drawable.portrait_large_l)
                                            .handler(App.mainHandler().getLowPriorityHandler())
                                            .build());

                        }

                        @Override
                        public void onLoadingComplete(String url, View v, Bitmap bitmap) {

                        }

                        @Override
                        public void onLoadingCancelled(String url, View v) {

                        }
                    });
            headerView.setOnClickListener(this);

            String loginNumber = NgccTextUtils.getInternationalNumber(LoginState.getNumber());
            NLog.i(TAG, "                                 loginNumber == " + loginNumber);
            NLog.i(TAG, "NgccTextUtils.getInternationalNumber(number) == " + number);

            // When the cache has no entry, a fetch is started. This pass then shows the formatted
            // number as the name, and the cache observer calls updateUI again once this number's
            // data arrives.
            UserInfo userInfo = UserInfoCache.getUserInfoByNumber(number);
            if (userInfo == null) {
                try {
                    UserInfoManager.getUserInfo(LoginState.getOwnerV3(), number, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // The user's own page: the portrait can be changed and the nickname row is shown and
            // editable, while call, message and add-contact are hidden.
            if (number.equals(loginNumber)) {
                titleView.setText(context.getString(R.string.rx_userinfo_title));

                headerModifyView.setVisibility(View.VISIBLE);
                nameView.setVisibility(View.GONE);
                callMessageLayout.setVisibility(View.GONE);
                nameHintView.setText(context.getString(R.string.rt_contact_detail_name));
                nameLayout.setVisibility(View.VISIBLE);
                addContactsView.setVisibility(View.GONE);

                TextView nameTextView = (TextView) v.findViewById(R.id.user_info_name);
                String name = ProfileUtil.getNickName(context, loginNumber);
                // A missing nickname is shown as empty text instead of "null".
                nameTextView.setText(name == null ? "" : name);

                nameLayout.setOnClickListener(this);
                headerModifyView.setOnClickListener(this);
            } else {


                // Someone else's page: call and message buttons are shown, and the add-contact row
                // shows either the saved contact name or an add action.
                titleView.setText(context.getString(R.string.rx_userinfo_title_others));

                headerModifyView.setVisibility(View.GONE);
                nameView.setVisibility(View.VISIBLE);
                callMessageLayout.setVisibility(View.VISIBLE);
                nameHintView.setText(context.getString(R.string.user_info_friend_name));
                nameLayout.setVisibility(View.GONE);
                addContactsView.setVisibility(View.VISIBLE);

                v.findViewById(R.id.user_info_call).setOnClickListener(this);
                v.findViewById(R.id.user_info_message).setOnClickListener(this);

                // Without cached info, the name shows the number formatted by getFormat344Number;
                // otherwise it shows the cached nickname.
                nameView.setText(userInfo == null ? MessageUtil.getFormat344Number(number) : userInfo.getNickname());
                ContactsAbstract contactsAbstract = ContactsDataGlobal.instance().getFirstContactByNumber(number);
                // A contact counts as saved only when it has a non-empty name and at least one
                // phone; otherwise the add action is offered.
                if (contactsAbstract != null && !TextUtils.isEmpty(contactsAbstract.getName())
                        && contactsAbstract.getPhones().size() >= 1) {


                    addContactsView.setTextColor(context.getResources().getColor(R.color.color_black));
                    addContactsView.setText(contactsAbstract.getName());
                    // The row now shows the contact's name, and this flag stops a listener left
                    // over from an earlier pass from opening the dialog.
                    canAddContact = false;
                } else {
                    addContactsView.setTextColor(context.getResources().getColor(R.color.list_button_large_blue));
                    addContactsView.setText(context.getString(R.string.user_info_add_contacts));
                    addContactsView.setOnClickListener(this);
                    canAddContact = true;
                }
            }
            nameView.setTextColor(context.getResources().getColor(R.color.color_black));

            // The number row always shows the formatted number, on both pages.
            numberView.setText(MessageUtil.getFormat344Number(number));
            numberView.setTextColor(context.getResources().getColor(R.color.pa_black));
        }
    }

    @Override
    public void onResume() {
        NLog.i(TAG, " On Resume :update fragmentView");
        updateUI(fragmentView);
    }


    /**
     * Ignores the "all_user_id" notice. On the first change whose username equals this number, it
     * unregisters itself, requests the portrait with both flag values and redraws. After that,
     * further changes are seen only through onResume or the portrait receiver.
     */
    private UserInfoCache.UserInfoObserver userInfoObserver = new UserInfoCache.UserInfoObserver() {
        @Override
        public void onUserInfoChanged(String uid) {
            NLog.i(TAG, "userId is " + uid);
            if (!"all_user_id".equals(uid)) {
                UserInfo userInfo = UserInfoCache.getUserInfo(uid);
                if (userInfo != null && TextUtils.equals(userInfo.getUsername(), number)) {
                    UserInfoCache.unregisterObserver(userInfoObserver);
                    try {
                        UserInfoManager.getPortrait(LoginState.getOwnerV3(),
                                userInfo.getUserId(), false, null);

                        UserInfoManager.getPortrait(LoginState.getOwnerV3(),
                                userInfo.getUserId(), true, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    updateUI(fragmentView);
                }
            }
        }
    };

    /**
     * Listens for the portrait-result broadcast and for UserInfoCache changes; onFragmentDestroy
     * undoes both.
     */
    private void registerListeners() {

        receiver = new PortraitReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obvalin.sdk.v3.rongxin.broadcast.userportrait_result");
        context.registerReceiver(receiver, intentFilter);

        UserInfoCache.registerObserver(userInfoObserver);
    }

    class PortraitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            UserPortraitResult userPortraitResult = (UserPortraitResult) BroadcastActions.getResult(intent);
            // The portrait action is shared by every user, so only results with code 200 whose
            // user's username equals this number trigger a redraw.
            if (userPortraitResult.errorCode == 200) {
                NLog.i(TAG, "userPortraitResult.uid is " + userPortraitResult.uid);
                UserInfo userInfo = UserInfoCache.getUserInfo(String.valueOf(userPortraitResult.uid));
                if (userInfo != null && TextUtils.equals(userInfo.getUsername(), number)) {
                    NLog.i(TAG, "PortraitReceiver is " + " current number  1");
                    updateUI(fragmentView);
                }
            }
        }
    }

    /**
     * Stays false until updateUI finds that someone else's number has no saved contact.
     */
    private boolean canAddContact = false;
}
