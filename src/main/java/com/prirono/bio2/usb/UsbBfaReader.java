/*
 * openDevice reads the whole raw resource into memory and starts a daemon thread. The thread cuts
 * the recording into PACKET_LENGTH-byte packets, passes each to onBytesReceived on that thread,
 * and wraps to the start at the end. Timing follows a fixed schedule on System.nanoTime, so a slow
 * onBytesReceived is caught up on instead of drifting. close stops the loop by clearing running.
 */
package com.prirono.bio2.usb;

import android.content.Context;
import android.util.Log;

import com.prirono.bio2.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The demo source: plays the biosignal recording shipped as raw/bfa_demo (40-byte BFA packets) in
 * a loop, one packet every 1/60 s, through the packet parsing of BfaDeviceController, until close().
 */
public class UsbBfaReader extends BfaDeviceController {
    public static final int PACKET_LENGTH = 40;
    public static final int SAMPLES_PER_SECOND = 60;
    /**
     * Volatile so that the flag cleared by close on another thread is seen by the play loop.
     */
    public volatile boolean running;
    public Thread playThread;

    public UsbBfaReader(Context context, DeviceCallback callback) {
        super(context, callback);
    }

    @Override
    public void openDevice() {
        final byte[] recording;
        try {
            recording = readRecording();
        } catch (IOException e) {
            Log.e("UsbBfaReader", "Unable to read the demo recording", e);
            // A failed read is reported as no data, and no thread is started.
            callback.onNoData();
            return;
        }
        running = true;
        playThread = new Thread("bfa-demo") {
            @Override
            public void run() {
                long next = System.nanoTime();
                int offset = 0;
                while (running) {
                    // A new array per packet, so onBytesReceived may keep it without it being
                    // overwritten.
                    byte[] packet = new byte[PACKET_LENGTH];
                    System.arraycopy(recording, offset, packet, 0, PACKET_LENGTH);
                    onBytesReceived(packet);
                    // Wraps to 0 after the last packet: a 4000-byte recording gives 100 packets,
                    // then 4000 % 4000 = 0.
                    offset = (offset + PACKET_LENGTH) % recording.length;
                    // The deadline moves 16,666,666 ns per packet. The sleep is the remaining time
                    // in whole milliseconds, and when the loop is behind (wait <= 0) the next
                    // packet goes out without sleeping.
                    next += 1000000000L / SAMPLES_PER_SECOND;
                    long wait = (next - System.nanoTime()) / 1000000L;
                    if (wait > 0) {
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        };
        // A daemon thread does not keep the process alive if close is never called.
        playThread.setDaemon(true);
        playThread.start();
        // onConnected is reported on the caller's thread after the play thread has started, so
        // packets may already be flowing.
        callback.onConnected();
    }

    public final byte[] readRecording() throws IOException {
        InputStream in = context.getResources().openRawResource(R.raw.bfa_demo);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; finally closes the
            // stream even when read throws.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    @Override
    public void close() {
        running = false;
        super.close();
    }
}
