/*
 * Chooses DateUtils flags from how far back the time lies, then formats once. Every format leaves
 * out noon/midnight words and abbreviates names, and the full variant always shows date, time and
 * year.
 */
package com.android.mms.ui;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

/**
 * Message time stamps as the chat rows show them.
 */
public class MessageUtils {

    /**
     * The clock time for a message of today, the date for one of this year, the date with its
     * year before that.
     */
    public static String formatTimeStampString(Context context, long when) {
        return formatTimeStampString(context, when, false);
    }

    /** Date and time, always with the year. */
    public static String fullFormatTimeStampString(Context context, long when) {
        return formatTimeStampString(context, when, true);
    }

    private static String formatTimeStampString(Context context, long when, boolean fullFormat) {
        int flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL;
        if (fullFormat) {
            flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        } else if (DateUtils.isToday(when)) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        } else {
            Calendar now = Calendar.getInstance();
            Calendar then = Calendar.getInstance();
            then.setTimeInMillis(when);
            // Outside today, both date and time are shown, with the year added only when the
            // calendar year differs: a stamp from last December shows its year, one from earlier
            // this year does not.
            flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
            if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
                flags |= DateUtils.FORMAT_SHOW_YEAR;
            }
        }
        return DateUtils.formatDateTime(context, when, flags);
    }
}
