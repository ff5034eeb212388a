/*
 * Each test posts GapTimer calls through the bridge as the web layer does and moves the clock
 * second by second, so that TimerService receives its intents and ticks. Results are read from
 * TimerService's static snapshot and records, and from the notifications posted under fixed ids:
 * 1001 for the ongoing notification, 1002 for a gap prompt alert and 1003 for a phase end. The
 * tests cover setting clamping, pausing and stopping from the app and from the notification,
 * prompt sound and alerts, phase changes, record hand-off, the permission request and the wake
 * lock.
 */
package com.bravovex.app;

import static com.bravovex.app.AppHost.text;
import static com.bravovex.app.AppHost.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.os.PowerManager;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 3 to 10 and 12: GapTimer calls through the bridge, intents delivered to TimerService. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bravovex.app")
public class TimerFlowTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts with its own activity
     * and freshly reset TimerService statics.
     */
    private final AppHost host;

    public TimerFlowTest() throws Exception {
        host = new AppHost();
    }

    private List<String> actions() {
        List<String> out = new ArrayList<>();
        // This assumes an ongoing notification exists; with none, ongoing() gives null and this
        // line throws.
        for (Notification.Action a : host.ongoing().actions) {
            out.add(a.title.toString());
        }
        return out;
    }

    private Notification alert(int id) {
        // Null when nothing is posted under that id, which the tests use to assert that no alert
        // was sent.
        return shadowOf(host.notifications()).getNotification(id);
    }

    @Test
    public void startSendsItsSettingsAndGoesForegroundWithTheEngineClamping() throws Exception {
        // focusMin 500 is clamped to 240. maxGap 2 is raised to minGap 9, so the first prompt is
        // exactly 9 min away, and that is what the ongoing text shows.
        host.call("start", "{focusMin: 500, minGap: 9, maxGap: 2, intent: '写'}");
        Notification n = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("隙响：专注中", title(n));
        assertTrue(text(host.ongoing()), text(host.ongoing()).startsWith("240:00，下一次提示 09:00 后"));
        JSONObject state = TimerService.snapshot();
        assertEquals(240, state.getInt("focusMin"));
        assertEquals(9, state.getInt("maxGap"));
        assertEquals("写", state.getString("intent"));
    }

    @Test
    public void pauseResumeAndStopFromTheApp() throws Exception {
        host.call("start", "{focusMin: 10}");
        host.waitSeconds(60);
        host.call("pause", "{}");
        assertEquals("隙响：已暂停", title(host.ongoing()));
        assertEquals(List.of("继续", "结束"), actions());
        host.waitSeconds(300);
        assertEquals("隙响：已暂停超 5 分钟", title(host.ongoing()));
        // Only the 60 s before the pause count: 600 000 − 60 000 = 540 000, even after 300 s
        // paused.
        assertEquals(540_000, TimerService.snapshot().getLong("remainingMs"));
        host.call("resume", "{}");
        assertEquals(List.of("暂停", "结束"), actions());
        host.waitSeconds(10);
        host.call("stop", "{}");
        assertEquals("idle", TimerService.snapshot().getString("status"));
        // 60 s before the pause plus 10 s after resume gives a 70 s record.
        assertEquals(70, host.data("consumeRecords", "{}").getJSONArray("records").getJSONObject(0).getInt("duration"));
        // The service stops itself after a delay once idle; the next delivery after that destroys
        // it and sets host.service to null.
        host.waitSeconds(2);
        assertNull(host.service);
        assertFalse(TimerService.isAlive());
    }

    @Test
    public void startWithinTheStopDelayAfterIdleKeepsTheNewSessionTicking() throws Exception {
        host.call("start", "{focusMin: 10}");
        // The stop schedules the service's own stop, and the new start comes within that delay.
        host.call("stop", "{}");
        host.waitSeconds(1);
        host.call("start", "{focusMin: 10}");
        host.waitSeconds(3);
        assertTrue(TimerService.isAlive());
        // The service stays alive, and three ticks of the new 10 min session leave 09:57.
        assertTrue(text(host.ongoing()), text(host.ongoing()).startsWith("09:57"));
    }

    @Test
    public void pauseResumeAndStopFromTheNotification() throws Exception {
        host.call("start", "{focusMin: 10}");
        host.waitSeconds(40);
        host.tap("暂停");
        assertEquals("paused", TimerService.snapshot().getString("status"));
        // After 40 s, 600 − 40 = 560 s remain, shown as 09:20.
        assertEquals("09:20，点继续回到专注", text(host.ongoing()));
        host.tap("继续");
        assertEquals("running", TimerService.snapshot().getString("status"));
        host.tap("结束");
        assertEquals("idle", TimerService.snapshot().getString("status"));
        // Records are read from TimerService directly here, not through the bridge.
        assertEquals(1, TimerService.takeRecords().length());
        host.waitSeconds(2);
        assertNull(host.service);
    }

    @Test
    public void gapPromptPlaysTheChosenSoundVibratesAndAlertsOnlyAsSet() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer created is collected so the test can count sounds and inspect the
        // source and volume.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
        // minGap and maxGap of 1 min with microSec 0 put the only early prompt at exactly 60 s.
        host.call("start", "{focusMin: 10, minGap: 1, maxGap: 1, microSec: 0, sound: 'drop', volume: 40,"
                + " notify: true, intent: '写完第一节'}");
        host.waitSeconds(59);
        assertTrue(players.isEmpty());
        host.waitSeconds(1);
        assertEquals(R.raw.prompt_drop, players.get(0).getSourceResId());
        // Volume 40 out of 100 becomes a player volume of 0.4.
        assertEquals(0.4f, players.get(0).getLeftVolume(), 1e-6);
        assertTrue(players.get(0).isReallyPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals("隙响：随机提示", title(alert(1002)));
        assertEquals("写完第一节", text(alert(1002)));

        // Clearing all notifications lets the null check below see whether a new prompt alert was
        // posted.
        host.notifications().cancelAll();
        // Volume 0 and vibrate false, with notify not set: the prompt is still counted, but no
        // player is created and no alert is posted.
        host.call("start", "{focusMin: 10, minGap: 1, maxGap: 1, microSec: 0, volume: 0, vibrate: false}");
        host.waitSeconds(60);
        assertEquals(1, TimerService.snapshot().getInt("prompts"));
        assertEquals(1, players.size());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(alert(1002));
    }

    @Test
    public void focusEndsIntoABreakThenIdleOrStraightToIdleWithoutAutoBreak() throws Exception {
        host.call("start", "{focusMin: 1, breakMin: 1}");
        host.waitSeconds(60);
        // Focus ends at 60 s with alert 1003 and goes into the 1 min break.
        assertEquals("专注完成", title(alert(1003)));
        assertEquals("break", TimerService.snapshot().getString("phase"));
        assertEquals("隙响：休息中", title(host.ongoing()));
        host.waitSeconds(60);
        // The break's end reuses id 1003, replacing the focus alert.
        assertEquals("休息结束", title(alert(1003)));
        assertEquals("idle", TimerService.snapshot().getString("status"));
        host.waitSeconds(1);
        assertNull(host.service);

        host.call("start", "{focusMin: 1, breakMin: 1, autoBreak: false}");
        host.waitSeconds(60);
        assertEquals("idle", TimerService.snapshot().getString("status"));
        // Two records: the first session's and this one, since none were consumed in between.
        assertEquals(2, TimerService.takeRecords().length());
    }

    @Test
    public void getStateIsTheSnapshotPlusAlive() throws Exception {
        // Before any start, alive is false.
        assertFalse(host.data("getState", "{}").getBoolean("alive"));
        host.call("start", "{focusMin: 3}");
        host.waitSeconds(5);
        JSONObject state = host.data("getState", "{}");
        assertTrue(state.getBoolean("alive"));
        assertEquals("running", state.getString("status"));
        // 3 min is 180 000 ms; 5 s ticked leaves 175 000.
        assertEquals(175_000, state.getLong("remainingMs"));
    }

    @Test
    public void consumeRecordsGivesEachFinishedFocusOnceAlsoAfterTheServiceIsCreatedAgain() throws Exception {
        host.call("start", "{focusMin: 1, autoBreak: false}");
        // Focus ends at 60 s with autoBreak off, and by 62 s the service has stopped itself and
        // been destroyed.
        host.waitSeconds(62);
        assertNull(host.service);
        // The record is still given after the service is gone, because TimerService keeps it in
        // static state.
        JSONArray records = host.data("consumeRecords", "{}").getJSONArray("records");
        assertEquals(1, records.length());
        assertEquals(60, records.getJSONObject(0).getInt("duration"));
        assertEquals(0, records.getJSONObject(0).getInt("prompts"));
        host.call("start", "{focusMin: 1}");
        // The record was handed over once, so the next consume gives none.
        assertEquals(0, host.data("consumeRecords", "{}").getJSONArray("records").length());
    }

    @Test
    public void requestNotificationsAsksThroughCapacitorUnlessGranted() throws Exception {
        String resolved = "\"methodName\":\"requestNotifications\",\"success\":true";
        // The call waits for the user's answer to the permission request, so nothing reaches the
        // WebView yet and call returns null.
        assertNull(host.call("requestNotifications", "{}"));
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // 0 is PackageManager.PERMISSION_GRANTED; feeding the result by hand stands in for the
        // system dialog.
        host.activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        // One second of clock runs the loopers, so the pending call's answer reaches the WebView.
        host.waitSeconds(1);
        assertTrue(shadowOf(host.webView()).getLastEvaluatedJavascript().contains(resolved));

        assertTrue(host.call("requestNotifications", "{}").contains(resolved));
        // Once granted, the call answers at once and makes no new request: the last request is
        // still the same object.
        assertSame(request, shadowOf(host.activity.get()).getLastRequestedPermission());
    }

    @Test
    public void wakeLockIsHeldOnlyWhileRunning() throws Exception {
        host.call("start", "{focusMin: 5}");
        host.waitSeconds(1);
        // The service's lock is taken on the first tick after start.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        host.call("pause", "{}");
        // Pausing releases the lock right away; resuming takes it again after a tick.
        assertFalse(lock.isHeld());
        host.call("resume", "{}");
        host.waitSeconds(1);
        assertTrue(lock.isHeld());
        host.call("stop", "{}");
        host.waitSeconds(1);
        assertFalse(lock.isHeld());
    }
}
