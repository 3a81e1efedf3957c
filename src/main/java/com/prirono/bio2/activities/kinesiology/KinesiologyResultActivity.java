/*
 * Shows the kinesiology result from its intent extras: the header always, and the background image
 * and the audio only when their extras are non-empty.
 */
package com.prirono.bio2.activities.kinesiology;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirono.bio2.R;

import app.state.AppState;

/**
 * The kinesiology result page: the background picture (extra bg), the header and the audio it is
 * given.
 */
public class KinesiologyResultActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kinesiology_result_layout);
		((TextView) findViewById(R.id.txt_header)).setText(getIntent().getStringExtra("header"));
		String bg = getIntent().getStringExtra("bg");
		if (!TextUtils.isEmpty(bg)) {
			ImageLoader.getInstance().displayImage(bg, (ImageView) findViewById(R.id.img_background));
		}
		String audio = getIntent().getStringExtra("audio");
		if (!TextUtils.isEmpty(audio)) {
			// The shared player is prepared before playUrl, as the first page does before it opens
			// the live page.
			AppState.prepareMediaPlayer();
			AppState.playUrl(this, audio);
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes through AppState.finishActivity instead of the default back handling.
		AppState.finishActivity(this);
	}
}
