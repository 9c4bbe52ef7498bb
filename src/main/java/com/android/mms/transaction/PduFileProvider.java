package com.android.mms.transaction;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the PDUs of the MMS being sent, read-only, to the platform's MMS service, which the
 * system lets read the uri given to SmsManager.sendMultimediaMessage.
 */
public class PduFileProvider extends ContentProvider {

    static Uri getUri(Context context, long id) {
        // The authority is the package name plus ".pdu" and has to equal the authority this
        // provider is declared under.
        return Uri.parse("content://" + context.getPackageName() + ".pdu/" + id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored. A last segment that isn't a number throws NumberFormatException,
        // and a file not yet written or already deleted by sendDone makes open throw
        // FileNotFoundException.
        File file = TransactionService.pduFile(getContext(), Long.parseLong(uri.getLastPathSegment()));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri reports the MMS PDU type, whether or not its file exists.
        return "application/vnd.wap.mms-message";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
