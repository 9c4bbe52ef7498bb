/*
 * Merges the rows of several content provider queries into one read-only Cursor ordered by a
 * timestamp column, loading each query a page at a time. Each QuerySegment copies its query
 * results into in-memory cursors and counts how many of its rows have been merged so far.
 * sortNextSegments repeatedly takes the segment whose next unmerged row has the largest timestamp
 * and pushes that segment and row onto the positions stack. Moves on the merged cursor look up
 * that record, move the segment's cursor to the row and delegate every column getter to it.
 * Callers add queries with addQuery, call executeQuery once and then nextPage for further pages;
 * cloneQuery builds a fresh copy that can reload from each segment's current boundary.
 */
package com.android.mms.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.obvalin.ngcc.utils.NLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * sort merge cursor array, show them as a single cursor
 */
public class PagedMergeCursor implements Cursor {
    /**
     * Only used to reach the ContentResolver for every segment query.
     */
    private Context context;

    /**
     * Order matters: CursorPosition.segmentIndex and the paging result maps are keyed by the index
     * into this list, so segments must not be removed or reordered after merging starts.
     */
    private List<QuerySegment> segments;
    /** remember last time sort position */
    private volatile SegmentStack<CursorPosition> positions;
    /**
     * Index into the merged order, -1 before the first move; only moveToPosition assigns it, and
     * only to a value inside 0..getCount()-1.
     */
    private int position;
    /**
     * Segment cursor holding the row at position; all column getters read from it, so its column
     * indexes are those of that segment's projection.
     */
    private Cursor currentCursor;

    /**
     * Makes executeQuery run at most once per instance, even if called again.
     */
    private boolean queried;
    /**
     * Volatile so a second nextPage caller sees a running load without taking the lock and returns
     * false at once instead of waiting.
     */
    private volatile boolean loadingPage;
    private boolean sortHintTimestamp;
    /**
     * Serialises nextPage loads; reads and the merge step synchronize on this instance instead.
     */
    private Object lock = new Object();
    /**
     * Set only by cloneQuery on the copy, which makes executeQuery load every matching row instead
     * of one page.
     */
    private boolean reloadMode;

    public PagedMergeCursor(Context context) {
        this.context = context;
        segments = new ArrayList<QuerySegment>();
        positions = new SegmentStack<CursorPosition>();
        position = -1;
    }

    /**
     * Must be called before executeQuery; sortColumn drives paging of this query while
     * timestampColumn decides its place in the merged order.
     */
    public void addQuery(String queryId, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortColumn, String timestampColumn) {
        segments.add(new QuerySegment(queryId, uri, projection, selection, selectionArgs, sortColumn, timestampColumn));
    }

    /**
     * excute the query, query each segment for limit count (or reload all in
     *            reload mode), and sort all queries
     */
    public void executeQuery(int limit) {
        // The queried flag is set before loading, so a failing first load is not retried by a
        // later call.
        if (queried) { return; }
        queried = true;
        if (reloadMode) {
            reloadSegments();
            // A limit of Integer.MAX_VALUE lets the merge consume every reloaded row instead of
            // one page.
            sortNextSegments(Integer.MAX_VALUE);
            NLog.d("PagedMergeCursor", "reload count:" + getCount());
        } else {
            // Fresh segments all report mayHaveMore, so with at least one segment this always
            // queries the first page.
            queryIfMore(limit);
        }
        // initial the currentCursor
        if (positions.size() > 0) {
            // Position 0 is the top of the stack, the row merged last; with nothing merged it
            // falls back to the first segment's cursor, which needs at least one addQuery.
            currentCursor = segments.get(positions.getFromTop(0).segmentIndex).getCursor();
        } else {
            currentCursor = segments.get(0).getCursor();
        }
    }

    /**
     * check if any segment may have more rows or still has unconsumed rows
     */
    public boolean hasMore() {
        // Rows already loaded but not yet merged count as more, since the next page can merge them
        // without querying.
        boolean hasMore = false;
        for (QuerySegment segment : segments) {
            if (segment.mayHaveMore() || segment.getRemaining() > 0) {
                hasMore = true;
                break;
            }
        }
        return hasMore;
    }

    /**
     * when enabled, timestamp values below 4294967294 are treated as
     *            seconds and scaled to milliseconds before segments are
     *            compared; otherwise the values are compared as they are
     *
     * @param enable
     */
    public void setSortHintTimestamp(boolean enable) {
        this.sortHintTimestamp = enable;
    }

    public boolean isReloadMode() {
        return reloadMode;
    }

    public boolean containQueryId(String queryId) {
        if (queryId != null) {
            for (QuerySegment segment : segments) {
                if (segment.queryId != null && segment.queryId.equals(queryId)) { return true; }
            }
        }
        return false;
    }

    /**
     * load next page cursor
     *
     * @param count
     *            paged item count
     * @return if has more take affect
     */
    public boolean nextPage(int count) {
        // A load in progress makes this return false rather than block the caller.
        if (loadingPage) { return false; }
        synchronized (lock) {
            loadingPage = true;
            try {
                // True means a page query ran; false means nothing was left, a load was running,
                // or the query threw.
                return queryIfMore(count);
            } catch (Exception e) {
                NLog.e("PagedMergeCursor", "nextPage error", e);
            } finally {
                loadingPage = false;
            }
            return false;
        }
    }

    /**
     *
     * @param reload  是否重载版本
     */
    public synchronized PagedMergeCursor cloneQuery(boolean reload) {
        // The copy gets only the query definitions of each segment, with nothing loaded, nothing
        // consumed and mayHaveMore true.
        PagedMergeCursor clone = new PagedMergeCursor(context);
        for (QuerySegment segment : segments) {
            QuerySegment segCopy = segment.copy();
            if (reload) {
                // getNextBoundary is the sort value of the last merged row, so the clone's
                // reloadSegments fetches rows with sort value at or above it; e.g. three rows
                // consumed with the third at 1000 gives where date >= 1000.
                segCopy.setReloadTimestamp(segment.getNextBoundary());
            }
            clone.segments.add(segCopy);
        }
        // getNextBoundary moved the shared segment cursors, so this puts this cursor back on the
        // row at position.
        moveToPosition(position);
        clone.reloadMode = reload;
        return clone;
    }

    private boolean queryIfMore(int count) {
        // Returning false here lets nextPage report that no page was loaded.
        if (!hasMore()) { return false; }
        queryNextSegments(count);
        return true;
    }

    /**
     * continue old cursor, query new page items, then sort with last time
     *
     * @param updateCount
     *            limit count of each segment query
     */
    private void queryNextSegments(int updateCount) {
        NLog.d("PagedMergeCursor", "queryNextSegments " + updateCount);
        // first query with limit count
        HashMap<Integer, Cursor> cacheMap = new HashMap<Integer, Cursor>();
        // Provider queries run outside the lock so readers are not blocked; results are only
        // attached under the lock further down.
        for (int i = 0; i < segments.size(); i++) {
            QuerySegment segment = segments.get(i);
            if (!segment.mayHaveMore()) {
                NLog.d("PagedMergeCursor", "queryNextSegments nomore:" + segment.getUri());
                continue;
            }
            // A segment whose unmerged rows already cover a whole page is skipped, since
            // sortNextSegments takes at most updateCount rows per call.
            if (segment.getRemaining() >= updateCount) {
                NLog.d("PagedMergeCursor", "queryNextSegments enough:" + segment.getUri());
                continue;
            }

            // need more items, use the last time sort column value
            String newSelection = "1=1";
            String newSortOrder;
            // Sorting by _id pages by key: the next page is the rows whose _id is below the last
            // loaded one, so the OFFSET is not needed.
            if (segment.isIdSort()) {
                long lastValue;
                // getLastSortValue moves the segment cursor that readers share, so the move and
                // the restore are done under the same lock as the synchronized reader methods.
                synchronized (this) {
                    lastValue = segment.getLastSortValue();
                    // put the shared segment cursor back on the row readers expect
                    if (position >= 0) {
                        moveToPosition(position);
                    }
                }
                // A zero value means nothing is loaded yet, leaving only the segment's own
                // selection.
                if (lastValue > 0) {
                    newSelection = segment.getSortColumn() + " < " + lastValue;
                }
                // The LIMIT is carried inside the sort order text, e.g. "_id DESC LIMIT 20", as
                // the query call has no separate limit argument.
                newSortOrder = segment.getSortColumn() + " DESC LIMIT " + updateCount;
            } else {
                // Other sort columns skip the rows already loaded by count; e.g. 40 loaded with a
                // page of 20 gives "date DESC LIMIT 20 OFFSET 40".
                newSortOrder = segment.getSortColumn() + " DESC LIMIT " + updateCount + " OFFSET "
                        + segment.getLoadedCount();
            }
            // concat the segment's own where case
            newSelection = DatabaseUtils.concatenateWhere(segment.getSelection(), newSelection);
            NLog.d("PagedMergeCursor", "queryNextSegments item:" + segment.getUri() + " " + newSelection + " "
                    + newSortOrder);
            Cursor cacheCursor = null;
            try {
                Cursor internalCursor = context.getContentResolver().query(
                        segment.getUri(),
                        segment.getProjection(),
                        newSelection,
                        segment.getSelectionArgs(),
                        newSortOrder);
                // The rows are copied into memory so the provider cursor can be closed immediately
                // after.
                cacheCursor = copyToMatrixCursor(internalCursor);
                internalCursor.close();
                cacheMap.put(i, cacheCursor);
            } catch (Exception e) {
                NLog.e("PagedMergeCursor", e);
                cacheMap.put(i, null);
            }
        }

        // synchronized code after query all
        synchronized (this) {
            // Kept because addCursor and the merge move segment cursors and push new entries.
            int oldPosition = position;
            for (int i = 0; i < segments.size(); i++) {
                if (cacheMap.get(i) != null) {
                    segments.get(i).addCursor(cacheMap.get(i), updateCount);
                } else if (cacheMap.containsKey(i)) {
                    // the query of this segment failed, mark it as having no more; a segment not
                    // queried this time keeps its state
                    segments.get(i).addCursor(null, -1);
                }
            }
            // Merges at most one page of rows across all segments, including rows left unmerged by
            // earlier calls.
            sortNextSegments(updateCount);
            // after load data position may change
            moveToPosition(oldPosition);
        }
    }

    /**
     * load all query all matched cursor at first
     */
    private void reloadSegments() {
        for (QuerySegment segment : segments) {
            Cursor cacheCursor = null;
            // reload from reload time or all
            if (segment.getReloadTimestamp() != -1 && segment.getReloadTimestamp() != 0) {
                String newSelection = segment.getSortColumn() + " >= " + segment.getReloadTimestamp();
                // concat the segment's own where case
                newSelection = DatabaseUtils.concatenateWhere(segment.getSelection(), newSelection);
                NLog.d("PagedMergeCursor", "reloadSegments where:" + newSelection + " " + segment.getUri());
                String newSortOrder = segment.getSortColumn() + " DESC";
                try {
                    Cursor internalCursor = context.getContentResolver().query(
                            segment.getUri(),
                            segment.getProjection(),
                            newSelection,
                            segment.getSelectionArgs(),
                            newSortOrder);
                    cacheCursor = copyToMatrixCursor(internalCursor);
                    internalCursor.close();
                } catch (Exception e) {
                    NLog.e("PagedMergeCursor", e);
                }
                // Passing the row count as the limit marks a non-empty result as possibly having
                // more; a failed query passes null and stops paging this segment.
                segment.addCursor(cacheCursor, cacheCursor == null ? -1 : cacheCursor.getCount());
            } else {
                NLog.d("PagedMergeCursor", "reloadSegments all " + segment.getUri());
                try {
                    Cursor internalCursor = context.getContentResolver().query(
                            segment.getUri(),
                            segment.getProjection(),
                            segment.getSelection(),
                            segment.getSelectionArgs(),
                            segment.getSortColumn() + " DESC");
                    cacheCursor = copyToMatrixCursor(internalCursor);
                    internalCursor.close();
                } catch (Exception e) {
                    NLog.e("PagedMergeCursor", e);
                }
                // With a limit of -1 a count can never match, so this segment is marked as having
                // no more rows after the full load.
                segment.addCursor(cacheCursor, -1);
            }
        }
    }

    private Cursor copyToMatrixCursor(Cursor cacheCursor) {
        // Returns null for a missing or closed cursor; callers treat that the same as a failed
        // query.
        if (cacheCursor == null || cacheCursor.isClosed()) { return null; }
        Cursor matrixCursor;
        String[] columns = cacheCursor.getColumnNames();
        MatrixCursor newCursor = new MatrixCursor(columns);
        while (cacheCursor.moveToNext()) {
            ArrayList<Object> newRow = new ArrayList<Object>();
            for (int i = 0; i < columns.length; i++) {
                // Each value is copied with a getter of its stored type so blobs, integers and
                // floats keep their type; FIELD_TYPE_NULL becomes a null cell.
                int colType = cacheCursor.getType(i);
                if (colType == Cursor.FIELD_TYPE_BLOB) {
                    newRow.add(cacheCursor.getBlob(i));
                } else if (colType == Cursor.FIELD_TYPE_FLOAT) {
                    newRow.add(Double.valueOf(cacheCursor.getDouble(i)));
                } else if (colType == Cursor.FIELD_TYPE_INTEGER) {
                    newRow.add(Long.valueOf(cacheCursor.getLong(i)));
                } else if (colType == Cursor.FIELD_TYPE_STRING) {
                    newRow.add(cacheCursor.getString(i));
                } else {
                    newRow.add(null);
                }
            }
            newCursor.addRow(newRow.toArray());
        }
        matrixCursor = newCursor;
        return matrixCursor;
    }

    /**
     * load next page items from each segment, sort them with merge sort
     */
    private void sortNextSegments(int updateCount) {
        // begin from last position, since old position is all smaller than new page.
        int sorted = 0;
        // Stops after updateCount picks or when no segment has an unmerged row left.
        while (updateCount > sorted) {
            int pickSegmentIndex = -1;
            long pickMark = 0;
            for (int i = 0; i < segments.size(); i++) {
                QuerySegment segment = segments.get(i);
                // seekToConsumed moves the segment cursor to its first unmerged row so getSortKey
                // can read it.
                if (segment.seekToConsumed()) {
                    long value = segment.getSortKey(sortHintTimestamp);
                    // Strict comparison keeps the lower segment index on ties; since pickMark
                    // starts at 0, a row with a key of zero or below is never picked.
                    if (value > pickMark) {
                        pickMark = value;
                        pickSegmentIndex = i;
                    }
                }
            }
            if (pickSegmentIndex == -1) {
                break;
            }
            QuerySegment pickSegment = segments.get(pickSegmentIndex);
            // Records the picked row's index in its segment before advance moves past it; later
            // pushes take the lower merged positions.
            positions.push(new CursorPosition(pickSegmentIndex, pickSegment.getConsumed()));
            pickSegment.advance();
            sorted++;
        }
        NLog.d("PagedMergeCursor", "sortNextSegments count:" + updateCount + " sort:" + sorted);
    }

    /**
     * Maps one merged row to the segment that owns it and the row index inside that segment's
     * cursor.
     */
    class CursorPosition {
        protected int segmentIndex;
        protected int rowIndex;
        public CursorPosition(int si, int ri) {
            segmentIndex = si;
            rowIndex = ri;
        }
    }

    @Override
    public synchronized int getCount() {
        // Counts merged rows only; loaded rows still waiting to be merged are not visible.
        return positions.size();
    }

    @Override
    public synchronized int getPosition() {
        return position;
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(position + offset);
    }

    @Override
    public synchronized boolean moveToPosition(int pos) {
        // An out-of-range target returns false and leaves position and currentCursor unchanged.
        if (pos >= 0 && pos < positions.size()) {
            position = pos;
            CursorPosition seek = positions.getFromTop(pos);
            currentCursor = segments.get(seek.segmentIndex).getCursor();
            // Moving the shared segment cursor here is what makes the column getters below read
            // the chosen row.
            return currentCursor.moveToPosition(seek.rowIndex);
        }
        return false;
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    @Override
    public synchronized boolean isFirst() {
        return position == 0;
    }

    @Override
    public synchronized boolean isLast() {
        return position == getCount() - 1;
    }

    @Override
    public synchronized boolean isBeforeFirst() {
        return position == -1;
    }

    @Override
    public synchronized boolean isAfterLast() {
        return position == getCount();
    }

    @Override
    public synchronized int getColumnIndex(String columnName) {
        return currentCursor.getColumnIndex(columnName);
    }

    @Override
    public synchronized int getColumnIndexOrThrow(String columnName) {
        return currentCursor.getColumnIndexOrThrow(columnName);
    }

    @Override
    public synchronized String getColumnName(int columnIndex) {
        return currentCursor.getColumnName(columnIndex);
    }

    @Override
    public synchronized String[] getColumnNames() {
        return currentCursor.getColumnNames();
    }

    @Override
    public synchronized int getColumnCount() {
        return currentCursor.getColumnCount();
    }

    @Override
    public synchronized byte[] getBlob(int columnIndex) {
        return currentCursor.getBlob(columnIndex);
    }

    @Override
    public synchronized String getString(int columnIndex) {
        return currentCursor.getString(columnIndex);
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
    }

    @Override
    public synchronized short getShort(int columnIndex) {
        return currentCursor.getShort(columnIndex);
    }

    @Override
    public synchronized int getInt(int columnIndex) {
        return currentCursor.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        return currentCursor.getLong(columnIndex);
    }

    @Override
    public synchronized float getFloat(int columnIndex) {
        return currentCursor.getFloat(columnIndex);
    }

    @Override
    public synchronized double getDouble(int columnIndex) {
        return currentCursor.getDouble(columnIndex);
    }

    @Override
    public synchronized int getType(int columnIndex) {
        return currentCursor.getType(columnIndex);
    }

    @Override
    public synchronized boolean isNull(int columnIndex) {
        return currentCursor.isNull(columnIndex);
    }

    @Override
    public void deactivate() {
    }

    @Override
    public boolean requery() {
        return false;
    }

    /**
     * Closes every segment cursor; the merged cursor keeps no other resources.
     */
    @Override
    public void close() {
        for (QuerySegment segment : segments) {
            if (segment != null && segment.getCursor() != null) {
                segment.getCursor().close();
            }
        }
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
    }

    @Override
    public Uri getNotificationUri() {
        return null;
    }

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

    /**
     * Append-only list read from its end: after pushing a, b and c, getFromTop(0) is c and
     * getFromTop(2) is a.
     */
    static class SegmentStack<T> {
        private List<T> items;

        public SegmentStack() {
            items = new ArrayList<T>();
        }

        public void push(T item) {
            items.add(item);
        }

        public T getFromTop(int index) {
            return items.get(items.size() - 1 - index);
        }

        public int size() {
            return items.size();
        }

    }

    /**
     * cache each query result and merge sort result
     */
    static class QuerySegment {
        /**
         * Number of rows at the start of segmentCursor already merged into the positions stack.
         */
        private int consumed;
        /**
         * Taken from the latest page added; used for boundaries and _id paging, while the merge
         * order uses timestampColumnIndex.
         */
        private int sortColumnIndex;
        private boolean mayHaveMore;
        /** timestamp column index for multi page time compare */
        private int timestampColumnIndex;
        /**
         * Zero unless cloneQuery set a boundary; reloadSegments then reads it as load everything.
         */
        private long reloadTimestamp;
        /**
         * Holds every page loaded for this segment, appended in load order, so row indexes of
         * earlier pages stay valid.
         */
        private Cursor segmentCursor;
        private String queryId;
        private Uri uri;
        private String[] projection;
        private String selection;
        private String[] selectionArgs;
        private String sortColumn;
        private String timestampColumn;

        public QuerySegment(String id, Uri fromUri, String[] from, String where, String[] previouse,
                String sort, String timestamp) {
            queryId = id;
            uri = fromUri;
            projection = from;
            selection = where;
            selectionArgs = previouse;
            sortColumn = sort;
            timestampColumn = timestamp;
            consumed = 0;
            mayHaveMore = true;
        }

        /**
         * add new cursor from query, remember the sort column index
         *
         * @param newCursor
         * @param limitCount
         */
        public void addCursor(Cursor newCursor, int limitCount) {
            if (newCursor == null) {
                // no result cursor, stop paging this segment
                mayHaveMore = false;
                NLog.w("PagedMergeCursor", "addCursor null mUri:" + uri);
            } else {
                // A full page means more rows may follow; e.g. a LIMIT 20 query returning 20 keeps
                // paging, one returning 7 stops.
                mayHaveMore = newCursor.getCount() == limitCount;
                if (segmentCursor == null) {
                    List<Cursor> cursors = new ArrayList<Cursor>();
                    cursors.add(newCursor);
                    segmentCursor = new SegmentCursor(cursors);
                } else {
                    ((SegmentCursor) segmentCursor).append(newCursor);
                }
                sortColumnIndex = newCursor.getColumnIndex(sortColumn);
                timestampColumnIndex = newCursor.getColumnIndex(timestampColumn);
                NLog.d("PagedMergeCursor", "addCursor count " + newCursor.getCount() + "mUri:" + uri);
            }
        }

        public Uri getUri() {
            return uri;
        }

        public String[] getProjection() {
            return projection;
        }

        public String getSelection() {
            return selection;
        }

        public String[] getSelectionArgs() {
            return selectionArgs;
        }

        public String getSortColumn() {
            return sortColumn;
        }

        /**
         * Only the exact column name _id selects paging by key.
         */
        public boolean isIdSort() {
            return "_id".equals(sortColumn);
        }

        public QuerySegment copy() {
            // Copies only the query definition; cursor, consumed count and reload timestamp start
            // fresh.
            return new QuerySegment(queryId, uri, projection, selection, selectionArgs, sortColumn, timestampColumn);
        }

        public boolean mayHaveMore() {
            return mayHaveMore;
        }

        public int getRemaining() {
            // Rows loaded but not yet merged; zero before the first page.
            if (segmentCursor == null) { return 0; }
            return segmentCursor.getCount() - consumed;
        }

        public int getLoadedCount() {
            return segmentCursor == null ? 0 : segmentCursor.getCount();
        }

        /**
         * get last query result for next query
         */
        public long getNextBoundary() {
            if (segmentCursor != null && getLoadedCount() > 0) {
                if (mayHaveMore() || getRemaining() > 0) {
                    // With rows consumed the boundary is the sort value of the last merged row, so
                    // a reload with >= includes it.
                    if (consumed > 0 && segmentCursor.moveToPosition(consumed - 1)) {
                        return segmentCursor.getLong(sortColumnIndex);
                    } else if (consumed == 0 && segmentCursor.moveToPosition(0)) {
                        // With nothing merged, one is added to the first row's value so the >=
                        // filter still includes that row.
                        return segmentCursor.getLong(sortColumnIndex) + 1;
                    }
                } else {
                    // Everything loaded was merged and no more rows exist, which reloadSegments
                    // reads as load everything.
                    return -1;
                }
            }
            if (reloadTimestamp > 0) { return reloadTimestamp; }
            return 0;
        }

        /**
         * sort column value of the last loaded row, or zero if nothing is
         * loaded
         */
        public long getLastSortValue() {
            // Leaves the segment cursor on its last row, so callers must move it back afterwards.
            if (segmentCursor != null && segmentCursor.moveToLast()) {
                return segmentCursor.getLong(sortColumnIndex);
            }
            return 0;
        }

        public long getReloadTimestamp() {
            return reloadTimestamp;
        }

        /**
         * set reload mode timestamp as filter condition
         *
         * @param reloadTimestamp
         */
        public void setReloadTimestamp(long reloadTimestamp) {
            this.reloadTimestamp = reloadTimestamp;
        }

        /**
         * compare timestamp column value for merge sorting
         *
         * @param sortHintTimestamp
         *            if segment cursor's timestamp column is with unit second,
         *            set this to true; if both second and million second
         *            exists, for pick out second cursor, should turn this
         *            to false
         */
        public long getSortKey(boolean sortHintTimestamp) {
            long timestamp = segmentCursor.getLong(timestampColumnIndex);
            // Scaling by 1000 lets second-based and millisecond-based segments compare on one
            // scale; e.g. 1700000000 becomes 1700000000000.
            if (sortHintTimestamp && timestamp < Integer.MAX_VALUE * 2L) { return timestamp * 1000; }
            return timestamp;
        }

        public boolean seekToConsumed() {
            // Leaves the segment cursor on row consumed, the precondition for getSortKey.
            if (getRemaining() > 0) { return segmentCursor.moveToPosition(consumed); }
            return false;
        }

        public int getConsumed() {
            return consumed;
        }

        public void advance() {
            // Called only after the row at consumed has been pushed onto the positions stack.
            consumed++;
        }

        public Cursor getCursor() {
            return segmentCursor;
        }
    }
}
