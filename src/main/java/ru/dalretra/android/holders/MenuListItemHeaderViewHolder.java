/*
 * Fills the side-menu header from the profile user: the login text, a one-letter avatar, and a
 * subscription block whose visibility depends on the days left of paid time. All of this runs in
 * the constructor, so the header shows the user as they were when it was created. The two setters
 * only attach click handlers to the subscribe and info buttons.
 */
package ru.dalretra.android.holders;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import java.util.Date;

import ru.dalretra.android.R;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.User;
import ru.dalretra.android.widget.TextView;

public class MenuListItemHeaderViewHolder extends RecyclerView.ViewHolder {
    private final int DAYS_COUNT_BEFORE_ENDING_SUBSCRIPTION = 7;

    public MenuListItemHeaderViewHolder(View itemView) {
        super(itemView);

        TextView trialPeriodText = (TextView) itemView.findViewById(R.id.trial_period_text);

        // If assertions are disabled, a null user fails at the user.login access below instead of
        // here.
        User user = Profile.getUser();
        assert user != null;
        //Устанавливаем логин
        String loginText;
        // A null or empty login counts as a Google sign-in. The avatar line below uses the same
        // test and shows "G" in that case; otherwise it shows the upper-cased first letter of the
        // login.
        if (TextUtils.isEmpty(user.login)) {
            loginText = ZenUtils.getString(R.string.main_menu_login_by_google);
        } else {
            loginText = user.login;
        }
        ((TextView) itemView.findViewById(R.id.login_text)).setText(loginText);
        ((TextView) itemView.findViewById(R.id.avatar_text)).setText(TextUtils.isEmpty(user.login) ? "G" : user.login.toUpperCase().substring(0, 1));

        long restOfSubscription = 0;
        if (user.paidTill != null) {
            // paidTill is multiplied by 1000L to get the milliseconds that Date expects, and the
            // day interval is counted from now.
            Date dtPaidTill = new Date(user.paidTill * 1000L);
            restOfSubscription = ZenDate.getIntervalInDays(new Date(), dtPaidTill);
        } else {
            // A missing paid-till date gives -1, which is treated as an expired subscription. The
            // block shows because -1 ≤ 7, and the trial text hides because -1 is not > 0.
            restOfSubscription = -1;
        }

        // The subscription block (buy and info buttons) shows in the last days of the paid time
        // and after it is over.
        itemView.findViewById(R.id.subscription_layout).setVisibility(
                restOfSubscription <= DAYS_COUNT_BEFORE_ENDING_SUBSCRIPTION ? View.VISIBLE : View.GONE);
        // Example: 5 days left shows both the block and the text, while 10 days left shows only
        // the text. The text uses the trial wording when user.subscription is null and the
        // subscription wording otherwise, with the day count passed as its argument.
        if (restOfSubscription > 0) {
            trialPeriodText.setVisibility(View.VISIBLE);
            trialPeriodText.setText(ZenUtils.getString(user.subscription == null ? R.string.main_menu_trial_text : R.string.main_menu_subscription_text, restOfSubscription));
        } else {
            // Подписка закончилась
            trialPeriodText.setVisibility(View.GONE);
        }
    }

    public void setOnSubscribeButtonClickListener(View.OnClickListener onSubscribeButtonClickListener) {
        itemView.findViewById(R.id.subscribe_button).setOnClickListener(onSubscribeButtonClickListener);
    }

    public void setOnInfoButtonClickListener(View.OnClickListener onInfoButtonClickListener) {
        itemView.findViewById(R.id.info_button).setOnClickListener(onInfoButtonClickListener);
    }
}
