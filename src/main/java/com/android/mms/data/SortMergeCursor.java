/*
 * Merges several cursors into one whose rows are ordered by per-cursor sort columns. init drops
 * null cursors and checks the sort column arrays, then buildRows records a CursorRow (source
 * cursor and its local position) for every source row, and sortRows orders that list with a
 * comparator that moves the sources to read their values. moveToPosition maps a global index to a
 * CursorRow and moves its source, and the getters check bounds in getRow before reading from that
 * source at whatever row it points to. requery rebuilds and resorts the rows and then restores the
 * previous index.
 */
package com.android.mms.data;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Combines multiple Cursor objects and sort the result of all rows by the
 * column name(s).
 *
 */
public class SortMergeCursor implements Cursor {
    /**
     * Only the non-null cursors passed in, in argument order, as compacted by init.
     */
    private Cursor[] cursors;
    /**
     * Read inside the comparator to flip every result, including where null values are placed.
     */
    private boolean ascending = true;
    /**
     * One entry per source row in sorted order; an index into this list is this cursor's position.
     */
    private ArrayList<CursorRow> rows;
    /**
     * Keyed by the source cursor object so the comparator can find each row's column names; stays
     * empty when no sort columns are given, and sortRows then leaves the rows in build order.
     */
    private HashMap<Cursor, String[]> sortColumns;
    /**
     * Holds -1 before the first row and getCount() after the last, as set by moveToPosition.
     */
    private int position = -1;
    /**
     * When true, INTEGER values of secondsColumn in rows whose transport_type is "mms" are scaled
     * by 1000, only while comparing.
     */
    private boolean adjustMmsTimes = false;
    private String secondsColumn = null;
    /**
     * Set by close and read by isClosed and finalize.
     */
    protected boolean mClosed;


    /**
     * Leaves adjustMmsTimes false, so no scaling happens, and logs how long init took.
     */
    public SortMergeCursor(Cursor[] cursors,
                           String[][] sortColumns,
                           boolean ascending) {
              long startTime = System.currentTimeMillis();
              init(cursors, sortColumns, ascending);
              long endTime = System.currentTimeMillis();
              Log.d("SortMergeCursor", "initSortMergeCursor() elapse-time:" + (endTime-startTime) + "ms");
    }

    public SortMergeCursor(Cursor[] cursors, String[][] sortColumns, boolean ascending, boolean adjustMmsTimes, String secondsColumn) {
        this.adjustMmsTimes = adjustMmsTimes;
        // Null becomes the empty string so that secondsColumn.equals in the comparator has a
        // non-null receiver.
        if (secondsColumn == null) {
            secondsColumn = "";
        }
        this.secondsColumn = secondsColumn;
        init(cursors, sortColumns, ascending);
    }

    private void init(Cursor[] cursors,
            String[][] sortColumns,
            boolean ascending) {

		if (cursors == null) {
			throw new IllegalArgumentException("Cursor array can not be null.");
		}
		int cursorCnt = cursors.length;
		boolean hasSortColumns = sortColumns != null;
		// Every cursor index needs a sort column array at the same index; extra arrays beyond the
		// cursor count are allowed.
		if (hasSortColumns && cursorCnt > sortColumns.length) {
			throw new IllegalArgumentException("Confused sort column and cursor.");
		}

		this.sortColumns = new HashMap<Cursor, String[]>(cursorCnt);
		LinkedList<Cursor> tmp = new LinkedList<Cursor>();
		// Remove all the null cursor object.
		for (int i = 0; i < cursorCnt; i++) {
			Cursor c = cursors[i];
			if (c != null) {
				if (hasSortColumns) {
					String[] curSortColumns = sortColumns[i];
					if (curSortColumns == null) {
						// Sort columns can not be NULL.
						throw new IllegalArgumentException("Invalid sort columns.");
					}
					int sortColumnCnt = curSortColumns.length;
					for (int col = 0; col < sortColumnCnt; col++) {
						// TextUtils.isEmpty rejects both null and "" names.
						if (TextUtils.isEmpty(sortColumns[i][col])) {
							throw new IllegalArgumentException("Sort column name can not be NULL.");
						}
					}

					/* Check if each sort columns equal. */
					if (i > 0 && sortColumnCnt != sortColumns[i - 1].length) {
						throw new IllegalArgumentException("Invalid sort columns.");
					}
					// Only cursors that are non-null get an entry, so each kept cursor maps to its
					// own names.
					this.sortColumns.put(c, curSortColumns);
				}
				tmp.add(c);
			}
		}

		// The array is sized to the non-null cursors alone, so indices no longer match the
		// argument array.
		this.cursors = new Cursor[tmp.size()];
		tmp.toArray(this.cursors);

		this.ascending = ascending;
		// buildRows must run first: sortRows reorders the list that buildRows creates.
		this.buildRows();
		this.sortRows();

    }

    /**
     * Points at one source row by cursor and local position; rows holds these in merged order.
     */
    class CursorRow {
        Cursor cursor;
        int position;

        public CursorRow(Cursor cursor, int position) {
            this.cursor = cursor;
            this.position = position;
        }
    }

    private void buildRows() {
        // getCount sums the already compacted sources, giving the list's initial capacity.
        ArrayList<CursorRow> allRows = new ArrayList<CursorRow>(getCount());
        Cursor cursor;
        for (int i = 0, size = cursors.length; i < size; i++) {
            cursor = cursors[i];
            // Visits each row of every source from first to last, leaving each source past its
            // last row.
            if (cursor.moveToFirst()) {
                do {
					allRows.add(new CursorRow(cursor, cursor
							.getPosition()));
                } while (cursor.moveToNext());
            }
        }
        this.rows = allRows;
    }

    private void sortRows() {
        // Sorting happens only when sort columns were given; otherwise rows stay grouped by cursor
        // in argument order.
        if (sortColumns.size() >= 1) {
            Collections.sort(rows, new Comparator() {
                public int compare(Object arg0, Object arg1) {
                    return compareRows((CursorRow)arg0, (CursorRow)arg1);
                }

                // Compares one sort column at a time and returns at the first difference. Each
                // side moves its own source before reading because both rows may come from the
                // same cursor: for rows 0 and 2 of one cursor, the move to row 2 would otherwise
                // make row 1's read see row 2.
                public int compareRows(CursorRow row1, CursorRow row2) {
                    String[] columns1 = sortColumns.get(row1.cursor);
                    String[] columns2 = sortColumns.get(row2.cursor);

                    // The loop length comes from row1's array; init requires each array to have
                    // the same length as the array at the index before it.
                    for (int i = 0; i < columns1.length; i++) {
                        row1.cursor.moveToPosition(row1.position);
                        int columnIndex1 = row1.cursor.getColumnIndex(columns1[i]);
                        boolean isNull1 = row1.cursor.isNull(columnIndex1);

                        row2.cursor.moveToPosition(row2.position);
                        int columnIndex2 = row2.cursor.getColumnIndex(columns2[i]);
                        boolean isNull2 = row2.cursor.isNull(columnIndex2);

                        if (isNull1 && isNull2) {
                            // both null: go on with the next sort column
                        } else if (isNull1) {
                            //null is less than any value, so return -1 if
                            //ascending is true and 1 otherwise.
                            return ascending ? -1 : 1;
                        } else if (isNull2) {
                            return ascending ? 1 : -1;
                        } else {
                            //neither of the cursors are null. compare
                            //the values.
                            int type = row2.cursor.getType(columnIndex2);
                            int result = 0;
                            if (type == Cursor.FIELD_TYPE_STRING) {
                                String s2 = row2.cursor.getString(columnIndex2);
                                // Moves row1's source back because the move for row2 may have
                                // moved the same cursor.
                                row1.cursor.moveToPosition(row1.position);
                                String s1 = row1.cursor.getString(columnIndex1);
                                result = s1.compareTo(s2);
                            } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                                // When scaling applies, an MMS value of 1700 becomes 1700000, so
                                // it compares on the same scale as millisecond values from other
                                // rows.
                                long lh = row2.cursor.getLong(columnIndex2);
                                // MMS times are stored in seconds; scale them to milliseconds
                                if (adjustMmsTimes && row2.cursor.getColumnIndex("thread_id") >= 0 
                                		&& secondsColumn.equals(columns2[i])
                                		&& "mms".equals(row2.cursor.getString(row2.cursor.getColumnIndex("transport_type")))) {
                                	lh = lh * 1000;
                                }
                                
                                row1.cursor.moveToPosition(row1.position);
                                long ll = row1.cursor.getLong(columnIndex1);
                                if (adjustMmsTimes && row1.cursor.getColumnIndex("thread_id") >= 0 
                                		&& secondsColumn.equals(columns1[i])
                                		&& "mms".equals(row1.cursor.getString(row1.cursor.getColumnIndex("transport_type")))) {
                                	ll = ll * 1000;
                                }
                                // Long.compare returns the sign directly, where subtracting two
                                // longs could overflow.
                                result = Long.compare(ll, lh);
                            } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                                float fh = row2.cursor.getFloat(columnIndex2);
                                row1.cursor.moveToPosition(row1.position);
                                float fl = row1.cursor.getFloat(columnIndex1);
                                result = Float.compare(fl, fh);
                            }

                            if (result != 0) {
                                // A descending sort negates the result, so a positive comparison
                                // sorts that row first.
                                return ascending ? result : -result;
                            }
                        }
                    }
                    // Rows equal on every column return 0; Collections.sort is stable, so such
                    // rows keep build order, by cursor then by local row.
                    return 0;
                        }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        // Recomputed from the sources on each call rather than taken from rows.size().
        int count = 0;
        for (int i = 0, size = cursors.length; i < size; i++) {
            if (cursors[i] != null) {
                count += cursors[i].getCount();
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
        return this.moveToPosition(this.position + offset);
    }

    /**
     * {@inheritDoc}
     */
    public boolean moveToPosition(int position) {
        // Past the end stores the count and before the start stores -1, both returning false
        // without moving any source.
        boolean ret = false;
        int count = getCount();
        if (position >= count) {
            this.position = count;
        } else if (position < 0) {
            this.position = -1;
        } else if (position == this.position) {
            return true;
        } else {
            // With rows [(A, 1), (B, 0)], position 1 moves source B to its row 0.
            CursorRow row = rows.get(position);
            ret = row.cursor.moveToPosition(row.position);
            if (ret) {
                this.position = position;
            } else {
                // If the source cannot reach its recorded row, the position falls back to
                // before-first.
                this.position = -1;
            }
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveToFirst() {
        return this.moveToPosition(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveToLast() {
        return this.moveToPosition(getCount() - 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveToNext() {
        return this.moveToPosition(this.position + 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean moveToPrevious() {
        return this.moveToPosition(this.position - 1);
    }

    @Override
    public boolean isFirst() {
        // With no rows, isFirst and isLast are false while isBeforeFirst and isAfterLast are both
        // true.
        return getCount() > 0 && this.position == 0;
    }

    @Override
    public boolean isLast() {
        int cnt = getCount();
        return (this.position == (cnt - 1)) && (cnt != 0);
    }

    @Override
    public boolean isBeforeFirst() {
        return (getCount() == 0) || (this.position == -1);
    }

    @Override
    public boolean isAfterLast() {
        return (getCount() == 0) || (this.position == getCount());
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Strip a table name prefix from the column name
        final int periodIndex = columnName.lastIndexOf('.');
        if (periodIndex != -1) {
            columnName = columnName.substring(periodIndex + 1);
        }

        // Names come from the source chosen by getColumnNames and are matched ignoring case, so
        // "Date" finds "date".
        String columns[] = getColumnNames();
        int length = columns.length;
        for (int i = 0; i < length; i++) {
            if (columns[i].equalsIgnoreCase(columnName)) {
                return i;
            }
        }

        // The warning is logged only when there are rows.
        if (getCount() > 0) {
            Log.w("SortMergeCursor", "Unknown column " + columnName);
        }
        return -1;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        final int index = getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        }
        return index;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return getColumnNames()[columnIndex];
    }

    /**
     * Picks whose names to return: the first cursor's when there are no rows (an empty array with
     * no cursors), the first sorted row's source before the first row, the last sorted row's
     * source after the last row, and otherwise the current row's source.
     */
    public String[] getColumnNames() {
        int count = getCount();
        if (count < 1) {
            if (cursors.length > 0) {
                return cursors[0].getColumnNames();
            }
            return new String[0];
        } else {
            if (position < 0) {
                return rows.get(0).cursor.getColumnNames();
            } else if (position >= count) {
                return rows.get(count - 1).cursor.getColumnNames();
            } else {
                return rows.get(position).cursor.getColumnNames();
            }
        }
    }

    @Override
    public int getColumnCount() {
        // Returns 0 when not on a row, so getRow rejects every column index there.
        if ((position >= 0) && (position < getCount())) {
            return rows.get(position).cursor.getColumnCount();
        }
        return 0;
    }

    /**
     * Checks the row position, then the column range against the current source's column count,
     * and returns the current CursorRow; the index is passed on unchanged and means a column in
     * that source's own order.
     */
    private CursorRow getRow(int columnIndex) {
        if (position < 0) {
            throw new android.database.CursorIndexOutOfBoundsException("Before first row.");
        }
        if (position >= getCount()) {
            throw new android.database.CursorIndexOutOfBoundsException("After last row.");
        }
        int columnCount = getColumnCount();
        if (columnIndex < 0 || columnIndex >= columnCount) {
            throw new android.database.CursorIndexOutOfBoundsException(
                    "Requested column: " + columnIndex
                    + ", columns.length: " + columnCount);
        }
        return rows.get(position);
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        CursorRow row = getRow(columnIndex);
        return row.cursor.getBlob(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        CursorRow row = getRow(columnIndex);
        return row.cursor.getString(columnIndex);
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        CursorRow row = getRow(columnIndex);
        row.cursor.copyStringToBuffer(columnIndex, buffer);
    }

    @Override
    public short getShort(int columnIndex) {
        CursorRow row = getRow(columnIndex);
        return row.cursor.getShort(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        CursorRow row = getRow(columnIndex);
        return row.cursor.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        CursorRow row = getRow(columnIndex);
        return row.cursor.getLong(columnIndex);
    }

    @Override
    public float getFloat(int columnIndex) {
        CursorRow row = getRow(columnIndex);
        return row.cursor.getFloat(columnIndex);
    }

    @Override
    public double getDouble(int columnIndex) {
        CursorRow row = getRow(columnIndex);
        return row.cursor.getDouble(columnIndex);
    }

    @Override
    public int getType(int columnIndex) {
        CursorRow row = getRow(columnIndex);
        return row.cursor.getType(columnIndex);
    }

    @Override
    public boolean isNull(int columnIndex) {
        CursorRow row = getRow(columnIndex);
        return row.cursor.isNull(columnIndex);
    }

    @Override
    public void deactivate() {
        // Deactivates each source; the row list is kept.
        for (int i = 0; i < cursors.length; i++) {
            cursors[i].deactivate();
        }
    }

    @Override
    public boolean requery() {
        boolean isAllOK = true;
        for (int i = 0; i < cursors.length; i++) {
            // With &= every source is requeried even after one fails, and the result is false if
            // any failed.
            isAllOK &= cursors[i].requery();
        }
        // Rows are rebuilt and resorted because the sources' rows and values may have changed.
        this.buildRows();
        this.sortRows();

        // Restore the cursor position when requery finishes
        int oldPosition = this.position;
        // Resetting to -1 keeps moveToPosition's same-index shortcut from skipping the move; if
        // the old index is now past the end, moveToPosition stores the count and returns false,
        // and the next line turns that into -1.
        this.position = -1;
        if (!moveToPosition(oldPosition)) {
            this.position = -1;
        }

        return isAllOK;
    }

    @Override
    public void close() {
        for (int i = 0; i < cursors.length; i++) {
            // Closes every source and then marks this cursor closed.
            cursors[i].close();
        }
        mClosed = true;
    }

    @Override
    public boolean isClosed() {
        return mClosed;
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        // Each observer is registered with every source, so notifications come from the sources
        // themselves.
        for (int i = 0, size = cursors.length; i < size; i++) {
            if (cursors[i] != null) {
                cursors[i].registerContentObserver(observer);
            }
        }
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        for (int i = 0, size = cursors.length; i < size; i++) {
            if (cursors[i] != null) {
                cursors[i].unregisterContentObserver(observer);
            }
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        for (int i = 0, size = cursors.length; i < size; i++) {
            if (cursors[i] != null) {
                cursors[i].registerDataSetObserver(observer);
            }
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        for (int i = 0, size = cursors.length; i < size; i++) {
            if (cursors[i] != null) {
                cursors[i].unregisterDataSetObserver(observer);
            }
        }
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        // Notification URIs are not supported and both accessors throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri getNotificationUri() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    @Override
    protected void finalize() {
        // Closes the sources if close was never called, ignoring any exception from close.
        try {
            if (!isClosed()) {
                close();
            }
        } catch(Exception e) { /* ignore */ }
    }
	@Override
	public Bundle getExtras() {
		return Bundle.EMPTY;
	}
	@Override
	public Bundle respond(Bundle extras) {
		return Bundle.EMPTY;
	}
	@Override
	public void setExtras(Bundle extras) {
	}

}
