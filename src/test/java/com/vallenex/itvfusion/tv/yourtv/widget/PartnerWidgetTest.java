package com.vallenex.itvfusion.tv.yourtv.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.RemoteViews;

import com.vallenex.android.BackendLogin;
import com.vallenex.android.ManagerHolder;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SystemStart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's partner widget, placed by the launcher, follows the parental lock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PartnerWidgetTest.Launcher.class)
public class PartnerWidgetTest {

    /** The launcher's widget host: an update for the provider reaches each of its widgets (Robolectric's takes updates by widget id only). */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Rule
    public final BackendLogin backend = new BackendLogin();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theWidgetShowsTheParentalLock() throws Exception {
        ManagerHolder kids = SystemStart.asProfile(backend, "2002", "kids");
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widget = shadowOf(widgets).createWidget(PartnerWidgetProvider.class, R.layout.partner_widget);
        assertEquals(app.getString(R.string.parental_control_locked), indicator(widgets, widget).getContentDescription());

        assertTrue(kids.parental.unlock("1234"));
        SystemStart.runUntil(() -> indicator(widgets, widget).getContentDescription().length() == 0);
        assertEquals("", indicator(widgets, widget).getContentDescription());
    }

    private static View indicator(AppWidgetManager widgets, int widget) {
        return shadowOf(widgets).getViewFor(widget).findViewById(R.id.parental_indicator);
    }
}
