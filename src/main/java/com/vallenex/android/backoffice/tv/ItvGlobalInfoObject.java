/*
 * Fetches the operator's global key/value settings through an ASQ query and keeps them in a map.
 * Reads and reloads lock the map, so lookups on other threads see either the old set or the new
 * one.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.backoffice.AsqDataCollector;

import java.util.HashMap;
import java.util.Map;

/** The operator's global settings from the ASQ query "GetGlobalInfo"; each row is |key|value. */
public class ItvGlobalInfoObject {

    public static final String GLOBAL_INFO_ASQ_ID = "GetGlobalInfo";

    private final Map<String, String> values = new HashMap<>();

    /** Loads the settings; false when the query failed. */
    public boolean invokeAsq() {
        AsqDataCollector collector = new AsqDataCollector();
        collector.invokeAsqRequest(GLOBAL_INFO_ASQ_ID, null);
        // On failure the method returns before clearing, so the values from the last successful
        // load stay in place.
        if (!collector.isAsqStatus()) {
            return false;
        }
        synchronized (values) {
            values.clear();
            for (int i = 0; i < collector.getNumDataRows(); i++) {
                String[] row = collector.getParsedRowData(i);
                // Rows with fewer than two fields are dropped, and for a repeated key the last row
                // wins.
                if (row.length >= 2) {
                    values.put(row[0], row[1]);
                }
            }
        }
        return true;
    }

    public String getValue(String key) {
        synchronized (values) {
            // Returns null for a key the last load didn't contain, or before any load has
            // succeeded.
            return values.get(key);
        }
    }
}
