/*
 * Backend stand-in, content part: the root list, channels and their schedule (made relative to
 * the server's start), VOD categories, movies, series, seasons and episodes, details, bulk,
 * search, VOD filters, similar titles, binge-next, ratings, bookmarks, favourites, purchases and
 * PPV (billing: refused until the test sets paid), the ASQ text queries, and the navigation
 * configuration (nav panel, pages, stripes, apps, settings, quality levels).
 */
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubs.backend.BackendServer.SERVICE;
import static stubs.backend.BackendServer.contents;
import static stubs.backend.BackendServer.list;
import static stubs.backend.BackendServer.obj;
import static stubs.backend.BackendServer.page;

class ContentApi {
    private static final String API = SERVICE + "/api";
    private static final long MIN = TimeUnit.MINUTES.toMillis(1);
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    private final BackendServer s;
    /** Every item by contentId. */
    final Map<String, JSONObject> byId = new HashMap<>();
    final List<JSONObject> channels = new ArrayList<>();
    /** Channel contentId to its programs, in time order. */
    final Map<String, List<JSONObject>> schedule = new LinkedHashMap<>();
    final List<JSONObject> programs = new ArrayList<>();
    /** Movies, series and episodes: what VOD search and filters look at. */
    private final List<JSONObject> vodTitles = new ArrayList<>();
    private final List<JSONObject> episodes = new ArrayList<>();
    private final List<JSONObject> categories = new ArrayList<>();
    /** A VOD series' seasons and a season's episodes, by the parent's contentId. */
    private final Map<String, List<JSONObject>> children = new HashMap<>();
    /** Account to contentId to {position, watched}. */
    final Map<String, Map<String, int[]>> bookmarks = new HashMap<>();
    /** Account to label to contentIds. */
    private final Map<String, Map<String, Set<String>>> favourites = new HashMap<>();
    /** contentId to purchase {rentId, dueDate, content, airDatetime, share, channelId, duration}. */
    final Map<String, JSONObject> purchases = new LinkedHashMap<>();

    ContentApi(BackendServer s) throws JSONException {
        this.s = s;
        buildChannels();
        buildVod();
    }

    // --- data ----------------------------------------------------------------------------

    static JSONObject images(String id, String... usages) {
        JSONArray list = new JSONArray();
        for (String usage : usages) {
            list.put(obj("URLprefix", "{base}/images/" + id, "URLsuffix", usage.toLowerCase(), "format", "png",
                    "imageSource", "DIRECT", "usage", usage));
        }
        return obj("image", list);
    }

    static JSONObject stream(String id) {
        return obj("resource", new JSONArray().put(obj("protocol", "HLS", "url", "{base}/streams/" + id + ".m3u8", "encryption", "None")));
    }

    private void buildChannels() throws JSONException {
        // on quarter hours, as an operator's guide has them: what is on air at the start began 12 to 27
        // minutes before it, so the guide's moves (RIGHT steps half an hour from now) are the same at any
        // minute for the minutes a test takes
        long anchor = s.startTime - 12 * MIN;
        long from = anchor - anchor % (15 * MIN) - 24 * HOUR;
        long to = from + 72 * HOUR;
        Map<String, Integer> episodeNumbers = new HashMap<>();
        for (JSONObject c : list(s.data.optJSONArray("channels"))) {
            JSONObject ch = s.copy(c);
            JSONArray templates = (JSONArray) ch.remove("programs");
            String id = ch.getString("contentId");
            ch.put("contentType", "TV_CHANNEL");
            ch.put("uri", "/api/content/item/tv_channel/" + id);
            ch.put("children", "/api/content/list/tv_channel/" + id);
            ch.put("images", images(id, "CH_LOGO", "DETAILS", "S_DESC"));
            ch.put("thumbnail", "{base}/images/" + id + "/100/100/0/0/ch_logo.png");
            ch.put("playbackResources", stream(id));
            channels.add(ch);
            byId.put(id, ch);
            List<JSONObject> progs = new ArrayList<>();
            int i = 0;
            for (long t = from; t < to; i++) {
                JSONObject tpl = templates.getJSONObject(i % templates.length());
                long end = t + tpl.getLong("duration") * MIN;
                JSONObject p = s.copy(tpl);
                String pid = id + "-" + t / MIN;
                p.put("contentType", "TV_SCHEDULE");
                p.put("contentId", pid);
                p.put("programId", "pg-" + id + "-" + i % templates.length());
                p.put("uri", "/api/content/item/tv_schedule/" + pid);
                p.put("channelId", ch.getInt("channelId"));
                p.put("channelNumber", ch.getString("channelNumber"));
                p.put("channelType", ch.getString("channelType"));
                p.put("startDateTime", t);
                p.put("endDateTime", end);
                p.put("duration", tpl.getLong("duration") * 60);
                for (String flag : new String[]{"catchupTv", "restartTV", "pauseTV", "ndvrAllowed", "hd"}) {
                    p.put(flag, ch.optBoolean(flag));
                }
                p.put("catchupTvExpire", end + 7 * 24 * HOUR);
                p.put("showType", "LIVE");
                p.put("parentalLevel", tpl.optString("parentalLevel", ch.optString("parentalLevel")));
                p.put("images", images(pid, "DETAILS", "BROWSE"));
                p.put("playbackResources", stream(pid));
                String kind = p.has("seriesId") ? "EPISODE" : p.has("releasedYear") ? "MOVIE" : "SHOW";
                p.put("metadata", obj("contentType", kind, "uri", "/api/content/item/" + kind.toLowerCase() + "/" + p.getString("programId")));
                if (p.has("seriesId")) {
                    String series = p.getString("seriesId");
                    // six episodes, aired in turn, so each episode has several airings
                    int n = (episodeNumbers.merge(series, 1, Integer::sum) - 1) % 6 + 1;
                    p.put("episodic", true);
                    p.put("episodeNumber", n);
                    p.put("episodeTitle", "Episode " + n);
                    p.put("programId", "pg-" + series + "-" + n);
                    p.put("seasonId", series + "-" + p.getInt("seasonNumber"));
                    p.put("seriesUri", "/api/content/item/series/" + series);
                    p.put("seasonUri", "/api/content/item/season/" + series + "-" + p.getInt("seasonNumber"));
                    // no "season" item: the app reads one as the whole season (title, episodes); from seasonUri it fetches it
                    // the episode of this airing: its main source is the airing (the details take its channel and start)
                    p.put("metadata", obj("contentType", "EPISODE", "uri", "/api/content/item/episode/" + p.getString("programId"),
                            "mainSource", obj("contentType", "TV_SCHEDULE", "contentId", pid, "title", p.getString("title"),
                                    "channelId", ch.getInt("channelId"), "startDateTime", t, "endDateTime", end)));
                }
                progs.add(p);
                programs.add(p);
                byId.put(pid, p);
                t = end;
            }
            schedule.put(id, progs);
        }
        programs.sort(Comparator.comparingLong(p -> p.optLong("startDateTime")));
    }

    private void buildVod() throws JSONException {
        JSONObject vod = s.data.getJSONObject("vod");
        for (JSONObject m : list(vod.optJSONArray("movies"))) {
            JSONObject o = asset(s.copy(m), "/api/content/item/movie/");
            if (o.optBoolean("trailer")) {
                String tid = "t-" + o.getString("contentId");
                o.put("trailer", "/api/content/item/trailer/" + tid);
                byId.put(tid, obj("contentType", "TRAILER", "contentId", tid, "title", "Trailer: " + o.getString("title"),
                        "uri", "/api/content/item/trailer/" + tid, "duration", 120, "playbackResources", stream(tid)));
            }
            vodTitles.add(o);
        }
        for (JSONObject sr : list(vod.optJSONArray("series"))) {
            JSONObject series = s.copy(sr);
            JSONArray seasons = (JSONArray) series.remove("seasons");
            String sid = series.getString("contentId");
            series.put("contentType", "VOD_SERIES");
            series.put("uri", "/api/content/item/vod_series/" + sid);
            series.put("children", "/api/content/list/vod_series/" + sid);
            series.put("images", images(sid, "DETAILS", "BROWSE", "S_DESC"));
            series.put("suggestedSeasonIdx", 0);
            JSONArray seasonList = new JSONArray();
            for (JSONObject se : list(seasons)) {
                int n = se.getInt("seasonNumber");
                String seid = sid + "-" + n;
                JSONObject season = obj("contentType", "VOD_SEASON", "contentId", seid, "title", "Season " + n,
                        "seasonNumber", n, "uri", "/api/content/item/vod_season/" + seid,
                        "children", "/api/content/list/vod_season/" + seid, "seriesUri", series.getString("uri"),
                        "suggestedEpisodeIdx", 0,
                        "images", images(seid, "DETAILS", "BROWSE"));
                JSONArray eps = new JSONArray();
                JSONArray titles = se.getJSONArray("episodes");
                for (int e = 0; e < titles.length(); e++) {
                    JSONObject ep = obj("contentId", seid + "-" + (e + 1), "title", series.getString("title"),
                            "seriesTitle", series.getString("title"),
                            "episodeTitle", titles.getString(e), "episodeNumber", e + 1, "seasonNumber", n,
                            "seriesId", sid, "seasonId", seid, "seriesUri", series.getString("uri"),
                            "seasonUri", season.getString("uri"), "description", series.optString("description"),
                            "duration", 45, "price", 0, "parentalLevel", series.optString("parentalLevel"),
                            "filters", series.optJSONArray("filters"));
                    asset(ep, "/api/content/item/vod/");
                    eps.put(ep);
                    episodes.add(ep);
                }
                children.put(seid, list(eps));
                seasonList.put(season);
                byId.put(seid, season);
            }
            children.put(sid, list(seasonList));
            byId.put(sid, series);
            vodTitles.add(series);
        }
        for (JSONObject c : list(vod.optJSONArray("categories"))) {
            JSONObject cat = s.copy(c);
            String cid = cat.getString("contentId");
            cat.put("contentType", "CATEGORY");
            cat.put("uri", "/api/content/item/category/" + cid);
            cat.put("children", "/api/content/list/category/" + cid);
            cat.put("images", images(cid, "DETAILS"));
            categories.add(cat);
            byId.put(cid, cat);
        }
    }

    private JSONObject asset(JSONObject o, String uriPrefix) throws JSONException {
        String id = o.getString("contentId");
        o.put("contentType", "ASSET");
        o.put("uri", uriPrefix + id);
        o.put("duration", o.optInt("duration") * 60);
        o.put("endCreditsDuration", 60);
        o.put("subscribed", o.optDouble("price", 0) == 0);
        JSONArray genres = new JSONArray();
        for (String f : toStrings(o.optJSONArray("filters"))) {
            String name = filterName(f);
            if (f.startsWith("1") && name != null) {
                genres.put(name);
            }
        }
        o.put("genres", genres);
        o.put("images", images(id, "DETAILS", "BROWSE", "S_DESC"));
        o.put("playbackResources", stream(id));
        o.put("protocol", "HLS"); // the asset's own protocol, which tells the app it can play here
        byId.put(id, o);
        return o;
    }

    // --- requests ------------------------------------------------------------------------

    boolean handle(BackendServer.Req r) throws IOException, JSONException {
        if (r.path.startsWith("/dataservices/servlet/clientQuery")) {
            asq(r);
            return true;
        }
        boolean config = r.path.startsWith("/epgcache/api/config/");
        if (!config && !r.path.startsWith(API + "/content") && !r.path.startsWith(API + "/user")) {
            return false;
        }
        BackendServer.Session session = s.session(r);
        if (session == null) {
            r.expired();
        } else if (config) {
            config(r);
        } else if (r.path.startsWith(API + "/user")) {
            user(r, session);
        } else if (r.path.startsWith(API + "/content/purchase") || r.path.startsWith(API + "/content/cancel")) {
            purchase(r, session);
        } else {
            browse(r, session);
        }
        return true;
    }

    private void browse(BackendServer.Req r, BackendServer.Session session) throws IOException, JSONException {
        String[] p;
        if (r.is("GET", API + "/content/list")) {
            JSONObject live = obj("contentType", "LIVE_TV", "contentId", "live_tv", "title", "Live TV",
                    "uri", "/api/content/list/live_tv", "children", "/api/content/list/live_tv",
                    "search", "/api/content/search/tv_schedule", "listBulk", "/api/content/list/bulk");
            JSONObject vod = obj("contentType", "VOD", "contentId", "vod", "title", "On Demand",
                    "uri", "/api/content/list/vod", "children", "/api/content/list/vod",
                    "search", "/api/content/search/vod", "listBulk", "/api/content/list/bulk");
            r.json(200, contents("content", List.of(live, vod)));
        } else if (r.is("GET", API + "/content/list/ratings")) {
            r.json(200, contents("content", list(s.data.optJSONArray("ratings"))));
        } else if (r.is("GET", API + "/content/list/live_tv") || r.path.startsWith(API + "/content/list/live_ppv")) {
            String types = r.param("channelTypes");
            boolean adult = "true".equals(r.param("showAdultContent"));
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject ch : channels) {
                if ((types == null || ("," + types + ",").toUpperCase().contains("," + ch.optString("channelType") + ","))
                        && (adult || !ch.optBoolean("adult"))) {
                    out.add(ch);
                }
            }
            r.json(200, contents("content", page(out, r)));
        } else if ((p = r.after(API + "/content/list/tv_channel")) != null || (p = r.after(API + "/content/list/tv_channel_ppv")) != null) {
            List<JSONObject> progs = p.length == 1 ? schedule.get(p[0]) : null;
            if (progs == null) {
                r.error(404, 404, "Unknown channel");
                return;
            }
            long from = r.longParam("dateFrom", Long.MIN_VALUE);
            long to = r.longParam("dateTo", Long.MAX_VALUE);
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject pr : progs) {
                if (pr.getLong("endDateTime") > from && pr.getLong("startDateTime") < to) {
                    out.add(personal(session, pr));
                }
            }
            r.json(200, contents("content", page(out, r)));
        } else if (r.is("GET", API + "/content/list/catchup_tv")) {
            long now = System.currentTimeMillis();
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject pr : programs) {
                if (pr.optBoolean("catchupTv") && pr.getLong("endDateTime") <= now && pr.getLong("catchupTvExpire") > now) {
                    out.add(pr);
                }
            }
            Collections.reverse(out);
            r.json(200, contents("content", page(out, r)));
        } else if (r.is("GET", API + "/content/list/continue_watching")) {
            List<JSONObject> out = new ArrayList<>();
            for (Map.Entry<String, int[]> b : bookmarks.getOrDefault(session.accountId, Map.of()).entrySet()) {
                JSONObject item = byId.get(b.getKey());
                if (item != null && b.getValue()[0] > 0 && b.getValue()[1] == 0 && "ASSET".equals(item.optString("contentType"))) {
                    out.add(personal(session, item));
                }
            }
            r.json(200, contents("content", page(out, r)));
        } else if (r.is("GET", API + "/content/list/vod")) {
            r.json(200, contents("content", page(categories, r)));
        } else if (((p = r.after(API + "/content/list/category")) != null || (p = r.after(API + "/content/list/vod_series")) != null
                || (p = r.after(API + "/content/list/vod_season")) != null) && p.length == 1 && byId.containsKey(p[0])) {
            r.json(200, contents("content", page(personal(session, childrenOf(byId.get(p[0]))), r)));
        } else if ((p = r.after(API + "/content/list/series")) != null && p.length == 1 && tvSeries(p[0]) != null) {
            r.json(200, contents("content", page(childrenOf(tvSeries(p[0])), r)));
        } else if (r.is("POST", API + "/content/list/bulk")) {
            JSONArray uris = r.json().getJSONObject("multibrowse").getJSONObject("urilist").getJSONArray("uri");
            List<JSONObject> out = new ArrayList<>();
            for (int i = 0; i < uris.length(); i++) {
                JSONObject item = item(session, uris.getString(i));
                if (item != null) {
                    out.add(item);
                }
            }
            r.json(200, contents("content", out));
        } else if ((p = r.after(API + "/content/item")) != null && p.length >= 2) {
            JSONObject item = item(session, "/api/content/item/" + p[0] + "/" + p[1]);
            if (item == null) {
                r.error(404, 404, "No such item: " + r.path);
            } else {
                // The app pages a parent (category, series, season) from its uri as well, so a
                // parent's details also carry the page of its children.
                JSONObject reply = obj("content", item);
                List<JSONObject> kids = childrenOf(item);
                if (kids != null) {
                    reply.put("contents", obj("content", new JSONArray(page(personal(session, kids), r)), "totalCount", kids.size()));
                }
                r.json(200, reply);
            }
        } else if (r.path.startsWith(API + "/content/search") || r.path.startsWith(API + "/content/searchPPV")) {
            search(r, session);
        } else if (r.is("GET", API + "/content/vod/filter")) {
            List<String> wanted = r.param("filters") == null || r.param("filters").isEmpty()
                    ? List.of() : List.of(r.param("filters").split(","));
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject t : vodTitles) {
                if (t.optJSONArray("filters") != null && List.of(toStrings(t.optJSONArray("filters"))).containsAll(wanted)) {
                    out.add(personal(session, t));
                }
            }
            JSONArray groups = new JSONArray();
            JSONArray active = new JSONArray();
            for (JSONObject group : list(s.data.getJSONObject("vod").getJSONArray("filterGroups"))) {
                JSONObject g = s.copy(group);
                for (JSONObject f : list(g.getJSONArray("filters"))) {
                    int count = 0;
                    for (JSONObject t : out) {
                        count += List.of(toStrings(t.optJSONArray("filters"))).contains(f.getString("id")) ? 1 : 0;
                    }
                    f.put("count", count);
                    if (wanted.contains(f.getString("id"))) {
                        active.put(obj("id", f.getString("id"), "name", f.getString("name")));
                    }
                }
                groups.put(g);
            }
            JSONObject result = obj("filterGroups", groups, "activeFilters", active,
                    "totalCount", out.size(), "contents", obj("content", new JSONArray(page(out, r))));
            r.json(200, obj("result", result));
        } else if (r.is("GET", API + "/content/similars") || r.is("GET", API + "/content/similarsPPV")) {
            JSONObject of = byId.get(r.param("contentID"));
            List<JSONObject> out = new ArrayList<>();
            if (of != null && of.optJSONArray("filters") != null) {
                String genre = of.getJSONArray("filters").getString(0);
                for (JSONObject t : vodTitles) {
                    if (t != of && List.of(toStrings(t.optJSONArray("filters"))).contains(genre)) {
                        out.add(personal(session, t));
                    }
                }
            }
            r.json(200, contents("content", page(out, r)));
        } else if (r.is("GET", API + "/content/bingeNext")) {
            JSONObject next = null;
            for (int i = 0; i + 1 < episodes.size(); i++) {
                if (episodes.get(i).getString("contentId").equals(r.param("contentId"))
                        && episodes.get(i + 1).getString("seriesId").equals(episodes.get(i).getString("seriesId"))) {
                    next = episodes.get(i + 1);
                }
            }
            r.json(200, obj("contents", next == null ? new JSONObject()
                    : obj("content", personal(session, next), "consecutive", true, "previousMissed", false)));
        } else {
            r.error(404, 404, "No such endpoint: " + r.method + " " + r.path);
        }
    }

    private List<JSONObject> childrenOf(JSONObject item) throws JSONException {
        String id = item.optString("contentId");
        switch (item.optString("contentType")) {
            case "CATEGORY":
                List<JSONObject> out = new ArrayList<>();
                for (String child : toStrings(item.getJSONArray("items"))) {
                    out.add(byId.get(child));
                }
                return out;
            case "VOD_SERIES":
            case "VOD_SEASON":
                return children.get(id);
            case "SEASON":
                return list(item.getJSONArray("episodes"));
            case "SERIES":
                List<JSONObject> airings = new ArrayList<>();
                for (JSONObject pr : programs) {
                    if (id.equals(pr.optString("seriesId"))) {
                        airings.add(pr);
                    }
                }
                return airings;
            default:
                return null;
        }
    }

    /** The item a uri names (any kind), with the purchase state of this customer. */
    JSONObject item(BackendServer.Session session, String uri) throws JSONException {
        String[] p = uri.replaceAll("\\?.*", "").split("/");
        String kind = p.length > 1 ? p[p.length - 2] : "";
        String id = p[p.length - 1];
        if (kind.equals("series")) {
            return tvSeries(id);
        }
        if (kind.equals("season")) {
            return tvSeason(id);
        }
        if (kind.equals("recording")) {
            return s.recordings.recordingItem(id);
        }
        if (kind.equals("page_item")) {
            // a purchase page of the navigation panel: what it sells and for how much
            for (JSONObject nav : list(s.data.getJSONObject("navPanel").getJSONArray("navItems"))) {
                JSONObject page = nav.getJSONObject("item").optJSONObject("page");
                if (page != null && page.getString("id").equals(id) && page.has("enableBuy")) {
                    return obj("contentId", id, "price", page.optDouble("purchasePrice", 0), "purchaseItems", page.getJSONArray("purchaseItems"));
                }
            }
        }
        if (kind.startsWith("episode") || kind.equals("show") || kind.equals("movie") && !byId.containsKey(id)) {
            return programDetails(kind.startsWith("episode") ? "EPISODE" : kind.toUpperCase(), id);
        }
        JSONObject item = byId.get(id);
        if (item == null && (kind.startsWith("tv_schedule") || kind.startsWith("ppv_event"))) {
            item = airing(id);
        }
        return item == null ? null : personal(session, item);
    }

    /** The running or next airing of a programId, else its last one. */
    private JSONObject airing(String programId) {
        JSONObject last = null;
        for (JSONObject pr : programs) {
            if (pr.optString("programId").equals(programId)) {
                last = pr;
                if (pr.optLong("endDateTime") > System.currentTimeMillis()) {
                    return pr;
                }
            }
        }
        return last;
    }

    /** A live episode, show or movie: its metadata and every airing of it (its sources). */
    private JSONObject programDetails(String contentType, String programId) throws JSONException {
        JSONArray sources = new JSONArray();
        JSONObject first = null;
        for (JSONObject pr : programs) {
            if (pr.optString("programId").equals(programId)) {
                first = first == null ? pr : first;
                sources.put(pr);
            }
        }
        if (first == null) {
            return null;
        }
        JSONObject o = obj("contentType", contentType, "contentId", programId, "uri",
                "/api/content/item/" + contentType.toLowerCase() + "/" + programId, "sources", sources);
        for (String key : new String[]{"title", "description", "images", "episodeTitle", "episodeNumber", "seasonNumber",
                "seriesId", "seasonId", "seriesUri", "seasonUri", "releasedYear", "parentalLevel"}) {
            if (first.has(key)) {
                o.put(key, first.get(key));
            }
        }
        return o;
    }

    private JSONObject tvSeries(String seriesId) throws JSONException {
        for (JSONObject pr : programs) {
            if (seriesId.equals(pr.optString("seriesId"))) {
                return obj("contentType", "SERIES", "contentId", seriesId, "seriesId", seriesId, "title", pr.getString("title"),
                        "description", pr.optString("description"), "uri", "/api/content/item/series/" + seriesId,
                        "children", "/api/content/list/series/" + seriesId, "images", images(seriesId, "DETAILS", "BROWSE"));
            }
        }
        return null;
    }

    /** A TV season: its episodes, each with the airings (sources) of that episode. */
    private JSONObject tvSeason(String seasonId) throws JSONException {
        Map<String, JSONObject> eps = new LinkedHashMap<>();
        JSONObject first = null;
        for (JSONObject pr : programs) {
            if (seasonId.equals(pr.optString("seasonId"))) {
                first = first == null ? pr : first;
                JSONObject ep = eps.computeIfAbsent(pr.getString("programId"), k -> obj("contentType", "EPISODE",
                        "contentId", k, "title", pr.optString("title"), "episodeTitle", pr.optString("episodeTitle"),
                        "episodeNumber", pr.optInt("episodeNumber"), "seasonNumber", pr.optInt("seasonNumber"),
                        "uri", "/api/content/item/episode/" + k, "sources", new JSONArray()));
                ep.getJSONArray("sources").put(pr);
            }
        }
        if (first == null) {
            return null;
        }
        for (JSONObject ep : eps.values()) {
            ep.put("mainSource", airing(ep.getString("contentId")));
        }
        return obj("contentType", "SEASON", "contentId", seasonId, "title", first.getString("title"), "description", first.optString("description"),
                "seriesId", first.getString("seriesId"), "seasonNumber", first.getInt("seasonNumber"),
                "uri", "/api/content/item/season/" + seasonId, "images", images(seasonId, "DETAILS"),
                "episodes", new JSONArray(new ArrayList<>(eps.values())));
    }

    private List<JSONObject> personal(BackendServer.Session session, List<JSONObject> items) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject item : items) {
            out.add(personal(session, item));
        }
        return out;
    }

    /** The item with this customer's purchase and this account's bookmark and favourite flag. */
    private JSONObject personal(BackendServer.Session session, JSONObject item) throws JSONException {
        JSONObject bought = purchases.get(item.optString("contentId"));
        int[] mark = bookmarks.getOrDefault(session.accountId, Map.of()).get(item.optString("contentId"));
        boolean favourite = false;
        for (Set<String> label : favourites.getOrDefault(session.accountId, Map.of()).values()) {
            favourite |= label.contains(item.optString("contentId"));
        }
        if (bought == null && mark == null && !favourite) {
            return item;
        }
        JSONObject o = s.copy(item);
        o.put("favorite", favourite);
        if (bought != null) {
            o.put("resource", obj("rentId", bought.getString("rentId"), "dueDate", bought.optLong("dueDate")));
            o.put("purchaseProofToken", "proof-" + bought.getString("rentId"));
        }
        if (mark != null) {
            o.put("bookmarkPosition", mark[0]);
            o.put("watched", mark[1] == 1);
        }
        return o;
    }

    private void search(BackendServer.Req r, BackendServer.Session session) throws IOException, JSONException {
        String text = r.param("searchText");
        String fields = r.param("fields");
        List<JSONObject> out = new ArrayList<>();
        if (r.path.endsWith("/vod")) {
            Set<JSONObject> seen = new LinkedHashSet<>();
            List<JSONObject> all = new ArrayList<>(vodTitles);
            all.addAll(episodes);
            for (JSONObject t : all) {
                if (found(t, text, fields)) {
                    seen.add("series".equals(r.param("groupBy")) && t.has("seriesId") ? byId.get(t.getString("seriesId")) : t);
                }
            }
            out.addAll(seen);
        } else if (r.path.endsWith("/tv_schedule")) {
            long from = r.longParam("dateFrom", System.currentTimeMillis());
            boolean catchup = "0".equals(r.param("ctvDateFrom"));
            for (JSONObject pr : programs) {
                boolean inTime = pr.getLong("endDateTime") > from || (catchup && pr.optBoolean("catchupTv"));
                if (inTime && found(pr, text, fields) && (r.path.contains("PPV") || !"PPV".equals(pr.optString("channelType")))) {
                    out.add(pr);
                }
            }
        } else if (r.path.endsWith("/customer_recording")) {
            for (JSONObject rec : s.recordings.recordingItems(session)) {
                if (found(rec, text, fields)) {
                    out.add(rec);
                }
            }
        }
        r.json(200, contents("content", page(out, r)));
    }

    private static boolean found(JSONObject item, String text, String fields) {
        if (fields == null || fields.isEmpty()) {
            return BackendServer.matches(item, text);
        }
        for (String f : fields.split(",")) {
            if (item.optString(f.trim()).toLowerCase().contains(text == null ? "" : text.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private String filterName(String id) throws JSONException {
        for (JSONObject group : list(s.data.getJSONObject("vod").getJSONArray("filterGroups"))) {
            for (JSONObject f : list(group.getJSONArray("filters"))) {
                if (f.getString("id").equals(id)) {
                    return f.getString("name");
                }
            }
        }
        return null;
    }

    private static String[] toStrings(JSONArray a) {
        String[] out = new String[a == null ? 0 : a.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = a.optString(i);
        }
        return out;
    }

    // --- bookmarks and favourites ----------------------------------------------------------

    private void user(BackendServer.Req r, BackendServer.Session session) throws IOException, JSONException {
        String[] p;
        Map<String, int[]> marks = bookmarks.computeIfAbsent(session.accountId, k -> new HashMap<>());
        Map<String, Set<String>> favs = favourites.computeIfAbsent(session.accountId, k -> new HashMap<>());
        if ((p = r.after(API + "/user/bookmark")) != null && p.length == 2 && r.method.equals("POST")) {
            marks.put(p[0], new int[]{Integer.parseInt(p[1]), "true".equals(r.param("isWatched")) ? 1 : 0});
            r.json(200, new JSONObject());
        } else if (p != null && p.length == 1 && r.method.equals("GET")) {
            int[] m = marks.get(p[0]);
            r.json(200, m == null ? new JSONObject() : obj("bookmark", obj("position", m[0], "isWatched", m[1] == 1)));
        } else if (r.is("POST", API + "/user/list/bookmarks/") || r.is("POST", API + "/user/list/bookmarks")) {
            JSONArray out = new JSONArray();
            for (JSONObject c : list(r.json().optJSONArray("contents"))) {
                int[] m = marks.get(c.optString("contentId"));
                if (m != null) {
                    out.put(obj("contentId", c.optString("contentId"), "bookmarkPosition", m[0]));
                }
            }
            r.json(200, obj("contents", out));
        } else if (r.is("GET", API + "/user/favorites/labels")) {
            r.json(200, obj("favorite", obj("label", s.data.getJSONArray("favoriteLabels"))));
        } else if ((p = r.after(API + "/user/favorites/labels")) != null && p.length >= 1) {
            Set<String> set = favs.computeIfAbsent(p[0], k -> new LinkedHashSet<>());
            if (r.method.equals("GET") && p.length == 1) {
                List<JSONObject> out = new ArrayList<>();
                for (String id : set) {
                    out.add(personal(session, byId.get(id)));
                }
                r.json(200, contents("favoriteContent", page(out, r)));
            } else if (r.method.equals("POST") && p.length == 3 && byId.containsKey(p[1])) {
                set.add(p[1]);
                r.json(200, new JSONObject());
            } else if (r.method.equals("DELETE") && p.length == 2 && set.remove(p[1])) {
                r.json(200, new JSONObject());
            } else {
                r.error(404, 404, "No such favourite");
            }
        } else {
            r.error(404, 404, "No such endpoint: " + r.method + " " + r.path);
        }
    }

    // --- purchases (billing) ------------------------------------------------------------------

    private void purchase(BackendServer.Req r, BackendServer.Session session) throws IOException, JSONException {
        String[] p;
        if (r.is("POST", API + "/content/purchase")) {
            JSONObject req = r.json().getJSONObject("purchase");
            JSONObject item = item(session, req.getString("content"));
            if (item == null) {
                r.error(404, 404, "No such item");
            } else if (!s.isPaid()) {
                r.error(402, 2002, "Payment refused");
            } else {
                long due = System.currentTimeMillis() + item.optInt("rentTime", 2880) * MIN;
                JSONObject bought = obj("rentId", s.nextId(""), "content", req.getString("content"), "dueDate", due,
                        "price", item.optDouble("price", 0));
                purchases.put(item.getString("contentId"), bought);
                // a bought channel package is subscribed from now on
                for (JSONObject pack : list(item.optJSONArray("purchaseItems"))) {
                    if (pack.optString("type").replace(" ", "").equals("ChannelPackage")) {
                        s.data.getJSONObject("customer").getJSONArray("subscribedChannelPackages").put(obj("id", pack.getString("id"), "name", pack.getString("id")));
                    }
                }
                r.json(200, obj("purchaseResult", bought));
            }
        } else if ((p = r.after(API + "/content/purchasePPV")) != null && p.length == 1) {
            JSONObject program = airing(p[0]);
            int ppvCount = 0;
            for (JSONObject b : purchases.values()) {
                ppvCount += b.has("airDatetime") ? 1 : 0;
            }
            if (program == null) {
                r.error(404, 404, "No such event");
            } else if (!s.isPaid()) {
                r.error(402, 2002, "Payment refused");
            } else if (ppvCount >= s.data.getJSONObject("customer").optInt("ppvPurchaseLimit", Integer.MAX_VALUE)) {
                r.error(409, 2003, "PPV purchase limit reached");
            } else {
                JSONObject bought = obj("rentId", Long.parseLong(s.nextId("")), "content", xml(r.body, "content"),
                        "airDatetime", program.getLong("startDateTime") / 1000, "share", "true".equals(xml(r.body, "share")),
                        "channelId", program.getInt("channelId"), "duration", program.getLong("duration"),
                        "dueDate", program.getLong("endDateTime"));
                purchases.put(program.getString("contentId"), bought);
                r.json(200, obj("ppvPurchase", bought));
            }
        } else if (r.is("POST", API + "/content/cancel")) {
            String rentId = xml(r.body, "rentId");
            boolean removed = purchases.values().removeIf(b -> b.optString("rentId").equals(rentId));
            if (removed) {
                r.json(200, obj("cancelResult", obj("rentId", rentId)));
            } else {
                r.error(404, 404, "No such purchase");
            }
        } else {
            r.error(404, 404, "No such endpoint: " + r.path);
        }
    }

    private static String xml(String body, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    // --- ASQ text queries ---------------------------------------------------------------------

    private void asq(BackendServer.Req r) throws IOException, JSONException {
        String action = r.query.getOrDefault("action", "");
        List<String> rows = new ArrayList<>();
        if (action.equals("GetChannelRecords")) {
            for (JSONObject ch : channels) {
                String[] f = new String[25];
                java.util.Arrays.fill(f, "");
                f[0] = ch.getString("contentId");
                f[1] = ch.getString("channelType");
                f[2] = ch.getString("title");
                f[3] = ch.getString("channelNumber");
                f[5] = ch.optString("previewMinutes");
                f[6] = ch.optString("impulseBuyMinutes");
                f[7] = ch.optString("previewMode");
                f[24] = String.valueOf(ch.getInt("channelId"));
                rows.add(String.join("|", f));
            }
        } else if (action.equals("GetGlobalInfo")) {
            JSONObject info = s.data.getJSONObject("globalInfo");
            for (String key : toStrings(info.names())) {
                rows.add(key + "|" + info.getString(key));
            }
        } else if (action.equals("GetPpvBoughtList")) {
            for (JSONObject b : purchases.values()) {
                if (b.has("airDatetime")) {
                    rows.add(String.join("|", b.optString("channelId"), b.optString("airDatetime"), "0",
                            b.optString("duration"), b.optString("rentId"), b.optString("content"), b.optString("share")));
                }
            }
        }
        StringBuilder out = new StringBuilder("<" + action + ">\nversion=1\nstatus=pass"
                + "\nresults=" + rows.size() + "\ncolumns=" + (rows.isEmpty() ? 0 : rows.get(0).split("\\|").length)
                + "\nrows=" + rows.size() + "\nsize=" + rows.size() + "\n#data\n");
        for (int i = 0; i < rows.size(); i++) {
            out.append(i).append('|').append(rows.get(i)).append('\n');
        }
        r.text(200, "text/plain; charset=UTF-8", out.toString());
    }

    // --- navigation configuration -------------------------------------------------------------

    private void config(BackendServer.Req r) throws IOException, JSONException {
        String[] p = r.after("/epgcache/api/config");
        if (p.length >= 4 && p[0].equals("stripes") && p[2].equals("nav_panel_all")) {
            JSONObject nav = s.copy(s.data.getJSONObject("navPanel"));
            JSONArray searchPages = new JSONArray();
            for (JSONObject pg : list(s.data.getJSONArray("pages"))) {
                if (pg.optString("type").equals("Search")) {
                    searchPages.put(obj("page", navPage(pg)));
                }
            }
            nav.put("pages", searchPages);
            r.json(200, obj("content", obj("navPanel", nav)));
        } else if (p.length >= 4 && p[0].equals("stripes") && p[2].equals("page_item")) {
            JSONArray pages = new JSONArray();
            for (JSONObject pg : list(s.data.getJSONArray("pages"))) {
                pages.put(navPage(pg));
            }
            r.json(200, obj("content", obj("pages", pages)));
        } else if (p.length >= 4 && p[0].equals("stripes") && p[2].equals("stripe_item") && stripe(p[3]) != null) {
            r.json(200, obj("content", obj("stripe", stripe(p[3]))));
        } else if (p.length >= 1 && p[0].equals("extapps")) {
            r.json(200, s.data.getJSONObject("extapps"));
        } else if (p.length >= 1 && p[0].equals("thinkstuff_base")) {
            r.text(200, "text/plain; charset=UTF-8", s.data.getString("thinkstuff"));
        } else if (p.length >= 1 && p[0].equals("quality_levels")) {
            r.json(200, obj("levels", obj("level", s.data.getJSONArray("qualityLevels"))));
        } else {
            r.error(404, 404, "No such configuration: " + r.path);
        }
    }

    private JSONObject navPage(JSONObject pg) throws JSONException {
        JSONObject out = s.copy(pg);
        JSONArray stripes = new JSONArray();
        for (String id : toStrings((JSONArray) out.remove("stripeIds"))) {
            stripes.put(obj("stripe", stripe(id)));
        }
        out.put("stripes", stripes);
        return out;
    }

    /** The full stripe shape Stripe.parseStripe reads, from the short entry of the data file. */
    private JSONObject stripe(String id) throws JSONException {
        for (JSONObject st : list(s.data.getJSONArray("stripes"))) {
            if (st.getString("id").equals(id)) {
                JSONObject source = obj("sourceType", st.getString("sourceType"), "uri", st.optString("uri"),
                        "filters", st.optString("filters"));
                JSONObject conf = obj("orientation", st.optString("orientation"), "posterScaling", "", "maxItems", 20,
                        "showAll", "On", "stripeTitle", "On", "rowHeader", "On", "contentInfo", "On Selected", "progressBar", "",
                        "contentTitle", "", "onClick", "Detailed Page");
                JSONObject style = obj("styleType", "default", "configuration", new JSONArray().put(conf));
                if (st.has("otags")) {
                    style.put("imageTags", obj("otags", st.getString("otags")));
                }
                return obj("id", id, "contentType", st.getString("contentType"),
                        "titles", new JSONArray().put(obj("language", "en", "title", st.getString("title"))),
                        "stripeTarget", "grid_of_posters", "showAdvertisement", false,
                        "style", style,
                        "sourceInfo", source);
            }
        }
        return null;
    }
}
