package com.amazon.alexa.vsk.clientlib;

import com.amazon.alexa.vsk.clientlib.internal.util.HttpUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the voice service on 127.0.0.1, over HTTPS as the library requires: the endpoint
 * look-up (GET /v1/alexaApiEndpoint) vends this server's own address, and the event gateway
 * (POST /v3/events) records every event. Its key is made for the run with the JDK's keytool, and
 * the JVM's HTTPS connections are set to trust it. Tests set how it answers.
 */
public final class LocalAlexaEndpoint {
    /**
     * Used for both the keystore file and its key; the file is deleted once it has been loaded.
     */
    private static final String PASSWORD = "local-endpoint";

    /** One request as it arrived and how it was answered. */
    public static final class Request {
        public final String path;
        public final String token;
        public final int status;
        public final JSONObject body;

        Request(String path, String token, int status, JSONObject body) {
            this.path = path;
            this.token = token;
            this.status = status;
            this.body = body;
        }

        /** "Discover.Response" or "ChangeReport" for an event. */
        public String eventName() {
            // Reads event.header.name. Look-ups have a null body, so call this only on entries
            // from events.
            return body.optJSONObject("event").optJSONObject("header").optString("name");
        }

        public JSONArray changedProperties() {
            // Only change reports carry a change object, which is why isChangeOf checks the event
            // name before calling this.
            return body.optJSONObject("event").optJSONObject("payload").optJSONObject("change").optJSONArray("properties");
        }

        public boolean isChangeOf(String propertyName) {
            if (!"ChangeReport".equals(eventName())) {
                return false;
            }
            JSONArray properties = changedProperties();
            for (int i = 0; i < properties.length(); i++) {
                // Matches when any property in the report has this name, so a report that changes
                // several properties counts for each of them.
                if (propertyName.equals(properties.optJSONObject(i).optString("name"))) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            // Look-ups have no body, so they print only path and status.
            return path + " " + status + (body == null ? "" : " " + eventName());
        }
    }

    /**
     * Copy-on-write lists, because the server threads append while tests iterate.
     */
    public final List<Request> lookUps = new CopyOnWriteArrayList<>();
    public final List<Request> events = new CopyOnWriteArrayList<>();

    /**
     * The status the look-up answers with. Anything other than 200 gets a message body instead of
     * endpoints.
     */
    public volatile int lookUpStatus = 200;
    /** Sent as xamzn-endpoints-expires-after when set. */
    public volatile String lookUpTimeToLive;
    /**
     * Passed unchanged as blockedEvents in every successful look-up reply.
     */
    public volatile JSONArray blockedEvents = new JSONArray();
    /** When set, events with another token are refused with 403. */
    public volatile String acceptedEventToken;
    /** How many discovery events to answer with 503 next. */
    public final AtomicInteger discoveryFailures = new AtomicInteger();

    private final HttpsServer server;

    /** One key for all local endpoints, as the trust it is given is for the whole JVM. */
    private static SSLContext sslContext;

    public LocalAlexaEndpoint() throws Exception {
        // The default factory is set together with the context, so HTTPS connections the library
        // opens afterwards trust this server.
        if (sslContext == null) {
            sslContext = makeSslContext();
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 uses the
        // system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/v1/alexaApiEndpoint", this::lookUp);
        server.createContext("/v3/events", this::event);
        server.start();
    }

    /** What the example and tests store as the library's endpoint. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void clear() {
        lookUps.clear();
        events.clear();
        lookUpStatus = 200;
        lookUpTimeToLive = null;
        blockedEvents = new JSONArray();
        acceptedEventToken = null;
        discoveryFailures.set(0);
    }

    private void lookUp(HttpExchange exchange) throws IOException {
        // The status is read once, so the record and the reply agree even if a test changes the
        // field in the meantime.
        int status = lookUpStatus;
        lookUps.add(new Request(exchange.getRequestURI().getPath(), token(exchange), status, null));
        JSONObject answer = new JSONObject();
        try {
            if (status == 200) {
                answer.put("endpoints", new JSONArray().put("127.0.0.1:" + server.getAddress().getPort()));
                answer.put("blockedEvents", blockedEvents);
                if (lookUpTimeToLive != null) {
                    // The header is added only on success, with the value exactly as the test set
                    // it.
                    exchange.getResponseHeaders().add("xamzn-endpoints-expires-after", lookUpTimeToLive);
                }
            } else {
                answer.put("message", "answered " + status + " by the local endpoint");
            }
        } catch (Exception e) {
            // JSON's checked exceptions are wrapped in IOException, the only checked type the
            // handler may throw.
            throw new IOException(e);
        }
        answer(exchange, status, answer.toString());
    }

    private void event(HttpExchange exchange) throws IOException {
        String token = token(exchange);
        JSONObject body;
        try (InputStream in = exchange.getRequestBody()) {
            // The library's own stream reader, applied here to the request body.
            body = new JSONObject(HttpUtils.readResponse(in));
        } catch (Exception e) {
            throw new IOException(e);
        }
        boolean discovery = "Discover.Response".equals(body.optJSONObject("event").optJSONObject("header").optString("name"));
        int status = 202;
        // The token check comes first, so a refused event does not use up a discovery failure.
        if (acceptedEventToken != null && !acceptedEventToken.equals(token)) {
            status = 403;
        } else if (discovery && discoveryFailures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            status = 503;
        }
        // Every event is recorded in arrival order, refused ones included.
        events.add(new Request(exchange.getRequestURI().getPath(), token, status, body));
        answer(exchange, status, "");
    }

    private static String token(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Strips a leading "Bearer " so the token can be compared directly. A missing header gives
        // null.
        return authorization == null ? null : authorization.replaceFirst("^Bearer ", "");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells the server there is no body, as for the empty 202, 403 and 503
        // replies. Otherwise the exact byte count is sent.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A self-signed key for 127.0.0.1, trusted by this JVM's HTTPS connections. */
    private static SSLContext makeSslContext() throws Exception {
        File dir = Files.createTempDirectory("local-endpoint").toFile();
        File keyFile = new File(dir, "local.p12");
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "local", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyFile.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Output is read before waiting, so a full pipe cannot stall keytool. A non-zero exit
        // fails with keytool's own output.
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        // The file is needed only to load the key, so it and its directory are removed once the
        // store is in memory.
        keyFile.delete();
        dir.delete();
        // The trust store holds only this certificate, so connections that use this context trust
        // only this server's key.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("local", keys.getCertificate("local"));

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null random source makes the context use its default one.
        sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return sslContext;
    }
}
