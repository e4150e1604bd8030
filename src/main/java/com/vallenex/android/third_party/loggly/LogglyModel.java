/*
 * Builds one error report as a JSON object through the forMinerva factory, the only way to create
 * one since the constructor is private. Null fields are left out rather than written. Session and
 * content fields are added only when those objects are given. toJson hands out the live object, so
 * later changes by a caller show in the report.
 */
package com.vallenex.android.third_party.loggly;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;

import org.json.JSONException;
import org.json.JSONObject;

/** One error report: what failed where, for which customer, device and content. */
public class LogglyModel {
    private final JSONObject json = new JSONObject();

    private LogglyModel() {
    }

    /**
     * A report of the app ("minerva" component).
     * @param code the HTTP or error code
     * @param component the part that failed (PRM, ANALYTICS, EDGE…)
     * @param priority HIGH or LOW
     */
    public static LogglyModel forMinerva(SessionDataManager sessionData, String tag, CommonInfo content, String code,
                                         String component, String priority, String url, String exceptionType) {
        LogglyModel model = new LogglyModel();
        // Milliseconds since the epoch at the moment the report is built.
        model.put("timestamp", System.currentTimeMillis());
        model.put("source", tag);
        model.put("code", code);
        model.put("component", component);
        model.put("priority", priority);
        model.put("url", url);
        model.put("exceptionType", exceptionType);
        if (sessionData != null) {
            model.put("customerId", sessionData.getCustomerId());
            model.put("accountId", sessionData.getAccountId());
            model.put("deviceId", sessionData.getDeviceId());
        }
        if (content != null) {
            model.put("contentId", content.getContentId());
            // String.valueOf turns a null type into the text "null", so this key is written even
            // when the type is missing.
            model.put("contentType", String.valueOf(content.getType()));
            model.put("title", content.getTitle());
        }
        return model;
    }

    private void put(String key, Object value) {
        try {
            // Null values are skipped, so a missing field is absent from the JSON rather than
            // present as null.
            if (value != null) {
                json.put(key, value);
            }
        } catch (JSONException ignored) {
            // only non-finite numbers are refused
        }
    }

    public JSONObject toJson() {
        return json;
    }
}
