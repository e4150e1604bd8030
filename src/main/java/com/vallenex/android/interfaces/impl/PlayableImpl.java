/*
 * Holds how a content item can be played: its stream resources, bookmark position, duration and
 * watched flag. It also holds the end-credit length, the trickplay and bookmark permissions, an
 * analytics id and the platforms that may not play it. It is filled from a JSON response through a
 * ResponseDataMapper or from a Parcel. The static flags at the top are process-wide and read on
 * every call, so the stream picked by getDefaultPlayableResource follows them as soon as they
 * change. getPadin and getPadout go through that same choice.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.PlayerType;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The streams, bookmark and duration of a content item, and the choice of the stream to play.
 */
public class PlayableImpl implements PlayableUnit {

    /** what the player supports; set from the app's settings when it starts */
    public static boolean SUPPORT_ENCRYPTED_MULTICAST = false;
    /**
     * Read by getDefaultPlayableResource: while this is false, IGMP and IGMPV3 streams are never
     * chosen.
     */
    public static boolean SUPPORT_MULTICAST = false;
    public static boolean SUPPORT_MULTICAST_PLAYER_LIBRARY = false;
    public static boolean SUPPORT_ENCRYPTED_HLS_PLAYER_LIBRARY = false;
    public static boolean SUPPORT_ENCRYPTED_HLS_PLAYER_NATIVE = false;
    /** 0: DASH supported, HLS preferred; 1: DASH preferred; 2: no DASH */
    public static int PROTOCOL_PREFERENCE = 0;
    /** the protocol order to use instead ("DASH,HLS,IGMP"); empty for the preference above */
    public static String STREAM_PRIORITY_PREDEFINED_PATTERN = "";

    private String playableId;
    /**
     * Returned as is by getMultiplePlayableResources, so changes made through that list change
     * this object.
     */
    private ArrayList<PlayableResource> resources = new ArrayList<>();
    private int position;
    private int duration;
    private boolean watched;
    private int endCreditsDuration;
    private boolean trickplayAllowed = true;
    /**
     * True by default and kept through a Parcel; the JSON constructor does not read it.
     */
    private boolean bookmarkSupported = true;
    private String analyticsObjectId;
    private Set<String> deniedPlatforms = new HashSet<>();
    /**
     * Transient and not written to the Parcel, so it is null in an unparcelled copy.
     */
    private transient Playable playable;

    public PlayableImpl() {
    }

    public PlayableImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject jo) {
        playableId = mapper.valueFor(parser, jo, PLAYABLE_ID, "");
        JSONArray array = mapper.valueFor(parser, jo, MULTIPLE_PLAYBACK_RESOURCES, new JSONArray());
        // Array entries that are not JSON objects are skipped.
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                resources.add(new PlayableResourceImpl(mapper, parser, item));
            }
        }
        // Without a resource list, the whole object is read as one resource when it carries a
        // non-empty single playback URL. With no URL either, the item has no resources at all.
        if (resources.isEmpty()) {
            String url = mapper.valueFor(parser, jo, PlayableResource.SINGLE_RESOURCE_PLAYBACK_URL, (String) null);
            if (!TextUtils.isEmpty(url)) {
                resources.add(new PlayableResourceImpl(mapper, parser, jo));
            }
        }
        position = mapper.valueFor(parser, jo, POSITION, 0);
        duration = mapper.valueFor(parser, jo, DURATION, 0);
        watched = mapper.valueFor(parser, jo, WATCHED, false);
        endCreditsDuration = mapper.valueFor(parser, jo, END_CREDITS_DURATION, 0);
        trickplayAllowed = mapper.valueFor(parser, jo, TRICKPLAY_ALLOWED, true);
        // Must come after playableId is read, since the analytics id defaults to it.
        analyticsObjectId = mapper.valueFor(parser, jo, ANALYTICS_OBJECT_ID, playableId);
        JSONArray denied = mapper.valueFor(parser, jo, DENIED_PLATFORMS, new JSONArray());
        for (int i = 0; i < denied.length(); i++) {
            // Upper-cased with Locale.ROOT so stored names match DeniedPlatform constant names in
            // isPlaybackDenied whatever the device language; a lower-case value from the service
            // is stored upper-cased.
            deniedPlatforms.add(denied.optString(i).toUpperCase(Locale.ROOT));
        }
    }

    protected PlayableImpl(Parcel in) {
        playableId = in.readString();
        // The resource count is read first, then each resource with PlayableResourceImpl's class
        // loader, mirroring writeToParcel.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            resources.add(in.readParcelable(PlayableResourceImpl.class.getClassLoader()));
        }
        position = in.readInt();
        duration = in.readInt();
        watched = in.readByte() != 0;
        endCreditsDuration = in.readInt();
        trickplayAllowed = in.readByte() != 0;
        bookmarkSupported = in.readByte() != 0;
        analyticsObjectId = in.readString();
        // The set's order is lost in the string list; only membership is used afterwards.
        List<String> denied = new ArrayList<>();
        in.readStringList(denied);
        deniedPlatforms.addAll(denied);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(playableId);
        dest.writeInt(resources.size());
        for (PlayableResource resource : resources) {
            dest.writeParcelable(resource, flags);
        }
        dest.writeInt(position);
        dest.writeInt(duration);
        dest.writeByte((byte) (watched ? 1 : 0));
        dest.writeInt(endCreditsDuration);
        dest.writeByte((byte) (trickplayAllowed ? 1 : 0));
        dest.writeByte((byte) (bookmarkSupported ? 1 : 0));
        dest.writeString(analyticsObjectId);
        dest.writeStringList(new ArrayList<>(deniedPlatforms));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PlayableImpl> CREATOR = new Parcelable.Creator<PlayableImpl>() {
        @Override
        public PlayableImpl createFromParcel(Parcel source) {
            return new PlayableImpl(source);
        }

        @Override
        public PlayableImpl[] newArray(int size) {
            return new PlayableImpl[size];
        }
    };

    /**
     * The stream to play among the resources: one the player can play (its protocol, multicast
     * only where supported, encryption it can handle), in the order of the predefined pattern or
     * else of the protocol preference; a Cast receiver takes no multicast. Null when none fits.
     */
    public static PlayableResource getDefaultPlayableResource(List<PlayableResource> resources, PlayerType playerType) {
        // Null or empty input gives null without building the order.
        if (resources == null || resources.isEmpty()) {
            return null;
        }
        PlayableResource best = null;
        int bestRank = Integer.MAX_VALUE;
        // With the defaults (no pattern, PROTOCOL_PREFERENCE 0) the order is HLS, DASH, IGMPV3,
        // IGMP, APP, and a lower index wins. For a DASH and an HLS stream, HLS is chosen. With
        // preference 1, DASH is chosen. With preference 2, the DASH stream is skipped altogether.
        List<String> order = protocolOrder();
        for (PlayableResource resource : resources) {
            // Null entries and entries failing PlayableResource.checkEncryption are skipped.
            if (resource == null || !PlayableResource.checkEncryption(resource)) {
                continue;
            }
            PlayableResource.Protocol protocol = resource.getPlayableProtocol();
            boolean multicast = protocol == PlayableResource.Protocol.IGMP || protocol == PlayableResource.Protocol.IGMPV3;
            // A multicast stream needs SUPPORT_MULTICAST and a player other than GooglePlayer.
            if (multicast && (!SUPPORT_MULTICAST || playerType == PlayerType.GooglePlayer)) {
                continue;
            }
            int rank = order.indexOf(protocol.name());
            // Protocols missing from the order, such as RTSP under the default order, are never
            // chosen.
            if (rank < 0) {
                continue;
            }
            // Only a strictly lower rank replaces the current pick, so among streams of the same
            // protocol the first in the list is kept.
            if (rank < bestRank) {
                bestRank = rank;
                best = resource;
            }
        }
        return best;
    }

    /**
     * Built afresh on each call from the current static settings.
     */
    private static List<String> protocolOrder() {
        List<String> order = new ArrayList<>();
        if (!TextUtils.isEmpty(STREAM_PRIORITY_PREDEFINED_PATTERN)) {
            // Names may be separated by commas, semicolons, pipes or spaces, so "DASH; HLS" gives
            // DASH then HLS. Each name passes through Protocol.from and is stored as its enum
            // name. Protocols left out of the pattern are never chosen.
            for (String name : STREAM_PRIORITY_PREDEFINED_PATTERN.split("[,;| ]+")) {
                if (!name.isEmpty()) {
                    order.add(PlayableResource.Protocol.from(name).name());
                }
            }
        }
        // A pattern with no names falls back to the preference-based order, which always ends with
        // IGMPV3, IGMP and APP.
        if (order.isEmpty()) {
            if (PROTOCOL_PREFERENCE == 1) {
                order.add(PlayableResource.Protocol.DASH.name());
                order.add(PlayableResource.Protocol.HLS.name());
            } else {
                order.add(PlayableResource.Protocol.HLS.name());
                if (PROTOCOL_PREFERENCE == 0) {
                    order.add(PlayableResource.Protocol.DASH.name());
                }
            }
            order.add(PlayableResource.Protocol.IGMPV3.name());
            order.add(PlayableResource.Protocol.IGMP.name());
            order.add(PlayableResource.Protocol.APP.name());
        }
        return order;
    }

    @Override
    public void setPosition(int timeInSeconds) {
        position = timeInSeconds;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public String getPlayableId() {
        return playableId;
    }

    public void setPlayableId(String playableId) {
        this.playableId = playableId;
    }

    @Override
    public void setPlayable(Playable playable) {
        this.playable = playable;
    }

    @Override
    public boolean isTrickplayAllowed() {
        return trickplayAllowed;
    }

    @Override
    public boolean isPlaybackDenied(DeniedPlatform platform) {
        return platform != null && deniedPlatforms.contains(platform.name());
    }

    @Override
    public String getAnalyticsObjectId() {
        return analyticsObjectId;
    }

    @Override
    public boolean isBookmarkSupported() {
        return bookmarkSupported;
    }

    @Override
    public boolean isPlayableDirectly() {
        // Looks only at HLS, and at DASH unless PROTOCOL_PREFERENCE is 2, ignoring the predefined
        // pattern and the multicast settings. A single such resource passing checkEncryption is
        // enough.
        for (PlayableResource resource : resources) {
            PlayableResource.Protocol protocol = resource.getPlayableProtocol();
            if ((protocol == PlayableResource.Protocol.HLS
                    || (protocol == PlayableResource.Protocol.DASH && PROTOCOL_PREFERENCE != 2))
                    && PlayableResource.checkEncryption(resource)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public PlayableResource getDefaultPlayableResource() {
        // Uses PlayerType.Bitmovin, so multicast streams stay eligible whenever SUPPORT_MULTICAST
        // is on.
        return getDefaultPlayableResource(resources, PlayerType.Bitmovin);
    }

    @Override
    public PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int maxBitrate) {
        // The first resource of that protocol in list order, or null.
        for (PlayableResource resource : resources) {
            if (resource.getPlayableProtocol() == protocol) {
                return resource;
            }
        }
        return null;
    }

    @Override
    public ArrayList<PlayableResource> getMultiplePlayableResources() {
        return resources;
    }

    public void setMultiplePlayableResources(List<PlayableResource> resources) {
        // Copies the given list and turns null into an empty one, so later changes to the argument
        // don't reach this object.
        this.resources = resources == null ? new ArrayList<>() : new ArrayList<>(resources);
    }

    @Override
    public boolean isWatched() {
        return watched;
    }

    @Override
    public void setIsWatched(boolean isWatched) {
        watched = isWatched;
    }

    @Override
    public int getEndCreditsDuration() {
        return endCreditsDuration;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** The pad before the programme in the default stream (recordings start early). */
    @Override
    public int getPadin() {
        // Follows the same choice as getDefaultPlayableResource, so changing the static flags can
        // change the pad; it is 0 when no stream is chosen.
        PlayableResource resource = getDefaultPlayableResource();
        return resource == null ? 0 : resource.getPadin();
    }

    @Override
    public int getPadout() {
        PlayableResource resource = getDefaultPlayableResource();
        return resource == null ? 0 : resource.getPadout();
    }
}
