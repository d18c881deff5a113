/*
 * Holds a transaction filter (direction, grouping period, account, tag, payee and merchant sets,
 * date range) and turns it into SQL WHERE fragments and an in-memory tag test. The static
 * getPredicate* methods read a filter or a list of periods and return a parenthesized fragment, or
 * an empty string (null for periods) when nothing applies. Persistence runs through
 * toContentValues, fromContentValues and fromCursor against the transaction_filter table, with a
 * marker string standing in for a null payee. On save, onContextSave stamps lastUsed and marks the
 * row for insert, and onBeforeSave deletes other rows with the same source and the same settings,
 * so one row is kept per distinct filter and source.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.core.JsonGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.dalretra.android.R;
import ru.dalretra.android.suggest.CustomPeriod;
import ru.dalretra.android.suggest.Month;
import ru.dalretra.android.suggest.Period;
import ru.dalretra.android.suggest.Week;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;

public class TransactionFilter extends ObjectTable {

    /**
     * Values for the source field; onBeforeSave only removes duplicates among filters that share
     * the same source value.
     */
    public static final Integer SOURCE_TIMELINE = 0;
    public static final Integer SOURCE_TAG_REPORT = 1;
    public static final Integer SOURCE_TREND = 2;
    public static final Integer SOURCE_BUBBLE_CHART = 3;
    /**
     * Stored in place of a null payee, because the null element is swapped for it before saving
     * and swapped back on load.
     */
    private static final String NULL_VALUE = "null_value";
    public MoneyObject.Direction type;
    /**
     * Only Month versus anything else survives a save: toContentValues writes 0 for Month and 1
     * otherwise, and loading maps 1 back to Week.
     */
    public Class<? extends Period> groupPeriod;
    public boolean expired;
    public Set<String> ids;
    public Set<String> accounts = new LinkedHashSet<String>();
    public Set<String> tags = new LinkedHashSet<String>();
    public Set<String> excludeTags = new LinkedHashSet<String>();
    public Set<String> firstTags = new LinkedHashSet<String>();
    public Set<String> merchants = new LinkedHashSet<String>();
    public Set<String> payees = new LinkedHashSet<String>();
    public Set<String> excludedPayees = new LinkedHashSet<String>();
    public Date fromDate;
    public Date toDate;
    public String title;
    public Set<String> incomeAccounts;
    public Set<String> outcomeAccounts;
    public Long lastUsed;
    public boolean strictAccounts;
    public boolean strictTags;
    public boolean strictType;
    public CustomPeriod customPeriod;
    public boolean groupByPayee = false;
    public String orderBy = null;
    public Long imported;
    public Integer source;
    public boolean showFutureTransactions = false;
    public boolean showRequired = false;
    public boolean showUnrequired = false;

    protected TransactionFilter(ContentValues cv) throws Exception {
        super(cv);
    }

    protected TransactionFilter(String id) throws Exception {
        super(id);
    }

    /**
     * Builds a copy whose sets are new LinkedHashSets, so editing the copy's sets leaves the
     * source's sets alone; a null source gives the defaults (direction any, Month grouping). The
     * copy leaves source and lastUsed null.
     */
    public TransactionFilter(TransactionFilter source) {
        if (source == null) {
            expired = false;
            type = MoneyObject.Direction.any;
            groupPeriod = Month.class;
        } else {
            id = source.id;
            ids = copySet(source.ids);
            title = source.title;
            expired = source.expired;
            strictAccounts = source.strictAccounts;
            strictTags = source.strictTags;
            strictType = source.strictType;
            type = source.type;
            groupPeriod = source.groupPeriod;
            imported = source.imported;
            fromDate = source.fromDate;
            toDate = source.toDate;
            incomeAccounts = source.incomeAccounts != null ? copySet(source.incomeAccounts) : null;
            outcomeAccounts = source.outcomeAccounts != null ? copySet(source.outcomeAccounts) : null;
            accounts = copySet(source.accounts);
            merchants = copySet(source.merchants);
            excludeTags = copySet(source.excludeTags);
            firstTags = copySet(source.firstTags);
            // A tag set holding only a null element is copied as an empty set; any other set is
            // copied as is.
            tags = source.tags != null && (source.tags.size() != 1 || !source.tags.contains(null)) ? new LinkedHashSet<String>(source.tags) : new LinkedHashSet<String>();
            payees = copySet(source.payees);
            excludedPayees = copySet(source.excludedPayees);
            customPeriod = source.customPeriod;
            groupByPayee = source.groupByPayee;
            orderBy = source.orderBy;
            showFutureTransactions = source.showFutureTransactions;
            showRequired = source.showRequired;
            showUnrequired = source.showUnrequired;
        }
    }

    /**
     * Joins one date range per period with OR, each range running from the period's start up to
     * the start of the next period (periodWithOffset(1)). For periods A and B the loop builds "(A)
     * OR (B" and the tail closes it as "((A) OR (B))"; a single period gives "(A)"; no periods
     * returns null.
     */
    public static String getPredicateForPeriods(Period... periods) {
        String condition = null;
        for (Period period : periods) {
            String predicate = "date >= '" + period.toString() + "' AND date < '" + period.periodWithOffset(1).toString() + "'";
            if (condition == null)
                condition = "(" + predicate;
            else
                condition = condition + ") OR (" + predicate;
        }
        if (condition != null) {
            if (periods.length > 1)
                condition = "(" + condition + "))";
            else
                condition = condition + ")";
        }
        return condition;
    }

    /**
     * Same construction as the varargs overload, for a collection; an empty collection returns
     * null.
     */
    public static String getPredicateForPeriods(Collection<? extends Period> periods) {
        String condition = null;
        for (Period period : periods) {
            String predicate = "date >= '" + period.toString() + "' AND date < '" + period.periodWithOffset(1).toString() + "'";
            if (condition == null)
                condition = "(" + predicate;
            else
                condition = condition + ") OR (" + predicate;
        }
        if (condition != null) {
            if (periods.size() > 1)
                condition = "(" + condition + "))";
            else
                condition = condition + ")";
        }
        return condition;
    }

    /**
     * ORs one clause per included tag and wraps the result in parentheses, or returns "" when the
     * filter or its tag set is empty. An ordinary tag matches by substring (LIKE) on the tag
     * column.
     */
    public static String getPredicateToIncludeTags(TransactionFilter filter) {
        String condition = "";
        if (filter != null && filter.tags != null && filter.tags.size() != 0) {

            for (String tag : filter.tags) {
                if (condition.length() > 0)
                    condition += " OR ";
                // ...000 stands for "without categories", ...001 for transfers
                if (!tag.equals("00000000-0000-0000-0000-000000000000") && !tag.equals("00000000-0000-0000-0000-000000000001"))
                    condition += "(tag LIKE '%' || '" + tag + "' || '%')";
                else {
                    // For the two special ids, a row matches by comparing incomeAccount with
                    // outcomeAccount and having either no tag or only tags absent from
                    // Profile.tags. The special ids are removed first so they never appear in that
                    // NOT IN list.
                    Set<String> allTags = new HashSet<String>(Profile.tags.keySet());
                    allTags.remove("00000000-0000-0000-0000-000000000000");
                    allTags.remove("00000000-0000-0000-0000-000000000001");
                    condition += "(" + (tag.equals("00000000-0000-0000-0000-000000000001") ? "incomeAccount != outcomeAccount" : "incomeAccount == outcomeAccount") + " AND (tag = '' OR tag IS NULL OR tag NOT IN ('" + ZenUtils.join("', '", allTags) + "')))";
                }
            }
            condition = "(" + condition + ")";
        }
        return condition;
    }

    /**
     * With strictTags set, only the two special ids in excludeTags are honoured and ordinary
     * excluded tags are ignored here. Without strictTags, the whole excludeTags set is used. A
     * null filter yields "".
     */
    public static String getPredicateToExcludeTags(TransactionFilter filter) {

        Set<String> excludeTags = null;
        if (filter != null && filter.strictTags && filter.excludeTags != null && filter.excludeTags.size() > 0) {
            excludeTags = new HashSet<String>();
            if (filter.excludeTags.contains("00000000-0000-0000-0000-000000000000"))
                excludeTags.add("00000000-0000-0000-0000-000000000000");
            if (filter.excludeTags.contains("00000000-0000-0000-0000-000000000001"))
                excludeTags.add("00000000-0000-0000-0000-000000000001");
        } else if (filter != null && !filter.strictTags) {
            excludeTags = filter.excludeTags;
        }

        String condition = "";
        if (excludeTags != null && excludeTags.size() != 0) {

            // Each excluded tag adds a NOT clause joined with AND. A special id excludes untagged
            // rows whose incomeAccount equals (…0000) or differs from (…0001) outcomeAccount.
            for (String tag : excludeTags) {
                if (condition.length() > 0)
                    condition += " AND ";
                if (tag.equals("00000000-0000-0000-0000-000000000000"))
                    condition += "NOT (incomeAccount == outcomeAccount AND (tag = '' OR tag IS NULL))";
                else if (tag.equals("00000000-0000-0000-0000-000000000001"))
                    condition += "NOT (incomeAccount != outcomeAccount AND (tag = '' OR tag IS NULL))";
                else
                    condition += "NOT (tag LIKE '%' || '" + tag + "' || '%')";
            }
            condition = "(" + condition + ")";

            // When …0000 is not excluded and the include list is empty or contains it, untagged
            // rows with equal accounts are ORed back in, so they survive the NOT LIKE clauses. The
            // next step does the same for …0001 with unequal accounts. filter is non-null here
            // because excludeTags can only be set from it. Example: excludeTags {x}, no include
            // tags, not strict: "((…!= … untagged) OR (…== … untagged) OR (NOT (tag LIKE …x…)))".
            if (!excludeTags.contains("00000000-0000-0000-0000-000000000000") && (filter.tags == null || filter.tags.size() == 0 || filter.tags.contains("00000000-0000-0000-0000-000000000000")))
                condition = "(incomeAccount == outcomeAccount AND (tag = '' OR tag IS NULL)) OR " + condition;

            if (!excludeTags.contains("00000000-0000-0000-0000-000000000001") && (filter.tags == null || filter.tags.size() == 0 || filter.tags.contains("00000000-0000-0000-0000-000000000001")))
                condition = "(incomeAccount != outcomeAccount AND (tag = '' OR tag IS NULL)) OR " + condition;

            condition = "(" + condition + ")";
        }
        return condition;
    }

    /**
     * ORs a substring match per payee, doubling single quotes so a name like O'Neil stays inside
     * the SQL literal; a null payee becomes "payee ISNULL". Returns "" when there are no payees.
     */
    public static String getPredicateToIncludedPayees(TransactionFilter filter) {
        String predicate = "";
        if (filter != null && filter.payees != null && filter.payees.size() != 0) {
            for (String payee : filter.payees) {
                if (predicate.length() > 0)
                    predicate += " OR ";
                if (payee != null)
                    predicate += "(payee LIKE '%' || '" + payee.replace("'", "''") + "' || '%')";
                else
                    predicate += "(payee ISNULL)";
            }
            predicate = "(" + predicate + ")";
        }
        return predicate;
    }

    /**
     * ANDs a NOT LIKE clause per excluded payee; an excluded null payee adds "payee NOTNULL".
     */
    public static String getPredicateToExcludedPayees(TransactionFilter filter) {
        String predicate = "";
        if (filter.excludedPayees != null && filter.excludedPayees.size() != 0) {
            for (String payee : filter.excludedPayees) {
                if (predicate.length() > 0)
                    predicate += " AND ";
                if (payee != null)
                    predicate += "NOT (payee LIKE '%' || '" + payee.replace("'", "''") + "' || '%')";
                else
                    predicate += "(payee NOTNULL)";
            }
            // When null is not excluded, NULL payees are added back with OR, because in SQL a NOT
            // LIKE test on NULL yields NULL rather than true and would drop those rows.
            if (!filter.excludedPayees.contains(null) && filter.excludedPayees.size() > 0)
                predicate = "(" + predicate + ") OR payee ISNULL";
            predicate = "(" + predicate + ")";
        }
        return predicate;
    }

    /**
     * Tests a loaded transaction against the filter's tag rules in Java, mirroring the SQL
     * predicates. A null transaction gives false, and with no include or exclude tags the answer
     * is true once the first-tag test passes.
     */
    public static boolean checkTags(MoneyObject transactionMO, TransactionFilter filter) {
        boolean result = false;
        if (transactionMO != null) {
            boolean isTransfer = !ZenUtils.objectEqual(transactionMO.incomeAccount, transactionMO.outcomeAccount);
            // фильтр "отображать первые теги"
            if (filter.firstTags != null && filter.firstTags.size() > 0) {
                Tag firstTag = transactionMO.getFirstTag();
                // The first-tag test rejects a transaction whose first tag is not listed. An
                // untagged transaction passes only if the list holds …0000 (equal accounts) or
                // …0001 (different accounts).
                if (firstTag == null && (!isTransfer && !filter.firstTags.contains("00000000-0000-0000-0000-000000000000") || isTransfer && !filter.firstTags.contains("00000000-0000-0000-0000-000000000001")) || firstTag != null && !filter.firstTags.contains(firstTag.id))
                    return false;
            }

            boolean passedWithIncludeTagsFilter = true;
            boolean passedWithExcludeTagsFilter = true;
            boolean includeTagsIsEmpty = filter == null || filter.tags == null || filter.tags.size() == 0;
            boolean excludeTagsIsEmpty = filter == null || filter.excludeTags == null || filter.excludeTags.size() == 0;

            if (!includeTagsIsEmpty || !excludeTagsIsEmpty) {
                if (transactionMO.tag != null && transactionMO.tag.size() != 0) {
                    // транзакция с категориями
                    passedWithIncludeTagsFilter = includeTagsIsEmpty;
                    passedWithExcludeTagsFilter = true;

                    for (String tag : transactionMO.tag) {
                        if (filter.excludeTags != null && filter.excludeTags.contains(tag)) {
                            passedWithExcludeTagsFilter = false;
                            break;
                        }
                        if (filter.tags != null && filter.tags.contains(tag))
                            passedWithIncludeTagsFilter = true;
                        if (passedWithIncludeTagsFilter && excludeTagsIsEmpty || filter.strictTags)
                            break;
                    }
                } else {
                    // транзакция без категорий
                    passedWithIncludeTagsFilter = includeTagsIsEmpty || !isTransfer && filter.tags.contains("00000000-0000-0000-0000-000000000000") || isTransfer && filter.tags.contains("00000000-0000-0000-0000-000000000001");
                    passedWithExcludeTagsFilter = excludeTagsIsEmpty || !isTransfer && !filter.excludeTags.contains("00000000-0000-0000-0000-000000000000") || isTransfer && !filter.excludeTags.contains("00000000-0000-0000-0000-000000000001");
                }

                result = passedWithIncludeTagsFilter && passedWithExcludeTagsFilter;
            } else
                result = true;
        }
        return result;
    }

    public static String getSQLTable() {
        return "transaction_filter";
    }

    private static Set<String> readCursorSet(Cursor c, int field) {
        return splitString(readCursor(String.class, c, field));

    }

    private static Set<String> cvGetSet(ContentValues cv, String field) {
        return splitString(cvGet(String.class, cv, field));
    }

    /**
     * Splits a comma-separated string into an ordered set, trimming each part. "a, b,a" gives {a,
     * b}, and null gives an empty set.
     */
    private static Set<String> splitString(String str) {
        String[] parts = null;
        if (str != null) {
            parts = str.split(",");
        }
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        if (parts != null && parts.length > 0) {
            for (String part : parts) {
                if (part != null)
                    part = part.trim();
                result.add(part);
            }
        }

        return result;
    }

    /**
     * Always returns a new set, and never null, so callers can mutate the result freely.
     */
    private static Set<String> copySet(Set<String> source) {
        return source != null ? new LinkedHashSet<String>(source) : new LinkedHashSet<String>();
    }

    /**
     * Delegates to the copy constructor with null to get the default field values.
     */
    public TransactionFilter() {
        this((TransactionFilter) null);
    }

    @Override
    public boolean equals(Object ob) {
        boolean result;
        // Compares the filtering settings only. title, source, lastUsed, id, orderBy, the income
        // and outcome account sets and the show* flags are ignored.
        if (result = ob instanceof TransactionFilter) {
            TransactionFilter filter = (TransactionFilter) ob;
            result = expired == filter.expired && strictAccounts == filter.strictAccounts && strictType == filter.strictType && strictTags == filter.strictTags && ZenUtils.objectEqual(ids, filter.ids) && ZenUtils.objectEqual(groupPeriod, filter.groupPeriod) && ZenUtils.objectEqual(type, filter.type) && ZenUtils.objectEqual(accounts, filter.accounts) && ZenUtils.objectEqual(merchants, filter.merchants) && ZenUtils.objectEqual(tags, filter.tags) && ZenUtils.objectEqual(excludeTags, filter.excludeTags) && ZenUtils.objectEqual(payees, filter.payees) && ZenUtils.objectEqual(excludedPayees, filter.excludedPayees) && ZenUtils.objectEqual(customPeriod, filter.customPeriod) && ZenUtils.objectEqual(groupByPayee, filter.groupByPayee) && ZenUtils.objectEqual(firstTags, filter.firstTags) && ZenUtils.objectEqual(fromDate, filter.fromDate) && ZenUtils.objectEqual(toDate, filter.toDate) && ZenUtils.objectEqual(imported, filter.imported);
        } else if (ob == null) {
            // Comparing with null is true when the filter is at its defaults: nothing strict,
            // Month or no grouping, direction any or null, every set null or empty, and no dates,
            // custom period or import value.
            result = !expired && !strictType && !strictAccounts && !strictTags && !groupByPayee && (groupPeriod == null || groupPeriod == Month.class) && (type == null || type == MoneyObject.Direction.any) && (ids == null || ids.size() == 0) && (accounts == null || accounts.size() == 0) && (merchants == null || merchants.size() == 0) && (tags == null || tags.size() == 0) && (excludeTags == null || excludeTags.size() == 0) && (payees == null || payees.size() == 0) && (excludedPayees == null || excludedPayees.size() == 0) && (firstTags == null || firstTags.size() == 0) && customPeriod == null && fromDate == null && toDate == null && imported == null;
        }
        return result;
    }

    /**
     * Adds, without clearing existing entries, every in-balance account whose role is null or
     * equals the current user's lid.
     */
    public void setDefaultAccounts() {
        for (Account account : Profile.accounts.values()) {
            if (account.inBalance && (account.role == null || account.role.equals(Profile.getUser().lid)))
                accounts.add(account.id);
        }
    }

    @Override
    public ContentValues toContentValues() throws Exception {
        ContentValues cv = new ContentValues();
        cvPut(cv, "id", id);
        cvPut(cv, "title", title);
        cvPut(cv, "source", source);
        // type is stored as its enum ordinal, so reordering MoneyObject.Direction would change the
        // meaning of rows already saved; null is saved as the ordinal of any.
        cvPut(cv, "type", type != null ? type.ordinal() : MoneyObject.Direction.any.ordinal());
        cvPut(cv, "groupPeriod", groupPeriod == Month.class ? 0 : 1);
        cvPut(cv, "accounts", accounts);
        cvPut(cv, "tags", tags);
        cvPut(cv, "excludeTags", excludeTags);
        // Payee sets go through replaceNullPayee so a null element is saved as NULL_VALUE. The
        // result is a HashSet, so the saved order need not match the insertion order.
        cvPut(cv, "payees", replaceNullPayee(payees));
        cvPut(cv, "excludedPayees", replaceNullPayee(excludedPayees));
        cvPut(cv, "merchants", merchants);
        cvPut(cv, "lastUsed", lastUsed != null ? lastUsed : 0L);
        return cv;
    }

    private Set<String> replaceNullPayee(Set<String> payees) {
        Set<String> result = new HashSet<String>(payees);
        if (result.contains(null)) {
            result.remove(null);
            result.add(NULL_VALUE);
        }
        return result;
    }

    private Set<String> restoreNullPayee(Set<String> payees) {
        Set<String> result = new HashSet<String>(payees);
        if (result.contains(NULL_VALUE)) {
            result.remove(NULL_VALUE);
            result.add(null);
        }
        return result;
    }

    /**
     * Copies the payees for display, replacing a null payee with the localized empty-payee label.
     */
    public Set<String> getPayeesTitles() {
        Set<String> result = new HashSet<String>(payees);
        if (result.contains(null)) {
            result.remove(null);
            result.add(ZenUtils.getString(R.string.payee_empty));
        }
        return result;
    }

    @Override
    public void fromContentValues(ContentValues cv) {
        Integer t = cvGet(Integer.class, cv, "type");
        Integer g = cvGet(Integer.class, cv, "groupPeriod");
        // Direction.values()[t] throws if the stored ordinal is outside the enum. A missing
        // groupPeriod or a 0 means Month, and any other number means Week.
        type = t == null ? MoneyObject.Direction.any : MoneyObject.Direction.values()[t];
        groupPeriod = g == null || g == 0 ? Month.class : Week.class;
        id = cvGet(String.class, cv, "id");
        title = cvGet(String.class, cv, "title");
        source = cvGet(Integer.class, cv, "source");
        fromDate = cvGet(Date.class, cv, "fromDate");
        toDate = cvGet(Date.class, cv, "toDate");
        lastUsed = cvGet(Long.class, cv, "lastUsed");
        accounts = cvGetSet(cv, "accounts");
        tags = cvGetSet(cv, "tags");
        excludeTags = cvGetSet(cv, "excludeTags");
        payees = restoreNullPayee(cvGetSet(cv, "payees"));
        excludedPayees = restoreNullPayee(cvGetSet(cv, "excludedPayees"));
        merchants = cvGetSet(cv, "merchants");
    }

    @Override
    public void fromCursor(Cursor c) throws Exception {
        // Columns are read by position: 0 id, 1 source, 2 type, 3 groupPeriod, 4–5 dates, 6
        // accounts, 7 tags, 8 excludeTags, 9 merchants, 10 title, 11 lastUsed, 12–13 payee sets.
        // Changing the column order of the query or table would misassign fields.
        Integer t = readCursor(Integer.class, c, 2);
        Integer g = readCursor(Integer.class, c, 3);
        type = t == null ? MoneyObject.Direction.any : MoneyObject.Direction.values()[t];
        groupPeriod = g == null || g == 0 ? Month.class : Week.class;
        id = readCursor(String.class, c, 0);
        title = readCursor(String.class, c, 10);
        source = readCursor(Integer.class, c, 1);
        fromDate = readCursor(Date.class, c, 4);
        toDate = readCursor(Date.class, c, 5);
        lastUsed = readCursor(Long.class, c, 11);
        accounts = readCursorSet(c, 6);
        tags = readCursorSet(c, 7);
        excludeTags = readCursorSet(c, 8);
        merchants = readCursorSet(c, 9);
        payees = restoreNullPayee(readCursorSet(c, 12));
        excludedPayees = restoreNullPayee(readCursorSet(c, 13));
    }

    @Override
    public void writeToJSON(JsonGenerator json) throws Exception {
    }

    @Override
    protected boolean shouldRegisterDeletion() {
        return false;
    }

    @Override
    protected void onContextSave() {
        // A deleted filter stays deleted (FilterListFragment's delete button).
        if (mDeleted) {
            return;
        }
        // Every save is queued as an insert with a fresh Unix timestamp. Older copies are not
        // updated in place; onBeforeSave removes them.
        lastUsed = ZenDate.getUnixTimestamp();
        mInserted = true;
        mUpdated = false;
        mDeleted = false;
    }

    @Override
    protected void onBeforeSave(ContentValues cv) throws Exception {
        // Only runs for filters with a source. The query narrows candidates by source, type and
        // groupPeriod, using the encoded values already in cv, and excludes this id. The set
        // fields are then compared in Java because they are stored as text.
        if (source != null) {
            String predicate = "id != '" + id + "' AND source = " + source.toString() + " AND type = " + cv.getAsInteger("type") + " AND groupPeriod = " + cv.getAsInteger("groupPeriod");
            ArrayList<TransactionFilter> filters = search(TransactionFilter.class, predicate, null);
            ArrayList<String> ids = new ArrayList<String>();
            for (TransactionFilter filter : filters) {
                if (ZenUtils.objectEqual(filter.accounts, accounts) && ZenUtils.objectEqual(filter.tags, tags) && ZenUtils.objectEqual(filter.excludeTags, excludeTags) && ZenUtils.objectEqual(filter.payees, payees) && ZenUtils.objectEqual(filter.excludedPayees, excludedPayees) && ZenUtils.objectEqual(filter.merchants, merchants)) {
                    ids.add(filter.id);
                    // Each matching row's lastUsed is merged with this filter's through
                    // ZenUtils.max and written back into cv, so the surviving row carries the
                    // combined timestamp before the matches are deleted.
                    lastUsed = ZenUtils.max(new Long[]{filter.lastUsed, lastUsed});
                }
            }
            if (ids.size() > 0) {
                cvPut(cv, "lastUsed", lastUsed);
                getContext().getDb().execSQL("DELETE FROM transaction_filter WHERE id IN ('" + ZenUtils.join("', '", ids) + "')", new String[0]);
            }
        }
    }

    /**
     * Lets a screen or component receive the active filter through setFilter.
     */
    public interface Filterable {

        void setFilter(TransactionFilter filter);
    }
}
