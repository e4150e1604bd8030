/*
 * Keeps a list of analytics sessions and passes each lifecycle call and each event to every
 * registered session, in the order they were added. addListener and removeListener change the
 * list. startSession, stopSession, pause, resume and addEvent each loop over it. The two lookup
 * methods return the first session whose type matches. The constructor resets the event factory's
 * server-time offset to zero, so events built afterwards use plain device time until setServerTime
 * is called again.
 */
package com.vallenex.android.analytics;

import android.content.Context;

import com.vallenex.android.MultithreadedExecutor;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Dispatches analytics calls to the registered sessions
 */
public class AnalyticsDataManager extends MultithreadedExecutor
{
	private static final String TAG = "AnalyticsDataManager";

	private final int mCertificateRes;
	private final Context mContext;
	/**
	 * Registered sessions in registration order. Duplicates are kept, so a session added twice
	 * receives every call twice.
	 */
	private List<AnalyticSession> listeners = new ArrayList<>();
	private final DeviceFollowData.DeviceType mDeviceType;


	/**
	 * Public constructor
	 * @param certificateRes certificate from raw resources
	 *
	 */
	public AnalyticsDataManager(Context context, final int certificateRes, final DeviceFollowData.DeviceType deviceType)
	{
		super();
		// server time equals device time, so the offset starts at zero
		AnalyticsEventFactory.setServerTime(System.currentTimeMillis() / 1000);
		//
		mContext = context;
		mCertificateRes = certificateRes;
		mDeviceType = deviceType;
	}


	@Override
	public void cleanup()
	{
	}

	/**
	 * Add listener to send events
	 */
	public void addListener(AnalyticSession session)
	{
		listeners.add(session);
	}

	/**
	 * Remove listener from event handling
	 */
	public void removeListener(AnalyticSession session)
	{
		// Removes only the first entry equal to the session. It does nothing if the session was
		// never added.
		listeners.remove(session);
	}

	/**
	 * Start session
	 */

	public void startSession(String tenantKey, JSONObject tenantAnalyticsInfo, String applicationId, String resellerId, String tenantId)
	{
		for (AnalyticSession session : listeners)
		{
			session.startSession(tenantKey, tenantAnalyticsInfo, applicationId, resellerId, tenantId);
		}
	}

	/**
	 * Stop current session
	 */
	public void stopSession()
	{
		// The whole loop sits in one try, so a session whose stop throws leaves the later sessions
		// unstopped. The failure is only logged.
		try
		{
			for (AnalyticSession session : listeners)
			{
				session.stop();
			}
		} catch (InstantiationException | CalledFromWrongThreadException e)
		{
			ItvLog.d(TAG, "Unable to stop Analytics session!", e);
		}
	}

	/**
	 * Pause analytics and send all the events
	 */
	public void pause()
	{
		// Every session flushes through sendNow before the static AnalyticsManager.pause runs.
		// sendNow declares no checked exceptions, so the caught InstantiationException can only
		// come from AnalyticsManager.pause.
		try
		{
			for (AnalyticSession session : listeners)
			{
				session.sendNow();
			}
			AnalyticsManager.pause();

		} catch (InstantiationException ignored)
		{
		}
	}

	/**
	 * Resume analytics send
	 */
	public void resume()
	{
		// A session whose resume throws ends the loop, later sessions are not resumed, and the
		// exception is dropped.
		try
		{
			for (AnalyticSession session : listeners)
			{
				session.resume();
			}

		} catch (InstantiationException ignored)
		{
		}
	}

	/**
	 * @return Analytics session or null if none is registered
	 */
	AnalyticsManager getSession()
	{
		for (AnalyticSession session : listeners)
		{
			// The first MINERVA_ANALYTYICS session is cast to AnalyticsManager, and the cast
			// throws ClassCastException if that session is some other class.
			if (session.getSessionType() == AnalyticSession.AnalyticSessionType.MINERVA_ANALYTYICS)
			{
				return (AnalyticsManager) session;
			}
		}
		return null;
	}


	/**
	 * Linear search that returns the first session of the given type, or null. For example, asking
	 * for GOOGLE_ANALYTICS when only a MINERVA_ANALYTYICS session is registered returns null.
	 */
	public AnalyticSession getAnalyticSession(AnalyticSession.AnalyticSessionType sessionType)
	{
		for (AnalyticSession session : listeners)
		{
			if (session.getSessionType() == sessionType)
			{
				return session;
			}
		}
		return null;
	}


	/**
	 * Passes the event to all registered sessions
	 */
	public void addEvent(JSONObject event)
	{
		for (AnalyticSession session : listeners)
		{
			session.addEvent(event);
		}
	}

	/**
	 * Contract for registered sessions. The manager calls stop from stopSession, sendNow from
	 * pause and resume from resume. It never calls stopSession or pauseAnalytic itself.
	 */
	public interface AnalyticSession
	{
		void startSession(String tenantKey, JSONObject tenantAnalyticsInfo, String mDeviceId, String resellerId, String tenantId);

		void stopSession();

		void stop() throws InstantiationException, CalledFromWrongThreadException;

		void pauseAnalytic();

		void resume() throws InstantiationException;

		void sendNow();

		void addEvent(JSONObject event);

		AnalyticSessionType getSessionType();

		/**
		 * Lookup key for sessions; the manager compares these values with ==.
		 */
		enum AnalyticSessionType
		{
			MINERVA_ANALYTYICS,
			GOOGLE_ANALYTICS,
			UNKNOWN
		}
	}

}
