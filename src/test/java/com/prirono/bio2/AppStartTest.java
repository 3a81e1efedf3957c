/*
 * Robolectric test that launching sign-in fills the email and password fields from the saved
 * preferences. It writes the preferences file named after the app before the activity exists,
 * opens the screen through Launch.signIn and reads both fields.
 */
package com.prirono.bio2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.prirono.bio2.activities.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsSavedCredentials() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are stored before the activity is built.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putString("email", "saved@example.com").putString("passwd", "secret")
                .putFloat("Latitude", 1f).putFloat("Longitude", 2f).commit();

        SignInActivity activity = Launch.signIn();

        assertEquals("saved@example.com", ((EditText) activity.findViewById(R.id.edt_email)).getText().toString());
        assertEquals("secret", ((EditText) activity.findViewById(R.id.edt_passwd)).getText().toString());
    }
}
