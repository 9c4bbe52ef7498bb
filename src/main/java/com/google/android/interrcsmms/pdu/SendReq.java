/*
 * Builds an outgoing m-send.req PDU. Each header value is stored in the inherited headers store,
 * keyed by the MMS provider's column names. Recipients and body go into inherited fields. The
 * constructor fills the message type, version, content type and transaction id through the same
 * public setters callers use, so a caller can overwrite any of them afterwards. Setters that take
 * byte arrays decode them as US-ASCII strings before storing, so non-ASCII bytes become
 * replacement characters.
 */
package com.google.android.interrcsmms.pdu;

import android.provider.Telephony.Mms;

import java.nio.charset.StandardCharsets;

/**
 * The m-send.req PDU: a message the user sends. It starts as an MMS 1.2 multipart/related
 * message with a transaction id of its own.
 */
public class SendReq extends GenericPdu {

    public SendReq() {
        setMessageType(MESSAGE_TYPE_SEND_REQ);
        setMmsVersion(0x12);
        setContentType("application/vnd.wap.multipart.related".getBytes(StandardCharsets.US_ASCII));
        // The id is "T" followed by the clock's milliseconds in lowercase hex; for example, 255 ms
        // gives "Tff". Requests built within the same millisecond get the same id.
        setTransactionId(("T" + Long.toHexString(System.currentTimeMillis())).getBytes(StandardCharsets.US_ASCII));
    }

    public void setTo(EncodedStringValue[] to) {
        this.to = to;
    }

    public void setBody(PduBody body) {
        this.body = body;
    }

    /** Seconds since the epoch. */
    public void setDate(long date) {
        headers.put(Mms.DATE, date);
    }

    public void setSubject(EncodedStringValue subject) {
        // The text and its charset go into two separate headers. A null subject throws here before
        // either one is stored.
        headers.put(Mms.SUBJECT, subject.getString());
        headers.put(Mms.SUBJECT_CHARSET, subject.getCharacterSet());
    }

    public void setMessageClass(byte[] messageClass) {
        headers.put(Mms.MESSAGE_CLASS, new String(messageClass, StandardCharsets.US_ASCII));
    }

    public void setMessageType(int type) {
        headers.put(Mms.MESSAGE_TYPE, type);
    }

    public void setMmsVersion(int version) {
        headers.put(Mms.MMS_VERSION, version);
    }

    public void setPriority(int priority) {
        headers.put(Mms.PRIORITY, priority);
    }

    public void setDeliveryReport(int deliveryReport) {
        headers.put(Mms.DELIVERY_REPORT, deliveryReport);
    }

    /** Relative, in seconds. */
    public void setExpiry(long expiry) {
        headers.put(Mms.EXPIRY, expiry);
    }

    public void setTransactionId(byte[] transactionId) {
        headers.put(Mms.TRANSACTION_ID, new String(transactionId, StandardCharsets.US_ASCII));
    }

    public void setContentType(byte[] contentType) {
        headers.put(Mms.CONTENT_TYPE, new String(contentType, StandardCharsets.US_ASCII));
    }
}
