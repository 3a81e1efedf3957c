/*
 * Opens the kinesiology flow. onCreate disables Start, initialises the process-wide ImageLoader
 * once, prepares the player for kinesiology and starts a DialogTask that fetches
 * get_kinesiology_parameters for AppState.userNumber. When the result arrives it becomes
 * AppState.extras, its first_page_header fills the header, and Start is enabled. Start then
 * prepares the shared media player and opens KinesiologyLiveActivity with the header and the
 * user's text.
 */
package com.prirono.bio2.activities.kinesiology;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.prirono.bio2.R;
import com.prirono.bio2.greenhouse.PlayerManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.localserver.DialogTask;
import app.localserver.HttpHelper;
import app.state.AppState;

/**
 * The kinesiology first page: loads the user's kinesiology parameters into AppState.extras,
 * prepares the shared player, shows the page header and passes the user's text to the live page.
 */
public class KinesiologyActivity extends Activity {
	public final PlayerManager playerManager = new PlayerManager();
	public TextView headerView;
	public EditText userTextField;
	public View startButton;

	public final DialogTask.Callback paramsCallback = new DialogTask.Callback() {
		@Override
		public Object runInBackground(DialogTask task, Object... params) {
			Map<String, String> urlParams = new HashMap<String, String>();
			urlParams.put("storeprocedure", "get_kinesiology_parameters");
			urlParams.put("param1", String.valueOf(AppState.userNumber));
			return AppState.firstElement(HttpHelper.create().postForObject(AppState.databaseUrl, urlParams, List.class));
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onResult(DialogTask task, Object result) {
			if (result == null) {
				// On failure Start stays disabled and the header keeps its layout text.
				Toast.makeText(KinesiologyActivity.this, "Fetching params failed!", Toast.LENGTH_SHORT).show();
				return;
			}
			// Start is enabled only after this assignment, so the live page is never opened before
			// AppState.extras holds the fetched map.
			AppState.extras = (Map) result;
			headerView.setText((String) AppState.extras.get("first_page_header"));
			startButton.setEnabled(true);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kinesiology_first_layout);
		headerView = findViewById(R.id.txt_header);
		userTextField = findViewById(R.id.edt_usr_txt);
		startButton = findViewById(R.id.btn_start);
		startButton.setEnabled(false);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(KinesiologyActivity.this, KinesiologyLiveActivity.class);
				// The header passed on is whatever the view shows at click time, which is the
				// fetched header once it has loaded.
				intent.putExtra("header", headerView.getText().toString());
				intent.putExtra("usr_txt", userTextField.getText().toString());
				// Back on the live and result pages destroys the shared player: each visit gets a new one
				AppState.prepareMediaPlayer();
				startActivity(intent);
			}
		});
		// ImageLoader is a singleton that the result page also uses; the isInited check keeps a
		// second visit from initialising it again.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		// new Handler() binds to the looper of the calling thread, here the main thread, since
		// onCreate runs there.
		playerManager.initPlayer4Kinesiology(this, new Handler());
		// Runs on the thread pool rather than AsyncTask's serial executor, so other tasks are not
		// queued behind it.
		new DialogTask(this, paramsCallback, "Loading...").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
