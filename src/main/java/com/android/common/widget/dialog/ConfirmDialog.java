/*
 * Wraps a themed Dialog that holds a title, a message and up to three text buttons, set up through
 * chained setters and then shown with show. The constructor inflates the layout and looks up every
 * view once. It also installs a key listener so that Back dismisses only while cancelable is true,
 * and then calls the cancel listener itself. Each button setter stores the caller's listener and
 * attaches a handler that calls it with the matching Dialog button constant before dismissing. The
 * title setter also adjusts the message's bottom padding, so the message spacing depends on
 * whether a title is shown.
 */
package com.android.common.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.common.R;

/**
 * Common dialog user to notice user confirm something.
 */
public class ConfirmDialog {

  private Context context;
  private Dialog dialog;
  private TextView messageView;
  private TextView titleView;
  private TextView positiveButton;
  private TextView negativeButton;
  private TextView neutralButton;
  private DialogInterface.OnClickListener positiveListener;
  private DialogInterface.OnClickListener negativeListener;
  private DialogInterface.OnClickListener neutralListener;
  private DialogInterface.OnCancelListener cancelListener;
  /**
   * Read by the key listener on every Back press, so a change made after show takes effect at
   * once.
   */
  private boolean cancelable = true;
  private View neutralDivider;
  /**
   * Bottom padding for the message in pixels, applied only while no title is shown.
   */
  private int messagePadding = 0;

  public ConfirmDialog(Context context) {
    this.context = context;
    dialog = new Dialog(context, R.style.CustomDialogTheme);
    dialog.setContentView(R.layout.custom_dialog_confirm);

    titleView = (TextView) dialog.findViewById(R.id.confirm_dialog_title);
    messageView = (TextView) dialog.findViewById(R.id.confirm_dialog_content);
    positiveButton = (TextView) dialog.findViewById(R.id.confirm_dialog_positive_button);
    negativeButton = (TextView) dialog.findViewById(R.id.confirm_dialog_negative_button);
    neutralButton = (TextView) dialog.findViewById(R.id.confirm_dialog_neutral_button);
    neutralDivider = dialog.findViewById(R.id.neutral_button_divider);
    // Returns true for Back in both branches, so the platform's own back handling never runs; when
    // cancelable is false, Back is simply swallowed.
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
          case KeyEvent.KEYCODE_BACK:
            if (cancelable) {
              dialog.dismiss();
              // The dialog is dismissed rather than cancelled, so cancelListener is invoked here
              // by hand.
              if (cancelListener != null) cancelListener.onCancel(dialog);
            }
            return true;
          default:
            return false;
        }
      }
    });

    messagePadding = context.getResources().getDimensionPixelOffset(R.dimen.custom_dialog_content_padding);
    // Starts in the no-title layout, matching the title view hidden state that setTitle with an
    // empty value sets.
    messageView.setPadding(0,0,0,messagePadding);
  }

  /**
   * The size is read as sp, so it scales with the user's font setting.
   */
  public void setMessageTextSize(int size){
    messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
  }

  /**
   * Set the title displayed in the {@link Dialog}.
   */
  public ConfirmDialog setTitle(CharSequence title) {
    // TextUtils.isEmpty covers both null and "". An empty title hides the title view and restores
    // the message padding; a non-empty one shows the title and drops the message's bottom padding
    // to 0.
    if(TextUtils.isEmpty(title)){
      titleView.setVisibility(View.GONE);
      messageView.setPadding(0, 0, 0, messagePadding);
    }
    else {
      titleView.setVisibility(View.VISIBLE);
      titleView.setText(title);
      messageView.setPadding(0, 0, 0, 0);
    }
    return this;
  }

  /**
   * Set the title displayed in the {@link Dialog}.
   */
  public ConfirmDialog setTitle(int titleId) {
    return setTitle(context.getString(titleId));
  }


  /**
   * @see Dialog#isShowing()
   */
  public boolean isShowing() {
    return dialog != null && dialog.isShowing();
  }


  public ConfirmDialog setMessage(CharSequence message) {
    // A null message leaves the earlier text in place.
    if(message != null) {
      messageView.setText(message);
    }

    return this;
  }

  //        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT TYPE_APPLICATION
  public ConfirmDialog setWindowType(int type) {

    dialog.getWindow().setType(type);
    return this;
  }


  /**
   * Sets whether this dialog is canceled when touched outside the window's bounds.
   */
  public ConfirmDialog setTouch(boolean flag) {
    // An outside-touch cancel goes through the platform Dialog; cancelListener is only held in the
    // field and is not registered with the Dialog, so it is not called there.
    dialog.setCanceledOnTouchOutside(flag);
    return this;
  }

  public ConfirmDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
    this.cancelListener = listener;
    return this;
  }

  /**
   * Set the message displayed in the {@link Dialog}.
   */
  public ConfirmDialog setMessage(int messageId) {
    // Unlike the CharSequence overload, this sets the text with no null check; getString throws if
    // the id is missing.
    String message = context.getString(messageId);
    messageView.setText(message);
    return this;
  }

  public ConfirmDialog create() {
    return this;
  }

  /**
   * Sets whether to show only positive button.
   */
  public ConfirmDialog setOnlyPositiveButton() {
    // Leaves the neutral button as it is.
    positiveButton.setVisibility(View.VISIBLE);
    negativeButton.setVisibility(View.GONE);
    return this;
  }

  public ConfirmDialog setPositiveButton(int text, DialogInterface.OnClickListener listener) {
    // Sets only the text and does not change visibility, so a button hidden earlier stays hidden.
    positiveButton.setText(text);
    this.positiveListener = listener;
    positiveButton.setOnClickListener(createPositiveClickListener());
    return this;
  }

  /**
   * Negative button text & listener.
   */
  public ConfirmDialog setNegativeButton(int text, DialogInterface.OnClickListener listener) {
    negativeButton.setText(text);
    this.negativeListener = listener;
    negativeButton.setOnClickListener(createNegativeClickListener());
    return this;
  }

  /**
   * Neutral button text & listener.
   */
  public ConfirmDialog setNeutralButton(int text, DialogInterface.OnClickListener listener) {
    // Shows the neutral button and its divider together, so the divider never appears alone.
    neutralButton.setVisibility(View.VISIBLE);
    neutralDivider.setVisibility(View.VISIBLE);
    neutralButton.setText(text);
    this.neutralListener = listener;
    neutralButton.setOnClickListener(createNeutralClickListener());
    return this;
  }

  /**
   * Positive button text & listener.
   */
  public ConfirmDialog setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
    // Null hides the button. Non-null text does not make visible again a button that was hidden
    // earlier.
    if(text == null) {
      positiveButton.setText("");
      positiveButton.setVisibility(View.GONE);
    }
    else
      positiveButton.setText(text);
    this.positiveListener = listener;
    positiveButton.setOnClickListener(createPositiveClickListener());
    return this;
  }

  /**
   * Negative button text & listener.
   */
  public ConfirmDialog setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {

    if(text == null) {
      negativeButton.setText("");
      negativeButton.setVisibility(View.GONE);
    }
    else
      negativeButton.setText(text);

    this.negativeListener = listener;
    negativeButton.setOnClickListener(createNegativeClickListener());
    return this;
  }

  /**
   * Neutral button text & listener.
   */
  public ConfirmDialog setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
    neutralButton.setVisibility(View.VISIBLE);
    neutralDivider.setVisibility(View.VISIBLE);
    neutralButton.setText(text);
    this.neutralListener = listener;
    neutralButton.setOnClickListener(createNeutralClickListener());
    return this;
  }

  /**
   * Handles only the positive and negative buttons; any other value, including BUTTON_NEUTRAL, is
   * ignored.
   */
  public ConfirmDialog setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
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


  /**
   * Governs only the Back key; outside touches are set separately by setTouch.
   */
  public ConfirmDialog setCancelable(boolean cancel) {
    this.cancelable = cancel;

    return this;
  }

  /**
   * Show the dialog.
   */
  public void show() {
    if (dialog != null) {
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
   * A new handler is made on each setter call, but it reads positiveListener at click time and
   * always dismisses after the callback.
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

  private View.OnClickListener createNeutralClickListener() {
    return new View.OnClickListener() {
      public void onClick(View view) {
        if (neutralListener != null) {
          neutralListener.onClick(dialog, Dialog.BUTTON_NEUTRAL);
        }

        dialog.dismiss();
      }
    };
  }
}
