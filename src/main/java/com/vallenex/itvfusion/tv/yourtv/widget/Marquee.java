/*
 * Computes a horizontal scroll offset for marquee text, which the caller reads through the getters
 * while drawing the TextHolder. The state moves from STOPPED to STARTING when start posts
 * mStartCallback, and that callback sets RUNNING and calls tick. tick adds elapsed time times
 * speed to mScroll and posts itself each frame until mMaxScroll is reached. It then posts
 * mRestartCallback after mMarqueeDelay, and that callback calls start again with one pass fewer.
 * stop cancels all three callbacks and resets the scroll.
 */
package com.vallenex.itvfusion.tv.yourtv.widget;

import android.content.Context;
import android.view.Choreographer;

import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;

public class Marquee {

    public static final int MARQUEE_SPEED_DEFAULT = 30;
    public static final int MARQUEE_SPEED_FAST = 70;

    public interface TextHolder {
        void invalidate();

        boolean isFocused();

        /**
         * @return Visible width of the scrolled text/view
         */
        float getViewWidth();

        /**
         * @return Full text width
         */
        float getTextWidth();

        boolean isSelected();
    }

    private static final String TAG = "Marquee";
    private static final int MARQUEE_DELAY = 1200;
    private static final byte MARQUEE_STOPPED = 0x00;
    private static final byte MARQUEE_STARTING = 0x01;
    private static final byte MARQUEE_RUNNING = 0x02;
    private final float mDensity;
    /**
     * The holder is kept through a weak reference so pending frame callbacks don't keep it
     * reachable, and each use checks for null.
     */
    private final WeakReference<TextHolder> mView;
    private final Choreographer mChoreographer;
    private byte mStatus = MARQUEE_STOPPED;
    /**
     * This counts the remaining passes: mRestartCallback lowers it only while it is non-negative,
     * so a negative value never reaches 0 and repeats endlessly.
     */
    private int mRepeatLimit;
    private float mPixelsPerSecond;
    private float mScroll;
    private float mMaxScroll;
    private float mMaxFadeScroll;
    private float mGhostStart;
    private float mGhostOffset;
    private float mFadeStop;

    private long mLastAnimationMs;
    private long mMarqueeDelay;

    private boolean isMarqueForced;

    private Choreographer.FrameCallback mTickCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            tick();
        }
    };

    private Choreographer.FrameCallback mStartCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            // Stamping the time here makes the first tick measure from this frame rather than from
            // a previous run.
            mStatus = MARQUEE_RUNNING;
            mLastAnimationMs = System.currentTimeMillis();
            tick();
        }
    };

    private Choreographer.FrameCallback mRestartCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (mStatus == MARQUEE_RUNNING) {
                // For example, start(3) is followed by restarts with 2, then 1, then 0, and
                // start(0) stops, giving three passes in total.
                if (mRepeatLimit >= 0) {
                    mRepeatLimit--;
                }
                start(mRepeatLimit);
            }
        }
    };

    public Marquee(Context context, TextHolder view) {
        mDensity = context.getResources().getDisplayMetrics().density;
        setSpeed(MARQUEE_SPEED_DEFAULT);
        mView = new WeakReference<>(view);
        mChoreographer = Choreographer.getInstance();
    }

    /**
     * Advance marquee by the time elapsed times mPixelsPerSecond, but only if STATUS is RUNNING.
     * Restart the marquee if it has gone as far as it can go.
     */
    void tick() {
        if (mStatus != MARQUEE_RUNNING) {
            return;
        }

        // Any queued tick is dropped first so that only one tick chain is ever pending.
        mChoreographer.removeFrameCallback(mTickCallback);

        TextHolder textView = mView.get();
        if (textView != null) {
            // stop when the whole text fits in the view, unless forced
            if (!isMarqueForced && textView.getViewWidth() > textView.getTextWidth()) {
                stop();
                return;
            }

            // skip text animation until the view is focused or selected
            if (isMarqueForced || textView.isFocused() || textView.isSelected()) {
                long currentMs = System.currentTimeMillis();
                long deltaMs = currentMs - mLastAnimationMs;
                mLastAnimationMs = currentMs;
                // For example, 16 ms at 60 px/s advances 0.96 px.
                float deltaPx = deltaMs / 1000f * mPixelsPerSecond;
                mScroll += deltaPx;
                // At the end the scroll is clamped and the restart waits mMarqueeDelay, which is
                // 1200 ms normally and 0 when forced. Otherwise the next frame ticks again.
                if (mScroll > mMaxScroll) {
                    mScroll = mMaxScroll;
                    mChoreographer.postFrameCallbackDelayed(mRestartCallback, mMarqueeDelay);
                } else {
                    mChoreographer.postFrameCallback(mTickCallback);
                }
                textView.invalidate();
            }
        }
    }

    public void stop() {
        ItvLog.d(TAG, "stop()");
        mStatus = MARQUEE_STOPPED;
        mChoreographer.removeFrameCallback(mStartCallback);
        mChoreographer.removeFrameCallback(mRestartCallback);
        mChoreographer.removeFrameCallback(mTickCallback);
        resetScroll();
    }

    private void resetScroll() {
        mScroll = 0.0f;
        TextHolder textView = mView.get();
        if (textView != null) {
            textView.invalidate();
        }
    }

    /**
     * Start the marquee scrolling
     *
     * @param startVal number of runs left; zero stops the marquee, a negative value repeats without limit
     */
    public void start(int startVal) {
        ItvLog.d(TAG, "start()");
        // Zero passes left means stop, which also resets the scroll to 0.
        if (startVal == 0) {
            stop();
            return;
        }

        mRepeatLimit = startVal;
        TextHolder textView = mView.get();
        if (textView != null) {
            mStatus = MARQUEE_STARTING;
            float viewWidth = textView.getViewWidth();
            float textWidth = textView.getTextWidth();
            float gap = 0;
            // When forced, the text starts one view width off to the right and has no gap. With a
            // view of 300 and text of 500, mScroll is -300, mGhostStart is 200 and mMaxScroll is
            // 500.
            if (isMarqueForced) {
                mScroll = -viewWidth;
                mMarqueeDelay = 0;
                mGhostOffset = 0;
            } else {
                // Unforced, with a view of 300 and text of 500: gap is 100, the ghost copy sits
                // 600 px after the text, mGhostStart is 300, mMaxScroll is 600, mFadeStop is 550
                // and mMaxFadeScroll is 1300.
                gap = viewWidth / 3.0f;
                mScroll = 0;
                mMarqueeDelay = MARQUEE_DELAY;
                mGhostOffset = textWidth + gap;
            }
            mGhostStart = textWidth - viewWidth + gap;
            mMaxScroll = mGhostStart + viewWidth;
            mFadeStop = viewWidth / 6.0f + textWidth;
            mMaxFadeScroll = mGhostStart + textWidth + textWidth;
            textView.invalidate();
            mChoreographer.postFrameCallback(mStartCallback);
        }
    }

    public float getGhostOffset() {
        return mGhostOffset;
    }

    public float getScroll() {
        return mScroll;
    }

    public float getMaxScroll() {
        return mMaxScroll;
    }

    float getMaxFadeScroll() {
        return mMaxFadeScroll;
    }

    boolean shouldDrawLeftFade() {
        // The left fade is drawn until the scroll passes mFadeStop, which is 550 in the unforced
        // example.
        return (mScroll <= mFadeStop);
    }

    public boolean shouldDrawGhost() {
        // A ghost needs a positive start, a running state and a scroll past mGhostStart. In the
        // unforced example that is a scroll beyond 300.
        return mGhostStart > 0 && mStatus == MARQUEE_RUNNING && mScroll > mGhostStart;
    }

    public boolean isRunning() {
        return mStatus == MARQUEE_RUNNING;
    }

    public boolean isStopped() {
        return mStatus == MARQUEE_STOPPED;
    }

    public void setMarqueeForced(boolean isMarqueForced) {
        this.isMarqueForced = isMarqueForced;
    }

    public void setSpeed(int marqueeSpeed) {
        // Speed is given in density-independent pixels per second, so 30 at density 2.0 becomes 60
        // px/s.
        mPixelsPerSecond = marqueeSpeed * mDensity;
    }
}
