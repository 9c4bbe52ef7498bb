/*
 * Public, mutable holder for user profile fields; nothing checks the values.
 */
package com.obvalin.sdk.args.v3;

/**
 * 用户信息
 */
public class UserInfoArg {
    public String nickName;
    /**
     * Stays at -1 unless a caller assigns a gender.
     */
    public int gender = -1;
    public String firstName;
    public String lastName;
    public String email;
    public String birthday;
    public String impresa;
}
