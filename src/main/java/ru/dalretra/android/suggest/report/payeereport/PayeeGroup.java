/*
 * Report key for one payee, using the payee text as both id and title. A null payee or the zero id
 * maps to one shared id with a localized empty-payee title. Equality and hashing use only id.
 */
package ru.dalretra.android.suggest.report.payeereport;

import ru.dalretra.android.R;
import ru.dalretra.android.suggest.report.Group;
import ru.dalretra.android.support.ZenUtils;

/**
 * Group of operations by payee text. Operations without a payee share the id
 * "00000000-0000-0000-0000-000000000000".
 */
public class PayeeGroup extends Group {

    public PayeeGroup(String payee) {
        if (payee == null || payee.equals("00000000-0000-0000-0000-000000000000")) {
            id = "00000000-0000-0000-0000-000000000000";
            title = ZenUtils.getString(R.string.payee_empty);
        } else {
            id = payee;
            title = payee;
        }
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Title, icon and parent play no part, so two groups with the same payee are equal.
        return obj instanceof PayeeGroup && id.equals(((PayeeGroup) obj).id);
    }
}
