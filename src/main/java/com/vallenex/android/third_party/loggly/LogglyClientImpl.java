/*
 * Sends error reports to a log collection endpoint built from a base URL and a tag. The
 * constructor makes the base URL end with a slash. send posts the model's JSON on the bus's
 * network pipeline, and isOwnUrl uses the same base to recognise the endpoint's own requests.
 */
package com.vallenex.android.third_party.loggly;

import android.text.TextUtils;

import com.vallenex.android.Bus;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts each report as JSON to {url}tag/{tag}/ on the network pipeline. With no URL configured
 * nothing is sent.
 */
public class LogglyClientImpl implements LogglyClient {
    private static final String TAG = LogglyClientImpl.class.getSimpleName();

    private final String url;
    private final String tag;
    private final Bus bus;

    public LogglyClientImpl(String url, String tag, Bus bus) {
        // Adds the trailing slash the request path relies on: a base of "x" becomes "x/", so
        // reports go to "x/tag/<tag>/". A null or empty URL stays as given, and send then does
        // nothing.
        this.url = url == null || url.isEmpty() || url.endsWith("/") ? url : url + "/";
        this.tag = tag;
        this.bus = bus;
    }

    @Override
    public void send(final LogglyModel model) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        bus.network.makePromise(() -> {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            Communicator.HttpResponse response = bus.http.post(new URL(url + "tag/" + tag + "/"), headers,
                    model.toJson().toString());
            response.read();
            // Only the status family is checked: 204 / 100 = 2 passes quietly, while 404 / 100 = 4
            // is logged; the report is not retried.
            if (response.code / 100 != 2) {
                ItvLog.w(TAG, "Log collection answered " + response.code);
            }
            return Promise.<Void>forValue(null);
        }).poke();
    }

    @Override
    public boolean isOwnUrl(String other) {
        // A null URL is never the service's own.
        return !TextUtils.isEmpty(url) && other != null && other.startsWith(url);
    }
}
