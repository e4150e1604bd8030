package com.vallenex.android.interfaces;

/** A programme of the guide that may be bought (pay-per-view). */
public interface EpgProgram extends TvProgram, Purchasable {

    /** The type of the programme's channel (PPV channels sell their programmes), LIVE when unknown. */
    default TvChannelUnit.ChannelType getChannelType() {
        TvChannel channel = getChannel();
        return channel == null ? TvChannelUnit.ChannelType.LIVE : channel.getChannelType();
    }

    @Override
    default String getPlayableId() {
        PurchasableUnit unit = getPurchasableUnit();
        return unit == null ? getContentId() : unit.getPlayableId();
    }
}
