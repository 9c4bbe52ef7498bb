/*
 * Presents a list of cursors as one cursor whose rows are the segments' rows laid end to end, in
 * list order. Every move, relative or absolute, goes through moveToPosition, which walks the list
 * adding up segment counts to find the segment holding the requested global row, makes that
 * segment current and moves it to the matching local row. Column getters then read from that
 * current segment. Null list entries are skipped both when counting and when locating rows. Counts
 * are recomputed from the segments on each call, so cursors added with append take part in later
 * moves.
 */
package com.android.mms.data;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

/**
 * Combines multiple Cursor objects and moves therebetween.
 *
 */
public class SegmentCursor implements Cursor {

    /**
     * The segment that every column read goes to; it starts as the list's first element and is
     * chosen again by each moveToPosition, becoming null when no segment covers the requested row.
     */
    private Cursor currentCursor;
    /**
     * The caller's list is stored as given, so append adds to that same list.
     */
    private List<Cursor> cursors;
    /**
     * This is the row index across all segments, and -1 before the first row. When no segment
     * covers a requested row, the value becomes the total count.
     */
    private int position = -1;

    /**
     * The list must not be empty: get(0) throws IndexOutOfBoundsException on an empty list, and
     * makes the first entry current before any move.
     */
    public SegmentCursor(List<Cursor> cursors) {
        this.cursors = cursors;
        currentCursor = cursors.get(0);
    }

    /**
     * The added cursor's rows come after all earlier segments; the stored position is not changed,
     * and the new rows are seen at the next getCount or move, which walk the list again.
     */
    public void append(Cursor cursor) {
        cursors.add(cursor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        int count = 0;
        // Sums the counts of the non-null segments; segments with 3 rows, null and 2 rows give 5.
        for (int i = 0, size = cursors.size(); i < size; i++) {
            if (cursors.get(i) != null) {
                count += cursors.get(i).getCount();
            }
        }
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPosition() {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean move(int offset) {
        // The offset is applied to the stored global position, not to the current segment's local
        // row.
        return moveToPosition(position + offset);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveToPosition(int position) {
        // Cleared first so it stays null when the loop finds no segment for the row.
        currentCursor = null;
        int pos = 0;
        for (int i = 0, size = cursors.size(); i < size; i++) {
            if (cursors.get(i) != null) {
                // A row belongs to the first segment whose end exceeds it; with segments of 3 and
                // 2 rows, position 4 fails the first test (4 < 3), pos becomes 3, matches the
                // second (4 < 5) and gives local row 4 - 3 = 1.
                if (position < pos + cursors.get(i).getCount()) {
                    currentCursor = cursors.get(i);
                    break;
                }
                pos += cursors.get(i).getCount();
            }
        }
        // A negative position falls into the first non-null segment with a negative local row.
        // this.position is stored before the inner move, so it changes even when that move returns
        // false. Past the end no segment matches, and position is set to the total count.
        if (currentCursor != null) {
            this.position = position;
            return currentCursor.moveToPosition(position - pos);
        }
        this.position = pos;
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveToNext() {
        // From the initial -1 this moves to global row 0, so a loop of moveToNext calls starts at
        // the first row.
        return moveToPosition(position + 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFirst() {
        return position == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLast() {
        // Compares the stored global position with the total count recomputed from the segments.
        return position == getCount() - 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBeforeFirst() {
        return position == -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAfterLast() {
        // True once a move past the end has stored the total count as the position.
        return position == getCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnIndex(String columnName) {
        // Column lookups go to the current segment, so their results follow whichever segment the
        // last move selected.
        return currentCursor.getColumnIndex(columnName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnIndexOrThrow(String columnName)
            throws IllegalArgumentException {
        return currentCursor.getColumnIndexOrThrow(columnName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnName(int columnIndex) {
        return currentCursor.getColumnName(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getString(int columnIndex) {
        return currentCursor.getString(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getShort(int columnIndex) {
        return currentCursor.getShort(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInt(int columnIndex) {
        return currentCursor.getInt(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLong(int columnIndex) {
        return currentCursor.getLong(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getFloat(int columnIndex) {
        return currentCursor.getFloat(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getDouble(int columnIndex) {
        return currentCursor.getDouble(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getType(int columnIndex) {
        return currentCursor.getType(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNull(int columnIndex) {
        return currentCursor.isNull(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deactivate() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean requery() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getBlob(int columnIndex) {
        return currentCursor.getBlob(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getColumnNames() {
        // Returns an empty array instead of delegating when no segment is current, as after moving
        // past the last row.
        return currentCursor != null ? currentCursor.getColumnNames() : new String[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount() {
        return currentCursor.getColumnCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // Closes each non-null segment, including those added with append.
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isClosed() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerContentObserver(ContentObserver observer) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterContentObserver(ContentObserver observer) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Uri getNotificationUri() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }
	@Override
	public Bundle getExtras() {
		return null;
	}
	@Override
	public Bundle respond(Bundle extras) {
		return null;
	}
	@Override
	public void setExtras(Bundle extras) {
	}

}
