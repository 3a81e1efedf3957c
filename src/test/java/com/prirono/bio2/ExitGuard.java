/*
 * Installs a SecurityManager that turns System.exit into a SecurityException, then runs the action
 * and idles the main looper so exits posted there are also refused. The previous manager is
 * restored in finally, even when the action throws.
 */
package com.prirono.bio2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.security.Permission;

/** Runs an action and the main looper with System.exit refused, for paths that end the process. */
final class ExitGuard {
    static void run(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Both permission checks are empty, so everything but exit is allowed while the guard
            // is installed.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        });
        try {
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
