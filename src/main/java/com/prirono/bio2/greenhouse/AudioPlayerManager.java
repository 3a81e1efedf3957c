/*
 * Plays audio items from the shared play list: a URL goes through a MediaPlayer, and a play URL
 * beginning with "HZ=" becomes a sine tone built on a worker thread and streamed to an AudioTrack.
 * The base class calls play after it picks the item. play first calls stop, which resets the
 * MediaPlayer and stops any tone, so each item starts on a cleared player. The MediaPlayer
 * listeners set in initPlayer drive the rest: preparation starts playback and the length timer,
 * completion asks for the next item, and errors go through onPlayError. initPlayer must run before
 * play, stop or releasePlayer, since these use both players.
 */
package com.prirono.bio2.greenhouse;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.util.Log;

class AudioPlayerManager  extends BasePlayerManager {
    MediaPlayer m_audioPlayer=null;
    ToneGenerator m_tonePlayer =null;
    public AudioPlayerManager(int play_msg)
    {
        TYPE="AUDIO";
        init(play_msg);
    }
    @Override
    public int initPlayer() {
        m_tonePlayer=new ToneGenerator();
        m_audioPlayer=new MediaPlayer();
        m_audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                sendPlayNextMsg();
            }
        });
        m_audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onPlayError();
                // Returning true marks the error as handled, so the MediaPlayer does not also call
                // the completion listener, and the next item is requested only once, through
                // onPlayError.
                return true;
            }
        });
        m_audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // This runs only when the asynchronous prepare started in play has finished, so
                // the stop timer counts the item's length from the start of sound rather than from
                // the request.
                m_audioPlayer.start();
                postEvent2UI(21,0, "Now play audio " + String.valueOf(m_next_media_pos));
                setStopPlayTimer();
            }
        });
        return 0;
    }

    @Override
    public int releasePlayer() {
        stop();
        m_audioPlayer.release();
        return 0;
    }

    @Override
    protected void hidePlayView() {

    }

    @Override
    protected void showPlayView() {

    }

    @Override
    public void play() {
        stop();
        // Set after stop, because stop zeroes this shared audio level.
        m_iAudioVol = cur_play_item.volume_level;
        // "HZ=<frequency>" items are played as a generated tone
        if(cur_play_item.play_url.startsWith("HZ=")){
            m_tonePlayer.play();
            return;
        }
        try {
            // setDataSource is only allowed on a reset player, which the stop call above ensures;
            // a bad URL throws here and the item is marked failed.
            m_audioPlayer.setDataSource(cur_play_item.play_url);
            m_audioPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG,"Failed to play audio, play next",e);
            onPlayError();
        }
    }
    protected void stop() {
        m_iAudioVol = 0;
        if(m_mediaStopTime!=null){
            m_mediaStopTime.cancel();
        }
        m_tonePlayer.stop();
        // reset returns the MediaPlayer to its idle state and drops the old data source, so the
        // next play can set a new one.
        m_audioPlayer.reset();
    }
    /**
     * Builds a sine tone at the frequency given in the play URL and writes it from its own thread,
     * one second per block (44100 16-bit mono samples, 88200 bytes); m_bStop is volatile so that
     * loop sees a stop() made from another thread.
     */
    class ToneGenerator{
        int sampleRate =44100;
        final int duration = 1; // seconds
        double[] sample=null;
        byte[] generatedSnd=null;
        float m_freq=400;
        Thread m_PlayThread = null;
        volatile boolean m_bStop =false;
        AudioTrack m_audioTrack =null;
        double m_ph=0.0;

        synchronized void stop()
        {
            m_bStop =true;
            if(m_PlayThread!=null){
                try{
                    // The flag ends the loop at its next check; interrupt and join then wait for
                    // the thread to finish its current write, so the track is not released while
                    // that thread still writes to it. Exceptions from join are ignored.
                    m_PlayThread.interrupt();
                    m_PlayThread.join();
                    m_PlayThread =null;
                }catch (Exception e){

                }
            }
            if(m_audioTrack!=null) {
                m_audioTrack.stop();
                m_audioTrack.release();
                m_audioTrack =null;
            }

        }
        synchronized void play()
        {
            // Clears the flag that stop set, so a new tone can run after an earlier one was
            // stopped.
            m_bStop =false;
            m_ph=0;

            m_PlayThread =new Thread(){
                @Override
                public void run() {
                    try {
                        setStopPlayTimer();
                        // play_length is in seconds and each loop pass writes one second, so a
                        // length of 5 gives five blocks and a length of 0 writes nothing.
                        int duration=cur_play_item.play_length;
                        // For "HZ=440" the parsed frequency is 440.0; a value that is not a number
                        // throws, and the catch below reports the failure.
                        m_freq= Float.parseFloat(cur_play_item.play_url.replace("HZ=",""));
                        // A buffer of sampleRate*2 bytes holds one second of mono 16-bit audio.
                        m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, (int) sampleRate * 2,
                                AudioTrack.MODE_STREAM);
                        int i=0;
                        // one block of one second per iteration
                        while(!m_bStop && duration > 0) {
                            duration--;
                            genToneSin(i++);
                            m_audioTrack.write(generatedSnd, 0, generatedSnd.length);
                            // Playback starts only after the first block is queued, so the track
                            // does not start on an empty buffer.
                            if (i == 1) {
                                m_audioTrack.play();
                            }
                        }
                    }catch (Exception e)
                    {
                        Log.e(TAG,e.toString());
                        onPlayError();
                    } catch (OutOfMemoryError e){
                        Log.e(TAG,e.toString());
                        onPlayError();
                    }
                }
            };
            m_PlayThread.start();
        }
        void genToneSin(int bolck_index) {

            sample = new double[sampleRate];

// fill out the array
            for (int i = 0; i < sampleRate; ++i) {
                // The sample index keeps counting across blocks (block 1 begins at 44100), so the
                // phase carries on and the wave stays continuous where two blocks join.
                sample[i] = Math.sin(2 * Math.PI *(bolck_index*sampleRate+i) * m_freq / sampleRate);
            }

// convert to 16 bit pcm sound array
            generatedSnd = new byte[2 * sampleRate];

// assumes that the peak value is 16 bits
            {
                int idx = 0;
                for (final double dVal : sample) {
                    // Values from -1 to 1 scaled by 32759 stay inside the short range; each short
                    // is stored low byte first, the little-endian order that 16-bit PCM uses.
                    final short val = (short) (dVal * 32759.0);
                    generatedSnd[idx++] = (byte) (val & 0x00ff);
                    generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
                }
            }

        }
        void genToneSquare(int bolck_index) {
            int max = (int) (32767);
            int i=0;
            sample = new double[sampleRate];

// fill out the array
            double dt = 2 * Math.PI * m_freq / sampleRate;
            for (i = 0; i < sampleRate; ++i) {
                double s=10000*Math.sin(m_ph);
                if(s>0){
                    sample[i]=max*1.0;
                }
                if(s<0) {
                    sample[i]=-max*1.0;
                }
                m_ph += dt;
            }

// convert to 16 bit pcm sound array
            generatedSnd = new byte[2 * sampleRate];

// assumes that the peak value is 16 bits
            {
                int idx = 0;
                for (final double dVal : sample) {
                    final short val = (short) (dVal );
                    generatedSnd[idx++] = (byte) (val & 0x00ff);
                    generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
                }
            }

        }
    };

}
