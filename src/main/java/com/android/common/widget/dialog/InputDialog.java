/*
 * Shows a themed dialog with a title, an EditText and positive and negative buttons, built through
 * chained setters and read back through getInputText or getEditText. The constructor looks up the
 * views, makes Back dismiss only while cancelable is true, and asks for the soft keyboard to
 * appear when the window gets focus. The button setters store the caller's listener and attach a
 * handler that calls it and then dismisses. If no positive listener was set, show attaches a
 * handler that only dismisses.
 */
package com.android.common.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.common.R;

public class InputDialog {

  private Context context;
  private Dialog dialog;
  private EditText editText;
  private TextView titleView;
  private TextView positiveButton;
  private TextView negativeButton;
  private DialogInterface.OnClickListener positiveListener;
  private DialogInterface.OnClickListener negativeListener;
  private boolean cancelable = true;


  public InputDialog(Context context) {
    this.context = context;
    dialog = new Dialog(context, R.style.CustomDialogTheme);
    dialog.setContentView(R.layout.custom_dialog_input);

    titleView = (TextView) dialog.findViewById(R.id.dialog_title);
    editText = (EditText) dialog.findViewById(R.id.input_dialog_editor);
    positiveButton = (TextView) dialog.findViewById(R.id.input_dialog_positive_button);
    negativeButton = (TextView) dialog.findViewById(R.id.input_dialog_negative_button);

    // Back only dismisses; this class has no cancel listener. It returns true either way, so when
    // cancelable is false Back does nothing.
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
          case KeyEvent.KEYCODE_BACK:
            if (cancelable) {
              dialog.dismiss();
            }
            return true;
          default:
            return false;
        }
      }
    });
    // Makes the soft keyboard show whenever the dialog window receives input focus, so the field
    // can be typed into at once.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
  }

  /**
   * Set the title displayed in the {@link Dialog}.
   */
  public InputDialog setTitle(CharSequence title) {
    // A null title keeps the earlier text.
    if(title!=null )titleView.setText(title);
    return this;
  }

  /**
   * Set the title displayed in the {@link Dialog}.
   */
  public InputDialog setTitle(int titleId) {
    String title = context.getString(titleId);
    if(TextUtils.isEmpty(title)) {
      titleView.setText("");
    }
    else {
      titleView.setText(title);
    }

    return this;
  }


  /**
   * @see Dialog#isShowing()
   */
  public boolean isShowing() {
    return dialog != null && dialog.isShowing();
  }


  public InputDialog setText(CharSequence text) {
    if(text != null) {
      editText.setText(text);
      // Moves the cursor to the end of the new text; for "abc" the selection is 3.
      editText.setSelection(editText.length());
    }
    return this;
  }

  /**
   * Set the text of the input field.
   */
  public InputDialog setText(int textId) {
    String message = context.getString(textId);
    editText.setText(message);
    editText.setSelection(editText.length());
    return this;
  }

  public InputDialog setInputHint(CharSequence hint) {
    editText.setHint(hint);
    return this;
  }

  public InputDialog setInputHint(int hintId) {
    editText.setHint(hintId);
    return this;
  }

  public EditText getEditText() {
    return editText;
  }

  /**
   * Reads the current text from the field; it is "" when the field is empty, never null.
   */
  public String getInputText() {
    return editText.getText().toString();
  }

  public InputDialog create() {
    return this;
  }



  /**
   * Positive button text & listener.
   */
  public InputDialog setPositiveButton(int text, DialogInterface.OnClickListener listener) {
    positiveButton.setText(text);
    this.positiveListener = listener;
    positiveButton.setOnClickListener(createPositiveClickListener());
    return this;
  }

  /**
   * Negative button text & listener.
   */
  public InputDialog setNegativeButton(int text, DialogInterface.OnClickListener listener) {
    negativeButton.setText(text);
    this.negativeListener = listener;
    negativeButton.setOnClickListener(createNegativeClickListener());
    return this;
  }


  /**
   * Positive button text & listener.
   */
  public InputDialog setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
    if(text == null)
      positiveButton.setText("");
    else
      positiveButton.setText(text);
    this.positiveListener = listener;
    positiveButton.setOnClickListener(createPositiveClickListener());
    return this;
  }

  /**
   * Negative button text & listener.
   */
  public InputDialog setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {

    if(text == null)
      negativeButton.setText("");
    else
      negativeButton.setText(text);

    this.negativeListener = listener;
    negativeButton.setOnClickListener(createNegativeClickListener());
    return this;
  }


  /**
   * Only the positive and negative values do anything; any other value is ignored.
   */
  public InputDialog setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
    switch (which) {
      case Dialog.BUTTON_POSITIVE:
        setPositiveButton(text, listener);
        break;
      case Dialog.BUTTON_NEGATIVE:
        setNegativeButton(text, listener);
        break;
    }
    return this;
  }


  public InputDialog setCancelable(boolean cancel) {
    this.cancelable = cancel;

    return this;
  }

  public Dialog getDialog() {
    return dialog;
  }
  /**
   * Show the dialog.
   */
  public void show() {
    if (dialog != null) {
      // Without a positive listener, the positive button would have no handler at all; this one
      // just dismisses. If a listener was set, its setter already attached the handler.
      if(positiveListener == null) {
        positiveButton.setOnClickListener(createPositiveClickListener());
      }
      dialog.show();
    }
  }

  /**
   * Dismiss the dialog.
   */
  public void dismiss() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  /**
   * Reads positiveListener at click time, then dismisses whatever the listener did.
   */
  private View.OnClickListener createPositiveClickListener() {
    return new View.OnClickListener() {
      public void onClick(View view) {
        if (positiveListener != null) {
          positiveListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
        }

        dialog.dismiss();
      }
    };
  }

  private View.OnClickListener createNegativeClickListener() {
    return new View.OnClickListener() {
      public void onClick(View view) {
        if (negativeListener != null) {
          negativeListener.onClick(dialog, Dialog.BUTTON_NEGATIVE);
        }

        dialog.dismiss();
      }
    };
  }


}
