/*
 * Keeps the latest sensor reading as a JSON string and serves it over a WebSocket bound only to
 * the loopback address on port 8080. Each call to publish replaces that string and marks it dirty.
 * It also appends to two queues that are each capped at ten entries. When binary summary or
 * metrics blobs parse, it builds a richer detail JSON from little-endian absolute reads. After
 * start, a single-thread scheduler ticks every 100 ms and broadcasts the string to connected
 * clients when it is dirty or 15 seconds have passed. New clients on "/ws" get the current string
 * as soon as they connect.
 */
package app.localserver;

import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class LocalWebSocketServer {
    private static final String TAG = "LocalWebSocketServer";
    /**
     * Sent to clients that connect before any publish: no "srl" and an empty values array.
     */
    private static final String DEFAULT_JSON = "{\"err\":\"0\",\"err_msg\":\"\",\"values\":[]}";
    /**
     * Oldest frame at the head, newest at the tail, so trimQueues drops from the head.
     */
    public final ArrayDeque<SampleFrame> frames = new ArrayDeque<>();
    /**
     * Gets an entry only when at least one of the two blobs in publish parses.
     */
    public final ArrayDeque<QueuedRecord> records = new ArrayDeque<>();
    /**
     * Volatile because the scheduler thread and the server's callback threads read it without
     * holding the lock.
     */
    public volatile PathCheckingServer server;
    public volatile String lastJson = DEFAULT_JSON;
    public volatile boolean running;
    /**
     * Set by markDirty and cleared by each broadcast, by a tick with no clients, and by
     * stopScheduler.
     */
    public volatile boolean dirty;
    public ScheduledExecutorService scheduler;

    /**
     * Works in two phases. It first stores a frame-only JSON and queues the frame, ignoring hr and
     * the peaks. Only if a blob parses does it overwrite lastJson with the detail JSON and queue a
     * record. Example: summaryRaw of 80 bytes and indexesRaw null gives a summary and null
     * metrics, so the detail JSON is built with all-zero metrics and the passed peaks.
     */
    public void publish(int srl, long timestamp, int bvp, int gsr, int resp, int resp2, int bpheg, int pressure, int pressure2, int pressure3, int co2, int resistance1, int resistance2, int temperature, int hr, double vpPeak, double lpPeak, double hpPeak, byte[] summaryRaw, byte[] indexesRaw) {
        this.lastJson = buildSimpleResponseJson(srl, timestamp, bvp, gsr, resp, resp2, bpheg, pressure, pressure2, pressure3, co2, resistance1, resistance2, temperature);
        this.frames.addLast(new SampleFrame(timestamp, bvp, gsr, resp, resp2, bpheg, pressure, pressure2, pressure3, co2, resistance1, resistance2, temperature));
        trimQueues();
        markDirty();
        // Parsing happens after the frame is queued, so the frame is kept even when both blobs are
        // null or too short.
        ResultSummary summary = parseSummary(summaryRaw);
        MetricsSnapshot metrics = parseMetrics(indexesRaw);
        if (summary == null && metrics == null) {
            return;
        }
        // Replaces the frame-only JSON stored above, so new clients and later broadcasts see the
        // detail form.
        this.lastJson = buildResponseJson(srl, timestamp, summary, metrics, hr, vpPeak, lpPeak, hpPeak);
        // Fallbacks keep both fields non-null: a missing summary carries hr, and missing metrics
        // carry this timestamp.
        this.records.addLast(new QueuedRecord(timestamp, summaryOrDefault(summary, hr), metricsOrDefault(metrics, timestamp), vpPeak, lpPeak, hpPeak));
        trimQueues();
        markDirty();
    }

    public final void markDirty() {
        this.dirty = true;
    }

    /**
     * Synchronized with stop, and the running flag makes a second call a no-op. On any exception,
     * running stays false and no scheduler is created, so start can simply be retried.
     */
    public synchronized void start() {
        PathCheckingServer pathCheckingServer;
        if (this.running) {
            return;
        }
        try {
            pathCheckingServer = new PathCheckingServer(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8080));
            pathCheckingServer.setReuseAddr(true);
            // A value of 0 turns off the library's lost-connection ping checks, so idle clients
            // are not dropped for missing pongs.
            pathCheckingServer.setConnectionLostTimeout(0);
            // The library runs the server on its own thread, so this returns before the socket is
            // listening; onStart logs when it is.
            pathCheckingServer.start();
            // Published only after start succeeded, so the scheduler never sees a server that
            // failed to start.
            this.server = pathCheckingServer;
            this.running = true;
            startScheduler();
            Log.i(TAG, "Local websocket server started on 127.0.0.1:8080");
        } catch (Exception e) {
            Log.e(TAG, "Failed to start local websocket server", e);
        }
    }

    /**
     * Stops the scheduler before the server so no tick broadcasts to a closing server. Calling it
     * when never started only clears the flags.
     */
    public synchronized void stop() {
        this.running = false;
        stopScheduler();
        if (this.server == null) {
            return;
        }
        try {
            // Waits up to 1000 ms for connections to close.
            this.server.stop(1000);
        } catch (Exception e) {
            Log.e(TAG, "Failed stopping local websocket server", e);
        } finally {
            // Cleared even when stop throws, so a later start builds a fresh instance.
            this.server = null;
        }
    }

    // Keeps at most the ten newest entries in each queue.
    public final synchronized void trimQueues() {
        // Example: after the eleventh frame is appended, the first one is removed and ten remain.
        while (this.frames.size() > 10) {
            this.frames.removeFirst();
        }
        while (this.records.size() > 10) {
            this.records.removeFirst();
        }
    }

    /**
     * Inner class so the callbacks read the outer lastJson directly.
     */
    public final class PathCheckingServer extends WebSocketServer {
        public PathCheckingServer(InetSocketAddress address) {
            super(address);
        }

        // Accepts only the "/ws" path and sends the latest JSON to the new client.
        @Override
        public void onOpen(WebSocket ws, ClientHandshake handshake) {
            String str;
            // A missing handshake counts as an empty path, which fails the check below and closes
            // the socket.
            if (handshake != null) {
                str = handshake.getResourceDescriptor();
            } else {
                str = "";
            }
            // Exact match only: "/ws/" or "/" is refused.
            if (!"/ws".equals(str)) {
                // Close code 1008 is the WebSocket policy-violation code.
                ws.close(1008, "Unsupported path");
                return;
            }
            if (lastJson != null && !lastJson.isEmpty()) {
                ws.send(lastJson);
            }
        }

        @Override
        public void onStart() {
            Log.i(TAG, "WebSocket server ready");
        }

        /**
         * Nothing is kept per connection, so disconnects need no cleanup.
         */
        @Override
        public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        }

        /**
         * Incoming text is ignored; the server only pushes data.
         */
        @Override
        public void onMessage(WebSocket ws, String message) {
        }

        @Override
        public void onError(WebSocket ws, Exception ex) {
            Log.e(TAG, "WebSocket server error", ex);
        }
    }

    /**
     * Calls stopScheduler first so that at most one executor ticks. The first tick comes 100 ms
     * after start, and ticks repeat every 100 ms after that.
     */
    public final synchronized void startScheduler() {
        stopScheduler();
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.scheduler.scheduleAtFixedRate(new Runnable() {
            // Starts at 0, so the first tick that sees a client always broadcasts, because now - 0
            // is past 15 seconds.
            public long lastBroadcastAt;

            // Broadcasts the latest JSON when it changed, or at least every 15 seconds, while clients are connected.
            @Override
            public void run() {
                WebSocketServer ws = server;
                // Dropping dirty here means changes made while nobody was connected are not
                // broadcast later. A client that connects later still gets lastJson from onOpen.
                if (ws == null || ws.getConnections().isEmpty()) {
                    dirty = false;
                    return;
                }
                long now = System.currentTimeMillis();
                // Example: with no publish for 15 000 ms, the same JSON is sent again, so each
                // client gets at least one message every 15 seconds.
                if (dirty || now - this.lastBroadcastAt >= 15_000) {
                    dirty = false;
                    this.lastBroadcastAt = now;
                    // Read once into a local so that the string checked is the string sent.
                    String json = lastJson;
                    if (json != null && !json.isEmpty()) {
                        ws.broadcast(json);
                    }
                }
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdownNow interrupts a tick that is running and drops any tick still waiting.
     */
    public final synchronized void stopScheduler() {
        this.dirty = false;
        if (this.scheduler != null) {
            this.scheduler.shutdownNow();
            this.scheduler = null;
        }
    }

    /**
     * Every number is written as a quoted string, and values holds exactly one frame object.
     */
    public static String buildSimpleResponseJson(int srl, long timer, int bv, int gs, int re, int re2, int bpH, int pr, int pr2, int pr3, int co2, int rs1, int rs2, int tmp) {
        return "{\"err\":\"0\",\"err_msg\":\"\",\"srl\":\"" + srl + "\",\"values\":[" + buildFrameJson(new SampleFrame(timer, bv, gs, re, re2, bpH, pr, pr2, pr3, co2, rs1, rs2, tmp)) + "]}";
    }

    public static String buildFrameJson(SampleFrame frame) {
        // Only integers are joined in, so nothing needs escaping. The "sp2" and "mm" fields are
        // always "0".
        return "{\"tmr\":\"" + frame.timer + "\",\"bv\":\"" + frame.bvp + "\",\"gs\":\"" + frame.gsr + "\",\"re\":\"" + frame.resp + "\",\"re2\":\"" + frame.resp2 + "\",\"tmp\":\"" + frame.temperature + "\",\"bpH\":\"" + frame.bpheg + "\",\"pr\":\"" + frame.pressure + "\",\"pr2\":\"" + frame.pressure2 + "\",\"pr3\":\"" + frame.pressure3 + "\",\"co2\":\"" + frame.co2 + "\",\"sp2\":\"0\",\"mm\":\"0\",\"rs1\":\"" + frame.resistance1 + "\",\"rs2\":\"" + frame.resistance2 + "\"}";
    }

    public static String buildResponseJson(int srl, long timer, ResultSummary summary, MetricsSnapshot metrics, int hr, double vpPeak, double lpPeak, double hpPeak) {
        // A null summary becomes an empty one whose heartRate of 0 lets buildDetailJson fall back
        // to hr.
        return "{\"err\":\"0\",\"err_msg\":\"\",\"srl\":\"" + srl + "\",\"values\":[" + buildDetailJson(timer, summary != null ? summary : new ResultSummary(), metricsOrDefault(metrics, timer), hr, vpPeak, lpPeak, hpPeak) + "]}";
    }

    // Values from the summary and snapshot win over the passed-in fallbacks when they are set.
    public static String buildDetailJson(long timer, ResultSummary summary, MetricsSnapshot metrics, int hr, double vpPeak, double lpPeak, double hpPeak) {
        int heartRate = hr;
        // Only a positive summary rate wins. Example: with summary.heartRate 0 and hr 72, the
        // output is "72".
        if (summary.heartRate > 0) {
            heartRate = summary.heartRate;
        }
        double shownVpPeak = vpPeak;
        // Zero means unset, while negative values still win. Example: with metrics.vpPeak 0.0 and
        // vpPeak 1.5, the output is "1.500000".
        if (metrics.vpPeak != 0.0) {
            shownVpPeak = metrics.vpPeak;
        }
        double shownLpPeak = lpPeak;
        if (metrics.lpPeak != 0.0) {
            shownLpPeak = metrics.lpPeak;
        }
        double shownHpPeak = hpPeak;
        if (metrics.hpPeak != 0.0) {
            shownHpPeak = metrics.hpPeak;
        }
        // Doubles go through formatDouble and longs print as is. recordV, countA to countC and the
        // metrics timestamp are not written; "tmr" comes from the timer argument.
        return "{\"tmr\":\"" + timer + "\",\"h_p_e\":\"" + formatDouble(metrics.hpEnergy) + "\",\"h_p_t\":\"" + formatDouble(metrics.hpTime) + "\",\"h_po_e\":\"" + formatDouble(metrics.hpoEnergy) + "\",\"h_p_nu_e\":\"" + formatDouble(metrics.hpNuEnergy) + "\",\"h_p_nu_t\":\"" + formatDouble(metrics.hpNuTime) + "\",\"h_p_p_e\":\"" + formatDouble(shownHpPeak) + "\",\"h_p_p_t\":\"" + formatDouble(metrics.hpPeakTime) + "\",\"h_po_t\":\"" + formatDouble(metrics.hpTimeAlt) + "\",\"hr\":\"" + heartRate + "\",\"l_d_hf_p_e\":\"" + formatDouble(metrics.lhdfpEnergy) + "\",\"l_d_hf_p_t\":\"" + formatDouble(metrics.lhdfpTime) + "\",\"l_p_e\":\"" + formatDouble(metrics.lpEnergy) + "\",\"l_p_t\":\"" + formatDouble(metrics.lpTime) + "\",\"l_po_e\":\"" + formatDouble(metrics.lpoEnergy) + "\",\"l_p_nu_e\":\"" + formatDouble(metrics.lpNuEnergy) + "\",\"l_p_nu_t\":\"" + formatDouble(metrics.lpNuTime) + "\",\"l_p_p_e\":\"" + formatDouble(shownLpPeak) + "\",\"l_p_p_t\":\"" + formatDouble(metrics.lpPeakTime) + "\",\"l_po_t\":\"" + formatDouble(metrics.lpTimeAlt) + "\",\"m_r_e\":\"" + formatDouble(metrics.meanRateEnergy) + "\",\"m_r_t\":\"" + formatDouble(metrics.meanRateTime) + "\",\"n50_e\":\"" + metrics.n50Energy + "\",\"n50_t\":\"" + metrics.n50Time + "\",\"p1\":\"" + summary.peakOne + "\",\"p1_d\":\"" + summary.peakOneDuration + "\",\"p1_p\":\"" + summary.peakOnePower + "\",\"p2\":\"" + summary.peakTwo + "\",\"rm_e\":\"" + formatDouble(metrics.rmsEnergy) + "\",\"rm_t\":\"" + formatDouble(metrics.rmsTime) + "\",\"s\":\"" + summary.sampleCount + "\",\"sd_e\":\"" + formatDouble(metrics.sdEnergy) + "\",\"sd_t\":\"" + formatDouble(metrics.sdTime) + "\",\"sp2\":\"" + summary.peakTwoSpecial + "\",\"t1\":\"" + summary.timeOne + "\",\"t2\":\"" + summary.timeTwo + "\",\"t3\":\"" + summary.timeThree + "\",\"t4\":\"" + summary.timeFour + "\",\"v\":\"" + summary.value + "\",\"v_p_e\":\"" + formatDouble(metrics.vpEnergy) + "\",\"v_p_t\":\"" + formatDouble(metrics.vpTime) + "\",\"v_po_e\":\"" + formatDouble(metrics.vpEnergyAlt) + "\",\"v_p_p_e\":\"" + formatDouble(shownVpPeak) + "\",\"v_po_t\":\"" + formatDouble(metrics.vpTimeAlt) + "\"}";
    }

    // Layout: groups at 20 and 60, records at 100 and 204, then a long and three unsigned ints from 308.
    // The group at 60 and the record at 204 feed the "_e" values, those at 20 and 100 the "_t" values.
    public static MetricsSnapshot parseMetrics(byte[] raw) {
        // 328 bytes is the end of the last unsigned int read, at offsets 324 to 327. The absolute
        // gets below would throw IndexOutOfBoundsException on a shorter array.
        if (raw == null || raw.length < 328) {
            return null;
        }
        // Absolute-index gets leave the buffer position alone, so the reads below do not depend on
        // order.
        ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        // Each group is 32 bytes, so bytes 0 to 19, 52 to 59 and 92 to 99 are never read.
        MeasurementGroup group2 = readGroup(buffer, 20);
        MeasurementGroup group3 = readGroup(buffer, 60);
        RawRecord record1 = readRecord(buffer, 100);
        // 104 is one record: an 8-byte long plus twelve 8-byte doubles. The second record spans
        // 204 to 307.
        RawRecord record2 = readRecord(buffer, 100 + 104);
        MetricsSnapshot snapshot = new MetricsSnapshot();
        snapshot.meanRateEnergy = group3.energyRate;
        snapshot.meanRateTime = group2.energyRate;
        snapshot.sdEnergy = group3.timeRate;
        snapshot.sdTime = group2.timeRate;
        snapshot.rmsEnergy = group3.powerRate;
        snapshot.rmsTime = group2.powerRate;
        snapshot.n50Energy = group3.sampleCount;
        snapshot.n50Time = group2.sampleCount;
        snapshot.vpEnergy = record2.value9;
        snapshot.vpTime = record1.value9;
        snapshot.lpEnergy = record2.value10;
        snapshot.lpTime = record1.value10;
        snapshot.hpEnergy = record2.value11;
        snapshot.hpTime = record1.value11;
        snapshot.vpEnergyAlt = record2.value1;
        snapshot.vpTimeAlt = record1.value1;
        snapshot.lpoEnergy = record2.value2;
        snapshot.lpTimeAlt = record1.value2;
        snapshot.hpoEnergy = record2.value3;
        snapshot.hpTimeAlt = record1.value3;
        snapshot.vpPeak = record2.value4;
        // value4 of the time-side record goes into recordV, which the JSON does not include.
        snapshot.recordV = record1.value4;
        snapshot.lpPeak = record2.value5;
        snapshot.lpPeakTime = record1.value5;
        snapshot.hpPeak = record2.value6;
        snapshot.hpPeakTime = record1.value6;
        snapshot.lhdfpEnergy = record2.value12;
        snapshot.lhdfpTime = record1.value12;
        snapshot.lpNuEnergy = record2.value7;
        snapshot.lpNuTime = record1.value7;
        snapshot.hpNuEnergy = record2.value8;
        snapshot.hpNuTime = record1.value8;
        snapshot.timestamp = buffer.getLong(308);
        // The unsigned conversion keeps all-ones bits as 4294967295 instead of -1.
        snapshot.countA = Integer.toUnsignedLong(buffer.getInt(316));
        snapshot.countB = Integer.toUnsignedLong(buffer.getInt(320));
        snapshot.countC = Integer.toUnsignedLong(buffer.getInt(324));
        return snapshot;
    }

    public static ResultSummary parseSummary(byte[] raw) {
        int heartRate = 0;
        // Requires 76 bytes even though the last field read ends at byte 63.
        if (raw == null || raw.length < 76) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        ResultSummary summary = new ResultSummary();
        summary.timeOne = Integer.toUnsignedLong(buffer.getInt(20));
        summary.timeTwo = Integer.toUnsignedLong(buffer.getInt(24));
        summary.timeThree = Integer.toUnsignedLong(buffer.getInt(28));
        summary.timeFour = Integer.toUnsignedLong(buffer.getInt(32));
        summary.sampleCount = Integer.toUnsignedLong(buffer.getInt(36));
        summary.peakOne = Integer.toUnsignedLong(buffer.getInt(40));
        summary.peakTwo = Integer.toUnsignedLong(buffer.getInt(44));
        summary.value = Integer.toUnsignedLong(buffer.getInt(48));
        summary.peakTwoSpecial = Integer.toUnsignedLong(buffer.getInt(60));
        // Nothing in the blob fills these, so they are always 0 in the JSON.
        summary.peakOneDuration = 0L;
        summary.peakOnePower = 0L;
        // Rate per minute from the first interval.
        if (summary.timeOne > 0L) {
            // Example: timeOne 800 gives 60000 / 800 = 75. Any timeOne above 120000 rounds to 0,
            // which makes buildDetailJson use the hr fallback.
            heartRate = (int) Math.round(60000.0d / summary.timeOne);
        }
        summary.heartRate = heartRate;
        return summary;
    }

    /**
     * Reads 32 bytes from the offset: three doubles, then a long.
     */
    public static MeasurementGroup readGroup(ByteBuffer buffer, int offset) {
        MeasurementGroup group = new MeasurementGroup();
        group.energyRate = buffer.getDouble(offset);
        group.timeRate = buffer.getDouble(offset + 8);
        group.powerRate = buffer.getDouble(offset + 16);
        group.sampleCount = buffer.getLong(offset + 24);
        return group;
    }

    /**
     * Reads 104 bytes from the offset: a long, then value1 to value12 in order, 8 bytes apart.
     */
    public static RawRecord readRecord(ByteBuffer buffer, int offset) {
        RawRecord raw = new RawRecord();
        raw.timestamp = buffer.getLong(offset);
        raw.value1 = buffer.getDouble(offset + 8);
        raw.value2 = buffer.getDouble(offset + 16);
        raw.value3 = buffer.getDouble(offset + 24);
        raw.value4 = buffer.getDouble(offset + 32);
        raw.value5 = buffer.getDouble(offset + 40);
        raw.value6 = buffer.getDouble(offset + 48);
        raw.value7 = buffer.getDouble(offset + 56);
        raw.value8 = buffer.getDouble(offset + 64);
        raw.value9 = buffer.getDouble(offset + 72);
        raw.value10 = buffer.getDouble(offset + 80);
        raw.value11 = buffer.getDouble(offset + 88);
        raw.value12 = buffer.getDouble(offset + 96);
        return raw;
    }

    public static String formatDouble(double value) {
        // JSON has no NaN or infinity, so these become "0", unlike a real zero, which prints as
        // "0.000000".
        if (Double.isNaN(value) || Double.isInfinite(value)) return "0";
        // Locale.US keeps "." as the decimal separator whatever the device locale is. Example: 1.5
        // becomes "1.500000".
        return String.format(Locale.US, "%.6f", value);
    }

    /**
     * The all-zero defaults make buildDetailJson use every passed-in peak.
     */
    public static MetricsSnapshot metricsOrDefault(MetricsSnapshot metrics, long timestamp) {
        if (metrics != null) {
            return metrics;
        }
        MetricsSnapshot defaults = new MetricsSnapshot();
        defaults.timestamp = timestamp;
        return defaults;
    }

    /**
     * Only heartRate is set, so the detail JSON shows hr and zeros for the counters.
     */
    public static ResultSummary summaryOrDefault(ResultSummary summary, int hr) {
        if (summary != null) {
            return summary;
        }
        ResultSummary defaults = new ResultSummary();
        defaults.heartRate = hr;
        return defaults;
    }

    /**
     * Immutable copy of one reading, built by publish and buildSimpleResponseJson.
     */
    public static final class SampleFrame {
        public final long timer;
        public final int bvp;
        public final int gsr;
        public final int resp;
        public final int resp2;
        public final int bpheg;
        public final int pressure;
        public final int pressure2;
        public final int pressure3;
        public final int co2;
        public final int resistance1;
        public final int resistance2;
        public final int temperature;

        public SampleFrame(long timer, int bvp, int gsr, int resp, int resp2, int bpheg, int pressure, int pressure2, int pressure3, int co2, int resistance1, int resistance2, int temperature) {
            this.timer = timer;
            this.bvp = bvp;
            this.gsr = gsr;
            this.resp = resp;
            this.resp2 = resp2;
            this.bpheg = bpheg;
            this.pressure = pressure;
            this.pressure2 = pressure2;
            this.pressure3 = pressure3;
            this.co2 = co2;
            this.resistance1 = resistance1;
            this.resistance2 = resistance2;
            this.temperature = temperature;
        }
    }

    /**
     * Mutable holder that parseSummary fills from unsigned 32-bit fields, so every long here is at
     * most 4294967295.
     */
    public static final class ResultSummary {
        public long timeOne;
        public long timeTwo;
        public long timeThree;
        public long timeFour;
        public long sampleCount;
        public long peakOne;
        public long peakOneDuration;
        public long peakOnePower;
        public long peakTwo;
        public long value;
        public long peakTwoSpecial;
        public int heartRate;

        public ResultSummary() {
        }
    }

    /**
     * Filled by parseMetrics. "Energy" fields come from the group at 60 and the record at 204;
     * "Time" fields come from the group at 20 and the record at 100.
     */
    public static final class MetricsSnapshot {
        public double hpEnergy;
        public double hpNuEnergy;
        public double hpNuTime;
        public double hpPeak;
        public double hpPeakTime;
        public double hpTime;
        public double hpTimeAlt;
        public double hpoEnergy;
        public double lhdfpEnergy;
        public double lhdfpTime;
        public double lpEnergy;
        public double lpNuEnergy;
        public double lpNuTime;
        public double lpPeak;
        public double lpPeakTime;
        public double lpTime;
        public double lpTimeAlt;
        public double lpoEnergy;
        public double meanRateEnergy;
        public double meanRateTime;
        public long n50Energy;
        public long n50Time;
        public double rmsEnergy;
        public double rmsTime;
        public double sdEnergy;
        public double sdTime;
        public long timestamp;
        public double vpEnergy;
        public double vpEnergyAlt;
        public double vpPeak;
        public double vpTime;
        public double vpTimeAlt;
        public double recordV;
        public long countA;
        public long countB;
        public long countC;

        public MetricsSnapshot() {
        }
    }

    /**
     * Field order matches the byte order read by readRecord.
     */
    public static final class RawRecord {
        public long timestamp;
        public double value1;
        public double value2;
        public double value3;
        public double value4;
        public double value5;
        public double value6;
        public double value7;
        public double value8;
        public double value9;
        public double value10;
        public double value11;
        public double value12;

        public RawRecord() {
        }
    }

    /**
     * Field order matches the byte order read by readGroup.
     */
    public static final class MeasurementGroup {
        public double energyRate;
        public double timeRate;
        public double powerRate;
        public long sampleCount;

        public MeasurementGroup() {
        }
    }

    /**
     * publish passes vpPeak, lpPeak and hpPeak as peakOne to peakThree, and never passes a null
     * summary or metrics.
     */
    public static final class QueuedRecord {
        public final long timestamp;
        public final ResultSummary summary;
        public final MetricsSnapshot metrics;
        public final double valueA;
        public final double valueB;
        public final double valueC;

        public QueuedRecord(long timestamp, ResultSummary summary, MetricsSnapshot metrics, double peakOne, double peakTwo, double peakThree) {
            this.timestamp = timestamp;
            this.summary = summary;
            this.metrics = metrics;
            this.valueA = peakOne;
            this.valueB = peakTwo;
            this.valueC = peakThree;
        }
    }
}
