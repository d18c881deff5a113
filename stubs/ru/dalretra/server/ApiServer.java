// Replaces the app's own server, which can't be had here: a small HTTP server on 127.0.0.1 that
// does the server's work for the endpoints the app calls (token grants, the diff sync, users,
// suggestions, news, bot code, device tokens, prolong). Users, tokens and each user's rows with
// monotonic server stamps and tombstones live in memory for the life of the server.
package ru.dalretra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.Executors;

public class ApiServer {

    /** Tables the app may upload; the rest (instrument, company, phone, foreignFormat) are the server's. */
    private static final List<String> USER_TABLES = Arrays.asList("user", "account", "tag", "merchant",
            "reminder", "reminderMarker", "transaction", "budget", "challenge");
    private static final long TRIAL_SECONDS = 14 * 24 * 3600L;

    /** A stored row and the server stamp of its last change. */
    private static class Item {
        JSONObject row;
        long stamp;

        Item(JSONObject row, long stamp) {
            this.row = row;
            this.stamp = stamp;
        }
    }

    private static class Account {
        long id;
        String login;
        String passwordMd5;
        Long parent;
        long owner() {
            return parent != null ? parent : id;
        }
    }

    /** An error answer: HTTP status and the error code the app maps to its exceptions. */
    private static class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private long mStamp = 0;
    private long mNextUserId = 1001;
    private final Map<String, Account> mByLogin = new HashMap<>();
    private final Map<String, Account> mByToken = new HashMap<>();
    /** Reference rows sent to everyone: table → key → item. */
    private final Map<String, Map<String, Item>> mShared = new LinkedHashMap<>();
    /** Data of each owner (a user with shared access works on the parent's): owner → table → key → item. */
    private final Map<Long, Map<String, Map<String, Item>>> mData = new HashMap<>();
    /** Deleted objects of each owner: tombstones {object, id} with their stamps. */
    private final Map<Long, List<Item>> mDeletions = new HashMap<>();
    private final Map<Long, List<String>> mDevices = new HashMap<>();
    private final Map<String, Long> mBotCodes = new HashMap<>();
    /** When the latest news was published, Unix seconds; 0 while there is none. */
    private long mNewsChanged = 0;
    private final List<String> mPaths = new ArrayList<>();

    private ApiServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "ApiServer");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::dispatch);
        JSONArray instruments = new JSONArray();
        try {
            instruments.put(instrument(1, "Российский рубль", "RUB", "\u20BD", "1"));
            instruments.put(instrument(2, "Доллар США", "USD", "$", "60"));
            instruments.put(instrument(3, "Евро", "EUR", "\u20AC", "70"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        addRows("instrument", instruments);
    }

    public static ApiServer start() {
        try {
            ApiServer server = new ApiServer();
            server.mServer.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Server-wide reference rows (instrument, company, phone, foreignFormat...), sent to every user as new. */
    public synchronized void addRows(String table, JSONArray rows) {
        Map<String, Item> items = mShared.get(table);
        if (items == null)
            mShared.put(table, items = new LinkedHashMap<>());
        long stamp = nextStamp();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            items.put(key(table, row), new Item(copy(row), stamp));
        }
    }

    /** Extra endpoints under pathPrefix (plugin list and zips, a test bank...). */
    public void handle(String pathPrefix, HttpHandler handler) {
        mServer.createContext(pathPrefix, handler);
    }

    /** What the server holds for the user of this login in the table. */
    public synchronized JSONArray rows(String login, String table) {
        JSONArray result = new JSONArray();
        Account account = login == null ? null : mByLogin.get(login.toLowerCase());
        if (account != null) {
            Map<String, Item> items = table(account.owner(), table);
            for (Item item : items.values())
                result.put(copy(item.row));
        }
        return result;
    }

    /** Publishes news at the time given (Unix seconds). */
    public synchronized void addNews(long changed) {
        mNewsChanged = Math.max(mNewsChanged, changed);
    }

    /** The paths of the requests received so far, in order. */
    public synchronized List<String> paths() {
        return new ArrayList<>(mPaths);
    }

    /** A change of the user's row that another of his devices sent; stamped as new. */
    public synchronized void put(String login, String table, JSONObject row) {
        try {
            store(mByLogin.get(login.toLowerCase()).owner(), table, row);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A deletion that another of the user's devices sent: the row goes, a tombstone stays. */
    public synchronized void remove(String login, String table, String id) {
        try {
            delete(mByLogin.get(login.toLowerCase()).owner(), table, id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // region HTTP

    private void dispatch(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            Object result;
            synchronized (this) {
                mPaths.add(path);
                result = route(exchange, path, body);
            }
            answer = result.toString();
        } catch (Failure e) {
            status = e.status;
            answer = error(e.code);
        } catch (JSONException e) {
            status = 400;
            answer = error("invalid_request");
        } catch (Exception e) {
            status = 500;
            answer = error("server_error");
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private Object route(HttpExchange exchange, String path, byte[] body) throws Exception {
        if (!exchange.getRequestMethod().equalsIgnoreCase("POST"))
            throw new Failure(405, "invalid_request");
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (path.equals("/oauth2/token/"))
            return token(new JSONObject(text));
        Account account = authorize(exchange);
        switch (path) {
            case "/v8/diff/":
                return diff(account, new JSONObject(text));
            case "/v8/user/":
                return user(account, new JSONObject(text));
            case "/v8/suggest/":
                return suggest(account, new JSONArray(text));
            case "/news/":
                return new JSONObject().put("changed", mNewsChanged);
            case "/bot/code/":
                return botCode(account);
            case "/device/":
                return device(account, new JSONObject(text));
            case "/prolong/":
                return prolong(account, new JSONObject(text));
            default:
                throw new Failure(404, "not_found");
        }
    }

    private Account authorize(HttpExchange exchange) throws Failure {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Account account = header != null && header.startsWith("Bearer ") ? mByToken.get(header.substring(7)) : null;
        if (account == null)
            throw new Failure(401, "unauthorized");
        return account;
    }

    private static String error(String code) {
        try {
            return new JSONObject().put("error", code).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    // endregion
    // region Endpoints

    /** /oauth2/token/: password and registration grants; Google id tokens can't be checked here. */
    private JSONObject token(JSONObject request) throws Exception {
        String grant = request.optString("grant_type");
        String login = request.optString("username", "").trim();
        String password = request.optString("password", "");
        Account account;
        switch (grant) {
            case "password":
                account = mByLogin.get(login.toLowerCase());
                if (account == null || !account.passwordMd5.equals(md5(password)))
                    throw new Failure(400, "invalid_grant");
                break;
            case "registration":
                if (login.isEmpty() || password.isEmpty())
                    throw new Failure(400, "validation_error");
                if (mByLogin.containsKey(login.toLowerCase()))
                    throw new Failure(400, "userExists");
                account = register(login, md5(password), null);
                seed(account);
                break;
            case "google":
                throw new Failure(400, "invalid_grant");
            default:
                throw new Failure(400, "unsupported_grant_type");
        }
        String token = UUID.randomUUID().toString();
        mByToken.put(token, account);
        return new JSONObject().put("access_token", token).put("token_type", "bearer");
    }

    private Account register(String login, String passwordMd5, Long parent) throws JSONException {
        Account account = new Account();
        account.id = mNextUserId++;
        account.login = login;
        account.passwordMd5 = passwordMd5;
        account.parent = parent;
        mByLogin.put(login.toLowerCase(), account);
        JSONObject user = new JSONObject().put("id", account.id).put("login", login)
                .put("parent", parent == null ? JSONObject.NULL : parent).put("changed", now())
                .put("subscription", JSONObject.NULL);
        if (parent == null) {
            user.put("currency", 1).put("paidTill", now() + TRIAL_SECONDS);
        } else {
            JSONObject parentRow = table(parent, "user").get(String.valueOf(parent)).row;
            user.put("currency", parentRow.opt("currency")).put("paidTill", parentRow.opt("paidTill"));
        }
        store(account.owner(), "user", user);
        return account;
    }

    /** What a new user's first sync needs: a cash account and the debt account in his currency. */
    private void seed(Account account) throws JSONException {
        for (String[] a : new String[][]{{"cash", "Наличные", "true"}, {"debt", "Долги", "false"}}) {
            store(account.owner(), "account", new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("user", account.id).put("role", JSONObject.NULL).put("instrument", 1).put("type", a[0])
                    .put("title", a[1]).put("balance", 0).put("startBalance", 0).put("inBalance", Boolean.valueOf(a[2]))
                    .put("archive", false).put("private", false).put("enableSMS", false)
                    .put("enableCorrection", false).put("creditLimit", 0).put("changed", now()));
        }
    }

    /**
     * /v8/diff/: stores the uploaded rows and deletions, answers everything stamped after the
     * client's serverTimestamp and the new stamp.
     */
    private JSONObject diff(Account account, JSONObject request) throws Exception {
        long since = request.optLong("serverTimestamp", 0);
        long owner = account.owner();
        for (String table : USER_TABLES) {
            JSONArray rows = request.optJSONArray(table);
            if (rows == null)
                continue;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // The subscription is the server's, as paidTill is: the app only sends back what it got.
                if (table.equals("user"))
                    row.remove("subscription");
                Item stored = table(owner, table).get(key(table, row));
                // The newer change wins; an older upload leaves the server's row.
                if (stored != null && stored.row.optLong("changed", 0) > row.optLong("changed", 0))
                    continue;
                store(owner, table, row);
            }
        }
        JSONArray deletions = request.optJSONArray("deletion");
        if (deletions != null) {
            for (int i = 0; i < deletions.length(); i++) {
                JSONObject deletion = deletions.getJSONObject(i);
                delete(owner, deletion.getString("object"), deletion.getString("id"));
            }
        }

        JSONObject answer = new JSONObject();
        for (Map.Entry<String, Map<String, Item>> table : mShared.entrySet())
            putSince(answer, table.getKey(), table.getValue(), since);
        Map<String, Map<String, Item>> data = data(owner);
        for (Map.Entry<String, Map<String, Item>> table : data.entrySet())
            putSince(answer, table.getKey(), table.getValue(), since);
        JSONArray deleted = new JSONArray();
        for (Item tombstone : deletions(owner))
            if (tombstone.stamp > since)
                deleted.put(copy(tombstone.row));
        if (deleted.length() > 0)
            answer.put("deletion", deleted);
        answer.put("serverTimestamp", Math.max(mStamp, 1));
        return answer;
    }

    private static void putSince(JSONObject answer, String table, Map<String, Item> items, long since)
            throws JSONException {
        JSONArray rows = answer.optJSONArray(table);
        for (Item item : items.values()) {
            if (item.stamp > since) {
                if (rows == null)
                    answer.put(table, rows = new JSONArray());
                rows.put(copy(item.row));
            }
        }
    }

    /**
     * /v8/user/: {login, password (md5), parent} adds a user with shared access to the caller's
     * data; other fields (mainGoal) are the caller's own settings.
     */
    private JSONObject user(Account account, JSONObject request) throws Exception {
        if (request.has("login")) {
            String login = request.getString("login").trim();
            if (login.isEmpty() || request.optString("password").isEmpty())
                throw new Failure(400, "validation_error");
            if (mByLogin.containsKey(login.toLowerCase()))
                throw new Failure(400, "userExists");
            Account child = register(login, request.getString("password"), account.owner());
            return copy(table(account.owner(), "user").get(String.valueOf(child.id)).row);
        }
        if (request.has("mainGoal"))
            store(account.owner(), "user", new JSONObject().put("id", account.id).put("mainGoal", request.get("mainGoal")));
        return copy(table(account.owner(), "user").get(String.valueOf(account.id)).row);
    }

    /**
     * /v8/suggest/: for each operation, the accounts as sent and the tags and merchant of the
     * user's latest operation with the same payee.
     */
    private JSONArray suggest(Account account, JSONArray request) throws JSONException {
        JSONArray answer = new JSONArray();
        Map<String, Item> transactions = table(account.owner(), "transaction");
        for (int i = 0; i < request.length(); i++) {
            JSONObject operation = request.getJSONObject(i);
            String payee = operation.optString("payee", operation.optString("originalPayee", ""));
            JSONObject match = null;
            for (Item item : transactions.values()) {
                JSONObject t = item.row;
                if (!payee.isEmpty() && (payee.equalsIgnoreCase(t.optString("payee"))
                        || payee.equalsIgnoreCase(t.optString("originalPayee")))
                        && (match == null || t.optString("date").compareTo(match.optString("date")) >= 0))
                    match = t;
            }
            JSONObject suggestion = new JSONObject().put("id", operation.opt("id"))
                    .put("incomeAccount", operation.opt("incomeAccount"))
                    .put("outcomeAccount", operation.opt("outcomeAccount"))
                    .put("payee", match != null ? match.opt("payee") : operation.opt("payee"))
                    .put("merchant", match != null ? match.opt("merchant") : JSONObject.NULL)
                    .put("tag", match != null && match.optJSONArray("tag") != null ? match.getJSONArray("tag") : new JSONArray());
            answer.put(suggestion);
        }
        return answer;
    }

    /** /bot/code/: a one-time code that links the user's chat with the bot. */
    private JSONObject botCode(Account account) throws JSONException {
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        mBotCodes.put(code, account.id);
        return new JSONObject().put("code", code);
    }

    private JSONObject device(Account account, JSONObject request) throws Exception {
        String token = request.optString("token", "");
        if (token.isEmpty() || token.equals("null"))
            throw new Failure(400, "validation_error");
        List<String> devices = mDevices.get(account.id);
        if (devices == null)
            mDevices.put(account.id, devices = new ArrayList<>());
        if (!devices.contains(token))
            devices.add(token);
        return new JSONObject();
    }

    /**
     * /prolong/: a purchase receipt (the store's purchase JSON) extends the paid period of the
     * owner and his users and records the product as their subscription. The store's signature
     * can't be checked here, so only a well-formed purchased receipt counts.
     */
    private JSONObject prolong(Account account, JSONObject request) throws Exception {
        JSONObject receipt;
        try {
            receipt = new JSONObject(request.getString("receipt"));
        } catch (JSONException e) {
            throw new Failure(400, "validation_error");
        }
        if (receipt.optInt("purchaseState", -1) != 0 || receipt.optString("productId").isEmpty()
                || request.optString("signature").isEmpty())
            throw new Failure(400, "validation_error");
        // The period is in the product's name: SubscriptionR6Months, 10yearssubscription.
        Matcher period = Pattern.compile("(\\d+)(day|week|month|year)").matcher(receipt.getString("productId").toLowerCase());
        if (!period.find())
            throw new Failure(400, "validation_error");
        int count = Integer.parseInt(period.group(1));
        JSONArray users = new JSONArray();
        for (Item item : table(account.owner(), "user").values()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(Math.max(item.row.optLong("paidTill", 0), now()) * 1000);
            calendar.add(period.group(2).equals("day") ? Calendar.DAY_OF_MONTH : period.group(2).equals("week")
                    ? Calendar.WEEK_OF_YEAR : period.group(2).equals("month") ? Calendar.MONTH : Calendar.YEAR, count);
            long paidTill = calendar.getTimeInMillis() / 1000;
            JSONObject row = copy(item.row).put("paidTill", paidTill).put("subscription", receipt.getString("productId"))
                    .put("changed", now());
            item.row = row;
            item.stamp = nextStamp();
            users.put(new JSONObject().put("id", row.getLong("id")).put("paidTill", paidTill));
        }
        return new JSONObject().put("user", users);
    }

    // endregion
    // region Store

    private Map<String, Map<String, Item>> data(long owner) {
        Map<String, Map<String, Item>> data = mData.get(owner);
        if (data == null)
            mData.put(owner, data = new LinkedHashMap<>());
        return data;
    }

    private Map<String, Item> table(long owner, String table) {
        Map<String, Map<String, Item>> data = data(owner);
        Map<String, Item> items = data.get(table);
        if (items == null)
            data.put(table, items = new LinkedHashMap<>());
        return items;
    }

    private List<Item> deletions(long owner) {
        List<Item> list = mDeletions.get(owner);
        if (list == null)
            mDeletions.put(owner, list = new ArrayList<>());
        return list;
    }

    /** Merges the row into the stored one (fields the app doesn't send, e.g. paidTill, stay) with a new stamp. */
    private void store(long owner, String table, JSONObject row) throws JSONException {
        String key = key(table, row);
        Map<String, Item> items = table(owner, table);
        Item item = items.get(key);
        JSONObject merged = item != null ? copy(item.row) : new JSONObject();
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String name = keys.next();
            merged.put(name, row.get(name));
        }
        items.put(key, new Item(merged, nextStamp()));
        // A new object under a deleted id lives again.
        for (Iterator<Item> i = deletions(owner).iterator(); i.hasNext(); ) {
            JSONObject tombstone = i.next().row;
            if (tombstone.optString("object").equals(table) && tombstone.optString("id").equals(key))
                i.remove();
        }
    }

    private void delete(long owner, String table, String id) throws JSONException {
        if (!USER_TABLES.contains(table))
            return;
        table(owner, table).remove(id);
        // A removed user with shared access can't sign in any more.
        if (table.equals("user")) {
            mByLogin.values().removeIf(a -> a.owner() == owner && String.valueOf(a.id).equals(id) && a.parent != null);
            mByToken.values().removeIf(a -> a.owner() == owner && String.valueOf(a.id).equals(id) && a.parent != null);
        }
        for (Iterator<Item> i = deletions(owner).iterator(); i.hasNext(); ) {
            JSONObject tombstone = i.next().row;
            if (tombstone.optString("object").equals(table) && tombstone.optString("id").equals(id))
                i.remove();
        }
        deletions(owner).add(new Item(new JSONObject().put("object", table).put("id", id), nextStamp()));
    }

    /** The id of a row; budgets are keyed by tag and date, challenges by type. */
    private static String key(String table, JSONObject row) {
        if (table.equals("budget") && !row.has("id"))
            return row.optString("tag") + "#" + row.optString("date");
        if (table.equals("challenge") && !row.has("id"))
            return row.optString("type");
        return row.optString("id");
    }

    private long nextStamp() {
        mStamp = Math.max(mStamp + 1, now());
        return mStamp;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JSONObject copy(JSONObject row) {
        try {
            return new JSONObject(row.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject instrument(long id, String title, String shortTitle, String symbol, String rate)
            throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("shortTitle", shortTitle)
                .put("symbol", symbol).put("rate", rate).put("changed", now());
    }

    static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest)
                builder.append(String.format("%02x", b & 0xFF));
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion
}
