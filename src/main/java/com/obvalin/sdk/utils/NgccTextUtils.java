/*
 * Converts and compares phone numbers by normalising them first. trimPhoneNumber strips separators
 * and a leading +86. getNationalNumber also removes a tel: or sip: scheme, a sip host, and the
 * 0086 or bare 86 prefixes. The other methods all compare or test against the national form.
 */
package com.obvalin.sdk.utils;

import android.text.TextUtils;

/**
 * Phone number forms used across the app. Numbers are Chinese unless they carry another country
 * code: the national form has no "+86", the international form is "+86" followed by the national
 * number. Strings that are not numbers, such as group uris, pass through unchanged.
 */
public class NgccTextUtils {

    private static final String COUNTRY_CODE = "+86";

    /**
     * Removes spaces, '-' and brackets and a leading "+86".
     */
    public static String trimPhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        // This strips separators first, so "+86 (138) 1234-5678" becomes "+8613812345678", and
        // then "13812345678" once the prefix is removed.
        String s = number.replaceAll("[\\s\\-()]", "");
        if (s.startsWith(COUNTRY_CODE)) {
            s = s.substring(COUNTRY_CODE.length());
        }
        return s;
    }

    /**
     * "+8613812345678", "008613812345678", "8613812345678", "tel:+86 138-1234-5678" and
     * "sip:+8613812345678@ims" all give "13812345678". Null gives "".
     */
    public static String getNationalNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        String s = number.trim();
        if (s.startsWith("tel:")) {
            s = s.substring(4);
        } else if (s.startsWith("sip:")) {
            s = s.substring(4);
            int at = s.indexOf('@');
            if (at >= 0) {
                s = s.substring(0, at);
            }
        }
        s = trimPhoneNumber(s);
        // A bare 86 is stripped only from 13 digits starting "861", that is 86 plus an 11-digit
        // mobile. So "8613812345678" becomes "13812345678", while a shorter number starting with
        // 86 is kept.
        if (s.startsWith("0086")) {
            s = s.substring(4);
        } else if (s.length() == 13 && s.startsWith("861")) {
            s = s.substring(2);
        }
        return s;
    }

    /**
     * The national number with "+86" in front. Numbers with another country code keep it; null or
     * empty input gives "".
     */
    public static String getInternationalNumber(String number) {
        String s = getNationalNumber(number);
        // Empty results, numbers still starting with '+' such as "+85212345678", and anything with
        // non-digits are returned as the national form without "+86". Only all-digit numbers get
        // the prefix.
        if (s.length() == 0 || s.startsWith("+") || !isNumeric(s)) {
            return s;
        }
        return COUNTRY_CODE + s;
    }

    /**
     * A Chinese mobile number (11 digits starting with 1), in any of the forms above.
     */
    public static boolean isPhoneMobile(String number) {
        return getNationalNumber(number).matches("1[3-9]\\d{9}");
    }

    /**
     * Digits with an optional leading '+', between 3 and 20 of them after separators are removed.
     */
    public static boolean isPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        // The +86 prefix is not removed here, so "+86 138 1234 5678" counts as 13 digits and
        // passes.
        return number.replaceAll("[\\s\\-()]", "").matches("\\+?\\d{3,20}");
    }

    public static boolean isNumeric(String str) {
        return !TextUtils.isEmpty(str) && str.matches("\\d+");
    }

    /**
     * True when both are non-empty and have the same national form.
     */
    public static boolean isSameNumber(String number1, String number2) {
        String n1 = getNationalNumber(number1);
        // Two null or empty inputs both normalise to "" but are reported as different, because of
        // the length check.
        return n1.length() > 0 && n1.equals(getNationalNumber(number2));
    }
}
