/*
 * Runs the app for manual tries through AppDriver: its backend port comes from the system property
 * port (0 when unset), and its output goes to the directory named by try.dir (target/try by
 * default). The steps property is split on commas and each trimmed step becomes typed text, a wait
 * or a key press. After each step the snapshot and the screen's texts are printed, and the
 * property tree also prints the view tree.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README, "Start"): the backend stand-in and the app, driven by the steps in the
 * system property "steps" (comma separated): a key name without KEYCODE_ (DPAD_DOWN, DPAD_CENTER, BACK…),
 * "text:…" typed into the focused field (${server} stands for the stand-in's address), or "wait:ms".
 * After the start and after each step: target/try/NN-step.png and .txt (the texts on the screen).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TryApp {

    @Test
    public void run() throws Exception {
        int port = Integer.getInteger("port", 0);
        File out = new File(System.getProperty("try.dir", "target/try"));
        try (AppDriver app = new AppDriver(port, out)) {
            app.launch();
            if (Boolean.getBoolean("tree")) System.out.println(app.tree());
            System.out.println("backend at " + app.serverAddress() + "; screen: " + app.snapshot("start"));
            String steps = System.getProperty("steps", "");
            // An unset steps property gives an empty string, whose split yields one empty step
            // that the check below skips; a trailing comma is skipped the same way.
            for (String step : steps.split(",")) {
                step = step.trim();
                if (step.isEmpty()) {
                    continue;
                }
                if (step.startsWith("text:")) {
                    app.type(step.substring(5).replace("${server}", app.serverAddress()));
                } else if (step.startsWith("wait:")) {
                    app.settle(Long.parseLong(step.substring(5)));
                } else {
                    // Any other step is a key name with the prefix added back: DPAD_DOWN becomes
                    // KEYCODE_DPAD_DOWN.
                    app.key(KeyEvent.keyCodeFromString("KEYCODE_" + step));
                }
                if (Boolean.getBoolean("tree")) System.out.println(app.tree());
                // Snapshot names keep only letters and digits: the step wait:500 is saved as
                // wait_500.
                System.out.println(step + " -> " + app.snapshot(step.replaceAll("[^A-Za-z0-9]", "_")) + " " + app.texts());
            }
        }
    }
}
