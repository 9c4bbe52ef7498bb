package com.android.mms.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

/**
 * An helper class to run asynchronous tasks with a modal progress
 * dialog.  It delays the visibility of the progress dialog to try to
 * avoid showing it at all if a task ends before
 * {@link #DELAY_BEFORE_SHOWING_PROGRESS_DIALOG_MS} elapses.  When
 * the dialog is shown, it's modal, with back key disabled.
 */
public class AsyncDialog {
    /**
     * Tasks finishing within 500 ms never show the dialog.
     */
    private static final int DELAY_BEFORE_SHOWING_PROGRESS_DIALOG_MS = 500;
    private final Handler mHandler;
    private final Activity mActivity;
    private ProgressDialog mProgressDialog;

    private Runnable mShowProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Null after clearPendingProgressDialog, so a late run shows nothing.
            if (mProgressDialog != null) {
                mProgressDialog.show();
            }
        }
    };

    public AsyncDialog(Activity activity) {
        mActivity = activity;
        // Bound to the constructing thread's looper. Build this on the UI thread so the dialog is
        // shown there.
        mHandler = new Handler();
    }

    public void runAsync(Runnable bgAction, Runnable postAction,
            int msgId) {
        new RunAsyncTask(msgId, postAction).execute(bgAction);
    }

    class RunAsyncTask extends AsyncTask<Runnable, Void, Void> {
        final Runnable mCallback;

        public RunAsyncTask(int msgId, Runnable postAction) {
            mCallback = postAction;

            // One dialog is shared by all tasks. Each new task overwrites its message.
            if (mProgressDialog == null) {
                mProgressDialog = createProgressDialog();
            }
            mProgressDialog.setMessage(mActivity.getText(msgId));
        }

        private ProgressDialog createProgressDialog() {
            ProgressDialog dialog = new ProgressDialog(mActivity);
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCanceledOnTouchOutside(false);
            // The back key and outside touches cannot dismiss it.
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        protected void onPreExecute() {
            mHandler.postDelayed(mShowProgressRunnable,
                    DELAY_BEFORE_SHOWING_PROGRESS_DIALOG_MS);
        }

        @Override
        protected Void doInBackground(Runnable... actions) {
            if (actions != null) {
                try {
                    for (int i = 0; i < actions.length; i++) {
                        actions[i].run();
                    }
                } finally {
                    // mCallback's supposed to be run in onPostExecute's
                    // context,
                    // so remove the pending runnable if an exception occurs
                    mHandler.removeCallbacks(mShowProgressRunnable);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onTaskFinished(result);
        }

        protected void onTaskFinished(Void result) {
            // When the activity is finishing, the callback is skipped.
            if (!mActivity.isFinishing()) {
                // Null after clearPendingProgressDialog, so a cleared dialog is not dismissed
                // here.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (mCallback != null) {
                    mCallback.run();
                }
            }
        }
    }

    /**
     * When a background task hasn't finished running and
     * onDestroy/onStop calledm we need to remove the pending dialog
     * because otherwise it'll cause a leak.
     */
    public void clearPendingProgressDialog() {
        // remove the pending message if any
        mHandler.removeCallbacks(mShowProgressRunnable);
        mProgressDialog = null;
    }
}
