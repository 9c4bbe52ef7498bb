/*
 * Stores one profile per number as JSON. Every method first turns the number into its
 * international form, so two spellings of the same number read and write one record. insertProfile
 * serializes a UserProfileResult and getProfile parses it back. uploadAndModifyNickName reads the
 * stored profile, changes its nickname and writes it back through insertProfile.
 */
package com.android.mms.util;

import android.content.Context;
import android.text.TextUtils;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;
import com.obvalin.sdk.result.v3.UserProfileResult;
import com.obvalin.sdk.utils.JsonUtils;
import com.obvalin.sdk.utils.NgccTextUtils;

/**
 * The logged-in user's V3 profile as the server last took or gave it: its JSON (a
 * UserProfileResult, which LaunchActivityImpl reads for the nickname) and the portrait's path,
 * kept per international number.
 */
public class ProfileUtil {

    public static void insertProfile(Context context, String number, UserProfileResult profile) {
        SharedPreferencesUtil.saveV3Profile(context, NgccTextUtils.getInternationalNumber(number),
                JsonUtils.toJson(profile));
    }

    /** Keeps the nickname that the server took for this number. */
    public static void uploadAndModifyNickName(Context context, String number, String nickName) {
        // Only the nickname is replaced, so every other field of a stored profile survives. With
        // no stored profile, the new one holds just the V3 user id and the nickname.
        UserProfileResult profile = getProfile(context, number);
        if (profile == null) {
            profile = new UserProfileResult();
            profile.userId = LoginState.getV3UserId();
        }
        profile.nickname = nickName;
        insertProfile(context, number, profile);
    }

    /** Keeps the portrait that the server took for this number. */
    public static void uploadAndModifyPortrait(Context context, String path, String number) {
        // The portrait path goes through a separate save call, keyed the same way as the profile
        // JSON, and never passes through UserProfileResult.
        SharedPreferencesUtil.saveV3ProfileProtrait(context, NgccTextUtils.getInternationalNumber(number), path);
    }

    /** "" when no nickname is known. */
    public static String getNickName(Context context, String number) {
        UserProfileResult profile = getProfile(context, number);
        return profile == null || profile.nickname == null ? "" : profile.nickname;
    }

    private static UserProfileResult getProfile(Context context, String number) {
        String json = SharedPreferencesUtil.getV3Profile(context, NgccTextUtils.getInternationalNumber(number));
        // TextUtils.isEmpty counts both null and "" as no profile, so JsonUtils.fromJson only ever
        // sees a non-empty string.
        return TextUtils.isEmpty(json) ? null : JsonUtils.fromJson(json, UserProfileResult.class);
    }
}
