/*
 * Sends the edge login request as a form-encoded POST, using the transport inherited from
 * AbsUrlCommunicator under the "EDGE" name. login first clears every cookie held by the default
 * cookie handler, then joins the parameters into a body and passes it with the headers to post.
 * hashClass keys the instance as the EdgeCommunicator singleton.
 */
package com.vallenex.android.backoffice;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.offline.OfflineResponseCache;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of Communicator and EdgeCommunicator
 */
public class EdgeUrlCommunicator extends AbsUrlCommunicator implements EdgeCommunicator {

    private static final String TAG = "EdgeUrlCommunicator";

    /**
     * Creates a new instance on every call, without any caching.
     */
    public static EdgeUrlCommunicator instantiate(Context ctx, int cacheSize, OfflineResponseCache offline) {
        return new EdgeUrlCommunicator(ctx, cacheSize, offline);
    }

    public EdgeUrlCommunicator(Context ctx, int cacheSize, OfflineResponseCache offline) {
        super(ctx, cacheSize, offline, "EDGE");
    }

    @Override
    public Communicator.HttpResponse login(URL u, Map<String, String> h, Map<String, String> parameters) throws IOException {
        ((CompositeCookieManager)CookieHandler.getDefault()).removeAllCookies();

        StringBuilder sb = new StringBuilder("");
        // Only values are URL-encoded, not keys, and pairs follow the map's iteration order. For
        // example, {user: "a b"} becomes "user=a+b".
        for (String p : parameters.keySet()) {
            sb.append(sb.length() == 0 ? "" : "&");
            sb.append(p);
            sb.append("=");
            sb.append(URLEncoder.encode(parameters.get(p), "UTF-8"));
        }

        // A caller-supplied header map is changed in place, and any Content-Type it already held
        // is overwritten.
        if (h == null) {
            h = new HashMap<String, String>();
        }
        h.put("Content-Type", "application/x-www-form-urlencoded");
        return post(u, h, sb.toString());
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return EdgeCommunicator.class;
    }

    @Override
    public void cleanup() {

    }
}
