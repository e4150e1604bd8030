/*
 * A counter of started activities is the shared state. onActivityStarted raises it and reports
 * visible at once, and onActivityStopped lowers it without reporting. A repeating main-thread
 * check then reports whether any activity is still started, so leaving the foreground is noticed
 * only at the next check, up to one interval later.
 */
package com.amazon.alexa.vsk.clientlib.internal.eventmanager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.amazon.alexa.vsk.clientlib.AlexaClientManager;
import com.amazon.alexa.vsk.clientlib.internal.androidLibHelpers.AlexaClientHandler;
import com.amazon.alexa.vsk.clientlib.internal.auth.AuthManager;

/**
 * Follows the application's activities: hands their start to the auth manager and reports whether
 * the application is in the foreground. All callbacks and checks run on the main thread.
 */
public class AlexaClientLifecycleManager implements Application.ActivityLifecycleCallbacks {

    /**
     * The application counts as in the background once a check finds no started activity, so a
     * switch between two activities is not reported as leaving the foreground.
     */
    private static final long BACKGROUND_CHECK_INTERVAL = 2000;

    private final EventManager eventManager;
    private final AlexaClientHandler handler = new AlexaClientHandler();
    /**
     * Started minus stopped activities; any value above zero counts as visible.
     */
    private int startedActivities;

    public AlexaClientLifecycleManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    /**
     * Call once: each call starts another loop that nothing here ever stops, and the first check
     * waits a full interval.
     */
    public void startBackgroundChecking() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reports on every tick whether or not the value changed, so the event manager
                // receives the same value repeatedly.
                eventManager.onVisibilityChanged(startedActivities > 0);
                // Reschedules itself, so checks repeat every interval after the first.
                handler.postDelayed(this, BACKGROUND_CHECK_INTERVAL);
            }
        }, BACKGROUND_CHECK_INTERVAL);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        getAuthManager().onCreate(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        getAuthManager().onStart(activity);
        // Becoming visible is reported at once, while becoming invisible waits for a check.
        eventManager.onVisibilityChanged(true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        getAuthManager().onResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Lowers the count without reporting, so switching to another activity that starts first
        // never reads as zero.
        startedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Looked up on every callback rather than held, so it follows whatever auth manager the shared
     * instance holds at that moment.
     */
    private static AuthManager getAuthManager() {
        return AlexaClientManager.getSharedInstance().getAuthManager();
    }
}
