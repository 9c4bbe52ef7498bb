/*
 * make writes one byte stream in a fixed order. First come the message type and transaction id,
 * then the version, the optional date, the From insert token, each recipient, and the subject,
 * class, expiry, priority and delivery report when present. After these come a Content-Type that
 * names the SMIL part as start, and every part built by part(). The helpers give the WSP
 * encodings: text for zero-ended strings, longInteger, and valueLength and uintvar for lengths and
 * counts. Part data that the PduPart does not hold is read from its data uri.
 */
package com.google.android.interrcsmms.pdu;

import android.content.Context;
import android.content.ContentResolver;
import android.provider.Telephony.Mms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encodes an m-send.req in the binary form of the MMS encapsulation (WAP-209): the headers, then
 * the parts as a WSP multipart body. The result is what the platform sends to the MMS center.
 */
public class PduComposer {
    private static final int MESSAGE_TYPE = 0x8C, TRANSACTION_ID = 0x98, MMS_VERSION = 0x8D, DATE = 0x85,
            FROM = 0x89, TO = 0x97, SUBJECT = 0x96, MESSAGE_CLASS = 0x8A, EXPIRY = 0x88, PRIORITY = 0x8F,
            DELIVERY_REPORT = 0x86, CONTENT_TYPE = 0x84;
    private static final int PART_CONTENT_LOCATION = 0x8E, PART_CONTENT_ID = 0xC0;
    private static final int INSERT_ADDRESS_TOKEN = 0x81, RELATIVE_TOKEN = 0x81, CHARSET = 0x81,
            PARAM_TYPE = 0x89, PARAM_START = 0x8A, MULTIPART_RELATED = 0xB3;
    private static final String[] MESSAGE_CLASSES = {"personal", "advertisement", "informational", "auto"};

    private final ContentResolver resolver;
    private final GenericPdu pdu;

    public PduComposer(Context context, GenericPdu pdu) {
        resolver = context.getContentResolver();
        this.pdu = pdu;
    }

    /** The encoded message, or null when a part's data can't be read. */
    public byte[] make() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(MESSAGE_TYPE);
            out.write(GenericPdu.MESSAGE_TYPE_SEND_REQ);
            out.write(TRANSACTION_ID);
            text(out, pdu.headers.getAsString(Mms.TRANSACTION_ID));
            out.write(MMS_VERSION);
            Integer version = pdu.headers.getAsInteger(Mms.MMS_VERSION);
            // A short integer is written with the top bit set: a stored 0x12, or no stored version
            // at all, gives 0x92.
            out.write((version == null ? 0x12 : version) | 0x80);
            Long date = pdu.headers.getAsLong(Mms.DATE);
            if (date != null) {
                out.write(DATE);
                longInteger(out, date);
            }
            out.write(FROM);
            // From is a value-length of 1 followed by the insert-address token, so no sender
            // address is ever encoded.
            out.write(1);
            out.write(INSERT_ADDRESS_TOKEN);
            if (pdu.to != null) {
                for (EncodedStringValue to : pdu.to) {
                    out.write(TO);
                    String address = to.getString();
                    // An address without '@' gets the PLMN type suffix, so "12345" goes as
                    // "12345/TYPE=PLMN", while an address with '@' goes unchanged.
                    text(out, address.indexOf('@') >= 0 ? address : address + "/TYPE=PLMN");
                }
            }
            String subject = pdu.headers.getAsString(Mms.SUBJECT);
            if (subject != null) {
                out.write(SUBJECT);
                // The charset octet and the text are built in a side buffer so their length can be
                // written first. A 10-byte subject gives 1 + 10 + 1 = 12 bytes behind the length
                // octet 12.
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                value.write(EncodedStringValue.UTF_8 | 0x80);
                text(value, subject);
                valueLength(out, value.size());
                value.writeTo(out);
            }
            String messageClass = pdu.headers.getAsString(Mms.MESSAGE_CLASS);
            if (messageClass != null) {
                out.write(MESSAGE_CLASS);
                // The four known classes become one octet from 0x80 in list order, so
                // "advertisement" is 0x81. Any other class is written as text.
                int known = java.util.Arrays.asList(MESSAGE_CLASSES).indexOf(messageClass);
                if (known >= 0) {
                    out.write(0x80 + known);
                } else {
                    text(out, messageClass);
                }
            }
            Long expiry = pdu.headers.getAsLong(Mms.EXPIRY);
            // An expiry of zero or less is left out. For 3600 the value is 0x81, 0x02, 0x0E, 0x10,
            // preceded by the length 4.
            if (expiry != null && expiry > 0) {
                out.write(EXPIRY);
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                value.write(RELATIVE_TOKEN);
                longInteger(value, expiry);
                valueLength(out, value.size());
                value.writeTo(out);
            }
            octet(out, PRIORITY, pdu.headers.getAsInteger(Mms.PRIORITY));
            octet(out, DELIVERY_REPORT, pdu.headers.getAsInteger(Mms.DELIVERY_REPORT));
            out.write(CONTENT_TYPE);
            // A null body is encoded as a multipart with a zero part count.
            PduBody body = pdu.body != null ? pdu.body : new PduBody();
            ByteArrayOutputStream type = new ByteArrayOutputStream();
            type.write(MULTIPART_RELATED);
            // Only the first application/smil part names the start, by its content id or "<smil>"
            // when it has none. Without such a part the type carries no parameters.
            for (int i = 0; i < body.getPartsNum(); i++) {
                PduPart part = body.getPart(i);
                if ("application/smil".equals(new String(part.getContentType(), StandardCharsets.US_ASCII))) {
                    type.write(PARAM_START);
                    text(type, part.getContentId() != null
                            ? new String(part.getContentId(), StandardCharsets.UTF_8) : "<smil>");
                    type.write(PARAM_TYPE);
                    text(type, "application/smil");
                    break;
                }
            }
            valueLength(out, type.size());
            type.writeTo(out);
            uintvar(out, body.getPartsNum());
            for (int i = 0; i < body.getPartsNum(); i++) {
                part(out, body.getPart(i));
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private void part(ByteArrayOutputStream out, PduPart part) throws IOException {
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        ByteArrayOutputStream type = new ByteArrayOutputStream();
        // The part's content type is its text plus an optional charset parameter, all inside a
        // value-length. Charset 106 adds 0x81, 0xEA.
        text(type, new String(part.getContentType(), StandardCharsets.US_ASCII));
        if (part.getCharset() != 0) {
            type.write(CHARSET);
            type.write(part.getCharset() | 0x80);
        }
        valueLength(headers, type.size());
        type.writeTo(headers);
        if (part.getContentLocation() != null) {
            headers.write(PART_CONTENT_LOCATION);
            text(headers, new String(part.getContentLocation(), StandardCharsets.UTF_8));
        }
        if (part.getContentId() != null) {
            headers.write(PART_CONTENT_ID);
            // The content id is a quoted string: a '"' octet, then the stored bytes as they are,
            // then 0.
            headers.write('"');
            headers.write(part.getContentId());
            headers.write(0);
        }
        // Data held in the part wins. Otherwise the whole uri is read into memory first, because
        // both lengths must be written before any header or data byte.
        byte[] data = part.getData();
        if (data == null) {
            InputStream in = resolver.openInputStream(part.getDataUri());
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) >= 0; ) {
                    buffer.write(chunk, 0, n);
                }
                data = buffer.toByteArray();
            } finally {
                in.close();
            }
        }
        // Each part is its header length and data length as uintvars, then the headers, then the
        // data.
        uintvar(out, headers.size());
        uintvar(out, data.length);
        headers.writeTo(out);
        out.write(data);
    }

    private static void octet(ByteArrayOutputStream out, int header, Integer value) {
        // A missing value, or one below 0x80, leaves the whole header out, because these fields
        // take a single octet code.
        if (value != null && value >= 0x80) {
            out.write(header);
            out.write(value);
        }
    }

    /** Text-string: a leading octet of 0x80 or more is quoted with 0x7F; ends with 0. */
    private static void text(ByteArrayOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // A first byte of 0x80 or more would read as a token, so 0x7F is put before it. Text
        // starting with "é" (first byte 0xC3) gets the quote, and empty text is written as just 0.
        if (bytes.length > 0 && (bytes[0] & 0xFF) >= 0x80) {
            out.write(0x7F);
        }
        out.write(bytes);
        out.write(0);
    }

    private static void longInteger(ByteArrayOutputStream out, long value) {
        int length = 1;
        // Uses the fewest bytes, at least 1 and at most 8: 0 gives length 1 and byte 0, and 0x1234
        // gives length 2 followed by 0x12, 0x34.
        while (length < 8 && (value >>> (8 * length)) != 0) {
            length++;
        }
        out.write(length);
        for (int i = length - 1; i >= 0; i--) {
            out.write((int) (value >>> (8 * i)) & 0xFF);
        }
    }

    private static void valueLength(ByteArrayOutputStream out, int length) {
        // Lengths up to 30 fit in one octet, and 31 marks that a uintvar follows: 200 is written
        // as 31, 0x81, 0x48.
        if (length < 31) {
            out.write(length);
        } else {
            out.write(31);
            uintvar(out, length);
        }
    }

    private static void uintvar(ByteArrayOutputStream out, long value) {
        // Seven bits per octet, high group first, with the top bit set on all but the last octet:
        // 300 gives 0x82, 0x2C, and 0 gives a single 0.
        int shift = 0;
        while ((value >>> (shift + 7)) != 0) {
            shift += 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write((int) ((value >>> shift) & 0x7F) | 0x80);
        }
        out.write((int) (value & 0x7F));
    }
}
