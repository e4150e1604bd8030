/*
 * Describes one parcelable playback resource: protocol, URL, encryption, pads, offsets, header
 * params and protocol data. It also offers helpers to decide whether an encrypted resource can be
 * played and to serialize the resource to JSON. Protocol.from maps loose protocol strings onto the
 * enum. makePrivate builds a new resource from another one's getter values.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.utils.ItvLog;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public interface PlayableResource extends Parcelable {

    String PROTOCOL_DATA_USE_DRM_PROXY = "PROTOCOL_DATA_USE_DRM_PROXY";
    String PROTOCOL_DATA_LICENSE_URL = "PROTOCOL_DATA_LICENSE_URL";

    /**
     * Copies eleven getter values into a new Private. Header params and protocol data are not
     * among the constructor arguments.
     */
    static PlayableResource makePrivate(PlayableResource resource) {
        return new Private(resource);
    }

    /**
     * Unencrypted resources always pass. IGMP and IGMPV3 depend on the multicast flag. HLS passes
     * if a CAS server is set or native encrypted HLS is supported. Every other protocol passes. A
     * null protocol would throw in the switch.
     */
    static boolean checkEncryption(PlayableResource resource) {
        if (!resource.isEncrypted()) {
            return true;
        }
        switch (resource.getPlayableProtocol()) {
            case IGMPV3:
            case IGMP: return PlayableImpl.SUPPORT_ENCRYPTED_MULTICAST;
            case HLS: return ItvEdgeManager.CAS_SERVER != null || PlayableImpl.SUPPORT_ENCRYPTED_HLS_PLAYER_NATIVE;
        }
        return true;
    }

    /**
     * IGMP, IGMPV3 and UNKNOWN share one MIME type, so a MIME type cannot be mapped back to a
     * single protocol.
     */
    enum Protocol {
        RTSP("application/x-rtsp"),
        HLS("application/x-mpegurl"),
        DASH("application/dash+xml"),
        IGMP("application/octet-stream"),
        IGMPV3("application/octet-stream"),
        UNKNOWN("application/octet-stream"),
        APP("text/html");

        private static final String TAG = "PlayableResource.Protocol";
        private final String mimeType;

        Protocol(String mimeType) {
            this.mimeType = mimeType;
        }

        /**
         * Null gives UNKNOWN. An exact name such as "hls" gives HLS. Otherwise, "HLS_FMP4" gives
         * HLS through the prefix check, "DASH-CENC" gives DASH, and "HLSV3" matches neither, so it
         * is logged and returns UNKNOWN.
         */
        public static Protocol from(String protocol) {
            if (protocol == null) {
                return UNKNOWN;
            }
            // Upper-cased in the root locale, so the result does not depend on the device locale.
            String cleanProtocol = protocol.toUpperCase(Locale.ROOT);
            try {
                return Protocol.valueOf(cleanProtocol);
            } catch (IllegalArgumentException e) {
                if (cleanProtocol.startsWith("HLS") && !cleanProtocol.contains("V3")) {
                    return HLS;
                } else if (cleanProtocol.startsWith("DASH")) {
                    return DASH;
                }

                ItvLog.e(TAG, "Unknown value for Protocol: " + protocol);
                return UNKNOWN;
            }
        }

        /**
         * Only exact names, case-insensitively, so "hls" is true, "HLS_FMP4" is false and null is
         * false.
         */
        public static boolean isTechnicallyPlayable(String protocolStr) {
            return HLS.name().equalsIgnoreCase(protocolStr) || APP.name().equalsIgnoreCase(protocolStr);
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    class PlayerHeader {
        public static final String PRM_SESSION_TOKEN = "mn-prm-session";
        public static final String PURCHASE_TOKEN = "mn-purchase";
        public static final String PLAYBACK_RESOURCE_TOKEN =  "mn-playback";
        public static final String PACKAGES_TOKEN =  "mn-packages";
        public static final String SERVICES_TOKEN = "mn-services";
        public static final String DEVICE_FILTERS_TOKEN = "mn-device-filters";
        public static final String DRM_TOKEN = "drm-token";
    }

    /***** Single resource start *****/
    String SINGLE_RESOURCE_PLAYBACK_URL = "PlayableResource.playback_url";
    String SINGLE_RESOURCE_ENCRYPTED = "PlayableResource.resource_encrypted";

    boolean isEncrypted();
    Boolean getEncrypted();

    Protocol getPlayableProtocol();

    String getPlaybackUrl();
    /***** Single resource end *****/

    /***** Multiple resources start *****/
    String MULTIPLE_RESOURCES_PROTOCOL = "PlayableResource.resource_protocol";
    String MULTIPLE_RESOURCES_PLAYBACK_URL = "PlayableResource.resource_playback_url";
    String MULTIPLE_RESOURCES_ENCRYPTION = "PlayableResource.resource_encryption";

    boolean hasPlaybackUrl();

    /***** Multiple resources end *****/

    void setAnalyticsSubobjectId(String analyticsSubObjectId);
    String getAnalyticsSubObjectId();
    String RESOURCES_ANALYTICS_SUB_OBJECT_ID = "PlayableResource.resource_analytics_sub_object_id";

    /**
     * @return protocol encryption
     */
    String getEncryptionType();

    String MULTIPLE_RESOURCES_PADIN = "PlayableResource.resource_padin";
    int getPadin();

    String MULTIPLE_RESOURCES_PADOUT = "PlayableResource.resource_padout";
    int getPadout();

    String MULTIPLE_RESOURCES_START_OFFSET = "PlayableResource.resource_start_offset";
    int getStartOffset();

    String MULTIPLE_RESOURCES_END_OFFSET = "PlayableResource.resource_end_offset";
    int getEndOffset();

    /**
     * Whether resource has PCA protection
     */
    boolean isPCA();
    String getIdentifierUrl();

    void addHeaderParam(String key, String value);
    HashMap<String, String> getHeaderParams();

    /**
     * Needs a non-null protocol. Key names differ from the constants; the analytics id, for
     * example, is written as "playbackResourceId". Header params, the PCA flag and protocol data
     * are not written.
     */
    default JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("encryption", getEncryptionType());
        json.put("protocol", getPlayableProtocol().name());
        json.put("url", getPlaybackUrl());
        json.put("playbackResourceId", getAnalyticsSubObjectId());
        json.put("padIn", getPadin());
        json.put("padOut", getPadout());
        json.put("startOffset", getStartOffset());
        json.put("endOffset", getEndOffset());
        json.put("identifierUrl", getIdentifierUrl());

        return json;
    }

    Object getProtocolData(String key);
    void setProtocolData(String key, Object value);

    class Private extends PlayableResourceImpl {
        /**
         * The constructor is private, so instances come only from makePrivate.
         */
        private Private(PlayableResource resource) {
            super(resource.isEncrypted(), resource.getPlayableProtocol(), resource.getPlaybackUrl(), resource.getAnalyticsSubObjectId(), resource.getEncryptionType(), resource.getPadin(), resource.getPadout(), resource.getStartOffset(), resource.getEndOffset(), resource.isPCA(), resource.getIdentifierUrl());
        }
    }
}
