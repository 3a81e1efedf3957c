package com.prirono.bio2.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.prirono.bio2.R;

import ble.BleUuids;

/**
 * Foreground service that advertises the near-me UUID (BleUuids.SCAN_FILTER_UUID, which the
 * scanners filter on) and the device name from creation until destruction. isRunning is set in
 * onCreate and cleared in onDestroy.
 */
@SuppressLint("NewApi")
public class AdvertiserService extends Service {

    /**
     * Whether the service is running
     */
    public static boolean isRunning = false;

    /**
     * Variable for the logging tags
     */
    public static final String logTag = AdvertiserService.class.getSimpleName();

    /**
     * Fields for the BLE Advertiser
     */
    public BluetoothLeAdvertiser advertiser;
    public AdvertiseCallback advertiseCallback;

    /**
     * Returns the log tag
     */
    public static String getLogTag() {
        return logTag;
    }

    /**
     * Method to broadcast a failure message
     */
    public static void reportFailure(AdvertiserService service, int errorCode) {
        // Forwards to the instance method so the inner callback can report a failure through the
        // owning service.
        service.broadcastFailure(errorCode);
    }

    /**
     * Method to build the advertisement data.
     */
    public final AdvertiseData buildAdvertiseData() {
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        // The device name sent here is the adapter name, which BleMainActivity sets to "BSS"
        // followed by the user number.
        dataBuilder.addServiceUuid(BleUuids.SCAN_FILTER_UUID);
        dataBuilder.setIncludeDeviceName(true);
        return dataBuilder.build();
    }

    /**
     * This method builds the Advertise settings.
     */
    public final AdvertiseSettings buildAdvertiseSettings() {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        // A timeout of 0 means advertising runs until stopAdvertising is called.
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settingsBuilder.setTimeout(0);
        return settingsBuilder.build();
    }

    /**
     * Creates the notification channel if it does not exist yet, and returns the channel either way.
     */
    public final NotificationChannel ensureNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        // The channel id and the visible name are both app_name.
        if (notificationManager.getNotificationChannel(getString(R.string.app_name)) == null) {
            @SuppressWarnings("deprecation") NotificationChannel channel = new NotificationChannel(getString(R.string.app_name),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setDescription(getString(R.string.app_name));
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
            return channel;
        }
        return notificationManager.getNotificationChannel(getString(R.string.app_name));
    }

    /**
     * This method starts the foreground notification  for the service.
     */
    public final void startForegroundNotification() {
        /**
         * Construct the notification UI elements
         */
        Notification notification;
        // Tapping the notification opens BleMainActivity. An immutable PendingIntent is required
        // when targeting Android 12 or later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, BleMainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = ensureNotificationChannel();
            if (mChannel != null) {
                Notification.Builder builder = new Notification.Builder(this, mChannel.getId())
                        .setContentTitle("Advertising device via Bluetooth")
                        .setContentText("This device is discoverable to others nearby.")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(pendingIntent);
                notification = builder.build();
                // Notification id 1 is used on both branches, so there is only ever one
                // notification. startForeground rejects id 0.
                startForeground(1, notification);
            }
        } else {
            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle("Advertising device via Bluetooth")
                    .setContentText("This device is discoverable to others nearby.")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent);
            notification = builder.build();
            startForeground(1, notification);
        }
    }

    /**
     * Initialize the Bluetooth Advertiser
     */
    public final void initBluetoothAdvertiser() {

        // Keeps the first advertiser, so repeated calls do nothing.
        if (advertiser != null) {
            // We've already initialized the advertiser, do nothing
            return;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                // The platform returns null here when Bluetooth is off or LE advertising is
                // unsupported. advertiser then stays null and startAdvertising sends nothing.
                advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            } else {
                Toast.makeText(this, getString(R.string.bt_null), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.bt_null), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Broadcasts an advertising failure
     */
    public final void broadcastFailure(int errorCode) {
        Intent failureIntent = new Intent();
        // Receivers must match this action and read the code from the "failureCode" extra.
        failureIntent.setAction("com.example.android.bluetoothadvertisements.advertising_failed");
        failureIntent.putExtra("failureCode", errorCode);
        sendBroadcast(failureIntent);
    }

    /**
     * Start Advertising
     */
    public final void startAdvertising() {
        // The service goes to the foreground before the permission check, so the notification
        // appears even when advertising cannot start.
        startForegroundNotification();

        // From Android 12, advertising needs the BLUETOOTH_ADVERTISE runtime permission.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED)) {
            // Missing advertise permission: do nothing.
            return;
        }

        Log.d(logTag, "Service: Starting Advertising");

        // A non-null callback marks that a start was already requested, so repeated calls do not
        // start a second advertisement.
        if (advertiseCallback == null) {
            AdvertiseSettings settings = buildAdvertiseSettings();
            AdvertiseData data = buildAdvertiseData();
            advertiseCallback = new AdvertiseStatusCallback();

            if (advertiser != null) {
                advertiser.startAdvertising(settings, data, advertiseCallback);
            }
        }
    }

    /**
     * Stop the advertiser.
     */
    public final void stopAdvertising() {

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED)) {
            // Missing advertise permission: do nothing.
            return;
        }

        Log.d(logTag, "Service: Stopping Advertising");

        if (advertiser != null) {
            // The stop call must receive the same callback instance that was passed to the start
            // call. Clearing it lets a later startAdvertising run again.
            advertiser.stopAdvertising(advertiseCallback);
            advertiseCallback = null;
        }
    }

    /**
     * Callback that reports the result of starting the advertising
     */
    public class AdvertiseStatusCallback extends AdvertiseCallback {

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Log.d(getLogTag(), "Advertising failed");

            // The failure is broadcast before stopSelf, which leads to onDestroy and clears
            // isRunning.
            reportFailure(AdvertiserService.this, errorCode);

            AdvertiserService.this.stopSelf();
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Log.d(getLogTag(), "Advertising successfully started");
        }

    }

    // Required for Bound Services
    @Override
    public IBinder onBind(Intent intent) {
        // This Advertising Service is unbounded
        return null;
    }

    // Initializes Bluetooth and starts advertising
    @Override
    public void onCreate() {
        // Set before advertising starts, so a start failure reported later still sees the service
        // as running until onDestroy.
        isRunning = true;

        initBluetoothAdvertiser();
        startAdvertising();
        super.onCreate();
    }

    // Stops advertising and leaves the foreground
    @Override
    public void onDestroy() {
        isRunning = false;
        stopAdvertising();
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
