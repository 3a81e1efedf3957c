/*
 * Plays video items either from a URL in a VideoView (media type 2) or by ID in a YouTube player
 * (all other types), and switches which of the two views is shown. initPlayer starts YouTube
 * initialization and sets the VideoView listeners; when initialization succeeds, the player is
 * stored and given the state listener. For both players, the start of playback posts a status
 * message and starts the stop timer, the end of the video requests the next item, and errors go
 * through onPlayError. Until YouTube initialization succeeds, play_youtube_video does nothing.
 */
package com.prirono.bio2.greenhouse;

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

class VideoPlayerManager extends BasePlayerManager {
    VideoView m_video_view=null;
    YouTubePlayerView m_y_view=null;
    YouTubePlayer m_y_player=null;
    YouTubePlayerFragment m_y_Fragment =null;

    YouTubePlayer.OnInitializedListener m_youbube_OnInitListener =new YouTubePlayer.OnInitializedListener(){

        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                            YouTubePlayer player, boolean wasRestored) {
            m_y_player = player;
            // Chromeless hides the player's own controls; the state listener supplies the start,
            // end and error callbacks that move through the play list.
            m_y_player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
            m_y_player.setPlayerStateChangeListener(m_youtube_playerStateChangeListener);
            postEvent2UI(31,3,null);

        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider,
                                            YouTubeInitializationResult errorReason) {
            Log.e(TAG,"Youtube player failed with:"+provider);
            onPlayError();
            // Left null, so later YouTube items and releasePlayer skip the player.
            m_y_player = null;
        }
    };
    YouTubePlayer.PlayerStateChangeListener m_youtube_playerStateChangeListener=new YouTubePlayer.PlayerStateChangeListener() {
        @Override
        public void onLoading() {
        }

        @Override
        public void onLoaded(String arg0) {
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason arg0) {
            Log.e(TAG,"Youtube player onError with:"+arg0);
            onPlayError();
        }

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onVideoStarted() {
            postEvent2UI(21,0, "Play youtube "+String.valueOf(m_next_media_pos));
            // The timer starts only when the video really starts, so loading time does not count
            // against play_length.
            setStopPlayTimer();
        }

        @Override
        public void onVideoEnded() {
            sendPlayNextMsg();
        }

    };
    public VideoPlayerManager(int play_msg){
        TYPE="VIDEO";
        init(play_msg);
    }
    @Override
    public int initPlayer() {
        // Uses the player view when one is set, and the fragment otherwise.
        if(m_y_view!=null) {
            m_y_view.initialize("YOUR_YOUTUBE_API_KEY", m_youbube_OnInitListener);
        }else{
            m_y_Fragment.initialize("YOUR_YOUTUBE_API_KEY", m_youbube_OnInitListener);
        }
        m_video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                postEvent2UI(21,0, "Play video "+String.valueOf(m_next_media_pos));
                setStopPlayTimer();
            }
        });
        m_video_view.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onPlayError();
                return true;
            }
        });
        m_video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A completion that arrives after the list was cleared is ignored, so it does not
                // start another item.
                if(cur_play_item==null){
                    return;
                }
                mp.reset();
                sendPlayNextMsg();
            }
        });
        return 0;
    }
    void play_video(){
        m_video_view.setVideoURI(Uri.parse(cur_play_item.play_url));
        m_video_view.start();

    }
    void play_youtube_video() {
        if(m_y_player==null){
            return;
        }
        try {
            // loadVideo takes the YouTube video ID stored in play_url and starts playing once the
            // video is loaded.
            m_y_player.loadVideo(cur_play_item.play_url);
        }catch (Exception e)
        {
            postEvent2UI(21,0, "Play youtube "+String.valueOf(m_next_media_pos));
        }
    }

    @Override
    public int releasePlayer() {
        stop();
        if(m_y_player!=null) {
            m_y_player.release();
        }
        return 0;
    }

    @Override
    public void play() {
        if(cur_play_item.media_type==2) {
            play_video();
        }else{
            play_youtube_video();
        }
    }

    @Override
    protected void stop() {
        // Zeroing the stored video level means adjustVolume stops counting a video that is no
        // longer playing; the YouTube player is only paused, so it can load the next video.
        m_iVideoVol=0;
        if(m_mediaStopTime!=null){
            m_mediaStopTime.cancel();
        }
        try {
            m_video_view.stopPlayback();
            if (m_y_player != null) {
                m_y_player.pause();
            }
        }catch (Exception e)
        {
            Log.e(TAG,"Error while stop video:"+e.toString());
        }
    }

    @Override
    public void hidePlayView() {
        m_video_view.setVisibility(View.GONE);
        postEvent2UI(30,0,null);
        if(m_y_Fragment !=null) {
            FragmentTransaction transaction = m_hostView.getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            transaction.hide(m_y_Fragment);
            transaction.commit();
        }

        if(m_y_view!=null){
            m_y_view.setVisibility(View.GONE);
        }
    }

    @Override
    public void showPlayView() {
        // All views are hidden first, so only the view for the new item ends up visible; with no
        // current item, the plain video view is shown.
        hidePlayView();
        int media_type =2;
        if(cur_play_item!=null){
            media_type=cur_play_item.media_type;
        }
        // 2: plain video, 3: youtube video
        switch (media_type){
            case 2:
                m_video_view.setVisibility(View.VISIBLE);
                break;
            case 3:
                postEvent2UI(20,Color.BLACK,null);
                if(m_y_view!=null){
                    m_y_view.setVisibility(View.VISIBLE);
                }
                if(m_y_Fragment !=null) {
                    // The fragment is shown through a transaction with a fade, matching the hide
                    // in hidePlayView.
                    FragmentTransaction transaction = m_hostView.getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                    transaction.show(m_y_Fragment);
                    transaction.commit();
                }
                break;
            default:
                break;
        }
    }

}
