/*
 * Simulates the process dying with AppHost.processDeath. The service is destroyed, TimerService's
 * static engine and instance are reset, the clock moves on, and the service is created again with
 * a null intent. Anything that comes back must therefore be restored from what the service saved
 * while it ran. The tests check a paused session with its settings and unread records, and a
 * running phase that ended while the process was gone.
 */
package com.bravovex.app;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 11: a session saved each second comes back when the service is created in a new process. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bravovex.app")
public class TimerServiceRestoreTest {

    private final AppHost host;

    public TimerServiceRestoreTest() throws Exception {
        host = new AppHost();
    }

    @Test
    public void pausedSessionComesBackWithItsSettingsAndUnreadRecord() throws Exception {
        // A 40 s focus, stopped and never consumed, leaves a record that must survive the restore.
        host.call("start", "{focusMin: 1}");
        host.waitSeconds(40);
        host.call("stop", "{}");
        host.call("start", "{focusMin: 5, autoBreak: false, sound: 'bowl', volume: 30, intent: '读书'}");
        host.waitSeconds(30);
        host.call("pause", "{}");
        host.processDeath(100);
        JSONObject state = TimerService.snapshot();
        assertEquals("paused", state.getString("status"));
        // 5 min minus the 30 s run gives 270 000; the 100 s gone while paused is not counted.
        assertEquals(270_000, state.getLong("remainingMs"));
        assertEquals("bowl", state.getString("sound"));
        assertEquals(30, state.getInt("volume"));
        assertEquals("读书", state.getString("intent"));
        host.call("resume", "{}");
        host.waitSeconds(270);
        // autoBreak false came back too: the focus ends in idle, not in a break.
        assertEquals("idle", TimerService.snapshot().getString("status"));
        // The restored unread record comes first, then the restored session's full 300 s focus.
        JSONArray records = host.data("consumeRecords", "{}").getJSONArray("records");
        assertEquals(40, records.getJSONObject(0).getInt("duration"));
        assertEquals(300, records.getJSONObject(1).getInt("duration"));
    }

    @Test
    public void runningPhaseThatEndedWhileGoneAdvancesOneStep() throws Exception {
        // minGap 9 with a 1 min focus means no prompt fits.
        host.call("start", "{focusMin: 1, breakMin: 1, minGap: 9, intent: '写'}");
        host.waitSeconds(10);
        // 200 s gone: focus would have ended at 60 s and the 1 min break at 120 s, yet the restore
        // advances only one step, into a running break.
        host.processDeath(200);
        JSONObject state = TimerService.snapshot();
        assertEquals("running", state.getString("status"));
        assertEquals("break", state.getString("phase"));
        assertEquals(9, state.getInt("minGap"));
        JSONArray records = TimerService.takeRecords();
        assertEquals(1, records.length());
        // The record counts the full 60 s focus, not the 10 s seen before death, and it keeps the
        // session's intent.
        assertEquals(60, records.getJSONObject(0).getInt("duration"));
        assertEquals("写", records.getJSONObject(0).getString("intent"));
    }
}
