/*
 * Holds the state of one call session as public mutable fields: identifiers, timing values,
 * traffic counters, connection status, a FlagSet and several string lists, with getters for only
 * some of them. No method here changes state, so callers write the fields directly and read them
 * either directly or through the getters. The list getters return the live lists rather than
 * copies, so anything added through a getter's result is seen by every other holder of the
 * session.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CallSession {

    public Transport transport;
    public String sessionId = null;
    public String callId = null;
    public String token = null;
    public long startTime = 0;
    public long endTime = 0;
    public long bytesSent = 0;
    public long bytesReceived = 0;
    public long packetsLost = 0;
    public long packetsSent = 0;
    public long duration = 0;
    public long lastUpdateTime = 0;
    /**
     * Starts at 1 rather than 0, so code that reads it before any update sees 1.
     */
    public int retryCount = 1;
    public long timeoutMillis = 0;
    public String errorMessage = null;
    public boolean connected = false;
    public String region = null;
    public boolean enabled = true;
    public String serverUrl = null;
    public JSONObject metadata = null;
    public String userAgent = null;
    /**
     * Created up front, so flags is never null on a new session, and the FlagSet constructor
     * clears all six flags.
     */
    public FlagSet flags = new FlagSet();
    /**
     * The starting value of -1 differs from any non-negative code.
     */
    public int lastErrorCode = -1;
    public int state = 1;
    /**
     * Each list starts empty and non-null, so callers can add to it without a null check.
     */
    public List<String> warnings = new ArrayList<>();
    public List<String> tags = new ArrayList<>();
    public List<String> codecs = new ArrayList<>();
    public List<String> candidates = new ArrayList<>();
    public List<String> errors = new ArrayList<>();
    public List<String> hosts = new ArrayList<>();
    public List<String> ports = new ArrayList<>();
    public List<String> labels = new ArrayList<>();

    public int getRetryCount() {
        return retryCount;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public String getCallId() {
        return callId;
    }

    /**
     * Returns the same list object the session holds, so changes made through it also change the
     * session.
     */
    public List<String> getLabels() {
        return labels;
    }

    public int getLastErrorCode() {
        return lastErrorCode;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public List<String> getPorts() {
        return ports;
    }

    public int getState() {
        return state;
    }

    public long getPacketsLost() {
        return packetsLost;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public String getToken() {
        return token;
    }

    public List<String> getCodecs() {
        return codecs;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public List<String> getCandidates() {
        return candidates;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<String> getErrors() {
        return errors;
    }
}
