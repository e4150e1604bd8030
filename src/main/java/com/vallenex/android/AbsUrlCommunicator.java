/*
 * Sends HTTP GET, POST, PUT and DELETE requests through HttpURLConnection, follows some redirects,
 * retries after certain failures and can answer from an offline cache when the device has no
 * connection. Each request method hands off to a try* method. That method looks up a mutable
 * SSLPolicy for the URL's host:port and lets it rewrite the port. It then opens and configures the
 * connection with timeouts, a custom socket factory, caller headers and MN- headers. Finally it
 * wraps the status, stream and connection into an HttpResponse. On an IOException the policy may
 * move to another certificate type or port and the request recurses. Status codes of 300 and above
 * and some exception types are reported through LogglyClient. A static CompositeCookieManager,
 * installed as the process-wide CookieHandler, keeps https and non-https cookies apart.
 */
package com.vallenex.android;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.offline.OfflineResponseCache;
import com.vallenex.android.offline.OfflineUrlConnection;
import com.vallenex.android.third_party.loggly.LogglyClient;
import com.vallenex.android.third_party.loggly.LogglyModel;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.SharedUtils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Instances hold two pieces of shared state: a map of SSLPolicy objects keyed by host:port, and
 * one cached SSLSocketFactory slot. Every request on the instance reads and updates both.
 */
public class AbsUrlCommunicator implements Communicator {

    private static final String TAG = "AbsUrlCommunicator";
    /**
     * Created and installed only by the first constructor call that finds it null, so the Context
     * of that first instance is the one used for later WebView cookie clearing.
     */
    static CompositeCookieManager COOKIE_MANAGER;

    /**
     * Starting value of the EOF retry flag. It is true only below KITKAT, so on newer versions an
     * EOFException alone never causes a retry.
     */
    private static final boolean RETRY_ON_EOF = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;

    /**
     * Counts redirect hops within one request chain. Once the count reaches 5, the next redirect
     * status is returned to the caller instead of being followed.
     */
    private static final int MAX_REDIRECT_COUNT = 5;

    /**
     * Static, and reset to false by every constructor. When true, SSLPolicy can advance to the
     * FIDDLER type, and setupConnection also replaces the process-wide default socket factory.
     */
    private static boolean FIDDLER_CERTIFICATE_ENABLED;

    /**
     * File read by xtvFusionSslSocketFactory when it is called with the -1 sentinel, which happens
     * only for the FIDDLER certificate type.
     */
    protected static final String FIDDLER_CERTIFICATE_PATH = "/data/local/tmp/minerva10.pem";

    /**
     * Raw resource id of the BKS keystore used for SELF_SIGNED_OLD below Android Q.
     */
    private final int mOldCertRes;
    private final Context mContext;

    /**
     * Applied as both connect and read timeout. Changing it affects only connections opened
     * afterwards.
     */
    protected int mTimeout = DEFAULT_TIMEOUT;
    /**
     * Only one factory is cached, for whichever certificate type asked last. It is cleared by
     * shouldRetry whenever a policy changes.
     */
    private SSLSocketFactory socketFactory;
    private SSLPolicy.CertificateType socketFactoryType;
    private final HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
    private final Map<String, SSLPolicy> sslPolicyMap = new ConcurrentHashMap<>(2);

    private OfflineResponseCache offlineResponseCache;
    private String minervaComponent;

    protected AbsUrlCommunicator(Context context, int oldCertRes, OfflineResponseCache offlineResponseCache, String component) {
        if (COOKIE_MANAGER == null) {
            // Setting the default CookieHandler makes every HttpURLConnection in the process store
            // and send cookies through this composite manager.
            CookieHandler.setDefault(COOKIE_MANAGER = new CompositeCookieManager(context));
        }
        FIDDLER_CERTIFICATE_ENABLED = false; // always set false...
        mOldCertRes = oldCertRes;
        mContext = context;
        this.offlineResponseCache = offlineResponseCache;
        this.minervaComponent = component;
    }

    @Override
    public final HttpResponse get(URL url, Map<String, String> headers, String tag) throws IOException {
        // Interface calls always use the cache.
        return get(url, headers, tag, true);
    }

    public final HttpResponse get(URL url, Map<String, String> headers, String tag, boolean useCache) throws IOException {
        // Starts a fresh redirect chain at count 0, with the EOF retry flag taken from the
        // platform version.
        return tryGet(url, headers, tag, RETRY_ON_EOF, useCache, 0);
    }

    @Override
    public final HttpResponse post(URL url, Map<String, String> headers, String postContent) throws IOException {
        return tryPost(url, headers, postContent, RETRY_ON_EOF, 0);
    }

    @Override
    public final HttpResponse put(URL url, Map<String, String> headers, String postContent) throws IOException {
        // PUT and DELETE have no redirect counter, so their redirect responses are returned as
        // they come.
        return tryPut(url, headers, postContent, RETRY_ON_EOF);
    }

    @Override
    public HttpResponse delete(URL url, Map<String, String> headers) throws IOException {
        return tryDelete(url, headers, RETRY_ON_EOF);
    }

    @Override
    public void setConnectionTimeout(int timeout) {
        // Does not touch connections already open.
        mTimeout = timeout;
    }

    /**
     * Plain http connections and VALID policies only get timeouts, keeping the platform's default
     * TLS setup. Any other certificate type on an https connection gets the default hostname
     * verifier and a socket factory built for that type.
     */
    private void setupConnection(HttpURLConnection connection, SSLPolicy policy){
        connection.setConnectTimeout(mTimeout);
        connection.setReadTimeout(mTimeout);
        if (policy.certificateType != SSLPolicy.CertificateType.VALID &&
            connection instanceof HttpsURLConnection) {

            HttpsURLConnection urlConnection = (HttpsURLConnection) connection;
            urlConnection.setHostnameVerifier(verifier);

            if(FIDDLER_CERTIFICATE_ENABLED) {
                // Besides this connection, this also changes the factory every later
                // HttpsURLConnection in the process starts with.
                HttpsURLConnection.setDefaultSSLSocketFactory(getSocketFactory(policy));
            }

            urlConnection.setSSLSocketFactory(getSocketFactory(policy));
        }
    }

    /**
     * Synchronized so the factory and the type it was built for are read and replaced together.
     * Because there is one slot, two hosts needing different types make each call rebuild the
     * factory.
     */
    private synchronized SSLSocketFactory getSocketFactory(SSLPolicy policy) {
        SSLPolicy.CertificateType type = policy.certificateType;
        SSLSocketFactory factory = socketFactory;
        if (factory == null || socketFactoryType != type) {
            // A failed build returns null. A null stored here is rebuilt on the next call, since
            // the null check comes first.
            factory = getSslSocketFactory(mContext, policy);
            socketFactory = factory;
            socketFactoryType = type;
        }
        return factory;
    }

    /**
     * Performs a GET, following 301–399 responses by recursion. After a failure it may answer from
     * the offline cache or retry by recursion with the policy as shouldRetry changed it.
     */
    private HttpResponse tryGet(URL url, Map<String, String> headers, String tag, boolean retryOnEof, boolean useCache, int numOfRedirects) throws IOException {
        InputStream in = null;
        HttpURLConnection connection = null;
        printRequest("GET", url, headers, null);

        SSLPolicy policy = getPolicy(url);
        // The policy is looked up with the caller's URL, but the request goes to the resolved one.
        // After a tunnel switch, port 4446 becomes 4447 here.
        url = policy.resolve(url);
        try {
            long start = System.currentTimeMillis();
            connection = (HttpURLConnection) url.openConnection();
            setupConnection(connection, policy);
            if (!useCache) {
                // Only requests that bypass the cache ask for gzip explicitly.
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }
            connection.setRequestMethod("GET");
            setHeaders(connection, headers);
            connection.connect();
            // HTTP code doesn't throw
            int code = connection.getResponseCode();
            // Strict bounds exclude 300 and 400. For example, 302 with count 0 is followed, while
            // 302 with count 5, or any 300, is returned to the caller.
            if (code > HttpURLConnection.HTTP_MULT_CHOICE && code < HttpURLConnection.HTTP_BAD_REQUEST && numOfRedirects < MAX_REDIRECT_COUNT) {
                String redirect = connection.getHeaderField("Location");
                connection.disconnect();
                ItvLog.d(TAG, "getUrl(): " + url + ", redirected to: " + redirect + ", numOfRedirects : " + numOfRedirects);
                // A followed redirect always re-enables the EOF retry and uses the cache, whatever
                // the original call asked. The caller's headers are sent again to the new
                // location.
                return tryGet(new URL(redirect), headers, tag, true, true, numOfRedirects + 1);
            }
            // A failure to obtain a stream is swallowed. The response is then built with a null
            // stream and the status code alone.
            try {
                in = getStream(code, connection);
            } catch (Exception e) {
                // nothing to do
            }
            // Tags equal to ImageCacher.TAG are never reported. Any other status of 300 or above
            // is.
            processLogglyError(code, url, tag);
            // The connection is not closed here, because it travels with the returned
            // HttpResponse.
            return new HttpResponse(code, in, connection, offlineResponseCache);
        } catch (IOException e) {
            //response with offline cache
            HttpResponse response = tryRetrieveOfflineResponseWhenError(e, url, connection);
            if (response != null) return response;

            // This call may change the policy's certificate type or tunnel flag and clear the
            // cached factory. The retry below then uses the new setup.
            retryOnEof = shouldRetry(policy, e, retryOnEof, url);
            closeConnection(connection);
            if (!retryOnEof) {
                processLogglyError(e, url, tag);
                throw e;
            } else {
                // The retry passes false, so a second EOFException alone does not retry again.
                // Policy-driven retries can still recurse, for example VALID to SELF_SIGNED_NEW to
                // SELF_SIGNED_OLD.
                return tryGet(url, headers, tag, false, useCache, numOfRedirects);
            }
        }
    }

    /**
     * POST follows only 307, sending the same body again. Other 3xx codes, for example 302, come
     * back to the caller unchanged.
     */
    private HttpResponse tryPost(URL url, Map<String, String> headers, String postContent, boolean retryOnEof, int numOfRedirects) throws IOException {
        printRequest("POST", url, headers, postContent);
        InputStream in;
        SSLPolicy policy = getPolicy(url);
        url = policy.resolve(url);
        HttpURLConnection connection = null;
        try {
            long start = System.currentTimeMillis();
            connection = (HttpURLConnection) url.openConnection();
            setupConnection(connection, policy);
            connection.setRequestMethod("POST");
            setHeaders(connection, headers);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // The body is encoded once. Its byte length, not its character count, sets the fixed
            // streaming length. For example, "é" is one char but two bytes.
            byte[] postData = postContent.getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(postData.length);
            connection.setRequestProperty("Connection", "close");
            // getting output stream performs the actual connection
            OutputStream out = connection.getOutputStream();
            out.write(postData);
            out.flush();
            int code = connection.getResponseCode();
            // 307 Temporary Redirect
            if (code == 307 && numOfRedirects < MAX_REDIRECT_COUNT) {
                String redirect = connection.getHeaderField("Location");
                connection.disconnect();
                ItvLog.d(TAG, "getUrl(): " + url + ", redirected to: " + redirect + ", numOfRedirects : " + numOfRedirects);
                return tryPost(new URL(redirect), headers, postContent, true, numOfRedirects + 1);
            }
            in = null;
            try {
                in = getStream(code, connection);
            } catch (Exception e) {
                // nothing to do
            }
            // POST, PUT and DELETE pass a null tag, so the ImageCacher exclusion never applies to
            // them.
            processLogglyError(code, url, null);
            return new HttpResponse(code, in, connection, offlineResponseCache);
        } catch (IOException e) {
            //response with offline cache
            HttpResponse response = tryRetrieveOfflineResponseWhenError(e, url, connection);
            if (response != null) return response;

            retryOnEof = shouldRetry(policy, e, retryOnEof, url);
            closeConnection(connection);
            if (retryOnEof) {
                return tryPost(url, headers, postContent, false, numOfRedirects);
            } else {
                String message = e.getMessage();
                // An IOException whose message contains "authentication" becomes a synthetic 401
                // with no stream or connection, and it is not reported to Loggly.
                if (message != null && message.contains("authentication")) {
                    // returning authentication exception
                    return new HttpResponse(HttpURLConnection.HTTP_UNAUTHORIZED, null, null, offlineResponseCache);
                } else {
                    processLogglyError(e, url, null);
                    throw e;
                }
            }
        }
    }

    /**
     * Same flow as POST, but redirects are not followed and there is no offline-cache fallback.
     * Only the policy-driven and EOF retries apply.
     */
    private HttpResponse tryPut(URL url, Map<String, String> headers, String content, boolean retryOnEof) throws IOException {
        SSLPolicy policy = getPolicy(url);
        url = policy.resolve(url);
        printRequest("PUT", url, headers, content);
        InputStream in;
        HttpURLConnection connection = null;
        try {
            long start = System.currentTimeMillis();
            connection = (HttpURLConnection) url.openConnection();
            setupConnection(connection, policy);
            connection.setRequestMethod("PUT");
            setHeaders(connection, headers);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            byte[] putData = content.getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(putData.length);
            connection.setRequestProperty("Connection", "close");
            // getting output stream performs the actual connection
            OutputStream out = connection.getOutputStream();
            out.write(putData);
            out.flush();
            int code = connection.getResponseCode();
            in = null;
            try {
                in = getStream(code, connection);
            } catch (Exception e) {
                // nothing to do
            }
            processLogglyError(code, url, null);
            return new HttpResponse(code, in, connection, offlineResponseCache);
        } catch (IOException e) {
            retryOnEof = shouldRetry(policy, e, retryOnEof, url);
            closeConnection(connection);
            if (retryOnEof) {
                return tryPut(url, headers, content, false);
            } else {
                processLogglyError(e, url, null);
                throw e;
            }
        }
    }

    /**
     * Sends no body. getResponseCode opens the connection and sends the request.
     */
    private HttpResponse tryDelete(URL url, Map<String, String> headers, boolean retryOnEof) throws IOException {
        SSLPolicy policy = getPolicy(url);
        url = policy.resolve(url);
        printRequest("DELETE", url, headers, null);
        InputStream in;
        HttpURLConnection connection = null;
        try {
            long start = System.currentTimeMillis();
            connection = (HttpURLConnection) url.openConnection();
            setupConnection(connection, policy);
            connection.setRequestMethod("DELETE");
            setHeaders(connection, headers);
            connection.setDoInput(true);
            connection.setRequestProperty("Connection", "close");
            int code = connection.getResponseCode();
            in = null;
            try {
                in = getStream(code, connection);
            } catch (Exception e) {
                // nothing to do
            }
            processLogglyError(code, url, null);
            return new HttpResponse(code, in, connection, offlineResponseCache);
        } catch (IOException e) {
            retryOnEof = shouldRetry(policy, e, retryOnEof, url);
            closeConnection(connection);
            if (retryOnEof) {
                return tryDelete(url, headers, false);
            } else {
                processLogglyError(e, url, null);
                throw e;
            }
        }
    }

    /**
     * The connection is null when openConnection itself threw.
     */
    private void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    private void addGeoHeader(HttpURLConnection connection, String geoHeaderName, String headerValue) {
        // A null or empty value is sent as "Unknown", so all three headers are always present.
        if (TextUtils.isEmpty(headerValue)) headerValue = "Unknown";
        connection.setRequestProperty(geoHeaderName, headerValue);
    }

    private void addGeoHeaders(HttpURLConnection connection) {
        String deviceId = null;
        String customerId = null;
        String regionId = null;
        // Session values are read only when session data exists and has an account id. Otherwise
        // every MN- header carries "Unknown".
        SessionDataManager sessionDataManager = ItvSession.getInstance().getSessionData();
        if (sessionDataManager != null && sessionDataManager.getAccountId() != null) {
            deviceId = sessionDataManager.getDeviceId();
            customerId = sessionDataManager.getCustomerId();
            regionId = sessionDataManager.getRegionId();
        }

        addGeoHeader(connection, "MN-DeviceID", deviceId);
        addGeoHeader(connection, "MN-CustomerID", customerId);
        addGeoHeader(connection, "MN-RegionID", regionId);
    }

    /**
     * The MN- headers are set after the caller's headers, so they replace any caller header with
     * the same name.
     */
    private void setHeaders(HttpURLConnection connection, Map<String, String> headers) {
        if (headers != null) {
            for (String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
            }
        }
        addGeoHeaders(connection);
    }

    /**
     * Statuses below 200 or from 400 up read the error stream first. Others read the input stream
     * first. For example, 404 uses getErrorStream, while 304 takes the success branch because it
     * is below 400. If the first choice yields null, the other stream is tried. Any exception
     * propagates to the caller, which swallows it.
     */
    private InputStream getStream(int code, HttpURLConnection connection) throws IOException {
        InputStream in = null;
        if (code < 200 || code >= 400 ) { // error
            in = connection.getErrorStream();
            if (in == null) in = connection.getInputStream();
        } else {
            in = connection.getInputStream();
            if (in == null) in = connection.getErrorStream();
        }
        return in;
    }

    // request logging is disabled
    private void printRequest(String method, URL url, Map<String, String> headers, String content) {}

    /**
     * The first sight of a host:port creates a VALID, untunneled policy. Later requests to the
     * same key share and mutate that one object.
     */
    private SSLPolicy getPolicy(URL url) {
        String key = SSLPolicy.getKey(url);
        SSLPolicy current = sslPolicyMap.get(key);
        if (current == null) {
            current = new SSLPolicy();
            sslPolicyMap.put(key, current);
        }
        return current;
    }

    /**
     * Maps the policy's certificate type to a socket factory: two bundled-certificate variants,
     * the file-based FIDDLER variant, or the platform default for VALID.
     */
    private SSLSocketFactory getSslSocketFactory(Context context, SSLPolicy policy) {
        switch (policy.certificateType) {
            case SELF_SIGNED_NEW:
                return xtvFusionSslSocketFactory(context, R.raw.xtvfusion10ca);
            case SELF_SIGNED_OLD:
                // From Android Q on, the old type uses a bundled X.509 certificate. Earlier
                // versions load the BKS keystore given to the constructor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                    return xtvFusionSslSocketFactory(context, R.raw.xtvfusion5);
                } else {
                    return caSslSocketFactory(context, mOldCertRes);
                }
            case FIDDLER:
                // certificate read from FIDDLER_CERTIFICATE_PATH
                return xtvFusionSslSocketFactory(context, -1);
            default:
                return HttpsURLConnection.getDefaultSSLSocketFactory();
        }
    }

    /**
     * Loads a BKS keystore from a raw resource, logs its first alias and wraps the keystore in
     * UrlSslCertificateFactory. Any exception is logged and gives null.
     */
    private static SSLSocketFactory caSslSocketFactory(Context context, int certs) {
        SSLSocketFactory factory = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            try (InputStream trustStream = context.getResources().openRawResource(certs)) {
                keyStore.load(trustStream, "M1nerVa".toCharArray());
                ItvLog.d(TAG, "caSslSocketFactory() alias=" + keyStore.aliases().nextElement());
            }
            factory = new UrlSslCertificateFactory(keyStore);
        } catch (Exception e) {
            ItvLog.e(TAG, "Can't create socket factory", e);
        }
        return factory;
    }

    /**
     * Builds a TLS socket factory whose trust store holds the single certificate read under the
     * alias "ca". The sentinel -1 means the certificate is read from FIDDLER_CERTIFICATE_PATH
     * instead of a raw resource. Any exception is logged and gives null.
     */
    private static SSLSocketFactory xtvFusionSslSocketFactory(Context context, int certs) {
        SSLSocketFactory mFactory = null;
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            InputStream caInput;
            if (certs != -1) {
                caInput = context.getResources().openRawResource(certs);
            } else {
                caInput = new BufferedInputStream(new FileInputStream(FIDDLER_CERTIFICATE_PATH));
            }

            Certificate ca;
            try {
                ca = certFactory.generateCertificate(caInput);
                ItvLog.d(TAG, "xtvFusionSslSocketFactory() ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null input creates an empty keystore. setCertificateEntry needs this,
            // since it throws on a keystore that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            SSLContext context2 = SSLContext.getInstance("TLS");
            context2.init(null, tmf.getTrustManagers(), null);
            mFactory = context2.getSocketFactory();
        } catch (Exception e) {
            ItvLog.e(TAG, "Can't create socket factory", e);
        }
        return mFactory;
    }

    /**
     * An EOFException with retry still allowed returns true without touching the policy. Otherwise
     * the policy decides. On RETRY or RESET it is also stored under its resolved key, and the
     * cached factory is cleared so the next request builds one for the new type. For example,
     * after a tunnel switch "host:4447" maps to the same policy as "host:4446".
     */
    private boolean shouldRetry(SSLPolicy policy, IOException e, boolean allowRetry, URL url) {
        boolean doRetry = e instanceof EOFException && allowRetry;
        if (!doRetry) {
            RetryType retryType = policy.shouldRetry(url, e);
            doRetry = retryType == RetryType.RETRY;
            if (retryType == RetryType.RETRY || retryType == RetryType.RESET) {
                String key = SSLPolicy.getKey(policy.resolve(url));
                sslPolicyMap.put(key, policy);
                socketFactory = null;
            }
        }
        return doRetry;
    }

    /**
     * Returns the URL a request would actually be sent to, using the current policy for that
     * host:port.
     */
    public URL resolve(URL url) {
        SSLPolicy policy = getPolicy(url);
        return policy.resolve(url);
    }

    /**
     * get and put go to one of two independent CookieManagers chosen by URI scheme. The cookie
     * store inherited from CookieManager is not used by them.
     */
    public static class CompositeCookieManager extends CookieManager {
        private static final String TAG = "CompositeCookieManager";
        private final CookieManager https = new CookieManager();
        private final CookieManager nonHttps = new CookieManager();
        private final Context mContext;

        public CompositeCookieManager(Context context) {
            mContext = context;
        }

        private CookieHandler getStore(URI uri) {
            // Any scheme starting with "https" uses the https store. "http" and every other scheme
            // use the other store.
            boolean isHttps = uri.getScheme().startsWith("https");
            return isHttps ? https : nonHttps;
        }

        @Override
        public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
            return getStore(uri).get(uri, requestHeaders);
        }

        @Override
        public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
            getStore(uri).put(uri, responseHeaders);
        }

        /**
         * Clears both internal stores and also the WebView cookie jar, using the API level to pick
         * between the two WebView clearing paths.
         */
        public void removeAllCookies(){
            CookieStore store = https.getCookieStore();
            CookieStore storeHttp = nonHttps.getCookieStore();
            store.removeAll();
            storeHttp.removeAll();

            // Webkit
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                ItvLog.d(TAG, "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
                android.webkit.CookieManager.getInstance().removeAllCookies(null);
                android.webkit.CookieManager.getInstance().flush();
            } else {
                ItvLog.d(TAG, "Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
                CookieSyncManager cookieSyncMgr = CookieSyncManager.createInstance(mContext);
                cookieSyncMgr.startSync();
                android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMgr.stopSync();
                cookieSyncMgr.sync();
            }
        }
    }

    /**
     * Only UnknownHostException or ConnectException count as being offline, and only while
     * SharedUtils reports no internet. Every other case returns null so normal error handling
     * runs.
     */
    private HttpResponse tryRetrieveOfflineResponseWhenError(Exception e, URL url, HttpURLConnection connection) {
        if ((e instanceof UnknownHostException || e instanceof ConnectException) && !SharedUtils.isConnectedToInternet(mContext)) { // no connection
            return tryRetrieveOfflineResponse(url, connection);
        } else {
            return null;
        }
    }

    private HttpResponse tryRetrieveOfflineResponse(URL url, HttpURLConnection connection) {
        HttpResponse retResponse = null;
        // The connection must exist because the cache lookup needs its request method.
        // OfflineResponseCache.shouldCache(url) limits which URLs are looked up.
        if (offlineResponseCache != null && OfflineResponseCache.shouldCache(url) && connection != null) { // offline with cache (we have cached response)

            ItvLog.d(TAG, "NO CONNECTION try get from offline cache, for url= " + url);

            OfflineResponseCache.OfflineCache cache = offlineResponseCache.get(url, connection.getRequestMethod(), null);
            if (cache != null) {
                //we have a response code 200
                retResponse = new Communicator.HttpResponse(HttpURLConnection.HTTP_OK, cache.body, new OfflineUrlConnection(url, cache), null);
            }
        }

        return retResponse;
    }

    /**
     * Reports statuses of 300 and above with no exception type.
     */
    private void processLogglyError(int code, URL url, String tag) {
        if (ImageCacher.TAG.equals(tag)) {
            return;
        }
        if (code >= 300) {
            sendLogglyError(code, url, null);
        }
    }

    private void processLogglyError(IOException e, URL url, String tag) {
        if (ImageCacher.TAG.equals(tag)) {
            return;
        }
        // Only three exception kinds are reported, all with code 0. ConnectException becomes
        // "FailedToConnect", any SSLException including handshake failures becomes "SSLException",
        // and SocketTimeoutException becomes "Timeout". Other IOExceptions, such as
        // UnknownHostException, are not reported.
        if (e instanceof SocketTimeoutException || e instanceof ConnectException || e instanceof SSLException) {
            String exType = "Timeout";
            if (e instanceof ConnectException ) {
                exType = "FailedToConnect";
            } else if (e instanceof SSLException) {
                exType = "SSLException";
            }
            sendLogglyError(0, url, exType);
        }
    }

    private void sendLogglyError(int code, URL url, String exType) {
        LogglyClient logglyClient = ItvSession.getInstance().getLogglyClient();

        String exceptionType = exType;

        // Failures on the client's own URLs are skipped, so a failed log upload does not report
        // itself.
        if (logglyClient != null && !logglyClient.isOwnUrl(url +"")) { //check if this is the Loggly client reporting error that it cannot send to loggly....
            // Priority is LOW for ANALYTICS. It is also LOW for PRM when
            // PRMManager.isExpectedError accepts the code, and HIGH otherwise. For example, a PRM
            // timeout is sent with code 0.
            String priority = minervaComponent.equals("ANALYTICS") ? "LOW" : "HIGH"; // analytics is LOW
            if (minervaComponent.equals("PRM") && PRMManager.isExpectedError(code)) {
                priority = "LOW";
            }
            logglyClient.send(LogglyModel.forMinerva(ItvSession.getInstance().getSessionData(),TAG, null, code +"", minervaComponent,priority, url+"", exceptionType));
        }
    }

    /**
     * RETRY means the policy changed and the request should be repeated. RESET means the policy
     * went back to its initial state without a retry. DO_NOT_RETRY leaves the policy unchanged.
     */
    private enum RetryType {
        RETRY, RESET, DO_NOT_RETRY
    }

    /**
     * Per host:port state that tells which certificate type to trust and whether port 4446 is
     * redirected to 4447.
     */
    private static class SSLPolicy {
        enum CertificateType {
            VALID,
            SELF_SIGNED_NEW,
            SELF_SIGNED_OLD,
            FIDDLER
        }

        public static String getKey(URL url) {
            return String.format(Locale.US, "%s:%d", url.getHost(), url.getPort());
        }

        CertificateType certificateType;
        boolean useSSLTunnel;

        public SSLPolicy() {
            reset();
        }

        private void reset() {
            certificateType = CertificateType.VALID;
            useSSLTunnel = false;
        }

        /**
         * Requires an SSLHandshakeException caused by a CertificateException to advance the type.
         * With FIDDLER disabled, the steps go VALID to SELF_SIGNED_NEW to SELF_SIGNED_OLD, each
         * returning RETRY. The next failure at SELF_SIGNED_OLD resets the policy and returns
         * RESET, unless the tunnel branch matches first. With FIDDLER enabled, the chain continues
         * to FIDDLER before resetting.
         */
        public RetryType shouldRetry(URL url, Exception e) {
            RetryType result = RetryType.DO_NOT_RETRY;
            CertificateType currentCertificateType = (FIDDLER_CERTIFICATE_ENABLED) ? CertificateType.FIDDLER : CertificateType.SELF_SIGNED_OLD;
            if (certificateType != currentCertificateType &&
                e instanceof SSLHandshakeException && e.getCause() instanceof CertificateException) {
                if (certificateType == CertificateType.VALID) {
                    certificateType = CertificateType.SELF_SIGNED_NEW;
                } else if (certificateType == CertificateType.SELF_SIGNED_NEW) {
                    certificateType = CertificateType.SELF_SIGNED_OLD;
                } else if (FIDDLER_CERTIFICATE_ENABLED) {
                    certificateType = CertificateType.FIDDLER;
                }
                result = RetryType.RETRY;
            } else if (!useSSLTunnel && url.getPort() == 4446 &&
                e instanceof SSLHandshakeException && e.getCause() instanceof SSLProtocolException) {
                reset();
                useSSLTunnel = true;
                result = RetryType.RETRY;
            } else if (certificateType == currentCertificateType) {
                reset();
                result = RetryType.RESET;
            }

            return result;
        }

        public URL resolve(URL url) {
            if (useSSLTunnel && url.getPort() == 4446) {
                try {
                    url = new URL(url.getProtocol(), url.getHost(), 4447, url.getFile());
                } catch (MalformedURLException e) {
                    ItvLog.w(TAG, "Can't set SSL tunnel port!", e);
                }
            }
            return url;
        }

        /**
         * Formats both fields, for example "(certificateType: VALID) (useSSLTunnel: false)".
         */
        public Object getState() {
            return String.format(Locale.ROOT, "(certificateType: %s) (useSSLTunnel: %s)", certificateType, useSSLTunnel);
        }
    }

}
