package ble;

import android.os.ParcelUuid;

public abstract class BleUuids {
    /**
     * The near-me UUID: AdvertiserService advertises it, and the scanners (BleScannerFragment,
     * ScannerFragment) only report devices that advertise it. A 16-bit UUID, so the name "BSS" and
     * the user number fit beside it in a legacy advertisement.
     */
    public static final ParcelUuid SCAN_FILTER_UUID = ParcelUuid.fromString("0000b81d-0000-1000-8000-00805f9b34fb");
    /**
     * Neither advertised nor scanned for.
     */
    public static final ParcelUuid SERVICE_UUID = ParcelUuid.fromString("e7a3e1ee-8f6a-11e9-bc42-526af7764f64");
    /**
     * The BFA device's serial data characteristic, which notifies the packet stream.
     */
    public static final String DATA_CHARACTERISTIC = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * The standard Client Characteristic Configuration descriptor.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
