/*
 * Shared setup for the Robolectric tests. backend() starts a StandInServer and routes the app's
 * plain HTTP to it, and loggedIn fills AppState as a login would. signIn brings up the sign-in
 * page with permissions, a battery state and a location in place. until waits on the wall clock so
 * that work on other threads can finish, while advanceUntil and advance only move the main
 * looper's own clock.
 */
package com.prirono.bio2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.prirono.bio2.activities.SignInActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.state.AppState;
import backend.StandInServer;

/**
 * The host's part: starts the stand-in and the launcher activity as the system would (created,
 * resumed, its permissions granted, a battery state and a location supplied) and runs the main
 * looper while the app's background work returns.
 */
public final class Launch {
    public static StandInServer backend() throws Exception {
        // The ports are not fixed here; tests read them back through httpPort and collectorPort.
        StandInServer server = new StandInServer(0, 0);
        // the app's fixed host reaches the stand-in through Java's proxy properties
        System.setProperty("http.proxyHost", "127.0.0.1");
        // These are JVM-wide properties, so every later plain HTTP connection in this JVM goes
        // through this server.
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        return server;
    }

    /** The state a login leaves: user 7 in session 1001, the service and collector addresses. */
    public static void loggedIn(StandInServer server) {
        AppState.databaseUrl = server.baseUrl() + "/service/Data/DBInterface.ashx";
        AppState.serverUrl = server.baseUrl() + "/upload";
        AppState.userNumber = 7;
        AppState.sessionNumber = 1001;
        AppState.serverHost = "127.0.0.1";
        AppState.serverPort = String.valueOf(server.collectorPort());
        AppState.maxSessionLength = 3600;
        AppState.loopEnabled = false;
        AppState.useBleReader = false;
    }

    public static SignInActivity signIn() {
        // a new process starts with the app's static defaults
        AppState.loopEnabled = false;
        AppState.useBleReader = false;
        Application app = RuntimeEnvironment.getApplication();
        // A sticky broadcast stays available, so the page reads a battery level of 80 out of 100
        // even if it registers its receiver after this.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // This throws a null pointer exception if the page requested no permissions during setup.
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        int[] granted = new int[permissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Robolectric does not answer the request itself, so the result is delivered by hand with
        // every permission granted.
        activity.onRequestPermissionsResult(activity.permissionRequestCode, permissions, granted);
        // the permission dialog's intent is the system's, not the app's
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.5);
        location.setLongitude(19.05);
        // Stamped with the current time so that the fix is recent when the app reads it.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        return activity;
    }

    /** Runs the main looper, as the device's would, until the condition holds or 20 s have passed. */
    public static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // idle runs only what is already due, without moving the looper's clock; the sleep
            // gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and counts as a failure.
                return false;
            }
        }
        return false;
    }

    /** Lets the app's clock run in 50 ms steps until the condition holds, at most 5 s. */
    public static boolean advanceUntil(BooleanSupplier condition) {
        // The condition is checked before each step, so this returns at once when it already
        // holds; 100 steps of 50 ms give the 5 s bound, with no real waiting.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) advance(Duration.ofMillis(50));
        return condition.getAsBoolean();
    }

    /** Lets the app's own clock run for the given time, running what it posted meanwhile. */
    public static void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
