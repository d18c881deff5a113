/*
 * Exports transactions created after a given time as CSV rows written to the stream. One SQL query
 * joins each transaction's income and outcome accounts, and each column is formatted by its
 * position. The header comes from a string resource. The method returns the number of rows the
 * query found.
 */
package ru.dalretra.android.support;

import android.database.Cursor;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.dalretra.android.R;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.tableobjects.Tag;

public class DataExportHelper {
	/**
	 * These indexes must match the column order of the SELECT list below.
	 */
	private final static int COLUMN_DATE = 0;
	private final static int COLUMN_TAG = 1;
	private final static int COLUMN_PAYEE = 2;
	private final static int COLUMN_COMMENT = 3;
	private final static int COLUMN_OUTCOME_ACCOUNT_TITLE = 4;
	private final static int COLUMN_OUTCOME = 5;
	private final static int COLUMN_OUTCOME_INSTRUMENT = 6;
	private final static int COLUMN_INCOME_ACCOUNT_TITLE = 7;
	private final static int COLUMN_INCOME = 8;
	private final static int COLUMN_INCOME_INSTRUMENT = 9;
	private final static int COLUMN_CREATED = 10;
	private final static int COLUMN_CHANGED = 11;
	private static final String SEPARATOR = ",";

	public static int exportInCsv(FileOutputStream fs, Long since) throws Exception {
		Writer out = new BufferedWriter(new OutputStreamWriter(fs, "utf-8"));
		final String SQL_TRANSACTIONS = "SELECT ";
		final String SQL_TRANSACTIONS_BODY = "t.date, t.tag, " +
				" payee, comment, " +
				"accOutcome.title, outcome, accOutcome.instrument, accIncome.title, income, accIncome.instrument, t.created, t.changed " +
				" FROM `transaction` AS t LEFT JOIN account AS accIncome ON t.incomeAccount = accIncome.id" +
				" LEFT JOIN account AS accOutcome ON t.outcomeAccount = accOutcome.id " +
				"WHERE t.created > ? ORDER BY date desc";
		Cursor cursor = null;

		try {
			// A null since becomes 0, so every transaction with a positive created time is
			// included.
			cursor = WorkWithDataBase.getDb().rawQuery(SQL_TRANSACTIONS + SQL_TRANSACTIONS_BODY, new String[]{since != null ? String.valueOf(since) : "0"});
			// When there are no rows, nothing is written, not even the header, and the count
			// returned is 0.
			if (cursor.moveToFirst()) {
				SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				out.write(ZenUtils.getString(R.string.export_in_csv_table_header));

				do {
					String rowData = "";
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						// A null column adds only its separator, so the later fields keep their
						// positions.
						if (cursor.getString(i) == null) {
							if (i < cursor.getColumnCount() - 1) {
								rowData += SEPARATOR;
							}
							continue;
						}

						switch (i) {
							case COLUMN_COMMENT:
							case COLUMN_OUTCOME_ACCOUNT_TITLE:
							case COLUMN_OUTCOME:
							case COLUMN_INCOME_ACCOUNT_TITLE:
							case COLUMN_INCOME:
							case COLUMN_PAYEE:
								rowData += escapeString(cursor.getString(i));
								break;
							case COLUMN_CREATED:
							case COLUMN_CHANGED:
								// The stored value is in seconds and is multiplied by 1000 for
								// Date. It is formatted in the device's default time zone.
								rowData += escapeString(timeStampFormat.format(new Date(cursor.getLong(i) * 1000)));
								break;
							case COLUMN_TAG:
								rowData += escapeString(getTagsTitleString(cursor.getString(COLUMN_TAG)));
								break;
							case COLUMN_INCOME_INSTRUMENT:
							case COLUMN_OUTCOME_INSTRUMENT:
								// The instrument is written as its short title without quotes; an
								// unknown id leaves the field empty.
								Instrument instrument = Profile.getInstrument(cursor.getLong(i));
								if (instrument != null) {
									rowData += instrument.shortTitle;
								}
								break;
							default:
								// This covers the date column, written raw as stored.
								rowData += cursor.getString(i);
								break;
						}

						if (i < cursor.getColumnCount() - 1) {
							rowData += SEPARATOR;
						}
					}

					out.write(rowData + "\n");
				} while (cursor.moveToNext());
				out.close();
			}
			return cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Doubles every quote, strips newlines and wraps the text in quotes, so a"b becomes "a""b".
	 * Empty input gives an empty field with no quotes.
	 */
	private static String escapeString(String str) {
		if (str == null || str.length() == 0) {
			return "";
		} else {
			return "\"" + str.replaceAll("\"", "\"\"").replaceAll("\n", "") + "\"";
		}
	}

	/**
	 * The tag column holds comma-separated ids; spaces are removed, unknown ids are skipped and
	 * the titles are joined with ", ".
	 */
	private static String getTagsTitleString(String tagIds) {
		if (tagIds == null) return null;

		String[] strTagIds = tagIds.split(SEPARATOR);
		String result = "";
		for (int i = 0; i < strTagIds.length; i++) {
			Tag tag = Profile.getTag(strTagIds[i].replaceAll(" ", ""));
			if (tag != null) {
				if (result.length() > 0) {
					result += ", ";
				}
				result += tag.title;
			}
		}

		return result;
	}
}
