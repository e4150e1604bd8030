/*
 * The glue is built exactly like leanback's own; the one addition reads a seek client field that
 * is reachable only from this package.
 */
package androidx.leanback.media;

import android.content.Context;

/**
 * Stock leanback's PlaybackTransportControlGlue that tells the position the user last moved the
 * seek bar to (while seeking with thumbnails, before the player is sought). It sits in leanback's
 * package only to read it.
 */
public class SeekPositionTransportControlGlue<T extends PlayerAdapter> extends PlaybackTransportControlGlue<T> {

    public SeekPositionTransportControlGlue(Context context, T impl) {
        super(context, impl);
    }

    /**
     * Returns the field as leanback's seek client last stored it, with no copy or conversion.
     */
    public long getLastUserPosition() {
        return mPlaybackSeekUiClient.mLastUserPosition;
    }
}
