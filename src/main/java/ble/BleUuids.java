package ble;

import android.os.ParcelUuid;

public abstract class BleUuids {
    /**
     * BleScannerFragment only reports devices that advertise SCAN_FILTER_UUID.
     */
    public static final ParcelUuid SCAN_FILTER_UUID = ParcelUuid.fromString("0000b81d-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid SERVICE_UUID = ParcelUuid.fromString("e7a3e1ee-8f6a-11e9-bc42-526af7764f64");
}
