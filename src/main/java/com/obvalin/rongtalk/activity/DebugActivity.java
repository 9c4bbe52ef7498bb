/*
 * Debug screen that opens the log viewer and wipes the stored log-data and crash-log tables. The
 * buttons and the action-bar home view all route through onClick. Home and the back key both
 * finish with a right-push transition, while opening LogsActivity uses a left-push one. Clearing
 * runs on an AsyncTask so the database delete stays off the main thread, and no result is shown
 * afterwards.
 */
package com.obvalin.rongtalk.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obvalin.ngcc.logic.service.App;
import com.obvalin.rongtalk.activites.BaseActivity;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.UcpDB;

public class DebugActivity extends BaseActivity implements View.OnClickListener {
    private ActionBar actionBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug);
        onViewChanged();
    }

    /**
     * Called from onCreate after setContentView, so the three button ids must exist in
     * activity_debug.
     */
    public void onViewChanged() {
        findViewById(R.id.print_logs_button).setOnClickListener(this);
        findViewById(R.id.clear_crash_logs_button).setOnClickListener(this);
        findViewById(R.id.clear_sip_logs_button).setOnClickListener(this);

        setupActionBar();
    }

    /**
     * Uses a custom action-bar view for the title and a home control that closes the screen; this
     * is skipped when the activity has no action bar.
     */
    void setupActionBar() {
        actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.show();
            actionBar.setCustomView(R.layout.custom_actionbar);
            ((TextView)actionBar.getCustomView().findViewById(R.id.actionbar_title)).setText(R.string.rt_debug);
            actionBar.getCustomView().findViewById(R.id.actionbar_home).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.print_logs_button: {
                Intent intent = new Intent(this, LogsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            }

            // The clear-crash-logs button runs clearLogs, which empties the log-data table.
            case R.id.clear_crash_logs_button: {
                clearLogs();
                break;
            }

            // The clear-SIP-logs button runs clearCrashLogs, which empties the crash-log table.
            case R.id.clear_sip_logs_button: {
                clearCrashLogs();
                break;
            }

            case  R.id.actionbar_home: {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                return  true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Deletes every row of the log-data table on a background thread. doInBackground returns null
     * and onPostExecute only calls super, so the screen does not change afterwards.
     */
    private void clearLogs() {
        new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                // This App is com.obvalin.ngcc.logic.service.App, not the rongtalk App.
                UcpDB.getDaoSession(App.getContext()).getLogDataDao().deleteAll();
                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
            }
        }.execute();
    }

    /**
     * Same pattern as clearLogs, for the crash-log table.
     */
    private void clearCrashLogs() {
        new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                UcpDB.getDaoSession(App.getContext()).getCrashLogDao().deleteAll();
                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
            }
        }.execute();
    }


}
