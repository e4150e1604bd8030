/*
 * Fetches preview thumbnails for seek positions from the Bitmovin source's thumbnail track and
 * passes the image bytes to a ThumbnailHandler. request() first checks that the duration and the
 * seek interval are usable. It then copies the seek positions into a work queue and starts a
 * chain: requestNext picks the unrequested position nearest a pivot, fetchThumbnail downloads or
 * reuses the image inside a promise, and onThumbnailRequestResultFinished calls requestNext again.
 * onProgressChanged moves the pivot to the user's seek position so that nearby thumbnails are
 * fetched first. When thumbnails are tiles of a sprite sheet, the decoded sheet is kept and each
 * tile is cropped and re-encoded as JPEG.
 */
package com.vallenex.android.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.media.thumbnail.Thumbnail;
import com.bitmovin.player.api.source.Source;
import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.io.ByteArrayOutputStream;

public final class BitmovinThumbnailRequester extends ThumbnailRequester {
    private static final String TAG = "BitmovinThumbnailRequester";
    private static final int HTTP_STATUS_CODE_OK = 200;
    /**
     * Starting value of m_minInterval; it is also assigned when the player reports a duration of
     * exactly 0.0.
     */
    private static final long THUMBNAIL_DEFAULT_INTERVAL = -1;
    private final Player mPlayer;
    private final long mSeekIntervalMillis;
    private final ThumbnailHandler mThumbnailHandler;
    private final ThumbnailDownloader mThumbnailDownloader;

    /**
     * mGreaterPointer walks upward from the pivot and mSmallerPointer walks downward; both skip
     * entries already marked -1. The queue is drained once smaller < 0 and greater >=
     * mPositions.length.
     */
    private int mGreaterPointer;
    private int mSmallerPointer;
    private long m_minInterval = THUMBNAIL_DEFAULT_INTERVAL;
    /**
     * Timestamp at the pivot index, read from mSeekData.positions rather than the work copy, so it
     * stays valid after that entry is marked -1.
     */
    private long mPivotTs;


    // single thumb case (possibly spritesheet)
    private Bitmap mLastBitmap;

    /**
     * Decided once, when the first bitmap is decoded, and never reset afterwards.
     */
    private boolean mMultiTiles = false;

    // multi thumb case
    private Bitmap mFirstBitmap;
    /**
     * URL of the sheet currently decoded in mLastBitmap; a tile whose URL matches reuses that
     * bitmap without downloading again.
     */
    private String mLastThumbUrl;

    /**
     * This array should contain only the thumbnail timestamps that have not been requested yet.
     * The thumbnails that have been requested are marked with -1 in the array.
     */
    private long[] mPositions = new long[0];

    public BitmovinThumbnailRequester(Player player, MinervaPlayer mPlayer, SeekData seekData, ThumbnailHandler thumbnailHandler) {
        super(mPlayer, seekData);
        ItvLog.i(TAG, "BitmovinThumbnailRequester()");

        mSeekIntervalMillis = seekData.seekIntervalMillis;
        this.mPlayer = player;
        this.mThumbnailHandler = thumbnailHandler;
        mThumbnailDownloader = new ThumbnailDownloader(
                ItvSession.getInstance().getContext(),
                ItvSession.getInstance().getCertificateResource());
    }

    /**
     * Returns the seek interval once the duration is known, and Long.MAX_VALUE otherwise;
     * ThumbnailDisplayController treats Long.MAX_VALUE as "not known yet" and asks again later.
     */
    @Override
    public long getSearchRange() {
        if (computeMinInterval()) {
            ItvLog.i(TAG, "find minInterval as search range. >> " + m_minInterval);
            return m_minInterval;
        } else return Long.MAX_VALUE;
    }

    @Override
    public boolean request() {
        ThumbnailRequester.State state = getState();

        // Every path returns false; the fetching itself continues asynchronously through
        // requestNext.
        if (!computeMinInterval()) {
            return false;
        }

        // A queue that is already running or finished is not rebuilt, so repeated calls do not
        // reset progress.
        if (state != ThumbnailRequester.State.REQUESTING && state != ThumbnailRequester.State.FINISHED) {
            initRequestQueue();
            requestNext();
        }

        return false;
    }

    private void initRequestQueue() {
        if (mSeekData != null
                && mSeekData.positions != null
                && mSeekData.positions.length >= 1) {

            // Works on a copy so that marking entries -1 leaves seekData.positions intact for
            // index lookups and pivot timestamps.
            mPositions = mSeekData.positions.clone();

            // The pivot starts at index 0, so fetching proceeds upward from the first position
            // until a seek moves the pivot.
            setupRequestPointers(0);

            ItvLog.d(TAG, "initRequestQueue size: %d", mPositions.length);
        } else {
            ItvLog.d(TAG, "initRequestQueue - NO seek data");
        }
    }

    private void setupRequestPointers(int requestPivot) {
        mGreaterPointer = requestPivot;
        mPivotTs = mSeekData.positions[requestPivot];
        // The smaller pointer starts just below the relocated greater pointer. Every entry between
        // the pivot and that point is already -1, so it ends up below the pivot. Example:
        // positions [0,10,20,30] with index 2 already requested and pivot 2: greater moves to 3,
        // and smaller starts at 2 and drops to 1.
        relocateGreaterPointer();
        mSmallerPointer = mGreaterPointer - 1;
        relocateSmallerPointer();

        ItvLog.d(TAG, "setupRequestPointers greater ptr: %d, smaller ptr: %d",
                mGreaterPointer, mSmallerPointer);
    }

    private void relocateGreaterPointer() {
        // A negative value marks an entry as requested, so real positions must be non-negative.
        while (mGreaterPointer < mPositions.length && mPositions[mGreaterPointer] < 0) {
            mGreaterPointer += 1;
        }
    }

    private void relocateSmallerPointer() {
        while (mSmallerPointer >= 0 && mPositions[mSmallerPointer] < 0) {
            mSmallerPointer -= 1;
        }
    }

    public void requestNext() {
        // Both pointers out of range means the queue is drained or cancel() was called.
        if (mPositions.length == 0
                || (mSmallerPointer < 0 && mGreaterPointer >= mPositions.length)) {
            ItvLog.i(TAG, "Thumbnail requests all done");
            return;
        }

        Long timestamp = getNextTimestamp();
        // A negative pick is dropped without changing state.
        if (timestamp < 0) {
            return;
        }

        ItvLog.i(TAG, "requestNext at: %d", timestamp);
        setState(State.REQUESTING);
        fetchThumbnail(timestamp);
    }

    private long getNextTimestamp() {
        long lowerTs = Long.MAX_VALUE;
        if (mSmallerPointer >= 0) {
            lowerTs = mPositions[mSmallerPointer];
        }
        long greaterTs = Long.MAX_VALUE;
        if (mGreaterPointer < mPositions.length) {
            greaterTs = mPositions[mGreaterPointer];
        }
        long nextTimestamp;
        // Picks the side nearer the pivot, and ties go to the greater side. Example: pivot 20,
        // lower 10, greater 30 gives 10 < 10, which is false, so 30 is chosen. An exhausted side
        // holds Long.MAX_VALUE and therefore never wins against a real timestamp.
        if (Math.abs(mPivotTs - lowerTs) < Math.abs(greaterTs - mPivotTs)) {
            nextTimestamp = lowerTs;
            // The chosen entry is marked -1 and the pointer moves past it, so the next call sees
            // the next unrequested position.
            mPositions[mSmallerPointer] = -1;
            relocateSmallerPointer();
        } else {
            nextTimestamp = greaterTs;
            mPositions[mGreaterPointer] = -1;
            relocateGreaterPointer();
        }
        return nextTimestamp;
    }

    /**
     * determine the minimum interval from the seek interval, once the duration is known
     *
     * @return return true if minimum interval determined, false otherwise
     */
    private boolean computeMinInterval() {
        // Rounding makes any duration under 0.5 count as zero, so the check fails until a real
        // duration is available.
        long videoDuration = Math.round(mPlayer.getDuration());
        if (videoDuration <= 0) {
            ItvLog.e(TAG, "Cannot get duration " + videoDuration + " to compute min interval");
            return false;
        }

        if (mSeekIntervalMillis <= 0) {
            ItvLog.e(TAG, "Invalid thumbnailCountLimit: " + mSeekIntervalMillis);
            return false;
        }

        if (mPlayer.getDuration() == 0.0)
            m_minInterval = THUMBNAIL_DEFAULT_INTERVAL;
        else
            m_minInterval = mSeekIntervalMillis;

        ItvLog.i(TAG, "Min interval " + m_minInterval);
        return true;
    }

    @Override
    public void onThumbnailRequestResultFinished(boolean success, long timestamp) {
        // Each finished request triggers the next one, so requests run one after another until the
        // queue is drained.
        super.onThumbnailRequestResultFinished(success, timestamp);
        requestNext();
    }

    @Override
    public void cancel() {
        // Moving both pointers to their exhausted positions makes requestNext stop. A later
        // onProgressChanged resets them, and the remaining unmarked entries can then still be
        // fetched.
        mSmallerPointer = -1;
        mGreaterPointer = mPositions.length;
    }

    @Override
    public void onProgressChanged(long position) {
        ItvLog.i(TAG, "onProgressChanged: %d", position);
        // The index is looked up in the original positions. Before initRequestQueue runs,
        // mPositions is empty, so progress changes are ignored.
        int thumbnailIndex = ThumbnailHandler.getThumbnailIndex(mSeekData.positions, position);
        if (thumbnailIndex >= 0 && thumbnailIndex < mPositions.length) {
            setupRequestPointers(thumbnailIndex);
        }
    }


    private Thumbnail
    getThumbnailInfo(long position) {
        if (mPlayer != null) {
            Source source = mPlayer.getSource();
            if (source != null) {
                // Milliseconds become whole seconds by integer division; for example, 12500
                // becomes 12.
                return source.getThumbnail(position / 1000);
            }
        }

        return null;
    }

    public void fetchThumbnail(final long timestamp) {
        Thumbnail thumbnail = getThumbnailInfo(timestamp);
        if (thumbnail == null) {
            ItvLog.v(TAG, "getThumbnailInfo at: %d, NONE", timestamp);
            mThumbnailHandler.onThumbnailRequestFinished(false, (int) timestamp);
            return;
        }

        final String s = thumbnail.getUri().toString();
        // The fields mFirstBitmap, mLastBitmap, mLastThumbUrl and mMultiTiles are read and written
        // inside this promise body and carry over between fetches.
        ItvSession.getInstance().makePromise("ThumbnailPromise", () -> {
            int httpCode = 0;
            ItvLog.d(TAG, "fetch thumbnail at %d from %s",
                    timestamp, s);

            byte[] rawImageData = null;
            // the sprite sheet is reused only when the url has not changed
            if (mFirstBitmap == null || !mMultiTiles || !s.equals(mLastThumbUrl)) {
                Communicator.HttpResponse response = mThumbnailDownloader.get(ItvEdgeManager.getURL(s, null), null, null);
                httpCode = response.code;
                if (httpCode == HTTP_STATUS_CODE_OK) {
                    rawImageData = response.readByes();
                    ItvLog.d(TAG, "downloaded size: %d",
                            rawImageData == null ? 0 : rawImageData.length);
                    // Only the first successful download is decoded here, to detect whether
                    // thumbnails are tiles.
                    if (mFirstBitmap == null) {
                        mFirstBitmap = BitmapFactory.decodeByteArray(rawImageData, 0, rawImageData.length);
                        if (mFirstBitmap == null) {
                            ItvLog.d(TAG, "Cannot decode the first bitmap");
                            return Promise.forValue(null);
                        }
                        mLastBitmap = mFirstBitmap;
                        mLastThumbUrl = s;

                        // If the tile starts at the origin and covers the whole bitmap, it counts
                        // as a single image. A 1600x900 sheet with a 160x90 tile at (320,0) counts
                        // as multi-tile.
                        mMultiTiles = !IsThumbnailSingleImage(thumbnail, mFirstBitmap);

                        ItvLog.d(TAG, "got first bitmap, multitiles: " + mMultiTiles);
                    }
                } else {
                    ItvLog.d(TAG, "http status error: %d", httpCode);
                    return Promise.forValue(null);
                }
            }

            if (mMultiTiles) {

                // new sprite sheet,
                if (!s.equals(mLastThumbUrl)) {
                    // On the first download the URL already equals mLastThumbUrl, so the bitmap
                    // decoded above is reused instead of being decoded twice.
                    mLastBitmap = BitmapFactory.decodeByteArray(rawImageData, 0, rawImageData.length);
                    if (mLastBitmap == null) {
                        ItvLog.d(TAG, "Cannot decode the last bitmap");
                        return Promise.forValue(null);
                    }
                    mLastThumbUrl = s;
                }

                // Crops the tile's rectangle out of the cached sheet.
                Bitmap cuttedBmp = Bitmap.createBitmap(mLastBitmap,
                        thumbnail.getX(),
                        thumbnail.getY(),
                        thumbnail.getWidth(),
                        thumbnail.getHeight());

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Re-encoded as JPEG at quality 80 so that the handler receives standalone image
                // bytes.
                cuttedBmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                byte[] byteArray = bos.toByteArray();
                rawImageData = byteArray;

                // Only the crop is recycled; mLastBitmap stays cached for later tiles of the same
                // sheet.
                cuttedBmp.recycle();

            }

            // In single-image mode the downloaded bytes pass through unchanged.
            return Promise.forValue(rawImageData);

        }).subscribe(new Promise.AbstractCallback<byte[]>() {
            @Override
            protected void onArrival(byte[] rawImageData) {
                ItvLog.v(TAG, "fetchThumbnail onArrival at: %d, %s", timestamp, thumbnail.toString());
                if (rawImageData != null) {
                    int addedIndex = mThumbnailHandler.addThumbnail(timestamp, rawImageData);
                    // A negative index means the handler did not store the image, so no update is
                    // sent; the request is still reported as successful.
                    if (addedIndex >= 0) {
                        mThumbnailHandler.onUpdated(addedIndex, rawImageData);
                    }
                    mThumbnailHandler.onThumbnailRequestFinished(true, (int) timestamp);
                } else {
                    mThumbnailHandler.onThumbnailRequestFinished(false, (int) timestamp);
                }
            }

            @Override
            protected void onError(Exception e) {
                // any promise error is handled here
                ItvLog.v(TAG, "Thumbnail fetching exception: %s", e.getMessage());
                mThumbnailHandler.onThumbnailRequestFinished(false, (int) timestamp);
            }
        });
    }

    /**
     * Null inputs count as a single image, which keeps sprite-sheet cropping off.
     */
    private boolean IsThumbnailSingleImage(Thumbnail thumb, Bitmap bmpSrc) {

        // should not happen
        if (thumb == null) {
            return true;
        }

        // we should have valid image source, already
        if (bmpSrc == null) {
            return true;
        }

        if (thumb.getX() == 0
                && thumb.getY() == 0
                && thumb.getWidth() == bmpSrc.getWidth()
                && thumb.getHeight() == bmpSrc.getHeight()) {

            // likely single image we store
            return true;
        }

        return false;
    }

    /**
     * Communicator built from the session context and certificate resource; every thumbnail image
     * download goes through it.
     */
    private static class ThumbnailDownloader extends AbsUrlCommunicator {
        ThumbnailDownloader(Context context, int certificateResource) {
            super(context, certificateResource, null, "EDGE");
        }
    }

}
