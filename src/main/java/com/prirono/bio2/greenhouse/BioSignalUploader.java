/*
 * Takes per-sample readings from a USB biosignal device through the DeviceCallback methods,
 * buffers 60 samples per channel, and sends each full buffer as one batch. Batches go either as
 * protocol messages through a socket writer task or as formatted strings through an upload
 * executor. The BVP channel is rescaled on every sample by a running dynamic-range tracker before
 * buffering, while the other channels are averaged down in groups when the buffer fills. start
 * must run first: it stores the Context used for broadcasts, resets the tracker, creates the
 * transports and opens the device; stop ends socket sending and closes the device and transport.
 * Outside loop mode, a missing device is retried on a five-second timer, and hardware connect and
 * disconnect events are broadcast to the rest of the app.
 */
package com.prirono.bio2.greenhouse;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.prirono.bio2.model.SessionEventType;
import com.prirono.bio2.usb.BfaDeviceController;
import com.prirono.bio2.usb.UsbBfaReader;

import app.localserver.DeviceRegistrar;
import app.localserver.SocketWriterTask;
import app.localserver.TaskExecutor;
import app.protocol.ProtocolMessage;
import app.state.AppState;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Collects biosignal data and uploads it.
 */
public class BioSignalUploader implements BfaDeviceController.DeviceCallback {

	/**
	 * When true, processRawBvp drops a sample whose analysis window is flat (max minus min below
	 * 2) before that sample is stored.
	 */
	private boolean server = true;
	
	/**
	 * Samples held per channel before a batch is sent; updateGraph fills each buffer at _posInData
	 * and flushes when the index reaches this length.
	 */
	private static final int ONE_MINUTE_DATA_LEN = 60;
	/**
	 * Output lengths for compressData: with 60 input samples, a count of 10 averages groups of 6,
	 * and the temperature count of 5 averages groups of 12.
	 */
	private static final int BPHEG_VALUES_PER_SECOND_COUNT = 10;
	private static final int GSR_VALUES_PER_SECOND_COUNT = 10;
	private static final int RESP_VALUES_PER_SECOND_COUNT = 10;
	private static final int RESP2_VALUES_PER_SECOND_COUNT = 10;
	private static final int PRESSURE_VALUES_PER_SECOND_COUNT = 10;
	private static final int TEMP_VALUES_PER_SECOND_COUNT = 5;
	private static final int NO_FINGER_NOISE_LEVEL = 2;


	/**
	 * _rawBvp holds the unscaled BVP input and _bvp the 2..100 value from processRawBvp; both are
	 * sent at full length, without compressData.
	 */
	private short _rawBvp[] = new short[ONE_MINUTE_DATA_LEN];
	private short _bvp[] = new short[ONE_MINUTE_DATA_LEN];
	private int _gsr[] = new int[ONE_MINUTE_DATA_LEN];
	private int _resp[] = new int[ONE_MINUTE_DATA_LEN];
	private int _resp2[] = new int[ONE_MINUTE_DATA_LEN];
	private int _bpheg[] = new int[ONE_MINUTE_DATA_LEN];
	private int _pressure[] = new int[ONE_MINUTE_DATA_LEN];
	private int _pressure2[] = new int[ONE_MINUTE_DATA_LEN];
    private int _pressure3[] = new int[ONE_MINUTE_DATA_LEN];
	private int _temp[] = new int[ONE_MINUTE_DATA_LEN];
	
	/**
	 * Shared write index into every buffer above; it is reset to 0 only after a batch is flushed.
	 */
	private int _posInData = 0;

	// Dynamic range config
    private int _dynamicOldBVP;
    /**
     * _dynamicOldRawBVP and _dynamicOldBVP remember the previous raw input and scaled output, so
     * each new scaled value can be kept moving in the same direction as the raw signal.
     */
    private int _dynamicOldRawBVP;
    /**
     * Becomes true once 180 samples have filled the window; from then on the whole window is
     * analysed on every sample.
     */
    private boolean _dynRangeReady;
    /**
     * Next write slot in _dynRangeValues, wrapping to 0 at 180.
     */
    private int _dynRabgePos;
    /**
     * Running offset subtracted from raw BVP, moved 1 unit per analysed sample toward the window
     * minimum minus 100; start sets it to 1400.
     */
    private int _dynamicSubstructor;
    /**
     * Running scale divisor, moved 0.1 per analysed sample toward (max + 100 - offset) / 100;
     * start sets it to 10.
     */
    private float _dynamicDivider;
    /**
     * Ring buffer for the range window; only the first 180 of its 301 slots are written.
     */
    private int _dynRangeValues[] = new int[300+1];

    /**
     * Static, so shared by all instances; holds the device timestamp of the last flushed sample.
     */
    private static long lastTimeStamp = 0;
   
    private long startedTime;
    /**
     * Created in start only when a server host and port are set; while it is null, batches go
     * through uploadExecutor instead.
     */
    private SocketWriterTask tcpSocketTask = null;
    private BfaDeviceController deviceController;
    private TaskExecutor uploadExecutor;
    private Runnable runnable;
    /**
     * While true, completed batches are not enqueued on the socket path; start clears it before
     * opening the device.
     */
    private boolean _sessionStopped = true;
    Context m_ctx = null;
    /**
     * One-shot retry timer; retrying, connecting and stopping each cancel the pending one first.
     */
    Timer m_reconnectTimer = null;
    /**
     * Limits the hardware-not-connected broadcast from startUsbController to one per detach;
     * onDetached re-arms it.
     */
    boolean m_bShowWarningDlg = true;

    /**
     * Averages consecutive groups of input values into a new array of length_of_new_array values
     */
	private static short[] compressData(int input[], int length_of_new_array) {
		// Group size: 60 inputs into 10 outputs averages groups of 6. Entries beyond
		// length_of_new_array times the group size are ignored, and integer division truncates
		// each mean.
		int amount_of_items_to_keep = input.length / length_of_new_array;
		short filteredData[] = new short[length_of_new_array];
		for(int i = 0; i < filteredData.length; i++) {
			int averageValue = 0;
			for(int j = 0; j < amount_of_items_to_keep; j++) {
				averageValue += input[j + i*amount_of_items_to_keep];	
			}
			
			averageValue /= amount_of_items_to_keep;
			
			// The cast to short keeps only the low 16 bits of the mean.
			filteredData[i] = (short) averageValue;
		}
	
		return filteredData;
	}

    /**
     * Returns the largest of the first data_length entries; data[0] is read even when data_length
     * is 0, so the array must not be empty.
     */
    private static int maxElement(int[] data, int data_length) {

        if (data_length < 0)
            return 0;

        int max_value = data[0];
        for(int i=1; i<data_length; i++)
            if (data[i] > max_value)
                max_value = data[i];

        return max_value;
    }

    /**
     * Counterpart of maxElement that returns the smallest of the first data_length entries.
     */
    private static int minElement(int[] data, int data_length) {

        if (data_length < 0)
            return 0;

        int min_value = data[0];
        for(int i=1; i<data_length; i++)
            if (data[i] < min_value)
                min_value = data[i];

        return min_value;
    }

	/**
	 * Dynamic range calculator
	 */
	private void processRawBvp(int raw_value)
	{
		// fill data buffer for edge (max, min) extraction
        _dynRangeValues[_dynRabgePos] = raw_value;
        _dynRabgePos++;
        // The window is 300/5*3 = 180 samples; after the first full pass the position wraps and
        // the oldest entries are overwritten.
        if (_dynRabgePos >= 300/5*3)  // data window for analyze can not be zeros
        {
            _dynRangeReady = true;
            _dynRabgePos = 0;
        }


        // analyze minimum and maximum over the filled window
        if (_dynRangeReady || _dynRabgePos >= 300/5*2)  // data window for analyze can not be zeros
        {
            // Analysis starts once 120 samples (300/5*2) exist; before the first wrap only entries
            // below _dynRabgePos - 1 are scanned, and afterwards the first 179 entries of the
            // window.
            int length_idx = _dynRabgePos-1;
            if (_dynRangeReady)
                length_idx = 300/5*3-1;

            int min_value = minElement(_dynRangeValues, length_idx);
            int max_value = maxElement(_dynRangeValues, length_idx);

            // A flat window returns here, before the raw and scaled values are written to _rawBvp
            // and _bvp, so that buffer slot keeps its earlier content.
            if ((max_value - min_value < 2) && server) {
                return;
            }
            // The offset follows min - 100 by one unit per sample: a window min of 1600 with
            // offset 1400 gives 1500 > 1400, so the offset becomes 1401.
            int min_value_prop = (min_value - 100);
            if (min_value_prop > _dynamicSubstructor)
            {
                _dynamicSubstructor++;
            }
            else if (min_value_prop < _dynamicSubstructor)
            {
                _dynamicSubstructor--;
            }

            // The divisor follows (max + 100 - offset) / 100 by 0.1 per sample: max 1800 with
            // offset 1401 gives 4.99, below 10, so the divisor drops to 9.9.
            float  max_value_prop = (max_value+100-_dynamicSubstructor)/100.0f;
            if (max_value_prop > _dynamicDivider)
            {
                _dynamicDivider+=0.1;
            }
            else if (max_value_prop < _dynamicDivider)
            {
                _dynamicDivider-=0.1;
            }

        }


        final int MIN_LEVEL_BVP = 2, MAX_LEVEL_BVP = 100;
        // The scaled value is (raw - offset) / divisor: raw 1700, offset 1500 and divisor 4 give
        // 50.
        float p_raw = (((float)raw_value))/_dynamicDivider;
        p_raw -= _dynamicSubstructor/_dynamicDivider;
        int new_bvp = (int)(p_raw);
        // If the scaled value moves against the raw change, it is replaced by a one-step move from
        // the previous output in the raw direction; an unchanged raw value repeats the previous
        // output.
        if (_dynamicOldRawBVP > raw_value) {
            if (_dynamicOldBVP < new_bvp) {
                new_bvp = _dynamicOldBVP - 1;
            }
        } else if (_dynamicOldRawBVP < raw_value) {
            if (_dynamicOldBVP > new_bvp) {
                new_bvp = _dynamicOldBVP + 1;
            }
        } else {
            new_bvp = _dynamicOldBVP;
        }


        // Clamping to 2..100 keeps the value inside the single byte per sample used by the string
        // upload path.
        if (new_bvp < MIN_LEVEL_BVP) {
            new_bvp = MIN_LEVEL_BVP;
        }
        if (new_bvp > MAX_LEVEL_BVP) {
            new_bvp = MAX_LEVEL_BVP;
        }


        _dynamicOldRawBVP = raw_value;
        _dynamicOldBVP = new_bvp;

        // Written at the current _posInData; updateGraph advances the index after this call
        // returns.
        _rawBvp[_posInData] = (short)(raw_value);
        _bvp[_posInData] = (short)(new_bvp);

	}

	/**
	 * Cancels any pending retry, then opens a reader for the current mode. In loop mode a
	 * UsbBfaReader is opened only when existAdaptiveUsb is false, and no retry is scheduled.
	 * Otherwise, with no adaptive device present, it broadcasts not-connected at most once and
	 * schedules another attempt in 5 seconds, so attempts repeat until the device appears; on
	 * retries this runs on the Timer thread.
	 */
	private void startUsbController() {
	    if (m_reconnectTimer != null) {
            m_reconnectTimer.cancel();
        }
        if (AppState.loopEnabled) {
            if (!BfaDeviceController.existAdaptiveUsb(m_ctx)) {
                deviceController = new UsbBfaReader(m_ctx, this);
                deviceController.openDevice();
            }
        } else {
            if (!BfaDeviceController.existAdaptiveUsb(m_ctx)) {
                if (m_bShowWarningDlg) {
                    m_bShowWarningDlg = false;
                    sendEvent2Server(SessionEventType.BIO_HARDWARE_NOT_CONNECTED, "Hardware not connected");
                }
                reconnectDevice();
            } else {
                deviceController = new BfaDeviceController(m_ctx, this);
                deviceController.openDevice();
            }
        }
    }

    /**
     * Stores one sample of every channel at _posInData; on the 60th sample it averages the slower
     * channels, sends the batch and restarts at index 0.
     */
    private void updateGraph(final int bvp, final int gsr, int resp, int resp2, final int bpheg, int pressure, int pressure2, int pressure3, final int temp, final long thisTimeStampMs)
	{
        processRawBvp(bvp);
		_gsr[_posInData] = gsr;
		_resp[_posInData] = resp;
		_resp2[_posInData] = resp2;
		_bpheg[_posInData] = bpheg;
		_pressure[_posInData] = pressure;
		_pressure2[_posInData] = pressure2;
		_pressure3[_posInData] = pressure3;
		_temp[_posInData] = temp;

		_posInData++;

		if(_posInData == ONE_MINUTE_DATA_LEN)
		{
		    // lastTimeStamp takes the device time of the 60th sample, which both send paths use
		    // for the elapsed time.
		    lastTimeStamp = thisTimeStampMs;
			// Every second an average should be calculated

			short g_gsr[] = compressData(_gsr, GSR_VALUES_PER_SECOND_COUNT);
			short g_resp[] = compressData(_resp, RESP_VALUES_PER_SECOND_COUNT);
			short g_resp2[] = compressData(_resp2, RESP2_VALUES_PER_SECOND_COUNT);
			short g_bpheg[] = compressData(_bpheg, BPHEG_VALUES_PER_SECOND_COUNT);
            short g_pressure[] = compressData(_pressure, PRESSURE_VALUES_PER_SECOND_COUNT);
            short g_pressure2[] = compressData(_pressure2, PRESSURE_VALUES_PER_SECOND_COUNT);
            short g_pressure3[] = compressData(_pressure3, PRESSURE_VALUES_PER_SECOND_COUNT);
            short g_temp[] = compressData(_temp, TEMP_VALUES_PER_SECOND_COUNT);


            // elapsed is the last sample's device timestamp minus the wall-clock time recorded in
            // start.
            long elapsed = lastTimeStamp-startedTime;
            // Socket path: eight messages per batch, with each of the three pressure channels in
            // its own message; nothing is enqueued after stop.
            if ( tcpSocketTask != null ) {
                        if (!_sessionStopped) {
                            tcpSocketTask.enqueue(ProtocolMessage.createBvpMessage(_bvp, _rawBvp, elapsed));
                            tcpSocketTask.enqueue(ProtocolMessage.createTgsrMessage(g_gsr, elapsed));
                            tcpSocketTask.enqueue(ProtocolMessage.createTtempMessage(g_temp, elapsed));
                            tcpSocketTask.enqueue(ProtocolMessage.createTrespMessage(g_resp, g_resp2, elapsed));
                            tcpSocketTask.enqueue(ProtocolMessage.createBphegMessage(g_bpheg, elapsed));
                            tcpSocketTask.enqueue(ProtocolMessage.createPresMessage(g_pressure, elapsed));
                            tcpSocketTask.enqueue(ProtocolMessage.createPresMessage(g_pressure2, elapsed));
                            tcpSocketTask.enqueue(ProtocolMessage.createPresMessage(g_pressure3, elapsed));
                        }
            } else {
                            // String path: each scaled BVP value becomes one char from its low
                            // byte, and gsr, resp and temp become comma-separated five-digit
                            // zero-padded numbers; resp2, bpheg and pressure are not included.
                            StringBuilder strBvpData = new StringBuilder();
                            for (int i = 0, tot = _bvp.length; i < tot; i++) strBvpData.append((char) (_bvp[i] & 0xFF));
                            StringBuilder strGsrData = new StringBuilder();
                            for (int i = 0, tot = g_gsr.length; i < tot; i++) {
                                if (i > 0) strGsrData.append(',');
                                strGsrData.append(String.format(Locale.US, "%05d", g_gsr[i]));
                            }
                            StringBuilder strRespData = new StringBuilder();
                            for (int i = 0, tot = g_resp.length; i < tot; i++) {
                                if (i > 0) strRespData.append(',');
                                strRespData.append(String.format(Locale.US, "%05d", g_resp[i]));
                            }
                            StringBuilder strTempData = new StringBuilder();
                            for (int i = 0, tot = g_temp.length; i < tot; i++) {
                                if (i > 0) strTempData.append(',');
                                strTempData.append(String.format(Locale.US, "%05d", g_temp[i]));
                            }

                            uploadDataToServer(strBvpData.toString(), strTempData.toString(), strGsrData.toString(), strRespData.toString(), String.valueOf(lastTimeStamp - startedTime));
                    }

			// Reset after either path, so the next sample starts a new batch even when the socket
			// path sent nothing.
			_posInData = 0;
		}

	}
	
	private void uploadDataToServer(final String bvp, final String temp, final String gsr, final String resp, final String timeFromStart) {

		// Hands the strings to DeviceRegistrar in the order bvp, resp, temp, gsr, time, so resp
		// goes second and gsr fourth.
		uploadExecutor.execute(new DeviceRegistrar(bvp, resp, temp, gsr, timeFromStart));
	}

    @Override
    public void onAttached() {

    }

    /**
     * Cancels any pending retry, so the timer does not reopen a device that is already connected.
     */
    @Override
    public void onConnected() {
        sendEvent2Server(SessionEventType.BIO_HARDWARE_CONNECTED, "Hardware connected");
        if (m_reconnectTimer != null) {
            m_reconnectTimer.cancel();
        }
    }

    /**
     * Each reading arrives as a Bundle under bfa_data_* keys; an absent key reads as 0 from
     * Bundle.getInt and getLong.
     */
    @Override
    public void onDataReceived(final Bundle data) {
        updateGraph(data.getInt("bfa_data_bvp"), data.getInt("bfa_data_gsr"), data.getInt("bfa_data_resp"),
                data.getInt("bfa_data_resp2"), data.getInt("bfa_data_bpheg"), data.getInt("bfa_data_pressure"),
                data.getInt("bfa_data_pressure2"), data.getInt("bfa_data_pressure3"), data.getInt("bfa_data_temp"),
                data.getLong("bfa_data_time"));
    }

    @Override
    public void onNoData() {

    }

    @Override
    public void onPermissionDenied() {

    }

    /**
     * Broadcasts the loss directly and re-arms m_bShowWarningDlg, so if the first retry also finds
     * no device a second not-connected event is sent; later failing retries send none.
     */
    @Override
    public void onDetached() {
        sendEvent2Server(SessionEventType.BIO_HARDWARE_NOT_CONNECTED, "Hardware not connected");
        m_bShowWarningDlg = true;
        reconnectDevice();
    }

    /**
     * Replaces any pending retry with a new Timer that calls startUsbController once after 5000
     * ms; a cancelled Timer cannot be scheduled again, so each retry needs a new instance.
     */
    public void reconnectDevice() {
        if (m_reconnectTimer != null) {
            m_reconnectTimer.cancel();
        }
	    m_reconnectTimer = new Timer();
        m_reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                startUsbController();
            }
        }, 5000 /* 5sec */);
    }

    /**
     * Needs m_ctx, which start sets; the broadcast carries the event's numeric value under
     * eventType and the text under comment.
     */
    public void sendEvent2Server(SessionEventType type, String msg) {
        Intent intent = new Intent();
        intent.setAction("biosignal.GH.APP.EVT");

        intent.putExtra("eventType", type.getValue());
        intent.putExtra("comment", msg);
        m_ctx.sendBroadcast(intent);

    }

    /**
     * Must run before any device callback. It resets the BVP range tracker to offset 1400 and
     * divisor 10, creates the transports, clears _sessionStopped and then opens the device.
     * Buffers and _posInData are not cleared here.
     */
    public void start(Context ctx) {
        m_ctx = ctx;
        startedTime = new Date().getTime();

        lastTimeStamp = startedTime;
        _dynRabgePos = 0;
        _dynRangeReady = false;
        _dynamicSubstructor = 1400;
        _dynamicOldRawBVP = 0;
        _dynamicOldBVP = 0;
        _dynamicDivider = 10;

        // Streaming is used only when both the server host and the server port are
        // non-empty.
        if (
                ((AppState.serverHost != null) && (AppState.serverHost.length() > 0)) &&
                        ((AppState.serverPort != null) && (AppState.serverPort.length() > 0))
                ) {
            tcpSocketTask = new SocketWriterTask();
            tcpSocketTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // A new executor on each start; the string path uses it whenever no socket task exists.
        uploadExecutor = new TaskExecutor();

        if ( tcpSocketTask != null ) {
            tcpSocketTask.cancelClose();
        }

        // start Hardware BIO2
        _sessionStopped = false;
        startUsbController();

    }



    /**
     * Sets _sessionStopped before closing the device, so the socket path sends no batch completed
     * afterwards. It then asks the socket task to close and cancels any pending retry.
     */
    public void stop() {
        _sessionStopped = true;
        if (deviceController != null) {
            deviceController.close();
        }
        if ( tcpSocketTask != null ) {
            tcpSocketTask.requestClose();
        }
        if (m_reconnectTimer != null) {
            m_reconnectTimer.cancel();
        }

    }

}
