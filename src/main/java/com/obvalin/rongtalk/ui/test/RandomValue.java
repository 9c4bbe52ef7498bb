/*
 * Builds test phone numbers from one shared Random: a three-digit prefix picked from a fixed list,
 * followed by random digits.
 */
package com.obvalin.rongtalk.ui.test;

import java.util.Random;

/**
 * Random values for filling tables with test data.
 */
public class RandomValue {
    private static final String[] MOBILE_PREFIXES = {"130", "131", "132", "133", "135", "136", "137", "138", "139",
            "150", "151", "152", "155", "156", "157", "158", "159", "180", "182", "186", "187", "188", "189"};
    private static final Random RANDOM = new Random();

    /**
     * A random eleven-digit mobile number.
     */
    public static String getTel() {
        // The prefix gives three digits and the loop adds eight, so the result always has eleven
        // characters, for example "138" plus eight random digits.
        StringBuilder tel = new StringBuilder(MOBILE_PREFIXES[RANDOM.nextInt(MOBILE_PREFIXES.length)]);
        for (int i = 0; i < 8; i++) {
            tel.append(RANDOM.nextInt(10));
        }
        return tel.toString();
    }
}
