/*
 * Static helpers for the messaging app. They classify and normalise addresses (email, phone, group
 * prefix, dotted IPv4) and convert bytes to hex and Unicode digits to ASCII. They also read
 * display metrics, copy files, download with HTTP GET, set the clipboard, and show dialogs, toasts
 * and view intents. Finally they turn Gson JSON trees into plain maps and lists. The class holds
 * no state beyond constants. isEmailAddress relies on extractAddrSpec and NAME_ADDR_EMAIL_PATTERN,
 * the short getHttpContent delegates to the timed one, which uses readStream, and toMap and toList
 * recurse into each other. The file, download and stream helpers print the stack trace and return
 * false or null instead of throwing.
 */
package com.android.mms.util;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.android.mms.MmsApp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    public static final boolean PRINT_LOG = true;

    public static final String TAG = "Utils";

    /**
     * Matches a whole name-addr of the form Name <mailbox>. Group 1 is a quoted or unquoted
     * display name with no angle brackets, group 2 is the text between the brackets, and
     * whitespace around either part is allowed.
     */
    public static final Pattern NAME_ADDR_EMAIL_PATTERN =
            Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");

    /**
     * Any exception while loading the label is swallowed, so the caller gets an empty string
     * rather than a failure.
     */
    public static String getAppName(Context context) {
        String name = "";
        try {
            name = context.getApplicationInfo().loadLabel(context
                    .getPackageManager()).toString();
        } catch (Exception e) {
        }
        return name;
    }

    private final static String HEX_DIGITS = "0123456789abcdef";

    /**
     * Converts a byte array into a String of hexadecimal characters.
     *
     * @param bytes an array of bytes
     * @return hex string representation of bytes array
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        // Each byte becomes exactly two characters, so the builder is sized up front.
        StringBuilder ret = new StringBuilder(2 * bytes.length);

        for (int i = 0; i < bytes.length; i++) {
            int b;

            // The right shift sign-extends negative bytes, so the mask keeps only the high nibble.
            // For byte 0xA5 (-91), the shift gives -6, masking gives 10 and so 'a', and the low
            // nibble 5 gives '5', for "a5".
            b = 0x0f & (bytes[i] >> 4);

            ret.append(HEX_DIGITS.charAt(b));

            b = 0x0f & bytes[i];

            ret.append(HEX_DIGITS.charAt(b));
        }

        return ret.toString();
    }

    public static boolean isEmailAddress(String addr) {
        if (TextUtils.isEmpty(addr)) {
            return false;
        }

        // The display name is stripped first, so "Name <mailbox>" counts as an email address
        // whenever the bracketed part alone matches EMAIL_ADDRESS.
        final String mailbox = extractAddrSpec(addr);
        return Patterns.EMAIL_ADDRESS.matcher(mailbox).matches();
    }

    public static boolean isRcsGroup(String addr) {
        if (TextUtils.isEmpty(addr)) {
            return false;
        }
        // A plain prefix test: any non-empty string beginning with rcs.group qualifies, with
        // nothing checked after the prefix.
        return addr.startsWith("rcs.group");
    }

    /**
     * This method strips the display-name from an RFC 822 address.
     * @param address an address, potentially with display-name
     * @return the address without display-name
     */
    public static String extractAddrSpec(String address) {
        Matcher match = NAME_ADDR_EMAIL_PATTERN.matcher(address);

        // matches() must cover the whole string, so a bare address or any other text that fails
        // the pattern is returned unchanged.
        if (match.matches()) {
            return match.group(2);
        }
        return address;
    }

    public static boolean isPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        // The whole string must match Patterns.PHONE; a number embedded in other text gives false.
        return Patterns.PHONE.matcher(number).matches();
    }

    /**
     * If the given string is a "dotted-quad" IPv4 address, strip any leading
     * zeros from the octets. Any other input is returned unchanged.
     */
    public static String trimV4AddrZeros(String addr) {
        if (addr == null) return null;
        String[] octets = addr.split("\\.");
        if (octets.length != 4) return addr;
        StringBuilder builder = new StringBuilder(16);
        for (int i = 0; i < 4; i++) {
            try {
                // An octet longer than three characters, or one Integer.parseInt rejects (empty,
                // letters), aborts the rewrite and returns the original input.
                if (octets[i].length() > 3) return addr;
                builder.append(Integer.parseInt(octets[i]));
            } catch (NumberFormatException e) {
                return addr;
            }
            // The dot is added only between octets, never after the fourth.
            if (i < 3) builder.append('.');
        }
        return builder.toString();
    }

    /**
     * Replaces all unicode digits in the given string as defined by
     * Character.digit()
     *
     * @param number the string to process
     * @return the string with normalized ascii digits
     */
    public static String replaceUnicodeDigits(String number) {
        // number must be non-null because its length is read at once. Character.digit accepts any
        // Unicode decimal digit, so an Arabic-Indic three becomes the ASCII 3, while every other
        // character is copied as is.
        StringBuilder normalizedDigits = new StringBuilder(number.length());
        for (char c : number.toCharArray()) {
            int digit = Character.digit(c, 10);
            if (digit != -1) {
                normalizedDigits.append(digit);
            } else {
                normalizedDigits.append(c);
            }
        }
        return normalizedDigits.toString();
    }


    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int getPixByDip(float dpValue) {
        // Density comes from DisplayMetrics.setToDefaults() rather than from a Context. The
        // product is truncated toward zero, so density 1.5 and 10.5 dp give 15 px.
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setToDefaults();
        final float scale = metrics.density;
        return (int) (scale * dpValue);
    }
    
    public static String getRecipients(Uri uri) {
        // Keeps the decoded scheme-specific part up to the first '?'. For smsto:123,456?body=hi
        // this yields "123,456".
        final String schemeSpecificPart = uri.getSchemeSpecificPart();
        int end = schemeSpecificPart.indexOf('?');
        return end == -1 ? schemeSpecificPart : schemeSpecificPart.substring(0, end);
    }
    
    /**
     * 
     * @param sourceFileUri 源文件绝对路径
     * @param destUri 目的文件路径
     */
    public static boolean copyFile(String sourceFileUri, String destUri) {
        // Returns true only if the whole copy finishes without an IOException. A missing source is
        // a FileNotFoundException and so also yields false. An existing destination is overwritten
        // from the start.
        boolean result = false;
        FileInputStream inStream = null;
        FileOutputStream fs = null;
        try {
            inStream = new FileInputStream(new File(sourceFileUri));
            fs = new FileOutputStream(new File(destUri));
            int byteread = 0;
            byte[] buffer = new byte[1024*1024];
            
            // read() returns -1 at end of file, and each write copies exactly the bytes just read
            // from the 1 MB buffer.
            while ((byteread = inStream.read(buffer)) != -1) {
                fs.write(buffer, 0, byteread);
            }
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (fs != null) {
                    fs.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
           
        }
        return result;
    }
    
    /**
     * view Uri
     */
    public static void view(Context context, Uri uri) {
        Log.v("Utils", "view() uri:"+uri);
        // A null context or uri does nothing. NEW_TASK is needed when the context is not an
        // Activity. With no activity able to handle the intent, startActivity throws
        // ActivityNotFoundException.
        if (context != null && uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
    
    public static void showMenuDialog(Context context, String []items,DialogInterface.OnClickListener listener){
        AlertDialog.Builder dialog=new AlertDialog.Builder(context);
        // The listener receives the index of the tapped entry in items.
        dialog.setItems(items, listener);
        dialog.show();
    }
    
    
    @SuppressWarnings("deprecation")
    public static void copy(Context context,String content) {
        // Uses the deprecated ClipboardManager.setText, which is why the deprecation warning is
        // suppressed.
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
        cmb.setText(content);
    }
    
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
    
    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
    
    /**
     * Get the content of a URL string
     * 
     * @param urlString
     *            the input url
     * @return The content bytes, null on error.
     */
    public static byte[] getHttpContent(String urlString) {
        // Defaults are a 5 s connect timeout and a 10 s read timeout.
        return getHttpContent(urlString, 5000, 10000);
    }

    /**
     * Get the content of a URL string
     * 
     * @param urlString
     *            the input url
     * @param connectTimeout
     *            the connect timeout in milliseconds
     * @param readTimeout
     *            the read timeout in milliseconds
     * @return The content bytes, null on error.
     */
    public static byte[] getHttpContent(String urlString, int connectTimeout,int readTimeout) {
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            // The input stream is requested before the status code. For error statuses
            // getInputStream throws, which the catch turns into null. Only 200 returns a body, so
            // other 2xx codes also yield null.
            inputStream = urlConnection.getInputStream();
            final int resCode = urlConnection.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK) {
                byte[] content = readStream(inputStream);
                return content;
            }
        } catch (Exception e) {
            // If connection failed, return null
            e.printStackTrace();
        } finally {
            // Runs on every path, including the successful return, so the connection is
            // disconnected and the stream closed before the caller sees the bytes.
            if (urlConnection != null)
                urlConnection.disconnect();
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Read InputStream to byte[]
     * 
     * @param inputStream
     *            The inputStream which you want to read
     * @return Byte[] The result data. null on error.
     */
    public static byte[] readStream(InputStream inputStream) {
        // A null stream gives null. The buffer is assigned only after the loop reaches end of
        // stream, so an exception partway through also gives null. The given stream is always
        // closed here, so the caller must not reuse it.
        byte[] buffer = null;
        if (inputStream != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] byteBuffer = new byte[1024];
            int readSize = -1;
            try {
                while (true) {
                    readSize = inputStream.read(byteBuffer);
                    if (readSize != -1) {
                        out.write(byteBuffer, 0, readSize);
                    } else {
                        break;
                    }
                }
                buffer = out.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    out.close();
                } catch (Exception e) {
                    // ignore
                }
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return buffer;
    }

    
    public static void showToast(final String message) {
        // The toast is built inside a Runnable posted to the handler from MmsApp.asyncHandler(),
        // using the application object as context, so callers need no Context of their own.
        MmsApp.asyncHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MmsApp.getApplication(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    
    public static JsonObject parseJson(String json) {
        // Gson throws if the text is malformed or its top level is not a JSON object.
        return new JsonParser().parse(json).getAsJsonObject();
    }

    public static Map<String, Object> toMap(String json) {
        return toMap(parseJson(json));
    }

    public static Map<String, Object> toMap(JsonObject object) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Objects and arrays are converted recursively. Primitives and JSON null stay as
        // JsonElement instances, not Java values. For {"a":[1,{"b":2}]}, key a maps to a List
        // holding JsonPrimitive 1 and a Map of b to JsonPrimitive 2.
        for (Map.Entry<String, JsonElement> element : object.entrySet()) {
            String key = element.getKey();
            Object value = element.getValue();
            if (value instanceof JsonArray) {
                value = toList((JsonArray) value);
                map.put(key, value);
            } else if (value instanceof JsonObject) {
                value = toMap((JsonObject) value);
                map.put(key, value);
            } else {
                map.put(key, value);
            }
        }
        return map;
    }

    public static List<Object> toList(JsonArray array) {
        List<Object> list = new ArrayList<Object>();
        // Mirrors toMap, keeping element order and recursing into nested arrays and objects.
        for (int i = 0; i < array.size(); i++) {
            JsonElement element = array.get(i);
            if (element instanceof JsonArray) {
                list.add(toList((JsonArray) element));
            } else if (element instanceof JsonObject) {
                list.add(toMap((JsonObject) element));
            } else {
                list.add(element);
            }
        }
        return list;
    }

}
