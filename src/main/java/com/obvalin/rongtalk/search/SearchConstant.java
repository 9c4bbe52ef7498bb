package com.obvalin.rongtalk.search;

/**
 * Numbers the six global search categories from 0 to 5: contacts, groups, RCS messages, SMS,
 * yellow pages and functions. TYPE_COUNT is 6, one past the last type, so it can size arrays
 * indexed by type.
 */
public class SearchConstant {
    //Global Search Types
    /**
     * Ux预留的一个全局搜索项，联系人
     */
    public static final int TYPE_CONTACT = 0;
    /**
     * Ux预留的一个全局搜索项，RCS群组
     */
    public static final int TYPE_GROUP = 1;
    /**
     * Ux预留的一个全局搜索项，RCS消息
     */
    public static final int TYPE_RCS_MESSAGE = 2;
    /**
     * Ux预留的一个全局搜索项，系统短信
     */
    public static final int TYPE_SMS_MESSAGE = 3;
    /**
     * Ux预留的一个全局搜索项，黄页
     */
    public static final int TYPE_YELLOW_PAGE = 4;
    /**
     * Ux预留的一个全局搜索项，应用。
     */
    public static final int TYPE_FUNCTION = 5;
    /**
     *  Ux预留的一个全局搜索项，个数。
     */
    public static final int TYPE_COUNT = 6;

}
