package com.bravovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bravovex.app")
public class MainActivityTest {

    @Test
    public void launchRegistersGapTimerCallableByName() throws Exception {
        AppHost host = new AppHost();
        assertNotNull(host.activity.get().getBridge().getPlugin("GapTimer"));
        String answer = host.call("getState", "{}");
        assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"status\":\"idle\""));
    }
}
