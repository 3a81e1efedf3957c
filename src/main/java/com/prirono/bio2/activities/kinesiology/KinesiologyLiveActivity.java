/*
 * Runs a two-stage measurement screen: each stage plays an instruction audio, then a starting
 * beep, after which delayed handler messages vibrate the device, collect accelerometer data in
 * one-second windows and record the microphone. When the configured number of windows is in, the
 * sensor and recorder stop and a closing beep plays. Its completion starts a DialogTask that posts
 * each window's scaled x, y, z digit strings, uploads the recording and then moves it out of the
 * cache. Stage 1's upload moves on to stage 2, while stage 2's upload fetches result-page data and
 * opens KinesiologyResultActivity. All timers, rates and scaling factors come from
 * AppState.extras, chosen by the current stage.
 */
package com.prirono.bio2.activities.kinesiology;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.prirono.bio2.R;

import app.localserver.DialogTask;
import app.localserver.HttpHelper;
import app.state.AppState;
import app.util.SystemInsets;

/**
 * Registered as its own accelerometer listener; the handler, the beep player's completion listener
 * and uploadCallback all read and write the same stage, flag and list fields, so the order in
 * which they fire is the order of the measurement.
 */
public class KinesiologyLiveActivity extends AppCompatActivity implements
	SensorEventListener
{
	/**
	 * Handler message codes: ACC_START carries a Boolean (true starts the sensor, false ends the
	 * measurement), VIB_START carries the vibration length in ms as a Long, and REC_STOP carries
	 * nothing.
	 */
	private static final int ACC_START		= 4135;
	private static final int VIB_START		= 4134;
	public static final int REC_STOP		= 4136;
	// Settings:
	private List windows;	// list<map<string, string>> (x, y, z digit strings)
	private List samples;	// list<map<string, float>> (x, y, z)
	/**
	 * Current stage, 1 or 2; it picks the first_* or second_* settings, names the recording file
	 * and is sent as the live recording number.
	 */
	private int stage;
	/**
	 * Gates onSensorChanged: events are ignored while it is false, that is while a finished window
	 * is being processed and after the last window.
	 */
	private boolean collecting;
	private boolean recording;
	/**
	 * Plays the beeps; built in onStart, released and set to null in onStop.
	 */
	private MediaPlayer player;
	/**
	 * Set by playBeep: true for the closing beep, so its completion uploads; false for the
	 * starting beep, so its completion schedules the stage.
	 */
	private boolean measuring;
	/**
	 * Time in ms of the first sample of the current window; the window closes on the first event
	 * at least 1000 ms later.
	 */
	private long windowStart;
	private MediaRecorder recorder;
	/**
	 * Number of one-second windows to collect: the stage's accelerometer timer in ms divided by
	 * 1000, so 5000 gives 5 and 1500 gives 1.
	 */
	private int targetCount;
	/**
	 * Samples kept per window, also the requested sensor rate in Hz.
	 */
	private int sampleRate;
	/**
	 * Requested sensor delay in microseconds, 1000000 / sampleRate; 50 Hz gives 20000.
	 */
	private int samplingPeriod;
	/**
	 * audioPath and audioFile name the same cache file; audioFile becomes null once saveAudio has
	 * moved it.
	 */
	private String audioPath;
	private File audioFile;

	/**
	 * Read by onPrepareOptionsMenu to enable or disable the continue and reply items.
	 */
	private boolean continueEnabled;
	private boolean replyEnabled;

	/**
	 * Set when the stage audio ends; only used to log the elapsed time when the closing beep
	 * starts.
	 */
	private long startTime;
	/**
	 * header and userText come from the starting intent and are sent as param7 and param6 with
	 * every window.
	 */
	private String header;
	private String userText;
	
	// Handler for the delayed vibration, accelerometer and recording steps
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case VIB_START: {
					// Vibrating...
					long time = (Long) msg.obj;
					Log.d("DBG", String.format("=======Start Vib(Time = %d)=======", time));
					((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(time);
					break;
				}
				case ACC_START: {
					// Collecting Accelerometer...
					boolean start = (Boolean) msg.obj;
					// The settings are read when the message fires, so they match the stage
					// current at that moment.
					if (start) {
						targetCount = stage == 1 ? 
								(Integer) AppState.extras.get(KEY_FIRST_ACCELEROMETER_TIMER) :
								(Integer) AppState.extras.get(KEY_SECOND_ACCELEROMETER_TIMER);
						targetCount /= 1000;	// Default one second!

						sampleRate = stage == 1 ? 
								(Integer) AppState.extras.get(KEY_FIRST_ACCELEROMETER_SAMPLES_RATE) :
								(Integer) AppState.extras.get(KEY_SECOND_ACCELEROMETER_SAMPLES_RATE);
							
						Log.d("DBG", String.format("StartACC->RecNum=%d, RecTime=%d, Rate = %d", stage, targetCount, sampleRate));
						
						SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
						Sensor s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				        if (s != null) {
				        	// A sampleRate of 0 makes this integer division throw
				        	// ArithmeticException.
				        	samplingPeriod = 1000000 / sampleRate;
				        	sm.registerListener(KinesiologyLiveActivity.this, s, samplingPeriod);
				        	// collecting is only set when the device has an accelerometer; without
				        	// one no window closes and the closing beep is never played.
				        	collecting = true;
				        }
					} else {
						// Stop accelerometer and recording...
						stopAccelerometer();
						// REC_STOP may already have ended the recording; stopRecording then
						// returns at once because recording is false.
						stopRecording();
						
						// Play the closing beep, then upload
						playBeep(R.raw.beep2, true);
					}
					break;
				}
				case REC_STOP: {
					// Did record stop
					stopRecording();
					break;
				}
				
			}
		}
	};

    private final MediaPlayer.OnCompletionListener musicCompleteListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d("DBG", "Music Complete!");
			// startTime marks the end of the instruction audio; the measurement timers all count
			// from the beep that follows.
			startTime = System.currentTimeMillis();

			AppState.releasePlayer(false);
			continueEnabled = false;
			replyEnabled = false;

			// Both menu items are disabled for the measurement; invalidateOptionsMenu makes
			// onPrepareOptionsMenu read the new flags.
			ActivityCompat.invalidateOptionsMenu(KinesiologyLiveActivity.this);

			// measuring false means this beep's completion schedules vibration, accelerometer and
			// recording.
			playBeep(R.raw.beep1, false);
		}
	};

	private final DialogTask.Callback uploadCallback = new DialogTask.Callback() {

		@Override
		public Object runInBackground(DialogTask task, Object... ps) {
			// Sends one insert_user_data request per window, then uploads the recording, moves it
			// out of the cache and, after stage 2, fetches the result page; onUpdate shows the
			// progress text and onResult acts on the returned value.
			int count = windows.size();

			Log.d("DBG", String.format("=====Sending Datas %d=====", count));

			HttpHelper hh = HttpHelper.create();

			Map params = new HashMap();
			// insert user data into table
			params.put("storeprocedure", "insert_user_data");
			// user number
			params.put("param1", Integer.toString(AppState.userNumber));
			// session number
			params.put("param2", Integer.toString((Integer) AppState.extras
                    .get(KEY_SESSION_NUMBER)));
			// live recording number
			params.put("param3", Integer.toString(stage));
			// User text
			params.put("param6", userText);

			// Page header
			params.put("param7", header);

			// Sample rate
			params.put("param4", Integer.toString(sampleRate));

			// Window numbers sent as param5 are 1-based while windows is read at i - 1; each
			// request gets its own copy of params, and a failed or false reply is only logged, so
			// the remaining windows are still sent.
			for (int i = 1; i <= count; i++) {

				Map record = (Map) windows.get(i - 1);

				// insert one record each time
				Map pr = new HashMap(params);

				// window number
				pr.put("param5", Integer.toString(i));

				// Each value is the five-digit fields of one axis joined in sample order, as built
				// in onWindowCollected.
				pr.put("param8", record.get("x_one_second_data").toString());

				pr.put("param9", record.get("y_one_second_data").toString());

				pr.put("param10", record.get("z_one_second_data").toString());

				Object msg = hh.postForObject(AppState.databaseUrl, pr, null);

				if (msg == null || (Boolean)msg != true) {

					Log.d("DBG", String.format("Request %d failed", i));

				}
			}

			task.publishUpdate("Saving user voice...");

			// The upload reads the cache file at audioPath, so it must run before saveAudio, which
			// deletes that file.
			boolean success = hh.uploadFile(
					AppState.serverUrl, audioPath);

			if (success) {
				Log.d("DBG", "Success Uploading user voice : " + audioPath);
			} else {
				Log.d("DBG", "Failed Uploading user voice");
			}

			// Save audio into local file system, which removes the cache copy the upload read
			saveAudio();

			// After the second stage, fetch the data of the result page
			if (stage == 2) {

				task.publishUpdate("Get Last Page data...");

				params = new HashMap();

				params.put("storeprocedure", "get_last_page");

				params.put("param1", Integer.toString(AppState.userNumber));

				params.put("param2", Integer.toString((Integer) AppState.extras
						.get(KEY_SESSION_NUMBER)));

				// onResult only acts on a Map, so if this value is anything else stage 2 ends
				// without leaving the screen.
				return AppState.firstElement(hh.postForObject(
						AppState.databaseUrl, params, List.class));

			} else {
				// Any value works here; onResult ignores v for stage 1.
				return Boolean.TRUE;
			}

		}

		@Override
		public void onUpdate(DialogTask task, Object... ps) {
			task.setDialogText(null, (String) ps[0]);
		}

		@Override
		public void onResult(DialogTask task, Object v) {
			// Stage 1 moves to 2 whatever the upload returned, and the stage 2 audio starts the
			// same cycle again through musicCompleteListener.
			if (stage == 1) {
				stage++;

				// Interaction stage effect
				playStageAudio();
			} else {
				if (v != null && v instanceof Map) {

					// Sets stage back to 1 and re-enables the menu before this activity finishes.
					resetToFirstStage();

					Map map = (Map) v;

					// The keys are read exactly as the server spells them and are passed on as the
					// bg, header and audio extras.
					String imageUrl = (String) map.get("backgound_picture");
					String header = (String) map.get("page_header");
					String audio = (String) map.get("play_audio");

					Log.d("DBG", "Result image = " + imageUrl);

					Intent intent = new Intent(KinesiologyLiveActivity.this,
							KinesiologyResultActivity.class);

					intent.putExtra("bg", imageUrl);
					intent.putExtra("header", header);
					intent.putExtra("audio", audio);

					startActivity(intent);

					KinesiologyLiveActivity.this.finish();
				}
			}
		}
	};

	/**
	 * Keys into AppState.extras: first_* settings serve stage 1 and second_* settings stage 2,
	 * second_play_audio is stage 1's instruction audio and third_play_audio stage 2's.
	 */
	private static final String KEY_SESSION_NUMBER = "session_number";
	private static final String KEY_SECOND_PAGE_HEADER = "second_page_header";
	private static final String KEY_SECOND_PLAY_AUDIO = "second_play_audio";
	private static final String KEY_FIRST_VIBRATION_STARTING_TIMER = "first_vibration_starting_timer";
	private static final String KEY_SECOND_VIBRATION_STARTING_TIMER = "second_vibration_starting_timer";
	private static final String KEY_FIRST_VIBRATION_ENDING_TIMER = "first_vibration_ending_timer";
	private static final String KEY_SECOND_VIBRATION_ENDING_TIMER = "second_vibration_ending_timer";
	private static final String KEY_FIRST_ACCELEROMETER_STARTING_TIMER = "first_accelerometer_starting_timer";
	private static final String KEY_SECOND_ACCELEROMETER_STARTING_TIMER = "second_accelerometer_starting_timer";
	private static final String KEY_FIRST_ACCELEROMETER_TIMER = "first_accelerometer_timer";
	private static final String KEY_SECOND_ACCELEROMETER_TIMER = "second_accelerometer_timer";
	private static final String KEY_FIRST_ACCELEROMETER_SAMPLES_RATE = "first_accelerometer_samples_rate";
	private static final String KEY_SECOND_ACCELEROMETER_SAMPLES_RATE = "second_accelerometer_samples_rate";
	private static final String KEY_FIRST_AUDIO_RECORDING_TIMER = "first_audio_recording_timer";
	private static final String KEY_SECOND_AUDIO_RECORDING_TIMER = "second_audio_recording_timer";
	private static final String KEY_SECOND_PAGE_BACKGOUND_PICTURE = "second_page_backgound_picture";
	private static final String KEY_THIRD_PLAY_AUDIO = "third_play_audio";

	/**
	 * Back is handed to AppState.finishActivity in place of the default behaviour.
	 */
	@Override
	public void onBackPressed() {
		AppState.finishActivity(KinesiologyLiveActivity.this);
	}

	/**
	 * Only builds the empty lists and reads header and usr_txt; setupPage then starts the stage 1
	 * audio, whose end begins the measurement, while the beep player itself is created in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lr_second_layout);

		SystemInsets.applyInsetsPadding(this);

		// collections
		windows = new ArrayList();

		samples = new ArrayList();

		// Settings
		recording = false;
		measuring = false;
		collecting = false;

		recorder = null;

		// Stages
		stage = 1;
		
		Intent intent = getIntent();

		header = intent.getStringExtra("header");

		userText = intent.getStringExtra("usr_txt");

		setupPage();

	}


	/**
	 * Runs after each invalidateOptionsMenu, so the two flags must be set before that call to take
	 * effect.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem cont = menu.findItem(R.id.menu_continue);
		cont.setEnabled(continueEnabled);

		MenuItem rply = menu.findItem(R.id.menu_reply);
		rply.setEnabled(replyEnabled);

		return true;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.lr_second_actions, menu);

		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Continue repeats the current stage from its starting beep, skipping the instruction
		// audio; pending steps are dropped and the cut-short recording is moved out of the cache
		// because no upload will read it.
		if (itemId == R.id.menu_continue) {
			handler.removeMessages(ACC_START);
			handler.removeMessages(REC_STOP);
			handler.removeMessages(VIB_START);
			AppState.mediaPlayer.reset();

			// Stop recording and accelerometer; no upload follows, so the recording is saved now
			stopAccelerometer();
			stopRecording();
			saveAudio();
			// Play the starting beep
			playBeep(R.raw.beep1, false);
			return true;

		} else if (itemId == R.id.menu_reply) {
			// Reply goes back to stage 1 and replays its instruction audio, so the whole flow
			// starts over; it aborts the running steps the same way continue does.
			stage = 1;
			handler.removeMessages(ACC_START);
			handler.removeMessages(REC_STOP);
			handler.removeMessages(VIB_START);
			AppState.mediaPlayer.reset();
			// Stop recording and accelerometer; no upload follows, so the recording is saved now
			stopAccelerometer();
			stopRecording();
			saveAudio();
			// Replay the step audio
			playStageAudio();

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called from onStart and before the result screen opens; both menu items become enabled.
	 */
	private void resetToFirstStage() {
		stage = 1;

		replyEnabled = true;
		continueEnabled = true;

		ActivityCompat.invalidateOptionsMenu(this);
	}


	/**
	 * Puts a custom view in the action bar, whose title changes only when a page header is
	 * configured; the background image loads asynchronously when a URL is set, and the stage 1
	 * audio starts last.
	 */
	private void setupPage() {
		ActionBar bar = getSupportActionBar();
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.setCustomView(R.layout.lr_main_actionbar);
		
		View customView = bar.getCustomView();
		
		TextView title = (TextView) customView.findViewById(R.id.actionbar_title);
		
		if (AppState.extras.get(KEY_SECOND_PAGE_HEADER) != null) {
			title.setText((String) AppState.extras.get(KEY_SECOND_PAGE_HEADER));
		}
		
		final ImageViewTouch imageView = (ImageViewTouch) findViewById(R.id.img_view);
		
		String url = (String) AppState.extras.get(KEY_SECOND_PAGE_BACKGOUND_PICTURE);
		
		if (!TextUtils.isEmpty(url)) {
			ImageLoader il = ImageLoader.getInstance();
			
			il.loadImage(url, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String url, View view, Bitmap bitmap) {
					// The bitmap is shown with an identity matrix and a zoom range of 1 to 3.
					imageView.setImageBitmap(bitmap, new Matrix(), 1.f, 3.f);
				}
			});
		}
		
		playStageAudio();
	}


	/**
	 * Returns without playing when the player is null, before onStart or after onStop, so a late
	 * callback then does nothing; prepareAsync hands playback to the prepared listener set in
	 * onStart.
	 */
	private void playBeep(int resId, boolean isMeasuring) {
		if (player == null) {
			return;
		}

		measuring = isMeasuring;

		if (player.isPlaying()) {
			player.stop();
		}

		// reset returns the player to the idle state, the only state in which MediaPlayer accepts
		// setDataSource.
		player.reset();

		AssetFileDescriptor afd = getResources().openRawResourceFd(resId);
		if (afd != null) {
			try {
				player.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				player.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Both stages end in musicCompleteListener, which is what links the instruction audio to the
	 * measurement.
	 */
	private void playStageAudio() {

		Log.d("DBG", String.format("*********Start Step %d**********", stage));

		if (stage == 1) {
			String url = (String) AppState.extras.get(KEY_SECOND_PLAY_AUDIO);

			AppState.playUrlWithListener(this, url, musicCompleteListener);

		} else {
			// play url with listener
			String url = (String) AppState.extras.get(KEY_THIRD_PLAY_AUDIO);

			AppState.playUrlWithListener(this, url,
					musicCompleteListener);

		}
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Windows are time-based: the first event after samples is emptied starts the clock, events
	 * less than 1000 ms later are stored, and the first event at or past 1000 ms is not stored but
	 * closes the window.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (collecting && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			int count = samples.size();
			long current = System.currentTimeMillis();

			// Because count 0 gives diff 0, that event is always stored, so a closing window holds
			// at least one sample.
			if (count == 0) {
				windowStart = current;
			}

			long diff = (current - windowStart);

			if (diff < (1000 )) {	// one second sampling
				// Collect Accelerometer data

				Map map = new HashMap();

				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];

				map.put("x_one_second_data", x);
				map.put("y_one_second_data", y);
				map.put("z_one_second_data", z);

				samples.add(map);
				
			} else {
				onWindowCollected(diff);
			}
		}
	}

	// Called when a sample has been collected
	private void onWindowCollected(long diff) {
		// Evens the window out to exactly sampleRate samples, scales each axis into digit strings
		// and appends one window; collecting stays false until the result is known.
		collecting = false;

		int c = samples.size();
		// Padding repeats the whole window until it reaches sampleRate; it ends because the list
		// is never empty here. Example: 20 samples at sampleRate 50 grow to 40, then 60, and are
		// clipped to the first 50.
		if (c < sampleRate) {
			// Too few samples: pad by repeating the collected ones
			List list = new ArrayList(samples);
			
			synchronized (samples) {
				while (list.size() < sampleRate) {
					list.addAll(samples);
				}
				
				samples.clear();
						
				samples = list;
			}
		}
		
		// Clipping also drops the surplus when more than sampleRate events arrived within the
		// second.
		samples = samples.subList(0, sampleRate);	// just clip the sample
		
		Log.e("DBG", String.format("Sample count = %d, origin = %d, time=%d", samples.size(), c, diff / 1000));
		
		String sc = stage == 1 ? "first" : "second";
		
		// Factors come from keys such as x_first_add or z_second_div, chosen by stage; a missing
		// key makes the unboxing throw NullPointerException.
		int xAdd = (Integer) AppState.extras.get(String.format("%s_%s_add", "x", sc));
		int xSub = (Integer) AppState.extras.get(String.format("%s_%s_sub", "x", sc));
		int xMul = (Integer) AppState.extras.get(String.format("%s_%s_mul", "x", sc));
		int xDiv = (Integer) AppState.extras.get(String.format("%s_%s_div", "x", sc));
		
		int yAdd = (Integer) AppState.extras.get(String.format("%s_%s_add", "y", sc));
		int ySub = (Integer) AppState.extras.get(String.format("%s_%s_sub", "y", sc));
		int yMul = (Integer) AppState.extras.get(String.format("%s_%s_mul", "y", sc));
		int yDiv = (Integer) AppState.extras.get(String.format("%s_%s_div", "y", sc));
		
		int zAdd = (Integer) AppState.extras.get(String.format("%s_%s_add", "z", sc));
		int zSub = (Integer) AppState.extras.get(String.format("%s_%s_sub", "z", sc));
		int zMul = (Integer) AppState.extras.get(String.format("%s_%s_mul", "z", sc));
		int zDiv = (Integer) AppState.extras.get(String.format("%s_%s_div", "z", sc));

		int size = Math.min(sampleRate, samples.size());
		
		StringBuilder xData = new StringBuilder();
		StringBuilder yData = new StringBuilder();
		StringBuilder zData = new StringBuilder();
		String xValue, yValue, zValue;
		
		Log.d("DBG", "=============Server Data Start=============");
		
		for (int i = 0; i < size; i++) {
			// Calculate the data
			Map sample = (Map) samples.get(i); // get the
												// Accelerometer
												// data
			float x = (Float) sample.get("x_one_second_data");
			float y = (Float) sample.get("y_one_second_data");
			float z = (Float) sample.get("z_one_second_data");
			
			// Computed in float: add, subtract, multiply, divide, take the absolute value, then
			// truncate toward zero. Example: x = -2.5 with add 10, sub 0, mul 100, div 1 gives
			// 750, sent as 00750.
			int xScaled = (int)Math.abs(((x + xAdd) - xSub) * xMul / xDiv);
			int yScaled = (int)Math.abs(((y + yAdd) - ySub) * yMul / yDiv);
			int zScaled = (int)Math.abs(((z + zAdd) - zSub) * zMul / zDiv);
		    
			// %05d pads to at least five digits; values of 100000 or more print wider.
			xValue = String.format("%05d", xScaled);
			yValue = String.format("%05d", yScaled);
			zValue = String.format("%05d", zScaled);
			
			Log.d("DBG", String.format("X=%s, Y=%s, Z=%s", xValue, yValue, zValue));
			
			xData.append(xValue);
			yData.append(yValue);
			zData.append(zValue);
		}
		
		Log.d("DBG", "=============Server Data End=============");
		
		Map data = new HashMap();
		data.put("x_one_second_data", xData.toString());
		data.put("y_one_second_data", yData.toString());
		data.put("z_one_second_data", zData.toString());

		// Same keys as a sample, but each value is now the joined digit string of one axis.
		windows.add(data);

		int wc = windows.size();

		Log.e("DBG", String.format("Got Sample, %d/%d", wc, targetCount));
		
		// Emptied before collection resumes, so the next event starts a fresh window clock.
		samples.clear();

		// Ending goes through the handler, so the sensor and recorder are stopped outside this
		// sensor callback.
		if (wc < targetCount) {
			collecting = true;
		} else {
			handler.sendMessage(handler.obtainMessage(ACC_START, Boolean.FALSE));
		}
	}

	/**
	 * The player is built only when absent. onStop releases it and sets it to null, so each start
	 * creates a fresh one. resetToFirstStage resets the flow to stage 1.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		resetToFirstStage();
		
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Rewinds before starting so each prepared beep plays from its beginning.
					player.seekTo(0);
					player.start();

					if (measuring) {
						Log.d("DBG", String.format("*********End Step %d(time=%f)**********", stage,
								(System.currentTimeMillis() - startTime) / 1000.0f));
					}
				}
			});

			// The measuring flag set by playBeep decides the outcome. After beep2 the data is
			// uploaded. After beep1 the stage's delayed steps are scheduled.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.d("DBG", "Beep Complete!");

					if (measuring) {
						new DialogTask(KinesiologyLiveActivity.this,
								uploadCallback, "Saving data...").execute();
					} else {

						scheduleVibration();
						
						scheduleAccelerometer();
						
						startRecording();
					}
				}
			});
		}
	}
	
	/**
	 * Stops the sensor and the recorder before releasing the player. playBeep checks for a null
	 * player after this. A pending vibration or sensor start is dropped; onStart begins the flow
	 * again.
	 */
	@Override
	protected void onStop() {
		handler.removeMessages(VIB_START);
		handler.removeMessages(ACC_START);
		stopAccelerometer();
		stopRecording();
		
		if (player.isPlaying()) {
			player.stop();
		}
		
		player.release();
		player = null;
		 
		super.onStop();
	}
	
	/**
	 * Vibration starts after the stage's starting timer and lasts until its ending timer, both in
	 * ms from the beep's end. Example: start 2000 and end 5000 vibrate for 3000 ms from 2 seconds
	 * in.
	 */
	private void scheduleVibration() {

		int remindTiming = stage == 1 ? (Integer) AppState.extras.get(KEY_FIRST_VIBRATION_STARTING_TIMER) : (Integer) AppState.extras.get(KEY_SECOND_VIBRATION_STARTING_TIMER);
		int remindDuration = (stage == 1 ? (Integer) AppState.extras.get(KEY_FIRST_VIBRATION_ENDING_TIMER) : (Integer) AppState.extras.get(KEY_SECOND_VIBRATION_ENDING_TIMER)) - remindTiming;

		handler.sendMessageDelayed(handler.obtainMessage(VIB_START, Long.valueOf(remindDuration)), remindTiming);
	}
	
	/**
	 * Clears samples and windows left from an earlier run, then delays the sensor start by the
	 * stage's accelerometer starting timer.
	 */
	private void scheduleAccelerometer() {
		
		samples.clear();
		windows.clear();
		
		int remindTiming = stage == 1 ? (Integer) AppState.extras.get(KEY_FIRST_ACCELEROMETER_STARTING_TIMER) : (Integer) AppState.extras.get(KEY_SECOND_ACCELEROMETER_STARTING_TIMER);
		handler.sendMessageDelayed(handler.obtainMessage(ACC_START, true), remindTiming);
	}

	/**
	 * Returns false without starting when a recording is already running. The file is named
	 * user_session_stage, so each stage writes its own file in the cache directory. REC_STOP ends
	 * the recording after the stage's timer.
	 */
	private boolean startRecording() {

		if (recording) {
			return false;
		}

		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

		// Example: user 12, session 3 and stage 1 give 12_3_1.mp3.
		String fileName = String.format("%d_%d_%d.mp3", AppState.userNumber,
				AppState.extras.get(KEY_SESSION_NUMBER), stage);
		
		int remindTiming = stage == 1 ? (Integer) AppState.extras.get(KEY_FIRST_AUDIO_RECORDING_TIMER) : (Integer) AppState.extras.get(KEY_SECOND_AUDIO_RECORDING_TIMER);
		
		this.audioPath = String.format("%s/%s", getCacheDir().getAbsolutePath(), fileName);
		
		audioFile = new File(getCacheDir(), fileName);
		
		recorder.setOutputFile(audioPath);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		
		try {
			recorder.prepare();
			recorder.start();
			recording = true;

			// The stage's audio recording timer in ms; a window completion that comes first stops
			// the recording earlier.
			handler.sendEmptyMessageDelayed(REC_STOP, remindTiming);
			
			Log.d("DBG", String.format("=====Record Started (Time=%d)=====", remindTiming));
			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Clears collecting first so events still queued are ignored, then unregisters this listener
	 * from every sensor.
	 */
	private void stopAccelerometer() {
		collecting = false;
		SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		
		sm.unregisterListener(this);
	}
	
	/**
	 * Does nothing unless a recording is running. The recorder is stopped before it is released
	 * and set to null. The recording stays in the cache: the stage's upload saves it (saveAudio)
	 * once it has read it, and continue and replay save a recording that they cut short.
	 */
	private void stopRecording() {
		if (!recording) return;
		
		if (recorder == null) return;
		
		recording = false;
		
		recorder.stop();
		recorder.reset();
		recorder.release();
		recorder = null;
		
		Log.d("DBG", "=====Record Ended=====");
	}

	/**
	 * Fallback copy into the public Music/<app name> folder on external storage; it then asks the
	 * media scanner to index the file, and any failure is only logged.
	 */
	private void saveAudioToExternalStorage() {
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC
				+ File.separator + getString(R.string.app_name));

		File file = new File(path, this.audioFile.getName());
		// mkdir creates only the last folder level; if the folder is still missing nothing is
		// copied.
		if (!path.isDirectory()) {
		    path.mkdir();
		}
		
		if (path.isDirectory()) {
			try {
				FileInputStream in = new FileInputStream(this.audioFile);
				FileOutputStream fos = new FileOutputStream(file);
				FileChannel inChannel = in.getChannel();
				FileChannel outChannel = fos.getChannel();
				// The whole cache file is copied with one channel transfer.
				inChannel.transferTo(0, inChannel.size(), outChannel);
				in.close();
				fos.close();

				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
				
				Log.d("Task", "Audio file saved successfully.");
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Task", "Audio file failed to save.");
			}
		}
	}

	/**
	 * Copies the cached recording into Music/<app name> through MediaStore. From Android Q onward,
	 * IS_PENDING=1 keeps the entry hidden until the bytes are written, and it is then cleared to
	 * 0. When insert returns null or any step throws, saveAudioToExternalStorage copies the file
	 * directly. The cache file is deleted in every case.
	 */
	private void saveAudio() {
		// Returns at once when nothing was recorded or the file was already moved; a successful
		// pass sets audioFile to null, so a later call from continue or reply does nothing.
		if (this.audioFile == null || !this.audioFile.exists()) return;
		
		String fileName = this.audioFile.getName();
		
		ContentResolver resolver = getApplicationContext().getContentResolver();
		
		Uri collection = null;
		
		// SDK version check(Q is 10 version)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// From Android 10 the primary external volume is named explicitly; older versions use
			// the fixed external audio URI.
			collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		} else {
			collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
		
		ContentValues fileDetails = new ContentValues();
		String path = Environment.DIRECTORY_MUSIC + File.separator + getString(R.string.app_name);
		
		fileDetails.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
		fileDetails.put(MediaStore.Audio.Media.RELATIVE_PATH, path);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			fileDetails.put(MediaStore.Audio.Media.IS_PENDING, 1);
		}
		
		try {
			// Try to register to the predefined path (Music/<app name>)
			Uri uri = resolver.insert(collection, fileDetails);
			// A null URI means MediaStore refused the entry, so the direct copy is used.
			if (uri != null) {
				ParcelFileDescriptor pfd;
				pfd = resolver.openFileDescriptor(uri, "w");
	
				FileDescriptor fd = pfd.getFileDescriptor();
				FileOutputStream fos = new FileOutputStream(fd);
				
				FileInputStream in = new FileInputStream(this.audioFile);
				FileChannel inChannel = in.getChannel();
				FileChannel outChannel = fos.getChannel();
				
				inChannel.transferTo(0, inChannel.size(), outChannel);

				in.close();
				fos.close();
				
                // Clearing IS_PENDING with an update that holds only that column makes the
                // finished file visible.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                	fileDetails.clear();
                	fileDetails.put(MediaStore.Audio.Media.IS_PENDING, 0);
                	resolver.update(uri, fileDetails, null, null);
                }
        		
			} else {
				
				Log.d("Task", "Start saveAudioToExternalStorage method");
				
				saveAudioToExternalStorage();
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Task", "Exception and start saveAudioToExternalStorage method");
			
			saveAudioToExternalStorage();
			
		} finally {
			if (this.audioFile.exists()) {
				this.audioFile.delete();
				this.audioFile = null;
			}
		}
		
	}
}
