/*
 * Models an on-demand series whose seasons are its paged children; it can be parsed from JSON,
 * built from a bare uri, copied, or unparceled. getSeasonsList mirrors the paging promise's loaded
 * content into a local list, which it replaces only when more entries have loaded.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A VOD series; its children are its seasons. "suggestedSeasonIdx" names the season to open first
 * (where the viewer left off).
 */
public class ItvVodSeriesObject extends ItvParentObject {

    /**
     * The seasons handed out by getSeasonsList. This list is not parceled, so after unparceling it
     * starts empty and is refilled from the paging promise.
     */
    private List<CommonInfo> mSeasonsList = new ArrayList<>();
    private int suggestedSeasonIdx;

    public ItvVodSeriesObject(ItvJSONParser<?> parser, JSONObject jo) {
        super(parser, jo);
        suggestedSeasonIdx = jo.optInt("suggestedSeasonIdx", 0);
    }

    /** A series known only by its uri; its seasons are paged from it. */
    public ItvVodSeriesObject(String uri) {
        super(ItvObjectType.VOD_SERIES);
        setUri(uri);
        // Points the children link at the series uri itself, so paging fetches the seasons from
        // it; this is skipped when the info unit is another implementation.
        if (getCommonInfoUnit() instanceof com.vallenex.android.interfaces.impl.CommonInfoImpl) {
            ((com.vallenex.android.interfaces.impl.CommonInfoImpl) getCommonInfoUnit()).setChildren(uri);
        }
    }

    /** A copy sharing the original's data, with its own list of seasons. */
    public ItvVodSeriesObject(ItvVodSeriesObject original) {
        super(ItvObjectType.VOD_SERIES);
        setCommonInfo(original.getCommonInfoUnit());
        setParentallyRestrictedUnit(original.getParentallyRestrictedUnit());
        suggestedSeasonIdx = original.suggestedSeasonIdx;
        // A new list, so adding or removing seasons in the copy leaves the original's list alone.
        mSeasonsList = new ArrayList<>(original.getSeasonsList());
    }

    protected ItvVodSeriesObject(Parcel in) {
        super(in);
        suggestedSeasonIdx = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(suggestedSeasonIdx);
    }

    public static final Parcelable.Creator<ItvVodSeriesObject> CREATOR = new Parcelable.Creator<ItvVodSeriesObject>() {
        @Override
        public ItvVodSeriesObject createFromParcel(Parcel source) {
            return new ItvVodSeriesObject(source);
        }

        @Override
        public ItvVodSeriesObject[] newArray(int size) {
            return new ItvVodSeriesObject[size];
        }
    };

    /** The seasons loaded so far (the pages of the series' children). */
    public List<CommonInfo> getSeasonsList() {
        // Guards against a null list before the merge below.
        if (mSeasonsList == null) {
            mSeasonsList = new ArrayList<>();
        }
        List<CommonInfo> loaded = getPagingPromise().getContent();
        // Replaces the cached list only when more has loaded: 3 cached and 5 loaded gives the 5,
        // while 2 loaded keeps the 3.
        if (loaded != null && loaded.size() > mSeasonsList.size()) {
            mSeasonsList.clear();
            mSeasonsList.addAll(loaded);
        }
        return mSeasonsList;
    }

    public int getSuggestedSeasonIdx() {
        return suggestedSeasonIdx;
    }
}
