// Stand-in for the YouTube Android Player API (not served). It plays nothing: it reports to the
// listener as a player would, loading, loaded and started for an 11-character video id, and an
// error for anything else.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;

final class StandInPlayer implements YouTubePlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerStateChangeListener listener;

    static void initialize(final Provider provider, final OnInitializedListener listener) {
        final StandInPlayer player = new StandInPlayer();
        player.handler.post(new Runnable() {
            @Override
            public void run() {
                // Initialization always succeeds here, while the library can call
                // onInitializationFailure instead.
                listener.onInitializationSuccess(provider, player, false);
            }
        });
    }

    @Override
    public void loadVideo(final String videoId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (videoId == null || !videoId.matches("[a-zA-Z0-9_-]{11}")) {
                    listener.onError(ErrorReason.NOT_PLAYABLE);
                    return;
                }
                listener.onLoading();
                listener.onLoaded(videoId);
                // All three callbacks come in one posted step, and onVideoEnded and onAdStarted
                // are never called.
                listener.onVideoStarted();
            }
        });
    }

    @Override public void pause() { }
    @Override public void release() { listener = null; }
    @Override public void setPlayerStyle(PlayerStyle style) { }
    @Override public void setPlayerStateChangeListener(PlayerStateChangeListener listener) { this.listener = listener; }
}
