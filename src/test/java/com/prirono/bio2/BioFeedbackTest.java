package com.prirono.bio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirono.bio2.activities.BioFeedbackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.state.AppState;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BioFeedbackTest {
    private StandInServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Launch.backend();
        AppState.logPath = backend.baseUrl() + "/service/Data/DBInterface.ashx";
        AppState.userNumber = 7;
        AppState.accountId = 1001;
        AppState.serverHost = "127.0.0.1";
        AppState.streamResolution = String.valueOf(backend.collectorPort());
        AppState.connectTimeoutMs = 3600;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void demoSessionUploadsFrames() {
        AppState.loopEnabled = true;
        BioFeedbackActivity activity = Robolectric.buildActivity(BioFeedbackActivity.class).setup().get();
        assertTrue(Launch.until(() -> backend.frames.size() > 30));
        assertEquals(1, backend.frames.get(0).type);
        activity.finish();
    }
}
