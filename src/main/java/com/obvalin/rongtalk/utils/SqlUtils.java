/*
 * Builds SQL WHERE fragments as plain strings: OR chains of PHONE_NUMBERS_EQUAL tests on national
 * and international forms, OR chains of column equality, and a LIMIT suffix. It also converts a
 * selection-args array to international numbers. Values are single-quoted after escapeSqlValue
 * doubles their quotes. Column names are inserted exactly as passed.
 */
package com.obvalin.rongtalk.utils;

import com.obvalin.sdk.utils.NgccTextUtils;

public class SqlUtils
{
    // escape single quotes for use inside a quoted sql literal
    private static String escapeSqlValue(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Each number adds two tests on the number column, national and international. Two numbers
     * therefore yield four PHONE_NUMBERS_EQUAL calls joined by OR. An empty argument list gives an
     * empty string.
     */
    public static String queryOrForTelephone(String... numbers)
    {
        StringBuffer sb = new StringBuffer();
        for (String number : numbers)
        {
            String nationNum = NgccTextUtils.getNationalNumber(number);
            String inter = NgccTextUtils.getInternationalNumber(number);
            // The OR separator goes only between entries, because the buffer is empty until the
            // first number is appended.
            if (sb.length() > 0)
            {
                sb.append(" OR ");
            }
            sb.append(" PHONE_NUMBERS_EQUAL(number, '" + escapeSqlValue(nationNum) + "', 0) OR PHONE_NUMBERS_EQUAL(number, '" + escapeSqlValue(inter) + "', 0) ");
        }
        return sb.toString();
    }


    /**
     * Builds the same fragment as queryOrForTelephone but tests colName instead of number.
     */
    public static String queryOrForNumberWithColName(String colName, String... numbers)
    {
        StringBuffer sb = new StringBuffer();
        for (String number : numbers)
        {
            String nationNum = NgccTextUtils.getNationalNumber(number);
            String inter = NgccTextUtils.getInternationalNumber(number);
            if (sb.length() > 0)
            {
                sb.append(" OR ");
            }
            sb.append(" PHONE_NUMBERS_EQUAL(" + colName + ", '" + escapeSqlValue(nationNum) + "', 0) OR PHONE_NUMBERS_EQUAL(" + colName + ", '" + escapeSqlValue(inter) + "', 0) ");
        }
        return sb.toString();
    }

    /**
     * For example, queryOr("id", "a", "b") gives id = 'a' OR id = 'b'. Null or empty tokens give
     * an empty string.
     */
    public static String queryOr(String colName, String... tokens)
    {
        StringBuffer sb = new StringBuffer();

        if (tokens != null && tokens.length > 0)
        {
            for (String token : tokens)
            {
                if (sb.length() > 0)
                {
                    sb.append(" OR ");
                }
                sb.append(colName + " = '" + escapeSqlValue(token) + "'");
            }
        }
        return  sb.toString();
    }

    public static String appendLimit(String sql, int limit)
    {
        // Zero or negative limits leave the SQL unchanged; appendLimit(sql, 20) appends " LIMIT
        // 20".
        if (limit > 0)
        {
            sql += " LIMIT " + limit;
        }
        return sql;
    }

    public static String[] convertToInternationalNumber(String... selectionArgs)
    {
        String[] result = null;

        if (selectionArgs == null)
        {
            return null;
        }

        //以逗号作为phonenumber的分隔符
        result = new String[selectionArgs.length];
        for (int i = 0; i < selectionArgs.length; i++)
        {
            // Entries containing a comma are treated as several numbers and copied unchanged.
            // Every other entry, including null, goes through getInternationalNumber.
            if (selectionArgs[i] != null && selectionArgs[i].contains(","))
            {
                result[i] = selectionArgs[i];
                continue;
            }

            result[i] = NgccTextUtils.getInternationalNumber(selectionArgs[i]);
        }
        return result;
    }
}
