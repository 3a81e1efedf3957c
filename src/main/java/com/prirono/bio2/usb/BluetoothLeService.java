/*
 * Holds one GATT client connection to a BLE device and turns its callbacks into broadcasts limited
 * to this app's package. A bound client calls initialize, then connect with an address, and waits
 * for ACTION_GATT_CONNECTED. The callback then starts service discovery, requests a 128-byte MTU,
 * and sends ACTION_GATT_SERVICES_DISCOVERED only after the MTU answer, or at once if the request
 * could not start. Read and notified characteristic values are broadcast with their bytes in
 * EXTRA_DATA, and each broadcast records whether it came from the data characteristic.
 * bluetoothGatt, connectionState and dataCharacteristicMatched are shared between the
 * binder-facing methods and the callback, and unbinding closes the connection.
 */
package com.prirono.bio2.usb;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import ble.BleUuids;

public class BluetoothLeService extends Service {

    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    private static final String LOG_TAG = "BluetoothLeService";

    /**
     * connectionState holds one of these: connect sets CONNECTING, and the callback sets CONNECTED
     * or DISCONNECTED.
     */
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_DISCONNECTED = 0;

    /**
     * Parsed once and compared with characteristic UUIDs, both when broadcasting values and when
     * deciding whether a descriptor write is needed.
     */
    private static final UUID DATA_CHARACTERISTIC_UUID = UUID.fromString(BleUuids.DATA_CHARACTERISTIC);

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    private BluetoothGatt bluetoothGatt;
    /**
     * Address used by the last connect that created a GATT, so that a later connect to the same
     * address can reuse that object.
     */
    private String bluetoothDeviceAddress = null;

    private int connectionState = STATE_DISCONNECTED;
    /**
     * Rewritten by every data broadcast: true when the last broadcast characteristic was the data
     * characteristic, false for any other.
     */
    private boolean dataCharacteristicMatched;

    private final BluetoothGattCallback gattCallback;
    private final IBinder binder;

    public BluetoothLeService() {
        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Below API 33 this overload reads the value cached in the characteristic, and
                // from API 33 the overload with a value array is used, so each notification is
                // broadcast once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // A failed read broadcasts nothing.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Other states change nothing here.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connectionState = STATE_CONNECTED;
                    broadcastAction(ACTION_GATT_CONNECTED);
                    Log.i(BluetoothLeService.LOG_TAG, "Connected to GATT server.");
                    // The result is only logged here; the discovery outcome arrives in
                    // onServicesDiscovered.
                    Log.i(BluetoothLeService.LOG_TAG, "Attempting to start service discovery:" + bluetoothGatt.discoverServices());
                    return;
                }
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The GATT object stays open here, and closeGatt or the next new connection
                    // releases it.
                    connectionState = STATE_DISCONNECTED;
                    Log.i(BluetoothLeService.LOG_TAG, "Disconnected from GATT server.");
                    broadcastAction(ACTION_GATT_DISCONNECTED);

                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.i(LOG_TAG, "MTU granted: " + mtu);
                } else {
                    Log.w(LOG_TAG, "MTU request failed status=" + status + ", mtu=" + mtu);
                }
                // Sent whether or not the MTU was granted, so listeners always get the discovered
                // signal once the MTU answer arrives.
                broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(LOG_TAG, "onServicesDiscovered received: " + status);
                    return;
                }

                // Services are reported as discovered once the MTU negotiation finishes
                boolean mtuRequestStarted = bluetoothGatt.requestMtu(128);
                Log.i(LOG_TAG, "Services discovered, MTU request started=" + mtuRequestStarted);
                if (!mtuRequestStarted) {
                    broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic, value);
                }
            }
        };
        binder = new LocalBinder();
    }

    /**
     * Hands bound clients the service instance itself, so they call its public methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        // setPackage restricts delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
        // Older path, where the value comes from the characteristic's cached value.
        broadcastCharacteristic(action, characteristic, characteristic.getValue());
    }

    private void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic, byte[] data) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        // The flag is set before sending, so isDataCharacteristicMatched describes the
        // characteristic of the latest broadcast.
        if (DATA_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            dataCharacteristicMatched = true;
        } else {
            dataCharacteristicMatched = false;
        }

        // A null or empty value sends the action without EXTRA_DATA, so receivers must allow for a
        // missing extra.
        if (data != null && data.length > 0) {
            intent.putExtra(EXTRA_DATA, data);
        }
        sendBroadcast(intent);
    }

    /**
     * Safe to call repeatedly; the field is cleared so that the next connect creates a new GATT.
     */
    public void closeGatt() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Returns true when an attempt has started, not when the link is up. Requires initialize
     * first, otherwise bluetoothAdapter is null and the result is false.
     */
    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(LOG_TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Same address with a live GATT object: reconnect on that object instead of creating a new
        // one.
        if (bluetoothDeviceAddress != null && address.equals(bluetoothDeviceAddress) && bluetoothGatt != null) {
            Log.d(LOG_TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                connectionState = STATE_CONNECTING;
                return true;
            }
            return false;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(LOG_TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // Closing the old GATT first keeps only one client connection held by the service.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces the LE
        // transport.
        bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        Log.d(LOG_TAG, "Trying to create a new connection.");

        bluetoothDeviceAddress = address;
        connectionState = STATE_CONNECTING;
        return true;
    }

    public boolean isDataCharacteristicMatched() {
        return dataCharacteristicMatched;
    }

    /**
     * Returns null without a GATT; the list reflects the last discovery, so it is filled only
     * after ACTION_GATT_SERVICES_DISCOVERED.
     */
    public List<BluetoothGattService> getServices() {
        if (bluetoothGatt == null) {
            return null;
        }
        return bluetoothGatt.getServices();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Caches the manager across calls but fetches the adapter again on each call; false means
     * connect will refuse to run.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(LOG_TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(LOG_TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing here means the connection does not outlive the last bound client.
        closeGatt();
        return super.onUnbind(intent);
    }

    /**
     * Enabling a notification locally only routes it to the callback; the device starts sending
     * only after its client configuration descriptor is written, which is done here for the data
     * characteristic only.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(LOG_TAG, "BluetoothAdapter not initialized");
            return;
        }

        boolean notificationSet = bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        Log.i(LOG_TAG, "setCharacteristicNotification uuid=" + characteristic.getUuid() +
                " enabled=" + enabled + " result=" + notificationSet);

        if (DATA_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString(BleUuids.CLIENT_CHARACTERISTIC_CONFIG));
            if (descriptor == null) {
                Log.w(LOG_TAG, "Notification descriptor not found for " + characteristic.getUuid());
                return;
            }
            byte[] value;
            if (enabled) {
                // The indication value is preferred whenever the INDICATE property bit is set,
                // even if NOTIFY is also set; otherwise the notification value is written.
                boolean supportsIndications = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                value = supportsIndications
                        ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            } else {
                value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            }
            // API 33 passes the value to writeDescriptor, while older levels store it on the
            // descriptor first. Both calls queue the write asynchronously, and only the start
            // result is logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Log.i(LOG_TAG, "writeDescriptor async result=" + bluetoothGatt.writeDescriptor(descriptor, value));
            } else {
                descriptor.setValue(value);
                Log.i(LOG_TAG, "writeDescriptor async result=" + bluetoothGatt.writeDescriptor(descriptor));
            }
        }
    }
}
