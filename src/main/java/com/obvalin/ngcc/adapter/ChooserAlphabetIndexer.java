/*
 * Maps cursor rows to alphabet sections for a fast-scroll index. setCursor walks the rows once and
 * stores each row's section in rowSections. After that, both SectionIndexer lookups read only that
 * array and never touch the cursor. The rows must be sorted by the key column, or
 * getPositionForSection gives wrong answers.
 */
package com.obvalin.ngcc.adapter;

import android.database.Cursor;
import android.widget.SectionIndexer;

/**
 * Sections of a cursor sorted by a sort key (pinyin): each row falls in the section of its key's
 * first letter, upper-cased; a key that does not start with a letter falls in the alphabet's last
 * section ('#'). The rows are read once for each cursor handed in.
 */
public class ChooserAlphabetIndexer implements SectionIndexer {
    private final int columnIndex;
    private final String[] sections;
    private final String alphabet;
    /**
     * Stays empty until setCursor runs, and is empty again for a null or closed cursor, so both
     * lookups then answer as if there were no rows.
     */
    private int[] rowSections = new int[0];

    public ChooserAlphabetIndexer(Cursor cursor, int sortedColumnIndex, String alphabet) {
        this.columnIndex = sortedColumnIndex;
        this.alphabet = alphabet;
        sections = new String[alphabet.length()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = String.valueOf(alphabet.charAt(i));
        }
        setCursor(cursor);
    }

    public void setCursor(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            rowSections = new int[0];
            return;
        }
        // The caller's cursor position is restored after the walk, so indexing does not move it.
        int position = cursor.getPosition();
        int[] rows = new int[cursor.getCount()];
        for (int i = 0; i < rows.length && cursor.moveToPosition(i); i++) {
            rows[i] = sectionOf(cursor.getString(columnIndex));
        }
        cursor.moveToPosition(position);
        rowSections = rows;
    }

    private int sectionOf(String key) {
        int other = sections.length - 1;
        if (key == null || key.trim().length() == 0) {
            return other;
        }
        char first = Character.toUpperCase(key.trim().charAt(0));
        // A letter that is not in the alphabet also gets -1 and so falls in the last section.
        // Example with alphabet "AB#": " bob" is trimmed and upper-cased to 'B', giving section 1,
        // while "7up" gives section 2.
        int index = Character.isLetter(first) ? alphabet.indexOf(first) : -1;
        return index < 0 ? other : index;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /** The first row whose section is this one or a later one; the row count when there is none. */
    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < rowSections.length; i++) {
            // Example: with rows in sections [0, 0, 2] and section 1 asked for, the first row
            // whose section is 1 or more is row 2.
            if (rowSections[i] >= section) {
                return i;
            }
        }
        return rowSections.length;
    }

    @Override
    public int getSectionForPosition(int position) {
        // An out-of-range position falls back to section 0 instead of throwing.
        if (position < 0 || position >= rowSections.length) {
            return 0;
        }
        return rowSections[position];
    }
}
