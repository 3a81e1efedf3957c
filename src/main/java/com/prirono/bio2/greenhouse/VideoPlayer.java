/*
 * Plays the current item either in a VideoView, when its media_type is 2, or through a YouTube
 * player otherwise. initPlayer must run before playback: it starts asynchronous YouTube
 * initialization through the view when present, else the fragment, and wires the VideoView
 * callbacks. m_y_player stays null until the success callback stores it. Both players post a UI
 * event and call setStopPlayTimer when playback starts, call sendPlayNextMsg when it ends and call
 * onPlayError when it fails. showPlayView and hidePlayView switch which surface is visible for
 * cur_play_item.
 */
package com.prirono.bio2.greenhouse;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.Timer;

public class VideoPlayer extends BasePlayer
{
    VideoView m_video_view = null;
    /**
     * initPlayer initializes m_y_view when it is non-null, otherwise m_y_Fragment; m_y_player is
     * filled only by the init success callback.
     */
    YouTubePlayerView  m_y_view = null;
    YouTubePlayer  m_y_player = null;
    YouTubePlayerFragment m_y_Fragment = null;
    public VideoPlayer(int player_type) {
        super.TYPE = "VIDEO";
        init(player_type);
    }

    @Override
    public void hidePlayView()
    {
        // Hides every video surface: the fragment is hidden in a committed transaction with fade
        // animations, while the plain view and the YouTube view are set GONE.
        m_video_view.setVisibility(View.GONE);
        BasePlayer.postEvent2UI(30,0, null);

        if(m_y_Fragment != null) {
            FragmentManager fm = m_hostView.getFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);

            fragmentTransaction.hide(m_y_Fragment);
            fragmentTransaction.commit();
        }
        if(m_y_view != null)
            m_y_view.setVisibility(View.GONE);
    }

    @Override
    public int initPlayer()
    {
        if(m_y_view != null)
            m_y_view.initialize("YOUR_YOUTUBE_API_KEY", m_youbube_OnInitListener);
        else
            m_y_Fragment.initialize("YOUR_YOUTUBE_API_KEY", m_youbube_OnInitListener);

        // A plain video starts only once preparation completes; then the UI is told which queue
        // position is playing and the stop timer is armed.
        m_video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                BasePlayer.postEvent2UI(21, 0, "Play video " + String.valueOf(m_next_media_pos));
                setStopPlayTimer();
            }
        });

        m_video_view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onPlayError();
                // Returning true marks the error handled, so MediaPlayer does not also invoke the
                // completion listener.
                return true;
            }
        });

        m_video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mPlayer) {
                // Completion is ignored when no item is current; otherwise the player is reset
                // before the next item is requested.
                if (cur_play_item == null) return;
                mPlayer.reset();
                sendPlayNextMsg();
            }
        });

        return 0;
    }

    // media type 2 is a plain video, anything else goes to the YouTube player
    @Override
    public void play() {
        if (cur_play_item.media_type == 2)
            play_video();
        else
            play_youtube_video();
    }

    public void play_video()
    {
        m_video_view.setVideoURI(Uri.parse(cur_play_item.play_url));
        m_video_view.start();
    }

    public void play_youtube_video() {
        // Before YouTube initialization succeeds, or after it fails, m_y_player is null and
        // nothing is loaded; play_url is passed to loadVideo as the video id.
        if(m_y_player != null)
        {
            try {
                m_y_player.loadVideo(cur_play_item.play_url);
            }
            catch(Exception e)
            {
                BasePlayer.postEvent2UI(21,0, "Play youtube " + String.valueOf(m_next_media_pos));
            }
        }
    }

    @Override
    public int releasePlayer() {
        stop();
        if(m_y_player != null)
            m_y_player.release();

        return 0;
    }

    @Override
    public void showPlayView()
    {
        // Hiding first leaves at most one surface visible. With no current item media_type
        // defaults to 2, so the VideoView is shown; type 3 posts event 20 with Color.BLACK and
        // shows the YouTube view or fragment; any other type, such as 1, leaves everything hidden.
        hidePlayView();
        int media_type = 2;

        if (cur_play_item != null)
            media_type = cur_play_item.media_type;

        if( media_type == 2)
            m_video_view.setVisibility(View.VISIBLE);
        else if (media_type == 3){
            BasePlayer.postEvent2UI(20,Color.BLACK, null);

            if(m_y_view != null)
                m_y_view.setVisibility(View.VISIBLE);

            if(m_y_Fragment != null)
            {
                FragmentManager fm = m_hostView.getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                fragmentTransaction.show(m_y_Fragment);
                fragmentTransaction.commit();
            }
        }
    }

    /*
     * Stops the plain video; the YouTube player is only paused.
     */
    @Override
    public void stop() {
        // The stop timer is cancelled so it cannot fire after playback ends; an exception from
        // either player is logged, not thrown.
        m_iVideoVol = 0;
        if(m_mediaStopTime != null)
            m_mediaStopTime.cancel();
        try {
            m_video_view.stopPlayback();
            if (m_y_player != null) {
                m_y_player.pause();
            }
        }
        catch (Exception e)
        {
            Log.e("PlayerManager", "Error while stop video:" + e.toString());
        }
    }
    YouTubePlayer.OnInitializedListener m_youbube_OnInitListener = new YouTubePlayer.OnInitializedListener() {
        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
            Log.e("PlayerManager","Youtube player failed with:" + provider);
            onPlayError();
            // Clearing the player makes later play_youtube_video calls do nothing.
            m_y_player = null;
        }
        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean restored) {
            m_y_player = player;
            // The chromeless style hides YouTube's controls; the state listener attached here
            // drives the timer and next-item flow.
            m_y_player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
            m_y_player.setPlayerStateChangeListener(m_youtube_playerStateChangeListener);
            BasePlayer.postEvent2UI(31, 3, null);
        }
    };
    YouTubePlayer.PlayerStateChangeListener m_youtube_playerStateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {
        @Override
        public void onAdStarted() {
        }
        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {
            Log.e("PlayerManager","Youtube player onError with:" + errorReason);
            onPlayError();
        }
        @Override
        public void onLoaded(String s) {
        }
        @Override
        public void onLoading() {
        }
        @Override
        public void onVideoEnded() {
            sendPlayNextMsg();
        }
        @Override
        public void onVideoStarted() {
            BasePlayer.postEvent2UI(21, 0, "Play youtube " + String.valueOf(m_next_media_pos));
            setStopPlayTimer();
        }
    };
}
