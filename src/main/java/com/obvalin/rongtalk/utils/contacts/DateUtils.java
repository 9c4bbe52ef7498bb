/*
 * Shows a contact event's stored date in the user's locale. The text's leading dashes decide
 * between a no-year format and the long date format.
 */
package com.obvalin.rongtalk.utils.contacts;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * A contact event's date ("yyyy-MM-dd", or "--MM-dd" without a year) in the user's date
     * format; text in another form is returned as it is.
     */
    public static String formatDate(Context context, String date) {
        if (date == null) {
            return null;
        }
        boolean noYear = date.startsWith("--");
        try {
            // Parsing "--05-17" leaves the year at 1970, and the date is shown with no year, e.g.
            // May 17 in English. The dash check runs on the untrimmed text, so spaces before "--"
            // pick the full pattern, which fails and returns the text unchanged.
            Date parsed = new SimpleDateFormat(noYear ? "--MM-dd" : "yyyy-MM-dd", Locale.US).parse(date.trim());
            if (noYear) {
                return android.text.format.DateUtils.formatDateTime(context, parsed.getTime(),
                        android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_NO_YEAR);
            }
            return DateFormat.getLongDateFormat(context).format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }
}
