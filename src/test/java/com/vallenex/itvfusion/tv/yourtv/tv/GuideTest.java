package com.vallenex.itvfusion.tv.yourtv.tv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.itvfusion.tv.yourtv.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The programme guide, from the remote's guide key on Home, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideTest {

    private AppDriver app;

    @Before
    public void start() throws Exception {
        // the engine's licence, as the operator's build carries it in its manifest
        AppDriver.supplyPlayerLicence();
        app = new AppDriver(0, new File("target/guide"));
        app.logIn();
    }

    @After
    public void stop() {
        app.close();
    }

    /** The texts the guide's grid draws (it draws them itself, so they are no views): time slots, channels, programmes. */
    static List<String> drawn(android.app.Activity activity) {
        GridView grid = find(activity.getWindow().getDecorView());
        List<String> texts = new ArrayList<>();
        if (grid != null) {
            grid.draw(new Canvas(Bitmap.createBitmap(Math.max(1, grid.getWidth()), Math.max(1, grid.getHeight()), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.add(text);
                }

                @Override
                public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                    texts.add(text.subSequence(start, end).toString());
                }
            });
        }
        return texts;
    }

    private static GridView find(View view) {
        if (view instanceof GridView && view.isShown()) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView grid = find(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    /** A key press after which no communication error shows. */
    private void press(int keyCode) {
        app.key(keyCode);
        assertFalse(app.texts().toString(), app.shows("Could not reach the server"));
    }

    @Test
    public void aLaterProgrammeOpensItsDetailsAndOneOnAirPlays() throws Exception {
        app.openHeader("Home");
        press(KeyEvent.KEYCODE_GUIDE);
        assertTrue(app.texts().toString(), app.waitFor(() -> drawn(app.activity()).containsAll(List.of("101", "Morning News", "Harbor Lights"))));
        app.snapshot("guide");
        // channel 101 shows Morning News now (its last 33 to 48 minutes): RIGHT steps half an hour
        // within it, the next RIGHT reaches World Report after it
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // the first centre opens the programme's summary in the grid, the second chooses it
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(drawn(app.activity()).toString(), drawn(app.activity()).contains("News from around the world."));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("World Report")));
        app.snapshot("details");
        press(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // channel 102 on air: the player comes to the front with the channel and Harbor Lights
        assertTrue(app.texts().toString(), app.waitFor(() -> app.activity().isPlaybackToFront()
                && app.shows("102") && app.shows("Harbor Lights")));
        // the playback rights are asked and the player starts: no error takes the screen
        app.settle(3000);
        assertFalse(app.texts().toString(), app.shows("Could not reach the server"));
        app.snapshot("player");
    }
}
