/*
 * Overrides on the inner view holder wrap leanback's seek steps. startSeek and stopSeek compare
 * mInSeek before and after the call, so seekStateChanged fires once at the start and once at the
 * end of each seek. updateProgressInSeek takes over only when the row has no thumbnail positions;
 * it clamps the next position and reports it to the seek client.
 */
package androidx.leanback.widget;

import android.view.View;

/**
 * Stock leanback's transport row, with its seek steps opened to the player's presenter
 * (VideoPlayerGlue): the view holder's package-private seek members are made overridable, the
 * step length of a seek without thumbnail positions comes from {@link SeekViewHolder#getSeekInterval},
 * and {@link SeekViewHolder#seekStateChanged} tells when a seek starts and ends. It sits in
 * leanback's package only to reach those members.
 */
public class PlaybackTransportRowSeekPresenter extends PlaybackTransportRowPresenter {

    /**
     * An inner, non-static class, so it can only be created through an instance of this presenter.
     */
    public class SeekViewHolder extends PlaybackTransportRowPresenter.ViewHolder {

        public SeekViewHolder(View rootView, Presenter descriptionPresenter) {
            super(rootView, descriptionPresenter);
        }

        /** Called when a seek starts (true) and when it ends or is cancelled (false). */
        public void seekStateChanged(boolean isInSeek) {
        }

        /** The step of one forward or backward seek: by default leanback's share of the duration. */
        protected long getSeekInterval(boolean forward) {
            // Example: a 600000 ms total with an increment of 0.01 gives 6000 ms per step; the
            // cast drops any fraction.
            return (long) (mTotalTimeInMs * getDefaultSeekIncrement());
        }

        /** The position shown on the row: the seek position while seeking. */
        protected long getCurrentTimeInMs() {
            return mCurrentTimeInMs;
        }

        @Override
        public void setCurrentPosition(long currentTimeMs) {
            super.setCurrentPosition(currentTimeMs);
        }

        @Override
        public boolean onForward() {
            return super.onForward();
        }

        @Override
        public boolean onBackward() {
            return super.onBackward();
        }

        @Override
        boolean startSeek() {
            boolean wasInSeek = mInSeek;
            boolean started = super.startSeek();
            // Fires only on the transition into seeking, not when startSeek runs again during a
            // seek already in progress.
            if (started && !wasInSeek) {
                seekStateChanged(true);
            }
            return started;
        }

        @Override
        protected void stopSeek(boolean cancelled) {
            boolean wasInSeek = mInSeek;
            super.stopSeek(cancelled);
            // A stop outside a seek sends nothing, so starts and ends stay paired.
            if (wasInSeek) {
                seekStateChanged(false);
            }
        }

        @Override
        void updateProgressInSeek(boolean forward) {
            // With thumbnail positions, leanback steps through them itself; only the plain case
            // uses the interval.
            if (mPositionsLength > 0) {
                super.updateProgressInSeek(forward);
                return;
            }
            long interval = getSeekInterval(forward);
            // Clamped to the range 0 to the total. Example: total 100000, current 95000 and a
            // forward interval of 10000 give 100000.
            long newPos = Math.max(0, Math.min(mTotalTimeInMs, mCurrentTimeInMs + (forward ? interval : -interval)));
            // Scales into the bar's 0 to Integer.MAX_VALUE range, so half the total sets about
            // 1073741823; a zero total gives NaN, which the int cast turns into 0.
            mProgressBar.setProgress((int) ((double) newPos / mTotalTimeInMs * Integer.MAX_VALUE));
            // Reports the new position to the seek client, as leanback's own stepping does.
            mSeekClient.onSeekPositionChanged(newPos);
        }
    }
}
