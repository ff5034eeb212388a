/*
 * Bridges the web layer's GapTimer calls to TimerService. Commands become intents carrying a
 * TimerService action and are sent with startForegroundService; start also attaches its settings
 * as one JSON string extra. Reads go the other way, calling static TimerService methods directly
 * for the state snapshot and the finished-focus records. Control methods resolve as soon as the
 * intent is sent, not when the service has acted on it.
 */
package com.bravovex.app;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
        name = "GapTimer",
        permissions = {
                @Permission(strings = {Manifest.permission.POST_NOTIFICATIONS}, alias = "notifications")
        }
)
public class GapTimerPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        try {
            // Each setting falls back to its default when the caller omits it; no range checks
            // happen here.
            JSONObject cfg = new JSONObject();
            cfg.put("focusMin", call.getInt("focusMin", 25));
            cfg.put("breakMin", call.getInt("breakMin", 5));
            cfg.put("minGap", call.getInt("minGap", 3));
            cfg.put("maxGap", call.getInt("maxGap", 8));
            cfg.put("microSec", call.getInt("microSec", 15));
            cfg.put("volume", call.getInt("volume", 65));
            cfg.put("sound", call.getString("sound", "bell"));
            // getBoolean returns a boxed Boolean, so comparing with Boolean.TRUE turns a null
            // result into false instead of failing on unboxing.
            cfg.put("vibrate", Boolean.TRUE.equals(call.getBoolean("vibrate", true)));
            cfg.put("notify", Boolean.TRUE.equals(call.getBoolean("notify", false)));
            cfg.put("autoBreak", Boolean.TRUE.equals(call.getBoolean("autoBreak", true)));
            cfg.put("intent", call.getString("intent", ""));

            Intent svc = new Intent(getContext(), TimerService.class);
            svc.setAction(TimerService.ACTION_START);
            svc.putExtra(TimerService.EXTRA_CONFIG, cfg.toString());
            ContextCompat.startForegroundService(getContext(), svc);
            call.resolve();
        } catch (Exception e) {
            call.reject("Unable to start timer: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void pause(PluginCall call) {
        sendAction(TimerService.ACTION_PAUSE);
        call.resolve();
    }

    @PluginMethod
    public void resume(PluginCall call) {
        sendAction(TimerService.ACTION_RESUME);
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        sendAction(TimerService.ACTION_STOP);
        call.resolve();
    }

    @PluginMethod
    public void getState(PluginCall call) {
        try {
            JSONObject s = TimerService.snapshot();
            // The snapshot is returned with an added alive flag, re-parsed from its string form
            // into a JSObject.
            s.put("alive", TimerService.isAlive());
            call.resolve(new JSObject(s.toString()));
        } catch (Exception e) {
            call.reject("Unable to read timer state", e);
        }
    }

    @PluginMethod
    public void consumeRecords(PluginCall call) {
        try {
            // Taking the records comes before persistNow, so the state persisted is the one left
            // after the take.
            JSONArray out = TimerService.takeRecords();
            TimerService.persistNow(getContext());
            // Each entry is copied into a fresh array and returned as a JSArray under the records
            // key.
            JSONArray arr = new JSONArray();
            for (int i = 0; i < out.length(); i++) {
                arr.put(out.optJSONObject(i));
            }
            JSObject ret = new JSObject();
            ret.put("records", new JSArray(arr.toString()));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Unable to read records", e);
        }
    }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        // Below Android 13 the notification permission needs no runtime request, so the call
        // resolves at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            call.resolve();
            return;
        }
        if (getPermissionState("notifications") == PermissionState.GRANTED) {
            call.resolve();
            return;
        }
        requestPermissionForAlias("notifications", call, "notificationsCallback");
    }

    // Resolves with no data whether or not the permission was granted.
    @PermissionCallback
    private void notificationsCallback(PluginCall call) {
        call.resolve();
    }

    // pause, resume and stop send their action with no extras, through the same
    // startForegroundService path as start.
    private void sendAction(String action) {
        Intent svc = new Intent(getContext(), TimerService.class);
        svc.setAction(action);
        ContextCompat.startForegroundService(getContext(), svc);
    }
}
