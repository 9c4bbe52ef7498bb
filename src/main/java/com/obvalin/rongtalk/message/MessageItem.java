/*
 * Builds a view model for one row of a mixed SMS/MMS cursor, reading the columns at the positions
 * a ColumnsMap gives. The constructor does all the work: it chooses SMS or MMS from the transport
 * type and reads that kind's fields. For an MMS it also loads the slideshow from the provider; for
 * an incoming message it looks up the sender's contact name, and in every case it formats the
 * time. The is* methods then work out direction, failure and sending state from the message box c
 * and the error code.
 */
package com.obvalin.rongtalk.message;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.provider.Telephony_;

import com.android.mms.data.Contact;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.ui.MessageUtils;
import com.google.android.interrcsmms.MmsException;

import java.util.regex.Pattern;

/**
 * One SMS or MMS of the chat's message cursor, read through a ColumnsMap. Some fields keep the
 * short names their readers use: c the message box (SMS type / MMS msg_box), d the delivery
 * status, g the SIM subscription, h the formatted time, i the address, j the contact's name, k
 * the body, l the body's content type, m the highlight pattern, p the subject.
 */
public class MessageItem {

    public enum DeliveryStatus {
        NONE, FAILED, PENDING, RECEIVED
    }

    public interface PduLoadedCallback {
        void onPduLoaded(MessageItem messageItem);
    }

    /** Attachment kinds of an MMS, as mAttachmentType holds them. */
    private static final int TEXT = 0;
    private static final int IMAGE = 1;
    private static final int VIDEO = 2;
    private static final int SLIDESHOW = 4;

    /**
     * Thresholds for the delivery status read from the SMS status column.
     */
    private static final int SMS_STATUS_NONE = -1;
    private static final int SMS_STATUS_PENDING = 32;
    private static final int SMS_STATUS_FAILED = 64;
    /**
     * Message-box values that count an MMS as outgoing; only the outbox also counts as still
     * sending.
     */
    private static final int MMS_MESSAGE_BOX_SENT = 2;
    private static final int MMS_MESSAGE_BOX_OUTBOX = 4;

    final Context mContext;
    final String mType;
    public final long mMsgId;
    public int mMessageType;
    public Uri mMessageUri;
    public int mAttachmentType;
    public SlideshowModel mSlideshow;
    public int mMessageSize;
    public long mTimestamp;

    public int c;
    public DeliveryStatus d = DeliveryStatus.NONE;
    /**
     * Stays -1 when the cursor has no subscription column.
     */
    public int g = -1;
    public String h;
    public String i;
    public String j;
    public String k;
    public String l;
    public Pattern m;
    public String p;

    int mErrorCode;
    int mMmsStatus;
    /**
     * Set and read by callers; the constructor leaves it null.
     */
    private CharSequence mCachedFormattedMessage;
    private PduLoadedCallback mPduLoadedCallback;

    public MessageItem(Context context, String type, Cursor cursor, ColumnsMap columnsMap, Pattern highlight)
            throws MmsException {
        mContext = context;
        // The cursor's transport type is "1" for SMS; anything else is an MMS.
        mType = "1".equals(type) || "sms".equals(type) ? "sms" : "mms";
        mMsgId = cursor.getLong(columnsMap.mColumnMsgId);
        m = highlight;
        // Reading a column index at or past the column count would throw, so the subscription is
        // read only when the projection includes it.
        if (columnsMap.mColumnSubId < cursor.getColumnCount()) {
            g = cursor.getInt(columnsMap.mColumnSubId);
        }
        if (isSms()) {
            c = cursor.getInt(columnsMap.mColumnSmsType);
            i = cursor.getString(columnsMap.mColumnSmsAddress);
            k = cursor.getString(columnsMap.mColumnSmsBody);
            l = "text/plain";
            mTimestamp = cursor.getLong(columnsMap.mColumnSmsDate);
            mErrorCode = cursor.getInt(columnsMap.mColumnSmsErrorCode);
            mMessageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, mMsgId);
            int status = cursor.getInt(columnsMap.mColumnSmsStatus);
            // The tests run from the top down so that the 64 test wins over the 32 test: 64 gives
            // FAILED, 40 gives PENDING, and 0 gives RECEIVED.
            if (status == SMS_STATUS_NONE) {
                d = DeliveryStatus.NONE;
            } else if (status >= SMS_STATUS_FAILED) {
                d = DeliveryStatus.FAILED;
            } else if (status >= SMS_STATUS_PENDING) {
                d = DeliveryStatus.PENDING;
            } else {
                d = DeliveryStatus.RECEIVED;
            }
        } else {
            c = cursor.getInt(columnsMap.mColumnMmsMessageBox);
            mMessageType = cursor.getInt(columnsMap.mColumnMmsMessageType);
            mErrorCode = cursor.getInt(columnsMap.mColumnMmsErrorType);
            p = cursor.getString(columnsMap.mColumnMmsSubject);
            // A null status column counts as 0.
            mMmsStatus = cursor.isNull(columnsMap.mColumnMmsStatus) ? 0 : cursor.getInt(columnsMap.mColumnMmsStatus);
            // MMS dates are in seconds.
            mTimestamp = cursor.getLong(columnsMap.mColumnMmsDate) * 1000L;
            mMessageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mMsgId);
            // Messages of type 130 skip the slideshow, which leaves mSlideshow null, mMessageSize
            // 0 and the attachment type TEXT.
            if (mMessageType != 130) {
                // An MmsException from the load propagates out of the constructor, so no item is
                // built for that row.
                loadSlideshow();
            }
        }
        // Only incoming rows that have an address get a contact name; j stays null for outgoing
        // ones.
        if (!isOutgoingMessage() && i != null) {
            j = Contact.get(i, false).getName();
        }
        h = MessageUtils.formatTimeStampString(context, mTimestamp);
    }

    private void loadSlideshow() throws MmsException {
        mSlideshow = SlideshowModel.createFromMessageUri(mContext, mMessageUri);
        mMessageSize = mSlideshow.getCurrentMessageSize();
        // More than one slide gives SLIDESHOW. One slide gives IMAGE if it has a picture, else
        // VIDEO if it has a video, else TEXT. With no slides the type stays TEXT.
        if (mSlideshow.size() > 1) {
            mAttachmentType = SLIDESHOW;
        } else if (mSlideshow.size() == 1) {
            SlideModel slide = mSlideshow.get(0);
            mAttachmentType = slide.hasImage() ? IMAGE : slide.hasVideo() ? VIDEO : TEXT;
        }
        if (mPduLoadedCallback != null) {
            mPduLoadedCallback.onPduLoaded(this);
        }
    }

    public long getMessageId() {
        return mMsgId;
    }

    public int getMmsDownloadStatus() {
        return mMmsStatus;
    }

    public CharSequence getCachedFormattedMessage() {
        return mCachedFormattedMessage;
    }

    public void setCachedFormattedMessage(CharSequence formattedMessage) {
        mCachedFormattedMessage = formattedMessage;
    }

    public boolean isSms() {
        return "sms".equals(mType);
    }

    public boolean isMms() {
        return "mms".equals(mType);
    }

    public boolean isMe() {
        return isOutgoingMessage();
    }

    public boolean isOutgoingMessage() {
        // An SMS passes its type to isOutgoingFolder; an MMS counts as outgoing while it is in the
        // outbox or the sent box.
        return isSms() ? Telephony_.Sms.isOutgoingFolder(c) : c == MMS_MESSAGE_BOX_OUTBOX || c == MMS_MESSAGE_BOX_SENT;
    }

    public boolean isFailedMessage() {
        if (isSms()) {
            return c == Telephony.Sms.MESSAGE_TYPE_FAILED;
        }
        // MMS error types from 10 on are permanent failures.
        return mErrorCode >= 10;
    }

    public boolean isSending() {
        // Sending means outgoing and not failed; for an SMS that is any outgoing type other than
        // sent, and for an MMS only the outbox.
        return !isFailedMessage() && isOutgoingMessage() && (isSms() ? c != Telephony.Sms.MESSAGE_TYPE_SENT
                : c == MMS_MESSAGE_BOX_OUTBOX);
    }

    /** Called once the MMS's slideshow is loaded; an SMS has none to wait for. */
    public void setOnPduLoaded(PduLoadedCallback callback) {
        mPduLoadedCallback = callback;
    }

    public SlideshowModel getSlideshow() {
        return mSlideshow;
    }

    @Override
    public String toString() {
        return "MessageItem{type=" + mType + ", id=" + mMsgId + ", box=" + c + ", address=" + i + '}';
    }
}
