/*
 * Receives each reassembled reply: error code 0 for a complete reply or 1 after a timeout, plus
 * the bytes and their count.
 */
package com.calrato.scanmodule.libhidpos.callback;

/**
 * @description  数据接受监听
 */
public interface HIDDataListener {
    void onRawDataReceived(byte errorcode, byte[] resultbytes, int dataLen);
}
