/*
 * An immutable description of one editable profile field; its input type is plain text unless the
 * constructor is given another.
 */
package com.obvalin.rongtalk.profile;

import android.text.InputType;

/**
 * One editable column of a {@link ProfileEntry}: the column key, its title string and the input
 * type of its editor.
 */
public class EditField {

    public final String column;
    /**
     * A string resource id.
     */
    public final int titleRes;
    public final int inputType;

    public EditField(String column, int titleRes) {
        this(column, titleRes, InputType.TYPE_CLASS_TEXT);
    }

    public EditField(String column, int titleRes, int inputType) {
        this.column = column;
        this.titleRes = titleRes;
        this.inputType = inputType;
    }
}
