/*
 * Labels for the UTF-8 and GBK charsets and for a hex-string format.
 */
package com.calrato.scanmodule.libhidpos.constant;

public interface FormatConstant {
    public static final String FORMAT_UTF8 = "UTF-8";
    public static final String FORMAT_GBK = "GBK";
    public static final String FORMAT_HEX = "HexStr";
}
