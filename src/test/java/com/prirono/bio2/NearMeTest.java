/*
 * Tests the screen that lists nearby app users over Bluetooth LE. BleMainActivity checks Bluetooth
 * support, the adapter state, advertising support and location before it adds its scanner and
 * advertiser fragments. AdvertiserService advertises in the foreground, and the scanner turns
 * matching scan results into rows filled with each user's general_details from the backend. setUp
 * grants the permissions and turns on the adapter, GPS and multiple advertisement, which
 * checksBeforeTheFragments switches off one at a time. result() builds the scan record from the
 * service's own advertise data, and nearby() passes it through the live scan's filters, so a
 * change on either side shows up here.
 */
package com.prirono.bio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothUuid;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.prirono.bio2.ble.AdvertiserService;
import com.prirono.bio2.ble.BleMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;

import backend.StandInServer;
import ble.BleAdvertiserFragment;
import ble.BleScannerFragment;
import ble.BleUuids;
import ble.ScanResultAdapter;
import ble.UserDetailFragment;

@RunWith(RobolectricTestRunner.class)
public class NearMeTest {
    private StandInServer backend;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        backend = Launch.backend();
        Launch.loggedIn(backend);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private BleMainActivity screen() {
        BleMainActivity activity = Robolectric.buildActivity(BleMainActivity.class).setup().get();
        // The condition holds at once, so this is a single idle of the main looper that runs what
        // setup posted.
        Launch.until(() -> true);
        return activity;
    }

    private static String error(BleMainActivity activity) {
        return ((TextView) activity.findViewById(R.id.error_textview)).getText().toString();
    }

    private BleScannerFragment scanner(BleMainActivity activity) {
        return (BleScannerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.scanner_fragment_container);
    }

    /** A phone running the app under the adapter name, as a scanner receives the advertisement AdvertiserService builds. */
    private static ScanResult result(String name, int rssi) {
        // The address ends with the name's last two characters, with S turned to 0, so BSS8 ends
        // in 08 and BSS7 in 07, and each peer is a separate device.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:" + name.substring(name.length() - 2).replace("S", "0"));
        shadowOf(device).setName(name);
        // The service is only built, not created, so that buildAdvertiseData can be borrowed and
        // the record matches what a peer running the app sends.
        AdvertiseData sent = Robolectric.buildService(AdvertiserService.class).get().buildAdvertiseData();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        for (ParcelUuid uuid : sent.getServiceUuids()) {
            byte[] bytes = BluetoothUuid.uuidToBytes(uuid);
            // Each data structure is a length byte that counts the type byte and the payload, then
            // the type, then the payload; the type follows the UUID's size of 2, 4 or 16 bytes.
            record.write(bytes.length + 1);
            record.write(bytes.length == 2 ? ScanRecord.DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE
                    : bytes.length == 4 ? ScanRecord.DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE : ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE);
            record.write(bytes, 0, bytes.length);
        }
        if (sent.getIncludeDeviceName()) {
            record.write(name.length() + 1);
            record.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE);
            // The name is written in the platform charset, which gives one byte per character,
            // matching name.length(), for these ASCII names.
            record.write(name.getBytes(), 0, name.length());
        }
        // sent at -50 dBm, a legacy connectable advertisement
        return new ScanResult(device, 0x11, BluetoothDevice.PHY_LE_1M, ScanResult.PHY_UNUSED, ScanResult.SID_NOT_PRESENT, -50, rssi,
                ScanResult.PERIODIC_INTERVAL_NOT_PRESENT, ScanRecord.parseFromBytes(record.toByteArray()), SystemClock.elapsedRealtimeNanos());
    }

    @Test
    public void checksBeforeTheFragments() {
        // This switch is static, so it is set back to true straight away for the remaining screens
        // and tests.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("Bluetooth is not supported on this device.", error(screen()));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        BleMainActivity off = screen();
        Intent enable = shadowOf(off).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Declining the enable request shows a toast and finishes the screen.
        shadowOf(off).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth is not enabled. Leaving.", ShadowToast.getTextOfLatestToast());
        assertTrue(off.isFinishing());

        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        assertEquals("Bluetooth advertisements are not supported on this device.", error(screen()));

        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network location off, the screen shows a dialog asking to enable
        // location, and Cancel finishes the screen.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        BleMainActivity noLocation = screen();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Enable", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Launch.until(noLocation::isFinishing));

        // GPS alone is enough for the screen to add both fragments.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BleMainActivity ready = screen();
        assertNotNull(scanner(ready));
        assertTrue(ready.getSupportFragmentManager().findFragmentById(R.id.advertiser_fragment_container) instanceof BleAdvertiserFragment);
        // The asserted adapter name carries user number 7, which Launch.loggedIn sets.
        assertEquals("BSS7", BluetoothAdapter.getDefaultAdapter().getName());
    }

    @Test
    public void advertisingRunsInTheForegroundAndAFailureIsShown() {
        BleMainActivity activity = screen();
        // The screen starts the service itself; the test creates it from that intent to inspect
        // its foreground notification and advertise data.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AdvertiserService.class.getName(), start.getComponent().getClassName());
        AdvertiserService service = Robolectric.buildService(AdvertiserService.class, start).create().get();
        assertEquals("Advertising device via Bluetooth",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle().toString());
        assertTrue(shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids().contains(BleUuids.SCAN_FILTER_UUID));
        assertTrue(shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getIncludeDeviceName());

        // created again once its notification channel exists
        AdvertiserService again = Robolectric.buildService(AdvertiserService.class, start).create().get();
        assertNotNull(shadowOf(again).getLastForegroundNotification());

        // The failure goes straight to the service's callback. Its text reaches a toast after one
        // looper pass, and the screen keeps its fragments.
        service.advertiseCallback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS);
        Launch.until(() -> true);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("too many advertisers"));
        assertTrue(activity.getSupportFragmentManager().getFragments().size() >= 2);
    }

    /** Users 8 and then 7 come into range; returns the list once both users' details are loaded. */
    private ScanResultAdapter nearby(BleScannerFragment fragment) {
        // This is the scan the scanner fragment started when the screen came up.
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0);
        // User 8 at -70 dBm is seen before user 7 at -40 dBm.
        for (ScanResult peer : new ScanResult[]{result("BSS8", -70), result("BSS7", -40)}) {
            // a peer is seen only when its advertisement passes one of the scan's filters
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(peer))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, peer);
            }
        }
        ScanResultAdapter list = fragment.resultAdapter;
        // Each user's details come from the backend's general_details after the result arrives, so
        // the looper runs until both names can be found.
        assertTrue(Launch.until(() -> list.findUserByName("Ben Roe") != null && list.findUserByName("Ann Lee") != null));
        return list;
    }

    @Test
    public void listShowsNearbyUsersByTheirDetailsAndDropsStaleOnes() {
        // The section is the backend's live data, so clearing user 7's picture here leaves that
        // user without an avatar.
        Map<String, Map<String, Object>> details = backend.section("general_details");
        details.get("7").put("customer_picture", "");
        BleScannerFragment fragment = scanner(screen());
        ScanResultAdapter list = nearby(fragment);
        // User 7, seen second but at the stronger -40, is row 0, and user 8 is row 1.
        assertEquals("BSS7", ((ScanResult) list.getItem(0)).getDevice().getName());
        View row = list.getView(1, null, fragment.getListView());
        assertEquals("Ben Roe", ((TextView) row.findViewById(R.id.usr_name)).getText().toString());
        // 20 dB below the sending power is ten metres
        assertEquals("M 41 R03 10", ((TextView) row.findViewById(R.id.usr_detail)).getText().toString());
        assertNotNull(list.findUserByName("Ben Roe").avatar);
        // the row reused for Ann, whose picture did not load, shows none
        list.getView(0, row, fragment.getListView());
        assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.usr_name)).getText().toString());
        assertNull(((ImageView) row.findViewById(R.id.usr_avatar)).getDrawable());

        // A second start while the scan is running is refused with a toast.
        fragment.startScan();
        assertEquals("Already scanning", ShadowToast.getTextOfLatestToast());

        // With no new results for 6 s of the looper's clock, both entries age out.
        Launch.advance(Duration.ofSeconds(6));
        assertEquals(0, list.getCount());
    }

    @Test
    public void tappingARowTogglesThatUsersDetails() {
        BleMainActivity activity = screen();
        BleScannerFragment fragment = scanner(activity);
        ScanResultAdapter list = nearby(fragment);
        View ann = list.getView(0, null, fragment.getListView());
        View ben = list.getView(1, null, fragment.getListView());

        // The first tap on a row adds a detail fragment for that user, and the looper pass commits
        // the fragment transaction.
        ann.performClick();
        Launch.until(() -> true);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.user_detail_fragment_container);
        assertTrue(((TextView) shown.getView().findViewById(R.id.txt_user_info)).getText().toString().startsWith("Ann Lee F 34 R05"));
        // Tapping another user's row swaps the fragment to that user, and tapping the same row
        // again removes it.
        ben.performClick();
        Launch.until(() -> true);
        assertEquals(8, ((UserDetailFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.user_detail_fragment_container)).userInfo.userId);
        ben.performClick();
        Launch.until(() -> true);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) assertFalse(f instanceof UserDetailFragment);
    }

    @Test
    public void leavingTheScreenStopsTheScanAndTheCleanup() {
        ActivityController<BleMainActivity> controller = Robolectric.buildActivity(BleMainActivity.class).setup();
        // Tearing the screen down must stop the scan and clear BleScannerFragment.handler, which
        // is static and would otherwise keep posted work past the activity.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertFalse(BleScannerFragment.handler.hasMessagesOrCallbacks());
    }

    @Test
    public void stopMenuStopsScanningAndAdvertisingAndCloses() {
        BleMainActivity activity = screen();
        BleScannerFragment fragment = scanner(activity);
        // Stop ends the scan, stops AdvertiserService and finishes the screen.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(AdvertiserService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
