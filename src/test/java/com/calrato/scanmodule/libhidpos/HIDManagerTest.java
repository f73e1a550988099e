/*
 * Drives HIDManager from outside, the way an app would, and checks what it does with a real
 * HIDService binder. setUp resets the singleton and routes bindService to the binder. plugScanner
 * puts a HID device into the shadow USB manager. Each test then calls openHID, sendData or
 * closeHID, sends USB broadcasts, or posts packets to the service handler, and reads the results
 * back from Recorder. The 64-byte packet layout is the one packet() builds and sendData's output
 * is checked against: report ID at 0, payload length at 1, payload from 2, and a more-to-follow
 * flag at 63.
 */
package com.calrato.scanmodule.libhidpos;

import static com.calrato.scanmodule.libhidpos.constant.ConnectionStatus.COMMUNICATION_CLOSE;
import static com.calrato.scanmodule.libhidpos.constant.ConnectionStatus.COMMUNICATION_OPEN;
import static com.calrato.scanmodule.libhidpos.constant.ConnectionStatus.USB_CONNECT;
import static com.calrato.scanmodule.libhidpos.constant.ConnectionStatus.USB_DISCONNECT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Message;

import com.calrato.scanmodule.libhidpos.callback.HIDDataListener;
import com.calrato.scanmodule.libhidpos.callback.HIDOpenListener;
import com.calrato.scanmodule.libhidpos.constant.ConnectionStatus;
import com.calrato.scanmodule.libhidpos.service.HIDService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import config.TimeoutConfig;

/**
 * Runs each job as an app does: HIDService is created and its binder handed to bindService, the
 * USB broadcasts go to the application, and the scanner is a UsbDevice in Robolectric's
 * ShadowUsbManager.
 */
@RunWith(RobolectricTestRunner.class)
public class HIDManagerTest {
    private Application app;
    private UsbManager usbManager;
    private ServiceController<HIDService> service;
    private HIDService.HidBinder binder;
    private HIDManager manager;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        // Clears the singleton so that getInstance builds a new manager for each test; an instance
        // left from an earlier test would still hold that test's binder and connector.
        HIDManager.instance = null;
        // Set before anything runs, so the 500 ms idle in receivedPacketsAreJoinedAndHandedOn is
        // exactly long enough for a partial message to be handed on.
        TimeoutConfig.packageTimeOut = 500;
        app = RuntimeEnvironment.getApplication();
        usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        service = Robolectric.buildService(HIDService.class).create();
        binder = (HIDService.HidBinder) service.get().onBind(null);
        // Makes the manager's bindService connect to this same binder, so the test and the manager
        // share one service and one handler.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HIDService.class), binder);
        manager = HIDManager.getInstance();
    }

    @After
    public void tearDown() {
        // A real device ends a queued read when it goes; Robolectric's request waits until closed.
        if (binder.request != null) binder.request.close();
    }

    @Test
    public void openHIDClaimsTheScannerAndReportsCommunicationOpen() {
        // openScanner never calls setTargetID, so these are the IDs the manager finds by itself;
        // passing true grants permission and no request is needed.
        plugScanner(0x26f1, 0x8803, true);
        // Each null argument is rejected with an exception before anything is bound or claimed.
        assertThrows(IllegalArgumentException.class, () -> manager.openHID(null, recorder, recorder));
        assertThrows(IllegalArgumentException.class, () -> manager.openHID(app, null, recorder));
        assertThrows(IllegalArgumentException.class, () -> manager.openHID(app, recorder, null));

        openScanner();

        assertTrue(manager.connector.connected);
        // The manager and the service must hold the same connection object, because the service
        // writes packets through it.
        assertEquals(manager.connector.connection, binder.service.connection);

        // A second openHID on the live binder hands the service its new listeners.
        Recorder second = new Recorder();
        // The service is already bound, so only the listeners change; the next packet goes to the
        // new Recorder and not to the old one.
        manager.openHID(app, second, second);
        deliver(packet(2, "ok", 0));
        assertEquals(Arrays.asList("0:2:ok"), second.data);
    }

    @Test
    public void setTargetIDFindsAnotherDeviceThatIsClaimedOncePermissionIsGranted() {
        // The permission is withheld so that the request path runs, and the IDs differ from the
        // ones the manager looks for by default.
        UsbDevice device = plugScanner(0x1234, 0x5678, false);
        manager.openHID(app, recorder, recorder);
        idleMain();
        // With the default target, this device is not matched.
        assertFalse(manager.connector.deviceFound);

        manager.setTargetID(0x1234, 0x5678);
        manager.openHID(app, recorder, recorder);
        // Once the device is found without permission, the connector asks for permission instead
        // of claiming it.
        waitFor(() -> manager.connector.permissionRequested);
        assertTrue(manager.connector.deviceFound);

        // A denied permission clears the pending request and leaves the device unclaimed.
        app.sendBroadcast(new Intent("ACTION_USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idleMain();
        assertFalse(manager.connector.permissionRequested);
        assertFalse(manager.connector.connected);

        // The shadow manager must hold the permission before the granted broadcast arrives;
        // otherwise the claim that follows the broadcast would fail.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent("ACTION_USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        waitFor(() -> recorder.events.contains(COMMUNICATION_OPEN));
        assertTrue(manager.connector.connected);
    }

    @Test
    public void sendDataSplitsTheMessageInto64BytePackets() throws Exception {
        plugScanner(0x26f1, 0x8803, true);
        openScanner();
        // 130 bytes need three packets of at most 60 payload bytes each: 60, 60 and then 10.
        byte[] message = new byte[130];
        for (int i = 0; i < message.length; i++) message[i] = (byte) i;
        StringBuilder hex = new StringBuilder();
        // sendData takes the message as a hex string, here in lower case.
        for (byte b : message) hex.append(String.format("%02x", b));

        assertThrows(IllegalArgumentException.class, () -> manager.sendData(null));
        // An empty string sends nothing: the check after the loop finds only the three packets of
        // the real message.
        manager.sendData("");
        manager.sendData(hex.toString());
        // The writes are queued on the service handler and happen only when its looper runs.
        shadowOf(binder.handler.getLooper()).idle();

        ShadowUsbDeviceConnection connection = shadowOf(manager.connector.connection);
        // The packets start at bytes 0, 60 and 120 of the message. Every packet but the last
        // carries flag 1, so the third one carries bytes 120 to 129 and flag 0.
        int[] starts = {0, 60, 120};
        int[] flags = {1, 1, 0};
        for (int i = 0; i < 3; i++) {
            byte[] packet = new byte[64];
            connection.readOutgoingData(packet);
            assertEquals(4, packet[0]);
            // Byte 1 holds the length of the whole message, 130, in every packet, not the size of
            // that packet's own slice.
            assertEquals(130, packet[1] & 0xFF);
            int end = Math.min(starts[i] + 60, 130);
            assertArrayEquals(Arrays.copyOfRange(message, starts[i], end), Arrays.copyOfRange(packet, 2, 2 + end - starts[i]));
            assertEquals(flags[i], packet[63]);
        }
        // Nothing follows the three packets, so neither the null call nor the empty call wrote
        // anything.
        assertEquals(0, connection.getOutgoingDataStream().available());
    }

    @Test
    public void receivedPacketsAreJoinedAndHandedOn() {
        plugScanner(0x26f1, 0x8803, true);
        openScanner();

        // This packet goes through the real read loop and not through deliver.
        shadowOf(manager.connector.connection).writeIncomingData(packet(2, "abc", 0));
        waitFor(() -> recorder.data.size() == 1);
        assertEquals("0:3:abc", recorder.data.get(0));

        // A second read into the read loop's buffer overflows in Robolectric: hand the packets on
        // as the read loop does.
        deliver(packet(2, "12", 1));
        deliver(packet(2, "34", 1));
        // Both packets set the more flag, so nothing is handed on yet.
        assertEquals(1, recorder.data.size());
        // No further packet comes within the 500 ms timeout, so the joined "1234" is handed on
        // with error code 1 and length 4.
        shadowOf(binder.handler.getLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("1:4:1234", recorder.data.get(1));

        // Report ID 3 is dropped. A length of 63 cannot fit between byte 2 and the flag at byte
        // 63, so that packet is dropped as well.
        deliver(packet(3, "xx", 0));
        byte[] tooLong = packet(2, "", 0);
        tooLong[1] = 63;
        deliver(tooLong);
        deliver(packet(2, "5", 0));
        // The bad packets leave nothing pending, so "5" arrives on its own with code 0.
        assertEquals(Arrays.asList("0:3:abc", "1:4:1234", "0:1:5"), recorder.data);
    }

    @Test
    public void packageTimeOutAcceptsOnly50To5000AndIsTheWaitForTheNextPacket() {
        // No scanner is plugged in; joining packets and the timeout work without a USB connection.
        manager.openHID(app, recorder, recorder);
        idleMain();
        // Only values from 50 to 5000 inclusive are accepted. A rejected value, such as the 0
        // after 1000, leaves the previous timeout in place, which is why the wait below is 1000
        // ms.
        assertFalse(manager.setPackageTimeOut(49));
        assertFalse(manager.setPackageTimeOut(5001));
        assertTrue(manager.setPackageTimeOut(50));
        assertTrue(manager.setPackageTimeOut(5000));
        assertTrue(manager.setPackageTimeOut(1000));
        assertFalse(manager.setPackageTimeOut(0));

        deliver(packet(2, "ab", 1));
        // After 999 ms the message is still held; one more millisecond reaches the 1000 ms timeout
        // and hands it on with code 1.
        shadowOf(binder.handler.getLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(recorder.data.isEmpty());
        shadowOf(binder.handler.getLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("1:2:ab"), recorder.data);
    }

    @Test
    public void detachDropsTheConnectionAndAttachConnectsAgain() {
        plugScanner(0x26f1, 0x8803, true);
        openScanner();

        // Ends the queued read, as unplugging a real device would, before the detach is processed.
        binder.request.close();
        // A detach clears the connection in both the manager and the service, and reports
        // USB_DISCONNECT.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idleMain();
        assertTrue(recorder.events.contains(USB_DISCONNECT));
        assertFalse(manager.connector.connected);
        assertNull(manager.connector.connection);
        assertNull(binder.service.connection);

        // An attach reconnects without another openHID; COMMUNICATION_OPEN must come again after
        // USB_CONNECT.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        waitFor(() -> manager.connector.connected);
        assertTrue(recorder.events.contains(USB_CONNECT));
        waitFor(() -> recorder.events.lastIndexOf(COMMUNICATION_OPEN) > recorder.events.indexOf(USB_CONNECT));
    }

    @Test
    public void closeHIDUnbindsAndTheServiceReportsCommunicationClose() {
        // Calling closeHID before anything is open unbinds nothing.
        manager.closeHID();
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());

        plugScanner(0x26f1, 0x8803, true);
        openScanner();
        manager.closeHID();
        idleMain();
        // The manager itself is the ServiceConnection that gets unbound; its USB receivers are
        // also unregistered, and its binder reference is dropped.
        assertEquals(Arrays.asList(manager), shadowOf(app).getUnboundServiceConnections());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).isEmpty());
        assertNull(manager.binder);

        binder.request.close();
        // COMMUNICATION_CLOSE comes only when the service is destroyed, not when closeHID is
        // called, and the service's connection is cleared at that point.
        service.destroy();
        assertTrue(recorder.events.contains(COMMUNICATION_CLOSE));
        assertNull(binder.service.connection);
    }

    private void openScanner() {
        manager.openHID(app, recorder, recorder);
        waitFor(() -> recorder.events.contains(COMMUNICATION_OPEN));
    }

    /**
     * Builds one configuration with one HID interface that has a 64-byte interrupt IN endpoint
     * 0x81 and a 64-byte interrupt OUT endpoint 0x01. hasPermission decides whether the shadow
     * manager already grants access.
     */
    private UsbDevice plugScanner(int vendorId, int productId, boolean hasPermission) {
        UsbInterface hid = new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "maker", "scanner", "1.0", new UsbConfiguration[] {configuration}, "serial",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    private static byte[] packet(int reportId, String payload, int more) {
        byte[] packet = new byte[64];
        packet[0] = (byte) reportId;
        packet[1] = (byte) payload.length();
        // The payload is ASCII, so the character count written to byte 1 equals the number of
        // bytes copied.
        System.arraycopy(payload.getBytes(StandardCharsets.US_ASCII), 0, packet, 2, payload.length());
        packet[63] = (byte) more;
        return packet;
    }

    /** Hands a packet to the binder's handler as message 1, as the read loop does. */
    private void deliver(byte[] packet) {
        binder.handler.sendMessage(Message.obtain(binder.handler, 1, packet));
        // Runs the message at once on the service looper instead of waiting for a later idle.
        shadowOf(binder.handler.getLooper()).idle();
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves Robolectric's clock on in small steps while the timer and read threads work. */
    private static void waitFor(BooleanSupplier condition) {
        // The limit is in wall-clock time, because the read and timer threads run in real time.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each round moves the main looper's clock forward 10 ms, so posted delays fire, and
            // then sleeps so the background threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Both lists are copy-on-write because the read thread adds to them while the test thread
     * reads them.
     */
    private static class Recorder implements HIDOpenListener, HIDDataListener {
        final List<ConnectionStatus> events = new CopyOnWriteArrayList<>();
        final List<String> data = new CopyOnWriteArrayList<>();

        @Override public void onSuccess(ConnectionStatus status) { events.add(status); }
        @Override public void onError(ConnectionStatus status) { events.add(status); }
        @Override public void onRawDataReceived(byte errorcode, byte[] bytes, int dataLen) {
            // Each entry is errorcode:length:text, for example "0:3:abc" for a complete three-byte
            // packet.
            data.add(errorcode + ":" + dataLen + ":" + new String(bytes, StandardCharsets.US_ASCII));
        }
    }
}
