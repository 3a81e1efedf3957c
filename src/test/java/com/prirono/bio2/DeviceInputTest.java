/*
 * Tests the BFA input path three ways: BfaDeviceController turning raw byte chunks into sample
 * Bundles, a BLE device whose GATT notifications feed a BioFeedbackActivity session, and a USB
 * device that streams only after a permission broadcast. The recorder callback collects samples
 * and lifecycle events into shared lists, which the tests poll through Launch.until. Each test
 * starts with a backend and a logged-in state. Success of a live stream is judged by counting the
 * backend's received frames whose type is 3.
 */
package com.prirono.bio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Parcelable;

import com.prirono.bio2.activities.BioFeedbackActivity;
import com.prirono.bio2.usb.BfaDeviceController;
import com.prirono.bio2.usb.BleReader;
import com.prirono.bio2.usb.BluetoothLeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.state.AppState;
import backend.StandInServer;
import ble.BleUuids;

@RunWith(RobolectricTestRunner.class)
public class DeviceInputTest {
    private StandInServer backend;
    private ActivityController<BioFeedbackActivity> controller;
    /**
     * Synchronized because the test polls these lists through Launch.until while deliveries may
     * come from the controller's own threads.
     */
    private final List<Bundle> samples = Collections.synchronizedList(new ArrayList<Bundle>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Maps each lifecycle callback to a short event string in events, so a test can wait for, say,
     * "denied". Data Bundles go to samples in arrival order.
     */
    private final BfaDeviceController.DeviceCallback recorder = new BfaDeviceController.DeviceCallback() {
        @Override public void onNoData() { events.add("noData"); }
        @Override public void onConnected() { events.add("connected"); }
        @Override public void onAttached() { events.add("attached"); }
        @Override public void onDetached() { events.add("detached"); }
        @Override public void onPermissionDenied() { events.add("denied"); }
        @Override public void onDataReceived(Bundle data) { samples.add(data); }
    };

    @Before
    public void setUp() throws Exception {
        backend = Launch.backend();
        Launch.loggedIn(backend);
    }

    @After
    public void tearDown() {
        // Skips an activity a test has already destroyed, so destroy is never driven twice; the
        // backend is stopped in every case.
        if (controller != null && !controller.get().isDestroyed()) controller.destroy();
        backend.stop();
    }

    /** A BFA packet of the 12-channel layout, with channel i holding base + i. */
    static byte[] bfa(int layout, int base) {
        // Layout: 'B','F','A' at bytes 0 to 2, the layout byte at 7, and twelve little-endian
        // 16-bit channels at bytes 8 to 31. Bytes 3 to 6 and 32 to 39 stay zero. For example, base
        // 1000 puts 1005 (0x03ED) in channel 5, as p[18]=0xED and p[19]=0x03.
        byte[] p = new byte[40];
        p[0] = 'B';
        p[1] = 'F';
        p[2] = 'A';
        p[7] = (byte) layout;
        for (int i = 0; i < 12; i++) {
            p[8 + 2 * i] = (byte) (base + i);
            p[9 + 2 * i] = (byte) ((base + i) >> 8);
        }
        return p;
    }

    private int bvpFrames() {
        int n = 0;
        // Locks the backend's frame list while iterating, since frames may be added during the
        // count.
        synchronized (backend.frames) {
            for (StandInServer.Frame f : backend.frames) if (f.type == 3) n++;
        }
        return n;
    }

    @Test
    public void packetParsingOfEveryLayout() {
        AppState.loopEnabled = true;
        BfaDeviceController parser = new BfaDeviceController(RuntimeEnvironment.getApplication(), recorder);

        // In layout 2 each field is read straight from one channel: bvp from channel 0, gsr 1,
        // temp 2, bpheg 5, res 9 and co2 11. So base 1000 yields these values.
        parser.onBytesReceived(bfa(2, 1000));
        Bundle twelve = samples.remove(0);
        assertEquals(1000, twelve.getInt("bfa_data_bvp"));
        assertEquals(1001, twelve.getInt("bfa_data_gsr"));
        assertEquals(1002, twelve.getInt("bfa_data_temp"));
        assertEquals(1005, twelve.getInt("bfa_data_bpheg"));
        assertEquals(1009, twelve.getInt("bfa_data_res"));
        assertEquals(1011, twelve.getInt("bfa_data_co2"));

        // Layout 1 places fields differently. Bytes 12 to 13 (0x34, 0x12) are read little-endian
        // as gsr 0x1234. Bytes 32 to 33, past the twelve channels, give 0x0210 to both pressure
        // and pressure3.
        byte[] uneven = bfa(1, 0);
        uneven[12] = 0x34;
        uneven[13] = 0x12;
        uneven[32] = 0x10;
        uneven[33] = 0x02;
        parser.onBytesReceived(uneven);
        Bundle one = samples.remove(0);
        assertEquals(0x1234, one.getInt("bfa_data_gsr"));
        assertEquals(0x0210, one.getInt("bfa_data_pressure"));
        assertEquals(0x0210, one.getInt("bfa_data_pressure3"));

        // split across two chunks, after noise
        byte[] packet = bfa(2, 2000);
        // The first chunk holds one noise byte 7, four zeros, then the packet's first 20 bytes at
        // 5 to 24. The parser must skip the noise and hold the partial packet without emitting
        // anything. It emits one sample only when bytes 20 to 39 arrive.
        byte[] first = new byte[25];
        System.arraycopy(packet, 0, first, 5, 20);
        first[0] = 7;
        parser.onBytesReceived(first);
        assertTrue(samples.isEmpty());
        byte[] rest = new byte[20];
        System.arraycopy(packet, 20, rest, 0, 20);
        parser.onBytesReceived(rest);
        assertEquals(2000, samples.remove(0).getInt("bfa_data_bvp"));

        // SV packets, two to a chunk, are released by the dispatcher once more than 30 are queued
        byte[] sv = new byte[31 * 20];
        // Each 20-byte SV packet has 'S','V' and then 'P' with byte 3 = 2 for even i, or 'T' with
        // byte 3 = 3 for odd i. Byte 4 = 100+i, byte 8 = 50+i and byte 14 = 33.
        for (int i = 0; i < 31; i++) {
            sv[20 * i] = 'S';
            sv[20 * i + 1] = 'V';
            sv[20 * i + 2] = (byte) (i % 2 == 0 ? 'P' : 'T');
            sv[20 * i + 3] = (byte) (i % 2 == 0 ? 2 : 3);
            sv[20 * i + 4] = (byte) (100 + i);
            sv[20 * i + 8] = (byte) (50 + i);
            sv[20 * i + 14] = 33;
        }
        // i runs 0, 2, …, 28, so 15 chunks of 40 bytes carry packets 0 to 29.
        for (int i = 0; i < 30; i += 2) parser.onBytesReceived(Arrays.copyOfRange(sv, 20 * i, 20 * i + 40));
        // the last one after noise, its header first with fewer than 20 bytes after it
        byte[] head = new byte[22];
        // Packet 30 starts at offset 600. Its first 10 bytes follow 12 zero bytes, and its last 10
        // bytes come in a separate chunk.
        System.arraycopy(sv, 600, head, 12, 10);
        parser.onBytesReceived(head);
        parser.onBytesReceived(Arrays.copyOfRange(sv, 610, 620));
        // 16 P packets give two samples, 15 T packets one
        assertTrue(Launch.until(() -> samples.size() == 47 - 30));
        // A P packet yields two samples, the first from byte 4 (100) and the second from byte 8
        // (50). Sample 2 comes from packet 1, a T packet: bvp 101 and temp 33 from byte 14.
        assertEquals(100, samples.get(0).getInt("bfa_data_bvp"));
        assertEquals(50, samples.get(1).getInt("bfa_data_bvp"));
        assertEquals(101, samples.get(2).getInt("bfa_data_bvp"));
        assertEquals(33, samples.get(2).getInt("bfa_data_temp"));
        parser.close();
    }

    @Test
    public void bleDeviceStreamsIntoTheSessionAndItsDisconnectEndsIt() {
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // Registers this service's binder so the activity's bindService for BluetoothLeService
        // receives this very instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class), service.onBind(null));
        BluetoothAdapter.getDefaultAdapter().enable();
        String address = "00:11:22:33:44:07";
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The service UUID is random. Only the notifying data characteristic and its client
        // configuration descriptor carry the fixed UUIDs from BleUuids.
        BluetoothGattService gattService = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.fromString(BleUuids.DATA_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuids.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(data);

        AppState.useBleReader = true;
        // With useBleReader set, the DEVICE_ADDRESS extra names the device; activity.usbReader is
        // later cast to BleReader.
        controller = Robolectric.buildActivity(BioFeedbackActivity.class,
                new Intent().putExtra("DEVICE_ADDRESS", address)).setup();
        BioFeedbackActivity activity = controller.get();
        // Waits for the activity's connection attempt to create a BluetoothGatt on the device,
        // then uses the first one.
        Launch.until(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Discoverable services and notification permission must be in place before the connected
        // state is simulated, since the reader reacts to that change.
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).allowCharacteristicNotification(data);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The condition is already true; the call is made only for the work Launch.until does
        // before checking it.
        Launch.until(() -> true);
        // the device notifies its packets through the stack's GATT callback
        for (int i = 0; i < 130; i++) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, bfa(2, 1500 + (i % 10) * 20));
            Launch.until(() -> true);
        }
        assertTrue(Launch.until(() -> bvpFrames() >= 2));
        // positions[1] above zero shows the waveform view has advanced from received data.
        assertTrue(activity.waveformView.positions[1] > 0);

        ((BleReader) activity.usbReader).reconnectOnDetach = true;
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        Launch.until(() -> true);
        // With reconnectOnDetach set, a disconnect leaves the reader bound rather than ending the
        // session.
        assertTrue(((BleReader) activity.usbReader).bound);

        ((BleReader) activity.usbReader).reconnectOnDetach = false;
        // Without reconnection, a connect followed by a disconnect must request exit and show the
        // "Device disconnected" toast.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(Launch.until(() -> activity.exitRequested));
        assertTrue(ShadowToast.showedToast("Device disconnected"));
    }

    /** The system's answer to the permission request: the app's PendingIntent, the device and the answer filled in. */
    private static void answerPermission(UsbDevice device, boolean granted) throws PendingIntent.CanceledException {
        Context app = RuntimeEnvironment.getApplication();
        // Matches the app's request by action, package and request code 0. FLAG_NO_CREATE only
        // looks up an existing PendingIntent and never makes one. Both mutability flags are tried
        // in turn.
        Intent asked = new Intent("com.prirono.bio2.USB_PERMISSION").setPackage(app.getPackageName());
        // the one the app made, mutable or not
        PendingIntent request = PendingIntent.getBroadcast(app, 0, asked, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        if (request == null) request = PendingIntent.getBroadcast(app, 0, asked, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // The fill-in intent adds EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, as a system answer
        // carries them.
        request.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    /** A BFA device on USB: a CDC data interface with one bulk IN endpoint. */
    static UsbDevice usbDevice() {
        // Address 0x81 is endpoint 1 with the IN direction bit set. Its 40-byte max packet equals
        // one BFA packet.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 40, 0);
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        serial.setEndpoints(new Parcelable[] {in});
        UsbConfiguration configuration = new UsbConfiguration(1, "bfa", 0, 100);
        configuration.setInterfaces(new Parcelable[] {serial});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "BFA", "BFA", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    @Test
    public void usbDeviceStreamsOnceItsPermissionIsGranted() throws Exception {
        UsbDevice device = usbDevice();
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Added without permission, so opening the device must go through the permission request.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);

        BfaDeviceController denied = new BfaDeviceController(RuntimeEnvironment.getApplication(), recorder);
        // openDevice requests permission. The false answer must reach onPermissionDenied, recorded
        // as "denied".
        denied.openDevice();
        answerPermission(device, false);
        assertTrue(Launch.until(() -> events.contains("denied")));
        denied.close();

        controller = Robolectric.buildActivity(BioFeedbackActivity.class).setup();
        BioFeedbackActivity activity = controller.get();
        // Grants permission on the shadow before answering, so the activity's reader can open the
        // connection after the granted broadcast.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        answerPermission(device, true);
        assertTrue(Launch.until(() -> activity.usbReader.serialport != null));
        ShadowUsbDeviceConnection connection = shadowOf(activity.usbReader.connection);
        for (int i = 0; i < 130; i++) {
            byte[] packet = bfa(2, 1500 + (i % 10) * 20);
            // writeIncomingData throws IllegalStateException until the reader has a read pending.
            // Each packet is retried until it is accepted.
            assertTrue(Launch.until(() -> {
                try {
                    connection.writeIncomingData(packet);
                    return true;
                } catch (IllegalStateException notReadingYet) {
                    return false;
                }
            }));
        }
        assertTrue(Launch.until(() -> bvpFrames() >= 2));
    }
}
