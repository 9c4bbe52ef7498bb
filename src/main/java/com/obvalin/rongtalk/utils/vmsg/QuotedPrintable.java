/*
 * Converts between raw bytes and quoted-printable text. decode works in place: it writes decoded
 * bytes to the front of the same array and returns how many there are. encode escapes bytes as =XX
 * and adds "=\r\n" soft breaks so lines stay short. The line position lives in the static
 * softLineLength, which every caller shares and each encode(byte[]) call resets to 0.
 */
package com.obvalin.rongtalk.utils.vmsg;

import java.io.UnsupportedEncodingException;

/**
 * @ 功能描述: 实现Quoted-Printable编码基础转换的工具类
 * @ 该类实现的功能: 1.用于vmsg静态类
 *                 2.作用是将特殊字符转为16进制字符串
 */
public class QuotedPrintable {

    // 当前行已编码的字符数量
    private static int softLineLength = 0;

    /**
     * Example: "A=3D=\r\nB" gives 'A', '=' from 3D, skips the soft break, then 'B', and returns 3
     * with "A=B" at the front of the array. A '=' within the last two bytes, or one followed by an
     * invalid pair such as lowercase hex, is copied as is. Bytes 0x80 and above are negative as
     * Java bytes, so they fail the range check and are dropped.
     */
    public static int decode(byte[] data) {
        int out = 0;
        for (int i = 0, length = data.length; i < length; ++i) {
            // 如果遇到转义字符
            if (data[i] == (byte) '=' && (length - i) > 2) {
                // handle soft line breaks
                if (data[i + 1] == (byte) 13 && data[i + 2] == (byte) 10) {
                    i += 2;
                    continue;
                    // convert =XX
                } else if (isHexDigit(data[i + 1]) && isHexDigit(data[i + 2])) {
                    // Example: "=C3" gives 12·16 + 3 = 195, stored as byte -61.
                    data[out] = (byte) (hexValue(data[i + 1]) * 16 + hexValue(data[i + 2]));
                    i += 2;
                    ++out;
                    continue;
                } else {
                    System.out
                            .println("decode: Invalid sequence = " + data[i + 1] + data[i + 2]);
                }
            }
            if ((data[i] >= (byte) ' ' && data[i] <= (byte) 127) || data[i] == (byte) '\t'
                    || data[i] == (byte) 13 || data[i] == (byte) 10) {
                data[out] = data[i];
                ++out;
                continue;
            }
        }
        return out;
    }

    private static boolean isHexDigit(byte b) {
        return (b >= (byte) '0' && b <= (byte) '9') ||
                (b >= (byte) 'A' && b <= (byte) 'F');
    }

    private static byte hexValue(byte b) {
        return (byte) Character.digit((char) b, 16);
    }

    /**
     * The array passed in is overwritten by the in-place decode. If the charset name is
     * unsupported, the platform default charset is used.
     */
    public static String decode(byte[] data, String encoding) {
        int len = decode(data);
        try {
            return new String(data, 0, len, encoding);
        } catch (UnsupportedEncodingException e) {
            return new String(data, 0, len); // use default encoding
        }
    }

    /**
     * Null input gives null; an unsupported charset name falls back to the platform default bytes.
     */
    public static String encode(String data, String encoding) {
        if (data == null) {
            return null;
        }
        try {
            return encode(data.getBytes(encoding));
        } catch (UnsupportedEncodingException e) {
            return encode(data.getBytes());
        }
    }

    public static String encode(byte[] data) {
        // 如果参数字节数组为空，则返回null
        if (data == null) {
            return null;
        }
        StringBuilder encodedData = new StringBuilder();
        softLineLength = 0;
        for (int i = 0; i < data.length; ++i) {
            // Signed bytes 0x80 and above are below '!', so they are escaped, along with space,
            // tab, control bytes and '='. %02X on a negative Byte adds 256, so -61 prints as "C3".
            if (data[i] < (byte) '!' || data[i] > (byte) '~' || data[i] == (byte) '=') {
                appendWithLineBreak(3, encodedData);
                encodedData.append('=');
                // 格式化输入为两个十六进制位"%02X"
                encodedData.append(String.format("%02X", data[i]));
            } else {
                appendWithLineBreak(1, encodedData);
                encodedData.append((char) data[i]);
            }
        }
        return encodedData.toString();
    }

    private static void appendWithLineBreak(int n, StringBuilder sb) {
        // Example: at length 74, adding a 3-character escape would reach 77 > 75, so a soft break
        // is written and the new line starts at 3. With the break's '=', a line is at most 76
        // characters.
        if (softLineLength + n > 75) {
            sb.append("=\r\n");
            softLineLength = n;
        } else {
            softLineLength += n;
        }
    }

}
