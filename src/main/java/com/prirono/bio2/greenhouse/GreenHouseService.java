/*
 * Turns app events into server records. A receiver registered in onCreate and removed in onDestroy
 * listens for the event broadcast while the service exists. Because the receiver runs on the main
 * thread, it posts each event from a new thread. reportEvent builds the insert_greenhouse_event
 * call from AppState's user and session numbers, and SaveEvent sends a general event with a
 * bounded wait.
 */
package com.prirono.bio2.greenhouse;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import app.localserver.HttpHelper;
import app.state.AppState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports GreenHouse events to the server: the "biosignal.GH.APP.EVT" broadcasts of the players and
 * of BioSignalUploader (extras eventType and comment) while it runs, and SaveEvent calls.
 */
public class GreenHouseService extends Service {
	public static final int GENERAL_EVENT = 0;

	public final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without eventType is recorded as GENERAL_EVENT.
			final int eventType = intent.getIntExtra("eventType", GENERAL_EVENT);
			final String comment = intent.getStringExtra("comment");
			// A new thread for each broadcast, so events sent close together may reach the server
			// in any order.
			new Thread() {
				@Override
				public void run() {
					reportEvent(eventType, comment);
				}
			}.start();
		}
	};

	/**
	 * Posts one event with the user and session numbers; true when the server answered.
	 */
	public static boolean reportEvent(int eventType, String comment) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("storeprocedure", "insert_greenhouse_event");
		params.put("param1", String.valueOf(AppState.userNumber));
		params.put("param2", String.valueOf(AppState.sessionNumber));
		params.put("param3", String.valueOf(eventType));
		// A null comment is sent as an empty string.
		params.put("param4", comment == null ? "" : comment);
		// Any non-null list counts as success, even an empty one.
		return HttpHelper.create().postForObject(AppState.databaseUrl, params, List.class) != null;
	}

	/**
	 * Records a general event and waits for it to be sent, at most two seconds, so that a caller
	 * about to end the process does not lose it.
	 */
	public static void SaveEvent(final String comment) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				reportEvent(GENERAL_EVENT, comment);
			}
		};
		thread.start();
		try {
			// If sending takes longer than 2000 ms, the method returns anyway and the thread goes
			// on in the background.
			thread.join(2000);
		} catch (InterruptedException e) {
			Log.e("GreenHouse", "SaveEvent interrupted", e);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter("biosignal.GH.APP.EVT");
		// On API 33 and later the receiver is registered as not exported, so only broadcasts from
		// this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(eventReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(eventReceiver);
		super.onDestroy();
	}

	/** GreenHouseActivity binds to learn that the receiver is registered. */
	@Override
	public IBinder onBind(Intent intent) {
		// An empty Binder: no calls are made through it.
		return new Binder();
	}
}
