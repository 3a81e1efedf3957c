/*
 * Shows live biosignal traces for one session and reports them to a local WebSocket server and,
 * when configured, to a remote uploader. openDevice picks a reader, and that reader calls
 * onDataReceived for each sample. onDataReceived passes the sample, with heart values from
 * BvpCalculator, to onSampleData. onSampleData fills 60-slot per-channel buffers, publishes every
 * sample, and at each full batch downsamples and enqueues batch messages; it then posts the raw
 * values to the UI thread, where updateChartSamples feeds the active ChartOutput and the HRV
 * chart. Three ChartOutput renderers share channel ids 1 to 11 and per-channel offsets. The
 * session timeout, the no-data watch, device detach, the exit button and the server "exit" command
 * all end in exitApp, which stops the work and kills the process after a delay.
 */
package com.prirono.bio2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.localserver.HttpHelper;
import app.localserver.LocalWebSocketServer;
import app.localserver.SocketWriterTask;
import app.localserver.TaskExecutor;
import app.localserver.LocalBridge;
import app.protocol.ProtocolMessage;
import app.state.AppState;
import app.util.DialogHelper;
import app.util.SystemInsets;
import app.web.WebChromeHelper;

import com.prirono.bio2.R;
import com.prirono.bio2.greenhouse.BvpCalculator;
import com.prirono.bio2.greenhouse.bvpCalcResult;
import com.prirono.bio2.model.MessageType;
import com.prirono.bio2.model.SessionEventType;
import com.prirono.bio2.usb.BfaDeviceController;
import com.prirono.bio2.usb.BleReader;
import com.prirono.bio2.usb.UsbBfaReader;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineDataSet;
import com.jjoe64.graphview.GraphView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main biofeedback screen.
 */
public class BioFeedbackActivity extends Activity implements
		BfaDeviceController.DeviceCallback,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Each group value is the output length handed to downsampleAverage for one batch, so with
	 * secondLength 60 a group of 10 gives 10 points averaging 6 samples each, and tempGroup 5
	 * gives 5 points averaging 12 samples each.
	 */
	public final int bvpGroup = 10;
	public final int respGroup = 10;
	public final int gsrGroup = 10;
	public final int tempGroup = 5;
	public final int pressureGroup = 10;
	public final int bphegGroup = 10;
	/**
	 * Samples per batch: bufferCount indexes every per-channel buffer below, and when it reaches
	 * this value onSampleData downsamples, enqueues the batch messages and starts over at slot 0.
	 */
	public final int secondLength = 60;
	public final int decimation = 2;
	public final String logTag = BioFeedbackActivity.class.getName();
	public boolean hrvEnabled = false;
	public boolean vrPageLoaded = false;
	public long lastTimeStamp;
	/**
	 * Filled by filterSample at slot bufferCount, raw values and their smoothed counterparts side
	 * by side, and sent together in one createBvpMessage per batch.
	 */
	public short[] bvpSamples = new short[secondLength];
	public short[] bvpSmoothed = new short[secondLength];
	public int[] gsrBuffer = new int[secondLength];
	public int[] resp1Buffer = new int[secondLength];
	public int[] resp2Buffer = new int[secondLength];
	public int[] bphegBuffer = new int[secondLength];
	public int[] fsr1Buffer = new int[secondLength];
	public int[] fsr2Buffer = new int[secondLength];
	public int[] fsr3Buffer = new int[secondLength];
	public int[] co2Buffer = new int[secondLength];
	public int[] resBuffer = new int[secondLength];
	public int[] res2Buffer = new int[secondLength];
	public int[] tempBuffer = new int[secondLength];
	/**
	 * Next free slot in all batch buffers; it is shared, so every channel's value for one sample
	 * lands at the same index.
	 */
	public int bufferCount = 0;
	/**
	 * filterSample wraps its index at 180, so only the first 180 of these slots ever hold samples.
	 */
	public int[] sampleRing = new int[301];
	public int ringIndex;
	public boolean ringFilled;
	/**
	 * While true, filterSample returns without adapting or smoothing when its window span is below
	 * 2, i.e. when the signal is flat.
	 */
	public boolean autoScale = true;
	/**
	 * Starts true and is set false in onCreate once the session start message is queued;
	 * per-sample uploads, batch uploads and the no-data watch all stop once it is true again.
	 */
	public boolean sessionEnded = true;
	/**
	 * Adaptive filter state read and updated by filterSample; onCreate sets the starting values
	 * (baseLevel 1400, scaleFactor 10, both last values 0).
	 */
	public int baseLevel;
	public int lastSample;
	public int lastSmoothed;
	public float scaleFactor;

	/**
	 * Vertical range shared by the GraphView manual bounds, the fast chart's left axis and
	 * WaveformView's scaling, so all renderers draw in 0..2000.
	 */
	public final int graphYRange = 2000;
	public final int zeroValue = 0;
	/**
	 * Every path that sets sampleCount clamps it to minSampleCount..maxSampleCount; 300 is the
	 * starting window.
	 */
	public final int minSampleCount = 100;
	public final int maxSampleCount = 4000;
	public int sampleCount = 300;
	/**
	 * Recomputed as sampleCount / 30 whenever the sample count is applied (300 gives 10, 4000
	 * gives 133); until then it holds 30, which createHrvChart uses as the visible x range.
	 */
	public int hrvWindow = 30;

	public WebView webView;
	public WebChromeHelper webChromeHelper;

	/**
	 * Gate for pushGraphSamples and throttledRefresh; only LineChartOutput.setVisible turns it on,
	 * and the mpChartMode handler turns it off.
	 */
	public boolean chartActive = false;
	/**
	 * drawIndex is the x coordinate given to the next MPAndroidChart point; the two times throttle
	 * redraws to one per 33 ms and trimming to one per 250 ms.
	 */
	public int drawIndex = 0;
	public long lastDrawTime = 0L;
	public long lastUiTime = 0L;

	/**
	 * graphPanelVisible and hrvPanelVisible decide whether updateChartSamples feeds the charts;
	 * publishEnabled gates localServer.publish and sessionUploadEnabled gates the batch uploads.
	 */
	public boolean graphPanelVisible = true;
	public boolean hrvPanelVisible = true;
	public boolean publishEnabled = true;
	public boolean sessionUploadEnabled = true;
	public boolean demoBlinkEnabled = true;

	/**
	 * panelsHidden makes pauseCharts and resumeCharts run only once per pause; the saved flags
	 * hold the panel state to restore.
	 */
	public boolean panelsHidden = false;
	public boolean savedGraphPanelVisible = true;
	public boolean savedHrvPanelVisible = true;
	public boolean savedDemoBlinkEnabled = true;

	/**
	 * Indexed by channel id 1..11, recording which series GraphViewOutput has added to graphView
	 * so it never adds or removes one twice.
	 */
	public boolean[] seriesVisibility = new boolean[12];

	public ChartOutput graphOutput;
	public ChartOutput waveformOutput;
	public ChartOutput lineChartOutput;
	/**
	 * The renderer that currently receives samples; createGraphView starts it as waveformOutput
	 * and setActiveOutput switches it.
	 */
	public ChartOutput activeOutput;

	/**
	 * Stays null unless a server host and port are configured, and every upload path checks it for
	 * null first.
	 */
	public SocketWriterTask sessionUploader = null;
	public final LocalWebSocketServer localServer = new LocalWebSocketServer();
	/**
	 * Wall-clock time of the last sample or VR page opening; the no-data watch compares against
	 * it.
	 */
	public long lastDataTime = 0L;
	/**
	 * Set by requestLegalExit and exitApp; it makes requestLegalExit run once and stops the
	 * no-data watch from rescheduling.
	 */
	public boolean exitRequested = false;

	public Runnable noDataTask;
	public Runnable demoBlinkTask;
	public Runnable sessionTimeoutTask;

	/**
	 * startTime anchors every session-relative time sent to the uploader; sessionSeconds counts
	 * the ticks of sessionClock shown in sessionTimerLabel.
	 */
	public long startTime;
	public int sessionSeconds = 0;
	public Timer sessionClock;
	public TextView sessionTimerLabel = null;
	public TextView demoModeLabel;
	/**
	 * Holds whichever reader openDevice chose (UsbBfaReader, BleReader or BfaDeviceController), or
	 * null when no device was found.
	 */
	public BfaDeviceController usbReader;
	public TaskExecutor sessionHelper;
	public boolean unusedFlag = false;
	/**
	 * Counts complete 60-sample batches; while uploading, every tenth batch starts a server
	 * command poll.
	 */
	public int frameCounter = 0;
	public boolean commandThreadStarted = false;
	public Thread commandThread = null;

	public GraphView graphView;

	/**
	 * GraphView data holders, one per channel, built in createGraphView with the same offsets
	 * WaveformView and ChartSeries use.
	 */
	public GraphSeries bvpSeries;
	public GraphSeries respSeries;
	public GraphSeries resp2Series;
	public GraphSeries bphegSeries;
	public GraphSeries pressureSeries;
	public GraphSeries pressure2Series;
	public GraphSeries pressure3Series;
	public GraphSeries resSeries;
	public GraphSeries res2Series;
	public GraphSeries gsrSeries;
	public GraphSeries tempSeries;

	public com.jjoe64.graphview.GraphViewSeries bvpLine;
	public com.jjoe64.graphview.GraphViewSeries respLine;
	public com.jjoe64.graphview.GraphViewSeries resp2Line;
	public com.jjoe64.graphview.GraphViewSeries bphegLine;
	public com.jjoe64.graphview.GraphViewSeries presLine;
	public com.jjoe64.graphview.GraphViewSeries pres2Line;
	public com.jjoe64.graphview.GraphViewSeries pres3Line;
	public com.jjoe64.graphview.GraphViewSeries resLine;
	public com.jjoe64.graphview.GraphViewSeries res2Line;
	public com.jjoe64.graphview.GraphViewSeries gsrLine;
	public com.jjoe64.graphview.GraphViewSeries tempLine;

	public WaveformView waveformView;

	/**
	 * fastLineChart is the MPAndroidChart renderer fed through the ...SeriesX holders; hrvChart is
	 * rebuilt by updateHrvChart.
	 */
	public LineChart fastLineChart;
	public LineChart hrvChart;
	public LineData fastChartData;
	public ChartSeries bvpSeriesX;
	public ChartSeries respSeriesX;
	public ChartSeries resp2SeriesX;
	public ChartSeries bphegSeriesX;
	public ChartSeries pressureSeriesX;
	public ChartSeries pressure2SeriesX;
	public ChartSeries pressure3SeriesX;
	public ChartSeries resSeriesX;
	public ChartSeries res2SeriesX;
	public ChartSeries gsrSeriesX;
	public ChartSeries tempSeriesX;
	public LinearLayout graphLayout;
	public CheckBox bvpCheckBox;
	public CheckBox gsrCheckBox;
	public CheckBox respCheckBox;
	public CheckBox resp2CheckBox;
	public CheckBox bphegCheckBox;
	public CheckBox pressureCheckBox;
	public CheckBox pressure2CheckBox;
	public CheckBox pressure3CheckBox;
	public CheckBox tempCheckBox;
	public CheckBox hrvCheckBox;
	public CheckBox mpChartModeCheckBox;
	public CheckBox resCheckBox;
	public CheckBox res2CheckBox;
	public EditText sampleCountInput;
	public Button exitButton;
	public Button vrButton;
	public Button changeSampleButton;
	public Handler uiHandler;

	/**
	 * Top of the HRV chart's y axis; the stacked bands in updateHrvChart are scaled into 0..200.
	 */
	public final int hrvGraphLength = 200;
	/**
	 * Parallel lists that gain one entry per updateHrvChart call and are emptied only by
	 * clearHrvChart.
	 */
	public ArrayList hrvHeartRates = new ArrayList();
	public ArrayList hrvThoughts = new ArrayList();
	public ArrayList hrvRelaxTops = new ArrayList();
	public ArrayList hrvCeilings = new ArrayList();
	public ArrayList hrvCalm = new ArrayList();
	public int hrvPointCount = 0;
	public Random random = new Random();
	/**
	 * Running heart-rate extremes used to normalise the HR line; clearHrvChart restores these
	 * starting values of 0 and 200.
	 */
	public int hrvMax = 0;
	public int hrvMin = 200;
	public int unusedCounter = 0;

	/**
	 * One chart renderer. Samples are pushed to it on the UI thread.
	 */
	public interface ChartOutput {
		/**
		 * Channel ids used by every renderer: 1 bvp, 2 gsr, 3 resp, 4 resp2, 5 bpheg, 6 to 8
		 * pressure (fsr1 to fsr3), 9 res, 10 res2, 11 temp.
		 */
		void setSeriesVisible(int seriesId, boolean visible);

		void setXRange(int samples);

		void appendSamples(int bvp, int gsr, int resp, int resp2, int bpheg,
				int fsr1, int fsr2, int fsr3, int res, int res2, int temp);

		void clear();

		void setVisible(boolean visible);
	}

	/** GraphView data holder for one channel. */
	public class GraphSeries {
		/**
		 * count is the number of points handed to GraphView on the last refresh; values keeps
		 * every sample since the last clearValues.
		 */
		public int count = 0;
		public ArrayList values = new ArrayList();
		public com.jjoe64.graphview.GraphViewSeries graphSeries;
		public int offset;

		public GraphSeries(com.jjoe64.graphview.GraphViewSeries series, int offset) {
			this.graphSeries = series;
			this.offset = offset;
		}

		/**
		 * Negative samples are stored as 0, so scaling never sees a value below zero.
		 */
		public void addValue(int value) {
			if (value < 0)
				value = 0;
			values.add(value);
		}

		public void clearValues() {
			values.clear();
			count = 0;
			graphSeries.resetData(new GraphView.GraphViewData[0]);
		}

		/**
		 * Redraws only the newest sampleCount + 100 values; for example with 1000 stored and
		 * sampleCount 300, startIndex is 600 and 400 points are drawn at x 0..399.
		 */
		public void refreshGraphSeries() {
			int wholeLength = values.size();
			if (wholeLength == 0)
				return;

			int drawLength = sampleCount + 100;
			int startIndex = 0;
			if (drawLength < wholeLength)
				startIndex = wholeLength - drawLength;

			int min = 200000;
			int max = 0;
			for (int i = startIndex; i < wholeLength; i++) {
				int value = (Integer) values.get(i);
				if (min > value)
					min = value;
				if (max < value)
					max = value;
			}

			// A flat window with min 0 leaves the series as it was; any other flat window uses
			// span = min, so every point scales to 0 and draws as a line at the channel offset.
			int span = max - min;
			if (span == 0) {
				if (min == 0)
					return;
				span = min;
			}

			// Values are scaled into a 0..1700 band above the channel offset.
			double scale = 1700.0 / span;
			GraphView.GraphViewData[] pointsForDraw = new GraphView.GraphViewData[wholeLength
					- startIndex];
			int index = 0;
			for (int i = startIndex; i < wholeLength; i++) {
				int value = (Integer) values.get(i);
				double point = (value - min) * scale;
				if (point < 0)
					point = 0;
				// x restarts at 0 on each refresh, so the newest window always starts at the left
				// edge; y is the scaled value lifted by the channel offset.
				pointsForDraw[index] = new GraphView.GraphViewData(index, (int) point
						+ offset);
				index++;
			}
			count = index;
			graphSeries.resetData(pointsForDraw);
		}
	}

	/** MPAndroidChart data holder for one channel. */
	public class ChartSeries {
		/**
		 * Running extremes since the last clearSeries; trimming old entries does not shrink them.
		 */
		public int minValue = Integer.MAX_VALUE;
		public int maxValue = Integer.MIN_VALUE;
		public LineDataSet lineSeries;
		public int offset;

		public ChartSeries(LineDataSet series, int offset) {
			this.lineSeries = series;
			this.offset = offset;
		}

		public void clearSeries() {
			lineSeries.clear();
			minValue = Integer.MAX_VALUE;
			maxValue = Integer.MIN_VALUE;
		}

		/**
		 * Drops the oldest entries until at most sampleCount remain; refreshCharts calls it with
		 * getChartRangeMax.
		 */
		public void trimToCount(int sampleCount) {
			while (lineSeries.getEntryCount() > sampleCount) {
				lineSeries.removeFirst();
			}
		}

		/**
		 * Hidden series get no points and their extremes stay as they were, so turning a series
		 * back on leaves a gap in its x indices. Each point is scaled once with the extremes known
		 * at that moment; for example with offset 0, a first value 500 gives span 0, divisor 1 and
		 * y 0, and a next value 600 gives (600-500)*1700/100 = 1700.
		 */
		public void addPoint(int index, int value) {
			if (!lineSeries.isVisible())
				return;
			if (value < 0)
				value = 0;
			if (value < minValue)
				minValue = value;
			if (value > maxValue)
				maxValue = value;
			int span = maxValue - minValue;
			float scaled = (float) ((value - minValue) * 1700.0 / (span < 1 ? 1
					: span)) + offset;
			lineSeries.addEntry(new Entry(index, scaled));
		}
	}

	/**
	 * Renders channels 1..11 from per-channel ring buffers of bufferSize samples each; bufferSize
	 * starts at the sampleCount of construction time.
	 */
	public class WaveformView extends View {
		public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public final Paint backgroundPaint = new Paint();
		public final Path graphPath = new Path();
		public final int[][] buffers = new int[12][];
		public final int[] positions = new int[12];
		public final boolean[] ringFull = new boolean[12];
		public final boolean[] drawSeries = new boolean[12];
		public final int[] seriesColors = new int[12];
		public final int[] graphOffsets = new int[12];
		public int bufferSize = sampleCount;
		public final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(
				BioFeedbackActivity.this,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// Pinch zoom changes the sample window: bufferSize 300 with factor 1.5
						// asks for 200 samples, and setSampleCount clamps it and applies it
						// through activeOutput.setXRange.
						float factor = detector.getScaleFactor();
						if (factor <= 0) {
							return false;
						}
						setSampleCount(Math.round(bufferSize / factor));
						return true;
					}
				});

		public WaveformView() {
			super(BioFeedbackActivity.this);
			setClickable(true);
			setFocusable(true);
			backgroundPaint.setColor(Color.WHITE);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(2.5f);
			linePaint.setAntiAlias(true);

			// Indexed by channel id; the colours match the GraphView and fast chart series of the
			// same channel.
			seriesColors[1] = Color.RED;
			seriesColors[2] = Color.GREEN;
			seriesColors[3] = Color.BLUE;
			seriesColors[4] = Color.YELLOW;
			seriesColors[5] = Color.CYAN;
			seriesColors[6] = Color.MAGENTA;
			seriesColors[7] = 0xFF34B14A;
			seriesColors[8] = 0xFF617D8A;
			seriesColors[9] = 0xFFFF8080;
			seriesColors[10] = 0xFF87BEDB;
			seriesColors[11] = Color.BLACK;

			// Same per-channel offsets as GraphSeries and ChartSeries, in 0..2000 units,
			// separating the traces vertically.
			graphOffsets[1] = 0;
			graphOffsets[3] = 10;
			graphOffsets[4] = 20;
			graphOffsets[5] = 30;
			graphOffsets[6] = 40;
			graphOffsets[7] = 50;
			graphOffsets[8] = 60;
			graphOffsets[9] = 80;
			graphOffsets[10] = 90;
			graphOffsets[2] = 100;
			graphOffsets[11] = 110;

			// Channels bvp, gsr and bpheg start drawn, the same three createFastChart makes
			// visible.
			drawSeries[1] = true;
			drawSeries[5] = true;
			drawSeries[2] = true;
			initBuffers();
		}

		/**
		 * Writes at the channel's position and advances it; for example with bufferSize 300, the
		 * 300th push wraps position to 0 and sets ringFull, and the next push overwrites the
		 * oldest sample.
		 */
		public void pushValue(int seriesId, int value) {
			if (seriesId <= 0 || seriesId >= 12 || buffers[seriesId] == null) {
				return;
			}
			if (value < 0) {
				value = 0;
			}
			buffers[seriesId][positions[seriesId]] = value;
			positions[seriesId]++;
			if (positions[seriesId] >= bufferSize) {
				positions[seriesId] = 0;
				ringFull[seriesId] = true;
			}
		}

		/**
		 * Allocates fresh arrays of bufferSize, so any buffered samples are lost; resizeBuffers
		 * copies them back afterwards.
		 */
		public final void initBuffers() {
			for (int i = 0; i < 12; i++) {
				buffers[i] = new int[bufferSize];
				positions[i] = 0;
				ringFull[i] = false;
			}
		}

		/**
		 * Keeps the arrays and forgets their contents by resetting positions and full flags.
		 */
		public void resetBuffers() {
			for (int i = 0; i < 12; i++) {
				positions[i] = 0;
				ringFull[i] = false;
			}
			invalidate();
		}

		/**
		 * Each channel is auto-scaled to its own buffered min and max, then placed in a 1700-unit
		 * band above its offset. For example with height 1000 px, scaleY is 0.5, and a value at
		 * the channel max with offset 100 gives scaled 1800 and y = 1000 - 900 = 100.
		 */
		public final void drawChannel(Canvas canvas, int seriesId) {
			int count = ringFull[seriesId] ? bufferSize : positions[seriesId];
			if (count < 2) {
				return;
			}

			int min = Integer.MAX_VALUE;
			int max = Integer.MIN_VALUE;
			for (int i = 0; i < count; i++) {
				int value = sampleAt(seriesId, i, count);
				if (value < min) {
					min = value;
				}
				if (value > max) {
					max = value;
				}
			}
			int range = max - min;
			// A flat trace gets range 1 to avoid division by zero and draws at its offset.
			if (range < 1) {
				range = 1;
			}

			float width = getWidth();
			float scaleY = getHeight() / (float) graphYRange;
			float offset = graphOffsets[seriesId];
			float drawableRange = graphYRange - 300;

			graphPath.reset();
			for (int i = 0; i < count; i++) {
				int value = sampleAt(seriesId, i, count);
				float scaled = (value - min) * drawableRange / range + offset;
				// Points spread evenly across the full width whatever the count, so a half-filled
				// buffer still spans the view.
				float x = count > 1 ? i * width / (count - 1) : 0f;
				float y = getHeight() - (scaled * scaleY);
				if (i == 0) {
					graphPath.moveTo(x, y);
				} else {
					graphPath.lineTo(x, y);
				}
			}
			linePaint.setColor(seriesColors[seriesId]);
			canvas.drawPath(graphPath, linePaint);
		}

		/**
		 * Maps oldest-first order to storage: once full, the oldest sample sits at the write
		 * position. For example with bufferSize 5, position 2 and full, logical 0 is slot 2 and
		 * logical 4 is slot 1.
		 */
		public final int sampleAt(int seriesId, int logicalIndex, int count) {
			int start = ringFull[seriesId] ? positions[seriesId] : 0;
			int physicalIndex = (start + logicalIndex) % bufferSize;
			return buffers[seriesId][physicalIndex];
		}

		/**
		 * Same mapping as sampleAt for a buffer passed in explicitly, so resizeBuffers can read
		 * the old arrays after initBuffers has replaced them.
		 */
		public final int wrappedIndex(int[] buffer, int position, boolean full,
				int capacity, int index) {
			int start = full ? position : 0;
			return buffer[(start + index) % capacity];
		}

		/**
		 * Positions and flags are cloned because initBuffers resets them in place. The newest
		 * min(count, newSize) samples are kept; for example, a full 300-sample buffer shrunk to
		 * 200 copies logical 100..299, leaves position 0 and full true, while 300 samples grown to
		 * 400 leave position 300 and not full.
		 */
		public final void resizeBuffers(int newSize) {
			int[][] oldBuffers = buffers.clone();
			int[] oldPositions = positions.clone();
			boolean[] oldFull = ringFull.clone();
			int oldSize = bufferSize;
			bufferSize = newSize;
			initBuffers();

			for (int i = 1; i < 12; i++) {
				if (oldBuffers[i] == null) {
					continue;
				}
				int count = oldFull[i] ? oldSize : oldPositions[i];
				int copyCount = Math.min(count, bufferSize);
				int start = count - copyCount;
				for (int j = 0; j < copyCount; j++) {
					buffers[i][j] = wrappedIndex(oldBuffers[i], oldPositions[i],
							oldFull[i], oldSize, start + j);
				}
				positions[i] = copyCount % bufferSize;
				ringFull[i] = copyCount == bufferSize;
			}
		}

		/**
		 * Clamps to 100..4000; an unchanged size only redraws, so buffered data survives.
		 */
		public void setCapacity(int capacity) {
			capacity = Math.max(minSampleCount, Math.min(maxSampleCount, capacity));
			if (capacity == bufferSize) {
				invalidate();
				return;
			}
			resizeBuffers(capacity);
			invalidate();
		}

		public void setChannelVisible(int seriesId, boolean visible) {
			if (seriesId <= 0 || seriesId >= 12) {
				return;
			}
			drawSeries[seriesId] = visible;
			invalidate();
		}

		/**
		 * White background, then channels in id order, so higher ids paint over lower ones where
		 * they cross.
		 */
		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
			for (int i = 1; i < 12; i++) {
				if (!drawSeries[i]) {
					continue;
				}
				drawChannel(canvas, i);
			}
		}

		/**
		 * With two or more pointers the parent is told not to intercept, so a pinch reaches the
		 * scale detector instead of a scrolling parent; returning true keeps this view receiving
		 * the gesture.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getPointerCount() > 1 && getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			scaleGestureDetector.onTouchEvent(event);
			return true;
		}
	}

	/** GraphView output. */
	public class GraphViewOutput implements ChartOutput {
		public long lastUpdate = 0;

		@Override
		public void appendSamples(int bvp, int gsr, int resp, int resp2,
				int bpheg, int fsr1, int fsr2, int fsr3, int res, int res2,
				int temp) {
			// Every sample is stored in all GraphSeries, hidden or not; refreshGraph then
			// recomputes only the visible ones, at most once per 16 ms.
			onSamplesPushed();
			bvpSeries.addValue(bvp);
			gsrSeries.addValue(gsr);
			bphegSeries.addValue(bpheg);
			resp2Series.addValue(resp2);
			respSeries.addValue(resp);
			pressureSeries.addValue(fsr1);
			pressure2Series.addValue(fsr2);
			pressure3Series.addValue(fsr3);
			resSeries.addValue(res);
			res2Series.addValue(res2);
			tempSeries.addValue(temp);
			refreshGraph();
		}

		@Override
		public void setSeriesVisible(int seriesId, boolean visible) {
			com.jjoe64.graphview.GraphViewSeries series = getChartSeriesByIndex(seriesId);
			if (series == null || graphView == null
					|| activeOutput != graphOutput) {
				return;
			}
			if (seriesId > 0 && seriesId < seriesVisibility.length
					&& seriesVisibility[seriesId] == visible) {
				return;
			}
			if (visible) {
				graphView.addSeries(series);
			} else {
				graphView.removeSeries(series);
			}
			if (seriesId > 0 && seriesId < seriesVisibility.length) {
				seriesVisibility[seriesId] = visible;
			}
		}

		@Override
		public void setXRange(int samples) {
			if (graphView == null || activeOutput != graphOutput) {
				return;
			}
			graphView.setViewPort(0, samples);
		}

		@Override
		public void clear() {
			lastUpdate = 0;
		}

		@Override
		public void setVisible(boolean visible) {
			if (graphView != null) {
				graphView.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}

		/**
		 * Throttles the full recompute to one per 16 ms; samples arriving in between are kept in
		 * values and show up on the next refresh.
		 */
		public final void refreshGraph() {
			long now = System.currentTimeMillis();
			if (now - lastUpdate < 16)
				return;
			lastUpdate = now;
			refreshGraphSeries(1, bvpSeries);
			refreshGraphSeries(2, gsrSeries);
			refreshGraphSeries(5, bphegSeries);
			refreshGraphSeries(11, tempSeries);
			refreshGraphSeries(3, respSeries);
			refreshGraphSeries(4, resp2Series);
			refreshGraphSeries(6, pressureSeries);
			refreshGraphSeries(7, pressure2Series);
			refreshGraphSeries(8, pressure3Series);
			refreshGraphSeries(9, resSeries);
			refreshGraphSeries(10, res2Series);
		}

		public final void refreshGraphSeries(int seriesId, GraphSeries series) {
			if (series == null || seriesId <= 0
					|| seriesId >= seriesVisibility.length
					|| !seriesVisibility[seriesId]) {
				return;
			}
			series.refreshGraphSeries();
		}
	}

	/**
	 * Custom-drawn signal trace. All channels share the 1700-span band and
	 * are separated by their channel offsets.
	 */
	public class WaveformOutput implements ChartOutput {
		/**
		 * Every sample goes into the ring buffers, but a redraw is scheduled at most once per 16
		 * ms, on the next animation frame.
		 */
		public long lastUpdate = 0;

		@Override
		public void appendSamples(int bvp, int gsr, int resp, int resp2,
				int bpheg, int fsr1, int fsr2, int fsr3, int res, int res2,
				int temp) {
			onSamplesPushed();
			WaveformView view = waveformView;
			if (view == null) {
				return;
			}
			view.pushValue(1, bvp);
			view.pushValue(2, gsr);
			view.pushValue(5, bpheg);
			view.pushValue(4, resp2);
			view.pushValue(3, resp);
			view.pushValue(6, fsr1);
			view.pushValue(7, fsr2);
			view.pushValue(8, fsr3);
			view.pushValue(9, res);
			view.pushValue(10, res2);
			view.pushValue(11, temp);
			long now = System.currentTimeMillis();
			if (now - lastUpdate < 16) {
				return;
			}
			lastUpdate = now;
			view.postInvalidateOnAnimation();
		}

		@Override
		public void setSeriesVisible(int seriesId, boolean visible) {
			WaveformView view = waveformView;
			if (view != null) {
				view.setChannelVisible(seriesId, visible);
			}
		}

		@Override
		public void setXRange(int samples) {
			WaveformView view = waveformView;
			if (view != null) {
				view.setCapacity(samples);
			}
		}

		@Override
		public void clear() {
			lastUpdate = 0;
			WaveformView view = waveformView;
			if (view != null) {
				view.resetBuffers();
			}
		}

		@Override
		public void setVisible(boolean visible) {
			WaveformView view = waveformView;
			if (view != null) {
				view.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	/** MPAndroidChart output. */
	public class LineChartOutput implements ChartOutput {
		@Override
		public void appendSamples(int bvp, int gsr, int resp, int resp2,
				int bpheg, int fsr1, int fsr2, int fsr3, int res, int res2,
				int temp) {
			pushGraphSamples(bvp, gsr, resp, resp2, bpheg, fsr1, fsr2, fsr3,
					res, res2, temp);
		}

		@Override
		public void setSeriesVisible(int seriesId, boolean visible) {
			ChartSeries series = getChartSeriesXByIndex(seriesId);
			if (series != null) {
				series.lineSeries.setVisible(visible);
				if (fastLineChart != null) {
					fastLineChart.invalidate();
				}
			}
		}

		@Override
		public void setXRange(int samples) {
			if (fastLineChart != null) {
				fastLineChart.setVisibleXRangeMaximum(getChartRangeMax());
				fastLineChart.moveViewToX(drawIndex);
			}
		}

		@Override
		public void clear() {
			drawIndex = 0;
			lastDrawTime = 0;
			lastUiTime = 0;
			clearAllSeries();
		}

		@Override
		public void setVisible(boolean visible) {
			// The fast chart's visibility doubles as the chartActive gate, so hiding it stops
			// pushGraphSamples from adding points.
			chartActive = visible;
			if (fastLineChart != null) {
				fastLineChart.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Empties one GraphView holder; null holders are skipped.
	 */
	public final void clearSeries(GraphSeries series) {
		if (series != null)
			series.clearValues();
	}

	/**
	 * Runs once: later calls return because exitRequested is set here and by exitApp. The work is
	 * posted to the UI thread, so device callbacks on other threads may call it. It queues a
	 * BLE_NO_DATA event, shows a toast, waits 3000 ms and then exits with a 250 ms delay and no
	 * closing message.
	 */
	public final void requestLegalExit(final String reason) {
		if (exitRequested)
			return;
		exitRequested = true;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing())
					return;

				Log.i(logTag, "Legal exit requested: " + reason);
				sendNoBleDataEvent();
				showToast("No BLE signal received.\nThe app is closing.\nPlease wait...");

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						exitApp(false, 250);
					}
				}, 3000);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usb_controller_activity);
		SystemInsets.applyInsetsPadding(this);
		// lastTimeStamp starts equal to startTime, so the session start message below carries
		// elapsed time 0.
		startTime = new Date().getTime();
		lastTimeStamp = startTime;

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		bvpCheckBox = (CheckBox) findViewById(R.id.bvp);
		respCheckBox = (CheckBox) findViewById(R.id.resp);
		gsrCheckBox = (CheckBox) findViewById(R.id.gsr);
		resp2CheckBox = (CheckBox) findViewById(R.id.resp2);
		bphegCheckBox = (CheckBox) findViewById(R.id.bpheg);
		pressureCheckBox = (CheckBox) findViewById(R.id.pressure);
		pressure2CheckBox = (CheckBox) findViewById(R.id.pressure2);
		pressure3CheckBox = (CheckBox) findViewById(R.id.pressure3);
		resCheckBox = (CheckBox) findViewById(R.id.res);
		res2CheckBox = (CheckBox) findViewById(R.id.res2);
		tempCheckBox = (CheckBox) findViewById(R.id.temp);
		hrvCheckBox = (CheckBox) findViewById(R.id.hrv);
		mpChartModeCheckBox = (CheckBox) findViewById(R.id.mpChartMode);
		graphLayout = (LinearLayout) findViewById(R.id.graphLayoutBVP);
		exitButton = (Button) findViewById(R.id.exitBtn);
		vrButton = (Button) findViewById(R.id.vrBtn);
		changeSampleButton = (Button) findViewById(R.id.btnChangeSample);
		sampleCountInput = (EditText) findViewById(R.id.sampleCount);
		sampleCountInput.setText(String.valueOf(sampleCount));
		sampleCountInput.setSelectAllOnFocus(true);
		sampleCountInput.setFocusableInTouchMode(true);

		// Button captions can be overridden from AppState.
		if (!TextUtils.isEmpty(AppState.secondPageMiddleButtonText)) {
			vrButton.setText(AppState.secondPageMiddleButtonText);
		}
		if (!TextUtils.isEmpty(AppState.secondPageRightButtonText)) {
			exitButton.setText(AppState.secondPageRightButtonText);
		}

		bvpCheckBox.setOnCheckedChangeListener(this);
		gsrCheckBox.setOnCheckedChangeListener(this);
		respCheckBox.setOnCheckedChangeListener(this);
		resp2CheckBox.setOnCheckedChangeListener(this);
		bphegCheckBox.setOnCheckedChangeListener(this);
		pressureCheckBox.setOnCheckedChangeListener(this);
		pressure2CheckBox.setOnCheckedChangeListener(this);
		pressure3CheckBox.setOnCheckedChangeListener(this);
		resCheckBox.setOnCheckedChangeListener(this);
		res2CheckBox.setOnCheckedChangeListener(this);
		tempCheckBox.setOnCheckedChangeListener(this);
		hrvCheckBox.setOnCheckedChangeListener(this);
		mpChartModeCheckBox.setOnCheckedChangeListener(this);
		hrvCheckBox.setChecked(true);

		// Starting state for filterSample: no window yet, baseline 1400 and divisor 10.
		ringIndex = 0;
		ringFilled = false;
		baseLevel = 1400;
		lastSample = 0;
		lastSmoothed = 0;
		scaleFactor = 10;

		createGraphView();
		uiHandler = new Handler();
		demoModeLabel = (TextView) findViewById(R.id.demoModeLabel);
		updateDemoLabel();

		// The local server starts before any device is opened, so it can receive the first
		// published sample.
		localServer.start();

		// DONE or Enter applies the typed sample count.
		sampleCountInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView view, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							readSampleCountInput();
							return true;
						}
						boolean enterPressed = event != null
								&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER
								&& event.getAction() == KeyEvent.ACTION_UP;
						if (enterPressed) {
							readSampleCountInput();
							return true;
						}
						return false;
					}
				});

		if (changeSampleButton != null) {
			changeSampleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					readSampleCountInput();
				}
			});
		}
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestExit();
			}
		});
		vrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openVrPage();
			}
		});

		// The uploader is created only when both serverHost and serverPort are non-empty.
		// All later uploads check it for null.
		if (AppState.serverHost != null && AppState.serverHost.length() > 0
				&& AppState.serverPort != null
				&& AppState.serverPort.length() > 0) {
			sessionUploader = new SocketWriterTask();
			sessionUploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		sessionHelper = new TaskExecutor();
		if (sessionUploader != null) {
			sessionUploader.cancelClose();
			// The uploader gets the SESSION_STARTED event before any data message.
			ProtocolMessage start = ProtocolMessage.createSessionEventMessage(
					SessionEventType.SESSION_STARTED,
					(lastTimeStamp - startTime), 0, "Session Started");
			sessionUploader.enqueue(start);
		}

		// The no-data watch measures from here, so a device that never sends leads to
		// requestLegalExit about 60 s later.
		sessionEnded = false;
		lastDataTime = System.currentTimeMillis();
		openDevice();
		startNoDataWatch();

		sessionTimeoutTask = new Runnable() {
			public void run() {
				if (!isFinishing()) {
					requestExit();
				}
			}
		};
		// requestExit runs when this delay expires, whether data is arriving or not.
		// AppState.maxSessionLength is multiplied by 1000.
		uiHandler.postDelayed(sessionTimeoutTask, AppState.maxSessionLength * 1000);

		sessionSeconds = 0;
		sessionTimerLabel = (TextView) findViewById(R.id.sessionTimer);
		AppState.sessionStartTime = System.currentTimeMillis();
		sessionClock = new Timer();
		// Ticks on a Timer thread every second and hops to the UI thread for the label; the text
		// is built before the increment, so the first tick shows 00:00:00 and sessionSeconds 3725
		// shows 01:02:05.
		sessionClock.schedule(new TimerTask() {
			public void run() {
				BioFeedbackActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						String timeStr = String.format("%02d:%02d:%02d",
								sessionSeconds / 3600,
								(sessionSeconds % 3600) / 60,
								sessionSeconds % 60);
						sessionSeconds++;
						sessionTimerLabel.setText(timeStr);
					}
				});
			}
		}, 0L, 1000L);

		// Fetches the user's parameters off the UI thread; when the first result row has
		// VR_url_address, it stores the VR URL and number in AppState, and in Bypass login mode
		// opens the VR page on the UI thread.
		new Thread() {
			@Override
			public void run() {
				Map vars = new HashMap();
				vars.put("storeprocedure", "get_user_BF_parameters");
				vars.put("param1", String.valueOf(AppState.userNumber));
				List _res = (List) HttpHelper.create().postForObject(AppState.databaseUrl, vars,
						List.class);
				Object res = AppState.firstElement(_res);
				if (res != null) {
					Map map = (Map) res;
					if (map.containsKey("VR_url_address")) {
						AppState.vrUrl = map.get("VR_url_address").toString();
						if (map.get("VRNumber") != null)
							AppState.vrNumber = (Integer) map
									.get("VRNumber");
						BioFeedbackActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String mode = AppState.loginMode;
								if (mode != null && mode.equals("Bypass")) {
									openVrPage();
								}
							}
						});
					}
				}
			}
		}.start();
	}

	/**
	 * Opens the VR URL fetched from the web API inside the same app.
	 */
	public void openVrPage() {
		// Without a URL nothing happens; otherwise the data timer is reset, the charts are paused
		// and cleared, and the WebView is created hidden.
		if (AppState.vrUrl.isEmpty()) {
			Log.e("BVP", "No VR URL specified");
			return;
		}
		markDataTime();
		pauseCharts();
		createWebView();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The URL is loaded only on the first opening; later openings show the page
				// already loaded.
				if (!vrPageLoaded) {
					webView.loadUrl(AppState.vrUrl);
					vrPageLoaded = true;
				}
			}
		});

		// The WebView is shown 300 ms later, after loading has begun.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				webView.setVisibility(View.VISIBLE);
			}
		}, 300);
	}

	/**
	 * Keeps a 180-sample window in sampleRing and starts adapting once 120 samples are in. Each
	 * sample moves baseLevel one step toward window min - 100 and scaleFactor 0.1 toward (max +
	 * 100 - baseLevel) / 100; for example min 1600 moves baseLevel 1400 to 1401, and max 2400
	 * gives ratio 11, so a scaleFactor of 10 becomes 10.1.
	 */
	public final void filterSample(int val) {
		sampleRing[ringIndex] = val;
		ringIndex++;
		if (ringIndex >= 180) {
			ringIndex = 0;
			ringFilled = true;
		}
		if (ringFilled || ringIndex >= 120) {
			int cnt = ringFilled ? 180 : ringIndex;
			int min = minOf(sampleRing, cnt);
			int max = maxOf(sampleRing, cnt);
			// With autoScale on and a window span under 2, it returns before smoothing or storing
			// anything for this sample.
			if (max - min < 2 && autoScale)
				return;
			if (min - 100 > baseLevel)
				baseLevel++;
			else if (min - 100 < baseLevel)
				baseLevel--;
			float scaleRatio = (max + 100 - baseLevel) / 100.0f;
			if (scaleRatio > scaleFactor)
				scaleFactor += 0.1;
			else if (scaleRatio < scaleFactor)
				scaleFactor -= 0.1;
		}
		// Rescales the sample around the baseline; for example val 1900, baseLevel 1400 and
		// scaleFactor 10 give 190 - 140 = 50.
		int newSmooth = (int) (val / scaleFactor - (baseLevel / scaleFactor));
		// The smoothed value may not move against the raw trend: if the raw value fell but the new
		// smoothed value rose, it steps down by one instead, the mirror case steps up by one, and
		// an unchanged raw value holds the previous smoothed value.
		if (lastSample > val) {
			if (lastSmoothed < newSmooth)
				newSmooth = lastSmoothed - 1;
		} else if (lastSample < val) {
			if (lastSmoothed > newSmooth)
				newSmooth = lastSmoothed + 1;
		} else
			newSmooth = lastSmoothed;
		// Smoothed output is kept in 2..100.
		if (newSmooth < 2)
			newSmooth = 2;
		if (newSmooth > 100)
			newSmooth = 100;
		lastSample = val;
		lastSmoothed = newSmooth;
		bvpSamples[bufferCount] = (short) val;
		bvpSmoothed[bufferCount] = (short) newSmooth;
	}

	/**
	 * Averages consecutive blocks of source.length / outputLen samples with integer division; for
	 * example 60 samples into 10 gives blocks of 6. Any remainder is dropped (60 into 7 uses
	 * blocks of 8, 56 samples), and outputLen must be between 1 and source.length, or step becomes
	 * 0 and sum / step throws.
	 */
	public static short[] downsampleAverage(int[] source, int outputLen) {
		final int step = source.length / outputLen;
		short[] result = new short[outputLen];
		for (int i = 0; i < outputLen; i++) {
			int offset = i * step;
			int sum = 0;
			for (int j = 0; j < step; j++) {
				sum += source[offset + j];
			}
			result[i] = (short) (sum / step);
		}
		return result;
	}

	/**
	 * Clamps and applies the visible sample count.
	 */
	public final void setSampleCount(int values) {
		if (values < minSampleCount) {
			values = minSampleCount;
		}
		if (values > maxSampleCount) {
			values = maxSampleCount;
		}
		// An unchanged count returns early, so the renderers are not reset or redrawn.
		if (values == sampleCount) {
			return;
		}
		sampleCount = values;
		if (sampleCountInput != null) {
			sampleCountInput.setText(String.valueOf(values));
		}
		if (activeOutput != null) {
			activeOutput.setXRange(sampleCount);
		}
		// The GraphView viewport is updated even when GraphView is not the active output, so it
		// matches when selected later.
		if (graphView != null) {
			graphView.setViewPort(0, sampleCount);
		}
		hrvWindow = sampleCount / 30;
	}

	/**
	 * Parses, clamps (for example "50" becomes 100) and applies the typed count even when it is
	 * unchanged. Empty or non-numeric text throws NumberFormatException, which restores the
	 * current value and shows a toast.
	 */
	public final void readSampleCountInput() {
		String value = sampleCountInput.getText().toString();
		try {
			int parsed = Integer.valueOf(value);
			if (parsed < minSampleCount) {
				parsed = minSampleCount;
			}
			if (parsed > maxSampleCount) {
				parsed = maxSampleCount;
			}
			sampleCountInput.setText(String.valueOf(parsed));
			sampleCount = parsed;
			if (activeOutput != null) {
				activeOutput.setXRange(parsed);
			}
			if (graphView != null) {
				graphView.setViewPort(0, sampleCount);
			}
			hrvWindow = sampleCount / 30;
			hideKeyboard();
		} catch (NumberFormatException error) {
			sampleCountInput.setText(String.valueOf(sampleCount));
			Toast.makeText(this, "Enter a numeric samples value",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Hook called by the GraphView and waveform outputs before each sample is stored; it does
	 * nothing here.
	 */
	public void onSamplesPushed() {
	}

	/**
	 * Empties every fast chart series and resets its extremes, then tells the data and the chart
	 * to recount entries.
	 */
	public final void clearAllSeries() {
		clearChartSeries(bvpSeriesX);
		clearChartSeries(respSeriesX);
		clearChartSeries(resp2SeriesX);
		clearChartSeries(bphegSeriesX);
		clearChartSeries(pressureSeriesX);
		clearChartSeries(pressure2SeriesX);
		clearChartSeries(pressure3SeriesX);
		clearChartSeries(resSeriesX);
		clearChartSeries(res2SeriesX);
		clearChartSeries(gsrSeriesX);
		clearChartSeries(tempSeriesX);
		if (fastChartData != null)
			fastChartData.notifyDataChanged();
		if (fastLineChart != null)
			fastLineChart.notifyDataSetChanged();
	}

	public final void clearChartSeries(ChartSeries series) {
		if (series != null) {
			series.clearSeries();
		}
	}

	/**
	 * Called from updateChartSamples with (hr, vlf, lf, hf), so p_idx is vlf, r_idx is lf and
	 * t_idx is hf. It stores one point, rebuilds all five datasets from the newest points and
	 * replaces the chart data. When t_idx is 0, Java double division gives infinity or NaN, and
	 * the int cast turns those into Integer.MAX_VALUE or 0.
	 */
	public void updateHrvChart(int heartRate, int p_idx, int r_idx, int t_idx) {
		if (!hrvEnabled) {
			return;
		}
		if (heartRate < hrvMin)
			hrvMin = heartRate;
		if (heartRate > hrvMax)
			hrvMax = heartRate;
		int diff = hrvMax - hrvMin;
		if (diff == 0)
			diff = 100;
		// Band tops are percentages scaled to 0..200: p_idx 20 and r_idx 30 give a thoughts top of
		// 40, a relax top of 100 and the ceiling 200, and the stress label reads 50.
		hrvHeartRates.add(heartRate);
		hrvThoughts.add(p_idx * hrvGraphLength / 100);
		hrvRelaxTops.add((r_idx + p_idx) * hrvGraphLength / 100);
		hrvCeilings.add(hrvGraphLength);
		int calm = (int) ((double) r_idx / t_idx * 5.0);
		hrvCalm.add(calm);

		// The datasets are rebuilt on every update.
		LineDataSet lineDataSetThoughts = new LineDataSet(null, "Thoughts:"
				+ String.valueOf(p_idx));
		lineDataSetThoughts.setCubicIntensity(0.2f);
		lineDataSetThoughts.setDrawFilled(true);
		lineDataSetThoughts.setDrawCircles(false);
		lineDataSetThoughts.setLineWidth(0);
		lineDataSetThoughts.setCircleRadius(4);
		lineDataSetThoughts.setColor(0xFFCCCDFF);
		lineDataSetThoughts.setFillColor(0xFFCCCDFF);
		lineDataSetThoughts.setFillAlpha(255);
		lineDataSetThoughts.setDrawValues(false);

		LineDataSet lineDataSetRelax = new LineDataSet(null, "Relax:"
				+ String.valueOf(r_idx));
		lineDataSetRelax.setCubicIntensity(0.2f);
		lineDataSetRelax.setDrawFilled(true);
		lineDataSetRelax.setDrawCircles(false);
		lineDataSetRelax.setLineWidth(0);
		lineDataSetRelax.setColor(0xFFCDFFCC);
		lineDataSetRelax.setFillColor(0xFFCDFFCC);
		lineDataSetRelax.setFillAlpha(255);
		lineDataSetRelax.setDrawValues(false);

		LineDataSet lineDataSetDep = new LineDataSet(null, "Stress:"
				+ String.valueOf(100 - r_idx - p_idx));
		lineDataSetDep.setCubicIntensity(0.2f);
		lineDataSetDep.setDrawFilled(true);
		lineDataSetDep.setDrawCircles(false);
		lineDataSetDep.setLineWidth(0);
		lineDataSetDep.setColor(0xFFFFCDD0);
		lineDataSetDep.setFillColor(0xFFFFCDD0);
		lineDataSetDep.setFillAlpha(255);
		lineDataSetDep.setDrawValues(false);

		LineDataSet lineDataSetCalm = new LineDataSet(null, "Calm:"
				+ String.valueOf(calm));
		lineDataSetCalm.setCubicIntensity(0.2f);
		lineDataSetCalm.setDrawCircles(false);
		lineDataSetCalm.setLineWidth(1);
		lineDataSetCalm.setColor(Color.BLACK);
		lineDataSetCalm.setDrawFilled(false);
		lineDataSetCalm.setDrawValues(false);

		LineDataSet lineDataSetHeartRate = new LineDataSet(null, "HR:"
				+ String.valueOf(heartRate));
		lineDataSetHeartRate.setAxisDependency(YAxis.AxisDependency.LEFT);
		lineDataSetHeartRate.setMode(LineDataSet.Mode.CUBIC_BEZIER);
		lineDataSetHeartRate.setCubicIntensity(0.2f);
		lineDataSetHeartRate.setDrawCircles(false);
		lineDataSetHeartRate.setLineWidth(1);
		lineDataSetHeartRate.setColor(Color.BLUE);
		lineDataSetHeartRate.setDrawFilled(false);
		lineDataSetHeartRate.setDrawValues(false);

		// Redraws at most the newest hrvWindow + 10 points. Below that count, x runs from 0 up to
		// the list size; once the lists are longer, hrvPointCount falls to 0 before the loop and
		// the points always occupy x 0..hrvWindow+9, so the data shifts while the x range stays
		// put.
		int start = 0;
		int startLen = hrvHeartRates.size();
		if (hrvWindow + 10 < startLen) {
			start = startLen - (hrvWindow + 10);
			hrvPointCount -= (hrvWindow + 10);
		} else
			hrvPointCount -= startLen;
		if (hrvPointCount < 0)
			hrvPointCount = 0;
		for (int i = start; i < startLen; i++) {
			lineDataSetDep.addEntry(new Entry(hrvPointCount, (Integer) hrvCeilings.get(i)));
			lineDataSetRelax.addEntry(new Entry(hrvPointCount, (Integer) hrvRelaxTops.get(i)));
			lineDataSetThoughts.addEntry(new Entry(hrvPointCount, (Integer) hrvThoughts.get(i)));
			lineDataSetCalm.addEntry(new Entry(hrvPointCount, (Integer) hrvCalm.get(i)));
			int yorig = (Integer) hrvHeartRates.get(i);
			// The heart rate is normalised between the running extremes into 2..192; for example
			// min 60, max 80 and hr 70 give 10 * 190 / 20 + 2 = 97, and with diff forced to 100 a
			// single distinct value draws at 2.
			yorig -= hrvMin;
			yorig *= 190;
			yorig /= diff;
			yorig += 2;
			lineDataSetHeartRate.addEntry(new Entry(hrvPointCount, yorig));
			hrvPointCount++;
		}

		// Dataset order is the draw order: the full-height stress fill first, then relax and
		// thoughts on top, so each band shows only between its neighbours' tops.
		LineData lineData = new LineData(
				lineDataSetDep, lineDataSetRelax, lineDataSetThoughts, lineDataSetCalm,
				lineDataSetHeartRate);
		hrvChart.setData(lineData);
		hrvChart.notifyDataSetChanged();
		hrvChart.moveViewToX(hrvPointCount);
	}

	/**
	 * The visible x range is fixed here from the hrvWindow of that moment, and the y axis spans
	 * 0..hrvGraphLength to match the band scaling.
	 */
	public void createHrvChart() {
		hrvChart = (LineChart) this.findViewById(R.id.hrvChart);
		hrvChart.setExtraOffsets(0.0f, 0f, 0f, 50.0f);
		hrvChart.setBackgroundColor(Color.WHITE);
		hrvChart.setDrawGridBackground(false);
		hrvChart.getDescription().setEnabled(false);
		hrvChart.setTouchEnabled(false);
		hrvChart.setDragEnabled(false);
		hrvChart.setScaleEnabled(true);
		hrvChart.setPinchZoom(true);
		// Set up the axes
		YAxis rightAxis = hrvChart.getAxisRight();

		rightAxis.setEnabled(false);

		hrvChart.setNoDataText("No HRV data available");
		hrvChart.setVisibleXRangeMaximum(hrvWindow);
		// Setup the left axis
		YAxis yAxis = hrvChart.getAxisLeft();
		yAxis.setAxisMaximum(hrvGraphLength);
		yAxis.setAxisMinimum(0f);
		// A colour of 0 is fully transparent, so the left-axis labels are invisible.
		yAxis.setTextColor(0);
		yAxis.setDrawZeroLine(false);
		yAxis.setDrawGridLines(false);

		// Setup the legend
		Legend legend = hrvChart.getLegend();
		legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
		legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
		legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
		legend.setDrawInside(false);
	}

	public final void markDataTime() {
		lastDataTime = System.currentTimeMillis();
	}

	@Override
	public void onDataReceived(Bundle dataBundle) {
		markDataTime();
		int bvpValue = dataBundle.getInt("bfa_data_bvp");
		bvpCalcResult dynBvpRe = BvpCalculator.calcBvp(bvpValue,
				(lastTimeStamp - startTime));
		onSampleData(bvpValue,
				dataBundle.getInt("bfa_data_gsr"),
				dataBundle.getInt("bfa_data_resp"),
				dataBundle.getInt("bfa_data_resp2"),
				dataBundle.getInt("bfa_data_bpheg"),
				dataBundle.getInt("bfa_data_pressure"),
				dataBundle.getInt("bfa_data_pressure2"),
				dataBundle.getInt("bfa_data_pressure3"),
				dataBundle.getInt("bfa_data_co2"),
				dataBundle.getInt("bfa_data_res"),
				dataBundle.getInt("bfa_data_res2"),
				dataBundle.getInt("bfa_data_temp"),
				dataBundle.getLong("bfa_data_time"),
				dynBvpRe.hr, dynBvpRe.vlf, dynBvpRe.lf, dynBvpRe.hf,
				dynBvpRe.ibi_up_data, dynBvpRe.hrv_up_data);
	}

	/**
	 * Handles one sample: stores it in the batch buffers, queues non-empty ibi and hrv payloads,
	 * publishes it locally, closes a batch at secondLength, and posts the values to the UI thread.
	 * Since it only posts to the UI, it can run on the reader's thread.
	 */
	public final void onSampleData(final int bvpValue, final int gsrValue,
			final int resp1Value, final int resp2Value, final int bphegValue,
			final int fsr1Value, final int fsr2Value, final int fsr3Value,
			final int co2Value, final int resValue, final int res2Value,
			final int tempValue, long timestamp, final int hr, final int vlf,
			final int lf, final int hf, byte[] ibiData, byte[] hrvData) {
		// Keeps the slot index inside the 60-slot arrays before any write.
		if (bufferCount >= secondLength) {
			Log.e(this.logTag, "Error:data cache is full (_posInData >= ONE_SEC_DATA_LEN)!!!");
			bufferCount = 0;
		}
		// Runs before bufferCount is incremented, so the bvp values land in the same slot as the
		// other channels.
		filterSample(bvpValue);
		// Milliseconds since AppState.sessionStartTime, which onCreate sets when the session
		// starts.
		final long sampleTimeMs = System.currentTimeMillis()
				- AppState.sessionStartTime;
		gsrBuffer[bufferCount] = gsrValue;
		resp1Buffer[bufferCount] = resp1Value;
		resp2Buffer[bufferCount] = resp2Value;
		bphegBuffer[bufferCount] = bphegValue;
		fsr1Buffer[bufferCount] = fsr1Value;
		fsr2Buffer[bufferCount] = fsr2Value;
		fsr3Buffer[bufferCount] = fsr3Value;
		co2Buffer[bufferCount] = co2Value;
		resBuffer[bufferCount] = resValue;
		res2Buffer[bufferCount] = res2Value;
		tempBuffer[bufferCount] = tempValue;

		bufferCount++;
		// Per-sample payloads are queued only while a session is running and only when non-empty.
		if (sessionUploader != null && !sessionEnded) {
			if (ibiData != null && ibiData.length > 0) {
				ProtocolMessage rtibi = new ProtocolMessage(ibiData);
				sessionUploader.enqueue(rtibi);
			}
			if (hrvData != null && hrvData.length > 0) {
				ProtocolMessage rthrv = new ProtocolMessage(hrvData);
				sessionUploader.enqueue(rthrv);
			}
		}

		// Starts SampleThread the first time a sample arrives; later calls return at once.
		startCommandThread();
		if (publishEnabled) {
			localServer.publish(AppState.bfaSerialNumber, sampleTimeMs, bvpValue, gsrValue,
					resp1Value, resp2Value, bphegValue, fsr1Value, fsr2Value,
					fsr3Value, co2Value, resValue, res2Value, tempValue, hr,
					vlf, lf, hf, ibiData, hrvData);
		}
		// A full batch takes the device timestamp as lastTimeStamp, so session times sent from
		// here on advance per batch. All channels are downsampled even when nothing will be
		// uploaded.
		if (bufferCount == secondLength) {
			lastTimeStamp = timestamp;
			short[] downsampledGsr = downsampleAverage(gsrBuffer, gsrGroup);
			short[] downsampledResp = downsampleAverage(resp1Buffer, respGroup);
			short[] downsampledResp2 = downsampleAverage(resp2Buffer, respGroup);
			short[] downsampledBpheg = downsampleAverage(bphegBuffer, bphegGroup);
			short[] downsampledPres = downsampleAverage(fsr1Buffer, pressureGroup);
			short[] downsampledPres2 = downsampleAverage(fsr2Buffer, pressureGroup);
			short[] downsampledPres3 = downsampleAverage(fsr3Buffer, pressureGroup);
			short[] downsampledCo2 = downsampleAverage(co2Buffer, 10);
			short[] downsampledRes = downsampleAverage(resBuffer, 10);
			short[] downsampledRes2 = downsampleAverage(res2Buffer, 10);
			short[] downsampledTemp = downsampleAverage(tempBuffer, tempGroup);

			frameCounter++;

			// Batch messages go out in a fixed order, bvp first and res2 last, all stamped with
			// the same session time.
			if (sessionUploadEnabled && sessionUploader != null && !sessionEnded) {
				long sessionTime = lastTimeStamp - startTime;
				sessionUploader.enqueue(ProtocolMessage.createBvpMessage(
						bvpSmoothed, bvpSamples, sessionTime));
				sessionUploader.enqueue(ProtocolMessage.createTgsrMessage(
						downsampledGsr, sessionTime));
				sessionUploader.enqueue(ProtocolMessage.createTtempMessage(
						downsampledTemp, sessionTime));
				sessionUploader.enqueue(ProtocolMessage.createTrespMessage(
						downsampledResp, downsampledResp2, sessionTime));
				sessionUploader.enqueue(ProtocolMessage.createBphegMessage(
						downsampledBpheg, sessionTime));
				sessionUploader.enqueue(ProtocolMessage.createPresMessage(
						downsampledPres, sessionTime));
				sessionUploader.enqueue(ProtocolMessage.createWaveformMessage(
						MessageType.PRES2, downsampledPres2, sessionTime));
				sessionUploader.enqueue(ProtocolMessage.createWaveformMessage(
						MessageType.PRES3, downsampledPres3, sessionTime));
				sessionUploader.enqueue(ProtocolMessage.createWaveformMessage(
						MessageType.CO2, downsampledCo2, sessionTime));
				sessionUploader.enqueue(ProtocolMessage.createWaveformMessage(
						MessageType.RES, downsampledRes, sessionTime));
				sessionUploader.enqueue(ProtocolMessage.createWaveformMessage(
						MessageType.RES2, downsampledRes2, sessionTime));

				// Every tenth uploaded batch (600 samples) polls the server for commands;
				// startServerCommandThread skips the poll while an earlier one is still running.
				if (frameCounter % 10 == 0) {
					startServerCommandThread();
				}
			}
			bufferCount = 0;
		}
		// Each sample is posted separately, and the values are final locals, so every Runnable
		// keeps its own sample.
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateChartSamples(bvpValue, gsrValue, resp1Value, resp2Value,
						bphegValue, fsr1Value, fsr2Value, fsr3Value, resValue,
						res2Value, tempValue, hr, vlf, lf, hf);
			}
		});
	}

	/**
	 * Releases the chrome helper, detaches the view from its parent before destroying it, and
	 * clears the field so createWebView can build a new one.
	 */
	public void destroyWebView() {
		if (webView == null) {
			return;
		}
		if (webChromeHelper != null) {
			webChromeHelper.release();
		}
		ViewGroup parent = (ViewGroup) webView.getParent();
		if (parent != null) {
			parent.removeView(webView);
		}
		webView.destroy();
		webView = null;
	}

	/**
	 * Creates the WebView once, hidden and inserted first under the root; openVrPage makes it
	 * visible.
	 */
	public void createWebView() {
		if (webView != null) {
			return;
		}
		ViewGroup root = (ViewGroup) findViewById(R.id.usbControllerRoot);
		webView = new WebView(this);
		webView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		webView.setVisibility(View.GONE);
		root.addView(webView, 0);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setDomStorageEnabled(true);
		settings.setMediaPlaybackRequiresUserGesture(false);
		webChromeHelper = new WebChromeHelper(this);
		webView.setWebChromeClient(webChromeHelper.createChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				LocalBridge.injectBridge(view);
			}

			// Both interception overloads consult LocalBridge.blockedResponse; a non-null response
			// is served instead of the network request.
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				WebResourceResponse response = LocalBridge.blockedResponse(url);
				if (response != null) {
					return response;
				}
				return super.shouldInterceptRequest(view, url);
			}

			// Navigation is loaded in this same WebView instead of leaving the app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					WebResourceRequest request) {
				WebResourceResponse response = LocalBridge.blockedResponse(
						request != null && request.getUrl() != null ? request
								.getUrl().toString() : null);
				if (response != null) {
					return response;
				}
				return super.shouldInterceptRequest(view, request);
			}
		});
	}

	@Override
	public void onDestroy() {
		if (usbReader != null) {
			usbReader.unregisterUsbReceiver();
		}

		localServer.stop();

		if (sessionTimeoutTask != null) {
			uiHandler.removeCallbacks(sessionTimeoutTask);
			sessionTimeoutTask = null;
		}

		stopNoDataWatch();
		sessionClock.cancel();
		stopDemoBlink();

		destroyWebView();

		// Restores the panel flags if the VR page had paused them.
		resumeCharts();

		if (exitButton.getVisibility() == View.VISIBLE) {
			sessionEnded = true;
			if (usbReader != null) {
				usbReader.close();
			}
			sendSessionEndEvents(false);
		}

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (webChromeHelper != null
				&& webChromeHelper.handleActivityResult(requestCode,
						resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Clears and hides the active renderer, empties every GraphView, fast chart and HRV store, and
	 * hides the demo label.
	 */
	public final void clearCharts() {
		if (activeOutput != null) {
			activeOutput.clear();
			activeOutput.setVisible(false);
		}
		clearSeries(bvpSeries);
		clearSeries(respSeries);
		clearSeries(resp2Series);
		clearSeries(bphegSeries);
		clearSeries(pressureSeries);
		clearSeries(pressure2Series);
		clearSeries(pressure3Series);
		clearSeries(resSeries);
		clearSeries(res2Series);
		clearSeries(gsrSeries);
		clearSeries(tempSeries);
		clearAllSeries();
		clearHrvChart();
		if (demoModeLabel != null) {
			demoModeLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Every channel gets the same x index, so all fast chart series stay aligned; drawIndex grows
	 * by one per sample while the chart is active.
	 */
	public final void pushGraphSamples(int bvp, int gsr, int resp, int resp2,
			int bpheg, int fsr1, int fsr2, int fsr3, int res, int res2,
			int temp) {
		if (bvpSeriesX == null || !chartActive) {
			return;
		}
		int index = drawIndex++;
		bvpSeriesX.addPoint(index, bvp);
		gsrSeriesX.addPoint(index, gsr);
		bphegSeriesX.addPoint(index, bpheg);
		resp2SeriesX.addPoint(index, resp2);
		respSeriesX.addPoint(index, resp);
		pressureSeriesX.addPoint(index, fsr1);
		pressure2SeriesX.addPoint(index, fsr2);
		pressure3SeriesX.addPoint(index, fsr3);
		resSeriesX.addPoint(index, res);
		res2SeriesX.addPoint(index, res2);
		tempSeriesX.addPoint(index, temp);
		throttledRefresh();
	}

	/**
	 * Redraws at most once per 33 ms and keeps the view scrolled to the newest index.
	 */
	public final void throttledRefresh() {
		if (!chartActive || fastLineChart == null || fastChartData == null) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - lastDrawTime < 33) {
			return;
		}
		lastDrawTime = now;
		refreshCharts(now);
		fastChartData.notifyDataChanged();
		fastLineChart.notifyDataSetChanged();
		fastLineChart.setVisibleXRangeMaximum(getChartRangeMax());
		fastLineChart.moveViewToX(drawIndex);
	}

	/**
	 * Trims each series to the visible range at most every 250 ms, so a series can briefly hold
	 * more entries than the range.
	 */
	public final void refreshCharts(long now) {
		if (now - lastUiTime < 250) {
			return;
		}
		lastUiTime = now;
		int valueCount = getChartRangeMax();
		setSeriesRange(bvpSeriesX, valueCount);
		setSeriesRange(respSeriesX, valueCount);
		setSeriesRange(resp2SeriesX, valueCount);
		setSeriesRange(bphegSeriesX, valueCount);
		setSeriesRange(pressureSeriesX, valueCount);
		setSeriesRange(pressure2SeriesX, valueCount);
		setSeriesRange(pressure3SeriesX, valueCount);
		setSeriesRange(resSeriesX, valueCount);
		setSeriesRange(res2SeriesX, valueCount);
		setSeriesRange(gsrSeriesX, valueCount);
		setSeriesRange(tempSeriesX, valueCount);
	}

	/**
	 * sampleCount + 100 clamped to 240..400: 100 gives 240, 200 gives 300, and 300 or more gives
	 * 400.
	 */
	public final int getChartRangeMax() {
		int target = sampleCount + 100;
		if (target < 240) {
			return 240;
		}
		if (target > 400) {
			return 400;
		}
		return target;
	}

	public final void setSeriesRange(ChartSeries series, int valueCount) {
		if (series != null) {
			series.trimToCount(valueCount);
		}
	}

	/**
	 * Saves the panel and blink flags, then hides everything and clears all chart data, so
	 * resumeCharts brings the panels back empty.
	 */
	public final void pauseCharts() {
		if (panelsHidden) {
			return;
		}
		panelsHidden = true;
		savedGraphPanelVisible = graphPanelVisible;
		savedHrvPanelVisible = hrvPanelVisible;
		savedDemoBlinkEnabled = demoBlinkEnabled;

		graphPanelVisible = false;
		hrvPanelVisible = false;
		demoBlinkEnabled = false;
		stopDemoBlink();
		clearCharts();

		if (graphLayout != null)
			graphLayout.setVisibility(View.GONE);
	}

	/**
	 * Restores the saved flags and visibility; the HRV chart shows only if its panel was visible
	 * and HRV is enabled, and updateDemoLabel may restart the blink.
	 */
	public final void resumeCharts() {
		if (!panelsHidden) {
			return;
		}
		panelsHidden = false;
		graphPanelVisible = savedGraphPanelVisible;
		hrvPanelVisible = savedHrvPanelVisible;
		demoBlinkEnabled = savedDemoBlinkEnabled;

		if (graphLayout != null)
			graphLayout.setVisibility(View.VISIBLE);
		if (activeOutput != null) {
			activeOutput.setVisible(graphPanelVisible);
		}
		if (hrvChart != null)
			hrvChart.setVisibility((hrvPanelVisible && hrvEnabled) ? View.VISIBLE : View.GONE);
		updateDemoLabel();
	}

	/**
	 * The red demo label appears only while AppState.loopEnabled is set, which is also what makes
	 * openDevice choose UsbBfaReader.
	 */
	public final void updateDemoLabel() {
		if (AppState.loopEnabled && demoModeLabel != null) {
			demoModeLabel.setTextColor(Color.RED);
			demoModeLabel.setVisibility(View.VISIBLE);
			startDemoBlink();
		} else if (demoModeLabel != null) {
			demoModeLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds an empty line series with no circles, values or highlight, so only the line itself is
	 * drawn.
	 */
	public final LineDataSet createLineSeries(String title, int color,
			boolean visible) {
		LineDataSet series = new LineDataSet(new ArrayList(), title);
		series.setColor(color);
		series.setLineWidth(2f);
		series.setDrawCircles(false);
		series.setDrawValues(false);
		series.setDrawFilled(false);
		series.setHighlightEnabled(false);
		series.setMode(LineDataSet.Mode.LINEAR);
		series.setVisible(visible);
		return series;
	}

	/**
	 * Channel id to GraphView series; ids outside 1..11 give null, which callers treat as a no-op.
	 */
	public final com.jjoe64.graphview.GraphViewSeries getChartSeriesByIndex(int seriesId) {
		switch (seriesId) {
		case 1:
			return bvpLine;
		case 2:
			return gsrLine;
		case 3:
			return respLine;
		case 4:
			return resp2Line;
		case 5:
			return bphegLine;
		case 6:
			return presLine;
		case 7:
			return pres2Line;
		case 8:
			return pres3Line;
		case 9:
			return resLine;
		case 10:
			return res2Line;
		case 11:
			return tempLine;
		default:
			return null;
		}
	}

	/**
	 * Channel id to fast chart holder, with the same numbering as getChartSeriesByIndex.
	 */
	public final ChartSeries getChartSeriesXByIndex(int seriesId) {
		switch (seriesId) {
		case 1:
			return bvpSeriesX;
		case 2:
			return gsrSeriesX;
		case 3:
			return respSeriesX;
		case 4:
			return resp2SeriesX;
		case 5:
			return bphegSeriesX;
		case 6:
			return pressureSeriesX;
		case 7:
			return pressure2SeriesX;
		case 8:
			return pressure3SeriesX;
		case 9:
			return resSeriesX;
		case 10:
			return res2SeriesX;
		case 11:
			return tempSeriesX;
		default:
			return null;
		}
	}

	/**
	 * Runs on the UI thread for each sample; HRV is updated only when at least one of hr, vlf, lf
	 * and hf is positive.
	 */
	public final void updateChartSamples(int bvp, int gsr, int resp, int resp2,
			int bpheg, int fsr1, int fsr2, int fsr3, int res, int res2,
			int temp, int hr, int vlf, int lf, int hf) {
		if (graphPanelVisible && activeOutput != null) {
			activeOutput.appendSamples(bvp, gsr, resp, resp2, bpheg, fsr1,
					fsr2, fsr3, res, res2, temp);
		}
		if (hrvPanelVisible) {
			if (hr > 0 || vlf > 0 || hf > 0 || lf > 0)
				updateHrvChart(hr, vlf, lf, hf);
		}
	}

	/**
	 * A negative length returns 0; length 0 still returns value[0]. filterSample always passes at
	 * least 120.
	 */
	public static int maxOf(int[] value, int length) {
		if (length < 0) {
			return 0;
		}
		int max = value[0];
		for (int i = 1; i < length; i++) {
			if (value[i] > max) {
				max = value[i];
			}
		}
		return max;
	}

	/**
	 * Same rules as maxOf, returning the smallest of the first length values.
	 */
	public static int minOf(int[] value, int length) {
		if (length < 0) {
			return 0;
		}
		int min = value[0];
		for (int i = 1; i < length; i++) {
			if (value[i] < min) {
				min = value[i];
			}
		}
		return min;
	}

	/**
	 * Resets the stored points and the extreme sentinels and hides the chart; it stays hidden
	 * until resumeCharts or the HRV checkbox shows it again.
	 */
	public final void clearHrvChart() {
		hrvHeartRates.clear();
		hrvThoughts.clear();
		hrvRelaxTops.clear();
		hrvCeilings.clear();
		hrvCalm.clear();
		hrvPointCount = 0;
		hrvMax = 0;
		hrvMin = 200;
		if (hrvChart != null) {
			hrvChart.clear();
			hrvChart.setVisibility(View.GONE);
		}
	}

	/**
	 * Shuts the session down in order: cancel the timers, wait for a running command poll (this
	 * blocks the calling thread), mark the session ended, stop the server and the reader, hide
	 * exitButton for onDestroy's check, blank the WebView and queue the end events. After
	 * delayedTime it finishes every activity of the task and kills the process.
	 */
	public final void exitApp(final boolean showClosing,
			final long delayedTime) {
		exitRequested = true;

		if (showClosing) {
			showClosingMessage();
		}

		if (sessionTimeoutTask != null) {
			uiHandler.removeCallbacks(sessionTimeoutTask);
			sessionTimeoutTask = null;
		}
		stopNoDataWatch();
		stopDemoBlink();

		if (commandThread != null && commandThread.isAlive()) {
			try {
				commandThread.join();
			} catch (Exception e) {
				Log.e(logTag, "Exception for net cmd thread:" + e.toString());
			}
		}
		sessionEnded = true;
		AppState.loopEnabled = false;
		AppState.useBleReader = false;
		localServer.stop();

		if (usbReader != null) {
			usbReader.close();
			usbReader = null;
		}
		exitButton.setVisibility(View.INVISIBLE);
		if (webView != null) {
			webView.loadUrl("about:blank");
		}
		sendSessionEndEvents(false);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finishAffinity();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		}, delayedTime);
	}

	/**
	 * Exit with the closing message and a 3000 ms delay before the process ends.
	 */
	public void requestExit() {
		exitApp(true, 3000);
	}

	/**
	 * Shows a DialogHelper dialog with the given title and message.
	 */
	public final void showErrorDialog(String t, String msg) {
		DialogHelper.createDialog(t, msg, this).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.lr_bio_feedback, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Opens GreenHouseActivity, reusing an existing instance in the task when there is one,
		// with request code 8245.
		if (id == R.id.menu_video) {
			Intent greenHouseIntent = new Intent();
			greenHouseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			greenHouseIntent.setClass(BioFeedbackActivity.this,
					GreenHouseActivity.class);
			startActivityForResult(greenHouseIntent, 8245);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCheckedChanged(CompoundButton btn, boolean checked) {
		int seriesId = 2;
		switch (btn.getId()) {
		case R.id.bpheg:
			seriesId = 5;
			break;
		case R.id.bvp:
			seriesId = 1;
			break;
		case R.id.gsr:
			break;
		case R.id.hrv: {
			if (checked) {
				hrvEnabled = true;
				if (hrvChart != null)
					hrvChart.setVisibility(View.VISIBLE);
				return;
			}
			// Unchecking clears the five HRV datasets and hides the chart; updateHrvChart ignores
			// new values while hrvEnabled is false.
			hrvEnabled = false;
			LineData hrvData = hrvChart.getData();
			if (hrvData != null) {
				ILineDataSet lineSet0 = hrvData.getDataSetByIndex(0);
				ILineDataSet lineSet1 = hrvData.getDataSetByIndex(1);
				ILineDataSet lineSet2 = hrvData.getDataSetByIndex(2);
				ILineDataSet lineSet3 = hrvData.getDataSetByIndex(3);
				ILineDataSet lineSet4 = hrvData.getDataSetByIndex(4);

				// Clear existing data
				lineSet0.clear();
				lineSet1.clear();
				lineSet2.clear();
				lineSet3.clear();
				lineSet4.clear();

				// Refresh chart
				hrvChart.invalidate();
			}
			if (hrvChart != null)
				hrvChart.setVisibility(View.GONE);
			return;
		}
		case R.id.mpChartMode:
			// A check is undone at once: the listener is detached while the box is unchecked, so
			// the undo does not call this method again, and the GraphView is shown with a notice.
			if (checked) {
				chartActive = false;
				btn.setOnCheckedChangeListener(null);
				btn.setChecked(false);
				btn.setOnCheckedChangeListener(this);
				if (fastLineChart != null)
					fastLineChart.setVisibility(View.GONE);
				if (graphView != null)
					graphView.setVisibility(View.VISIBLE);
				Toast.makeText(this, "MP chart test is disabled until the safe renderer is ready",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Reached only when the box was unchecked, which selects waveformOutput.
			if (checked) {
				setActiveOutput(lineChartOutput);
			} else {
				setActiveOutput(waveformOutput);
			}
			Toast.makeText(this, checked ? "MP chart test mode" : "Fast chart mode",
					Toast.LENGTH_SHORT).show();
			return;
		case R.id.pressure:
			seriesId = 6;
			break;
		case R.id.pressure2:
			seriesId = 7;
			break;
		case R.id.pressure3:
			seriesId = 8;
			break;
		case R.id.res:
			seriesId = 9;
			break;
		case R.id.res2:
			seriesId = 10;
			break;
		case R.id.resp:
			seriesId = 3;
			break;
		case R.id.resp2:
			seriesId = 4;
			break;
		case R.id.temp:
			seriesId = 11;
			break;
		default:
			throw new IllegalArgumentException("Series with id=" + btn.getId()
					+ " is unsupported");
		}
		if (activeOutput != null) {
			activeOutput.setSeriesVisible(seriesId, checked);
		}
	}

	/**
	 * activeOutput is assigned before the visibility sync because GraphViewOutput acts only while
	 * it is the active output. The new output is cleared, sized to sampleCount and given each
	 * checkbox state before it is shown.
	 */
	public final void setActiveOutput(ChartOutput output) {
		if (output == null || activeOutput == output) {
			return;
		}
		if (activeOutput != null) {
			activeOutput.setVisible(false);
		}
		if (activeOutput == graphOutput && graphView != null) {
			graphView.setVisibility(View.GONE);
		}
		activeOutput = output;
		activeOutput.clear();
		activeOutput.setXRange(sampleCount);
		activeOutput.setSeriesVisible(1, bvpCheckBox.isChecked());
		activeOutput.setSeriesVisible(2, gsrCheckBox.isChecked());
		activeOutput.setSeriesVisible(5, bphegCheckBox.isChecked());
		activeOutput.setSeriesVisible(11, tempCheckBox.isChecked());
		activeOutput.setSeriesVisible(3, respCheckBox.isChecked());
		activeOutput.setSeriesVisible(4, resp2CheckBox.isChecked());
		activeOutput.setSeriesVisible(6, pressureCheckBox.isChecked());
		activeOutput.setSeriesVisible(7, pressure2CheckBox.isChecked());
		activeOutput.setSeriesVisible(8, pressure3CheckBox.isChecked());
		activeOutput.setSeriesVisible(9, resCheckBox.isChecked());
		activeOutput.setSeriesVisible(10, res2CheckBox.isChecked());
		activeOutput.setVisible(true);
	}

	/**
	 * Hides the soft keyboard for the sample field and drops its focus.
	 */
	public final void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null && sampleCountInput != null) {
			inputMethodManager.hideSoftInputFromWindow(sampleCountInput.getWindowToken(), 0);
			sampleCountInput.clearFocus();
		}
	}

	/**
	 * Chooses the reader in priority order: the loop (demo) reader when AppState.loopEnabled is
	 * set, then BleReader, then the adaptive USB controller if one is attached. With none of
	 * these, usbReader stays null and only an error dialog is shown.
	 */
	public final void openDevice() {
		if (AppState.loopEnabled) {
			usbReader = new UsbBfaReader(this, this);
			usbReader.openDevice();
		} else {
			if (AppState.useBleReader) {
				Log.i("GreenHouse", "open ble reader");
				BleReader bleReader = new BleReader(this, this);
				usbReader = bleReader;
				bleReader.deviceCallback = this;
				bleReader.openDevice();
			} else {
				if (BfaDeviceController.existAdaptiveUsb(this)) {
					usbReader = new BfaDeviceController(this, this);
					usbReader.openDevice();
				} else
					showErrorDialog("No Device Connected",
							"Connect a BFA Device with OTG USB cable and then tap on SCAN button");
			}
		}
	}

	/**
	 * Builds the three renderers inside graphLayout: GraphView hidden with only bvp, bpheg and gsr
	 * added, the waveform view, and the hidden fast chart. activeOutput is assigned directly,
	 * without setActiveOutput's clear and checkbox sync.
	 */
	public final void createGraphView() {
		graphView = new com.jjoe64.graphview.LineGraphView(this, "");
		graphView.getGraphViewStyle().setGridColor(0xffffffff);
		graphView.getGraphViewStyle().setLegendWidth(150);
		graphView.setScrollable(true);
		graphView.setScalable(true);
		graphView.setShowLegend(true);
		graphView.setShowHorizontalLabels(false);
		graphView.setLegendAlign(GraphView.LegendAlign.BOTTOM);
		graphView.setManualYAxis(true);
		graphView.setShowVerticalLabels(false);
		graphLayout.addView(graphView);
		graphView.setVisibility(View.GONE);
		graphView.setViewPort(0, sampleCount);
		graphView.setManualYAxisBounds(graphYRange, zeroValue);
		// Series colours and offsets here match WaveformView's tables for the same channel id.
		bvpLine = new com.jjoe64.graphview.GraphViewSeries("BVP",
				new com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle(Color.RED, 3), new GraphView.GraphViewData[0]);
		graphView.addSeries(bvpLine);
		seriesVisibility[1] = true;

		bphegLine = new com.jjoe64.graphview.GraphViewSeries("BPHEG",
				new com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle(Color.CYAN, 3), new GraphView.GraphViewData[0]);
		graphView.addSeries(bphegLine);
		seriesVisibility[5] = true;
		gsrLine = new com.jjoe64.graphview.GraphViewSeries("GSR",
				new com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle(Color.GREEN, 3), new GraphView.GraphViewData[0]);
		graphView.addSeries(gsrLine);
		seriesVisibility[2] = true;
		tempLine = new com.jjoe64.graphview.GraphViewSeries("TEMP",
				new com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle(Color.BLACK, 3), new GraphView.GraphViewData[0]);
		respLine = new com.jjoe64.graphview.GraphViewSeries("RESP",
				new com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle(Color.BLUE, 3), new GraphView.GraphViewData[0]);
		resp2Line = new com.jjoe64.graphview.GraphViewSeries("RESP2",
				new com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle(Color.YELLOW, 3), new GraphView.GraphViewData[0]);
		presLine = new com.jjoe64.graphview.GraphViewSeries("PRES",
				new com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle(Color.MAGENTA, 3), new GraphView.GraphViewData[0]);
		pres2Line = new com.jjoe64.graphview.GraphViewSeries("PRES2",
				new com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle(0xFF34B14A, 3), new GraphView.GraphViewData[0]);
		pres3Line = new com.jjoe64.graphview.GraphViewSeries("PRES3",
				new com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle(0xFF617D8A, 3), new GraphView.GraphViewData[0]);
		resLine = new com.jjoe64.graphview.GraphViewSeries("RES",
				new com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle(0xFFFF8080, 3), new GraphView.GraphViewData[0]);
		res2Line = new com.jjoe64.graphview.GraphViewSeries("RES2",
				new com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle(0xFF87BEDB, 3), new GraphView.GraphViewData[0]);

		bvpSeries = new GraphSeries(bvpLine, 0);
		respSeries = new GraphSeries(respLine, 10);
		resp2Series = new GraphSeries(resp2Line, 20);
		bphegSeries = new GraphSeries(bphegLine, 30);
		pressureSeries = new GraphSeries(presLine, 40);
		pressure2Series = new GraphSeries(pres2Line, 50);
		pressure3Series = new GraphSeries(pres3Line, 60);
		resSeries = new GraphSeries(resLine, 80);
		res2Series = new GraphSeries(res2Line, 90);
		gsrSeries = new GraphSeries(gsrLine, 100);
		tempSeries = new GraphSeries(tempLine, 110);

		waveformView = new WaveformView();
		waveformView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		graphLayout.addView(waveformView);

		createFastChart();

		graphOutput = new GraphViewOutput();
		waveformOutput = new WaveformOutput();
		lineChartOutput = new LineChartOutput();
		activeOutput = waveformOutput;
		createHrvChart();
	}

	@Override
	public void onBackPressed() {
		if (webView != null && webView.isShown()) {
			webView.setVisibility(View.GONE);
			resumeCharts();
		} else {
			confirmExit();
		}
	}

	/**
	 * Yes goes through the exit button's click listener, i.e. requestExit, or calls requestExit
	 * directly when the button is absent.
	 */
	public final void confirmExit() {

		new AlertDialog.Builder(this)
				.setMessage("Are you sure you want to exit?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (exitButton != null) {
							exitButton.performClick();
						} else {
							requestExit();
						}
					}
				})
				.setNegativeButton("No", null)
				.show();

	}

	public final void showClosingMessage() {
		showToast("Closing PriroNo...\nPlease wait");
	}

	/**
	 * Shows a centred long toast with a custom large white-on-dark text view.
	 */
	public final void showToast(String message) {
		TextView tv = new TextView(this);
		tv.setText(message);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(30);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(44, 34, 44, 34);
		tv.setBackgroundColor(Color.rgb(40, 40, 40));

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(tv);
		toast.show();
	}

	/**
	 * Builds the MPAndroidChart renderer with touch disabled and a fixed 0..2000 y axis, so the
	 * channel offsets and 1700-unit bands line up as in the other renderers.
	 */
	public final void createFastChart() {
		fastLineChart = new LineChart(this);
		fastLineChart.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		fastLineChart.setBackgroundColor(Color.WHITE);
		fastLineChart.setDrawGridBackground(false);
		fastLineChart.getDescription().setEnabled(false);
		fastLineChart.setTouchEnabled(false);
		fastLineChart.setDragEnabled(false);
		fastLineChart.setScaleEnabled(false);
		fastLineChart.setPinchZoom(false);
		fastLineChart.setAutoScaleMinMaxEnabled(false);
		fastLineChart.setExtraOffsets(0.0f, 0f, 0f, 42.0f);

		YAxis rightAxis = fastLineChart.getAxisRight();
		rightAxis.setEnabled(false);

		YAxis yAxis = fastLineChart.getAxisLeft();
		yAxis.setAxisMaximum(graphYRange);
		yAxis.setAxisMinimum(zeroValue);
		yAxis.setDrawGridLines(false);
		yAxis.setDrawLabels(false);

		XAxis xAxis = fastLineChart.getXAxis();
		xAxis.setDrawGridLines(false);
		xAxis.setDrawLabels(false);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		fastLineChart.setVisibleXRangeMaximum(getChartRangeMax());

		Legend legend = fastLineChart.getLegend();
		legend.setEnabled(false);
		legend.setTextSize(10f);
		legend.setWordWrapEnabled(true);

		LineDataSet bvpLineSeries = createLineSeries("BVP", Color.RED, true);
		LineDataSet bphegLineSeries = createLineSeries("BPHEG", Color.CYAN,
				true);
		LineDataSet gsrLineSeries = createLineSeries("GSR", Color.GREEN, true);
		LineDataSet tempLineSeries = createLineSeries("TEMP", Color.BLACK,
				false);
		LineDataSet respLineSeries = createLineSeries("RESP", Color.BLUE,
				false);
		LineDataSet resp2LineSeries = createLineSeries("RESP2", Color.YELLOW,
				false);
		LineDataSet pressureLineSeries = createLineSeries("PRES",
				Color.MAGENTA, false);
		LineDataSet pressure2LineSeries = createLineSeries("PRES2",
				0xFF34B14A, false);
		LineDataSet pressure3LineSeries = createLineSeries("PRES3",
				0xFF617D8A, false);
		LineDataSet resLineSeries = createLineSeries("RES", 0xFFFF8080, false);
		LineDataSet res2LineSeries = createLineSeries("RES2", 0xFF87BEDB, false);

		// The order of datasets in LineData only sets draw order; the ChartSeries holders below
		// are bound to each dataset by reference.
		fastChartData = new LineData(
				bvpLineSeries, bphegLineSeries, gsrLineSeries, tempLineSeries,
				respLineSeries, resp2LineSeries, pressureLineSeries,
				pressure2LineSeries, pressure3LineSeries, resLineSeries,
				res2LineSeries);
		fastChartData.setDrawValues(false);
		fastLineChart.setData(fastChartData);
		fastLineChart.setVisibility(View.GONE);
		graphLayout.addView(fastLineChart);

		bvpSeriesX = new ChartSeries(bvpLineSeries, 0);
		respSeriesX = new ChartSeries(respLineSeries, 10);
		resp2SeriesX = new ChartSeries(resp2LineSeries, 20);
		bphegSeriesX = new ChartSeries(bphegLineSeries, 30);
		pressureSeriesX = new ChartSeries(pressureLineSeries, 40);
		pressure2SeriesX = new ChartSeries(pressure2LineSeries, 50);
		pressure3SeriesX = new ChartSeries(pressure3LineSeries, 60);
		resSeriesX = new ChartSeries(resLineSeries, 80);
		res2SeriesX = new ChartSeries(res2LineSeries, 90);
		gsrSeriesX = new ChartSeries(gsrLineSeries, 100);
		tempSeriesX = new ChartSeries(tempLineSeries, 110);
	}

	@Override
	public void onConnected() {

	}

	@Override
	public void onNoData() {
		requestLegalExit("No data received from input source");
	}

	@Override
	public void onDetached() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if ((usbReader instanceof BleReader)
						&& ((BleReader) usbReader).reconnectOnDetach) {
					usbReader.close();
					usbReader.openDevice();
				} else {
					Toast.makeText(BioFeedbackActivity.this, "Device disconnected",
							Toast.LENGTH_SHORT).show();
					requestLegalExit("Device disconnected");
				}
			}
		});
	}

	@Override
	public void onAttached() {

	}

	/**
	 * Ends the session when no samples have arrived for a minute.
	 */
	public final void startNoDataWatch() {
		// Stops a previous watch before starting, so only one runs at a time. It checks once a
		// second and stops rescheduling once the session has ended, an exit was requested or the
		// activity is finishing.
		stopNoDataWatch();
		noDataTask = new Runnable() {
			@Override
			public void run() {
				if (!sessionEnded && !exitRequested && !isFinishing()) {
					long now = System.currentTimeMillis();
					if (lastDataTime > 0 && now - lastDataTime >= 60000) {
						requestLegalExit("No data received from input source");
						return;
					}
					if (uiHandler != null) {
						uiHandler.postDelayed(this, 1000);
					}
				}
			}
		};
		uiHandler.postDelayed(noDataTask, 1000);
	}

	/**
	 * With blinking disabled the label is just shown. Otherwise any earlier blink task is
	 * cancelled and a new one toggles the label every 500 ms until loopEnabled is cleared, leaving
	 * the label in whichever state it reached.
	 */
	public final void startDemoBlink() {
		if (!demoBlinkEnabled) {
			demoModeLabel.setVisibility(View.VISIBLE);
			return;
		}
		if (uiHandler != null && demoBlinkTask != null) {
			uiHandler.removeCallbacks(demoBlinkTask);
		}
		demoModeLabel.setVisibility(View.VISIBLE);
		demoBlinkTask = new Runnable() {
			@Override
			public void run() {
				if (demoModeLabel != null && AppState.loopEnabled) {
					demoModeLabel
							.setVisibility(demoModeLabel.getVisibility() == View.VISIBLE ? View.INVISIBLE
									: View.VISIBLE);
					uiHandler.postDelayed(this, 500);
				}
			}
		};
		uiHandler.postDelayed(demoBlinkTask, 500);
	}

	/**
	 * Cancels the pending check and drops the reference, so a later start begins fresh.
	 */
	public final void stopNoDataWatch() {
		if (uiHandler != null && noDataTask != null) {
			uiHandler.removeCallbacks(noDataTask);
		}
		noDataTask = null;
	}

	/**
	 * Cancels the blink and hides the label.
	 */
	public final void stopDemoBlink() {
		if (uiHandler != null && demoBlinkTask != null) {
			uiHandler.removeCallbacks(demoBlinkTask);
			demoBlinkTask = null;
		}
		if (demoModeLabel != null) {
			demoModeLabel.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPermissionDenied() {
	}

	/**
	 * Queues MAX_SESSION_LEN only when didLoop is true, which no call in this class passes, then
	 * SESSION_FINISHED, asks the uploader to close and resets BvpCalculator's beat counter.
	 */
	public void sendSessionEndEvents(boolean didLoop) {
		if (sessionUploader == null) {
			return;
		}
		long sessionMs = lastTimeStamp - startTime;
		if (didLoop) {
			ProtocolMessage maxmsg = ProtocolMessage.createSessionEventMessage(
					SessionEventType.MAX_SESSION_LEN,
					sessionMs,
					0,
					"Max Session Time Reached");
			sessionUploader.enqueue(maxmsg);
		}
		ProtocolMessage endEvent = ProtocolMessage.createSessionEventMessage(
				SessionEventType.SESSION_FINISHED, sessionMs, 0, "Session End");
		sessionUploader.enqueue(endEvent);
		sessionUploader.requestClose();
		BvpCalculator.m_beatCounter = 0L;
	}

	/**
	 * Queues a BLE_NO_DATA event stamped with the time of the last completed batch.
	 */
	public final void sendNoBleDataEvent() {
		if (sessionUploader == null) {
			return;
		}
		long sessionMs = lastTimeStamp - startTime;
		ProtocolMessage msg = ProtocolMessage.createSessionEventMessage(
				SessionEventType.BLE_NO_DATA, sessionMs, 0, "No BLE Data");
		sessionUploader.enqueue(msg);
	}

	/**
	 * One poll at a time. It posts the user and VR numbers, and if the first result row has
	 * server_command "exit" with a message, it shows that message in a dialog whose OK runs
	 * requestExit. Every exception is logged and ends the poll.
	 */
	public void startServerCommandThread() {
		if (commandThread != null && commandThread.isAlive()) {
			return;
		}
		commandThread = new Thread() {
			@Override
			public void run() {
				try {
					Map vars = new HashMap();
					vars.put("storeprocedure", "get_android_command");
					vars.put("param1", String.valueOf(AppState.userNumber));
					vars.put("param2", String.valueOf(AppState.vrNumber));
					Log.i(logTag, "usr num is:" + AppState.userNumber + ",vr num is:" + AppState.vrNumber);
					List _res = (List) HttpHelper.create().postForObject(AppState.databaseUrl, vars,
							List.class);
					Object res = AppState.firstElement(_res);
					if (res == null) {
						return;
					}
					Map map = (Map) res;
					String srvcmd = (String) map.get("server_command");
					String srvmsg = (String) map.get("server_message");
					if (srvcmd != null && srvmsg != null) {
						if (srvcmd.equals("exit")) {
							BioFeedbackActivity.this.runOnUiThread(new Runnable() {
								public String dialogMessage = "";

								// The message is handed in through withMessage because the
								// anonymous Runnable cannot take constructor arguments.
								public Runnable withMessage(String str) {
									dialogMessage = str;
									return (this);
								}

								@Override
								public void run() {
									new AlertDialog.Builder(BioFeedbackActivity.this)
											.setTitle(R.string.app_name)
											.setMessage(dialogMessage)
											.setNegativeButton(android.R.string.cancel,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
														}
													})
											.setPositiveButton(android.R.string.ok,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															requestExit();
														}
													}).create().show();
								}
							}.withMessage(srvmsg));
						}
					}
				} catch (Exception e) {
					Log.e(logTag, "reterive_svr_cmd:" + e);
				}
			}
		};
		commandThread.start();
	}

	/**
	 * The flag ensures SampleThread is started once per activity instance.
	 */
	public void startCommandThread() {
		if (commandThreadStarted) {
			return;
		}
		commandThreadStarted = true;
		SampleThread thread = new SampleThread(this);
		thread.start();
	}

	/** Background thread started once the first sample arrives. */
	public static class SampleThread extends Thread {
		public BioFeedbackActivity mainActivity;

		public SampleThread(BioFeedbackActivity window) {
			mainActivity = window;
		}

		@Override
		public void run() {
		}
	}
}
