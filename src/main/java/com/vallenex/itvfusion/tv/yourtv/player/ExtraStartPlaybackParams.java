package com.vallenex.itvfusion.tv.yourtv.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Optional flags for starting playback. Only the request source and dontBringPlaybackToFront go
 * into the Parcel.
 */
public class ExtraStartPlaybackParams implements Parcelable {

    public static final int PRS_OTHER = 0;
    public static final int PRS_DETAILS_SCREEN = 1;
    /**
     * Source used when the next item auto-plays; it makes getFullScreenInfoForcedVisibility return
     * false.
     */
    public static final int PRS_AUTO_PLAY_NEXT_CUTV = 2;

    @IntDef({PRS_OTHER, PRS_DETAILS_SCREEN, PRS_AUTO_PLAY_NEXT_CUTV})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PlaybackRequestSource {}

    @PlaybackRequestSource
    private int playbackRequestSource = PRS_OTHER;

    private boolean dontBringPlaybackToFront;
    private boolean forcePlaybackRestart;
    private boolean ignoreBookmark;

    public ExtraStartPlaybackParams() {
    }

    protected ExtraStartPlaybackParams(Parcel in) {
        //noinspection WrongConstant
        playbackRequestSource = in.readInt();
        // Must read fields in the same order as writeToParcel writes them. forcePlaybackRestart
        // and ignoreBookmark are not read, so they come back false.
        dontBringPlaybackToFront = in.readByte() != 0;
    }

    public static final Creator<ExtraStartPlaybackParams> CREATOR = new Creator<ExtraStartPlaybackParams>() {
        @Override
        public ExtraStartPlaybackParams createFromParcel(Parcel in) {
            return new ExtraStartPlaybackParams(in);
        }

        @Override
        public ExtraStartPlaybackParams[] newArray(int size) {
            return new ExtraStartPlaybackParams[size];
        }
    };

    @PlaybackRequestSource
    public int getPlaybackRequestSource() {
        return playbackRequestSource;
    }

    /**
     * @param playbackRequestSource indicates a reason why starting playback, used e.g. to show or hide Info panel in certain conditions
     */
    public ExtraStartPlaybackParams setPlaybackRequestSource(@PlaybackRequestSource int playbackRequestSource) {
        this.playbackRequestSource = playbackRequestSource;
        return this;
    }

    /**
     * @return true if playback shouldn't be brought to foreground when requested
     */
    public boolean isDontBringPlaybackToFront() {
        return dontBringPlaybackToFront;
    }

    /**
     * @param dontBringPlaybackToFront whether we should not bring playback to foreground
     */
    public ExtraStartPlaybackParams setDontBringPlaybackToFront(boolean dontBringPlaybackToFront) {
        this.dontBringPlaybackToFront = dontBringPlaybackToFront;
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isForcePlaybackRestart() {
        return forcePlaybackRestart;
    }

    /**
     * @param forcePlaybackRestart whether always should force restart the playback
     */
    public void setForcePlaybackRestart(boolean forcePlaybackRestart) {
        this.forcePlaybackRestart = forcePlaybackRestart;
    }

    public boolean isIgnoreBookmark() {
        return ignoreBookmark;
    }

    public void setIgnoreBookmark(boolean ignore) {
        ignoreBookmark = ignore;
    }

    /**
     * @return Boolean true if forced fullscreen Info visible, false if invisible or null if don't care
     */
    public Boolean getFullScreenInfoForcedVisibility() {
        switch (playbackRequestSource) {
            case PRS_DETAILS_SCREEN:
                return true;
            case PRS_AUTO_PLAY_NEXT_CUTV:
                return false;
            default:
                return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //noinspection WrongConstant
        dest.writeInt(playbackRequestSource);
        dest.writeByte((byte) (dontBringPlaybackToFront ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
