/*
 * Locks parental control through ItvSession after a delay; scheduling again replaces any pending
 * lock, and cancelling removes it.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.os.Handler;
import android.os.Message;

import com.vallenex.android.ItvSession;
import com.vallenex.android.utils.ItvLog;

import java.util.concurrent.TimeUnit;

public class LockParentalHandler extends Handler {

    public static final String TAG = "LockParentalHandler";

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 8) {
            ItvLog.d(TAG, "Lock Parental");
            ItvSession.getInstance().getParental().lock(0);
        }
    }

    void cancelLockParentalCheck() {
        ItvLog.d(TAG, "cancelLockParentalCheck()");
        removeMessages(8);
    }

    /**
     * timeOut is in seconds, e.g. 30 schedules the lock 30000 ms later; the cancel first keeps at
     * most one lock pending.
     */
    void startLockParentalCheck(int timeOut) {
        cancelLockParentalCheck();
        ItvLog.d(TAG, "startLockParentalCheck() timeOut = " + timeOut);
        Message msg = obtainMessage(8);
        sendMessageDelayed(msg, TimeUnit.SECONDS.toMillis(timeOut));
    }
}
