/*
 * Runs as a background intent service that sends a contact card (vCard) as a chat message to a
 * given target. The static factory methods build the intents, setting the action and extras that
 * `handleShareIntent` reads back. On the worker thread, that method fills a `ChatInfo`, attaches a
 * vCard file from one of three sources chosen by action and extras, and, if the user is
 * registered, sends it through `RcsMessageSender`. The outcome is always reported by a toast
 * posted to the main thread, whether the send succeeded, the user is not logged in or a step
 * threw.
 */
package com.obvalin.rongtalk.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.profile.ProfileDetailWrapper;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.jalvezo.profileservice.model.PersonDetails;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.data.ChatInfo;

import ezvcard.VCard;

import java.io.File;

/**
 * Intents are handled one at a time on the service's worker thread, so shares queue up rather than
 * run in parallel.
 */
public class ContactShareService extends IntentService {

    public static final String ACTION_SHARE_CONTACT = "shareContact";
    public static final String ACTION_SHARE_MY_CARD = "shareMyContact";

    public static final String EXTRA_TARGET = "shareTarget";
    public static final String EXTRA_LOOKUP_KEY = "shareLookupKey";
    public static final String EXTRA_DETAILS = "shareDetails";
    public static final String EXTRA_CHAT_TYPE = "chatType";
    public static final String EXTRA_FILE_PATH = "shareFilePath";
    public static final String EXTRA_SUBJECT = "shareSubject";
    public static final String EXTRA_PHOTO = "sharePhoto";
    private Handler handler;

    public ContactShareService() {
        super("ContactShareService");
        // If the process dies while an intent is still being handled, the intent is delivered
        // again, so a share may be attempted twice.
        setIntentRedelivery(true);
        // Bound to the main looper so that toasts can be shown from the worker thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public Object getSystemService(String name) {
        Object service = super.getSystemService(name);
        if (service == null) {
            return getApplicationContext().getSystemService(name);
        }
        return service;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handleShareIntent(intent);
    }

    /**
     * Any exception from a missing target, an unknown action, a missing source or a bad vCard is
     * caught, logged and reported as the failed string. The finally block guarantees that exactly
     * one toast is posted per intent.
     */
    private void handleShareIntent(Intent intent) {
        int result = -1;
        try {
            ChatInfo message = new ChatInfo();
            String target = intent.getStringExtra(EXTRA_TARGET);
            // A missing extra yields 0, which is passed to `ChatType.fromInt` as is.
            int chatType = intent.getIntExtra(EXTRA_CHAT_TYPE, 0);
            if (TextUtils.isEmpty(target)) {
                throw new IllegalArgumentException("target is null");
            }
            message.setContentType(ContentType.VCARD);
            message.setMsgTo(target);
            message.setChatType(ChatType.fromInt(chatType));
            message.setIsBurn(false);
            String action = intent.getAction();
            if (ACTION_SHARE_CONTACT.equals(action)) {
                String lookupKey = intent.getStringExtra(EXTRA_LOOKUP_KEY);
                String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
                String subject = intent.getStringExtra(EXTRA_SUBJECT);
                // A lookup key wins over a file path when both are present. With neither, the
                // share fails.
                if (!TextUtils.isEmpty(lookupKey)) {
                    attachVCardFile(message, lookupKey);
                } else if (!TextUtils.isEmpty(filePath)) {
                    attachContactFile(message, filePath, subject);
                } else {
                    throw new IllegalArgumentException("unSupport");
                }
            } else if (ACTION_SHARE_MY_CARD.equals(action)) {
                PersonDetails details = intent.getParcelableExtra(EXTRA_DETAILS);
                attachPersonDetails(message, details);
            } else {
                throw new IllegalArgumentException("unSupport Action");
            }
            // The message is only sent when the user is registered; otherwise no send is attempted
            // and the no-login string is shown.
            if (LoginState.isRegistered()) {
                message.setMsgFrom(LoginState.getNumber());
                message.setIsNeedReport(true);
                // Adjusts the message from the peer status fields held in `WorkingConversation`,
                // so those must be current before a share is handled.
                MessageUtil.updateChatInfoByLoginStatus(message, false, WorkingConversation.oppositeStatusV3,
                        WorkingConversation.oppositeStatus);
                RcsMessageSender sender = RcsMessageSender.getMessageSender(App.getContext(), message);
                // Sends with 0L as the argument; the resulting string id is set only after
                // `sendMessage` returns without throwing.
                sender.sendMessage(0L);
                result = R.string.rt_share_contact_success;
            } else {
                result = R.string.rt_share_contact_no_login;
            }
        } catch (Exception e) {
            NLog.e("ContactShareService", "shareContact", e);
            result = R.string.rt_share_contact_failed;
        } finally {
            final int resultId = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(App.getContext(), resultId, Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    }

    /**
     * Builds a vCard file from profile details and uses the profile name as the subject; a null
     * input or a missing file throws.
     */
    private void attachPersonDetails(ChatInfo message, PersonDetails details) {
        if (details == null) {
            throw new IllegalArgumentException("details is null");
        }

        File file = FileTransfer.generateVCardFile(details);
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("VCard File is null or does not exist");
        }

        String subject = ProfileDetailWrapper.getProfileName(details);
        message.setContent(file.getAbsolutePath());
        message.setSubject(subject);
    }

    /**
     * Exports the contact found by the lookup key to a file, then parses that file back to take
     * the display name for the subject.
     */
    private void attachVCardFile(ChatInfo message, String lookupKey) {
        File file = FileTransfer.generateVCardFile(lookupKey);
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException("VCard File is null or does not exist");
        }
        VCard vcard = VCardUtil.parseVCard(file);
        if (vcard == null) {
            throw new IllegalArgumentException("parseVCard is null");
        }
        String subject = VCardUtil.getVCardName(vcard);
        message.setContent(file.getAbsolutePath());
        message.setSubject(subject);
    }

    /**
     * The file is parsed only when no subject was given, just to derive the name; with a subject,
     * the path is attached without being opened.
     */
    private void attachContactFile(ChatInfo message, String file, String subject) {
        if (TextUtils.isEmpty(subject)) {
            File f = new File(file);
            VCard vcard = VCardUtil.parseVCard(f);
            if (vcard == null) {
                throw new IllegalArgumentException("parseVCard is null");
            }
            subject = VCardUtil.getVCardName(vcard);
        }
        message.setContent(file);
        message.setSubject(subject);
    }

    /**
     * Builds the intent for sharing a contact by lookup key. The chat type travels as its int
     * value and is rebuilt with `ChatType.fromInt`.
     */
    public static Intent createShareContactIntent(Context context, String target, ChatType chatType,
            String lookupKey) {
        Intent service = new Intent(context, ContactShareService.class);
        service.setAction(ACTION_SHARE_CONTACT);
        service.putExtra(EXTRA_TARGET, target);
        service.putExtra(EXTRA_CHAT_TYPE, chatType.value());
        service.putExtra(EXTRA_LOOKUP_KEY, lookupKey);
        return service;
    }

    /**
     * Builds the intent for sharing an existing vCard file; the subject may be empty, in which
     * case it is read from the file.
     */
    public static Intent createShareContactIntent(Context context, String target, ChatType chatType,
            String file, String subject) {
        Intent service = new Intent(context, ContactShareService.class);
        service.setAction(ACTION_SHARE_CONTACT);
        service.putExtra(EXTRA_TARGET, target);
        service.putExtra(EXTRA_CHAT_TYPE, chatType.value());
        service.putExtra(EXTRA_FILE_PATH, file);
        service.putExtra(EXTRA_SUBJECT, subject);
        return service;
    }

    /**
     * Builds the intent for sharing the user's own card. `PersonDetails` is put as a Parcelable,
     * matching the `getParcelableExtra` read.
     */
    public static Intent createShareMyCardIntent(Context context, String target, ChatType chatType,
            PersonDetails details) {
        Intent service = new Intent(context, ContactShareService.class);
        service.setAction(ACTION_SHARE_MY_CARD);
        service.putExtra(EXTRA_TARGET, target);
        service.putExtra(EXTRA_CHAT_TYPE, chatType.value());
        service.putExtra(EXTRA_DETAILS, details);
        return service;
    }

}
