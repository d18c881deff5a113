/*
 * Binds a MoneyOperation to a timeline row whose layout depends on the direction given at
 * construction. The constructor decides which views act as income and outcome. Transfers use
 * separate income and outcome labels. Outcome, lend, any and null reuse the shared sum and account
 * labels as outcome. Every other direction uses those labels as income, in green.
 * setMoneyOperation then writes the title, date header, sums, accounts, payee and comment, and
 * calls setTagIcon for the round icon. An exception, or a direction with no branch, switches the
 * row to an invalid-transaction display.
 */
package ru.dalretra.android.holders;

import android.view.View;

import java.math.BigDecimal;

import ru.dalretra.android.R;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.MoneyOperation;
import ru.dalretra.android.tableobjects.ReminderMarker;
import ru.dalretra.android.tableobjects.Tag;
import ru.dalretra.android.widget.ImageView;
import ru.dalretra.android.widget.PieView;
import ru.dalretra.android.widget.TextView;

public class MoneyOperationViewHolder extends ListItemWithHeaderViewHolder {
    private PieView mTagPieView;
    public TextView income;
    public TextView incomeAccount;
    public TextView outcome;
    public TextView outcomeAccount;
    public View payeeContainer;
    public TextView payee;
    public View commentContainer;
    public TextView comment;
    public TextView title;
    public TextView accountBalance;
    /**
     * Fixed at construction. It also chooses the branches in setMoneyOperation and setTagIcon, so
     * it must match the layout that was inflated.
     */
    public MoneyObject.Direction type;
    private ImageView mIcon;
    private TextView mIconText;

    public MoneyOperationViewHolder(View view, MoneyObject.Direction transactionType) {
        super(view);

        type = transactionType;
        commentContainer = view.findViewById(R.id.comment_container);
        comment = (TextView) view.findViewById(R.id.comment_label);

        title = (TextView) view.findViewById(R.id.text_label);

        mIcon = (ImageView) view.findViewById(R.id.image_view);
        mIconText = (TextView) view.findViewById(R.id.icon_text_label);
        accountBalance = (TextView) view.findViewById(R.id.account_balance_label);
        mTagPieView = (PieView) view.findViewById(R.id.pie_view);
        // Running from 0 to 2π draws the pie as a full circle behind the icon.
        mTagPieView.setStartAngle(0);
        mTagPieView.setEndAngle(2 * Math.PI);
        if (transactionType == MoneyObject.Direction.transfer) {
            income = (TextView) view.findViewById(R.id.income_label);
            incomeAccount = (TextView) view.findViewById(R.id.income_account_label);
            outcome = (TextView) view.findViewById(R.id.outcome_label);
            outcomeAccount = (TextView) view.findViewById(R.id.outcome_account_label);
        } else {
            // Null and any are grouped with outcome and lend so that the outcome views are set for
            // them. The error path below uses the same grouping, so it only writes to views that
            // were assigned.
            if (transactionType == null || transactionType == MoneyObject.Direction.outcome || transactionType == MoneyObject.Direction.lend || transactionType == MoneyObject.Direction.any) {
                income = null;
                incomeAccount = null;
                outcome = (TextView) view.findViewById(R.id.sum_label);
                outcomeAccount = (TextView) view.findViewById(R.id.account_label);
            } else {
                income = (TextView) view.findViewById(R.id.sum_label);
                income.setTextColor(ZenUtils.getColor(R.color.green));
                incomeAccount = (TextView) view.findViewById(R.id.account_label);
                outcome = null;
                outcomeAccount = null;
            }
            // Payee views are looked up only for non-transfer rows, so for transfers payee and
            // payeeContainer stay null.
            payeeContainer = view.findViewById(R.id.payee_container);
            payee = (TextView) view.findViewById(R.id.payee_label);
        }
    }

    /**
     * Does nothing when the layout has no balance label, and hides the label when the amount or
     * instrument is missing. The minus string is prefixed only when amount < 0, so zero and
     * positive balances get no prefix.
     */
    public void setAccountBalance(BigDecimal amount, Instrument instrument) {
        if (accountBalance == null)
            return;
        if (amount == null || instrument == null) {
            accountBalance.setVisibility(View.GONE);
            return;
        }
        accountBalance.setText(String.format("%s%s", (amount.compareTo(BigDecimal.ZERO) < 0) ? ZenUtils.getString(R.string.minus) : "", ZenUtils.getFormattedSum(amount, null, instrument)));
        accountBalance.setVisibility(View.VISIBLE);
    }

    public void setMoneyOperation(MoneyOperation operation, String dateString) {
        // Set when the direction has no display branch (any or null) or when binding throws, e.g.
        // when an account lookup yields null and is dereferenced.
        boolean error = false;
        Tag tag = null;
        try {
            // Only income and outcome rows show categories. All resolvable tag titles are joined
            // with ", ", so tags titled A and B give "A, B". Null ids, unknown tags and null
            // titles are skipped, and if none remain the no-category text is used.
            if (type == MoneyObject.Direction.income || type == MoneyObject.Direction.outcome) {
                String titleString = null;
                if (operation.tag != null) {
                    for (String tagId : operation.tag) {
                        Tag currentTag = null;
                        if (tagId != null) {
                            currentTag = Profile.getTag(tagId);
                        }
                        // Keeps the first non-null tag in list order, even though currentTag may
                        // be null on earlier ids. This tag decides the icon.
                        if (tag == null)
                            tag = currentTag;

                        if (currentTag != null) {
                            String tagTitle = currentTag.getTitle();
                            if (tagTitle != null) {
                                if (titleString == null) {
                                    titleString = tagTitle;
                                } else {
                                    titleString = titleString + ", " + tagTitle;
                                }
                            }
                        }
                    }
                }
                if (titleString == null)
                    titleString = ZenUtils.getString(R.string.tag_noCategory);
                title.setText(titleString);
            } else if (type == MoneyObject.Direction.transfer) {
                title.setText(R.string.transfer);
            } else if (type == MoneyObject.Direction.lend) {
                title.setText(R.string.transaction_lend);
            } else if (type == MoneyObject.Direction.debt) {
                title.setText(R.string.transaction_debt);
            }
            // Called before the direction check below, so any and null rows still get an icon.
            // With no tag, setTagIcon shows "?". Reminder markers get the dimmed variant.
            setTagIcon(tag, operation instanceof ReminderMarker);
            if (type != MoneyObject.Direction.any && type != null) {
                // A non-empty date shows the date header and hides the top separator. Otherwise
                // the separator stands in for the header. topSeparator can be absent from the
                // layout.
                if (dateString != null && dateString.length() > 0) {
                    headerLabel.setText(dateString);
                    header.setVisibility(View.VISIBLE);
                    if (topSeparator != null)
                        topSeparator.setVisibility(View.GONE);
                } else {
                    header.setVisibility(View.GONE);
                    if (topSeparator != null)
                        topSeparator.setVisibility(View.VISIBLE);
                }

                // Both accounts are looked up for every direction, but each is read only in the
                // branches that use it. A null there throws and is caught as an error.
                Account ia = Profile.getAccount(operation.incomeAccount);
                Account oa = Profile.getAccount(operation.outcomeAccount);
                if (type == MoneyObject.Direction.transfer) {
                    outcomeAccount.setText(oa.title);
                    incomeAccount.setText(ia.title);

                    String sumString = "";
                    // Equal sums in the same instrument show only the outcome amount, without a
                    // minus. Otherwise both amounts show, e.g. "−100 X" and "+90 Y", with the
                    // outcome prefixed by the minus symbol and the income by "+".
                    if (operation.income.compareTo(operation.outcome) == 0 && operation.getIncomeAccount().instrument.equals(operation.getOutcomeAccount().instrument)) {
                        income.setVisibility(View.GONE);
                    } else {
                        income.setVisibility(View.VISIBLE);
                        sumString += ZenUtils.MINUS_SYMBOL;
                    }
                    sumString += ZenUtils.getFormattedSum(operation.outcome, null, true) + ZenUtils.NBSP + oa.getInstrument().getSymbol();
                    outcome.setText(sumString);

                    sumString = "+" + ZenUtils.getFormattedSum(operation.income, null, true) + ZenUtils.NBSP + ia.getInstrument().getSymbol();
                    income.setText(sumString);
                }
                if (type == MoneyObject.Direction.outcome || type == MoneyObject.Direction.lend) {
                    outcomeAccount.setText(oa.title);
                    outcome.setText(ZenUtils.MINUS_SYMBOL + ZenUtils.getFormattedSum(operation.outcome, null, true) + ZenUtils.NBSP + oa.getInstrument().getSymbol());
                }
                if (type == MoneyObject.Direction.income || type == MoneyObject.Direction.debt) {
                    incomeAccount.setText(ia.title);
                    income.setText("+" + ZenUtils.getFormattedSum(operation.income, null, true) + ZenUtils.NBSP + ia.getInstrument().getSymbol());
                    income.setVisibility(View.VISIBLE);
                }
                // Transfer rows have null payee views, so the payee code must not run for them.
                if (type != MoneyObject.Direction.transfer) {
                    if (operation.payee != null && operation.payee.length() > 0) {
                        payee.setText(operation.payee);
                        payeeContainer.setVisibility(View.VISIBLE);
                    } else
                        payeeContainer.setVisibility(View.GONE);
                }
                // The comment views can be missing from the layout, and then the comment is
                // skipped.
                if (comment != null) {
                    if (operation.comment != null && operation.comment.length() > 0) {
                        comment.setText(operation.comment);
                        commentContainer.setVisibility(View.VISIBLE);
                    } else
                        commentContainer.setVisibility(View.GONE);
                }
            } else {
                error = true;
            }
        } catch (Exception e) {
            error = true;
        }
        // The title becomes the invalid-transaction text and the sums are cleared. The operation
        // id, or "---" when operation is null, goes into an account label. Each direction group
        // mirrors the constructor, so only views that were assigned are touched.
        if (error) {
            title.setText(R.string.timeline_invalidTransaction);
            if (type == null || type == MoneyObject.Direction.outcome || type == MoneyObject.Direction.lend || type == MoneyObject.Direction.any) {
                outcome.setText(null);
                outcomeAccount.setText(operation == null ? "---" : operation.id);
            }
            if (type == MoneyObject.Direction.income || type == MoneyObject.Direction.debt) {
                income.setText(null);
                incomeAccount.setText(operation == null ? "---" : operation.id);
            }
            if (type == MoneyObject.Direction.transfer) {
                outcome.setText(null);
                income.setText(null);
                incomeAccount.setText(null);
                outcomeAccount.setText(operation == null ? "---" : operation.id);
            }
            // Transfers have no payee container, so only other directions hide the payee here.
            if (type != MoneyObject.Direction.transfer) {
                payeeContainer.setVisibility(View.GONE);
            }
            // The comment container can be missing from the layout.
            if (commentContainer != null)
                commentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Lend, debt and transfer rows show a fixed direction icon on a gray outlined ring, with a
     * dimmed image for reminders. Other rows draw from the tag. A tag with a colour, when not a
     * reminder, gives a filled circle in that colour with a white icon. Otherwise the row gets the
     * gray ring with a shadow-coloured icon. The image comes from the tag's icon, then its
     * parent's icon, then its title's first letters.
     */
    private void setTagIcon(Tag tag, boolean reminder) {
        if (MoneyObject.Direction.lend.equals(type) || MoneyObject.Direction.debt.equals(type) || MoneyObject.Direction.transfer.equals(type)) {
            mTagPieView.setColor(ZenUtils.getColor(R.color.separator));
            mTagPieView.setInnerRadius(ZenUtils.applyDimension(1), true, true);
            mIcon.clearColorFilter();
            mIcon.setVisibility(View.VISIBLE);
            mIconText.setVisibility(View.GONE);
            if (MoneyObject.Direction.lend.equals(type)) {
                mIcon.setImageResource(reminder ? R.drawable.outcome_dis_timeline : R.drawable.outcome_timeline);
            } else if (MoneyObject.Direction.debt.equals(type)) {
                mIcon.setImageResource(reminder ? R.drawable.income_dis_timeline : R.drawable.income_timeline);
            } else {
                mIcon.setImageResource(reminder ? R.drawable.transfer_dis_timeline : R.drawable.transfer_timeline);
            }
        } else {
            if (tag != null) {
                Integer iconResourceId = Tag.getIconResourceId(tag.icon);
                Integer parentIconResourceId = null;
                if (tag.getParent() != null && tag.getParent().icon != null) {
                    parentIconResourceId = Tag.getIconResourceId(tag.getParent().icon);
                }
                if (!reminder && tag.color != null) {
                    mTagPieView.setColor(ZenUtils.getColorFromInteger(tag.color));
                    mTagPieView.setInnerRadius(0, false, false);
                    mIcon.setColorFilter(ZenUtils.getColor(R.color.white));
                } else {
                    mTagPieView.setColor(ZenUtils.getColor(R.color.separator));
                    mTagPieView.setInnerRadius(ZenUtils.applyDimension(1), true, true);
                    mIcon.setColorFilter(ZenUtils.getColor(R.color.icon_shadow));
                }
                if (tag.icon != null && iconResourceId != null) {
                    mIcon.setImageResource(iconResourceId);
                    mIcon.setVisibility(View.VISIBLE);
                    mIconText.setVisibility(View.GONE);
                } else if (parentIconResourceId != null) {
                    mIcon.setImageResource(parentIconResourceId);
                    mIcon.setVisibility(View.VISIBLE);
                    mIcon.setVisibility(View.VISIBLE);
                    mIconText.setVisibility(View.GONE);
                } else {
                    // Example: the title "food" gives capitalize("fo"), and a title of one or two
                    // characters is used whole. The text ends up white when the tag has a colour
                    // and black otherwise.
                    mIconText.setText(ZenUtils.capitalize(tag.title.length() > 2 ? tag.title.substring(0, 2) : tag.title));
                    mIconText.setTextColor(ZenUtils.getColor(R.color.black));
                    mIconText.setTextColor(ZenUtils.getColor(tag.color != null ? R.color.white : R.color.black));
                    mIcon.setVisibility(View.GONE);
                    mIconText.setVisibility(View.VISIBLE);
                }
            } else {
                // With no tag, a "?" on the gray ring marks the operation as having no category.
                mTagPieView.setColor(ZenUtils.getColor(R.color.separator));
                mTagPieView.setInnerRadius(ZenUtils.applyDimension(1), true, true);
                mIcon.setVisibility(View.GONE);
                mIconText.setVisibility(View.VISIBLE);
                mIconText.setTextColor(ZenUtils.getColor(R.color.black));
                mIconText.setText("?");
            }
            // This runs last so the gray overrides the icon and text colours set above.
            if (reminder) {
                mIcon.setColorFilter(ZenUtils.getColor(R.color.gray_cc));
                mIconText.setTextColor(ZenUtils.getColor(R.color.gray_cc));
            }
            // The cache is cleared before invalidate so the pie redraws with the new colour and
            // inner radius.
            mTagPieView.clearCache();
            mTagPieView.invalidate();
        }
    }
}
