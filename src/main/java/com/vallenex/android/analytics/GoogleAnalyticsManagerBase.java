/*
 * Gives a no-op implementation of Singleton and AnalyticSession: the constructor ignores its
 * arguments, every lifecycle and event method does nothing, and getSessionType returns null.
 * Subclasses such as GoogleAnalyticsManager override only the methods they need.
 */
package com.vallenex.android.analytics;

import android.content.Context;

import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.CalledFromWrongThreadException;

import org.json.JSONObject;

public class GoogleAnalyticsManagerBase implements Singleton, AnalyticsDataManager.AnalyticSession
{
    public GoogleAnalyticsManagerBase(Context context, AnalyticsDataManager dataManager, int certificateResourceId, DeviceFollowData.DeviceType deviceType)
    {
    }

    @Override
    public void cleanup()
    {
    }

    @Override
    public void addEvent(JSONObject analyticEvent)
    {
    }

    @Override
    public void startSession(String subsystemId, JSONObject session, String customerId, String key, String accountId)
    {
    }

    @Override
    public void stopSession()
    {
    }

    @Override
    public void sendNow()
    {
    }

    @Override
    public AnalyticsDataManager.AnalyticSession.AnalyticSessionType getSessionType()
    {
        // No session type is reported unless a subclass overrides this.
        return null;
    }

    @Override
    public void pauseAnalytic()
    {
    }

    @Override
    public void resume() throws InstantiationException
    {
    }

    @Override
    public void stop() throws InstantiationException, CalledFromWrongThreadException
    {
    }

    static void pause() throws InstantiationException
    {
    }

    @Override
    public Class<? extends Singleton> hashClass()
    {
        // Returns the runtime class, so each subclass is keyed by its own class rather than by
        // this base.
        return this.getClass();
    }
}
