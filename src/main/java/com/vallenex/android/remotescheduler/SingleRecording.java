/*
 * Parses one recorded programme, and can be rebuilt from a Parcel through CREATOR. It also carries
 * a link to the season it came from, which SeasonRecording or SingleRecordingDetails sets. It
 * forwards an analytics id to its default playable resource.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvRecording;

import org.json.JSONObject;

/** One recorded programme (SINGLE_RECORDING), possibly an episode of a recorded season. */
public class SingleRecording extends RecAsset implements TvRecording {

    /**
     * Transient, and neither written to nor read from a Parcel here: a recording rebuilt by
     * CREATOR has no parent season until setParentSeason is called.
     */
    private transient SeasonRecording parentSeason;

    public SingleRecording(ItvJSONParser<?> parser, JSONObject jo) throws InstantiationException {
        super(parser, jo);
    }

    protected SingleRecording(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SingleRecording> CREATOR = new Parcelable.Creator<SingleRecording>() {
        @Override
        public SingleRecording createFromParcel(Parcel source) {
            // Always builds a plain SingleRecording.
            return new SingleRecording(source);
        }

        @Override
        public SingleRecording[] newArray(int size) {
            return new SingleRecording[size];
        }
    };

    /** the recorded season this episode was opened from, null when none */
    public SeasonRecording getParentSeason() {
        return parentSeason;
    }

    public void setParentSeason(SeasonRecording parentSeason) {
        this.parentSeason = parentSeason;
    }

    /** Analytics report the stream by the id the recording service gives it. */
    public void setAnalyticsSubobjectId(String analyticsSubObjectId) {
        // Nothing happens when the recording has no default playable resource.
        PlayableResource resource = getDefaultPlayableResource();
        if (resource != null) {
            resource.setAnalyticsSubobjectId(analyticsSubObjectId);
        }
    }
}
