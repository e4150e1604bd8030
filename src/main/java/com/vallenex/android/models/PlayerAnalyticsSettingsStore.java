/*
 * Keeps two switches. The button setting is stored as "1" or "0" through PreferenceSetting. The
 * view flag is held only in memory, so it starts false for each new store. Every setter notifies
 * all registered callbacks, even when the value did not change. The view is shown only when the
 * flag, the stored setting and player support all agree.
 */
package com.vallenex.android.models;

import android.content.Context;

import com.vallenex.android.PreferenceSetting;
import com.vallenex.android.R;
import com.vallenex.android.constants.PlayerType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whether playback offers the player statistics button (a device setting) and whether the
 * statistics view is on (toggled by that button, for this run of the app). Screens follow the
 * changes through their Callbacks.
 */
public class PlayerAnalyticsSettingsStore {

    public interface Callbacks {
        void onSettingsChanged();
    }

    private final Context context;
    /**
     * A copy-on-write list lets a callback register or unregister itself while notifyChanged is
     * looping over the list.
     */
    private final List<Callbacks> callbacks = new CopyOnWriteArrayList<>();
    private boolean showPlayerAnalytics;

    public PlayerAnalyticsSettingsStore(Context context) {
        // Prefers the application context so the store does not hold on to the caller's screen.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Only the library player reports the statistics the view shows. */
    public static boolean arePlayerAnalyticsSupported(Context context) {
        // PlayerType.valueOf throws IllegalArgumentException when the player_type string names no
        // constant.
        return PlayerType.valueOf(context.getString(R.string.player_type)) == PlayerType.Bitmovin;
    }

    public void addCallbacks(Callbacks c) {
        callbacks.add(c);
    }

    public void removeCallbacks(Callbacks c) {
        callbacks.remove(c);
    }

    public boolean isShowPlayerAnalyticsButton() {
        return PreferenceSetting.ENABLE_PLAYER_ANALYTICS_BUTTON.getValueAsBoolean(context);
    }

    public void setShowPlayerAnalyticsButton(boolean show) {
        PreferenceSetting.ENABLE_PLAYER_ANALYTICS_BUTTON.setValue(context, show ? "1" : "0");
        if (!show) {
            // Hiding the button also switches the view off, so the view does not come back on when
            // the button is offered again.
            showPlayerAnalytics = false;
        }
        notifyChanged();
    }

    public boolean isShowPlayerAnalytics() {
        return showPlayerAnalytics;
    }

    public void setShowPlayerAnalytics(boolean show) {
        showPlayerAnalytics = show;
        notifyChanged();
    }

    /** the statistics view shows only while its button is offered and it is switched on */
    public boolean shouldShowPlayerAnalyticsView() {
        return showPlayerAnalytics && isShowPlayerAnalyticsButton() && arePlayerAnalyticsSupported(context);
    }

    private void notifyChanged() {
        for (Callbacks c : callbacks) {
            c.onSettingsChanged();
        }
    }
}
