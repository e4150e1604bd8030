/*
 * Backend stand-in, services part: playback rights (registration, content source with the
 * entitlement checks, concurrency, access errors, PCA), analytics (getUUID, ingest with its checksum;
 * what arrives is kept for tests), multiscreen (register, list, long-poll read, write), images
 * (a solid PNG made here, its colour taken from the item), stream playlists, smart highlights and
 * log collection (accepted and dropped).
 */
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static stubs.backend.BackendServer.obj;

class ServicesApi {
    private static final String ANALYTICS = "/analytics/AnalyticsWS/eventApp/rest/processEvent";
    private static final long READ_WAIT_MILLIS = 5000;

    private final BackendServer s;
    /** PRM registration tokens (and their device info tokens) to the session that registered. */
    private final Map<String, BackendServer.Session> prm = new HashMap<>();
    /** Running playback sessions: id to {deviceId, deviceName}. */
    private final Map<String, JSONObject> playbacks = new LinkedHashMap<>();
    private final List<JSONObject> analytics = new ArrayList<>();
    /** Multiscreen devices by deviceID: {deviceID, deviceName, deviceType, customerID} and their message queues. */
    private final Map<String, JSONObject> screens = new LinkedHashMap<>();
    private final Map<String, Deque<JSONObject>> inbox = new HashMap<>();
    private final Map<String, BackendServer.Session> mscsTokens = new HashMap<>();

    ServicesApi(BackendServer s) {
        this.s = s;
    }

    boolean handle(BackendServer.Req r) throws IOException, JSONException {
        if (r.path.equals("/prm") || r.path.startsWith("/prm/")) {
            synchronized (s) {
                prm(r);
            }
        } else if (r.path.startsWith(ANALYTICS)) {
            analytics(r);
        } else if (r.path.startsWith("/mscs/")) {
            mscs(r);
        } else if (r.path.startsWith("/images/") || r.path.startsWith("/imagesvc/")) {
            r.send(200, "image/png", png(r.path));
        } else if (r.path.startsWith("/streams/")) {
            String name = r.path.substring("/streams/".length());
            String body;
            synchronized (s) {
                body = name.contains("/") ? mediaPlaylist(name.substring(0, name.indexOf('/'))) : masterPlaylist(name.replace(".m3u8", ""));
            }
            r.text(200, "application/vnd.apple.mpegurl", body);
        } else if (r.path.startsWith("/logs/") && r.method.equals("POST")) {
            r.json(200, obj("response", "ok"));
        } else if (r.path.equals("/sh/v2/minerva/video")) {
            JSONObject program;
            synchronized (s) {
                program = s.content.byId.get(r.query.getOrDefault("contentid", ""));
            }
            if (program == null) {
                r.error(404, 404, "No highlights for this programme");
            } else {
                JSONObject sh = s.copy(s.data.getJSONObject("smartHighlights"));
                sh.put("title", program.optString("title"));
                r.json(200, sh);
            }
        } else {
            return false;
        }
        return true;
    }

    // --- playback rights -------------------------------------------------------------------

    private void prm(BackendServer.Req r) throws IOException, JSONException {
        BackendServer.Session session = s.session(r);
        String[] p;
        if (session == null) {
            r.expired();
        } else if (r.is("POST", "/prm")) {
            JSONObject b = r.json();
            if (!s.login.customerToken.equals(r.header("mn-customer"))) {
                r.error(480, 480, "Customer token not valid");
            } else if (b.optString("deviceType").isEmpty() || b.optString("playerType").isEmpty()) {
                r.error(400, 400, "deviceType and playerType are required");
            } else {
                String token = UUID.randomUUID().toString();
                String deviceInfoToken = UUID.randomUUID().toString();
                prm.put(token, session);
                prm.put(deviceInfoToken, session);
                r.setHeader("mn-prm-session", "prm-" + token);
                r.json(200, obj("token", token, "deviceInfoToken", deviceInfoToken, "serviceSessionId", s.nextId("ss-"),
                        "prmHosts", hosts()));
            }
        } else if ((p = r.after("/prm/contentsource")) != null && p.length >= 1) {
            boolean error = p[0].equals("error");
            JSONObject b = error ? r.json() : new JSONObject();
            String token = error ? b.optString("deviceInfoToken") : r.param("deviceInfoToken");
            String contentId = error ? b.optString("contentId") : r.query.getOrDefault("contentId", "").replaceAll("[\\[\\]\"]", "");
            if (!prm.containsKey(token)) {
                r.expired();
            } else {
                contentSource(r, contentId);
            }
        } else if (r.is("POST", "/prm/concurrency")) {
            concurrency(r, r.json());
        } else if (r.is("POST", "/prm/paseo")) {
            JSONObject b = r.json();
            r.json(200, obj("contentUrl", b.optString("contentUrl"), "protocol", b.optString("protocol").replace("_PCA", ""),
                    "encryption", b.optString("encryption", "None"),
                    "protocolData", obj("licenseUrl", "{base}/prm/drm/Widevine"), "headerParams", obj("mn-pca", UUID.randomUUID().toString())));
        } else if (r.is("POST", "/prm/accesserror")) {
            r.json(200, obj("prmHosts", hosts()));
        } else if (r.path.startsWith("/prm/drm")) {
            r.send(200, "application/octet-stream", new byte[0]);
        } else {
            r.error(404, 404, "No such endpoint: " + r.path);
        }
    }

    private JSONObject hosts() {
        return obj("contentSourceUrl", "{base}/prm/contentsource", "contentSourceErrorUrl", "{base}/prm/contentsource/error",
                "recordingSourceUrl", "", "recordingSourceErrorUrl", "",
                "drmProxyUrl", "{base}/prm/drm", "drmProxyErrorUrl", "{base}/prm/drm/error",
                "concurrencyCheckUrl", "{base}/prm/concurrency", "accessErrorUrl", "{base}/prm/accesserror",
                "paseoUrl", "{base}/prm/paseo");
    }

    /** Entitlement: the channel's package is subscribed, the programme is live or in catch-up, paid content is bought. */
    private void contentSource(BackendServer.Req r, String contentId) throws IOException, JSONException {
        JSONObject item = s.content.byId.get(contentId);
        if (item == null) {
            item = s.recordings.recordingItem(contentId);
        }
        long now = System.currentTimeMillis();
        if (item == null) {
            r.error(404, 404, "No such content");
            return;
        }
        String type = item.optString("contentType");
        JSONObject channel = item.has("channelNumber") ? channel(item.optInt("channelId")) : null;
        boolean bought = s.content.purchases.containsKey(item.optString("contentId"));
        if (channel != null && !subscribed(channel.optString("channelPackage"))) {
            r.error(463, 463, "Channel not in the customer's packages");
        } else if (type.equals("TV_SCHEDULE") && (item.getLong("startDateTime") > now
                || item.getLong("endDateTime") <= now && !(item.optBoolean("catchupTv") && item.getLong("catchupTvExpire") > now))) {
            r.error(404, 404, "Programme not available now");
        } else if (item.optDouble("price", 0) > 0 && !bought
                && !(type.equals("TV_SCHEDULE") && now < item.getLong("startDateTime") + channel.optLong("previewMinutes") * 60000)) {
            r.error(482, 482, "Not purchased");
        } else {
            boolean drm = item.has("drm"); // a Widevine-protected DASH stream
            JSONObject res = obj("protocol", drm ? "DASH" : "HLS", "encryption", item.optString("drm", "None"),
                    "contentUrl", "{base}/streams/" + contentId + (drm ? ".mpd" : ".m3u8"),
                    "playbackResourceId", "pr-" + contentId, "playbackResourceToken", UUID.randomUUID().toString(),
                    "padIn", 0, "padOut", 0, "cacheDuration", 300, "concurrency", true, "skipConcurrencyOnError", true,
                    "downloadKeyDuration", 0, "playbackDuration", 0, "tags", new JSONArray());
            r.json(200, obj("playback_resources", new JSONArray().put(res)));
        }
    }

    /** The stream's master playlist: one video variant, the main and an alternate audio, a subtitle rendition. */
    private static String masterPlaylist(String id) {
        String uri = "{base}/streams/" + id + "/";
        return "#EXTM3U\n#EXT-X-VERSION:4\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"" + uri + "audio-en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Spanish\",LANGUAGE=\"es\",URI=\"" + uri + "audio-es.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"English CC\",LANGUAGE=\"en\",URI=\"" + uri + "subs-en.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,AUDIO=\"aud\",SUBTITLES=\"sub\"\n" + uri + "video.m3u8\n";
    }

    /**
     * A rendition's 10 s segments: a channel is live from the start of its programme on air (the
     * time-shift window the app takes as the programme's), a programme from its start to now, ended
     * once it is over; other content is two hours long.
     */
    private String mediaPlaylist(String id) throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject item = s.content.byId.get(id);
        long from = now - 7_200_000L;
        long to = now;
        if (item != null && item.has("startDateTime")) {
            from = item.getLong("startDateTime");
            to = Math.min(now, item.getLong("endDateTime"));
        } else if (item != null && item.has("channelNumber")) {
            for (JSONObject p : s.content.schedule.getOrDefault(id, List.of())) {
                if (p.getLong("startDateTime") <= now && now < p.getLong("endDateTime")) {
                    from = p.getLong("startDateTime");
                }
            }
        }
        boolean live = item != null && item.has("channelNumber") && to == now;
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:4\n#EXT-X-TARGETDURATION:10\n");
        for (long t = from; t < to; t += 10_000L) {
            m3u8.append("#EXTINF:").append(Math.min(10_000L, to - t) / 1000.0).append(",\n{base}/streams/segment.ts\n");
        }
        return m3u8.append(live ? "" : "#EXT-X-ENDLIST\n").toString();
    }

    private JSONObject channel(int channelId) {
        for (JSONObject ch : s.content.channels) {
            if (ch.optInt("channelId") == channelId) {
                return ch;
            }
        }
        return null;
    }

    private boolean subscribed(String channelPackage) throws JSONException {
        JSONArray packages = s.data.getJSONObject("customer").getJSONArray("subscribedChannelPackages");
        for (int i = 0; i < packages.length(); i++) {
            if (packages.getJSONObject(i).optString("id").equals(channelPackage)) {
                return true;
            }
        }
        return channelPackage.isEmpty();
    }

    private void concurrency(BackendServer.Req r, JSONObject b) throws IOException, JSONException {
        BackendServer.Session device = prm.get(b.optString("sessionId"));
        if (device == null) {
            r.expired();
            return;
        }
        int limit = 0;
        for (JSONObject feature : BackendServer.list(s.data.getJSONObject("customer").getJSONArray("subscribedServices"))) {
            limit = feature.optString("name").equals("CONCURRENT_STREAM_LIMIT") ? feature.optInt("parameter") : limit;
        }
        String id = b.optString("playbackSessionId");
        if ("stop".equalsIgnoreCase(b.optString("status"))) {
            playbacks.remove(id);
        } else if (!playbacks.containsKey(id)) {
            if (limit > 0 && playbacks.size() >= limit) {
                r.json(465, obj("deviceIds", new JSONArray(playbacks.values()), "limit", limit));
                return;
            }
            id = s.nextId("ps-");
            playbacks.put(id, obj("deviceId", device.deviceId, "deviceName", "Device " + device.deviceId));
        }
        r.json(200, obj("playbackSessionId", id, "playbackSessionToken", UUID.randomUUID().toString(),
                "deviceIds", new JSONArray(playbacks.values()), "limit", limit));
    }

    // --- analytics -----------------------------------------------------------------------------

    private void analytics(BackendServer.Req r) throws IOException, JSONException {
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        if (r.path.equals(ANALYTICS + "/getUUID")) {
            r.text(200, "text/plain", now);
        } else if (r.is("POST", ANALYTICS + "/ingest")) {
            String key = "";
            for (JSONObject e : BackendServer.list(s.data.getJSONArray("endPoints"))) {
                key = e.optString("name").equals("analytics") ? e.getJSONObject("parameters").optString("privateKey") : key;
            }
            String token = String.valueOf(r.header("token"));
            if (!md5(key + token).equalsIgnoreCase(String.valueOf(r.header("chk")))) {
                r.error(401, 401, "Checksum not valid");
                return;
            }
            JSONObject header = r.json().getJSONObject("eventHeader");
            synchronized (analytics) {
                analytics.addAll(BackendServer.list(header.getJSONArray("event")));
            }
            r.text(200, "text/plain", now);
        } else {
            r.error(404, 404, "No such endpoint: " + r.path);
        }
    }

    List<JSONObject> analyticsEvents() {
        synchronized (analytics) {
            return new ArrayList<>(analytics);
        }
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.US_ASCII));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- multiscreen ---------------------------------------------------------------------------

    String mscsToken(BackendServer.Session session) {
        String token = "mscs-" + session.deviceId;
        synchronized (screens) {
            mscsTokens.put(token, session);
        }
        return token;
    }

    private void mscs(BackendServer.Req r) throws IOException, JSONException {
        JSONObject b = r.json();
        String me = b.optString("deviceID");
        JSONObject reply = null;
        BackendServer.Session byHeader = s.session(r);
        synchronized (screens) {
            BackendServer.Session session = byHeader != null ? byHeader : mscsTokens.get(b.optString("token"));
            if (session == null) {
                r.expired();
                return;
            }
            if (r.path.equals("/mscs/register/")) {
                screens.put(me, obj("deviceID", me, "deviceName", b.optString("deviceName"),
                        "deviceType", b.optString("deviceType"), "customerID", session.customerId));
                inbox.putIfAbsent(me, new ArrayDeque<>());
                tellOthers(me, session.customerId);
                reply = new JSONObject();
            } else if (r.path.equals("/mscs/unregister/")) {
                screens.remove(me);
                inbox.remove(me);
                tellOthers(me, session.customerId);
                reply = new JSONObject();
            } else if (r.path.equals("/mscs/list/")) {
                JSONArray list = new JSONArray();
                for (JSONObject d : screens.values()) {
                    if (!d.optString("deviceID").equals(me) && d.optString("customerID").equals(session.customerId)) {
                        list.put(obj("deviceID", d.optString("deviceID"), "deviceName", d.optString("deviceName"),
                                "deviceType", d.optString("deviceType")));
                    }
                }
                reply = obj("deviceIDList", list);
            } else if (r.path.equals("/mscs/write/")) {
                Deque<JSONObject> to = inbox.get(b.optString("receiverDeviceID"));
                if (to == null) {
                    r.error(404, 404, "Receiver not registered");
                    return;
                }
                to.add(obj("code", 200, "type", "command", "payload", b.optString("payload"), "serviceId", ""));
                screens.notifyAll();
                reply = new JSONObject();
            } else if (!r.path.equals("/mscs/read/")) {
                r.error(404, 404, "No such endpoint: " + r.path);
                return;
            } else {
                Deque<JSONObject> mine = inbox.get(me);
                long until = System.currentTimeMillis() + READ_WAIT_MILLIS;
                while (mine != null && mine.isEmpty() && System.currentTimeMillis() < until) {
                    try {
                        screens.wait(until - System.currentTimeMillis());
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    mine = inbox.get(me);
                }
                if (mine == null) {
                    r.error(404, 404, "Device not registered");
                    return;
                }
                if (!mine.isEmpty()) {
                    reply = obj("payloadList", new JSONArray(new ArrayList<>(mine)));
                    mine.clear();
                }
            }
        }
        if (reply == null) {
            r.text(200, "application/json", "");
        } else {
            r.json(200, reply);
        }
    }

    /** Code 350 tells the customer's other screens that the device list changed. */
    int sendToScreens(String customerId, String type, String payload) {
        int sent = 0;
        synchronized (screens) {
            for (JSONObject d : screens.values()) {
                if (d.optString("customerID").equals(customerId)) {
                    inbox.get(d.optString("deviceID")).add(obj("code", 200, "type", type, "payload", payload, "serviceId", ""));
                    sent++;
                }
            }
            screens.notifyAll();
        }
        return sent;
    }

    void addScreen(String customerId, String deviceId, String deviceType) {
        synchronized (screens) {
            screens.put(deviceId, obj("deviceID", deviceId, "deviceName", deviceId, "deviceType", deviceType, "customerID", customerId));
            inbox.put(deviceId, new ArrayDeque<>());
            tellOthers(deviceId, customerId);
        }
    }

    List<JSONObject> screenMessages(String deviceId) {
        synchronized (screens) {
            return new ArrayList<>(inbox.get(deviceId));
        }
    }

    private void tellOthers(String me, String customerId) {
        for (JSONObject d : screens.values()) {
            if (!d.optString("deviceID").equals(me) && d.optString("customerID").equals(customerId)) {
                inbox.get(d.optString("deviceID")).add(obj("code", 350, "type", "devices", "payload", ""));
            }
        }
        screens.notifyAll();
    }

    // --- images ------------------------------------------------------------------------------

    /** A solid PNG; the colour comes from the item id, the size from the h/w path segments. */
    static byte[] png(String path) throws IOException {
        String[] seg = path.split("/");
        int h = 32;
        int w = 32;
        String item = path;
        for (int i = 1; i + 1 < seg.length; i++) {
            if (seg[i].matches("\\d+") && seg[i + 1].matches("\\d+")) {
                h = Math.max(1, Math.min(640, Integer.parseInt(seg[i])));
                w = Math.max(1, Math.min(640, Integer.parseInt(seg[i + 1])));
                item = seg[i - 1];
                break;
            }
        }
        int rgb = item.hashCode() | 0x404040;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * w];
            for (int x = 0; x < w; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put(new byte[3]).array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
