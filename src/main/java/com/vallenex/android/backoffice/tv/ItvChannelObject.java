/*
 * Builds a lineup channel from backend JSON and carries it through Parcels. A shared mapper ties
 * the interface keys to JSON field names, and the constructor reads each channel field through it
 * with a default. The JSON text is kept so toJSON can rebuild it, and the parcel constructor reads
 * fields back in exactly the order writeToParcel writes them.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.impl.PlayableImpl;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A channel of the lineup. Besides the common keys it reads "channelId" (int), "channelNumber",
 * "callSign", "channelType" (LIVE, PPV, EAS, LIVE_LINK), "adult", and the services "catchupTv",
 * "restartTV", "pauseTV", "ndvrAllowed"; its logo is the image with usage CH_LOGO.
 */
public class ItvChannelObject extends ItvCommonObject implements TvChannel {

    /**
     * Shared by every channel. It adds the channel's keys to the common ones, each mapped to the
     * JSON names tried for it, and the playable part reads its id, url and encryption through the
     * same mapper.
     */
    private static final ResponseDataMapper CHANNEL_MAPPER = new CommonResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            super.initResponseMap(map);
            map.put(ParentallyRestrictedUnit.ADULT, new String[]{"adult"});
            map.put(CHANNEL_ID, new String[]{"channelId"});
            map.put(CHANNEL_NUMBER, new String[]{"channelNumber"});
            map.put(CALL_SIGN, new String[]{"callSign"});
            map.put(CHANNEL_TYPE, new String[]{"channelType"});
            map.put(CATCHUP_ENABLED, new String[]{"catchupTv"});
            map.put(RESTART_ENABLED, new String[]{"restartTV"});
            map.put(NETWORK_PAUSE_ENABLED, new String[]{"pauseTV"});
            map.put(NDVR_ENABLED, new String[]{"ndvrAllowed"});
            map.put(PlayableUnit.PLAYABLE_ID, new String[]{"contentId"});
            map.put("PlayableResource.resource_playback_url", new String[]{"url"});
            map.put("PlayableResource.resource_encryption", new String[]{"encryption"});
        }
    };

    private int channelId;
    private String channelNumber;
    private String callSign;
    private ChannelType channelType = ChannelType.LIVE;
    private boolean catchupEnabled;
    private boolean restartEnabled;
    private boolean networkPauseEnabled;
    private boolean ndvrEnabled;
    private PlayableUnit playable;
    /** the JSON the channel was parsed from, for toJSON */
    private final String source;

    public ItvChannelObject(ItvJSONParser<?> parser, JSONObject jo) {
        super(parser, jo, CHANNEL_MAPPER);
        // This is the JSON as received. toJSON rebuilds from it, so later changes such as
        // setPlayableUnit don't appear there.
        source = jo.toString();
        // Each default is used when the field is absent, so an absent channelId gives 0 and absent
        // flags give false.
        channelId = CHANNEL_MAPPER.valueFor(parser, jo, CHANNEL_ID, 0);
        channelNumber = CHANNEL_MAPPER.valueFor(parser, jo, CHANNEL_NUMBER, "");
        callSign = CHANNEL_MAPPER.valueFor(parser, jo, CALL_SIGN, "");
        channelType = ChannelType.parse(CHANNEL_MAPPER.valueFor(parser, jo, CHANNEL_TYPE, ""));
        catchupEnabled = CHANNEL_MAPPER.valueFor(parser, jo, CATCHUP_ENABLED, false);
        restartEnabled = CHANNEL_MAPPER.valueFor(parser, jo, RESTART_ENABLED, false);
        networkPauseEnabled = CHANNEL_MAPPER.valueFor(parser, jo, NETWORK_PAUSE_ENABLED, false);
        ndvrEnabled = CHANNEL_MAPPER.valueFor(parser, jo, NDVR_ENABLED, false);
        playable = new PlayableImpl(CHANNEL_MAPPER, parser, jo);
        // A channel without a call sign is shown by its title instead.
        if (callSign.isEmpty()) {
            callSign = getTitle();
        }
    }

    protected ItvChannelObject(Parcel in) {
        super(in);
        channelId = in.readInt();
        channelNumber = in.readString();
        callSign = in.readString();
        // The type travels as its ordinal, so reordering ChannelType breaks reading parcels
        // written before the change.
        channelType = ChannelType.values()[in.readInt()];
        // The four service flags travel as one boolean array in this fixed order: catchup,
        // restart, network pause, nDVR.
        boolean[] flags = new boolean[4];
        in.readBooleanArray(flags);
        catchupEnabled = flags[0];
        restartEnabled = flags[1];
        networkPauseEnabled = flags[2];
        ndvrEnabled = flags[3];
        playable = in.readParcelable(PlayableImpl.class.getClassLoader());
        // The stored JSON text comes last, matching the last write in writeToParcel.
        source = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes first because the parcel constructor reads the superclass part
        // first.
        super.writeToParcel(dest, flags);
        dest.writeInt(channelId);
        dest.writeString(channelNumber);
        dest.writeString(callSign);
        dest.writeInt(channelType.ordinal());
        dest.writeBooleanArray(new boolean[]{catchupEnabled, restartEnabled, networkPauseEnabled, ndvrEnabled});
        dest.writeParcelable(playable, flags);
        dest.writeString(source);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Each call parses the stored text again, so every caller gets its own JSONObject.
        return new JSONObject(source);
    }

    public static final Parcelable.Creator<ItvChannelObject> CREATOR = new Parcelable.Creator<ItvChannelObject>() {
        @Override
        public ItvChannelObject createFromParcel(Parcel source) {
            return new ItvChannelObject(source);
        }

        @Override
        public ItvChannelObject[] newArray(int size) {
            return new ItvChannelObject[size];
        }
    };

    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.CH_LOGO;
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
    public int getChannelId() {
        return channelId;
    }

    @Override
    public String getChannelNumber() {
        return channelNumber;
    }

    @Override
    public int getChannelIntNumber() {
        // This is the number's leading integer part, e.g. "5.1" gives 5.
        return parseNumber(channelNumber);
    }

    /** The leading digits of a channel number ("5.1" gives 5), 0 when there are none. */
    static int parseNumber(String number) {
        // Example: " 12A" is trimmed, reads the digits "12" and gives 12. "HD" has no leading
        // digit, so end stays 0 and the result is 0.
        if (number == null) {
            return 0;
        }
        int end = 0;
        String trimmed = number.trim();
        while (end < trimmed.length() && Character.isDigit(trimmed.charAt(end))) {
            end++;
        }
        try {
            return end == 0 ? 0 : Integer.parseInt(trimmed.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String getCallSign() {
        return callSign;
    }

    @Override
    public ChannelType getChannelType() {
        return channelType;
    }

    @Override
    public boolean isCatchupEnabled() {
        return catchupEnabled;
    }

    @Override
    public boolean isRestartEnabled() {
        return restartEnabled;
    }

    @Override
    public boolean isNetworkPauseEnabled() {
        return networkPauseEnabled;
    }

    @Override
    public boolean isNDVREnabled() {
        return ndvrEnabled;
    }

    @Override
    public String toString() {
        // Gives, e.g., "Channel 5.1 NEWS".
        return "Channel " + channelNumber + " " + callSign;
    }
}
