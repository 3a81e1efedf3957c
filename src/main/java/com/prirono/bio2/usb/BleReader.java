/*
 * openDevice reads the address, registers the GATT broadcast receiver and binds
 * BluetoothLeService. onServiceConnected then initialises the service and connects to that
 * address. The services-discovered broadcast enables notifications on the first service that has
 * the data characteristic and reports onConnected. Every data broadcast after that passes its
 * bytes to onBytesReceived. close undoes the registration and the binding only when the bind
 * succeeded.
 */
package com.prirono.bio2.usb;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import ble.BleUuids;

/**
 * Reads a BFA device over BLE: connects through BluetoothLeService to the device picked on the scan
 * screen (the activity's DEVICE_ADDRESS extra), enables notifications on the data characteristic
 * and feeds every notified chunk to the packet parsing of BfaDeviceController.
 */
public class BleReader extends BfaDeviceController {
    /**
     * Holds the same callback object that was passed to the base class.
     */
    public DeviceCallback deviceCallback;
    /** When set, a GATT disconnect reopens the device instead of ending the session. */
    public boolean reconnectOnDetach;
    public BluetoothLeService bleService;
    public String deviceAddress;
    /**
     * True only after bindService returned true; close uses it so that registration and binding
     * are undone once.
     */
    public boolean bound;

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The LocalBinder cast gives the service object directly, since the service runs in
            // this process.
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            // A failed initialise or connect is reported as no data; connect is not tried when
            // initialize fails.
            if (!bleService.initialize() || !bleService.connect(deviceAddress)) {
                Log.e("BleReader", "Unable to connect to " + deviceAddress);
                deviceCallback.onNoData();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service's process dies unexpectedly, not after unbindService.
            bleService = null;
        }
    };

    public final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts arrive on the main thread; the data characteristic can only be found once
            // service discovery has finished.
            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                enableDataNotification();
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                // Data is dropped after close, when bleService is null, and when the service
                // reports that the characteristic is not the data one.
                if (data != null && bleService != null && bleService.isDataCharacteristicMatched()) {
                    onBytesReceived(data);
                }
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                deviceCallback.onDetached();
            }
        }
    };

    public BleReader(Context context, DeviceCallback callback) {
        super(context, callback);
        deviceCallback = callback;
    }

    @Override
    public void openDevice() {
        // The context must be the Activity carrying the DEVICE_ADDRESS extra; any other Context
        // fails this cast.
        deviceAddress = ((Activity) context).getIntent().getStringExtra("DEVICE_ADDRESS");
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        // On API 33 and later the receiver is not exported, so only this app's broadcasts reach
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(gattReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(gattReceiver, filter);
        }
        // If the bind fails, no connection callback comes and close skips its cleanup.
        bound = context.bindService(new Intent(context, BluetoothLeService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    public final void enableDataNotification() {
        // Returns quietly when the service is gone or no services are available yet.
        List<BluetoothGattService> services = bleService == null ? null : bleService.getServices();
        if (services == null) {
            return;
        }
        UUID dataUuid = UUID.fromString(BleUuids.DATA_CHARACTERISTIC);
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(dataUuid);
            // Only the first service that holds the data characteristic is used, and onConnected
            // fires once per discovery broadcast.
            if (characteristic != null) {
                bleService.setCharacteristicNotification(characteristic, true);
                deviceCallback.onConnected();
                return;
            }
        }
    }

    @Override
    public void close() {
        // The base class is closed before the BLE link is released.
        super.close();
        if (bound) {
            bound = false;
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; it is caught so that unbinding still happens.
            try {
                context.unregisterReceiver(gattReceiver);
            } catch (IllegalArgumentException e) {
                Log.e("BleReader", "GATT receiver was already unregistered", e);
            }
            context.unbindService(serviceConnection);
            // Cleared so that a late data broadcast is dropped by the null check in gattReceiver.
            bleService = null;
        }
    }
}
