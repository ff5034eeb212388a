package com.bravovex.app;

import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private long lastBackPressTime = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Custom plugins must be registered before super.onCreate() so the
        // Bridge sees them.
        registerPlugin(GapTimerPlugin.class);

        super.onCreate(savedInstanceState);

        // Let the web app handle back first. When web can't consume it, require
        // a second press within 2 seconds to move the app to the background.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // With no bridge or WebView there is no web handler to ask, so the first back
                // press goes straight to the background.
                if (bridge == null || bridge.getWebView() == null) {
                    moveTaskToBack(true);
                    return;
                }
                // web-side handler returns true when it consumed the event
                bridge.getWebView().evaluateJavascript(
                        "(function(){ return (window.handleAndroidBack && window.handleAndroidBack()) || false; })()",
                        result -> {
                            // evaluateJavascript returns the value JSON-encoded, so a consumed
                            // event arrives as the text "true". Anything else, including "null",
                            // falls through.
                            if ("true".equals(result)) {
                                return;
                            }
                            runOnUiThread(() -> {
                                long now = System.currentTimeMillis();
                                // A press at 10,000 ms shows the toast. A press at 11,500 ms
                                // (1,500 later) backgrounds the app. A press at 12,500 ms instead
                                // restarts the window.
                                if (now - lastBackPressTime < 2000) {
                                    moveTaskToBack(true);
                                } else {
                                    lastBackPressTime = now;
                                    Toast.makeText(MainActivity.this, "再按一次返回桌面", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                );
            }
        });
    }
}
