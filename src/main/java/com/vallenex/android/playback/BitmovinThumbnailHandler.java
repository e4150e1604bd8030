/*
 * A ThumbnailHandler tied to a Bitmovin Player. The base class gets the context, the seek data and
 * the MinervaPlayer. Its only override, addThumbnail(Object), just logs and returns -1.
 */
package com.vallenex.android.playback;

import android.content.Context;

import com.bitmovin.player.api.Player;
import com.vallenex.android.utils.ItvLog;

public final class BitmovinThumbnailHandler extends ThumbnailHandler {
    private static final String TAG = "BitmovinThumbnailHandler";

    private final Player mPlayer;

    private long mPreviousTimestamp;
    private long mThumbIntervalCandidate;
    private long mGuessedThumbInterval;

    private boolean sizePrinted = false;

    public BitmovinThumbnailHandler(Context context,
                                    SeekData seekData,
                                    Player player,
                                    MinervaPlayer mPlayer) {

        // The constructor's fourth parameter named mPlayer is the MinervaPlayer given to the base
        // class; the field mPlayer holds the Bitmovin Player instead.
        super(context, seekData, mPlayer);
        this.mPlayer = player;
    }

    @Override
    protected int addThumbnail(Object bmp) {
        ItvLog.d(TAG, "addThumbnail Object");
        return -1;
    }
}
