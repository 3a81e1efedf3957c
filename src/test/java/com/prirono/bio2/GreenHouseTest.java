/*
 * Tests GreenHouseActivity against the backend: polled training commands, playlists, audio,
 * picture and video playback, the logout timer, failing items, bio-signal streaming or upload, and
 * back navigation. Each test edits the backend's default command before start builds the activity,
 * which shapes what the first poll returns. Private player state is read by reflection from
 * playerManager. Backend calls are counted by their storeprocedure value, and greenhouse events
 * are collected from param3 of stored rows.
 */
package com.prirono.bio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.prirono.bio2.activities.GreenHouseActivity;
import com.prirono.bio2.greenhouse.Media_item;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.state.AppState;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GreenHouseTest {
    private StandInServer backend;
    private ActivityController<GreenHouseActivity> controller;
    private List<Map<String, Object>> commands;

    @SuppressWarnings("unchecked")
    @Before
    public void setUp() throws Exception {
        backend = Launch.backend();
        Launch.loggedIn(backend);
        AppState.loopEnabled = true;
        GreenHouseActivity.suppressEventReport = false;
        // MediaInfo(400, 0) gives every media source a 400 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // A live reference to the backend's default command list; changes made before start are
        // what the activity receives.
        commands = (List<Map<String, Object>>) ((Map<String, Object>) backend.section("training_commands")).get("default");
        // as Android does, a bound service of the app is created after the caller's onCreate has
        // returned, and its connection follows
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) controller.destroy();
        // Cleared so real service binding does not carry over into other test classes.
        System.clearProperty("robolectric.bindRealServices");
        backend.stop();
    }

    private GreenHouseActivity start() {
        controller = Robolectric.buildActivity(GreenHouseActivity.class).setup();
        return controller.get();
    }

    private long count(String procedure) {
        // Copies the call list before streaming, as the backend may append while counting.
        return new ArrayList<>(backend.calls).stream().filter(c -> procedure.equals(c.get("storeprocedure"))).count();
    }

    private static int background(GreenHouseActivity activity) {
        // Assumes the root background is a ColorDrawable; the cast throws otherwise.
        return ((ColorDrawable) activity.rootView.getBackground()).getColor();
    }

    private List<String> events() {
        List<String> types = new ArrayList<>();
        for (Map<String, String> row : backend.stored("insert_greenhouse_event")) types.add(row.get("param3"));
        return types;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void trainingCommandPlaysItsItemsAndIsAcknowledgedOnce() throws Exception {
        GreenHouseActivity activity = start();
        // The acknowledgement must happen exactly once and carry "31" in param1.
        assertTrue(Launch.until(() -> count("Training_Command_Done") == 1));
        assertEquals("31", backend.calls.stream().filter(c -> "Training_Command_Done".equals(c.get("storeprocedure")))
                .findFirst().get().get("param1"));
        assertTrue(Launch.until(() -> background(activity) == 0xFF336699));
        MediaPlayer audio = ReflectionHelpers.getField(ReflectionHelpers.getField(activity.playerManager, "audioMgr"), "m_audioPlayer");
        // Advances the clock by 10 ms so the prepared audio can start before its source is
        // checked.
        Launch.advance(Duration.ofMillis(10));
        assertEquals(DataSource.toDataSource(backend.baseUrl() + "/files/prompt.wav"), shadowOf(audio).getDataSource());
        assertTrue(audio.isPlaying());
        ImageView picture = activity.findViewById(R.id.img_view);
        // Advances 20 ms on each check until the picture drawable is set.
        assertTrue(Launch.until(() -> {
            Launch.advance(Duration.ofMillis(20));
            return picture.getDrawable() != null;
        }));
        assertEquals(View.VISIBLE, picture.getVisibility());

        // the next poll finds nothing new and changes nothing
        Thread.sleep(GreenHouseActivity.POLL_INTERVAL_MS + 500);
        assertTrue(Launch.until(() -> count("Get_Training_Command") >= 2));
        assertEquals(1, count("Training_Command_Done"));
        assertEquals(0xFF336699, background(activity));

        // a command that changes the audio alone refills the audio list and leaves the pictures
        Map<String, Object> next = new HashMap<>(commands.get(0));
        next.remove("done");
        next.put("serial_number", 32);
        next.put("audio_number", 2);
        // the stand-in serves user 7 a copy of the default list
        ((Map<String, List<Object>>) backend.section("training_commands")).get("7").add(next);
        List<Media_item> sounds = ReflectionHelpers.getField(ReflectionHelpers.getField(activity.playerManager, "audioMgr"), "media_play_list");
        List<Media_item> pictures = ReflectionHelpers.getField(ReflectionHelpers.getField(activity.playerManager, "picMgr"), "media_play_list");
        // Audio is replaced by a single item of serial number 2, while the picture list keeps its
        // one item.
        assertTrue(Launch.until(() -> sounds.size() == 1 && sounds.get(0).serial_number == 2));
        assertEquals(1, pictures.size());
    }

    @Test
    public void aVideoFilePlaysInTheVideoViewAndTakesTheScreen() {
        // Setting a video clip number and URL makes the command play a video file.
        commands.get(0).put("video_clip_number", 2);
        commands.get(0).put("video_url", backend.baseUrl() + "/files/clip.mp4");
        commands.get(0).put("video_repeat_mode", "n");
        GreenHouseActivity activity = start();
        VideoView video = activity.findViewById(R.id.video_view);
        assertTrue(Launch.until(() -> shadowOf(video).getVideoURIString() != null));
        assertEquals(backend.baseUrl() + "/files/clip.mp4", shadowOf(video).getVideoURIString());
        assertEquals(View.VISIBLE, video.getVisibility());
        // After 100 ms the video must have taken the screen and the picture view must be hidden.
        Launch.advance(Duration.ofMillis(100));
        assertEquals(View.GONE, activity.findViewById(R.id.img_view).getVisibility());
    }

    @Test
    public void playlistCommandReplacesTheListsAndItemsMoveOn() {
        Map<String, Object> playlist = commands.get(0);
        // Command type 1 with data "playlist" makes the activity fetch the playlist; the first
        // audio item is given a play_length of 1.
        playlist.put("command_type", 1);
        playlist.put("command_data", "playlist");
        @SuppressWarnings("unchecked")
        Map<String, Object> audio = ((List<Map<String, Object>>) ((Map<String, Object>) ((Map<String, Object>)
                backend.section("playlists")).get("1")).get("audio")).get(0);
        audio.put("play_length", 1);
        GreenHouseActivity activity = start();
        TextView status = activity.findViewById(R.id.txt_status);
        assertTrue(Launch.until(() -> count("GetAudioVideoAndPicturePlayList") == 1));
        assertTrue(Launch.until(() -> status.getText().toString().startsWith("Play youtube")));
        assertEquals(Color.BLACK, background(activity));
        Object audioPlayer = ReflectionHelpers.getField(activity.playerManager, "audioMgr");
        // Waits for play state 2 on the audio player, then state 1 after the item's time runs out.
        assertTrue(Launch.until(() -> (int) ReflectionHelpers.callInstanceMethod(audioPlayer, "getPlayState") == 2));
        // the tone plays its 1 s, then its list moves on past its only item
        assertTrue(Launch.until(() -> (int) ReflectionHelpers.callInstanceMethod(audioPlayer, "getPlayState") == 1));
    }

    @Test
    public void logoutTimerEndsTheSession() {
        commands.get(0).put("logout_timer", 1);
        GreenHouseActivity activity = start();
        assertTrue(Launch.until(() -> count("Training_Command_Done") == 1));
        Launch.until(() -> activity.logoutTask != null);
        // A logout_timer of 1 ends the session after 60 s: at 59 s the activity is still running,
        // and at 60 s it finishes with RESULT_OK.
        Launch.advance(Duration.ofSeconds(59));
        assertFalse(activity.isFinishing());
        Launch.advance(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aFailingItemIsReportedUnlessSuppressedAndSkipped() {
        commands.get(0).put("picture_url", backend.baseUrl() + "/files/missing.png");
        GreenHouseActivity.suppressEventReport = true;
        // With suppressEventReport set, the failing picture is marked with error but no 4003 event
        // is stored.
        GreenHouseActivity quiet = start();
        List<Object> pictures = ReflectionHelpers.getField(ReflectionHelpers.getField(quiet.playerManager, "picMgr"), "media_play_list");
        assertTrue(Launch.until(() -> !pictures.isEmpty() && (boolean) ReflectionHelpers.getField(pictures.get(0), "error")));
        controller.destroy();
        assertFalse(events().contains("4003"));

        GreenHouseActivity.suppressEventReport = false;
        ((Map<String, Object>) commands.get(0)).remove("done");
        start();
        assertTrue(Launch.until(() -> events().contains("4003")));
    }

    @Test
    public void bioSignalsStreamOrUploadAndHardwareEventsReachTheServer() throws Exception {
        start();
        // The first run must stream frames of type 3 and store event 4007.
        assertTrue(Launch.until(() -> backend.frames.stream().anyMatch(f -> f.type == 3)));
        assertTrue(Launch.until(() -> events().contains("4007")));
        controller.destroy();

        // An empty serverPort sends the session through Insert_User_Device rows. The row checked
        // has param1 "7" and a 60-character param4.
        AppState.serverPort = "";
        start();
        assertTrue(Launch.until(() -> backend.stored("Insert_User_Device").size() >= 2));
        Map<String, String> second = backend.stored("Insert_User_Device").get(0);
        assertEquals("7", second.get("param1"));
        assertEquals(60, second.get("param4").length());
        controller.destroy();

        // With loopEnabled off, starting must store event 4008.
        AppState.loopEnabled = false;
        start();
        assertTrue(Launch.until(() -> events().contains("4008")));

        // the closed session no longer retries: a device plugged in later is left alone
        controller.destroy();
        Application app = RuntimeEnvironment.getApplication();
        // After destroy, a USB device with permission is added and 5.5 s of real time pass; the
        // broadcast count must not change.
        int sent = shadowOf(app).getBroadcastIntents().size();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(DeviceInputTest.usbDevice(), true);
        Thread.sleep(5500);
        Launch.until(() -> true);
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void backEndsWithResultOk() {
        GreenHouseActivity activity = start();
        // Back navigation must finish the activity with RESULT_OK.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
