/*
 * Routes media items to an audio, a video and a picture player that share one host activity and
 * one message handler, and keeps the video and picture views from showing at once. initPlayer or
 * initPlayer4Kinesiology must run first, because they put the host and handler into BasePlayer's
 * static fields and create the players. The second one creates only the video player, so methods
 * that touch audioMgr or picMgr need initPlayer. onStartPlayNewList queues a player's first
 * play-next message, onPlayMessage advances that list when the message arrives, and
 * onUpdatePlayerState re-decides which view is visible after a list starts or is cleared.
 */
package com.prirono.bio2.greenhouse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.VideoView;

import com.prirono.bio2.R;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.YouTubePlayerView;

public class PlayerManager {

	AudioPlayer				audioMgr				= null;
	VideoPlayer				videoMgr				= null;
	PicturePlayer			picMgr					= null;

	/**
	 * Set by pausePlay and cleared by resumePlay; nothing else here reads or writes it.
	 */
	public boolean			m_pausePlay				= false;

	Activity				m_hostView				= null;
	Handler					m_msgHandler			= null;


	/**
	 * Audio and picture items are accepted only when their type equals nUIView, while types 2 and
	 * 3 always pass; both video types are queued on the same video player.
	 */
	public void addMediaItem(Media_item item, int nUIView) {
		if (item == null) {
			return;
		}
		// media types: 1 audio, 2 video file, 3 YouTube video, 4 picture
		if (item.media_type != nUIView && item.media_type != 2
			&& item.media_type != 3) {
			return;
		}
		switch (item.media_type) {
			case 1:
				audioMgr.push_media_item(item);			
				break;
			case 2:
				videoMgr.push_media_item(item);
				break;
			case 3:
				videoMgr.push_media_item(item);
				break;
			case 4:
				picMgr.push_media_item(item);			
				break;
			default:
				Log.e("GreenHouse","Unkonw media type");
				break;
		}
	}
	/**
	 * Needs the players created by initPlayer; after initPlayer4Kinesiology alone, audioMgr and
	 * picMgr are still null.
	 */
	public void destroyPlayer() {
		audioMgr.releasePlayer();
		videoMgr.releasePlayer();
		picMgr.releasePlayer();
		videoMgr.restoreVolume();
	}

	public void hidePlayer4Kinesiology() {
		videoMgr.hidePlayView();
	}

	public void initPlayer(Activity hostActivity, Handler msgHandler) {
		this.m_hostView = hostActivity;
		this.m_msgHandler = msgHandler;

		// These static fields are shared by every player, so the players must be constructed after
		// they are set.
		BasePlayer.m_hostView = this.m_hostView;
		BasePlayer.m_msgHandler = this.m_msgHandler;

		// The constructor arguments 2, 3 and 4 are the same codes that onClearMediaList removes
		// from the handler for audio, video and pictures.
		audioMgr = new AudioPlayer(2);
		videoMgr = new VideoPlayer(3);
		picMgr = new PicturePlayer(4);
		
		// The views are attached before each player's initPlayer is called.
		videoMgr.m_y_view = (YouTubePlayerView) m_hostView.findViewById(R.id.youtube_player);
		videoMgr.m_video_view = (VideoView) m_hostView.findViewById(R.id.video_view);
		videoMgr.m_video_view.setMediaController(null);
		picMgr.m_img_view = (ImageView) m_hostView.findViewById(R.id.img_view);

		audioMgr.initPlayer();
		videoMgr.initPlayer();
		picMgr.initPlayer();
	}

	public void initPlayer4Kinesiology(Activity hostActivity, Handler msgHandler) {
		this.m_hostView = hostActivity;
		this.m_msgHandler = msgHandler;

		BasePlayer.m_hostView = this.m_hostView;
		BasePlayer.m_msgHandler = this.m_msgHandler;

		videoMgr = new VideoPlayer(3);

		videoMgr.m_y_view = null;
		// This variant finds the YouTube player as a fragment and leaves m_y_view null.
		videoMgr.m_y_Fragment = (YouTubePlayerFragment)m_hostView.getFragmentManager().findFragmentById(R.id.youtube_player4kines);

		videoMgr.m_video_view = (VideoView) m_hostView.findViewById(R.id.video_view4kines);
		videoMgr.m_video_view.setMediaController(null);
		
		videoMgr.initPlayer();
		videoMgr.hidePlayView();
	}

	/**
	 * list_type uses the media-type numbers; clearing audio returns early and skips
	 * onUpdatePlayerState, which only deals with the video and picture views.
	 */
	public void onClearMediaList(int list_type) {
		if (list_type == 1) {
			BasePlayer.postEvent2UI(21, 0, "Clear Audio List");
			audioMgr.clear_media_list();
			m_msgHandler.removeMessages(2);
			return;
		}
		else if (list_type == 2) {
			BasePlayer.postEvent2UI(21, 0, "Clear Video List");
			videoMgr.clear_media_list();
			m_msgHandler.removeMessages(3);
		}
		else if (list_type == 4) {
			BasePlayer.postEvent2UI(21, 0, "Clear Pic List");
			picMgr.clear_media_list();
			m_msgHandler.removeMessages(4);
		}
		onUpdatePlayerState();
	}

	public void onPlayMessage(int list_type) {
		if (list_type == 1) {			
			audioMgr.onPlayNext();
		}
		else if (list_type == 2) {
			videoMgr.onPlayNext();			
		}
		else if (list_type == 4) {
			// Pictures are not advanced while the video player reports state 2; onStartPlayNewList
			// applies the same check.
			if (videoMgr.getPlayState() != 2) {
				picMgr.onPlayNext();			
			}
		}
		else {
			Log.e("GreenHouse","Unkonw media type");
		}	
	}

	public void onStartPlayNewList(int list_type) {
		if (list_type == 1) {
			// Like onClearMediaList, the audio branch returns without calling onUpdatePlayerState.
			audioMgr.sendPlayNextMsg();		
			BasePlayer.postEvent2UI(26, 0, null);
			return;
		}
		else if (list_type == 2) {
			videoMgr.sendPlayNextMsg();			
		}
		else if (list_type == 4) {
			if (videoMgr.getPlayState() != 2) {
				picMgr.sendPlayNextMsg();
			}			
		}
		onUpdatePlayerState();
	}

	/**
	 * When the video is in state 0 or 1 and the picture player is in state 2, the video view is
	 * hidden and the picture position is stepped back one before play-next is queued again, so the
	 * same picture is shown again. For example, m_next_media_pos 3 becomes 2. When the video is in
	 * state 2, the picture player is hidden and, if it is in state 2, stopped.
	 */
	public void onUpdatePlayerState() {
		//Update Play list view when switching video/image
		int pic_state = this.picMgr.getPlayState();
		int video_state = this.videoMgr.getPlayState();
		switch (video_state) {
		case 0 :
			if (pic_state == 0) {
				picMgr.hidePlayView();
				videoMgr.hidePlayView();
			} else if (pic_state == 1) {
				videoMgr.hidePlayView();
			} else if (pic_state == 2) {
				videoMgr.hidePlayView();
				if (picMgr.m_next_media_pos > 0) {
					picMgr.m_next_media_pos--;
				}
				// Pending picture messages are removed first so that only one play-next is queued.
				m_msgHandler.removeMessages(4);
				picMgr.sendPlayNextMsg();
			}
			break;
		case 2 :
			if (pic_state == 0) {
				picMgr.hidePlayView();
			} else if (pic_state == 1) {
				picMgr.hidePlayView();
			} else if (pic_state == 2) {
				picMgr.stop();
				picMgr.hidePlayView();
			}
			break;
		case 1 :
			if (pic_state == 1) {
				picMgr.hidePlayView();
				videoMgr.showPlayView();
			} else if (pic_state == 2) {
				videoMgr.hidePlayView();
				if (picMgr.m_next_media_pos > 0) {
					picMgr.m_next_media_pos--;
				}
				m_msgHandler.removeMessages(4);
				picMgr.sendPlayNextMsg();
			}
			break;
		}
	}

	public void pausePlay() {
		this.m_pausePlay = true;
	}

	/**
	 * Each player's next position is stepped back by one, but not below zero, so the interrupted
	 * item is picked again. Only the audio player is sent a play-next message here.
	 */
	public void resumePlay() {
		m_pausePlay = false;
		if (this.picMgr.m_next_media_pos > 0) {
			this.picMgr.m_next_media_pos--;
		}
		if (this.videoMgr.m_next_media_pos > 0) {
			this.videoMgr.m_next_media_pos--;
		}
		if (this.audioMgr.m_next_media_pos > 0) {
			this.audioMgr.m_next_media_pos--;
		}				
		audioMgr.sendPlayNextMsg();
		BasePlayer.postEvent2UI(26, 0, null);
	}

	public void setImg(Bitmap bitmap) {
		picMgr.setImg(bitmap);
	}
}
