/*
 * Finds a USB device with the configured vendor and product id and connects to its HID interface
 * for data exchange through HIDService. connect scans the attached devices and, for a match,
 * starts a timer task that runs at once and then every two seconds. Each run picks the HID
 * interface, asks for USB permission when it is missing, or calls claimDevice when it is granted.
 * claimDevice opens the device, claims the interface, checks its two interrupt endpoints and hands
 * the connection and endpoints to the binder's service. Its progress is kept in status and the
 * boolean flags, which the timer thread writes and callers read.
 */
package com.calrato.scanmodule.libhidpos.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.calrato.scanmodule.libhidpos.callback.HIDOpenListener;
import util.Logger;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class HidConnector {

    /**
     * usbManager, device and hidInterface are only filled by connect and its timer task, so
     * claimDevice must not run before them.
     */
    public UsbManager usbManager;
    public Timer timer;
    public HIDService.HidBinder binder;
    public HIDOpenListener listener;
    public Context context;
    /**
     * vendor_id和product_id可以用来分辨 USB 设备
     */
    public int vendorId = 0x26f1;
    public int productId = 0x8803;
    public UsbDevice foundDevice;
    public boolean deviceFound;
    public boolean permissionRequested;
    public boolean connected;

    /**
     * 0 when a retry starts, 200 once claimed, 404 for no device or unfit endpoints, 500 for
     * failed open or claim, no HID interface, or permission pending.
     */
    public int status;

    public HidConnector(Context context) {
        this.context = context;

    }

    public void connect(HIDService.HidBinder binder, HIDOpenListener listener) {
        this.listener = listener;

        // The listener is replaced even when already connected; connected only turns true inside
        // claimDevice when a binder was given.
        if (connected) {
            return;
        }
        this.binder = binder;
        //从系统服务中获得USBManager的实例
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Without a manager nothing is scanned and no timer starts, so status keeps its earlier
        // value.
        if (usbManager == null) {
            return;
        }
        //一个USB Host能与很多的设备相连接，遍历当前连接的设备
        Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator();
        while (iterator.hasNext()) {
            foundDevice = iterator.next();
            Logger.log("HIDDeviceScanner", "找到设备 VendorId:" + foundDevice.getVendorId() + " ProductId:" + foundDevice.getProductId());
            // A matching device cancels any earlier timer, so only the last match is retried.
            // foundDevice ends as the last device iterated, whether or not it matched.
            if (foundDevice.getVendorId() == vendorId && foundDevice.getProductId() == productId) {
                this.device = foundDevice;
                deviceFound = true;
                if (timer != null) timer.cancel();
                timer = new Timer();
                status = 0;
                // Runs on the Timer's own thread, not on the thread that called connect.
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (device == null) {
                            Logger.log("HIDDeviceScanner", "没有找到设备");
                            status = 404;
                        } else {
                            int cnts = device.getInterfaceCount();
                            for (int i = 0; i < cnts; i++) {
                                UsbInterface intf = device.getInterface(i);
                                int interfaceClass = intf.getInterfaceClass();
                                int interfaceSubclass = intf.getInterfaceSubclass();
                                int interfaceProtocol = intf.getInterfaceProtocol();
                                // Subclass 0 and protocol 0 mean a HID interface without boot
                                // protocol; the last one that fits wins, and the field is not
                                // cleared first.
                                if (interfaceClass == UsbConstants.USB_CLASS_HID
                                        && interfaceSubclass == 0
                                        && interfaceProtocol == 0) {
                                    hidInterface = intf;
                                }
                            }
                            if (hidInterface != null) {
                                boolean hasPermission = usbManager.hasPermission(device);
                                // deviceFound is set true just before the timer is scheduled.
                                if (deviceFound) {
                                    if (hasPermission) {
                                        status = claimDevice();
                                    } else {
                                        // The grant or refusal comes back as a broadcast with this
                                        // action; no receiver for it is registered in this class.
                                        Intent intent = new Intent("ACTION_USB_PERMISSION");
                                        PendingIntent usbPermintent = PendingIntent.getBroadcast(
                                                context, 0, intent, 0);
                                        usbManager.requestPermission(device, usbPermintent);
                                        // This stops the timer after this run, and the flag is
                                        // never reset here, so each later connect runs once: if
                                        // permission was granted meanwhile, that run claims the
                                        // device and gets 200.
                                        permissionRequested = true;
                                        status = 500;
                                    }
                                } else {
                                    status = 500;
                                }
                            } else {
                                Logger.log("HIDDeviceScanner", "没有找到接口");
                                status = 500;
                            }
                        }
                        //工作正常后取消timer
                        if (status == 200 || !deviceFound || permissionRequested) {
                            timer.cancel();
                        }
                    }
                };
                //设置计时器的工作，每两秒重试一次
                timer.schedule(timerTask, 0L, 2000L);
            }
        }
    }


    public UsbEndpoint inEndpoint;//in,端点的方向为设备到主机
    public UsbEndpoint outEndpoint;//out,端点的方向为主机到设备
    public UsbInterface hidInterface;  //USB接口
    public UsbDevice device; //USB设备
    public UsbDeviceConnection connection;  //USB连接


    public int claimDevice() {
        UsbDeviceConnection conn = usbManager.openDevice(device);
        // openDevice gives null when the device cannot be opened, for example without permission.
        if (null == conn) {
            return 500;
        }
        // Passing true lets Android detach a kernel driver that holds the interface.
        if (conn.claimInterface(hidInterface, true)) {
            connection = conn;
        } else {
            conn.close();
            return 500;
        }
        // Endpoint 0 must be interrupt IN and endpoint 1 interrupt OUT. An absent endpoint leaves
        // its field unchanged, and a wrong one releases the interface and returns 404.
        if (hidInterface.getEndpointCount() > 0 && hidInterface.getEndpoint(0) != null) {
            inEndpoint = hidInterface.getEndpoint(0);
            if (inEndpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) { // 判断端点是否合法
                Log.e("HIDDeviceScanner", "epIn endpoint 1 is not bulk type");
                return release(conn);
            }
            if (inEndpoint.getDirection() != UsbConstants.USB_DIR_IN) { // 判断端点 0 的方向
                Log.e("HIDDeviceScanner", "epIn endpoint 0 is not an input endpoint");
                return release(conn);
            }
        }
        if (hidInterface.getEndpointCount() > 1 && hidInterface.getEndpoint(1) != null) {
            outEndpoint = hidInterface.getEndpoint(1);
            if (outEndpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
                Logger.log("HIDDeviceScanner", "endpoint epOut is not bulk type");
                return release(conn);
            }
            if (outEndpoint.getDirection() != UsbConstants.USB_DIR_OUT) {
                Logger.log("HIDDeviceScanner", "endpoint epOut is not an output endpoint");
                return release(conn);
            }
        }
        // Without a binder the result is still 200 but connected stays false, so a later connect
        // runs the search again.
        if (binder != null) {
            connected = true;
            //设置HIDService中的Connection，从而能够通过HIDService对数据进行发送和接收
            binder.service.connection = connection;
            // The out endpoint comes first; it stays null for an interface with fewer than two
            // endpoints.
            binder.attachEndpoints(outEndpoint, inEndpoint);
        }
        return 200;
    }

    /**
     * Undoes a claim whose endpoints don't fit, so the next retry starts from a closed device.
     */
    private int release(UsbDeviceConnection conn) {
        // Clearing connection keeps the closed one from being reused by later code in this class.
        conn.releaseInterface(hidInterface);
        conn.close();
        connection = null;
        return 404;
    }
}
