/*
 * Events passed to HIDOpenListener: the device attaching or detaching, and the read channel
 * opening or closing.
 */
package com.calrato.scanmodule.libhidpos.constant;

/**
 * @description  连接状态
 */
public enum ConnectionStatus {
    USB_CONNECT, USB_DISCONNECT,
    COMMUNICATION_OPEN,COMMUNICATION_CLOSE
}
