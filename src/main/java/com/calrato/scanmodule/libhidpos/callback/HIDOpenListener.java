/*
 * Connection events: USB_CONNECT and COMMUNICATION_OPEN arrive through onSuccess, while
 * USB_DISCONNECT and COMMUNICATION_CLOSE arrive through onError.
 */
package com.calrato.scanmodule.libhidpos.callback;

import com.calrato.scanmodule.libhidpos.constant.ConnectionStatus;

/**
 *
 * @description HID连接接口
 */
public interface HIDOpenListener {
    void onSuccess(ConnectionStatus connectionStatus);
    void onError(ConnectionStatus connectionStatus);
}
