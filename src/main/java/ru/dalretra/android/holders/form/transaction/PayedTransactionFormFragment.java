/*
 * Base form for transactions that carry a sum, an account and a payee, used by subclasses that
 * supply getDirection. Changes to the sum or the selected account call scheduleSuggest, which runs
 * a SuggestBuilder on a background thread and shows the proposed payee and account as hint labels
 * that the user can apply. Touching the payee field opens a merchant picker: a spacer below the
 * form is stretched so the payee line can scroll to the top, and a list shows up to five merchants
 * from the local database that match the typed text. save copies the typed payee, and any merchant
 * that still matches it, into object before the base class saves.
 */
package ru.dalretra.android.holders.form.transaction;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.activities.ToolbarActivity;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.holders.PopupListItemViewHolder;
import ru.dalretra.android.holders.ViewHolder;
import ru.dalretra.android.suggest.SuggestBuilder;
import ru.dalretra.android.support.Cancellable;
import ru.dalretra.android.support.CurrencySetter;
import ru.dalretra.android.support.Processor;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Merchant;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.widget.EditText;
import ru.dalretra.android.widget.KeyboardDetectorRelativeLayout;
import ru.dalretra.android.widget.Spinner;
import ru.dalretra.android.widget.TextView;
import ru.dalretra.android.widget.YScrollView;

public abstract class PayedTransactionFormFragment extends TransactionFormFragment {

    public EditText sum;
    public TextView instrument;
    public LineViewHolder accountLine;
    public Spinner<Account> account;

    public LineViewHolder payeeLine;
    public EditText payee;
    public Merchant merchant;
    protected View mSplitButton;
    /**
     * Last value reported by the sum field's change listener. scheduleSuggest prefers it over
     * parsing the text again; it stays null until the first change.
     */
    protected BigDecimal mSum;

    /**
     * Its layout height also serves as the picker's open flag: above zero means the merchant
     * picker is open. It is set to the screen height so the scroll view has room to bring the
     * payee line to the top.
     */
    private View mBottomSpaceView;
    /**
     * Inflated on first need and then set to null, so a null stub means the suggest views already
     * exist.
     */
    private ViewStub mPayeeSuggestStub;
    private View mPayeeSuggestView;
    private KeyboardDetectorRelativeLayout.KeyboardStateChangedListener mKeyboardStateChangedListener;
    private BaseAdapter mPayeeSuggestAdapter;
    /**
     * Rows shown by mPayeeSuggestAdapter; null gives an empty list.
     */
    private ArrayList<Merchant> mPayeeSuggest;
    /**
     * Shown instead of a query result when the payee text is empty.
     */
    private ArrayList<Merchant> mDefaultPayeeSuggest;
    /**
     * Only the latest merchant query is kept; starting a new one cancels the old one.
     */
    private AsyncTask<String, Void, ArrayList<Merchant>> mPayeeSuggestTask;
    private ListView mPayeeSuggestListView;
    /**
     * Filled asynchronously by suggestTransferAccount; null while a lookup is pending or when none
     * was found.
     */
    private Account mTransferAccount;
    /**
     * Reused while the form's date stays the same and rebuilt when it changes.
     */
    private SuggestBuilder mSuggestBuilder;
    /**
     * Newest pending or running suggest request, or null when idle. It is volatile because the
     * cancellation check reads it from the background thread.
     */
    private volatile Runnable mSuggestTask;

    /**
     * May return null while a lookup for the current account is still running.
     */
    @Nullable
    public Account getTransferAccount() {
        return mTransferAccount;
    }

    @Override
    public MoneyObject save() {
        // Closes the picker first, so the suggest list and spacer do not outlive the save.
        setShowMerchantPicker(false, true);
        object.payee = payee.getText().toString().trim();
        if (object.payee.length() == 0)
            object.payee = null;
        // The merchant is kept only while the payee text still equals its title, ignoring case and
        // surrounding spaces. For example, merchant "Cafe" with payee "cafe " is kept and the
        // payee is stored as "Cafe"; with "Cafe 2" the merchant is dropped and "Cafe 2" is saved
        // as free text.
        if (object.payee == null || (merchant != null && !object.payee.equalsIgnoreCase(merchant.title.trim())))
            merchant = null;
        // A merchant without an id is not linked, and the typed text stays as the payee.
        if (merchant != null && merchant.id != null) {
            object.merchant = merchant.id;
            object.payee = merchant.title;
        } else {
            object.merchant = null;
        }
        return super.save();
    }

    /**
     * Lists every account that object already references, even one that the filter would hide,
     * except the debt account. It picks the income account for income or debt and the outcome
     * account for outcome or lend, then starts the transfer lookup for the account it picked.
     */
    @Override
    public void update() {
        HashSet<String> included = new HashSet<>();
        Account account = null;
        if (object.incomeAccount != null && !object.incomeAccount.equals(Profile.getDebtAccountId())) {
            included.add(object.incomeAccount);
            if (getDirection() == MoneyObject.Direction.income || getDirection() == MoneyObject.Direction.debt)
                account = Profile.getAccount(object.incomeAccount);
        }
        if (object.outcomeAccount != null && !object.outcomeAccount.equals(Profile.getDebtAccountId())) {
            included.add(object.outcomeAccount);
            if (getDirection() == MoneyObject.Direction.outcome || getDirection() == MoneyObject.Direction.lend)
                account = Profile.getAccount(object.outcomeAccount);
        }
        accounts = getAccountsAdapter(included, false);
        this.account.setAdapter(accounts);
        if (account != null)
            suggestTransferAccount(account);
    }

    @Override
    public void onOpen() {
        // Registers with the current activity only when that activity is a ToolbarActivity. It
        // relies on fillFields having already created the listener.
        super.onOpen();
        if (DalreTra.getCurrentActivity() instanceof ToolbarActivity)
            ((ToolbarActivity) DalreTra.getCurrentActivity()).addKeyboardStateChangedListener(mKeyboardStateChangedListener);
        // Closes the picker without animation, so the form opens in its resting layout.
        setShowMerchantPicker(false, false);
    }

    @Override
    public void onClose() {
        super.onClose();
        // Removes the same listener instance that onOpen added.
        if (DalreTra.getCurrentActivity() instanceof ToolbarActivity)
            ((ToolbarActivity) DalreTra.getCurrentActivity()).removeKeyboardStateChangedListener(mKeyboardStateChangedListener);
    }

    @Override
    protected void fillFields() {
        super.fillFields();

        mSplitButton = view.findViewById(R.id.split_button);
        mBottomSpaceView = view.findViewById(R.id.space_view);
        mPayeeSuggestStub = (ViewStub) view.findViewById(R.id.payee_suggest_stub);
        // Rows come from mPayeeSuggest. getItem and getItemId are placeholders, and the item click
        // handler reads mPayeeSuggest by position.
        mPayeeSuggestAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mPayeeSuggest != null ? mPayeeSuggest.size() : 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                PopupListItemViewHolder holder = ViewHolder.getViewHolder(PopupListItemViewHolder.class, convertView, parent, new Processor<PopupListItemViewHolder>() {
                    @Override
                    public void onNext(PopupListItemViewHolder holder) {
                        holder.view.setBackgroundResource(R.drawable.state_transparent);
                        holder.textLabel.setTextSize(16);
                        holder.textLabel.setPadding(ZenUtils.applyDimension(50), holder.textLabel.getPaddingTop(), holder.textLabel.getPaddingRight(), holder.textLabel.getPaddingBottom());
                        holder.textLabel.setTextColor(ZenUtils.getColor(R.color.white));
                    }
                });
                holder.textLabel.setText(mPayeeSuggest.get(position).title);
                return holder.view;
            }
        };
        sum = (EditText) view.findViewById(R.id.sum);
        sum.setOnSumChangedListener(new EditText.OnSumChangedListener() {
            @Override
            public void onSumChanged(BigDecimal oldSum, BigDecimal newSum) {
                PayedTransactionFormFragment.this.mSum = newSum;
                PayedTransactionFormFragment.this.onSumChanged(oldSum);
            }
        });

        instrument = (TextView) view.findViewById(R.id.instrument);

        accountLine = new LineViewHolder();
        accountLine.setView(view.findViewById(R.id.account_line));
        // The line's text label is the account spinner itself.
        account = (Spinner<Account>) accountLine.textLabel;
        account.setEventListener(new CurrencySetter(instrument, new Spinner.EventListener<Account>() {
            @Override
            public void onItemSelected(Spinner<Account> view, int index) {
                scheduleSuggest(null);
                suggestTransferAccount(view.getSelectedItem());
            }

            @Override
            public void onClick(View view) {
            }
        }));

        payeeLine = new LineViewHolder();
        payeeLine.setView(view.findViewById(R.id.payee_line));
        payeeLine.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setShowMerchantPicker(false, true);
            }
        });

        payee = (EditText) payeeLine.textLabel;
        payee.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Reacts only on finger release. It returns true, and so consumes the touch, only
                // when the picker actually opened; a tap on an already open picker reaches the
                // field as usual.
                return motionEvent.getAction() == MotionEvent.ACTION_UP && setShowMerchantPicker(true, true);
            }
        });
        payee.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                // The Enter key or the Done action closes the picker. Returning false leaves the
                // field's default editor handling in place.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)
                    setShowMerchantPicker(false, true);
                return false;
            }
        });
        payee.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reruns the merchant query, even while the picker is closed.
                suggestMerchant(s == null ? null : s.toString());
            }
        });

        mKeyboardStateChangedListener = new KeyboardDetectorRelativeLayout.KeyboardStateChangedListener() {
            @Override
            public void onKeyboardShown(int keyboardHeight) {
                // While the picker is open, shrinks the list to the space between the payee line
                // and the keyboard. For example, a 1200 px fragment, a 100 px payee line and a 500
                // px keyboard give a 600 px list.
                if (mBottomSpaceView.getLayoutParams().height > 0) {
                    mPayeeSuggestListView.getLayoutParams().height = view.getHeight() - payeeLine.view.getHeight() - keyboardHeight;
                    mPayeeSuggestListView.requestLayout();
                }
            }

            @Override
            public void onKeyboardHidden() {
                setShowMerchantPicker(false, true);
            }
        };
    }

    /**
     * Returns true only when the requested state differs from the current one; otherwise it does
     * nothing beyond hiding the custom keyboard when opening. Opening runs the merchant query for
     * the current text and stretches the spacer. The rest is posted so that layout with the new
     * spacer height is finished before the payee position is measured.
     */
    public boolean setShowMerchantPicker(final boolean show, final boolean animated) {
        boolean result = false;
        if (show)
            ZenUtils.hideCustomKeyboard();
        // Relational operators bind tighter than equality, so this reads show != (height > 0). For
        // example, show = true with height 0 goes on, while show = true with an open picker stops
        // here.
        if (show != mBottomSpaceView.getLayoutParams().height > 0) {
            if (show) {
                suggestMerchant(payee.getText().toString());
                mBottomSpaceView.getLayoutParams().height = context.getResources().getDisplayMetrics().heightPixels;
                mBottomSpaceView.requestLayout();
            }
            mBottomSpaceView.post(new Runnable() {
                @Override
                public void run() {
                    final YScrollView scrollView = (YScrollView) view;
                    // When opening, the target comes from ZenUtils.convertPoint for payee relative
                    // to the scroll view, and its y value is used. When closing, the target is (0,
                    // 0), which scrolls back to the top.
                    final int[] targetPoint = show ? ZenUtils.convertPoint(null, payee, scrollView) : new int[2];
                    Animation.AnimationListener listener = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Final state for both paths: scroll to the target, then lock
                            // scrolling while the picker is open so the list keeps its place.
                            scrollView.scrollTo(0, targetPoint[1]);
                            scrollView.setScrollingEnabled(!show);
                            if (show) {
                                inflatePayeeSuggestViewsIfNeeded();
                                ZenUtils.focusView(payee);
                            } else {
                                hideSoftKeyboard();
                                mBottomSpaceView.getLayoutParams().height = 0;
                                mBottomSpaceView.requestLayout();
                                if (mPayeeSuggestView != null)
                                    mPayeeSuggestView.setVisibility(View.GONE);
                                mPayeeSuggest = null;
                                mPayeeSuggestAdapter.notifyDataSetChanged();
                                // Undoes any shrink applied by onKeyboardShown, so the next open
                                // starts with a full-height list.
                                mPayeeSuggestListView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                                mPayeeSuggestListView.requestLayout();
                            }
                            if (show) {
                                // The OK button is active only while the picker is open. A visible
                                // suggestion hint is hidden so it does not sit over the typed
                                // text.
                                payeeLine.mEnableOkButton = true;
                                if (payeeLine.isHintLabelVisible())
                                    payeeLine.setHintLabelVisible(false, true);
                                payeeLine.setOkButtonVisible(true, true);
                            } else {
                                payeeLine.mEnableOkButton = false;
                                payeeLine.setOkButtonVisible(false, false);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    };
                    // The animated path fades the suggest list and scrolls smoothly to the target,
                    // then the listener finishes the work. The plain path calls the listener at
                    // once; the listener does not read its argument, so null is accepted.
                    if (animated) {
                        inflatePayeeSuggestViewsIfNeeded();
                        AlphaAnimation alphaAnimation = new AlphaAnimation(!show ? 1 : 0, !show ? 0 : 1);
                        alphaAnimation.setDuration(ANIMATION_DURATION);
                        alphaAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
                        mPayeeSuggestView.setVisibility(show ? View.VISIBLE : View.GONE);
                        mPayeeSuggestView.startAnimation(alphaAnimation);
                        Animation animation = new Animation() {
                            // Captured when the animation is created, which is the scroll position
                            // at its start.
                            private final int mY = scrollView.getScrollY();

                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                // Linear step between start and target. For example, start 0,
                                // target 300 and interpolated time 0.5 give y = 150.
                                int y = (int) (mY + (targetPoint[1] - mY) * interpolatedTime);
                                scrollView.scrollTo(0, y);
                            }
                        };
                        animation.setDuration(ANIMATION_DURATION);
                        animation.setInterpolator(ANIMATION_INTERPOLATOR);
                        animation.setAnimationListener(listener);
                        scrollView.startAnimation(animation);
                    } else {
                        listener.onAnimationEnd(null);
                    }
                }
            });
            result = true;
        }
        return result;
    }

    /**
     * Hook called after each sum change; by default it reruns the suggestions.
     */
    protected void onSumChanged(BigDecimal oldSum) {
        scheduleSuggest(null);
    }

    @NonNull
    protected SuggestBuilder.Data createSuggestParams(@Nullable SuggestBuilder.Data params) {
        if (params == null)
            params = new SuggestBuilder.Data();
        params.account = account.getSelectedItem() == null ? null : account.getSelectedItem().id;
        params.merchant = merchant != null ? merchant.id : null;
        return params;
    }

    protected void scheduleSuggest(@Nullable final SuggestBuilder.Data params) {
        BigDecimal sum;
        try {
            // Uses mSum, or else the parsed text; null counts as zero. A lend is negated, so
            // lending 50 is passed as -50. A parse error is caught and gives zero.
            sum = mSum != null ? mSum : ZenUtils.parseExpressionSum(this.sum.getText().toString());
            if (sum == null)
                sum = BigDecimal.ZERO;
            if (getDirection() == MoneyObject.Direction.lend)
                sum = sum.negate();
        } catch (Exception ignored) {
            sum = BigDecimal.ZERO;
        }
        // A zero sum for debt or lend becomes +0.001 or -0.001, so the builder still receives the
        // direction's sign. For example, an empty lend ends up as -0.001.
        if (sum.signum() == 0 && (getDirection() == MoneyObject.Direction.debt || getDirection() == MoneyObject.Direction.lend))
            sum = new BigDecimal(getDirection() == MoneyObject.Direction.debt ? 0.001 : -0.001);
        Long instrument;
        try {
            // With no account selected the access throws, and the user's currency is used instead.
            instrument = account.getSelectedItem().instrument;
        } catch (Exception e) {
            instrument = Profile.getUser().currency;
        }
        scheduleSuggest(sum, instrument, params == null ? createSuggestParams(null) : params);
    }

    protected void scheduleSuggest(final BigDecimal sum, final Long instrument, @NonNull final SuggestBuilder.Data params) {
        final Date date = this.date.getDate().getTime();
        // A changed form date needs a new builder, because the builder is created for one date and
        // direction.
        if (mSuggestBuilder == null || !mSuggestBuilder.getDate().equals(date))
            mSuggestBuilder = new SuggestBuilder(true, date, getDirection(), null);
        final SuggestBuilder suggestBuilder = mSuggestBuilder;
        // A task already in flight starts the newest pending one when it finishes
        final boolean runWhenIdle = mSuggestTask == null;
        // At most one request runs at a time. A newer request only replaces mSuggestTask, and the
        // running one starts it when it finishes. For example, with A running and then B and C
        // scheduled, B is replaced by C and never runs; when A ends, its result is dropped and C
        // starts.
        mSuggestTask = new Runnable() {
            private boolean mStarted = false;

            @Override
            public void run() {
                // Guards against a second start, since the same Runnable can be run both here and
                // from a finishing predecessor.
                if (!mStarted) {
                    mStarted = true;
                    final Runnable self = this;
                    DalreTra.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            final SuggestBuilder.Data result = suggestBuilder.suggest(sum, instrument, params, new Cancellable() {
                                @Override
                                public boolean isCancelled() {
                                    // Reports cancellation once a newer request has replaced this
                                    // one, so the builder can stop early.
                                    return mSuggestTask != self;
                                }
                            });
                            DalreTra.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Clears the slot only if no newer request took it meanwhile.
                                    if (mSuggestTask == self)
                                        mSuggestTask = null;
                                    // A result is applied only when nothing newer is pending, so
                                    // stale proposals are never shown.
                                    if (result != null && mSuggestTask == null) {
                                        onSuggestResult(params, result);
                                    }
                                    // Starts the newest pending request; its mStarted flag keeps
                                    // this from running it twice.
                                    if (mSuggestTask != null)
                                        mSuggestTask.run();
                                }
                            });
                        }
                    });
                }
            }
        };
        if (runWhenIdle)
            mSuggestTask.run();
    }

    protected void onSuggestResult(final SuggestBuilder.Data params, final SuggestBuilder.Data result) {
        // The payee is proposed only while the field is empty. Applying the hint links a merchant
        // only if the result carried a merchant id.
        if (payee.getText().toString().trim().length() == 0 && result.payee != null) {
            payeeLine.hintLabel.setText(result.payee);
            payeeLine.setHintLabelVisible(true, true);
            payeeLine.setOnHintAppliedListener(new Runnable() {
                @Override
                public void run() {
                    if (result.merchant != null) {
                        merchant = new Merchant();
                        merchant.id = result.merchant;
                        merchant.title = result.payee;
                    }
                }
            });
        } else {
            payeeLine.setHintLabelVisible(false, true);
        }

        Account oldAccount = account.getSelectedItem();
        final Account newAccount = result.account == null ? null : Profile.getAccount(result.account);
        // The account is proposed only when it differs from the selected one. Applying the hint
        // selects it through the adapter's getPosition.
        if (newAccount != null && (oldAccount == null || !newAccount.id.equals(oldAccount.id))) {
            accountLine.hintLabel.setText(newAccount.title);
            accountLine.setHintLabelVisible(true, true);
            accountLine.setOnHintAppliedListener(new Runnable() {
                @Override
                public void run() {
                    account.setSelection(accounts.getPosition(newAccount));
                }
            });
        } else {
            accountLine.setHintLabelVisible(false, true);
        }
    }

    /**
     * income is true for outcome and lend, so the lookup asks for the counterpart on the receiving
     * side. A null result clears mTransferAccount, and the field is written only on the main
     * thread. The single background thread answers lookups in order, so the latest one is applied
     * last.
     */
    protected void suggestTransferAccount(final Account account) {
        // A null account does nothing and leaves the previous transfer account in place.
        if (account != null) {
            final boolean income = getDirection() == MoneyObject.Direction.outcome || getDirection() == MoneyObject.Direction.lend;
            // Cleared at once, so getTransferAccount does not return the previous account's
            // counterpart while the new lookup runs.
            mTransferAccount = null;
            DalreTra.runInBackground(new Runnable() {
                @Override
                public void run() {
                    final Account transferAccount = Account.getTransferAccount(account.id, income, null, null);
                    DalreTra.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mTransferAccount = transferAccount;
                        }
                    });
                }
            });
        }
    }

    /**
     * Normalises the text with getSqlLowerTitle and cancels any running query. Empty text shows
     * the default list at once; other text starts a query that matches lowerTitle anywhere, passed
     * as a bound parameter, ordered by title and limited to five rows.
     */
    private void suggestMerchant(String payee) {
        final String sqlLowerTitle = ZenUtils.getSqlLowerTitle(payee);
        if (mPayeeSuggestTask != null) {
            mPayeeSuggestTask.cancel(true);
            mPayeeSuggestTask = null;
        }
        if (sqlLowerTitle.length() == 0) {
            mPayeeSuggest = mDefaultPayeeSuggest;
            mPayeeSuggestAdapter.notifyDataSetChanged();
        } else {
            mPayeeSuggestTask = new AsyncTask<String, Void, ArrayList<Merchant>>() {
                @Override
                protected ArrayList<Merchant> doInBackground(String... params) {
                    ArrayList<Merchant> merchants = new ArrayList<>();
                    Cursor cursor = null;
                    try {
                        cursor = WorkWithDataBase.getDb().rawQuery(
                                "SELECT * FROM merchant WHERE lowerTitle LIKE '%' || ? || '%' ORDER BY title ASC LIMIT 5",
                                new String[]{params[0]});
                        // Stops reading rows once cancelled. On an error the exception is reported
                        // and the rows read so far are returned; the cursor is closed in every
                        // case.
                        while (cursor.moveToNext() && !isCancelled()) {
                            Merchant merchant = new Merchant();
                            merchant.fromCursor(cursor);
                            merchants.add(merchant);
                        }
                    } catch (Exception e) {
                        DalreTra.reportException(e);
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                    return merchants;
                }

                @Override
                protected void onPostExecute(ArrayList<Merchant> merchants) {
                    // A cancelled, stale query never overwrites the rows of a newer one.
                    if (!isCancelled()) {
                        mPayeeSuggest = merchants;
                        mPayeeSuggestAdapter.notifyDataSetChanged();
                    }
                }
            };
            ZenUtils.execute(mPayeeSuggestTask, sqlLowerTitle);
        }
    }

    /**
     * The list is stored by reference and takes effect on the next query with empty text.
     */
    public void setDefaultPayeeSuggest(ArrayList<Merchant> payees) {
        mDefaultPayeeSuggest = payees;
    }

    /**
     * Runs its body once. The stub is sized to the fragment height minus the payee line, so the
     * list fills the area below it.
     */
    private void inflatePayeeSuggestViewsIfNeeded() {
        if (mPayeeSuggestStub != null) {
            mPayeeSuggestStub.getLayoutParams().height = view.getHeight() - payeeLine.view.getHeight();
            mPayeeSuggestView = mPayeeSuggestStub.inflate();
            mPayeeSuggestListView = (ListView) view.findViewById(R.id.list_view);
            mPayeeSuggestListView.setBackgroundResource(0);
            mPayeeSuggestListView.setAdapter(mPayeeSuggestAdapter);
            mPayeeSuggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // setText fires the text watcher and starts a new query, and closing the
                    // picker then clears the rows.
                    merchant = mPayeeSuggest.get(position);
                    payee.setText(merchant.title);
                    payeeLine.setHintLabelVisible(false, true);
                    setShowMerchantPicker(false, true);
                }
            });
            mPayeeSuggestStub = null;
        }
    }

    public abstract MoneyObject.Direction getDirection();

    /**
     * An account passes if it is in included, or if it is not archived and has no role, or has the
     * user's lid as its role, or is not hidden while showPrivate is set. Accounts of type "debt"
     * are always left out, even when they are in included. The result is sorted by title, ignoring
     * case.
     */
    public ArrayAdapter<Account> getAccountsAdapter(Set<String> included, final boolean showPrivate) {
        final ArrayList<Account> accounts = new ArrayList<>();
        for (Account account : Profile.accounts.values()) {
            if ((included != null && included.contains(account.id))
                    || ((account.archive == null || !account.archive)
                    && (account.role == null || account.role.equals(Profile.getUser().lid) || (showPrivate && (account.hidden == null || !account.hidden)))))
                if (!account.hasType("debt"))
                    accounts.add(account);
        }
        final Comparator<Account> comparator = new Comparator<Account>() {
            @Override
            public int compare(Account lhs, Account rhs) {
                return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
            }
        };
        Collections.sort(accounts, comparator);
        return new ArrayAdapter<Account>(ZenUtils.getCurrentContext(), R.layout.popup_list_item_with_image, accounts) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = ZenUtils.inflateLayout(R.layout.popup_list_item_with_image, parent);
                }
                TextView textLabel = (TextView) convertView.findViewById(R.id.text_label);
                // The selected row is drawn in red and the others in black. A star marks the
                // default account.
                if (account.getSelectedItemPosition() == position) {
                    textLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                } else {
                    textLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                }
                final ImageView favoriteView = (ImageView) convertView.findViewById(R.id.favorite);
                final String defaultAccountId = Profile.getDefaultAccountId();
                if (defaultAccountId != null && defaultAccountId.equals(accounts.get(position).id))
                    favoriteView.setImageResource(R.drawable.outline_star_orange);
                else
                    favoriteView.setImageResource(R.drawable.outline_star_gray);
                // The account id is kept in the tag, so the click handler reads it from the tapped
                // view.
                favoriteView.setTag(getItem(position).id);
                favoriteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the star makes this account the default, shows a toast, selects
                        // the row, and redraws the list, through notifyDataSetChanged on newer
                        // systems or the spinner's own refresh on older ones, before closing the
                        // popup.
                        Profile.setDefaultAccountId((String) view.getTag());
                        Toast.makeText(getContext(),
                                getContext().getString(R.string.default_account_changed, getItem(position).title),
                                Toast.LENGTH_LONG).show();
                        account.setSelection(position);
                        DalreTra.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    notifyDataSetChanged();
                                } else {
                                    account.refreshListViewItems();
                                }
                            }
                        });
                        account.getPopup().dismiss();
                    }
                });
                ((TextView) convertView.findViewById(R.id.text_label)).setText(getItem(position).title);
                return convertView;
            }

            @Override
            public int getPosition(Account item) {
                int position;
                if (item == null) {
                    position = -1;
                } else {
                    try {
                        position = Collections.binarySearch(accounts, item, comparator);
                        if (position < 0 || position >= accounts.size() || !accounts.get(position).id.equals(item.id))
                            position = -1;
                    } catch (Exception ignored) {
                        position = -1;
                    }
                    if (position < 0) {
                        // position is -1 here, so the first increment gives index 0.
                        for (Account account : accounts) {
                            position++;
                            if (account.id.equals(item.id))
                                return position;
                        }
                        position = -1;
                    }
                }
                return position;
            }
        };
    }
}
