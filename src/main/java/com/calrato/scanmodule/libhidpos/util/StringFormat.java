/*
 * Small byte-array helpers: removing one byte, joining two arrays, and turning bytes into text
 * either by decoding them with GBK or UTF-8 or through HexUtil, with the hex form as fallback.
 */
package com.calrato.scanmodule.libhidpos.util;

import com.calrato.scanmodule.libhidpos.constant.FormatConstant;

import java.io.UnsupportedEncodingException;

public class StringFormat {

    /**
     * 删除字节数组中的第n个数
     */
    public static byte[] delete(int n, byte[] input) {
        // The input must hold at least one byte. The input array itself is shifted, for example
        // {1,2,3,4} with n=1 becomes {1,3,4,4} and {1,3,4} is returned.
        byte[] newByte = new byte[input.length - 1];
        for (int i = n; i < input.length - 1; i++) {
            input[i] = input[i + 1];
        }
        System.arraycopy(input, 0, newByte, 0, newByte.length);
        return newByte;
    }

    /**
     * byte数组合并
     */
    public static byte[] concat(byte[] a, byte[] b) {
        // For example {1,2} and {3} give {1,2,3}.
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);

        return c;
    }

    public static String bytes2Strings(byte[] b, String charset) {
        // Charset names match without regard to case; any other name, such as "hex", goes to
        // formatHexString.
        if (charset.equalsIgnoreCase(FormatConstant.FORMAT_GBK) || charset.equalsIgnoreCase(FormatConstant.FORMAT_UTF8)) {
            return HexUtil.formatChar(b);
        } else {
            return HexUtil.formatHexString(b);
        }
    }

    public static String bytes2String(byte[] b, String charset) {
        if (charset.equalsIgnoreCase(FormatConstant.FORMAT_GBK)) {
            // If the JVM lacks the named charset, the hex form is returned instead of throwing.
            try {
                return new String(b, FormatConstant.FORMAT_GBK);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return HexUtil.formatHexString(b);
            }
        } else if (charset.equalsIgnoreCase(FormatConstant.FORMAT_UTF8)) {
            try {
                return new String(b, FormatConstant.FORMAT_UTF8);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return HexUtil.formatHexString(b);
            }
        } else {
            return HexUtil.formatHexString(b);
        }
    }
}
