/*
 * Models a currency with titles, a symbol and a rate, loaded from the instrument table or from
 * ContentValues. findAllWithId handles lookups by id or by a loose currency name; for names it
 * normalizes common spellings and signs before a substring search. Conversion multiplies by the
 * source rate and divides by the target rate, which is fetched through Profile.getInstrument. A
 * null rate is read as one in both load methods.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.core.JsonGenerator;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;

public class Instrument extends ObjectTable {

    public String title;
    public String shortTitle;
    public String symbol;
    public BigDecimal rate = BigDecimal.ONE;

    /**
     * The order fixes the indexes fromCursor reads: rate is 4 and changed is 5.
     */
    static protected String[] columns = new String[]{"id", "title", "shortTitle", "symbol", "rate", "changed"};

    public static final char RUB_SYMBOL = '\u20BD';

    public Instrument() {
    }

    public Instrument(Long lid) throws ObjectNotFoundException {
        super(lid);
    }

    public static String getSQLTable() {
        return "instrument";
    }

    /**
     * A null value counts as zero. A zero value, or equal source and target ids, is returned
     * without reading any rate. Otherwise the source instrument's own convert does the work.
     */
    public static BigDecimal convert(BigDecimal value, Long fromInstrument, Long toInstrument) {
        if (value == null)
            value = BigDecimal.ZERO;
        if (value.signum() != 0 && !fromInstrument.equals(toInstrument))
            return Profile.getInstrument(fromInstrument).convert(value, toInstrument);
        else
            return value;
    }

    public static Instrument findFirstWithId(Object instrumentId) {
        ArrayList<Instrument> instruments = Instrument.findAllWithId(instrumentId, 1);
        if (instruments != null && instruments.size() > 0)
            return instruments.get(0);
        return null;
    }

    /**
     * Numbers match the id exactly. Anything else is matched as text. A null id gives null, and an
     * empty list means no match.
     */
    public static ArrayList<Instrument> findAllWithId(Object instrumentId, Integer limit) {
        if (instrumentId == null)
            return null;
        if (instrumentId instanceof Number)
            return ObjectTable.findAll(Instrument.class, "id" + " = " + instrumentId, null, limit);

        // map common currency spellings and signs to currency codes
        String key = instrumentId.toString().replace(".", "").toLowerCase();
        if (key.equals("евро") || key.equals("євро"))
            key = "eur";
        else if (key.equals("дол") || key.equals("долл"))
            key = "usd";
        else if (key.equals("руб") || key.equals("rur") || key.equals("р") || key.equals(Character.toString(RUB_SYMBOL)))
            key = "rub";
        else if (key.equals("plz"))
            key = "pln";
        else if (key.equals("т") || key.equals(Character.toString('\u20B8')))
            key = "kzt";
        else if (key.equals(Character.toString('\u20B4')))
            key = "uah";
        else if ("trl".equals(key))
            key = "try";
        // Both patterns are substring matches, so one key can match several instruments. limit
        // caps how many are returned.
        ArrayList<Instrument> result = ObjectTable.findAll(
                Instrument.class,
                "lower(shortTitle) LIKE '%'|| ? || '%' OR lower(symbol) LIKE '%' || ? || '%'",
                new String[] { key, key },
                null,
                limit);
        return result;
    }

    @Override
    public void fromContentValues(ContentValues cv) {
        lid = cvGet(Long.class, cv, "id");
        changed = cvGet(Long.class, cv, "changed");
        symbol = cvGet(String.class, cv, "symbol");
        title = cvGet(String.class, cv, "title");
        if (title == null) {
            // A missing title is only reported, and loading continues.
            DalreTra.reportException(new Exception(String.format("Method: '%s'. Instrument title equals to null.", "fromContentValues")));
        }
        shortTitle = cvGet(String.class, cv, "shortTitle");
        rate = cvGet(BigDecimal.class, cv, "rate");
        if (rate == null) {
            rate = BigDecimal.ONE;
        }
    }

    @Override
    public void fromCursor(Cursor cursor) throws Exception {
        lid = readCursor(Long.class, cursor, 0);
        title = readCursor(String.class, cursor, 1);
        shortTitle = readCursor(String.class, cursor, 2);
        symbol = readCursor(String.class, cursor, 3);
        rate = readCursor(BigDecimal.class, cursor, 4);
        changed = readCursor(Long.class, cursor, 5);
        if (rate == null)
            rate = BigDecimal.ONE;
    }

    public String getTitle() {
        // Uses the "currency_" resource for the upper-cased short title, so "usd" looks up
        // "currency_USD". If that lookup is null, title is used.
        String res = shortTitle == null ? null : ZenUtils.getString("currency_" + shortTitle.toUpperCase());
        return (res == null ? title : res);
    }

    public String getSymbol() {
        // Three short titles get fixed sign characters. Others use symbol when it is non-empty,
        // else shortTitle.
        return ZenUtils.objectEqual(shortTitle, "RUB") ? Character.toString(RUB_SYMBOL) :
                ZenUtils.objectEqual(shortTitle, "UAH") ? Character.toString('\u20B4') :
                        ZenUtils.objectEqual(shortTitle, "KZT") ? Character.toString('\u20B8') :
                                symbol != null && symbol.length() > 0 ? symbol : shortTitle;
    }

    public BigDecimal convert(BigDecimal value, Long toInstrument) {
        if (value == null)
            value = BigDecimal.ZERO;
        // A zero value, or a target equal to this instrument's lid, is returned as given.
        if (value.signum() != 0 && !toInstrument.equals(lid))
            try {
                // For example, 10 at this rate 90 with target rate 1 gives 10 × 90 / 1 = 900.
                // DECIMAL128 keeps 34 significant digits, and stripTrailingZeros turns 900 into
                // 9E+2.
                value = value.multiply(rate, MathContext.DECIMAL128).divide(Profile.getInstrument(toInstrument).rate, MathContext.DECIMAL128).stripTrailingZeros();
            } catch (Exception ex) {
            }
        return value;
    }

    @Override
    public String toString() {
        // Shows the localized title, falling back to title.
        return getTitle();
    }

    @Override
    public ContentValues toContentValues() throws Exception {
        return null;
    }

    @Override
    public void writeToJSON(JsonGenerator generator) throws Exception {
    }
}
