// Stand-in for the TV companion library's BaseTvInputService (the library is on no registry): a TV
// input whose sessions look up the tuned channel and its current programme in the platform's
// TvContract tables (as the EPG sync wrote them), hand them to the subclass, and route surface,
// volume and time-shift calls to the session's TvPlayer.
package com.google.android.media.tv.companionlibrary;

import android.content.Context;
import android.database.Cursor;
import android.media.PlaybackParams;
import android.media.tv.TvContentRating;
import android.media.tv.TvContract;
import android.media.tv.TvInputManager;
import android.media.tv.TvInputService;
import android.net.Uri;
import android.view.Surface;

import com.google.android.media.tv.companionlibrary.model.Channel;
import com.google.android.media.tv.companionlibrary.model.Program;
import com.google.android.media.tv.companionlibrary.model.RecordedProgram;

public abstract class BaseTvInputService extends TvInputService {

    /**
     * This stub hands the session straight back, while the library also keeps a record of it so
     * that later changes to blocked ratings and parental controls can be passed on to each open
     * session.
     */
    public final Session sessionCreated(Session session) {
        return session;
    }

    public abstract static class Session extends TvInputService.Session {
        private final Context mContext;
        private Uri mCurrentChannelUri;

        public Session(Context context, String inputId) {
            super(context);
            mContext = context;
        }

        public abstract TvPlayer getTvPlayer();

        /** Plays the programme on now; program is null when the guide has none for this time. */
        public abstract boolean onPlayProgram(Program program, long startPosMs);

        public abstract boolean onPlayRecordedProgram(RecordedProgram recordedProgram);

        public Uri getCurrentChannelUri() {
            return mCurrentChannelUri;
        }

        @Override
        public boolean onTune(Uri channelUri) {
            mCurrentChannelUri = channelUri;
            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING);
            // In this stub the channel row is read right away on the calling thread, and false
            // comes back when no row is found. The library's session instead posts the channel and
            // programme look-up to a worker thread and returns true.
            try (Cursor cursor = mContext.getContentResolver().query(channelUri, Channel.PROJECTION, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) {
                    return false;
                }
                onPlayChannel(Channel.fromCursor(cursor));
                return true;
            }
        }

        /** Looks up the channel's current programme and plays it. */
        public void onPlayChannel(Channel channel) {
            long now = System.currentTimeMillis();
            Program program = null;
            try (Cursor cursor = mContext.getContentResolver().query(
                    TvContract.buildProgramsUriForChannel(channel.getId(), now, now), Program.PROJECTION, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    program = Program.fromCursor(cursor);
                }
            }
            onPlayProgram(program, now);
        }

        @Override
        public void onTimeShiftPlay(Uri recordedProgramUri) {
            try (Cursor cursor = mContext.getContentResolver().query(recordedProgramUri, RecordedProgram.PROJECTION, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst() || !onPlayRecordedProgram(RecordedProgram.fromCursor(cursor))) {
                    notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
                }
            }
        }

        /** Blocks the content for the given rating: playback pauses and the framework is told. */
        public void onBlockContent(TvContentRating rating) {
            TvPlayer player = getTvPlayer();
            if (player != null) {
                player.pause();
            }
            notifyContentBlocked(rating);
        }

        @Override
        public boolean onSetSurface(Surface surface) {
            TvPlayer player = getTvPlayer();
            if (player != null) {
                player.setSurface(surface);
            }
            return true;
        }

        @Override
        public void onSetStreamVolume(float volume) {
            TvPlayer player = getTvPlayer();
            if (player != null) {
                player.setVolume(volume);
            }
        }

        @Override
        public void onRelease() {
            mCurrentChannelUri = null;
        }

        @Override
        public void onTimeShiftPause() {
            TvPlayer player = getTvPlayer();
            if (player != null) {
                player.pause();
            }
        }

        @Override
        public void onTimeShiftResume() {
            TvPlayer player = getTvPlayer();
            if (player != null) {
                player.play();
            }
        }

        @Override
        public void onTimeShiftSeekTo(long timeMs) {
            TvPlayer player = getTvPlayer();
            if (player != null) {
                player.seekTo(timeMs);
            }
        }

        @Override
        public void onTimeShiftSetPlaybackParams(PlaybackParams params) {
            TvPlayer player = getTvPlayer();
            if (player != null) {
                player.setPlaybackParams(params);
            }
        }

        @Override
        public long onTimeShiftGetCurrentPosition() {
            TvPlayer player = getTvPlayer();
            return player == null ? TvInputManager.TIME_SHIFT_INVALID_TIME : player.getCurrentPosition();
        }
    }
}
