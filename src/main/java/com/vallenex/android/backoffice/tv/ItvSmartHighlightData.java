/*
 * Reads one JSON object into fields that are set once. Text fields come from optString. The three
 * item lists keep the raw JSON objects, and the team objects are turned into Team values with a
 * TeamType. A missing array gives an empty list, and a missing text key gives an empty string, so
 * no field is left null.
 */
package com.vallenex.android.backoffice.tv;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The smart highlights of a sports programme: its game recap clips, plays and players (kept as the
 * service sends them), the teams, and the pictures shown with them.
 */
public class ItvSmartHighlightData {

    public enum TeamType {
        HOME,
        AWAY,
        OTHER;

        /**
         * Compares against each constant name, ignoring case, so "home" or "Away" match. A missing
         * "type" or an unknown value such as "visitor" falls through to OTHER, so the result is
         * never null.
         */
        static TeamType parse(String value) {
            for (TeamType type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return OTHER;
        }
    }

    public static class Team {
        public final String id;
        public final String name;
        /** URL template of the logo, with "{$width}" for the width wanted */
        public final String logo;
        public final TeamType teamType;

        /**
         * Uses optString throughout, so missing keys become empty text rather than null.
         */
        Team(JSONObject json) {
            id = json.optString("id");
            name = json.optString("name");
            logo = json.optString("logo");
            teamType = TeamType.parse(json.optString("type"));
        }
    }

    public final String title;
    public final String posterHorizontal;
    public final String sportWatermark;
    public final List<JSONObject> gameRecapItems;
    public final List<JSONObject> playsItems;
    public final List<JSONObject> playersItems;
    public final List<Team> teams;

    public ItvSmartHighlightData(JSONObject json) {
        title = json.optString("title");
        posterHorizontal = json.optString("posterHorizontal");
        sportWatermark = json.optString("sportWatermark");
        // These three lists are plain ArrayLists that callers can change. Only teams is wrapped as
        // unmodifiable.
        gameRecapItems = objects(json.optJSONArray("gameRecap"));
        playsItems = objects(json.optJSONArray("plays"));
        playersItems = objects(json.optJSONArray("players"));
        List<Team> parsedTeams = new ArrayList<>();
        for (JSONObject team : objects(json.optJSONArray("teams"))) {
            parsedTeams.add(new Team(team));
        }
        teams = Collections.unmodifiableList(parsedTeams);
    }

    /**
     * A null array gives an empty list. Entries that are not objects are skipped, so [{a}, 3, {b}]
     * gives two items and later positions shift down.
     */
    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
