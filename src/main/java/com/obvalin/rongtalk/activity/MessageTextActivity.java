/*
 * Shows one text message full screen with emoji rendering and closes when the burn button is
 * tapped. The text arrives as an intent extra, survives recreation through the saved state, and is
 * emojified once when the views are set up.
 */
package com.obvalin.rongtalk.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.activites.BaseFullScreenActivity;
import com.obvalin.rongtalk.ui.emoji.EmojiconUtils;
import com.jalvezo.rongxin.R;

import org.telegram.android.AndroidUtilities;

public class MessageTextActivity extends BaseFullScreenActivity implements View.OnClickListener {

    public static final String ARG_TEXT = "arg_text";

    TextView burnText;
    TextView burnButton;

    private String text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NLog.i("MessageTextActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_text);
        // A fresh launch reads the intent extra; a recreated activity reads the value saved in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            text = getIntent().getStringExtra(ARG_TEXT);
        } else {
            text = savedInstanceState.getString(ARG_TEXT);
        }
        findViewById();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_TEXT, text);
    }

    /**
     * No-argument overload of findViewById. It must run after setContentView, and burn_text_body
     * must sit in a RelativeLayout because its params are cast to RelativeLayout.LayoutParams.
     */
    public void findViewById() {
        burnText = (TextView) findViewById(R.id.burn_text);
        burnButton = (TextView) findViewById(R.id.burn_button);
        burnButton.setOnClickListener(this);
        View rl = findViewById(R.id.burn_text_body);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rl.getLayoutParams();
        // A top margin equal to the status bar height keeps the text below the status bar.
        lp.topMargin = AndroidUtilities.statusBarHeight;
        rl.setLayoutParams(lp);
        showText();
    }

    void showText() {
        NLog.i("MessageTextActivity", "initview");
        // EmojiconUtils turns the raw text into a SpannableString, which is what the view
        // displays.
        SpannableString sb = EmojiconUtils.emojify(this, text);
        burnText.setText(sb);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Closes with the same slide-right transition the other message screens use.
        if (id == R.id.burn_button) {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }
}
