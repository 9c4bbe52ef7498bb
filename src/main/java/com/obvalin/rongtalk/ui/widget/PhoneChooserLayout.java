/*
 * Lays out a contact picker that collects phone numbers in single or multiple mode and reports
 * them through ChooserViewListener. It combines a recipient search editor, a checkable contact
 * list, a search result list and a blank page shown when permission is missing. Selection state
 * lives in the chooser list, and the editor's callbacks keep it in step with the chips. The host
 * must call onCreate after inflation and before anything else, because the child view fields stay
 * null until initViews looks them up. Completion runs through the action bar or double buttons, or
 * through a direct tap in single mode, and ends in onCompleted.
 */
package com.obvalin.rongtalk.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvalin.ngcc.ui.widget.Recip;
import com.obvalin.ngcc.ui.widget.RecipientsEditor;
import com.obvalin.ngcc.ui.widget.SearchLayout;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.activites.PhoneChooserBaseFragment;
import com.obvalin.rongtalk.activity.PermissionReminderActivity;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.telegram.android.AndroidUtilities;

/**
 * Receives clicks for its own buttons, text and chip events from the recipients editor, and item
 * events from both lists, so every selection route ends in this class.
 */
public class PhoneChooserLayout extends LinearLayout implements View.OnClickListener, RecipientsEditor.SearchEditorListener,
		PhoneChooserList.OnItemSelectListener, PhoneChooserSearchList.OnSearchItemListener {

	public final static String TAG = PhoneChooserLayout.class.getSimpleName();
	public final static boolean PRINT_LOG = true;

	/** 单选 */
	public static final int CHOOSE_MODE_SINGLE = 1;
	/** 群选 */
	public static final int CHOOSE_MODE_MULTIPLE = 2;
	/** 转发群选,需要确认对话框之后才可发送消息 */
	public static final int CHOOSE_TYPE_FORWARD = 3;

	public static final String NUMBER_SEPARATOR = ";";

	/**
	 * Kept from the constructor and used for toasts, string formatting and the forward dialog.
	 */
	private Context context;

	private TextView okButton;
	private ImageView cancelButton;
	private ImageView deleteButton;
	private PhoneChooserList chooserList;
	private PhoneChooserSearchList searchList;
	private LinearLayout blankPageLayout;
	private Button openPermissionButton;
	/**
	 * Needed only by the permission button, which pushes a PermissionReminderActivity through it;
	 * it must be set before that button can be tapped.
	 */
	private PhoneChooserBaseFragment phoneChooserActivity;

	private SearchLayout searchLayout;

	/** 用于生层回调的接口，对外可见 */
	private ChooserViewListener chooserViewListener;

	/** 输入内容 */
	private String inputText;

	/** 选用模式 */
	private int chooseMode = CHOOSE_MODE_SINGLE;
	/** 最小选择数 */
	private int minSelectCount = 1;
	/** 最大选择数 */
	private int maxSelectCount = Integer.MAX_VALUE;
	/** 群选模式是否可以多选 */
	private boolean checkable = false;
	/** 左侧的按钮文字 */
	private String leftButtonText = null;
	/** 选择类型 */
	private int chooseType = 0;

	/** 双按钮斌布局 */
	private View doubleButtonLayout;

	/** 左侧按钮 */
	private TextView phoneButton1;
	/** 右侧按钮 */
	private TextView phoneButton2;

	public PhoneChooserLayout(Context context) {
		super(context);
		this.context = context;
	}

	public PhoneChooserLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public PhoneChooserLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * Only stores the reference. It can be called before or after onCreate.
	 */
	public void setPhoneChooserActivity(PhoneChooserBaseFragment phoneChooserActivity) {
		this.phoneChooserActivity = phoneChooserActivity;
	}

	/**
	 * Every completion and cancel path checks this for null, so without it selections are silently
	 * dropped.
	 */
	public void setChooseViewListener(ChooserViewListener chooserViewListener) {
		this.chooserViewListener = chooserViewListener;
	}

	/**
	 * Uses the system cancel text, the default hint and finish text, and an empty option text,
	 * which keeps the single OK button layout, with choose type 0.
	 */
	public void onCreate(int chooseMode, int minSelectCount, int maxSelectCount, boolean checkable) {
		this.onCreate(chooseMode, minSelectCount, maxSelectCount, checkable,
				getContext().getResources().getString(android.R.string.cancel),
				getContext().getString(R.string.recipient_editor_tips),
				getContext().getString(R.string.rt_finish), "", 0);
	}

	/**
	 * Normalises the counts before the views are built. In single mode both counts are forced to
	 * 1. In multiple mode min 0 and max 0 become 1 and 1, and min 3 with max 2 becomes 3 and 3.
	 */
	public void onCreate(int chooseMode, int minSelectCount, int maxSelectCount, boolean checkable, String leftBtnText,
			String hintText, String rightBtnText, String placeChooseAtOptionText, int chooseType) {
		this.chooseMode = chooseMode;
		this.minSelectCount = minSelectCount;
		this.maxSelectCount = maxSelectCount;
		this.chooseType = chooseType;

		this.checkable = checkable;
		if (this.chooseMode == CHOOSE_MODE_SINGLE) {
			this.minSelectCount = 1;
			this.maxSelectCount = 1;
		} else {
			if (this.minSelectCount < 1) {
				this.minSelectCount = 1;
			}
			if (this.maxSelectCount < this.minSelectCount) {
				this.maxSelectCount = this.minSelectCount;
			}
		}

		// The lists are created after initViews because chooserList and searchList are only
		// resolved there.
		initViews(leftBtnText, hintText, rightBtnText, placeChooseAtOptionText);

		chooserList.onCreate(chooseMode, checkable);
		searchList.onCreate(checkable);
		chooserList.setPhoneChooserLayout(this);
	}

	/**
	 * 布局初始化
	 */
	private void initViews(String leftBtnText, String hintText, String rightBtnText, String placeChooseAtOptionText) {

		doubleButtonLayout = findViewById(R.id.actionbar_double_button_rl);

		searchLayout = (SearchLayout) findViewById(R.id.search);
		okButton = (TextView) findViewById(R.id.actionbar_ok);
		cancelButton = (ImageView) findViewById(R.id.actionbar_cancel);
		deleteButton = (ImageView) findViewById(R.id.actionbar_del);
		chooserList = (PhoneChooserList) findViewById(R.id.chooser_list);

		// 无权限图层展示
		blankPageLayout = (LinearLayout) findViewById(R.id.blank_page);
		searchList = (PhoneChooserSearchList) findViewById(R.id.chooser_search_list);
		openPermissionButton = (Button) findViewById(R.id.open_permission_btn);
		openPermissionButton.setOnClickListener(this);

		// With no option text, the plain OK button stays and the two-button bar and delete icon
		// are hidden. Otherwise the OK button is hidden, and phone_button1 and phone_button2 take
		// the left and option texts.
		if (TextUtils.isEmpty(placeChooseAtOptionText)) {
			doubleButtonLayout.setVisibility(View.GONE);
			leftButtonText = leftBtnText;
			deleteButton.setVisibility(View.GONE);
		} else {
			doubleButtonLayout.setVisibility(View.VISIBLE);
			okButton.setVisibility(View.GONE);

			phoneButton1 = (TextView) findViewById(R.id.phone_button1);
			phoneButton2 = (TextView) findViewById(R.id.phone_button2);

			phoneButton1.setTextColor(getResources().getColor(R.color.list_button_large_blue));
			phoneButton1.setText(leftBtnText);
			phoneButton1.setOnClickListener(this);
			phoneButton2.setTextColor(getResources().getColor(R.color.list_button_large_blue));
			phoneButton2.setText(placeChooseAtOptionText);
			phoneButton2.setOnClickListener(this);
		}

		// Registers this layout for text changes and chip add and delete events, so typing drives
		// onInputTextChanged and chips drive the list checks.
		searchLayout.getEditText().setEnableCommit(true);
		searchLayout.getEditText().setSearchEditorListener(this);

		if (!TextUtils.isEmpty(hintText)) {
			searchLayout.setTipsText(hintText);
		}

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		chooserList.setOnSelectItemListener(this);
		searchList.setOnSearchItemListener(this);
	}

	/**
	 * Pre-checks numbers passed in by the host. Empty or blank entries are skipped because
	 * findRecip returns null for them.
	 */
	public void initCheckStatus(ArrayList<String> numbers) {
		if (numbers == null || numbers.size() < 1) {
			return;
		}
		// Single mode only honours the first number, even if more are passed.
		if (chooseMode == CHOOSE_MODE_SINGLE) {
			String number = numbers.get(0);
			Recip item = findRecip(number);
			if (item != null) {
				chooserList.setItemChecked(item, true);
				notifySelectionChanged();
				searchLayout.getEditText().addRecipient(item);
			}
		} else {
			// In multiple mode each number becomes a chip and a checked list entry in one batch.
			ArrayList<Recip> checkedList = new ArrayList<Recip>(numbers.size());
			for (String number : numbers) {
				Recip item = findRecip(number);
				if (item != null) {
					checkedList.add(item);
				}
			}
			searchLayout.getEditText().addRecipients(checkedList);
			chooserList.addChecked(checkedList);
			notifySelectionChanged();
		}
	}

	/**
	 * Builds a Recip for a number. It carries the name of the first matching contact when one
	 * exists with a non-empty name, and only the number otherwise.
	 */
	private Recip findRecip(String number) {
		Recip recip;
		if (TextUtils.isEmpty(number)) {
			recip = null;
		} else {
			ContactsAbstract theFirst = ContactsDataGlobal.instance().getFirstContactByNumber(number);
			if (theFirst != null && !TextUtils.isEmpty(theFirst.getName())) {
				recip = new Recip(number, theFirst.getName());
			} else {
				recip = new Recip(number);
			}
		}
		return recip;
	}

	private void setSearchListVisible(
			boolean visible) {
		searchList.setVisibility(visible ? View.VISIBLE : View.GONE);
	}


	/**
	 * Swaps the contact list with the no-permission page. The search list is left as it is.
	 */
	public void showBlankLayout(boolean blank) {
		blankPageLayout.setVisibility(blank ? VISIBLE : GONE);
		chooserList.setVisibility(blank ? GONE : VISIBLE);
	}

	/**
	 * Lifecycle calls are forwarded only to the chooser list. The host calls these from its own
	 * lifecycle.
	 */
	public void onResume() {
		Log.i(TAG, "onResume()");
		chooserList.onResume();
	}

	public void onPause() {
		Log.i(TAG, "onPause()");
		chooserList.onPause();
	}

	/**
	 * Null checks let this run even if onCreate was never called.
	 */
	public void onDestroy() {
		Log.i(TAG, "onDestroy()");
		if (searchLayout != null) {
			hideKeyboard();
			searchLayout.getEditText().destroy();
		}
		if (chooserList != null) {
			chooserList.onDestroy();
		}
	}
	
	/**
	 * Hides the soft keyboard only when it is shown for the search editor.
	 */
	public void hideKeyboard(){
		RecipientsEditor editText = searchLayout.getEditText();
		if (AndroidUtilities.isKeyboardShowed(editText)) {
			AndroidUtilities.hideKeyboard(editText);
		}
	}

	/**
	 * Each completing button first commits any pending typed text as a chip, so it counts in the
	 * selection. It then passes 0 for OK, 1 for the left button and 2 for the option button.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.actionbar_cancel) {
			if (chooserViewListener != null) {
				chooserViewListener.onCanceled();
			}
		} else if (viewId == R.id.actionbar_del) {
			searchLayout.setText("");
		} else if (viewId == R.id.open_permission_btn) {
			PermissionReminderActivity fragment = new PermissionReminderActivity();
			fragment.createView(getContext(), LayoutInflater.from(getContext()));
			phoneChooserActivity.presentFragment(fragment);

		} else if (viewId == R.id.actionbar_ok) {
			searchLayout.commitCurrentInputText();
			completeChoose(0);
		} else if (viewId == R.id.phone_button1) {
			searchLayout.commitCurrentInputText();
			completeChoose(1);
		} else if (viewId == R.id.phone_button2) {
			searchLayout.commitCurrentInputText();
			completeChoose(2);
		}
	}

	/**
	 * 群选结束按钮操作
	 * @param selectNum 用于确认选中的按钮，其中0为右侧按钮，其余数字以1开头数为从左往右数数序。
	 */
	private void completeChoose(int selectNum) {
		// The count comes from the chooser list, not from the parsed text.
		LinkedList<String> orderedNumbers = parseInputNumbers();
		int total = chooserList.getSelectedCount();
		NLog.i(TAG, "total = " + total);
		if (chooseMode == CHOOSE_MODE_SINGLE) {
			// The condition holds only when exactly one number is checked. Zero or several show
			// the choose-one toast.
			if (total <= 1 && total >= 1) {
				if (chooserViewListener != null) {
					List<String> numbers = chooserList.getSelectedNumberList();
					ChooseResult result = new ChooseResult();
					result.addNumber(numbers.get(0));
					result.setSelectNum(selectNum);

					chooserViewListener.onCompleted(result);
				}
			} else {
				Toast.makeText(context, R.string.rt_please_choose_one_phone, Toast.LENGTH_LONG).show();
			}
		} else {
			// Multiple mode enforces the range fixed in onCreate. With min 2 and one checked, the
			// toast shows 2 and nothing is reported.
			if (total < minSelectCount) {
				Toast.makeText(context, context.getString(R.string.rt_please_choose_mini_phone, minSelectCount),
						Toast.LENGTH_LONG).show();
				return;
			} else if (total > maxSelectCount) {
				Toast.makeText(context, context.getString(R.string.rt_please_choose_max_phone, maxSelectCount),
						Toast.LENGTH_LONG).show();
				return;
			}
			// The forward type needs a confirmation dialog before onCompleted. Other types report
			// at once.
			if (chooseType == CHOOSE_TYPE_FORWARD) {
				showForwardConfirm(selectNum, total, null);
			} else {
				if (chooserViewListener != null) {
					List<String> numbers = chooserList.getSelectedNumberList();

					ChooseResult result = new ChooseResult();
					result.setNumbers(numbers);
					result.setSelectNum(selectNum);
					chooserViewListener.onCompleted(result);
				}
			}
		}
	}

	/**
	 * Builds the number list when the dialog opens, so the result is the selection at that moment.
	 * An entry with an empty number is reported by its name instead.
	 */
	private void showForwardConfirm(final int selectNum, int total, LinkedList<String> orderedNumbers) {
		if (chooserViewListener != null) {
			final List<Recip> checkedList = chooserList.getCheckedList();

			final List<String> numbers = new ArrayList<String>();
			RecipientsListDialog dialog = new RecipientsListDialog(context);

			for (Recip item : checkedList) {
				String num = item.getNumber();
				NLog.i(TAG, " num == " + num);
				if (TextUtils.isEmpty(num)) {
					numbers.add(item.getName());
				} else {
					numbers.add(num);
				}
			}

			dialog.setTitle(context.getString(R.string.rt_please_choose_forward, total));
			dialog.setItems(checkedList);
			// The send label depends on login state: the SMS/MMS text when not online, and the
			// plain send text when online.
			dialog.setPositiveButton(LoginState.ON_LINE != LoginState.getOnlineState() ? context.getString(R.string.rx_sms_mms_send)
					: context.getString(R.string.rt_send), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i1) {
					ChooseResult result = new ChooseResult();
					result.setNumbers(numbers);
					result.setSelectNum(selectNum);
					chooserViewListener.onCompleted(result);
					dialogInterface.dismiss();
				}
			});
			// Cancel only closes the dialog, and the selection stays as it was.
			dialog.setNegativeButton(R.string.rt_cancel, null);
			dialog.show();
		}
	}

	/**
	 * 获取输入的所有号码
	 */
	private LinkedList<String> parseInputNumbers() {
		// Splits the typed text on every non-digit. For "138 0013;x9" the parts are 138, 0013 and
		// 9, with empty pieces skipped. Each part is converted to international form when possible
		// and kept raw otherwise.
		LinkedList<String> numbers = new LinkedList<String>();
		if (TextUtils.isEmpty(inputText)) {
		} else {
			String split[] = inputText.split("\\D");
			if (split == null || split.length < 1) {
			} else {
				for (String temp : split) {
					if (!TextUtils.isEmpty(temp)) {
						String number = NgccTextUtils.getInternationalNumber(temp);
						if (!TextUtils.isEmpty(number)) {
							numbers.add(number);
						} else {
							numbers.add(temp);
						}
					}
				}
			}
		}

		return numbers;
	}

	/**
	 * The field keeps the raw text. Only the local copy passed to the search is swapped for the
	 * national form when that form is a mobile number.
	 */
	@Override
	public void onInputTextChanged(String inputText) {
		NLog.i(TAG, "afterTextChanged inputText:" + inputText);
		this.inputText = inputText;
		// Empty text hides the search results and the delete icon, which shows the full list
		// again.
		if (TextUtils.isEmpty(inputText)) {
			setSearchListVisible(false);
			deleteButton.setVisibility(View.GONE);

		} else {
			String temp = inputText;
			String number = NgccTextUtils.getNationalNumber(temp);
			if (NgccTextUtils.isPhoneMobile(number)) {
				inputText = number;
			}

			setSearchListVisible(true);

			searchContact(inputText);

			deleteButton.setVisibility(View.VISIBLE);
		}

	}

	/** 选中状态更改时调用，没有增、删操作 */
	private void notifySelectionChanged() {
	}

	/**
	 * Only edits made in the editor uncheck the list item. Other changes are ignored here so the
	 * list is not updated twice.
	 */
	@Override
	public void onDeleted(Recip item, boolean isFromInput) {
		if (isFromInput) {
			if (chooserList != null && item != null) {
				chooserList.setItemChecked(item, false);
			}
			notifySelectionChanged();
		}
	}

	/**
	 * Mirrors onDeleted: a chip added by typing checks the matching list item.
	 */
	@Override
	public void onAdd(Recip item, boolean isFromInput) {
		if (isFromInput) {
			if (chooserList != null && item != null) {
				chooserList.setItemChecked(item, true);
			}
			notifySelectionChanged();
		}
	}

	@Override
	public void onItemSelect(Recip item, boolean isSelected) {
		NLog.i(TAG, "onItemSelect" + item.toString() + " isSelected" + isSelected);
		// A tap completes a single choice; in multiple mode the list only keeps the check.
		if (chooseMode == CHOOSE_MODE_SINGLE && isSelected) {
			selectNumber(item.getNumber(), 1);
		}
	}

	/**
	 * An empty number gives a short toast. Otherwise one number is reported straight away, without
	 * any count checks.
	 */
	private void selectNumber(String number, int selectNum) {
		if (TextUtils.isEmpty(number)) {

			Toast.makeText(context, R.string.rt_please_choose_one_phone, Toast.LENGTH_SHORT).show();

		} else {
			if (chooserViewListener != null) {

				ChooseResult result = new ChooseResult();
				result.addNumber(number);
				result.setSelectNum(0);

				chooserViewListener.onCompleted(result);
			}
		}
	}

	/**
	 * Reports the first phone of the tapped contact in international form, in either mode. An
	 * empty value falls into the toast branch of selectNumber.
	 */
	@Override
	public void onSearchItemClick(ContactsAbstract contacts, int position) {
		NLog.i(TAG, "onSearchItemClick");
		selectNumber(contacts.getPhones().get(0).getPhoneNumber().internationalNumber(), 1);
	}

	@Override
	public void onSearchItemLongClick(ContactsAbstract contacts, int position) {

	}

	/**
	 * A null query is replaced with an empty string before the search list runs it.
	 */
	private void searchContact(String number) {
		if (number == null) {
			number = "";
		}

		searchList.searchContact(number);
	}

	/**
	 * Implemented by the host. onCompleted gets the chosen numbers and the selectNum of the
	 * confirming button, and onCanceled follows the cancel icon.
	 */
	public interface ChooserViewListener {

		void onCompleted(ChooseResult result);

		void onCanceled();
	}
}
