/*
 * Wraps a channel found by search together with its current programme, which may be null. Every
 * channel method forwards to the wrapped channel, so the result works wherever a TvChannel is
 * expected. It is parcelled as the channel followed by the programme, and equality and hashing
 * look only at the channel.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.interfaces.ChannelScheduleCarrier;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;

import org.json.JSONException;
import org.json.JSONObject;

/** A channel found by a search, together with the programme it shows now (which may be null). */
public class ItvChannelWithSchedule implements TvChannel, ChannelScheduleCarrier {

    /**
     * Never reassigned. The setters below change the wrapped channel itself, so any other holder
     * of that channel sees the change.
     */
    private final TvChannel channel;
    private final TvProgram schedule;

    public ItvChannelWithSchedule(TvChannel channel, TvProgram schedule) {
        this.channel = channel;
        this.schedule = schedule;
    }

    @Override
    public TvProgram getSchedule() {
        return schedule;
    }

    @Override
    public TvChannel getChannel() {
        return channel;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // The programme isn't part of this JSON; only the channel's own JSON is returned.
        return channel.toJSON();
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return channel.getCommonInfoUnit();
    }

    @Override
    public void setCommonInfo(CommonInfoUnit commonInfo) {
        channel.setCommonInfo(commonInfo);
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return channel.getParentallyRestrictedUnit();
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit) {
        channel.setParentallyRestrictedUnit(unit);
    }

    @Override
    public PlayableUnit getPlayableUnit() {
        return channel.getPlayableUnit();
    }

    @Override
    public void setPlayableUnit(PlayableUnit playableUnit) {
        channel.setPlayableUnit(playableUnit);
    }

    @Override
    public int getChannelId() {
        return channel.getChannelId();
    }

    @Override
    public String getChannelNumber() {
        return channel.getChannelNumber();
    }

    @Override
    public int getChannelIntNumber() {
        return channel.getChannelIntNumber();
    }

    @Override
    public String getCallSign() {
        return channel.getCallSign();
    }

    @Override
    public ChannelType getChannelType() {
        return channel.getChannelType();
    }

    @Override
    public boolean isCatchupEnabled() {
        return channel.isCatchupEnabled();
    }

    @Override
    public boolean isRestartEnabled() {
        return channel.isRestartEnabled();
    }

    @Override
    public boolean isNetworkPauseEnabled() {
        return channel.isNetworkPauseEnabled();
    }

    @Override
    public boolean isNDVREnabled() {
        return channel.isNDVREnabled();
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return channel.isTechnicallyPlayable();
    }

    @Override
    public com.vallenex.android.constants.ImageUsage getDefaultImageUsage() {
        return channel.getDefaultImageUsage();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The channel is written first; createFromParcel reads it back first, so the two orders
        // must stay the same.
        dest.writeParcelable(channel, flags);
        // writeValue records the value's type, including null, so a missing programme is written
        // and comes back as null without a separate flag.
        dest.writeValue(schedule);
    }

    public static final Parcelable.Creator<ItvChannelWithSchedule> CREATOR = new Parcelable.Creator<ItvChannelWithSchedule>() {
        @Override
        public ItvChannelWithSchedule createFromParcel(Parcel in) {
            // This class loader is passed to both reads so the nested channel and programme
            // classes can be found.
            ClassLoader loader = ItvChannelWithSchedule.class.getClassLoader();
            TvChannel channel = in.readParcelable(loader);
            // readValue returns whatever was written, so the cast holds only for values written by
            // writeToParcel above.
            TvProgram schedule = (TvProgram) in.readValue(loader);
            return new ItvChannelWithSchedule(channel, schedule);
        }

        @Override
        public ItvChannelWithSchedule[] newArray(int size) {
            return new ItvChannelWithSchedule[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // The programme is ignored here, so two hits of the same channel with different current
        // programmes are equal.
        return o instanceof ItvChannelWithSchedule && channel.equals(((ItvChannelWithSchedule) o).channel);
    }

    @Override
    public int hashCode() {
        // Hashes only the channel, matching equals.
        return channel.hashCode();
    }
}
