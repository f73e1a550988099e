/*
 * Checks that StringFormat turns bytes into text by charset name or as hex, and checks its concat
 * and delete helpers.
 */
package com.calrato.scanmodule.libhidpos.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calrato.scanmodule.libhidpos.constant.FormatConstant;

import org.junit.Test;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringFormatTest {
    private static final byte[] BYTES = {0x41, 0x0A, (byte) 0xE9};

    @Test
    public void bytesTurnIntoTextByCharsetOrHex() {
        byte[] gbk = "扫码".getBytes(Charset.forName("GBK"));
        // The GBK bytes of the two characters decode back to the same string when the GBK format
        // is named.
        assertEquals("扫码", StringFormat.bytes2String(gbk, FormatConstant.FORMAT_GBK));
        assertEquals("扫码", StringFormat.bytes2String("扫码".getBytes(StandardCharsets.UTF_8), "utf-8"));
        assertEquals("410AE9", StringFormat.bytes2String(BYTES, FormatConstant.FORMAT_HEX));
        assertArrayEquals(BYTES, HexUtil.hexStringToBytes("410ae9"));

        // With the UTF-8 format, bytes2Strings gives one character per byte here, with 0xE9
        // becoming é; ISO-8859-1 gives the same hex as FORMAT_HEX.
        assertEquals("A\né", StringFormat.bytes2Strings(BYTES, FormatConstant.FORMAT_UTF8));
        assertEquals("410AE9", StringFormat.bytes2Strings(BYTES, "ISO-8859-1"));
    }

    @Test
    public void concatJoinsAndDeleteDropsTheNthByte() {
        assertArrayEquals(new byte[] {1, 2, 3}, StringFormat.concat(new byte[] {1}, new byte[] {2, 3}));
        byte[] input = {1, 2, 3};
        assertArrayEquals(new byte[] {1, 3}, StringFormat.delete(1, input));
        // delete returns a new array, but the input is shifted in place: index 1 takes the next
        // byte and the last byte stays as it was.
        assertArrayEquals(new byte[] {1, 3, 3}, input);
    }
}
