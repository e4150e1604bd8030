package stubs.backend;

import org.json.JSONObject;

/** Lets a test change the stand-in's data (it lives in the stand-in's package to reach it). */
public final class BackendData {
    private BackendData() {
    }

    public static JSONObject of(BackendServer server) {
        return server.data;
    }

    /** The stand-in's programmes on all channels, in their schedule's order. */
    public static java.util.List<JSONObject> programs(BackendServer server) {
        return server.content.programs;
    }

    /** The bookmark the stand-in keeps for this account's item: {position s, watched 1/0}, or null. */
    public static int[] bookmark(BackendServer server, String accountId, String contentId) {
        return server.content.bookmarks.getOrDefault(accountId, java.util.Map.of()).get(contentId);
    }
}
