package com.bravovex.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: not a test. Android (Robolectric here) launches MainActivity, then each line of the
 * calls file named by -Dcalls is played: "METHOD {options}" posts a GapTimer call to the bridge,
 * "wait SECONDS" moves the clock, "tap LABEL" sends that action of the ongoing notification. After
 * each line it prints the answer that reached the WebView and the notifications posted since.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bravovex.app")
public class StartExample {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            String arg = parts.length > 1 ? parts[1] : "";
            if (parts[0].equals("wait")) {
                host.waitSeconds(Integer.parseInt(arg));
            } else if (parts[0].equals("tap")) {
                try {
                    host.tap(arg);
                } catch (IllegalArgumentException e) {
                    System.out.println("  " + e.getMessage());
                }
            } else {
                String answer = host.call(parts[0], arg.isEmpty() ? "{}" : arg);
                System.out.println("  answer: " + (answer == null ? "none yet" : answer));
            }
            for (String n : host.newNotifications()) {
                System.out.println("  notification: " + n);
            }
        }
    }
}
