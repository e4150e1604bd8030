/*
 * Holds what a PRM registration reply gives this device and player: tokens for later requests and
 * the service hosts they go to. The outer object reads its tokens from the reply, takes the
 * session token and player type from the caller, and builds Hosts from the reply's "prmHosts"
 * object. Both types are Parcelable, so they can be passed between components; each Parcel
 * constructor reads fields in the exact order writeToParcel writes them, and Hosts is nested in
 * the outer parcel. Only the concurrency check URL and the whole Hosts object can be replaced
 * after construction.
 */
package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.constants.PlayerType;

import org.json.JSONObject;

/**
 * The PRM (playback rights manager) registration of this device and player: the tokens its
 * content-source, concurrency and DRM requests carry, and the hosts that serve them.
 */
public class PrmRegistrationObject implements Parcelable {

    /** The PRM services' addresses, the "prmHosts" object of a PRM reply. */
    public static class Hosts implements Parcelable {
        public final String contentSourceUrl;
        public final String contentSourceErrorUrl;
        public final String recordingSourceUrl;
        public final String recordingSourceErrorUrl;
        public final String drmProxyUrl;
        public final String drmProxyErrorUrl;
        public final String paseoUrl;
        public final String accessErrorUrl;
        private String concurrencyCheckUrl;

        /** @param reply a PRM reply holding "prmHosts" */
        public Hosts(JSONObject reply) {
            // A reply without "prmHosts" gives an empty object, so every host reads as null
            // instead of throwing.
            JSONObject hosts = reply.optJSONObject("prmHosts");
            if (hosts == null) {
                hosts = new JSONObject();
            }
            // A missing host stays null, not the string "null" or an empty string.
            contentSourceUrl = hosts.optString("contentSourceUrl", null);
            contentSourceErrorUrl = hosts.optString("contentSourceErrorUrl", null);
            recordingSourceUrl = hosts.optString("recordingSourceUrl", null);
            recordingSourceErrorUrl = hosts.optString("recordingSourceErrorUrl", null);
            drmProxyUrl = hosts.optString("drmProxyUrl", null);
            drmProxyErrorUrl = hosts.optString("drmProxyErrorUrl", null);
            paseoUrl = hosts.optString("paseoUrl", null);
            accessErrorUrl = hosts.optString("accessErrorUrl", null);
            concurrencyCheckUrl = hosts.optString("concurrencyCheckUrl", null);
        }

        /**
         * Reads in writeToParcel's order; adding or moving a field means changing both places
         * together.
         */
        protected Hosts(Parcel in) {
            contentSourceUrl = in.readString();
            contentSourceErrorUrl = in.readString();
            recordingSourceUrl = in.readString();
            recordingSourceErrorUrl = in.readString();
            drmProxyUrl = in.readString();
            drmProxyErrorUrl = in.readString();
            paseoUrl = in.readString();
            accessErrorUrl = in.readString();
            concurrencyCheckUrl = in.readString();
        }

        /**
         * Unlike the other hosts this one can change after the reply, so it is behind accessors.
         */
        public String getConcurrencyCheckUrl() {
            return concurrencyCheckUrl;
        }

        /** The concurrency check moves (a redirect, or the access-error reply names another). */
        public void setConcurrencyCheckUrl(String concurrencyCheckUrl) {
            this.concurrencyCheckUrl = concurrencyCheckUrl;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(contentSourceUrl);
            dest.writeString(contentSourceErrorUrl);
            dest.writeString(recordingSourceUrl);
            dest.writeString(recordingSourceErrorUrl);
            dest.writeString(drmProxyUrl);
            dest.writeString(drmProxyErrorUrl);
            dest.writeString(paseoUrl);
            dest.writeString(accessErrorUrl);
            dest.writeString(concurrencyCheckUrl);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Hosts> CREATOR = new Creator<Hosts>() {
            @Override
            public Hosts createFromParcel(Parcel in) {
                return new Hosts(in);
            }

            @Override
            public Hosts[] newArray(int size) {
                return new Hosts[size];
            }
        };
    }

    private final String token;
    private final String deviceInfoToken;
    private final String serviceSessionId;
    private final String prmSessionToken;
    private final PlayerType playerType;
    private Hosts hosts;

    /**
     * @param reply the registration reply: {token, deviceInfoToken, serviceSessionId, prmHosts}
     * @param sessionId the PRM session the registration renewed (the token when the reply has none)
     * @param prmSessionToken the reply's mn-prm-session header
     */
    public PrmRegistrationObject(JSONObject reply, String sessionId, String prmSessionToken, PlayerType playerType) {
        // Without a "token" in the reply, the session id given by the caller is kept.
        token = reply.optString("token", sessionId);
        deviceInfoToken = reply.optString("deviceInfoToken", null);
        serviceSessionId = reply.optString("serviceSessionId", null);
        this.prmSessionToken = prmSessionToken;
        this.playerType = playerType;
        hosts = new Hosts(reply);
    }

    protected PrmRegistrationObject(Parcel in) {
        token = in.readString();
        deviceInfoToken = in.readString();
        serviceSessionId = in.readString();
        prmSessionToken = in.readString();
        int type = in.readInt();
        // The player type travels as its ordinal and -1 stands for null, so both sides need the
        // same PlayerType order.
        playerType = type >= 0 ? PlayerType.values()[type] : null;
        // The Hosts class loader lets the nested parcelable be recreated; a null hosts written by
        // writeParcelable comes back as null.
        hosts = in.readParcelable(Hosts.class.getClassLoader());
    }

    /** the PRM session id, sent back as "sessionId" */
    public String getToken() {
        return token;
    }

    public String getDeviceInfoToken() {
        return deviceInfoToken;
    }

    /** empty when the customer services token stands for it */
    public String getServiceSessionId() {
        return serviceSessionId;
    }

    public String getPRMSessionToken() {
        return prmSessionToken;
    }

    public PlayerType getPlayerType() {
        return playerType;
    }

    public Hosts getHosts() {
        return hosts;
    }

    public void setHosts(Hosts hosts) {
        this.hosts = hosts;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order the Parcel constructor reads them.
        dest.writeString(token);
        dest.writeString(deviceInfoToken);
        dest.writeString(serviceSessionId);
        dest.writeString(prmSessionToken);
        // Ordinal of the player type, -1 for null, as the Parcel constructor expects.
        dest.writeInt(playerType != null ? playerType.ordinal() : -1);
        dest.writeParcelable(hosts, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PrmRegistrationObject> CREATOR = new Creator<PrmRegistrationObject>() {
        @Override
        public PrmRegistrationObject createFromParcel(Parcel in) {
            return new PrmRegistrationObject(in);
        }

        @Override
        public PrmRegistrationObject[] newArray(int size) {
            return new PrmRegistrationObject[size];
        }
    };
}
