/*
 * Describes one stream and is built in three ways: from explicit values, from a JSON item or
 * object through a ResponseDataMapper, or from a Parcel. Encryption is known either by an explicit
 * flag or by the encryption name, and isEncrypted combines the two. Header parameters travel in
 * the Parcel; protocol data set at run time does not.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.ResponseDataMapper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * One stream of a content item: protocol, URL, encryption, pads and offsets (seconds), and the
 * headers and DRM data the player needs for it.
 */
public class PlayableResourceImpl implements PlayableResource {

    /**
     * Null means the service gave no flag; isEncrypted then decides from the encryption name.
     */
    private Boolean encrypted;
    private Protocol protocol = Protocol.UNKNOWN;
    private String playbackUrl;
    private String analyticsSubObjectId;
    private String encryption;
    private int padIn;
    private int padOut;
    private int startOffset;
    private int endOffset;
    private boolean pca;
    private String identifierUrl;
    private HashMap<String, String> headerParams = new HashMap<>();
    /**
     * Transient and never written to the Parcel, so an unparcelled copy starts with an empty map.
     */
    private transient HashMap<String, Object> protocolData = new HashMap<>();

    public PlayableResourceImpl() {
    }

    public PlayableResourceImpl(Boolean encrypted, Protocol protocol, String playbackUrl, String analyticsSubObjectId,
                                String encryption, int padIn, int padOut, boolean isPca) {
        // This short form sets both offsets to 0 and gives no identifier URL.
        this(encrypted, protocol, playbackUrl, analyticsSubObjectId, encryption, padIn, padOut, 0, 0, isPca, null);
    }

    public PlayableResourceImpl(Boolean encrypted, Protocol protocol, String playbackUrl, String analyticsSubObjectId,
                                String encryption, int padIn, int padOut, int startOffset, int endOffset,
                                boolean isPca, String identifierUrl) {
        this.encrypted = encrypted;
        // A null protocol is stored as UNKNOWN, so getPlayableProtocol and the ordinal written to
        // the Parcel never see null.
        this.protocol = protocol == null ? Protocol.UNKNOWN : protocol;
        this.playbackUrl = playbackUrl;
        this.analyticsSubObjectId = analyticsSubObjectId;
        this.encryption = encryption;
        this.padIn = padIn;
        this.padOut = padOut;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.pca = isPca;
        this.identifierUrl = identifierUrl;
    }

    public PlayableResourceImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject jo) {
        // The same constructor reads both an entry of a resource list and a whole item with a
        // single URL; the multiple-resource URL key is tried first.
        protocol = Protocol.from(mapper.valueFor(parser, jo, MULTIPLE_RESOURCES_PROTOCOL, (String) null));
        playbackUrl = mapper.valueFor(parser, jo, MULTIPLE_RESOURCES_PLAYBACK_URL, (String) null);
        if (playbackUrl == null) {
            playbackUrl = mapper.valueFor(parser, jo, SINGLE_RESOURCE_PLAYBACK_URL, (String) null);
        }
        // A missing encryption name becomes "None", which isEncrypted treats as unencrypted.
        encryption = mapper.valueFor(parser, jo, MULTIPLE_RESOURCES_ENCRYPTION, "None");
        Object encryptedFlag = mapper.valueFor(parser, jo, SINGLE_RESOURCE_ENCRYPTED, (Object) null);
        // The raw value goes through its text. A JSON true or the string "true" in any case gives
        // TRUE, any other present value gives FALSE, and a missing value keeps null.
        encrypted = encryptedFlag == null ? null : Boolean.valueOf(String.valueOf(encryptedFlag));
        analyticsSubObjectId = mapper.valueFor(parser, jo, RESOURCES_ANALYTICS_SUB_OBJECT_ID, (String) null);
        padIn = mapper.valueFor(parser, jo, MULTIPLE_RESOURCES_PADIN, 0);
        padOut = mapper.valueFor(parser, jo, MULTIPLE_RESOURCES_PADOUT, 0);
        startOffset = mapper.valueFor(parser, jo, MULTIPLE_RESOURCES_START_OFFSET, 0);
        endOffset = mapper.valueFor(parser, jo, MULTIPLE_RESOURCES_END_OFFSET, 0);
    }

    protected PlayableResourceImpl(Parcel in) {
        // The byte is 2 for null, 1 for true and 0 for false, as writeToParcel writes it.
        byte e = in.readByte();
        encrypted = e == 2 ? null : e == 1;
        // The protocol is stored by ordinal, so both sides need the same Protocol constants in the
        // same order.
        protocol = Protocol.values()[in.readInt()];
        playbackUrl = in.readString();
        analyticsSubObjectId = in.readString();
        encryption = in.readString();
        padIn = in.readInt();
        padOut = in.readInt();
        startOffset = in.readInt();
        endOffset = in.readInt();
        pca = in.readByte() != 0;
        identifierUrl = in.readString();
        // The headers follow as a count, then key and value pairs.
        int headers = in.readInt();
        for (int i = 0; i < headers; i++) {
            headerParams.put(in.readString(), in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (encrypted == null ? 2 : encrypted ? 1 : 0));
        dest.writeInt(protocol.ordinal());
        dest.writeString(playbackUrl);
        dest.writeString(analyticsSubObjectId);
        dest.writeString(encryption);
        dest.writeInt(padIn);
        dest.writeInt(padOut);
        dest.writeInt(startOffset);
        dest.writeInt(endOffset);
        dest.writeByte((byte) (pca ? 1 : 0));
        dest.writeString(identifierUrl);
        // Goes through getHeaderParams so a null map is written as an empty one.
        HashMap<String, String> headers = getHeaderParams();
        dest.writeInt(headers.size());
        for (java.util.Map.Entry<String, String> entry : headers.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PlayableResourceImpl> CREATOR = new Parcelable.Creator<PlayableResourceImpl>() {
        @Override
        public PlayableResourceImpl createFromParcel(Parcel source) {
            return new PlayableResourceImpl(source);
        }

        @Override
        public PlayableResourceImpl[] newArray(int size) {
            return new PlayableResourceImpl[size];
        }
    };

    /** Encrypted as the service said, or when its encryption names one ("None" and empty don't). */
    @Override
    public boolean isEncrypted() {
        // An explicit flag overrides the name: a false flag with an encryption name set still
        // gives false.
        if (encrypted != null) {
            return encrypted;
        }
        return encryption != null && !encryption.isEmpty() && !"none".equalsIgnoreCase(encryption);
    }

    @Override
    public Boolean getEncrypted() {
        // Never null: without a flag it returns the derived value.
        return encrypted != null ? encrypted : isEncrypted();
    }

    @Override
    public Protocol getPlayableProtocol() {
        return protocol;
    }

    @Override
    public String getPlaybackUrl() {
        return playbackUrl;
    }

    @Override
    public boolean hasPlaybackUrl() {
        String url = getPlaybackUrl();
        return url != null && !url.isEmpty();
    }

    @Override
    public void setAnalyticsSubobjectId(String analyticsSubObjectId) {
        this.analyticsSubObjectId = analyticsSubObjectId;
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return analyticsSubObjectId;
    }

    @Override
    public String getEncryptionType() {
        return encryption;
    }

    @Override
    public int getPadin() {
        return padIn;
    }

    @Override
    public int getPadout() {
        return padOut;
    }

    @Override
    public int getStartOffset() {
        return startOffset;
    }

    @Override
    public int getEndOffset() {
        return endOffset;
    }

    @Override
    public boolean isPCA() {
        return pca;
    }

    @Override
    public String getIdentifierUrl() {
        return identifierUrl;
    }

    @Override
    public void addHeaderParam(String key, String value) {
        // Adds to the same map that getHeaderParams returns and that gets parcelled.
        getHeaderParams().put(key, value);
    }

    @Override
    public HashMap<String, String> getHeaderParams() {
        if (headerParams == null) {
            headerParams = new HashMap<>();
        }
        return headerParams;
    }

    @Override
    public Object getProtocolData(String key) {
        // Null both for a missing key and when the map is null.
        return protocolData == null ? null : protocolData.get(key);
    }

    @Override
    public void setProtocolData(String key, Object value) {
        if (protocolData == null) {
            protocolData = new HashMap<>();
        }
        protocolData.put(key, value);
    }

    @Override
    public String toString() {
        // The encryption name is appended only for encrypted streams; an unencrypted HLS stream
        // gives "HLS " followed by its URL.
        return protocol + " " + playbackUrl + (isEncrypted() ? " (" + encryption + ")" : "");
    }

    /**
     * The URL a player opens for a stream of that protocol: multicast and RTSP addresses given
     * without a scheme get theirs ("239.1.1.1:5000" as IGMP gives "udp://239.1.1.1:5000").
     */
    protected static String updateProtocolForPlaybackUrl(Protocol protocol, String url) {
        // Null and URLs that already have a scheme are returned unchanged, and other protocols
        // such as HLS never get a scheme added.
        if (url == null || url.contains("://")) {
            return url;
        }
        switch (protocol) {
            case IGMP:
            case IGMPV3:
                return "udp://" + url;
            case RTSP:
                return "rtsp://" + url;
            default:
                return url;
        }
    }
}
