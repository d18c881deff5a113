/*
 * Maps a company row (site, sponsor and insurance flags, logo, three ratings, type, country,
 * registration number and titles) from the table or from imported ContentValues. Import adds a
 * lower_title column built from both titles. The country is held as a two-letter code.
 * fromContentValues takes it directly. fromCursor prefers the code column and falls back to a
 * numeric country id translated by getCountry. getCountryTitle turns the code into a localized
 * name.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.JsonGenerator;

import ru.dalretra.android.support.ZenUtils;

public class Company extends ObjectTable {

    public String www;
    public Boolean isSponsor;
    public Boolean isInsurance;
    public String logo;
    public String ratingExpertRA;
    public String ratingNRA;
    public String ratingSNP;
    public String type;
    public String country;
    public Integer regnum;
    public String title;
    public String titleFull;

    public Long user;

    /**
     * Maps a numeric country id to a two-letter code. Null gives null, and so does any id without
     * a case, such as 0 or 16. For example, 4 gives "US".
     */
    public static String getCountry(Long countryCode) {
        if (countryCode != null) {
            switch (countryCode.intValue()) {
                case 1:
                    return "RU";
                case 2:
                    return "UA";
                case 3:
                    return "DE";
                case 4:
                    return "US";
                case 5:
                    return "AZ";
                case 6:
                    return "AM";
                case 7:
                    return "KZ";
                case 8:
                    return "KG";
                case 9:
                    return "MD";
                case 10:
                    return "TJ";
                case 11:
                    return "UZ";
                case 12:
                    return "BY";
                case 13:
                    return "LV";
                case 14:
                    return "LT";
                case 15:
                    return "EE";
                case 17:
                    return "TH";
                case 18:
                    return "ES";
                case 19:
                    return "SK";
                case 20:
                    return "AE";
                case 21:
                    return "CY";
                case 22:
                    return "IE";
                case 23:
                    return "TR";
                case 24:
                    return "SG";
                case 25:
                    return "PL";
                case 26:
                    return "BG";
                case 27:
                    return "IN";
                case 28:
                    return "SI";
                case 29:
                    return "KW";
                case 30:
                    return "CZ";
                case 31:
                    return "NL";
            }
        }
        return null;
    }

    public static String getCountryTitle(String countryCode) {
        // Looks up the string resource "country_" plus the upper-cased code, so "ru" looks up
        // "country_RU". If that lookup is null, the code itself is returned. A null code gives
        // null.
        String res = countryCode == null ? null : ZenUtils.getString("country_" + countryCode.toUpperCase());
        return res == null ? countryCode : res;
    }

    public Company() {}

    public Company(Long id) throws ObjectNotFoundException {
        super(id);
    }

    public static String getSQLTable() {
        return "company";
    }

    @SuppressWarnings("UnusedParameters")
    public static ContentValues onBeforeImportObject(SQLiteDatabase db, ObjectTable.Context ctx, ContentValues cv) throws Exception {
        // The two getSqlLowerTitle results are joined with no separator into a single lower_title
        // value.
        String lowerTitle = ZenUtils.getSqlLowerTitle(cvGet(String.class, cv, "title"))
                + ZenUtils.getSqlLowerTitle(cvGet(String.class, cv, "title_full"));
        cvPut(cv, "lower_title", lowerTitle);
        return cv;
    }

    @Override
    public void fromCursor(Cursor cursor) {
        // The numeric id goes to lid, not to the string id.
        lid = readCursor(Long.class, cursor, 0);
        user = readCursor(Long.class, cursor, 1);
        title = readCursor(String.class, cursor, 2);
        www = readCursor(String.class, cursor, 3);
        isSponsor = readCursor(Boolean.class, cursor, 4);
        isInsurance = readCursor(Boolean.class, cursor, 5);
        logo = readCursor(String.class, cursor, 6);
        ratingExpertRA = readCursor(String.class, cursor, 7);
        ratingNRA = readCursor(String.class, cursor, 8);
        ratingSNP = readCursor(String.class, cursor, 9);
        type = readCursor(String.class, cursor, 10);
        // Index 11 holds the numeric country id, read only in the fallback below. Indexes 15 and
        // 16 are not read.
        regnum = readCursor(Integer.class, cursor, 12);
        titleFull = readCursor(String.class, cursor, 13);
        changed = readCursor(Long.class, cursor, 14);

        // The text code wins. With index 17 null and index 11 holding 3, country becomes "DE".
        country = readCursor(String.class, cursor, 17); // countryCode
        if (country == null) {
            country = getCountry(readCursor(Long.class, cursor, 11));
        }
    }

    @Override
    public void fromContentValues(ContentValues cv) {
        // Keys are the snake_case column names. country comes only from "countryCode", with no
        // numeric fallback here.
        lid = cv.getAsLong("id");
        user = cv.getAsLong("user");
        title = cv.getAsString("title");
        www = cv.getAsString("www");
        isSponsor = cv.getAsBoolean("is_sponsor");
        isInsurance = cv.getAsBoolean("is_insurance");
        logo = cv.getAsString("logo");
        ratingExpertRA = cv.getAsString("rating_expertra");
        ratingNRA = cv.getAsString("rating_nra");
        ratingSNP = cv.getAsString("rating_snp");
        type = cv.getAsString("type");
        country = cv.getAsString("countryCode");
        regnum = cv.getAsInteger("regnum");
        titleFull = cv.getAsString("title_full");
        changed = cv.getAsLong("changed");
    }

    @Override
    public String toString() {
        return this.title;
    }

    @Override
    public ContentValues toContentValues() throws Exception {
        return null;
    }

    @Override
    public void writeToJSON(JsonGenerator generator) throws Exception {}

}
