package ru.dalretra.android.fragments;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import ru.dalretra.android.R;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.Taps;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.MoneyObject;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.Tag;
import ru.dalretra.android.tableobjects.Transaction;

/** Data the reports are checked against, saved through the app's own objects, and the user's ways through the screens. */
public class Operations {

    public static String cash() {
        for (Account account : Profile.getAccounts().values()) {
            if ("Cash".equals(account.title)) {
                return account.id;
            }
        }
        return null;
    }

    public static String tag(String title, String parent) throws Exception {
        Tag tag = new Tag();
        tag.title = title;
        tag.parent = parent;
        tag.budgetOutcome = true;
        tag.user = SignedIn.USER_ID;
        save(tag);
        return tag.id;
    }

    /** An outcome from the account with the tag and payee on the given day. */
    public static Transaction outcome(String account, String tag, String sum, Date date, String payee) throws Exception {
        Transaction transaction = Transaction.getDefault(MoneyObject.Direction.outcome, account);
        transaction.outcome = new BigDecimal(sum);
        transaction.tag = tag == null ? null : new HashSet<>(Collections.singleton(tag));
        transaction.date = date;
        transaction.payee = payee;
        transaction.user = SignedIn.USER_ID;
        save(transaction);
        return transaction;
    }

    public static void save(ObjectTable object) throws Exception {
        object.saveNow(WorkWithDataBase.getDb(), null, true);
        Taps.settle();
    }

    /** Picks the drawer's menu entry of the given position, as a user would. */
    public static void openMenu(Activity activity, int position) throws InterruptedException {
        ListView menu = (ListView) activity.findViewById(R.id.menu_list_view);
        menu.performItemClick(menu.getChildAt(position + 1), position + 1, 0);
        Taps.settle();
    }

    /** The rows of a report list below its pie and bar charts, as the list draws them. */
    public static List<String> reportRows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int position = 2; position < list.getAdapter().getCount(); position++) {
            StringBuilder row = new StringBuilder();
            texts(list.getAdapter().getView(position, null, list), row);
            rows.add(row.toString());
        }
        return rows;
    }

    /** The visible texts under view, joined by " | " (no-break spaces as spaces). */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText().toString().replace('\u00a0', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
