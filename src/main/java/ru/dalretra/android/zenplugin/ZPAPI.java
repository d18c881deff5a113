/*
 * Bridges a JavaScriptCore context and the app. The constructor exports this object as the global
 * DalreTra and then runs the signed ZPAPI.js asset on top of it. Each exported method forwards to
 * the network handler, the data handler, the interactor or plugin storage. Errors share one state:
 * raiseException records mExceptionStr and, while exceptions are enabled, throws a JSException
 * kept in mException, which the context's exception handler rethrows to js. setResult ends a run
 * with a stop exception flagged by mDoneException, so the next handleException swallows it, and
 * callers then read getError, getFatal, getDone, getAllowRetry, getEvent and getLog.
 */
package ru.dalretra.android.zenplugin;

import android.support.annotation.NonNull;

import java.net.HttpCookie;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.zenplugin.preference.ZPPreferenceScreen;

/**
 * Class-interface between js and Java
 *
 * Has its own export to js, declared in @ZPAPIInterface
 * Every ZPAPI method is attached to DalreTra property in js
 */

public class ZPAPI extends JSObject implements ZPAPIInterface {
	public static final boolean DEBUG = false;

	private final JSContext mContext;
	private final ZPDataHandler mDataHandler;
	private final ZPInteractor mInteractor;
	private final ZPNetworkHandler mNetworkHandler;
	/**
	 * Collects exception reports and trace lines for the whole run; getLog returns it as one
	 * string.
	 */
	private final StringBuilder mLog;
	/**
	 * These outcome fields are set by handleException and setResult; the Boolean ones stay null
	 * until set, and the getters read null as false.
	 */
	private String mError;
	private Boolean mFatal;
	private Boolean mDone;
	private Boolean mAllowRetry;

	/**
	 * Set by saveCookies and consumed by the next saveData, which writes cookies.json once and
	 * clears the flag.
	 */
	private boolean mShouldSaveCookies;

	/**
	 * When false, raiseException only records the message in mExceptionStr and returns, so js
	 * keeps running and must check getLastError itself.
	 */
	private boolean mExceptions;
	/**
	 * The last error object thrown to js; the context handler rethrows it in place of the wrapping
	 * exception and clears it.
	 */
	private JSException mException;
	/**
	 * True only between setResult throwing its stop exception and the next
	 * handleException(Exception), which consumes it so the deliberate stop is not logged as a
	 * failure.
	 */
	private boolean mDoneException;
	private String mExceptionStr;
	private final ZenPlugin mPlugin;

	/**
	 * Constructor
	 *
	 * @param ctx  js context
	 * @param dataHandler  database handler
	 * @param interactor   dialog handler
	 * @param networkHandler network Handler
	 * @throws JSException can throw exception on creation
	 */
	public ZPAPI(JSContext ctx, ZenPlugin plugin, ZPDataHandler dataHandler, ZPInteractor interactor,
	      ZPNetworkHandler networkHandler) throws JSException {
		super(ctx, ZPAPIInterface.class);

		mExceptions = true;
		mLog = new StringBuilder();
		this.mPlugin = plugin;
		mDataHandler = dataHandler;
		mInteractor = interactor;
		mNetworkHandler = networkHandler;

		mContext = ctx;

		// Set exception handler
		mContext.setExceptionHandler(new JSContext.IJSExceptionHandler() {
			@Override
			public void handle(JSException exception) {
				// Prefer the error stored by raiseException or setResult, so js sees the DalreTra
				// error object rather than the wrapper. Clear it first so a later failure never
				// rethrows a stale one.
				JSException e = mException != null ? mException : exception;
				mException = null;
				throw e;
			}
		});

		// Set DalreTra object
		mContext.property("DalreTra", this);

		// Load internal api code
		byte[] api = ZenUtils.getAssetBytes("ZenPlugin/js/ZPAPI.js");
		byte[] sign = ZenUtils.getAssetBytes("ZenPlugin/js/ZPAPI.js.sign");

		// The script runs only when the asset loads and its signature verifies. Otherwise the
		// failure is recorded through handleException rather than thrown, so construction
		// completes with getError set.
		if (api != null && ZPVerifier.verifyFile(api, sign)) {
			mContext.evaluateScript(new String(api));
		} else
			handleException(getException("Error loading ZPAPI.js", false));
	}

	/**
	 * Getting exception object
	 *
	 * @param message exception message
	 * @param fatal   flag for fatal or allow retrying
	 */
	public JSObject getException(String message, boolean fatal) {
		// Uses DalreTra.Error when ZPAPI.js has defined it, else the plain js Error.
		// JSONObject.quote keeps quotes and newlines in the message inside the string literal.
		return mContext.evaluateScript(String.format("new (DalreTra && DalreTra.Error ? DalreTra.Error : Error)(%s, false, %s)",
				JSONObject.quote(message), fatal ? "true" : "false")).toObject();
	}

	/**
	 * Evaluation js script with exception catching
	 *
	 * @param script js script
	 * @return result of script
	 */
	public JSValue evaluateScript(String script) {
		JSValue r;
		try {
			// Any failure is converted by handleException and null is returned, so callers check
			// for null and then read getError.
			r = mContext.evaluateScript(script);
		} catch (Exception e) {
			handleException(e);
			r = null;
		}
		return r;
	}

	/**
	 * Exception data fetch
	 * @param exception Java exception
	 */
	public void handleException(Exception exception) {
		if (exception != null) {
			// A pending stop from setResult is consumed here without logging. js exceptions are
			// unwrapped to their error object, and other exceptions become an Error whose message
			// starts with "Native code exception.".
			if (mDoneException)
				mDoneException = false;
			else if (exception instanceof JSException) {
				handleException(((JSException)exception).getError());
			} else
				handleException(getException("Native code exception. " + exception.toString(), false));
		}
	}

	/**
	 * Exception data fetch
	 * @param exception after conversion java exception to JSObject
	 */
	public void handleException(JSObject exception) {
		if (exception != null) {
			mLog.append("[ZP]: Exception: ");
			mLog.append(exception.toString());
			mLog.append("\n");
			// Reads allowRetry, fatal and message from the js error; a missing field leaves the
			// matching value null, which the getters read as false.
			mAllowRetry = ZPCast.jsonGet(Boolean.class, exception, "allowRetry");
			mFatal = ZPCast.jsonGet(Boolean.class, exception, "fatal");
			mError = ZPCast.jsonGet(String.class, exception, "message");
			// mError falls back to the object's text and then to a fixed message, so it is set
			// whenever a non-null error is handled.
			if (mError == null)
				mError = exception.toString();
			if (mError == null)
				mError = "Uncaught exception";
			String stack = ZPCast.jsonGet(String.class, exception, "stack");
			String args = ZPCast.jsonGet(String.class, exception, "arguments");
			if (stack != null) {
				mLog.append("[ZP]: Call stack:\n");
				mLog.append(stack);
				mLog.append("\n");

				// Arguments are logged only when a stack is present.
				if (args != null) {
					mLog.append("[ZP]: Arguments:\n");
					mLog.append(args);
					mLog.append("\n");
				}
			}
		}
	}

	public String getError() {
		return mError;
	}

	public boolean getFatal() {
		return mFatal != null && mFatal;
	}

	public boolean getDone() {
		return mDone != null && mDone;
	}

	public boolean getAllowRetry() {
		return mAllowRetry != null && mAllowRetry;
	}

	/**
	 * Original request interface implementation
	 *
	 * @param type   request method
	 * @param url     request url
	 * @param data    request data
	 * @param headers request headers
	 * @param options request options
	 * @return string
	 */
	@Override
	public String request(String type, String url, JSValue data, JSValue headers, JSValue options) {
		String result;
		try {
			// Network failures go through raiseException; with exceptions disabled the call
			// returns null and the message is available from getLastError.
			result = mNetworkHandler.request(type, url, headers, data);
		} catch (final Exception e) {
			raiseException(e);
			result = null;
		}

		return result;
	}

	@Override
	public String requestGet(String url, JSValue headers, JSValue options) {
		return request("GET", url, null, headers, null);
	}

	@Override
	public String requestPost(String url, JSValue data, JSValue headers, JSValue options) {
		return request("POST", url, data, headers, null);
	}

	@Override
	public String getLastError() {
		return mExceptionStr;
	}

	@Override
	public String getLastUrl() {
		return mNetworkHandler.getLastUrl();
	}

	@Override
	public String getLastStatusString() {
		return mNetworkHandler.getLastStatusString();
	}

	@Override
	public Integer getLastStatusCode() {
		return mNetworkHandler.getLastStatusCode();
	}

	@Override
	public String getLastResponseHeader(String header) {
		return mNetworkHandler.getLastResponseHeader(header);
	}

	@Override
	public String _getLastResponseHeaders() {
		// Returns null before any request has been made; otherwise returns a JSON array of [name,
		// value] pairs.
		return getLastUrl() == null ? null : getLastResponseHeadersJson().toString();
	}

	@Override
	public String _getLastResponseParameters() {
		// Builds an object with url, status and headers from the last response; any JSON failure
		// leaves the result null.
		String result = null;
		if (getLastUrl() != null) {
			try {
				JSONObject object = new JSONObject();

				ObjectTable.jsonPut(object, "url", getLastUrl());
				ObjectTable.jsonPut(object, "status", getLastStatusCode());
				ObjectTable.jsonPut(object, "headers", getLastResponseHeadersJson());
				result = object.toString();
			} catch (Exception ignore) {}
		}
		return result;
	}

	private JSONArray getLastResponseHeadersJson() {
		JSONArray array = new JSONArray();
		Map<String, List<String>> headers = mNetworkHandler.getLastResponseHeaders();
		if (headers != null)
			for (Map.Entry<String, List<String>> header : headers.entrySet()) {
				JSONArray params = new JSONArray();
				String k = header.getKey();
				// Several values of one header are joined with ", ", so Accept with values a and b
				// becomes ["Accept", "a, b"].
				String v = "";
				for (String s : header.getValue()) {
					if (v.length() > 0) v += ", ";
					v += s;
				}
				params.put(k);
				params.put(v);
				array.put(params);
			}

		return array;
	}

	@Override
	public String _getCookies() {
		List<HttpCookie> cookies = mNetworkHandler.getCookies();
		JSONArray array = new JSONArray();

		for (HttpCookie cookie : cookies) {
			JSONObject json = ZPCast.getCookieJson(cookie);
			// Cookies that ZPCast cannot serialize come back null and are left out of the array.
			if (json != null)
				array.put(json);
		}

		return array.toString();
	}

	@Override
	public String _getCookie(String name, JSValue options) {
		String result = null;
		if (name != null) {
			// domain and path are optional; when options lacks them both are null, and the lookup
			// is left to the network handler.
			String domain = ZPCast.jsonGet(String.class, options, "domain");
			String path = ZPCast.jsonGet(String.class, options, "path");
			HttpCookie cookie = mNetworkHandler.getCookie(name, domain, path);
			JSONObject object = cookie != null ? ZPCast.getCookieJson(cookie) : null;
			if (object != null)
				result = object.toString();
		}
		return result;
	}

	@Override
	public void setCookie(String domain, String cookieName, String cookieValue, JSValue params) {
		mNetworkHandler.setCookie(domain, cookieName, cookieValue,
				ZPCast.jsonGet(String.class, params, "path"),
				ZPCast.jsonGet(Boolean.class, params, "secure"),
				ZPCast.jsonGet(Date.class, params, "expires"));
	}

	@Override
	public void saveCookies() {
		mShouldSaveCookies = true;
	}

	@Override
	public void restoreCookies() {
		// Reads what saveData stored under cookies.json and replays each entry into the network
		// handler.
		String json = mPlugin.getDataFromFile("cookies.json", true);
		if (json != null) {
			// Parse or cast failures are ignored; entries applied before the failure stay set.
			try {
				JSONArray array = new JSONArray(json);
				for (int i=0; i<array.length(); i++) {
					JSONObject cookie = array.getJSONObject(i);
					if (cookie != null && !cookie.equals(JSONObject.NULL))
						mNetworkHandler.setCookie(
								ZPCast.jsonGet(String.class, cookie, "domain"),
								ZPCast.jsonGet(String.class, cookie, "name"),
								ZPCast.jsonGet(String.class, cookie, "value"),
								ZPCast.jsonGet(String.class, cookie, "path"),
								ZPCast.jsonGet(Boolean.class, cookie, "secure"),
								ZPCast.jsonGet(Date.class, cookie, "expires")
						);
				}
			} catch (Exception ignore) {}
		}
	}

	@Override
	public void saveData(Boolean keepData) {
		// The || {} makes an unset DalreTra.__data serialize as "{}".
		String data = mContext.evaluateScript("JSON.stringify(DalreTra.__data || {})").toString();
		// The literal texts "null" and "undefined" are not written to data.json.
		if (data == null || !data.equals("null") && !data.equals("undefined"))
			mPlugin.saveData(data, "data.json", true);

		// Cookies are written only when saveCookies was called since the last save, and the flag
		// is cleared first.
		if (mShouldSaveCookies) {
			mShouldSaveCookies = false;
			mPlugin.saveData(_getCookies(), "cookies.json", true);
		}
	}

	@Override
	public void restoreData() {
		String data = mPlugin.getDataFromFile("data.json", true);
		// An empty object ensures DalreTra.__data is always an object after restore. Quoting keeps
		// the stored text from being run as script.
		if (data == null)
			data = "{}";

		mContext.evaluateScript("DalreTra.__data = JSON.parse(" + JSONObject.quote(data) + ")");
	}

	@Override
	public void addAccount(JSValue account) {
		// null and undefined are ignored silently. An array is added item by item and stops at the
		// first non-object or failing item, which leaves the earlier items added.
		if (account != null && !account.isNull() && !account.isUndefined()) {
			if (account.isArray()) {
				JSBaseArray<JSValue> array = account.toJSArray();
				for (JSValue a: array)
				{
					if (!a.isObject()) {
						raiseException("[AOB] Wrong account object. It should be {} object or array of objects");
						// With exceptions disabled raiseException returns, so this return is what
						// stops the loop.
						return;
					}

					try {
						mDataHandler.addAccount(a);
					} catch (Exception e) {
						raiseException(e);
						return;
					}
				}
			} else if (account.isObject()) {
				try {
					mDataHandler.addAccount(account);
				} catch (Exception e) {
					raiseException(e);
				}
			}
			else
				raiseException("[AOB] Wrong account object. It should be {} object or array of objects");
		}
	}

	@Override
	public void addTransaction(JSValue transaction) {
		// Follows the same rules as addAccount, except that each item reaches the data handler as
		// a JSObject.
		if (transaction != null && !transaction.isNull() && !transaction.isUndefined()) {
			if (transaction.isArray()) {
				JSBaseArray<JSValue> array = transaction.toJSArray();
				for (JSValue a: array)
				{
					if (!a.isObject()) {
						raiseException("[TOB] Wrong transaction object. It should be {} object or array of objects");
						return;
					}

					try {
						mDataHandler.addTransaction(a.toObject());
					} catch (Exception e) {
						raiseException(e);
						return;
					}
				}
			} else if (!transaction.isObject())
				raiseException("[TOB] Wrong transaction object. It should be {} object or array of objects");
			else {
				try {
					mDataHandler.addTransaction(transaction.toObject());
				} catch (Exception e) {
					raiseException(e);
				}
			}
		}
	}

	@Override
	public String _getPreferences() {
		JSONObject object = ZPPreferenceScreen.getPreferencesJson(mPlugin.getPreferences(), true);
		// Returns null when ZPPreferenceScreen produces no JSON.
		return object != null ? object.toString() : null;
	}

	@Override
	public void setExceptions(Boolean flag) {
		// null is read as false, which turns exceptions off.
		mExceptions = flag != null && flag;
	}

	@Override
	public void setDefaultCharset(String charsetName) {
		mNetworkHandler.setDefaultCharset(charsetName);
	}

	@Override
	public void trace(String message, JSValue sender) {
		// Builds a line such as "[ZP id]: [trace] text" when sender is null; a given sender
		// appears as its JSON.
		String string = "[ZP" + (mPlugin != null ? " " + mPlugin.manifest.id : "") +
				"]: [" + (sender != null ? sender.toJSON() : "trace") + "] " + message;
		mLog.append(string);
		mLog.append("\n");
	}

	@Override
	public String retrieveCode(String hint, Object input, JSObject options) {
		// Without an inputType option the interactor receives 0; a given string is converted by
		// ZenUtils.parseInputType.
		int inputType = 0;
		if (options.hasProperty("inputType"))
			inputType = ZenUtils.parseInputType(
					ZPCast.jsonGet(String.class, options, "inputType"));

		return mInteractor.retrieveCode(mPlugin.manifest.company, hint, input, 10, inputType);
	}

	@Override
	public void setResult(JSValue result) {
		// Once a run is marked done, further calls are ignored.
		if (mDone == null || !mDone) {
			if (result == null || !result.isObject())
				raiseException("[ROB] Wrong result object");
			else {
				mDone = true;
				mFatal = false;
				// success counts when it is boolean true, the string "true" or a non-zero number,
				// per ZPCast.jsonGet; anything else takes the failure branch.
				Boolean r = ZPCast.jsonGet(Boolean.class, result, "success");

				if (r != null && r) {
					// Clearing mExceptionStr first makes the later checks see only errors raised
					// during this call.
					mExceptionStr = null;
					mError = null;
					mAllowRetry = false;
					JSValue value = result.toObject().property("account");
					if (value != null)
						addAccount(value);
					// These checks matter only with exceptions disabled: raiseException then
					// returns instead of throwing, and setResult stops before the stop exception
					// with mDone already true.
					if (mExceptionStr != null)
						return;
					value = result.toObject().property("transaction");
					if (value != null)
						addTransaction(value);
					if (mExceptionStr != null)
						return;

					// Suggestions run after accounts and transactions are added and before
					// saveResult.
					mDataHandler.suggest();

					try {
						mDataHandler.saveResult();
					} catch (Exception e) {
						raiseException(e);
					}
					if (mExceptionStr != null)
						return;
				} else {
					String error = ZPCast.jsonGet(String.class, result, "message");
					if (error == null)
						error = "[RSU] setResult called without success";
					mError = error;
					// A failed result is not a finished run: ZenPlugin.run raises it.
					mDone = false;
					// The key here is allow_retry, whereas handleException reads allowRetry from
					// error objects.
					mAllowRetry = ZPCast.jsonGet(Boolean.class, result, "allow_retry");
				}

				// Both outcomes end by throwing a stop exception so js halts at once.
				// mDoneException marks it for handleException, and the context handler rethrows
				// this stored object.
				mException = new JSException(mContext, "__ZPAPIStopException");
				mDoneException = true;
				throw mException;
			}
		}
	}

	/**
	 * Retrieving changes to be saved to the main database
	 * @return Events from plugin data modifications
	 */
	public ObjectTable.SaveEvent getEvent() {
		return mDataHandler.getEvent();
	}

	/**
	 * Get plugin log after work
	 * @return Plugin log
	 */
	public String getLog() {
		String log = mLog.toString();
		// Returns null when nothing has been logged.
		return log.length() > 0 ? log : null;
	}

	/**
	 * Raising exception on save or other event
	 * @param exception raising exception
	 */
	private void raiseException(@NonNull Exception exception) {
		String m = exception.getMessage();
		// For Java exceptions the cause's message is appended, so "Save failed" with cause "disk
		// full" gives "Save failed. disk full"; JSException messages are used as they stand.
		if (!(exception instanceof JSException) && exception.getCause() != null)
			m += ". " + exception.getCause().getLocalizedMessage();
		raiseException(m);
	}

	/**
	 * Raising exception on save or other event
	 * @param exception raising exception message
	 */
	private void raiseException(String exception) throws JSException {
		mExceptionStr = exception;
		// The thrown error is built by getException as non-fatal and is stored so that the context
		// handler rethrows it.
		if (mExceptions) {
			mException = new JSException(getException(exception, false));
			throw mException;
		} else
			mException = null;
	}
}
