/*
 * Edits one money object, either a transaction or a reminder, through four form pages (outcome,
 * income, transfer, debt) held in a pager. onCreate builds one form per page by reflection from
 * getSubClass. setObject prepares the object, the shared context and the save event, then
 * initViews picks the first page through switchTo. switchTo closes the old form, binds the new one
 * and calls onStateChanged to carry the entered values across. save reads the active form,
 * resolves a merchant for the payee, builds or clears a reminder, brackets the context save with
 * balance updates and finishes with a filled SaveEvent; delete removes the object or marks it
 * deleted.
 */
package ru.dalretra.android.fragments;

import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.EditActivity;
import ru.dalretra.android.activities.EditTransactionActivity;
import ru.dalretra.android.adapters.HolderPagerAdapter;
import ru.dalretra.android.holders.form.transaction.DebtTransactionFormFragment;
import ru.dalretra.android.holders.form.transaction.IncomeTransactionFormFragment;
import ru.dalretra.android.holders.form.transaction.OutcomeTransactionFormFragment;
import ru.dalretra.android.holders.form.transaction.PayedTransactionFormFragment;
import ru.dalretra.android.holders.form.transaction.SimpleTransactionFormFragment;
import ru.dalretra.android.holders.form.transaction.TransactionFormFragment;
import ru.dalretra.android.holders.form.transaction.TransferTransactionFormFragment;
import ru.dalretra.android.support.Callback;
import ru.dalretra.android.support.ConfirmListener;
import ru.dalretra.android.support.LocationUtils;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Merchant;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.MoneyOperation;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.Reminder;
import ru.dalretra.android.tableobjects.ReminderMarker;
import ru.dalretra.android.tableobjects.Tag;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.android.widget.Pager;
import ru.dalretra.android.widget.TextView;

/**
 * Generic over MoneyObject, with the nested EditEvent as input and SaveEvent as the result handed
 * back through the base class.
 */
public class EditTransactionFragment extends EditFragment<MoneyObject, EditTransactionFragment.EditEvent, EditTransactionFragment.SaveEvent> {

    /**
     * Input to the editor. defaultAccount is passed to Transaction.getDefault when a new object is
     * created. type picks the direction and the first page. comeFromWizard decides whether
     * onStateChanged consumes type and shows the help stub.
     */
    @SuppressWarnings("unchecked")
    public static class EditEvent extends EditFragment.EditEvent<MoneyObject> {
        // input values
        @Nullable
        public String defaultAccount;
        /**
         * When null, createObject falls back to outcome and initViews uses the object's own type.
         * With comeFromWizard true, onStateChanged sets it to null after the first binding, so it
         * only steers the first page.
         */
        public MoneyObject.Direction type;
        /**
         * When false, onStateChanged takes type as given, even if it is null, and inflates no help
         * view.
         */
        public boolean comeFromWizard = true;
    }

    /**
     * Result of the edit. object is set in setObject. objectState becomes 1 after an insert, 2
     * after an update and 3 after a delete. shortReport is nulled unless the report conditions
     * checked in save hold.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static class SaveEvent extends EditFragment.SaveEvent<MoneyObject> {
        // Created in setObject for every object and kept only for a recent outcome transaction on
        // a paid profile.
        public ShortReportFragment shortReport;
    }

    /**
     * Preferences key. Once the guide is tapped away it is stored as true, and initViews never
     * inflates the guide again.
     */
    private static final String GUIDE_SHOWN = "editTransaction.guideShown";

    /**
     * Tag ids picked in the simple forms. Cleared in onCreateView, filled from mObject.tag on the
     * first binding, and replaced from the old simple form on each later page switch, so the tags
     * survive switching through transfer or debt pages.
     */
    private ArrayList<String> mSelectedCategories = new ArrayList<>();
    /**
     * One form per state index, added in getSubClass order. The pager position, the type-selector
     * child index and the adapter position are used as the same number.
     */
    private HolderPagerAdapter<TransactionFormFragment> mFormAdapter = null;
    private Pager<TransactionFormFragment> mFormView;
    /**
     * Form on the current page. It is null until the first switchTo, and save, the focus helpers
     * and toggleTypeSelector all act on it.
     */
    private TransactionFormFragment mForm;
    private TextView mTitleLabel;
    private LinearLayout mTypeSelector;
    private Animation mTypeSelectorInAnimation, mTypeSelectorOutAnimation;
    /**
     * Payee as loaded, trimmed, or null when empty. save compares the new payee against it,
     * ignoring case, to decide whether an existing object needs a merchant lookup.
     */
    private String mOldPayee;
    /**
     * Reminder being edited, or one that save creates for a repeat or a future date. It stays null
     * for a plain transaction that is neither.
     */
    private Reminder mReminder;
    /**
     * True when the guide overlay is absent or dismissed. focusSumIfNeeded focuses the sum only
     * while this is true, and the guide's tap handler sets it before focusing.
     */
    private boolean mGuideShown = false;
    /**
     * Merchant and payee text carried between payed forms, and pushed into each new payed form by
     * onStateChanged.
     */
    private Merchant mMerchant;
    private String mPayee;

    /**
     * Runs before any view exists. It builds the form adapter so that onCreateView can bind it to
     * the pager straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops a sticky SaveEvent left on the event bus, so a result from an earlier edit is not
        // taken for this one.
        DalreTra.getEventBus().removeStickyEvent(SaveEvent.class);
        mFormAdapter = new HolderPagerAdapter<>();
        for (int i = 0; i < getStateCount(); i++) {
            // Each form class needs a public no-argument constructor. A class whose construction
            // throws is reported and left out of the adapter.
            try {
                //noinspection ConstantConditions
                mFormAdapter.add(getSubClass(i).getConstructor().newInstance());
            } catch (Exception t) {
                DalreTra.reportException(t);
            }
        }
        Profile.updateTagDynamics(null);
    }

    /**
     * Inflates the layout, builds the slide animations for the type selector, and hooks the
     * activity title and the selector children to page switching.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.edit_transaction_fragment, container, false);

        // categories
        mSelectedCategories.clear();

        // animations
        mTypeSelectorInAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0f
        );
        mTypeSelectorInAnimation.setDuration(100);
        mTypeSelectorInAnimation.setFillAfter(true);

        mTypeSelectorOutAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f
        );
        mTypeSelectorOutAnimation.setDuration(100);
        mTypeSelectorOutAnimation.setFillAfter(true);

        // The host may not be an EditTransactionActivity. The failed cast then leaves mTitleLabel
        // null, so onStateChanged skips the title text and the selector cannot be opened from the
        // title.
        try {
            EditTransactionActivity activity = (EditTransactionActivity) getLastActivity();
            mTitleLabel = activity.getTitleLabel();
            mTitleLabel.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleTypeSelector();
                        }
                    }
            );
        } catch (ClassCastException ignored) {
            mTitleLabel = null;
        }

        mFormView = (Pager<TransactionFormFragment>) res.findViewById(R.id.includer);
        mFormView.setAdapter(mFormAdapter);

        // Starts hidden. toggleTypeSelector shows and hides it.
        mTypeSelector = (LinearLayout) res.findViewById(R.id.type_picker);
        mTypeSelector.setVisibility(View.GONE);
        // Finds the index of the tapped child and uses it directly as the form position, then
        // hides the selector again. The children must be laid out in getSubClass order.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int k = 0; k < mTypeSelector.getChildCount(); k++) {
                    if (view.equals(mTypeSelector.getChildAt(k))) {
                        switchTo(k);
                        toggleTypeSelector();
                        break;
                    }
                }
            }
        };
        for (int k = 0; k < mTypeSelector.getChildCount(); k++) {
            mTypeSelector.getChildAt(k).setOnClickListener(clickListener);
        }

        return res;
    }

    @Override
    protected Transaction createObject() {
        return Transaction.getDefault(
                mEvent.type != null ? mEvent.type : MoneyObject.Direction.outcome,
                mEvent.defaultAccount
        );
    }

    @Override
    public void onStart() {
        // Forwards the lifecycle to the active form. mForm is null until the first switchTo, hence
        // the check.
        super.onStart();
        if (mForm != null) {
            mForm.onOpen();
        }
    }

    @Override
    public void onResume() {
        // Gives a new object's sum field focus on return, unless the guide is still covering the
        // form.
        super.onResume();
        focusSumIfNeeded();
    }

    @Override
    public void onStop() {
        // Mirrors onStart, so every onOpen is paired with an onClose.
        super.onStop();
        if (mForm != null) {
            mForm.onClose();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setObject(MoneyObject object) {
        super.setObject(object);

        // All later saves go through this one context: the transaction, a new reminder and the
        // split parts are attached to it, and save calls mContext.save once.
        if (mContext == null) {
            mContext = new ObjectTable.Context();
            mObject.setContext(mContext);
        }

        if (object instanceof Reminder) {
            Reminder reminder = (Reminder) object;
            // A null step is treated as 0, so the modulo below and save's step arithmetic never
            // see null.
            if (reminder.step == null) reminder.step = 0L;

            // A daily reminder whose step is a multiple of 7 is edited as weekly. Each point is
            // shifted by the weekday of the reminder date, modulo 7, and the step is divided by 7.
            // Example: step 14, date weekday 2, points {0, 3} give points {2, 5}, interval "week"
            // and step 2. save turns this back into daily form before storing.
            if ((reminder.interval != null) && (reminder.step % 7 == 0) && reminder.interval.equals("day")) {
                long dayOfWeek = ZenDate.getDayOfWeek(reminder.date);
                HashSet<Long> days = new HashSet<>();
                for (long day : reminder.points) {
                    days.add((day + dayOfWeek) % 7);
                }

                reminder.interval = "week";
                reminder.points = days;
                reminder.step /= 7;
            }

            mReminder = reminder;
        }

        // Whitespace-only payees count as no payee, so the change check in save treats them like
        // null.
        mOldPayee = mObject.payee == null ? null : mObject.payee.trim();
        if ((mOldPayee != null) && (mOldPayee.length() == 0)) {
            mOldPayee = null;
        }

        // A fresh SaveEvent for each object, with a report fragment made ready in case save
        // decides to show it.
        mSaveEvent = new SaveEvent();
        mSaveEvent.object = mObject;
        mSaveEvent.shortReport = new ShortReportFragment();

        initViews();
    }

    @Override
    public String getScreenName() {
        return "Редактирование операции";
    }

    @Override
    protected void save() {
        mSaveItem.setEnabled(false);
        mForm.hideSoftKeyboard();

        // The type is read before mForm.save because the form may change it. The comparison
        // further down detects a switch into debt or lend.
        MoneyObject.Direction oldDirection = mForm.object.getType();
        try {
            // mForm.save writes the form into the object, and validate throws the typed exceptions
            // handled at the bottom, each with its own warning and focus.
            final MoneyObject object = mForm.save();
            object.validate();
            // Only new transactions get the current location, and only when LocationUtils returns
            // one. Edits keep their stored coordinates.
            if ((object instanceof Transaction) && object.isInserted()) {
                Location location = LocationUtils.getLocation();
                if (location != null) {
                    Transaction transaction = (Transaction) object;
                    transaction.longitude = location.getLongitude();
                    transaction.latitude = location.getLatitude();
                }
            }
            if (mForm instanceof TransferTransactionFormFragment) {
                ((TransferTransactionFormFragment) mForm).validateInputValues();
            }

            // A merchant is resolved only when there is a payee and no merchant id, and then only
            // for a new object, an object with no old payee, or a payee that differs from the old
            // one ignoring case. A match on lowerTitle reuses the first result; otherwise a new
            // merchant is saved at once. Any failure leaves the merchant unset and the typed payee
            // as is.
            if ((object.payee != null) && (object.merchant == null)) {
                if (object.isInserted() || (mOldPayee == null) || !mOldPayee.equalsIgnoreCase(object.payee)) {
                    Merchant merchant = null;
                    try {
                        ArrayList<Merchant> merchants = ObjectTable.search(Merchant.class, "lowerTitle = ?", new String[]{ZenUtils.getSqlLowerTitle(object.payee)});
                        if (merchants != null && merchants.size() > 0) {
                            merchant = merchants.get(0);
                        } else {
                            merchant = new Merchant();
                            merchant.title = object.payee;
                            merchant.changed = ZenDate.getUnixTimestamp();

                            merchant.saveNow();
                        }
                    } catch (Exception ignored) {
                        merchant = null;
                    }
                    if (merchant != null) {
                        object.merchant = merchant.id;
                        // On success the payee is replaced by the merchant's title, so its
                        // spelling and case follow the stored merchant.
                        object.payee = merchant.title;
                    }
                }
            }

            Transaction savedTransaction =
                    ((object instanceof Transaction) ? (Transaction) object : null);

            // When the type changed during this edit into debt or lend, the op instruments are
            // cleared and the op amounts are reset to zero. This applies only to transactions.
            if (!oldDirection.equals(mForm.object.getType()) && (mForm.object.getType().equals(MoneyObject.Direction.debt) || mForm.object.getType().equals(MoneyObject.Direction.lend)) && savedTransaction != null) {
                savedTransaction.opIncomeInstrument = null;
                savedTransaction.opOutcomeInstrument = null;
                savedTransaction.opOutcome = BigDecimal.ZERO;
                savedTransaction.opIncome = BigDecimal.ZERO;
            }

            // For a new transaction that is not in the "inserted" state: a date after now sets
            // shouldSkip, so only a reminder is saved. With neither a future date nor repeat, the
            // reminder is dropped. Otherwise a reminder is created if missing, with points {0} and
            // step 0, attached to the shared context.
            boolean shouldSkip = false;
            boolean repeat = mForm.repeatCheckBox.isChecked();
            final boolean inserted = mObject.isInserted();

            if ((savedTransaction != null) && inserted && !"inserted".equals(savedTransaction.state)) {
                if (savedTransaction.date.compareTo(new Date()) > 0) {
                    shouldSkip = true;
                }

                if (!shouldSkip && !repeat) {
                    mReminder = null;
                } else if (mReminder == null) {
                    mReminder = new Reminder();

                    mReminder.points = new HashSet<>();
                    mReminder.points.add(0L);
                    mReminder.step = 0L;

                    mReminder.setContext(mContext);
                }
            }

            // Rebuilds the reminder from the form. Points always start empty, so earlier weekday
            // picks do not linger.
            if (mReminder != null) {
                mReminder.changed = ZenDate.getUnixTimestamp();
                mReminder.points = new HashSet<>();
                if (repeat) {
                    Editable input = mForm.stepInput.getText();
                    // An empty or zero step warns, focuses the input, re-enables save and returns
                    // before anything is stored. Non-numeric text makes Long.valueOf throw, which
                    // the generic catch turns into the common error.
                    Long step = (((input == null) || (input.length() == 0)) ? null : Long.valueOf(input.toString()));
                    if ((step == null) || (step == 0)) {
                        ZenUtils.warning(R.string.editTransaction_enterStep);
                        ZenUtils.focusView(mForm.stepInput);
                        mSaveItem.setEnabled(true);
                        return;
                    } else {
                        mReminder.step = step;
                    }

                    // The first selected frequency child sets the interval. The year and month ids
                    // map by name, the week id also collects the selected weekday indices as
                    // points, and any other id gives "day". With no child selected, the interval
                    // keeps its earlier value.
                    for (int i = 0; i <  mForm.frequencyPicker.getChildCount(); i++) {
                        View picker = mForm.frequencyPicker.getChildAt(i);
                        if (picker.isSelected()) {
                            if (picker.getId() == R.id.year_picker) {
                                mReminder.interval = "year";
                            } else if (picker.getId() == R.id.month_picker){
                                mReminder.interval = "month";
                            } else {
                                if (picker.getId() == R.id.week_picker) {
                                    mReminder.interval = "week";
                                    for (int j = 0; j < mForm.weekdayPicker.getChildCount(); j++) {
                                        if (mForm.weekdayPicker.getChildAt(j).isSelected()) {
                                            mReminder.points.add((long)j);
                                        }
                                    }
                                } else {
                                    mReminder.interval = "day";
                                }
                            }
                            break;
                        }
                    }
                } else {
                    // Without repeat the reminder keeps no interval, and its step is 0.
                    mReminder.interval = null;
                    mReminder.step = 0L;
                }

                // Points are never left empty: {0} is used when no weekday or other point was
                // chosen.
                if (mReminder.points.size() == 0) {
                    mReminder.points.add(0L);
                }

                // The reminder date follows the saved transaction, and merge is called with that
                // transaction.
                if (savedTransaction != null) {
                    mReminder.date = savedTransaction.date;
                    mReminder.merge(savedTransaction);
                }

                // Converts week form back to daily storage. Calendar.DAY_OF_WEEK minus 2, wrapped
                // into 0..6, maps Monday to 0 and Sunday to 6. Each point is shifted back by that
                // weekday modulo 7 and the step is multiplied by 7. Example: a Wednesday date
                // gives 4 - 2 = 2, points {2, 5} become {0, 3}, and step 2 becomes 14 with
                // interval "day".
                if ((mReminder.interval != null) && mReminder.interval.equals("week")) {
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.setTime(mReminder.date);

                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 2;
                    if (dayOfWeek < 0) dayOfWeek += 7;

                    HashSet<Long> days = new HashSet<>();

                    for (long day : mReminder.points) {
                        long newDay = day - dayOfWeek;
                        if (newDay < 0) newDay += 7;
                        days.add(newDay);
                    }

                    mReminder.interval = "day";
                    mReminder.step *= 7;
                    mReminder.points = days;
                }
            }

            // For a future new transaction only the reminder remains. The transaction is detached
            // from the context and dropped, so the balance, split and marker steps below skip it.
            if (shouldSkip) {
                savedTransaction.setContext(null);
                savedTransaction = null;
            }

            // A snapshot of id, amounts and accounts taken before the splits overwrite the
            // amounts. updateBalance is called with it once before the context save, with flags
            // true and true, and once after it completes, with flags false and false.
            final Transaction balanceTransaction = (savedTransaction == null ? null : new Transaction());

            if (savedTransaction != null) {
                savedTransaction.changed = ZenDate.getUnixTimestamp();

                // Splits come only from simple forms. The first part's income, outcome and tag
                // replace the main transaction's. created defaults to changed.
                ArrayList<Transaction> splittedTransactions = (mForm instanceof SimpleTransactionFormFragment ? ((SimpleTransactionFormFragment) mForm).getSplitTransactions() : null);

                balanceTransaction.id = savedTransaction.id;
                balanceTransaction.income = savedTransaction.income;
                balanceTransaction.incomeAccount = savedTransaction.incomeAccount;
                balanceTransaction.outcome = savedTransaction.outcome;
                balanceTransaction.outcomeAccount = savedTransaction.outcomeAccount;

                Account.updateBalance(balanceTransaction, true, true);

                if (splittedTransactions != null) {
                    Transaction mainSplittedTransaction = splittedTransactions.get(0);
                    savedTransaction.income = mainSplittedTransaction.income;
                    savedTransaction.outcome = mainSplittedTransaction.outcome;
                    savedTransaction.tag = mainSplittedTransaction.tag;
                    if (savedTransaction.created == null) {
                        savedTransaction.created = savedTransaction.changed;
                    }

                    // Each further part copies the shared fields of the main transaction and gets
                    // created = main created + i. Example: created 1000 gives parts at 1001 and
                    // 1002. The parts are attached to the context so the single save below stores
                    // them too.
                    for (int i = 1; i < splittedTransactions.size(); i++) {
                        Transaction splittedTransaction = splittedTransactions.get(i);
                        splittedTransaction.user = savedTransaction.user;
                        splittedTransaction.date = savedTransaction.date;
                        splittedTransaction.changed = savedTransaction.changed;
                        splittedTransaction.created = savedTransaction.created + i;
                        splittedTransaction.incomeAccount = savedTransaction.incomeAccount;
                        splittedTransaction.outcomeAccount = savedTransaction.outcomeAccount;
                        splittedTransaction.merchant = savedTransaction.merchant;
                        splittedTransaction.payee = savedTransaction.payee;
                        splittedTransaction.comment = savedTransaction.comment;
                        splittedTransaction.latitude = savedTransaction.latitude;
                        splittedTransaction.longitude = savedTransaction.longitude;

                        splittedTransaction.setContext(mContext);
                    }
                }
            }

            final Transaction finalSavedTransaction = savedTransaction;
            // One context save stores everything attached above. The callback then sets the
            // timeline scroll date, applies the second balance update, decides on the short
            // report, and finishes.
            mContext.save(
                    new Callback() {
                        @SuppressWarnings("unused")
                        @Override
                        public void onCompleted(Object... arguments) {
                            if (inserted) {
                                // For a new transaction not yet linked to a marker, the reminder's
                                // first marker is linked to it when that marker is "planned" and
                                // has the same date. The context is then saved again with this
                                // same callback, so onCompleted runs again after that save.
                                ReminderMarker marker = (mReminder == null ? null : mReminder.getFirstMarker());

                                if ((finalSavedTransaction != null) && (finalSavedTransaction.reminderMarker == null) && (marker != null) && "planned".equals(marker.state) && marker.date.equals(finalSavedTransaction.date)) {
                                    marker.changed = ZenDate.getUnixTimestamp();
                                    marker.setTransaction(finalSavedTransaction);
                                    mContext.save(this);
                                    return;
                                }

                                // After an insert, the timeline scrolls to the saved transaction's
                                // date, or otherwise to the marker date, or otherwise to the
                                // reminder date. After an update, the scroll date is cleared.
                                TimelineFragment.scrollDate =
                                        (finalSavedTransaction != null || object instanceof MoneyOperation)
                                                ? ((MoneyOperation) object).date
                                                : (marker != null ? marker.date : ((Reminder) object).date);
                            } else {
                                TimelineFragment.scrollDate = null;
                            }

                            // Null when only a reminder was saved. In that case no balance was
                            // changed before the save either.
                            if (balanceTransaction != null) {
                                Account.updateBalance(balanceTransaction, false, false);
                            }
                            // The short report is kept only for a saved outcome transaction on a
                            // paid profile whose day is not after today and lies within the bound
                            // below. In every other case shortReport is nulled.
                            if ((mSaveEvent.shortReport != null)
                                    && (finalSavedTransaction != null)
                                    && finalSavedTransaction.getType().equals(MoneyObject.Direction.outcome)
                                    && Profile.isPaid()) {

                                // Both instants go through getDayWithOffset with offset 0 before
                                // subtracting. A transaction on a later day gives a negative
                                // difference and fails the check.
                                long now = ZenDate.getDayWithOffset(new Date(), 0).getTime();
                                long transactionDay = ZenDate.getDayWithOffset(finalSavedTransaction.date, 0).getTime();
                                long timeDiff = now - transactionDay;

                                if (timeDiff >= 0 && timeDiff <= 17280000L) {
                                    mSaveEvent.shortReport.setTag(finalSavedTransaction.getFirstTag());

                                    // In mode ALWAYS the report is shown over the screen and finish()
                                    // is left to its done listener. mSaveEvent is cleared and the
                                    // callback returns early.
                                    if (ShortReportSettingsFragment.getMode() == ShortReportSettingsFragment.ALWAYS) {
                                        if (getFragmentManager() != null) {
                                            ShortReportFragment shortReportFragment = mSaveEvent.shortReport;
                                            shortReportFragment.show(getFragmentManager(), R.id.modal_frame, 1, false);
                                            shortReportFragment.addOnDoneListener(
                                                    new Callback() {
                                                        @SuppressWarnings("unused")
                                                        @Override
                                                        public void onCompleted(Object... arguments) {
                                                            finish();
                                                        }
                                                    }
                                            );
                                            mSaveEvent = null;
                                            return;
                                        }
                                    }

                                } else {
                                    mSaveEvent.shortReport = null;
                                }
                            } else {
                                mSaveEvent.shortReport = null;
                            }

                            // Skipped by the early return in ALWAYS mode, where mSaveEvent has
                            // already been nulled.
                            mSaveEvent.objectState = (inserted ? 1 : 2);

                            finish();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            ZenUtils.warning(R.string.error_common);
                            finish();
                        }
                    }
            );
            // Returns so that the re-enable below runs only on validation or other failures that
            // happen before the async save starts.
            return;
        } catch (MoneyObject.NoPayeeException e) {
            ZenUtils.warning(R.string.editTransaction_enterPayee);
            focusPayee();
        } catch (MoneyObject.NoSumException e) {
            ZenUtils.warning(R.string.editTransaction_enterSum);
            focusSum();
        } catch (ValidationException e) {
            ZenUtils.warning(e.getMessage());
            if (e.view != null) {
                e.view.requestFocus();
            }
        } catch (Exception t) {
            ZenUtils.warning(R.string.error_common);
        }

        mSaveItem.setEnabled(true);
    }

    @Override
    protected void delete() {
        ZenUtils.confirm(
                0,
                R.string.transaction_delete,
                new ConfirmListener() {
                    @Override
                    public void onYes() {
                        try {
                            TimelineFragment.scrollDate = null;

                            // The stored copy is reloaded by id, so the balance is reverted from
                            // the saved values and not from the edited fields. If it is not found,
                            // the code falls through to a plain delete.
                            if (mObject instanceof Transaction) {
                                final Transaction transaction = (Transaction) mObject;
                                Transaction oldTransaction = null;
                                try {
                                    oldTransaction = new Transaction(transaction.id);
                                } catch (ObjectTable.ObjectNotFoundException ignored) {
                                }

                                if (oldTransaction != null) {
                                    // Only a stored transaction whose state is null gets its
                                    // balance reverted here.
                                    if ((oldTransaction.state == null)) {
                                        Account.updateBalance(oldTransaction, true, false);
                                        // When both sides use the same non-null account and
                                        // neither side is the profile's debt account, the
                                        // transaction is saved with state "deleted" and not
                                        // removed, and the plain delete below is skipped.
                                        if (oldTransaction.incomeAccount != null && ZenUtils.objectEqual(oldTransaction.incomeAccount, oldTransaction.outcomeAccount) && !Profile.getDebtAccountId().equals(oldTransaction.incomeAccount)  && !Profile.getDebtAccountId().equals(oldTransaction.outcomeAccount)) {
                                            transaction.state = "deleted";
                                            transaction.save(
                                                    new Callback() {
                                                        @SuppressWarnings("unused")
                                                        @Override
                                                        public void onCompleted(Object... args) {
                                                            mSaveEvent.objectState = 3;
                                                            finish();
                                                        }

                                                        @Override
                                                        public void onError(Throwable throwable) {
                                                            ZenUtils.warning(R.string.error_common);
                                                        }
                                                    }
                                            );
                                            return;
                                        }
                                    }
                                }
                            }

                            mObject.delete(
                                    new Callback() {
                                        @SuppressWarnings("unused")
                                        @Override
                                        public void onCompleted(Object... args) {
                                            mSaveEvent.objectState = 3;
                                            finish();
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            ZenUtils.warning(R.string.error_common);
                                        }
                                    }
                            );
                        } catch (Exception t) {
                            ZenUtils.warning(R.string.error_common);
                        }

                    }

                    @Override
                    public void onNo() {
                    }
                }
        );
    }

    /**
     * Needs both the fragment view and the object. Either may be missing when setObject runs, and
     * then nothing is built. It sets up the guide overlay and then picks the first page.
     */
    protected void initViews() {
        if ((getView() == null) || (mObject == null)) return;

        ViewStub guideViewStub = (ViewStub) getView().findViewById(R.id.edit_transaction_guide);
        // The guide is skipped when any of these hold: the stub is gone, the type is income, the
        // object is not new, it is not a MoneyOperation, its state is "inserted", or the
        // preference is set. Otherwise it is skipped only when 5 or fewer transactions with null
        // state exist. If the count throws, it is reported and the guide is shown.
        mGuideShown = ((guideViewStub == null) || (mEvent.type == MoneyObject.Direction.income) || !mObject.isInserted() || !(mObject instanceof MoneyOperation) || "inserted".equals(((MoneyOperation) mObject).state) || DalreTra.getSettings().getBoolean(GUIDE_SHOWN, false));
        if (!mGuideShown) {
            try {
                mGuideShown = (ObjectTable.count(Transaction.class, "state IS NULL", null) <= 5);
            } catch (Exception e) {
                DalreTra.reportException(e);
            }
        }

        // The unused stub is removed, so a later call finds no stub and treats the guide as shown.
        if (mGuideShown) {
            if (guideViewStub != null) {
                ((ViewGroup) guideViewStub.getParent()).removeView(guideViewStub);
            }
        } else {
            final View guideView = guideViewStub.inflate();

            guideView.setEnabled(true);
            guideView.setClickable(true);
            // A tap marks the guide shown and stores the flag with commit. It fades the overlay
            // over 250 ms, removes it once that delay has passed, and then focuses the sum.
            guideView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mGuideShown = true;
                            DalreTra.getSettings().edit().putBoolean(GUIDE_SHOWN, true).commit();

                            AlphaAnimation animation = new AlphaAnimation(1f, 0f);
                            animation.setDuration(250);
                            animation.setInterpolator(new DecelerateInterpolator());

                            guideView.startAnimation(animation);
                            guideView.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (guideView.getParent() instanceof ViewGroup) {
                                                ((ViewGroup) guideView.getParent()).removeView(guideView);
                                                focusSumIfNeeded();
                                            }
                                        }
                                    },
                                    animation.getDuration()
                            );
                        }
                    }
            );
        }

        // mForm is reset so that switchTo sees no old form and onStateChanged fills the new form
        // from mObject, not from a previous form.
        mForm = null;
        MoneyObject.Direction type = (mEvent.type != null ? mEvent.type : mObject.getType());
        // Distinct income and outcome accounts mean the transfer page (2), or the debt page (3)
        // when either account is the profile's debt account. Otherwise the direction's ordinal is
        // used as the position, which relies on Direction's order matching getSubClass for the
        // first pages.
        if ((mObject.incomeAccount != null) && (mObject.outcomeAccount != null) && !mObject.outcomeAccount.equals(mObject.incomeAccount)) {
            if (mObject.incomeAccount.equals(Profile.getDebtAccountId()) || mObject.outcomeAccount.equals(Profile.getDebtAccountId())) {
                switchTo(3);
            } else {
                switchTo(2);
            }
        } else if (type != null) {
            switchTo(type.ordinal());
        } else {
            switchTo(MoneyObject.Direction.outcome.ordinal());
        }
    }

    /**
     * The pager's current position picks the highlighted child, which gets the lim_sel background
     * and red text. The others get lim and the black/red state list. Every child must be a
     * TextView.
     */
    protected void drawTypeSelectorState() {
        ColorStateList csl = ZenUtils.getColorStateList(R.color.state_black_red);
        for (int k = 0; k < mTypeSelector.getChildCount(); k++) {
            TextView transactionTypeItem = (TextView) mTypeSelector.getChildAt(k);
            if (k == mFormView.getCurrentItem()) {
                transactionTypeItem.setBackgroundResource(R.drawable.lim_sel);
                transactionTypeItem.setTextColor(ZenUtils.getColor(R.color.red));
            } else {
                transactionTypeItem.setBackgroundResource(R.drawable.lim);
                transactionTypeItem.setTextColor(csl);
            }
        }
    }

    /**
     * Hiding plays the out-animation. Showing first sets the transfer entry (child 2) visible only
     * when the current form has more than one account, then plays the in-animation. Any exception,
     * such as mForm still being null, is reported and not thrown.
     */
    protected void toggleTypeSelector() {
        try {
            if (mTypeSelector.getVisibility() == View.VISIBLE) {
                mTypeSelector.startAnimation(mTypeSelectorOutAnimation);
                mTypeSelector.setVisibility(View.GONE);
            } else {
                if (mForm.accounts.getCount() > 1) {
                    mTypeSelector.getChildAt(2).setVisibility(View.VISIBLE);
                } else {
                    mTypeSelector.getChildAt(2).setVisibility(View.GONE);
                }
                mTypeSelector.setVisibility(View.VISIBLE);
                mTypeSelector.startAnimation(mTypeSelectorInAnimation);
            }
        } catch (Exception e) {
            DalreTra.reportException(e);
        }
    }

    protected void focusPayee() {
        // Only payed forms have a payee field, so other forms get no focus.
        if (mForm instanceof PayedTransactionFormFragment) {
            ZenUtils.focusView(((PayedTransactionFormFragment) mForm).payee);
        }
    }

    protected void focusSumIfNeeded() {
        // Only new objects get the sum focused, and only once the guide is out of the way.
        if (mObject.isInserted() && mGuideShown) focusSum();
    }

    /**
     * Does nothing when the pager is already on the position. Otherwise it closes the old form,
     * binds the object to the new one, moves the pager without animation, carries the values over,
     * redraws the selector, and opens the new form. On the first binding, when there is no old
     * form, onOpen is left to onStart.
     */
    protected void switchTo(int position) {
        int current = mFormView.getCurrentItem();
        if (current != position) {
            TransactionFormFragment oldFragment = mForm;
            if (oldFragment != null) oldFragment.onClose();
            mForm = mFormAdapter.getItem(position);
            mForm.setObject(mObject);
            mFormView.setCurrentItem(position, false);

            // перенос данных и прочих установок между окнами
            onStateChanged(oldFragment, current, position);

            drawTypeSelectorState();

            if (oldFragment != null) mForm.onOpen();
        }
    }

    private void focusSum() {
        // Picks the amount field of the form type: sum for simple and debt forms, and the outgoing
        // amount for transfers. Other form types get no focus.
        if (mForm instanceof SimpleTransactionFormFragment) {
            ((SimpleTransactionFormFragment) mForm).sum.requestFocus();
        } else if (mForm instanceof TransferTransactionFormFragment) {
            ((TransferTransactionFormFragment) mForm).outcome.requestFocus();
        } else if (mForm instanceof DebtTransactionFormFragment) {
            ((DebtTransactionFormFragment) mForm).sum.requestFocus();
        }
    }

    protected int getStateCount() {
        // Must match the cases in getSubClass and the titles in getStateTitle.
        return 4;
    }

    protected int getStateTitle(int state) {
        // Position 0 is outcome, 1 income and 2 transfer. Any other value, including 3, gives
        // debt.
        return state == 0 ? R.string.outcome : (state == 1 ? R.string.income : (state == 2 ? R.string.transfer : R.string.debt));
    }

    /**
     * Updates the title, then collects accounts, sums, payee, tags and type. On the first binding
     * (oldChild null) they come from mObject; on later switches they come from the old form. It
     * then pushes them into the new form according to its kind.
     */
    protected void onStateChanged(final TransactionFormFragment oldChild, int oldState, int newState) {
        if (mTitleLabel != null) {
            mTitleLabel.setText(getStateTitle(newState));
        }

        Account incomeAccount = null;
        String incomeSum = "";
        Account outcomeAccount = null;
        String outcomeSum = "";
        Account mainAccount = null;
        MoneyObject.Direction type = null;
        if (oldChild == null) {
            // From a wizard, the event type is used once and then cleared, and a help view is
            // inflated from the form with a close button that hides it. Outside a wizard the event
            // type is used even if null. Otherwise the object's own type is used.
            if ((mEvent.type != null) && mEvent.comeFromWizard) {
                type = mEvent.type;
                mEvent.type = null;
                ViewStub helpViewStub = (ViewStub) mForm.view.findViewById(R.id.edit_help);
                final View helpView = helpViewStub.inflate();
                helpView.findViewById(R.id.close_button).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                helpView.setVisibility(View.GONE);
                            }
                        }
                );
            } else if (!mEvent.comeFromWizard) {
                type = mEvent.type;
            } else {
                type = mObject.getType();
            }

            incomeAccount = (mObject.incomeAccount == null ? null : Profile.getAccount(mObject.incomeAccount));
            // A null or zero amount becomes an empty string, so the form shows an empty field and
            // not 0.
            incomeSum = ((mObject.income == null) || (mObject.income.signum() == 0) ? "" : ZenUtils.getFormattedSum(mObject.income, null, false));
            outcomeAccount = (mObject.outcomeAccount == null ? null : Profile.getAccount(mObject.outcomeAccount));
            outcomeSum = ((mObject.outcome == null) || (mObject.outcome.signum() == 0) ? "" : ZenUtils.getFormattedSum(mObject.outcome, null, false));
            mPayee = ((mObject.payee == null) || (mObject.payee.length() == 0) ? null : mObject.payee);
            // Looks up the merchant object for the stored merchant id.
            mMerchant = ObjectTable.getObject(Merchant.class, mObject.merchant);

            if (mObject.tag != null) {
                for (String uid : mObject.tag) {
                    mSelectedCategories.add(uid);
                }
            }

            // Both dates go through getDayWithOffset with offset 0 before comparing. For today's
            // date, a "yesterday" hint is shown that, when applied, sets the date one day back.
            // Other dates hide the hint.
            Date currentDate = ZenDate.getDayWithOffset(new Date(), 0);
            final Date date = ZenDate.getDayWithOffset(mObject.date, 0);
            if (currentDate.equals(date)) {
                final Date yesterday = ZenDate.getDayWithOffset(currentDate, -1);
                mForm.dateLine.hintLabel.setText(R.string.yesterday);
                mForm.dateLine.setHintLabelVisible(true, false);
                mForm.dateLine.setOnHintAppliedListener(new Runnable() {
                    @Override
                    public void run() {
                        mForm.date.setDate(yesterday);
                    }
                });
            } else {
                mForm.dateLine.setHintLabelVisible(false, false);
            }
            mForm.date.setDate(date);
            mForm.dateLine.textLabel.setText(ZenDate.format(date));
            mForm.comment.setText((mObject.comment == null || mObject.comment.length() == 0 ? null : mObject.comment));
            // The repeat section is shown only for new objects, except MoneyOperations whose state
            // is "inserted".
            mForm.repeatContainer.setVisibility(
                    mObject.isInserted() && (!(mObject instanceof MoneyOperation) || !"inserted".equals(((MoneyOperation) mObject).state))
                            ? View.VISIBLE
                            : View.GONE
            );
            // Checked only when the reminder has an interval, so mReminder is non-null whenever
            // the options block below runs.
            mForm.repeatCheckBox.setChecked((mReminder != null) && (mReminder.interval != null));
            mForm.repeatOptionsContainer.setVisibility(mForm.repeatCheckBox.isChecked() ? View.VISIBLE : View.GONE);
            if (mForm.repeatOptionsContainer.getVisibility() == View.VISIBLE) {
                // The weekday picker is shown for weekly reminders, with each child i selected
                // when the points contain i.
                mForm.weekdayPicker.setVisibility(((mReminder.interval != null) && mReminder.interval.equals("week")) ? View.VISIBLE : View.GONE);
                mForm.weekdaySeparator.setVisibility(mForm.weekdayPicker.getVisibility());
                if (mForm.weekdayPicker.getVisibility() == View.VISIBLE) {
                    for (int i = 0; i < mForm.weekdayPicker.getChildCount(); i++) {
                        mForm.weekdayPicker.getChildAt(i).setSelected(mReminder.points.contains((long) i));
                    }
                }
                mForm.setStep(mReminder.step.intValue(), mReminder.interval);
                try {
                    // Looks up the frequency child by the id name "<interval>_picker" and selects
                    // only the matching child. A failed lookup is ignored and leaves the selection
                    // unchanged.
                    int resourceId = ZenUtils.getResourceId(R.id.class, mReminder.interval + "_picker");
                    for (int i = 0; i < mForm.frequencyPicker.getChildCount(); i++) {
                        View picker = mForm.frequencyPicker.getChildAt(i);
                        picker.setSelected(picker.getId() == resourceId);
                    }
                } catch (Exception ignored) {
                }
            }

            // Unless a weekly reminder's days are already shown, a one-shot listener selects the
            // weekday of the form's current date when the weekday picker opens, then removes
            // itself.
            if (mForm.weekdayPicker.getVisibility() == View.GONE || mReminder == null || mReminder.interval == null || !mReminder.interval.equals("week")) {
                mForm.setOnWeekdayPickerOpenedListener(new Runnable() {
                    @Override
                    public void run() {
                        int dayOfWeek = ZenDate.getDayOfWeek(mForm.date.getDate().getTime());
                        for (int i = 0; i < mForm.weekdayPicker.getChildCount(); i++) {
                            mForm.weekdayPicker.getChildAt(i).setSelected(i == dayOfWeek);
                        }
                        mForm.setOnWeekdayPickerOpenedListener(null);
                    }
                });
            }


        } else {
            // Carries tags, payee and merchant from the old form when it has them. It copies the
            // date line, comment and all repeat settings, and copies the frequency and weekday
            // selections child by child.
            if (oldChild instanceof SimpleTransactionFormFragment) {
                mSelectedCategories.clear();
                mSelectedCategories.addAll(((SimpleTransactionFormFragment) oldChild).getSelectedTags());
            }

            if (oldChild instanceof PayedTransactionFormFragment) {
                mMerchant = ((PayedTransactionFormFragment)oldChild).merchant;
                mPayee = ((PayedTransactionFormFragment)oldChild).payee.getText().toString();
            }

            mForm.date.setDate(oldChild.date.getDate());
            mForm.dateLine.setOnHintAppliedListener(oldChild.dateLine.getOnHintAppliedListener());
            mForm.dateLine.setHintLabelVisible(oldChild.dateLine.isHintLabelVisible(), false);
            mForm.dateLine.hintLabel.setText(oldChild.dateLine.hintLabel.getText());
            mForm.dateLine.textLabel.setText(oldChild.dateLine.textLabel.getText());
            mForm.comment.setText(oldChild.comment.getText());

            mForm.repeatCheckBox.setChecked(oldChild.repeatCheckBox.isChecked());
            mForm.repeatContainer.setVisibility(oldChild.repeatContainer.getVisibility());
            mForm.repeatOptionsContainer.setVisibility(oldChild.repeatOptionsContainer.getVisibility());
            mForm.stepInput.setTag(R.id.step_input, oldChild.stepInput.getTag(R.id.step_input));
            mForm.stepInput.setText(oldChild.stepInput.getText());
            mForm.stepLabel.setText(oldChild.stepLabel.getText());
            mForm.stepTitleLabel.setText(oldChild.stepTitleLabel.getText());

            mForm.setOnWeekdayPickerOpenedListener(oldChild.getOnWeekdayPickerOpenedListener());
            mForm.weekdayPicker.setVisibility(oldChild.weekdayPicker.getVisibility());
            mForm.weekdaySeparator.setVisibility(oldChild.weekdaySeparator.getVisibility());
            mergePickers(oldChild.frequencyPicker, mForm.frequencyPicker);
            mergePickers(oldChild.weekdayPicker, mForm.weekdayPicker);

            // A payed old form's sum and account go to the income side for income or debt, and to
            // the outcome side otherwise. Its transfer account becomes mainAccount. Any other old
            // form is cast to a transfer form and gives both sides.
            if (oldChild instanceof PayedTransactionFormFragment) {
                PayedTransactionFormFragment oldForm = (PayedTransactionFormFragment) oldChild;
                type = oldForm.getDirection();
                if ((type == MoneyObject.Direction.income) || (type == MoneyObject.Direction.debt)) {
                    incomeSum = oldForm.sum.getText().toString();
                    incomeAccount = oldForm.account.getSelectedItem();
                    mainAccount = oldForm.getTransferAccount();
                } else {
                    outcomeSum = oldForm.sum.getText().toString();
                    outcomeAccount = oldForm.account.getSelectedItem();
                    mainAccount = oldForm.getTransferAccount();
                }
            } else {
                TransferTransactionFormFragment oldForm = (TransferTransactionFormFragment) oldChild;
                incomeSum = oldForm.income.getText().toString();
                incomeAccount = oldForm.incomeAccount.getSelectedItem();
                outcomeSum = oldForm.outcome.getText().toString();
                outcomeAccount = oldForm.outcomeAccount.getSelectedItem();
            }
        }

        // Income and debt forms prefer the income sum and account and fall back to the outcome
        // ones, while the other payed forms do the reverse. Example: leaving a transfer with
        // outcome "100" and an empty income for the income page puts "100" into sum.
        if (mForm instanceof PayedTransactionFormFragment) {
            final PayedTransactionFormFragment newForm = (PayedTransactionFormFragment) mForm;
            if ((newForm.getDirection() == MoneyObject.Direction.income) || (newForm.getDirection() == MoneyObject.Direction.debt)) {
                newForm.sum.setText(incomeSum.length() > 0 ? incomeSum : outcomeSum);
                newForm.account.setSelection(newForm.accounts.getPosition(incomeAccount == null ? outcomeAccount : incomeAccount));
            } else {
                newForm.sum.setText(outcomeSum.length() > 0 ? outcomeSum : incomeSum);
                newForm.account.setSelection(newForm.accounts.getPosition(outcomeAccount == null ? incomeAccount : outcomeAccount));
            }

            newForm.payee.setText(mPayee);
            newForm.merchant = mMerchant;

            if (mForm instanceof SimpleTransactionFormFragment) {
                final SimpleTransactionFormFragment simpleForm = (SimpleTransactionFormFragment) mForm;
                simpleForm.setSelectedTags(mSelectedCategories);
                // The add-tag button first runs the subscription check. When no purchase is
                // needed, or a purchase completes, it opens the tag editor.
                simpleForm.setOnAddTagClickListener(new Runnable() {
                    @Override
                    public void run() {

                        final Runnable onPurchaseComplete = new Runnable() {
                            @Override
                            public void run() {
                                EditTagFragment.EditEvent eventEdit = new EditTagFragment.EditEvent();
                                MoneyObject.Direction direction = newForm.getDirection();

                                eventEdit.object = new Tag();
                                // The new tag is shown for income when the form's direction is
                                // income or debt, and for outcome otherwise.
                                eventEdit.object.showIncome = (direction == MoneyObject.Direction.income) || (direction == MoneyObject.Direction.debt);
                                eventEdit.object.showOutcome = !eventEdit.object.showIncome;
                                //noinspection unchecked
                                eventEdit.delegate = new OnObjectChangedListener<Tag>() {
                                    @Override
                                    public void onObjectSaved(final Tag object) {
                                        // The saved tag id is added to the selection in an
                                        // on-start listener, so the form is updated once this
                                        // fragment starts again after the editor activity.
                                        addOnStartListener(new Runnable() {
                                            @Override
                                            public void run() {
                                                mSelectedCategories.add(object.id);
                                                simpleForm.setSelectedTags(mSelectedCategories);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onObjectDeleted(Tag object) {
                                    }
                                };
                                getLastActivity().startActivityForResult(EditActivity.getIntent(getLastActivity(), eventEdit), EditActivity.REQUEST_CODE);
                            }
                        };

                        SubscriptionFragment subscriptionFragment = new SubscriptionFragment();
                        subscriptionFragment.showInFragmentIfNeeded(EditTransactionFragment.this, true, true, new SubscriptionFragment.OnSubscriptionPurchaseListener() {
                            @Override
                            public void onSubscriptionPurchaseNeed(boolean needPurchase) {
                                if (!needPurchase) {
                                    onPurchaseComplete.run();
                                }
                            }

                            @Override
                            public void onSubscriptionPurchaseComplete(Long paidTill) {
                                onPurchaseComplete.run();
                            }
                        });
                    }
                });
            }
        } else {
            // The transfer accounts come from the old income and outcome sides, falling back to
            // mainAccount. When the type is not transfer and both instrument labels read the same,
            // one amount fills both fields, taken from the income side for income or debt and from
            // the outcome side otherwise. Example: an outcome sum "250" in one instrument gives
            // "250" in both fields.
            TransferTransactionFormFragment newForm = (TransferTransactionFormFragment) mForm;
            newForm.incomeAccount.setSelection(newForm.accounts.getPosition(incomeAccount == null ? mainAccount : incomeAccount));
            newForm.outcomeAccount.setSelection(newForm.accounts.getPosition(outcomeAccount == null ? mainAccount : outcomeAccount));
            if ((type != MoneyObject.Direction.transfer) && newForm.incomeInstrument.getText().toString().equals(newForm.outcomeInstrument.getText().toString())) {
                if ((type == MoneyObject.Direction.income) || (type == MoneyObject.Direction.debt)) {
                    newForm.income.setText(incomeSum);
                    newForm.outcome.setText(incomeSum);
                } else {
                    newForm.income.setText(outcomeSum);
                    newForm.outcome.setText(outcomeSum);
                }
            } else {
                newForm.income.setText(incomeSum);
                newForm.outcome.setText(outcomeSum);
            }
        }
    }

    /**
     * Maps a position to its form class for the reflective construction in onCreate. Positions
     * outside 0..3 give null.
     */
    public Class<? extends TransactionFormFragment> getSubClass(int position) {
        switch (position) {
            case 0:
                return OutcomeTransactionFormFragment.class;
            case 1:
                return IncomeTransactionFormFragment.class;
            case 2:
                return TransferTransactionFormFragment.class;
            case 3:
                return DebtTransactionFormFragment.class;
            default:
                return null;
        }
    }

    /**
     * Copies the selected state child by child at the same index. Both views must be ViewGroups,
     * and the target needs at least as many children as the source.
     */
    private void mergePickers(View fromView, View toView) {
        ViewGroup from = (ViewGroup) fromView;
        ViewGroup to = (ViewGroup) toView;
        for (int i = 0; i < from.getChildCount(); i++) {
            to.getChildAt(i).setSelected(from.getChildAt(i).isSelected());
        }
    }
}
