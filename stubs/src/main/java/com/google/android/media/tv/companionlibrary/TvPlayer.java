// Stand-in for the TV companion library's TvPlayer (the library is on no registry): the player a
// BaseTvInputService session drives (surface, volume, time shift).
package com.google.android.media.tv.companionlibrary;

import android.media.PlaybackParams;
import android.view.Surface;

public interface TvPlayer {
    void seekTo(long position);

    long getCurrentPosition();

    long getDuration();

    void setSurface(Surface surface);

    void setVolume(float volume);

    void pause();

    void play();

    void setPlaybackParams(PlaybackParams params);

    void registerCallback(Callback callback);

    void unregisterCallback(Callback callback);

    /** Player events; each does nothing unless overridden. */
    abstract class Callback {
        public void onStarted() {
        }

        public void onPaused() {
        }

        public void onResumed() {
        }

        public void onCompleted() {
        }

        public void onError(Exception error) {
        }
    }
}
