package ru.dalretra.android;

import org.json.JSONObject;

import java.util.UUID;

import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.controlaouth.OAuthUtils;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.User;

/**
 * A signed-in profile stored the way the app stores one after its first sync: token and login, the user row as the
 * server sends it, a cash account and the debt account, a server timestamp. The server address points at a closed
 * local port unless a test sets its own.
 */
public class SignedIn {

    public static final long USER_ID = 1001;

    /** A user paid for the next 30 days, with RUB (instrument 1) and 1000 in cash. */
    public static void profile() throws Exception {
        profile(ZenDate.getUnixTimestamp() + 30 * 24 * 3600L);
    }

    public static void profile(Long paidTill) throws Exception {
        DalreTra.getSettings().edit().putString(DalreTraAPI.SERVER_URL_KEY, "http://127.0.0.1:9").commit();
        OAuthUtils.setAccessToken("token");
        OAuthUtils.setUserLogin("user");
        long now = ZenDate.getUnixTimestamp();
        ObjectTable.importRow(User.class, new JSONObject().put("id", USER_ID).put("login", "user")
                .put("currency", 1).put("changed", now).put("paidTill", paidTill == null ? JSONObject.NULL : paidTill));
        account("Cash", Account.TYPE_CASH, "1000");
        account("Debts", Account.TYPE_DEBT, "0");
        OAuthUtils.setLastServerTimestamp(now);
        OAuthUtils.resetLastClientTimestamp(now);
        Profile.reload();
    }

    public static String account(String title, String type, String balance) throws Exception {
        String id = UUID.randomUUID().toString();
        ObjectTable.importRow(Account.class, new JSONObject().put("id", id).put("title", title).put("type", type)
                .put("instrument", 1).put("user", USER_ID).put("balance", balance).put("startBalance", balance)
                .put("inBalance", true).put("changed", ZenDate.getUnixTimestamp()));
        return id;
    }
}
