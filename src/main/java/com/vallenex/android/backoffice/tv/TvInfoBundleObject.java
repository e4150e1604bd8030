/*
 * Holds what a live search item's detail screen shows: the programme's details, its season and the
 * list of its airings, exactly as callers set them.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * What the details screen of a live search item gathers: the asset (programme details), its
 * season, and the airings it can be watched from.
 */
public class TvInfoBundleObject {

    private VideoDetails asset;
    private VideoDetails season;
    /**
     * Starts as an empty list, so getSourceList returns null only after setSourceList was given
     * null.
     */
    private List<ItvSourcedProgramObject> sourceList = new ArrayList<>();

    public VideoDetails getAsset() {
        return asset;
    }

    public void setAsset(VideoDetails asset) {
        this.asset = asset;
    }

    public VideoDetails getSeason() {
        return season;
    }

    public void setSeason(VideoDetails season) {
        this.season = season;
    }

    public List<ItvSourcedProgramObject> getSourceList() {
        return sourceList;
    }

    /** The airings; they are the live search's sourced programmes. */
    @SuppressWarnings("unchecked")
    public void setSourceList(List<? extends TvProgram> sourceList) {
        // The caller's list is kept as is, not copied. The cast is unchecked, so each element's
        // type is checked only when it is read as an ItvSourcedProgramObject.
        this.sourceList = (List<ItvSourcedProgramObject>) sourceList;
    }
}
