/*
 * persist works out its target from the uri, either a box name or an existing id. It may also find
 * a thread id from the addresses. It then inserts or updates the message row from the header
 * values, rewrites the addr rows and stores each part through persistPart. load reverses this,
 * filling the headers, from, to and parts. updateParts brings a stored message's parts in line
 * with an edited body. Every provider call goes through SqliteWrapper.
 */
package com.google.android.interrcsmms.pdu;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Threads;
import android.text.TextUtils;

import com.google.android.interrcsmms.MmsException;
import com.google.android.interrcsmms.util.SqliteWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Writes multimedia messages to the telephony provider's mms store and reads them back: the
 * headers to the message row, the addresses to its addr rows and each part to a part row, text
 * parts in its text column and the others in the part's file.
 */
public class PduPersister {
    /** Address types of the addr rows. */
    public static final int FROM = 137, TO = 151;
    /** The sender of the user's own messages, which the network fills in. */
    public static final String INSERT_ADDRESS_TOKEN = "insert-address-token";

    /**
     * Each name's index is the box number that persist writes to the message box column, with
     * inbox at 1. The empty first entry keeps 0 from naming a box.
     */
    private static final String[] BOXES = {"", "inbox", "sent", "drafts", "outbox"};
    private static final String PART_URI = "content://mms/part/";
    /**
     * These are the only message columns that load copies into the headers.
     */
    private static final String[] HEADER_COLUMNS = {Mms.MESSAGE_TYPE, Mms.DATE, Mms.SUBJECT, Mms.SUBJECT_CHARSET,
            Mms.TRANSACTION_ID, Mms.CONTENT_TYPE, Mms.CONTENT_LOCATION, Mms.MESSAGE_CLASS, Mms.PRIORITY,
            Mms.DELIVERY_REPORT, Mms.EXPIRY, Mms.MMS_VERSION, Mms.MESSAGE_BOX, Mms.MESSAGE_SIZE};

    private final Context context;
    private final ContentResolver resolver;

    private PduPersister(Context context) {
        this.context = context;
        resolver = context.getContentResolver();
    }

    public static PduPersister getPduPersister(Context context) {
        return new PduPersister(context);
    }

    /**
     * Stores pdu in the box uri names (content://mms/inbox, sent, drafts, outbox), or over the
     * message uri names when it ends with an id. With createThreadId the message joins the
     * thread of its other party: the sender of a received message, with the other recipients
     * when groupMmsEnabled, or the recipients of a sent one. preOpenedFiles holds streams
     * for parts whose data uri is to be read from them. Returns the message uri.
     */
    public Uri persist(GenericPdu pdu, Uri uri, boolean createThreadId, boolean groupMmsEnabled,
            HashMap<Uri, InputStream> preOpenedFiles) throws MmsException {
        if (uri == null) {
            throw new MmsException("Uri may not be null.");
        }
        int box = uri.getPathSegments().isEmpty() ? -1 : indexOf(BOXES, uri.getPathSegments().get(0));
        long existing = -1;
        try {
            existing = ContentUris.parseId(uri);
        } catch (NumberFormatException | UnsupportedOperationException e) {
            // a box uri
        }
        if (box <= 0 && existing < 0) {
            throw new MmsException("Bad destination, must be one of content://mms/inbox, sent, drafts, outbox.");
        }
        // Copying leaves pdu.headers untouched when the thread id and box are added.
        ContentValues values = new ContentValues(pdu.headers);
        if (createThreadId) {
            Set<String> recipients = new HashSet<String>();
            // For the inbox, the thread is keyed on the sender, plus the recipients in group mode.
            // For any other box it is keyed on the recipients. The set drops duplicates, and an
            // empty set leaves the thread id unset.
            if (box == Mms.MESSAGE_BOX_INBOX) {
                addAll(recipients, pdu.from);
                if (groupMmsEnabled && pdu.to != null) {
                    addAll(recipients, pdu.to);
                }
            } else if (pdu.to != null) {
                addAll(recipients, pdu.to);
            }
            if (!recipients.isEmpty()) {
                values.put(Mms.THREAD_ID, Threads.getOrCreateThreadId(context, recipients));
            }
        }
        Uri res;
        // An update keeps the stored message box, which is written only on insert.
        if (existing >= 0) {
            SqliteWrapper.update(context, resolver, uri, values, null, null);
            res = uri;
        } else {
            values.put(Mms.MESSAGE_BOX, box);
            res = SqliteWrapper.insert(context, resolver, uri, values);
            if (res == null) {
                throw new MmsException("persist() failed: return null.");
            }
        }
        long msgId = ContentUris.parseId(res);
        Uri addrUri = Uri.parse("content://mms/" + msgId + "/addr");
        // Addresses are rewritten for every new message, but for an existing one only when the pdu
        // carries some. Deleting first keeps rows from doubling. A null sender is stored as the
        // insert-address token, which load turns back into null.
        if (existing < 0 || pdu.from != null || pdu.to != null) {
            SqliteWrapper.delete(context, resolver, addrUri, null, null);
            persistAddress(addrUri, FROM, pdu.from != null ? new EncodedStringValue[] {pdu.from}
                    : new EncodedStringValue[] {new EncodedStringValue(INSERT_ADDRESS_TOKEN)});
            persistAddress(addrUri, TO, pdu.to);
        }
        // Parts are added to those already stored; updateParts is the method that removes parts.
        if (pdu.body != null) {
            for (int i = 0; i < pdu.body.getPartsNum(); i++) {
                persistPart(pdu.body.getPart(i), msgId, preOpenedFiles);
            }
        }
        return res;
    }

    private void persistAddress(Uri addrUri, int type, EncodedStringValue[] addresses) {
        if (addresses == null) {
            return;
        }
        for (EncodedStringValue address : addresses) {
            ContentValues values = new ContentValues(3);
            values.put(Mms.Addr.ADDRESS, address.getString());
            values.put(Mms.Addr.CHARSET, address.getCharacterSet());
            values.put(Mms.Addr.TYPE, type);
            SqliteWrapper.insert(context, resolver, addrUri, values);
        }
    }

    /** Adds part to message msgId, with its data; the part's data uri becomes the new part's. */
    public Uri persistPart(PduPart part, long msgId, HashMap<Uri, InputStream> preOpenedFiles)
            throws MmsException {
        // Checked before any insert, so a part without a type leaves no row.
        if (part.getContentType() == null) {
            throw new MmsException("MIME type of the part must be set.");
        }
        String contentType = new String(part.getContentType(), StandardCharsets.US_ASCII);
        ContentValues values = new ContentValues(5);
        values.put(Mms.Part.CONTENT_TYPE, contentType);
        // A charset of 0 means none is named and leaves the column unset.
        if (part.getCharset() != 0) {
            values.put(Mms.Part.CHARSET, part.getCharset());
        }
        if (part.getContentLocation() != null) {
            values.put(Mms.Part.CONTENT_LOCATION, new String(part.getContentLocation(), StandardCharsets.UTF_8));
        }
        if (part.getContentId() != null) {
            values.put(Mms.Part.CONTENT_ID, new String(part.getContentId(), StandardCharsets.UTF_8));
        }
        // The row is inserted first because its uri is where non-text data is then written.
        Uri res = SqliteWrapper.insert(context, resolver, Uri.parse("content://mms/" + msgId + "/part"), values);
        if (res == null) {
            throw new MmsException("Failed to persist part, return null.");
        }
        try {
            byte[] data = part.getData();
            // Text types are decoded as UTF-8 into the text column, whatever the charset. Other
            // types are written as bytes into the row's file.
            if (isText(contentType)) {
                if (data == null) {
                    data = read(part, preOpenedFiles);
                }
                ContentValues text = new ContentValues(1);
                text.put(Mms.Part.TEXT, new String(data, StandardCharsets.UTF_8));
                SqliteWrapper.update(context, resolver, res, text, null, null);
            } else {
                if (data == null) {
                    data = read(part, preOpenedFiles);
                }
                OutputStream os = resolver.openOutputStream(res);
                try {
                    os.write(data);
                } finally {
                    os.close();
                }
            }
        } catch (IOException e) {
            // If reading or writing fails, the new row is deleted so no empty part is left, and
            // the error becomes an MmsException.
            SqliteWrapper.delete(context, resolver, res, null, null);
            throw new MmsException("Failed to save the data of part " + part.getDataUri() + ": " + e);
        }
        // The part now points at its row, so a later updateParts keeps it rather than storing it
        // again.
        part.setDataUri(res);
        return res;
    }

    private byte[] read(PduPart part, HashMap<Uri, InputStream> preOpenedFiles) throws IOException {
        Uri dataUri = part.getDataUri();
        if (dataUri == null) {
            throw new IOException("The part has neither data nor a data uri.");
        }
        // A pre-opened stream for this uri is used instead of opening a new one. Either way it is
        // closed after reading, so that map entry can't be read again.
        InputStream is = preOpenedFiles != null ? preOpenedFiles.get(dataUri) : null;
        if (is == null) {
            is = resolver.openInputStream(dataUri);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = is.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            is.close();
        }
    }

    /**
     * Makes the parts of message uri those of body: parts whose data uri is one of its stored
     * parts stay, the others are stored, and stored parts that body doesn't hold go.
     */
    public void updateParts(Uri uri, PduBody body, HashMap<Uri, InputStream> preOpenedFiles)
            throws MmsException {
        long msgId = ContentUris.parseId(uri);
        List<String> keep = new ArrayList<String>();
        List<PduPart> fresh = new ArrayList<PduPart>();
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart part = body.getPart(i);
            Uri dataUri = part.getDataUri();
            if (dataUri != null && dataUri.toString().startsWith(PART_URI)) {
                keep.add(dataUri.getLastPathSegment());
            } else {
                fresh.add(part);
            }
        }
        // Keeping rows 42 and 43 gives "_id NOT IN (?,?)" with those ids, which deletes every
        // other part of the message. With nothing kept, the null where deletes all of its parts.
        // The delete runs before the fresh parts are stored, so they are never removed by it.
        String where = keep.isEmpty() ? null
                : Mms.Part._ID + " NOT IN (" + TextUtils.join(",", java.util.Collections.nCopies(keep.size(), "?")) + ")";
        SqliteWrapper.delete(context, resolver, Uri.parse("content://mms/" + msgId + "/part"), where,
                keep.isEmpty() ? null : keep.toArray(new String[keep.size()]));
        for (PduPart part : fresh) {
            persistPart(part, msgId, preOpenedFiles);
        }
    }

    /**
     * The message at uri, with its addresses and parts; text parts hold their data, the others
     * their part uri as data uri.
     */
    public GenericPdu load(Uri uri) throws MmsException {
        GenericPdu pdu = new GenericPdu();
        // Only the first row is read; a null cursor or an empty one is taken to mean the uri names
        // no message.
        Cursor c = SqliteWrapper.query(context, resolver, uri, HEADER_COLUMNS, null, null, null);
        if (c == null || !c.moveToFirst()) {
            if (c != null) {
                c.close();
            }
            throw new MmsException("Bad uri: " + uri);
        }
        try {
            DatabaseUtils.cursorRowToContentValues(c, pdu.headers);
        } finally {
            c.close();
        }
        // The uri must end with a numeric id, or parseId throws.
        long msgId = ContentUris.parseId(uri);
        c = SqliteWrapper.query(context, resolver, Uri.parse("content://mms/" + msgId + "/addr"),
                new String[] {Mms.Addr.ADDRESS, Mms.Addr.CHARSET, Mms.Addr.TYPE}, null, null, null);
        List<EncodedStringValue> to = new ArrayList<EncodedStringValue>();
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    EncodedStringValue address = new EncodedStringValue(c.getInt(1),
                            c.getString(0).getBytes(StandardCharsets.UTF_8));
                    if (c.getInt(2) == FROM) {
                        // The insert-address token that persist stores turns back into a null
                        // sender.
                        pdu.from = INSERT_ADDRESS_TOKEN.equals(c.getString(0)) ? null : address;
                    } else if (c.getInt(2) == TO) {
                        to.add(address);
                    }
                }
            } finally {
                c.close();
            }
        }
        // No recipients gives null rather than an empty array, as encodeStrings does.
        pdu.to = to.isEmpty() ? null : to.toArray(new EncodedStringValue[to.size()]);
        pdu.body = new PduBody();
        c = SqliteWrapper.query(context, resolver, Uri.parse("content://mms/" + msgId + "/part"),
                new String[] {Mms.Part._ID, Mms.Part.CONTENT_TYPE, Mms.Part.CHARSET, Mms.Part.CONTENT_LOCATION,
                        Mms.Part.CONTENT_ID, Mms.Part.TEXT}, null, null, Mms.Part._ID);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    PduPart part = new PduPart();
                    // Every part, text or not, gets its row uri, so passing the loaded body to
                    // updateParts keeps all of them.
                    part.setDataUri(Uri.parse(PART_URI + c.getLong(0)));
                    part.setContentType(c.getString(1).getBytes(StandardCharsets.US_ASCII));
                    part.setCharset(c.getInt(2));
                    if (c.getString(3) != null) {
                        part.setContentLocation(c.getString(3).getBytes(StandardCharsets.UTF_8));
                    }
                    if (c.getString(4) != null) {
                        part.setContentId(c.getString(4).getBytes(StandardCharsets.UTF_8));
                    }
                    // Only text types get their data filled in; other data stays reachable through
                    // the data uri.
                    if (isText(c.getString(1)) && c.getString(5) != null) {
                        part.setData(c.getString(5).getBytes(StandardCharsets.UTF_8));
                    }
                    pdu.body.addPart(part);
                }
            } finally {
                c.close();
            }
        }
        return pdu;
    }

    /** Text parts live in the part row's text column. */
    static boolean isText(String contentType) {
        // Exactly these three types match, ignoring case; any other, such as image/jpeg, goes to
        // the part's file.
        return "text/plain".equalsIgnoreCase(contentType) || "application/smil".equalsIgnoreCase(contentType)
                || "text/html".equalsIgnoreCase(contentType);
    }

    /**
     * persist passes the single sender as one argument, so a null sender arrives as a one-element
     * array holding null, which the inner check skips.
     */
    private static void addAll(Set<String> set, EncodedStringValue... values) {
        if (values == null) {
            return;
        }
        for (EncodedStringValue value : values) {
            if (value != null) {
                set.add(value.getString());
            }
        }
    }

    /**
     * A result of -1 means no match; persist then treats the uri as naming no box.
     */
    private static int indexOf(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }
}
