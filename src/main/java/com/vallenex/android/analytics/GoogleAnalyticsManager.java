/*
 * Sends app analytics to Firebase Analytics: the constructor registers with the
 * AnalyticsDataManager and starts with collection off, then initSession, reached through
 * startSession, switches collection on or off by the session's Google Analytics feature and queues
 * a boot event. addEvent turns each JSON event into a Firebase event, but only while the enabled
 * flag is set. The boot event first sets user properties and default event parameters from
 * ItvSession, then logs a "login" event. Screen size, orientation and resolution are read from
 * LayoutUtils when the defaults are built.
 */
package com.vallenex.android.analytics;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.SharedUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAnalyticsManager extends GoogleAnalyticsManagerBase {
	private static final String TAG = "GoogleAnalyticsManager";
	private AnalyticsDataManager mDataManager = null;

	private int mSubsystemTypeId = 0;
	private String mSubsystemId = "";
	private String mCustomerId = "";
	private String mKey = "";
	private String mAccountId = "";
	private String mServiceProviderId = "";

	private Context mContext = null;
	private FirebaseAnalytics firebaseAnalytics;
	private int mCertificateRes = 0;
	private DeviceFollowData.DeviceType mDeviceType;
	/**
	 * Controls both the Firebase collection switch and whether addEvent does anything; it is false
	 * until initSession reads the session feature.
	 */
	private boolean isGoogleAnalyticsEnabled = false;
	/**
	 * Set only once a BOOT event has actually been handled in addEvent, so a boot event dropped
	 * while analytics was off is queued again on the next initSession.
	 */
	private boolean isBootEventReported = false;

	public GoogleAnalyticsManager(Context context, AnalyticsDataManager dataManager, int certRes,
								  DeviceFollowData.DeviceType deviceType) {
		super(context, dataManager, certRes, deviceType);
		mContext = context;
		mDataManager = dataManager;
		mCertificateRes = certRes;
		mDeviceType = deviceType;
		// Registers this instance to receive events from the data manager.
		mDataManager.addListener(this);
		firebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
		firebaseAnalytics.setAnalyticsCollectionEnabled(isGoogleAnalyticsEnabled);
		// Sessions shorter than 10000 ms (10 s) are not counted; the timeout below is in seconds,
		// so 300 means five minutes of inactivity.
		// setMinimumSessionDuration(10000) is gone from the SDK (since 18.0); no minimum can be set
		firebaseAnalytics.setSessionTimeoutDuration(300); // in seconds
	}


	@Override
	public void startSession(String subsystemTypeId, JSONObject subsystem, String subsystemId, String customerId, String accountId) {
		try {
		    // Passes the caller's arguments straight on; any JSONException or
		    // InstantiationException, including the main-thread one, is only printed and the
		    // session stays uninitialized.
		    initSession(mContext, mDataManager, subsystemTypeId, subsystem, mCertificateRes, mDeviceType, subsystemId, customerId, accountId);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
	}

    public void initSession(Context context, AnalyticsDataManager mDataManager, String subsystemTypeId,
                              JSONObject subsystem, int certificateRes, DeviceFollowData.DeviceType deviceType,
							  String subsystemId, String customerId, String accountId) throws JSONException, InstantiationException {
		Context ctx = context;
		ctx = (ctx.getApplicationContext() != null) ? ctx.getApplicationContext() : ctx;
		// Must be called from a background thread, otherwise it throws before any state is
		// changed.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new InstantiationException(TAG + " cannot be initialized on the main thread");
		}
        this.mDataManager = mDataManager;
		this.mSubsystemId = subsystemId;
		this.mCustomerId = customerId;
		this.mAccountId = accountId;
		isGoogleAnalyticsEnabled = ItvSession.getInstance().getSessionData().hasGoogleAnalyticFeature();
		// Collection follows the session feature each time a session starts, so a later session
		// can turn it on or off.
		firebaseAnalytics.setAnalyticsCollectionEnabled(isGoogleAnalyticsEnabled);
		//report boot event, this is done only once.
		if (!isBootEventReported) {
			JSONObject bootEvent = new JSONObject();
			bootEvent.put(AnalyticsEventFactory.Param.EVENT_TYPE_ID.getKey(),
					AnalyticsEventFactory.Event.BOOT.getKey());
			// Goes through addEvent, so it is dropped when the feature is off and
			// isBootEventReported stays false.
			addEvent(bootEvent); //this will report the boot event as it comes after session start.
		}
	}

	@Override
	public void stopSession() {
       // Only the local flag changes, so addEvent drops later events; the Firebase collection
       // setting is left as it was.
       this.isGoogleAnalyticsEnabled = false;
	}

	@Override
	public Class<? extends Singleton> hashClass() {
		return this.getClass();
	}

	@Override
	public void addEvent(JSONObject analyticEvent) {
		// Disabled means every event, including BOOT, is discarded without being queued.
		if (!isGoogleAnalyticsEnabled) { //no point in reporting GA events.
			return;
		}
		int analyticEventId = 0;
		try {
			analyticEventId = analyticEvent.getInt(AnalyticsEventFactory.Param.EVENT_TYPE_ID.getKey());
			AnalyticsEventFactory.Event analyticsEvent = AnalyticsEventFactory.Event.getByTypeID(analyticEventId);
			switch (analyticsEvent) {
				case BOOT:
					// User properties and default parameters are set before the login event so
					// that it already carries them.
					setUserProperties();
					setDefaultEventParameters();
					sendBootEvent();
					isBootEventReported = true;
					break;
				case UI_SCREEN:
					String screeName = analyticEvent.getString(AnalyticsEventFactory.Param.SCREEN_NAME.getKey());
					Bundle bundle = new Bundle();
					bundle.putString("screen_name", screeName);
					// Maps the screen event onto Firebase's "screen_view" with the name under
					// "screen_name".
					logFirebaseEvent("screen_view", bundle);
					break;
				case CONTENT_SELECTED:
					// The value stored under the CONTENT_SELECTED key must already be a Bundle; it
					// is cast and passed on unchanged as "select_content".
					logFirebaseEvent("select_content", (Bundle)analyticEvent.get(AnalyticsEventFactory.Param.CONTENT_SELECTED.getKey()));
					break;
				default:
					break;
			}
		} catch (JSONException e) {
			// A missing or mistyped field drops just this event.
			e.printStackTrace();
		}
	}

	private void setUserProperties() {
		if (ItvSession.getInstance() != null) {
			if (ItvSession.getInstance().getSessionData() != null) {
				// The customer id serves as the Firebase user id and is also stored under both
				// "uid" and "customer_id".
				firebaseAnalytics.setUserId(ItvSession.getInstance().getSessionData().getCustomerId());
				firebaseAnalytics.setUserProperty("uid", ItvSession.getInstance().getSessionData().getCustomerId());
				firebaseAnalytics.setUserProperty("customer_id", ItvSession.getInstance().getSessionData().getCustomerId());
				firebaseAnalytics.setUserProperty("account_id", ItvSession.getInstance().getSessionData().getAccountId());
			}
		}
	}

	void setDefaultEventParameters() {
		if (ItvSession.getInstance() != null ) {
			if (ItvSession.getInstance().getSessionData() != null) {
				int x = LayoutUtils.getScreenWidth();
				int y = LayoutUtils.getScreenHeight();
				// Width and height joined by an uppercase X, for example 1920 and 1080 give
				// "1920X1080".
				String screenResolution = Integer.toString(x) + "X" + Integer.toString(y);
				Bundle defaultEventParamsBundle = new Bundle();
				defaultEventParamsBundle.putString("connection_type", SharedUtils.getNwIntefaceType(mContext));
				defaultEventParamsBundle.putString("device_id", ItvSession.getInstance().getSessionData().getDeviceId());
				defaultEventParamsBundle.putString("device_type", ItvSession.getInstance().getServiceDeviceType());
				defaultEventParamsBundle.putString("screen_resolution", screenResolution);
				defaultEventParamsBundle.putString("device_orientation", getDeviceOrientation());
				defaultEventParamsBundle.putDouble("screen_size", getScreenSizeInInches());
				defaultEventParamsBundle.putString("customer_id", ItvSession.getInstance().getSessionData().getCustomerId());
				defaultEventParamsBundle.putString("account_id", ItvSession.getInstance().getSessionData().getAccountId());
				// These parameters are attached by Firebase to every event logged afterwards.
				firebaseAnalytics.setDefaultEventParameters(defaultEventParamsBundle);
			}
		}
	}

	void sendBootEvent() {
		String method = "";
		if (ItvSession.getInstance() != null ) {
			if (ItvSession.getInstance().getSessionData() != null) {
				// The login method is "pin" when the session needs a PIN, otherwise "nologin";
				// nothing is logged without session data.
				if (ItvSession.getInstance().getSessionData().isPinRequired()) {
					method = "pin";
				} else {
					method = "nologin";
				}
				Bundle loginBundle = new Bundle();
				loginBundle.putString("method", method);
				logFirebaseEvent("login", loginBundle);
			}
		}
	}

	private void logFirebaseEvent(String eventName, Bundle logBundle) {
		firebaseAnalytics.logEvent(eventName, logBundle);
	}

	private String getDeviceOrientation() {
		String deviceOrientation = "Unknown";
		// Checked in this order, so a device that is both tablet and phone reports "Horizontal";
		// none of the three gives "Unknown".
		if (LayoutUtils.isTablet()) {
			deviceOrientation = "Horizontal";
		} else if (LayoutUtils.isPhone()) {
			deviceOrientation = "Vertical";
		} else if (LayoutUtils.isStb()) {
			deviceOrientation = "Horizontal";
		}
		return deviceOrientation;
	}

	private double getScreenSizeInInches() {
		DisplayMetrics dm = LayoutUtils.getMetrics();
		// Diagonal in inches from pixels over dpi on each axis, for example 1080/400 = 2.7 and
		// 1920/400 = 4.8 give sqrt(7.29 + 23.04) ≈ 5.51.
		double screenSize = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi,2) + Math.pow(dm.heightPixels/dm.ydpi,2));
		return screenSize;
	}
}
