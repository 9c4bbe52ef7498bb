/*
 * Static entry points that log each request and forward it to the WorkingServiceProxy singleton,
 * either to set the server address or to fetch configuration. Tokens and OTPs are logged as "***"
 * (or "null"), while IMEI, IMSI, host and port values are logged as given. Most methods log a
 * RemoteException and swallow it; getConfigByOtp lets it reach the caller.
 */
package com.obvalin.sdk.dapi;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.obvalin.sdk.utils.LogUtil;

public class ConfigManager {

    /**
     * 设置服务器地址
     * 
     * @param owner
     * @param host
     * @param port
     * @param sslport
     * @return 是否设置成功
     */
    public static boolean setAddress(String owner, String host, String port, String sslport) {
        LogUtil.i("ConfigManager", "setAddress, owner = " + owner + ", host:" + host + ", port:" + port + ", sslport:" + sslport);
        // Stays false unless setDm returns without a RemoteException, so true only means that the
        // remote call completed.
        boolean result = false;
        try {
            WorkingServiceProxy.instance().setDm(owner, host, port, sslport);
            result = true;
        } catch (RemoteException e) {
            LogUtil.e("ConfigManager", e);
        }
        return result;
    }

    /**
     * 获取配置信息
     * 
     * @param pending
     */
    public static void getConfig(boolean isRequestNativeNumber, String imei, String imsi, int smsPort, PendingIntent pending) {
        LogUtil.i("ConfigManager", "getConfig, isNative = " + isRequestNativeNumber + ", imei:" + imei + ", imsi:" + imsi + ", smsPort:"
                + smsPort);
        try {
            // A failure is only logged, and this overload gives the caller no return value or
            // exception to detect it.
            WorkingServiceProxy.instance().getConfig(isRequestNativeNumber, imei, imsi, smsPort, pending);
        } catch (RemoteException e) {
            LogUtil.e("ConfigManager", e);
        }
    }

    /**
     * 獲取配置信息
     * 
     * @param imei
     * @param imsi
     * @param token
     * @param smsPort
     * @param pending
     */
    public static void getConfig(String imei, String imsi, String token, int smsPort, PendingIntent pending) {
        LogUtil.i("ConfigManager", "getConfig, imei:" + imei + ", imsi:" + imsi + ", token:" + (token == null ? "null" : "***") + ", smsPort:" + smsPort);
        try {
            // Passes a null owner and true as the second argument, which fixes those proxy inputs
            // for this overload.
            WorkingServiceProxy.instance().getConfig(null, true, imei, imsi, token, smsPort, pending);
        } catch (RemoteException e) {
            LogUtil.e("ConfigManager", e);
        }
    }

    public static void getConfig(String owner, String imei, String imsi, String token, PendingIntent pending) {
        LogUtil.i("ConfigManager", "getConfig, owner:" + owner + ", imei:" + imei + ", imsi:" + imsi + ", token:" + (token == null ? "null" : "***"));
        try {
            // Passes the caller's owner, false, and an SMS port of 0, unlike the overload above.
            WorkingServiceProxy.instance().getConfig(owner, false, imei, imsi, token, 0, pending);
        } catch (RemoteException e) {
            LogUtil.e("ConfigManager", e);
        }
    }

    /**
     * 通过OTP获取配置信息
     * 
     * @param otp
     * @throws RemoteException
     */
    public static void getConfigByOtp(String otp, PendingIntent pending) throws RemoteException {
        LogUtil.i("ConfigManager", "getConfigByOtp, otp = " + (otp == null ? "null" : "***"));
        WorkingServiceProxy.instance().getConfigByOtp(otp, pending);
    }
}
