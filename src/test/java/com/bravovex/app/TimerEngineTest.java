/*
 * Drives TimerEngine directly, without Android, with times in milliseconds counted from a start at
 * 0. The tests check clamping in configure, when gap prompts are scheduled, how pause and resume
 * shift deadlines, which stops leave a record, and what follows the end of a focus. The started
 * helper sets minGap equal to maxGap so that the prompt time is fixed rather than random.
 */
package com.bravovex.app;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** The engine's rules, driven as TimerService drives it: configure, start, tick, pause, resume, stop. */
public class TimerEngineTest {

    /** Focus of focusMin minutes with a prompt gap of exactly gapMin minutes, started at 0. */
    private static TimerEngine started(int focusMin, int gapMin, int microSec) throws Exception {
        TimerEngine e = TimerEngine.fresh();
        e.configure(new JSONObject().put("focusMin", focusMin).put("minGap", gapMin).put("maxGap", gapMin)
                .put("microSec", microSec));
        e.start(0);
        return e;
    }

    @Test
    public void configureClampsAndKeepsMaxGapAtLeastTheNewMinGap() throws Exception {
        TimerEngine e = TimerEngine.fresh();
        // Each value is pushed into range: focusMin 0 becomes 1, breakMin 99 becomes 60, microSec
        // -5 becomes 0 and volume 150 becomes 100. maxGap 4 is raised to the minGap of 10.
        e.configure(new JSONObject("{focusMin:0, breakMin:99, minGap:10, maxGap:4, microSec:-5, volume:150}"));
        assertEquals(1, e.focusMin);
        assertEquals(60, e.breakMin);
        assertEquals(10, e.minGap);
        assertEquals(10, e.maxGap);
        assertEquals(0, e.microSec);
        assertEquals(100, e.volume);
    }

    @Test
    public void promptOnlyWhenItAndItsTipFitAndNoneDuringTheTip() throws Exception {
        // A 3 min focus with a 3 min gap and a 15 s tip: a prompt at 180 000 plus its tip would
        // end past the 180 000 focus end, so nextPromptAt is 0, meaning no prompt.
        assertEquals(0, started(3, 3, 15).nextPromptAt);
        TimerEngine e = started(7, 3, 15);
        assertEquals(180_000, e.nextPromptAt);
        assertEquals(TimerEngine.EVENT_NONE, e.tick(179_999));
        assertEquals(TimerEngine.EVENT_PROMPT, e.tick(180_000));
        // The tip lasts microSec, so 180 000 + 15 000 = 195 000.
        assertEquals(195_000, e.microUntil);
        assertEquals(TimerEngine.EVENT_NONE, e.tick(194_000));
        e.tick(195_000);
        // The next gap counts from the end of the tip: 195 000 + 180 000 = 375 000.
        assertEquals(375_000, e.nextPromptAt);
        e.tick(375_000);
        e.tick(390_000);
        // 30 s left: the next gap does not fit.
        assertEquals(0, e.nextPromptAt);
        assertEquals(2, e.prompts);
    }

    @Test
    public void resumeShiftsThePendingPromptAndPhaseEndByThePause() throws Exception {
        TimerEngine e = started(25, 3, 15);
        e.pause(60_000);
        // While paused, ticks raise nothing, even at a time past the pending prompt at 180 000.
        assertEquals(TimerEngine.EVENT_NONE, e.tick(400_000));
        e.resume(100_000);
        // The pause lasted 100 000 − 60 000 = 40 000, so the prompt moves from 180 000 to 220 000
        // and the 25 min end moves from 1 500 000 to 1 540 000. Elapsed time leaves the pause out
        // and stays at 60 000.
        assertEquals(220_000, e.nextPromptAt);
        assertEquals(1_540_000, e.phaseEndAt);
        assertEquals(60_000, e.elapsedMs(100_000));
    }

    @Test
    public void stopRecordsFocusOfThirtySecondsOrMoreOnly() throws Exception {
        TimerEngine e = started(25, 3, 15);
        // 29 999 ms is just under the 30 s threshold, so no record is kept.
        e.stop(29_999);
        assertEquals(0, e.takeRecords().length());
        assertEquals(TimerEngine.STATUS_IDLE, e.status);
        e.start(0);
        e.pause(40_000);
        // Focus ran only until the pause at 40 000, so the record says 40 s; the 50 s spent paused
        // before the stop are not counted.
        e.stop(90_000);
        JSONObject r = e.takeRecords().getJSONObject(0);
        assertEquals(40, r.getInt("duration"));
        assertEquals(TimerEngine.STATUS_IDLE, e.status);
        // takeRecords empties the list, so a second call gives nothing.
        assertEquals(0, e.takeRecords().length());
    }

    @Test
    public void focusEndStartsABreakOnlyWithAutoBreakAndBreakMinutes() throws Exception {
        // configure runs after start here. Turning off autoBreak, or setting breakMin to 0, each
        // make the focus end go straight to idle.
        for (String cfg : new String[] {"{autoBreak:false, breakMin:5}", "{autoBreak:true, breakMin:0}"}) {
            TimerEngine e = started(1, 3, 15);
            e.configure(new JSONObject(cfg));
            assertEquals(TimerEngine.EVENT_FOCUS_DONE, e.tick(60_000));
            assertEquals(TimerEngine.STATUS_IDLE, e.status);
        }
        TimerEngine e = started(1, 3, 15);
        assertEquals(TimerEngine.EVENT_FOCUS_DONE, e.tick(60_000));
        assertEquals("break", e.phase);
        assertEquals(TimerEngine.STATUS_RUNNING, e.status);
        assertEquals(1, e.takeRecords().length());
        // The defaults give a break: it ends at 60 000 + 300 000 = 360 000, a 5 min break. The
        // break adds no record.
        assertEquals(TimerEngine.EVENT_BREAK_DONE, e.tick(360_000));
        assertEquals(TimerEngine.STATUS_IDLE, e.status);
        assertEquals("focus", e.phase);
        assertEquals(0, e.takeRecords().length());
    }
}
