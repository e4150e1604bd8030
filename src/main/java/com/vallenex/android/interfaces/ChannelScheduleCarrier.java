package com.vallenex.android.interfaces;

/**
 * Pairs the programme shown with the channel it airs on, so callers receive both from one object.
 */
public interface ChannelScheduleCarrier {
    /**
     * @return TvProgram level info.
     */
    TvProgram getSchedule();

    /**
     * @return Container for TvChannel level info.
     */
    TvChannel getChannel();
}
