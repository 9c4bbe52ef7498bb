/*
 * Base for presenters, which hold a context, a view and a model. The view and model can be swapped
 * through the setters so that one presenter can be reused for another row before present is called
 * again.
 */
package com.android.mms.ui;

import android.content.Context;

import com.android.mms.model.Model;
import com.android.mms.util.ItemLoadedCallback;

/**
 * Shows a model in a view; what it loads in the background reaches the callback given to
 * present.
 */
public abstract class Presenter {
    protected final Context mContext;
    protected SlideViewInterface mView;
    protected Model mModel;

    public Presenter(Context context, SlideViewInterface view, Model model) {
        mContext = context;
        mView = view;
        mModel = model;
    }

    public void setView(SlideViewInterface view) {
        mView = view;
    }

    public void setModel(Model model) {
        mModel = model;
    }

    /**
     * Loads what the model needs and reports it through callback; a cancelled load reports
     * nothing.
     */
    public abstract void present(ItemLoadedCallback callback);

    /** What present started loading is not delivered any more. */
    public abstract void cancelBackgroundLoading();
}
