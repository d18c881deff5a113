package ru.dalretra.android.zenplugin;

import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

/**
 * Interface to export to js DalreTra functions
 */

public interface ZPAPIInterface {
	/**
	 * Each method is exposed as a function on the js DalreTra object. Methods starting with an
	 * underscore return JSON text, or null, rather than objects.
	 */
	String request(String method, String url, JSValue data, JSValue headers, JSValue options);
	String requestGet(String url, JSValue headers, JSValue options);
	String requestPost(String url, JSValue data, JSValue headers, JSValue options);
	String getLastError();
	String getLastUrl();
	String getLastStatusString();
	Integer getLastStatusCode();
	String getLastResponseHeader(String header);
	String _getLastResponseHeaders();
	String _getLastResponseParameters();
	String _getCookies();
	String _getPreferences();
	String _getCookie(String name, JSValue options);
	void setCookie(String domain, String name, String value, JSValue options);
	void saveCookies();
	void restoreCookies();
	void saveData(Boolean delaySync);
	void restoreData();
	void addAccount(JSValue account);
	void addTransaction(JSValue transaction);
	void setExceptions(Boolean value);
	void setDefaultCharset(String charset);
	void trace(String message, JSValue object);
	String retrieveCode(String hint, Object input, JSObject params);
	void setResult(JSValue result);
}
