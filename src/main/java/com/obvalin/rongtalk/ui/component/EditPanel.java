/*
 * Builds the whole input bar in code and sends every outgoing message through one PublishSubject
 * of ChatInfo lists that the host subscribes to, whether it was typed, picked, shot, recorded or
 * spoken. The host sets the activity, fragment, SIM helper, chat mode, registration, burn
 * permission and recipient state through setters. Most of these rerun updateButtons, so the
 * visible send buttons, their label and the burn button follow the current state. Requests started
 * with startActivityForResult come back here only if the host forwards them to
 * onActivityResultFragment. Mentions are kept in a map from "@name" to number, which send reads
 * and clears.
 */
package com.obvalin.rongtalk.ui.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.mms.transaction.DoubleSimHelper;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.activites.GroupMemberChooser;
import com.obvalin.rongtalk.activites.VideoRecorderActivity;
import com.obvalin.rongtalk.activity.PhotoCameraActivity;
import com.obvalin.rongtalk.message.FileTransfer;
import com.obvalin.rongtalk.message.WorkingConversation;
import com.obvalin.ngcc.utils.FtUtil;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.ui.widget.RecordAudioPopupWindow;
import com.obvalin.rongtalk.ui.emoji.EmojiconUtils;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.utils.JsonUtils;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.ChatInfoExtension;

import org.telegram.android.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.PhotoPickerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * The chat's input bar: the text box with the emoji and function buttons beside it and the send
 * button (two, one a SIM card, for SMS on a two-card phone), with the emoji panel and the
 * function panel (MultiMediaPanel) under it. A send press emits the typed message as a list of
 * ChatInfo, empty when nothing but blanks was typed; the chat screen fills in the rest and sends
 * it. In a group chat, typing '@' picks a member, whose number goes with the text as a copy
 * (ChatInfoExtension.groupCC) while "@name" stays in the text.
 */
public class EditPanel extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "EditPanel";
    /** Request code of the group member chooser opened by '@'. */
    static final int REQUEST_GROUP_MEMBER = 0x4d45;
    /** Request codes of the device's camera and of the video recorder. */
    static final int REQUEST_CAMERA = 0x4d46;
    /**
     * The three request codes must stay distinct, because onActivityResultFragment tells camera,
     * video and member results apart only by them.
     */
    static final int REQUEST_VIDEO = 0x4d47;
    /** A voice note shorter than this is not sent. */
    private static final long MIN_VOICE_MS = 1000;

    public interface OnBurnModeChangeListener {
        void onBurnModeChange(boolean burnMode);
    }

    /** A message to go out on a given SIM card (subscription id), for SMS on two-card phones. */
    public static class SubChatInfo extends ChatInfo {
        /**
         * Stays INVALID_SUB_ID unless send or newMediaInfo sets a card.
         */
        private int subId = DoubleSimHelper.INVALID_SUB_ID;

        public int getSubId() {
            return subId;
        }

        public void setSubId(int subId) {
            this.subId = subId;
        }
    }

    /**
     * A PublishSubject passes on only what is emitted after subscription, so a message sent before
     * the host subscribes is lost; every subscriber gets each list.
     */
    private final PublishSubject<List<ChatInfo>> subject = PublishSubject.create();
    /**
     * Emits true whenever the box gains focus, is tapped or a panel is opened; it never emits
     * false.
     */
    private final PublishSubject<Boolean> readySendSubject = PublishSubject.create();

    private View divideLine;
    private ImageView burnButton;
    private ImageView emojiButton;
    private EditText messageEdit;
    private ImageView moreButton;
    private ImageView voiceButton;
    private Button sendButton;
    private Button cardOneButton;
    private Button cardTwoButton;
    private FrameLayout panelLayout;
    private EmojiPanel emojiPanel;
    private MultiMediaPanel multiMediaPanel;

    private Activity activity;
    private BaseFragment baseFragment;
    private DoubleSimHelper simMode;
    /**
     * Affects only the send label: rt_send when set and not in SMS mode, rx_sms_mms_send
     * otherwise.
     */
    private boolean register;
    /**
     * Until this is true, send keeps the text and only shows a toast; the media paths do not check
     * it.
     */
    private boolean recipientReady;
    private boolean canBurn;
    private boolean burnMode;
    private int chatMode;
    private String groupUri;
    private String number;
    private OnBurnModeChangeListener burnModeChangeListener;
    /** "@name" in the text, to the member number it stands for. */
    private final Map<String, String> mentions = new LinkedHashMap<String, String>();
    /**
     * Index just after the typed '@', where the picked member's name will go; -1 when no pick is
     * pending.
     */
    private int mentionStart = -1;

    private final TextWatcher groupCCWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // count == 1 means a single character was typed or pasted, so pasting longer text that
            // contains '@' opens no chooser. The chooser opens only when a group URI and an
            // activity are set.
            if (count == 1 && s.charAt(start) == '@' && !TextUtils.isEmpty(groupUri) && activity != null) {
                // Remembered so the name lands right after the '@' even if the caret moves before
                // the chooser returns.
                mentionStart = start + 1;
                Intent intent = new Intent(activity, GroupMemberChooser.class);
                intent.putExtra(GroupMemberChooser.EXTRA_GROUP_URI, groupUri);
                activity.startActivityForResult(intent, REQUEST_GROUP_MEMBER);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public EditPanel(Context context) {
        super(context);
        init(context);
    }

    public EditPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Adds the divider, the input row and the hidden panel frame in that order, which is their
     * top-to-bottom order on screen.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        setBackgroundColor(context.getResources().getColor(R.color.activity_background));

        divideLine = new View(context);
        divideLine.setBackgroundColor(context.getResources().getColor(R.color.activity_divider_color));
        addView(divideLine, LayoutParams.MATCH_PARENT, 1);

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        inputRow.setMinimumHeight(AndroidUtilities.dp(50));
        int pad = AndroidUtilities.dp(4);
        inputRow.setPadding(pad, pad, pad, pad);

        burnButton = newIconButton(context, R.drawable.send_icon_burn_text);
        burnButton.setVisibility(GONE);
        inputRow.addView(burnButton, iconParams());

        emojiButton = newIconButton(context, R.drawable.emoji_1f604);
        inputRow.addView(emojiButton, iconParams());

        messageEdit = new EditText(context);
        messageEdit.setMaxLines(4);
        messageEdit.setTextSize(16);
        messageEdit.setOnClickListener(this);
        messageEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideAllPanel(false);
                    readySendSubject.onNext(true);
                }
            }
        });
        LayoutParams editParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        editParams.weight = 1;
        inputRow.addView(messageEdit, editParams);

        voiceButton = newIconButton(context, R.drawable.chat_sound_right_sound4);
        voiceButton.setOnTouchListener(voiceTouchListener);
        inputRow.addView(voiceButton, iconParams());

        moreButton = newIconButton(context, R.drawable.icon_add);
        inputRow.addView(moreButton, iconParams());

        // All three send buttons are added; updateButtons, run at the end of init, shows either
        // the plain one or the two card buttons.
        sendButton = newSendButton(context, 0);
        cardOneButton = newSendButton(context, R.drawable.dualcard_icon_one);
        cardTwoButton = newSendButton(context, R.drawable.dualcard_icon_two);
        inputRow.addView(sendButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputRow.addView(cardOneButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputRow.addView(cardTwoButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(inputRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        panelLayout = new FrameLayout(context);
        panelLayout.setVisibility(GONE);
        emojiPanel = new EmojiPanel(context);
        multiMediaPanel = new MultiMediaPanel(context);
        panelLayout.addView(emojiPanel, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        panelLayout.addView(multiMediaPanel, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // 220dp is only the starting height; onSizeChange replaces it with the measured keyboard
        // height.
        addView(panelLayout, LayoutParams.MATCH_PARENT, AndroidUtilities.dp(220));

        // Only plain emoji events act here; other event types from the emoji panel are ignored.
        emojiPanel.getSubject().subscribe(new Action1<EmojiPanel.EmojiPanelEvent>() {
            @Override
            public void call(EmojiPanel.EmojiPanelEvent event) {
                if (event.type == EmojiPanel.EmojiPanelEvent.TYPE_EMOJI) {
                    insertEmoji(event.text);
                }
            }
        });
        multiMediaPanel.getSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer id) {
                NLog.i(TAG, "function " + id);
                // The panel's ids are compared with R.integer resource ids: chat_burn_exit leaves
                // burn mode, and every other id goes to onMediaFunction.
                if (id == R.integer.chat_burn_exit) {
                    setBurnMode(false);
                } else {
                    onMediaFunction(id);
                }
            }
        });
        updateButtons();
    }

    private ImageView newIconButton(Context context, int icon) {
        ImageView button = new ImageView(context);
        button.setImageResource(icon);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setOnClickListener(this);
        return button;
    }

    private LayoutParams iconParams() {
        LayoutParams params = new LayoutParams(AndroidUtilities.dp(36), AndroidUtilities.dp(36));
        params.leftMargin = AndroidUtilities.dp(2);
        params.rightMargin = AndroidUtilities.dp(2);
        return params;
    }

    private Button newSendButton(Context context, int icon) {
        Button button = new Button(context);
        // Icon 0 draws no drawable, which is how the plain send button differs from the two card
        // buttons.
        button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            send(DoubleSimHelper.INVALID_SUB_ID);
        } else if (v == cardOneButton || v == cardTwoButton) {
            // Card one is slot 0 and card two is slot 1. Without a helper or card info, the
            // message goes with INVALID_SUB_ID, as from the plain button.
            DoubleSimHelper.SubInfo card = simMode == null ? null
                    : simMode.getSubInfoBySlotIndex(v == cardOneButton ? 0 : 1);
            send(card == null ? DoubleSimHelper.INVALID_SUB_ID : card.subId);
        } else if (v == emojiButton) {
            togglePanel(emojiPanel);
        } else if (v == moreButton) {
            togglePanel(multiMediaPanel);
        } else if (v == burnButton) {
            setBurnMode(!burnMode);
        } else if (v == messageEdit) {
            hideAllPanel(false);
            readySendSubject.onNext(true);
        }
    }

    /**
     * Emits what is typed as one text message and empties the box; an empty or blank box emits an
     * empty list. subId >= 0 sends on that SIM card. With no recipient chosen the text stays and the
     * user is told to choose one.
     */
    private void send(int subId) {
        // Checked first, so the text and pending mentions survive until a recipient is chosen.
        if (!recipientReady) {
            Toast.makeText(getContext(), R.string.rt_please_choose_a_recipient, Toast.LENGTH_SHORT).show();
            return;
        }
        String text = messageEdit.getText().toString();
        List<ChatInfo> list = new ArrayList<ChatInfo>();
        // Blank text still emits, as an empty list, so the host learns of every press; the box is
        // then left as it was.
        if (text.trim().length() > 0) {
            ChatInfo info;
            // Only a non-negative id yields a SubChatInfo; any other value gives a plain ChatInfo.
            if (subId >= 0) {
                SubChatInfo subInfo = new SubChatInfo();
                subInfo.setSubId(subId);
                info = subInfo;
            } else {
                info = new ChatInfo();
            }
            info.setContentType(ContentType.TEXT);
            // The content is the text as typed, blanks included; only the emptiness test trims.
            info.setContent(text);
            // Only mentions whose "@name" still appears in the text are copied, so deleting a name
            // before sending drops that member.
            String groupCC = buildGroupCC(text);
            if (groupCC != null) {
                ChatInfoExtension extension = new ChatInfoExtension();
                extension.groupCC = groupCC;
                info.setExtensions(JsonUtils.toJson(extension));
            }
            list.add(info);
            // Cleared only after a real send, so a blank press keeps pending mentions.
            mentions.clear();
            messageEdit.setText("");
        }
        // Emitted after the box is emptied, so a subscriber that reads the box sees it empty.
        subject.onNext(list);
    }

    /** The ";"-joined numbers of the members still mentioned in the text, null for none. */
    private String buildGroupCC(String text) {
        List<String> numbers = new ArrayList<String>();
        for (Map.Entry<String, String> mention : mentions.entrySet()) {
            // contains is a substring test and the map keeps insertion order. Example: with
            // {"@Ann"→"100", "@Bo"→"200"}, the text "@Ann @Bo hi" gives "100;200". Two names
            // mapped to the same number add it only once.
            if (text.contains(mention.getKey()) && !numbers.contains(mention.getValue())) {
                numbers.add(mention.getValue());
            }
        }
        return numbers.isEmpty() ? null : TextUtils.join(";", numbers);
    }

    private void insertEmoji(String emoji) {
        Editable text = messageEdit.getText();
        // A selection index is -1 when there is no cursor, and clamping it to 0 then inserts at
        // the start. min and max handle a backwards selection: selecting from 8 back to 3 replaces
        // characters 3..8 with the emoji.
        int start = Math.max(messageEdit.getSelectionStart(), 0);
        int end = Math.max(messageEdit.getSelectionEnd(), 0);
        text.replace(Math.min(start, end), Math.max(start, end), EmojiconUtils.emojify(getContext(), emoji));
    }

    private void togglePanel(View panel) {
        // Pressing the button of the panel already shown closes it and brings the keyboard back;
        // any other press swaps panels.
        if (panelLayout.getVisibility() == VISIBLE && panel.getVisibility() == VISIBLE) {
            hideAllPanel(false);
            messageEdit.requestFocus();
            AndroidUtilities.showKeyboard(messageEdit);
            return;
        }
        // The keyboard is hidden whenever a panel is shown, so the two are not open together here.
        AndroidUtilities.hideKeyboard(messageEdit);
        emojiPanel.setVisibility(panel == emojiPanel ? VISIBLE : GONE);
        multiMediaPanel.setVisibility(panel == multiMediaPanel ? VISIBLE : GONE);
        panelLayout.setVisibility(VISIBLE);
        // Only the emoji button shows a selected state; the more button has none.
        emojiButton.setSelected(panel == emojiPanel);
        readySendSubject.onNext(true);
    }

    public boolean isAnyPanelOpen() {
        return panelLayout.getVisibility() == VISIBLE;
    }

    /** Closes the emoji and function panels, and the keyboard too when hideKeyboard is set. */
    public void hideAllPanel(boolean hideKeyboard) {
        panelLayout.setVisibility(GONE);
        emojiButton.setSelected(false);
        if (hideKeyboard) {
            AndroidUtilities.hideKeyboard(messageEdit);
        }
    }

    /** The panels take the keyboard's height; an opened keyboard closes them. */
    public void onSizeChange(int keyboardHeight, boolean keyboardShown) {
        // A zero or negative height leaves the panel size unchanged, but a shown keyboard still
        // closes the panels.
        if (keyboardHeight > 0) {
            ViewGroup.LayoutParams params = panelLayout.getLayoutParams();
            params.height = keyboardHeight;
            panelLayout.setLayoutParams(params);
            multiMediaPanel.onSizeChange(keyboardHeight);
        }
        if (keyboardShown && isAnyPanelOpen()) {
            hideAllPanel(false);
        }
    }

    private void setBurnMode(boolean burnMode) {
        // An unchanged value does nothing, so the listener fires only on a real change.
        if (this.burnMode != burnMode) {
            this.burnMode = burnMode;
            burnButton.setSelected(burnMode);
            multiMediaPanel.changeModeByChatMode(chatMode, canBurn, burnMode);
            if (burnModeChangeListener != null) {
                burnModeChangeListener.onBurnModeChange(burnMode);
            }
        }
    }

    /** Chat modes 1 and 9 are SMS. */
    private boolean isSmsMode() {
        return chatMode == WorkingConversation.CHAT_MODE_SMS || chatMode == WorkingConversation.CHAT_MODE_SMS_MULTI_RECIPIENTS;
    }

    private void updateButtons() {
        // Two card buttons appear only in SMS mode with a dual-SIM helper; otherwise the single
        // send button shows.
        boolean twoCards = isSmsMode() && simMode != null && simMode.isDoubleSimMode();
        sendButton.setVisibility(twoCards ? GONE : VISIBLE);
        cardOneButton.setVisibility(twoCards ? VISIBLE : GONE);
        cardTwoButton.setVisibility(twoCards ? VISIBLE : GONE);
        int label = register && !isSmsMode() ? R.string.rt_send : R.string.rx_sms_mms_send;
        sendButton.setText(label);
        cardOneButton.setText(label);
        cardTwoButton.setText(label);
        // The burn button appears only in a single RCS chat where burning is allowed.
        burnButton.setVisibility(canBurn && chatMode == WorkingConversation.CHAT_MODE_RCS_SINGLE ? VISIBLE : GONE);
    }

    public EditText getMessageEdit() {
        return messageEdit;
    }

    /** Each send press: the messages typed, an empty list when the box was empty. */
    public Observable<List<ChatInfo>> getSubject() {
        return subject;
    }

    /** True each time the user turns to typing (the box or a panel opens). */
    public Observable<Boolean> getReadySendSubject() {
        return readySendSubject;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setBaseFragment(BaseFragment baseFragment) {
        this.baseFragment = baseFragment;
    }

    public void setSimMode(DoubleSimHelper simMode) {
        this.simMode = simMode;
        updateButtons();
    }

    public void setRegister(boolean register) {
        this.register = register;
        updateButtons();
    }

    public void setRecipientReady(boolean recipientReady) {
        this.recipientReady = recipientReady;
        updateButtons();
    }

    public void setCanBurn(boolean canBurn) {
        this.canBurn = canBurn;
        // Disallowing burning also leaves burn mode before the buttons are updated.
        if (!canBurn) {
            setBurnMode(false);
        }
        updateButtons();
    }

    public void setChatMode(int chatMode) {
        this.chatMode = chatMode;
        // Burn mode survives only in a single RCS chat. The panel is then reset for the new mode
        // even when burn mode did not change, since setBurnMode updates it only on a change.
        if (chatMode != WorkingConversation.CHAT_MODE_RCS_SINGLE) {
            setBurnMode(false);
        }
        multiMediaPanel.changeModeByChatMode(chatMode, canBurn, burnMode);
        updateButtons();
    }

    public void setGroupUri(String groupUri) {
        this.groupUri = groupUri;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void showDivideLine(boolean show) {
        divideLine.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    public void addGroupCCWatcher() {
        // Removing first means repeated calls never attach the watcher twice, so it never fires
        // twice per change.
        messageEdit.removeTextChangedListener(groupCCWatcher);
        messageEdit.addTextChangedListener(groupCCWatcher);
    }

    public void removeGroupCCWatcher() {
        messageEdit.removeTextChangedListener(groupCCWatcher);
    }

    public void setOnBurnModeChangeListener(OnBurnModeChangeListener listener) {
        this.burnModeChangeListener = listener;
    }

    /** The member picked for an '@' goes in after it as "name ", and is copied on send. */
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        // Camera and video results go to onMediaResult whatever their resultCode; only a member
        // pick needs data.
        if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_VIDEO) {
            onMediaResult(requestCode, resultCode);
            return;
        }
        if (requestCode != REQUEST_GROUP_MEMBER || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String name = data.getStringExtra(GroupMemberChooser.RESULT_EXTRA_MEMBER_DISPLAY_NAME);
        // Falls back from the display name to the member name. With no name or no number the pick
        // is ignored, and mentionStart stays set.
        if (TextUtils.isEmpty(name)) {
            name = data.getStringExtra(GroupMemberChooser.RESULT_EXTRA_MEMBER_NAME);
        }
        String memberNumber = data.getStringExtra(GroupMemberChooser.RESULT_EXTRA_MEMBER_NUMBER);
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(memberNumber)) {
            return;
        }
        Editable text = messageEdit.getText();
        // No pending pick, or an index past the text because the user deleted after the '@', puts
        // the name at the end. Example: "hi @" with mentionStart 4 and the name Ann gives "hi @Ann
        // " with the caret at 8.
        int at = mentionStart < 0 || mentionStart > text.length() ? text.length() : mentionStart;
        // The watcher is detached during the insert and attached again afterwards, so the inserted
        // name is never checked for '@'.
        removeGroupCCWatcher();
        text.insert(at, name + " ");
        addGroupCCWatcher();
        messageEdit.setSelection(at + name.length() + 1);
        // The key includes the '@', matching what buildGroupCC looks for in the text.
        mentions.put("@" + name, memberNumber);
        mentionStart = -1;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
        AndroidUtilities.hideKeyboard(messageEdit);
    }

    public void onStop() {
        hideAllPanel(false);
    }

    // Pictures, the camera, video and voice notes: each goes out as the send button's list does.

    private String mediaPath;
    /**
     * Non-null only while a recording runs; stopVoice checks it to tell whether there is anything
     * to stop.
     */
    private MediaRecorder recorder;
    private File voiceFile;
    /**
     * Taken from elapsedRealtime, so the length check is not affected by changes to the wall
     * clock.
     */
    private long voiceStart;
    private RecordAudioPopupWindow recordWindow;

    private void onMediaFunction(int id) {
        // The picker sends each selected photo as its own ChatInfo in one list; a cancel or an
        // empty selection emits nothing, unlike the send button.
        if (id == R.integer.chat_picture || id == R.integer.chat_picture_burn) {
            final PhotoPickerActivity picker = new PhotoPickerActivity();
            picker.setDelegate(new PhotoPickerActivity.PhotoPickerActivityDelegate() {
                @Override
                public void actionButtonPressed(boolean canceled, DoubleSimHelper.SubInfo subInfo) {
                    List<ChatInfo> list = new ArrayList<ChatInfo>();
                    for (String path : canceled ? new ArrayList<String>() : picker.getSelectedPhotos()) {
                        list.add(newMediaInfo(ContentType.PICTURE, path, subInfo));
                    }
                    if (!list.isEmpty()) {
                        subject.onNext(list);
                    }
                }
            });
            hideAllPanel(true);
            baseFragment.presentFragment(picker);
        } else if (id == R.integer.chat_camera_burn || id == R.integer.chat_video_burn) {
            // Only the burn variants of camera and video are handled in this branch; any other id
            // does nothing.
            boolean camera = id == R.integer.chat_camera_burn;
            ContentType type = camera ? ContentType.PICTURE : ContentType.VIDEO;
            File file = FileTransfer.getOutputFile(FtUtil.getFileName(type), type);
            // With no output file or no activity, nothing starts and mediaPath keeps its previous
            // value.
            if (file == null || activity == null) {
                return;
            }
            // onMediaResult does not read the result intent; it finds the file by this path.
            mediaPath = file.getAbsolutePath();
            Intent intent;
            if (camera) {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            } else {
                intent = new Intent(activity, VideoRecorderActivity.class);
                intent.putExtra(VideoRecorderActivity.KEY_FILEPATH, mediaPath);
            }
            hideAllPanel(true);
            activity.startActivityForResult(intent, camera ? REQUEST_CAMERA : REQUEST_VIDEO);
        }
    }

    /** A camera shot is previewed in PhotoCameraActivity before it is sent; a recorded video goes at once. */
    private void onMediaResult(int requestCode, int resultCode) {
        // Needs RESULT_OK, a remembered path and the file on disk; otherwise nothing is sent.
        if (resultCode != Activity.RESULT_OK || mediaPath == null || !new File(mediaPath).exists()) {
            return;
        }
        if (requestCode == REQUEST_VIDEO) {
            List<ChatInfo> list = new ArrayList<ChatInfo>();
            list.add(newMediaInfo(ContentType.VIDEO, mediaPath, null));
            subject.onNext(list);
            return;
        }
        // The preview's delegate supplies its own ChatInfo, which is emitted as a one-item list.
        PhotoCameraActivity preview = new PhotoCameraActivity(mediaPath);
        preview.setDelegate(new PhotoCameraActivity.PhotoCameraActivityDelegate() {
            @Override
            public void didSelectPhoto(ChatInfo chatInfo) {
                List<ChatInfo> list = new ArrayList<ChatInfo>();
                list.add(chatInfo);
                subject.onNext(list);
            }
        });
        baseFragment.presentFragment(preview);
    }

    /** On a card other than the one RCS is registered on, the message goes as SMS/MMS on that card. */
    private ChatInfo newMediaInfo(ContentType type, String path, DoubleSimHelper.SubInfo subInfo) {
        ChatInfo info;
        // A SubChatInfo is made only when a card was chosen and it is not the registered card;
        // when not registered, any chosen card gets one.
        if (subInfo != null && !(LoginState.isRegistered() && subInfo.subId == LoginState.getSubId())) {
            SubChatInfo subChatInfo = new SubChatInfo();
            subChatInfo.setSubId(subInfo.subId);
            info = subChatInfo;
        } else {
            info = new ChatInfo();
        }
        info.setContentType(type);
        info.setContent(path);
        return info;
    }

    /** Held down, the voice button records from the microphone; let go, the note is sent, or dropped when
     * the finger left the button or it was under a second. */
    private final OnTouchListener voiceTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Event coordinates are relative to the button, so inside means within 0..width and
            // 0..height.
            boolean inside = event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= 0
                    && event.getY() <= v.getHeight();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startVoice();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moving out warns that letting go will cancel; moving back in clears the
                    // warning.
                    if (recordWindow != null) {
                        if (inside) {
                            recordWindow.stopAlertingReleaseAndCancel();
                        } else {
                            recordWindow.alertReleaseAndCancel();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    stopVoice(inside);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture never sends.
                    stopVoice(false);
                    break;
                default:
                    break;
            }
            // Consuming every event keeps the later MOVE and UP events of the gesture coming to
            // this button.
            return true;
        }
    };

    private void startVoice() {
        voiceFile = FileTransfer.getOutputFile(FtUtil.getFileName(ContentType.AUDIO), ContentType.AUDIO);
        // With no file or no activity, nothing records and recorder stays null, so the later UP is
        // ignored.
        if (voiceFile == null || activity == null) {
            return;
        }
        // MediaRecorder needs the source, format, encoder and output set in this order before
        // prepare and start.
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            NLog.e(TAG, e);
            // A failed setup releases the recorder and leaves it null, so no popup is shown and
            // stopVoice returns at once.
            recorder.release();
            recorder = null;
            return;
        }
        voiceStart = SystemClock.elapsedRealtime();
        recordWindow = RecordAudioPopupWindow.newEmoticonPreviewPopupWindow(activity);
        recordWindow.showPopupWindow();
        recordWindow.recordAudio();
    }

    private void stopVoice(boolean send) {
        // Nothing is recording, because setup failed or never ran, so there is nothing to stop or
        // delete.
        if (recorder == null) {
            return;
        }
        try {
            // stop throws a RuntimeException when no valid audio was captured, as after a very
            // short press; the note is then dropped.
            recorder.stop();
        } catch (RuntimeException e) {
            send = false;
        }
        recorder.release();
        recorder = null;
        // Example: letting go 600 ms after the start is under MIN_VOICE_MS, so the note is dropped
        // and the short-time alert shows.
        if (SystemClock.elapsedRealtime() - voiceStart < MIN_VOICE_MS) {
            send = false;
            recordWindow.alertShortTime();
        }
        final RecordAudioPopupWindow window = recordWindow;
        recordWindow = null;
        // A dropped note leaves the popup up for 500 ms so its alert can be seen; a sent note
        // closes it at once.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                window.dismiss();
            }
        }, send ? 0 : 500);
        if (send && voiceFile.exists()) {
            List<ChatInfo> list = new ArrayList<ChatInfo>();
            list.add(newMediaInfo(ContentType.AUDIO, voiceFile.getAbsolutePath(), null));
            subject.onNext(list);
        } else {
            // A note that was not sent is deleted, including a partial file.
            voiceFile.delete();
        }
    }
}
