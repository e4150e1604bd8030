/*
 * Backend stand-in, recordings part: the recording service (the session's rs endpoint with /rest
 * replaced by /v3, Basic auth of the main account's id and PIN plus X-Customer-ID), which keeps
 * schedules, their tasks and the recordings a task becomes once its programme has ended, with
 * the storage quota; and the edge's recording and schedule lists built on the same state.
 */
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static stubs.backend.BackendServer.SERVICE;
import static stubs.backend.BackendServer.contents;
import static stubs.backend.BackendServer.obj;
import static stubs.backend.BackendServer.page;

class RecordingsApi {
    private static final String RS = "/rs/v3";

    private final BackendServer s;
    private final Map<String, JSONObject> schedules = new LinkedHashMap<>();
    private final Map<String, JSONObject> tasks = new LinkedHashMap<>();
    private final Map<String, JSONObject> recordings = new LinkedHashMap<>();

    RecordingsApi(BackendServer s) {
        this.s = s;
    }

    boolean handle(BackendServer.Req r) throws IOException, JSONException {
        if (r.path.startsWith(RS + "/")) {
            JSONObject main = s.login.primary();
            String expected = main.optString("accountId") + ":" + main.optString("pin");
            if (!expected.equals(r.basicUser()) || !s.data.getJSONObject("customer").optString("id").equals(r.header("X-Customer-ID"))) {
                r.error(401, 1301, "Wrong account or PIN");
            } else {
                advance();
                service(r);
            }
            return true;
        }
        if (r.path.startsWith(SERVICE + "/api/recording") || r.path.startsWith(SERVICE + "/api/rec_schedules")) {
            BackendServer.Session session = s.session(r);
            if (session == null) {
                r.expired();
            } else {
                advance();
                edgeLists(r, session);
            }
            return true;
        }
        return false;
    }

    /** Tasks whose programme has ended become recordings; a running one is ONGOING. */
    private void advance() throws JSONException {
        long now = System.currentTimeMillis();
        for (JSONObject t : new ArrayList<>(tasks.values())) {
            JSONObject program = s.content.byId.get(t.getString("memorizedEpgId"));
            boolean disabled = "TASK_DISABLED".equals(t.getString("state"));
            if (program.getLong("endDateTime") <= now) {
                tasks.remove(t.getString("id"));
                if (!disabled) {
                    String id = s.nextId("rec-");
                    recordings.put(id, obj("id", id, "channelId", t.getInt("channelId"),
                            "programStartDateTime", t.getLong("startDateTime"), "startDateTime", t.getLong("startDateTime"),
                            "taskId", t.getString("taskId"), "status", "ASSET_FULL", "scheduleId", t.getString("scheduleId"),
                            "lockAsset", false, "memorizedEpgId", t.getString("memorizedEpgId"), "duration", t.getLong("duration"),
                            "resources", new JSONArray().put(obj("url", "{base}/streams/" + id + ".m3u8",
                                    "protocolInfo", "protocol=HLS;encryption=None", "padIn", 0, "padOut", 0,
                                    "startOffset", 0, "endOffset", 0))));
                }
            } else if (program.getLong("startDateTime") <= now && !disabled) {
                t.put("state", "ONGOING");
            }
        }
    }

    private long usedSeconds() {
        long used = 0;
        for (JSONObject o : recordings.values()) {
            used += o.optLong("duration");
        }
        for (JSONObject o : tasks.values()) {
            used += "TASK_DISABLED".equals(o.optString("state")) ? 0 : o.optLong("duration");
        }
        return used;
    }

    private void service(BackendServer.Req r) throws IOException, JSONException {
        String[] p;
        if (r.is("GET", RS + "/recordings/ndvr")) {
            r.json(200, new JSONArray(page(new ArrayList<>(recordings.values()), r)));
        } else if (r.is("GET", RS + "/rec_tasks/ndvr")) {
            r.json(200, new JSONArray(page(new ArrayList<>(tasks.values()), r)));
        } else if (r.is("GET", RS + "/rec_schedules/ndvr")) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject sch : schedules.values()) {
                out.add(scheduleWire(sch));
            }
            r.json(200, new JSONArray(page(out, r)));
        } else if (r.is("GET", RS + "/recordings/quota")) {
            long total = s.data.getJSONObject("quota").getLong("total");
            r.json(200, obj("total", total, "used", usedSeconds()));
        } else if (r.is("GET", RS + "/rec_schedules/status")) {
            r.json(200, obj("status", "OK", "schedules", schedules.size(), "tasks", tasks.size(), "recordings", recordings.size()));
        } else if (r.is("GET", RS + "/rec_schedules")) {
            JSONObject found = null;
            for (JSONObject sch : schedules.values()) {
                boolean program = r.param("programid") != null && r.param("programid").equals(sch.optString("programId"));
                boolean series = r.param("seriesid") != null && r.param("seriesid").equals(sch.optString("seriesId"));
                found = found == null && (program || series) ? sch : found;
            }
            if (found == null) {
                r.error(404, 404, "No schedule");
            } else {
                JSONObject wire = scheduleWire(found);
                List<JSONObject> list = BackendServer.list(wire.getJSONArray("recordingTasks"));
                String start = String.valueOf(r.param("startdatetime"));
                list.sort((a, b) -> Boolean.compare(!String.valueOf(a.optLong("startDateTime")).equals(start),
                        !String.valueOf(b.optLong("startDateTime")).equals(start)));
                wire.put("recordingTasks", new JSONArray(list));
                r.json(200, wire);
            }
        } else if (r.is("POST", RS + "/rec_schedules/ndvr")) {
            createSchedule(r, r.json());
        } else if ((p = r.after(RS + "/rec_schedules/ndvr")) != null && p.length == 3 && r.method.equals("PUT")) {
            JSONObject t = tasks.get(p[2]);
            if (t == null || !t.getString("scheduleId").equals(p[0])) {
                r.error(404, 404, "No such task");
            } else {
                t.put("state", "DISABLED".equals(r.json().optString("state")) ? "TASK_DISABLED" : "TASK_SCHEDULED");
                advance();
                r.json(200, t);
            }
        } else if ((p = r.after(RS + "/recordings/ndvr")) != null && p.length == 1 && r.method.equals("PUT")) {
            JSONObject rec = recordings.get(p[0]);
            if (rec == null) {
                r.error(404, 404, "No such recording");
            } else {
                rec.put("lockAsset", "true".equals(r.json().optString("lockAsset")));
                r.json(200, rec);
            }
        } else if ((p = r.after(RS + "/rec_schedules/ndvr")) != null && p.length == 1 && r.method.equals("DELETE")) {
            JSONObject sch = schedules.remove(p[0]);
            if (sch == null) {
                r.error(404, 404, "No such schedule");
            } else {
                String id = p[0];
                tasks.values().removeIf(t -> t.optString("scheduleId").equals(id));
                r.json(200, scheduleWire(sch));
            }
        } else if ((p = r.after(RS + "/rec_tasks/ndvr")) != null && p.length == 1 && r.method.equals("DELETE")) {
            JSONObject t = tasks.remove(p[0]);
            if (t == null) {
                r.error(404, 404, "No such task");
            } else {
                r.json(200, t);
            }
        } else if ((p = r.after(RS + "/recordings/ndvr")) != null && p.length == 1 && r.method.equals("DELETE")) {
            JSONObject rec = recordings.get(p[0]);
            if (rec == null) {
                r.error(404, 404, "No such recording");
            } else if (rec.optBoolean("lockAsset")) {
                r.error(409, 3002, "The recording is protected");
            } else {
                recordings.remove(p[0]);
                r.json(200, rec);
            }
        } else {
            r.error(404, 404, "No such endpoint: " + r.method + " " + r.path);
        }
    }

    private void createSchedule(BackendServer.Req r, JSONObject b) throws IOException, JSONException {
        String type = b.optString("type");
        List<JSONObject> airings = new ArrayList<>();
        long now = System.currentTimeMillis();
        if ("SINGLE_SCHEDULE".equals(type)) {
            JSONObject task = b.getJSONArray("recordingTasks").getJSONObject(0);
            for (JSONObject pr : s.content.programs) {
                if (pr.getInt("channelId") == task.optInt("channelId") && pr.getLong("startDateTime") == task.optLong("startDateTime")
                        || airings.isEmpty() && pr.getString("programId").equals(b.optString("programId")) && pr.getLong("endDateTime") > now) {
                    airings.clear();
                    airings.add(pr);
                }
            }
        } else if ("SERIES_SCHEDULE".equals(type)) {
            String channels = String.valueOf(b.optJSONArray("matchingChannelIds"));
            boolean firstRun = "FIRST_RUN".equals(b.optString("matchingEpisodeType"));
            List<String> seen = new ArrayList<>();
            for (JSONObject pr : s.content.programs) {
                if (b.optString("seriesId").equals(pr.optString("seriesId")) && pr.getLong("endDateTime") > now
                        && (!b.has("matchingChannelIds") || channels.contains(String.valueOf(pr.getInt("channelId"))))
                        && !(firstRun && seen.contains(pr.getString("programId")))) {
                    seen.add(pr.getString("programId"));
                    airings.add(pr);
                }
            }
        }
        long need = 0;
        for (JSONObject pr : airings) {
            need += pr.getLong("duration");
        }
        if (airings.isEmpty()) {
            r.error(400, 3000, "Nothing to record");
        } else if (!airings.get(0).optBoolean("ndvrAllowed")) {
            r.error(400, 3001, "Recording is not allowed on this channel");
        } else if (usedSeconds() + need > s.data.getJSONObject("quota").getLong("total")) {
            r.error(409, 3003, "Not enough storage");
        } else {
            String id = s.nextId("sch-");
            JSONObject first = airings.get(0);
            JSONObject sch = obj("id", id, "type", type, "programId", b.optString("programId", first.getString("programId")),
                    "seriesId", b.optString("seriesId", first.optString("seriesId")), "title", first.getString("title"),
                    "channelId", first.getInt("channelId"), "startDateTime", first.getLong("startDateTime"),
                    "persistedRecordings", b.optInt("persistedRecordings", 0),
                    "matchingEpisodeType", b.optString("matchingEpisodeType", "ALL"),
                    "matchingChannelIds", b.has("matchingChannelIds") ? b.getJSONArray("matchingChannelIds") : new JSONArray());
            schedules.put(id, sch);
            for (JSONObject pr : airings) {
                String tid = s.nextId("task-");
                tasks.put(tid, obj("id", tid, "scheduleId", id, "channelId", pr.getInt("channelId"),
                        "startDateTime", pr.getLong("startDateTime"), "duration", pr.getLong("duration"),
                        "taskId", tid + "@" + iso(pr.getLong("startDateTime")), "state", "TASK_SCHEDULED",
                        "memorizedEpgId", pr.getString("contentId"), "programId", pr.getString("programId")));
            }
            advance();
            r.json(200, scheduleWire(sch));
        }
    }

    private JSONObject scheduleWire(JSONObject sch) throws JSONException {
        JSONObject out = s.copy(sch);
        JSONArray list = new JSONArray();
        for (JSONObject t : tasks.values()) {
            if (t.getString("scheduleId").equals(sch.getString("id"))) {
                list.put(t);
            }
        }
        out.put("recordingTasks", list);
        return out;
    }

    private static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    // --- edge lists -----------------------------------------------------------------------

    /** Each recording as the edge lists it: its programme's metadata plus the recording's fields. */
    List<JSONObject> recordingItems(BackendServer.Session session) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject rec : recordings.values()) {
            out.add(recordingItem(rec));
        }
        return out;
    }

    private JSONObject recordingItem(JSONObject rec) throws JSONException {
        JSONObject item = s.copy(s.content.byId.get(rec.getString("memorizedEpgId")));
        item.put("programContentId", item.getString("contentId"));
        item.put("contentType", "SINGLE_RECORDING");
        item.put("contentId", rec.getString("id"));
        item.put("id", rec.getString("id"));
        item.put("uri", "/api/content/item/recording/" + rec.getString("id"));
        item.put("taskId", rec.getString("taskId"));
        item.put("scheduleId", rec.getString("scheduleId"));
        item.put("status", rec.getString("status"));
        item.put("lockAsset", rec.optBoolean("lockAsset"));
        item.put("memorizedEpgId", rec.getString("memorizedEpgId"));
        item.put("resources", rec.getJSONArray("resources"));
        return item;
    }

    /** A series' recordings as one SEASON_RECORDING; its uri answers both as details and as a list. */
    private JSONObject seasonRecording(String seriesId, List<JSONObject> items, boolean withRecordings) throws JSONException {
        JSONObject first = items.get(0);
        JSONObject o = obj("contentType", "SEASON_RECORDING", "contentId", seriesId, "seriesId", seriesId,
                "title", first.getString("title"), "seasonNumber", first.optInt("seasonNumber"), "suggestedEpisodeIdx", 0,
                "uri", "/api/recording/season/" + seriesId, "children", "/api/recording/season/" + seriesId,
                "images", first.getJSONObject("images"));
        if (withRecordings) {
            o.put("recordings", new JSONArray(items));
        }
        return o;
    }

    private List<JSONObject> ofSeries(List<JSONObject> all, String seriesId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject item : all) {
            if (seriesId.equals(item.optString("seriesId"))) {
                out.add(item);
            }
        }
        return out;
    }

    /** The recording with this id, or the first one made by the schedule with this id (what PRM is asked for). */
    JSONObject recordingItem(String id) throws JSONException {
        for (JSONObject rec : recordings.values()) {
            if (rec.getString("id").equals(id) || rec.getString("scheduleId").equals(id)) {
                JSONObject item = recordingItem(rec);
                if (item.has("seriesId")) {
                    item.put("parentSeason", seasonRecording(item.getString("seriesId"), List.of(item), false));
                }
                return item;
            }
        }
        return null;
    }

    private void edgeLists(BackendServer.Req r, BackendServer.Session session) throws IOException, JSONException {
        String[] p;
        List<JSONObject> all = recordingItems(session);
        List<JSONObject> out = new ArrayList<>();
        if (r.is("GET", SERVICE + "/api/recording/list/all") || r.is("GET", SERVICE + "/api/recording/list/single")) {
            for (JSONObject item : all) {
                if (r.path.endsWith("/all") || !item.has("seriesId")) {
                    out.add(item);
                }
            }
        } else if (r.is("GET", SERVICE + "/api/recording/list/season")) {
            Map<String, JSONObject> seasons = new LinkedHashMap<>();
            for (JSONObject item : all) {
                String sid = item.optString("seriesId");
                if (!sid.isEmpty() && !seasons.containsKey(sid)) {
                    seasons.put(sid, seasonRecording(sid, ofSeries(all, sid), false));
                }
            }
            out.addAll(seasons.values());
        } else if ((p = r.after(SERVICE + "/api/recording/season")) != null && p.length == 1) {
            List<JSONObject> items = ofSeries(all, p[0]);
            if (items.isEmpty()) {
                r.error(404, 404, "No recordings of this series");
            } else {
                JSONObject reply = contents("content", page(items, r));
                reply.put("content", seasonRecording(p[0], items, true));
                r.json(200, reply);
            }
            return;
        } else if (r.is("GET", SERVICE + "/api/rec_schedules/list/all")) {
            for (JSONObject sch : schedules.values()) {
                JSONObject program = null;
                for (JSONObject t : tasks.values()) {
                    program = program == null && t.getString("scheduleId").equals(sch.getString("id"))
                            ? s.content.byId.get(t.getString("memorizedEpgId")) : program;
                }
                if (program == null) {
                    continue; // all its airings are recorded: nothing left scheduled
                }
                JSONObject item = s.copy(program);
                item.put("contentType", sch.getString("type"));
                item.put("contentId", sch.getString("id"));
                item.put("scheduleId", sch.getString("id"));
                item.put("programId", sch.getString("programId"));
                item.put("seriesId", sch.getString("seriesId"));
                item.put("channelId", String.valueOf(sch.getInt("channelId")));
                item.put("title", sch.getString("title"));
                out.add(item);
            }
        } else if (r.is("POST", SERVICE + "/api/recording/list")) {
            JSONArray uuids = r.json().getJSONObject("recordings").getJSONArray("uuids");
            for (int i = 0; i < uuids.length(); i++) {
                JSONObject program = s.content.byId.get(uuids.getString(i));
                if (program != null) {
                    out.add(program);
                }
            }
            r.json(200, contents("content", out));
            return;
        } else {
            r.error(404, 404, "No such endpoint: " + r.method + " " + r.path);
            return;
        }
        r.json(200, contents("content", page(out, r)));
    }
}
