/*
 * Makes a separately playable copy of a Playable: it takes the source's common info and parental
 * restriction but holds its own playable unit and watched duration, so playback updates on the
 * copy don't reach the source's unit.
 */
package com.vallenex.android;

import android.os.Parcelable;

import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.utils.SharedUtils;

/** A copy of a playable: the same content, with its own playback state. */
public class ItvPlayableObject extends ItvCommonObject implements PlayableCopy {

    private PlayableUnit playable;
    private int watchedDuration;

    public ItvPlayableObject(Playable source) {
        setCommonInfo(source.getCommonInfoUnit());
        setParentallyRestrictedUnit(source.getParentallyRestrictedUnit());
        PlayableUnit unit = source.getPlayableUnit();
        // Only a Parcelable unit is deep-cloned; any other kind is replaced by a fresh
        // PlayableImpl, so none of its data carries over.
        playable = unit instanceof Parcelable ? SharedUtils.deepClone(unit) : new PlayableImpl();
    }

    @Override
    public PlayableUnit getPlayableUnit() {
        return playable;
    }

    @Override
    public void setPlayableUnit(PlayableUnit playableUnit) {
        playable = playableUnit;
    }

    @Override
    public int getWatchedDuration() {
        return watchedDuration;
    }

    @Override
    public void setWatchedDuration(int seconds) {
        watchedDuration = seconds;
    }
}
