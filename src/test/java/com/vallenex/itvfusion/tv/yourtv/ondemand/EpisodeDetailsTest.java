package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.Intent;

import com.vallenex.itvfusion.tv.yourtv.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertTrue;

/** J5: an episode opened as the launcher opens an item: its series' page on the episode's season. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpisodeDetailsTest {

    private AppDriver app;

    @After
    public void close() {
        if (app != null) app.close();
    }

    @Test
    public void anEpisodeOpensItsSeriesPage() throws Exception {
        app = new AppDriver(0, new File("target/shots/episode"));
        app.logIn();
        Intent launch = new Intent("launcher_recommendation")
                .putExtra("launcher_recommendation_movie_uri", "/api/content/item/vod/s1-1-1");
        app.activity().onNewIntent(launch);
        // the series' page on the episode's season (it used to hang: the episode image's fade never ended)
        assertTrue(app.texts().toString(), app.waitFor(() -> app.shows("S1 E1 - Arrival") && app.shows("S1 E2 - The Storm")));
        app.snapshot("series-page");
    }
}
