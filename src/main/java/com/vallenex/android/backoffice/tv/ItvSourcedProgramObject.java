/*
 * Adds a list of playable streams and a bookmark position to a schedule programme. These come
 * either from JSON, through PlayableImpl with ItvTvAssetObject.ASSET_MAPPER, or from a Parcel in
 * the same order that writeToParcel writes them. parseSources and parse build these objects
 * through ItvJSONParser for the movie, show and episode classes. getSource classifies an airing
 * against the current clock. Channel, start, catch-up and expiry calls are passed through to the
 * programme unit.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.TvProgramImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One airing of a show, movie or episode found by the live search: a programme of the schedule,
 * with its streams and the viewer's bookmark.
 */
public class ItvSourcedProgramObject extends ItvProgramObject implements MultipleAvailableSources.MainSource {

    /**
     * Starts as an empty list because the Parcel constructor adds into it. The JSON constructor
     * replaces it with the list from PlayableImpl.
     */
    private List<PlayableResource> playableResources = new ArrayList<>();
    private int bookmarkPosition;

    public ItvSourcedProgramObject(ItvJSONParser<?> parser, JSONObject jsonObject) {
        super(parser, jsonObject);
        playableResources = new PlayableImpl(ItvTvAssetObject.ASSET_MAPPER, parser, jsonObject).getMultiplePlayableResources();
        // Defaults to 0 when the key is absent.
        bookmarkPosition = jsonObject.optInt("bookmarkPosition", 0);
    }

    protected ItvSourcedProgramObject(Parcel in) {
        super(in);
        // The count comes first and the bookmark last, mirroring writeToParcel after the parent's
        // fields. Changing either side alone breaks reading.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            playableResources.add(in.readParcelable(PlayableResource.class.getClassLoader()));
        }
        bookmarkPosition = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(playableResources.size());
        for (PlayableResource resource : playableResources) {
            dest.writeParcelable(resource, flags);
        }
        dest.writeInt(bookmarkPosition);
    }

    public static final Parcelable.Creator<ItvSourcedProgramObject> CREATOR = new Parcelable.Creator<ItvSourcedProgramObject>() {
        @Override
        public ItvSourcedProgramObject createFromParcel(Parcel source) {
            return new ItvSourcedProgramObject(source);
        }

        @Override
        public ItvSourcedProgramObject[] newArray(int size) {
            return new ItvSourcedProgramObject[size];
        }
    };

    /** The airings of a live search item ("sources", each a programme of the schedule). */
    static ItvSourcedProgramObject[] parseSources(org.json.JSONArray array) {
        // A null array gives an empty array, and non-object entries are skipped. A malformed
        // object throws from parse, which aborts the whole array.
        List<ItvSourcedProgramObject> sources = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    sources.add(parse(item));
                }
            }
        }
        return sources.toArray(new ItvSourcedProgramObject[0]);
    }

    /**
     * Any parse failure becomes an IllegalArgumentException that carries the item's JSON text. It
     * propagates to the constructor that asked for the source.
     */
    static ItvSourcedProgramObject parse(JSONObject item) {
        try {
            return ItvJSONParser.parse(ItvSourcedProgramObject.class, item);
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad source: " + item, e);
        }
    }

    /** How this airing can be watched now: live, later, from catch-up, or (past, no catch-up) not. */
    public MultipleAvailableSources.Source getSource() {
        // The checks go in this order. A running airing is live. One starting after now, for
        // example now plus an hour, is future. An airing that has ended is catch-up when catch-up
        // is enabled at this instant, and UNKNOWN otherwise.
        long now = System.currentTimeMillis();
        if (isCurrentlyRunning()) {
            return MultipleAvailableSources.Source.LIVE_TV;
        } else if (getStartDateTime() > now) {
            return MultipleAvailableSources.Source.FUTURE_LIVE_TV;
        } else if (isCatchupEnabled(now)) {
            return MultipleAvailableSources.Source.CATCHUP_TV;
        }
        return MultipleAvailableSources.Source.UNKNOWN;
    }

    @Override
    public void setChannelId(int channelId) {
        // The change applies only when the unit is a TvProgramImpl. For any other unit the call
        // silently does nothing, and the same holds for setStartDateTime.
        if (getTvProgramUnit() instanceof TvProgramImpl) {
            ((TvProgramImpl) getTvProgramUnit()).setChannelId(channelId);
        }
    }

    @Override
    public void setStartDateTime(long startDateTime) {
        if (getTvProgramUnit() instanceof TvProgramImpl) {
            ((TvProgramImpl) getTvProgramUnit()).setStartDateTime(startDateTime);
        }
    }

    @Override
    public boolean isCatchupEnabled(long time) {
        return getTvProgramUnit().isCatchupEnabled(time);
    }

    @Override
    public long getExpiresDateTime() {
        return getTvProgramUnit().getExpiresDateTime();
    }

    @Override
    public int getChannelId() {
        return getTvProgramUnit().getChannelId();
    }

    @Override
    public String getContentId() {
        return getCommonInfoUnit().getContentId();
    }

    @Override
    public boolean isCatchupEnabled() {
        // Evaluates catch-up at the current wall-clock time.
        return isCatchupEnabled(System.currentTimeMillis());
    }

    @Override
    public List<PlayableResource> getPlayableResources() {
        // Returns the internal list itself. Changes made through it alter this object and what the
        // next writeToParcel writes.
        return playableResources;
    }

    @Override
    public int getBookmarkPosition() {
        return bookmarkPosition;
    }

    @Override
    public void setBookmarkPosition(int bookmarkPosition) {
        this.bookmarkPosition = bookmarkPosition;
    }
}
