/*
 * Feeds BvpCalculator.calcBvp a synthetic pulse wave one sample at a time and checks the heart
 * rate it reports, the two upload byte arrays it fills, and how LocalWebSocketServer parses those
 * arrays and renders them as detail JSON. A flat wave checks that no heart rate and no upload
 * array ever appear.
 */
package com.prirono.bio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirono.bio2.greenhouse.BvpCalculator;
import com.prirono.bio2.greenhouse.bvpCalcResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import app.localserver.LocalWebSocketServer;

@RunWith(RobolectricTestRunner.class)
public class HrvCalculatorTest {
    /** A pulse wave at 60 samples a second, one beat every samplesPerBeat samples, fed like a session. */
    private static bvpCalcResult[] feed(int seconds, int samplesPerBeat, int amplitude) {
        bvpCalcResult[] results = new bvpCalcResult[seconds * 60];
        for (int i = 0; i < results.length; i++) {
            // phase runs from 0 up to just below 1 within each beat, and the bump peaks at phase
            // 0.2, so with 48 samples per beat the peak falls near sample 10 of each beat.
            double phase = (i % samplesPerBeat) / (double) samplesPerBeat;
            int sample = 1700 + (int) (amplitude * Math.exp(-Math.pow((phase - 0.2) / 0.08, 2)));
            // the session time steps once a 60-sample frame
            results[i] = BvpCalculator.calcBvp(sample, (i / 60) * 1000L);
        }
        return results;
    }

    @Test
    public void heartRateAndUploadMessagesOfA75BpmWave() throws Exception {
        bvpCalcResult last = null;
        int beats = 0;
        // 40 s at 60 samples a second is 2400 samples, and 48 samples per beat is 0.8 s, so the
        // wave holds 50 beats 800 ms apart, which is 75 bpm.
        for (bvpCalcResult r : feed(40, 48, 600)) {
            if (r.hr > 0) {
                beats++;
                last = r;
            }
        }
        assertTrue(beats > 40);
        assertEquals(75, last.hr);
        LocalWebSocketServer.ResultSummary summary = LocalWebSocketServer.parseSummary(last.ibi_up_data);
        assertEquals(800, summary.timeOne);
        assertEquals(75, summary.heartRate);
        assertEquals(2, last.ibi_up_data[3]);
        assertNotNull(last.hrv_up_data);
        assertEquals(4, last.hrv_up_data[3]);
        LocalWebSocketServer.MetricsSnapshot metrics = LocalWebSocketServer.parseMetrics(last.hrv_up_data);
        assertEquals(800.0, metrics.meanRateTime, 0.5);
        assertEquals(75.0, metrics.meanRateEnergy, 0.5);
        // each value that the local server publishes has a key of its own
        String detail = LocalWebSocketServer.buildDetailJson(0, summary, metrics, 0, 0, 0, 0);
        // Splitting on the quote-colon-quote separator counts the string pairs in the text; if two
        // values shared a key, Jackson's map would keep only one and its size would come out
        // smaller.
        assertEquals(detail.split("\":\"").length - 1, new ObjectMapper().readValue(detail, Map.class).size());
    }

    @Test
    public void flatSignalHasNoBeats() {
        for (bvpCalcResult r : feed(10, 48, 0)) {
            assertEquals(0, r.hr);
            assertNull(r.ibi_up_data);
        }
    }
}
