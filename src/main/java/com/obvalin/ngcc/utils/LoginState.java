/*
 * Static access point for login data, mostly stored through SharedPreferencesUtil: passwords, the
 * subscription id, IMSI, the DM token and numbers keyed by ICCID. The owner number, RCS number,
 * RCS state and V3 state are also cached in static fields. Their setters update both the cache and
 * preferences, and their getters reload from preferences while the cache is empty or 0. A user
 * counts as registered only when both the V3 state and the RCS state are ON_LINE or OFF_LINE.
 */
package com.obvalin.ngcc.utils;

import android.app.Application;
import android.text.TextUtils;

import com.android.mms.MmsApp;
import com.obvalin.sdk.utils.NgccTextUtils;

import org.acra.ACRA;

public class LoginState {

    public static final String TAG = "LoginState";
    /**
     * Fetched once when this class is first loaded and used as the context for every preferences
     * call.
     */
    private static Application sApp = MmsApp.getApplication();

    private static String number = "";
    private static String rcsNumber = "";
    private static int v3State = 0;
    private static int rcsState = 0;
    public static final int NO_LOGIN = 0;
    public static final int OFF_LINE = 1;
    public static final int ON_LINE = 2;

    public static void setPassword(String password) {
        SharedPreferencesUtil.savePassword(sApp, password);
    }
    public static String getPassword() {
        return SharedPreferencesUtil.getPassword(sApp);
    }

    /********************
     *  for v3
     ********************/
    public static void setV3Password(String password) {
        SharedPreferencesUtil.saveV3Password(sApp, password);
    }
    public static String getV3Password() {
        return SharedPreferencesUtil.getV3Password(sApp);
    }

    public static void setNumber(String phoneNumber) {
        // Stored in international form, and also attached to ACRA reports under "mobileno".
        number = NgccTextUtils.getInternationalNumber(phoneNumber);
        SharedPreferencesUtil.setNumber(sApp, number);
        ACRA.getErrorReporter().putCustomData("mobileno", number);
    }

    public static void setRcsNumber(String phoneNumber) {
        rcsNumber = NgccTextUtils.getInternationalNumber(phoneNumber);
        SharedPreferencesUtil.setRcsNumber(sApp, rcsNumber);
    }

    public static String getRcsNumber() {
        if (TextUtils.isEmpty(rcsNumber)) {
            rcsNumber = SharedPreferencesUtil.getRcsNumber(sApp);
        }
        return rcsNumber;
    }

    /***
     * 获得V3的号码
     */
    public static String getOwnerV3() {
        // Always appends the suffix, even if the stored number is empty, which gives just "_v3".
        String number = getNumber();
        return number + "_v3";
    }

    public static String getOwnerV3(String server) {
        // Append the V3 suffix unless the number already carries it
        if (!TextUtils.isEmpty(server) && !isV3Number(server)) {
            return server + "_v3";
        }
        return server;
    }

    public static int getV3UserId() {
        return SharedPreferencesUtil.getV3UserId(sApp);
    }

    public static void setV3UserId(int userId) {
        SharedPreferencesUtil.setV3UserId(sApp, userId);
    }

    public static boolean isV3Number(String number){
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        // Matches the suffix in either case anywhere in the string, not only at the end.
        if (number.contains("_v3") || number.contains("_V3")) {
            return true;
        }
        return false;
    }

    public static boolean compareNumbers(String input1, String input2) {
        String original1 = NgccTextUtils.getInternationalNumber(input1);
        String original2 = NgccTextUtils.getInternationalNumber(input2);
        // Two inputs that are both empty after normalization count as different, so an empty
        // number never matches another.
        return !TextUtils.isEmpty(original1) && !TextUtils.isEmpty(original2)
                && original1.equals(original2);
    }

    public static String getNumber() {
        if (TextUtils.isEmpty(number)) {
            number = SharedPreferencesUtil.getNumber(sApp);
        }
        return number;
    }

    public static void setDmToken(String dmToken) {
        SharedPreferencesUtil.saveLocalTokenRCS(dmToken);
    }

    public static String getDmToken() {
       return SharedPreferencesUtil.getLocalTokenRCS();
    }

    public static void setRegistered(boolean register ){
        NLog.i( TAG , "registered is " +register);
        // Changes only the RCS state, never to OFF_LINE; the V3 state is left alone.
        if(register){
            setOnlineState( LoginState.ON_LINE );
        }
        else{
            setOnlineState( LoginState.NO_LOGIN );
        }
    }

    public static boolean isRegistered() {
        // The V3 state is checked first, and the RCS state is read only when V3 is registered.
        boolean originResult = isRegisteredV3();
        if (originResult) {
            int currentState = getOnlineState();
            return currentState == LoginState.ON_LINE
                    || currentState == LoginState.OFF_LINE;
        }
        return false;
    }

    public static boolean isRegisteredV3(){
        int currentState = getV3LoginState();
        return currentState == LoginState.ON_LINE
                || currentState == LoginState.OFF_LINE;
    }

    public static void setOnlineState(int state) {
        LoginState.rcsState = state;
        SharedPreferencesUtil.setOnlineState(sApp, state);
    }

    public static int getOnlineState() {
        // NO_LOGIN is also 0, so while logged out every call reads preferences again.
        if (rcsState == 0) {
            rcsState = SharedPreferencesUtil.getOnlineState(sApp);
        }
        return rcsState;
    }

    public static void setV3LoginState(int state) {
        LoginState.v3State = state;
        SharedPreferencesUtil.setV3LoginState(sApp, state);
    }

    public static int getV3LoginState() {
        // Same lazy reload as getOnlineState, with the same repeated read while the state is
        // NO_LOGIN.
        if (v3State == 0) {
            v3State = SharedPreferencesUtil.getV3LoginState(sApp);
        }
        return v3State;
    }
    public static void setLocalIMSI(String localIMSI){
        SharedPreferencesUtil.setLocalIMSI(sApp,
                localIMSI);
    }

    public static String getLocalIMSI(){
        return SharedPreferencesUtil.getLocalIMSI(sApp);
    }

    public static void logout() {
        // Logged in means both states online or offline (isRegistered); logging out clears both.
        setRegistered(false);
        setV3LoginState(NO_LOGIN);
    }

    public static void setSubId(int subId) {
        SharedPreferencesUtil.saveLoginSubId(sApp, subId);
    }

    public static int getSubId() {
        return SharedPreferencesUtil.getLoginSubId(sApp);
    }

    public static String getNumberByIccID(String iccid){
        // The ICCID itself is the preference key; an unknown ICCID gives "".
        return SharedPreferencesUtil.getSharedPref(sApp).getString(iccid ,"");
    }

    public  static  void saveIccIDAndNumberVK(String iccid  , String number){
        // apply writes asynchronously, so the value can be read back from the preferences at once
        // but may not be on disk yet.
        SharedPreferencesUtil.getSharedPref( sApp ).edit().putString( iccid , number).apply();
    }
}
