/*
 * Builds and sends HTTP calls to the backend through one shared OkHttp client, and turns their
 * results into JSON, typed exceptions and RxJava observables for sign-in, registration, sync,
 * payment renewal, news and suggestions. Requests pass through getRequest, then getResponse, then
 * validateResponse. The json overloads wrap that chain in a cold Observable whose blocking work
 * runs on whichever thread subscribes. The fire-and-forget calls add subscribeOn(Schedulers.io());
 * the others leave the thread to the caller. Sync runs are shared: sync() hands out one pending
 * Observable backed by SyncOnSubscribe. The static mSyncing and mSyncObservable, guarded by the
 * class lock, keep at most one run going at a time.
 */
package ru.dalretra.android.controlaouth;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.android.tableobjects.User;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import static ru.dalretra.android.tableobjects.ObjectTable.jsonPut;

/**
 * Client for the backend HTTP API.
 */

public class DalreTraAPI {

    /**
     * Default server root; getRequest uses it when the settings hold no SERVER_URL_KEY value, and
     * appends the request path to it unchanged.
     */
    public static final String BASE_URL = "https://api.budget.example";
    /** The setting that points the app at another server (tests, the start command). */
    public static final String SERVER_URL_KEY = "server_url";

    /**
     * Sent in every OAuth token request body by authorize and register.
     */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /**
     * Settings keys for the news check: the app version seen at the last check, the server's news
     * time, the time of the last successful check and the time the user last saw the news, all in
     * milliseconds.
     */
    private static final String APP_VERSION = "ZenAppVersion";
    private static final String NEWS_DATE = "ZenNewsDate";
    private static final String NEWS_CHECK_DATE = "ZenNewsCheckDate";
    private static final String NEWS_SEEN_DATE = "ZenNewsSeenDate";

    public static final MediaType MEDIA_TYPE_URLENCODED = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Time in milliseconds of the last throttled news check in getNewsDate; 0 means no check has
     * been made in this process.
     */
    private static long mCheckTime = 0;
    /**
     * The sync Observable handed out by sync() that has not started its run yet;
     * SyncOnSubscribe.start resets it to null, so a later sync() builds a fresh one.
     */
    static Observable<SyncData> mSyncObservable = null;

    /**
     * Ignores all events. Subscribing it triggers an observable whose result nobody needs. An
     * Observer, not a Subscriber: each subscribe wraps it anew, so the end of one request does not
     * unsubscribe the next.
     */
    public static final Observer<Object> EMPTY = new Observer<Object>() {

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onNext(Object syncData) {
        }

    };

    /**
     * Used by sync(null) and shared across calls, which is why SyncOnSubscribe lets it join a run
     * at most once.
     */
    static final Subscriber<SyncData> mSyncDefaultSubscriber = new Subscriber<SyncData>() {

        @Override
        public void onCompleted() {
        }

        // ApiException extends IOException, so server-side API errors also take the network branch
        // here and are not reported.
        @Override
        public void onError(Throwable e) {
            e = ZenUtils.getCause(e);
            final String message;
            if (e instanceof IOException) {
                message = ZenUtils.getString(R.string.error_network);
            }
            else {
                message = ZenUtils.getString(R.string.sync_error);
                DalreTra.reportException(e);
            }
            DalreTra.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ZenUtils.message(message);
                }
            });
        }

        @Override
        public void onNext(SyncData syncData) {
        }

    };

    /**
     * True while a run is in progress; accessed under the DalreTraAPI.class lock.
     */
    static boolean mSyncing = false;
    /**
     * One background looper thread, created lazily by getHandler, on which DiffTask runs are
     * posted.
     */
    private static HandlerThread mSyncThread = null;
    private static Handler mSyncHandler = null;
    /**
     * Volatile so the double-checked creation in getClient publishes a fully built client to other
     * threads.
     */
    private static volatile OkHttpClient mClient = null;

    @SuppressWarnings("serial")
    public static class ServerException extends ApiException {
    }

    @SuppressWarnings("serial")
    public static class AuthorizationException extends ApiException {
    }

    @SuppressWarnings("serial")
    public static class ValidationException extends ApiException {
    }

    /**
     * Thrown by validateResponse for any non-2xx status; the subclasses above are picked from the
     * error code or the status. Extending IOException lets the sync error handlers treat it like a
     * transport failure.
     */
    @SuppressWarnings("serial")
    public static class ApiException extends IOException {

        /**
         * Parsed error body, or the nested "error" object when the server sends one; code is the
         * error code or the raw body text if it is not JSON; status is the HTTP status.
         */
        public JSONObject body;
        public String code;
        public int status;

    }

    public enum SyncEvent {

        OK,
        ERROR;

        public static final int STATUS_OK = 0;
        public static final int STATUS_ERROR = 1;

        public int getStatus() {
            return this == OK ? STATUS_OK : STATUS_ERROR;
        }

    }

    public static class NewsEvent {
    }

    public interface JsonBodyFactory {

        Object createJsonBody() throws Exception;

    }

    /**
     * Shared progress state of one sync run: progress runs from 0 to 1, and event is set only when
     * the run succeeds.
     */
    public static class SyncData {

        public ObjectTable.SaveEvent event;
        public float progress;

    }

    /**
     * Callbacks that SyncOnSubscribe hands to DiffTask to report a run's progress and outcome.
     */
    public interface SyncListener {

        void onProgress(float progress);

        void onSuccess(ObjectTable.SaveEvent event);

        void onError(Throwable error);

    }

    public static class UserData {

        public Long id;
        public String login;
        public Boolean registered;

    }

    /**
     * Forms a chain: a listener built with the private constructor forwards every call to the one
     * it wraps. Only the innermost listener turns onError and onSuccess into onCompleted, posted
     * to the main thread. Subclasses in authorize and register override onSuccess to swap in their
     * own values before passing them on.
     */
    public static abstract class SignInListener {

        private final SignInListener mListener;

        public SignInListener() {
            mListener = null;
        }

        /**
         * Wraps listener so an anonymous subclass can change arguments and still reach the
         * caller's listener through super.
         */
        private SignInListener(SignInListener listener) {
            mListener = listener;
        }

        public void onCompleted(String error, UserData userData) {

            if (mListener != null) {
                mListener.onCompleted(error, userData);
            }

        }

        public void onStart() {

            if (mListener != null) {
                mListener.onStart();
            }

        }

        public void onProgress(float progress) {

            if (mListener != null) {
                mListener.onProgress(progress);
            }

        }

        /**
         * At the end of the chain the error is delivered as onCompleted(error, null) on the main
         * thread.
         */
        public void onError(final String error) {

            if (mListener != null) {
                mListener.onError(error);
            } else {
                DalreTra.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onCompleted(error, null);
                    }
                });
            }

        }

        /**
         * At the end of the chain the three values become a UserData, or null when all three are
         * null. For example, a plain sync success, onSuccess(null, null, null), reaches
         * onCompleted(null, null).
         */
        public void onSuccess(final Long id, final String login, final Boolean registered) {

            if (mListener != null) {
                mListener.onSuccess(id, login, registered);
            } else {
                final UserData data;
                if (id == null && login == null && registered == null) {
                    data = null;
                } else {
                    data = new UserData();
                    data.id = id;
                    data.login = login;
                    data.registered = registered;
                }
                DalreTra.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        onCompleted(null, data);
                    }

                });
            }

        }

    }

    /**
     * Sends one request to an absolute URL, bypassing getRequest, so no bearer token or app
     * headers are added unless passed in headers. The call blocks on the subscribing thread.
     */
    public static Observable<Response> request(String method, URL url, RequestBody body, final Headers headers) {
        return Observable.create(new Observable.OnSubscribe<Response>() {
            @Override
            public void call(Subscriber<? super Response> subscriber) {
                try {
                    Request.Builder builder = new Request.Builder();
                    builder.url(url);
                    if (headers != null) {
                        builder.headers(headers);
                    }
                    // A null method means POST. OkHttp rejects a POST without a body, so a null
                    // body on POST becomes an empty one; other methods keep the body as given.
                    builder.method(method != null ? method.toUpperCase() : "POST", body == null && (method == null || method.equalsIgnoreCase("POST")) ? RequestBody.create(null, new byte[]{}) : body);
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(getResponse(builder));
                        subscriber.onCompleted();
                    }
                } catch (Exception e) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(e);
                    }
                }
            }
        });
    }

    /**
     * Same as the URL variant, but the request is built by getRequest, which adds the token, the
     * app headers and the server root. Building runs inside the subscription, so any
     * JsonBodyFactory is evaluated on the subscribing thread.
     */
    public static Observable<Response> request(String httpMethod, String path, Object body) {
        return Observable.create(new Observable.OnSubscribe<Response>() {
            @Override
            public void call(Subscriber<? super Response> subscriber) {
                try {
                    Request.Builder builder = getRequest(httpMethod, path, body);
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(getResponse(builder));
                        subscriber.onCompleted();
                    }
                } catch (Exception e) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(e);
                    }
                }
            }
        });
    }

    public static Observable<Response> request(String path, Object body) {
        return request(null, path, body);
    }

    /**
     * Reads the whole response body as a JSON object, then checks the status against it. The
     * response is closed in every case, and checked exceptions are rethrown through
     * Exceptions.propagate. A body that is not a JSON object fails with the parse error before the
     * status is looked at.
     */
    public static Observable<JSONObject> json(final String httpMethod, final String path, Object body) {
        return request(httpMethod, path, body).map(new Func1<Response, JSONObject>() {
            @Override
            public JSONObject call(Response response) {
                JSONObject json;
                try {
                    json = new JSONObject(response.body().string());
                    validateResponse(response, json);
                } catch (Exception e) {
                    throw Exceptions.propagate(e);
                } finally {
                    Util.closeQuietly(response);
                }
                return json;
            }
        });
    }

    public static Observable<JSONObject> json(String path, Object body) {
        return json(null, path, body);
    }

    /**
     * Blocking form of json: builds, sends, parses and validates on the calling thread, and closes
     * the response before returning.
     */
    public static JSONObject getJson(String httpMethod, String path, Object body) throws Exception {
        Response response = getResponse(getRequest(httpMethod, path, body));

        JSONObject json;
        try {
            json = new JSONObject(response.body().string());
            validateResponse(response, json);
        } finally {
            Util.closeQuietly(response);
        }
        return json;
    }

    public static JSONObject getJson(String path, Object body) throws Exception {
        return getJson(null, path, body);
    }

    public static Response getResponse(Request.Builder builder) throws IOException {
        return getResponse(builder.build());
    }

    /**
     * Any Throwable from the call is converted by toIOException, so callers only ever see an
     * IOException.
     */
    public static Response getResponse(Request request) throws IOException {
        try {
            return getClient().newCall(request).execute();
        } catch (Throwable e) {
            throw toIOException(e);
        }
    }

    /**
     * Validates the status without parsing the body first. On success the caller receives the
     * still-open response and must close it.
     */
    public static Response getResponse(String httpMethod, String path, Object body) throws Exception {
        Request.Builder builder = getRequest(httpMethod, path, body);
        Response response = getResponse(builder.build());
        validateResponse(response, null);
        return response;
    }

    public static Response getResponse(String path, Object body) throws Exception {
        return getResponse(null, path, body);
    }

    /**
     * Builds a request against the settings' server root, or BASE_URL, plus path, with the bearer
     * token when one is stored and the app identification headers. The body is picked by type: a
     * JsonBodyFactory is evaluated first; then an InputStream is streamed, a byte[] is sent as is,
     * any other object is converted by ObjectTable.getJsonValue, and null becomes an empty body
     * for POST or no body otherwise. For example, (null, "/news/", null) gives a POST to BASE_URL
     * + "/news/" with an empty JSON-less body.
     */
    public static Request.Builder getRequest(String httpMethod, String path, Object body) throws Exception {
        Request.Builder builder = new Request.Builder();

        // Requests made before sign-in go out without an Authorization header.
        String accessToken = OAuthUtils.getAccessToken();
        if (accessToken != null) {
            builder.header("Authorization", "Bearer " + accessToken);
        }

        // The path is appended verbatim, so callers pass it with a leading slash.
        builder.url(DalreTra.getSettings().getString(SERVER_URL_KEY, BASE_URL) + path);

        builder.header("zen-app", "Android");
        builder.header("zen-app-version", "4.5.2");
        builder.header("zen-app-build", String.valueOf(320));

        if (body instanceof JsonBodyFactory) {
            body = ((JsonBodyFactory) body).createJsonBody();
        }

        RequestBody requestBody;
        if (body instanceof InputStream) {
            requestBody = createStreamRequestBody(MEDIA_TYPE_JSON, (InputStream) body);
        } else if (body instanceof byte[]) {
            requestBody = RequestBody.create(MEDIA_TYPE_JSON, (byte[]) body);
        } else if (body != null) {
            requestBody = RequestBody.create(MEDIA_TYPE_JSON, ObjectTable.getJsonValue(body).toString());
        } else {
            // OkHttp requires a body for POST, so a null method (treated as POST) or an explicit
            // POST gets an empty body.
            requestBody = (httpMethod == null || httpMethod.equalsIgnoreCase("POST")) ? RequestBody.create(null, new byte[]{}) : null;
        }

        builder.method(httpMethod != null ? httpMethod.toUpperCase() : "POST", requestBody);
        return builder;
    }

    /**
     * Creates the shared client once, using double-checked locking on the class lock.
     */
    static OkHttpClient getClient() {
        if (mClient == null) {
            synchronized (DalreTraAPI.class) {
                if (mClient == null) {
                    CookieManager cookieManager = new CookieManager();
                    // Cookies are kept in memory for this client only, and only when set by the
                    // server that sent them.
                    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
                    CookieJar cookieJar = new JavaNetCookieJar(cookieManager);
                    // With Authenticator.NONE and followRedirects(false), a 401, 407 or 3xx is
                    // returned as is and becomes an ApiException in validateResponse, instead of
                    // being retried or followed.
                    mClient = new OkHttpClient.Builder()
                            .authenticator(Authenticator.NONE)
                            .proxyAuthenticator(Authenticator.NONE)
                            .cookieJar(cookieJar)
                            .followRedirects(false)
                            .followSslRedirects(true)
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return mClient;
    }

    /**
     * Unwraps e through ZenUtils.getCause; an IOException cause is returned as it is. Any other
     * cause is wrapped in a new IOException. When its message matches one of the listed resolver
     * or connection errors, the wrapper gets no cause. For example, a message containing "Unable
     * to resolve host" yields a bare IOException, while a parse error keeps itself as the cause. A
     * null message never counts as a network error.
     */
    @NonNull
    static IOException toIOException(@NonNull Throwable e) {
        IOException exception;
        Throwable cause = ZenUtils.getCause(e);
        if (!(cause instanceof IOException)) {
            String message = cause.getMessage();
            boolean isNetworkError =
                    message != null &&
                            (message.matches(".*ENETUNREACH.*")
                                    || message.matches(".*EAI_NODATA.*")
                                    || message.matches(".*ECONNREFUSED.*")
                                    || message.matches(".*Unable to resolve host.*")
                                    || message.matches(".*getaddrinfo failed.*"));

            exception = new IOException(isNetworkError ? null : cause);
        } else {
            exception = (IOException) cause;
        }

        return exception;
    }

    /**
     * Returns quietly for 200 to 299. Otherwise it derives an error code and throws an
     * ApiException subtype carrying the body, the code and the status. For example, status 400
     * with {"error":"invalid_grant"} throws an AuthorizationException whose code is
     * "invalid_grant" and whose status is 400.
     */
    public static void validateResponse(Response response, JSONObject jsonResponse) throws Exception {

        if (response.code() >= 200 && response.code() <= 299) {
            return;
        }

        String errorCode = null;
        // With no parsed body given, the body is read here. Text that is not a JSON object becomes
        // the error code itself, so a plain-text error still reaches the switch below.
        if (jsonResponse == null) {
            String jsonText = response.body().string();
            if (jsonText != null) {
                try {
                    jsonResponse = new JSONObject(jsonText);
                } catch (Exception e) {
                    errorCode = jsonText;
                }
            }
        }

        // A missing "error" key throws inside get and is swallowed, leaving the code null and
        // giving a plain ApiException.
        if (errorCode == null && jsonResponse != null) {
            try {

                Object error = jsonResponse.get("error");
                if (error instanceof String) {
                    errorCode = (String) error;
                } else if (error instanceof JSONObject) {
                    // For a nested error object, the code comes from its "code" field, and that
                    // nested object replaces the body stored on the exception.
                    errorCode = (jsonResponse = (JSONObject) error).getString("code");
                }

            } catch (Exception ignored) {
            }
        }

        ApiException exception;
        // A 413 status maps to ValidationException whatever code the body carries.
        if (response.code() == 413) // Entity Too Large
        {
            exception = new ValidationException();
        } else if (errorCode == null) {
            exception = new ApiException();
        } else {

            // Matching is case-insensitive; "userexists" is grouped with the OAuth denials, which
            // is how register tells a taken login from other failures.
            switch (errorCode.toLowerCase()) {
                case "access_denied":
                case "accessdenied":
                case "unauthorized":
                case "invalid_grant":
                case "invalid_client":
                case "invalid_request":
                case "unsupported_grant_type":
                case "unsupported_response_type":
                case "userexists":
                    exception = new AuthorizationException();
                    break;
                case "validationerror":
                case "validation_error":
                    exception = new ValidationException();
                    break;
                case "server_error":
                case "servererror":
                    exception = new ServerException();
                    break;
                default:
                    exception = new ApiException();
                    break;
            }

        }

        exception.body = jsonResponse;
        exception.code = errorCode;
        exception.status = response.code();
        throw exception;
    }

    /**
     * Adapts a run's SyncData stream to a SignInListener, or attaches the shared default
     * subscriber when listener is null.
     */
    public static void sync(final SignInListener listener) {
        // unsafeSubscribe: SafeSubscriber would unsubscribe the shared default subscriber at the end
        // of its first run, and SyncOnSubscribe knows it only unwrapped.
        sync().unsafeSubscribe(listener == null ? mSyncDefaultSubscriber : new Subscriber<SyncData>() {

            // Makes sure onStart reaches the listener once, before the first progress, success or
            // error callback.
            private boolean mStartCalled = false;

            // A finished run is reported as progress 1.0 followed by onSuccess with three nulls,
            // which the end of a SignInListener chain turns into onCompleted(null, null).
            @Override
            public void onCompleted() {
                checkStartCalled();
                listener.onProgress(1.0f);
                listener.onSuccess(null, null, null);
            }

            @Override
            public void onError(Throwable e) {
                e = ZenUtils.getCause(e);
                checkStartCalled();
                final String message;
                if (e instanceof IOException) {
                    message = ZenUtils.getString(R.string.error_network);
                }
                else {
                    message = ZenUtils.getString(R.string.sync_error);
                    DalreTra.reportException(e);
                }
                listener.onError(message);
            }

            @Override
            public void onNext(SyncData syncData) {
                checkStartCalled();
                listener.onProgress(syncData.progress);
            }

            private void checkStartCalled() {
                if (!mStartCalled) {
                    mStartCalled = true;
                    listener.onStart();
                }
            }

        });
    }

    /**
     * Synchronized on the class so concurrent callers get the same pending Observable.
     */
    public static synchronized Observable<SyncData> sync() {

        final Observable<SyncData> result;

        // Until start() clears it, every caller joins this same run.
        if (mSyncObservable != null) {
            result = mSyncObservable;
        }
        else {
            // Subscribing EMPTY right away triggers SyncOnSubscribe.call. That starts the run
            // unless one is already going; in that case the run waits until the current one
            // finishes and resubscribes it.
            result = Observable.create(new SyncOnSubscribe());
            mSyncObservable = result;
            mSyncObservable.subscribe(EMPTY);
        }

        return result;
    }

    /**
     * Writes a full diff, from timestamp 0 up to the last server timestamp, into file, or into a
     * new JSON file in the public Downloads folder named from today's date and the last client
     * timestamp. It emits that File, and closes the stream in the finally block.
     */
    public static Observable<File> diff(@Nullable final File file) {
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {
                File diff;
                FileOutputStream os = null;
                try {
                    diff = null;
                    try {
                        //noinspection SpellCheckingInspection
                        diff = file != null ? file : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +
                                "/zen_diff_" + ZenDate.format("_yyyy_-_MM_-_dd_", new Date()) + "_" + OAuthUtils.getLastClientTimestamp() + ".json");
                        os = new FileOutputStream(diff);
                        DiffTask.getRequestBody(os, 0L, OAuthUtils.getLastServerTimestamp(), null);
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(diff);
                            subscriber.onCompleted();
                        }
                    } catch (Exception e) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(e);
                        }
                    }
                } finally {
                    Util.closeQuietly(os);
                }
            }
        });
    }

    /**
     * Requests a bot code with an empty POST and emits the "code" string of the reply; a missing
     * field fails the Observable.
     */
    public static Observable<String> botCode() {
        return json("/bot/code/", null).map(new Func1<JSONObject, String>() {

            @Override
            public String call(JSONObject json) {
                try {
                    return json.getString("code");
                } catch (Exception e) {
                    throw Exceptions.propagate(e);
                }
            }

        });
    }

    /**
     * Sends a purchase receipt and signature. It updates paidTill for each user in the reply that
     * is known locally, skipping unknown ids, saves each one, and emits the current profile user's
     * paidTill.
     */
    public static Observable<Long> prolong(String receipt, String signature) {

        return json("/prolong/", new JsonBodyFactory() {

            @Override
            public Object createJsonBody() throws Exception {
                JSONObject data = new JSONObject();
                data.put("receipt", receipt);
                data.put("signature", signature);
                return data;
            }

        }).map(new Func1<JSONObject, Long>() {

            @Override
            public Long call(JSONObject json) {
                try {
                    JSONArray data = json.getJSONArray("user");
                    for (int i = 0; i < data.length(); ++i) {

                        JSONObject user = data.getJSONObject(i);
                        final User u = Profile.getUsers().get(user.getLong("id"));
                        if (u != null) {
                            u.paidTill = user.getLong("paidTill");
                            u.saveNow();
                            // When the profile holds a different object for the same lid, the
                            // updated instance is swapped in, so the returned paidTill is the new
                            // value.
                            if (u.lid.equals(Profile.getUser().lid) && u != Profile.getUser()) {
                                Profile.setUser(u);
                            }
                        }

                    }

                    DalreTra.getEventBus().post(new DalreTra.Event(10002));
                    return Profile.getUser().paidTill;
                } catch (Exception e) {
                    throw Exceptions.propagate(e);
                }
            }

        });

    }

    /**
     * Fire-and-forget: runs on the io scheduler, and EMPTY drops both the result and any error.
     */
    public static void registerDeviceToken(final String deviceToken) {

        json("/device/", new DalreTraAPI.JsonBodyFactory() {

            @Override
            public Object createJsonBody() throws JSONException {

                JSONObject data = new JSONObject();
                data.put("token", deviceToken);
                data.put("type", "android");
                return data;
            }

        }).subscribeOn(Schedulers.io()).subscribe(EMPTY);

    }

    /**
     * Password grant sign-in. On success it stores the token and login, clears the stored user id,
     * then starts a sync and reports through listener. An AuthorizationException maps to the
     * wrong-credentials message; any other failure maps to the connection message. Callbacks
     * before the sync run on an io thread.
     */
    public static void authorize(final String username, final String password, final SignInListener listener)
    {

        json("/oauth2/token/", new DalreTraAPI.JsonBodyFactory() {

            @Override
            public Object createJsonBody() throws JSONException {
                JSONObject data = new JSONObject();
                data.put("client_id", CLIENT_ID);
                data.put("client_secret", CLIENT_SECRET);
                data.put("grant_type", "password");
                data.put("username", username);
                data.put("password", password);
                return data;
            }

        }).subscribeOn(Schedulers.io()).subscribe(new Action1<JSONObject>() {

            @Override
            public void call(JSONObject json) {
                try {
                    // A reply without access_token throws here and is reported as a connection
                    // error before anything is stored.
                    OAuthUtils.setAccessToken(json.getString("access_token"));
                    OAuthUtils.setUserLogin(username);
                    OAuthUtils.setUserId(null);
                    // The wrapper replaces the sync's empty success values with this login and
                    // registered = false.
                    sync(new SignInListener(listener) {

                        @Override
                        public void onSuccess(Long userId, String userLogin, Boolean userRegistered) {
                            super.onSuccess(userId, username, false);
                        }

                    });
                }
                catch (Exception e) {
                    listener.onError(ZenUtils.getString(R.string.error_badConnection));
                }
            }
        }, new Action1<Throwable>() {

            @Override
            public void call(Throwable error) {

                if( ZenUtils.getCause(error) instanceof AuthorizationException) {
                    listener.onError(ZenUtils.getString(R.string.error_wrongAuth));
                }else {
                    listener.onError(ZenUtils.getString(R.string.error_badConnection));
                }

            }
        });

    }

    /**
     * Token sign-in with grant type "google". user_id and registered are read before the token is
     * stored, so a reply missing either leaves the stored credentials untouched. Success reports
     * the server's user id and registered flag, with the login passed on from the sync, which is
     * null.
     */
    public static void authorize(final String idToken, final SignInListener listener) {

        json("/oauth2/token/", new DalreTraAPI.JsonBodyFactory() {

            @Override
            public Object createJsonBody() throws JSONException {
                JSONObject data = new JSONObject();
                data.put("client_id", CLIENT_ID);
                data.put("client_secret", CLIENT_SECRET);
                data.put("grant_type", "google");
                data.put("id_token", idToken);
                return data;
            }

        }).subscribeOn(Schedulers.io()).subscribe(new Action1<JSONObject>() {

            @Override
            public void call(JSONObject json) {
                try {
                    final Long userId = json.getLong("user_id");
                    final Boolean registered = json.getBoolean("registered");
                    OAuthUtils.setAccessToken(json.getString("access_token"));
                    OAuthUtils.setUserLogin(null);
                    OAuthUtils.setUserId(userId);
                    sync(new SignInListener(listener) {

                        @Override
                        public void onSuccess(Long id, String login, Boolean userRegistered) {
                            super.onSuccess(userId, login, registered);
                        }

                    });
                } catch (Exception e) {
                    listener.onError(ZenUtils.getString(R.string.error_badConnection));
                }
            }
        }, new Action1<Throwable>() {

            @Override
            public void call(Throwable error) {

                if (ZenUtils.getCause(error) instanceof AuthorizationException) {
                    listener.onError(ZenUtils.getString(R.string.error_wrongAuth));
                } else {
                    listener.onError(ZenUtils.getString(R.string.error_badConnection));
                }

            }
        });

    }

    /**
     * Creates an account through the registration grant, sending email only when it is given. It
     * then signs in and syncs as authorize does, reporting registered = true. An
     * AuthorizationException, which includes the "userexists" code, maps to the user-exists
     * message.
     */
    public static void register(final String username, final String password, final String email, final SignInListener listener)
    {

        json("/oauth2/token/", new DalreTraAPI.JsonBodyFactory() {

            @Override
            public Object createJsonBody() throws JSONException {

                JSONObject data = new JSONObject();
                data.put("client_id", CLIENT_ID);
                data.put("client_secret", CLIENT_SECRET);
                data.put("grant_type", "registration");
                data.put("username", username);
                data.put("password", password);
                data.put("locale", ZenUtils.getLocaleId());
                if(email != null)
                    data.put("email", email);
                return data;
            }

        }).subscribeOn(Schedulers.io()).subscribe(new Action1<JSONObject>() {

            @Override
            public void call(JSONObject json) {
                try {
                    OAuthUtils.setAccessToken(json.getString("access_token"));
                    OAuthUtils.setUserLogin(username);
                    OAuthUtils.setUserId(null);
                    sync(new SignInListener(listener) {

                        @Override
                        public void onSuccess(Long userId, String userLogin, Boolean userRegistered) {
                            super.onSuccess(userId, username, true);
                        }

                    });
                }
                catch (Exception e) {
                    listener.onError(ZenUtils.getString(R.string.error_badConnection));
                }
            }
        }, new Action1<Throwable>() {

            @Override
            public void call(Throwable error) {

                if( ZenUtils.getCause(error) instanceof AuthorizationException) {
                    listener.onError(ZenUtils.getString(R.string.error_userExists));
                }else {
                    listener.onError(ZenUtils.getString(R.string.error_badConnection));
                }

            }
        });

    }

    /**
     * Creates a user under the current profile user, with the password sent as an MD5 hash, and
     * converts the reply into a User row through ObjectTable.importRow. Nothing is sent until the
     * caller subscribes.
     */
    public static Observable<User> registerChild(final String username, final String password, final String email)
    {

        return json("/v8/user/", new DalreTraAPI.JsonBodyFactory() {

            @Override
            public Object createJsonBody() throws JSONException {

                JSONObject data = new JSONObject();
                data.put("login", username);
                data.put("password", ZenUtils.md5(password));
                data.put("parent", Profile.getUserId());
                data.put("locale", ZenUtils.getLocaleId());
                if(email != null)
                    data.put("email", email);
                return data;
            }

        }).map(new Func1<JSONObject, User>() {

            @Override
            public User call(JSONObject json) {
                try {
                    return ObjectTable.importRow(User.class, json);
                }
                catch (Exception e) {
                    throw Exceptions.propagate(e);
                }
            }

        });

    }

    /**
     * Fails with a JSONException if the server returns an empty array, because get(0) has no value
     * to return.
     */
    public static JSONObject suggest(Transaction t) throws Exception {
        List<Transaction> transactions = new ArrayList<>();
        transactions.add(t);
        return (JSONObject) suggest(transactions).get(0);
    }

    /**
     * Blocking call, so it cannot run on Android's main thread. It sends one JSON object per
     * transaction to /v8/suggest/ and returns the server's array.
     */
    public static JSONArray suggest(List<Transaction> list) throws Exception {

        JSONArray body = new JSONArray();
        for(Transaction t : list) {

            // A transaction counts as income when income is set and non-zero. The account and bank
            // fields sent depend on that side.
            boolean isIncome = t.income != null && t.income.signum() != 0;
            JSONObject json = new JSONObject();
            jsonPut(json, "id", t.id);
            jsonPut(json, "payee", t.payee);
            jsonPut(json, "originalPayee", t.originalPayee);
            jsonPut(json, "comment", t.comment);
            jsonPut(json, "mcc", t.mcc);
            jsonPut(json, "latitude", t.latitude);
            jsonPut(json, "longitude", t.longitude);
            if(isIncome) {

                jsonPut(json, "incomeAccount", t.incomeAccount);
                jsonPut(json, "incomeBankID", t.incomeBankID);
                jsonPut(json, "outcomeAccount", t.incomeAccount);
                jsonPut(json, "outcomeBankID", null);

            }
            else {

                jsonPut(json, "incomeAccount", t.outcomeAccount);
                jsonPut(json, "incomeBankID", null);
                jsonPut(json, "outcomeAccount", t.outcomeAccount);
                jsonPut(json, "outcomeBankID", t.outcomeBankID);

            }

            body.put(json);
        }

        Request.Builder builder = getRequest(null, "/v8/suggest/", body);
        // Derived client with longer timeouts for this one call; newBuilder keeps the shared
        // client's connection pool and cookie jar.
        OkHttpClient client = getClient().newBuilder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(10, TimeUnit.MINUTES)
                .readTimeout(10, TimeUnit.MINUTES)
                .build();

        Response response;
        try {

            response = client.newCall(builder.build()).execute();

        } catch (Throwable e) {
            throw toIOException(e);
        }
        try {

            validateResponse(response, null);
            return new JSONArray(response.body().string());

        } finally {
            Util.closeQuietly(response);
        }

    }

    /**
     * Returns the stored news time, or null when none is stored, without waiting for the network.
     * At most once a minute it also checks whether a refresh is due, and the result of that
     * refresh only shows up on a later call and through a NewsEvent.
     */
    public static Date getNewsDate() {

        final long result = DalreTra.getSettings().getLong(NEWS_DATE, 0);
        final long currentTime = new Date().getTime();
        // Elapsed time over one minute: with a last check 30 000 ms ago, the difference is -30
        // 000, which is not below -60 000, so the check is skipped.
        if ((mCheckTime == 0) || ((mCheckTime - currentTime) < -1000L * 60)) {

            mCheckTime = currentTime;
            final String version = DalreTra.getSettings().getString(APP_VERSION, "");
            long time = DalreTra.getSettings().getLong(NEWS_CHECK_DATE, 0);
            // A refresh is due when no check has succeeded yet, when the app version differs from
            // the one stored at the last check, or when 86 400 000 ms (24 hours) have passed.
            if ((time == 0) || !"4.5.2".equals(version) || ((currentTime - time) >= 1000L * 60 * 60 * 24)) {
                updateNewsDate();
            }

        }

        return result != 0 ? new Date(result) : null;
    }

    public static Date getNewsSeenDate() {

        final long result = DalreTra.getSettings().getLong(NEWS_SEEN_DATE, 0);
        return result != 0 ? new Date(result) : null;
    }

    /**
     * getNewsDate here may also start a background refresh check as a side effect.
     */
    public static void setNewsSeen() {
        setNewsSeenDate(ZenUtils.max(new Date(), getNewsDate()));
    }

    /**
     * Fetches the news time on the io scheduler. Network errors are dropped, so NEWS_CHECK_DATE
     * stays unchanged and the next throttled check tries again.
     */
    private static void updateNewsDate() {

        json("/news/", null).subscribeOn(Schedulers.io()).subscribe(new Action1<JSONObject>() {

            @Override
            public void call(JSONObject json) {
                try {

                    // The server sends seconds; stored values are milliseconds, so changed = 5 is
                    // stored as 5000.
                    final long time = json.getLong("changed") * 1000;
                    final long currentTime = new Date().getTime();
                    SharedPreferences.Editor editor = DalreTra.getSettings().edit();
                    editor.putString(APP_VERSION, "4.5.2");
                    editor.putLong(NEWS_DATE, time);
                    editor.putLong(NEWS_CHECK_DATE, currentTime);
                    // All three keys are written in one asynchronous commit before the event is
                    // posted.
                    editor.apply();

                    DalreTra.getEventBus().post(new NewsEvent());

                } catch (Exception e) {
                    DalreTra.reportException(e);
                }

            }

        }, new Action1<Throwable>() {

            @Override
            public void call(Throwable throwable) {
            }

        });

    }

    /**
     * A null date removes the key, so getNewsSeenDate then returns null.
     */
    private static void setNewsSeenDate(Date date) {

        if (date != null) {
            DalreTra.getSettings().edit().putLong(NEWS_SEEN_DATE, date.getTime()).apply();
        } else {
            DalreTra.getSettings().edit().remove(NEWS_SEEN_DATE).apply();
        }

    }

    /**
     * Synchronized so only one HandlerThread is ever started. Tasks posted to it run one after
     * another on that thread.
     */
    static synchronized Handler getHandler() {
        if (mSyncThread == null) {
            mSyncThread = new HandlerThread("ru.dalretra.android.SyncThread");
            mSyncThread.start();
            mSyncHandler = new Handler(mSyncThread.getLooper());
        }
        return mSyncHandler;
    }

    /**
     * Streams an InputStream as a request body. writeTo drains and closes the stream, so the body
     * can be written only once.
     */
    public static RequestBody createStreamRequestBody(final MediaType contentType, final InputStream stream) {
        return new RequestBody() {

            @Override
            public MediaType contentType() {
                return contentType;
            }

            // Reports what available() returns as the length, or 0 if that throws.
            @Override
            public long contentLength() {
                try {
                    return stream.available();
                } catch (IOException ignored) {
                }
                return 0;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    source = Okio.source(stream);
                    sink.writeAll(source);
                } finally {
                    Util.closeQuietly(source);
                }
            }
        };
    }

}
