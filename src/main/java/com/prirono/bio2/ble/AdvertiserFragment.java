/*
 * Keeps the advertising service running while this fragment is in view and turns failure
 * broadcasts into a toast. onCreate builds one receiver. onResume starts the service with an
 * explicit service intent and registers that receiver for the failure action, and onPause
 * unregisters it, so those two calls must stay paired across each resume and pause. The receiver
 * reads the integer failure code from the intent extras and adds a matching reason to a common
 * prefix.
 */
package com.prirono.bio2.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirono.bio2.R;

/**
 * Starts and stops the advertising service and reports advertising failures.
 */
public class AdvertiserFragment extends Fragment {
    private Button stop;
    private ImageView img_edt;
    private TextView  txt_user_name;
    private BroadcastReceiver advertisingFailureReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once here and reused on every resume. onResume registers this same instance and
        // onPause unregisters it, so it must not be replaced between those two calls.
        advertisingFailureReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Only BLE start errors are reported.
                int errorCode = intent.getIntExtra("failureCode", -1);

                // The message is the prefix, one space and one reason string. A code with no
                // matching case gets the unknown-error text, and so does the -1 used when the
                // failureCode extra is absent.
                String errorMessage = getString(R.string.start_error_prefix);
                switch (errorCode) {
                    case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                        errorMessage += " " + getString(R.string.start_error_already_started);
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                        errorMessage += " " + getString(R.string.start_error_too_large);
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                        errorMessage += " " + getString(R.string.start_error_unsupported);
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                        errorMessage += " " + getString(R.string.start_error_internal);
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                        errorMessage += " " + getString(R.string.start_error_too_many);
                        break;
                    default:
                        errorMessage += " " + getString(R.string.start_error_unknown);
                }

                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ble_advertiser, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start advertising when the app is brought into view.
        startAdvertising();

        // The receiver only hears intents with exactly this action string, so a failure reaches
        // this toast only if it is broadcast under the same action.
        IntentFilter failureFilter = new IntentFilter("com.example.android.bluetoothadvertisements.advertising_failed");
        getActivity().registerReceiver(advertisingFailureReceiver, failureFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume. Unregistering a receiver that is not
        // registered throws, so this relies on onResume having run first.
        getActivity().unregisterReceiver(advertisingFailureReceiver);
    }

    /**
     * Returns an Intent to start the AdvertiserService.
     */
    private static Intent getServiceIntent(Context context) {
        Intent intent = new Intent(context, AdvertiserService.class);
        return intent;
    }

    /**
     * Sends startService an explicit intent for AdvertiserService. On every resume while the
     * service is already running, this delivers another start request to the existing service and
     * does not create a second one.
     */
    private void startAdvertising() {
        Context c = getActivity();
        c.startService(getServiceIntent(c));
    }

    private void stopAdvertising() {
        Context c = getActivity();
        c.stopService(getServiceIntent(c));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
