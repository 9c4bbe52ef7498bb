/*
 * Shows a themed dialog with a message and one button, which calls an optional positive listener
 * and then dismisses. Unlike the other dialogs here, the button handler is attached once in the
 * constructor. Later setters change only the text and the stored listener, which the handler reads
 * at click time. Back dismisses only while cancelable is true and then calls the cancel listener
 * directly.
 */
package com.android.common.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.common.R;

public class MessageDialog {

  private Context context;
  private Dialog dialog;
  private TextView messageView;
  private TextView positiveButton;
  private DialogInterface.OnClickListener positiveListener;
  private DialogInterface.OnCancelListener cancelListener;
  private boolean cancelable = true;

  public MessageDialog(Context context) {
    this.context = context;
    dialog = new Dialog(context, R.style.CustomDialogTheme);
    dialog.setContentView(R.layout.custom_dialog_message);

    messageView = (TextView) dialog.findViewById(R.id.message_dialog_content);
    positiveButton = (TextView) dialog.findViewById(R.id.message_dialog_button);
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
          case KeyEvent.KEYCODE_BACK:
            if (cancelable) {
              dialog.dismiss();
              if (cancelListener != null) cancelListener.onCancel(dialog);
            }
            // Back is always consumed, so when cancelable is false it does nothing.
            return true;
          default:
            return false;
        }
      }
    });
    // Attached once here; since it reads positiveListener on each click, the setters never need to
    // attach it again.
    positiveButton.setOnClickListener(createPositiveClickListener());
  }


  /**
   * @see Dialog#isShowing()
   */
  public boolean isShowing() {
    return dialog != null && dialog.isShowing();
  }

  /**
   * With the button gone, the dialog closes only through Back, an outside touch or dismiss().
   */
  public MessageDialog setNoPositiveButton() {
    positiveButton.setVisibility(View.GONE);
    return this;
  }

  public MessageDialog setMessage(CharSequence message) {
    if(message != null) {
      messageView.setText(message);
    }

    return this;
  }

  /**
   * Set the message displayed in the {@link Dialog}.
   */
  public MessageDialog setMessage(int messageId) {
    String message = context.getString(messageId);
    messageView.setText(message);
    return this;
  }

  public MessageDialog create() {
    return this;
  }

  public MessageDialog setPositiveButton(int text, DialogInterface.OnClickListener listener) {
    positiveButton.setText(text);
    this.positiveListener = listener;
    return this;
  }

  /**
   * Positive button text & listener.
   */
  public MessageDialog setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
    // Null clears the label but keeps the button visible, so it still dismisses the dialog.
    if(text == null)
      positiveButton.setText("");
    else
      positiveButton.setText(text);
    this.positiveListener = listener;
    return this;
  }

  /**
   * Only BUTTON_POSITIVE is handled; any other value is ignored.
   */
  public MessageDialog setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
    switch (which) {
      case Dialog.BUTTON_POSITIVE:
        setPositiveButton(text, listener);
        break;
    }
    return this;
  }

  //        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT TYPE_APPLICATION
  public MessageDialog setWindowType(int type) {

    dialog.getWindow().setType(type);
    return this;
  }


  /**
   * Sets whether this dialog is canceled when touched outside the window's bounds.
   */
  public MessageDialog setTouch(boolean flag) {
    dialog.setCanceledOnTouchOutside(flag);
    return this;
  }

  public MessageDialog setCancelable(boolean cancel) {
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

  public MessageDialog setOnCancelListener(DialogInterface.OnCancelListener listener) {
    this.cancelListener = listener;
    // Also registers the listener with the Dialog so that platform cancels, such as an outside
    // touch, reach it. The Back path dismisses instead of cancelling, so there the listener runs
    // once, from the key handler.
    dialog.setOnCancelListener(listener);
    return this;
  }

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

}
