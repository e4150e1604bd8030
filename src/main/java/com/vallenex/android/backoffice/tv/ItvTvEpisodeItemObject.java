/*
 * An episode of a season listing. It holds its episodic numbers, read through the shared asset
 * mapper, and an optional main airing parsed from "mainSource". It serves as its own
 * multiple-sources unit. The details promise is created on demand through the edge manager and
 * kept for the object's lifetime. The Parcel constructor reads the main source and the episodic
 * unit in the order writeToParcel writes them.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.interfaces.DetailsPromised;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.MultipleAvailableSourcesUnit;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;

/**
 * An episode in a TV season of the live search: its numbers and the airing that represents it
 * ("mainSource", a programme of the schedule).
 */
public class ItvTvEpisodeItemObject extends ItvCommonObject implements EpisodeItem, Episodic, DetailsPromised {

    /**
     * Null when "mainSource" is absent or is not an object.
     */
    private ItvSourcedProgramObject mainSource;
    private EpisodicUnit episodic;
    private transient Promise<VideoDetails> detailsPromise;

    public ItvTvEpisodeItemObject(ItvJSONParser<?> parser, JSONObject jo) {
        super(parser, jo);
        JSONObject source = jo.optJSONObject("mainSource");
        if (source != null) {
            // A malformed main source throws IllegalArgumentException, so the whole episode, and
            // any season being built from it, fails.
            mainSource = ItvSourcedProgramObject.parse(source);
        }
        episodic = new EpisodicImpl(ItvTvAssetObject.ASSET_MAPPER, parser, jo);
    }

    protected ItvTvEpisodeItemObject(Parcel in) {
        super(in);
        // Reads in the same order as writeToParcel, after the parent's fields.
        mainSource = in.readParcelable(ItvSourcedProgramObject.class.getClassLoader());
        episodic = in.readParcelable(EpisodicImpl.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mainSource, flags);
        dest.writeParcelable(episodic, flags);
    }

    public static final Parcelable.Creator<ItvTvEpisodeItemObject> CREATOR = new Parcelable.Creator<ItvTvEpisodeItemObject>() {
        @Override
        public ItvTvEpisodeItemObject createFromParcel(Parcel source) {
            return new ItvTvEpisodeItemObject(source);
        }

        @Override
        public ItvTvEpisodeItemObject[] newArray(int size) {
            return new ItvTvEpisodeItemObject[size];
        }
    };

    @Override
    public ItvSourcedProgramObject getMainSource() {
        return mainSource;
    }

    @Override
    public MultipleAvailableSourcesUnit getMultipleAvailableSourcesUnit() {
        // The object is its own unit. Unit calls therefore reach this class's getMainSource,
        // including the override in ItvTvEpisodeObject.
        return this;
    }

    @Override
    public void setMultipleAvailableSourcesUnit(MultipleAvailableSourcesUnit unit) {
        // Only an ItvSourcedProgramObject main source is taken. A null unit or any other source
        // type leaves the current main source unchanged.
        if (unit != null && unit.getMainSource() instanceof ItvSourcedProgramObject) {
            mainSource = (ItvSourcedProgramObject) unit.getMainSource();
        }
    }

    @Override
    public EpisodicUnit getEpisodicUnit() {
        return episodic;
    }

    @Override
    public void setEpisodicUnit(EpisodicUnit unit) {
        episodic = unit;
    }

    @Override
    public synchronized Promise<VideoDetails> getDetailsPromise(ManagerHolder managers) {
        // Created once and reused by later calls. It is transient and not parcelled, so a copy
        // rebuilt from a Parcel creates its own promise.
        if (detailsPromise == null) {
            detailsPromise = managers.edge.createPresentDetailsPromise(this);
        }
        return detailsPromise;
    }
}
