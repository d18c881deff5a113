// Part of the replacement for the app's server (ApiServer): the bank-import plugins it offers and a
// small bank whose API the test plugin's script calls. GET /plugins/ lists the plugins, GET
// /plugins/<id>.zip sends one (Last-Modified, 304 to If-Modified-Since), /bank/* is the bank.
// Plugins are read from the class path (plugins/<id>/, the test data); each of their scripts is
// signed at run time with the key in plugins/sign-key.der, whose public half is in ZPVerifier.
package ru.dalretra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PluginHandler implements HttpHandler {
    public static final String PLUGIN = "testbank";
    public static final long COMPANY = 4624;
    public static final String COMPANY_TITLE = "Test Bank";
    /** Signs in at once; "sms" with the same password asks for CODE first. */
    public static final String LOGIN = "demo", LOGIN_WITH_CODE = "sms", PASSWORD = "secret", CODE = "4321";

    private final String mLastModified;
    private final JSONArray mAccounts = new JSONArray();
    private final JSONArray mOperations = new JSONArray();
    /** The transfers the bank made: {from, to, sum}. */
    public final List<JSONObject> transfers = new ArrayList<>();
    /** How many plugin zips were sent (answers 304 are not counted). */
    public int downloads;
    private String mToken;
    private boolean mConfirmed;

    /** Registers the plugin endpoints, the bank and the bank's company row on the server. */
    public static PluginHandler register(ApiServer server) throws JSONException {
        PluginHandler handler = new PluginHandler();
        server.addRows("company", new JSONArray().put(new JSONObject().put("id", COMPANY).put("title", COMPANY_TITLE)
                .put("fullTitle", COMPANY_TITLE).put("country", 1).put("changed", System.currentTimeMillis() / 1000)));
        server.handle("/plugins/", handler);
        server.handle("/bank/", handler);
        return handler;
    }

    public PluginHandler() throws JSONException {
        mLastModified = httpDate(new Date(System.currentTimeMillis() / 1000 * 1000));
        mAccounts.put(new JSONObject().put("id", "card1").put("title", "Test Card").put("type", "ccard")
                .put("syncID", new JSONArray().put("4276")).put("instrument", "RUB").put("balance", 5000));
        mAccounts.put(new JSONObject().put("id", "save1").put("title", "Test Savings").put("type", "checking")
                .put("syncID", new JSONArray().put("8800")).put("instrument", "RUB").put("balance", 20000)
                .put("savings", true));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        mOperations.put(new JSONObject().put("id", "op1").put("account", "card1").put("sum", -250.5)
                .put("payee", "Coffee House").put("date", today));
        mOperations.put(new JSONObject().put("id", "op2").put("account", "card1").put("sum", 1000)
                .put("payee", "Employer").put("comment", "Salary").put("date", today));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/plugins/")) {
                send(exchange, 200, new JSONArray().put(listEntry(PLUGIN)).toString().getBytes(StandardCharsets.UTF_8), null);
            } else if (path.startsWith("/plugins/") && path.endsWith(".zip")) {
                String id = path.substring("/plugins/".length(), path.length() - 4);
                if (resource(id, "DalretraManifest.xml") == null) {
                    send(exchange, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8), null);
                } else if (mLastModified.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
                    send(exchange, 304, null, mLastModified);
                } else {
                    downloads++;
                    send(exchange, 200, zip(id, bankUrl(exchange)), mLastModified);
                }
            } else {
                JSONObject answer = bank(path, exchange);
                int status = answer.has("error") ? (answer.optInt("status", 403)) : 200;
                answer.remove("status");
                send(exchange, status, answer.toString().getBytes(StandardCharsets.UTF_8), null);
            }
        } catch (Exception e) {
            send(exchange, 500, JSONObject.quote(e.toString()).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private synchronized JSONObject bank(String path, HttpExchange exchange) throws Exception {
        JSONObject body = "POST".equals(exchange.getRequestMethod()) ? new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)) : null;
        if (path.equals("/bank/login")) {
            String login = body.optString("login");
            if (!PASSWORD.equals(body.optString("password")) || !LOGIN.equals(login) && !LOGIN_WITH_CODE.equals(login))
                return new JSONObject().put("error", "Wrong login or password");
            mToken = "token-" + System.nanoTime();
            mConfirmed = LOGIN.equals(login);
            return new JSONObject().put("token", mToken).put("needCode", !mConfirmed);
        }
        if (mToken == null || !mToken.equals(exchange.getRequestHeaders().getFirst("X-Token")))
            return new JSONObject().put("error", "Not signed in").put("status", 401);
        if (path.equals("/bank/confirm")) {
            mConfirmed = CODE.equals(body.optString("code"));
            return mConfirmed ? new JSONObject() : new JSONObject().put("error", "Wrong code");
        }
        if (!mConfirmed)
            return new JSONObject().put("error", "Not confirmed").put("status", 401);
        switch (path) {
            case "/bank/accounts":
                return new JSONObject().put("accounts", new JSONArray(mAccounts.toString()));
            case "/bank/operations":
                return new JSONObject().put("operations", mOperations);
            case "/bank/transfer":
                JSONObject from = account(body.optString("from")), to = account(body.optString("to"));
                BigDecimal sum = new BigDecimal(body.get("sum").toString());
                if (from == null || to == null || sum.signum() <= 0)
                    return new JSONObject().put("error", "Wrong transfer");
                from.put("balance", new BigDecimal(from.get("balance").toString()).subtract(sum));
                to.put("balance", new BigDecimal(to.get("balance").toString()).add(sum));
                transfers.add(new JSONObject().put("from", from.get("id")).put("to", to.get("id")).put("sum", sum));
                return new JSONObject();
        }
        return new JSONObject().put("error", "Unknown method").put("status", 404);
    }

    private JSONObject account(String id) throws JSONException {
        for (int i = 0; i < mAccounts.length(); i++) {
            if (mAccounts.getJSONObject(i).getString("id").equals(id))
                return mAccounts.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject listEntry(String id) throws Exception {
        String manifest = new String(resource(id, "DalretraManifest.xml"), StandardCharsets.UTF_8);
        return new JSONObject().put("id", id).put("company", Long.parseLong(tag(manifest, "company").get(0)))
                .put("description", tag(manifest, "description").get(0));
    }

    private static List<String> tag(String xml, String tag) {
        List<String> values = new ArrayList<>();
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        while (m.find())
            values.add(m.group(1).trim());
        return values;
    }

    // The manifest, its preferences and its scripts; each script gets the bank's address and a
    // .sign file beside it.
    private static byte[] zip(String id, String bankUrl) throws Exception {
        byte[] manifest = resource(id, "DalretraManifest.xml");
        String xml = new String(manifest, StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            put(zip, "DalretraManifest.xml", manifest);
            for (String file : tag(xml, "preferences"))
                put(zip, file, resource(id, file));
            for (String file : tag(xml, "js")) {
                byte[] script = new String(resource(id, file), StandardCharsets.UTF_8).replace("{{BANK}}", bankUrl)
                        .getBytes(StandardCharsets.UTF_8);
                put(zip, file, script);
                put(zip, file + ".sign", sign(script));
            }
        }
        return out.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** The DER encoded SHA256withECDSA signature that ZPVerifier checks. */
    public static byte[] sign(byte[] data) throws Exception {
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(resource(null, "sign-key.der")));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    private static byte[] resource(String id, String name) throws IOException {
        InputStream in = PluginHandler.class.getClassLoader().getResourceAsStream("plugins/" + (id != null ? id + "/" : "") + name);
        if (in == null)
            return null;
        try {
            return read(in);
        } finally {
            in.close();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String bankUrl(HttpExchange exchange) {
        return "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
    }

    private static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String lastModified) throws IOException {
        if (lastModified != null)
            exchange.getResponseHeaders().set("Last-Modified", lastModified);
        if (body != null && status != 304)
            exchange.getResponseHeaders().set("Content-Type", lastModified != null ? "application/zip" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body == null || status == 304 ? -1 : body.length);
        if (body != null && status != 304) {
            OutputStream os = exchange.getResponseBody();
            os.write(body);
        }
        exchange.close();
    }
}
