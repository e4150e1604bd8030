/*
 * Converts between positions in a padded stream and the programme inside it. An instance holds
 * pad-in, pad-out and the stream length in one unit chosen by the caller. From these it derives
 * the programme's length and the distance from the programme's start. The setters may be called at
 * any time, and every getter reads the current values. The static helpers read the pads, in
 * seconds, from the content or its resource, and turn a requested start or a stream position into
 * programme terms.
 */
package com.vallenex.android.utils;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;

/**
 * Positions of a padded stream (pad-in, the programme, pad-out, as recordings and catch-up are):
 * the programme's own length and times, and the stream positions that progress bars show. The
 * instance works in the unit it is given; the statics in seconds unless named Ms.
 */
public class PadinPadoutHelper {
    /**
     * Length of the leading pad, in the same unit as max; stream positions below it lie before the
     * programme.
     */
    private long padin;
    private long padout;
    private long max;

    public PadinPadoutHelper(long padin, long padout, long max) {
        setValues(padin, padout, max);
    }

    public void setValues(long padin, long padout, long max) {
        this.padin = padin;
        this.padout = padout;
        this.max = max;
    }

    public long getPadin() {
        return padin;
    }

    public void setPadin(long padin) {
        this.padin = padin;
    }

    public long getPadout() {
        return padout;
    }

    public void setPadout(long padout) {
        this.padout = padout;
    }

    /** the stream's length, pads included */
    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    /** the programme's length: the stream without its pads */
    public long getProgramDuration() {
        // Clamped at 0 so that pads longer than the stream never give a negative length: max 3600,
        // padin 300 and padout 600 give 2700.
        return Math.max(0, max - padin - padout);
    }

    /** how far the stream position is from the programme's start (before it during the pad-in) */
    public long getCurrentTime(long streamPosition) {
        // Used with getCurrentTimeSign for display. With padin 300, position 120 gives 180 with
        // the sign "-", and position 420 gives 120 with no sign.
        return Math.abs(streamPosition - padin);
    }

    /** "-" while the stream position is in the pad-in, before the programme */
    public String getCurrentTimeSign(long streamPosition) {
        return streamPosition < padin ? "-" : "";
    }

    /** the resource's pad-in (s), 0 when it has none */
    public static int getDefaultStartTime(PlayableResource playable) {
        return playable != null ? playable.getPadin() : 0;
    }

    public static long getPadinMs(CommonInfo content) {
        // The pad-in is held in seconds, and the long multiplication keeps a large value from
        // overflowing int.
        return content instanceof Playable ? ((Playable) content).getPadin() * 1000L : 0;
    }

    /** A playback asked to start at 0 starts where the programme starts, past the stream's pad-in (s). */
    public static int getPlaybackStartPosition(CommonInfo content, PlayableResource resource, int position) {
        // Any positive position wins. Only 0 or less falls back to a pad-in, the resource's before
        // the content's, so a resource whose pad-in is 0 still gives 0.
        if (position > 0) {
            return position;
        }
        if (resource != null) {
            return resource.getPadin();
        }
        return content instanceof Playable ? ((Playable) content).getPadin() : position;
    }

    /** a stream position (s) as the programme's progress: without the pad-in, never below 0 */
    public static int getPositionForProgress(CommonInfo content, int position) {
        int padin = content instanceof Playable ? ((Playable) content).getPadin() : 0;
        return Math.max(0, position - padin);
    }

    /**
     * A stream position as progress on a bar of max, without the pad-in; the fallback for content
     * with no pads known.
     */
    public static int getPositionForProgress(CommonInfo content, int position, int max, int fallback) {
        // Content that isn't Playable has no pad-in here, so the caller's fallback replaces the
        // raw position. Otherwise the result is capped at max: position 5000, padin 300 and max
        // 4000 give 4000.
        if (!(content instanceof Playable)) {
            return fallback;
        }
        return Math.min(max, getPositionForProgress(content, position));
    }
}
