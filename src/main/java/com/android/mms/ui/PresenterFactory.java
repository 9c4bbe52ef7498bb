/*
 * Builds presenters by reflection: the simple name is prefixed with this class's package, and the
 * class needs a public (Context, SlideViewInterface, Model) constructor. For example,
 * "MmsThumbnailPresenter" resolves to com.android.mms.ui.MmsThumbnailPresenter.
 */
package com.android.mms.ui;

import android.content.Context;
import android.util.Log;

import com.android.mms.model.Model;

/**
 * Makes the presenter of this package that is named by its simple class name.
 */
public class PresenterFactory {
    private static final String TAG = "PresenterFactory";

    private PresenterFactory() {
    }

    /** Null when there is no such presenter. */
    public static Presenter getPresenter(String className, Context context, SlideViewInterface view, Model model) {
        try {
            return (Presenter) Class.forName(PresenterFactory.class.getPackage().getName() + "." + className)
                    .getConstructor(Context.class, SlideViewInterface.class, Model.class)
                    .newInstance(context, view, model);
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e(TAG, "No presenter " + className, e);
            return null;
        }
    }
}
