package ru.dalretra.android.support;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.R;
import ru.dalretra.android.activities.ZenActivity;
import ru.dalretra.android.holders.PopupViewHolder;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.widget.CustomKeyboard;

import rx.exceptions.OnErrorThrowable;

/**
 * Static helpers shared by the whole app: resources, sums, dialogs, keyboards, files, crypto and
 * SQL text pieces.
 */
public class ZenUtils {

    public static final String NBSP = "\u00A0";
    public static final char MINUS_SYMBOL = '\u2212';
    public static final BigDecimal HUNDRED = new BigDecimal(100);
    public static final BigDecimal THOUSAND = new BigDecimal(1000);
    public static final BigDecimal MILLION = new BigDecimal(1000000);
    /**
     * Decimal separator of the interface locale; setLocale refreshes it.
     */
    public static String DECIMAL_SEPARATOR = String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());

    private static final String LANGUAGE_KEY = "language";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final BigDecimal CENT = new BigDecimal("0.01");
    // Sizes are designed for a screen this wide; narrower screens scale them down.
    private static final float DESIGN_WIDTH_DP = 360;

    private static final HashMap<String, Typeface> sTypefaces = new HashMap<>();
    private static final ArrayList<WeakReference<CustomKeyboard>> sKeyboards = new ArrayList<>();
    private static final HashMap<String, Integer> sInputTypes = new HashMap<>();

    static {
        // The values of android:inputType, which plugins pass by name.
        sInputTypes.put("none", InputType.TYPE_NULL);
        sInputTypes.put("text", InputType.TYPE_CLASS_TEXT);
        sInputTypes.put("textCapCharacters", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        sInputTypes.put("textCapWords", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        sInputTypes.put("textCapSentences", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        sInputTypes.put("textAutoCorrect", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        sInputTypes.put("textAutoComplete", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        sInputTypes.put("textMultiLine", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        sInputTypes.put("textNoSuggestions", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        sInputTypes.put("textUri", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        sInputTypes.put("textEmailAddress", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        sInputTypes.put("textPersonName", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        sInputTypes.put("textPassword", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        sInputTypes.put("textVisiblePassword", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        sInputTypes.put("number", InputType.TYPE_CLASS_NUMBER);
        sInputTypes.put("numberSigned", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        sInputTypes.put("numberDecimal", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        sInputTypes.put("numberPassword", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        sInputTypes.put("phone", InputType.TYPE_CLASS_PHONE);
        sInputTypes.put("datetime", InputType.TYPE_CLASS_DATETIME);
        sInputTypes.put("date", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        sInputTypes.put("time", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
    }

    /**
     * Posted after the interface language has been changed in the settings.
     */
    public static class LocaleEvent {
    }

    // region Locale -------------------------------------------------------------------------------

    /**
     * Applies the language chosen in the settings ("ru_RU", "en_US", ...) to the default locale and
     * to the resources of the activity and of the application. Without a choice the system
     * language stays.
     */
    public static void setLocale(ZenActivity activity) {
        String localeId = DalreTra.getSettings().getString(LANGUAGE_KEY, null);
        if (localeId != null && localeId.length() > 0) {
            String[] parts = localeId.split("_");
            Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
            Locale.setDefault(locale);
            updateConfiguration(activity.getResources(), locale);
            updateConfiguration(activity.getApplicationContext().getResources(), locale);
        }
        DECIMAL_SEPARATOR = String.valueOf(new DecimalFormatSymbols(getLocale()).getDecimalSeparator());
    }

    /**
     * The chosen interface language, or the current one as language_COUNTRY.
     */
    public static String getLocaleId() {
        String localeId = DalreTra.getSettings().getString(LANGUAGE_KEY, null);
        if (localeId == null || localeId.length() == 0) {
            Locale locale = getLocale();
            localeId = locale.getCountry().length() > 0 ? locale.getLanguage() + "_" + locale.getCountry() : locale.getLanguage();
        }
        return localeId;
    }

    @SuppressWarnings("deprecation")
    private static void updateConfiguration(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            configuration.setLocale(locale);
        else
            configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    // The locale of the resources, the same one ExpressionCalculator reads sums with.
    @SuppressWarnings("deprecation")
    private static Locale getLocale() {
        Configuration configuration = DalreTra.getContext().getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return configuration.getLocales().get(0);
        return configuration.locale;
    }

    // endregion
    // region Resources ----------------------------------------------------------------------------

    /**
     * The current activity when there is one, so views get its theme; the application otherwise.
     */
    public static Context getCurrentContext() {
        Activity activity = DalreTra.getCurrentActivity();
        return activity != null ? activity : DalreTra.getContext();
    }

    public static String getString(int resId) {
        return DalreTra.getContext().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return DalreTra.getContext().getString(resId, formatArgs);
    }

    /**
     * A string looked up by its resource name; null when there is no such string.
     */
    public static String getString(String name) {
        Context context = DalreTra.getContext();
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : null;
    }

    public static String[] getStringArray(int resId) {
        return DalreTra.getContext().getResources().getStringArray(resId);
    }

    /**
     * The word form of an array (one, few, many) that goes with count: Russian and Ukrainian
     * choose among all three, other languages use "one" for 1 and "many" otherwise.
     */
    public static String getLocalizedCountString(int count, int arrayResId) {
        String[] forms = getStringArray(arrayResId);
        int n = Math.abs(count);
        String language = getLocale().getLanguage();
        int index;
        if ("ru".equals(language) || "uk".equals(language)) {
            if (n % 10 == 1 && n % 100 != 11)
                index = 0;
            else if (n % 10 >= 2 && n % 10 <= 4 && (n % 100 < 12 || n % 100 > 14))
                index = 1;
            else
                index = 2;
        } else {
            index = n == 1 ? 0 : 2;
        }
        return forms[Math.min(index, forms.length - 1)];
    }

    /**
     * The value of the static int field name of an R class, e.g. R.array.class; 0 when there is
     * none.
     */
    public static int getResourceId(Class<?> resClass, String name) {
        try {
            return resClass.getField(name).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(DalreTra.getContext(), resId);
    }

    public static ColorStateList getColorStateList(int resId) {
        return ContextCompat.getColorStateList(DalreTra.getContext(), resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(getCurrentContext(), resId);
    }

    public static float getDimension(int resId) {
        return DalreTra.getContext().getResources().getDimension(resId);
    }

    /**
     * Dp to pixels, rounded.
     */
    public static int applyDimension(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                DalreTra.getContext().getResources().getDisplayMetrics()));
    }

    /**
     * Scales a pixel size down on screens narrower than the design width. Layout constants
     * (MATCH_PARENT, WRAP_CONTENT) and 0 pass unchanged, and a positive size stays at least 1 px.
     */
    public static int adjustSize(int size) {
        if (size <= 0)
            return size;
        DisplayMetrics metrics = DalreTra.getContext().getResources().getDisplayMetrics();
        float widthDp = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
        if (widthDp >= DESIGN_WIDTH_DP)
            return size;
        return Math.max(1, Math.round(size * widthDp / DESIGN_WIDTH_DP));
    }

    /**
     * Fonts from assets/fonts/&lt;name&gt;.ttf, loaded once each.
     */
    public static Typeface getAssetTypeface(String name) {
        synchronized (sTypefaces) {
            Typeface typeface = sTypefaces.get(name);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(DalreTra.getContext().getAssets(), "fonts/" + name + ".ttf");
                sTypefaces.put(name, typeface);
            }
            return typeface;
        }
    }

    /**
     * The contents of an asset; null when it cannot be read.
     */
    public static byte[] getAssetBytes(String path) {
        InputStream is = null;
        try {
            is = DalreTra.getContext().getAssets().open(path);
            return readBytes(is);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Inflates without attaching; parent only supplies the layout params (and the context).
     */
    public static View inflateLayout(int layoutId, ViewGroup parent) {
        Context context = parent != null ? parent.getContext() : getCurrentContext();
        return LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    public static View inflateLayout(int layoutId) {
        return inflateLayout(layoutId, null);
    }

    // endregion
    // region Colors -------------------------------------------------------------------------------

    /**
     * Colors are stored as 0xRRGGBB; the result is opaque.
     */
    public static int getColorFromInteger(int rgb) {
        return rgb | 0xFF000000;
    }

    public static int getColorFromInteger(Long rgb) {
        return getColorFromInteger(rgb.intValue());
    }

    /**
     * The gray of the color's mean brightness, keeping its alpha.
     */
    public static int getAverageColor(int color) {
        int average = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
        return Color.argb(Color.alpha(color), average, average, average);
    }

    /**
     * Each step darkens the color by a further 10 %.
     */
    public static int getDarkenedColor(int color, int step) {
        double factor = Math.pow(0.9, step);
        return Color.argb(Color.alpha(color),
                (int) Math.round(Color.red(color) * factor),
                (int) Math.round(Color.green(color) * factor),
                (int) Math.round(Color.blue(color) * factor));
    }

    // endregion
    // region Text ---------------------------------------------------------------------------------

    public static String capitalize(String s) {
        if (s == null || s.length() == 0)
            return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Nominative month name, month 0 = January.
     */
    public static String getMonthFullTitle(int month) {
        return getStringArray(R.array._Mb_)[month + 1];
    }

    /**
     * Short month name, month 0 = January.
     */
    public static String getMonthShortTitle(int month) {
        return getStringArray(R.array._Mj_)[month + 1];
    }

    /**
     * Trims and turns every run of whitespace into one space.
     */
    public static String collapseWhitespaces(String s) {
        if (s == null)
            return null;
        return s.replaceAll("[\\s\\u00A0]+", " ").trim();
    }

    /**
     * The form of a title kept in the lower* columns: trimmed and lower-cased; null stays null.
     */
    public static String getSqlLowerTitle(String title) {
        if (title == null)
            return null;
        return title.trim().toLowerCase();
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return s.toLowerCase().contains(part.toLowerCase());
    }

    /**
     * Null, empty text and the text "null" all become null.
     */
    public static String unwrapNull(String s) {
        return s == null || s.length() == 0 || "null".equals(s) ? null : s;
    }

    public static String unwrapNull(JSONObject object, String key) {
        return object.isNull(key) ? null : unwrapNull(object.optString(key));
    }

    /**
     * Joins the items of a collection, a JSON array or an array; null gives an empty string.
     */
    public static String join(String separator, Object items) {
        if (items == null)
            return "";
        StringBuilder builder = new StringBuilder();
        if (items instanceof Iterable) {
            boolean first = true;
            for (Object item : (Iterable<?>) items) {
                if (!first)
                    builder.append(separator);
                builder.append(item);
                first = false;
            }
        } else if (items instanceof JSONArray) {
            JSONArray array = (JSONArray) items;
            for (int i = 0; i < array.length(); i++) {
                if (i > 0)
                    builder.append(separator);
                builder.append(array.opt(i));
            }
        } else if (items instanceof Object[]) {
            Object[] array = (Object[]) items;
            for (int i = 0; i < array.length; i++) {
                if (i > 0)
                    builder.append(separator);
                builder.append(array[i]);
            }
        } else {
            builder.append(items);
        }
        return builder.toString();
    }

    /**
     * An SQL list of quoted ids for IN: ('a', 'b'). Quotes inside ids are doubled.
     */
    public static String joinUids(Collection<String> uids) {
        StringBuilder builder = new StringBuilder("(");
        if (uids != null) {
            for (String uid : uids) {
                if (builder.length() > 1)
                    builder.append(", ");
                builder.append('\'').append(uid.replace("'", "''")).append('\'');
            }
        }
        return builder.append(')').toString();
    }

    /**
     * Joins the non-empty predicates with AND (and = true) or OR, each in parentheses. Null when
     * none is left.
     */
    public static String joinPredicates(boolean and, String... predicates) {
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (String predicate : predicates) {
            if (predicate == null || predicate.trim().length() == 0)
                continue;
            if (count > 0)
                builder.append(and ? " AND " : " OR ");
            builder.append('(').append(predicate).append(')');
            count++;
        }
        return count > 0 ? builder.toString() : null;
    }

    public static String getKeyByValue(HashMap<String, String> map, String value) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (objectEqual(entry.getValue(), value))
                return entry.getKey();
        }
        return null;
    }

    /**
     * The properties of a script object as a form body: key=value pairs, UTF-8 url-encoded.
     */
    public static String urlEncode(JSValue value) throws Exception {
        JSONObject json = new JSONObject(value.toJSON());
        StringBuilder builder = new StringBuilder();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (builder.length() > 0)
                builder.append('&');
            builder.append(URLEncoder.encode(key, "UTF-8")).append('=');
            if (!json.isNull(key))
                builder.append(URLEncoder.encode(json.get(key).toString(), "UTF-8"));
        }
        return builder.toString();
    }

    /**
     * An android:inputType value such as "number" or "textPassword|textNoSuggestions"; unknown
     * names add nothing.
     */
    public static int parseInputType(String value) {
        int inputType = InputType.TYPE_NULL;
        if (value != null) {
            for (String name : value.split("\\|")) {
                Integer type = sInputTypes.get(name.trim());
                if (type != null)
                    inputType |= type;
            }
        }
        return inputType;
    }

    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest)
                builder.append(String.format("%02x", b & 0xFF));
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    // endregion
    // region Sums ---------------------------------------------------------------------------------

    /**
     * A sum not known yet (null) shows as nothing.
     */
    public static String getFormattedSum(BigDecimal sum) {
        return sum == null ? "" : getFormattedSum(sum, null, true);
    }

    public static String getFormattedSum(BigDecimal sum, BigDecimal integerFrom, boolean grouping) {
        return getFormattedSum(sum, integerFrom, grouping, 2);
    }

    /**
     * Sums whose absolute value reaches integerFrom (null: never) lose the fraction; the others
     * keep fractionDigits decimals unless the fraction is zero. With grouping the thousands are
     * split by no-break spaces, the locale's decimal separator and the minus sign are used;
     * without it the result is a plain number such as -1234.5 that BigDecimal and scripts read.
     * No sum (not loaded yet) gives an empty text.
     */
    public static String getFormattedSum(BigDecimal sum, BigDecimal integerFrom, boolean grouping, int fractionDigits) {
        if (sum == null)
            return "";
        int digits = integerFrom != null && sum.abs().compareTo(integerFrom) >= 0 ? 0 : fractionDigits;
        BigDecimal value = sum.setScale(digits, RoundingMode.HALF_UP);
        if (value.compareTo(value.setScale(0, RoundingMode.DOWN)) == 0)
            value = value.setScale(0, RoundingMode.DOWN);
        if (!grouping)
            return value.toPlainString();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(getLocale());
        symbols.setGroupingSeparator(NBSP.charAt(0));
        DecimalFormat format = new DecimalFormat("#,##0", symbols);
        format.setMinimumFractionDigits(value.scale());
        format.setMaximumFractionDigits(value.scale());
        String text = format.format(value.abs());
        return value.signum() < 0 ? MINUS_SYMBOL + text : text;
    }

    /**
     * The absolute value, followed by the instrument's symbol when there is an instrument. Callers
     * put the sign in front themselves.
     */
    public static String getFormattedSum(BigDecimal sum, BigDecimal integerFrom, Instrument instrument) {
        String text = getFormattedSum(sum.abs(), integerFrom, true);
        return instrument != null ? text + NBSP + instrument.getSymbol() : text;
    }

    public static BigDecimal roundToSignificantFigures(BigDecimal value, int figures) {
        return value.round(new MathContext(figures, RoundingMode.HALF_UP));
    }

    /**
     * At least one hundredth in absolute value.
     */
    public static boolean isSignificantMoneySum(BigDecimal sum) {
        return sum.abs().compareTo(CENT) >= 0;
    }

    /**
     * Evaluates a sum typed as an expression (1 500,5+20*2). Spaces are ignored and an empty text
     * is zero. Anything that is not numbers joined by + - * / throws NumberFormatException.
     */
    public static BigDecimal parseExpressionSum(String text) {
        String expression = text.replaceAll("[\\s\\u00A0\\u202F]", "");
        if (expression.length() == 0)
            return BigDecimal.ZERO;
        // Checked in the form ExpressionCalculator reads: grouping dropped, decimal mark as '.'.
        // A '.' is always a decimal mark: the keyboard's key and the filled-in sums type it.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(getLocale());
        StringBuilder normalized = new StringBuilder();
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            if (c == symbols.getGroupingSeparator() && c != '.')
                continue;
            if (c == symbols.getDecimalSeparator())
                c = '.';
            else if (c == MINUS_SYMBOL)
                c = '-';
            normalized.append(c);
        }
        String number = "(\\d+(\\.\\d*)?|\\.\\d+)";
        if (!normalized.toString().matches("[-+]?" + number + "([-+*/]" + number + ")*[-+*/]?"))
            throw new NumberFormatException("Wrong sum: " + text);
        return ExpressionCalculator.calculate(expression);
    }

    /**
     * The unsigned amount of a bank message ("1 234,56 RUB", "-1,234.56"). The last '.' or ','
     * is the decimal mark when at most two digits follow it; other separators group thousands.
     */
    public static BigDecimal parseNumeric(String text) {
        String s = text.replaceAll("[^0-9.,]", "");
        if (!s.matches(".*\\d.*"))
            throw new NumberFormatException("Wrong number: " + text);
        int mark = Math.max(s.lastIndexOf('.'), s.lastIndexOf(','));
        String integer = s;
        String fraction = "";
        if (mark >= 0 && s.length() - mark - 1 <= 2) {
            integer = s.substring(0, mark);
            fraction = s.substring(mark + 1);
        }
        integer = integer.replaceAll("[.,]", "");
        return new BigDecimal((integer.length() > 0 ? integer : "0") + (fraction.length() > 0 ? "." + fraction : ""));
    }

    // endregion
    // region Values -------------------------------------------------------------------------------

    /**
     * Null-safe equality. Numbers of different scale (1.0 and 1.00) are equal.
     */
    public static boolean objectEqual(Object a, Object b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (a instanceof BigDecimal && b instanceof BigDecimal)
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        return a.equals(b);
    }

    public static <T> T notNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * The smallest non-null value; null when there is none.
     */
    public static Long min(Long[] values) {
        Long result = null;
        for (Long value : values) {
            if (value != null && (result == null || value < result))
                result = value;
        }
        return result;
    }

    /**
     * The largest non-null value; null when there is none.
     */
    public static Long max(Long[] values) {
        Long result = null;
        for (Long value : values) {
            if (value != null && (result == null || value > result))
                result = value;
        }
        return result;
    }

    /**
     * The earlier date; a null one is ignored.
     */
    public static Date min(Date a, Date b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        return b.before(a) ? b : a;
    }

    /**
     * The later date; a null one is ignored.
     */
    public static Date max(Date a, Date b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        return b.after(a) ? b : a;
    }

    /**
     * The innermost cause of the chain. The value RxJava appends as the last cause of an error
     * thrown in map() is no cause: the search stops before it.
     */
    public static Throwable getCause(Throwable e) {
        while (e.getCause() != null && e.getCause() != e && !(e.getCause() instanceof OnErrorThrowable.OnNextValue))
            e = e.getCause();
        return e;
    }

    public static boolean checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @SafeVarargs
    public static <Params> void execute(AsyncTask<Params, ?, ?> task, Params... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    // endregion
    // region Crypto -------------------------------------------------------------------------------

    /**
     * AES with keys derived from the password; deterministic (the IV is a MAC of the text), so the
     * same text and password always give the same Base64 string. decrypt checks that MAC, so a
     * wrong password or altered data throws.
     */
    public static String encrypt(String data, String password) throws GeneralSecurityException {
        byte[][] keys = deriveKeys(password);
        byte[] plain = data.getBytes(UTF8);
        byte[] iv = syntheticIv(keys[1], plain);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain);
        return Base64.encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array(), Base64.NO_WRAP);
    }

    public static String decrypt(String data, String password) throws GeneralSecurityException {
        byte[][] keys = deriveKeys(password);
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        if (bytes.length < 32)
            throw new GeneralSecurityException("Wrong data");
        byte[] iv = new byte[16];
        System.arraycopy(bytes, 0, iv, 0, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
        byte[] plain = cipher.doFinal(bytes, 16, bytes.length - 16);
        if (!MessageDigest.isEqual(iv, syntheticIv(keys[1], plain)))
            throw new GeneralSecurityException("Wrong password");
        return new String(plain, UTF8);
    }

    /**
     * A fresh AES key encrypts the text; the RSA key encrypts that AES key. Layout before Base64:
     * key length (2 bytes), encrypted key, IV, encrypted text.
     */
    public static String encrypt(String data, PublicKey publicKey) throws GeneralSecurityException {
        SecureRandom random = new SecureRandom();
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        random.nextBytes(key);
        random.nextBytes(iv);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] wrappedKey = rsa.doFinal(key);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = aes.doFinal(data.getBytes(UTF8));
        ByteBuffer buffer = ByteBuffer.allocate(2 + wrappedKey.length + iv.length + encrypted.length);
        buffer.putShort((short) wrappedKey.length).put(wrappedKey).put(iv).put(encrypted);
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
    }

    public static String decrypt(String data, PrivateKey privateKey) throws GeneralSecurityException {
        ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(data, Base64.NO_WRAP));
        int keyLength = buffer.getShort() & 0xFFFF;
        if (keyLength > buffer.remaining() - 16)
            throw new GeneralSecurityException("Wrong data");
        byte[] wrappedKey = new byte[keyLength];
        byte[] iv = new byte[16];
        buffer.get(wrappedKey).get(iv);
        byte[] encrypted = new byte[buffer.remaining()];
        buffer.get(encrypted);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] key = rsa.doFinal(wrappedKey);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return new String(aes.doFinal(encrypted), UTF8);
    }

    // SHA-256 of the password: the first half is the AES key, the second the MAC key.
    private static byte[][] deriveKeys(String password) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(UTF8));
        byte[] encryptionKey = new byte[16];
        byte[] macKey = new byte[16];
        System.arraycopy(hash, 0, encryptionKey, 0, 16);
        System.arraycopy(hash, 16, macKey, 0, 16);
        return new byte[][]{encryptionKey, macKey};
    }

    private static byte[] syntheticIv(byte[] macKey, byte[] plain) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
        byte[] iv = new byte[16];
        System.arraycopy(mac.doFinal(plain), 0, iv, 0, 16);
        return iv;
    }

    // endregion
    // region Files --------------------------------------------------------------------------------

    /**
     * The file's text (UTF-8); null when it is missing or cannot be read.
     */
    public static String getStringFromFile(String path) {
        byte[] bytes = getBytesFromFile(path);
        return bytes != null ? new String(bytes, UTF8) : null;
    }

    /**
     * The file's bytes; null when it is missing or cannot be read.
     */
    public static byte[] getBytesFromFile(String path) {
        File file = new File(path);
        if (!file.isFile())
            return null;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            return readBytes(is);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Deletes a file or a whole directory; a missing path is fine.
     */
    public static void removeFile(String path) {
        deleteRecursively(new File(path));
    }

    /**
     * Moves a file or directory, replacing whatever is at the target.
     */
    public static void moveFile(String from, String to) throws IOException {
        File source = new File(from);
        File target = new File(to);
        deleteRecursively(target);
        File parent = target.getParentFile();
        if (parent != null)
            parent.mkdirs();
        if (!source.renameTo(target))
            throw new IOException("Cannot move " + from + " to " + to);
    }

    /**
     * Extracts a zip stream into the directory path. The stream is not closed. Entries that would
     * land outside the directory are refused.
     */
    public static void unzip(InputStream is, String path) throws IOException {
        File dir = new File(path);
        dir.mkdirs();
        String root = dir.getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry entry;
        byte[] buffer = new byte[8192];
        while ((entry = zis.getNextEntry()) != null) {
            File file = new File(dir, entry.getName());
            if (!file.getCanonicalPath().startsWith(root))
                throw new IOException("Wrong zip entry " + entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                file.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(file);
                try {
                    int count;
                    while ((count = zis.read(buffer)) != -1)
                        os.write(buffer, 0, count);
                } finally {
                    os.close();
                }
            }
            zis.closeEntry();
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteRecursively(child);
        }
        file.delete();
    }

    private static byte[] readBytes(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1)
            os.write(buffer, 0, count);
        return os.toByteArray();
    }

    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    // endregion
    // region Dialogs and messages -----------------------------------------------------------------

    public static void message(String text) {
        Toast.makeText(DalreTra.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void message(int resId) {
        message(getString(resId));
    }

    public static void warning(String text) {
        Toast.makeText(DalreTra.getContext(), text, Toast.LENGTH_LONG).show();
    }

    public static void warning(int resId) {
        warning(getString(resId));
    }

    public static void alert(String title, String message) {
        alert(title, message, null);
    }

    /**
     * A dialog with an OK button on the current activity; callback completes when it closes.
     */
    public static void alert(String title, String message, final Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DalreTra.getCurrentActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        if (title != null)
            builder.setTitle(title);
        if (callback != null) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    callback.onCompleted();
                }
            });
        }
        builder.show();
    }

    /**
     * OK calls onYes; Cancel, Back or a tap outside call onNo. A title of 0 means none.
     */
    public static void confirm(int titleResId, int messageResId, final ConfirmListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DalreTra.getCurrentActivity())
                .setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onYes();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNo();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onNo();
                    }
                });
        if (titleResId != 0)
            builder.setTitle(titleResId);
        builder.show();
    }

    /**
     * Shows the holder's view in a dialog over the activity of view and links the dialog to the
     * holder, which closes it through dismiss().
     */
    public static void popup(View view, PopupViewHolder holder) {
        View content = holder.getView();
        // A holder shown before is still inside its previous dialog.
        if (content.getParent() != null)
            ((ViewGroup) content.getParent()).removeView(content);
        AlertDialog dialog = new AlertDialog.Builder(view.getContext())
                .setView(content)
                .create();
        holder.link(dialog);
        dialog.show();
    }

    // endregion
    // region Keyboards and focus ------------------------------------------------------------------

    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) DalreTra.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the system keyboard of the current activity.
     */
    public static void hideSoftKeyboard() {
        Activity activity = DalreTra.getCurrentActivity();
        if (activity != null) {
            View view = activity.getCurrentFocus();
            hideSoftKeyboard(view != null ? view : activity.getWindow().getDecorView());
        }
    }

    /**
     * Focuses the view, puts the cursor at the end of its text and opens the system keyboard.
     */
    public static void focusView(View view) {
        view.requestFocus();
        if (view instanceof android.widget.EditText) {
            android.widget.EditText editText = (android.widget.EditText) view;
            editText.setSelection(editText.length());
        }
        InputMethodManager imm = (InputMethodManager) DalreTra.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The calculator keyboard number keyboardId of the current activity. It is created hidden
     * at the bottom of the activity's content the first time; null without a current activity.
     */
    public static CustomKeyboard getCustomKeyboard(int keyboardId) {
        Activity activity = DalreTra.getCurrentActivity();
        if (activity == null)
            return null;
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        String tag = CustomKeyboard.class.getName() + keyboardId;
        CustomKeyboard keyboard = (CustomKeyboard) content.findViewWithTag(tag);
        if (keyboard == null) {
            keyboard = new CustomKeyboard(activity, null);
            keyboard.setTag(tag);
            keyboard.setVisibility(View.GONE);
            content.addView(keyboard, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            synchronized (sKeyboards) {
                sKeyboards.add(new WeakReference<>(keyboard));
            }
        }
        return keyboard;
    }

    /**
     * Hides every shown calculator keyboard, in any activity. True when one was shown.
     */
    public static boolean hideCustomKeyboard() {
        boolean hidden = false;
        synchronized (sKeyboards) {
            Iterator<WeakReference<CustomKeyboard>> iterator = sKeyboards.iterator();
            while (iterator.hasNext()) {
                CustomKeyboard keyboard = iterator.next().get();
                if (keyboard == null) {
                    iterator.remove();
                } else if (keyboard.getVisibility() == View.VISIBLE) {
                    keyboard.setVisibility(View.GONE);
                    hidden = true;
                }
            }
        }
        return hidden;
    }

    /**
     * Converts point (null: the origin) from the coordinates of from to those of to; a null view
     * stands for the screen. The content scroll of to is included, so the result can be passed
     * to its scrollTo. point is changed in place and returned.
     */
    public static int[] convertPoint(int[] point, View from, View to) {
        if (point == null)
            point = new int[2];
        int[] location = new int[2];
        if (from != null) {
            from.getLocationOnScreen(location);
            point[0] += location[0];
            point[1] += location[1];
        }
        if (to != null) {
            to.getLocationOnScreen(location);
            point[0] += to.getScrollX() - location[0];
            point[1] += to.getScrollY() - location[1];
        }
        return point;
    }

    // endregion
}
