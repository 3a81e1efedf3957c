/*
 * Drives the sign-in screen under Robolectric against a local backend, checking what the screen
 * shows, which activities it starts and which procedure calls reach the backend. Each test first
 * edits the backend's phone_status section and then launches the screen. setUp gives every test a
 * fresh backend with a one-second splash and no idle exit, and tearDown stops it. signedIn brings
 * a screen past its splash with the fields filled. nextForResult and next then pop the activity
 * start that a click caused. Timed steps happen only when a test calls Launch.advance.
 */
package com.prirono.bio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.prirono.bio2.activities.GreenHouseActivity;
import com.prirono.bio2.activities.SignInActivity;
import com.prirono.bio2.activities.SignUpActivity;
import com.prirono.bio2.activities.kinesiology.KinesiologyActivity;
import com.prirono.bio2.ble.BleMainActivity;
import com.prirono.bio2.usb.DeviceScanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import app.state.AppState;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private StandInServer backend;
    /**
     * This is the backend's live phone_status map, not a copy, so values put here before a
     * Launch.signIn are what that launch's mobile_request_service call gets back.
     */
    private Map<String, Object> status;

    @Before
    public void setUp() throws Exception {
        backend = Launch.backend();
        status = backend.section("phone_status");
        // One second of splash; signedIn advances exactly this long to reach the login page.
        status.put("login_page_timer", 1);
        // no idle exit: the process would end under the other tests
        status.put("login_page_timeout", 0);
        // signedIn waits for the help button to show this text, which is how it tells that the
        // status reply has reached the screen.
        status.put("button_6_text", "Help page");
    }

    @After
    public void tearDown() {
        // Stops the HTTP server and closes the collector socket, so nothing from this test's
        // backend keeps listening.
        backend.stop();
    }

    /**
     * Returns a sign-in screen past its splash, with the given texts typed into the email and
     * password fields; nothing is clicked, so the caller chooses which button logs in.
     */
    private SignInActivity signedIn(String email, String password) {
        SignInActivity activity = Launch.signIn();
        Button help = activity.findViewById(R.id.btn_help);
        // Until the help button shows the status text, the screen has not applied the phone
        // status, and clicks would reach buttons that are not yet configured.
        assertTrue(Launch.until(() -> "Help page".equals(help.getText().toString())));
        // Matches the login_page_timer of 1 from setUp; the test that changes that timer does not
        // use this helper.
        Launch.advance(Duration.ofSeconds(1));
        activity.emailField.setText(email);
        activity.passwordField.setText(password);
        return activity;
    }

    /**
     * Robolectric logs each started activity both in a plain queue and in a for-result queue. The
     * plain record is popped and dropped to keep the two queues in step, and the for-result
     * record, which also holds the request code, is returned. Without the first pop, a later
     * peekNextStartedActivity would still see this start, and the wait for the next click would
     * pass at once.
     */
    private static ShadowActivity.IntentForResult nextForResult(SignInActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // The start can follow an asynchronous login reply, so this waits until one is logged
        // before popping.
        Launch.until(() -> shadow.peekNextStartedActivity() != null);
        shadow.getNextStartedActivity();
        return shadow.getNextStartedActivityForResult();
    }

    /**
     * Same as nextForResult, for clicks whose request code does not matter.
     */
    private static Intent next(SignInActivity activity) {
        return nextForResult(activity).intent;
    }

    @Test
    public void phoneStatusConfiguresTheScreenOrClosesIt() {
        // Button 2 is the login button and button 4 the register button; an empty text hides the
        // button rather than showing it blank.
        status.put("button_2_text", "Kinesiology test");
        status.put("button_4_text", "");
        SignInActivity activity = signedIn("", "");
        assertEquals("Kinesiology test", ((Button) activity.findViewById(R.id.btn_login)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_register).getVisibility());
        // The database URL is the backend's base URL plus a fixed service path, kept in AppState
        // for later calls.
        assertEquals(backend.baseUrl() + "/service/Data/DBInterface.ashx", AppState.databaseUrl);
        assertEquals("Welcome to Bio2", ((TextView) activity.findViewById(R.id.custom_toast)).getText().toString());

        // A last version above the app's own stops the start at the version check: the screen asks
        // for an update and finishes.
        status.put("last_software_version", "9.9");
        // Cleared because the previous launch left it set, so the null check below can tell
        // whether this launch set it again.
        AppState.databaseUrl = null;
        SignInActivity wrongVersion = Launch.signIn();
        assertTrue(Launch.until(wrongVersion::isFinishing));
        assertEquals("Please install the new version of the app.", ShadowToast.getTextOfLatestToast());
        // the rest of the status is not taken
        assertNull(AppState.databaseUrl);

        // With 1.0 the run gets past the version check and reaches service_allow, where "n" closes
        // the service.
        status.put("last_software_version", "1.0");
        status.put("service_allow", "n");
        SignInActivity closed = Launch.signIn();
        assertTrue(Launch.until(() -> "The service is closed for maintenance.".equals(
                ((TextView) closed.findViewById(R.id.custom_toast)).getText().toString())));
        // The maintenance text stays up for a while; seven seconds of advancing is enough for the
        // screen to finish.
        Launch.advance(Duration.ofSeconds(7));
        assertTrue(closed.isFinishing());

        // With no backend the status request fails, so the screen reports a connection error and
        // finishes instead of waiting.
        backend.stop();
        SignInActivity noServer = Launch.signIn();
        assertTrue(Launch.until(noServer::isFinishing));
        assertEquals("Server Connection Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsTurnedOnInTheLocationSettingsContinuesTheStart() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off at launch, the screen asks in an alert dialog to turn it on, and the
        // dialog's positive button leads to the location settings.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SignInActivity activity = Launch.signIn();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The settings screen is started for a result, so it is read from the for-result queue.
        assertTrue(Launch.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result is delivered as canceled while GPS is now on, so the screen has to go on from
        // the provider state alone, not from the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Exactly one GPS listener after the return; a second registration would show up as a size
        // of 2.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.5);
        here.setLongitude(19.05);
        // Once a fix arrives, the start goes on to the status request, which shows up at the
        // backend as a mobile_request_service call.
        shadowOf(locations).simulateLocation(here);
        assertTrue(Launch.until(() -> backend.calls.stream().anyMatch(c -> "mobile_request_service".equals(c.get("storeprocedure")))));
    }

    @Test
    public void splashThenLoginInfoAndIdleExitTimer() {
        // Two seconds of splash and a five-second idle timeout, so the exit timer is armed and the
        // splash can be checked both before and after it ends.
        status.put("login_page_timer", 2);
        status.put("login_page_timeout", 5);
        SignInActivity activity = Launch.signIn();
        assertTrue(Launch.until(() -> activity.splashReady));
        // loginImage is what the splash shows: visible now, gone once login_page_timer has passed.
        assertEquals(View.VISIBLE, activity.loginImage.getVisibility());
        assertNotNull(activity.exitTimer);
        Launch.advance(Duration.ofSeconds(2));
        assertEquals(View.GONE, activity.loginImage.getVisibility());
        // Typing in the email field counts as activity and cancels the idle exit, which leaves
        // exitTimer null.
        activity.emailField.setText("typing@example.com");
        assertNull(activity.exitTimer);

        // A second screen checks the teardown path: while it is up it holds the wake lock, and
        // onDestroy, called directly here, must release the lock and drop the timer.
        SignInActivity left = Launch.signIn();
        assertTrue(Launch.until(() -> left.splashReady));
        assertTrue(left.wakeLock.isHeld());
        left.onDestroy();
        assertFalse(left.wakeLock.isHeld());
        assertNull(left.exitTimer);
    }

    @Test
    public void inputChecksRefuseBadEmailAndEmptyPassword() {
        SignInActivity activity = signedIn("", "");
        // The email check runs before the password check, so both an empty and a malformed address
        // get the email message.
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter valid email address!", ShadowToast.getTextOfLatestToast());
        activity.emailField.setText("not-an-email");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("Please enter valid email address!", ShadowToast.getTextOfLatestToast());
        activity.emailField.setText("user@example.com");
        activity.findViewById(R.id.btn_login).performClick();
        // A valid address with an empty password reaches the password check.
        assertEquals("Please enter passwords", ShadowToast.getTextOfLatestToast());
        // None of the failed checks lets a login call reach the backend.
        assertFalse(backend.calls.stream().anyMatch(c -> "login_user_android".equals(c.get("storeprocedure"))));
    }

    @Test
    public void eachLoginButtonOpensItsScreen() {
        SignInActivity activity = signedIn("user@example.com", "secret");
        // Bio feedback logs in and then opens the device scan; the login reply's fields are copied
        // into AppState, as the asserts below show.
        activity.findViewById(R.id.btn_bioFeedback).performClick();
        assertEquals(DeviceScanActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals("PriroNo-7", AppState.bleName);
        assertEquals(7, AppState.userNumber);
        // The collector host and port come from the backend data, into which the backend writes
        // its own collector port, so session frames would go to this test's backend.
        assertEquals("127.0.0.1", AppState.serverHost);
        assertEquals(String.valueOf(backend.collectorPort()), AppState.serverPort);

        // Without button_2_action, the login button opens the kinesiology screen.
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(KinesiologyActivity.class.getName(), next(activity).getComponent().getClassName());

        // For a wrong password the backend replies with user number 0, and the screen shows that
        // as a toast.
        SignInActivity wrong = signedIn("user@example.com", "wrong");
        wrong.findViewById(R.id.btn_login).performClick();
        assertTrue(Launch.until(() -> "Incorrect email and password.".equals(ShadowToast.getTextOfLatestToast())));

        // An action URL for button 2 makes the same button start a VIEW intent for that URL
        // instead of the kinesiology screen.
        status.put("button_2_action", backend.baseUrl() + "/files/privacy.html");
        SignInActivity configured = signedIn("user@example.com", "secret");
        configured.findViewById(R.id.btn_login).performClick();
        Intent view = next(configured);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(backend.baseUrl() + "/files/privacy.html", view.getDataString());

        // GreenHouse last: its login also turns auto start on
        configured.findViewById(R.id.btn_greenhouse).performClick();
        ShadowActivity.IntentForResult gh = nextForResult(configured);
        assertEquals(GreenHouseActivity.class.getName(), gh.intent.getComponent().getClassName());
        // GreenHouse is started for a result with this request code; its return is covered in the
        // last test.
        assertEquals(8245, gh.requestCode);

        configured.findViewById(R.id.btn_near_me).performClick();
        assertEquals(BleMainActivity.class.getName(), next(configured).getComponent().getClassName());
    }

    @Test
    public void registerThenLogIn() {
        SignInActivity activity = signedIn("", "");
        // The intent the register click produced is used to build the sign-up screen, so that
        // screen runs with whatever extras the sign-in screen passed.
        activity.findViewById(R.id.btn_register).performClick();
        Intent register = next(activity);
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, register).setup().get();
        ((EditText) signUp.findViewById(R.id.edt_email)).setText("new@example.com");
        signUp.findViewById(R.id.btn_register).performClick();
        // An email alone is refused with the same password message the sign-in screen uses.
        assertEquals("Please enter passwords", ShadowToast.getTextOfLatestToast());
        ((EditText) signUp.findViewById(R.id.edt_passwd)).setText("pw1");
        signUp.findViewById(R.id.btn_register).performClick();
        // With both fields filled, sign-up finishes, and the sign-in fields then hold the new
        // account's email and password without the test delivering any activity result.
        assertTrue(Launch.until(signUp::isFinishing));
        assertEquals("new@example.com", activity.emailField.getText().toString());
        assertEquals("pw1", activity.passwordField.getText().toString());

        // just south of the equator
        AppState.latitude = -0.5f;
        activity.findViewById(R.id.btn_near_me).performClick();
        assertEquals(BleMainActivity.class.getName(), next(activity).getComponent().getClassName());
        // The account just registered is the one that logs in here, and the backend gave it number
        // 9.
        assertEquals(9, AppState.userNumber);
        // -0.5 degrees is 0 whole degrees, 30 minutes (0.5 × 60) and 0 seconds, so param7 starts
        // with "(-0 30 0.0000, "; the minus sign stays even though the whole-degree part is 0.
        assertTrue(backend.calls.stream().anyMatch(c -> "login_user_android".equals(c.get("storeprocedure"))
                && c.get("param7").startsWith("(-0 30 0.0000, ")));
    }

    @Test
    public void helpAndPrivacyOpenTheirPages() {
        SignInActivity activity = signedIn("", "");
        activity.findViewById(R.id.btn_help).performClick();
        // The help page is a fixed address, not the button_6_text value.
        assertEquals("http://www.app-site.example/index.php/instructions/", next(activity).getDataString());
        activity.findViewById(R.id.btn_privacy).performClick();
        // The privacy page is served from the backend's files, so its address follows the base
        // URL.
        assertEquals(backend.baseUrl() + "/files/privacy.html", next(activity).getDataString());
    }

    @Test
    public void checkboxesPersistAndAutoStartLogsIntoGreenHouse() {
        SignInActivity activity = signedIn("user@example.com", "secret");
        // One click turns each box on, and the screen saves it at once to the app's shared
        // preferences under the keys checked below.
        activity.findViewById(R.id.cbAutoStart).performClick();
        activity.findViewById(R.id.cbChineseSvr).performClick();
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("autoloadgreenhouse", false));
        assertTrue(prefs.getBoolean("useChinaSrv", false));

        // commit writes synchronously, so the restarted screen finds the saved credentials at
        // launch; with autoloadgreenhouse on, it then logs in and opens GreenHouse by itself.
        prefs.edit().putString("email", "user@example.com").putString("passwd", "secret").commit();
        // A nonzero timeout arms the idle exit, so the null exitTimer at the end shows that the
        // GreenHouse start cancels the timer rather than never creating it.
        status.put("login_page_timeout", 5);
        SignInActivity restarted = Launch.signIn();
        assertTrue(Launch.until(() -> restarted.splashReady));
        // One second is the splash from setUp; the GreenHouse start follows it.
        Launch.advance(Duration.ofSeconds(1));
        assertEquals(GreenHouseActivity.class.getName(), next(restarted).getComponent().getClassName());
        // no idle exit while GreenHouse runs
        assertNull(restarted.exitTimer);
    }

    @Test
    public void greenHouseReturnLogsInAgainAndExitBroadcastRecordsTheEvent() {
        SignInActivity activity = signedIn("user@example.com", "secret");
        activity.findViewById(R.id.btn_greenhouse).performClick();
        Intent greenHouse = next(activity);
        // Counts the calls made so far, so the checks below see only the calls made after
        // GreenHouse returns.
        int calls = backend.calls.size();
        // GreenHouse returning OK schedules a fresh status request after a delay.
        shadowOf(activity).receiveResult(greenHouse, Activity.RESULT_OK, null);
        Launch.advance(Duration.ofSeconds(9));
        // After nine seconds nothing new has reached the backend.
        assertEquals(calls, backend.calls.size());
        Launch.advance(Duration.ofSeconds(1));
        assertTrue(Launch.until(() -> backend.calls.size() > calls));
        // In the tenth second the request goes out, and it is the first call after the count.
        assertEquals("mobile_request_service", backend.calls.get(calls).get("storeprocedure"));

        try {
            // CMD 1000 on this action makes the app exit, and setPackage limits delivery to this
            // app's receivers. The exit ends the process, so it runs under ExitGuard and the
            // SecurityException is caught.
            ExitGuard.run(() -> activity.sendBroadcast(new Intent("biosignal.GH.SERVICE.EVT").putExtra("CMD", 1000)
                    .setPackage(activity.getPackageName())));
        } catch (SecurityException expected) {
            // the app ends the process here
        }
        assertTrue(activity.isFinishing());
        // Before ending, the app stores the exit as a GreenHouse event, with "Exit APP" as the
        // fourth parameter.
        assertEquals("Exit APP", backend.stored("insert_greenhouse_event").get(0).get("param4"));
    }
}
