/*
 * Robolectric tests of the biofeedback flow against the backend from Launch.backend. They cover
 * the BLE scan screen, the demo session and its charts, the binary frames uploaded during a
 * session, the local WebSocket feed, the VR web page, server commands and the timers that end a
 * session. Each test starts logged in with an empty loginMode. demo() turns on
 * AppState.loopEnabled and builds the activity, and tearDown destroys the activity if a test left
 * it running, then stops the backend. Results that arrive asynchronously are awaited with
 * Launch.until, whose result is asserted, and scheduled work is driven with Launch.advance.
 */
package com.prirono.bio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.prirono.bio2.activities.BioFeedbackActivity;
import com.prirono.bio2.activities.GreenHouseActivity;
import com.prirono.bio2.usb.DeviceScanActivity;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.localserver.LocalBridge;
import app.state.AppState;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BioFeedbackTest {
    private StandInServer backend;
    private ActivityController<BioFeedbackActivity> controller;

    @Before
    public void setUp() throws Exception {
        backend = Launch.backend();
        Launch.loggedIn(backend);
        AppState.loginMode = "";
    }

    @After
    public void tearDown() {
        // Skipped when a test has already destroyed the activity, as the live-charts test does.
        if (controller != null && !controller.get().isDestroyed()) controller.destroy();
        backend.stop();
    }

    private BioFeedbackActivity demo() {
        // Set before the activity is built, so the session starts on the demo recording.
        AppState.loopEnabled = true;
        controller = Robolectric.buildActivity(BioFeedbackActivity.class).setup();
        return controller.get();
    }

    /**
     * Copies the frames of one type while holding the lock on backend.frames, so the test iterates
     * over a snapshot rather than the list the session keeps appending to.
     */
    private List<StandInServer.Frame> frames(int type) {
        List<StandInServer.Frame> found = new ArrayList<>();
        synchronized (backend.frames) {
            for (StandInServer.Frame f : backend.frames) if (f.type == type) found.add(f);
        }
        return found;
    }

    private static int event(StandInServer.Frame f) {
        // The event code is the little-endian int at byte offset 20 of a frame.
        return ByteBuffer.wrap(f.bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(20);
    }

    private DeviceScanActivity scanScreen() {
        // The scan screen needs the BLE system feature and an enabled adapter; without Bluetooth
        // support it finishes at once, as the end of the scan test checks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void scanListsDevicesOpensTheLoginsDeviceOrTellsItIsNotFound() {
        AppState.bleName = "PriroNo-7";
        DeviceScanActivity scan = scanScreen();
        // The screen registers a single LE scan callback, and the test feeds scan results to it
        // directly.
        BluetoothAdapter.LeScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // Of these two devices only PriroNo-3 is listed; the plain Headset is not.
        callback.onLeScan(device("00:11:22:33:44:01", "Headset"), -40, new byte[0]);
        callback.onLeScan(device("00:11:22:33:44:02", "PriroNo-3"), -40, new byte[0]);
        Launch.until(() -> true);
        assertEquals(1, scan.getListAdapter().getCount());
        // PriroNo-7A begins with the bleName PriroNo-7, so the screen finishes and opens the
        // session with this device's address.
        callback.onLeScan(device("00:11:22:33:44:07", "PriroNo-7A"), -40, new byte[0]);
        Launch.until(scan::isFinishing);
        Intent open = shadowOf(scan).getNextStartedActivity();
        assertEquals(BioFeedbackActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("00:11:22:33:44:07", open.getStringExtra("DEVICE_ADDRESS"));
        // Opening through the scan screen also switches the session to the BLE reader.
        assertTrue(AppState.useBleReader);

        AppState.bleName = "PriroNo-9";
        DeviceScanActivity none = scanScreen();
        // Ten seconds without a matching device end in a dialog that names the missing bleName.
        Launch.advance(Duration.ofSeconds(10));
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("PriroNo-9 is NOT Found"));

        // menu_scan registers exactly one scan callback, menu_stop removes it, and menu_exit
        // finishes the screen.
        none.onOptionsItemSelected(new RoboMenuItem(R.id.menu_scan));
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        none.onOptionsItemSelected(new RoboMenuItem(R.id.menu_stop));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        none.onOptionsItemSelected(new RoboMenuItem(R.id.menu_exit));
        assertTrue(none.isFinishing());

        // a device without Bluetooth closes the screen
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<DeviceScanActivity> noBluetooth = Robolectric.buildActivity(DeviceScanActivity.class).create();
        assertTrue(noBluetooth.get().isFinishing());
        noBluetooth.destroy();
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    @Test
    public void demoChartsAskThenOpenABlinkingDemoSession() {
        DeviceScanActivity scan = scanScreen();
        // The demo button is reached as the first child of the content root.
        ViewGroup content = (ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        ((Button) content.getChildAt(0)).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog starts BioFeedbackActivity with loopEnabled set.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Launch.until(() -> shadowOf(scan).peekNextStartedActivity() != null));
        assertEquals(BioFeedbackActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppState.loopEnabled);

        // Robolectric does not launch started activities by itself, so the session is built here.
        controller = Robolectric.buildActivity(BioFeedbackActivity.class).setup();
        TextView label = controller.get().findViewById(R.id.demoModeLabel);
        assertEquals(Color.RED, label.getCurrentTextColor());
        assertEquals(View.VISIBLE, label.getVisibility());
        // After 500 ms the red demo label has blinked to invisible.
        Launch.advance(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, label.getVisibility());
    }

    @Test
    public void liveChartsFollowTheCheckboxesTheSampleCountAndTheCalculator() throws Exception {
        BioFeedbackActivity activity = demo();
        // positions[1] moving past 10 shows that series 1 is being drawn; the bvp box toggles
        // series 1 and the resp box series 3.
        assertTrue(Launch.until(() -> activity.waveformView.positions[1] > 10));
        assertTrue(activity.waveformView.drawSeries[1]);
        ((CheckBox) activity.findViewById(R.id.bvp)).setChecked(false);
        assertFalse(activity.waveformView.drawSeries[1]);
        ((CheckBox) activity.findViewById(R.id.resp)).setChecked(true);
        assertTrue(activity.waveformView.drawSeries[3]);

        EditText count = activity.findViewById(R.id.sampleCount);
        // Sample counts are clamped: 50 becomes 100 and 9000 becomes 4000, and the chart buffer
        // follows.
        count.setText("50");
        activity.findViewById(R.id.btnChangeSample).performClick();
        assertEquals(100, activity.sampleCount);
        assertEquals(100, activity.waveformView.bufferSize);
        count.setText("9000");
        activity.findViewById(R.id.btnChangeSample).performClick();
        assertEquals(4000, activity.sampleCount);
        // Non-numeric input shows a toast and resets the field to the current count, 4000.
        count.setText("many");
        activity.findViewById(R.id.btnChangeSample).performClick();
        assertEquals("Enter a numeric samples value", ShadowToast.getTextOfLatestToast());
        assertEquals("4000", count.getText().toString());

        // the demo recording beats at about 72 a minute
        assertTrue(Launch.until(() -> activity.hrvHeartRates.size() > 3));
        // The latest reading must lie strictly between 60 and 85.
        int hr = (Integer) activity.hrvHeartRates.get(activity.hrvHeartRates.size() - 1);
        assertTrue("heart rate " + hr, hr > 60 && hr < 85);
        assertNotNull(activity.hrvChart.getData());
        TextView timer = activity.findViewById(R.id.sessionTimer);
        // For hh:mm:ss text, string order matches time order, so this waits for at least one
        // second on the timer.
        assertTrue(Launch.until(() -> "00:00:01".compareTo(timer.getText().toString()) <= 0));
        controller.destroy();
        String shown = timer.getText().toString();
        // The real sleep covers timers that read the wall clock and the advance covers scheduled
        // ones; after destroy neither may change the text.
        Thread.sleep(1200);
        Launch.advance(Duration.ofMillis(10));
        assertEquals(shown, timer.getText().toString());
    }

    @Test
    public void bvpScalingWindowHoldsTheNewestSample() {
        controller = Robolectric.buildActivity(BioFeedbackActivity.class).setup();
        BioFeedbackActivity activity = controller.get();
        for (int i = 0; i < 119; i++) activity.filterSample(1000);
        // a flat window is not scaled, but this one ends in a peak
        activity.filterSample(3000);
        // The newest input, the 3000 peak, must be the value kept as lastSample after 119 flat
        // samples.
        assertEquals(3000, activity.lastSample);
    }

    @Test
    public void sessionUploadSendsStartFramesCalculatorMessagesAndEndEvents() {
        BioFeedbackActivity activity = demo();
        // Waits for two type-3 frames and at least one type-2 frame; by then the first recorded
        // frame must be the type-1 start frame with event 1.
        assertTrue(Launch.until(() -> frames(3).size() >= 2 && !frames(2).isEmpty()));
        StandInServer.Frame start = backend.frames.get(0);
        assertEquals(1, start.type);
        assertEquals(1, event(start));
        StandInServer.Frame bvp = frames(3).get(0);
        // User 7 and session 1001 are the numbers of the logged-in state set up in setUp.
        assertEquals(7, bvp.userNumber);
        assertEquals(1001, bvp.sessionNumber);
        // a frame carries 60 raw samples and 60 filtered ones
        assertEquals(20 + 120 + 60 + 8, bvp.length);
        // Each of these frame types must appear at least once during the session.
        for (int type : new int[] {6, 7, 8, 10, 11, 16, 17, 13, 18, 19}) assertFalse(frames(type).isEmpty());

        // Exit adds a second type-1 frame, whose event is 9999.
        activity.findViewById(R.id.exitBtn).performClick();
        assertTrue(Launch.until(() -> frames(1).size() == 2));
        assertEquals(9999, event(frames(1).get(1)));
    }

    @Test
    public void localWebSocketSendsTheLatestSamples() throws Exception {
        demo();
        final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
        final int[] closeCode = {0};
        // Connects to the session's local WebSocket on port 8080 at path /ws.
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:8080/ws")) {
            @Override public void onOpen(ServerHandshake handshake) { }
            @Override public void onMessage(String message) { messages.add(message); }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception ex) { }
        };
        assertTrue(client.connectBlocking());
        assertTrue(Launch.until(() -> messages.size() > 2));
        // The newest message must begin with err 0 and carry a bv field.
        assertTrue(messages.get(messages.size() - 1).startsWith("{\"err\":\"0\""));
        assertTrue(messages.get(messages.size() - 1).contains("\"bv\":\""));
        client.closeBlocking();

        // A connection to any other path must be closed with code 1008.
        WebSocketClient wrongPath = new WebSocketClient(new URI("ws://127.0.0.1:8080/other")) {
            @Override public void onOpen(ServerHandshake handshake) { }
            @Override public void onMessage(String message) { }
            @Override public void onClose(int code, String reason, boolean remote) { closeCode[0] = code; }
            @Override public void onError(Exception ex) { }
        };
        wrongPath.connectBlocking();
        assertTrue(Launch.until(() -> closeCode[0] == 1008));
    }

    @Test
    public void vrPageOpensInTheWebViewAndBackBringsTheChartsBack() {
        BioFeedbackActivity activity = demo();
        // Waits until the session has set AppState.vrUrl to the backend's vr.html.
        assertTrue(Launch.until(() -> (backend.baseUrl() + "/files/vr.html").equals(AppState.vrUrl)));
        activity.findViewById(R.id.vrBtn).performClick();
        // The VR button's effect is checked after 300 ms of scheduled time.
        Launch.advance(Duration.ofMillis(300));
        WebView web = activity.webView;
        assertEquals(AppState.vrUrl, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.graphLayout.getVisibility());
        assertNotNull(LocalBridge.blockedResponse("http://127.0.0.1:8080/data"));
        assertNull(LocalBridge.blockedResponse(AppState.vrUrl));

        // Back while the page is showing hides the WebView and brings the charts back instead of
        // leaving.
        activity.onBackPressed();
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, activity.graphLayout.getVisibility());
    }

    @Test
    public void bypassLoginOpensTheVrPageEvenWithoutAVrNumber() {
        Map<String, Map<String, Object>> params = backend.section("bf_parameters");
        // Even without VRNumber in the default parameters, a Bypass login must still load vr.html.
        params.get("default").remove("VRNumber");
        AppState.loginMode = "Bypass";
        BioFeedbackActivity activity = demo();
        assertTrue(Launch.until(() -> activity.webView != null
                && (backend.baseUrl() + "/files/vr.html").equals(shadowOf(activity.webView).getLastLoadedUrl())));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void serverExitCommandAsksAndEndsTheSession() {
        Map<String, Object> commands = backend.section("server_commands");
        Map<String, Object> exit = new java.util.HashMap<>();
        exit.put("server_command", "exit");
        exit.put("server_message", "The session is over");
        // One exit command with its message, stored under 7, the logged-in user's number.
        commands.put("7", new ArrayList<>(Arrays.asList(exit)));
        BioFeedbackActivity activity = demo();
        assertTrue(Launch.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The session is over", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Confirming ends the session with the 9999 event and hides the exit button.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Launch.until(() -> frames(1).size() == 2));
        assertEquals(9999, event(frames(1).get(1)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.exitBtn).getVisibility());
    }

    @Test
    public void maxSessionLengthEndsTheSession() {
        // At 1900 ms the session still runs and at 2000 ms exit is requested, so this limit of 2
        // is counted in seconds.
        AppState.maxSessionLength = 2;
        BioFeedbackActivity activity = demo();
        Launch.advance(Duration.ofMillis(1900));
        assertFalse(activity.exitRequested);
        Launch.advance(Duration.ofMillis(100));
        assertTrue(activity.exitRequested);
    }

    @Test
    public void withoutADeviceNoDataEndsTheSessionAfterAMinute() {
        controller = Robolectric.buildActivity(BioFeedbackActivity.class).setup();
        BioFeedbackActivity activity = controller.get();
        // Built without demo(), so no device feeds data and the dialog appears during setup.
        assertEquals("No Device Connected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Launch.advance(Duration.ofSeconds(2));
        assertFalse(activity.exitRequested);
        // the watch reads the wall clock: the last sample is now a minute old
        activity.lastDataTime -= 60000;
        // One more second lets the watch see the minute-old sample; the session ends with event
        // 2001.
        Launch.advance(Duration.ofSeconds(1));
        assertTrue(activity.exitRequested);
        assertEquals("No BLE signal received.\nThe app is closing.\nPlease wait...",
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertTrue(Launch.until(() -> frames(1).size() == 2));
        assertEquals(2001, event(frames(1).get(1)));
    }

    @Test
    public void menuOpensGreenHouse() {
        BioFeedbackActivity activity = demo();
        // The video menu entry starts GreenHouseActivity for a result under request code 8245.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_video));
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GreenHouseActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(8245, started.requestCode);
    }
}
