/*
 * Groups three int codes, 1 to 3, under ConnectDeviceConstant.
 */
package com.calrato.scanmodule.libhidpos.constant;

public interface Constant {
    public interface ConnectDeviceConstant {
        int FIND_USB_DEVICE = 1;
        int FIND_INTERFACE = 2;
        int FIND_ENDPOINT = 3;
    }
}
