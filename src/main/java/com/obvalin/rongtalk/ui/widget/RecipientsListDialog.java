/*
 * Wraps an Android Dialog built from a custom layout into a chainable builder that shows an
 * optional title, a list of recipients and up to three buttons. Each button setter stores a
 * DialogInterface callback and installs a View click listener that reports the matching BUTTON_*
 * constant and then dismisses the dialog. The Back key is handled by a key listener on the dialog,
 * which consults the cancelable flag and the stored cancel callback. setItems fills the list
 * through an inner adapter that shows each recipient's name and loads its photo with Universal
 * Image Loader.
 */
package com.obvalin.rongtalk.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.common.R;
import com.obvalin.ngcc.ui.widget.Recip;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.makeramen.roundedimageview.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class RecipientsListDialog {
	private Dialog dialog;
	private TextView titleView;
	private ListView listView;
	private TextView positiveButton, negativeButton, neutralButton;
	private View neutralDivider;
	private View middleDivider;
	/**
	 * Read only at click time and may be null; a click still dismisses the dialog when no callback
	 * was set.
	 */
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;
	private DialogInterface.OnClickListener neutralListener;
	private DialogInterface.OnCancelListener cancelListener;
	/**
	 * Checked only by the Back-key handler and never passed to the Dialog, so cancelling by an
	 * outside touch (see setTouch) is not governed by it.
	 */
	private boolean cancelable = true;
	private Context context;
	private int contentPadding = 0;

	public RecipientsListDialog(Context context) {
		this.context = context;
		dialog = new Dialog(context, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.custom_dialog_recipient_list);
		titleView = (TextView) dialog.findViewById(R.id.confirm_dialog_title);
		listView = (ListView) dialog
				.findViewById(R.id.confirm_dialog_list_content);
		positiveButton = (TextView) dialog
				.findViewById(R.id.confirm_dialog_positive_button);
		negativeButton = (TextView) dialog
				.findViewById(R.id.confirm_dialog_negative_button);
		neutralButton = (TextView) dialog
				.findViewById(R.id.confirm_dialog_neutral_button);
		neutralDivider = dialog.findViewById(R.id.neutral_button_divider);
		middleDivider = dialog.findViewById(R.id.middle_divider);

		// Back is always consumed, so the Dialog's own cancel handling never runs for it. When
		// cancelable, the dialog is dismissed first and cancelListener is then notified; this
		// handler is the only place that calls it.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean handled = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (cancelable) {
						dialog.dismiss();
						if (cancelListener != null) {
							cancelListener.onCancel(dialog);
						}
					}
					handled = true;
					break;

				default:
					break;
				}
				return handled;
			}
		});
		contentPadding = context.getResources().getDimensionPixelOffset(
				R.dimen.custom_dialog_content_padding);
	}

	public void setMessageTextSize(int size) {
	}

	/**
	 * Null or empty text hides the title with GONE so it takes no space; any other text shows it.
	 */
	public RecipientsListDialog setTitle(CharSequence title) {
		if (TextUtils.isEmpty(title)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}
		return this;
	}

	/**
	 * Negative ids hide the title; every other value is looked up as a string resource, so it must
	 * be a valid id.
	 */
	public RecipientsListDialog setTitle(int titleId) {
		if (titleId < 0) {
			titleView.setVisibility(View.GONE);
			return this;
		}
		String title = context.getString(titleId);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(title);
		return this;
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public RecipientsListDialog setMessage(CharSequence msg) {
		return this;
	}

	/**
	 * Call before show(), since a window's type is applied when the window is added.
	 */
	public RecipientsListDialog setWindowType(int wintype) {
		dialog.getWindow().setType(wintype);
		return this;
	}

	/**
	 * Outside-touch cancel goes through the Dialog itself and so does not reach cancelListener.
	 */
	public RecipientsListDialog setTouch(boolean isTouch) {
		dialog.setCanceledOnTouchOutside(isTouch);
		return this;
	}

	public RecipientsListDialog setOnCancelListener(
			DialogInterface.OnCancelListener listener) {
		cancelListener = listener;
		return this;
	}

	public RecipientsListDialog setMessage(int messageResourceId) {
		context.getString(messageResourceId);
		return this;
	}

	public RecipientsListDialog create() {
		return this;
	}

	/**
	 * Hides the negative button and both dividers but leaves the neutral button's own visibility
	 * unchanged.
	 */
	public RecipientsListDialog setOnlyPositiveButton() {
		positiveButton.setVisibility(View.VISIBLE);
		negativeButton.setVisibility(View.GONE);
		middleDivider.setVisibility(View.GONE);
		neutralDivider.setVisibility(View.GONE);
		return this;
	}

	public RecipientsListDialog setOnlyNegativeButton() {
		positiveButton.setVisibility(View.GONE);
		negativeButton.setVisibility(View.VISIBLE);
		middleDivider.setVisibility(View.GONE);
		neutralDivider.setVisibility(View.GONE);
		return this;
	}

	/**
	 * The label comes from a string resource; the installed View listener reports BUTTON_POSITIVE
	 * to the callback and then dismisses.
	 */
	public RecipientsListDialog setPositiveButton(int textId,
			DialogInterface.OnClickListener listerner) {
		positiveButton.setText(textId);
		positiveListener = listerner;
		positiveButton.setOnClickListener(positiveClickListener());
		return this;
	}

	public RecipientsListDialog setNegativeButton(int textId,
			DialogInterface.OnClickListener listerner) {
		negativeButton.setText(textId);
		negativeListener = listerner;
		negativeButton.setOnClickListener(negativeClickListener());
		return this;
	}

	public RecipientsListDialog setNeutralButton(int textId,
			DialogInterface.OnClickListener listener) {
		// Unlike the positive and negative setters, this also makes the neutral button and its
		// divider visible.
		neutralButton.setVisibility(View.VISIBLE);
		neutralDivider.setVisibility(View.VISIBLE);
		neutralButton.setText(textId);
		neutralListener = listener;
		neutralButton.setOnClickListener(neutralClickListener());
		return this;
	}

	public RecipientsListDialog setPositiveButton(CharSequence text,
			DialogInterface.OnClickListener listerner) {
		// A null label becomes an empty string.
		if (text == null) {
			positiveButton.setText("");
		} else {
			positiveButton.setText(text);
		}
		positiveListener = listerner;
		positiveButton.setOnClickListener(positiveClickListener());
		return this;
	}

	public RecipientsListDialog setNegativeButton(CharSequence text,
			DialogInterface.OnClickListener listerner) {
		if (text == null) {
			negativeButton.setText("");
		} else {
			negativeButton.setText(text);
		}
		negativeListener = listerner;
		negativeButton.setOnClickListener(negativeClickListener());
		return this;
	}

	public RecipientsListDialog setNeutralButton(CharSequence text,
			DialogInterface.OnClickListener listener) {
		neutralButton.setVisibility(View.VISIBLE);
		neutralDivider.setVisibility(View.VISIBLE);
		neutralButton.setText(text);
		neutralListener = listener;
		neutralButton.setOnClickListener(neutralClickListener());
		return this;
	}

	/**
	 * Only BUTTON_POSITIVE and BUTTON_NEGATIVE are routed; any other value, including
	 * BUTTON_NEUTRAL, leaves every button unchanged.
	 */
	public RecipientsListDialog setButton(int whichButton, CharSequence text,
			DialogInterface.OnClickListener listener) {
		switch (whichButton) {
		case DialogInterface.BUTTON_POSITIVE:
			setPositiveButton(text, listener);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			setNegativeButton(text, listener);
			break;
		}
		return this;
	}

	public RecipientsListDialog setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}

	public void show() {
		if (dialog != null) {
			dialog.show();
		}
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * The callback runs before dismiss(), so it still sees a showing dialog; the dialog is
	 * dismissed even when no callback was set.
	 */
	private View.OnClickListener positiveClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (positiveListener != null) {
					positiveListener
							.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
				dialog.dismiss();
			}
		};
	}

	private View.OnClickListener negativeClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (negativeListener != null) {
					negativeListener
							.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
				dialog.dismiss();
			}
		};
	}

	private View.OnClickListener neutralClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (neutralListener != null) {
					neutralListener
							.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
				}
				dialog.dismiss();
			}
		};
	}

	/**
	 * Replaces any earlier adapter; a null list gives an empty list.
	 */
	public RecipientsListDialog setItems(List<Recip> recips) {
		listView.setAdapter(createAdapter(recips));
		return this;
	}

	public RecipientsListDialog setAdapter(ListAdapter adapter) {
		listView.setAdapter(adapter);
		return this;
	}

	private ListAdapter createAdapter(List<Recip> recips) {
		return new RecipientAdapter(context, recips);
	}

	/**
	 * Backs the list with one row per Recip, showing the name and a photo looked up by the
	 * recipient's number.
	 */
	class RecipientAdapter extends BaseAdapter {
		private List<Recip> recips;
		private LayoutInflater inflater;
		private Context context;

		public RecipientAdapter(Context context, List<Recip> recips) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.recips = recips;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so getView is never asked for a row.
			return recips == null ? 0 : recips.size();
		}

		@Override
		public Object getItem(int position) {
			return getRecip(position);
		}

		public Recip getRecip(int position) {
			return recips == null ? null : recips.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are row positions, not ids of the recipients.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Only new rows are inflated and have their child views looked up; recycled rows reuse
			// the holder stored in the view's tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.cutom_dialog_recipient_list_item, parent,
						false);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.list_dialog_item_name);
				holder.photoView = (PhotoView) convertView
						.findViewById(R.id.list_dialog_item_photo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Recip recipient = getRecip(position);
			if (recipient != null) {
				holder.nameView.setText(recipient.getName());

				// The image key is built from "tel" and the recipient's number by
				// MyImageDownloader.createUri. The portrait drawable shows while loading and on
				// failure, results are cached in memory, RGB_565 takes 2 bytes per pixel instead
				// of 4, and display is posted through the app's low-priority handler.
				ImageLoader.getInstance().displayImage(
						MyImageDownloader.createUri(
								"tel",
								recipient.getNumber()),
						holder.photoView,
						new DisplayImageOptions.Builder()
								.showImageOnLoading(
										R.drawable.portrait_large_l)
								.showImageOnFail(R.drawable.portrait_large_l)
								.cacheInMemory(true)
								.bitmapConfig(Bitmap.Config.RGB_565)
								.handler(App.mainHandler().getLowPriorityHandler()).build());
			}

			return convertView;
		}

		class ViewHolder {
			TextView nameView;
			PhotoView photoView;

			private ViewHolder() {
			}
		}
	}

}
