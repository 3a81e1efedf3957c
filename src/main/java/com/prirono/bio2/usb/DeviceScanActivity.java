/*
 * Lists nearby PriroNo devices during a timed BLE scan and passes the chosen device to
 * BioFeedbackActivity, or launches it in demo mode without a device. Scan hits arrive in
 * leScanCallback, move to the UI thread and are filtered by DeviceListAdapter. A hit whose name
 * matches AppState.bleName is selected at once; any other hit only refreshes the list. Taps and
 * automatic matches all pass through selectDevice, which deviceSelected guards so that only one
 * handoff happens. setScanEnabled owns the scanning flag, the timeout task and the menu state.
 * When the timeout fires with nothing chosen, selectFirstMatchingDevice either picks a match or
 * shows a dialog. onResume starts each visit with a fresh adapter and scan, and onPause stops the
 * scan and empties the list.
 */
package com.prirono.bio2.usb;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.state.AppState;

import com.prirono.bio2.R;
import com.prirono.bio2.activities.BioFeedbackActivity;

import java.util.ArrayList;

/**
 * Scans for up to SCAN_PERIOD and lists devices whose names start with "PriroNo". A device
 * whose name starts with AppState.bleName is opened automatically; a selection hands off to
 * BioFeedbackActivity and finishes this screen.
 */
public class DeviceScanActivity extends ListActivity {
    /**
     * Ten seconds in milliseconds, used as the delay of the scan timeout task.
     */
    private static final long SCAN_PERIOD = 10000;
    private final String className = DeviceScanActivity.class.getName();
    private DeviceListAdapter deviceAdapter;
    /**
     * Set by selectDevice and reset in onResume; while true, further selections return early and
     * list buttons are drawn disabled.
     */
    private boolean deviceSelected;
    private Handler handler;
    /**
     * True from startLeScan until the scan is stopped; it decides which menu items show.
     */
    private boolean scanning;
    /**
     * The pending timeout is kept so that it can be removed when a scan restarts or stops, leaving
     * at most one task queued.
     */
    private Runnable scanTimeoutTask;
    private BluetoothAdapter bluetoothAdapter;

    public class DeviceListAdapter extends BaseAdapter {
        /**
         * Kept in discovery order; a list position is also the item id.
         */
        private ArrayList<BluetoothDevice> devices = new ArrayList<>();
        private LayoutInflater inflater = DeviceScanActivity.this.getLayoutInflater();

        public DeviceListAdapter() {
        }

        /**
         * Returns true only for a new device whose trimmed name starts with "PriroNo". A repeat of
         * the same device, a null name or any other name returns false. For example, " PriroNo-3"
         * is added and "Sensor" is not.
         */
        public boolean addScannedDevice(BluetoothDevice device) {
            if (this.devices.contains(device)) {
                return false;
            }
            String deviceName = device.getName();
            if (deviceName == null || !deviceName.trim().startsWith("PriroNo")) {
                return false;
            }
            this.devices.add(device);
            return true;
        }

        public void clearDevices() {
            this.devices.clear();
        }

        /**
         * Bounds-checked, unlike getItem: it returns null when the position is out of range, and
         * selectDevice ignores null.
         */
        public BluetoothDevice getDeviceAt(int position) {
            if (position >= 0 && position < this.devices.size()) {
                return this.devices.get(position);
            }
            return null;
        }

        @Override
        public int getCount() {
            return this.devices.size();
        }

        @Override
        public Object getItem(int position) {
            return this.devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Button button;
            final BluetoothDevice device = this.devices.get(position);
            String deviceName = device.getName();
            // Falls back to the unknown_device string when the name is now null or empty.
            if (deviceName == null || deviceName.length() <= 0) {
                deviceName = DeviceScanActivity.this.getString(R.string.unknown_device);
            }
            // Reuses the Button the ListView recycles instead of creating a new one per row.
            if (convertView instanceof Button) {
                button = (Button) convertView;
            } else {
                button = new Button(DeviceScanActivity.this);
            }
            // Converts dp to pixels; at density 2.0 this gives 20 px vertical and 28 px horizontal
            // padding and a minimum height of 128 px.
            int verticalPadding = (int) (DeviceScanActivity.this.getResources().getDisplayMetrics().density * 10.0f);
            int horizontalPadding = (int) (DeviceScanActivity.this.getResources().getDisplayMetrics().density * 14.0f);
            button.setAllCaps(false);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setMinHeight((int) (DeviceScanActivity.this.getResources().getDisplayMetrics().density * 64.0f));
            button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            button.setTextSize(18.0f);
            button.setText(deviceName + "\n" + device.getAddress());
            // Once a device is chosen, redrawn rows cannot be tapped again.
            button.setEnabled(!DeviceScanActivity.this.deviceSelected);
            // The touch listener consumes ACTION_UP, so a finger tap normally never reaches the
            // click listener. The click listener still handles activation that does not come from
            // touch, and a double call is harmless because selectDevice checks deviceSelected.
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Select the device as soon as the finger is lifted
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        DeviceScanActivity.this.selectDevice(device);
                        return true;
                    }
                    return false;
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceScanActivity.this.selectDevice(device);
                }
            });
            return button;
        }
    }

    private LeScanCallback leScanCallback = new LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Posting to the UI thread keeps the adapter and the selection flags changed only on
            // that thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Drops the result once the screen is finishing or destroyed, before an
                    // adapter exists, or when the adapter rejects the device.
                    if (DeviceScanActivity.this.isFinishing() || DeviceScanActivity.this.isDestroyed() || DeviceScanActivity.this.deviceAdapter == null || !DeviceScanActivity.this.deviceAdapter.addScannedDevice(device)) {
                        return;
                    }
                    // A match is selected without refreshing the list, because selection leaves
                    // this screen.
                    if (DeviceScanActivity.this.matchesTargetName(device.getName())) {
                        DeviceScanActivity.this.selectDevice(device);
                    } else {
                        DeviceScanActivity.this.deviceAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /**
     * Called when the scan times out; picks the first listed device, in discovery order, whose
     * name matches, and shows a dialog naming AppState.bleName when none does.
     */
    public void selectFirstMatchingDevice() {
        if (this.deviceSelected || isDestroyed() || this.deviceAdapter == null) {
            return;
        }
        for (int i = 0; i < this.deviceAdapter.getCount(); i++) {
            BluetoothDevice device = (BluetoothDevice) this.deviceAdapter.getItem(i);
            if (matchesTargetName(device.getName())) {
                selectDevice(device);
                return;
            }
        }
        String title = AppState.bleName;
        String body = String.format("You didn't choose device and %s is NOT Found! ", title);
        // OK only dismisses the dialog; no new scan starts, and the user can tap a listed device
        // or use the menu.
        new AlertDialog.Builder(this).setTitle(title).setMessage(body).setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    private boolean matchesTargetName(String deviceName) {
        String target = AppState.bleName;
        // A null or blank label disables auto-selection. Matching is by prefix, so label
        // "PriroNo-07" also matches "PriroNo-07A".
        if (target == null || target.trim().length() <= 0 || deviceName == null) {
            return false;
        }
        // Both sides are trimmed before the prefix test; for example, target " PriroNo-07 "
        // matches "PriroNo-07A" but not "PriroNo-0".
        return deviceName.trim().startsWith(target.trim());
    }

    private void selectDevice(BluetoothDevice device) {
        if (this.deviceSelected || device == null) {
            return;
        }
        // Set before anything else so that callbacks or taps arriving during the handoff return
        // early.
        this.deviceSelected = true;
        if (this.scanning) {
            this.bluetoothAdapter.stopLeScan(this.leScanCallback);
            this.scanning = false;
        }
        // startFeedbackWithDevice also calls setScanEnabled(false), which cancels the pending
        // timeout.
        startFeedbackWithDevice(device.getName(), device.getAddress());
    }

    public final void selectDeviceAt(int position) {
        if (this.deviceSelected || this.deviceAdapter == null || position < 0 || position >= this.deviceAdapter.getCount()) {
            return;
        }
        selectDevice(this.deviceAdapter.getDeviceAt(position));
    }

    /**
     * Builds the layout in code; ListActivity finds the list through the id android.R.id.list, and
     * height 0 with weight 1 lets the list fill the space below the demo button.
     */
    public final void buildContentView() {
        Button openDemoChartsButton = new Button(this);
        openDemoChartsButton.setText(R.string.open_demo_charts);
        openDemoChartsButton.setAllCaps(false);
        openDemoChartsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceScanActivity.this.showDemoChartsDialog();
            }
        });
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (getResources().getDisplayMetrics().density * 16.0f);
        contentLayout.setPadding(padding, padding, padding, padding);
        contentLayout.addView(openDemoChartsButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ListView listView = new ListView(this);
        listView.setId(android.R.id.list);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        contentLayout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        setContentView(contentLayout);
    }

    private void showDemoChartsDialog() {
        // Cancel only closes the dialog; Continue starts demo mode.
        new AlertDialog.Builder(this).setTitle(R.string.open_demo_charts).setMessage(R.string.open_demo_charts_message).setNegativeButton(R.string.action_cancel, null).setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeviceScanActivity.this.launchFeedbackAndFinish();
            }
        }).create().show();
    }

    /**
     * A real device starts with looping off and the BLE reader chosen. The demo path sets the
     * opposite.
     */
    public void startFeedbackWithDevice(String deviceName, String deviceAddress) {
        Intent intent = new Intent(this, BioFeedbackActivity.class);
        // The device is passed under the keys DEVICE_NAME and DEVICE_ADDRESS.
        intent.putExtra("DEVICE_NAME", deviceName);
        intent.putExtra("DEVICE_ADDRESS", deviceAddress);
        // Stops the scan and its timer before leaving, and finish removes this screen so Back does
        // not return to it.
        setScanEnabled(false);
        // The static flags are set before startActivity so the next activity sees the real-device
        // mode.
        AppState.loopEnabled = false;
        AppState.useBleReader = true;
        startActivity(intent);
        finish();
    }

    /**
     * Demo mode: sends no device extras and flips both AppState flags the other way.
     */
    private void launchFeedbackAndFinish() {
        setScanEnabled(false);
        AppState.loopEnabled = true;
        AppState.useBleReader = false;
        Intent intent = new Intent(this, BioFeedbackActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Enabling replaces any pending timeout, so every start opens a new ten-second window;
     * disabling cancels it. Either way the menu is redrawn to match scanning.
     */
    public final void setScanEnabled(boolean enabled) {
        if (enabled) {
            if (this.scanTimeoutTask != null) {
                this.handler.removeCallbacks(this.scanTimeoutTask);
            }
            this.scanTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    // Cleared first so that a later disable does not try to remove a task that has
                    // already run.
                    DeviceScanActivity.this.scanTimeoutTask = null;
                    // If a device was chosen meanwhile, selectDevice has already stopped the scan.
                    if (DeviceScanActivity.this.deviceSelected) {
                        return;
                    }
                    DeviceScanActivity.this.scanning = false;
                    DeviceScanActivity.this.bluetoothAdapter.stopLeScan(DeviceScanActivity.this.leScanCallback);
                    DeviceScanActivity.this.invalidateOptionsMenu();
                    DeviceScanActivity.this.selectFirstMatchingDevice();
                }
            };
            this.handler.postDelayed(this.scanTimeoutTask, SCAN_PERIOD);
            this.scanning = true;
            this.bluetoothAdapter.startLeScan(this.leScanCallback);
        } else {
            if (this.scanTimeoutTask != null) {
                this.handler.removeCallbacks(this.scanTimeoutTask);
                this.scanTimeoutTask = null;
            }
            this.scanning = false;
            this.bluetoothAdapter.stopLeScan(this.leScanCallback);
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(R.string.title_devices);
        // Created on the main thread, so the timeout task runs on the UI thread.
        this.handler = new Handler();
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        if (this.bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            buildContentView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While scanning, Stop shows and the refresh item spins; otherwise Scan shows and the
        // spinner is removed.
        getMenuInflater().inflate(R.menu.ble_scan_emnu, menu);
        menu.findItem(R.id.menu_exit).setVisible(true);
        if (!this.scanning) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // onCreate finishes without an adapter on a device without Bluetooth
        if (this.bluetoothAdapter != null) {
            setScanEnabled(false);
        }
        if (this.deviceAdapter != null) {
            this.deviceAdapter.clearDevices();
            this.deviceAdapter.notifyDataSetChanged();
        }
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        selectDeviceAt(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_exit:
                setScanEnabled(false);
                // finishAffinity also closes the activities below this one in the task that share
                // its affinity.
                finish();
                finishAffinity();
                break;
            case R.id.menu_scan:
                if (this.deviceAdapter != null) {
                    // Clearing first lets devices that were already seen appear again, because the
                    // adapter refuses repeats.
                    this.deviceAdapter.clearDevices();
                    this.deviceAdapter.notifyDataSetChanged();
                }
                setScanEnabled(true);
                break;
            case R.id.menu_stop:
                setScanEnabled(false);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here pairs with the scan restarted in onResume, so the list is rebuilt on every
        // visit.
        setScanEnabled(false);
        if (this.deviceAdapter != null) {
            this.deviceAdapter.clearDevices();
            this.deviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!this.bluetoothAdapter.isEnabled()) {
            // Shows the system prompt asking the user to turn Bluetooth on.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
        }
        // Resetting the flag lets a returning user select again, and the new adapter drops the
        // previous list.
        this.deviceSelected = false;
        this.deviceAdapter = new DeviceListAdapter();
        setListAdapter(this.deviceAdapter);
        setScanEnabled(true);
    }
}
