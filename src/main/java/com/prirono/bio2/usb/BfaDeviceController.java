/*
 * Finds an attached USB device, gets permission for it, opens it as a serial port at 115200 baud
 * and turns the byte stream into Bundles sent to a DeviceCallback. Read chunks go to
 * onBytesReceived, which adds them to a 1024-byte buffer and calls parsePacket until no whole
 * packet is left. parsePacket handles 40-byte packets after a BFA header itself and sends 20-byte
 * packets after an SV header to parseSvtPacket. SV samples are queued and sent on by a separate
 * drain thread that stops once a BFA packet arrives or close runs. A registered BroadcastReceiver
 * passes on attach, detach and permission results, and a granted permission calls openDevice
 * again.
 */
package com.prirono.bio2.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.state.AppState;
import app.util.UsbLogger;

import serial.SerialDevice;
import serial.SerialReadCallback;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/** Manages a USB serial device and parses the data packets it sends. */
public class BfaDeviceController {

    /**
     * Holds the attach, detach and permission actions; registerUsbReceiver uses it, so it must be
     * built before that call in the constructor.
     */
    public IntentFilter intentFilter;
    public UsbDevice device;
    public final DeviceCallback callback;

    public BroadcastReceiver receiver = new UsbEventReceiver();
    public boolean hasPermission = false;

    /**
     * Collects serial bytes until a whole packet is there; readbufferLength counts the valid bytes
     * at its start.
     */
    public byte[] readbuffer = new byte[1024];
    public int readbufferLength = 0;
    public UsbManager usbManager;
    public Context context;
    public UsbDeviceConnection connection;
    public SerialDevice serialport;

    public boolean registerFlag = false;
    /**
     * Offset of a header found but not yet parsed, or -1 when none is pending; it lasts across
     * chunks so a partial packet is finished once more bytes arrive.
     */
    public int headerOffset = -1;
    /**
     * Start index passed to the header searches; Math.max turns -1 into a search from index 0.
     */
    public int searchStart = -1;

    public Thread readsvtthread = null;
    /**
     * Loop flag for the SV drain thread: parseSvtPacket sets it, and a BFA packet or close clears
     * it, which ends the thread's loop.
     */
    public boolean startStorageSv = false;
    /**
     * Bundles shared between the parser and the drain thread; every access synchronizes on the
     * list itself.
     */
    public List queueSvtdata = new LinkedList();

    /** Supported USB predicate; currently accepts every device. */
    public static boolean usbFilter(UsbDevice aDev) {
        // Every device passes, so existAdaptiveUsb and findSupportedDevice accept the first device
        // the UsbManager lists.
        return true;
    }

    /**
     * Logs the first device that passes usbFilter and returns true; it returns false only when no
     * USB device is listed.
     */
    public static boolean existAdaptiveUsb(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usblist = manager.getDeviceList();
        for (UsbDevice usbdevice : usblist.values()) {
            if (usbFilter(usbdevice)) {
                UsbLogger.logDevice(usbdevice);
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the receiver straight away, so attach and detach broadcasts reach the callback
     * even when no device is present yet.
     */
    public BfaDeviceController(Context context, DeviceCallback callback) {
        this.context = context;
        this.callback = callback;

        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // Set up intent filter for apps USB permissions
        intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction("com.prirono.bio2.USB_PERMISSION");

        registerUsbReceiver(context);

        // If a USB device is already connected to the phone and connections are not
        // being looped, search for a suitable device. Once one is found, notify
        // the user.
        if (!AppState.loopEnabled) {
            // The result comes from HashMap values, so with several devices attached the one
            // chosen has no fixed order.
            device = findSupportedDevice();
            if (device != null) {
                callback.onAttached();
            }
        }
    }


    /**
     * Safe to call more than once: each resource is nulled after closing. Clearing startStorageSv
     * makes a running drain thread leave its loop after its current pass.
     */
    public void close() {
        unregisterUsbReceiver();

        if (serialport != null) {
            try {
                serialport.close();
            } catch (Exception e) {
                Log.e("BfaDeviceController", "Error closing USB serial device", e);
            }
            serialport = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                Log.e("BfaDeviceController", "Error closing USB connection", e);
            }
            connection = null;
        }
        startStorageSv = false;
        readsvtthread = null;
    }

    /**
     * Same search as existAdaptiveUsb but without logging; returns null when no device is listed.
     */
    public final UsbDevice findSupportedDevice() {
        UsbManager manager = usbManager;
        HashMap<String, UsbDevice> usblist = manager.getDeviceList();
        for (UsbDevice usbdevice : usblist.values()) {
            if (usbFilter(usbdevice)) {
                return usbdevice;
            }
        }
        return null;
    }


    /**
     * Needs this.device set first, either by the constructor or by a caller. Without permission it
     * only asks for it and returns; the permission broadcast then calls this method again with
     * hasPermission set.
     */
    public void openDevice() {
        UsbDevice device = this.device;
        if (device == null) {
            Log.e("BfaDeviceController", "openDevice called without a USB device");
            if (callback != null) {
                callback.onNoData();
            }
            return;
        }

        // hasPermission only ever turns true here or in the receiver, so once granted the request
        // step is skipped.
        if (usbManager.hasPermission(device)) {
            hasPermission = true;
        }

        // If we don't have permission, request it.
        if (!hasPermission) {
            Intent intent = new Intent("com.prirono.bio2.USB_PERMISSION");
            // Restricting the intent to this package keeps the permission result inside the app.
            // FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED; naming
            // the package allows a mutable PendingIntent on every version the app targets.
            intent.setPackage(context.getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // The result arrives later as a broadcast to UsbEventReceiver, not as a return value.
            usbManager.requestPermission(this.device, pi);
            return;
        }

        UsbManager manager = usbManager;

        // Open a connection to the device
        connection = manager.openDevice(device);
        if (connection == null) {
            Log.e("BfaDeviceController", "Unable to open USB device connection");
            if (callback != null) {
                callback.onNoData();
            }
            return;
        }

        serialport = SerialDevice.create(device, connection);
        if (serialport == null) {
            Log.e("BfaDeviceController", "Unable to create USB serial device");
            // close also unregisters the USB receiver, so after a failed open later attach and
            // detach broadcasts no longer reach the callback until registerUsbReceiver runs again.
            close();
            if (callback != null) {
                callback.onNoData();
            }
            return;
        }

        if (serialport.open()) {
            serialport.setBaudRate(115200); // Baudrate 115200
            // These settings go to SerialDevice as given; their meaning is set by that library.
            serialport.setDataBits(0);
            serialport.setStopBits(1);
            // Each received chunk goes to the synchronized onBytesReceived, so chunks are parsed
            // one at a time in arrival order.
            serialport.read(new SerialReadCallback() {
                @Override
                public void onReceived(byte[] data) {
                    onBytesReceived(data);
                }
            });
            callback.onConnected();
        } else {
            Log.e("BfaDeviceController", "Unable to open USB serial device");
            close();
            if (callback != null) {
                callback.onNoData();
            }
        }
    }

    /**
     * Synchronized so the buffer, its length and the header offsets change one chunk at a time.
     * Every complete packet in the buffer is taken.
     */
    public synchronized void onBytesReceived(byte[] data) {
        // A chunk that would overflow the buffer throws away everything held so far, including a
        // half-read packet. Example: 1000 bytes held plus a 40-byte chunk is over 1024, so the
        // buffer is zeroed and the chunk is stored at offset 0.
        if ((readbufferLength + data.length) > this.readbuffer.length) {
            Arrays.fill(this.readbuffer, (byte) 0);

            readbufferLength = 0;
            headerOffset = -1;
            searchStart = -1;
        }

        System.arraycopy(data, 0, readbuffer, readbufferLength, data.length);
        readbufferLength = readbufferLength + data.length;
        int packetLength;
        // parsePacket returns how many bytes to drop from the front (any junk before the header
        // plus the packet), or 0 when no whole packet is ready, which ends the loop.
        while ((packetLength = parsePacket(readbuffer, readbufferLength)) > 0) {
            // Moves the unparsed tail to the front so the next packet search starts at 0. Example:
            // 100 bytes held, 45 used, so bytes 45..99 move to 0..54.
            System.arraycopy(readbuffer, packetLength, readbuffer, 0, readbufferLength - packetLength);
            readbufferLength = readbufferLength - packetLength;
            // Zeroes the freed tail; in that example bytes 55..99 become 0.
            Arrays.fill(readbuffer, readbufferLength, readbufferLength + packetLength, (byte) 0);
        }
    }

    /**
     * Fewer than 20 bytes, or no header found, gives 0 and leaves the bytes for the next chunk. A
     * BFA header is searched for first; only when none is found is an SV header tried.
     */
    public final int parsePacket(byte[] data, int length) {
        int result = 0;
        if (length >= 20) {
            if (headerOffset < 0) {
                headerOffset = findBfaHeader(data, searchStart, length);
                if (headerOffset < 0) {
                    headerOffset = findSvHeader(data, searchStart, length);
                    if (headerOffset >= 0) {
                        // An SV header hands the whole packet, including its offset bookkeeping
                        // and result, to parseSvtPacket.
                        return parseSvtPacket(data, length);
                    }
                }
            }

            // headerOffset survives between calls, so a header found with fewer than 40 bytes after
            // it is not searched for again when more data arrives.
            if (headerOffset >= 0) {
                if (length - headerOffset >= 40) {
                    // A full BFA packet ends SV mode: clearing the flag stops the drain thread
                    // loop, and nulling the thread lets parseSvtPacket start a new one later.
                    startStorageSv = false;
                    readsvtthread = null;
                    byte[] svdata = new byte[40];
                    System.arraycopy(data, headerOffset, svdata, 0, 40);
                    int bvpReadData = 0;
                    int gsrReadData = 0;
                    int tempReadData = 0;
                    int respReadData = 0;
                    int resp2ReadData = 0;
                    int bpReadData = 0;
                    int pressureReadData = 0;
                    int pressureReadData2 = 0;
                    int pressureReadData3 = 0;
                    int resReadData = 0;
                    int res2ReadData = 0;
                    int co2ReadData = 0;

                    // Byte 7 picks one of two layouts for the same 40 bytes; both read the serial
                    // number from bytes 3 and 4 and copy bytes 34..39 into AppState.buffer.
                    if ((svdata[7] & 0xFF) != 0 && (svdata[7] & 0xFF) != 1) {
                        // Packet whose byte 7 is neither 0 nor 1
                        AppState.bfaSerialNumber = ((svdata[3] & 0xFF) << 8) | (svdata[4] & 0xFF);
                        // Sample fields are little-endian 16-bit: byte 8 = 0x34 and byte 9 = 0x12
                        // give 0x1234, which is 4660.
                        bvpReadData = ((svdata[8] & 0xFF) | ((svdata[9] & 0xFF) << 8)); // BVP
                        gsrReadData = ((svdata[10] & 0xFF) | ((svdata[11] & 0xFF) << 8)); // GSR
                        tempReadData = ((svdata[12] & 0xFF) | ((svdata[13] & 0xFF) << 8)); // Temperature
                        respReadData = ((svdata[14] & 0xFF) | ((svdata[15] & 0xFF) << 8)); // Resp1
                        resp2ReadData = ((svdata[16] & 0xFF) | ((svdata[17] & 0xFF) << 8)); // Resp2
                        bpReadData = ((svdata[18] & 0xFF) | ((svdata[19] & 0xFF) << 8)); // BP or Heg
                        pressureReadData = ((svdata[20] & 0xFF) | ((svdata[21] & 0xFF) << 8)); // Pressure1
                        pressureReadData2 = ((svdata[22] & 0xFF) | ((svdata[23] & 0xFF) << 8)); // Pressure2
                        pressureReadData3 = ((svdata[24] & 0xFF) | ((svdata[25] & 0xFF) << 8)); // Pressure3
                        resReadData = ((svdata[26] & 0xFF) | ((svdata[27] & 0xFF) << 8)); // Res
                        res2ReadData = ((svdata[28] & 0xFF) | ((svdata[29] & 0xFF) << 8)); // Res2
                        co2ReadData = ((svdata[30] & 0xFF) | ((svdata[31] & 0xFF) << 8)); // CO2
                        System.arraycopy(svdata, 34, AppState.buffer, 0, 6);
                        Bundle bundle = new Bundle(14);
                        bundle.putInt("bfa_data_bvp", bvpReadData);
                        bundle.putInt("bfa_data_res", resReadData); // Stored in bfa_data_res
                        bundle.putInt("bfa_data_res2", res2ReadData); // Stored in bfa_data_res2
                        bundle.putInt("bfa_data_gsr", gsrReadData);
                        bundle.putInt("bfa_data_co2", co2ReadData); // Stored in bfa_data_co2
                        bundle.putInt("bfa_data_resp", respReadData);
                        bundle.putInt("bfa_data_resp2", resp2ReadData);
                        bundle.putInt("bfa_data_temp", tempReadData);
                        bundle.putInt("bfa_data_bpheg", bpReadData);
                        bundle.putInt("bfa_data_pressure", pressureReadData);
                        bundle.putInt("bfa_data_pressure2", pressureReadData2);
                        bundle.putInt("bfa_data_pressure3", pressureReadData3);
                        // The time is taken when the packet is parsed, not when the device sampled
                        // it.
                        bundle.putLong("bfa_data_time", Calendar.getInstance().getTimeInMillis());
                        callback.onDataReceived(bundle);
                    } else {
                        // Packet whose byte 7 is 0 or 1
                        AppState.bfaSerialNumber = ((svdata[3] & 0xFF) << 8) | (svdata[4] & 0xFF);
                        bvpReadData = ((svdata[8] & 0xFF) | ((svdata[9] & 0xFF) << 8)); // BVP
                        // In this layout the fields sit at 4-byte steps (8, 12, 16, 20), then at
                        // 25 and 30, so the bytes between them are skipped.
                        gsrReadData = ((svdata[12] & 0xFF) | ((svdata[13] & 0xFF) << 8)); // GSR
                        tempReadData = ((svdata[16] & 0xFF) | ((svdata[17] & 0xFF) << 8)); // Temperature
                        respReadData = ((svdata[20] & 0xFF) | ((svdata[21] & 0xFF) << 8)); // Resp

                        resp2ReadData = ((svdata[25] & 0xFF) | ((svdata[26] & 0xFF) << 8)); // Resp2
                        bpReadData = ((svdata[30] & 0xFF) | ((svdata[31] & 0xFF) << 8)); // BP or Heg
                        // The raw signed bytes are stored here; the & 0xFF masks when the bundle
                        // is filled stop a negative low byte from spreading into the high bits.
                        pressureReadData = svdata[32]; // Pressure low byte
                        pressureReadData2 = svdata[33]; // Pressure high byte
                        System.arraycopy(svdata, 34, AppState.buffer, 0, 6);
                        Bundle bundle = new Bundle(8);
                        bundle.putInt("bfa_data_bvp", bvpReadData);
                        bundle.putInt("bfa_data_gsr", gsrReadData);
                        bundle.putInt("bfa_data_temp", tempReadData);
                        bundle.putInt("bfa_data_resp", respReadData);
                        bundle.putInt("bfa_data_resp2", resp2ReadData); // Resp2
                        bundle.putInt("bfa_data_bpheg", bpReadData);
                        // All three pressure keys get the same value, so the bundle keeps the same
                        // keys as the other layout.
                        bundle.putInt("bfa_data_pressure", (pressureReadData & 0xFF) | ((pressureReadData2 & 0xFF) << 8)); // Pressure
                        bundle.putInt("bfa_data_pressure2", (pressureReadData & 0xFF) | ((pressureReadData2 & 0xFF) << 8)); // Pressure2
                        bundle.putInt("bfa_data_pressure3", (pressureReadData & 0xFF) | ((pressureReadData2 & 0xFF) << 8)); // Pressure3
                        bundle.putLong("bfa_data_time", Calendar.getInstance().getTimeInMillis());
                        callback.onDataReceived(bundle);
                    }
                    // Counts from the buffer start, so bytes before the header are dropped
                    // together with the packet. Example: header at 5 gives 45.
                    result = headerOffset + 40;
                    searchStart = -1;
                    headerOffset = -1;
                } else {
                    // Header kept in headerOffset; the packet is finished when a later chunk
                    // brings the 40 bytes.
                    result = 0;
                }
            }
        }
        return result;
    }

    /**
     * Handles a 20-byte SV packet at headerOffset. Its samples are queued rather than sent, and
     * the drain thread passes them to the callback.
     */
    public final int parseSvtPacket(byte[] data, int length) {
        if (length < 20) {
            return 0;
        }
        // Set before the length check, so the drain thread keeps running even while a packet is
        // still partial.
        startStorageSv = true;
        // Clearing headerOffset makes the next parsePacket call search from scratch, BFA header
        // first.
        if (length - headerOffset < 20) {
            // searched for again when more data arrives, so it is not taken for a BFA header
            headerOffset = -1;
            return 0;
        }

        // At most one drain thread is started while readsvtthread stays set; parsePacket and close
        // null it.
        if(readsvtthread == null){
            readsvtthread = new Thread(){
                @Override
                public void run() {
                    while (startStorageSv) {
                        try {
                            long timestamp = Calendar.getInstance().getTimeInMillis();
                            Bundle svDataBundle = null;
                            synchronized (queueSvtdata){
                                // Holds back about 30 bundles as a buffer and sends one per pass
                                // only while more than that are queued, so bursts are smoothed out
                                // rather than passed straight on.
                                if (queueSvtdata.size() > 30) {
                                    svDataBundle = (Bundle) queueSvtdata.get(0);
                                    queueSvtdata.remove(0);
                                }
                            }
                            if(svDataBundle != null){
                                // Queued bundles carry no time; they are stamped when sent, on the
                                // drain thread rather than the USB read thread.
                                svDataBundle.putLong("bfa_data_time", timestamp);
                                callback.onDataReceived(svDataBundle);
                            }
                            long spantime = Calendar.getInstance().getTimeInMillis() - timestamp;
                            // A pass that took less than 16 ms sleeps 5 ms; a slower pass goes
                            // round again without sleeping.
                            long sleeptime = 16 - spantime;
                            if ((sleeptime > 0) && (sleeptime <= 16)) {
                                Thread.sleep(5, 0);
                            }
                        } catch (Exception e) {
                            Log.e("BfaDeviceController", "readSvtData:" + e);
                        }
                    }
                }
            };
            readsvtthread.start();
        }

        byte[] svdata = new byte[20];
        System.arraycopy(data, headerOffset, svdata, 0, 20);
        // Byte 2 is the header's third character, so only 0x50 and 0x54 packets are queued; the
        // header search accepts no other value.
        if ((svdata[2] & 0xFF) == 0x50) {
            // 0x50
            int bvpReadData1 = (svdata[4] & 0xFF) | ((svdata[5] & 0xFF) << 8);
            int bvpReadData2 = (svdata[8] & 0xFF) | ((svdata[9] & 0xFF) << 8);
            int gsrReadData1 = (svdata[12] & 0xFF) | ((svdata[13] & 0xFF) << 8);
            int gsrReadData2 = (svdata[16] & 0xFF) | ((svdata[17] & 0xFF) << 8);
            Bundle bundle1 = new Bundle(3);
            bundle1.putInt("bfa_data_bvp", bvpReadData1);
            bundle1.putInt("bfa_data_gsr", gsrReadData1);
            synchronized (queueSvtdata) {
                queueSvtdata.add(bundle1);
            }
            // The second sample pair is queued only when byte 3 is even; with an odd byte 3 only
            // the first bundle is kept.
            if (((svdata[3] & 0xFF) % 2) == 0) {
                try {
                    Bundle bundle2 = new Bundle(3);
                    bundle2.putInt("bfa_data_bvp", bvpReadData2);
                    bundle2.putInt("bfa_data_gsr", gsrReadData2);
                    synchronized (queueSvtdata) {
                        // Past 2000 queued bundles, the whole backlog is dropped before the second
                        // bundle is added.
                        if (queueSvtdata.size() > 2000) {
                            Log.e("BfaDeviceController", "Read data queue is almost full, drop data!!!");
                            queueSvtdata.clear();
                        }
                        queueSvtdata.add(bundle2);
                    }
                } catch (Exception e) {
                }
            }
        } else if ((svdata[2] & 0xFF) == 0x54) {
            // 0x54
            int bvpReadData1 = (svdata[4] & 0xFF) | ((svdata[5] & 0xFF) << 8);
            int bvpReadData2 = (svdata[8] & 0xFF) | ((svdata[9] & 0xFF) << 8);
            // This type carries one GSR, temperature and respiration value, so both bundles repeat
            // them alongside the two different BVP samples.
            int gsrReadData = ((svdata[12] & 0xFF) | ((svdata[13] & 0xFF) << 8));
            int tempReadData = ((svdata[14] & 0xFF) | ((svdata[15] & 0xFF) << 8));
            int respReadData = ((svdata[16] & 0xFF) | ((svdata[17] & 0xFF) << 8));

            Bundle bundle1 = new Bundle(4);
            bundle1.putInt("bfa_data_bvp", bvpReadData1);
            bundle1.putInt("bfa_data_gsr", gsrReadData);
            bundle1.putInt("bfa_data_temp", tempReadData);
            bundle1.putInt("bfa_data_resp", respReadData);
            synchronized (queueSvtdata) {
                queueSvtdata.add(bundle1);
            }
            if (((svdata[3] & 0xFF) % 2) == 0) {
                try {
                    synchronized (queueSvtdata) {
                        Bundle bundle2 = new Bundle(4);
                        bundle2.putInt("bfa_data_bvp", bvpReadData2);
                        bundle2.putInt("bfa_data_gsr", gsrReadData);
                        bundle2.putInt("bfa_data_temp", tempReadData);
                        bundle2.putInt("bfa_data_resp", respReadData);
                        queueSvtdata.add(bundle2);
                    }
                } catch (Exception e) {
                }
            }
        }
        // As in parsePacket, bytes before the header are consumed along with the 20-byte packet.
        int result = headerOffset + 20;
        searchStart = -1;
        headerOffset = -1;
        return result;
    }

    /** Registers the USB lifecycle receiver once; on API 33+ it is registered as exported. */
    public void registerUsbReceiver(Context context) {
        // registerFlag keeps repeated calls from registering the same receiver twice;
        // unregisterUsbReceiver clears it so a later call can register again.
        if (!registerFlag) {
            registerFlag = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, intentFilter);
            }
        }
    }

    public void unregisterUsbReceiver() {
        if (registerFlag) {
            registerFlag = false;
            try {
                // An IllegalArgumentException here is logged and otherwise ignored, so close can
                // run after the receiver is already gone.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Log.e("BfaDeviceController", "USB lifecycle receiver was already unregistered", e);
            }
        }
    }

    /** Handles attach, detach and permission broadcasts that carry a USB device. */
    public class UsbEventReceiver extends BroadcastReceiver {
        /**
         * Broadcasts without EXTRA_DEVICE are ignored. The device in the intent is not stored, so
         * this.device keeps whatever was set before.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice attachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (attachedDevice == null) {
                return;
            }

            switch (intent.getAction()) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    if (callback != null) {
                        callback.onAttached();
                    }
                    break;

                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    if (callback != null) {
                        callback.onDetached();
                    }
                    break;

                case "com.prirono.bio2.USB_PERMISSION":
                    boolean grantedPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                    if (grantedPermission) {
                        // Setting the flag first lets the second openDevice call skip the request
                        // step and open the connection.
                        hasPermission = true;
                        openDevice();
                    } else {
                        // Unlike the other cases this one does not check callback for null.
                        callback.onPermissionDenied();
                    }
                    break;
            }
        }
    }


    /**
     * Receives all results: failures to open (onNoData), a ready connection, attach and detach
     * events, a refused permission and every parsed sample bundle.
     */
    public interface DeviceCallback {
        void onNoData();
        void onConnected();
        void onAttached();
        void onDetached();
        void onPermissionDenied();
        void onDataReceived(Bundle data);
    }

    /**
     * Returns the absolute byte offset of the first 3-byte "BFA" header found,
     * or -1 if not found. Does not scan past validLen - 2.
     */
    public final int findBfaHeader(byte[] data, int startFrom, int validLen) {
        // A pending header offset above 0 is returned unchanged rather than searched for again.
        if ((headerOffset) > 0) {
            return headerOffset;
        }
        int end = validLen - 2; // scan to validLen-2 so that i+2 is always valid
        // The search stops at validLen - 3 so the three-byte check never reads past the valid
        // bytes; fewer than 3 valid bytes gives -1.
        for (int i = Math.max(0, startFrom); i < end; i++) {
            if (data[i] == (byte) 0x42 &&
                    data[i + 1] == (byte) 0x46 &&
                    data[i + 2] == (byte) 0x41) {
                return i;
            }
        }
        return -1;
    }

    // --- Header detection (SV with T or P) ---
    public final int findSvHeader(byte[] data, int startFrom, int validLen) {
        // Same scan as findBfaHeader, but the third byte may be either of two values, which
        // parseSvtPacket later uses to pick the packet layout.
        if ((headerOffset) > 0) {
            return headerOffset;
        }
        int end = validLen - 2; // scan to validLen-2 so that i+2 is always valid
        for (int i = Math.max(0, startFrom); i < end; i++) {
            if (data[i] == (byte) 0x53 && // 'S'
                    data[i + 1] == (byte) 0x56 && // 'V'
                    ((data[i + 2] == (byte) 0x54) || (data[i + 2] == (byte) 0x50))) { // 'T' or 'P'
                return i;
            }
        }
        return -1;
    }
}
