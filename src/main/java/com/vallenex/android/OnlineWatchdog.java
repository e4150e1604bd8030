/*
 * Periodically probes an HTTP server to decide whether the device is online, and tells an
 * OnlineStatusListener when that state changes. start() runs createRequest(), which either skips a
 * probe when signalOnline() was called recently while still online, or launches a Requester and
 * arms a ResultRunnable timeout on the main-looper Handler. A probe result, an error or the
 * timeout each lead to scheduleNextCheck(). That method clears pending callbacks, cancels the
 * current Requester and posts a CheckRunnable that calls createRequest() again after the checking
 * interval. stop() ends the cycle by clearing the Handler queue and cancelling the Requester.
 */
package com.vallenex.android;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

@SuppressWarnings("FieldCanBeLocal")
public class OnlineWatchdog {
	private static final String TAG = "OnlineWatchdog";

	private static final String KNOWN_HTTP_HOST = "http://www.google.com";

	/**
	 * Lower bound for the checking interval, in milliseconds; the other timeouts are derived from
	 * the interval in the constructor.
	 */
	private static final int MINIMUM_CHECKING_INTERVAL = 20 * 1000;

	private final int mCheckingIntervalTimeout;
	private final int mHttpConnectionTimeout;
	private final long mFreshOnlineThreshold;
	private final int mWatchResultTimeout;

	private Requester mRequester;
	/**
	 * Last reported state, starting true; isOnline() reports offline only while the watchdog is
	 * active and this is false.
	 */
	private boolean mOnline;
	private boolean mActive;
	private boolean mReportNextResult;
	/**
	 * Uptime of the last signalOnline() call, which createRequest() compares against
	 * mFreshOnlineThreshold.
	 */
	private long mLastOnlineMillis;
	private String mServer;
	private final OnlineStatusListener mListener;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public OnlineWatchdog(OnlineStatusListener listener, int httpInterval) {
		mListener = listener;
		mOnline = true;
		// For httpInterval 10, 10000 is below the minimum, so the interval is 20000 ms, the
		// connect timeout 15000, the result timeout 16000 and the fresh threshold 10000. The
		// result timeout fires 1000 ms after the connect timeout would expire.
		mCheckingIntervalTimeout = Math.max(httpInterval * 1000, MINIMUM_CHECKING_INTERVAL);
		mHttpConnectionTimeout = mCheckingIntervalTimeout - 5000;
		mWatchResultTimeout = mHttpConnectionTimeout + 1000;
		mFreshOnlineThreshold = mCheckingIntervalTimeout / 2;
		ItvLog.d(TAG,"OnlineWatchdog(), checking interval: %d ms", mCheckingIntervalTimeout);
	}

	public void signalOnline() {
		mLastOnlineMillis = SystemClock.uptimeMillis();
	}

	public boolean isOnline() {
		boolean connected = SharedUtils.isConnectedOrConnectingToInternet(ItvFusionApp.getInstance());
		ItvLog.d(TAG,"isOnline(), isConnected=" + connected);
		// Reports online whenever the watchdog is inactive, so callers see offline only from a
		// probe result while it is running.
		final boolean online = mActive && !mOnline ? false : true;
		ItvLog.d(TAG, String.format("isOnline(), mActive=%s, mOnline=%s, result=%s", mActive, mOnline, online));
		return online;
	}

	public boolean isActive() {
		return mActive;
	}

	public void start() {
		ItvLog.d(TAG, "start");
		stop();
		ItvLog.d(TAG, "start, continue");
		mActive = true;
		// stop() resets mOnline without telling the listener, so the first result is always told.
		mReportNextResult = true;
		createRequest();
	}

	public void stop() {
		ItvLog.d(TAG,"stop");
		// Resetting to online means the next start may skip its first probe if signalOnline() was
		// recent. The listener is not told: stopping says nothing about the network.
		mOnline = true;
		mActive = false;
		cancelRunnables();
		finishRequest();
	}

	private void createRequest() {
		ItvLog.d(TAG, "createRequest(), mOnline=" + mOnline);

		// With a 20000 ms interval, a signalOnline() 4000 ms ago is under the 10000 ms threshold,
		// so no probe is sent and the next check is only scheduled.
		final long freshMillis = SystemClock.uptimeMillis() - mLastOnlineMillis;
		if (freshMillis < mFreshOnlineThreshold && mOnline) {
			// Consider mLastOnlineMillis and skip this request
			ItvLog.d(TAG, "Skipping this request, fresh millis: " + freshMillis);
			scheduleNextCheck();

		} else {
			ItvLog.d(TAG,"create a request");
			mRequester = new Requester();
			mRequester.run();

			// postDelayed a ResultRunnable in case the Request is going too long
			mHandler.postDelayed(new ResultRunnable(), mWatchResultTimeout);
		}
	}

	private void finishRequest() {
		if (mRequester != null) {
			ItvLog.d(TAG,"finishRequest");
			// A probe already running is not interrupted; this flag makes its callbacks ignore the
			// late result.
			mRequester.cancelled = true;
			mRequester = null;
		}
	}

	private void scheduleNextCheck() {
		ItvLog.d(TAG,"scheduleNextCheck, mCheckingIntervalTimeout=" + mCheckingIntervalTimeout);
		// Clearing the queue also removes the pending ResultRunnable once a result arrives, so the
		// timeout cannot report offline afterwards.
		cancelRunnables();
		finishRequest();
		mHandler.postDelayed(new CheckRunnable(), mCheckingIntervalTimeout);
	}

	private void cancelRunnables() {
		ItvLog.d(TAG,"cancelRunnables");
		// A null token removes every callback and message posted to this Handler.
		mHandler.removeCallbacksAndMessages(null);
	}

	private void onOnlineResult(boolean online) {
		// The listener is told on a change, and always of the first result after start().
		if (online != mOnline || mReportNextResult) {
			mReportNextResult = false;
			ItvLog.d(TAG,"onOnlineResult: " + online);
			mOnline = online;
			mListener.onStatusChange(online);
		}
	}

	/**
	 * Any HTTP response counts as online, whatever its code; only an exception from building the
	 * URL, connecting or reading the response code yields false.
	 */
	private boolean isOnlineByHttp() {
		boolean online = true;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(mServer);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(mHttpConnectionTimeout);
			conn.connect();
			final int responseCode = conn.getResponseCode();
			ItvLog.d(TAG, "isOnlineByHttp response code:" + responseCode);
		} catch (Exception e) {
			ItvLog.d(TAG," * isOnlineByHttp, exception:"+e);
			online = false;
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Throwable ignored) {
				}
			}
		}
		return online;
	}

	public interface OnlineStatusListener {
		void onStatusChange(boolean isOnline);
	}

	private class Requester {
		long ticks;
		boolean cancelled;
		public void run() {
			// The server is chosen afresh on each probe: the saved login address when one exists,
			// otherwise the fixed public host.
			ItvSession.LoginData data = ItvSession.getInstance().getSavedLoginData();
			if (data != null) {
				mServer = ItvEdgeManager.makeAddress(data.address, data.port, data.https);
			} else {
				mServer = KNOWN_HTTP_HOST;
			}

			ticks = SystemClock.uptimeMillis();
			ItvLog.d(TAG,"checkOnlineStatus: start a request to: " + mServer);

			ItvSession.getInstance().makePromise(
					"checkOnlineStatus",
					new Callable<Promise<Boolean>>() {
						@Override
						public Promise<Boolean> call() throws Exception {
							boolean isOnline = isOnlineByHttp();
							return Promise.forValue(isOnline);
						}
					}).subscribe(new Promise.AbstractCallback<Boolean>() {
				@Override
				protected void onArrival(Boolean isOnline) {
					ItvLog.d(TAG,"checkOnlineStatus onArrival, cancelled=" + cancelled);
					// After finishRequest() or stop(), this Requester is cancelled, so its result
					// neither changes the state nor schedules a duplicate check.
					if (!cancelled) {
						ticks = SystemClock.uptimeMillis() - ticks;
						ItvLog.d(TAG,"checkOnlineStatus done in %d ms, online: %s", ticks, isOnline);
						onOnlineResult(isOnline);
						scheduleNextCheck();
					}
				}

				@Override
				protected void onError(Exception e) {
					ItvLog.e(TAG, "checkOnlineStatus, error: " + e);
					// An error leaves the reported state unchanged and only reschedules.
					if (!cancelled) {
						scheduleNextCheck();
					}
				}
			});
		}
	}

	private class CheckRunnable implements Runnable {
		@Override
		public void run() {
			createRequest();
		}
	}

	private class ResultRunnable implements Runnable {
		@Override
		public void run() {
			// mRequester is still set only when no result has arrived within mWatchResultTimeout,
			// so the probe is treated as offline.
			if (mRequester != null) {
				ItvLog.d(TAG,"Long request, signal offline state");
				onOnlineResult(false);
				scheduleNextCheck();
			}
		}
	}
}
