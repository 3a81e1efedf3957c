/*
 * Shared base for the media players. It keeps a play list, picks the next item, sets the music
 * stream volume, and turns item ends, timeouts and errors into a play-next message posted through
 * the static m_msgHandler. Items are added with push_media_item and walked by onPlayNext, which
 * calls the subclass play. m_msgHandler and m_hostView are static and must be set before any
 * message, volume or broadcast call, because those calls use them directly.
 */
package com.prirono.bio2.greenhouse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.prirono.bio2.activities.GreenHouseActivity;
import com.prirono.bio2.model.SessionEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BasePlayer
{
	//message Handle from player
	static Handler m_msgHandler = null;
	//current Host View 
	static Activity m_hostView  = null;
	static final String TAG = "PlayerManager";
	protected int PLAY_MSG = 0;
	
	//Current system volume
	protected int m_sysMaxVol = -1;
	protected int m_sysVol = -1;
	//Current Player type name
	protected String TYPE = "Unkonw";
	//Timer for stopping current playing mieida
	protected Timer m_mediaStopTime = null;
	//volume control
	static int m_iAudioVol = 0;
	/**
	 * Both levels are static, so every player shares them and adjustVolume takes the loudest of
	 * them.
	 */
	static int m_iVideoVol = 0;
	//Current playing list
	List<Media_item> media_play_list = new ArrayList<Media_item>();
	//current playing item
	Media_item cur_play_item = null;
	//next media's postion in play item list
	public int m_next_media_pos = 0;

	public BasePlayer() {
	}
	public void init(int play_msg) {
		PLAY_MSG = play_msg;
	}

	/**
	 * The type goes to what, the state to arg1 and the payload to obj; status texts are sent with
	 * type 21.
	 */
	public static void postEvent2UI(int type, int state, Object obj) {
		Message msg = new Message();
		msg.what = type;
		msg.arg1 = state;
		msg.obj = obj;
		m_msgHandler.sendMessage(msg);
	}

	//Play a next media
	public void onPlayNext() {
		// Output and its timer are stopped before the next item is chosen, so a timer left from
		// the previous item cannot fire during the next one.
		stop();
		if (m_mediaStopTime != null)
			m_mediaStopTime.cancel();
		// repeat current playing item
		if (cur_play_item == null || !cur_play_item.repeat) {
			cur_play_item = get_next_item();
		}
		if (cur_play_item == null) {
				// When the list is used up, only players other than audio post message 26.
				if (!TYPE.equals("AUDIO"))
					postEvent2UI(26, 0,null);
			return;
		}
		showPlayView();
		postEvent2UI(21, 0, String.format(
				"Will play %s,length %d, %d of %d", TYPE,
				cur_play_item.play_length, m_next_media_pos,
				media_play_list.size()));
		// Type 1 sets the audio level, type 4 sets neither, and any other type sets the video
		// level; this is done before adjustVolume so the new level counts toward the maximum.
		if (cur_play_item.media_type == 1)//AUdio
			m_iAudioVol = cur_play_item.volume_level;
		else if (cur_play_item.media_type != 4)
			m_iVideoVol = cur_play_item.volume_level;
		adjustVolume();
		play();
	}

	public void adjustVolume() {
		if(cur_play_item == null)
			return;
		//volume is 0 ,do nothing
		if (cur_play_item.volume_level == 0)
			return;
		// Takes the highest of the item level and the two shared levels and treats it as a
		// percentage of the stream maximum with integer division: level 50 with a maximum of 15
		// gives 50*15/100 = 7.
		int max_vol = cur_play_item.volume_level;
		if(max_vol < m_iVideoVol)
			max_vol = m_iVideoVol;
		if(max_vol < m_iAudioVol)
			max_vol = m_iAudioVol;
		AudioManager audio_manager = (AudioManager) m_hostView.getSystemService(Context.AUDIO_SERVICE);
		// The user's volume is saved only while m_sysVol is -1, that is on the first call after the
		// start or after restoreVolume, so restoreVolume returns to the level from before that call.
		if(m_sysVol == -1){
			m_sysVol = audio_manager.getStreamVolume(AudioManager.STREAM_MUSIC);
			m_sysMaxVol = audio_manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, max_vol*m_sysMaxVol/100, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}
	public void restoreVolume() {
		if(m_sysVol == -1)
			return;
		AudioManager audio_manager = (AudioManager) m_hostView.getSystemService(Context.AUDIO_SERVICE);
		audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, m_sysVol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		m_sysVol = -1;
	}
	
	public void reportEvent(SessionEventType event, String szComment) {
		Intent intent = new Intent();
		intent.setAction("biosignal.GH.APP.EVT");
		intent.putExtra("eventType", event.getValue());
		intent.putExtra("comment", szComment);
		m_hostView.sendBroadcast(intent);
	}

	public void onPlayError() {
		postEvent2UI(21, 0, "Play " + TYPE + " failed");
		if (GreenHouseActivity.suppressEventReport == false)
			reportEvent(SessionEventType.GH_EVT_FAILED_TO_PLAY_MEDIA, "Play Error");
		// Clearing repeat stops onPlayNext from replaying the failed item, and the error flag
		// makes getPlayState skip it.
		if (cur_play_item != null) {
			cur_play_item.repeat = false;
			cur_play_item.error = true;
		}
		sendPlayNextMsg();
	}

	public void sendPlayNextMsg() {
		Log.e(TAG, "sendPlayNextMsg");
		postEvent2UI(PLAY_MSG, 0, null);
	}

	public void setStopPlayTimer() {
		// Cancelling first means at most one timer from this player is pending.
		if (m_mediaStopTime != null)
			m_mediaStopTime.cancel();
		// play_length is in seconds, and 0 means no timer, so the item plays until its own end; a
		// length of 5 posts play-next after 5000 ms on the Timer's own thread.
		if (cur_play_item == null || cur_play_item.play_length == 0)
			return;
		m_mediaStopTime = new Timer();
		m_mediaStopTime.schedule(new TimerTask() {
			public void run() {
				sendPlayNextMsg();
			}
		}, cur_play_item.play_length * 1000);
	}
	public abstract void play();
	public abstract void stop();
	public abstract void showPlayView();
	public abstract void hidePlayView();
	public abstract  int initPlayer();
	public abstract  int releasePlayer();
	public int getPlayState() {
		synchronized (this) {
			// Returns 0 for an empty list or when every item has error set, 1 once get_next_item
			// has run past the end, and 2 otherwise.
			if (media_play_list.size() == 0)
				return 0;
			for (int i = 0; i < media_play_list.size(); i++) {
				if (media_play_list.get(i).error == false) {
					if (m_next_media_pos > media_play_list.size())
						return 1;
					return 2;
				}
			}
			return 0;
		}
	}
	public synchronized void clear_media_list() {
		// Output is stopped before the list, position and current item are reset, so the next
		// onPlayNext starts again from index 0.
		stop();
		media_play_list.clear();
		m_next_media_pos = 0;
		cur_play_item = null;
	}

	public synchronized Media_item get_next_item() {

		// Past the end the position is set to size+1, which getPlayState reads as finished: with 3
		// items the fourth call returns null and sets the position to 4.
		if (media_play_list.size() <= m_next_media_pos) {
			m_next_media_pos = media_play_list.size() + 1;
			return null;
		}
		Media_item item = media_play_list.get(m_next_media_pos);
		// Only the last item keeps its repeat flag: with 3 items, indexes 0 and 1 have repeat
		// cleared while index 2 keeps its own.
		if (m_next_media_pos < media_play_list.size() - 1)
			item.repeat = false;
		m_next_media_pos++;
		return item;
	}

	public synchronized void push_media_item(Media_item item) {
		media_play_list.add(item);
	}
}
