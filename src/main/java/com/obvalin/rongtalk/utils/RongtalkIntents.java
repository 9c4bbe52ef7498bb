/*
 * Holds the app's custom intent action names for call log, chat, vCard, conversation, contact and
 * QR info. Each is a constant string under the com.obvalin.rongtalk prefix.
 */
package com.obvalin.rongtalk.utils;

/**
 * Contains strings used in intents
 */

public class RongtalkIntents
{
    public static final String ACTION_OPEN_CALL_LOG = "com.obvalin.rongtalk.OPENCALLLOG";
    public static final String ACTION_OPEN_CHAT = "com.obvalin.rongtalk.OPENCHAT";
    public static final String ACTION_SHOW_VCARD = "com.obvalin.rongtalk.SHOWVCARD";
    public static final String ACTION_OPEN_CONVERSATION = "com.obvalin.rongtalk.OPENCONVERSATION";
    public static final String ACTION_SHOW_CALLLOG = "com.obvalin.rongtalk.SHOWCALLLOG";
    public static final String ACTION_SHOW_CONTACT = "com.obvalin.rongtalk.SHOWCONTACT";
    public static final String ACTION_SHOW_QR_INFO = "com.obvalin.rongtalk.SHOW_QR_INFO";
}
