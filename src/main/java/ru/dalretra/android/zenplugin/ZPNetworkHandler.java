/*
 * Runs HTTP requests for JavaScript callers and keeps cookies and the outcome of the latest call.
 * request turns the JS method, URL, headers and data into an OkHttp request through
 * RequestBuilder. It executes the request synchronously, records the status, headers and request
 * URL, and returns the body decoded with the response's charset or the default one. The client's
 * cookie jar is bridged to one CookieManager backed by the nested CookieStore, so cookies set by
 * servers and those added through setCookie share one store. Each request call overwrites the
 * state read by the getLast* methods, so they describe only the most recent call.
 */
package ru.dalretra.android.zenplugin;

import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Authenticator;
import okhttp3.Headers;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;
import okhttp3.internal.http.HttpMethod;

import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.support.ZenUtils;

class ZPNetworkHandler {

    /**
     * Used when neither the response nor a Content-Type header names a charset; setDefaultCharset
     * resets it to utf-8 on null or empty input.
     */
    private String mDefaultCharset = "utf-8";

    /**
     * ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent them,
     * while the custom store decides replacement and path matching.
     */
    private final CookieManager mCookiesManager =
            new CookieManager(new CookieStore(), CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    /**
     * Authenticator.NONE leaves 401 and 407 responses as they are instead of retrying with
     * credentials. The 30 s limits surface as SocketTimeoutException, which request maps to [NTI].
     */
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .cookieJar(new JavaNetCookieJar(mCookiesManager))
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * These are set only after a response arrives and stay null after a failed call;
     * getLastResponseHeader treats a non-null mLastUrl as the sign that a response exists.
     */
    private String mLastUrl;
    private Integer mLastStatusCode;
    private Map<String, List<String>> mLastResponseHeaders;

    @Nullable
    String request(
            String method,
            String url,
            JSValue headers,
            JSValue data
    ) throws Exception {
        // Cleared first so that a call that throws leaves no values from an earlier request.
        mLastUrl = null;
        mLastStatusCode = null;
        mLastResponseHeaders = null;

        Response response = null;
        try {
            Request request = new RequestBuilder(method, url, headers, data, mDefaultCharset)
                    .getRequest();
            response = mClient.newCall(request).execute();
            mLastStatusCode = response.code();
            mLastResponseHeaders = response.headers().toMultimap();
            mLastUrl = request.url().toString();
            return parseResponse(response);
        } catch (MalformedURLException e) {
            throw new Exception("[NUR] Wrong URL", e);
        } catch (SocketTimeoutException e) {
            throw new Exception("[NTI] Request timed out", e);
        } catch (SSLException e) {
            throw new Exception("[NCE] Wrong server certificate", e);
        } catch (IOException e) {
            throw new Exception("[NER] Connection error", e);
        } finally {
            // Runs on success and on failure, so the response is closed even when building or
            // reading throws.
            Util.closeQuietly(response);
        }
    }

    /**
     * Reads the body line by line and rejoins the lines with '\n', so CRLF endings become LF and a
     * trailing newline is dropped: "a\r\nb\n" gives "a\nb". An empty body yields null, not an
     * empty string.
     */
    @Nullable
    private String parseResponse(Response response) throws Exception {
        BufferedReader reader = null;
        try {
            // An unknown charset name makes InputStreamReader throw UnsupportedEncodingException,
            // an IOException that request reports as [NER].
            String charset = getCharsetFromHeader(response.header("content-type"));
            charset = (charset != null) ? charset : mDefaultCharset;
            reader = new BufferedReader(new InputStreamReader(response.body().byteStream(), charset));
            String line;
            String result = null;
            while ((line = reader.readLine()) != null) {
                result = (result == null) ? line : result + '\n' + line;
            }
            reader.close();
            return result;
        } finally {
            Util.closeQuietly(reader);
        }
    }

    /**
     * Finds "charset=" case-insensitively but cuts the value from the original header, so its case
     * is kept, and the value ends at the next ';'. Example: in "text/html; charset=UTF-8" the
     * marker is at 11, start becomes 19, no ';' follows, and "UTF-8" is returned. A missing marker
     * or fewer than two characters after it gives null.
     */
    @Nullable
    private static String getCharsetFromHeader(String header) {
        if (header == null) return null;
        String cs = header.toLowerCase();
        int start = cs.indexOf("charset=");
        if (start >= 0) {
            start+="charset=".length();
        }
        if (start < 0 || start >= header.length() - 1) return null;
        int end = cs.indexOf(";", start);
        return (end >= 0) ? header.substring(start, end) : header.substring(start);
    }

    void setDefaultCharset(String charset) {
        mDefaultCharset = (charset == null || charset.length() <= 0) ? "utf-8" : charset;
    }

    String getLastUrl() {
        return mLastUrl;
    }

    Integer getLastStatusCode() {
        return mLastStatusCode;
    }

    /**
     * Builds a status line from the code alone with fixed protocol and reason text; 404 gives
     * "HTTP/1.1 404 OK".
     */
    @Nullable
    String getLastStatusString() {
        return (mLastStatusCode == null) ? null : "HTTP/1.1 " + mLastStatusCode + " OK";
    }

    /**
     * Header names compare case-insensitively and several values are joined with ", ": two
     * Set-Cookie values "a=1" and "b=2" give "a=1, b=2". Returns null before any recorded response
     * or when the header is absent.
     */
    @Nullable
    String getLastResponseHeader(String header) {
        if (mLastUrl == null || mLastResponseHeaders == null || header == null) return null;
        for (Map.Entry<String, List<String>> entry: mLastResponseHeaders.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(header)) {
                StringBuilder res = new StringBuilder("");
                for (String next: entry.getValue()) {
                    if (res.length() > 0) {
                        res.append(", ");
                    }
                    res.append(next);
                }
                return res.toString();
            }
        }
        return null;
    }

    /**
     * Returns the stored map without copying, or null if no response was recorded.
     */
    Map<String, List<String>> getLastResponseHeaders() {
        return mLastResponseHeaders;
    }

    List<HttpCookie> getCookies() {
        return mCookiesManager.getCookieStore().getCookies();
    }

    /**
     * Returns the first stored cookie with this name; a null domain or path matches any. name must
     * not be null.
     */
    @Nullable
    HttpCookie getCookie(String name, String domain, String path) {
        for (HttpCookie cookie: getCookies()) {
            if (name.equals(cookie.getName()) &&
                    (domain == null || domain.equals(cookie.getDomain())) &&
                    (path == null || path.equals(cookie.getPath()))) {
                return cookie;
            }
        }
        return null;
    }

    /**
     * domain is parsed as the URI that keys the store and also becomes the cookie's domain. With a
     * null value the matching cookie is removed; if none matches, execution falls through and a
     * cookie with a null value is added.
     */
    void setCookie(String domain, String name, String value, String path, Boolean secure, Date expires) {
        URI uri = URI.create(domain);
        if (value == null) {
            HttpCookie cookie = getCookie(name, domain, path);
            if (cookie != null) {
                mCookiesManager.getCookieStore().remove(uri, cookie);
                return;
            }
        }
        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setDomain(domain);
        if (path != null) {
            cookie.setPath(path);
        }
        if (secure != null) {
            cookie.setSecure(secure);
        }
        if (expires != null) {
            // Converts the absolute expiry into seconds from now. A date 90 s ahead gives 90, and
            // a past date gives 0, which expires the cookie.
            cookie.setMaxAge(Math.max(0L, (expires.getTime() - System.currentTimeMillis())/1000L));
        }
        mCookiesManager.getCookieStore().add(uri, cookie);
    }

    /**
     * Turns the JS-side inputs into an OkHttp Request. parseHeaders must run before parseBody,
     * because it sets mediaType, which decides how non-string data is encoded; getRequest keeps
     * that order.
     */
    private static class RequestBuilder {
        static final int TYPE_WWW_FORM = 1;
        static final int TYPE_JSON = 2;
        static final int TYPE_XML = 3;

        final String method;
        final String url;
        @Nullable final JSValue jsHeaders;
        @Nullable final JSValue data;
        final String defaultCharset;

        String contentType = null;
        String charset = null;
        /**
         * Stays the URL-encoded type unless a Content-Type header arrives together with data.
         */
        MediaType mediaType = DalreTraAPI.MEDIA_TYPE_URLENCODED;

        RequestBuilder(
                String method,
                String url,
                @Nullable JSValue headers,
                @Nullable JSValue data,
                String charset
        ) {
            // A null method defaults to GET; upper-casing lets "post" pass the HttpMethod check
            // and OkHttp as "POST".
            this.method = (method == null) ? "GET" : method.toUpperCase();
            this.url = url;
            this.jsHeaders = headers;
            this.data = data;
            this.defaultCharset = charset;
        }

        @VisibleForTesting
        Headers parseHeaders() throws Exception {
            Headers.Builder headers = new Headers.Builder();
            JSObject jsHeaders = null;
            // A headers value that is not an object, or that fails to convert, is treated as no
            // headers rather than as an error.
            try {
                if (this.jsHeaders != null && this.jsHeaders.isObject()) {
                    jsHeaders = this.jsHeaders.toObject();
                }
            } catch (JSException ignored) {
            }
            if (jsHeaders != null) {
                String[] arr = jsHeaders.propertyNames();
                for (String key: arr) {
                    String value = ZPCast.jsonGet(String.class, jsHeaders, key);
                    // Any header whose value does not convert to a string aborts the whole request
                    // with [NHE].
                    if (key == null || value == null) {
                        throw new Exception("[NHE] Wrong header " + key);
                    }
                    // Content-Type is only intercepted when there is data; without data it is
                    // passed through like any other header. Example: "text/xml" with default utf-8
                    // contains "xml", so mediaType becomes application/xml; charset=utf-8.
                    if (data != null &&
                            ZenUtils.collapseWhitespaces(key).equalsIgnoreCase("content-type")) {
                        contentType = value;
                        charset = ZPNetworkHandler.getCharsetFromHeader(value);
                        charset = (charset != null) ? charset : this.defaultCharset;
                        String lower = value.toLowerCase();
                        int type = (lower.contains("json")) ? TYPE_JSON :
                                (lower.contains("xml")) ? TYPE_XML : TYPE_WWW_FORM;
                        mediaType = getMediaType(type, charset);
                    } else {
                        headers.add(key, value);
                    }
                }
            }
            // With data, a Content-Type header is always added. If none was given, it is
            // "application/x-www-form-urlencoded; charset=" plus the default charset; a given one
            // gets "; charset=" and the resolved charset appended.
            if (data != null || contentType != null) {
                contentType = (contentType == null || contentType.length() == 0) ?
                        "application/x-www-form-urlencoded" : contentType;
                charset = (charset == null) ? defaultCharset : charset;
                contentType = contentType + "; charset=" + charset;
                headers.add("Content-Type", contentType);
            }
            return headers.build();
        }

        /**
         * Unknown type codes fall back to the form-encoded type.
         */
        private MediaType getMediaType(int type, String charset) {
            switch (type) {
                case TYPE_JSON:
                    return MediaType.parse(String.format("application/json; charset=%s", charset));
                case TYPE_XML:
                    return MediaType.parse(String.format("application/xml; charset=%s", charset));
                case TYPE_WWW_FORM:
                default:
                    return MediaType.parse(String.format("application/x-www-form-urlencoded; charset=%s", charset));
            }
        }

        /**
         * String data is sent as is; other values become JSON when mediaType mentions json and
         * URL-encoded form text otherwise. Any conversion error is reported as [NDA] without the
         * cause.
         */
        @Nullable @VisibleForTesting
        RequestBody parseBody() throws Exception {
            RequestBody body = null;
            if (data != null) {
                String value;
                try {
                    if (ZPCast.isString(data)) {
                        value = data.toString();
                    } else if (mediaType.toString().contains("json")) {
                        value = data.toJSON();
                    } else {
                        value = ZenUtils.urlEncode(data);
                    }
                } catch (Exception e) {
                    throw new Exception("[NDA] Wrong data object");
                }
                body = RequestBody.create(mediaType, value);
            } else if (HttpMethod.requiresRequestBody(method)) {
                body = RequestBody.create(null, new byte[0]);
            }
            return body;
        }

        /**
         * Header and body errors are thrown here, before any network work starts.
         */
        Request getRequest() throws Exception {
            Headers headers = parseHeaders();
            RequestBody body = parseBody();
            return new Request.Builder()
                    .headers(headers)
                    .method(method, body)
                    .url(url)
                    .build();
        }
    }

    // Keeps a single cookie per name/domain/path across all URIs and returns for a request
    // only the cookies whose path is a prefix of the request path.
    private static class CookieStore implements java.net.CookieStore {
        /**
         * Storage is delegated to the JDK's default cookie store; this class only adds the
         * replacement and path rules.
         */
        private final java.net.CookieStore mDelegate = new CookieManager().getCookieStore();

        /**
         * Scans cookies under every URI, so a cookie with equal name, domain and path is replaced
         * even if it was stored under another URI; null paths compare as "/".
         */
        @Override
        public void add(URI uri, HttpCookie httpCookie) {
            for (URI u: mDelegate.getURIs()) {
                List<HttpCookie> list = mDelegate.get(u);
                for (HttpCookie c: list) {
                    if (c.getName().equals(httpCookie.getName()) &&
                            c.getDomain().equals(httpCookie.getDomain()) &&
                            pathOf(c).equals(pathOf(httpCookie))) {
                        mDelegate.remove(u, c);
                    }
                }
            }
            mDelegate.add(uri, httpCookie);
        }

        /**
         * The delegate selects cookies for the URI first; filterCookie then applies the path
         * rules.
         */
        @Override
        public List<HttpCookie> get(URI uri) {
            return filterCookie(uri, mDelegate.get(uri));
        }

        // For cookies with the same name, the one with the longest matching path wins.
        private List<HttpCookie> filterCookie(URI uri, List<HttpCookie> oldCookies) {
            ArrayList<HttpCookie> newCookies = new ArrayList<>();
            for (HttpCookie cookie: oldCookies) {
                // Example: for path /a/b, cookies sid at "/" and sid at "/a" both prefix it, so
                // "/a" replaces "/" in the result, while sid at "/c" is skipped.
                if (uri.getPath().contains(pathOf(cookie)) &&
                        uri.getPath().indexOf(pathOf(cookie)) == 0) {
                    HttpCookie includedCookie = getCookieByName(cookie.getName(), newCookies);
                    if (includedCookie != null) {
                        if (pathOf(includedCookie).length() < pathOf(cookie).length()) {
                            newCookies.remove(includedCookie);
                            newCookies.add(cookie);
                        }
                    } else {
                        newCookies.add(cookie);
                    }
                }
            }
            return newCookies;
        }

        /**
         * A cookie with no path counts as "/", which prefixes every absolute request path.
         */
        private static String pathOf(HttpCookie cookie) {
            return (cookie.getPath() == null) ? "/" : cookie.getPath();
        }

        @Nullable
        private HttpCookie getCookieByName(String name, List<HttpCookie> cookies) {
            if (name == null || cookies == null) return null;
            for (HttpCookie cookie: cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie;
                }
            }
            return null;
        }

        /**
         * Returns every stored cookie without path filtering.
         */
        @Override
        public List<HttpCookie> getCookies() {
            return mDelegate.getCookies();
        }

        @Override
        public List<URI> getURIs() {
            return mDelegate.getURIs();
        }

        @Override
        public boolean remove(URI uri, HttpCookie httpCookie) {
            return mDelegate.remove(uri, httpCookie);
        }

        @Override
        public boolean removeAll() {
            return mDelegate.removeAll();
        }
    }

}
