/*
 * Runs a low-power BLE scan that is filtered to one service UUID. Each result goes into a
 * ScanResultAdapter, which this list fragment displays, and every 3 s the results last seen more
 * than 3 s ago are removed. The lifecycle order matters: setBluetoothAdapter supplies the scanner,
 * onCreate builds the adapter and the static handler, onCreateView attaches the adapter, and
 * onViewCreated starts scanning. startScan sets scanCallback and stopScan clears it, and that
 * field is what blocks a second scan and decides whether onDestroy stops one. The stop menu item
 * tears everything down and finishes the activity.
 */
package ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.prirono.bio2.R;
import com.prirono.bio2.ble.AdvertiserService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BleScannerFragment extends ListFragment {
    public static final String TAG = "BleScannerFragment";
    /**
     * Set only by setBluetoothAdapter. onDestroy calls isEnabled on it whenever a scan was
     * started, so it must be set by then.
     */
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner bluetoothLeScanner;
    public ScanCallback scanCallback;
    public ScanResultAdapter resultAdapter;
    /**
     * Static so the adapter's loader threads can post to it. Each time a fragment runs onCreate, this is
     * replaced.
     */
    public static Handler handler;

    /**
     * startScan needs handler and resultAdapter from onCreate, and bluetoothLeScanner from
     * setBluetoothAdapter, which must have been called before this point.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        setEmptyText(getString(R.string.empty_list));
        startScan();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes without onDestroy or onCreate
        // running, so the scan, the adapter and its rows carry over across a rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        resultAdapter = new ScanResultAdapter(getActivity().getApplicationContext(), LayoutInflater.from(getActivity()));
        // The Handler binds to the looper of the thread that runs onCreate, which is the main
        // thread. Runnables posted to it, including the adapter's refreshes, therefore run where
        // list views may be touched.
        handler = new Handler();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.scanner_menu, menu);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View retView = super.onCreateView(inflater, container, savedInstanceState);
        // The adapter is set here because resultAdapter exists only once onCreate has run.
        setListAdapter(resultAdapter);
        setHasOptionsMenu(true);
        return retView;
    }

    @Override
    public void onDestroy() {
        // with Bluetooth off the scan has already ended, and stopScan would throw
        if (scanCallback != null && bluetoothAdapter.isEnabled()) stopScan();
        // A null token removes every pending callback and message, which ends the self-reposting
        // cleanup loop.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int x = item.getItemId();
        if (x == R.id.stop) {
            // scanCallback is cleared here when the permission check passes, so the onDestroy that
            // follows finish skips a second stopScan.
            stopScan();
            stopAdvertiserService();
            handler.removeCallbacksAndMessages(null);
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static Intent createServiceIntent(Context context) {
        return new Intent(context, AdvertiserService.class);
    }

    /**
     * Batch and single results both go through addResult, which replaces any existing entry that
     * has the same device name, then notify the list once.
     */
    public class BleScanCallback extends ScanCallback {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult result : results) {
                getResultAdapter(BleScannerFragment.this).addResult(result);
            }
            getResultAdapter(BleScannerFragment.this).notifyDataSetChanged();
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // The raw numeric error code is shown as it is.
            Toast.makeText(getActivity(), "Scan failed with error: " + errorCode, Toast.LENGTH_LONG)
                    .show();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            getResultAdapter(BleScannerFragment.this).addResult(result);
            getResultAdapter(BleScannerFragment.this).notifyDataSetChanged();
        }
    }

    public final void stopAdvertiserService() {
        Context context = getActivity();
        context.stopService(createServiceIntent(context));
    }

    public void setBluetoothAdapter(BluetoothAdapter adapter) {
        bluetoothAdapter = adapter;
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
    }

    public void startScan() {
        // Below API 31 there is no runtime BLUETOOTH_SCAN check. From API 31 on, if the permission
        // is not granted the method does nothing and gives no feedback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                getActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            // A non-null callback means a scan started here is still running, so a second start
            // only shows a toast.
            if (scanCallback == null) {
                Log.d(TAG, "Starting Scanning");
                // Kick off a new scan.
                scanCallback = new BleScanCallback();
                bluetoothLeScanner.startScan(buildScanFilters(), buildScanSettings(), scanCallback);
                // The cleanup runnable reposts itself every 3 s until the handler's callbacks are
                // removed by the stop menu or onDestroy. stopScan does not cancel it.
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                BleScannerFragment.periodicCleanup(BleScannerFragment.this);
                                // Use `postDelayed` again after specific delay
                                handler.postDelayed(this, 3 * 1000);
                            }
                        },
                        3 * 1000);
            } else {
                Toast.makeText(getActivity(), R.string.already_scanning, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A single filter means only advertisements that contain this service UUID are reported.
     */
    public final List<ScanFilter> buildScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<>();

        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(BleUuids.SCAN_FILTER_UUID);
        scanFilters.add(builder.build());

        return scanFilters;
    }

    public final ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();

        // Set scan mode to LOW_POWER.
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);

        return builder.build();
    }

    /**
     * The loop iterates over a clone because removeResult changes the live list and calls
     * notifyDataSetChanged partway through.
     */
    public final void removeOldResults() {
        // Drop results not seen for more than 3 seconds
        for (Object item : (ArrayList) resultAdapter.getResults().clone()) {
            ScanResult result = (ScanResult) item;
            // Both values are on the elapsed-realtime clock in nanoseconds, so the difference is
            // the age of the last sighting.
            long diff = SystemClock.elapsedRealtimeNanos() - result.getTimestampNanos();
            long diffSec = TimeUnit.SECONDS.convert(diff, TimeUnit.NANOSECONDS);
            // TimeUnit.convert truncates, so an age of 3.9 s becomes 3 and is kept, and 4.2 s
            // becomes 4 and is removed. Entries are therefore dropped once they are at least 4 s
            // old.
            if (3 < diffSec) {
                resultAdapter.removeResult(result);
            }
        }
    }

    /**
     * Uses the same permission gate as startScan. Clearing scanCallback lets a later startScan
     * begin a new scan.
     */
    public void stopScan() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                getActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Stopping Scanning");
            bluetoothLeScanner.stopScan(scanCallback);
            scanCallback = null;
            resultAdapter.notifyDataSetChanged();
        }
    }

    public static ScanResultAdapter getResultAdapter(BleScannerFragment fragment) {
        return fragment.resultAdapter;
    }

    public static void periodicCleanup(BleScannerFragment inst) {
        inst.removeOldResults();
    }
}
