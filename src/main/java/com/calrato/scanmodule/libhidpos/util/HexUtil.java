package com.calrato.scanmodule.libhidpos.util;

/**
 * @description  十六进制与字节数组转换
 */
public class HexUtil {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two hex digits a byte, either case: "0A1b" gives {0x0A, 0x1B}, and "" an empty array.
     */
    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Upper-case hex, two digits a byte, as hexStringToBytes reads it: {0x0A, 0x1B} gives "0A1B".
     */
    public static String formatHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * One character a byte, its unsigned value as the char: {0x41, (byte) 0xE9} gives "Aé".
     */
    public static String formatChar(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length);
        for (byte b : data) {
            sb.append((char) (b & 0xFF));
        }
        return sb.toString();
    }
}
