/*
 * Shows picture items. play downloads the item's URL on a background thread and posts the decoded
 * bitmap as message 22. setImg scales a given bitmap into m_img_view and arms the stop timer. A
 * timestamp taken on each play lets stop, or a later play, void a download that is still in
 * flight.
 */
package com.prirono.bio2.greenhouse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class PicturePlayer extends BasePlayer
{
	ImageView m_img_view = null;
	Thread m_downloadT = null;
	InputStream m_imageStream = null;
	/**
	 * Stamp of the latest play, or 0 after stop; volatile because the download thread compares
	 * against it.
	 */
	volatile long m_lTimestamp = 0;

	public PicturePlayer(int play_msg) {
		TYPE = "PIC";
		init(play_msg);
	}

	@Override
	public void play() {
		if (cur_play_item == null) {
			// no pic to play
			m_lTimestamp = 0;
			return;
		}
		// The thread keeps its own copy of the stamp and compares it with the field after
		// decoding.
		final long newStamp = m_lTimestamp = new Date().getTime();
		m_downloadT = new Thread() {
			public void run() {
				if (cur_play_item != null) {
					try {
						Bitmap bmImg = null;
						URL url = new URL(cur_play_item.play_url);
						URLConnection conn = url.openConnection();
						InputStream imageStream = conn.getInputStream();
						if (imageStream == null) {
							onPlayError();
							return;
						}
						try {
							bmImg = BitmapFactory.decodeStream(imageStream);
						} finally {
							imageStream.close();
						}
						// drop the image if playback was stopped or restarted meanwhile
						if (newStamp == m_lTimestamp)
							postEvent2UI(22, 0, bmImg);
					} catch (OutOfMemoryError e) {
						Log.e(TAG, "Get training cmd faild:" + e);
						onPlayError();
					} catch (Exception e) {
						Log.e(TAG, "Error occured while play pic:" + e);
						onPlayError();
					}
				}
			}
		};
		m_downloadT.start();
	}

	@Override
	public int initPlayer() {
		return 0;
	}

	@Override
	public int releasePlayer() {
		stop();
		return 0;
	}

	public void setImg(Bitmap img_data) {
		// A null bitmap, which decodeStream returns for data it cannot decode, skips to the next
		// item.
		if (img_data == null) {
			sendPlayNextMsg();
			return;
		}
		if (cur_play_item != null) {
			postEvent2UI(21, 0,
					"Now show pic " + m_next_media_pos);
			try {
				// Scaled to the view's current size without filtering; a view not yet laid out has
				// width 0, which createScaledBitmap rejects, and the catch turns that into a play
				// error.
				m_img_view.setImageBitmap(Bitmap.createScaledBitmap(img_data,
						m_img_view.getWidth(), m_img_view.getHeight(), false));
			} catch (Exception err) {
				onPlayError();
				return;
			}
			// A repeating item gets no timer, so the picture stays until something else moves on.
			if (!cur_play_item.repeat) {
				setStopPlayTimer();
			}
		}
	}

	@Override
	public void showPlayView() {
		m_img_view.setVisibility(View.VISIBLE);
	}

	@Override
	public void hidePlayView() {
		// Stopping first voids any pending download before the view is hidden.
		stop();
		m_img_view.setVisibility(View.GONE);
	}

	@Override
	public void stop() {
		try {
			m_lTimestamp = 0;
			if (m_downloadT != null) {
				if (m_imageStream != null) {
					m_imageStream.close();
				}
				m_downloadT.interrupt();
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to stop thread" + e);
		}
	}
}
