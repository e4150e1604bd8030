/*
 * Parses the PCA JSON reply once, in the constructor, into final fields: content URL, protocol,
 * encryption, a ProtocolData holding the licence URL, and a header map. Missing string values
 * become null. getProtocolData never returns null, even when the reply has no protocolData object.
 */
package com.vallenex.android.models;

import com.vallenex.android.interfaces.PlayableResource;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The PCA (paseo) service's answer for a content source that needs it: the URL, protocol and
 * encryption to play instead, the licence server and the headers its requests carry.
 * {"contentUrl", "protocol", "encryption", "protocolData":{"licenseUrl"}, "headerParams":{name: value}}
 */
public class PCAResponse {

    /** Protocol details of the source. */
    public static class ProtocolData {
        private final String licenseUrl;

        ProtocolData(JSONObject json) {
            // A missing protocolData object or a missing licenseUrl key leaves licenseUrl null.
            licenseUrl = json != null ? json.optString("licenseUrl", null) : null;
        }

        public String getLicenseUrl() {
            return licenseUrl;
        }
    }

    private final String contentUrl;
    private final PlayableResource.Protocol protocol;
    private final String encryption;
    private final ProtocolData protocolData;
    private final Map<String, String> headerParams;

    public PCAResponse(JSONObject json) {
        contentUrl = json.optString("contentUrl", null);
        // The protocol string, or null when it is absent, is handed to Protocol.from to turn it
        // into the enum value.
        protocol = PlayableResource.Protocol.from(json.optString("protocol", null));
        encryption = json.optString("encryption", null);
        protocolData = new ProtocolData(json.optJSONObject("protocolData"));
        Map<String, String> headers = new HashMap<>();
        JSONObject params = json.optJSONObject("headerParams");
        if (params != null) {
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns a non-string value into its string form.
                headers.put(key, params.optString(key));
            }
        }
        // Callers get a read-only view and cannot add headers. Because it is backed by a HashMap,
        // the headers come back in no fixed order.
        headerParams = Collections.unmodifiableMap(headers);
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public PlayableResource.Protocol getProtocol() {
        return protocol;
    }

    public String getEncryption() {
        return encryption;
    }

    public ProtocolData getProtocolData() {
        return protocolData;
    }

    public Map<String, String> getHeaderParams() {
        return headerParams;
    }
}
