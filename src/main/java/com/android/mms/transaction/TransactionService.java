/*
 * On every start it scans the MMS outbox, oldest first, and hands each message not already in
 * flight to send. send composes the PDU, writes it to the file that PduFileProvider serves, and
 * passes that file's uri to SmsManager. SmsReceiver's MESSAGE_SENT handling later calls sendDone,
 * which clears the in-flight mark and the file.
 */
package com.android.mms.transaction;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Telephony.Mms;
import android.telephony.SmsManager;
import android.util.Log;

import com.google.android.interrcsmms.MmsException;
import com.google.android.interrcsmms.pdu.PduComposer;
import com.google.android.interrcsmms.pdu.PduPersister;
import com.google.android.interrcsmms.util.SqliteWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands the MMS waiting in the outbox to the platform: each is encoded as an m-send.req PDU in
 * a file that PduFileProvider serves and given to the SmsManager of its SIM, whose sent result
 * comes back as MESSAGE_SENT (SmsReceiver files it). A message whose PDU can't be made fails.
 * Each start, whatever its intent, takes up the outbox. Received MMS are never downloaded here:
 * the app takes no WAP push, so no MMS notification reaches the store.
 */
public class TransactionService extends Service {
    private static final String TAG = "TransactionService";
    /** The messages handed over whose result hasn't come. */
    private static final Set<Long> SENDING = Collections.synchronizedSet(new HashSet<Long>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Cursor cursor = SqliteWrapper.query(this, getContentResolver(), Mms.CONTENT_URI,
                new String[] {Mms._ID, Mms.SUBSCRIPTION_ID}, Mms.MESSAGE_BOX + "=?",
                new String[] {String.valueOf(Mms.MESSAGE_BOX_OUTBOX)}, Mms.DATE + " ASC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // add returns false for an id already in flight, so repeated starts before a
                    // result arrives do not hand the same message over twice.
                    if (SENDING.add(cursor.getLong(0))) {
                        send(cursor.getLong(0), cursor.getInt(1));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Stops only if no later start has arrived; the result broadcasts come to SmsReceiver, not
        // to this service.
        stopSelf(startId);
        // Not restarted if killed; the next wake-up scans the outbox again.
        return START_NOT_STICKY;
    }

    private void send(long id, int subId) {
        Uri uri = ContentUris.withAppendedId(Mms.CONTENT_URI, id);
        try {
            byte[] pdu = new PduComposer(this, PduPersister.getPduPersister(this).load(uri)).make();
            // make returning null is handled like a read failure, so the message is marked failed
            // below.
            if (pdu == null) {
                throw new IOException("A part can't be read");
            }
            // Overwrites any earlier file of the same id.
            FileOutputStream out = new FileOutputStream(pduFile(this, id));
            try {
                out.write(pdu);
            } finally {
                out.close();
            }
        } catch (MmsException | IOException e) {
            Log.e(TAG, "Can't send " + uri, e);
            SENDING.remove(id);
            ContentValues values = new ContentValues(1);
            values.put(Mms.MESSAGE_BOX, Mms.MESSAGE_BOX_FAILED);
            SqliteWrapper.update(this, getContentResolver(), uri, values, null, null);
            return;
        }
        Intent sent = new Intent(SmsMessageSender.MESSAGE_SENT_ACTION).setPackage(getPackageName())
                .putExtra(SmsMessageSender.EXTRA_URI, uri.toString());
        SmsManager manager = subId >= 0 ? SmsManager.getSmsManagerForSubscriptionId(subId) : SmsManager.getDefault();
        // The message id is the request code, for the same reason as in SmsMessageSender: each
        // message's PendingIntent keeps its own uri extra.
        manager.sendMultimediaMessage(this, PduFileProvider.getUri(this, id), null, null,
                PendingIntent.getBroadcast(this, (int) id, sent, PendingIntent.FLAG_IMMUTABLE));
    }

    /** The file of the PDU of message id while it is sent. */
    static File pduFile(Context context, long id) {
        return new File(context.getCacheDir(), "send." + id + ".pdu");
    }

    /** Message id's result came: its PDU goes. */
    static void sendDone(Context context, long id) {
        SENDING.remove(id);
        // The file may already be missing, for example after a failed send; the return value of
        // delete is ignored.
        pduFile(context, id).delete();
    }
}
