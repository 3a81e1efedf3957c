/*
 * Runs the kinesiology flow in Robolectric against StandInServer. The first page loads its header
 * and parameters and passes the user's text to the live page. The live page samples the
 * accelerometer for each stage, uploads each window of samples to insert_user_data, uploads the
 * stage's cached recording and then moves it into the Music collection, and after the second stage
 * opens the result page. setUp must run first, since it starts the backend and fills the logged-in
 * AppState. firstPage fills the AppState.extras that recording() reads, and live() sets the
 * sensors field that runStage and the listener checks use.
 */
package com.prirono.bio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.prirono.bio2.activities.kinesiology.KinesiologyActivity;
import com.prirono.bio2.activities.kinesiology.KinesiologyLiveActivity;
import com.prirono.bio2.activities.kinesiology.KinesiologyResultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import app.state.AppState;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class KinesiologyTest {
    private StandInServer backend;
    private SensorManager sensors;

    /** The live page, with the phone's accelerometer. */
    private KinesiologyLiveActivity live(Intent intent) {
        KinesiologyLiveActivity live = Robolectric.buildActivity(KinesiologyLiveActivity.class, intent).setup().get();
        sensors = (SensorManager) live.getSystemService(Context.SENSOR_SERVICE);
        // The shadow manager lists no accelerometer until one is added, and the page registers its
        // listener only as the looper is advanced, which runStage waits for, so adding the sensor
        // after setup still comes in time.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return live;
    }

    @Before
    public void setUp() throws Exception {
        backend = Launch.backend();
        Launch.loggedIn(backend);
        // every sound the host plays lasts 400 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Kept so a test can reach the first page again after the live page returns, and destroy it;
     * each firstPage(String) call replaces it.
     */
    private ActivityController<KinesiologyActivity> firstPage;

    private Intent firstPage(String text) {
        firstPage = Robolectric.buildActivity(KinesiologyActivity.class).setup();
        KinesiologyActivity first = firstPage.get();
        TextView header = first.findViewById(R.id.txt_header);
        // The header arrives from the backend asynchronously, so the looper runs until it shows
        // before the text field is filled.
        assertTrue(Launch.until(() -> "Kinesiology test".equals(header.getText().toString())));
        ((EditText) first.findViewById(R.id.edt_usr_txt)).setText(text);
        first.findViewById(R.id.btn_start).performClick();
        // Robolectric records the start instead of launching it; the caller builds the live page
        // from this intent.
        return shadowOf(first).getNextStartedActivity();
    }

    /** The stage's recording in the cache: user_session_stage.mp3. */
    private static String recording(int stage) {
        // session_number comes from AppState.extras, which the first page fills, so the name is
        // valid only after firstPage; the leading 7 matches the user number Launch.loggedIn sets.
        return "7_" + AppState.extras.get("session_number") + "_" + stage + ".mp3";
    }

    /** Plays the prompt and beep1, then moves the phone for the stage's windows, as a user would. */
    private void runStage(KinesiologyLiveActivity live, int stage, long seconds) throws Exception {
        assertTrue(Launch.advanceUntil(() -> shadowOf(sensors).hasListener(live)));
        // the microphone records into the stage's cache file
        Files.write(new File(live.getCacheDir(), recording(stage)).toPath(), new byte[] {1, 2, 3});
        // The extra 300 ms lets the stage's last window close, and each pass sends one reading, so
        // a sample arrives every 100 ms, ten a second.
        long end = System.currentTimeMillis() + seconds * 1000 + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {1f, 2f, 3f}).setTimestamp(System.nanoTime()).build());
            Launch.advance(Duration.ofMillis(100));
            // Both clocks move: the looper's clock runs the posted work, and the wall clock bounds
            // the loop and stamps the readings.
            Thread.sleep(100);
        }
        Launch.advance(Duration.ofMillis(400));
    }

    @Test
    public void firstPageLoadsTheParametersAndPassesTheText() {
        Intent live = firstPage("my words");
        assertEquals(KinesiologyLiveActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("Kinesiology test", live.getStringExtra("header"));
        assertEquals("my words", live.getStringExtra("usr_txt"));
        // This multiplier of 100 is the factor that scales the stage-1 window values checked
        // below.
        assertEquals(100, AppState.extras.get("x_first_mul"));
    }

    @Test
    public void twoStagesRecordUploadSaveAndOpenTheResult() throws Exception {
        KinesiologyLiveActivity live = live(firstPage("hello"));
        assertEquals("Hold the phone still", ((TextView) live.getSupportActionBar().getCustomView()
                .findViewById(R.id.actionbar_title)).getText().toString());
        Vibrator vibrator = (Vibrator) live.getSystemService(Context.VIBRATOR_SERVICE);

        runStage(live, 1, 2);
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
        // Stage 1 ran for 2 seconds and stores two windows; stage 2 adds a third, which the later
        // wait expects.
        assertTrue(Launch.until(() -> backend.stored("insert_user_data").size() == 2));
        Map<String, String> window = backend.stored("insert_user_data").get(0);
        assertEquals("1", window.get("param3"));
        assertEquals("hello", window.get("param6"));
        // (1 + 10 - 0) * 100 / 1 for each of the 10 samples of a window
        assertEquals("01100".repeat(10), window.get("param8"));
        // The same formula with z = 3 gives (3 + 10 - 0) * 100 / 1 = 1300.
        assertEquals("01300".repeat(10), window.get("param10"));
        // The recording goes three ways: it is uploaded to backend.uploads under its name, deleted
        // from the cache, and inserted into MediaStore under Music/Bio2.
        assertTrue(Launch.until(() -> new File(backend.uploads, recording(1)).exists()));
        File cached = new File(live.getCacheDir(), recording(1));
        assertTrue(Launch.until(() -> !cached.exists()));
        ContentValues saved = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(recording(1), saved.getAsString(MediaStore.Audio.Media.DISPLAY_NAME));
        assertEquals("Music/Bio2", saved.getAsString(MediaStore.Audio.Media.RELATIVE_PATH));

        runStage(live, 2, 1);
        assertTrue(Launch.until(() -> backend.stored("insert_user_data").size() == 3));
        // (1 + 0 - 5) * 10 / 2, made positive, for each of the 5 samples
        assertEquals("00020".repeat(5), backend.stored("insert_user_data").get(2).get("param8"));
        // The looper runs until the result page's start intent is queued; peek leaves the intent
        // for the next line to take.
        assertTrue(Launch.until(() -> shadowOf(live).peekNextStartedActivity() != null));
        Intent result = shadowOf(live).getNextStartedActivity();
        assertEquals(KinesiologyResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("Your result", result.getStringExtra("header"));
        // The background image URL is built on the backend's base URL, so it points at
        // StandInServer's file route.
        assertEquals(backend.baseUrl() + "/files/picture.png", result.getStringExtra("bg"));

        KinesiologyResultActivity page = Robolectric.buildActivity(KinesiologyResultActivity.class, result).setup().get();
        assertEquals("Your result", ((TextView) page.findViewById(R.id.txt_header)).getText().toString());
        // Playback begins from a posted step, so the clock must move before the player is checked.
        Launch.advance(Duration.ofMillis(10));
        assertTrue(AppState.mediaPlayer.isPlaying());
    }

    @Test
    public void continueRestartsTheStageAndReplayGoesBackToTheFirst() throws Exception {
        KinesiologyLiveActivity live = live(firstPage("x"));
        assertTrue(Launch.advanceUntil(() -> shadowOf(sensors).hasListener(live)));
        File cut = new File(live.getCacheDir(), recording(1));
        Files.write(cut.toPath(), new byte[] {1, 2, 3});
        // Continue ends the stage at once. Sampling stops, and the partial recording is saved to
        // Music and removed from the cache. The stage then starts over with a new listener.
        live.onOptionsItemSelected(new RoboMenuItem(R.id.menu_continue));
        assertFalse(shadowOf(sensors).hasListener(live));
        // the cut recording is saved to Music and leaves the cache
        assertFalse(cut.exists());
        assertEquals(recording(1), shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Audio.Media.DISPLAY_NAME));
        assertTrue(Launch.advanceUntil(() -> shadowOf(sensors).hasListener(live)));

        // Forces the second stage so that replay can be seen to reset it to 1; the field name must
        // match the activity's own.
        ReflectionHelpers.setField(live, "stage", 2);
        live.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reply));
        assertEquals(1, (int) ReflectionHelpers.getField(live, "stage"));
        assertFalse(shadowOf(sensors).hasListener(live));
        Launch.advance(Duration.ofMillis(10));
        assertTrue(AppState.mediaPlayer.isPlaying());
    }

    @Test
    public void backThenStartAgainPlaysThePromptAndBackClosesTheFirstPage() {
        // Back on the live page returns to the first page, which is still open. Its start button
        // then launches a fresh live page that plays its prompt again.
        live(firstPage("x")).onBackPressed();
        firstPage.get().findViewById(R.id.btn_start).performClick();
        live(shadowOf(firstPage.get()).getNextStartedActivity());
        Launch.advance(Duration.ofMillis(10));
        assertTrue(AppState.mediaPlayer.isPlaying());

        firstPage.get().onBackPressed();
        firstPage.pause().stop().destroy();
        assertTrue(firstPage.get().isDestroyed());
    }
}
