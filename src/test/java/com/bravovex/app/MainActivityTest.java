/*
 * Launches MainActivity through AppHost and checks two things: that the GapTimer plugin is
 * registered and answers a call by name, and how a back press is routed. A press first asks the
 * page, and the page's answer comes back through the WebView's evaluated-JavaScript callback. An
 * unhandled press then needs a second one within two seconds to move the task back. With no
 * bridge, the task goes back at once. Each test builds its own AppHost.
 */
package com.bravovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bravovex.app")
public class MainActivityTest {

    @Test
    public void launchRegistersGapTimerCallableByName() throws Exception {
        AppHost host = new AppHost();
        assertNotNull(host.activity.get().getBridge().getPlugin("GapTimer"));
        String answer = host.call("getState", "{}");
        // A fresh host has no session, so getState must report success with status idle.
        assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"status\":\"idle\""));
    }

    /** Presses back and gives the page's answer to window.handleAndroidBack. */
    private static void back(MainActivity activity, String pageAnswer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The press evaluates JavaScript in the WebView; calling its callback by hand stands in
        // for the page's reply, which arrives as the string form of the JavaScript value.
        shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backAsksThePageFirstThenNeedsASecondPressWithinTwoSeconds() throws Exception {
        MainActivity activity = new AppHost().activity.get();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofSeconds(10));
        // "true" means the page handled the press itself, so no toast appears.
        back(activity, "true");
        assertNull(ShadowToast.getTextOfLatestToast());
        // Both "null" and "false" count as unhandled; this first unhandled press only shows the
        // toast.
        back(activity, "null");
        assertEquals("再按一次返回桌面", ShadowToast.getTextOfLatestToast());
        main.idleFor(Duration.ofMillis(2500));
        // 2.5 s after the toast the window has run out, so this press counts as a new first press:
        // a second toast and no move to the back.
        back(activity, "false");
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        main.idleFor(Duration.ofMillis(1500));
        // Only 1.5 s after the previous press, so this one is within two seconds and the task
        // moves back.
        back(activity, "null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backWithoutABridgeGoesStraightToTheBack() throws Exception {
        MainActivity activity = new AppHost().activity.get();
        // The bridge field is cleared by reflection to reach the branch where there is no WebView
        // to ask.
        Field bridge = BridgeActivity.class.getDeclaredField("bridge");
        bridge.setAccessible(true);
        bridge.set(activity, null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
