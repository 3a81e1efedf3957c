/*
 * Runs a GreenHouse training session screen. onCreate starts and binds GreenHouseService, hands
 * the main-looper handler to PlayerManager.initPlayer, then starts a thread that polls
 * TrainingCmdManager. Each command's media lists are fetched or parsed on the poll thread and
 * applied on the UI thread through runOnUiThread. The handler routes numbered messages to the
 * player or to the views. The bio-signal uploader starts only after the service connects, and
 * onDestroy stops polling before it releases the service, the uploader and the player.
 */
package com.prirono.bio2.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.prirono.bio2.R;
import com.prirono.bio2.greenhouse.BioSignalUploader;
import com.prirono.bio2.greenhouse.Cmd_Property;
import com.prirono.bio2.greenhouse.GreenHouseService;
import com.prirono.bio2.greenhouse.Media_item;
import com.prirono.bio2.greenhouse.PlayerManager;
import com.prirono.bio2.greenhouse.TrainingCmdManager;

import java.util.List;

import app.state.AppState;

/**
 * The GreenHouse training player: polls the server's training command, plays its audio, video and
 * picture lists through PlayerManager and uploads the session's bio signals meanwhile. A
 * YouTubeBaseActivity, which the layout's YouTubePlayerView needs.
 */
public class GreenHouseActivity extends YouTubeBaseActivity {
	/** Set to keep media failures from being reported as events. */
	public static boolean suppressEventReport = false;
	/**
	 * Pause after each poll, so polls are at least 5 s apart plus the time the request itself
	 * takes.
	 */
	public static final int POLL_INTERVAL_MS = 5000;

	public final PlayerManager playerManager = new PlayerManager();
	public final TrainingCmdManager cmdManager = new TrainingCmdManager();
	public final BioSignalUploader bioSignalUploader = new BioSignalUploader();
	public View rootView;
	public TextView statusView;
	public int backgroundColor = Color.BLACK;
	/**
	 * True until the first playlist request, which passes 1 as its second argument; every later
	 * request passes 0.
	 */
	public boolean firstPlaylist = true;
	/**
	 * Volatile because onDestroy clears it on the UI thread while the poll thread reads it at the
	 * top of each loop.
	 */
	public volatile boolean polling;
	/**
	 * The pending logout runnable, kept so that a newer timer can cancel it.
	 */
	public Runnable logoutTask;

	/**
	 * Bound to the main looper, so every case runs on the UI thread whichever thread sent the
	 * message.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2:
					playerManager.onPlayMessage(1);
					break;
				case 3:
					playerManager.onPlayMessage(2);
					break;
				case 4:
					playerManager.onPlayMessage(4);
					break;
				case 20:
					// The colour comes in arg1 and, unlike a command's colour, does not update
					// backgroundColor, so message 30 can later restore the command's colour.
					rootView.setBackgroundColor(msg.arg1);
					break;
				// Messages 21 and 22 carry their payload in obj, a String and a Bitmap; any other
				// type throws ClassCastException on the UI thread.
				case 21:
					statusView.setText((String) msg.obj);
					break;
				case 22:
					playerManager.setImg((Bitmap) msg.obj);
					break;
				case 26:
					playerManager.onUpdatePlayerState();
					break;
				case 30:
					// the video view is hidden: the command's colour comes back
					rootView.setBackgroundColor(backgroundColor);
					break;
				case 31:
					statusView.setText("YouTube player ready");
					break;
			}
		}
	};

	/**
	 * The uploader starts once the system has created GreenHouseService, whose receiver reports
	 * its events: the session's first hardware event would be lost before.
	 */
	public final ServiceConnection eventService = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			bioSignalUploader.start(GreenHouseActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * The thread object is created with the activity and can be started only once; onCreate is the
	 * only place that starts it.
	 */
	public final Thread pollThread = new Thread("training-command") {
		@Override
		public void run() {
			while (polling) {
				try {
					Cmd_Property cmd = cmdManager.get_training_command();
					if (cmd != null) {
						// onTrainingCommand runs here on the poll thread, so its network calls
						// stay off the UI thread.
						onTrainingCommand(cmd);
					}
					Thread.sleep(POLL_INTERVAL_MS);
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					Log.e("GreenHouse", "Training command failed", e);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.greenhouse_activity);
		rootView = findViewById(R.id.greenhouse_root);
		statusView = findViewById(R.id.txt_status);
		// The service is both started and bound, so the unbindService in onDestroy does not by
		// itself stop it.
		Intent service = new Intent(this, GreenHouseService.class);
		startService(service);
		// The player gets the handler before the poll thread starts, so it is set up before the
		// first command can arrive.
		playerManager.initPlayer(this, handler);
		bindService(service, eventService, BIND_AUTO_CREATE);
		// Must be true before start(), or the loop would exit at once.
		polling = true;
		pollThread.start();
	}

	/**
	 * Runs on the poll thread: a new command's lists replace the current ones on the UI thread.
	 */
	public final void onTrainingCommand(final Cmd_Property cmd) {
		final List<Media_item> playlist;
		final List<Media_item> items;
		// A new playlist with a positive command_type is fetched whole and replaces all three
		// lists. Otherwise the items are parsed from map_cmd, and only lists whose count is
		// positive are replaced. Example: hasNewPlayList true, command_type 0, audio_no 2,
		// video_no 0, pic_no -1 replaces only the audio list.
		if (cmd.hasNewPlayList && cmd.command_type > 0) {
			playlist = cmdManager.get_media_playlist(AppState.sessionNumber, firstPlaylist ? 1 : 0,
					cmd.command_type);
			firstPlaylist = false;
			items = null;
		} else {
			playlist = null;
			items = cmd.hasNewPlayList ? cmdManager.parseMediaFromTrainingCmd(cmd.map_cmd) : null;
		}
		// Views may only be changed on the UI thread, so everything that touches the screen is
		// posted; the final locals let the runnable capture the lists.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A bkColor of 0 counts as no colour, so a command can never set the all-zero
				// colour.
				if (cmd.bkColor != 0) {
					backgroundColor = cmd.bkColor;
					rootView.setBackgroundColor(backgroundColor);
				}
				// Each command with a positive timer restarts the countdown from its own value.
				if (cmd.logutTimer > 0) {
					scheduleLogout(cmd.logutTimer);
				}
				if (playlist != null) {
					playNewLists(playlist, true, true, true);
				} else if (items != null) {
					playNewLists(items, cmd.audio_no > 0, cmd.video_no > 0, cmd.pic_no > 0);
				}
			}
		});
	}

	/** Clears the chosen lists, fills them from items and starts them. */
	public final void playNewLists(List<Media_item> items, boolean audio, boolean video, boolean picture) {
		// Three passes in order: clear every chosen list, fill them all, then start them, so no
		// list starts while another chosen list is still being rebuilt. Example: items of types 1,
		// 3 and 4 with audio and video chosen put the type-1 item in list 1 and the type-3 item in
		// list 2, and skip the picture. With nothing chosen, nothing happens.
		int[] listTypes = {1, 2, 4};
		boolean[] chosen = {audio, video, picture};
		for (int i = 0; i < listTypes.length; i++) {
			if (chosen[i]) {
				playerManager.onClearMediaList(listTypes[i]);
			}
		}
		for (int i = 0; i < listTypes.length; i++) {
			if (chosen[i]) {
				for (Media_item item : items) {
					// the video list (2) takes video files (2) and YouTube videos (3)
					int list = item.media_type == 3 ? 2 : item.media_type;
					if (list == listTypes[i]) {
						playerManager.addMediaItem(item, list);
					}
				}
			}
		}
		for (int i = 0; i < listTypes.length; i++) {
			if (chosen[i]) {
				playerManager.onStartPlayNewList(listTypes[i]);
			}
		}
	}

	/** The session ends after the command's logout timer, in minutes. */
	public final void scheduleLogout(int minutes) {
		// Cancels the earlier timer so that only the newest logout stays pending.
		if (logoutTask != null) {
			handler.removeCallbacks(logoutTask);
		}
		logoutTask = new Runnable() {
			@Override
			public void run() {
				endSession();
			}
		};
		// The 1000L literal makes the last multiplication long: 30 minutes gives 30 * 60 * 1000 =
		// 1,800,000 ms.
		handler.postDelayed(logoutTask, minutes * 60 * 1000L);
	}

	public final void endSession() {
		// The back key and the logout timer both end here with RESULT_OK, so the caller cannot
		// tell them apart.
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		endSession();
	}

	@Override
	public void onDestroy() {
		// The poll loop is stopped and woken from its sleep first, then pending handler messages
		// and the logout timer are dropped, before the service, uploader and player are released.
		polling = false;
		pollThread.interrupt();
		handler.removeCallbacksAndMessages(null);
		unbindService(eventService);
		bioSignalUploader.stop();
		playerManager.destroyPlayer();
		super.onDestroy();
	}
}
