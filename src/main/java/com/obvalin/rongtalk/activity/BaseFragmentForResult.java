package com.obvalin.rongtalk.activity;

import android.os.Bundle;

import org.telegram.ui.ActionBar.BaseFragment;

/**
 * Title: A fragment class that support activity style result
 */
public abstract class BaseFragmentForResult extends BaseFragment {

    /**
     * Same values as Activity.RESULT_OK (-1) and Activity.RESULT_CANCELED (0), so codes read alike
     * for fragments and activities.
     */
    public static final int RESULT_OK = -1;

    public static final int RESULT_CANCELED = 0;

    /**
     * close parent fragment
     */
    public static final int RESULT_CLOSE_PARENT_FRAGMENT = -2;

    /**
     * Stays null unless another fragment presented this one through presentFragmentForResult;
     * while null, both setResult overloads do nothing.
     */
    private ResultListener resultListener = null;

    /**
     * Constructor
     * 
     * @param args
     */
    public BaseFragmentForResult(Bundle args) {
        super(args);
    }

    public BaseFragmentForResult() {
    }
    
    /**
     * Normally called only by presentFragmentForResult; replacing the listener redirects where
     * results go.
     */
    protected final void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    /**
     * set result
     * 
     * @param resultCode
     */
    public final void setResult(int resultCode) {
        if (resultListener != null) {
            resultListener.onResult(resultCode, null);
        }
    }

    /**
     * set result
     * 
     * @param resultCode
     * @param bundle
     */
    public final void setResult(int resultCode, Bundle bundle) {
        if (resultListener != null) {
            resultListener.onResult(resultCode, bundle);
        }
    }

    /**
     * open a fragment and wait for result
     * 
     * @param requestCode
     * @param fragment
     */
    public final void presentFragmentForResult(int requestCode, BaseFragmentForResult fragment) {
        if (fragment != null) {
            // The listener must be attached before presenting so that setResult in the child
            // reaches this fragment's onFragmentResult with the requestCode.
            fragment.setResultListener(new RequestResultListener(requestCode));
            presentFragment(fragment);
        }
    }

    /**
     * occurs during last fragment finished and return it's result
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
      
    }

    
    /**
     * Inner (non-static) class, so each instance holds the presenting fragment and calls its
     * onFragmentResult.
     */
    class RequestResultListener implements ResultListener {

        private int requestCode = -1;

        /**
         * Constructor
         */
        public RequestResultListener(int requestCode) {
            this.requestCode = requestCode;
        }

        @Override
        public void onResult(int resultCode, Bundle extras) {
            onFragmentResult(requestCode, resultCode, extras);
        }
        
    }
    
    interface ResultListener {

        void onResult(int resultCode, Bundle extras);
    }

}
