/*
 * Moves an already stored MMS into the outbox with one provider update, then starts
 * TransactionService, which finds outbox rows and sends them. The update has to come first, or the
 * woken service would find nothing to send.
 */
package com.android.mms.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony.Mms;

import com.google.android.interrcsmms.MmsException;
import com.google.android.interrcsmms.util.SqliteWrapper;

/**
 * Sends a stored MMS: it goes to the outbox with its size and the time of sending, and the
 * TransactionService, woken for it, hands the outbox to the platform.
 */
public class MmsMessageSender implements MessageSender {
    private final Context mContext;
    private final Uri mMessageUri;
    private final long mMessageSize;

    public MmsMessageSender(Context context, Uri location, long messageSize) {
        mContext = context;
        mMessageUri = location;
        mMessageSize = messageSize;
    }

    @Override
    public boolean sendMessage(long token) throws MmsException {
        if (mMessageUri == null) {
            throw new MmsException("Null message uri.");
        }
        ContentValues values = new ContentValues(3);
        values.put(Mms.MESSAGE_BOX, Mms.MESSAGE_BOX_OUTBOX);
        values.put(Mms.MESSAGE_SIZE, mMessageSize);
        // MMS dates are stored in seconds, unlike SMS dates in milliseconds: 12345 ms becomes 12.
        values.put(Mms.DATE, System.currentTimeMillis() / 1000L);
        // Exactly one row must change; 0 means the uri names no stored message, and then the
        // service is not woken.
        if (SqliteWrapper.update(mContext, mContext.getContentResolver(), mMessageUri, values, null, null) != 1) {
            throw new MmsException("No message at " + mMessageUri);
        }
        MmsSystemEventReceiver.wakeUpService(mContext);
        return true;
    }
}
