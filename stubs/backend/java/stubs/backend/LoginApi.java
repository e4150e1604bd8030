/*
 * Backend stand-in, login part: provisioning (credentials, web sign-in token, managed device,
 * assisted QR code), sessions, the customer, accounts and their management, follow-up tokens,
 * stream tracking, and the plain web sign-in page whose script hands a token to the app's
 * JavaScript interface.
 */
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static stubs.backend.BackendServer.SERVICE;
import static stubs.backend.BackendServer.obj;

class LoginApi {
    // Wrong credentials answer 400 with MinervaError 1301: a 401 to a fixed-length POST loses its
    // body in HttpURLConnection (HttpRetryException), and with it the return code.
    private static final String V1 = SERVICE + "/api/v1";

    private final BackendServer s;
    private final JSONObject customer;
    private final List<JSONObject> accounts;
    /** Tokens handed out by the web sign-in page, to the account that signed in; each is used once. */
    private final Map<String, String> signInTokens = new HashMap<>();
    /** Assisted login codes: code to {pullToken, accountId once activated}. */
    private final Map<String, String[]> codes = new HashMap<>();
    final String customerToken = UUID.randomUUID().toString();
    /** Streams reported by stream tracking, by device. */
    private final Map<String, JSONObject> streams = new java.util.LinkedHashMap<>();

    LoginApi(BackendServer s) {
        this.s = s;
        customer = s.data.optJSONObject("customer");
        accounts = BackendServer.list(s.data.optJSONArray("accounts"));
    }

    boolean handle(BackendServer.Req r) throws IOException, JSONException {
        String[] p;
        if (r.is("POST", V1 + "/provision/credentials")) {
            JSONObject b = r.json();
            JSONObject acc = checkCredentials(b.optString("username"), b.optString("password"));
            if (acc == null) {
                r.error(400, 1301, "Wrong username or password");
            } else {
                provisioned(r, acc, b);
            }
        } else if ((p = r.after(V1 + "/provision/token/oauth")) != null && r.method.equals("POST")) {
            JSONObject b = r.json();
            String accountId = signInTokens.remove(b.optString("token"));
            if (accountId == null) {
                r.error(400, 1301, "Sign-in token not valid");
            } else {
                provisioned(r, account(accountId), b);
            }
        } else if (r.is("POST", V1 + "/provision/device")) {
            JSONObject b = r.json();
            JSONArray macs = customer.optJSONArray("managedDevices");
            if (macs == null || !macs.toString().toLowerCase().contains('"' + b.optString("identifier").toLowerCase() + '"')) {
                r.json(404, obj("errorCode", 1307, "provisionStatus", "NOT_FOUND", "message", "Device not registered"));
            } else {
                provisioned(r, primary(), b);
            }
        } else if (r.is("POST", V1 + "/provision/getCode")) {
            String code = String.valueOf(100000 + (int) (Math.random() * 900000));
            String pullToken = UUID.randomUUID().toString();
            codes.put(code, new String[]{pullToken, null});
            r.json(200, obj("activationCode", code, "pullInterval", 2, "pullToken", pullToken));
        } else if (r.is("POST", V1 + "/provision/code")) {
            JSONObject b = r.json();
            String[] c = codes.get(b.optString("activationCode"));
            if (c == null || !c[0].equals(b.optString("pullToken"))) {
                r.error(404, 404, "Unknown activation code");
            } else if (c[1] == null) {
                r.json(200, obj("pullInterval", 2));
            } else {
                codes.remove(b.optString("activationCode"));
                provisioned(r, account(c[1]), b);
            }
        } else if ((p = r.after(V1 + "/session")) != null && p.length == 1 && r.method.equals("POST")) {
            BackendServer.Session device = s.deviceTokens.get(r.json().optString("deviceToken"));
            JSONObject acc = account(p[0]);
            if (device == null) {
                r.expired();
            } else if (acc == null) {
                r.error(404, 404, "Unknown account " + p[0]);
            } else if (s.isBelowMinimumVersion(r.json().optJSONObject("deviceInfo") == null ? ""
                    : r.json().optJSONObject("deviceInfo").optString("appVersion"))) {
                r.json(400, obj("MinervaError", obj("returnCode", 1305, "message", "This app version is no longer supported",
                        "additionalInfo", "{base}/update")));
            } else {
                openSession(r, new BackendServer.Session(device.customerId, p[0], device.deviceId));
            }
        } else if (r.is("GET", V1 + "/guest-session")) {
            if (!r.query.getOrDefault("deviceToken", "").equals(customer.optString("anonymousToken"))) {
                r.expired();
            } else {
                openSession(r, new BackendServer.Session(customer.optString("id"), "", s.nextId("guest-")));
            }
        } else if (r.path.startsWith(SERVICE + "/api/v1/customer") || r.path.startsWith(SERVICE + "/api/v1/account")
                || r.path.startsWith(SERVICE + "/api/userdata") || r.path.startsWith(SERVICE + "/api/login/")
                || r.path.startsWith(SERVICE + "/api/multirights") || r.path.startsWith(SERVICE + "/api/user/stats")) {
            BackendServer.Session session = s.session(r);
            if (session == null) {
                r.expired();
            } else {
                customerCalls(r, session);
            }
        } else if (r.path.equals("/signin")) {
            signInPage(r);
        } else {
            return false;
        }
        return true;
    }

    private void customerCalls(BackendServer.Req r, BackendServer.Session session) throws IOException, JSONException {
        String[] p;
        if (r.is("GET", V1 + "/customer")) {
            JSONObject c = s.copy(customer);
            c.remove("login");
            c.remove("password");
            c.remove("managedDevices");
            c.remove("anonymousToken");
            r.setHeader("mn-customer", customerToken);
            r.setHeader("mn-packages", "packages-" + customer.optString("id"));
            r.setHeader("mn-services", "services-" + customer.optString("id"));
            r.json(200, c);
        } else if (r.is("GET", V1 + "/account")) {
            r.json(200, new JSONArray(accounts));
        } else if ((p = r.after(SERVICE + "/api/userdata/getAccount")) != null && p.length >= 1) {
            JSONObject acc = account(p[0]);
            JSONObject current = account(session.accountId);
            boolean allowed = (current != null && current.optBoolean("primary"))
                    || (p.length > 1 && p[1].equals(primary().optString("pin")));
            if (acc == null) {
                r.error(404, 404, "Unknown account");
            } else if (!allowed) {
                r.error(400, 1301, "Wrong PIN");
            } else {
                r.json(200, obj("customerAccount", acc));
            }
        } else if (r.is("POST", SERVICE + "/api/userdata/setAccount") || r.is("POST", SERVICE + "/api/userdata/")) {
            JSONObject in = r.json().optJSONObject("customerAccount");
            in = in != null ? in : r.json();
            boolean add = r.path.endsWith("/");
            JSONObject acc = add ? new JSONObject() : account(in.optString("accountId"));
            if (acc == null) {
                r.error(404, 404, "Unknown account");
            } else if (in.has("masterPin") && !in.optString("masterPin").equals(primary().optString("pin"))) {
                r.error(400, 1301, "Wrong PIN");
            } else {
                for (String key : new String[]{"name", "pin", "password", "requiresPin", "loginRequired", "recordPrivate", "avatar",
                        "preferredAudio", "preferredSubtitles", "parentalData", "parentalControlDefault", "unlockTimeout", "spendingLimit"}) {
                    if (in.has(key)) {
                        acc.put(key, in.get(key));
                    }
                }
                if (add) {
                    acc.put("accountId", s.nextId(""));
                    acc.put("primary", false);
                    accounts.add(acc);
                }
                r.json(200, obj("customerAccount", acc));
            }
        } else if (r.is("POST", SERVICE + "/api/userdata/deleteAccount")) {
            JSONObject sub = r.json().optJSONObject("subAccount");
            JSONObject acc = sub == null ? null : account(sub.optString("accountId"));
            if (acc == null) {
                r.error(404, 404, "Unknown account");
            } else if (!sub.optString("masterPin").equals(primary().optString("pin"))) {
                r.error(400, 1301, "Wrong PIN");
            } else if (acc.optBoolean("primary")) {
                r.error(400, 400, "The main account can't be deleted");
            } else {
                accounts.remove(acc);
                r.json(200, new JSONObject());
            }
        } else if (r.is("POST", SERVICE + "/api/login/token")) {
            r.json(200, obj("followUp", obj("multiscreenData", obj("token", s.services.mscsToken(session)),
                    "policyManagerData", obj("token", "pm-" + session.deviceId))));
        } else if (r.is("GET", SERVICE + "/api/login/cache/token/")) {
            r.json(200, obj("token", obj("uuid", "cfg-" + session.customerId)));
        } else if (r.is("POST", SERVICE + "/api/multirights/devices")) {
            r.json(200, obj("device", obj("vuId", "vu-" + r.json().optString("deviceId"))));
        } else if (r.is("POST", SERVICE + "/api/user/stats/ins")) {
            // stream tracking: one stream a device, at most the customer's CONCURRENT_STREAM_LIMIT
            JSONObject b = r.json();
            String device = b.optString("deviceId", session.deviceId);
            int limit = 0;
            for (JSONObject f : BackendServer.list(customer.optJSONArray("subscribedServices"))) {
                limit = f.optString("name").equals("CONCURRENT_STREAM_LIMIT") ? f.optInt("parameter") : limit;
            }
            if (!"start".equals(b.optString("action"))) {
                streams.remove(device);
                r.json(200, obj("status", 0));
            } else if (!streams.containsKey(device) && limit > 0 && streams.size() >= limit) {
                r.json(200, obj("status", 1, "limit", limit, "streams", new JSONArray(streams.values())));
            } else {
                streams.put(device, obj("deviceId", device, "deviceName", "Device " + device));
                r.json(200, obj("status", 0));
            }
        } else {
            r.error(404, 404, "No such endpoint: " + r.path);
        }
    }

    /** The account whose credentials these are (an account's id and password, or the customer's login or id and password), or null. */
    private JSONObject checkCredentials(String username, String password) {
        JSONObject acc = account(username);
        if (acc != null) {
            return password.equals(acc.optString("password")) ? acc : null;
        }
        boolean customerLogin = username.equals(customer.optString("login")) || username.equals(customer.optString("id"));
        return customerLogin && password.equals(customer.optString("password")) ? primary() : null;
    }

    boolean activateCode(String code, String username, String password) {
        synchronized (s) {
            String[] c = codes.get(code);
            JSONObject acc = checkCredentials(username, password);
            if (c == null || acc == null) {
                return false;
            }
            c[1] = acc.optString("accountId");
            return true;
        }
    }

    private void provisioned(BackendServer.Req r, JSONObject acc, JSONObject body) throws IOException {
        JSONObject info = body.optJSONObject("deviceInfo");
        String deviceId = info != null && !info.optString("uuid").isEmpty() ? info.optString("uuid") : s.nextId("dev-");
        String token = UUID.randomUUID().toString();
        s.deviceTokens.put(token, new BackendServer.Session(customer.optString("id"), acc.optString("accountId"), deviceId));
        r.json(200, obj("deviceToken", token, "deviceId", deviceId, "accountId", acc.optString("accountId")));
    }

    private void openSession(BackendServer.Req r, BackendServer.Session session) throws IOException, JSONException {
        String token = "Bearer " + UUID.randomUUID();
        s.sessions.put(token, session);
        JSONObject reply = s.copy(s.data.optJSONObject("session"));
        reply.put("serverVersion", s.data.optString("serverVersion"));
        JSONArray endPoints = new JSONArray();
        for (JSONObject e : BackendServer.list(s.data.optJSONArray("endPoints"))) {
            endPoints.put(obj("name", e.optString("name"), "auth", e.optString("auth"),
                    "baseHttpUrl", "{base}" + e.optString("path"), "baseHttpsUrl", "",
                    "parameters", e.has("parameters") ? e.optJSONObject("parameters") : new JSONObject()));
        }
        reply.put("endpoints", endPoints);
        r.setHeader("Authorization", token);
        r.json(200, reply);
    }

    JSONObject account(String accountId) {
        for (JSONObject a : accounts) {
            if (a.optString("accountId").equals(accountId)) {
                return a;
            }
        }
        return null;
    }

    JSONObject primary() {
        for (JSONObject a : accounts) {
            if (a.optBoolean("primary")) {
                return a;
            }
        }
        return accounts.get(0);
    }

    /** The plain sign-in page: a form; a good post answers with a page that hands a token to the app. */
    private void signInPage(BackendServer.Req r) throws IOException {
        String script = "";
        if (r.method.equals("POST")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : r.body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            JSONObject acc = checkCredentials(form.getOrDefault("username", ""), form.getOrDefault("password", ""));
            if (acc == null) {
                script = "AndroidJSInterface.onError('Wrong username or password');";
            } else {
                String token = UUID.randomUUID().toString();
                signInTokens.put(token, acc.optString("accountId"));
                JSONObject creds = obj("mnProviderId", "cognito", "mnEdgeEndPoint", "{base}", "mnToken", token);
                script = "AndroidJSInterface.updateCredentials('" + creds + "');";
            }
        }
        r.text(200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><body><h1>Sign in</h1>"
                + "<form method=\"post\" action=\"/signin\"><input name=\"username\" placeholder=\"Username\">"
                + "<input name=\"password\" type=\"password\" placeholder=\"Password\"><button type=\"submit\">Sign in</button></form>"
                + "<script>if (window.AndroidJSInterface) {" + script + "}</script></body></html>");
    }
}
