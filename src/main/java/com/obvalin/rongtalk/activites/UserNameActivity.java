/*
 * Lets the signed-in user edit their nickname: the field starts with the current nickname,
 * lengthFilter caps it at maxLength, a counter shows the characters left, and the save button is
 * enabled only while the text is non-empty. Saving sends the name through
 * UserInfoManager.setProfile and returns at once. The result arrives later as a profile-result
 * broadcast, which NickNameReceiver handles: on code 200 it stores the nickname locally, closes
 * the page and shows a success toast; otherwise it shows a failure toast and leaves the page open.
 */
package com.obvalin.rongtalk.activites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.mms.util.ProfileUtil;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.args.v3.UserInfoArg;
import com.obvalin.sdk.dapi.UserInfoManager;
import com.obvalin.sdk.result.v3.UserProfileResult;
import com.jalvezo.rongxin.R;

import org.telegram.ui.ActionBar.BaseFragment;

public class UserNameActivity extends BaseFragment implements View.OnClickListener {

    private Context context;
    private EditText nameEdit;
    private Button saveButton;
    private TextView countView;
    private final int minLength = 1;
    /**
     * Limit shared by lengthFilter and the remaining-characters counter.
     */
    private final int maxLength = 25;

    @Override
    public View createView(Context context, LayoutInflater mInflater) {
        this.context = context;
        // Registered before the view exists. NickNameReceiver unregisters after a successful save,
        // so a failed save keeps it listening for the next attempt; else it goes with the page.
        registerResultReceiver();
        fragmentView = mInflater.inflate(R.layout.activity_username, null, false);
        fragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        saveButton = (Button) fragmentView.findViewById(R.id.use);
        saveButton.setOnClickListener(this);
        // The prefilled text is set before the watcher is added, so the button stays disabled
        // until the user edits the text, even when a nickname exists.
        saveButton.setEnabled(false);
        saveButton.setBackgroundResource(R.drawable.use_back_ground);
        saveButton.setTextColor(context.getResources().getColor(R.color.button_text_color_unabled));

        nameEdit = (EditText) fragmentView.findViewById(R.id.name);
        nameEdit.setText(ProfileUtil.getNickName(context, LoginState.getNumber()));
        countView = (TextView) fragmentView.findViewById(R.id.num);
        String nickName = ProfileUtil.getNickName(context, LoginState.getNumber());
        // Example: nickname "Alex" makes the counter show 25 - 4 = 21; no nickname shows 25.
        countView.setText(Integer.toString(maxLength - (nickName == null ? 0 : nickName.length())));

        // The filter is attached after the prefill, so a stored nickname longer than 25 characters
        // is not trimmed.
        nameEdit.setFilters(new InputFilter[]{lengthFilter});
        nameEdit.setSelectAllOnFocus(true);
        nameEdit.requestFocus();

        fragmentView.findViewById(R.id.actionbar_back).setOnClickListener(this);
        addTextWatcher();
        return fragmentView;
    }

    private void addTextWatcher() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    saveButton.setTextColor(context.getResources().getColor(R.color.pa_white));
                    saveButton.setBackgroundResource(R.drawable.open_permission_selector);
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setBackgroundResource(R.drawable.use_back_ground);
                    saveButton.setEnabled(false);
                    saveButton.setTextColor(context.getResources().getColor(R.color.button_text_color_unabled));
                }
                // Counter example: 10 characters shows 15. The filter keeps typed text within 25,
                // so the counter does not go below 0 through typing.
                countView.setText(Integer.toString(maxLength - s.length()));
            }
        };
        nameEdit.addTextChangedListener(textWatcher);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.use) {
            saveNickName();
            NLog.e("UserNameActivity", "setNickName :");
        } else if (id == R.id.actionbar_back) {
            finishFragment();
        }
    }

    private void saveNickName() {
        try {

            UserInfoArg args = new UserInfoArg();
            // Sends the text exactly as typed, with no trimming.
            args.nickName = nameEdit.getText().toString();
            UserInfoManager.setProfile(LoginState.getOwnerV3(),
                    args,
                    null);
        } catch (Exception e1) {
            NLog.e("UserNameActivity", "setNickName :" + e1.toString());
        }
    }

    private InputFilter lengthFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // The length that stays: text that overwrites a selection does not count the selection.
            int dindex = dest.length() - (dend - dstart);
            int dlen = source.length();

            if (dindex > maxLength) {
                // Text that is already over the limit accepts no more input.
                return "";
            } else {
                if (dlen + dindex > maxLength) {
                    // Example: 20 characters remain and 8 are pasted; 28 > 25, so only the first 5
                    // pasted characters are kept.
                    return source.subSequence(0, maxLength - dindex);
                } else {
                    // a single space or newline is rejected
                    boolean isNewLine = source.equals(" ") || source.toString().contentEquals("\n");
                    if (isNewLine) {
                        return "";
                    }
                }
            }

            // Returning null accepts the source unchanged.
            return null;
        }
    };

    private NickNameReceiver receiver;

    private void registerResultReceiver() {

        receiver = new NickNameReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obvalin.sdk.v3.rongxin.broadcast.userprofile_result");
        context.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // The receiver is null after a successful save, because it unregisters itself; this check
        // prevents a second unregister.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    class NickNameReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            UserProfileResult result = (UserProfileResult) BroadcastActions.getResult(intent);
            if (result.errorCode == 200) {
                // Clearing the field before finishing makes onFragmentDestroy skip the unregister.
                context.unregisterReceiver(receiver);
                receiver = null;

                // Stores the text that is in the field when the result arrives, which is the text
                // that was sent unless it was edited in between.
                ProfileUtil.uploadAndModifyNickName(context, LoginState.getNumber(), nameEdit.getText().toString());
                finishFragment();
                showToast(context.getString(R.string.rt_modify_success));
            } else {
                showToast(context.getString(R.string.rt_modify_failed));
            }
        }
    }
}
