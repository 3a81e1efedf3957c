package com.prirono.bio2.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.prirono.bio2.R;

import ble.BleAdvertiserFragment;
import ble.BleScannerFragment;
import app.state.AppState;

/**
 * Checks Bluetooth support, enabled state, multi-advertisement support and location in that order,
 * and loads the scanner and advertiser fragments only when all pass.
 */
public class BleMainActivity extends AppCompatActivity {

    /**
     * Holds the most recently created activity.
     */
    public static BleMainActivity instance;

    /**
     * Returns true if either the GPS or the network provider is on. Returns false when there is no
     * LocationManager.
     */
    public static boolean isLocationEnabled(Context context) {
        boolean _return = false;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            _return = gps_enabled || network_enabled;
        }
        return _return;
    }

    /**
     * Request Code constants
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request codes tell the two results apart in onActivityResult.
     */
    private static final int REQUEST_LOCATION = 3;

    /**
     * Fields for the main UI and Bluetooth Adapter
     */
    public BluetoothAdapter bluetoothAdapter;

    /**
     * App UI elements
     */
    public Toolbar toolbar;

    /**
     * The cancel action finishes the activity. The enable action opens location settings, and its
     * result is checked again under REQUEST_LOCATION.
     */
    public void showLocationDialog() {
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(R.string.title_location_services)
                .setCancelable(false)
                .setMessage(R.string.message_location_services)
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BleMainActivity.this.finish();
                    }
                })
                .setPositiveButton(R.string.action_enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, REQUEST_LOCATION);
                    }
                })
                .show();
    }

    /**
     * Checks Bluetooth support and state, then loads the fragments
     */
    public final void initBluetooth(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            /**
             * Prevent the app from re-initing on rotation
             */
            return;
        }

        // This becomes the adapter name, which AdvertiserService includes in its advertisement.
        String user = "BSS" + AppState.userNumber;
        Log.i("GreenHouse", "G_USR_NUM:" + AppState.userNumber);
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Is Bluetooth supported on this device?
        if (bluetoothAdapter != null) {
            // Set the adapter name
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) || (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
                // On Android 12 and later, setName needs BLUETOOTH_CONNECT. Without it the name is
                // left unchanged and the other checks still run.
                BluetoothAdapter idAdapter = BluetoothAdapter.getDefaultAdapter();
                idAdapter.setName(user);
            }
            // Is Bluetooth turned on?
            if (bluetoothAdapter.isEnabled()) {
                // Are Bluetooth Advertisements supported on this device?
                if (bluetoothAdapter.isMultipleAdvertisementSupported()) {
                    // Everything is supported and enabled, load the fragments.
                    if (isLocationEnabled(this)) {
                        showAdvertiserFragments();
                    } else {
                        showLocationDialog();
                    }
                } else {
                    // Bluetooth Advertisements are not supported.
                    showErrorText(R.string.bt_ads_not_supported);
                }
            } else {
                // Prompt user to turn on Bluetooth (logic continues in onActivityResult()).
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer arrives in onActivityResult under REQUEST_ENABLE_BT.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        } else {
            // Bluetooth is not supported.
            showErrorText(R.string.bt_not_supported);
        }
    }

    /**
     * Loads the scanner and advertiser fragments.
     */
    public final void showAdvertiserFragments() {
        // Only the scanner fragment receives the adapter.
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        Fragment scanFragment = new BleScannerFragment();
        ((BleScannerFragment) scanFragment).setBluetoothAdapter(bluetoothAdapter);
        Fragment advertiseFragment = new BleAdvertiserFragment();
        t.replace(R.id.scanner_fragment_container, scanFragment);
        t.replace(R.id.advertiser_fragment_container, advertiseFragment);
        t.commit();
    }

    /**
     * Instead of swapping fragments, we'll just show an informative {@link TextView}.
     */
    public final void showErrorText(int messageId) {
        // Shows the message in the layout's error view instead of loading fragments.
        TextView view = (TextView) findViewById(R.id.error_textview);
        view.setText(getString(messageId));
    }

    /**
     * Handles the results of the Bluetooth enable request and of the location settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // Repeats the advertisement and location checks from initBluetooth once Bluetooth
                // is on. Declining closes the activity.
                if (resultCode == RESULT_OK) {
                    if (bluetoothAdapter.isMultipleAdvertisementSupported()) {
                        // Everything is supported and enabled, load the fragments.
                        if (isLocationEnabled(this)) {
                            showAdvertiserFragments();
                        } else {
                            showLocationDialog();
                        }
                    } else {
                        // Bluetooth Advertisements are not supported.
                        showErrorText(R.string.bt_ads_not_supported);
                    }
                } else {
                    // User declined to enable Bluetooth, exit the app.
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case REQUEST_LOCATION:
                if (isLocationEnabled(this)) {
                    // Everything is supported and enabled, load the fragments.
                    showAdvertiserFragments();
                } else {
                    // The dialog comes back until location is enabled or the user cancels, which
                    // finishes the activity.
                    showLocationDialog();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Activity Lifecycle methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_main);
        app.util.SystemInsets.applyInsetsPadding(this);
        /**
         * Toolbar for the action bar
         */
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        instance = this;

        initBluetooth(savedInstanceState);
    }
}
