/*
 * Drives a focus/break timer that fires prompts at random gaps during focus, holds a short micro
 * tip after each prompt, and records finished focus sessions. The caller feeds epoch times to
 * start, pause, resume, stop and tick, and reads back through snapshot, takeLastEvent and
 * takeRecords. While running, time is kept as absolute deadlines; a pause freezes the remainder
 * and resume shifts the deadlines by the paused time. toJson and fromJson round-trip the whole
 * state, pending records included.
 */
package com.bravovex.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pure state machine for the natural-gap timer. All time is passed in as
 * epoch milliseconds; the caller decides how often tick() is invoked.
 */
final class TimerEngine {

    // Status values
    static final String STATUS_IDLE = "idle";
    static final String STATUS_RUNNING = "running";
    static final String STATUS_PAUSED = "paused";

    static final String EVENT_NONE = "";
    static final String EVENT_PROMPT = "prompt";
    static final String EVENT_FOCUS_DONE = "focusDone";
    static final String EVENT_BREAK_DONE = "breakDone";

    // Config (minutes / seconds), clamped on configure()
    int focusMin = 25;
    int breakMin = 5;
    int minGap = 3;
    int maxGap = 8;
    int microSec = 15;
    String sound = "bell";
    int volume = 65;
    boolean vibrate = true;
    boolean notify = false;
    boolean autoBreak = true;
    String intent = "";

    // Runtime
    String status = STATUS_IDLE;
    String phase = "focus"; // "focus" | "break"
    long durationMs = 0;    // total length of the current phase
    long phaseEndAt = 0;    // running: epoch ms when the phase finishes
    long remainingMs = 0;   // paused only: remaining ms of the frozen phase
    long pausedAt = 0;      // paused only: when pause started (for resume shift)
    long nextPromptAt = 0;  // epoch ms of the next gap prompt (0 = none scheduled)
    long microUntil = 0;    // epoch ms when the current micro tip ends (0 = none)
    int prompts = 0;        // prompts fired in the current focus phase
    /**
     * eventSeq only grows and is restored by fromJson, so two events with the same lastEvent can
     * be told apart.
     */
    int eventSeq = 0;       // monotonic counter of emitted events
    String lastEvent = EVENT_NONE;

    private final List<JSONObject> pendingRecords = new ArrayList<>();
    private final List<Long> promptTimes = new ArrayList<>();
    private static final Random RNG = new Random();

    static TimerEngine fresh() {
        return new TimerEngine();
    }

    // ---------- config ----------

    void configure(JSONObject o) {
        // Keys missing from o keep the current values. minGap is clamped before maxGap, whose
        // lower bound is the new minGap, so maxGap is never below minGap: minGap 10 with maxGap 5
        // gives maxGap 10.
        focusMin = clamp(o.optInt("focusMin", focusMin), 1, 240);
        breakMin = clamp(o.optInt("breakMin", breakMin), 0, 60);
        minGap = clamp(o.optInt("minGap", minGap), 1, 60);
        maxGap = clamp(o.optInt("maxGap", maxGap), minGap, 60);
        microSec = clamp(o.optInt("microSec", microSec), 0, 120);
        sound = o.optString("sound", sound);
        volume = clamp(o.optInt("volume", volume), 0, 100);
        vibrate = o.optBoolean("vibrate", vibrate);
        notify = o.optBoolean("notify", notify);
        autoBreak = o.optBoolean("autoBreak", autoBreak);
        intent = o.optString("intent", intent);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    long now() {
        return System.currentTimeMillis();
    }

    boolean isRunning() {
        return STATUS_RUNNING.equals(status);
    }

    boolean isIdle() {
        return STATUS_IDLE.equals(status);
    }

    // ---------- control ----------

    void start(long t) {
        // Starting while paused resumes instead; from idle or running it begins a fresh focus
        // phase, dropping a running phase's progress without writing a record or an event.
        if (STATUS_PAUSED.equals(status)) {
            resume(t);
            return;
        }
        status = STATUS_RUNNING;
        phase = "focus";
        durationMs = focusMin * 60_000L;
        phaseEndAt = t + durationMs;
        remainingMs = 0;
        prompts = 0;
        microUntil = 0;
        nextPromptAt = 0;
        promptTimes.clear();
        lastEvent = EVENT_NONE;
        schedulePrompt(t);
    }

    void pause(long t) {
        if (!isRunning()) return;
        // The remainder is frozen at the pause and clamped to 0 if the deadline already passed.
        remainingMs = Math.max(0, phaseEndAt - t);
        pausedAt = t;
        status = STATUS_PAUSED;
    }

    void resume(long t) {
        if (!STATUS_PAUSED.equals(status)) return;
        // Every deadline moves by the paused time so it keeps its distance to the phase end.
        // Example: paused at 100,000 with 60,000 ms left and a prompt due at 130,000, resumed at
        // 160,000: phaseEndAt becomes 220,000 and the prompt 190,000.
        long shift = Math.max(0, t - pausedAt);
        phaseEndAt = t + remainingMs;
        if (nextPromptAt > 0) nextPromptAt += shift;
        if (microUntil > 0) microUntil += shift;
        pausedAt = 0;
        remainingMs = 0;
        status = STATUS_RUNNING;
    }

    /** Manual stop: ends the current phase without starting a break. */
    void stop(long t) {
        if (isIdle()) return;
        // A user stop, from running or paused, still writes a record when focus lasted 30 seconds,
        // but never goes on into a break.
        finishPhase(true, t);
    }

    // ---------- tick ----------

    /** Advance time. Returns the event to fire now, or EVENT_NONE. */
    String tick(long t) {
        // The phase end is checked first, so on a tick past it only the phase-end event is
        // reported. While a micro tip runs no prompt fires; when it ends, the next gap is drawn
        // from that moment, so tip time does not eat into the gap.
        if (!isRunning()) return EVENT_NONE;

        if (t >= phaseEndAt) {
            return finishPhase(false, t);
        }
        if (microUntil > 0) {
            if (t >= microUntil) {
                microUntil = 0;
                schedulePrompt(t);
            }
            return EVENT_NONE;
        }
        if ("focus".equals(phase) && nextPromptAt > 0 && t >= nextPromptAt) {
            firePrompt(t);
            return EVENT_PROMPT;
        }
        return EVENT_NONE;
    }

    private void firePrompt(long t) {
        prompts += 1;
        // Stored as ms since the phase began, so the value stays valid across pauses.
        promptTimes.add(elapsedMs(t));
        eventSeq += 1;
        lastEvent = EVENT_PROMPT;
        long micro = microSec * 1000L;
        // With microSec above 0 the next gap waits until tick sees the tip end; with 0 it is drawn
        // at once.
        if (micro > 0) {
            microUntil = t + micro;
            nextPromptAt = 0;
        } else {
            schedulePrompt(t);
        }
    }

    private void schedulePrompt(long t) {
        long min = minGap * 60_000L;
        long max = maxGap * 60_000L;
        // gap is uniform in [min, max); when minGap equals maxGap the span is 1 ms, which
        // truncates to 0, so gap is exactly min. Example: minGap 3, maxGap 8 gives 180,000 to
        // 479,999 ms.
        long gap = (long) (RNG.nextDouble() * Math.max(1L, max - min)) + min;
        long micro = microSec * 1000L;
        long rem = Math.max(0, phaseEndAt - t);
        // A prompt is scheduled only in focus and only if the gap plus a full micro tip ends
        // before the phase: a 180,000 ms gap with a 15 s tip needs more than 195,000 ms left, so
        // 200,000 fits and 190,000 does not.
        if ("focus".equals(phase) && rem > gap + micro) {
            nextPromptAt = t + gap;
        } else {
            nextPromptAt = 0;
        }
    }

    /** End the current phase. @return the event to report. */
    private String finishPhase(boolean fromUser, long t) {
        boolean wasFocus = "focus".equals(phase);
        // A running phase counts duration minus time left, clamped at both ends; a paused one uses
        // the frozen remainder, and any other status counts the whole duration.
        long elapsed = Math.max(0, durationMs - Math.max(0, phaseEndAt - t));
        if (STATUS_PAUSED.equals(status)) {
            // phaseEndAt is stale while paused; use the frozen remainder
            elapsed = Math.max(0, durationMs - remainingMs);
        }
        if (!isRunning() && !STATUS_PAUSED.equals(status)) {
            elapsed = durationMs;
        }
        // Focus under 30 seconds leaves no record; duration is kept in whole seconds, so 1,499,600
        // ms becomes 1500.
        if (wasFocus && elapsed >= 30_000L) {
            JSONObject r = new JSONObject();
            try {
                r.put("ts", t);
                r.put("duration", Math.round(elapsed / 1000.0));
                r.put("intent", intent == null ? "" : intent);
                r.put("prompts", prompts);
            } catch (JSONException ignored) {
            }
            pendingRecords.add(r);
        }
        nextPromptAt = 0;
        microUntil = 0;
        pausedAt = 0;
        remainingMs = 0;
        promptTimes.clear();

        // Decide next state
        // A break follows only a natural end of focus with autoBreak on and breakMin above 0.
        // Otherwise the engine goes idle, and a finished break reports breakDone.
        if (wasFocus && !fromUser && autoBreak && breakMin > 0) {
            phase = "break";
            durationMs = breakMin * 60_000L;
            phaseEndAt = t + durationMs;
            prompts = 0;
            status = STATUS_RUNNING;
            eventSeq += 1;
            lastEvent = EVENT_FOCUS_DONE;
            return EVENT_FOCUS_DONE;
        }
        // A user stop during a break still reports breakDone.
        status = STATUS_IDLE;
        phase = "focus";
        durationMs = 0;
        phaseEndAt = 0;
        prompts = 0;
        eventSeq += 1;
        String event = wasFocus ? EVENT_FOCUS_DONE : EVENT_BREAK_DONE;
        lastEvent = event;
        return event;
    }

    /** Consume the last event so it can be reported once. */
    String takeLastEvent() {
        // Reading clears it, so a second call returns EVENT_NONE until another event is emitted.
        String e = lastEvent;
        lastEvent = EVENT_NONE;
        return e;
    }

    // ---------- derived reads ----------

    long elapsedMs(long t) {
        if (STATUS_IDLE.equals(status)) return 0;
        if (STATUS_PAUSED.equals(status)) {
            return Math.max(0, durationMs - remainingMs);
        }
        // A running phase whose deadline passed before tick reads full elapsed and 0 remaining.
        return Math.max(0, durationMs - Math.max(0, phaseEndAt - t));
    }

    long remainingMs(long t) {
        if (STATUS_IDLE.equals(status)) return 0;
        if (STATUS_PAUSED.equals(status)) {
            return Math.max(0, remainingMs);
        }
        return Math.max(0, phaseEndAt - t);
    }

    /**
     * Times are relative to t, and remainingMs here is the derived value rather than the field.
     */
    JSONObject snapshot(long t) {
        JSONObject o = new JSONObject();
        try {
            o.put("status", status);
            o.put("phase", phase);
            o.put("durationMs", durationMs);
            o.put("elapsedMs", elapsedMs(t));
            o.put("remainingMs", remainingMs(t));
            o.put("prompts", prompts);
            JSONArray pt = new JSONArray();
            for (Long p : promptTimes) pt.put(p.longValue());
            o.put("promptTimesMs", pt);
            o.put("intent", intent == null ? "" : intent);
            o.put("nextPromptAt", nextPromptAt);
            o.put("microUntil", microUntil);
            o.put("microRemainingMs", microUntil > 0 ? Math.max(0, microUntil - t) : 0);
            o.put("nextPromptInMs", nextPromptAt > 0 ? Math.max(0, nextPromptAt - t) : 0);
            o.put("eventSeq", eventSeq);
            o.put("lastEvent", lastEvent);
            o.put("focusMin", focusMin);
            o.put("breakMin", breakMin);
            o.put("minGap", minGap);
            o.put("maxGap", maxGap);
            o.put("microSec", microSec);
            o.put("sound", sound);
            o.put("volume", volume);
            o.put("vibrate", vibrate);
            o.put("notify", notify);
        } catch (JSONException ignored) {
        }
        return o;
    }

    JSONArray takeRecords() {
        JSONArray arr = recordsJson();
        pendingRecords.clear();
        return arr;
    }

    JSONArray recordsJson() {
        JSONArray arr = new JSONArray();
        for (JSONObject r : pendingRecords) {
            arr.put(r);
        }
        return arr;
    }

    // ---------- persistence ----------

    JSONObject toJson() {
        JSONObject o = snapshot(now());
        try {
            // remainingMs overwrites the derived value with the stored field, which is 0 while
            // running, so fromJson restores a pause exactly; phaseEndAt, pausedAt and autoBreak
            // are added because snapshot leaves them out.
            o.put("phaseEndAt", phaseEndAt);
            o.put("remainingMs", remainingMs);
            o.put("pausedAt", pausedAt);
            o.put("autoBreak", autoBreak);
            o.put("eventSeq", eventSeq);
            o.put("lastEvent", lastEvent);
            o.put("records", recordsJson());
        } catch (JSONException ignored) {
        }
        return o;
    }

    static TimerEngine fromJson(JSONObject o) {
        TimerEngine e = fresh();
        // Config keys come from the same object, as snapshot and toJson wrote them; missing ones
        // keep the defaults.
        e.configure(o);
        // Status and deadlines are restored as stored, so a running phase whose phaseEndAt passed
        // meanwhile finishes on the next tick.
        e.status = o.optString("status", STATUS_IDLE);
        e.phase = o.optString("phase", "focus");
        e.durationMs = o.optLong("durationMs", 0);
        e.phaseEndAt = o.optLong("phaseEndAt", 0);
        e.remainingMs = o.optLong("remainingMs", 0);
        e.pausedAt = o.optLong("pausedAt", 0);
        e.nextPromptAt = o.optLong("nextPromptAt", 0);
        e.microUntil = o.optLong("microUntil", 0);
        e.prompts = o.optInt("prompts", 0);
        JSONArray pt = o.optJSONArray("promptTimesMs");
        if (pt != null) {
            for (int i = 0; i < pt.length(); i++) {
                e.promptTimes.add(pt.optLong(i));
            }
        }
        e.eventSeq = o.optInt("eventSeq", 0);
        e.lastEvent = o.optString("lastEvent", EVENT_NONE);
        JSONArray recs = o.optJSONArray("records");
        if (recs != null) {
            for (int i = 0; i < recs.length(); i++) {
                JSONObject r = recs.optJSONObject(i);
                if (r != null) e.pendingRecords.add(r);
            }
        }
        return e;
    }
}
