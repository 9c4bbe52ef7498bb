/*
 * Static helpers for contacts and numbers: quoted SQL IN lists, contact-name cleanup,
 * letter-to-keypad-digit mapping, checks for digit-only and mobile-style numbers, clipboard copy
 * and UTF-8 byte counts. convertToNumber relies on getDialpadIndex, which indexes DIALPAD_LETTERS
 * by a letter's offset from 'a' or 'A'. isNormalNumber runs its checks on the value returned by
 * NgccTextUtils.getNationalNumber.
 */
package com.obvalin.rongtalk.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.sdk.utils.NgccTextUtils;

import java.io.UnsupportedEncodingException;

public class RongTalkUtils
{

    /**
     * Holds 26 entries, one per letter a to z in order, each the keypad digit for that letter. For
     * example, 'c' is offset 2 and gives '2', and 's' is offset 18 and gives '7'.
     */
    private static final char[] DIALPAD_LETTERS = {'2', '2', '2', '3', '3', '3', '4', '4', '4', '5', '5', '5', '6', '6', '6', '7', '7', '7', '7', '8',
            '8', '8', '9', '9', '9', '9'};

    // escape single quotes for use inside a quoted sql literal
    private static String escapeSqlValue(String value)
    {
        // Doubles each single quote, so it's becomes it''s. A null value stays null and is
        // appended as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    // generate the in clause string for sql query
    public static String makeInClauseString(String[] selectionArgs)
    {
        StringBuilder sb = new StringBuilder();
        // With null or empty input the result is ('nothing'), which keeps an IN clause
        // syntactically valid and matches only the literal value nothing.
        String result = "('nothing')";

        if (selectionArgs != null && selectionArgs.length > 0)
        {
            sb.append('(');
            for (String arg : selectionArgs)
            {
                sb.append("'");
                sb.append(escapeSqlValue(arg));
                sb.append("'");
                sb.append(',');
            }
            // Removes the trailing comma, so {"a","b"} yields ('a','b').
            sb.deleteCharAt(sb.length() - 1);
            sb.append(")");
            result = sb.toString();
            sb.setLength(0);
        }
        return result;
    }

    /**
     *
     * This function returns true if param is [a-zA-Z0-9]
     */
    public static boolean isAlphaOrDigit(Character ch)
    {
        // ASCII of 'a'...'z' from 97 to 122, 'A'...'Z' from 65 to 90, '0'...'9' from 48 to 57
        return ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ('0' <= ch && ch <= '9');
    }

    /**
     * Replaces every character that is not a letter, digit, space character or apostrophe with a
     * space, then trims and collapses runs of spaces. For example, "  Ann-Marie!! " becomes "Ann
     * Marie". Null, empty or all-punctuation input such as "--" returns null.
     */
    public static String getContactName(String name)
    {
        String result = null;

        if (!TextUtils.isEmpty(name))
        {
            name = name.trim();

            final int length = name.length();
            final StringBuilder sb = new StringBuilder();

            for (int i = 0; i < length; i++)
            {
                final Character curChar = name.charAt(i);

                if (Character.isLetterOrDigit(curChar) || Character.isSpaceChar(curChar) || curChar == '\'')
                {
                    sb.append(curChar);
                }
                else
                {
                    sb.append(" ");
                }
            }

            name = sb.toString().trim();
            // Only runs of the ordinary space are collapsed; other Unicode space characters kept
            // by the loop remain as they are.
            name = name.replaceAll(" +", " ");

            if (!TextUtils.isEmpty(name))
            {
                result = name;
            }
        }

        return result;
    }

    // same as makeInClauseString
    public static String isAlphaOrDigit(String[] selectionArgs)
    {
        StringBuilder sb = new StringBuilder();
        String result = "('nothing')";

        if (selectionArgs != null && selectionArgs.length > 0)
        {
            sb.append('(');
            for (String arg : selectionArgs)
            {
                sb.append("'");
                sb.append(escapeSqlValue(arg));
                sb.append("'");
                sb.append(',');
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append(")");
            result = sb.toString();
            sb.setLength(0);
        }
        return result;
    }

    /**
     * Converts each character to its dialpad digit, other characters become a space
     */
    public static String convertToNumber(String number)
    {
        // Null or empty input yields null rather than an empty string.
        if (TextUtils.isEmpty(number))
        {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        byte index;
        for (int i = 0; i < number.length(); i++)
        {
            index = getDialpadIndex(number.charAt(i));
            if (-1 != index)
            {
                // The byte goes through append(int), so the digit is written as decimal text. For
                // example, "Call-me1" gives "2255 631": the '-' becomes a space and '1' stays 1.
                sb.append(index);
            }
            else
            {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the dialpad digit of a character, or -1 if there is none
     */
    public static byte getDialpadIndex(char ch)
    {
        // Digits map to their own value, so '7' gives 7. Both letter cases share the table, so 'k'
        // and 'K' each give 5.
        if (ch >= '0' && ch <= '9')
        {
            // digit, just put it into the tmp buff
            return (byte) (ch - '0');
        }
        else if (ch >= 'a' && ch <= 'z')
        {
            // alphabet, convert it to numeric code defined by ITUT keypad, lower case
            return (byte) (DIALPAD_LETTERS[ch - 'a'] - '0');
        }
        else if (ch >= 'A' && ch <= 'Z')
        {
            // alphabet, convert it to numeric code defined by ITUT keypad, upper case
            return (byte) (DIALPAD_LETTERS[ch - 'A'] - '0');
        }
        // Any other character, including non-ASCII letters and punctuation, gives -1.
        return -1;
    }

    public static boolean isNumeric(String number)
    {
        if (TextUtils.isEmpty(number))
        {
            return false;
        }

        for (int i = number.length() - 1; i >= 0; i--)
        {
            // Character.isDigit also accepts non-ASCII Unicode digits, not only 0 to 9.
            if (!Character.isDigit(number.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    public static boolean isNormalNumber(String number)
    {
        if (TextUtils.isEmpty(number))
        {
            return false;
        }

        number = NgccTextUtils.getNationalNumber(number);

        // 如果是手机号
        boolean isMobile = false;
        // Looks at the eleventh character from the end, which must be '1', followed by a digit
        // from 3 to 8. For 13812345678 those characters are '1' and '3', so it counts as mobile.
        // Any number shorter than 11 characters fails here.
        if (number.length() >= 11
                && (number.charAt(number.length() - 11) == '1' &&
                (number.charAt(number.length() - 11 + 1) >= '3' && number.charAt(number.length() - 11 + 1) <= '8')))
        {
            isMobile = true;
        }

        if (!isMobile)
        {
            return false;
        }

        // 如果是12520开头的
        if (number.startsWith("12520"))
        {
            // Accepted before the prefix and length checks below, so a 12520 number passing the
            // mobile test is returned true even if longer than 15 characters.
            return true;
        }

        // CMPP等
        if (number.startsWith("106")
                || number.startsWith("10086")
                || number.startsWith("10010")
                || number.startsWith("10000")
                || number.length() > 15
                || number.length() < 6)
        {
            // Rejects numbers starting with 106, 10086, 10010 or 10000, and any longer than 15
            // characters.
            return false;
        }

        return isMobile;
    }

    public static void copyText(Context context, CharSequence text)
    {
        if (context == null)
        {
            NLog.i("RongTalkUtils", "context is null");
            return;
        }

        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null)
        {
            NLog.i("RongTalkUtils", "ClipboardManager is null");
            return;
        }
        // Puts a plain-text clip with a null label on the primary clipboard, replacing its current
        // content.
        android.content.ClipData c = android.content.ClipData.newPlainText(null, text);
        cm.setPrimaryClip(c);
    }

    public static int getUTF8Length(String text)
    {
        int length = 0;
        if (!TextUtils.isEmpty(text))
        {
            try
            {
                // Counts encoded bytes, so "a中" gives 1 + 3 = 4. Null or empty text, or an
                // encoding exception, leaves the result at 0.
                byte[] bytes = text.getBytes("UTF-8");
                length = bytes.length;
            }
            catch (UnsupportedEncodingException e)
            {
                NLog.e("RongTalkUtils", e);
            }

        }

        return length;
    }

}
