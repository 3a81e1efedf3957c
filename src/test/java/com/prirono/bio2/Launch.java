package com.prirono.bio2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;

import com.prirono.bio2.activities.SignInActivity;

import org.robolectric.Robolectric;

/** Starts the launcher activity as the system would: created, resumed, its permissions granted. */
public final class Launch {
    public static SignInActivity signIn() {
        Application app = RuntimeEnvironment.getApplication();
        // a device always holds the sticky battery state
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        int[] granted = new int[permissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(activity.permissionRequestCode, permissions, granted);
        return activity;
    }
}
