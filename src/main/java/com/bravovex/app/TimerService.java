/*
 * Runs a timer engine kept in a static field behind a shared lock and ticks it once per second on
 * the main looper. Start, pause, resume and stop intents change the engine in onStartCommand, save
 * its JSON to shared preferences, rebuild the ongoing notification and restart the tick chain.
 * Each tick asks the engine for an event, plays sound, vibrates and posts alerts for prompts and
 * phase ends, holds a partial wake lock only while running, and saves state at most once per
 * second. Once the engine is idle, ticking ends and the service stops itself 800 ms later unless
 * another command arrives first. The static snapshot, takeRecords and persistNow methods let the
 * UI reach the same engine under the same lock, and onCreate restores saved state so a session
 * survives process death.
 */
package com.bravovex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the timer engine once per second, fires sound/vibration for prompts
 * and phase changes, and keeps a light foreground (ongoing) notification
 * alive while the timer runs. Shortly after the timer goes idle the
 * service stops itself. The engine lives in a static field so the UI can
 * read it directly when the process is alive.
 */
public class TimerService extends Service {

    /**
     * The UI and the ongoing notification's buttons send these actions; an intent with any other
     * action only refreshes the notification and restarts ticking.
     */
    public static final String ACTION_START = "com.bravovex.app.action.START";
    public static final String ACTION_PAUSE = "com.bravovex.app.action.PAUSE";
    public static final String ACTION_RESUME = "com.bravovex.app.action.RESUME";
    public static final String ACTION_STOP = "com.bravovex.app.action.STOP";
    /**
     * Holds a JSON string for ACTION_START; if it fails to parse, the engine starts with its
     * existing configuration.
     */
    public static final String EXTRA_CONFIG = "config";

    /**
     * The ongoing channel carries the status notification, and the alert channel carries prompt
     * and phase-end alerts.
     */
    private static final String CH_ONGOING = "gap_timer_ongoing";
    private static final String CH_ALERT = "gap_timer_alert";
    /**
     * NOTIF_ONGOING is shared with startForeground, so updateOngoing replaces the foreground
     * notification in place; each alert kind has its own id, so a new alert replaces only the
     * previous one of the same kind.
     */
    private static final int NOTIF_ONGOING = 1001;
    private static final int NOTIF_PROMPT = 1002;
    private static final int NOTIF_PHASE = 1003;

    /**
     * Preference file and key for the engine's JSON, written by saveState and read once in
     * restoreState.
     */
    private static final String PREFS = "gap_timer_state";
    private static final String KEY_STATE = "state";

    /**
     * Guards engine access shared between main-thread service code and UI callers of the static
     * methods; restoreState swaps in a whole new engine under it.
     */
    private static final Object LOCK = new Object();
    /**
     * Static, so it outlives a stopped service instance; this is what lets persistNow still save
     * after the service has gone.
     */
    private static TimerEngine engine = TimerEngine.fresh();
    /**
     * Set in onCreate and cleared in onDestroy; only isAlive reads it.
     */
    private static TimerService instance;

    /**
     * Ticks, the delayed stop and onStartCommand all run on the main thread, so player, wakeLock,
     * foreground and lastSavedSecond are touched only there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    /**
     * Holds the most recent prompt sound; starting a new one releases the old one first.
     */
    private MediaPlayer player;
    private PowerManager.WakeLock wakeLock;
    /**
     * Stays true for the life of this instance, so startForeground is called only once.
     */
    private boolean foreground = false;
    /**
     * Epoch second of the last throttled save; it starts at -1, so the first tick always saves.
     */
    private int lastSavedSecond = -1;

    /** Snapshot of the engine state for the UI. */
    public static JSONObject snapshot() {
        synchronized (LOCK) {
            return engine.snapshot(System.currentTimeMillis());
        }
    }

    /** Drain the engine's records for the UI. */
    public static JSONArray takeRecords() {
        // Records returned here leave the engine; calling persistNow afterwards keeps a restored
        // engine from handing them out again.
        synchronized (LOCK) {
            return engine.takeRecords();
        }
    }

    /** Whether the service (and its engine) is alive in this process. */
    public static boolean isAlive() {
        return instance != null;
    }

    /**
     * Persist the current engine state immediately, also when the service has already stopped
     * itself, so that a service created again does not restore what was drained since.
     */
    public static void persistNow(Context context) {
        saveState(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before restoreState runs, so isAlive already reports true during the restore.
        instance = this;
        createChannels();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            // A partial lock keeps the CPU awake so the handler keeps ticking with the screen off;
            // without reference counting, a single release drops it no matter how many acquires
            // came before.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BravoVex::Timer");
            wakeLock.setReferenceCounted(false);
        }
        // If a previous process left a running/paused session (phone restart /
        // process death), restore it.
        restoreState();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Always go foreground quickly to satisfy the 5s rule.
        ensureForeground();
        // A null intent arrives when the system recreates this sticky service; then only the
        // notification is refreshed and ticking resumes on the restored engine.
        if (intent != null) {
            String action = intent.getAction();
            long now = System.currentTimeMillis();
            if (ACTION_START.equals(action)) {
                synchronized (LOCK) {
                    String cfg = intent.getStringExtra(EXTRA_CONFIG);
                    if (cfg != null) {
                        try {
                            // A parse error is swallowed, so start still runs with the previous
                            // settings.
                            engine.configure(new JSONObject(cfg));
                        } catch (JSONException ignored) {
                        }
                    }
                    engine.start(now);
                }
                // Called outside the lock because saveState takes the lock itself.
                saveState();
            } else if (ACTION_PAUSE.equals(action)) {
                synchronized (LOCK) {
                    engine.pause(now);
                }
                // The lock is dropped at once instead of waiting for the next tick to notice the
                // pause.
                releaseWakeLock();
                saveState();
            } else if (ACTION_RESUME.equals(action)) {
                synchronized (LOCK) {
                    engine.resume(now);
                }
                saveState();
            } else if (ACTION_STOP.equals(action)) {
                synchronized (LOCK) {
                    engine.stop(now);
                }
                saveState();
            }
        }
        // Every command ends by rebuilding the notification, so its title and pause/continue
        // button match the new status, and by restarting the tick chain one second out.
        updateOngoing();
        scheduleTick();
        // START_STICKY has the system recreate the service after the process is killed; onCreate
        // then restores the saved session.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Only the ticker is removed here; a pending delayed-stop runnable is a different
        // callback.
        handler.removeCallbacks(ticker);
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Schedule the next tick one second from now. */
    private void scheduleTick() {
        // Removing any pending tick first keeps repeated start commands from running two tick
        // chains in parallel; removing a pending delayed stop keeps a command that arrives within
        // 800 ms of going idle from being stopped with the service.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(ticker, 1000L);
    }

    private void onTick() {
        long now = System.currentTimeMillis();
        String event;
        boolean idle;
        boolean running;
        synchronized (LOCK) {
            // The returned event is compared below against the engine's constants; any other value
            // triggers no sound or alert.
            event = engine.tick(now);
            idle = engine.isIdle();
            running = engine.isRunning();
        }

        if (TimerEngine.EVENT_PROMPT.equals(event)) {
            playPromptSound();
            vibrate();
            // The notify flag gates only the prompt notification, while sound and vibration follow
            // volume and vibrate; phase-end alerts post regardless of notify.
            if (engine.notify) {
                // A non-empty engine intent text becomes the alert body; otherwise a fixed default
                // text is used.
                String body = (engine.intent != null && !engine.intent.isEmpty())
                        ? engine.intent : "抬眼看看，确认自己还在目标上";
                postAlert("隙响：随机提示", body, NOTIF_PROMPT);
            }
        } else if (TimerEngine.EVENT_FOCUS_DONE.equals(event)) {
            playPromptSound();
            vibrate();
            postAlert("专注完成", "休息一下，或者继续下一轮。", NOTIF_PHASE);
        } else if (TimerEngine.EVENT_BREAK_DONE.equals(event)) {
            playPromptSound();
            vibrate();
            postAlert("休息结束", "准备好就开始下一轮专注。", NOTIF_PHASE);
        }

        // The wake lock follows the running state on every tick; acquireWakeLock does nothing when
        // the lock is already held.
        if (running) {
            acquireWakeLock();
        } else {
            releaseWakeLock();
        }
        updateOngoing();
        // With 1000 ms ticks nearly every tick saves, but two ticks in the same epoch second save
        // only once.
        saveStateThrottled(now);

        // Once idle, no further tick is scheduled. After 800 ms, unless a command schedules a tick
        // before then, the ongoing notification is removed and the service stops.
        if (idle) {
            handler.postDelayed(() -> {
                stopForeground(true);
                stopSelf();
            }, 800L);
        } else {
            scheduleTick();
        }
    }

    /* ------------------------------------------------------------------ *
     * Notifications
     * ------------------------------------------------------------------ */

    private void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Channels exist only from API 26 on; older versions rely on the builders' priority
        // settings instead.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        NotificationChannel ongoing = new NotificationChannel(
                CH_ONGOING, "计时状态", NotificationManager.IMPORTANCE_LOW);
        ongoing.setDescription("专注/休息倒计时与下一次提示");
        ongoing.setShowBadge(false);
        // Both channels are silent, and the alert channel also disables vibration, because the
        // service plays its own sound and vibration governed by volume and vibrate.
        ongoing.setSound(null, null);

        NotificationChannel alert = new NotificationChannel(
                CH_ALERT, "提示与阶段结束", NotificationManager.IMPORTANCE_HIGH);
        alert.setDescription("随机提示与阶段结束提醒");
        alert.setSound(null, null);
        alert.enableVibration(false);
        alert.setShowBadge(true);

        // Creating an existing channel again does not reset importance the user changed; it only
        // updates name and description.
        nm.createNotificationChannel(ongoing);
        nm.createNotificationChannel(alert);
    }

    private void ensureForeground() {
        if (foreground) {
            return;
        }
        Notification n = buildOngoing();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 a foreground service type is passed, and it must match a type the
            // manifest declares for this service.
            startForeground(NOTIF_ONGOING, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ONGOING, n);
        }
        foreground = true;
    }

    private void updateOngoing() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(NOTIF_ONGOING, buildOngoing());
        }
    }

    private Notification buildOngoing() {
        long now = System.currentTimeMillis();
        String status;
        String phase;
        long remaining;
        long nextIn;
        int prompts;
        synchronized (LOCK) {
            status = engine.status;
            phase = engine.phase;
            remaining = engine.remainingMs(now);
            // nextIn is 0 both when no prompt is scheduled and when one is already due; the text
            // treats 0 as no more prompts this round.
            nextIn = engine.nextPromptAt > 0 ? Math.max(0, engine.nextPromptAt - now) : 0;
            prompts = engine.prompts;
        }

        String title;
        // The clock rounds up: 61,001 ms becomes 62 s and shows 01:02.
        StringBuilder text = new StringBuilder(clock(remaining));
        if (TimerEngine.STATUS_PAUSED.equals(status)) {
            // At 5 minutes (300,000 ms) or more of pause, the remaining time is dropped and
            // replaced by a reminder text.
            long pausedFor = engine.pausedAt > 0 ? (now - engine.pausedAt) : 0;
            if (pausedFor >= 5 * 60_000L) {
                title = "隙响：已暂停超 5 分钟";
                text = new StringBuilder("还记得刚才的目标吗？点继续回到专注");
            } else {
                title = "隙响：已暂停";
                text.append("，点继续回到专注");
            }
        } else if ("break".equals(phase)) {
            title = "隙响：休息中";
        } else {
            title = "隙响：专注中";
        }

        // The next-prompt countdown appears only while running in the focus phase, never during a
        // break or a pause.
        boolean focusRunning = TimerEngine.STATUS_RUNNING.equals(status) && "focus".equals(phase);
        if (focusRunning) {
            if (nextIn > 0) {
                text.append("，下一次提示 ").append(clock(nextIn)).append(" 后");
            } else {
                text.append("，本次不再安排提示");
            }
        }
        if (prompts > 0) {
            text.append("，已提示 ").append(prompts).append(" 次");
        }

        Intent open = new Intent(this, MainActivity.class);
        // These flags bring an existing MainActivity to the front instead of stacking a new one.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 0, open, pendingFlags());

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_ONGOING)
                .setSmallIcon(R.drawable.ic_stat_timer)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(content)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_STOPWATCH);

        // Distinct request codes keep the three service PendingIntents apart, and
        // FLAG_UPDATE_CURRENT refreshes them on every rebuild.
        if (TimerEngine.STATUS_PAUSED.equals(status)) {
            b.addAction(0, "继续", servicePending(ACTION_RESUME, 1));
        } else {
            b.addAction(0, "暂停", servicePending(ACTION_PAUSE, 2));
        }
        b.addAction(0, "结束", servicePending(ACTION_STOP, 3));
        return b.build();
    }

    private void postAlert(String title, String body, int id) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Uses the same request code and intent as the ongoing notification's tap action, so both
        // resolve to one PendingIntent.
        PendingIntent content = PendingIntent.getActivity(this, 0, open, pendingFlags());
        Notification n = new NotificationCompat.Builder(this, CH_ALERT)
                .setSmallIcon(R.drawable.ic_stat_timer)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(content)
                .setAutoCancel(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .build();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(id, n);
        }
    }

    private PendingIntent servicePending(String action, int code) {
        Intent i = new Intent(this, TimerService.class).setAction(action);
        return PendingIntent.getService(this, code, i, pendingFlags());
    }

    private static int pendingFlags() {
        // FLAG_IMMUTABLE states mutability explicitly, which Android 12 and later require of every
        // PendingIntent.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    private static String clock(long ms) {
        // Negative values clamp to 00:00, and minutes never roll into hours: 3,600,000 ms shows
        // 60:00.
        long totalSec = Math.max(0, (ms + 999) / 1000);
        return String.format(Locale.US, "%02d:%02d", totalSec / 60, totalSec % 60);
    }

    /* ------------------------------------------------------------------ *
     * Sound + vibration
     * ------------------------------------------------------------------ */

    private int soundRes(String sound) {
        if ("wood".equals(sound)) return R.raw.prompt_wood;
        if ("drop".equals(sound)) return R.raw.prompt_drop;
        if ("tick".equals(sound)) return R.raw.prompt_tick;
        if ("bowl".equals(sound)) return R.raw.prompt_bowl;
        if ("chime".equals(sound)) return R.raw.prompt_chime;
        // A null or unknown sound name falls back to the bell.
        return R.raw.prompt_bell;
    }

    private void playPromptSound() {
        int res;
        float vol;
        synchronized (LOCK) {
            res = soundRes(engine.sound);
            // Volume 0–100 maps to 0–1 and is clamped: 40 gives 0.4, 150 gives 1.0, and 0 skips
            // playback.
            vol = Math.max(0f, Math.min(1f, engine.volume / 100f));
        }
        if (vol <= 0f) {
            return;
        }
        try {
            // Releasing the previous player cuts off a sound still playing, so prompts never
            // overlap.
            if (player != null) {
                player.release();
                player = null;
            }
            MediaPlayer mp = MediaPlayer.create(this, res);
            if (mp == null) {
                return;
            }
            player = mp;
            mp.setVolume(vol, vol);
            mp.setOnCompletionListener(done -> {
                try {
                    done.release();
                } catch (Exception ignored) {
                }
                // The field is cleared only if it still points at this player, so a newer sound
                // started meanwhile keeps its reference.
                if (player == done) {
                    player = null;
                }
            });
            mp.start();
        } catch (Exception ignored) {
            // Audio failure must never break the timer loop.
        }
    }

    private void vibrate() {
        boolean enabled;
        synchronized (LOCK) {
            enabled = engine.vibrate;
        }
        if (!enabled) {
            return;
        }
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) {
            return;
        }
        // Starts at once, buzzes 80 ms, pauses 60 ms and buzzes 80 ms again; -1 means no repeat.
        long[] pattern = {0, 80, 60, 80};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            //noinspection deprecation
            v.vibrate(pattern, -1);
        }
    }

    private void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            // The timeout releases the lock on its own if it is never released explicitly.
            wakeLock.acquire(6 * 60 * 60 * 1000L); // hard cap of 6h
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /* ------------------------------------------------------------------ *
     * Persistence (process death recovery)
     * ------------------------------------------------------------------ */

    private void saveStateThrottled(long now) {
        // Saves are keyed by epoch second: now values of 12,345 ms and 12,999 ms both give second
        // 12, so the second save is skipped.
        int sec = (int) (now / 1000L);
        if (sec == lastSavedSecond) {
            return;
        }
        lastSavedSecond = sec;
        saveState();
    }

    private void saveState() {
        saveState(this);
    }

    /**
     * Static so persistNow can save with any Context; apply writes asynchronously, and a failure
     * leaves the previously saved state in place.
     */
    private static void saveState(Context context) {
        try {
            JSONObject json;
            synchronized (LOCK) {
                json = engine.toJson();
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
            prefs.edit().putString(KEY_STATE, json.toString()).apply();
        } catch (Exception ignored) {
            // Best-effort only.
        }
    }

    private void restoreState() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            String raw = prefs.getString(KEY_STATE, null);
            // With nothing saved, the fresh engine created at class load stays in use.
            if (raw == null) {
                return;
            }
            synchronized (LOCK) {
                engine = TimerEngine.fromJson(new JSONObject(raw));
                // If a running phase already ended while we were gone, advance
                // a single step so the UI reflects reality immediately.
                if (engine.isRunning() && engine.phaseEndAt > 0
                        && System.currentTimeMillis() >= engine.phaseEndAt) {
                    // Only one tick runs, so just one phase advances even if several ended, and
                    // the returned event is discarded, so a missed phase end plays no sound.
                    engine.tick(System.currentTimeMillis());
                }
            }
        } catch (Exception ignored) {
            // Corrupt state must not crash startup.
        }
    }
}
