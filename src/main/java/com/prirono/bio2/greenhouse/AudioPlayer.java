/*
 * Plays audio items either through a MediaPlayer or, for URLs starting with HZ=, as a sine tone
 * generated on a background thread and written to an AudioTrack. initPlayer must run before play
 * or stop, because both use the two players it creates. play always stops the previous sound
 * first, and each path arms the base class stop timer once playback begins. Normal completion,
 * errors and that timer all move on by posting the play-next message.
 */
package com.prirono.bio2.greenhouse;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.Log;

public class AudioPlayer extends BasePlayer
{
	MediaPlayer m_audioPlayer = null;
	TonePlayer m_tonePlayer = null;

	public AudioPlayer(int play_msg) {
		TYPE = "AUDIO";
		init(play_msg);
	}

	@Override
	public int initPlayer() {
		m_tonePlayer = new TonePlayer();
		m_audioPlayer = new MediaPlayer();

		// Set listener to play next media
		m_audioPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				sendPlayNextMsg();
			}
		});
		// Set Error Listenner for Play Failed
		m_audioPlayer.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				onPlayError();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener and the next item is requested once, through onPlayError.
				return true;
			}
		});
		m_audioPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback starts only after asynchronous preparation finishes, and the
				// play_length timer is armed here so the time counts from real playback rather
				// than from the request.
				m_audioPlayer.start();
				postEvent2UI(21, 0,
						"Now play audio " + m_next_media_pos);
				setStopPlayTimer();
			}
		});
		return 0;
	}

	@Override
	public void play() {
		// Stop audio in playing
		stop();
		// make audio play in specific volume
		m_iAudioVol = cur_play_item.volume_level;
		if (cur_play_item.play_url.startsWith("HZ=")) {
			// init tone play
			m_tonePlayer.play();
		} else {
			try {
				// setDataSource is only allowed on an idle MediaPlayer; the stop call above resets
				// it, so a second play works without creating a new player.
				m_audioPlayer.setDataSource(cur_play_item.play_url);
				m_audioPlayer.prepareAsync();
			} catch (Exception e) {
				Log.e(TAG, "Failed to play audio, play next", e);
				onPlayError();
			}
		}

	}

	@Override
	public void stop() {
		// Cleared so a stopped audio player no longer raises the shared maximum in adjustVolume;
		// play sets it again right after its own stop call.
		m_iAudioVol = 0;
		if (m_mediaStopTime != null)
			m_mediaStopTime.cancel();
		// The tone thread is joined before the MediaPlayer is reset, so neither source is still
		// sounding when stop returns.
		m_tonePlayer.stop();
		m_audioPlayer.reset();
	}

	@Override
	public int releasePlayer() {
		stop();
		m_audioPlayer.release();
		return 0;
	}

	public class TonePlayer {
		final int duration = 1;// 1 second
		/**
		 * Also the sample count of each generated buffer, so one buffer is one second: 44100
		 * samples, or 88200 bytes of 16-bit mono PCM.
		 */
		int sampleRate = 44100;// rate of sample sound
		double sample[] = null;
		byte generatedSnd[] = null;

		float m_freq = 400;
		public TonePlayer() {
		}

		/**
		 * szKB is the index of the second being generated, and it offsets the sample index so the
		 * phase runs on across buffers: with szKB 1 the first index is 44100, exactly where buffer
		 * 0 ended.
		 */
		public void genToneSin(int szKB) {
			// fill out the array
			sample = new double[sampleRate];
			int idx = 0;
			for (int i = 0; i < sampleRate; ++i) {
				sample[idx++] = Math.sin((szKB * sampleRate + i)
						* (2 * Math.PI) * m_freq / sampleRate);
			}
			// convert to 16 bit pcm sound array
			// assumes the sample buffer is normalised.
			generatedSnd = new byte[2 * sampleRate];
			idx = 0;
			for (double dVal : sample) {
				// scale to maximum amplitude
				double scaled = (dVal * 32759);
				// The cast truncates toward zero, and 32759 keeps the peak inside the short range.
				final short val = (short) (scaled);
				// in 16 bit wav PCM, first byte is the low order byte
				generatedSnd[idx++] = (byte) (val & 0x00ff);
				// The mask is applied to an int, so a negative sample such as -2 (0xFFFE) gives
				// low byte 0xFE and high byte 0xFF.
				generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
			}
		}

		double m_ph = 0.0;
		public void genToneSquare(int szKB) {
			sample = new double[sampleRate];
			final double PI = Math.atan(1);
			double w = 8 * PI;
			for (int i = 0; i < sampleRate; ++i) {
				double gtone = 10000 * Math.sin(m_ph);
				if (gtone > 0) {
					sample[i] = 32767;
				}
				if (gtone < 0) {
					sample[i] = -32767;
				}
				m_ph += (m_freq * w / sampleRate);
			}
			// convert to 16 bit pcm sound array
			generatedSnd = new byte[2 * sampleRate];
			int idx = 0;
			for (double dVal : sample) {
				double scaled = (dVal * 1);
				final short val = (short) (scaled);
				// in 16 bit wav PCM, first byte is the low order byte
				generatedSnd[idx++] = (byte) (val & 0x00ff);
				generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
			}
		}

		Thread m_PlayThread = null;
		/**
		 * Read by the play thread on each loop pass; volatile so that a stop from another thread
		 * is seen.
		 */
		volatile boolean m_bStop = false;
		AudioTrack m_audioTrack = null;
		/**
		 * Parses the frequency from the URL, so "HZ=440" gives 440.0, then writes one-second
		 * buffers on a new thread until play_length runs out or stop sets the flag. A bad number
		 * ends in onPlayError.
		 */
		public synchronized void play() {
			m_bStop = false;
			m_ph = 0;
			m_PlayThread = new Thread() {
				public void run() {
					try {
						setStopPlayTimer();
						// convert freq to float
						m_freq = Float.parseFloat(cur_play_item.play_url
								.replace("HZ=", ""));
						int play_time = cur_play_item.play_length;
						m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
								sampleRate, AudioFormat.CHANNEL_OUT_MONO,
								AudioFormat.ENCODING_PCM_16BIT, 2 * sampleRate,
								AudioTrack.MODE_STREAM);

						int szKB = 0;
						// play_time counts seconds: a play_length of 3 writes three buffers, while
						// 0 or less writes none and the track never starts.
						while (m_bStop == false && play_time-- > 0) {
							genToneSin(szKB);
							// In stream mode write blocks while the one-second track buffer is
							// full, so once play starts the loop is paced by playback.
							m_audioTrack.write(generatedSnd, 0,
									generatedSnd.length);
							// play immediately
							if (++szKB == 1)
								m_audioTrack.play();
						}
					} catch (Exception err) {
						Log.e(TAG, err.toString());
						onPlayError();
					} catch (OutOfMemoryError err) {
						Log.e(TAG, err.toString());
						onPlayError();
					}
				}
			};
			m_PlayThread.start();
		}

		/**
		 * The thread is interrupted and joined before the AudioTrack is stopped and released, so
		 * it has finished writing when the track goes away.
		 */
		public synchronized void stop() {
			m_bStop = true;
			if (m_PlayThread != null) {
				try {
					m_PlayThread.interrupt();
					m_PlayThread.join();
					m_PlayThread = null;
				} catch (Exception err) {
				}
			}
			if (m_audioTrack != null) {
				m_audioTrack.stop();
				m_audioTrack.release();
				m_audioTrack = null;
			}
		}
	};

	@Override
	public void showPlayView() {
	}

	@Override
	public void hidePlayView() {
	}
}
