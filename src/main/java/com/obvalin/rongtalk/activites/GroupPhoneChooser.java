/*
 * Adds group creation to the phone chooser. With EXTRA_CREATE_GROUP set in its arguments, a
 * finished choice opens a dialog for the group name. The name and numbers are sent as a
 * create-group request, and the fragment then waits for a group-operation result broadcast or a
 * 32-second timeout. On success it opens the new group's chat and closes. The groupCreating flag
 * is shared by the receiver, the timeout and onFragmentDestroy, so only the first outcome of a
 * request is acted on. Without the flag, completion falls through to the base chooser.
 */
package com.obvalin.rongtalk.activites;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.android.common.widget.dialog.InputDialog;
import com.android.mms.MmsApp;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.activity.ComposeMessageActivity;
import com.obvalin.rongtalk.activity.GroupInfoFragment;
import com.obvalin.rongtalk.ui.widget.ChooseResult;
import com.obvalin.rongtalk.utils.GroupUtils;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.dapi.GroupManager;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.GroupOpEnum;
import com.obvalin.sdk.result.GroupOpResult;
import com.jalvezo.rongxin.R;

import java.util.List;

public class GroupPhoneChooser extends PhoneChooserBaseFragment {

    /**
     * Argument key read in onFragmentCreate; when false or absent, onCompleted uses the base
     * behavior.
     */
    public final static String EXTRA_CREATE_GROUP = "PhoneChooserActivity.EXTRA_CREATE_GROUP";

    private boolean createGroupFlag;

    private ProgressDialog progressDialog;
    /**
     * True from the moment the create request is sent until a matching result, the timeout or
     * destroy clears it.
     */
    private boolean groupCreating = false;
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NLog.i(TAG, "Group BroadcastReceiver onReceive");

            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            // 创建群结果广播
            if (action.equals("com.jalvezo.sdk.rongxin.broadcast.group_op_result")) {
                GroupOpResult result = (GroupOpResult) BroadcastActions.getResult(intent);
                // Only a create-group result that arrives while a request is pending is handled;
                // other operations and late results reach the else branch and are just logged.
                if (result != null && result.op == GroupOpEnum.CREATE_GROUP.value() && groupCreating) {
                    groupCreating = false;
                    // Removing the timeout keeps a failure toast from showing after the result has
                    // been handled.
                    MmsApp.mainHandler().removeCallbacks(timeoutRunnable);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    try {
                        // Receiver registration is per request. unregisterReceiver throws
                        // IllegalArgumentException if the receiver is not registered, so the call
                        // is guarded.
                        getParentActivity().unregisterReceiver(resultReceiver);
                    } catch (Exception e) {
                        NLog.e(TAG, e);
                    }

                    // When the result has no group URI, only the cleanup above happens and nothing
                    // is shown.
                    if (!TextUtils.isEmpty(result.groupUri)) {
                        // 200 is the success code; any other code shows the failure toast and the
                        // chooser stays open.
                        if (result.errorCode != 200) { // 建群失败
                            Toast.makeText(context, context.getString(R.string.rt_group_create_failed),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Intent groupIntent = new Intent(context, ComposeMessageActivity.class);
                            groupIntent.setAction("com.obvalin.rongtalk.OPENCHAT");
                            Bundle bundle = new Bundle();
                            bundle.putString("number", result.groupUri);
                            bundle.putInt("chat_type", ChatType.GROUP.value());
                            groupIntent.putExtras(bundle);
                            // CLEAR_TOP removes activities above an existing
                            // ComposeMessageActivity instead of stacking a second one.
                            groupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            getParentActivity().startActivity(groupIntent);
                            finishFragment();
                        }
                    }
                } else {
                    NLog.i(TAG, "session is null or create group is false");
                }
            }
        }
    };

    public GroupPhoneChooser(Bundle bundle) {
        super(bundle);
    }

    @Override
    public boolean onFragmentCreate() {
        // With no arguments it returns false and skips the parent's setup.
        Bundle bundle = getArguments();
        if (bundle != null) {
            super.onFragmentCreate();
            createGroupFlag = bundle.getBoolean(EXTRA_CREATE_GROUP, false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();

        // Cancels any pending request so neither the timeout nor a late broadcast acts on a
        // destroyed fragment.
        groupCreating = false;
        MmsApp.mainHandler().removeCallbacks(timeoutRunnable);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        try {
            // Also runs when no group was ever requested, in which case unregisterReceiver throws
            // and only the message is logged.
            getParentActivity().unregisterReceiver(resultReceiver);
        } catch (Exception e) {
            NLog.e(TAG, e.getMessage());
        }

    }

    @Override
    protected boolean hideKeyboardBeforeDestroy() {
        return true;
    }

    @Override
    public void onCompleted(ChooseResult result) {
        if (createGroupFlag) {
            // Only the chosen numbers are used for the group; the rest of the ChooseResult is
            // ignored on this path.
            createGroupWithNumbers(result.getNumbers());
        } else {
            super.onCompleted(result);
        }
    }

    private void createGroupWithNumbers(final List<String> numberList) {
        // No numbers means no dialog, only a log line.
        if (numberList == null || numberList.size() == 0) {
            NLog.i(TAG, "numbers is empty");
            return;
        }
        // Copied to an array so the dialog's click listener can capture it as a final value.
        final String[] numbers = new String[numberList.size()];
        numberList.toArray(numbers);

        // The hint suggested from the chosen numbers is used as the group name when the user types
        // nothing.
        String groupName = GroupUtils.getGroupNameHint(numberList);
        final Context context = getParentActivity();
        final InputDialog inputDialog = new InputDialog(context).setTitle(R.string.rt_group_create).setInputHint(groupName);
        final EditText editText = inputDialog.getEditText();
        editText.addTextChangedListener(GroupInfoFragment.getGroupNameTextWatcher(editText));
        inputDialog.setPositiveButton(context.getString(R.string.rt_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = editText.getText().toString();
                String hint = editText.getHint().toString();
                // Typed text wins; empty text falls back to the hint. A name that is only
                // whitespace after trim gives the "name required" toast and no request.
                String name = TextUtils.isEmpty(text) ? hint : text;
                if (TextUtils.isEmpty(name.trim())) {
                    showToast(getParentActivity().getString(R.string.rt_group_name_not_null));
                } else {
                    createGroup(numbers, name);
                }
            }
        });
        inputDialog.setNegativeButton(context.getString(R.string.rt_cancel), null);
        inputDialog.show();
    }

    private void createGroup(String[] numbers, final String name) {
        // With fewer than two numbers, nothing is sent and nothing is shown; for example, one
        // chosen contact plus a confirmed name does nothing.
        if (numbers == null || numbers.length <= 1) {
            return;
        }
        Context context = getParentActivity();
        try {
            // 注册广播
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.jalvezo.sdk.rongxin.broadcast.group_op_result");
            // Registered before the request is sent, so a fast result broadcast cannot be missed.
            context.registerReceiver(resultReceiver, filter);
            // 发送创建群
            GroupManager.createGroup(LoginState.getNumber(), numbers, name, null);
            groupCreating = true;

            showProgressDialog();
            // 32 * 1000 gives a 32000 ms wait before timeoutRunnable reports failure.
            MmsApp.mainHandler().postDelayed(timeoutRunnable, 32 * 1000);
        } catch (Exception e) {
            // Any exception from registering or sending shows the failure toast. If registration
            // succeeded, the receiver stays registered until a result or onFragmentDestroy removes
            // it.
            NLog.e(TAG, "create group failed", e);
            Toast.makeText(context, context.getString(R.string.rt_group_create_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Acts only if the request is still pending. It does not unregister the receiver, but with
     * groupCreating cleared any later result is ignored.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (groupCreating) {
                groupCreating = false;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                Context context = getParentActivity();
                Toast.makeText(context, context.getString(R.string.rt_group_create_failed), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void showProgressDialog() {
        // Dismisses the current dialog before replacing the reference, so two progress dialogs are
        // never shown at once.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Context context = getParentActivity();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.rt_group_creating));
        progressDialog.show();
    }
}
