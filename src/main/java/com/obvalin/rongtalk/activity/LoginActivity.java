/*
 * Collects the phone number for the first login step. The field is prefilled from the SIM line
 * number when there is one, and it has a clear button and a clickable link to the terms.
 * createView wires the listeners and keyboard focus, and onResume gives the field focus again.
 * onClick checks the network and the operator before passing the number in international form to
 * IdentifyCodeActivity and removing this fragment.
 */
package com.obvalin.rongtalk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.widget.dialog.MessageDialog;
import com.baidu.mobstat.StatService;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.utils.LoginUtil;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.data.MobileOperatorType;

import org.telegram.android.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;

public class LoginActivity extends BaseFragment implements View.OnClickListener {

    private EditText phoneInput;
    private TextView tipsView;
    private Button nextButton;
    /**
     * Stored in createView and used by onResume, onClick and the terms link, so those expect
     * createView to have run first.
     */
    private Context context;
    private TelephonyManager telephonyManager;
    private View cleanButton;

    @Override
    public View createView(Context context, LayoutInflater inflater) {
        this.context = context;
        LinearLayout androidLayout = (LinearLayout) inflater.inflate(R.layout.login_layout, null);

        phoneInput = (EditText) androidLayout.findViewById(R.id.input_phone_num);
        tipsView = (TextView) androidLayout.findViewById(R.id.tips);
        tipsView.setText(buildProtocolText());
        tipsView.setMovementMethod(LinkMovementMethod.getInstance());

        nextButton = (Button) androidLayout.findViewById(R.id.next_step);
        nextButton.setOnClickListener(this);

        // While the field holds no usable international number, a tap forces focus and the
        // keyboard and consumes the touch. Otherwise the EditText handles the touch as usual, for
        // example to place the cursor.
        phoneInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                String number = NgccTextUtils.getInternationalNumber(phoneInput.getText().toString());
                if (TextUtils.isEmpty(number)) {
                    phoneInput.setFocusable(true);
                    phoneInput.requestFocus();
                    AndroidUtilities.showKeyboard(phoneInput);
                    return true;
                }
                return false;
            }
        });

        phoneInput.setFocusable(true);
        phoneInput.requestFocus();
        AndroidUtilities.showKeyboard(phoneInput);

        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null or empty. In that case the field stays blank and the
        // clear button keeps its layout visibility.
        String nativePhoneNumber = telephonyManager.getLine1Number();

        NLog.i("LoginActivity", "nativePhoneNumber == " + nativePhoneNumber);

        cleanButton = androidLayout.findViewById(R.id.clean_input_content);
        if (!TextUtils.isEmpty(nativePhoneNumber)) {
            // The SIM number is reduced by getPureNumber before it is shown, with the cursor at
            // the end and the clear button visible.
            phoneInput.setText(MessageUtil.getPureNumber(nativePhoneNumber));
            phoneInput.setSelection(phoneInput.length());
            cleanButton.setVisibility(View.VISIBLE);
        }

        // Tapping anywhere on the background closes the keyboard.
        androidLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtilities.hideKeyboard(phoneInput);
            }
        });

        cleanButton.setOnClickListener(this);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button's visibility follows whether the field is empty, and clearing
                // through the button ends up here too.
                if (phoneInput.getText().length() < 1) {
                    cleanButton.setVisibility(View.GONE);
                } else {
                    cleanButton.setVisibility(View.VISIBLE);
                }
            }
        });
        return androidLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        NLog.d("LoginActivity", " onResume() ");
        phoneInput.setFocusable(true);
        phoneInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles the keyboard rather than forcing it open, so the result depends on whether
        // the keyboard is already showing.
        imm.toggleSoftInputFromWindow(phoneInput.getWindowToken(), 0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.next_step:
                // A network type of 0 is treated as no connection; the user gets a toast and
                // nothing else happens.
                if (LoginUtil.getNetWorkType(context) == 0) {

                    Toast.makeText(context, R.string.rt_network_problem, Toast.LENGTH_SHORT).show();
                } else {
                    // The raw text, spaces included, is checked. A number that maps to no operator
                    // gets an error dialog and the flow stops here.
                    if (MessageUtil.getMobileOpreator(phoneInput.getText().toString()) == MobileOperatorType.NONE) {

                        final MessageDialog dialog = new MessageDialog(context).create();
                        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog1, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setMessage(R.string.rt_input_correct_num);
                        dialog.show();
                    } else {
                        StatService.onEvent(context, "register_first_step", "register_first_step");

                        // Spaces are removed before the number is converted to international form
                        // for the next fragment.
                        String internationalNumber = phoneInput.getText().toString().replace(" ", "");
                        IdentifyCodeActivity identifyCodeActivity = new IdentifyCodeActivity();
                        identifyCodeActivity.setMobileNumberAndSessionId(NgccTextUtils
                                .getInternationalNumber(internationalNumber));

                        presentFragment(identifyCodeActivity);
                        // Removes this fragment from the stack after presenting the next one.
                        removeSelfFromStack(300);
                    }
                }
                break;
            case R.id.clean_input_content:
                phoneInput.setText("");
                break;
        }

    }

    private SpannableString buildProtocolText() {

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(context.getResources().getString(R.string.rt_terms_and_conditions)));
                // The terms URL from resources is opened only if some activity can handle it, so a
                // missing browser does not raise ActivityNotFoundException.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        };
        SpannableString tips = new SpannableString(
                context.getResources().getString(R.string.rt_have_read_protocols));
        // The link covers the 11 characters starting at index 8 of the resource string. That
        // string must be at least 19 characters long or setSpan throws.
        tips.setSpan(new ProtocolClickSpan(listener), 8, 8 + 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return tips;
    }

    /**
     * Wraps a View.OnClickListener as a ClickableSpan. Taps reach it only because tipsView uses
     * LinkMovementMethod.
     */
    class ProtocolClickSpan extends ClickableSpan implements View.OnClickListener {

        private final View.OnClickListener listener;

        public ProtocolClickSpan(View.OnClickListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            listener.onClick(widget);
        }
    }

}
