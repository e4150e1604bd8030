/*
 * Builds analytics events as JSONObjects whose keys are numeric strings. Each Event has a numeric
 * type id and, optionally, the Params it requires. createEvent always writes the type id, a
 * timestamp shifted by a stored server-time offset and a fixed application id. It then checks the
 * caller's map against the event's Param list and throws WrongParameterException for a missing
 * value or a value of the wrong type. The offset is static state set through setServerTime, so
 * every later event uses it. getByKey and getByTypeID map keys back to constants.
 */
package com.vallenex.android.analytics;

import android.os.Bundle;

import com.vallenex.android.utils.ItvLog;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEventFactory
{
	/**
	 * Server time minus device time, in seconds. It is zero until setServerTime is called, and
	 * createEvent adds it to every event time.
	 */
	private  static long mServerTimeOffset;
	/**
	 * Sentinel a caller puts in the params map to leave a required Param out of the event without
	 * an error. createEvent matches it by identity.
	 */
	public static final Object NULL = new Object();
	private static final String TAG = "AnalyticsEventFactory";
	private static final String APPLICATION_ID = "1";
	private static final SimpleDateFormat sDateFormatter = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
	private static final StringBuilder sDebugEventBuilder = new StringBuilder();

	/**
	 * Each constant pairs the JSON key it is written under with the class its value must be an
	 * instance of.
	 */
	public enum Param {

		// mandatory parameters
		EVENT_TYPE_ID("10", Integer.class),
		EVENT_TIME("11", Long.class),
		APPLICATION_ID("12", String.class),

		// optional parameters
		OBJECT_TYPE_ID("13", Integer.class),
		OBJECT_ID("14", String.class),
		PROTOCOL_TYPE_ID("15", Integer.class),
		SYSTEM_STATUS_ID("16", Integer.class),
		PLAYER_STATUS_ID("17", Integer.class),
		TRICKPLAY_TYPE("18", Integer.class),
		LOG_LEVEL_ID("19", Integer.class),
		LOG_VALUE("20", String.class),
		DURATION("21", Integer.class),
		SUB_OBJECT_ID("22", String.class),

		EVENT_VLAUE("16", Object.class), // shares its key with SYSTEM_STATUS_ID

		// UI
		SCREEN_NAME("100", String.class),

		// others
		CONTENT_SELECTED("110",Bundle.class);
		;

		private final String mKey;
		private final Class<?> mType;

		Param(String key, Class<?> type)
		{
			mKey = key;
			mType = type;
		}

		public String getKey()
		{
			return mKey;
		}

		/**
		 * Checks constants in declaration order and returns the first match, so "16" yields
		 * SYSTEM_STATUS_ID and never EVENT_VLAUE. An unknown key throws IllegalArgumentException.
		 */
		public static Param getByKey(String key)
		{
			for (Param param : values())
			{
				if (param.mKey.equals(key))
				{
					return param;
				}
			}
			throw new IllegalArgumentException("Unknown Param key: " + key);
		}
	}

	/**
	 * Constants built with the one-argument constructor have null params, so createEvent checks
	 * and writes no extra fields for them.
	 */
	public enum Event {
		ENTER_EPG(1),
		EXIT_EPG(2),
		ENTER_WEB_VOD(3),
		EXIT_WEB_VOD(4),

		PURCHASE_VOD(41, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.EVENT_VLAUE),
		PURCHASE_VOD_BUNDLE(44, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.SUB_OBJECT_ID, Param.EVENT_VLAUE),

		START_PLAYING(31, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.SUB_OBJECT_ID, Param.DURATION),
		ASSET_TRICKPLAY(35, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.TRICKPLAY_TYPE, Param.SUB_OBJECT_ID, Param.DURATION),
		STOP_PLAYING(36, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.PLAYER_STATUS_ID, Param.SUB_OBJECT_ID, Param.DURATION),

		TUNE_IN(51, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.SUB_OBJECT_ID),
		TUNE_OUT(52, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.DURATION, Param.SUB_OBJECT_ID),
		LIVE_TRICKPLAY(53, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.TRICKPLAY_TYPE, Param.DURATION, Param.SUB_OBJECT_ID),

		SEARCH_FEDERATED(81, Param.LOG_LEVEL_ID, Param.EVENT_VLAUE),
		SEARCH_VOD(82, Param.LOG_LEVEL_ID, Param.EVENT_VLAUE),
		SEARCH_EPG(84, Param.LOG_LEVEL_ID, Param.EVENT_VLAUE),

		LOGIN(101),
		LOG_OFF(102),
		BOOT(104, Param.LOG_LEVEL_ID, Param.LOG_VALUE, Param.SYSTEM_STATUS_ID),

		UI_SCREEN(200, Param.SCREEN_NAME),
		CONTENT_SELECTED(210, Param.CONTENT_SELECTED)
		;

		private final int mKey;
		private final Param[] mParams;

		Event(int key)
		{
			mKey = key;
			mParams = null;
		}

		Event(int key, Param... params)
		{
			mKey = key;
			mParams = params;
		}

		/**
		 * Linear search by type id: 51 returns TUNE_IN, and any id not listed throws
		 * IllegalArgumentException.
		 */
		public static Event getByTypeID(int typeId)
		{
			for (Event event : values())
			{
				if (event.mKey == typeId)
				{
					return event;
				}
			}
			throw new IllegalArgumentException("Unknown Event Type ID: " + typeId);
		}

		public int getKey()
		{
			return mKey;
		}
	}

	/**
	 * Extends Throwable directly, so a catch of Exception does not catch it. Only this class can
	 * construct it, because both constructors are private.
	 */
	@SuppressWarnings("WeakerAccess")
	public static class WrongParameterException extends Throwable
	{
		private WrongParameterException(String description)
		{
			super(description);
		}

		private WrongParameterException(Throwable cause)
		{
			super(cause);
		}
	}

	/**
	 * Stores the offset between the given server time and the device time, both in seconds
	 * @param timeNow server time in seconds
	 * @return the stored offset
	 */
	public static long setServerTime (long timeNow)
	{
		// For example, a server time of 1000 with a device time of 990 stores an offset of 10, and
		// createEvent then adds 10 to device seconds.
		mServerTimeOffset = timeNow - System.currentTimeMillis() / 1000;
		return mServerTimeOffset;
	}

	public static JSONObject createEvent(Event eventEnum) throws WrongParameterException
	{
		// Passes a null map, so no event-specific parameters are checked or written, even when the
		// Event declares some.
		return createEvent(eventEnum, null);
	}

	public static JSONObject createEvent(Event eventEnum, Map<Param, Object> params) throws WrongParameterException
	{
		return createEvent(eventEnum, params, false);
	}

	public static JSONObject createEvent(Event eventEnum, Map<Param, Object> params, boolean ignoreTimeOffset) throws WrongParameterException
	{
		ItvLog.d(TAG, "expected " + ((eventEnum.mParams != null) ? eventEnum.mParams.length : 0) + " params, received " + ((params != null) ? params.keySet().size() : 0) + " params");

		JSONObject event = new JSONObject();

		try
		{
			event.put(Param.EVENT_TYPE_ID.mKey, eventEnum.mKey);

			// TUNE_IN events are dated 30 seconds back unless ignoreTimeOffset is set
			long time = System.currentTimeMillis() / 1000 + mServerTimeOffset - ((eventEnum.equals(Event.TUNE_IN) && !ignoreTimeOffset) ? TimeUnit.MILLISECONDS.toSeconds(30000) : 0);
			// With device time 990 and offset 10, a TUNE_IN event gets 970 and any other event
			// gets 1000. With ignoreTimeOffset set, TUNE_IN also gets 1000.
			event.put(Param.EVENT_TIME.mKey, time);

			// The application id is always the constant "1". No Event lists APPLICATION_ID, so a
			// value for it in the map is never read.
			event.put(Param.APPLICATION_ID.mKey, APPLICATION_ID);

			// validate and add the event specific parameters
			if (eventEnum.mParams != null && params != null)
			{
				// Only the Params the Event declares are read from the map. Extra entries are
				// ignored and never written.
				for (Param param : eventEnum.mParams)
				{
					Object param_value = params.get(param);

					// A missing key or a null value aborts the build, so a partly filled event is
					// never returned.
					if (param_value == null)
					{
						throw new WrongParameterException("Event " + eventEnum.name() + " is missing parameter " + param.name());
					} else if (param_value == NULL)
					{
						ItvLog.d(TAG, "Event " + eventEnum.name() + " skips parameter " + param.name());
					} else if (param.mType.isInstance(param_value))
					{
						// isInstance accepts subclasses, so EVENT_VLAUE, typed Object, takes any
						// non-null value, while a Long given for DURATION, typed Integer, is
						// rejected.
						event.put(param.mKey, param_value);
					} else
					{
						throw new WrongParameterException("Parameter " + param.name() + " expects " + param.mType.getSimpleName() + " value but received " + param_value.getClass().toString());
					}
				}
			}
		} catch (JSONException e)
		{
			// JSON errors from put are wrapped, so callers handle a single exception type.
			throw new WrongParameterException(e);
		}
		return event;
	}

	static String debugEvent(JSONObject event)
	{
		return "";
	}

	private static Object toHumanValue(Param param, Object jsonValue)
	{
		return jsonValue;
	}
}
