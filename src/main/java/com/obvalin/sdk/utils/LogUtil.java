/*
 * Routes log calls through a static facade to a replaceable ILogger, and adds an AES helper whose
 * key is built from a device token. Every static method reads the Logger field at call time, so
 * replacing it redirects all later output. The default LogcatLogger discards verbose, debug, info
 * and warning calls and writes only errors to Logcat, while still reporting Log.VERBOSE as its
 * level.
 */
package com.obvalin.sdk.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Log日志输出类
 * 
 */
public class LogUtil {
    public static final String TAG = "LogUtil";

    /**
     * Public and mutable so the host can install its own ILogger; it is read on every call, so
     * setting it to null makes every log call throw.
     */
    public static ILogger Logger = new LogcatLogger();

    public static void v(String tag, String msg, Object... args) {
        Logger.v(tag, msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        Logger.d(tag, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        Logger.i(tag, msg, args);
    }

    public static void w(String tag, String msg, Object... args) {
        Logger.w(tag, msg, args);
    }

    public static void w(String tag, String msg, Throwable ex, Object... args) {
        Logger.w(tag, msg, ex, args);
    }

    public static void e(String tag, String msg, Object... args) {
        Logger.e(tag, msg, args);
    }

    public static void e(String tag, Throwable ex, Object... args) {
        Logger.e(tag, "", ex, args);
    }

    public static void e(String tag, String msg, Throwable ex, Object... args) {
        Logger.e(tag, msg, ex, args);
    }

    public static int getLogLevel() {
        return Logger.getLogLevel();
    }

    public interface ILogger {
        int getLogLevel();

        void e(String tag, String msg, Throwable ex, Object... args);

        void e(String tag, String msg, Object... args);

        void w(String tag, String msg, Throwable ex, Object... args);

        void w(String tag, String msg, Object... args);

        void i(String tag, String msg, Object... args);

        void d(String tag, String msg, Object... args);

        void v(String tag, String msg, Object... args);

    }

    static class LogcatLogger implements ILogger {
        private LogcatLogger() {
        }

        @Override
        public int getLogLevel() {
            return Log.VERBOSE;
        }

        @Override
        public void v(String tag, String msg, Object... args) {
        }

        @Override
        public void d(String tag, String msg, Object... args) {
        }

        @Override
        public void i(String tag, String msg, Object... args) {
        }

        @Override
        public void w(String tag, String msg, Object... args) {
        }

        @Override
        public void w(String tag, String msg, Throwable ex, Object... args) {
        }

        @Override
        public void e(String tag, String msg, Object... args) {
            e(tag, msg, null, args);
        }

        @Override
        public void e(String tag, String msg, Throwable ex, Object... args) {
            // String.format runs only when arguments are given, so a message containing "%" with
            // no arguments is printed as is, while ("x=%d", 5) prints "x=5".
            Log.e(tag, args.length > 0 ? String.format(msg, args) : msg);
        }
    }

    /**
     * The key is the UTF-8 bytes of the device token, so that byte length must be a valid AES key
     * size of 16, 24 or 32, or cipher initialization throws.
     */
    public static class Encryptor {
        private Cipher cipher = null;

        public Encryptor(String devicetoken, String userid) {
            try {
                // A failure here is only logged; the cipher then stays unusable and both instance
                // encrypt methods return null.
                cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                final Key key = new SecretKeySpec(devicetoken.getBytes("UTF-8"), "AES");
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } catch (Exception e) {
                Log.w(TAG, "new Encryptor error:", e);
            }
        }

        public byte[] encrypt(String source) {
            byte[] result = null;
            try {
                result = encrypt(source.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG, "encrypt error:", e);
            }
            return result;
        }

        /**
         * The one cipher set up in the constructor is reused, and doFinal resets it after each
         * call; a Cipher is not thread-safe, so one Encryptor must not be used from several
         * threads at once.
         */
        public byte[] encrypt(byte[] source) {
            byte[] result = null;
            try {
                result = cipher.doFinal(source);
            } catch (Exception e) {
                Log.w(TAG, "encrypt error:", e);
            }
            return result;
        }

        /**
         * Builds a fresh decrypting cipher per call and decrypts the first size bytes of source,
         * returning null after logging any failure, such as a padding error from a wrong key.
         */
        public static String decrypt(String devicetoken, String userid, byte[] source, int size) {
            try {
                final Key k = new SecretKeySpec(devicetoken.getBytes("UTF-8"), "AES");
                final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, k);
                return new String(cipher.doFinal(source, 0, size));
            } catch (Exception e) {
                Log.e("App", "descrypt err", e);
                return null;
            }
        }

        /**
         * One-shot counterpart of the instance encrypt, building a fresh cipher each call and
         * returning null after logging any failure.
         */
        public static byte[] encrypt(String devicetoken, String userid, String message) {
            try {
                final Key k = new SecretKeySpec(devicetoken.getBytes("UTF-8"), "AES");
                final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, k);
                return cipher.doFinal(message.getBytes());
            } catch (Exception e) {
                Log.e(TAG, "encrypt err", e);
            }
            return null;
        }
    }
}
