/*
 * Connects the app to a USB HID device by binding HIDService, listening for attach, detach and
 * permission broadcasts, and handing the service binder to HidConnector. openHID must come first:
 * it stores the application context and listeners, starts the bind, registers the receiver and
 * creates the connector. onServiceConnected then pushes the listeners into the service and asks
 * the connector to connect. sendData splits a hex string into 64-byte packets and queues them on
 * the service's handler thread, where bulkTransfer writes them. The receiver updates connector
 * flags and the service connection as devices come and go, and closeHID unbinds and unregisters.
 */
package com.calrato.scanmodule.libhidpos;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Message;

import com.calrato.scanmodule.libhidpos.callback.HIDDataListener;
import com.calrato.scanmodule.libhidpos.callback.HIDOpenListener;
import com.calrato.scanmodule.libhidpos.constant.ConnectionStatus;
import com.calrato.scanmodule.libhidpos.service.HIDService;
import com.calrato.scanmodule.libhidpos.service.HidConnector;
import com.calrato.scanmodule.libhidpos.util.HexUtil;

import config.TimeoutConfig;
import util.Logger;

/**
 * @description   HID设备连接控制类
 */
public class HIDManager implements ServiceConnection {
    public Context context;
    public HidConnector connector;
    public HIDService.HidBinder binder;
    public HIDOpenListener openListener;
    public HIDDataListener dataListener;
    public UsbEventReceiver receiver;
    public static HIDManager instance;
    /**
     * Lazy singleton: the null check and the creation run under the class lock, so concurrent
     * first calls share one instance.
     */
    public static HIDManager getInstance() {
        synchronized (HIDManager.class) {
            if (instance == null) instance = new HIDManager();
        }
        return instance;
    }
    /**
     * Keeps the application context so the manager does not hold the caller's context. The first
     * call binds the service and registers the receiver. Later calls reuse the existing binder, or
     * wait for the pending one.
     */
    public void openHID(Context context, HIDOpenListener openListener, HIDDataListener dataListener) {
        // All three checks run before any field changes, so a rejected call leaves the earlier
        // listeners and binding as they were.
        if (context == null) throw new IllegalArgumentException("context can not be Null!");
        if (openListener == null) throw new IllegalArgumentException("hidOpenListener can not be Null!");
        if (dataListener==null)throw new IllegalArgumentException("hidDataListener can not be Null!");
        this.context = context.getApplicationContext();
        // The listeners are stored before branching so that onServiceConnected, which may arrive
        // later, pushes the most recent pair into the service.
        this.dataListener=dataListener;
        this.openListener=openListener;
        // There are three cases: a binder is present, this is the first call (receiver still
        // null), or a bind is still pending, in which case only the fields above change.
        if (binder!=null) {
            //binder已经建立
            binder.service.openListener = openListener;
            binder.service.dataListener = dataListener;
            connector.connect(binder, openListener);
        } else if (receiver == null) {
            //binder未建立
            Intent intent = new Intent(this.context, HIDService.class);
            // BIND_AUTO_CREATE starts HIDService if needed; the binder arrives asynchronously in
            // onServiceConnected.
            this.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            receiver = new UsbEventReceiver();
            Logger.log("Logger", "注册广播");
            IntentFilter intent_filter = new IntentFilter();
            intent_filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intent_filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // The permission action is a plain string, so only broadcasts sent with exactly this
            // action reach the permission branch of the receiver.
            intent_filter.addAction("ACTION_USB_PERMISSION");
            this.context.registerReceiver(receiver, intent_filter);
            // A new connector is made on each fresh bind, so IDs set through setTargetID before a
            // close must be set again after reopening.
            connector = new HidConnector(this.context);
        }
    }
    /**
     * Any exception from unbinding or unregistering is logged and swallowed. binder and receiver
     * are cleared regardless, so the next openHID binds again.
     */
    public void closeHID() {
        if (context==null)return;
        try {
            context.unbindService(this);
            Logger.log("Logger", "服务销毁");
            if (receiver!=null)context.unregisterReceiver(receiver);
        } catch (Exception e) {
            Logger.log("Logger", "服务不存在");
        }
        // With binder null, sendData does nothing until the service is bound again.
        binder=null;
        receiver=null;
    }
    public void setTargetID( int vendorId,int productId) {
        // Before the first openHID there is no connector, and the IDs are dropped without error.
        if (connector != null) {
            connector.vendorId = vendorId;
            connector.productId = productId;
        }
    }
    public boolean setPackageTimeOut(long timeOut){
        // Both bounds are inclusive: 50 and 5000 are accepted, while 49 returns false and leaves
        // the value unchanged. The value is global and is read by HIDService each time it re-arms
        // the wait for a continuation packet.
        if (timeOut<50||timeOut>5000)return false;
        TimeoutConfig.packageTimeOut=timeOut;
        return true;
    }
    public void sendData(String message) {
        if (message==null) throw new IllegalArgumentException("sendMessage can not be Null!");
        // Data goes out only once the connector reports connected and the service is bound;
        // otherwise the call returns silently.
        if (connector != null && connector.connected&&binder!=null) {
            byte[] b = HexUtil.hexStringToBytes(message);
            if (binder.service.connection != null) {
                // 按64字节分包：首字节4，第二字节为总长度，之后最多60字节数据，末字节1表示还有后续包
                int length = b.length;
                // This is ceiling division by the 60-byte payload size. For example, 100 bytes
                // gives (100+59)/60 = 2 packets, carrying bytes 0–59 and 60–99, with end flags 1
                // and 0. An empty message yields zero packets, so nothing is sent.
                int packetCount = (length + 59) / 60;
                for (int i = 0; i < packetCount; i++) {
                    // Unused bytes in the last packet stay zero, because each packet is a fresh
                    // array.
                    byte[] packet = new byte[64];
                    packet[0] = 4;
                    packet[1] = (byte) length;
                    int end = Math.min((i + 1) * 60, length);
                    int start = i * 60;
                    System.arraycopy(b, start, packet, 2, end - start);
                    packet[63] = (byte) (end != length ? 1 : 0);
                    Message msg = Message.obtain();
                    msg.obj = packet;
                    // 3: 通过bulkTransfer发送
                    msg.what = 3;
                    // Packets pass through the handler thread's queue, so they are written in
                    // order and off the caller's thread.
                    binder.handler.sendMessage(msg);
                }
            }
        }
    }
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast relies on HIDService.onBind returning its own HidBinder within the same
        // process.
        binder = (HIDService.HidBinder) iBinder;
        binder.service.openListener =openListener;
        binder.service.dataListener  =dataListener;
        if (connector != null)connector.connect(binder, openListener);
        Logger.log("Logger", "onServiceConnected");
    }
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Only logs: binder stays set, so sendData keeps using it until closeHID.
        Logger.log("Logger", "onServiceDisconnected");
    }
    public class UsbEventReceiver extends BroadcastReceiver {
        public final HIDManager manager = HIDManager.this;
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction()==null)return;
            // The three checks compare against distinct actions, so at most one branch runs per
            // broadcast.
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))  {
                //  当USB设备连接时，这个广播会被激活触发
                if (manager.openListener!=null) {
                    manager.openListener.onSuccess(ConnectionStatus.USB_CONNECT);
                    Logger.log("Logger", "USB_CONNECT");
                    if (manager.connector!=null) {
                        manager.connector.deviceFound=true;
                        manager.connector.connect(manager.binder, manager.openListener);
                    }
                }
            }
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // 当USB设备断开连接时，这个广播会被激活触发
                if (manager.openListener!=null) {
                    manager.openListener.onError(ConnectionStatus.USB_DISCONNECT);
                }
                Logger.log("Logger", "USB_DISCONNECT");
                if (manager.connector != null) {
                    manager.connector.connected = false;
                    manager.connector.deviceFound=false;
                    // Nulling the service's connection makes HIDService.readLoop return on its
                    // next pass, since it checks for null each time.
                    if (manager.connector.connection!=null){
                        manager.connector.connection.close();
                        manager.connector.connection = null;
                        manager.connector.binder.service.connection=null;
                    }
                }
            }
            if (intent.getAction().equals("ACTION_USB_PERMISSION")) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                Logger.log("Logger", "onReceive:granted " + granted);
                if (manager.connector==null)return;
                // The flag is reset whatever the result, and claimDevice runs only when permission
                // was granted.
                manager.connector.permissionRequested = false;
                if (granted) {
                    manager.connector.claimDevice();
                    Logger.log("Logger","USB授权成功");
                } else {
                    Logger.log("Logger","USB授权失败");
                }
            }
        }
    }
}
