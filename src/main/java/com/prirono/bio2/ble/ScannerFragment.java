package com.prirono.bio2.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import androidx.fragment.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.prirono.bio2.R;

import ble.BleUuids;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Lists nearby devices that advertise the service UUID. Scanning lasts for the fragment's
 * lifetime, and rows not seen for more than 3 s are dropped.
 */
public class ScannerFragment extends ListFragment {
    // Interval of the stale-result check, in milliseconds.
    private static final int BLE_SCAN_TIMEOUT = 3000;

    private BluetoothAdapter mBluetoothAdapter;
    private ScanCallback mScanCallback;
    private BluetoothLeScanner mBluetoothLeScanner;

    private ScanResultAdapter mAdapter;
    // Member fields
    private static final String TAG = "ScannerFragment";
    /**
     * Static so the adapter's fetch threads can post to the main thread. It is created in onCreate
     * on the main thread and replaced on each onCreate.
     */
    public static Handler handler;



    /**
     * Must be called before onViewCreated starts the scan. getBluetoothLeScanner returns null
     * while Bluetooth is off.
     */
    public void setBluetoothAdapter(BluetoothAdapter adapter) {
        mBluetoothAdapter = adapter;
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained, so the adapter and running scan survive configuration changes. onViewCreated
        // runs again, and startScanning then only shows the "already scanning" toast.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        mAdapter = new ScanResultAdapter(getActivity().getApplicationContext(), LayoutInflater.from(getActivity()));
        handler = new Handler();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        setListAdapter(mAdapter);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Remove the divider between list items, since the content of each cell
        // provides it.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);

        // Text shown while the list is empty.
        setEmptyText(getString(R.string.empty_list));

        startScanning();
    }
    public void startScanning() {
        // A non-null callback means a scan is running; stopScanning resets it to null.
        if (mScanCallback == null) {
            Log.d(TAG, "Starting Scanning");

            // Kick off a new scan.
            mScanCallback = new SampleScanCallback();
            mBluetoothLeScanner.startScan(buildScanFilters(), buildScanSettings(), mScanCallback);
            // Repeating task
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    performRepeatingTask();
                    // Call again
                    handler.postDelayed(this, BLE_SCAN_TIMEOUT);
                }
            }, BLE_SCAN_TIMEOUT);
        } else {
            Toast.makeText(getActivity(), R.string.already_scanning, Toast.LENGTH_SHORT).show();
        }
    }
    // Timer to display the list more responsive
    private void performRepeatingTask() {
        // When do not receive set for a certain period (3seconds),  remove it
        ArrayList<ScanResult> scanResultList = (ArrayList<ScanResult>) mAdapter.getItems().clone();
        for (final ScanResult scanResult : scanResultList) {
            long diff = SystemClock.elapsedRealtimeNanos() - scanResult.getTimestampNanos();
            long seconds = TimeUnit.SECONDS.convert(diff, TimeUnit.NANOSECONDS);
            // Seconds truncate, so a result is dropped only once at least 4 s old. Checked every 3
            // s, a row can linger about 7 s; 3.9 s truncates to 3 and is kept.
            if (seconds > 3) {
                mAdapter.remove(scanResult);
            }
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.scanner_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.stop) {
            stopScanning();
            stopAdvertising();
            // Drops the repeating stale-result task so it does not run after finish.
            handler.removeCallbacksAndMessages(null);

            // Simply close the app
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void stopScanning() {
        Log.d(TAG, "Stopping Scanning");

        // Stop the scan, wipe the callback.
        mBluetoothLeScanner.stopScan(mScanCallback);
        mScanCallback = null;

        // Refresh the list.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Return a List of {@link ScanFilter} objects to filter by Service UUID.
     */
    private List<ScanFilter> buildScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<>();

        ScanFilter.Builder builder = new ScanFilter.Builder();
        // Comment out the below line to see all BLE devices around you
        builder.setServiceUuid(BleUuids.SCAN_FILTER_UUID);
        scanFilters.add(builder.build());

        return scanFilters;
    }

    /**
     * Return a {@link ScanSettings} object set to use low power (to preserve battery life).
     */
    private ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
        return builder.build();
    }

    /**
     * Custom ScanCallback object
     */
    private class SampleScanCallback extends ScanCallback {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            // Batch results arrive only when a report delay is set. None is set here, so results
            // normally come through onScanResult.
            for (ScanResult result : results) {
                mAdapter.add(result);
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            mAdapter.add(result);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            // Toast a failure message
            Toast.makeText(getActivity(), "Scan failed with error: " + errorCode, Toast.LENGTH_LONG).show();
        }
    }

    private static Intent getServiceIntent(Context context) {
        Intent intent = new Intent(context, AdvertiserService.class);
        return intent;
    }

    private void stopAdvertising() {
        Context c = getActivity();
        c.stopService(getServiceIntent(c));
    }

    @Override
    public void onDestroy() {
        // with Bluetooth off the scan has already ended, and stopScan would throw
        if (mScanCallback != null && mBluetoothAdapter.isEnabled()) stopScanning();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
