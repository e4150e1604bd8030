package com.vallenex.android.playback;

/** Told of the seek thumbnails as they arrive. */
public interface ThumbnailRequestResultListener {

    /** the thumbnail of the position at that index (JPEG/PNG bytes) */
    void onThumbnailRequestResultUpdated(int index, byte[] data);

    /** a thumbnail request ended (position in ms) */
    void onThumbnailRequestResultFinished(boolean success, long position);
}
