package com.bravovex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * Android's part under Robolectric, for the start example and the tests: launches MainActivity,
 * posts GapTimer calls through Capacitor's message handler as the web layer does, delivers each
 * intent sent to TimerService (creating it again once it has stopped itself) and moves the clock.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> activity;
    ServiceController<TimerService> service;
    private final Map<Integer, String> shown = new HashMap<>();
    private int callbackId;
    private int startId;

    AppHost() throws Exception {
        newProcess();
        // Robolectric has no WebView package, and Capacitor's Bridge asks for its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Every raw sound plays; without media info Robolectric's MediaPlayer.create gives null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    WebView webView() {
        return activity.get().getBridge().getWebView();
    }

    /**
     * Posts a GapTimer call by name and returns the answer that reaches the WebView, or null while
     * the call waits (for the user's answer to a permission request).
     */
    String call(String method, String options) throws Exception {
        JSONObject message = new JSONObject()
                .put("callbackId", String.valueOf(++callbackId))
                .put("pluginId", "GapTimer")
                .put("methodName", method)
                .put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // The plugin runs on Capacitor's plugin thread; its answer is posted to the main thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
        String js = shadowOf(webView()).getLastEvaluatedJavascript();
        return js != null && js.contains("\"callbackId\":\"" + callbackId + "\"") ? js : null;
    }

    /** The data of a GapTimer call's answer. */
    JSONObject data(String method, String options) throws Exception {
        String js = call(method, options);
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).optJSONObject("data");
    }

    /**
     * The process dies with the service in it; after that many seconds Android creates the sticky
     * service again with no intent.
     */
    void processDeath(int seconds) throws Exception {
        service.destroy();
        newProcess();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        service = Robolectric.buildService(TimerService.class, null).create();
        service.startCommand(0, ++startId);
    }

    /** A new process starts with TimerService's static engine and instance fresh. */
    private static void newProcess() throws Exception {
        Field engine = TimerService.class.getDeclaredField("engine");
        engine.setAccessible(true);
        engine.set(null, TimerEngine.fresh());
        Field instance = TimerService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Moves the clock one second at a time, as the service's ticks see it. */
    void waitSeconds(int seconds) {
        for (int s = 0; s < seconds; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            deliver();
        }
    }

    /** Sends the ongoing notification's action with this label, as the notification shade does. */
    void tap(String label) throws Exception {
        Notification ongoing = ongoing();
        for (Notification.Action action : ongoing == null ? new Notification.Action[0] : ongoing.actions) {
            if (label.contentEquals(action.title)) {
                action.actionIntent.send();
                deliver();
                return;
            }
        }
        throw new IllegalArgumentException("no ongoing notification action " + label);
    }

    Notification ongoing() {
        return shadowOf(notifications()).getNotification(1001);
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Title and text of each notification posted or changed since the last call. */
    List<String> newNotifications() {
        List<String> out = new ArrayList<>();
        for (StatusBarNotification n : notifications().getActiveNotifications()) {
            String line = title(n.getNotification()) + " | " + text(n.getNotification());
            if (!line.equals(shown.put(n.getId(), line))) {
                out.add(line);
            }
        }
        return out;
    }

    private void deliver() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(TimerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }
}
