/*
 * Gives the app one place to reach telephony provider members: the MmsSms and Threads classes pass
 * straight through to Telephony, while Sms adds a box-type test and a helper that rewrites one
 * message's box and error code through the content resolver. Nothing here holds state; every
 * method is static and the private constructor keeps the class from being built.
 */
package android.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.Set;

/**
 * The members of the telephony provider's contract that the app uses and that the public SDK
 * hides or names differently. Public ones hand on to {@link Telephony}.
 */
public final class Telephony_ {

    private Telephony_() {}

    public static final class MmsSms {
        /** Notified on every change of the SMS and MMS stores. */
        public static final Uri CONTENT_URI = Telephony.MmsSms.CONTENT_URI;
    }

    public static final class Threads {
        /** Deleting here removes the threads that no longer hold a message. */
        public static final Uri OBSOLETE_THREADS_URI = Telephony.Threads.OBSOLETE_THREADS_URI;

        public static long getOrCreateThreadId(Context context, Set<String> recipients) {
            return Telephony.Threads.getOrCreateThreadId(context, recipients);
        }
    }

    public static final class Sms {
        /** True for the box types of messages the user sends: sent, outbox, failed and queued. */
        public static boolean isOutgoingFolder(int messageType) {
            // Every other box type, such as inbox or draft, gives false.
            return messageType == Telephony.Sms.MESSAGE_TYPE_SENT
                    || messageType == Telephony.Sms.MESSAGE_TYPE_OUTBOX
                    || messageType == Telephony.Sms.MESSAGE_TYPE_FAILED
                    || messageType == Telephony.Sms.MESSAGE_TYPE_QUEUED;
        }

        /**
         * Moves one message to the box of the given type and records its error code. True when
         * the message was found.
         */
        public static boolean moveMessageToFolder(Context context, Uri uri, int folder, int error) {
            // A null uri returns false before the resolver is touched.
            if (uri == null) {
                return false;
            }
            ContentValues values = new ContentValues(2);
            values.put(Telephony.Sms.TYPE, folder);
            values.put(Telephony.Sms.ERROR_CODE, error);
            // Only an update of exactly one row counts as found, so zero rows, or a uri that
            // matched several, gives false.
            return context.getContentResolver().update(uri, values, null, null) == 1;
        }
    }
}
