/*
 * Converts values coming from js (JSValue, JSObject) and from stored JSON (JSONObject) into Java
 * types; the typed getters return null for missing, null or undefined properties. Dates use three
 * shared GMT formatters tried in a fixed order and fall back to a numeric timestamp. The date
 * getters return a Pair whose Boolean is false for the two day-only formats and true for the
 * detailed format and for timestamps. getCookieJson turns an HttpCookie into the JSON shape that
 * ZPAPI hands to js.
 */
package ru.dalretra.android.zenplugin;

import android.support.v4.util.Pair;

import java.math.BigDecimal;
import java.net.HttpCookie;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.ObjectTable;

/**
 * ZenPlugin interaction class
 * JS and java interaction mechanics
 * Conversion of JS values and JSON data to java types
 */

class ZPCast {
	private static SimpleDateFormat mDateFormatterDetailed;
	private static SimpleDateFormat mDateFormatterSql;
	private static SimpleDateFormat mDateFormatter;
	static {
		// All three formatters use GMT, so day-only strings parse to midnight GMT.
		TimeZone tz = TimeZone.getTimeZone("GMT");

		mDateFormatterDetailed = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		mDateFormatterDetailed.setTimeZone(tz);
		mDateFormatterSql = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		mDateFormatterSql.setTimeZone(tz);
		mDateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
		mDateFormatter.setTimeZone(tz);
	}

	static boolean isString(JSValue value) {
		return value != null && value.isString();
	}

	static <T> T jsonGet(Class<T> cls, JSObject json, String property) {
		Object r = null;
		if (cls != null && property != null && json != null && !json.isNull()) {
			if (cls == Date.class) {
				Pair<Date, Boolean> p = jsonGetDate(json, property);
				r = p != null ? p.first : null;
			}
			else {
				// Missing, null and undefined properties all yield null.
				JSValue value = json.hasProperty(property) ? json.property(property) : null;
				if (value != null && (value.isNull() || value.isUndefined()))
					value = null;
				if (value != null) {
					if (cls == Boolean.class) {
						// Boolean accepts a boolean, the string "true" in any case (any other
						// string gives false), or a number, where any non-zero value is true.
						if (value.isBoolean())
							r = value.toBoolean();
						else if (isString(value))
							r = value.toString().equalsIgnoreCase("true") ? Boolean.TRUE : Boolean.FALSE;
						else if (value.isNumber())
							r = value.toNumber().doubleValue() != 0 ? Boolean.TRUE : Boolean.FALSE;
					} else if (cls == Integer.class || cls == Long.class || cls == Double.class || cls == Float.class || cls == BigDecimal.class) {
						// Numeric strings are parsed with valueOf, so a non-numeric string throws
						// NumberFormatException out of this method.
						if (isString(value)) {
							String v = value.toString();
							if (cls == Integer.class)
								r = Integer.valueOf(v);
							else if (cls == Long.class)
								r = Long.valueOf(v);
							else if (cls == Float.class)
								r = Float.valueOf(v);
							else if (cls == Double.class)
								r = Double.valueOf(v);
							else if (cls == BigDecimal.class)
								r = (new BigDecimal(v)).stripTrailingZeros();
						} else if (value.isNumber()) {
							// Numbers are narrowed by truncation, so 2.9 read as Integer gives 2.
							// BigDecimal drops trailing zeros, so 10.50 becomes 10.5 and 100
							// becomes 1E+2.
							Double v = value.toNumber();
							if (cls == Double.class || v == null)
								r = v;
							else if (cls == Integer.class)
								r = v.intValue();
							else if (cls == Long.class)
								r = v.longValue();
							else if (cls == Float.class)
								r = v.floatValue();
							else if (cls == BigDecimal.class)
								r = BigDecimal.valueOf(v).stripTrailingZeros();
						}
					} else if (cls == String.class)
						r = value.toString();
				}
			}
		}
		// Classes not handled above return null; the unchecked cast relies on cls matching T.
		return (T) r;
	}

	static <T> T jsonGet(Class<T> cls, JSValue json, String property) {
		Object r = null;
		//noinspection SimplifiableIfStatement
		if (cls != null && property != null && json != null && !json.isNull())
			r = jsonGet(cls, json instanceof JSObject ? (JSObject)json : json.toObject(), property);
		return (T) r;
	}

	static <T> T jsonGet(Class<T> cls, JSONObject json, String property) {
		if (cls == null || json == null || property == null)
			return null;
		// Dates go through jsonGetDate; every other type is read by ObjectTable.jsonGet.
		if (cls == Date.class) {
			Pair<Date, Boolean> p = jsonGetDate(json, property);
			return p != null ? (T) p.first : null;
		}
		return ObjectTable.jsonGet(cls, json, property);
	}

	static Pair<Date, Boolean> jsonGetDate(JSONObject json, String property) {
		Pair<Date, Boolean> result = null;
		// Whitespace runs are collapsed before parsing; an empty or absent string gives null.
		String str = ZenUtils.collapseWhitespaces(ObjectTable.jsonGet(String.class, json, property));
		if (str != null && str.length() != 0) {
			Date date = null;
			try {
				// Formats are tried in order dd.MM.yyyy, yyyy-MM-dd, then the detailed form, each
				// only after the previous one throws.
				date = mDateFormatter.parse(str);
			} catch (Exception ignore) {
				try {
					date = mDateFormatterSql.parse(str);
				} catch (Exception ignore2) {
					try {
						date = mDateFormatterDetailed.parse(str);

						if (date != null)
							return new Pair<>(date, true);
					} catch (Exception ignore3) {
					}
				}
			}
			if (date != null)
				result = new Pair<>(date, false);
			else {
				double n = 0;
				try {
					n = Double.valueOf(str);
				} catch (Exception ignore) {
				}
				// Values below 1E10 are taken as seconds and scaled to milliseconds, so 1500000000
				// becomes 1500000000000. Unparsable text stays 0 and, like any non-positive value,
				// gives null.
				if (n < 1E10)
					n *= 1000d;
				if (n > 0)
					result = new Pair<>(new Date((long) n), true);
			}
		}
		return result;
	}

	static Pair<Date, Boolean> jsonGetDate(JSObject json, String property) {
		Pair<Date, Boolean> result = null;
		if (json != null && !json.isNull()) {
			JSValue value = json.property(property);
			double n;
			if (value != null && !value.isNull()) {
				// js Dates and numbers are read as their numeric value and then go through the
				// same seconds-to-milliseconds rule as numeric strings.
				if (value.isDate() || value.isNumber()) {
					n = 0;
					try {
						n = value.toNumber();
					} catch (Exception ignore) {
					}
				} else {
					String str = ZenUtils.collapseWhitespaces(value.toString());
					// Strings follow the same format order and fallbacks as the JSONObject
					// overload.
					if (str == null || str.length() == 0)
						return null;
					Date date = null;
					try {
						date = mDateFormatter.parse(str);
					} catch (Exception ignore) {
						try {
							date = mDateFormatterSql.parse(str);
						} catch (Exception ignore2) {
							try {
								date = mDateFormatterDetailed.parse(str);

								if (date != null)
									return new Pair<>(date, true);
							} catch (Exception ignore3) {
							}
						}
					}
					if (date != null)
						return new Pair<>(date, false);
					else {
						n = 0;
						try {
							n = Double.valueOf(str);
						} catch (Exception ignore) {
						}
					}
				}
				if (n < 1E10)
					n *= 1000d;
				if (n > 0)
					result = new Pair<>(new Date((long) n), true);
			}
		}
		return result;
	}
	static JSONObject getCookieJson(HttpCookie cookie) {
		try {
			JSONObject json = new JSONObject();
			ObjectTable.jsonPut(json, "name", cookie.getName());
			ObjectTable.jsonPut(json, "value", cookie.getValue());
			ObjectTable.jsonPut(json, "domain", cookie.getDomain());
			ObjectTable.jsonPut(json, "path", cookie.getPath());
			// persistent is always written as true.
			ObjectTable.jsonPut(json, "persistent", true);
			ObjectTable.jsonPut(json, "secure", cookie.getSecure());
			// A non-negative max age becomes an absolute expiry counted from now, so a max age of
			// 3600 gives now plus 3,600,000 ms in the detailed format; a negative one writes JSON
			// null.
			if (cookie.getMaxAge() >= 0)
				json.put("expires", mDateFormatterDetailed.format(new Date(System.currentTimeMillis()+1000*cookie.getMaxAge())));
			else
				json.put("expires", JSONObject.NULL);

			return json;
		}
		catch (Exception e) {
			// Any failure yields null, which _getCookies skips.
			return null;
		}
	}

	static SimpleDateFormat getDateFormatter() {
		return mDateFormatter;
	}

	public static boolean isEmpty(JSValue value) {
		// A value whose JSON text is exactly {} also counts as empty.
		return value == null || value.isNull() || value.isUndefined() || "{}".equals(value.toJSON());
	}

	public static boolean isEmpty(JSObject json, String name) {
		// A missing property also counts as empty.
		return json == null || !json.hasProperty(name) || isEmpty(json.property(name));
	}
}
