/*
 * Runs the USB I/O for HIDManager. Its binder owns a HandlerThread whose handler takes four
 * message kinds: 1 for a received packet, 2 and 3 for sending one packet by UsbRequest or
 * bulkTransfer, and 4 for the reassembly timeout. attachEndpoints must follow setting connection;
 * it starts readLoop on a shared pool thread, and readLoop posts each 64-byte packet as message 1.
 * The handler appends each packet's payload to received and hands the whole reply to the data
 * listener when the last packet arrives or the timeout fires. onDestroy closes the connection,
 * which ends the reader.
 */
package com.calrato.scanmodule.libhidpos.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.calrato.scanmodule.libhidpos.callback.HIDDataListener;
import com.calrato.scanmodule.libhidpos.callback.HIDOpenListener;
import com.calrato.scanmodule.libhidpos.constant.ConnectionStatus;
import com.calrato.scanmodule.libhidpos.util.HexUtil;
import com.calrato.scanmodule.libhidpos.util.StringFormat;

import config.TimeoutConfig;
import util.Logger;
import util.PoolHolder;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HIDService extends Service {
    /**
     * Holds the payload bytes collected across the packets of one reply; deliverData replaces the
     * array rather than clearing it.
     */
    public volatile byte[] received = {};
    /**
     * The backing array of the last UsbRequest read; readLoop copies out of it before posting.
     */
    public byte[] rawBuffer =new byte[64];
    public UsbEndpoint outEndpoint, inEndpoint;
    public HidBinder binder;
    public HIDDataListener dataListener;
    public HIDOpenListener openListener;
    public Runnable readTask;
    public UsbDeviceConnection connection;
    public class HidBinder extends Binder {
        public final HIDService service = HIDService.this;
        public int readMode=102;//usbRequest:102 bulkTransfer:103
        public UsbRequest request;
        public ByteBuffer requestBuffer;
        public Handler handler;
        public HandlerThread handlerThread;
        /**
         * The dedicated HandlerThread means sending, reassembly and listener callbacks all run on
         * one thread, in message order.
         */
        public HidBinder() {
            handlerThread = new HandlerThread("handlerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper()) {
                @Override public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 2: // 通过UsbRequest发送
                            byte[] payload = (byte[]) msg.obj;
                            // The payload must be at most 64 bytes, because put throws
                            // BufferOverflowException past the buffer's capacity.
                            ByteBuffer byteBuffer = ByteBuffer.allocate(64);
                            UsbRequest usbRequest = new UsbRequest();
                            byteBuffer.put(payload);
                            if (service.connection!=null&& service.outEndpoint!=null){
                                usbRequest.initialize(service.connection, service.outEndpoint);
                                boolean res = usbRequest.queue(byteBuffer, 64);
                                Logger.log("HIDService", "SendDataToDevice: " +res+" \nSendDataToDevice: "+ HexUtil.formatHexString(payload));
                            }break;
                        case 3: // 通过bulkTransfer发送
                            byte[] packet = (byte[]) msg.obj;
                            if (service.connection!=null&& service.outEndpoint!=null){
                                // The timeout is 66 ms. The return value (bytes written, or
                                // negative on failure) is only logged and is not reported to any
                                // listener.
                                int ret = service.connection.bulkTransfer(service.outEndpoint, packet, packet.length, 66);
                                Logger.log("HIDService", "SEND_MESSAGE_BULK ret: "+ret+"  \nsendMessage: "+ HexUtil.formatHexString(packet));
                            }break;
                        case 1: // 收到设备数据包
                            byte[] reply = (byte[]) msg.obj;
                            // This block shares the binder's monitor with the synchronized
                            // deliverData.
                            synchronized (HidBinder.this) {
                                // Packets that are shorter than 64 bytes or whose first byte is
                                // not 2 are ignored.
                                if (reply==null||reply.length<64||reply[0]!=2)break;
                                // reply[1] is the payload length. Java bytes are signed, so
                                // lengths of 128 and over read as negative and are rejected. For
                                // example, reply[1]=5 appends bytes 2–6.
                                if (reply[1]<0||reply[1]>reply.length-2)break;
                                byte[] usbBuffer = new byte[reply[1]];
                                System.arraycopy(reply, 2, usbBuffer, 0, usbBuffer.length);
                                service.received= StringFormat.concat(service.received,usbBuffer);
                                // Flag 0 ends the reply and delivers it at once, while 1 restarts
                                // the timeout; any other value only appends.
                                if (reply[63]==0){
                                    deliverData(false);
                                }else if (reply[63]==1) {
                                    //删除上一个延时超时消息，以新的时间重置，保证连续发来的数据不中断
                                    handler.removeMessages(4);
                                    handler.sendEmptyMessageDelayed(4, TimeoutConfig.packageTimeOut);
                                }
                            }break;
                        case 4: // 分包等待超时
                            // No final packet came within packageTimeOut, so the partial data is
                            // delivered with error code 1.
                            deliverData(true);
                            break;
                    }
                }
            };
        }
        /**
         * Called only from the handler, so the listener also runs on the handler thread.
         */
        public synchronized void deliverData(boolean timedOut) {
            //传递数据
            if (service.dataListener != null) {
                // The listener gets its own copy of whatever has accumulated, which may be zero
                // bytes.
                byte[] output = new byte[received.length];
                System.arraycopy(received, 0, output, 0, received.length);
                Logger.log("HIDService", "UsbRequest: receive: length= " + received.length);
                service.dataListener.onRawDataReceived(timedOut ? (byte) 1 : (byte) 0, output, output.length);
            }
            //传递完毕之后，删除消息，重置转接存储数组
            handler.removeMessages(4);
            // The data is discarded here even when no listener is set.
            service.received = new byte[]{};
        }
        /**
         * The endpoints are stored even without a connection, but the reader starts only once
         * connection is set.
         */
        public void attachEndpoints(UsbEndpoint out,UsbEndpoint in) {
            service.outEndpoint=out;
            service.inEndpoint=in;
            if (service.connection==null){
                Logger.log("HIDService", "ConnectionLost: 请检查USB设备连接");
                return;
            }
            service.readTask = () -> readLoop(in);
            synchronized (PoolHolder.PoolConfig.class) {
                // The shared pool config is created once, under a lock on PoolConfig's class, with
                // core size 2, max size 10 and keep-alive 1000 ms.
                if (PoolHolder.config == null) PoolHolder.config = new PoolHolder.PoolConfig(2, 10, 1000);
            }
            PoolHolder.PoolConfig poolConfig = PoolHolder.config;
            // A missing or shut-down executor is replaced. With an unbounded queue the pool never
            // grows past coreSize, so a third concurrent read loop waits in the queue.
            if (poolConfig.executor==null||poolConfig.executor.isShutdown())poolConfig.executor = new ThreadPoolExecutor(poolConfig.coreSize, poolConfig.maxSize, poolConfig.keepAlive, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), Executors.defaultThreadFactory());
            poolConfig.executor.execute(service.readTask);
        }
        private void readLoop(UsbEndpoint ep) {
            Logger.log("HIDService", "ReaderThread: 准备读取数据" );
            if (readMode==102&&service.connection!=null) {
                // Any earlier request is closed before a new one is bound to this endpoint with a
                // fresh 64-byte buffer.
                if (request != null) request.close();
                request = new UsbRequest();
                request.initialize(service.connection, ep);
                requestBuffer=ByteBuffer.allocate(64);
            }
            // COMMUNICATION_OPEN is reported on the handler thread 100 ms after the reader starts,
            // whether or not any read has succeeded.
            handler.postDelayed(() -> {
                if (service.openListener!=null) service.openListener.onSuccess(ConnectionStatus.COMMUNICATION_OPEN);
            },100);
            try {
                while (true) {
                    // The connection is re-read on each pass; once the detach receiver or
                    // onDestroy sets it to null, the loop returns.
                    UsbDeviceConnection connection =service.connection;
                    if (connection==null) {
                        Logger.log("HIDService", "mDeviceConnection is null!");
                        return;
                    }
                    if (readMode==102){
                        if (request!=null) {
                            request.queue(requestBuffer , 64);
                            UsbDeviceConnection current = service.connection;
                            // requestWait blocks until any queued request completes, and only a
                            // match with this reader's request counts as a read.
                            if (current != null && current.requestWait() == request) {
                                //方式1  读取全部数据结果
                                service.rawBuffer = requestBuffer.array();
                                Logger.log("HIDService", "read usbRequest: " + HexUtil.formatHexString(service.rawBuffer));
                                // The copy is needed because the next queue call reuses
                                // requestBuffer's backing array while the handler may still be
                                // reading the packet.
                                byte[] sub=new byte[64];
                                System.arraycopy(service.rawBuffer,0,sub,0,64);
                                Message msg = Message.obtain();
                                msg.what= 1;
                                msg.obj= sub;
                                handler.sendMessage(msg);
                            }
                        }
                    }else if (readMode==103){
                        byte[] b = new byte[64];
                        // A positive return means bytes arrived within 66 ms; each pass allocates
                        // a fresh array, so no copy is needed.
                        if (service.inEndpoint!=null&&connection.bulkTransfer(service.inEndpoint, b, 64, 66) > 0) {
                            Logger.log("HIDService", "read bulk: " + HexUtil.formatHexString(b));
                            Message msg = Message.obtain();
                            msg.what= 1;
                            msg.obj= b;
                            handler.sendMessage(msg);
                        }
                    }
                    // The pause keeps the loop from spinning when reads return nothing.
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // Any exception, including an interrupt during sleep, ends the reader, and nothing
                // here restarts it.
                Logger.log("HIDService", " Exception " + e.getMessage());
            }
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Each service instance gets one binder, and its handler thread starts here.
        binder = new HidBinder();
        Logger.log("HIDService", "onCreate:" + "HIDService ");
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same binder.
        return binder;
    }
    @Override
    public void onDestroy() {
        Logger.log("HIDService", "onDestroy:" + "HIDService ");
        super.onDestroy();
        // Dropping readTask does not stop a running loop; clearing connection below does.
        readTask=null;
        if (connection!=null)connection.close();
        if (binder.request!=null)binder.request.close();
        // quitSafely lets messages that are already due run but drops delayed ones, such as a
        // pending timeout.
        binder.handlerThread.quitSafely();
        binder = null;
        connection=null;
        // openListener is not cleared, so it still receives this event.
        if (openListener!=null) openListener.onError(ConnectionStatus.COMMUNICATION_CLOSE);
        dataListener = null;
    }
}
