/*
 * Wraps a MinervaPlayer in the companion library's TvPlayer interface. Control calls such as seek,
 * surface, volume, pause and play go straight to the wrapped player, and play maps to resume. The
 * adapter registers itself as the player's listener in its constructor. It relays error, info and
 * completion events to every TvPlayer callback registered with it.
 */
package com.vallenex.itvfusion.tv.yourtv.player;

import android.media.PlaybackParams;
import android.view.Surface;

import com.google.android.media.tv.companionlibrary.TvPlayer;
import com.vallenex.android.playback.MinervaPlayer;
import com.vallenex.android.playback.MinervaPlayerCallback;

import java.util.Map;
import java.util.WeakHashMap;

public class MinervaTvCompanionPlayer {

    private static final String TAG = "MinervaTvCompanionPlayer";

    public static TvPlayer createTvPlayer(MinervaPlayer player) {
        return new CompanionTvPlayer(player);
    }

    protected static class CompanionTvPlayer implements TvPlayer, MinervaPlayerCallback {
        private final MinervaPlayer impl;

        /**
         * A WeakHashMap, so registering does not keep a callback alive; the Boolean value is only
         * a placeholder, which makes the key set act as a weak set.
         */
        protected Map<Callback, Boolean> mCallbacks = new WeakHashMap<>();

        private CompanionTvPlayer(MinervaPlayer impl) {
            super();
            this.impl = impl;
            this.impl.addPlayerListener(this);
        }

        @Override
        public void seekTo(long pos) {
            impl.seekTo(pos);
        }

        @Override
        public long getCurrentPosition() {
            return impl.getCurrentPosition();
        }

        @Override
        public long getDuration() {
            return impl.getDuration();
        }

        @Override
        public void setSurface(Surface surface) {
            impl.setVideoSurface(surface);
        }

        @Override
        public void setVolume(float volume) {
            impl.setVolume(volume);
        }

        @Override
        public void pause() {
            impl.pause();
        }

        @Override
        public void play() {
            impl.resume();
        }

        /**
         * Playback parameters are accepted but not passed on to the wrapped player.
         */
        @Override
        public void setPlaybackParams(PlaybackParams params) {
        }

        @Override
        public void registerCallback(Callback callback) {
            mCallbacks.put(callback, true);
        }

        @Override
        public void unregisterCallback(Callback callback) {
            mCallbacks.remove(callback);
        }

        @Override
        public void onError(int errorCode, int extra) {
            for (Callback callback : mCallbacks.keySet()) {
                // The numeric codes go into the exception message, for example "what: 3, extra:
                // 0", because the callback takes only an exception.
                callback.onError(new RuntimeException("what: " + errorCode + ", extra: " + extra));
            }
        }

        @Override
        public void onInfo(int what, int extra, int arg3) {
            // Info codes as reported by MinervaPlayer
            switch (what) {
                case 5:
                    for (Callback callback : mCallbacks.keySet()) {
                        callback.onPaused();
                    }
                    break;
                case 6:
                    for (Callback callback : mCallbacks.keySet()) {
                        callback.onResumed();
                    }
                    break;
                case 2:
                    for (Callback callback : mCallbacks.keySet()) {
                        callback.onStarted();
                    }
                    break;
            }
        }

        @Override
        public void onPlayComplete() {
            for (Callback callback : mCallbacks.keySet()) {
                callback.onCompleted();
            }
        }

    }
}
