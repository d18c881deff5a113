/*
 * A filter-editing screen. The public constructor posts a sticky Event holding the filter, the
 * object to notify and an option bit mask. onCreate reads that Event back and turns any exclusion
 * sets into the plain tag and payee sets, so one checklist can edit either mode. onCreateView
 * shows only the sections the mask allows, wires their listeners to change mFilter in place, and
 * calls the update methods to repaint from mFilter. The apply menu item builds a TransactionFilter
 * from mFilter, checks any custom period, splits the tag and payee sets back into include or
 * exclude form, and passes the result to Filterable.setFilter.
 */
package ru.dalretra.android.fragments;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.adapters.FilterAccountsListAdapter;
import ru.dalretra.android.adapters.FilterPayeesListAdapter;
import ru.dalretra.android.adapters.FilterTagsListAdapter;
import ru.dalretra.android.holders.ObjectViewHolder;
import ru.dalretra.android.suggest.CustomPeriod;
import ru.dalretra.android.suggest.Month;
import ru.dalretra.android.suggest.Week;
import ru.dalretra.android.suggest.Year;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.TransactionFilter;
import ru.dalretra.android.widget.DatePicker;
import ru.dalretra.android.widget.LinearLayout;
import ru.dalretra.android.widget.TextView;

public class FilterFragment extends ZenFragment {
    /**
     * Bit flags, each a distinct power of two, combined with OR into the options mask; e.g.
     * OPTION_DATE | OPTION_TAG = 9 enables only the date and tag sections.
     */
    public static final int OPTION_DATE = 1;
    public static final int OPTION_TYPE = 2;
    public static final int OPTION_ACCOUNT = 4;
    public static final int OPTION_TAG = 8;
    /**
     * Only takes effect together with OPTION_TYPE; it adds the "any" and transfer buttons to the
     * income and outcome pair.
     */
    public static final int OPTION_TYPE_ANY = 16;
    /**
     * Unlike the section flags, this flag and OPTION_DISABLE_GROUP_BY hide a section when set.
     */
    public static final int OPTION_DISABLE_GROUP_PERIOD = 32;
    public static final int OPTION_PAYEE = 64;
    public static final int OPTION_DISABLE_GROUP_BY = 128;

    /**
     * Edited in place by every listener on this screen. The account and tag adapters hold the same
     * Set objects as its accounts and tags fields, so their checkmarks write straight into it.
     */
    private TransactionFilter mFilter;
    private int mOptions;

    private DatePicker mDatePickerFrom;
    private DatePicker mDatePickerTill;

    private View mGroupWeekButton;
    private View mGroupMonthButton;
    private View mGroupYearButton;
    private View mGroupCustomPeriodButton;
    private View mGroupByTagButton;
    private View mGroupByPayeeButton;

    private TextView mIncomeButton;
    private TextView mOutcomeButton;
    private TextView mTransferButton;
    private TextView mAllButton;

    private LinearLayout mAccountList;
    private LinearLayout mTagList;
    private View mTagListHeader;
    /**
     * Receives the result in the apply menu handler. If it is null, applying does nothing.
     */
    private TransactionFilter.Filterable mFilterable;

    /**
     * Says whether the single tag or payee checklist is read as an exclusion list. Starts from the
     * incoming filter in onCreate and is changed by the include/exclude buttons.
     */
    private boolean mIsTagsExcluded = false;
    private boolean mIsPayeesExcluded = false;

    private View mTagIncludeButton;
    private View mTagExcludeButton;
    private View mPayeeIncludeButton;
    private View mPayeeExcludeButton;

    private View mCustomPeriodLayout;
    private DatePicker mCustomGroupDatePickerFrom;
    private DatePicker mCustomGroupDatePickerTill;
    private FilterAccountsListAdapter mAccountAdapter;
    private FilterTagsListAdapter mTagAdapter;
    private LinearLayout mPayeesList;
    private FilterPayeesListAdapter mPayeeAdapter;

    /**
     * Used when the system recreates the fragment. State then comes only from the sticky Event
     * still held by the event bus.
     */
    public FilterFragment() {
    }

    /**
     * Stores nothing in fields. The arguments travel as a sticky event so that onCreate finds them
     * again after the fragment is recreated through the no-argument constructor. A later instance
     * reads whichever Event was posted last.
     */
    @SuppressLint("ValidFragment")
    public FilterFragment(TransactionFilter filter, int options, TransactionFilter.Filterable filterable) {
        Event event = new Event();
        event.filter = filter;
        event.filterable = filterable;
        event.options = options;
        DalreTra.getEventBus().postSticky(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no sticky Event (restored after the process was killed) mFilter stays null and the
        // screen closes at once, since the view code assumes a filter is present.
        Event event = DalreTra.getEventBus().getStickyEvent(Event.class);
        // Moves the exclusion sets into tags/payees so the checklists, which bind to those fields,
        // show excluded items as checked. For example, excludeTags={a} and tags={} becomes
        // tags={a}, excludeTags={} and mIsTagsExcluded=true. Any tags that were included at the
        // same time are replaced.
        if (event != null) {
            mFilter = event.filter;
            mFilterable = event.filterable;
            mOptions = event.options;

            mIsTagsExcluded = mFilter.excludeTags != null && mFilter.excludeTags.size() > 0;
            if (mIsTagsExcluded) {
                mFilter.tags = mFilter.excludeTags;
                mFilter.excludeTags = new HashSet<>();
            }

            mIsPayeesExcluded = mFilter.excludedPayees != null && mFilter.excludedPayees.size() > 0;
            if (mIsPayeesExcluded) {
                mFilter.payees = mFilter.excludedPayees;
                mFilter.excludedPayees = new HashSet<>();
            }
        } else {
            back();
        }

        // The mFilter check matters because back() above does not stop this method. Without an
        // Event, mFilter is null here and reading accounts would throw.
        if (hasOption(OPTION_ACCOUNT) && mFilter != null) {
            mAccountAdapter = new FilterAccountsListAdapter();
            // The adapter gets the filter's own accounts set, so checking or unchecking an account
            // changes mFilter.accounts with no copy step at apply time.
            mAccountAdapter.selected = mFilter.accounts;
            mAccountAdapter.reloadData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter_fragment, container, false);

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.screen_filter);
        mToolbar.inflateMenu(R.menu.apply);
        // Returns true even when the custom period is invalid and nothing is applied, so the press
        // is always consumed.
        mToolbar.setOnMenuItemClickListener(menuItem -> {
            if (mFilterable != null) {
                // Works on a separately constructed filter so the conversion back to exclusion
                // sets below does not touch mFilter. The screen can then keep editing in its own
                // include form.
                TransactionFilter filter = new TransactionFilter(mFilter);

                // A custom grouping must have a period whose end is not before its start; other
                // groupings skip the check. On failure a toast is shown and setFilter is not
                // called.
                if (filter.groupPeriod != CustomPeriod.class || ((filter.customPeriod != null) && validateCustomPeriod(filter.customPeriod, true))) {

                    // The reverse of the move in onCreate. When tags are not excluded, excludeTags
                    // keeps whatever the copy carried.
                    if (mIsTagsExcluded) {
                        filter.excludeTags = filter.tags;
                        filter.tags = new HashSet<>();
                    }

                    // Payees are read from the adapter's selection rather than from the filter's
                    // payees field. Without the payee section both payee sets are emptied, so no
                    // payee condition survives.
                    if (mPayeeAdapter != null) {
                        if (mIsPayeesExcluded) {
                            filter.excludedPayees = mPayeeAdapter.getSelectedPayees();
                            filter.payees = new HashSet<>();
                        } else {
                            filter.payees = mPayeeAdapter.getSelectedPayees();
                            filter.excludedPayees = new HashSet<>();
                        }
                    } else {
                        filter.excludedPayees = new HashSet<>();
                        filter.payees = new HashSet<>();
                    }

                    mFilterable.setFilter(filter);
                }
            }
            return true;
        });

        if (hasOption(OPTION_DATE)) {

            initSuggestButton(R.id.other_period, view, new View.OnClickListener() {
                @Override
                public void onClick(final View clicked) {
                    // Null on both ends means no date bound at all. updateDate then shows today's
                    // date in gray as a placeholder.
                    mFilter.fromDate = null;
                    mFilter.toDate = null;
                }
            });

            initSuggestButton(R.id.last_month, view, new View.OnClickListener() {
                @Override
                public void onClick(final View clicked) {
                    final Date date = new Date();
                    // Dates are stored as a start that is included and an end that is excluded.
                    // The last month runs from the month boundary at offset -1 up to the one at
                    // offset 0, and the current day runs from offset 0 to offset 1.
                    mFilter.fromDate = ZenDate.getMonthWithOffset(date, -1);
                    mFilter.toDate = ZenDate.getMonthWithOffset(date, 0);
                }
            });

            initSuggestButton(R.id.month, view, new View.OnClickListener() {
                @Override
                public void onClick(final View clicked) {
                    final Date date = new Date();
                    mFilter.fromDate = ZenDate.getMonthWithOffset(date, 0);
                    mFilter.toDate = ZenDate.getMonthWithOffset(date, 1);
                }
            });

            initSuggestButton(R.id.yesterday, view, new View.OnClickListener() {
                @Override
                public void onClick(final View clicked) {
                    final Date date = new Date();
                    mFilter.fromDate = ZenDate.getDayWithOffset(date, -1);
                    mFilter.toDate = ZenDate.getDayWithOffset(date, 0);
                }
            });

            initSuggestButton(R.id.today, view, new View.OnClickListener() {
                @Override
                public void onClick(final View clicked) {
                    final Date date = new Date();
                    mFilter.fromDate = ZenDate.getDayWithOffset(date, 0);
                    mFilter.toDate = ZenDate.getDayWithOffset(date, 1);
                }
            });

            mDatePickerFrom = (DatePicker) view.findViewById(R.id.date_from);
            mDatePickerFrom.setListener(new DatePicker.EventListener() {
                @Override
                public void onDateChanged(Calendar date) {
                    // Offset 0 normalises the picked day into a start bound, and updateDate
                    // repaints the text and colour.
                    mFilter.fromDate = ZenDate.getDayWithOffset(date.getTime(), 0);
                    updateDate();
                }
            });

            mDatePickerTill = (DatePicker) view.findViewById(R.id.date_till);
            mDatePickerTill.setListener(new DatePicker.EventListener() {
                @Override
                public void onDateChanged(Calendar date) {
                    // The stored end is the day after the picked one, keeping the end bound
                    // exclusive. Picking the 15th stores the 16th, and updateDate subtracts a day
                    // to show the 15th again.
                    mFilter.toDate = ZenDate.getDayWithOffset(date.getTime(), 1);
                    updateDate();
                }
            });
        } else {
            view.findViewById(R.id.date_line).setVisibility(View.GONE);
            view.findViewById(R.id.date_line_header).setVisibility(View.GONE);
        }

        if (hasOption(OPTION_TYPE)) {
            final View.OnClickListener onTypeClickListener = new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    MoneyObject.Direction type;
                    // The button's view tag selects the direction. A null tag is ignored, and any
                    // other unrecognised string maps to "any".
                    String tag = (String) v.getTag();

                    if (tag != null) {
                        switch (tag) {
                            case "income":
                                type = MoneyObject.Direction.income;
                                break;
                            case "outcome":
                                type = MoneyObject.Direction.outcome;
                                break;
                            case "transfer":
                                type = MoneyObject.Direction.transfer;
                                break;
                            default:
                                type = MoneyObject.Direction.any;
                                break;
                        }

                        if (type != mFilter.type) {
                            // Tags are listed per direction, so a type change drops the chosen
                            // tags. Because the adapter shares this set, the clear also empties
                            // its selection before updateTagList reloads it for the new type.
                            mFilter.tags.clear();
                            mFilter.type = type;
                            updateType();
                            updateTagList();
                            updatePayeesList();
                        }
                    }
                }
            };

            mIncomeButton = (TextView) view.findViewById(R.id.filter_type_income);
            mIncomeButton.setOnClickListener(onTypeClickListener);
            mOutcomeButton = (TextView) view.findViewById(R.id.filter_type_outcome);
            mOutcomeButton.setOnClickListener(onTypeClickListener);

            // Without this option mAllButton and mTransferButton stay null. updateType checks for
            // that before touching them.
            if (hasOption(OPTION_TYPE_ANY)) {
                mAllButton = (TextView) view.findViewById(R.id.filter_type_any);
                mAllButton.setOnClickListener(onTypeClickListener);

                mTransferButton = (TextView) view.findViewById(R.id.filter_type_transfer);
                mTransferButton.setOnClickListener(onTypeClickListener);
            } else {
                view.findViewById(R.id.filter_type_any).setVisibility(View.GONE);
                view.findViewById(R.id.filter_type_any_divider).setVisibility(View.GONE);
                view.findViewById(R.id.filter_type_transfer).setVisibility(View.GONE);
                view.findViewById(R.id.filter_type_transfer_separator).setVisibility(View.GONE);
            }

        } else {
            view.findViewById(R.id.type_line).setVisibility(View.GONE);
            view.findViewById(R.id.type_line_header).setVisibility(View.GONE);
        }

        // With an empty options mask hasOption returns true here too, so the grouping section is
        // hidden.
        if (hasOption(OPTION_DISABLE_GROUP_PERIOD)) {
            view.findViewById(R.id.group_line).setVisibility(View.GONE);
            view.findViewById(R.id.group_line_header).setVisibility(View.GONE);
            view.findViewById(R.id.custom_period_layout).setVisibility(View.GONE);
        } else {
            mCustomPeriodLayout = view.findViewById(R.id.custom_period_layout);
            mCustomGroupDatePickerFrom = (DatePicker) view.findViewById(R.id.custom_date_from);
            // A change in either picker rebuilds the whole CustomPeriod from both pickers' current
            // dates, then repaints both.
            mCustomGroupDatePickerFrom.setListener(date -> {
                mFilter.customPeriod = getCustomPeriod();
                updateCustomGroupDate();
            });

            mCustomGroupDatePickerTill = (DatePicker) view.findViewById(R.id.custom_date_till);
            mCustomGroupDatePickerTill.setListener(date -> {
                mFilter.customPeriod = getCustomPeriod();
                updateCustomGroupDate();
            });

            mGroupWeekButton = view.findViewById(R.id.filter_group_week);
            mGroupWeekButton.setOnClickListener(v -> {
                // Choosing a fixed grouping drops any custom period, so a later apply does not
                // carry stale custom dates.
                if (mFilter.groupPeriod != Week.class) {
                    mFilter.groupPeriod = Week.class;
                    mFilter.customPeriod = null;
                    updateGroupPeriod();
                }
            });

            mGroupMonthButton = view.findViewById(R.id.filter_group_month);
            mGroupMonthButton.setOnClickListener(v -> {
                if (mFilter.groupPeriod != Month.class) {
                    mFilter.groupPeriod = Month.class;
                    mFilter.customPeriod = null;
                    updateGroupPeriod();
                }
            });

            mGroupYearButton = view.findViewById(R.id.filter_group_year);
            mGroupYearButton.setOnClickListener(v -> {
                if (mFilter.groupPeriod != Year.class) {
                    mFilter.groupPeriod = Year.class;
                    mFilter.customPeriod = null;
                    updateGroupPeriod();
                }
            });

            mGroupCustomPeriodButton = view.findViewById(R.id.filter_group_custom);
            mGroupCustomPeriodButton.setOnClickListener(v -> {
                // Takes the period from whatever the pickers show, which by default is the current
                // month (see updateCustomGroupDate).
                if (mFilter.groupPeriod != CustomPeriod.class) {
                    mFilter.groupPeriod = CustomPeriod.class;
                    mFilter.customPeriod = getCustomPeriod();
                    updateGroupPeriod();
                    updateCustomGroupDate();
                }
            });
        }

        if (hasOption(OPTION_ACCOUNT)) {
            mAccountList = (LinearLayout) view.findViewById(R.id.account_line);
            // The adapter was built in onCreate, because the accounts set is available before the
            // view exists.
            mAccountList.setAdapter(mAccountAdapter);
        } else {
            view.findViewById(R.id.account_line).setVisibility(View.GONE);
            view.findViewById(R.id.account_line_header).setVisibility(View.GONE);
        }

        if (hasOption(OPTION_TAG)) {
            mTagList = (LinearLayout) view.findViewById(R.id.tag_line);
            mTagListHeader = view.findViewById(R.id.tag_line_header);

            mTagIncludeButton = view.findViewById(R.id.filter_tag_include_button);
            // These buttons only flip the mode flag. The checked tags stay as they are and are
            // split into include or exclude form only when the filter is applied.
            mTagIncludeButton.setOnClickListener(v -> {
                mIsTagsExcluded = false;
                updateTagSwitcher();
            });

            mTagExcludeButton = view.findViewById(R.id.filter_tag_exclude_button);
            mTagExcludeButton.setOnClickListener(v -> {
                mIsTagsExcluded = true;
                updateTagSwitcher();
            });

        } else {
            view.findViewById(R.id.tag_line).setVisibility(View.GONE);
            view.findViewById(R.id.tag_line_header).setVisibility(View.GONE);
        }

        if (hasOption(OPTION_PAYEE)) {
            mPayeesList = (LinearLayout) view.findViewById(R.id.merchant_line);

            mPayeeIncludeButton = view.findViewById(R.id.filter_merchant_include_button);
            mPayeeIncludeButton.setOnClickListener(v -> {
                mIsPayeesExcluded = false;
                updatePayeeSwitcher();
            });

            mPayeeExcludeButton = view.findViewById(R.id.filter_merchant_exclude_button);
            mPayeeExcludeButton.setOnClickListener(v -> {
                mIsPayeesExcluded = true;
                updatePayeeSwitcher();
            });

        } else {
            view.findViewById(R.id.merchant_line).setVisibility(View.GONE);
            view.findViewById(R.id.merchant_line_header).setVisibility(View.GONE);
        }

        // With an empty options mask this section is hidden, because hasOption also reports the
        // disabling flag as set.
        if (!hasOption(OPTION_DISABLE_GROUP_BY)) {
            mGroupByTagButton = view.findViewById(R.id.filter_group_by_tag);
            mGroupByTagButton.setOnClickListener(v -> {
                mFilter.groupByPayee = false;
                updateGroupBySwitcher();
            });

            mGroupByPayeeButton = view.findViewById(R.id.filter_group_by_payee);
            mGroupByPayeeButton.setOnClickListener(v -> {
                mFilter.groupByPayee = true;
                updateGroupBySwitcher();
            });
        } else {
            view.findViewById(R.id.group_by_line_header).setVisibility(View.GONE);
            view.findViewById(R.id.group_by_line).setVisibility(View.GONE);
        }

        // Runs after every section is wired so the controls start in step with the incoming
        // filter. Each update method returns early or skips its work when its section is disabled.
        updateDate();
        updateType();
        updateGroupPeriod();
        updateTagList();
        updatePayeesList();
        updateTagSwitcher();
        updatePayeeSwitcher();
        updateCustomGroupDate();
        updateGroupBySwitcher();

        return view;
    }

    @Nullable
    private CustomPeriod getCustomPeriod() {
        validateCustomPeriod();

        // Reads the dates from the two custom-period pickers, so the custom views must exist
        // before this is called.
        return new CustomPeriod(mCustomGroupDatePickerFrom.getDate().getTime(), mCustomGroupDatePickerTill.getDate().getTime());
    }

    /**
     * Checks the dates shown in the custom pickers without showing any message.
     */
    private boolean validateCustomPeriod() {
        Date fromDate = mCustomGroupDatePickerFrom.getDate().getTime();
        Date toDate = mCustomGroupDatePickerTill.getDate().getTime();
        return validateCustomPeriod(new CustomPeriod(fromDate, toDate), false);
    }

    /**
     * A period fails when ZenDate.getIntervalInDays from its start to its end is negative; for
     * example -3 fails and 0 (the same day) passes. When the grouping section is disabled, every
     * period passes.
     */
    private boolean validateCustomPeriod(CustomPeriod customPeriod, boolean showMessage) {
        if (!hasOption(OPTION_DISABLE_GROUP_PERIOD) && !(ZenDate.getIntervalInDays(customPeriod.getFromDate(), customPeriod.getTillDate()) >= 0)) {
            if (showMessage) {
                Toast.makeText(getContext(), ZenUtils.getString(R.string.filter_error_wrong_period), Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        return true;
    }

    /**
     * Marks exactly one of the two payee mode buttons as selected, according to mIsPayeesExcluded.
     */
    private void updatePayeeSwitcher() {
        if (hasOption(OPTION_PAYEE)) {
            mPayeeIncludeButton.setSelected(!mIsPayeesExcluded);
            mPayeeExcludeButton.setSelected(mIsPayeesExcluded);
        }
    }

    private void updateGroupBySwitcher() {
        if (!hasOption(OPTION_DISABLE_GROUP_BY)) {
            // Tag grouping is selected whenever groupByPayee is false.
            mGroupByTagButton.setSelected(!mFilter.groupByPayee);
            mGroupByPayeeButton.setSelected(mFilter.groupByPayee);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        new SubscriptionFragment().showInFragmentIfNeeded(this, false, false, null);
    }

    @Override
    public String getScreenName() {
        return "Фильтр";
    }

    @Override
    public boolean shouldDisableMenu() {
        return true;
    }

    /**
     * Rebuilds the tag list only on first use or when the direction has changed since the last
     * load. This avoids reloading on every type click that keeps the same type.
     */
    private void updateTagList() {
        if (hasOption(OPTION_TAG) && (mTagAdapter == null || mTagAdapter.type != mFilter.type)) {

            if (mTagAdapter == null) {
                mTagAdapter = new FilterTagsListAdapter();
                // The adapter shares the filter's tags set. This is why clearing mFilter.tags on a
                // type change also clears the adapter's checkmarks.
                mTagAdapter.selected = mFilter.tags;
            }

            // A reload collapses the list again. FilterAdapter.expand reopens it and notifies the
            // list only on the first call.
            mTagAdapter.expanded = false;
            mTagAdapter.type = mFilter.type;
            mTagAdapter.reloadData();
            mTagList.setAdapter(mTagAdapter);
        }
    }

    private void updatePayeesList() {
        // Payees do not depend on the direction, so the adapter is built once and later calls do
        // nothing.
        if (hasOption(OPTION_PAYEE) && mPayeeAdapter == null) {
            mPayeeAdapter = new FilterPayeesListAdapter();
            mPayeeAdapter.selected = mFilter.payees;
            mPayeeAdapter.expanded = false;
            mPayeeAdapter.reloadData();
            mPayeesList.setAdapter(mPayeeAdapter);
        }
    }

    private void updateTagSwitcher() {
        if (hasOption(OPTION_TAG)) {
            mTagIncludeButton.setSelected(!mIsTagsExcluded);
            mTagExcludeButton.setSelected(mIsTagsExcluded);
        }
    }

    private void updateDate() {
        if (hasOption(OPTION_DATE)) {
            // The null checks allow this to be called before the pickers exist, as happens when a
            // suggest button fires.
            if (mDatePickerFrom != null) {
                mDatePickerFrom.setDate(mFilter.fromDate);
                if (mFilter.fromDate != null) {
                    mDatePickerFrom.setText(ZenDate.format("_dd_._MM_._yyyy_", mDatePickerFrom.getDate()));
                    mDatePickerFrom.setTextColor(ZenUtils.getColor(R.color.black));
                } else {
                    // A missing bound is shown as today's date in light gray, while the picker's
                    // own date stays null.
                    mDatePickerFrom.setText(ZenDate.format("_dd_._MM_._yyyy_", GregorianCalendar.getInstance()));
                    mDatePickerFrom.setTextColor(ZenUtils.getColor(R.color.gray_light));
                }
            }
            if (mDatePickerTill != null) {
                if (mFilter.toDate != null) {
                    // Converts the stored exclusive end back to the last included day for display,
                    // e.g. a stored 1st of the month shows as the last day of the month before.
                    mDatePickerTill.setDate(ZenDate.getDayWithOffset(mFilter.toDate, -1));
                    mDatePickerTill.setText(ZenDate.format("_dd_._MM_._yyyy_", mDatePickerTill.getDate()));
                    mDatePickerTill.setTextColor(ZenUtils.getColor(R.color.black));
                } else {
                    mDatePickerTill.setDate((Date) null);
                    mDatePickerTill.setText(ZenDate.format("_dd_._MM_._yyyy_", GregorianCalendar.getInstance()));
                    mDatePickerTill.setTextColor(ZenUtils.getColor(R.color.gray_light));
                }
            }
        }
    }

    private void updateCustomGroupDate() {
        if (!hasOption(OPTION_DISABLE_GROUP_PERIOD)) {
            Date fromDate, tillDate;
            Date today = new Date();

            // With no custom period the pickers show the current month from its first to its last
            // day. Unlike toDate, the period's end date here is the included last day itself.
            fromDate = mFilter.customPeriod != null ? mFilter.customPeriod.getFromDate() : ZenDate.getFirstDayOfMonth(today);
            tillDate = mFilter.customPeriod != null ? mFilter.customPeriod.getTillDate() : ZenDate.getLastDayOfMonth(today);

            if (mCustomGroupDatePickerFrom != null) {
                mCustomGroupDatePickerFrom.setDate(fromDate);
                mCustomGroupDatePickerFrom.setText(ZenDate.format("_dd_._MM_._yyyy_", fromDate));
                mCustomGroupDatePickerFrom.setTextColor(ZenUtils.getColor(R.color.black));
            }

            if (mCustomGroupDatePickerTill != null) {
                mCustomGroupDatePickerTill.setDate(tillDate);
                mCustomGroupDatePickerTill.setText(ZenDate.format("_dd_._MM_._yyyy_", tillDate));
                mCustomGroupDatePickerTill.setTextColor(ZenUtils.getColor(R.color.black));
            }
        }
    }

    private void updateType() {
        if (hasOption(OPTION_TYPE)) {
            // Selects exactly one type button and shows the tag list for any, outcome and income.
            if (mFilter.type == MoneyObject.Direction.any) {
                if (mAllButton != null) {
                    mAllButton.setSelected(true);
                }
                mOutcomeButton.setSelected(false);
                mIncomeButton.setSelected(false);
                if (hasOption(OPTION_TYPE_ANY)) {
                    mTransferButton.setSelected(false);
                }

                if (hasOption(OPTION_TAG)) {
                    mTagList.setVisibility(View.VISIBLE);
                    mTagListHeader.setVisibility(View.VISIBLE);
                }
            } else if (mFilter.type == MoneyObject.Direction.outcome) {
                if (mAllButton != null) {
                    mAllButton.setSelected(false);
                }
                mOutcomeButton.setSelected(true);
                mIncomeButton.setSelected(false);
                if (hasOption(OPTION_TYPE_ANY)) {
                    mTransferButton.setSelected(false);
                }

                if (hasOption(OPTION_TAG)) {
                    mTagList.setVisibility(View.VISIBLE);
                    mTagListHeader.setVisibility(View.VISIBLE);
                }
            } else if (mFilter.type == MoneyObject.Direction.income) {
                if (mAllButton != null) {
                    mAllButton.setSelected(false);
                }
                mOutcomeButton.setSelected(false);
                mIncomeButton.setSelected(true);
                if (hasOption(OPTION_TYPE_ANY)) {
                    mTransferButton.setSelected(false);
                }

                if (hasOption(OPTION_TAG)) {
                    mTagList.setVisibility(View.VISIBLE);
                    mTagListHeader.setVisibility(View.VISIBLE);
                }
            } else {
                if (mAllButton != null) {
                    mAllButton.setSelected(false);
                }
                mOutcomeButton.setSelected(false);
                mIncomeButton.setSelected(false);
                if (hasOption(OPTION_TYPE_ANY)) {
                    mTransferButton.setSelected(true);
                }

                if (hasOption(OPTION_TAG)) {
                    mTagList.setVisibility(View.GONE);
                    mTagListHeader.setVisibility(View.GONE);
                }
            }
        }
    }

    private void updateGroupPeriod() {
        if (!hasOption(OPTION_DISABLE_GROUP_PERIOD)) {
            // Clears every button and hides the custom dates first, so exactly one choice shows
            // afterwards. If groupPeriod matches none of the four classes, nothing is selected.
            mGroupWeekButton.setSelected(false);
            mGroupMonthButton.setSelected(false);
            mGroupYearButton.setSelected(false);
            mGroupCustomPeriodButton.setSelected(false);
            mCustomPeriodLayout.setVisibility(View.GONE);

            if (mFilter.groupPeriod == Week.class) {
                mGroupWeekButton.setSelected(true);
            } else if (mFilter.groupPeriod == Month.class) {
                mGroupMonthButton.setSelected(true);
            } else if (mFilter.groupPeriod == Year.class) {
                mGroupYearButton.setSelected(true);
            } else if (mFilter.groupPeriod == CustomPeriod.class) {
                mGroupCustomPeriodButton.setSelected(true);
                mCustomPeriodLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    // An empty option mask enables every option.
    private boolean hasOption(int option) {
        // A flag counts as set only when all its bits are present. For example, mOptions = 9 gives
        // 9 & 2 = 0, so OPTION_TYPE is off.
        return mOptions == 0 || (mOptions & option) == option;
    }

    /**
     * Ignores an id missing from the layout. Otherwise it wires the button so that the given
     * listener changes mFilter and updateDate then repaints the pickers.
     */
    private void initSuggestButton(int id, View view, View.OnClickListener listener) {
        final View button = view.findViewById(id);
        if (button != null) {
            final ViewGroup parent = (ViewGroup) button.getParent();
            // Enlarge the vertical touch area of the button
            parent.post(new Runnable() {
                @Override
                public void run() {
                    // Posted to the parent so the hit rectangle is read after layout, when the
                    // button has its final bounds. It grows by ZenUtils.applyDimension(8) above
                    // and below.
                    final Rect rect = new Rect();
                    button.getHitRect(rect);
                    rect.top -= ZenUtils.applyDimension(8);
                    rect.bottom += ZenUtils.applyDimension(8);
                    parent.setTouchDelegate(new TouchDelegate(rect, button));
                }
            });

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                    updateDate();
                }
            });
        }
    }

    /**
     * Sticky event-bus message carrying the constructor arguments to onCreate.
     */
    private static class Event {
        public TransactionFilter filter;
        public TransactionFilter.Filterable filterable;
        public int options;
    }

    /**
     * Base for the filter checklists. selected holds the checked entries and is given the filter's
     * own sets by this fragment, while expanded controls how much of the list is shown.
     */
    public static abstract class FilterAdapter extends BaseAdapter {
        public Set<String> selected = new HashSet<>();
        public boolean expanded = false;

        @Override
        public boolean hasStableIds() {
            return true;
        }

        public void reloadData() {
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Notifies the list only on the first call after a collapse, so repeated calls cause no
         * redraw.
         */
        public void expand() {
            if (!expanded) {
                expanded = true;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Row holder for the filter checklists, filled from the filter_list_item layout.
     */
    public static class FilterViewHolder extends ObjectViewHolder<Object> {
        public TextView titleLabel;
        public View checkBox;

        @Override
        protected int getLayout() {
            return R.layout.filter_list_item;
        }

        @Override
        protected void fillFields() {
            titleLabel = (TextView) view.findViewById(R.id.text_label);
            checkBox = view.findViewById(R.id.check_box);
            // Disabled, so the check box only shows the selection state and takes no input itself.
            checkBox.setEnabled(false);
            separator = view.findViewById(R.id.separator);
        }
    }
}
