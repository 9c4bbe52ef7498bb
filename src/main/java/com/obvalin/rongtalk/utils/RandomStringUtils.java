/*
 * Builds random strings of ASCII letters and digits. The no-argument form delegates to the
 * length-taking form with 15. Each character is drawn from the 62-character table using a new
 * java.util.Random per call.
 */
package com.obvalin.rongtalk.utils;

import java.util.Random;

public class RandomStringUtils
{
    /**
     * 获取固定长度的随机字符串（大小写字母+数字）
     * @return 长度为15的随机字符串
     */
    public static String getRandomString()
    {
        return getRandomString(15);
    }

    /**
     * 获取固定长度的随机字符串（大小写字母+数字）
     * @param length
     *            字符串长度，小于等于0时使用15
     * @return 随机字符串
     */
    public static String getRandomString(int length)
    {
        // Zero or negative lengths fall back to 15, so getRandomString(0) and getRandomString(-3)
        // both return 15 characters.
        if (length <= 0)
        {
            length = 15;
        }
        StringBuffer s = new StringBuffer();
        Random rand = new Random();
        String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int size = chars.length();
        for (int i = 0; i < length; i++)
        {
            s.append(chars.charAt(rand.nextInt(size)));
        }
        return s.toString();
    }
}
