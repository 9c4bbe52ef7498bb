package com.obvalin.rongtalk.utils;

/**
 * All global constants using in this application
 *
 */
public class RongtalkConstants
{
    public static String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "#";
    /**
     * ALPHABET holds 27 index entries, A to Z then '#'. The contact variant puts '*' in front,
     * giving 28.
     */
    public static String CONTACT_ALPHABET = "*" + ALPHABET;
}
