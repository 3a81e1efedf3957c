/*
 * Starts the advertiser service each time the fragment resumes. While it is resumed, it listens
 * for a broadcast that reports a failed advertisement and shows the failure code as a long toast.
 * onCreate builds the receiver, onResume starts the service and registers the receiver, and
 * onPause unregisters it. Because of that pairing, the receiver is registered only between resume
 * and pause. On API 33 and later it is registered as not exported, so broadcasts from other apps
 * cannot reach it.
 */
package ble;

import android.bluetooth.le.AdvertiseCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.prirono.bio2.R;
import com.prirono.bio2.ble.AdvertiserService;

public class BleAdvertiserFragment extends Fragment {
    public BroadcastReceiver receiver;

    /**
     * Each call starts the service again and registers the receiver. The receiver is created in onCreate
     * and must not be null here; onPause unregisters it.
     */
    @Override
    public void onResume() {
        super.onResume();
        startAdvertising();

        // The receiver is matched only to intents that carry exactly this action string.
        IntentFilter failureFilter = new IntentFilter("com.example.android.bluetoothadvertisements.advertising_failed");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, failureFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, failureFilter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // If the extra is missing, the code is -1, which matches no case and falls to the
                // unknown-error message.
                int errorCode = intent.getIntExtra("failureCode", -1);
                // Each message is this prefix, a space, then the text for that failure cause.
                String start = getString(R.string.start_error_prefix);
                String errorMessage = "";
                switch (errorCode) {
                    case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                        errorMessage = start + " " + getString(R.string.start_error_already_started);
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                        errorMessage = start + " " + getString(R.string.start_error_too_large);
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                        errorMessage = start + " " + getString(R.string.start_error_unsupported);
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                        errorMessage = start + " " + getString(R.string.start_error_internal);
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                        errorMessage = start + " " + getString(R.string.start_error_too_many);
                        break;
                    default:
                        errorMessage = start + " " + getString(R.string.start_error_unknown);
                }
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        };
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ble_advertiser, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This must pair with the registration in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);
    }

    public final void startAdvertising() {
        Context context = getActivity();
        // Starting a service that is already running sends it one more start request instead of
        // creating a second instance, so repeated resumes are harmless here.
        context.startService(BleAdvertiserFragment.createAdvertiserIntent(context));
    }

    private static Intent createAdvertiserIntent(Context context) {
        return new Intent(context, AdvertiserService.class);
    }
}
