/*
 * Headers sit in a ContentValues keyed by the mms store's column names. PduPersister copies them
 * straight into the message row and loads them straight back, and PduComposer reads them by the
 * same names. The address and body fields are package-private, set by PduPersister.load and read
 * by PduComposer and PduPersister.
 */
package com.google.android.interrcsmms.pdu;

import android.content.ContentValues;
import android.provider.Telephony.Mms;

/**
 * A multimedia message: its headers, held under the names of the mms store's columns, its
 * addresses and its body.
 */
public class GenericPdu {
    public static final int MESSAGE_TYPE_SEND_REQ = 128;
    public static final int MESSAGE_TYPE_NOTIFICATION_IND = 130;
    public static final int MESSAGE_TYPE_RETRIEVE_CONF = 132;

    final ContentValues headers = new ContentValues();
    EncodedStringValue from;
    EncodedStringValue[] to;
    PduBody body;

    public int getMessageType() {
        Integer type = headers.getAsInteger(Mms.MESSAGE_TYPE);
        // A message with no type reads as 0, which matches none of the constants.
        return type == null ? 0 : type;
    }

    /** The sender; null for the user's own messages, whose address the network fills in. */
    public EncodedStringValue getFrom() {
        return from;
    }

    public EncodedStringValue[] getTo() {
        return to;
    }

    public PduBody getBody() {
        return body;
    }

    /** A header as the mms store keeps it, by column name. */
    public Object getHeader(String column) {
        return headers.get(column);
    }
}
