/*
 * Keeps analytics informed about what is streaming. setStreamingAsset detaches the collector from
 * the player, writes the title, video id and account id into the config, then attaches the
 * collector again. TV schedule items take their title from their channel, and most ids get a type
 * prefix.
 */
package com.vallenex.android.playback;

import com.bitmovin.analytics.BitmovinAnalyticsConfig;
import com.bitmovin.analytics.bitmovin.player.BitmovinPlayerCollector;
import com.bitmovin.player.api.Player;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;

public class PlayerFeatures extends PlayerFeaturesBase {

    private final Player mPlayer;
    private final ManagerHolder mManagers;

    private final BitmovinAnalyticsConfig mAnalyticsConfig;
    private final BitmovinPlayerCollector mAnalyticsCollector;

    private static final String SINGLE_RECORDING = "SINGLE_RECORDING-";
    private static final String TRAILER = "TRAILER-";
    private static final String ASSET = "ASSET-";
    private static final String TV_CHANNEL = "TV_CHANNEL-";


    public PlayerFeatures(Player player,
                          BitmovinAnalyticsConfig analyticsConfig,
                          BitmovinPlayerCollector analyticsCollector,
                          ManagerHolder managers) {
        this.mPlayer = player;
        this.mAnalyticsConfig = analyticsConfig;
        this.mAnalyticsCollector = analyticsCollector;
        this.mManagers = managers;
    }

    public static void loadNativeLibs() {}

    @Override
    public void setStreamingAsset(CommonInfo info) {
        // If either analytics object is null, nothing is reported.
        if (mAnalyticsConfig != null && mAnalyticsCollector != null) {
            // The config is only edited while the collector is detached from mPlayer; it is
            // attached again afterwards.
            mAnalyticsCollector.detachPlayer();
            mAnalyticsConfig.setTitle(getTitle(info));
            mAnalyticsConfig.setVideoId(getId(info));
            mAnalyticsConfig.setCustomUserId(mManagers.sessionData.getAccountId());
            mAnalyticsCollector.attachPlayer(mPlayer);
        }
    }

    private String getTitle(CommonInfo info) {
        // Only a TV_SCHEDULE item that is a TvProgram with a channel uses the channel's title;
        // everything else falls back to info's own title.
        switch (info.getType()){
            case TV_SCHEDULE: {
                if (info instanceof TvProgram) {
                    TvProgram program = (TvProgram) info;
                    if (program.getChannel() != null)
                        return program.getChannel().getTitle();
                }
                break;
            }
        }
        return info.getTitle();
    }

    private String getId(CommonInfo info) {
        // Example: an ASSET with content id 42 becomes "ASSET-42". TV_SCHEDULE uses the title
        // without a prefix, and any other type uses the bare content id. A TV_CHANNEL item must be
        // a TvChannel, or the cast throws.
        switch (info.getType()){
            case ASSET:
                return ASSET + info.getContentId();
            case TV_SCHEDULE:
                return info.getTitle();
            case TRAILER:
                return TRAILER + info.getContentId();
            case SINGLE_RECORDING:
                return SINGLE_RECORDING + info.getContentId();
            case TV_CHANNEL:
                return TV_CHANNEL + ((TvChannel)info).getChannelId();
        }
        return info.getContentId();
    }
}
