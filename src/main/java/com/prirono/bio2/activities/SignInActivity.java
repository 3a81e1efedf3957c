/*
 * Runs the sign-in screen: once every requested permission is granted, setupScreen registers an
 * exit receiver, builds the layout and calls init. init gets a location (cached, from a GPS fix,
 * or after the settings screen), then sends the phone-status request whose reply fills AppState
 * with server URLs, colours and button texts and can show a timed splash image. Every server call
 * is a DialogTask keyed by a numeric task id, and all of them share asyncCallback: runInBackground
 * builds and sends the request for that id, and onResult handles the reply, often by starting the
 * next id in a chain. The splashReady/splashActive flags and exitTimer are the shared state that
 * decides when GreenHouse starts and when the app exits after the user stays idle.
 */
package com.prirono.bio2.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prirono.bio2.R;
import com.prirono.bio2.activities.kinesiology.KinesiologyActivity;
import com.prirono.bio2.ble.BleMainActivity;
import com.prirono.bio2.greenhouse.GreenHouseService;
import com.prirono.bio2.usb.DeviceScanActivity;

import app.localserver.DialogTask;
import app.localserver.HttpHelper;
import app.state.AppState;
import app.util.DeviceUtils;
import app.util.SystemInsets;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that owns the whole login flow; the layout's buttons are routed to onClick, and every
 * network step goes through asyncCallback.
 */
public class SignInActivity extends AppCompatActivity {

    /**
     * Pending idle-exit timer, or null when no exit is scheduled; a cancelled java.util.Timer
     * accepts no new tasks, so scheduleExitTimer always creates a fresh one.
     */
    public Timer exitTimer;

    /**
     * Assigned in setupScreen; the checkbox listeners reach the application context through it.
     */
    public static SignInActivity instance;

    /**
     * Static, so it is shared by every instance; onDestroy removes all of its pending callbacks,
     * which drops the splash runnable, the delayed re-login and the delayed finish posted by
     * showCustomBigToast.
     */
    public static Handler handler = new Handler();
    public EditText emailField;
    public EditText passwordField;
    /**
     * Filled only by validateInput; the background login requests read these fields, so
     * validateInput must return true before any login task starts.
     */
    public String email, password;
    public LocationManager locationManager;
    /**
     * Non-null only while a GPS fix is awaited; the location listener and onDestroy dismiss it and
     * reset it to null.
     */
    public ProgressDialog progressDialog = null;

    public ImageView loginImage;
    /**
     * True while the splash image fills the screen (set by the 4136 result, cleared by the splash
     * runnable); while it is true, the 8244 result does not start GreenHouse itself.
     */
    public boolean splashReady = false;
    /**
     * Set by the 8244 result once GreenHouse parameters are in AppState; the splash runnable
     * starts GreenHouse only if it is true. E.g. with a 5 s splash and params arriving at 2 s,
     * 8244 waits and the runnable starts GreenHouse at 5 s.
     */
    public boolean splashActive = false;
    /**
     * Guards the unregister in onDestroy; when permissions are refused, setupScreen never runs and
     * the receiver is never registered.
     */
    public boolean receiverRegistered = false;
    public ImageView logoView = null;

    /**
     * Returns true as soon as any Build field matches one of the fixed markers; init uses it only
     * to set AppState.loopEnabled, which later makes the 8242 result use port "720" instead of the
     * server's port.
     */
    public static boolean isEmulator(){

        if (android.os.Build.FINGERPRINT.startsWith("generic")
                || android.os.Build.MODEL.contains("google_sdk")
                || android.os.Build.MODEL.contains("Emulator")
                || android.os.Build.MODEL.contains("Android SDK built for x86")
                || android.os.Build.MANUFACTURER.contains("Genymotion")
                || (android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(android.os.Build.PRODUCT))
            return true;

        return false;
    }

    // Alert user to open GPS
    public final void buildAlertMessageNoGps() {
        // Shown by init when no location is cached and the GPS provider is off; Cancel ends the
        // activity, OK opens the system location settings.
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage("GPS Enable required")
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without GPS the startup chain stops here, so the status request is never
                        // sent.
                        Toast.makeText(getBaseContext(), "Can't continue without GPS",
                                Toast.LENGTH_SHORT).show();
                        AppState.finishActivity(SignInActivity.this);
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The request code must match the 4129 case in onActivityResult, which is
                        // handled whatever result code the settings screen returns.
                        startActivityForResult(intent, 4129);
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * One-shot listener: the first fix unregisters it, stores the coordinates and resumes the
     * startup that init or onActivityResult paused; onDestroy also removes it in case no fix ever
     * arrives.
     */
    public final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // stop geo-locating
            locationManager.removeUpdates(this);

            // AppState keeps the coordinates as floats, so the doubles from Location are narrowed
            // to about seven significant digits.
            AppState.latitude = (float) location.getLatitude();
            AppState.longitude = (float) location.getLongitude();
            AppState.savePreferences(getApplicationContext());

            // Remove the progress dialog
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Continues the startup chain exactly where init returned early.
            retryServerConfig();
        }

        @Override
        public void onProviderDisabled(String s) {

        }

        @Override
        public void onProviderEnabled(String s) {
            Log.i("GreenHouse", "s :" + s);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            Log.i("GreenHouse", "s :" + i);
        }
    };

    /**
     * Initialize parameters
     */
    public final void init() {
        // init needs the views from setContentView, so setupScreen calls it only after setting the
        // layout.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        emailField = (EditText)findViewById(R.id.edt_email);
        passwordField = (EditText)findViewById(R.id.edt_passwd);
        // Stored credentials and coordinates are loaded first, so the fields are pre-filled and
        // the zero test below sees the saved location.
        AppState.loadPreferences(getApplicationContext());
        emailField.setText(AppState.email);
        passwordField.setText(AppState.password);

        // Get last known location
        if(AppState.latitude == 0 && AppState.longitude == 0) {
            try {
                Location lastKnownLocation = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location networkLocation = locationManager.
                        getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // The network fix is assigned after the GPS fix, so when both exist the network
                // coordinates are the ones kept.
                if (lastKnownLocation != null || networkLocation != null) {
                    if (lastKnownLocation != null) {
                        AppState.latitude = (float) lastKnownLocation.getLatitude();
                        AppState.longitude = (float) lastKnownLocation.getLongitude();
                    }
                    if (networkLocation != null) {
                        AppState.latitude = (float) networkLocation.getLatitude();
                        AppState.longitude = (float) networkLocation.getLongitude();
                    }

                    // Saved so that later launches skip the whole lookup.
                    AppState.savePreferences(getApplicationContext());
                } else {
                    // With no cached fix at all, startup waits: either for a live GPS fix or for
                    // the user to come back from the settings screen.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        progressDialog = ProgressDialog.show(this, null,
                                "Getting Current Location!");
                        // 1000 ms minimum interval and 0 m minimum distance; the listener removes
                        // itself after the first update.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                1000, 0, locationListener);
                        // Returning here skips the rest of init, including the emulator check; the
                        // listener later calls retryServerConfig.
                        return;
                    } else {
                        buildAlertMessageNoGps();
                        return;
                    }
                }
            } catch (SecurityException e) {
                Toast.makeText(getBaseContext(), "Please allow to use GPS",
                        Toast.LENGTH_SHORT).show();
            }
        }

        if(SignInActivity.isEmulator()) {
            Log.d("BVP", "Running in a emulator");
            // loopEnabled is only ever set to true here; nothing in this class clears it.
            AppState.loopEnabled = true;
        }


        retryServerConfig();
    }

    /**
     * Start of every server cycle, called from init, the location listener and the delayed
     * re-login after GreenHouse; the 4134 reply configures the screen and may start auto-login.
     */
    public final void retryServerConfig() {
        String message = AppState.loadPageMessage;
        // Shows the message of the previous cycle; showCustomToast does nothing when it is null or
        // empty, as on a first launch before any reply.
        showCustomToast(message);
        new DialogTask(this, asyncCallback, "Request Phone Status!", 4134).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only the 8245 return (from startGreenHouseActivity) with RESULT_OK and the 4129 return with
     * any result reach the switch; every other combination goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // the location settings screen answers RESULT_CANCELED whatever the user did there
        if(resultCode == Activity.RESULT_OK || requestCode == 4129) {

            switch (requestCode) {

                case 8245:

                    // back from GreenHouse, log in again after ten seconds
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            if(validateInput()) {
                                retryServerConfig();
                            }
                        }
                    }, 10000);
                    break;

                case 4129:
                    // The provider is checked again because the user may leave the settings screen
                    // without enabling GPS.
                    if(locationManager
                            .isProviderEnabled(LocationManager.GPS_PROVIDER)){
                        progressDialog = ProgressDialog.show(this, null,
                                "Getting Current Location!");
                        try {
                            // Here the minimum interval is 0 ms instead of init's 1000 ms; either
                            // way the listener removes itself after the first fix.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                    0, 0, locationListener);
                        } catch (SecurityException e) {
                            Toast.makeText(getBaseContext(), "Please allow to use GPS",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getBaseContext(), "Can't continue without GPS",
                                Toast.LENGTH_SHORT).show();
                        AppState.finishActivity(this);
                    }

                    break;

                default:
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The one callback for all DialogTasks here, dispatched by task id: 4134 status; 4135, 4137,
     * 8241 and 8243 login; 8242 and 8244 user parameters; 4136 splash image; 4144 logo.
     * runInBackground returns a row map, a Bitmap or null, and onResult switches on the same id.
     */
    public DialogTask.Callback asyncCallback = new DialogTask.Callback() {

        @Override
        public Object runInBackground(DialogTask task, Object... args) {

            switch(task.getTaskId()) {

                case 4134:
                    {
                        // get context of the current activity
                        Context context = SignInActivity.this.getApplicationContext();
                        // Network state decides whether the real IP address and coordinates are
                        // sent or fixed placeholder texts.
                        boolean isConnected = DeviceUtils.isNetworkConnected(context);
                        // populate what ever values needed here
                        Map<String, String> urlParams = new HashMap<String, String>();
                        urlParams.put("storeprocedure", "mobile_request_service");
                        urlParams.put("param1", android.os.Build.MODEL);
                        urlParams.put("param2", DeviceUtils.getSystemProperty("gsm.version.baseband"));
                        urlParams.put("param3", "Need To Fix IMEI Android Code");
                        if(isConnected) {
                            urlParams.put("param4", DeviceUtils.getLocalIpAddress(true));
                            // %1$,.6f gives six decimals with locale grouping, in the default
                            // locale: 48.858372 and 2.294481 become "48.858372, 2.294481", while a
                            // locale with a decimal comma gives "48,858372, 2,294481".
                            String location = (String.format("%1$,.6f, %2$,.6f", AppState.latitude,
                                    AppState.longitude));
                            urlParams.put("param5", location);
                        } else {
                            urlParams.put("param4", "NO Wifi");
                            urlParams.put("param5", "NO GPS");
                        }
                        urlParams.put("param6", Float.toString(DeviceUtils.getBatteryPercent(context)));
                        urlParams.put("param7", DeviceUtils.getDisplayLanguage());
                        urlParams.put("param8", isConnected ? "Y" : "N");
                        urlParams.put("param9", DeviceUtils.getAppVersionName(context));

                        // The status request uses a fixed address rather than
                        // AppState.databaseUrl, because this reply is what sets databaseUrl; only
                        // the first element of the returned list is kept as the row.
                        List<Object> resp = (List<Object>) HttpHelper.create()
                        .postForObject(
                        "http://www.data-server.example/service/Data/DBInterface.ashx",
                        urlParams, List.class);

                        Object row = AppState.firstElement(resp);

                        return row;
                    }

                // One login request serves three buttons; onResult tells them apart by id. It
                // needs AppState.databaseUrl from the 4134 reply and the email and password from
                // validateInput.
                case 8241:
                case 4135:
                case 4137: {
                    // get context of the current activity
                    Context context = SignInActivity.this.getApplicationContext();

                    boolean isConnected = DeviceUtils.isNetworkConnected(context);
                    // populate what ever values needed here
                    Map<String, String> urlParams = new HashMap<String, String>();
                    urlParams.put("storeprocedure", "login_user_android");
                    urlParams.put("param1", email);
                    urlParams.put("param2", password);
                    urlParams.put("param3", android.os.Build.MODEL);
                    urlParams.put("param4", DeviceUtils.getSystemProperty("gsm.version.baseband"));
                    urlParams.put("param5", "");
                    if(isConnected) {
                        urlParams.put("param6", DeviceUtils.getLocalIpAddress(true));
                        // Unlike the status request, coordinates here go through
                        // AppState.formatCoordinate and are wrapped as "(lat, lon)".
                        String location = (String.format("(%s, %s)", AppState.formatCoordinate(AppState.latitude),
                                AppState.formatCoordinate(AppState.longitude)));
                        urlParams.put("param7", location);
                    } else {
                        urlParams.put("param6", "NO Wifi");
                        urlParams.put("param7", "NO GPS");
                    }
                    urlParams.put("param8", Float.toString(DeviceUtils.getBatteryPercent(context)));
                    urlParams.put("param9", DeviceUtils.getDisplayLanguage());
                    urlParams.put("param10", isConnected ? "Y" : "N");
                    urlParams.put("param11", DeviceUtils.getAppVersionName(context));

                    List<Object> resp = (List<Object>) HttpHelper.create()
                            .postForObject(
                                    AppState.databaseUrl,
                                    urlParams, List.class);

                    Object row = AppState
                            .firstElement(resp);

                    return row;
                }

                // Looks up the session parameters for AppState.userNumber, which the preceding
                // 8241 or 8243 result stored before starting this task.
                case 8242:
                case 8244: {
                    // populate what ever values needed here
                    Map<String, String> urlParams = new HashMap<String, String>();
                    urlParams.put("storeprocedure", "get_user_parameters");
                    urlParams.put("param1", "" + AppState.userNumber);

                    List<Object> resp = (List<Object>) HttpHelper.create()
                            .postForObject(
                                    AppState.databaseUrl,
                                    urlParams, List.class);

                    Object row = AppState
                            .firstElement(resp);

                    return row;
                }

                // Any failure (missing or bad loginPageUrl, network error) is caught and leaves
                // bmp null; BitmapFactory.decodeStream also returns null for data it cannot
                // decode, and onResult treats null as "no splash".
                case 4136: {
                    String imgURL = null;
                    Bitmap bmp = null;
                    try {
                        imgURL=AppState.loginPageUrl;
                        URL url = new URL(imgURL);
                        InputStream in = url.openStream();
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception e) {
                        Log.e("Error", e.getMessage());
                        e.printStackTrace();
                    }
                    return bmp;
                }
                // Same download for the logo; the 4136 result starts it only when loginLogoUrl is
                // non-empty.
                case 4144: {
                    String imgURL = null;
                    Bitmap bmp = null;
                    try {
                        imgURL=AppState.loginLogoUrl;
                        URL url = new URL(imgURL);
                        InputStream in = url.openStream();
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception e) {
                        Log.e("Error", e.getMessage());
                        e.printStackTrace();
                    }
                    return bmp;
                }
                // Sends the same login request as 4135, under its own id so that onResult
                // continues to 8244 and GreenHouse.
                case 8243: {
                    {
                        // get context of the current activity
                        Context context = SignInActivity.this.getApplicationContext();
                        boolean isConnected = DeviceUtils.isNetworkConnected(context);

                        // populate what ever values needed here
                        Map<String, String> urlParams = new HashMap<String, String>();
                        urlParams.put("storeprocedure", "login_user_android");
                        urlParams.put("param1", email);
                        urlParams.put("param2", password);
                        urlParams.put("param3", android.os.Build.MODEL);
                        urlParams.put("param4", DeviceUtils.getSystemProperty("gsm.version.baseband"));
                        urlParams.put("param5", "");
                        if(isConnected) {
                            urlParams.put("param6", DeviceUtils.getLocalIpAddress(true));
                            String location = (String.format("(%s, %s)", AppState.formatCoordinate(AppState.latitude),
                                    AppState.formatCoordinate(AppState.longitude)));
                            urlParams.put("param7", location);
                        } else {
                            urlParams.put("param6", "NO Wifi");
                            urlParams.put("param7", "NO GPS");
                        }
                        urlParams.put("param8", Float.toString(DeviceUtils.getBatteryPercent(context)));
                        urlParams.put("param9", DeviceUtils.getDisplayLanguage());
                        urlParams.put("param10", isConnected ? "Y" : "N");
                        urlParams.put("param11", DeviceUtils.getAppVersionName(context));

                        List<Object> resp = (List<Object>) HttpHelper.create()
                                .postForObject(
                                        AppState.databaseUrl,
                                        urlParams, List.class);

                        Object row = AppState
                                .firstElement(resp);

                        return row;
                    }
                }
                default:
                    // Ids with no branch return null; in onResult such a null matches no case in
                    // either switch, so nothing happens.
                    return null;
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onResult(DialogTask task, Object result) {

            // Null means the request produced no row; ids 4136 and 4144 are not listed, so a null
            // image falls through to their cases below, which treat it as "no image".
            if (result == null) {
                // an error occured
                switch (task.getTaskId()) {
                    // Without the status reply there are no server URLs, so the activity ends.
                    case 4134:
                        Toast.makeText(SignInActivity.this, "Server Connection Error", Toast.LENGTH_SHORT).show();
                        AppState.finishActivity(SignInActivity.this);
                        return;
                    case 4135:
                        Toast.makeText(SignInActivity.this, "Login failed!", Toast.LENGTH_SHORT).show();
                        return;
                    case 4137:
                        Toast.makeText(SignInActivity.this, "Login failed!", Toast.LENGTH_SHORT).show();
                        return;
                    case 8241:
                        Toast.makeText(SignInActivity.this, "Login failed!", Toast.LENGTH_SHORT).show();
                        return;
                    case 8242:
                        Toast.makeText(SignInActivity.this, "Fetching params failed!", Toast.LENGTH_SHORT).show();
                        return;
                    case 8243:
                        Toast.makeText(SignInActivity.this, "Login failed!", Toast.LENGTH_SHORT).show();
                        return;
                    case 8244:
                        Toast.makeText(SignInActivity.this, "Fetching params failed!", Toast.LENGTH_SHORT).show();
                        return;
                }
            }

            switch (task.getTaskId()) {

                case 4134:
                    {
                        Map<String,Object> row = (Map<String, Object>)result;
                        String str;

                        // The app's version name must equal last_software_version exactly; on a
                        // mismatch with a message given, the message is shown and the activity
                        // finishes, and without a message the check is passed.
                        str = (String)row.get("last_software_version");
                        if (str != null)
                            if(!DeviceUtils.getAppVersionName(getApplicationContext()).equals(str)) {
                                str = (String) row.get("wrong_version_message");
                                if(str != null)
                                {
                                    Toast.makeText(SignInActivity.this.getBaseContext(),
                                            str,
                                            Toast.LENGTH_LONG).show();
                                    finish();
                                    return;
                                }
                            }

                        str = (String) row.get("service_allow");
                        String disable_msg = (String)row.get("not_allow_message");

                        // The check is case-sensitive: "no" stops the service, "No" does not.
                        // showCustomBigToast finishes the activity six seconds later.
                        if(str.charAt(0)=='n')
                        {
                            showCustomBigToast(disable_msg);
                            return;
                        }
                        // The Integer casts below need the reply to carry login_page_timer and
                        // login_page_timeout as integers; every later request, image and button
                        // text depends on these values.
                        AppState.serverUrl=(String)row.get("regional_upload_url");
                        AppState.databaseUrl=(String)row.get("regional_database_url");
                        AppState.filesUploadPageUrl=(String)row.get("files_upload_page_url");
                        AppState.loginPageTimer = (Integer)row.get("login_page_timer");
                        AppState.loginPageUrl=(String)row.get("login_page_url");
                        AppState.loginLogoUrl=(String)row.get("login_logo_url");
                        AppState.pageBackgroundColor=(String)row.get("page_background_color");
                        AppState.buttonsColor=(String)row.get("buttons_color");
                        AppState.button1Text=(String)row.get("button_1_text");
                        AppState.button1Action =(String)row.get("button_1_action");
                        AppState.button2Text=(String)row.get("button_2_text");
                        AppState.button2Action=(String)row.get("button_2_action");
                        AppState.button3Text=(String)row.get("button_3_text");
                        AppState.button3Action=(String)row.get("button_3_action");
                        AppState.button4Text=(String)row.get("button_4_text");
                        AppState.button4Action=(String)row.get("button_4_action");
                        AppState.button5Text=(String)row.get("button_5_text");
                        AppState.button5Action=(String)row.get("button_5_action");
                        AppState.button6Text=(String)row.get("button_6_text");
                        AppState.button6Action=(String)row.get("button_6_action");
                        AppState.check1Text=(String)row.get("check_1_text");
                        AppState.privacyPolicyUrl=(String)row.get("privacy_policy_url_address");
                        AppState.firstPageTopButtonText=(String)row.get("first_page_top_button_text");
                        AppState.firstPageTopButtonAction =(String)row.get("first_page_top_button_action");
                        AppState.secondPageMiddleButtonText=(String)row.get("second_page_middle_button_text");
                        AppState.secondPageRightButtonText=(String)row.get("second_page_right_button_text");
                        AppState.loadPageMessage =(String)row.get("load_page_message");
                        AppState.secondPageMiddleButtonAction=(String)row.get("second_page_middle_button_action");
                        AppState.loginPageTimeout = (Integer)row.get("login_page_timeout");

                        showCustomToast(AppState.loadPageMessage);

                        // Both flags are reset because this reply arrives again on every cycle,
                        // including the one that follows a return from GreenHouse.
                        SignInActivity.this.splashActive = false;
                        SignInActivity.this.splashReady = false;

                        // A positive timer leads to the splash download, whose result starts the
                        // auto-login itself; with no timer the auto-login starts here.
                        // showLoginInfo, which applies the server colours and button texts, is
                        // reached only through the splash result.
                        if(AppState.loginPageTimer > 0) {
                            new DialogTask(SignInActivity.this, SignInActivity.this.asyncCallback,
                                    "Show splash....", 4136).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else if (AppState.autoLoadGreenhouse ) {
                            // auto load greenhouse, then login
                            if(SignInActivity.this.validateInput()){
                                new DialogTask(SignInActivity.this, SignInActivity.this.asyncCallback,
                                        "GreenHouse Log in....", 8243).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }


                        return;
                    }
                case 4135:
                    {
                        Map<String,Object> row = (Map<String, Object>)result;
                        // A user_number of 0 is the server's rejection; any other value counts as
                        // a successful login.
                        int userNumber = (Integer)row.get("user_number");
                        if (userNumber==0) {
                            Toast.makeText(SignInActivity.this, "Incorrect email and password.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Credentials are saved only after the server accepts them, so a failed
                        // attempt never overwrites the stored login.
                        AppState.email = email;
                        AppState.password = password;

                        AppState.userNumber = userNumber;
                        AppState.savePreferences(SignInActivity.this.getApplicationContext());
                        // This activity stays on the back stack under the kinesiology screen.
                        startActivity(new Intent(SignInActivity.this, KinesiologyActivity.class));
                        return;
                    }
                case 8241:
                    {
                        Map<String,Object> row = (Map<String, Object>)result;
                        int userNumber = (Integer)row.get("user_number");
                        // ble_name and login_url_address are stored even when the login is
                        // rejected, because they are read before the user_number test.
                        AppState.bleName=(String)row.get("ble_name");
                        AppState.loginMode=(String)row.get("login_url_address");
                        if (userNumber==0) {
                            Toast.makeText(SignInActivity.this, "Incorrect email and password.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The device-scan path needs a BLE name, so an empty one stops the chain
                        // before the parameter fetch.
                        if (AppState.bleName == null ||  (AppState.bleName.length() < 1)) {
                            Toast.makeText(SignInActivity.this, "No Ble name specified from server", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        AppState.email = email;
                        AppState.password = password;

                        AppState.userNumber = userNumber;
                        AppState.savePreferences(SignInActivity.this.getApplicationContext());

                        // Continues to 8242, which fills session data and opens
                        // DeviceScanActivity.
                        new DialogTask(SignInActivity.this, SignInActivity.this.asyncCallback, "Fetching params....", 8242).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        return;
                    }
                case 8242: {
                    Map<String,Object> row = (Map<String, Object>)result;


                    Log.i("LRSigninActivity", row.toString());
                    AppState.sessionNumber = (Integer)row.get("session_number");
                    AppState.firstName = (String)row.get("first_name");
                    AppState.familyName = (String)row.get("family_name");
                    AppState.maxSessionLength = (Integer)row.get("max_session_length");
                    // On an emulator (loopEnabled) the server's port is replaced by the fixed
                    // "720".
                    if(AppState.loopEnabled)
                        AppState.serverPort = "720";
                    else{
                        AppState.serverPort = (String)row.get("communication_port");
                    }
                    AppState.serverHost = (String)row.get("communication_ip");
                    AppState.useBleReader = false;


                    SignInActivity.this.startActivity(new Intent(SignInActivity.this, DeviceScanActivity.class));
                    return;

                }
                case 8243:
                {
                    Map<String,Object> row = (Map<String, Object>)result;
                    int userNumber = (Integer)row.get("user_number");
                    if (userNumber==0) {
                        Toast.makeText(SignInActivity.this, "Incorrect email and password.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    AppState.email = email;
                    AppState.password = password;

                    AppState.userNumber = userNumber;
                    AppState.savePreferences(SignInActivity.this.getApplicationContext());

                    // Continues to 8244, which fetches the same parameters as 8242 but ends in
                    // GreenHouse.
                    new DialogTask(SignInActivity.this, SignInActivity.this.asyncCallback,
                            "Fetching params....", 8244).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    return;
                }
                case 8244:
                {
                    Map<String, Object> row = (Map<String, Object>) result;

                    Log.i("LRSigninActivity", row.toString());
                    AppState.sessionNumber = (Integer) row.get("session_number");
                    AppState.firstName = (String) row.get("first_name");
                    AppState.familyName = (String) row.get("family_name");
                    AppState.maxSessionLength = (Integer) row.get("max_session_length");
                    AppState.serverHost = (String) row.get("communication_ip");
                    AppState.serverPort = (String) row.get("communication_port");

                    // Tells the splash runnable that the parameters are ready, so whichever of the
                    // two finishes last starts GreenHouse.
                    SignInActivity.this.splashActive = true;
                    // start GreenHouse now unless the splash is still showing
                    if (!SignInActivity.this.splashReady) {
                        SignInActivity.this.startGreenHouseActivity();
                    }

                    return;
                }

                case 4136:
                    Bitmap bmp = (Bitmap)result;
                    // The auto-login starts at the same time as the splash is shown, so the
                    // parameter fetch and the splash timer race, and the two flags settle which
                    // side starts GreenHouse.
                    if (AppState.autoLoadGreenhouse ) {
                        // auto load greenhouse, then login
                        if(SignInActivity.this.validateInput()){
                            new DialogTask(SignInActivity.this, SignInActivity.this.asyncCallback,
                                    "GreenHouse Log in....", 8243).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }

                    // With no image there is no logo, no showLoginInfo, no splash timer and no
                    // idle-exit check.
                    if(bmp == null)
                        loginImage.setVisibility(View.GONE);
                    else {

                        // Uses the decor view size at this moment; a window that has not been laid
                        // out yet reports 0 × 0.
                        int width = SignInActivity.this.getWindow().getDecorView().getWidth();
                        int height = SignInActivity.this.getWindow().getDecorView().getHeight();
                        ViewGroup.LayoutParams params = loginImage.getLayoutParams();
                        params.width = width;
                        params.height = height;
                        loginImage.setLayoutParams(params);
                        loginImage.setVisibility(View.VISIBLE);
                        loginImage.setImageBitmap(bmp);
                        SignInActivity.this.splashReady = true;

                        // With no logo URL the bundled logo is used immediately; otherwise the
                        // 4144 result calls showLoginInfo once the download finishes.
                        if( !TextUtils.isEmpty(AppState.loginLogoUrl) ) {
                            new DialogTask(SignInActivity.this, SignInActivity.this.asyncCallback, "Show login info....", 4144).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            SignInActivity.this.showLoginInfo(null);
                        }

                        // hide the splash after the login page timer,
                        // starting GreenHouse if its params are already fetched
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (SignInActivity.this.splashActive) {
                                    SignInActivity.this.startGreenHouseActivity();
                                }
                                SignInActivity.this.loginImage.setVisibility(View.GONE);
                                SignInActivity.this.splashReady = false;
                            }
                        }, AppState.loginPageTimer * 1000);

                        // Idle exit is armed only when a splash was actually shown and the server
                        // gave a positive timeout.
                        if(AppState.loginPageTimeout > 0) {
                            SignInActivity.this.startIdleExitCheck(); //start idle timer
                        }
                    }
                    return;

                case 4137:
                {
                    Map<String,Object> row = (Map<String, Object>)result;
                    int userNumber = (Integer)row.get("user_number");
                    if (userNumber==0) {
                        Toast.makeText(SignInActivity.this, "Incorrect email and password.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    AppState.email = email;
                    AppState.password = password;

                    AppState.userNumber = userNumber;
                    AppState.savePreferences(SignInActivity.this.getApplicationContext());

                    // Unlike the 4135 path, this activity finishes after opening the BLE screen.
                    startActivity(new Intent(SignInActivity.this, BleMainActivity.class));
                    SignInActivity.this.finish();
                    return;
                }

                case 4144:

                    Bitmap mbmp = (Bitmap)result;
                    SignInActivity.this.showLoginInfo(mbmp);

                    return;
            }
        }
    };

    /**
     * Android 12 (API 31, S) and later request the Bluetooth runtime permissions in place of
     * external-storage writing; the answer arrives in onRequestPermissionsResult with
     * permissionRequestCode.
     */
    public void requestRequiredPermissions()
    {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestPermissions(bluetoothPermissions, permissionRequestCode);
            } else {
                requestPermissions(requiredPermissions, permissionRequestCode);
            }
    }

    /**
     * Ties the request to its answer; other codes are passed to the superclass.
     */
    public final int permissionRequestCode = 111;
    public PowerManager.WakeLock wakeLock = null;
    /**
     * Created once and acquired only if not already held; with no timeout and
     * SCREEN_BRIGHT_WAKE_LOCK, the screen stays bright until onDestroy releases the lock.
     */
    public void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GreenHouse:Sync.wakelock");
        }

        if(!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Used below API 31.
     */
    public String[] requiredPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Used from API 31; it has no external-storage entry.
     */
    public String[] bluetoothPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,

    };

    /**
     * The layout is set only here, through setupScreen, so refusing any permission leaves the
     * activity without a screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if(requestCode == permissionRequestCode){
            boolean isAllGranted = true;
            for (int i = 0; i < grantResults.length; i++){
                // 0 is PERMISSION_GRANTED and any other value counts as a refusal; an empty
                // grantResults, as after a cancelled request, leaves isAllGranted true and
                // setupScreen runs.
                if(grantResults[i] != 0){
                    isAllGranted = false;
                }
            }
            if(isAllGranted){
                setupScreen();
            } else {
                Toast.makeText(this, "Please enable all the required permissions, otherwise app may not running properly ", Toast.LENGTH_SHORT).show();
                // setupScreen never ran, so receiverRegistered is still false and onDestroy skips
                // the unregister.
                finish();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Handles only the action registered in setupScreen; a CMD extra of 1000 logs the exit and
     * ends the whole process, and any other value, including the -1 default, is ignored.
     */
    public BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action != null) {
                Log.i("GreenHouse", "Action:" + action);

                if(action.equals("biosignal.GH.SERVICE.EVT")) {
                    int cmd = intent.getIntExtra("CMD", -1);
                    switch (cmd) {
                        case 1000:
                            GreenHouseService.SaveEvent("Exit APP");
                            finish();
                            // System.exit ends the process, not just this activity.
                            System.exit(0);
                            break;
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate sets no layout; the screen appears only after permissions are granted.
        showReceivedValue();
        requestRequiredPermissions();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so showReceivedValue and the FromGH
        // check see its extras.
        setIntent(intent);
        showReceivedValue();
    }

    /**
     * Reads "value1" from the Bundle extra named "bundle" and toasts it when non-empty; a missing
     * bundle or key shows nothing.
     */
    public final void showReceivedValue(){

        Intent intent = getIntent();

        if(intent != null){
            Bundle args = intent.getBundleExtra("bundle");
            if(args != null && !TextUtils.isEmpty(args.getString("value1"))){
                Toast.makeText(getApplicationContext(), "received value:"+ args.getString("value1"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void setupScreen() {

        // listen for the exit app event
        IntentFilter exitFilter = new IntentFilter();
        exitFilter.addAction("biosignal.GH.SERVICE.EVT");

        // From API 33 (TIRAMISU) a context-registered receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps from sending it the exit command.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(exitReceiver, exitFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(exitReceiver, exitFilter);
        }
        // The receiver is registered before the task-root check, so even an instance that finishes
        // at once unregisters it in onDestroy.
        receiverRegistered = true;
        // A second copy launched above another activity of the task closes itself.
        if (!isTaskRoot()) {
            finish();
            return;
        }



        setContentView(R.layout.lr_signin_layout);
        SystemInsets.applyInsetsPadding(this);
        loginImage = findViewById(R.id.login_img);
        // Keeps the splash area covering the screen until the 4136 result fills or hides it.
        loginImage.setVisibility(View.VISIBLE); // Force to visible
        logoView = findViewById(R.id.logoContainer);
        getSupportActionBar().hide();

        // Starts the location and status chain; it must follow setContentView because it looks up
        // the input fields.
        init();

        // When launched with FromGH and auto-load turned off, the activity ends.
        if(getIntent().getBooleanExtra("FromGH", false)){
            if (!AppState.autoLoadGreenhouse)
                AppState.finishActivity(this);
        }

        instance = this;
        CheckBox autoLoadGH = findViewById(R.id.cbAutoStart);
        autoLoadGH.setChecked(AppState.autoLoadGreenhouse);
        // Saves the setting and broadcasts "biosignal.GH.APP.UPDATE.SETTING" so that listeners for
        // that action can pick up the new value.
        autoLoadGH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.autoLoadGreenhouse = ((CheckBox)v).isChecked();
                AppState.savePreferences(instance.getApplicationContext());
                Intent i = new Intent();
                i.setAction("biosignal.GH.APP.UPDATE.SETTING");
                instance.sendBroadcast(i);
                Log.d("BIO", "auto start checked");
            }
        });

        // Only stores and persists the flag; nothing in this class reads useChinaServer.
        CheckBox useChinaSvr = findViewById(R.id.cbChineseSvr);
        useChinaSvr.setChecked(AppState.useChinaServer);
        useChinaSvr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.useChinaServer = ((CheckBox) v).isChecked();
                AppState.savePreferences(instance.getApplicationContext());
                Log.d("BIO", "auto start checked");
            }
        });

        // Acquired at the end of setup and held until onDestroy.
        acquireWakeLock();

    }

    /**
     * Applies the server look: the downloaded logo or the bundled one, the page colour from
     * pageBackgroundColor, and each button shown with its server text and colour only when that
     * text is non-empty.
     */
    public final void showLoginInfo(Bitmap bmp)
    {
        if(bmp != null) {
            logoView.setImageBitmap(bmp);
        } else{
            logoView.setImageResource(R.drawable.logo);
        }

        LinearLayout layout = findViewById(R.id.linearlayout_parent);
        // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB", e.g. "#1E7A3C"; an
        // unknown form throws IllegalArgumentException.
        layout.setBackgroundColor(Color.parseColor(AppState.pageBackgroundColor));
        Button btn1 = findViewById(R.id.btn_bioFeedback);
        Button btn2 = findViewById(R.id.btn_login);
        Button btn3 = findViewById(R.id.btn_greenhouse);
        Button btn4 = findViewById(R.id.btn_register);
        Button btn5 = findViewById(R.id.btn_near_me);
        Button btn6 = findViewById(R.id.btn_help);

        if(!TextUtils.isEmpty(AppState.button1Text)) {
            btn1.setVisibility(View.VISIBLE);
            btn1.setText(AppState.button1Text);
            applyButtonColor(btn1);
        } else
            btn1.setVisibility(View.GONE);

        if(!TextUtils.isEmpty(AppState.button2Text)) {
            btn2.setVisibility(View.VISIBLE);
            btn2.setText(AppState.button2Text);
            applyButtonColor(btn2);
        } else
            btn2.setVisibility(View.GONE);

        if(!TextUtils.isEmpty(AppState.button3Text)) {
            btn3.setVisibility(View.VISIBLE);
            btn3.setText(AppState.button3Text);
            applyButtonColor(btn3);
        } else
            btn3.setVisibility(View.GONE);

        if(!TextUtils.isEmpty(AppState.button4Text)) {
            btn4.setVisibility(View.VISIBLE);
            btn4.setText(AppState.button4Text);
            applyButtonColor(btn4);
        } else
            btn4.setVisibility(View.GONE);

        if(!TextUtils.isEmpty(AppState.button5Text)) {
            btn5.setVisibility(View.VISIBLE);
            btn5.setText(AppState.button5Text);
            applyButtonColor(btn5);
        } else
            btn5.setVisibility(View.GONE);

        if(!TextUtils.isEmpty(AppState.button6Text)) {
            btn6.setVisibility(View.VISIBLE);
            btn6.setText(AppState.button6Text);
            applyButtonColor(btn6);
        } else
            btn6.setVisibility(View.GONE);

        // The "button 7" here is the auto-start checkbox, labelled and shown from check1Text.
        CheckBox btn7 = findViewById(R.id.cbAutoStart);
        if(!TextUtils.isEmpty(AppState.check1Text)) {
            btn7.setVisibility(View.VISIBLE);
            btn7.setText(AppState.check1Text);
        } else
            btn7.setVisibility(View.GONE);


    }

    /**
     * Sets the selector as background, then recolours its third state child; children follow the
     * item order of botton_selector, so the casts need at least three items with a
     * GradientDrawable shape at index 2.
     */
    public final void applyButtonColor(Button button) {
        // apply drawable
        button.setBackgroundResource(R.drawable.botton_selector);
        // get gradient drawable
        StateListDrawable stateListDrawable = (StateListDrawable) button.getBackground();
        DrawableContainer.DrawableContainerState drawableContainerState =
                (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
        Drawable[] children = drawableContainerState.getChildren();
        GradientDrawable gradientDrawableDisable = (GradientDrawable) children[2];
        gradientDrawableDisable.setColor(Color.parseColor(AppState.buttonsColor));
    }

    /**
     * Ends every activity of the affinity and then the whole process.
     */
    @Override
    public void onBackPressed() {
        AppState.finishActivity(this);
        super.onBackPressed();
        finishAffinity();
        System.exit(0);
    }

    @Override
    public void onDestroy() {
        // Clears every callback on the static handler, including those posted by other instances.
        handler.removeCallbacksAndMessages(null);
        cancelExitTimer();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (locationManager != null) {
            // Covers a GPS wait that never got a fix, and dismisses its dialog.
            locationManager.removeUpdates(locationListener);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        if (exitReceiver != null && receiverRegistered) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, hence the catch.
                this.unregisterReceiver(exitReceiver);
            } catch (IllegalArgumentException e) {
                Log.e("SignInActivity", "Broadcast receiver was already unregistered", e);
            }
            receiverRegistered = false;
            exitReceiver = null;
        }

        super.onDestroy();
    }

    /*
        The float layer for display toast message
     */
    public final void showCustomToast(String msg) {
       // Null or empty messages are ignored; otherwise the overlay is shown in grey at the top and
       // hidden after 4 s by a new Handler, which onDestroy does not clear.
       if( (msg != null) && (msg.length() >= 1))
       {
            TextView toastView = findViewById (R.id.custom_toast);
            toastView.setY(0);
            toastView.setBackgroundColor(Color.rgb(81,78,79));
            toastView.setTextColor(Color.WHITE);
            toastView.setTextSize(16);
            toastView.setGravity(Gravity.START);
            toastView.setPadding(16, 16, 16, 16);
            toastView.setText(msg);
            toastView.setVisibility(View.VISIBLE);

            new Handler().postDelayed(() -> {
                toastView.setVisibility(View.GONE);
            }, 4 * 1000);
       }
    }

    /*
    The float layer for display important toast message
    */
    public final void showCustomBigToast(String msg) {
        // Shows a large centred overlay and then finishes the activity six seconds later through
        // the shared handler; a null or empty message finishes it at once.
        if( (msg != null) && (msg.length() >= 1))
        {
            TextView toastView = findViewById (R.id.custom_toast);
            toastView.setY(0);
            toastView.setBackgroundColor(Color.WHITE);
            toastView.setTextColor(Color.BLACK);
            toastView.setTextSize(30);
            toastView.setGravity(Gravity.CENTER);
            toastView.setPadding(32, 32, 32, 32);
            toastView.setText(msg);
            toastView.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips finishing an activity that is already finishing.
                    if(!isFinishing())
                        finish();
                }
            }, 6000);
        } else {
            this.finish();
        }
    }


    /**
     * Any click counts as user activity and cancels the idle exit. A button with a server action
     * URL opens that URL; otherwise its default runs: bioFeedback 8241, login 4135, greenhouse
     * 8243, near-me 4137, register SignUpActivity, help a fixed page.
     */
    public void onClick(View v) {
        Log.d("Login", "Stop login timeout check due to user input");
        cancelExitTimer();//user input activity detected, clear idle counter
        switch (v.getId()) {
            case R.id.btn_bioFeedback: {
                if(!TextUtils.isEmpty(AppState.button1Action)){
                    DeviceUtils.openUrl(this, AppState.button1Action);
                } else {
                    if (validateInput())
                        new DialogTask(this, asyncCallback, "Log in....", 8241).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            }
            case R.id.btn_login: {
                if(!TextUtils.isEmpty(AppState.button2Action)){
                    DeviceUtils.openUrl(this, AppState.button2Action);
                } else {
                    if (validateInput())
                        new DialogTask(this, asyncCallback, "Log in....", 4135).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            }
            case R.id.btn_greenhouse: {
                if(!TextUtils.isEmpty(AppState.button3Action)) {
                    DeviceUtils.openUrl(this, AppState.button3Action);
                } else {
                    // Set in memory only; nothing here saves it.
                    AppState.autoLoadGreenhouse = true;
                    if (validateInput())
                        new DialogTask(this, asyncCallback, "Log in....", 8243).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            }
            case R.id.btn_near_me: {
                if(!TextUtils.isEmpty(AppState.button5Action)) {
                    DeviceUtils.openUrl(this, AppState.button5Action);
                } else {
                    if (validateInput())
                        new DialogTask(this, asyncCallback, "Log in....", 4137).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            }
            case R.id.btn_register: {
                if(!TextUtils.isEmpty(AppState.button4Action)) {
                    DeviceUtils.openUrl(this, AppState.button4Action);
                } else {
                    final Intent intent = new Intent(this,
                            SignUpActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_pop_in,
                            R.anim.slide_pop_out);
                }
                break;
            }
            case R.id.btn_help: {

                if(!TextUtils.isEmpty(AppState.button6Action)) {
                    DeviceUtils.openUrl(this, AppState.button6Action);
                } else {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example/index.php/instructions/"));
                    startActivity(intent);
                }
                break;
            }
            // The server URL takes precedence; the fixed page is used when privacyPolicyUrl is
            // null or empty.
            case R.id.btn_privacy: {
                String url;
                if(!TextUtils.isEmpty(AppState.privacyPolicyUrl))
                    url = AppState.privacyPolicyUrl;
                else
                    url = "http://www.app-site.example/index.php/privacy/";
                DeviceUtils.openUrl(this, url);
                break;
            }
            case R.id.cbAutoStart: {
                AppState.autoLoadGreenhouse = ((CheckBox)v).isChecked();
                AppState.savePreferences(getApplicationContext());
                break;
            }
        }
    }

    /**
     * Copies the fields into email and password; an email fails when empty or rejected by
     * DeviceUtils.isValidEmail, a password only when empty. The first failure focuses its field,
     * and if the email fails, password is not re-read.
     */
    public final boolean validateInput()
    {
        email = emailField.getText().toString();

        if((TextUtils.isEmpty(email)) || (!DeviceUtils.isValidEmail(email))) {
            Toast.makeText(SignInActivity.this, "Please enter valid email address!", Toast.LENGTH_SHORT).show();
            emailField.requestFocus();
            return false;
        }

        password = passwordField.getText().toString();
        if(TextUtils.isEmpty(password)) {
            Toast.makeText(SignInActivity.this, "Please enter passwords", Toast.LENGTH_SHORT).show();
            passwordField.requestFocus();
            return false;
        }

        return true;
    }

    /****************************************auto exit start ************************************************************/
    /*
    Schedules the exit delay task and watches user input.
    */
    public final void startIdleExitCheck() {
        // Called only from the 4136 result, after a splash is shown with a positive
        // loginPageTimeout.
        scheduleExitTimer();
        watchUserInput();
    }
    
    /*
        schedule a new delay before going to exitApp
    */
    public final void scheduleExitTimer() {
        // Cancelling first ensures no earlier timer is still running.
        cancelExitTimer();
        exitTimer = new Timer();
        exitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d("BVP", "No User input, exitApp");
                // Runs on the Timer's own thread, not the main thread.
                exitApp();
            }
        }, AppState.loginPageTimeout * 60 * 1000);
    }

    /*
        cancel the delay to exitApp.
    */
    public final void cancelExitTimer() {
        // Safe to call repeatedly; it does nothing when no timer is pending.
        if(exitTimer != null) {
            exitTimer.cancel();
            exitTimer = null;
        }
    }

    /*
        Monitor user's activity on any edit key has changed.
    */
    public final void watchUserInput() {
        // bind a listener to the input fields on the layout
        // when user input, stop the timer
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("BVP", "User input, reset login timer");
                cancelExitTimer();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("BVP", "User input, reset login timer");
                cancelExitTimer();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public final void exitApp() {
        // Finishes the whole affinity and ends the process, the same way onBackPressed does.
        AppState.finishActivity(this);
        finishAffinity();
        System.exit(0);
    }
    /****************************************auto exit end** ************************************************************/

    public void startGreenHouseActivity() {
        // Reached from the 8244 result or the splash runnable; the idle exit is cancelled so that
        // it cannot end the process while GreenHouse runs.
        cancelExitTimer();
        Intent backToSettingIntent = new Intent();
        // CLEAR_TOP with SINGLE_TOP reuses a GreenHouseActivity already in the task instead of
        // stacking a new one.
        backToSettingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        backToSettingIntent.setClass(this,
                GreenHouseActivity.class);

        // Returning with RESULT_OK under code 8245 schedules the 10-second re-login in
        // onActivityResult.
        startActivityForResult(backToSettingIntent, 8245);
    }
}
